#!/usr/bin/env python3
"""Writes the two maps that ship with the program.

A map (file type 20, Engine.MAP_TYPE) is what Engine.loadMap reads when the role enters a map;
its format is the "MAP FORMAT" comment in src/main/java/com/SybeNex/ui/Engine.java. The stand-in
game server reads the same files for its portals. Map 1, the village, holds two NPCs and a portal
to map 2; map 2, the outskirts, one NPC and the portal back, and no walk targets. Both are wider than two screens
(25 tiles of 32 pixels make the 800 pixels of the screen).

Run from the project root:
    python3 tools/maps.py
writes src/main/assets/res/t20/<id>.bin (the device path is <dirNames[20]><id>.bin).
"""

import os
import struct

OUT_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "res", "t20")

# the paints (ARGB) by index: grass, dark grass, road, water, portal, stone
GRASS, DARK, ROAD, WATER, PORTAL, STONE = range(6)
PAINTS = [0xFF3E7A3A, 0xFF33662F, 0xFF9C8455, 0xFF2E5E8C, 0xFF8E44AD, 0xFF7F8C8D]
NPC_MODEL = 30057               # Engine.placeholderMap's model: the NPCs' look until theirs loads
NPC, PORTAL_TYPE = 2, 6         # SaveRecord.type: talked to (interact), a portal


def text(s):
    return s.encode("utf-16-be") + b"\0\0"


def npc(uid, id, x, y, title, badge=9, label=False):
    """Listed on the first tab, reach 2 tiles."""
    return (uid, id, NPC, 1, 1 if label else 0, badge, NPC_MODEL, x, y, 48, 96, 2, 2, title, b"")


def portal(uid, id, x, y, title, to_map, to_x, to_y):
    """Its title a map label, reach 1 tile; the payload says where it leads."""
    return (uid, id, PORTAL_TYPE, 0, 1, 9, NPC_MODEL, x, y, 32, 32, 1, 1, title,
            struct.pack(">ihh", to_map, to_x, to_y))


def ground(width, height, roads, water, marks):
    """Grass in 4-tile squares of two shades, then the road rows and columns, the water box and
    the marked tiles (x, y, paint)."""
    tiles = [[GRASS if (x // 4 + y // 4) % 2 == 0 else DARK for x in range(width)] for y in range(height)]
    for kind, at in roads:
        for i in range(width if kind == "row" else height):
            if kind == "row":
                tiles[at][i] = tiles[at + 1][i] = ROAD
            else:
                tiles[i][at] = tiles[i][at + 1] = ROAD
    x0, y0, x1, y1 = water
    for y in range(y0, y1):
        for x in range(x0, x1):
            tiles[y][x] = WATER
    for x, y, paint in marks:
        tiles[y][x] = paint
    return tiles


def map_file(name, width, height, tiles, objects, targets):
    out = text(name) + struct.pack(">hh", width, height)
    out += struct.pack(">B", len(PAINTS)) + b"".join(struct.pack(">I", c) for c in PAINTS)
    out += bytes(tiles[y][x] for y in range(height) for x in range(width))
    out += struct.pack(">B", len(objects))
    for uid, id, kind, listed, label, badge, model, x, y, w, h, rx, ry, title, payload in objects:
        out += struct.pack(">qhbbbbhhhhhhh", uid, id, kind, listed, label, badge, model, x, y, w, h, rx, ry)
        out += text(title) + struct.pack(">h", len(payload)) + payload
    out += struct.pack(">B", len(targets))
    for id, level, x, y, name in targets:
        out += struct.pack(">hhhh", id, level, x, y) + text(name)
    return out


def map_1():
    objects = [npc(1001, 101, 16, 14, "村长", badge=0), npc(1002, 102, 24, 8, "铁匠", badge=4),
               portal(1003, 103, 36, 12, "往东郊", 2, 5, 18)]
    tiles = ground(64, 40, [("row", 12), ("col", 20)], (42, 24, 52, 32),
                   [(16, 14, STONE), (24, 8, STONE), (36, 12, PORTAL)])
    return map_file("新手村", 64, 40, tiles, objects, [(1, 2, 30, 28, "小野猪"), (2, 1, 8, 24, "稻草人")])


def map_2():
    objects = [npc(2001, 201, 12, 16, "守卫"), portal(2002, 202, 3, 18, "回新手村", 1, 35, 12)]
    tiles = ground(64, 36, [("row", 18)], (30, 4, 40, 10), [(12, 16, STONE), (3, 18, PORTAL)])
    return map_file("东郊", 64, 36, tiles, objects, [])


def main():
    os.makedirs(OUT_DIR, exist_ok=True)
    for id, build in ((1, map_1), (2, map_2)):
        data = build()
        path = os.path.join(OUT_DIR, "%d.bin" % id)
        with open(path, "wb") as f:
            f.write(data)
        print("map %d: %d bytes -> %s" % (id, len(data), os.path.relpath(path)))


if __name__ == "__main__":
    main()
