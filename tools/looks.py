#!/usr/bin/env python3
"""Writes the male and female base looks, the bare figure models they are put on, and the
plain art of the world's HUD.

A fused batch ("R" file, file type 8) is what ObjLoader.run reads for a dataType 3 request:
byte batch mode, byte member count, per member (short picture id, byte group, byte mode), then
17-byte frame records (byte tier, tile index, layer, member index, cell id; shorts shiftX,
shiftY, srcX, srcY, width, height) to the end; the tile index is direction * frames + frame.
A picture (file type 2, Engine.PICTURE_TYPE) is any image that BitmapFactory decodes; here a PNG
of one colour. A model ("G" file, file type 10) is what ObjLoader.loadModel reads.

The figure models: the actions that the heroes on the map draw and walk with
(cells[action][direction][frame]: 0 standing, 1 walking; four directions), each frame one cell
showing the bare figure picture over the whole box, an anchor box per direction whose top is the
name line, and the centre point that stands on the tile. The role list draws direction 1 of
sheetMale / sheetFemale; the heroes on the map take loadA / loadB (the own one too). Each batch
names its look picture and puts it on every cell, so it fits all four models.

The HUD models (HUD_MODELS): one action per state that the code sets (AnimSprite.animIndex),
one direction and frame, one plain picture each: the skill and item wheels' cells, centres and
buttons, the wheels' icon set 20005, the minimap's mail node and its mark set 20066, the main
menu's buttons; and the
widgets' shared pictures (the check box strip and the drop-down arrow) and the chat window's
tab strips.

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
# the figure's actions (cells[action][direction][frame]): 0 standing, one frame; 1 walking, eight
# frames (every second one raised by WALK_LIFT; a walker's tile takes half of them, see walker());
# four directions (Player.directionFor: 0 down, 1 left, 2 up, 3 right)
ACTIONS = [1, 8]
DIRECTIONS = 4
WALK_LIFT = -3
# the model's centre (TileMap centerX/centerY), the point that the heroes put on their tile's
# top-left corner (tile * 32 - centre): half a 32 x 32 tile up and left of the feet (the middle of
# the box's bottom edge), so that the feet stand on the tile's middle
CENTRE = (WIDTH // 2 - 16, HEIGHT - 16)
# the anchor box per action and direction: its top is the name line (textOffset), one text line
# above the head
NAME_LINE = -24

# HUD art (model id: (width, height, [picture id per action])), each action one direction and
# one frame of one picture; the pictures are plain colours
HUD_PICTURES = {
    30100: 0x2A3348,   # wheel cell
    30120: 0x5D6D7E,   # wheel cell, its slot pressed
    30101: 0xC0392B,   # skill wheel centre, state 0 (no target)
    30102: 0xE67E22,   # state 1
    30103: 0x27AE60,   # state 2
    30104: 0xF1C40F,   # pressed
    30105: 0x8E44AD,   # mount button, mounted (SkillWheelScene.setToggleState 1; a tap gets off)
    30106: 0x5B2C6F,   # mount button, on foot
    30107: 0x16A085,   # auto-hunt button, off
    30108: 0x0E6655,   # auto-hunt button, on
    30109: 0x2980B9,   # item wheel centre (chat)
    30110: 0x566573,   # minimap mail button, no mail
    30111: 0xD4AC0D,   # minimap mail button, new mail
    30112: 0x7F8C8D,   # icon set slots 0..3
    30113: 0x95A5A6,
    30114: 0xABB2B9,
    30115: 0xBFC9CA,
    30116: 0xF4D03F,   # minimap marks 0..3
    30117: 0x52BE80,
    30118: 0xEC7063,
    30119: 0x5DADE2,
    30607: 0xE74C3C,   # minimap mark: another kind
    30608: 0x58D68D,   # a friendly kind
    30125: 0xE67E22,   # main menu button, selected (and pressed)
    30126: 0x2563EB,   # main menu button, normal
    30128: 0xF5B041,   # the team table's row mark
    30700: 0xF1C40F,   # the team list's mark column (Engine.markSprite): the leader
    30701: 0x34495E,   # the same, another member
    30380: 0x5D6D7E,   # suit icons: none
    30381: 0x27AE60,   # green suit, 5 stars
    30382: 0x8E44AD,   # purple suit, 8-12 stars
    30383: 0xF1C40F,   # perfect suit, 13 stars
    30384: 0xE74C3C,   # holy suit, 14-15 stars
}
HUD_MODELS = {
    # SkillWheelScene wheel cells (30+i): action 3 normal, 4 pressed (0-2 are not set by the code)
    30100: (48, 48, [30100, 30100, 30100, 30100, 30120]),
    30101: (64, 64, [30101, 30102, 30103, 30104]),          # skill wheel centre (child 1, baseFrame = state)
    30105: (40, 40, [30105, 30106]),                        # mount button (50, animIndex 0/1)
    30107: (40, 40, [30107, 30108]),                        # auto-hunt button (51, animIndex 0/1)
    30109: (64, 64, [30109]),                               # item wheel centre: the chat button (child 1)
    30110: (36, 28, [30110, 30111]),                        # MapView mail node (child 5, animIndex 1/0)
    20005: (40, 40, [30112, 30113, 30114, 30115]),          # the wheels' icon set (slot i shows action i)
    # MapView.tileSet, the minimap marks (0 the hero; others' PlayerSprite.state: 1 own kind, 3 a
    # team mate, 6 another kind, 7 a friendly kind)
    20066: (6, 6, [30116, 30117, 30118, 30119, 30119, 30119, 30607, 30608]),
    # MainMenuPanel's buttons (layout 91) and the menu button on the HUD (layout 90): animIndex 0
    # selected, 1 normal (MainMenuPanel.getStatValue); a press shows action 0 (overrideFrame)
    30125: (96, 44, [30125, 30126]),
    30128: (8, 8, [30128]),                                 # GameTable's row mark (layout 88, child 4)
    30029: (16, 16, [30700, 30701]),                        # Engine.markSprite: the team list's mark, 0 the leader, 1 not
    # the items' icons (Item.iconId; the stand-in game server's bag)
    # SuitWindow's row icons (layout 148, child 2; AnimSprite.animIndex the frame the code sets):
    # Engine.suitFrames (30044) 0 none, 1-4 quality 3-6; Engine.starSuitFrames (30043) 0-15 stars
    30044: (48, 48, [30380, 30381, 30382, 30383, 30384]),
    30043: (48, 48, [30380] * 5 + [30381] + [30380] * 2 + [30382, 30380, 30382, 30380, 30382, 30383, 30384, 30384]),
}

# the quest book's rows (BattleFieldPage): 20020 the quest's mark, action markType * 3 + status
# (as Engine.setNpcState), marks 0-2 with status 0 can be taken, 1 taken, 2 done; the row sizes,
# whose width and height only are read: 30031 Engine.rowFrame (the mark's box, the row's height),
# 30032 Engine.rowIcon (the walk mark's box)
HUD_PICTURES.update({
    30474: 0x48C9B0,   # a quest row's walk mark, the row icon
    30487: 0x242A3A,   # the row frame
})
HUD_MODELS.update({
    30031: (28, 32, [30487]),
    30032: (28, 28, [30474]),
})
# models whose one action has several frames (AnimSprite.frameNum), each frame one picture: the
# quest row's walk mark 70 (frame 1 while pressed); the effects that QUEST_STATE
# shows on the role (TimedEffect plays the frames once): 4412 a quest taken, 4413 one handed in
FRAME_PICTURES = {30485: 0xF4D03F, 30486: 0x2ECC71}
FRAMED_MODELS = {
    70: (28, 28, [30474, 30474]),
    4412: (64, 64, [30485] * 20),
    4413: (64, 64, [30486] * 20),
}


# the chat's art: the emotes (Engine.emoteSheet, model 30017: "#NN" shows action NN, the emote
# picker one cell per action), the voice badge (Countdown, model 67: actions 0 not fetched, 1
# fetching, 2 fetched, 3 playing), the private chat's icon (ChatPanel, model 68: 0 quiet, 1
# unread lines), each action one plain picture; and the talk button's strip (picture 30316: frame
# 0 held, 1 normal)
CHAT_PICTURES = {
    30300: 0xF4D03F, 30301: 0xEB984E, 30302: 0xE74C3C, 30303: 0xAF7AC5,   # emotes #00..#07
    30304: 0x5DADE2, 30305: 0x48C9B0, 30306: 0x58D68D, 30307: 0xF5B7B1,
    30310: 0x7F8C8D,   # voice badge: not fetched
    30311: 0xF39C12,   # fetching
    30312: 0x27AE60,   # fetched
    30313: 0x8E44AD,   # playing
    30314: 0x34495E,   # private chat icon: quiet
    30315: 0xE74C3C,   # unread lines
}
CHAT_MODELS = {
    30017: (32, 32, list(range(30300, 30308))),
    67: (60, 26, [30310, 30311, 30312, 30313]),
    68: (48, 48, [30314, 30315]),
}
TALK, TALK_SIZE, TALK_FRAMES = 30316, (150, 40), [0xE67E22, 0x1E8449]


def png(width, height, rgb, edge=None):
    """A PNG of one colour (edge: with a one-pixel frame of that colour): 8-bit RGB, no filter."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    pixel = struct.pack(">I", rgb)[1:]
    if edge is None:
        rows = b"".join(b"\0" + pixel * width for _ in range(height))
    else:
        rim = struct.pack(">I", edge)[1:]
        rows = b"\0" + rim * width + (b"\0" + rim + pixel * (width - 2) + rim) * (height - 2) + b"\0" + rim * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def strip(frame_width, height, colours):
    """A PNG of frames side by side, each of one colour (None: transparent): 8-bit RGB, or RGBA
    where a frame is transparent, no filter."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    alpha = None in colours
    pixels = [b"\0" * 4 if rgb is None else struct.pack(">I", rgb)[1:] + b"\xff" * alpha for rgb in colours]
    row = b"\0" + b"".join(pixel * frame_width for pixel in pixels)
    width = frame_width * len(colours)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6 if alpha else 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


# the widgets' shared pictures (Engine.SELECT_PICTURE, DRAG_PICTURE): the ListCell check box strip,
# four 20 x 20 frames (unticked, ticked; the same without the box), and the ButtonCell arrow
SELECT, SELECT_FRAMES = 30121, [0x5D6D7E, 0x27AE60, 0x34495E, 0x1E8449]
DRAG, DRAG_COLOUR = 30122, 0xBFC9CA
# the chat window's tab strips (layout 116: normalTabId, focusTabId): eight 60 x 30 tabs side by
# side, plain colours (the code draws image tabs only)
TABS_NORMAL, TABS_FOCUS = 30123, 30124
TAB_COLOURS = [0x34495E, 0x2C3E50] * 4
TAB_FOCUS_COLOUR = 0x2563EB
# the recharge screens' tab strips (layouts 61 and 93: normalTabId, focusTabId): six 110 x 30 tabs
RECHARGE_TABS, RECHARGE_TABS_FOCUS = 30350, 30351


# GameTable's row portrait (layout 88, child 3): actions 0-19 (level * 5 + kind) and 20 (face
# down) show the face; 21 and 22 a number: the face under three digit cells, each showing a piece
# of the digit strip from digit * DIGIT_W (GameTable.layoutDigits; digit 10 is the blank, clear
# over what is under it), the strip's pieces plain colours
TEAM_FACE, FACE_COLOUR, FACE_SIZE = 30127, 0x5D6D7E, 36
DIGITS, DIGIT_W, DIGIT_H = 30129, 8, 12
DIGIT_COLOURS = [0xF4F6F7, 0xD5DBDB, 0xF9E79F, 0xFAD7A0, 0xF5CBA7, 0xD2B4DE, 0xAED6F1, 0xA9DFBF,
                 0xA3E4D7, 0xEDBB99, None]


def team_face():
    images = [TEAM_FACE, DIGITS]
    data = struct.pack(">hhhBhh", FACE_SIZE, FACE_SIZE, -1, 0, 0, 0)
    data += struct.pack(">BBB", 23, 0, 0) + struct.pack(">B", len(images))
    for picture in images:
        data += struct.pack(">Bh", 0, picture)
    data += struct.pack(">B", 23)
    for action in range(23):
        data += struct.pack(">BB", 1, 1)
        face = struct.pack(">BBhhhhhh", 0, 0, 0, 0, 0, 0, FACE_SIZE, FACE_SIZE)
        if action < 21:
            data += struct.pack(">B", 1) + face
        else:
            data += struct.pack(">B", 4) + face
            for i in range(3):
                data += struct.pack(">BBhhhhhh", 1, 0, 10 * DIGIT_W, 0, 6 + i * (DIGIT_W + 1),
                                    FACE_SIZE - DIGIT_H - 2, DIGIT_W, DIGIT_H)
    return data


# The guild panel's art (layouts 110, 23, 24): the tab strips (four 80 x 30 tabs side by side),
# Engine.iconSprite (model 30027: action = a member's level, frame 0 online and 1 offline), the
# cover of a page without a clan or guild, the goods' quality frames (one action per colour of
# GameConstants.colorPalette) and the armour's icon (the stand-in's family shop)
GUILD_TABS = (30400, [0x34495E, 0x2C3E50] * 2), (30401, [0xE67E22] * 4)
LEVEL_ICON, LEVELS, ONLINE, OFFLINE = 30027, 20, (30402, 0x27AE60), (30403, 0x7F8C8D)
COVER, COVER_COLOUR = 30404, 0x1F2533
QUALITY, GOODS_COLOURS = 30405, [0xFFFFFF, 0x15FEF0, 0xFFFF00, 0x00FF00, 0xC525F3, 0xFC4241, 0xFF1A35, 0xFF1A35]
ARMOUR, ARMOUR_COLOUR = 30413, 0x85929E


def level_icon():
    """LEVELS actions of one direction and two frames: the online and the offline picture."""
    return model(24, 24, [ONLINE[0], OFFLINE[0]], [(1, 2)] * LEVELS, lambda action, direction, frame: (frame, 0, 0))


def guild_art():
    for id, colours in GUILD_TABS:
        write(2, id, strip(80, 30, colours))
    for id, rgb in (ONLINE, OFFLINE):
        write(2, id, png(24, 24, rgb))
    write(10, LEVEL_ICON, level_icon())
    write(2, COVER, png(720, 240, COVER_COLOUR))
    write(10, COVER, hud_model(720, 240, [COVER]))
    for n, rgb in enumerate(GOODS_COLOURS):
        write(2, QUALITY + n, png(40, 40, rgb))
    write(10, QUALITY, hud_model(40, 40, [QUALITY + n for n in range(len(GOODS_COLOURS))]))
    write(2, ARMOUR, png(32, 32, ARMOUR_COLOUR, ICON_EDGE))
    write(10, ARMOUR, hud_model(32, 32, [ARMOUR]))


# The skills' art (layouts 30, 35, 16 and the skill wheel; the stand-in's skills): skill n's icon
# (model SKILL_ICONS[n], ActorState.iconId: action 0 learned, 1 not learned, 2 selected), the
# cursor's pointer (CursorThread.sprite, model 30550: action 4 a skill on the cursor, actions 0-3
# draw nothing) and the mount's look (fused batch 30540, mode 3, put on the hero's figure)
SKILL_ICONS = [(30530, 0xE74C3C), (30531, 0xF1C40F), (30532, 0xA0522D), (30533, 0x2ECC71), (30534, 0x3498DB),
               (30535, 0x95A5A6)]
UNLEARNED, SELECTED = (30536, 0x3B4050), (30537, 0xFFFFFF)
POINTER, POINTER_MARK = 30550, (30551, 0xF39C12)
MOUNT_LOOK, MOUNT_COLOUR = 30540, 0x8B5A2B


def pointer():
    """Five actions of one direction and frame, 16 x 16; only action 4 has a cell, the mark."""
    data = struct.pack(">hhhBhh", 16, 16, -1, 0, 0, 0) + struct.pack(">BBB", 5, 0, 0)
    data += struct.pack(">BBh", 1, 0, POINTER_MARK[0]) + struct.pack(">B", 5)
    for action in range(5):
        data += struct.pack(">BB", 1, 1)
        data += struct.pack(">BBBhhhhhh", 1, 0, 0, 0, 0, 0, 0, 16, 16) if action == 4 else struct.pack(">B", 0)
    return data


def skill_art():
    for id, rgb in SKILL_ICONS + [UNLEARNED, SELECTED]:
        write(2, id, png(40, 40, rgb))
    for id, rgb in SKILL_ICONS:
        write(10, id, hud_model(40, 40, [id, UNLEARNED[0], SELECTED[0]]))
    write(2, POINTER_MARK[0], png(16, 16, POINTER_MARK[1]))
    write(10, POINTER, pointer())
    write(2, MOUNT_LOOK, png(WIDTH, HEIGHT, MOUNT_COLOUR))
    write(8, MOUNT_LOOK, batch(MOUNT_LOOK, 3))


def batch(picture_id, mode=0):
    """Mode 0 (every frame record applies; 3 a mount's), one member, a frame record per cell of the
    figure (tile index = direction * frames + frame)."""
    data = struct.pack(">BB", mode, 1)
    data += struct.pack(">hBB", picture_id, 0, 0)
    for action, frames in enumerate(ACTIONS):
        for direction in range(DIRECTIONS):
            for frame in range(frames):
                lift = WALK_LIFT if action == 1 and frame % 2 == 1 else 0
                data += struct.pack(">BBBBBhhhhhh", action, direction * frames + frame, 0, 0, 0,
                                    0, lift, 0, 0, WIDTH, HEIGHT)
    return data


def model(width, height, images, actions, cell_of, anchor=None, centre=None):
    """A "G" file: actions = [(directions, frames)]; cell_of(action, direction, frame) gives the
    (image index, x, y) of the one cell; anchor the (x, y, w, h) box of every direction, or none;
    centre the point (x, y) that stands on the tile, or the box's middle."""
    # the first size short is the model's height, the second its width (ObjLoader passes them
    # crosswise); no top image (-1); layersMask 4 when a centre follows; station 0 with a 0 short
    data = struct.pack(">hhhBhh", height, width, -1, 4 if centre else 0, 0, 0)
    if centre:
        data += struct.pack(">hh", *centre)
    data += struct.pack(">BBB", len(actions), 0, 0)                    # tierCnt, colGrid, rowGrid
    data += struct.pack(">B", len(images))
    for picture in images:
        data += struct.pack(">Bh", 0, picture)                          # group 0, picture
    data += struct.pack(">B", len(actions))
    for action, (directions, frames) in enumerate(actions):
        data += struct.pack(">BB", directions, frames)
        for direction in range(directions):
            for frame in range(frames):
                image, x, y, *source = cell_of(action, direction, frame)
                # one cell: image, not mirrored, source x (0 unless given), its place in the box,
                # the picture's size
                data += struct.pack(">BBBhhhhhh", 1, image, 0, source[0] if source else 0, 0, x, y, width, height)
    if anchor:
        for directions, frames in actions:
            data += struct.pack(">hhhh", *anchor) * directions
    return data


def figure():
    """The bare figure: ACTIONS x DIRECTIONS, one cell filling the box."""
    return walker(WIDTH, HEIGHT, [BARE], [(DIRECTIONS, frames) for frames in ACTIONS],
                 lambda action, direction, frame: (0, 0, 0),
                 anchor=(0, NAME_LINE, WIDTH, HEIGHT - NAME_LINE), centre=CENTRE)


# the others on the map (PlayerSprite, Anchor: the walk frames' count / 2 ticks a tile, each
# moving the figure STEP pixels; 8 x 4 = a 32-pixel tile) and the map objects (ActorSprite)
STEP = 8
# Anchor's actions: 0 standing, 1 walking, 2 attacking, 3 dying (this one unused: the shared
# death sheet plays); the NPCs and map objects (30057, Engine.placeholderMap, the model that
# tools/maps.py gives them) stand only
UNIT_ACTIONS = [1, 8, 2, 1]
UNITS = {
    30059: (40, 56, 30600, 0x85929E),   # Engine.defaultOwner: a unit until its own model loads
    30600: (40, 56, 30601, 0x8B5A2B),   # monster model: a boar (stand-in World)
    30601: (48, 64, 30602, 0x6C3483),   # monster model: a straw man
    30057: (48, 96, 30603, 0xD4AC0D),   # the NPCs and portals (Engine.placeholderMap)
}
# Engine.badgeMap (30056): the badge over a map object, action = SaveRecord.enabled (0-8), one frame
BADGE, BADGE_PICTURE, BADGE_SIZE = 30056, 30604, 12
# Engine.spriteSheet (30062): the selection mark under a map sprite (FrameAnimator: actions 1-5
# by the sprite's kind, drawn only over models that ask for it, none here)
MARK_SHEET, MARK_SHEET_PICTURE = 30062, 30606
# MenuPanel's sprite (layout 77, child 1)
MENU_SPRITE, MENU_SPRITE_PICTURE, MENU_SPRITE_COLOUR = 30605, 30605, 0x1ABC9C


def walker(*args, **kw):
    """A model() whose step tables (TileMap startInsets / endInsets) move a walker STEP pixels a
    tick for every walk frame, and whose tile step (zoneB) is 1."""
    data = model(*args, **kw)
    at = 15 if kw.get("centre") else 11
    frames = max(frames for directions, frames in args[3])
    steps = bytes([STEP]) * frames
    return data[:at + 1] + bytes([frames, 1]) + steps + steps + data[at + 3:]


def unit(width, height, picture, actions):
    """A unit or map object: one plain cell filling the box in every action, direction and
    frame; the name line above it; standing on its tile by the middle of its bottom edge."""
    return walker(width, height, [picture], [(DIRECTIONS, frames) for frames in actions],
                  lambda action, direction, frame: (0, 0, 0),
                  anchor=(0, NAME_LINE, width, height - NAME_LINE), centre=(width // 2 - 16, height - 16))


def actor_art():
    for id, (width, height, picture, rgb) in sorted(UNITS.items()):
        write(2, picture, png(width, height, rgb))
        write(10, id, unit(width, height, picture, [1] if id == 30057 else UNIT_ACTIONS))
    write(2, BADGE_PICTURE, strip(BADGE_SIZE, BADGE_SIZE, BADGE_COLOURS))
    write(10, BADGE, strip_model(BADGE_SIZE, BADGE_PICTURE, len(BADGE_COLOURS)))
    write(2, MARK_SHEET_PICTURE, png(40, 16, 0xF7DC6F))
    write(10, MARK_SHEET, hud_model(40, 16, [MARK_SHEET_PICTURE] * 6))
    write(2, MENU_SPRITE_PICTURE, png(36, 36, MENU_SPRITE_COLOUR))
    write(10, MENU_SPRITE, hud_model(36, 36, [MENU_SPRITE_PICTURE]))


def hud_model(width, height, pictures):
    """Action i (AnimSprite.animIndex) shows picture i."""
    images = sorted(set(pictures))
    return model(width, height, images, [(1, 1)] * len(pictures),
                 lambda action, direction, frame: (images.index(pictures[action]), 0, 0))


# the map's art. The minimap's buttons (layout 29: 2 big map, 3 the NPC list, 4 the skill page,
# 6 the schedule, 7 the rankings): one action of two frames, normal and pressed (MapView shows
# frame 1 while it opens the list or the skill page)
MAP_BUTTONS = {30200: 0x16A085, 30201: 0xCA6F1E, 30202: 0x7D3C98, 30203: 0x2471A3, 30204: 0xB7950B}
MAP_BUTTON_PRESSED, MAP_BUTTON_SIZE = 30209, (53, 30)
# the drag pad (layout 180): 30205 the ring, 30206 the knob
PAD = {30205: (80, 0x34495E), 30206: (40, 0xD5D8DC)}
# the marks by a map object's badge cell (SaveRecord.enabled 0..8: mark * 3 + status): model
# (its square's size, its strip picture); 30048 the minimap's (Engine.tileRenderer), 30049 the big
# map's (Engine.tileTemplate), 20020 the NPC list's row icons
BADGES = {30048: (6, 30210), 30049: (10, 30211), 20020: (20, 30212)}
BADGE_COLOURS = [0xF4D03F, 0xF39C12, 0x7F8C8D, 0x58D68D, 0x28B463, 0x7F8C8D, 0x5DADE2, 0x2E86C1, 0x7F8C8D]
# on the minimap (30048) also the units' marks (Anchor.effectType): 9 a monster, 10 a pet, summon
# or escort, 12 a monster that stands still (11 unused)
BADGE_COLOURS += [0xC0392B, 0xAF7AC5, 0x7F8C8D, 0x922B21]
# the big map's marks (BigMapDialog.markerAnim, model 20098): action 0 the player, 3 a path
# point from the server, 11 a step of the own walk, the others unused
MARKS, MARK_PICTURE, MARK_SIZE = 20098, 30213, 8
MARK_COLOURS = [0xF1C40F, 0x7F8C8D, 0x7F8C8D, 0x48C9B0] + [0x7F8C8D] * 7 + [0xFDFEFE]
# the big map's walk target (BigMapDialog.targetAnim, model 20068): one action of two frames
TARGET, TARGET_PICTURE, TARGET_COLOURS = 20068, 30214, [0xE74C3C, 0xF5B7B1]
# the big map's second page, the world picture
WORLD, WORLD_COLOUR = 25510, 0x1E5631


def strip_model(size, picture, actions, frames=1):
    """Cells of a strip of size x size squares: action a, frame f shows square a * frames + f."""
    return model(size, size, [picture], [(1, frames)] * actions,
                 lambda action, direction, frame: (0, 0, 0, (action * frames + frame) * size))


def map_art():
    w, h = MAP_BUTTON_SIZE
    write(2, MAP_BUTTON_PRESSED, png(w, h, 0xD0D3D4))
    for id, rgb in sorted(MAP_BUTTONS.items()):
        write(2, id, png(w, h, rgb))
        write(10, id, model(w, h, [id, MAP_BUTTON_PRESSED], [(1, 2)],
                            lambda action, direction, frame: (frame, 0, 0)))
    for id, (size, rgb) in sorted(PAD.items()):
        write(2, id, png(size, size, rgb))
        write(10, id, hud_model(size, size, [id]))
    for id, (size, picture) in sorted(BADGES.items()):
        write(2, picture, strip(size, size, BADGE_COLOURS))
        write(10, id, strip_model(size, picture, len(BADGE_COLOURS)))
    write(2, MARK_PICTURE, strip(MARK_SIZE, MARK_SIZE, MARK_COLOURS))
    write(10, MARKS, strip_model(MARK_SIZE, MARK_PICTURE, len(MARK_COLOURS)))
    write(2, TARGET_PICTURE, strip(16, 16, TARGET_COLOURS))
    write(10, TARGET, strip_model(16, TARGET_PICTURE, 1, len(TARGET_COLOURS)))
    write(2, WORLD, png(200, 120, WORLD_COLOUR))

# The bag's shared sheets (Engine.loadSheets reads model SHEET_BASE + n as its n-th sheet) and the
# items' icons. The quality pictures: one plain colour per quality 0-7 (7 the empty cell), and the
# colour of an item that the role can't use; the marks of a bound item and of a quick-slot item.
QUALITY_PICTURES = [30150 + q for q in range(8)]
QUALITY_COLOURS = [0x5D6D7E, 0x2E86C1, 0xB7950B, 0x229954, 0x7D3C98, 0xCA6F1E, 0xC0392B, 0x2A3348]
UNUSABLE, UNUSABLE_COLOUR = 30158, 0x641E16
BOUND_MARK, BOUND_COLOUR = 30159, 0xF4D03F
QUICK_MARK, QUICK_COLOUR = 30160, 0x1ABC9C
# model id: (size, [picture per action, None for none]): the cell backgrounds by state (quality,
# quality + 8 when the role can't use it: Engine.backgroundSprite, emptySprite), the quality
# boxes (iconA, iconSheet, 20033), the bound marks (lockSprite, iconB, selectSprite), the grade
# mark of green and better equipment (buttonSheet, and emblemSheet in the detail: actions 1-4)
# and the quick-slot mark (badgeSheet)
BAG_SHEETS = {
    30003: (48, QUALITY_PICTURES + [UNUSABLE] * 8),
    30019: (48, QUALITY_PICTURES + [UNUSABLE] * 8),
    30021: (40, QUALITY_PICTURES),
    30026: (44, QUALITY_PICTURES),
    20033: (40, QUALITY_PICTURES),
    30028: (12, [None, BOUND_MARK]),
    30022: (12, [None, BOUND_MARK]),
    30033: (12, [None, BOUND_MARK]),
    30009: (16, [None] + QUALITY_PICTURES[3:7]),
    30016: (20, [None] + QUALITY_PICTURES[3:7]),
    30004: (16, [None, QUICK_MARK]),
    # the warehouse's cells: slotFrame by quality (7 empty), boundIcon (its counts: defaultAnim's)
    30036: (44, QUALITY_PICTURES),
    30008: (12, [None, BOUND_MARK]),
}
# the counts' digits, pieces of the digit strip DIGITS (digit * DIGIT_W): the bag's and the
# warehouse's cells (48 and 44 px) and the gained items' rows (defaultAnim), the auction's rows
# (defaultFont), the picker's cells (defaultSlotImage) and the item wheel's counts (spriteCache):
# model id: (slots, x, y of the first slot); five slots, as a count is a short (to 32767:
# MenuItem.setValue needs a slot a digit)
COUNT_SHEETS = {30010: (5, 2, 30), 30011: (5, -12, 26), 30013: (5, 6, 34), 30042: (5, -24, 0)}
# the items' icons (Item.iconId: 30130 a potion, 30131 a sword, ...) and the item wheel's bag
# button; framed (ICON_EDGE), so that two of one item in a list's rows read as two
ITEM_ICONS = {30130: 0xC0392B, 30131: 0x7DCEA0, 30140: 0xF39C12, 30141: 0xE74C3C, 30142: 0xAF7AC5,
              30143: 0x85929E, 30144: 0x515A5A, 30145: 0xDC7633, 30146: 0x873600}
ICON_EDGE = 0x17202A

# the mail's art: the list rows' state icon (Engine.defaultSprite, model 30014: action 0 no
# attachment, 1 with one; frame 0 unread, 1 read) and the picture of the mail popups' buttons
# (layouts 142 and 144: MailScreen loads a picture for each of their FrameSprites)
MAIL_STATES = [(30800, 0x5DADE2), (30801, 0x5D6D7E), (30802, 0xF4D03F), (30803, 0x9A7D0A)]
MAIL_STATE, MAIL_BUTTON = 30014, (30804, 0x2563EB)


def mail_art():
    for id, rgb in MAIL_STATES:
        write(2, id, png(24, 24, rgb))
    write(10, MAIL_STATE, model(24, 24, [id for id, rgb in MAIL_STATES], [(1, 2), (1, 2)],
                                lambda action, direction, frame: (action * 2 + frame, 0, 0)))
    write(2, MAIL_BUTTON[0], png(140, 34, MAIL_BUTTON[1]))
    # the item picker of an attachment (SendPanel), as the bag's: its cells by quality, 7 empty
    # (Engine.emptyFrame), the bound mark (selectedFrame) and the counts' digits (blankSprite)
    write(10, 30018, cells_model(48, 48, [[(p, 0, 0, 0, 48, 48)] for p in QUALITY_PICTURES]))
    write(10, 30034, cells_model(12, 12, [[], [(BOUND_MARK, 0, 0, 0, 12, 12)]]))
    write(10, 30007, cells_model(5 * DIGIT_W, DIGIT_H, [[(DIGITS, 10 * DIGIT_W, 6 + i * DIGIT_W, 34, DIGIT_W, DIGIT_H)
                                                         for i in range(5)]]))

# the shops (layouts 106, 107, 11, 43, 45): the goods' icons (Shop.GOODS); the number pads' keys
# (model 30900: key n shows action n - 1, the confirm key action 12, each pressed 13 actions on:
# NumberEntry.pressKey, NumberInputScreen.refreshCell); the goods shop's sign (30908); the
# currencies' 24 x 24 frames that LevelPanel and PurchaseScene show: 5018 gold, silver, -,
# yuanbao; 5010 tokens, silver count
ITEM_ICONS.update({30905: 0x48C9B0, 30906: 0x707B7C, 30907: 0xA569BD})
HUD_PICTURES.update({30900: 0x34495E, 30901: 0x784212, 30902: 0x1E8449, 30903: 0xF39C12, 30908: 0xB9770E})
HUD_MODELS.update({30900: (58, 40, [30900] * 10 + [30901] * 2 + [30902] + [30903] * 13), 30908: (30, 30, [30908])})
# the NPC shop's stock counts (Engine.altFont, model 30000, as COUNT_SHEETS), right in its name column
COUNT_SHEETS.update({30000: (5, 204, 10)})
CURRENCIES = {5018: [0xF1C40F, 0xBDC3C7, 0x5D6D7E, 0xE74C3C], 5010: [0xE67E22, 0x85C1E9]}


def cells_model(width, height, actions):
    """actions: per action the cells of its one frame, each (picture, srcX, x, y, w, h)."""
    images = sorted(set(c[0] for cells in actions for c in cells))
    data = struct.pack(">hhhBhh", height, width, -1, 0, 0, 0)
    data += struct.pack(">BBB", len(actions), 0, 0) + struct.pack(">B", len(images))
    for picture in images:
        data += struct.pack(">Bh", 0, picture)
    data += struct.pack(">B", len(actions))
    for cells in actions:
        data += struct.pack(">BBB", 1, 1, len(cells))
        for picture, src_x, x, y, w, h in cells:
            data += struct.pack(">BBhhhhhh", images.index(picture), 0, src_x, 0, x, y, w, h)
    return data


def bag_art():
    for picture, rgb in zip(QUALITY_PICTURES, QUALITY_COLOURS):
        write(2, picture, png(48, 48, rgb))
    write(2, UNUSABLE, png(48, 48, UNUSABLE_COLOUR))
    write(2, BOUND_MARK, png(12, 12, BOUND_COLOUR))
    write(2, QUICK_MARK, png(16, 16, QUICK_COLOUR))
    for id, (size, pictures) in sorted(BAG_SHEETS.items()):
        write(10, id, cells_model(size, size, [[] if p is None else [(p, 0, 0, 0, size, size)] for p in pictures]))
    for id, (slots, x, y) in sorted(COUNT_SHEETS.items()):
        blank = 10 * DIGIT_W
        write(10, id, cells_model(slots * DIGIT_W, DIGIT_H,
                                  [[(DIGITS, blank, x + i * DIGIT_W, y, DIGIT_W, DIGIT_H) for i in range(slots)]]))
    for id, rgb in sorted(ITEM_ICONS.items()):
        write(2, id, png(32, 32, rgb, ICON_EDGE))
        write(10, id, hud_model(32, 32, [id]))


# the NPC dialogs' art: the kind-1 bubble (picture 20330, Dialog.frameBitmap: two 400 x 110 frames,
# the tail on the left and on the right) and the kind-2 emotes (model 64, Dialog.template: action
# = the packet's frame; 0 greeting, 1 surprise, 2 joy, 3 farewell; pictures 30650-30653)
BUBBLE, BUBBLE_COLOURS = 20330, [0xF5EBD0, 0xEFE1BE]
EMOTES, EMOTE_PICTURES = 64, {30650: 0xF4D03F, 30651: 0xE67E22, 30652: 0x58D68D, 30653: 0x85929E}


def dialog_art():
    write(2, BUBBLE, strip(400, 110, BUBBLE_COLOURS))
    for id, rgb in sorted(EMOTE_PICTURES.items()):
        write(2, id, png(64, 48, rgb))
    write(10, EMOTES, hud_model(64, 48, sorted(EMOTE_PICTURES)))


# the market's and the consignment's category trees (MarketWindow, ConsignmentWindow: model 20015,
# the rows' icon, action 0 a category, 2 a subcategory, one more while the row is chosen)
# (a still model: its frame time, the byte after the header, is 0, as the lists give its rows no
# frame timers)
TREE_ICON, TREE_PICTURES = 20015, {30950: 0xD68910, 30951: 0xF5B041, 30952: 0x5DADE2, 30953: 0xAED6F1}


def tree_icon():
    for picture, rgb in sorted(TREE_PICTURES.items()):
        write(2, picture, png(16, 16, rgb))
    data = hud_model(16, 16, sorted(TREE_PICTURES))
    write(10, TREE_ICON, data[:11] + b"\0" + data[12:])


# the market's and the consignment's bag cells (Engine.loadSheets order): the cells by quality
# (+8 unusable; MarketWindow tileA 30045, ConsignmentWindow iconNormal 30025), the bound mark
# (tileB 30046, iconLocked 30024) and the count digits (tileC 30047, iconActive 30023)
TRADE_CELLS, TRADE_BOUND, TRADE_COUNTS = (30045, 30025), (30046, 30024), (30047, 30023)


def trade_sheets():
    for id in TRADE_CELLS:
        write(10, id, cells_model(48, 48, [[(p, 0, 0, 0, 48, 48)] for p in QUALITY_PICTURES + [UNUSABLE] * 8]))
    for id in TRADE_BOUND:
        write(10, id, cells_model(12, 12, [[], [(BOUND_MARK, 0, 0, 0, 12, 12)]]))
    for id in TRADE_COUNTS:
        write(10, id, cells_model(5 * DIGIT_W, DIGIT_H, [[(DIGITS, 10 * DIGIT_W, 2 + i * DIGIT_W, 32, DIGIT_W, DIGIT_H) for i in range(5)]]))


# The forge's and the pets' art (layouts 161, 133, 163, 136, 137; the stand-in's Forge): the forge
# screen's tab strips (seven 80 x 30 tabs), the icons of the 玄铁剑, the 玄炼精魄 and the illusion card, the pets' looks
# (31010 a new pet's, 31011 an illusion card's), the grade frame behind a pet (model 31012: action =
# the grade 0-6, in GameConstants.colorPalette's colours) and the busy mark of a training (model
# 31020: action 2 while a training's answer comes, 0 and 1 unused)
FORGE_TABS = (31030, [0x34495E, 0x2C3E50] * 3 + [0x34495E]), (31031, [0xE67E22] * 7)
ITEM_ICONS.update({31000: 0x1B4F72, 31001: 0x9B59B6, 31002: 0x76D7C4})
# the item chooser's sheets are the mail's (mail_art: 30018, 30034); the tamed skills' cell sheets
# (PetTrainPanel type 4: bgSprite 30005, state 7; bgSpriteAlt 30006)
BAG_SHEETS.update({30005: (52, QUALITY_PICTURES),
                   30006: (12, [None, BOUND_MARK])})
PET_LOOKS = {31010: 0xF5B041, 31011: 0x48C9B0}
PET_GRADE, GRADE_COLOURS = 31012, [0xFFFFFF, 0x15FEF0, 0xFFFF00, 0x00FF00, 0xC525F3, 0xFC4241, 0xFF1A35]
PET_BUSY, BUSY_COLOURS = 31020, [0x5D6D7E, 0x5D6D7E, 0xF1C40F]


def forge_art():
    for id, colours in FORGE_TABS:
        write(2, id, strip(80, 30, colours))
    for id, rgb in sorted(PET_LOOKS.items()):
        write(2, id, png(100, 100, rgb))
        write(10, id, hud_model(100, 100, [id]))
    for n, rgb in enumerate(GRADE_COLOURS):
        write(2, PET_GRADE + 1 + n, png(120, 120, rgb))
    write(10, PET_GRADE, hud_model(120, 120, [PET_GRADE + 1 + n for n in range(len(GRADE_COLOURS))]))
    for n, rgb in enumerate(BUSY_COLOURS):
        write(2, PET_BUSY + 1 + n, png(24, 24, rgb))
    write(10, PET_BUSY, hud_model(24, 24, [PET_BUSY + 1 + n for n in range(len(BUSY_COLOURS))]))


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
        write(10, id, figure())
    write(2, SELECT, strip(20, 20, SELECT_FRAMES))
    write(2, DRAG, png(16, 16, DRAG_COLOUR))
    write(2, TABS_NORMAL, strip(60, 30, TAB_COLOURS))
    write(2, TABS_FOCUS, strip(60, 30, [TAB_FOCUS_COLOUR] * len(TAB_COLOURS)))
    write(2, RECHARGE_TABS, strip(110, 30, TAB_COLOURS[:6]))
    write(2, RECHARGE_TABS_FOCUS, strip(110, 30, [TAB_FOCUS_COLOUR] * 6))
    write(2, TEAM_FACE, png(FACE_SIZE, FACE_SIZE, FACE_COLOUR))
    write(2, DIGITS, strip(DIGIT_W, DIGIT_H, DIGIT_COLOURS))
    write(10, TEAM_FACE, team_face())
    for id, (width, height, pictures) in sorted(HUD_MODELS.items()):
        for picture in sorted(set(pictures)):
            write(2, picture, png(width, height, HUD_PICTURES[picture]))
        write(10, id, hud_model(width, height, pictures))
    guild_art()
    map_art()
    actor_art()
    skill_art()
    for id, (width, height, pictures) in sorted(CHAT_MODELS.items()):
        for picture in pictures:
            write(2, picture, png(width, height, CHAT_PICTURES[picture]))
        write(10, id, hud_model(width, height, pictures))
    write(2, TALK, strip(TALK_SIZE[0], TALK_SIZE[1], TALK_FRAMES))
    for id, (width, height, pictures) in sorted(FRAMED_MODELS.items()):
        for picture in sorted(set(pictures)):
            write(2, picture, png(width, height, FRAME_PICTURES.get(picture) or HUD_PICTURES[picture]))
        images = sorted(set(pictures))
        write(10, id, model(width, height, images, [(1, len(pictures))],
                            lambda action, direction, frame: (images.index(pictures[frame]), 0, 0)))
    bag_art()
    mail_art()
    dialog_art()
    tree_icon()
    trade_sheets()
    forge_art()
    for id, colours in sorted(CURRENCIES.items()):
        write(2, id, strip(24, 24, colours))


# The trade's grids (TradeScreen), with the bag's pictures: 30035 the cells by quality
# (Engine.slotBackground, 7 the empty cell), 30037 the bound mark (slotOverlay), 30020 the count
# digits (gridAnim)
BAG_SHEETS.update({30035: (48, QUALITY_PICTURES), 30037: (12, [None, BOUND_MARK])})
COUNT_SHEETS.update({30020: (5, 6, 34)})
# the chat's item link picker (ItemLoadScene): 30040 the cells by quality (Engine.spriteA, 7 the
# empty cell), 30041 the bound mark (spriteB)
BAG_SHEETS.update({30040: (44, QUALITY_PICTURES), 30041: (12, [None, BOUND_MARK])})


if __name__ == "__main__":
    main()
