"""Writes /tracks.bin, /splines.bin and /objects.bin: the tracks and the spawn schedule.

tracks.bin (GameModel.loadTrackTable): per track s8 location, s16 id (its row in splines.bin,
GameModel.getCurrentGeometryRow), s8 stage flags (2: a road from start to end instead of a circuit,
GameModel.getTrackFlags), s32 (unused). Tracks 0-18 are city circuits, 19-32 mountain roads.

splines.bin (GameModel.loadSpawnTable, getLaneGeometry / getRoadSegments): per track its lane geometry
{centreX, deadZone, spread, limitFar} (16.16, CommandHandler's statics) and its segments
(length 16.16, curve class -3..3 with the sign the side of the bend, height 16.16, flags: 2 makes
traffic brake), as Track.load reads them.

objects.bin (GameModel.loadSpawnList, getSpawnKind / getSpawnInterval): what the race brings along the
way: a unit of the kind every `time` ms of racing, ahead of the player. s8 count, then per entry
s16 id, s8 kind, s16 x (unused), s32 time (GameModel reads the count once to size its tables and
again, from the start, to read the entries).
"""
import math
import random

from common import Out

TRACKS = 33
CITY = 19
# Unit.angleSteps times CommandHandler.turnFactor (0.25): the heading's turn per unit of road.
TURN = [0, 5170 / 65536 / 4, 14915 / 65536 / 4, 30539 / 65536 / 4]
TWO_LANE = (29491, 58982, 52428, 78643)
FOUR_LANE = (39321, 78643, 72089, 98304)
UNIT = 65536


def arc(curve, degrees):
    """The length of road a curve class needs to turn by so many degrees."""
    return max(4, int(round(math.radians(degrees) / TURN[abs(curve)])))


def circuit(rng):
    """Four right-hand corners with straights and the odd chicane: the heading closes the lap."""
    segs = []
    for corner in range(4):
        straight = rng.randint(45, 110)
        if rng.random() < 0.4:
            segs.append((straight - 12, 0, 0))
            segs.append((12, 0, 2))
        else:
            segs.append((straight, 0, 0))
        if rng.random() < 0.5:
            c = rng.choice([1, 2])
            segs.append((arc(c, 25), -c, 0))
            segs.append((rng.randint(8, 20), 0, 0))
            segs.append((arc(c, 25), c, 0))
        k = rng.choice([1, 2, 3])
        segs.append((arc(k, 90), k, 0))
    return segs


def road(rng, length):
    """A road from start to end: straights and bends either way."""
    segs = []
    total = 0
    while total < length:
        straight = rng.randint(30, 90)
        segs.append((straight, 0, 2 if rng.random() < 0.2 else 0))
        k = rng.choice([1, 1, 2, 2, 3]) * rng.choice([-1, 1])
        bend = arc(k, rng.choice([30, 45, 60, 90]))
        segs.append((bend, k, 0))
        total += straight + bend
    segs.append((40, 0, 0))
    return segs


def tracks():
    out = Out().s8(TRACKS)
    for i in range(TRACKS):
        out.s8(i % 7).s16(i).s8(0 if i < CITY else 2).s32(0)
    out.save("tracks.bin")


def splines():
    out = Out().s8(TRACKS)
    for i in range(TRACKS):
        rng = random.Random(i)
        lanes = FOUR_LANE if i < CITY and i % 3 == 2 else TWO_LANE
        segs = circuit(rng) if i < CITY else road(rng, 700 + 20 * (i - CITY))
        out.s32(*lanes).s8(len(segs))
        for length, curve, flags in segs:
            out.s32(length * UNIT, curve, 0).s8(flags)
    out.save("splines.bin")


# kind, every ms: oncoming traffic, a parked car, a nitro bottle, spikes, a roadblock
SCHEDULE = [(8, 2500), (10, 9000), (30, 14000), (31, 30000), (12, 16000)]


def objects():
    out = Out().s8(len(SCHEDULE))
    for i, (kind, every) in enumerate(SCHEDULE):
        out.s16(i).s8(kind).s16(0).s32(every)
    out.save("objects.bin")


if __name__ == "__main__":
    tracks()
    splines()
    objects()
