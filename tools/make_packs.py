#!/usr/bin/env python3
"""Writes the game's data packs /1 ... /9 into src/main/resources, in the formats the loaders read,
in their plainest working form: blank (transparent) pictures, silent sounds, every string its own
id number (string 1 is the language code), and tables just large enough for every index the code
uses. Run from the project root: python3 tools/make_packs.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

STRINGS = 600      # text ids used by the code stay below this
LEVELS = 8         # /2: one level record per world id (GameCanvas.itemInfo[w][0])
CARS = 12          # /6: one car record per GameCanvas.levelInfo[c][0], and entry 11 for the chase car
SPRITES = 47       # /5: sprite ids 0-46
SOUNDS = 24        # /7: sound ids 0-23
MAPS = 28          # /8: track scripts, and 28 alternate ones (7 worlds x 4)
SEGMENTS = 16      # segments of a blank track


def u8(v):
    return struct.pack('<B', v & 255)


def u16(v):
    return struct.pack('<H', v & 65535)


def u32(v):
    return struct.pack('<I', v & 0xffffffff)


def pack(entries):
    """Container: entry count, cumulative end offsets, then each entry as a type byte and its data.
    Every entry carries type 2 (audio/midi), which is also what SoundPlayer plays sounds as."""
    body = [b'\x02' + e for e in entries]
    out = u32(len(body))
    end = 0
    for e in body:
        end += len(e)
        out += u32(end)
    return out + b''.join(body)


def sheet():
    """A sprite sheet with one transparent 8x8 module, 256 sequences and 256 two-cell animations
    drawing it, and 16 palette layers (index 0 transparent), pixels run-length coded."""
    d = b'\0\0' + u32(0x01001000) + u16(1) + u8(8) + u8(8)
    d += u16(1) + bytes(4)                                   # one piece: module 0 at 0,0
    d += u16(256) + (bytes([1, 0]) + u16(0)) * 256           # sequences
    d += u16(2) + bytes(10)                                  # cells
    d += u16(256) + (bytes([2, 0]) + u16(0)) * 256           # animations
    d += u16(0x4444) + u8(16) + u8(2) + (u16(0) + u16(0x0888)) * 16
    d += u16(10225)
    rle = bytes([128 + 64, 0])                               # 64 pixels of index 0
    return d + u16(len(rle)) + rle


def png(w=1, h=1):
    """A fully transparent RGBA picture."""
    def chunk(t, x):
        return struct.pack('>I', len(x)) + t + x + struct.pack('>I', zlib.crc32(t + x))
    raw = (b'\0' + bytes(4 * w)) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def strings(minus_one=False):
    """String table: count, offsets, (a filler table when read with language -1), records."""
    texts = [str(i) for i in range(STRINGS)]
    texts[1] = 'EN'
    offsets, data = [], b''
    for t in texts:
        e = t.encode('utf-8')
        offsets.append(len(data))
        data += bytes([len(e)]) + e
    return (u16(len(texts)) + b''.join(u16(o) for o in offsets)
            + (bytes(2 * len(texts)) if minus_one else b'') + data)


def cos_table():
    return b''.join(struct.pack('<h', round(4096 * math.cos(i * math.pi / 1024))) for i in range(512))


def font_metrics():
    """glyph gap, line gap, line height, space width"""
    return u16(1) + u16(2) + u16(10) + u16(4)


def parts():
    """/1 entry 4: four stat percentages, then 8 part categories of 4 options each."""
    d = bytes([100, 100, 100, 100])
    for c in range(8):
        d += u16(100) + u8(0) + u8(4) + u16(100)
        d += (u16(100) + u8(0) + u8(1) + u16(0)) * 3
    return d


def level(variants=6):
    """/2: a track of SEGMENTS segments with two bends and one object, whose sprites (20, and 11
    which the race markers draw) the race loads; divisors nonzero."""
    grey = bytes([60, 60, 60])
    d = u8(variants) + (u8(0) + u16(SEGMENTS) + bytes(2 * SEGMENTS)) * variants
    d += bytes([0, 2, 0, 0, 8, 8]) + grey + bytes(3) + grey * 3 + u16(4096)
    d += u8(22) + u8(22) + u16(2560) + u16(0) + u16(1000) + grey * 2 + bytes(3)
    d += u16(600) + u16(0) + grey * 2 + u8(0x27) + grey * 2 + bytes(1) + grey * 5
    d += u16(1) * 3 + grey * 2 + u16(0) + bytes(4)
    d += u16(1) + bytes([20, 0, 11, 0]) + u16(0) * 2          # one object: sprites 20 and 11 (the markers)
    d += u16(0) * 3                                          # no layers, entities, animations
    d += u8(0) + u16(SEGMENTS) + b''.join(u16(curve(i) << 11) for i in range(SEGMENTS))
    d += bytes(2 * SEGMENTS) + bytes(SEGMENTS)
    return d


def curve(segment):
    """The track's bends: a right-hand bend, a straight, a left-hand bend (5-bit signed angles)."""
    if 4 <= segment < 9:
        return 8
    if 11 <= segment < 15:
        return 32 - 8
    return 0


def car(sprite, colours=3):
    """/6: sprite id, handling (x4096), steering (x16), speeds per drive mode, four gear limits,
    parameters, empty paths, colours, geometry."""
    return (u8(sprite) + u8(0) + u16(1) + u16(8) + u16(20) + u16(100) + u16(150) + u16(200)
            + u8(4) + u16(40) + u16(80) + u16(120) + u16(160)
            + bytes([25, 25] + [10] * 9) + bytes(6) + u8(colours) + bytes([200, 40, 40]) * colours
            + u8(255) + u16(100) + u16(100) + u8(50) + u8(50) + u8(0))


# goals[0..3] of each game mode, in the units the script gives (modes 2, 3 and 5 count seconds)
GOALS = {1: (5, 10, 15, 120), 2: (30, 60, 90, 120), 3: (60, 90, 120, 0), 5: (30, 0, 0, 0), 7: (15, 10, 5, 120)}


def maps(n, alternate):
    """/8 map records: 22 fields (mode mask, one lap, finish after lap 1, the mode's goals), the
    unlock list, and empty command lists. The alternate map of world w, event t (w * 4 + t) plays
    events 0-3 and unlocks the next event; the map of world w plays event 4 and, as event 3's list,
    opens event 4, then unlocks world w + 1. Modes run through 0-7 along the events."""
    d = b''
    for m in range(n):
        world, event = (m // 4, m % 4) if alternate else (m, 4)
        mode = (world * 5 + event) % 8
        unlocks = [m + 1] if (event < 3 if alternate else m < 6) else []
        f = [0] * 22
        f[7] = 1 << mode
        f[10] = 1
        f[4] = 1
        f[12:16] = GOALS.get(mode, (0, 0, 0, 0))
        d += b''.join(u16(f[i]) if (i in (0, 7, 9, 11) or i >= 12) else u8(f[i]) for i in range(22))
        d += u8(len(unlocks)) + b''.join(u16(u) for u in unlocks) + u8(0) * 5
    return d


MIDI = bytes.fromhex('4D546864000000060000000100604D54726B0000000400FF2F00')

PACKS = {
    '1': [strings(minus_one=True), font_metrics(), font_metrics(), font_metrics(), parts()],
    '2': [level() for _ in range(LEVELS)],
    '3': [strings(), strings(), cos_table()],
    '4': [png(), png(), sheet()] + [png() for _ in range(3, 22)] + [png(64, 16)] + [sheet() for _ in range(23, 31)],
    '5': [sheet() for _ in range(SPRITES)],
    '6': [car(9 + c % 11) for c in range(CARS)],
    '7': [MIDI] * SOUNDS,
    '8': [u8(0) * 3 + u8(MAPS) + maps(MAPS, False) + u8(MAPS) + maps(MAPS, True)],
    '9': [sheet()],
}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, entries in PACKS.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(pack(entries))
