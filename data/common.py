"""Big-endian writers for the game's data files, as DataInputStream reads them."""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


class Out:
    def __init__(self):
        self.data = bytearray()

    def s8(self, *v):
        for x in v:
            self.data += struct.pack(">b", x)
        return self

    def u8(self, *v):
        for x in v:
            self.data += struct.pack(">B", x)
        return self

    def s16(self, *v):
        for x in v:
            self.data += struct.pack(">h", x)
        return self

    def s32(self, *v):
        for x in v:
            self.data += struct.pack(">i", x)
        return self

    def boolean(self, v):
        return self.u8(1 if v else 0)

    def raw(self, b):
        self.data += b
        return self

    def save(self, name):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(self.data)
