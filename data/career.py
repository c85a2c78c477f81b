"""Writes /events.bin, /cars.bin and /cinematics.bin: the career map, the cars and the scripts.

The career: seven map nodes (events 0-6) on a path down the map, each with a ring of sub-events
(events 7-32, one block per node in node order, as GameModel.buildEventLinks expects).

- Unlocking: node k (k >= 1) and the ring of node k require node k-1 (GameModel.isUnitAvailable:
  the requirement's bit in the unlock mask, set by unlockUnit when it is won). So winning node k
  opens node k+1 together with its ring, and unlockUnit reports node k+1 as PlayScreen.pendingSlot;
  PlayScreen's unlock walk (modes 1-8) needs every unlock it animates on the map to open a node.
  Node 0 and its ring are open from the start. A node's ring can only be opened (state 27) once
  the node itself is won; nothing requires a sub-event.
- Cost: valueB is the number of stars (GameModel.totalStars) needed to enter a node.
- Stars: 33 events x 3 stars = 99, the total at which PlayScreen shows the "all done" bubble.
- Types: a sub-event's type is drawn by mapEventType (frames 454/455, parts 0-3), so it must be
  0, 1, 2 or 4, distinct within its block and from its node's type. Node types also use 3, 6 and 7
  (eventTypeTextId/mapIconD and buildLabel tell them apart), which leaves room for four sub-events.
- Links (linkStartA-H, 1-based, stored index + 1; "no move" is the event's own index + 1):
  A right, B left, C up, D up-left, E up-right, F down, G down-right, H down-left (PlayScreen
  actions 29-36). On the map F is always the next node (action 34 checks that node + 1 is open),
  the other directions lead only to earlier nodes (open whenever this one is). In a ring the links
  join the sub-events by their places on the ring (PlayScreen.drawSlots: 45 degrees plus one step
  of 360 / linkCount each); F stays put there.
- Path from node k to node k+1 (PlayScreen.getPathPoints): (mapX, mapY) -> (bendX, firstBendY) ->
  (bendX, secondBendY) -> next node's (mapX, mapY). GameModel has no getter for statC (both the third
  and the fifth path getters return bendX), so statC is written equal to bendX.

Event record (GameModel.loadEventTables; s8/s16/s32 big-endian, u8 unsigned):
  s8 type, s16 track (0..32, index into /tracks.bin, GameModel.startEventRace), s8 size, s8 class,
  s8 level (1..5, GameModel.getSkill), s8 flags, s32 left, top, right, bottom,
  s8 paramA, paramB, paramC, paramD, paramE (boost percent), s32 score,
  s32 valueA, valueB (star cost), valueC, s32 linkCount (ring size, nodes only),
  s32 mapX, mapY, statC (= bendX), firstBendY, bendX, secondBendY (the second bend's y),
  s32 x 8 links A-H, u8 carChoiceMode (0 cars listed, 1 current car + listed, 2 the career
  car only), s16 requirement (-1 none), s16 parentNode (the node a sub-event belongs to);
  s8 n + n x (s8 kind, s16 amount, s8 flag, s8 type)    rewards
  s8 n + n x s16                                        cars offered (car selection)
  s8 n + n x (s16 car, s8 level 1..5)                   opponents
  s8 n + n x s32                                        race parameters
  s8 n + n x (s16 car, u8 kind 0..4)                    prizes (car upgrade of a progress field)
  s8 n + n x (s8 b, s8 a, s8 c, s8 d, s32 value)        segments
  s8 n + n x (s8 kind, s16 frame, s8 flag)              hits
In the race values (track, level, params, rewards, opponents, race parameters, segments, hits),
rewards are (stars, finishing place, 0, type),
race parameters (laps, time limit ms), segments (section, lane, 0, kind, start 16.16).
"""
import math

from common import Out

NODES = 7

# node: x, y on the map, type, sub-event types, star cost, cars offered
NODE = [
    (0, 0, 0, [1, 2, 4], 0, [0, 1, 2]),
    (80, 40, 3, [0, 1, 2, 4], 3, [0, 1, 2, 4]),
    (-60, 70, 6, [2, 0, 4, 1], 9, [1, 2, 4, 5]),
    (20, 130, 7, [4, 2, 1, 0], 18, [2, 4, 5, 6]),
    (100, 160, 3, [1, 4, 0, 2], 30, [3, 4, 5, 6]),
    (-40, 210, 6, [0, 2, 1, 4], 45, [4, 5, 6]),
    (40, 260, 4, [2, 0, 1], 63, [5, 6]),
]
# directions in screen degrees (y down), in link order A-H
DIRECTIONS = [0, 180, 270, 225, 315, 90, 45, 135]
POLICE = [7, 8]


def nearest(here, points, direction):
    """The point best in line with the direction (within 45 degrees), or None."""
    best, score = None, None
    for key, (x, y) in points:
        dx, dy = x - here[0], y - here[1]
        if dx == 0 and dy == 0:
            continue
        diff = abs((math.degrees(math.atan2(dy, dx)) - direction + 180) % 360 - 180)
        if diff > 45:
            continue
        s = math.hypot(dx, dy) / math.cos(math.radians(diff))
        if score is None or s < score:
            best, score = key, s
    return best


def node_links(k):
    here = NODE[k][:2]
    earlier = [(j, NODE[j][:2]) for j in range(k)]
    links = []
    for i, d in enumerate(DIRECTIONS):
        if i == 5:
            target = k + 1 if k + 1 < NODES else k
        else:
            target = nearest(here, earlier, d)
        links.append((k if target is None else target) + 1)
    return links


def ring_links(first, n):
    step = 360 // n
    spots = [(first + i, (math.cos(math.radians(45 + i * step)), math.sin(math.radians(45 + i * step))))
             for i in range(n)]
    table = {}
    for e, here in spots:
        links = []
        for i, d in enumerate(DIRECTIONS):
            target = None if i == 5 else nearest(here, spots, d)
            links.append((e if target is None else target) + 1)
        table[e] = links
    return table


def path(k):
    """(statC, firstBendY, bendX, secondBendY): the two bends on the way to the next node."""
    x, y = NODE[k][:2]
    nx, ny = NODE[k + 1][:2] if k + 1 < NODES else (x, y)
    bend_x = (x + nx) // 2
    return bend_x, y + (ny - y) // 4, bend_x, ny - (ny - y) // 4


def opponents(types, k, event):
    level = min(5, 1 + (k * 4 + 5) // 6)
    if types in (1, 3, 4):
        return [(POLICE[0], level), (POLICE[1], level)]
    rivals = NODE[k][5]
    return [(rivals[(event + i) % len(rivals)], level) for i in range(3)]


def event(out, index, type_, level, links, stats, cost, link_count, sprite_mode, requirement, alt,
          cars, rivals, prizes):
    out.s8(type_).s16(index * 5 % 33).s8(1, type_, level, 0)
    out.s32(0, 0, 0, 0)
    out.s8(0, 0, 0, 0, 10 + 4 * level)
    out.s32(1000 * level)
    out.s32(0, cost, 0)
    out.s32(link_count)
    out.s32(*stats)
    out.s32(*links)
    out.u8(sprite_mode).s16(requirement).s16(alt)
    out.s8(3)
    for stars in (3, 2, 1):
        out.s8(stars).s16(4 - stars).s8(0).s8(type_)
    out.s8(len(cars))
    for c in cars:
        out.s16(c)
    out.s8(len(rivals))
    for c, lv in rivals:
        out.s16(c).s8(lv)
    out.s8(2).s32(2 if type_ in (0, 4, 6) else 1, 60000 + 15000 * level)
    out.s8(len(prizes))
    for c, kind in prizes:
        out.s16(c).u8(kind)
    out.s8(1).s8(0, 0, 0, type_).s32(0)
    out.s8(0)


def events():
    blocks = []
    first = NODES
    for k in range(NODES):
        blocks.append(first)
        first += len(NODE[k][3])
    out = Out().s8(first)
    for k, (x, y, type_, subs, cost, cars) in enumerate(NODE):
        c, d, e, f = path(k)
        event(out, k, type_, min(5, 1 + k * 4 // 6), node_links(k), (x, y, c, d, e, f), cost, len(subs),
              0, k - 1, k, cars, opponents(type_, k, k), [])
    for k, (x, y, type_, subs, cost, cars) in enumerate(NODE):
        links = ring_links(blocks[k], len(subs))
        for i, sub in enumerate(subs):
            e = blocks[k] + i
            mode = (1, 2, 0, 1)[i]
            offered = [3] if mode == 0 and sub == 4 else cars[-2:] if mode == 1 else []
            if mode == 0 and not offered:
                offered = cars
            prizes = [(cars[i % len(cars)], (e + i) % 5)]
            if i == 1:
                prizes.append((cars[-1], (e + 2) % 5))
            event(out, e, sub, min(5, 1 + (k * 4 + i) // 6), links[e], (x, y, x, y, x, y), 0, 0,
                  mode, k - 1, k, offered, opponents(sub, k, e), prizes)
    out.save("events.bin")


# car: name text, select image (resource index), select frame, min levels, gear top speeds, flags
CAR = [
    (260, 15, 459, (1, 1, 1, 1, 1), (90, 130, 170, 200, 225), 0),   # camaro
    (261, 11, 460, (1, 2, 1, 2, 1), (95, 135, 175, 205, 230), 0),   # boss 302
    (262, 7, 461, (2, 1, 2, 1, 2), (100, 140, 180, 215, 240), 0),   # m3 gts
    (263, 21, 462, (2, 2, 2, 2, 2), (100, 145, 185, 220, 245), 0),  # interceptor
    (264, 29, 463, (2, 3, 2, 3, 2), (105, 150, 190, 225, 250), 0),  # shelby
    (265, 33, 464, (3, 3, 3, 3, 3), (110, 155, 200, 240, 270), 0),  # gt-r
    (266, 25, 465, (4, 3, 4, 3, 4), (115, 165, 215, 260, 300), 0),  # murcielago
    (267, -1, -1, (2, 2, 2, 2, 2), (100, 145, 185, 220, 240), 0),   # police cruiser
    (268, -1, -1, (3, 3, 3, 3, 3), (110, 155, 200, 240, 265), 0),   # police interceptor
    (269, -1, -1, (1, 1, 1, 1, 1), (60, 90, 120, 140, 150), 8),     # traffic sedan
]


def cars():
    """Car record (GameModel.loadUnitData): s16 index, s16 name text, s32 score base, s32 score
    bonus, s16 select image (resource index, loaded by the car selection), s16 select frame (drawn
    in the car strip), s16 rate, s16 size, 11 x s16, 11 x s16, s16 cols, s16 rows, s32 flags (8:
    traffic, for shuffle), 4 x s32 bounds (16.16), 10 x s32 min/max of the five progress fields
    (1-based levels 1..5: level, time, buy, cost, speed), s32, s32, s32 limit, s8 gears, then per
    gear s32 acceleration (16.16) and s32 top speed. Only the name, the images, the levels and the
    last gear's top speed are read by the map; the race reads the rest."""
    out = Out().u8(len(CAR))
    for i, (name, image, frame, low, speeds, flags) in enumerate(CAR):
        out.s16(i).s16(name).s32(100 + 10 * i, 50).s16(image, frame, 0, 0)
        out.s16(*([0] * 11)).s16(*([0] * 11))
        out.s16(0, 0).s32(flags)
        out.s32(*((-9830, -9830, 9830, 9830) if i in (3, 7, 8) else (-7864, -9830, 7864, 9830)))
        for lv in low:
            out.s32(lv, min(5, lv + 2))
        out.s32(0, 0, 100)
        out.s8(len(speeds))
        for g, top in enumerate(speeds):
            out.s32(6 * 65536 - g * 65536, top)
    out.save("cars.bin")


SCRIPTS = 26


def script(out, ops):
    """Script (ScriptPlayer.load): 5 x s32 op counts by command, then the ops. Commands: 0 wait
    (s32 ms), 1 yield, 2 map gate (s8: 1 holds the map, 0 lets it go on), 3 message (s16 text, s8
    speaker 1..12, s8 slot 0..2, s8 side, s8 style: 0/1 wait for a key, 2/3 for the time, 4 a key
    then an explicit close; 1, 3 and 4 hold the game meanwhile; s32 time), 4 close (s8 slot)."""
    counts = [0] * 5
    for op in ops:
        counts[op[0]] += 1
    out.s32(*counts)
    for op in ops:
        out.s8(op[0])
        if op[0] == 0:
            out.s32(op[1])
        elif op[0] in (2, 4):
            out.s8(op[1])
        elif op[0] == 3:
            out.s16(op[1]).s8(*op[2:6]).s32(op[6])


def cinematics():
    """Scripts 1-3 play before the first race at nodes 0, 3 and 6 (GameData.messageIds); 25 is the
    career intro (PlayScreen state 24). The others only yield."""
    scripts = {
        1: [(2, 1), (3, 284, 1, 0, 0, 1, 0), (1,), (3, 285, 3, 2, 1, 0, 0), (0, 2500), (4, 2),
            (0, 300), (2, 0)],
        2: [(2, 1), (3, 286, 5, 1, 0, 4, 0), (1,), (4, 1), (0, 300), (2, 0)],
        3: [(2, 1), (3, 287, 7, 0, 1, 3, 2500), (1,), (3, 288, 9, 2, 0, 1, 0), (1,), (2, 0)],
        25: [(2, 1), (3, 289, 11, 1, 0, 2, 3000), (0, 3200), (2, 0)],
    }
    out = Out().s8(SCRIPTS)
    for i in range(SCRIPTS):
        script(out, scripts.get(i, [(1,)]))
    out.save("cinematics.bin")


if __name__ == "__main__":
    events()
    cars()
    cinematics()
