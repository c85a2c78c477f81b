"""Big-endian writers for the game's data files, as DataInputStream reads them."""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


class Out:
    def __init__(self):
        self.data = bytearray()

    def pack(self, fmt, v):
        for x in v:
            self.data += struct.pack(">" + fmt, x)
        return self

    def s8(self, *v):
        return self.pack("b", v)

    def u8(self, *v):
        return self.pack("B", v)

    def s16(self, *v):
        return self.pack("h", v)

    def s32(self, *v):
        return self.pack("i", v)

    def raw(self, b):
        self.data += b
        return self

    def save(self, name):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(self.data)
