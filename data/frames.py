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


# Prims (SpriteFrames): 10 colour, 3 box, 4 fill, 5 circle, 6 disc (x, y, w, h), 8 line.
def colour(c):
    return (10, c)


def box(x, y, w, h):
    return (3, x, y, w, h)


def fill(x, y, w, h):
    return (4, x, y, w, h)


def ring(x, y, w, h):
    return (5, x, y, w, h)


def disc(x, y, w, h):
    return (6, x, y, w, h)


def line(x1, y1, x2, y2):
    return (8, x1, y1, x2, y2)


# Palette colours: 0-15 greys, then hues in 6 degree steps.
RED, ORANGE, YELLOW, GREEN, CYAN, AZURE, BLUE, VIOLET, MAGENTA = 16, 21, 26, 36, 46, 51, 56, 61, 66
NODES = [RED, ORANGE, YELLOW, GREEN, CYAN, BLUE, MAGENTA]
TYPES = [GREEN, ORANGE, AZURE, VIOLET]
CARS = [RED, ORANGE, 6, BLUE, YELLOW, 10, GREEN]


def stars(n, y):
    return [colour(YELLOW)] + [disc(-7 + 5 * i, y, 4, 4) for i in range(n)]


def car(body):
    """A car seen from the side, 160 wide, for the car strip."""
    return [[colour(body), fill(10, 10, 140, 22), fill(40, 0, 70, 12),
             colour(3), fill(46, 3, 26, 8), fill(76, 3, 28, 8),
             colour(0), disc(24, 24, 22, 22), disc(112, 24, 22, 22),
             colour(12), disc(31, 31, 8, 8), disc(119, 31, 8, 8)]]


def pulse(c):
    """An effect of four steps: a square growing round the anchor."""
    return [[colour(c), box(-3 - 2 * i, -3 - 2 * i, 6 + 4 * i, 6 + 4 * i)] for i in range(4)]


# The frames the screens draw, each a list of parts (a part is a list of prims); a map node's part
# is its slot, a ring item's the event type, an effect's the step.
FORMS = {
    441: [[colour(15), box(-4 * i - 4, -3 * i - 3, 8 * i + 8, 6 * i + 6)] for i in range(3)]
         + [[colour(15), fill(-30, -8, 60, 14), colour(YELLOW), box(-30, -8, 60, 14), line(-4, 6, 0, 12)]],
    445: [[colour(6), disc(-7, -7, 14, 14), colour(10), ring(-7, -7, 14, 14)]],
    446: [[colour(15), disc(-10, -10, 20, 20), colour(c), disc(-7, -7, 14, 14)] for c in NODES],
    447: [[colour(c), disc(-7, -7, 14, 14), colour(15), ring(-7, -7, 14, 14)] for c in NODES],
    448: [[colour(5), box(-110, -90, 220, 180)]],
    454: [[colour(15), fill(-6, -6, 12, 12), colour(c), fill(-4, -4, 8, 8)] for c in TYPES],
    455: [[colour(c), fill(-5, -5, 10, 10), colour(0), box(-5, -5, 10, 10)] for c in TYPES],
    458: [[colour(4), disc(-105, 85, 160, 20), colour(8), ring(-105, 85, 160, 20)]],
    501: [stars(1, -12)], 502: [stars(2, -12)], 503: [stars(3, -12)],
    504: [stars(1, -16)], 505: [stars(2, -16)], 506: [stars(3, -16)],
    509: [[colour(YELLOW), ring(-10 - i, -10 - i, 20 + 2 * i, 20 + 2 * i)] for i in range(4)],
    519: [[colour(1), fill(0, 0, 40, 40), colour(3), line(0, 0, 39, 0), line(0, 0, 0, 39)]],
    530: [[colour(5), disc(-5, -5, 10, 10)]],
    195: pulse(CYAN), 200: pulse(AZURE), 514: pulse(GREEN), 518: pulse(YELLOW),
    # the police lights on a race unit, red then blue
    125: [[colour(RED), fill(-6, -3, 5, 3)], [colour(BLUE), fill(1, -3, 5, 3)]],
}
for i, c in enumerate(CARS):
    FORMS[459 + i] = car(c)


def frames():
    out = Out()
    for f in range(FRAMES):
        # by default one part: a palette colour and an outlined box round the anchor
        parts = FORMS.get(f, [[colour(16 + f % (COLOURS - 16)), box(-6, -6, 12, 12)]])
        out.u8(len(parts))
        for p, prims in enumerate(parts):
            out.s16(p).u8(len(prims))
            for prim in prims:
                if prim[0] == 10:
                    out.u8(10).u8(prim[1])
                elif prim[0] == 8:
                    out.u8(8).s16(*prim[1:]).u8(0)
                else:
                    out.u8(prim[0]).s16(*prim[1:])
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
