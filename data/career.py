"""Writes /events.bin, /cars.bin and /cinematics.bin: the career map, the cars and the scripts."""
from common import Out

NODES = 7


def event(out, type_, links=0, requirement=-1, x=0, y=0):
    out.s8(type_).s16(0).s8(1, 0, 1, 0)
    out.s32(0, 0, 0, 0)
    out.s8(0, 0, 0, 0, 0)
    out.s32(0, 0, 0, 0)
    out.s32(links)
    out.s32(x, y, 0, 0, 0, 0)
    out.s32(*([-1] * 8))
    out.u8(0).s16(requirement).s16(0)
    out.s8(0)                   # rewards
    out.s8(0)                   # sprites
    out.s8(0)                   # opponents
    out.s8(0)                   # params
    out.s8(0)                   # prizes
    out.s8(0)                   # segments
    out.s8(0)                   # hits


def events():
    links = [2] * NODES
    out = Out().s8(NODES + sum(links))
    for i in range(NODES):
        event(out, 1, links[i], -1, i * 40, 40)
    for i in range(NODES):
        for j in range(links[i]):
            event(out, 2 + j)
    out.save("events.bin")


def cars():
    count = 9
    out = Out().u8(count)
    for i in range(count):
        out.s16(0).s16(0).s32(0, 0).s16(0, 0, 0, 0)
        out.s16(*([0] * 11)).s16(*([0] * 11))
        out.s16(0, 0).s32(0)
        out.s32(-65536, -65536, 65536, 65536)
        out.s32(1, 5, 1, 5, 1, 5, 1, 5, 1, 5)
        out.s32(0, 0, 0)
        out.s8(1).s32(65536, 65536)
    out.save("cars.bin")


def cinematics():
    Out().s8(0).save("cinematics.bin")


if __name__ == "__main__":
    events()
    cars()
    cinematics()
