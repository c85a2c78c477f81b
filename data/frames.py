"""Writes /animdata.bin, /image.bin, /color.bin and the blank placeholder images."""
import struct
import zlib

from common import OUT, Out

FRAMES = 531
REGIONS = 433
COLOURS = 163


def palette():
    out = Out()
    for i in range(COLOURS):
        if i < 16:
            g = i * 17
            out.u8(g, g, g)
        else:
            h = (i - 16) * 6 % 360
            c, x = 255, int(255 * (1 - abs((h / 60.0) % 2 - 1)))
            r, g, b = [(c, x, 0), (x, c, 0), (0, c, x), (0, x, c), (x, 0, c), (c, 0, x)][h // 60]
            out.u8(r, g, b)
    out.save("color.bin")


def regions():
    out = Out()
    for i in range(REGIONS):
        out.u8(0).s16(0, 0, 1, 1)
    out.save("image.bin")


def frames():
    out = Out()
    for f in range(FRAMES):
        # one part: a palette colour and an outlined box round the anchor
        out.u8(1).s16(0).u8(2)
        out.u8(10).u8(16 + f % (COLOURS - 16))
        out.u8(3).s16(-6, -6, 12, 12)
    out.save("animdata.bin")


def png(w, h):
    raw = b"".join(b"\0" + b"\0\0\0\0" * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def images():
    import re
    src = open(OUT + "/../java/unnamed/Resources.java").read()
    for name in re.findall(r'"/([^"]+\.png)"', src):
        if not name.startswith("0font"):
            with open(OUT + "/" + name, "wb") as f:
                f.write(png(16, 16))


if __name__ == "__main__":
    palette()
    regions()
    frames()
    images()
