"""Writes /tracks.bin, /splines.bin and /objects.bin: the tracks and the spawn tables."""
from common import Out

TRACKS = 33


def tracks():
    out = Out().s8(TRACKS)
    for i in range(TRACKS):
        out.s8(0).s16(i).s8(0).s32(0)
    out.save("tracks.bin")


def splines():
    Out().s8(0).save("splines.bin")


def objects():
    Out().s8(0).s8(0).save("objects.bin")


if __name__ == "__main__":
    tracks()
    splines()
    objects()
