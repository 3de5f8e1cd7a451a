#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (resource id n is the file named n).

Binary files are big-endian, exactly as RaceScreen, StateMachine and InputListener read them.
Art and sound are not shipped: images are blank placeholders, sounds are silent MIDI files.
Run from the project's root: python3 tools/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
FX = 65536


def fx(v):
    return int(round(v * FX))


def write(name, data):
    with open(os.path.join(OUT, str(name)), 'wb') as f:
        f.write(data)


class Out:
    def __init__(self):
        self.b = bytearray()

    def B(self, *v):
        for x in v:
            self.b += struct.pack('>b', x) if x < 128 else struct.pack('>B', x)
        return self

    def S(self, *v):
        for x in v:
            self.b += struct.pack('>h', x)
        return self

    def I(self, *v):
        for x in v:
            self.b += struct.pack('>i', x)
        return self


# ---------------------------------------------------------------- blank art and silent sounds
def png(name, w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def midi(name):
    track = bytes([0x00, 0xFF, 0x2F, 0x00])                              # no notes, end of track
    write(name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


# ---------------------------------------------------------------- 1: colour table
COLORS = {2: 0xFFFFFF, 3: 0x2A5A66, 4: 0xFFD200, 5: 0x808080, 21: 0x10303A, 22: 0x4DAAA5,
          26: 0x202020, 27: 0xFFD200, 57: 0x000000, 60: 0x4DAAA5}

# ---------------------------------------------------------------- 9: vehicles (5 player cars, 2 others)
# name, value, upgrade factor, flags, steering (rating), unlock score, gear limits (mph)
CARS = [
    (280, 20000, 1.0, 1, 1.4, 0, [35, 60, 85, 110, 130]),
    (281, 34000, 1.2, 1, 1.8, 2000, [40, 68, 95, 120, 142]),
    (282, 52000, 1.5, 1, 2.2, 8000, [42, 72, 100, 128, 150]),
    (283, 78000, 2.0, 1, 2.7, 20000, [45, 78, 108, 138, 162]),
    (284, 115000, 2.5, 1, 3.2, 50000, [48, 82, 115, 148, 178]),
    (285, 30000, 1.0, 0, 1.5, -1, [38, 64, 90, 114, 136]),
    (286, 40000, 1.0, 0, 2.0, -1, [40, 70, 98, 124, 146]),
]


def vehicles():
    o = Out().B(len(CARS))
    for i, (name, value, factor, flags, steer, score, limits) in enumerate(CARS):
        o.S(i, name, 0x0100 | i, 0x0210 + i, 0x0200 | i, 2, 82 + i, 89 + i)
        o.I(value, fx(factor), flags)
        o.I(fx(-0.9), fx(-2.1), fx(0.9), fx(2.1))                       # box
        o.I(fx(0.45))                                                  # body height
        for x, y, z in [(0.75, 0.3, 1.3), (0.75, 0.3, -1.3), (0.6, 0.5, 2.0), (0.4, 0.3, -2.1),
                        (0.0, 0.9, -1.9), (0.85, 0.8, 0.6)]:          # wheels, lights, exhaust, spoiler, mirrors
            o.I(fx(x), fx(y), fx(z))
        o.I(fx(limits[-1]), fx(4 + i), fx(5), fx(1.0 + i / 10), fx(steer), fx(1.2), fx(0.5), score)
        o.S(i).B(len(limits))
        for g, limit in enumerate(limits):
            o.I(fx(3.2 - 0.5 * g), limit)
    return o.b


# ---------------------------------------------------------------- 40: events (24 on the map, 24 is the introduction race)
TYPES = [0, 1, 3, 4, 0, 5, 2, 1, 6, 0, 4, 3, 5, 1, 0, 2, 6, 4, 0, 3, 5, 1, 6, 0, 0]


def events():
    o = Out().B(len(TYPES))
    for i, t in enumerate(TYPES):
        x, y = (i % 6) * 40 + 24 + (i // 6) % 2 * 14, (i // 6) * 54 + 30 + (i % 3) * 8
        if i == 24:
            x, y = 128, 128
        arrow = (38, 39, 0)[i % 3]
        o.B(x if x < 128 else x - 256, y if y < 128 else y - 256, arrow, t)
        o.S(i % 4, 300 + i).B(2 + i % 3, 3, i % 2, i % 3)
        distance = fx(2 + i % 5 + 0.5)
        o.I(distance, 4000 + 400 * i, 2500 + 250 * i, 1500 + 150 * i, fx(10), fx(12), fx(0.3 + i % 4 / 10))
        o.B(i % 4, 2, 1 + i % 3, 3, i % 2, i % 3)
        if t == 3:
            targets = [fx(80), fx(100), fx(120)]
        elif t in (4, 5):
            targets = [fx(150), fx(120), fx(100)]
        elif t == 6:
            targets = [fx(2000), fx(4000), fx(6000)]
        else:
            targets = [3, 2, 1]
        o.I(*targets)
        o.I(0, 30, 180 if t != 6 else 0, i, 0, 1 + i, 2 + i, 0, 0)
        req_a = -1 if i in (0, 24) else max(i - 2, 0)
        req_b = i - 3 if i >= 6 and i % 2 == 0 and i != 24 else -1
        o.S(2 + i % 2, req_a, req_b).I(0 if i < 20 or i == 24 else 50000)
        o.B(0, 3).S(5, 6, 1 + i % 4)
    return o.b


# ---------------------------------------------------------------- 81: upgrades, 5 types of 4 levels
def upgrades():
    o = Out().B(5)
    for t in range(5):
        o.S(61 + t).B(4)
        for lvl in range(4):
            o.I((1500, 3000, 6000, 10000)[lvl] + 500 * t, fx(1.0 + 0.06 * (lvl + 1)))
    return o.b


# ---------------------------------------------------------------- 80: event scene cars
def cars():
    o = Out().B(4)
    for i in range(4):
        o.B(i % 3).S(0x0100 | i, 82 + i).I(20000 + 10000 * i).S(100 * i).B(i % 2).I(0)
    return o.b


# ---------------------------------------------------------------- 53: sprites
IMAGE, FILL, TEXT, CODE = 0, 1, 2, 3
TOP_LEFT, TOP_CENTER = 20, 17


def sprites():
    table = [
        (41, 0, [(FILL, 0, 0, 0, 0, 0, 100, 100, 0x0A1E28), (IMAGE, TOP_CENTER, 0, 7, 50, 30, 0, 0, 0)]),
        (43, 0, [(FILL, 0, 0, 0, 0, 0, 100, 100, 0x281E0A), (IMAGE, TOP_CENTER, 0, 54, 50, 30, 0, 0, 0)]),
        (90, 2500, [(FILL, 0, 0, 0, 0, 0, 100, 14, 0x2A5A66), (CODE, TOP_CENTER, 2, 162, 50, 2, 0, 0, 0xFFD200)]),
    ]
    o = Out().B(len(table))
    for sid, duration, elements in table:
        o.S(sid, duration).B(len(elements))
        for t, anchor, font, arg, x, y, w, h, color in elements:
            o.B(t, anchor, font).S(arg, x, y, w, h).I(color)
    return o.b


# ---------------------------------------------------------------- 41: states
DIALOG, NO_BACKDROP = 1, 2
T_TEXT, T_CODE, T_BOX, T_LAYER, T_OVERLAY, T_BUTTON, T_KEY = range(7)
ANIM, CODE_LABEL, TITLE = 16, 32, 64
K_FIRE, K_UP, K_DOWN, K_LEFT, K_RIGHT, K_SOFT_LEFT = 12, 13, 14, 15, 16, 17
LEFT, CENTER, RIGHT = 20, 17, 24


def item(kind, x=0, y=0, w=0, h=0, anchor=LEFT, font=1, id=0, cmd=0, param=0, action=0, cond=0, key=-1, next=0):
    return (kind, x, y, w, h, anchor, font, id, cmd, param, action, cond, key, next)


def text(id, x, y, anchor=LEFT, font=1):
    return item(T_TEXT, x, y, anchor=anchor, font=font, id=id)


def code(id, x, y, anchor=LEFT, font=1, action=0):
    return item(T_CODE, x, y, anchor=anchor, font=font, id=id, action=action)


def title(id, is_code=False):
    return item(T_CODE if is_code else T_TEXT, 50, 2, anchor=CENTER, font=2 | TITLE, id=id)


def buttons(entries, top=20, step=11, font=1, x=10, w=80):
    return [item(T_BUTTON, x, top + step * n, w, step, font=font | (CODE_LABEL if is_code else 0), id=label,
                 cmd=cmd, param=param, next=after) for n, (label, cmd, param, is_code, after) in enumerate(entries)]


def btn(label, cmd, param=0, is_code=False, after=0):
    return (label, cmd, param, is_code, after)


def key(bit, cmd, param=0, label=0, x=0, y=91, anchor=LEFT):
    return item(T_KEY, x, y, anchor=anchor, font=0, id=label, cmd=cmd, param=param, key=bit)


# the soft keys' labels: back on the right, and select on the left, run by the left soft key and by fire
def soft(select_cmd=None):
    keys = [text(33, 98, 91, RIGHT, 0)]
    if select_cmd is not None:
        keys.append(key(K_FIRE, select_cmd, label=34, x=2))
        keys.append(key(K_SOFT_LEFT, select_cmd))
    return keys


def dialog(text_id, yes, no, titled=True):
    heading = [item(T_CODE, 50, 22, anchor=CENTER, font=2 | TITLE, id=63)] if titled else []
    return [item(T_LAYER, 5, 20, 90, 60, id=5)] + heading + [item(T_BOX, 9, 32, 82, 28, id=text_id, font=0)] \
        + buttons([btn(31, *yes), btn(32, *no)], top=62, step=8)


LANGUAGES = [btn(117 + n, 19, n, True) for n in range(5)]
MAIN_MENU = [btn(25, 33), btn(26, 32), btn(27, 6, 10), btn(28, 10), btn(50, 6, 21), btn(29, 6, 11), btn(30, 6, 24)]
PARTS = [61, 62, 63, 64]


def garage(select_cmd):
    return [item(T_OVERLAY, id=2), title(27),
            code(170, 50, 46, CENTER, 0), item(T_CODE, 50, 12, anchor=CENTER, font=2 | ANIM, id=114),
            text(57, 4, 62, font=0), code(5, 96, 62, RIGHT, 0),
            text(58, 4, 69, font=0), code(95, 96, 69, RIGHT, 0),
            code(181, 4, 76, font=0), code(182, 96, 76, RIGHT, 0),
            code(183, 4, 83, font=0), item(T_OVERLAY, 70, 84, id=30),
            item(T_OVERLAY, 46, 30, id=29),
            text(59, 4, 20, font=0), code(4, 96, 20, RIGHT, 0),
            key(K_LEFT, 21), key(K_RIGHT, 20),
            item(T_TEXT, 2, 40, font=2, id=226, action=23), item(T_TEXT, 98, 40, anchor=RIGHT, font=2, id=227, action=24)
            ] + soft(select_cmd)


STATES = [
    # id, flags, timeout, timeout state, back cmd, back param, items
    (0, 0, 0, 0, 0, 0, [title(45)] + buttons(LANGUAGES)),
    (1, 0, 0, 0, 0, 0, [title(69), text(35, 50, 30, CENTER)]
        + buttons([btn(31, 5, 0), btn(32, 5, 1)], top=50)),
    (2, 0, 1200, 3, 0, 0, [text(69, 50, 40, CENTER, 3)]),
    (3, 0, 1200, 4, 0, 0, [text(225, 50, 40, CENTER, 2)]),
    (4, 0, 0, 0, 0, 0, [title(69), text(70, 50, 60, CENTER), code(67, 50, 70, CENTER, 0)]),
    (5, 0, 1500, 23, 0, 0, [text(69, 50, 35, CENTER, 3), text(225, 50, 55, CENTER, 0)]),
    (6, 0, 0, 0, 0, 0, [title(69), text(70, 50, 60, CENTER), code(67, 50, 70, CENTER, 0)]),
    (7, 0, 0, 0, 13, 0, [title(69)] + buttons(MAIN_MENU, top=14, step=11) + soft()),
    (8, 0, 0, 0, 13, 0, [title(69)] + buttons(MAIN_MENU, top=14, step=11) + soft()),
    (9, 0, 0, 0, 9, 0, [title(26)] + buttons([btn(71, 37, 35), btn(72, 36, 35), btn(49, 9)]) + soft()),
    (10, NO_BACKDROP, 0, 0, 9, 0, garage(None) + [key(K_FIRE, 22, label=34, x=50, anchor=CENTER),
                                                  key(K_SOFT_LEFT, 24, label=48, x=2)]),
    (11, 0, 0, 0, 9, 0, [title(29)] + buttons([btn(38, 14), btn(39, 17), btn(40, 16), btn(44, 18), btn(45, 6, 12),
                                               btn(46, 2, 22), btn(51, 34)], top=14)
        + [code(1, 88, 16, RIGHT, 0), code(2, 88, 27, RIGHT, 0), code(3, 88, 38, RIGHT, 0),
           code(132, 88, 49, RIGHT, 0)] + soft()),
    (12, 0, 0, 0, 6, 11, [title(45)] + buttons(LANGUAGES) + soft()),
    (15, DIALOG, 0, 0, 0, 0, dialog(65, (11, 0), (3, 0), False)),
    (16, DIALOG, 0, 0, 0, 0, dialog(66, (34, 0), (31, 0))),
    (17, DIALOG, 0, 0, 0, 0, dialog(66, (34, 0), (6, 9))),
    (18, 0, 600, 28, 0, 0, [title(63, True)]),
    (19, 0, 600, 9, 0, 0, [title(63, True)]),
    (21, 0, 0, 0, 9, 0, [title(63, True), item(T_OVERLAY, 38, 14, id=22), code(160, 50, 34, CENTER, 2),
                         item(T_BOX, 5, 42, 90, 22, id=161, font=CODE_LABEL)]
        + [item(T_OVERLAY, 8 + 20 * n, 68, id=24 + n) for n in range(5)]
        + [code(163 + n, 12 + 20 * n, 76, CENTER, 0) for n in (0, 2, 4)]
        + [key(K_LEFT, 53), key(K_RIGHT, 54)] + soft()),
    (22, DIALOG, 0, 0, 0, 0, dialog(67, (12, 0), (3, 0))),
    (23, 0, 0, 0, 0, 0, []),
    (24, 0, 0, 0, 0, 0, [text(76, 50, 45, CENTER, 2)]),
    (25, DIALOG, 0, 0, 0, 0, [item(T_LAYER, 5, 30, 90, 45, id=6), text(68, 50, 33, CENTER),
                              text(60, 10, 43), code(83, 90, 43, RIGHT), text(59, 10, 50), code(4, 90, 50, RIGHT)]
        + buttons([btn(31, 29), btn(32, 3)], top=58, step=8)),
    (26, 0, 0, 0, 9, 0, [title(77), text(59, 10, 14, font=0), code(4, 90, 14, RIGHT, 0)]
        + buttons([btn(47, 31), btn(27, 6, 10), btn(48, 24), btn(49, 9)], top=24, step=12) + soft()),
    (27, NO_BACKDROP, 0, 0, 6, 10, [item(T_OVERLAY, id=2), title(48)]
        + buttons([btn(PARTS[n], 28, n, after=25) for n in range(4)], top=40, step=10, font=0, x=2, w=62)
        + [code(79 + n, 90, 41 + 10 * n, RIGHT, 0) for n in range(4)]
        + [text(59, 4, 84, font=0), code(4, 96, 84, RIGHT, 0)] + soft()),
    (28, 0, 0, 0, 6, 26, [item(T_LAYER, 0, 0, 100, 100, id=3), item(T_LAYER, 2, 2, 10, 10, id=4),
                                    item(T_OVERLAY, 88, 2, id=19), code(130, 50, 80, CENTER, 2), code(71, 50, 88, CENTER, 0),
                                    key(K_LEFT, 49), key(K_RIGHT, 48), key(K_UP, 51), key(K_DOWN, 50)]
        + soft(52)),
    (29, 0, 0, 0, 44, 0, [code(130, 50, 2, CENTER, 2 | TITLE), code(71, 4, 12, font=0), code(131, 96, 12, RIGHT, 0),
                          code(156, 50, 19, CENTER, 0), code(72, 96, 19, RIGHT, 0),
                          code(171, 4, 26, font=0), code(176, 96, 26, RIGHT, 0),
                          code(172, 4, 33, font=0), code(177, 96, 33, RIGHT, 0),
                          code(173, 4, 40, font=0), code(178, 96, 40, RIGHT, 0),
                          code(174, 4, 47, font=0), code(179, 96, 47, RIGHT, 0),
                          text(74, 4, 54, font=0), text(121, 4, 61, font=0), code(139, 96, 61, RIGHT, 0),
                          text(120, 4, 68, font=0), code(138, 96, 68, RIGHT, 0),
                          text(119, 4, 75, font=0), code(137, 96, 75, RIGHT, 0),
                          text(37, 4, 82, font=0), code(135, 96, 82, RIGHT, 0)]
        + [key(K_FIRE, 43, label=54, x=50, anchor=CENTER), key(K_SOFT_LEFT, 6, 10, label=55, x=2),
           text(33, 98, 91, RIGHT, 0)]),
    (33, DIALOG, 0, 0, 0, 0, [item(T_LAYER, 5, 20, 90, 60, id=5), item(T_BOX, 9, 24, 82, 44, id=98, font=CODE_LABEL),
                              item(T_TEXT, 50, 20, anchor=CENTER, font=0, id=228, action=18),
                              item(T_TEXT, 50, 68, anchor=CENTER, font=0, id=229, action=19),
                              key(K_UP, 8), key(K_DOWN, 7)] + buttons([btn(75, 30)], top=72, step=7)),
    (34, DIALOG, 0, 0, 0, 0, [item(T_LAYER, 5, 20, 90, 60, id=5), item(T_BOX, 9, 24, 82, 44, id=98, font=CODE_LABEL),
                              item(T_TEXT, 50, 20, anchor=CENTER, font=0, id=228, action=18),
                              item(T_TEXT, 50, 68, anchor=CENTER, font=0, id=229, action=19),
                              key(K_UP, 8), key(K_DOWN, 7)] + buttons([btn(75, 3)], top=72, step=7)),
    (35, NO_BACKDROP, 0, 0, 6, 9, garage(35)),
    (36, 0, 0, 0, 0, 0, [title(79), code(130, 50, 14, CENTER, 2), code(68, 50, 24, CENTER, 1),
                         text(37, 4, 34, font=0), code(70, 96, 34, RIGHT, 0),
                         text(36, 4, 41, font=0), code(136, 96, 41, RIGHT, 0),
                         text(121, 4, 50, font=0), code(74, 96, 50, RIGHT, 0),
                         text(120, 4, 57, font=0), code(75, 96, 57, RIGHT, 0),
                         text(119, 4, 64, font=0), code(76, 96, 64, RIGHT, 0),
                         text(80, 50, 72, CENTER, 0)]
        + buttons([btn(73, 40)], top=80, step=10)),
]


def states():
    transitions = [(8, 150, -100, 0), (9, 150, 0, -100), (10, 150, 100, 0), (11, 150, 0, 100)]
    o = Out().B(len(transitions))
    for t in transitions:
        o.B(t[0]).S(*t[1:])
    o.B(len(STATES))
    for sid, flags, timeout, timeout_state, back_cmd, back_param, items in STATES:
        o.S(sid).B(flags).S(timeout, timeout_state, back_cmd, back_param).B(len(items))
        for it in items:
            o.B(*it[0:7]).S(*it[7:10]).B(it[10], it[11], it[12]).S(it[13])
    return o.b


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    o = Out().B(61)
    o.I(*[COLORS.get(i, 0) for i in range(61)])
    write(1, o.b)
    write(9, vehicles())
    write(40, events())
    write(81, upgrades())
    write(80, cars())
    write(57, Out().B(0).b)
    write(65, Out().B(0).b)
    write(53, sprites())
    write(41, states())
    # blank art: icon strips 10 + set (square frames), images, power-of-two textures
    png(13, 36, 12, (200, 200, 200))
    png(16, 72, 24, (90, 90, 90))
    png(17, 36, 12, (90, 90, 90))
    for i in (4, 5, 8, 32, 39, 54, 56, 62, 63, 66):
        png(i, 16, 16, (40, 40, 40))
    png(7, 64, 64, (30, 60, 70))
    png(55, 256, 256, (24, 48, 32))
    for i in (59, 60, 61):
        png(i, 12, 12, (255, 210, 0))
    for i in [67, 73] + list(range(82, 96)):
        png(i, 32, 32, (128, 128, 128))
    for i in range(100, 105):
        midi(i)
