"""Writes /flow.bin (the Controller's states) and /layouts2.bin (the Settings' layouts).

Format (big-endian):
  flow.bin:     u8 stateCount; per state id 0..stateCount-1: s8 layout (-1 none), s16 timer ms
                (0 none), u8 n, n x (s8 key, s8 action, s16 param).
                key: 0-16 the key with that bit in GameModel.keyToFlag (0-9 digits, 10 #, 11 *,
                12 FIRE, 13 UP, 14 DOWN, 15 LEFT, 16 RIGHT), 17/18 left/right soft key, 19 the
                timer, 32 + c the code c that the screen looks up (lookupKey / queueCode).
                action: 0 none, 1 the selected menu item's action, 2 back (to the state that
                pushed this one, else to param), 3 exit, 4 push state param; 5 and up go to the
                screen's onButton(action, param) (6: go to state param).
  layouts2.bin: u8 layoutCount; per layout: u8 n, n x (s8 type, s8 gate, s16 x, y, w, h,
                colour, style, a, b, c, UTF word). x, y are offsets in the layout's rectangle
                (negative: from the right / bottom), w, h <= 0 reach to that edge less their size.
                Types: 0 fill, 1 box, 2 image a (a resource loaded by loadSprite), 3 the word,
                4 label a (the screen's getLabel), 5 label a wrapped (the text service), 6 the
                screen's paintLayer a at x, y, 7 its paintOverlay a in the rectangle, 9 menu item
                (word + label a; action b, param c), 11 soft-key bar (word "left|right"). gate: 0 always, 1 while the screen's setItemsEnabled(true),
                other: while the screen's canUse(gate) and getActionStatus(gate) != -1. colour:
                a palette index; style: font 0-2, + 4 centred, + 8 right-aligned (items: the
                colour of the selected row).
To add a state: add `id: state(layout, keys, timer)` to STATES in its section (front end, career map or race); a layout is a list
of elements (or the id of one in LAYOUTS); keys map a key (K*, code(c)) to (action, param);
timer: ms after entering the state when the binding of TIMER fires.
"""
from common import Out

# --- keys
K0, K1, K2, K3, K4, K5, K6, K7, K8, K9 = range(10)
POUND, STAR, FIRE, UP, DOWN, LEFT, RIGHT, LSOFT, RSOFT, TIMER = range(10, 20)


def code(c):
    return 32 + c


# --- the Controller's own actions; 5 and up are the screen's
NONE, SELECT, BACK, EXIT, PUSH, GOTO = 0, 1, 2, 3, 4, 6

# --- element types (Settings.drawLayout)
FILL, BOX, IMAGE, WORD, LABEL, BLOCK, LAYER, OVERLAY = range(8)
ITEM, SOFT = 9, 11

# --- palette colours (frames.py: 0-15 greys, then hues in 6 degree steps)
BLACK, DARK, GREY, WHITE = 0, 2, 8, 15
RED, YELLOW, GREEN, BLUE = 16, 26, 36, 56

# --- fonts and alignment of words and labels
SMALL, MEDIUM, LARGE = 0, 1, 2
CENTRE, RIGHTALIGN = 4, 8


def el(type_, x=0, y=0, w=0, h=0, colour=WHITE, style=0, a=-1, b=0, c=0, word="", gate=0):
    return (type_, gate, x, y, w, h, colour, style, a, b, c, word)


def fill(x, y, w, h, colour):
    return el(FILL, x, y, w, h, colour)


def box(x, y, w, h, colour):
    return el(BOX, x, y, w, h, colour)


def image(res, x=0, y=0, w=0, h=0):
    return el(IMAGE, x, y, w, h, a=res)


def word(text, y, style=MEDIUM | CENTRE, x=0, w=0, colour=WHITE, gate=0):
    return el(WORD, x, y, w, 0, colour, style, word=text, gate=gate)


def label(lab, y, style=MEDIUM | CENTRE, x=0, w=0, colour=WHITE, gate=0):
    return el(LABEL, x, y, w, 0, colour, style, a=lab, gate=gate)


def block(lab, x, y, w, h=0):
    """Wrapped text of a label, drawn by the text service."""
    return el(BLOCK, x, y, w, h, a=lab)


def layer(id_, x=0, y=0):
    """The screen's paintLayer(g, id, x, y)."""
    return el(LAYER, x, y, a=id_)


def overlay(id_, x=0, y=0, w=0, h=0):
    """The screen's paintOverlay(g, id, left, top, right, bottom)."""
    return el(OVERLAY, x, y, w, h, a=id_)


def item(text, y, action, param=0, lab=-1, gate=0):
    """A menu row: the word, then label lab; selected with UP/DOWN, chosen with SELECT."""
    return el(ITEM, 20, y, -20, 24, WHITE, YELLOW, lab, action, param, text, gate)


def soft(left, right):
    """The soft-key bar at the bottom, naming what each soft key does."""
    return el(SOFT, 0, -25, 0, 25, word=left + "|" + right)


def state(layout=None, keys=None, timer=0):
    return (layout, keys or {}, timer)


def title(text):
    return [layer(2), word(text, 8, LARGE | CENTRE)]


# Shared layouts; ids 11, 20, 21 and 22 are drawn by the code itself.
LAYOUTS = {
    11: [soft("OK", "")],                                    # a message slot waiting for a key
    20: [fill(0, 0, 0, 0, DARK), fill(0, 0, 0, 36, BLUE)],   # PlayScreen layer 2: the backdrop
    21: [fill(0, 0, 0, 0, DARK)],                            # PlayScreen background
    22: [fill(0, 0, 0, 0, BLACK)],                           # race screen background
}

SELECT_KEYS = {FIRE: (SELECT, 0), K5: (SELECT, 0), LSOFT: (SELECT, 0)}


def keys(*pairs):
    d = dict(SELECT_KEYS)
    for k, v in pairs:
        d[k] = v
    return d


# ------------------------------------------------------------------------------------------------
# --- front end
LOADING = [layer(32), image(71), word("Loading", 130, LARGE | CENTRE), label(5, 170),
           layer(19, 120, 230)]
MAIN = title("STREET RACER") + [
    item("Career", 60, 23),
    item("Quick race", 88, 21),
    item("Options", 116, GOTO, 10),
    item("Help", 144, GOTO, 13),
    item("About", 172, GOTO, 12),
    item("More games", 200, GOTO, 19, gate=3),
    item("Exit", 228, PUSH, 17),
    soft("Select", "Exit")]


# The help pages (labels 57, 58 and the counter 4), turned by actions 7 and 8.
HELP = [label(57, 46), block(58, 10, 72, 220, 190), label(4, -45, SMALL | RIGHTALIGN, w=-8), soft("Next", "Back")]
HELP_KEYS = {FIRE: (7, 0), K5: (7, 0), LSOFT: (7, 0), RIGHT: (7, 0), K6: (7, 0), LEFT: (8, 0), K4: (8, 0)}


def confirm(heading):
    """A question (label 3: the state's text in GameModel.getLabel) under a heading."""
    return title(heading) + [block(3, 20, 80, 200, 60)]




STATES = {
    1: state([fill(0, 0, 0, 0, DARK), word("Enable sound?", 110),
              item("Yes", 150, 5, 0), item("No", 180, 5, 1), soft("Select", "No")],
             keys((RSOFT, (5, 1)))),
    2: state([fill(0, 0, 0, 0, BLACK), image(61), word("unnamed presents", 150)],
             {TIMER: (GOTO, 3)}, 1500),
    3: state([fill(0, 0, 0, 0, BLACK), image(1), word("STREET RACER", 140, LARGE | CENTRE, colour=YELLOW)],
             {TIMER: (GOTO, 5)}, 2000),
    5: state(LOADING),
    6: state(LOADING),
    7: state(MAIN, keys((RSOFT, (PUSH, 17)))),
    9: state(MAIN, keys((RSOFT, (PUSH, 17)))),
    10: state(title("Options") + [
        item("Music: ", 80, 12, lab=1),
        item("Sound effects: ", 110, 14, lab=2),
        item("Back", 140, 9),
        soft("Change", "Back")],
        keys((RSOFT, (9, 0)))),
    12: state(title("About") + [label(59, 50), block(60, 10, 80, 220, 180), soft("", "Back")],
              {FIRE: (9, 0), K5: (9, 0), RSOFT: (9, 0)}),
    13: state(title("Help") + HELP, {**HELP_KEYS, RSOFT: (9, 0)}),
    17: state(confirm("Exit") + [item("Yes", 150, EXIT), item("No", 180, BACK, 9), soft("Select", "No")],
              keys((RSOFT, (BACK, 9)))),
    19: state(MAIN),
}

# ------------------------------------------------------------------------------------------------
# --- career map
# The map: PlayScreen's overlay 2 (it keeps the bottom 55 px free) and a panel below it.
MAP = [fill(0, 0, 0, 0, BLACK), overlay(2, 0, 0, 0, 0), fill(0, -55, 0, 30, DARK),
       label(24, -52, SMALL | CENTRE), label(45, -38, SMALL | CENTRE)]
# Moves 29-36 follow the events' links A-H (career.py): right, left, up, up-left, up-right, down
# (the next node, only once it is open), down-right, down-left. A ring has no "down" (action 34
# looks at the event after the selected one, and the last ring's last event has none).
RING_KEYS = {RIGHT: (29, 0), K6: (29, 0), LEFT: (30, 0), K4: (30, 0), UP: (31, 0), K2: (31, 0),
             K1: (32, 0), K3: (33, 0), K9: (35, 0), K7: (36, 0),
             FIRE: (37, 0), K5: (37, 0), LSOFT: (37, 0)}


def map_soft(left, right):
    """The left soft key shows only while PlayScreen keeps the node under the cursor available
    (gate 1: Settings.setItemsEnabled)."""
    return [soft("", right), word(left, -21, MEDIUM, x=4, gate=1)]


MAP_KEYS = {**RING_KEYS, DOWN: (34, 0), K8: (34, 0)}
CARS = title("Choose car") + [
    layer(4, 40, 50), label(17, 160, LARGE | CENTRE),
    word("Speed", 195, SMALL, x=30), layer(8, 150, 198),
    word("Power", 212, SMALL, x=30), layer(9, 150, 215),
    word("Nitro", 229, SMALL, x=30), layer(10, 150, 232),
    word("Handling", 246, SMALL, x=30), layer(11, 150, 249),
    label(35, 266, SMALL | CENTRE),
    soft("Choose", "Back")]
CAR_KEYS = {LEFT: (17, 0), K4: (17, 0), RIGHT: (16, 0), K6: (16, 0),
            FIRE: (18, 0), K5: (18, 0), LSOFT: (18, 0)}

STATES.update({
    8: state(title("Career") + [item("Continue", 80, 20), item("New career", 110, 24),
                                item("Back", 140, 9), soft("Select", "Back")],
             keys((RSOFT, (9, 0)))),
    11: state(CARS, {**CAR_KEYS, FIRE: (GOTO, 14), K5: (GOTO, 14), LSOFT: (GOTO, 14),
                           RSOFT: (9, 0)}),
    14: state(title("Choose race") + [word("Location", 60, SMALL | CENTRE), label(37, 78),
                                      word("Event", 120, SMALL | CENTRE), label(38, 138),
                                      word("LEFT/RIGHT: location  UP/DOWN: event", 200, SMALL | CENTRE),
                                      soft("Race", "Back")],
              {LEFT: (38, 0), K4: (38, 0), RIGHT: (39, 0), K6: (39, 0), UP: (40, 0), K2: (40, 0),
               DOWN: (41, 0), K8: (41, 0), FIRE: (25, 0), K5: (25, 0), LSOFT: (25, 0),
               RSOFT: (GOTO, 11)}),
    15: state(MAP + [fill(20, 90, -20, 90, DARK), box(20, 90, -20, 90, YELLOW),
                     word("New area open", 100), label(8, 130, SMALL | CENTRE), soft("OK", "")],
              {FIRE: (BACK, 25), K5: (BACK, 25), LSOFT: (BACK, 25)}),
    16: state(title("New career") + [word("Win races to earn stars.", 80, SMALL | CENTRE),
                                     word("Stars needed", 110, SMALL | CENTRE), label(47, 128),
                                     soft("Start", "Back")],
              {FIRE: (GOTO, 24), K5: (GOTO, 24), LSOFT: (GOTO, 24), RSOFT: (9, 0)}),
    18: state(confirm("New career") + [item("Yes", 150, 10), item("No", 180, BACK, 8), soft("Select", "No")],
              keys((RSOFT, (BACK, 8)))),
    20: state(title("Career") + [item("Continue", 100, 20), soft("Select", "")], keys()),
    21: state(MAP + map_soft("Open", "Back"), {**MAP_KEYS, RSOFT: (9, 0)}),
    22: state(CARS, {**CAR_KEYS, RSOFT: (GOTO, 25)}),
    23: state(CARS, {**CAR_KEYS, RSOFT: (GOTO, 27)}),
    24: state(MAP),
    25: state(MAP + map_soft("Open", "Back"), {**MAP_KEYS, RSOFT: (9, 0)}),
    26: state(MAP),
    27: state(MAP + [soft("Enter", "Close")], {**RING_KEYS, RSOFT: (22, 0)}),
})

# ------------------------------------------------------------------------------------------------
# --- race
# The race screen (screen 1, CommandHandler): 28 sets the race up (GameModel keeps the soft-key bits
# off in it), 30 is the start (its timer goes on to 32), 32 the race and 33 the results, whose
# action 5 returns to the map. The results show GameModel.buildLabel's race labels: the event,
# won or lost (32), the time (27, 28), the stars (7, career only), 36, and a main event's text
# (42, 50) or a sub-event's prizes (43, 39, 51 and 44, 40, 52).
# The right soft key pauses the race in 34 (from the start) or 35 (from the race): Resume goes back,
# Help pushes the race's help pages (36) and Quit goes back to the map as action 5 does, unscored.
RESULTS = [fill(8, 34, -8, 256, DARK), box(8, 34, -8, 256, YELLOW),
           label(6, 40, MEDIUM | CENTRE, colour=YELLOW), block(32, 14, 58, 212),
           label(27, 104, SMALL | CENTRE), label(28, 118, LARGE | CENTRE),
           label(7, 144, LARGE | CENTRE, colour=YELLOW), label(36, 168, SMALL | CENTRE),
           label(42, 188, SMALL | CENTRE), label(50, 204, SMALL | CENTRE),
           label(43, 188, SMALL | CENTRE), label(39, 204, SMALL | CENTRE), label(51, 218, SMALL | CENTRE),
           label(44, 238, SMALL | CENTRE), label(40, 254, SMALL | CENTRE), label(52, 268, SMALL | CENTRE),
           soft("Continue", "")]
RACE_BAR = [soft("", "Pause")]


def paused(race):
    return state([fill(10, 80, -10, 136, DARK), box(10, 80, -10, 136, YELLOW),
                  word("Paused", 88, LARGE | CENTRE, colour=YELLOW), item("Resume", 124, GOTO, race),
                  item("Help", 152, PUSH, 36), item("Quit", 180, 5), soft("Select", "Resume")],
                 keys((RSOFT, (GOTO, race))))


STATES.update({
    28: state(),
    30: state(RACE_BAR, {TIMER: (GOTO, 32), RSOFT: (GOTO, 34)}, 3000),
    32: state(RACE_BAR, {RSOFT: (GOTO, 35)}),
    33: state(RESULTS, {FIRE: (5, 0), K5: (5, 0), LSOFT: (5, 0)}),
    34: paused(30),
    35: paused(32),
    36: state(LAYOUTS[20] + [word("Help", 8, LARGE | CENTRE)] + HELP, {**HELP_KEYS, RSOFT: (BACK, 35)}),
})


# ------------------------------------------------------------------------------------------------
def build():
    layouts = dict(LAYOUTS)
    ids = {}

    def layout_id(layout):
        if layout is None:
            return -1
        if isinstance(layout, int):
            return layout
        key = id(layout)
        if key not in ids:
            n = 0
            while n in layouts:
                n += 1
            layouts[n] = layout
            ids[key] = n
        return ids[key]

    state_layouts = {s: layout_id(st[0]) for s, st in sorted(STATES.items())}
    count = max(STATES) + 1
    out = Out().u8(count)
    for s in range(count):
        layout, bindings, timer = STATES.get(s, (None, {}, 0))
        out.s8(state_layouts.get(s, -1)).s16(timer).u8(len(bindings))
        for k, (action, param) in sorted(bindings.items()):
            out.s8(k).s8(action).s16(param)
    out.save("flow.bin")

    out = Out().u8(max(layouts) + 1)
    for n in range(max(layouts) + 1):
        elements = layouts.get(n, [])
        out.u8(len(elements))
        for (type_, gate, x, y, w, h, colour, style, a, b, c, text) in elements:
            out.s8(type_).s8(gate).s16(x, y, w, h, colour, style, a, b, c)
            data = text.encode("utf-8")
            out.s16(len(data)).raw(data)
    out.save("layouts2.bin")


if __name__ == "__main__":
    build()
