#!/usr/bin/env python3
"""Writes the male and female base looks and the bare figure models they are put on.

A fused batch ("R" file, file type 8) is what ObjLoader.run reads for a dataType 3 request:
byte batch mode, byte member count, per member (short picture id, byte group, byte mode), then
17-byte frame records (byte tier, tile index, layer, member index, cell id; shorts shiftX,
shiftY, srcX, srcY, width, height) to the end; the tile index is direction * frames + frame.
A picture (file type 2, Engine.PICTURE_TYPE) is any image that BitmapFactory decodes; here a PNG
of one colour. A model ("G" file, file type 10) is what ObjLoader.loadModel reads.

The models: one tier, two directions, one frame, one cell showing the bare figure picture, with
the figure's feet at the origin and an anchor box around it. The role list draws direction 1 of
sheetMale / sheetFemale; the heroes on the map start with loadA / loadB. Each batch names its
look picture and puts it on the cell of both directions, so it fits all four models.

Run from the project root:
    python3 tools/looks.py
writes src/main/assets/res/t<type>/<id>.bin (the device paths are <dirNames[type]><id>.bin).
"""

import os
import struct
import zlib

RES_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "res")

# batch id = picture id (Engine.MALE_LOOK, Engine.FEMALE_LOOK), colour (RGB)
LOOKS = [(30000, 0x3A6FD8), (30001, 0xD8508C)]
# the bare figure's picture
BARE, BARE_COLOUR = 30002, 0x9098A8
# model ids: Engine.SHEET_BASE + the sheet's place in Engine.loadSheets
MODELS = {30060: "loadA", 30061: "loadB", 30063: "sheetMale", 30064: "sheetFemale"}
WIDTH, HEIGHT = 48, 96
DIRECTIONS = 2


def png(width, height, rgb):
    """A PNG of one colour: 8-bit RGB, no filter."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    pixel = struct.pack(">I", rgb)[1:]
    rows = b"".join(b"\0" + pixel * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def batch(picture_id):
    """Mode 0 (every frame record applies), one member, a frame record per direction."""
    data = struct.pack(">BB", 0, 1)
    data += struct.pack(">hBB", picture_id, 0, 0)
    for direction in range(DIRECTIONS):
        data += struct.pack(">BBBBBhhhhhh", 0, direction, 0, 0, 0, 0, 0, 0, 0, WIDTH, HEIGHT)
    return data


def model():
    """One tier of DIRECTIONS directions, one frame each, one cell of the bare figure."""
    size = max(WIDTH, HEIGHT)
    # two size shorts (square, so their order does not matter), no top image (-1), layersMask 0,
    # station 0 with a 0 short (the centre defaults to the middle), tierCnt, colGrid, rowGrid 0
    data = struct.pack(">hhhBhhBBB", size, size, -1, 0, 0, 0, 0, 0, 0)
    data += struct.pack(">BBh", 1, 0, BARE)                        # one image: group 0, picture
    data += struct.pack(">BBB", 1, DIRECTIONS, 1)                   # one tier: directions, frames
    for direction in range(DIRECTIONS):
        # a cell count of 1, then the cell: image 0, not mirrored, source 0,0, feet at the origin, the picture's size
        data += struct.pack(">BBBhhhhhh", 1, 0, 0, 0, 0, -WIDTH // 2, -HEIGHT, WIDTH, HEIGHT)
    for direction in range(DIRECTIONS):
        data += struct.pack(">hhhh", -WIDTH // 2, -HEIGHT, WIDTH, HEIGHT)   # anchor box
    return data


def write(file_type, id, data):
    folder = os.path.join(RES_DIR, "t%d" % file_type)
    os.makedirs(folder, exist_ok=True)
    path = os.path.join(folder, "%d.bin" % id)
    with open(path, "wb") as f:
        f.write(data)
    print("type %d id %d: %d bytes -> %s" % (file_type, id, len(data), os.path.relpath(path)))


def main():
    for id, rgb in LOOKS:
        write(2, id, png(WIDTH, HEIGHT, rgb))
        write(8, id, batch(id))
    write(2, BARE, png(WIDTH, HEIGHT, BARE_COLOUR))
    for id in sorted(MODELS):
        write(10, id, model())


if __name__ == "__main__":
    main()
