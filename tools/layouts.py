#!/usr/bin/env python3
"""Writes the layout files of the first screens.

A layout file (file type 9) is the binary element tree that GameScene.parseSprite reads; its
format is the "LAYOUT FORMAT" comment in src/main/java/com/SybeNex/ui/GameScene.java. Each
function below builds one layout with just the children that its screen looks up or binds
(plus a plain coloured box behind each button), placed for an 800x480 landscape screen, and
the script writes them to src/main/assets/res/t9/<id>.bin (the device path is
<dirNames[9]><id>.bin with dirNames[9] = "t9/").

Run from the project root:
    python3 tools/layouts.py           write the files
    python3 tools/layouts.py --check   also read every file back in the parser's order and
                                       print its element tree
"""

import os
import struct
import sys

OUT_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "res", "t9")

# element type bytes (GameScene.PANEL ... BITMAP_SPRITE)
PANEL, ANIM, FRAME, TEXT_BLOCK, TEXT_LABEL, WINDOW, TEXT_FIELD = 2, 3, 4, 5, 6, 7, 8
PROGRESS, LIST_CELL, BUTTON_CELL, GRID, SCROLL_PANEL, BITMAP = 9, 10, 11, 12, 13, 14
NAMES = {2: "Panel", 3: "AnimSprite", 4: "FrameSprite", 5: "TextBlock", 6: "TextLabel", 7: "ScrollMenu",
         8: "TextField", 9: "ProgressBar", 10: "ListCell", 11: "ButtonCell", 12: "GridWidget",
         13: "ScrollPanel", 14: "BitmapSprite"}

# style byte: bit 0 visible, bit 1 touchable, bit 2 fixed (mode 0; an AnimSprite also draws an
# outline while pressed); bits 4-5 paddingX (TextBlock: 0 left, 1 centre, 2 right)
VISIBLE, TOUCH, FIXED = 1, 2, 4
BUTTON_STYLE = VISIBLE | TOUCH | FIXED
RIGHT_TEXT = 2 << 4

# colours (ARGB)
SCREEN = 0xFF1A1E2A      # screen background
CARD = 0xFF242A3A        # list background
BUTTON = 0xFF2563EB      # every button's box
TEXT = 0xFFF0F0F0        # captions and labels
FIELD_TEXT = 0xFFFFFFFF
FIELD_BACK = 0xFF0F1320
FIELD_LINE = 0xFF8090B0

# FrameSprite flags: 2 draw the caption, 4 draw a border
SHOW_TEXT, BORDER = 2, 4


def option(align_x=0, align_y=0, anchor_x=0, anchor_y=0):
    """align: 0 base position, 1 previous item's origin + base, 2 after the previous item, 4 centre;
    anchor: 0 base size, 2 fill the container."""
    return align_x | align_y << 3 | anchor_x << 6 | anchor_y << 8


FILL = option(anchor_x=2, anchor_y=2)
CENTRE = option(4, 4)
NEXT_TO = option(1, 1)      # placed from the previous item's origin


# ---------------------------------------------------------------- value kinds

def u8(v):
    return struct.pack(">B", v & 0xFF)


def s16(v):
    return struct.pack(">H", v & 0xFFFF)


def s32(v):
    return struct.pack(">I", v & 0xFFFFFFFF)


def text(s):
    return s.encode("utf-16-be") + b"\0\0"


def blob(b):
    return s16(len(b)) + b


# ---------------------------------------------------------------- event scripts

def events(*blocks):
    """(kind, script) pairs: 1 tap script (dataA), 6 first layout script, ..."""
    return b"".join(u8(kind) + s16(len(script)) + script for kind, script in blocks)


def open_input(root_id, *path):
    """Opcode 594: open the system input box on the TextField reached from panel root_id by path."""
    return s16(594) + s16(root_id) + u8(len(path)) + bytes(path)


def fill_login():
    """Opcode 498: fill the form's children 1/2 from the records "user"/"pass"."""
    return s16(498)


# ---------------------------------------------------------------- elements

def element(kind, id, box, body, children=None, *, opt=0, style=VISIBLE, flags=0, caption="",
            layout_mode=0, scripts=b"", tag=b""):
    """[type][header][body][children]; box = (x, y, width, height)."""
    x, y, w, h = box
    out = u8(kind) + blob(scripts) + s16(opt) + s16(0) + s16(0) + u8(style)
    out += s16(x) + s16(y) + s16(w) + s16(h) + s16(id) + s32(flags) + text(caption) + u8(layout_mode)
    out += blob(tag)
    out += body
    if kind in (PANEL, WINDOW, BITMAP):
        out += u8(len(children or [])) + b"".join(children or [])
    return out


def panel(id, box, color, children=(), **kw):
    # backColor, imageId, gridId, iconSize, bottomPad, effectLevel, maxLoops
    body = s32(color) + s16(0) + s16(0) + s16(0) + s16(0) + u8(0) + u8(0)
    return element(PANEL, id, box, body, list(children), **kw)


def root(id, children, **kw):
    """A screen-filling, touchable root panel; its id is the id panels are found by."""
    return panel(id, (0, 0, 0, 0), SCREEN, children, opt=FILL, style=VISIBLE | TOUCH, **kw)


def anim(id, box, caption="", model=0, action=0, override=0xFF, **kw):
    """action: the model's action shown first (baseFrame); override: the one shown after a
    highlight (overrideFrame, 0xFF none)."""
    # textColor, drawMode, animFlag, modelId, baseFrame, overrideFrame, startFrame, variant, text
    body = s32(TEXT) + u8(0) + u8(0) + s16(model) + u8(action) + u8(override) + u8(0) + u8(0) + text("")
    return element(ANIM, id, box, body, caption=caption, **kw)


def frame(id, box, caption="", **kw):
    # textureId, frameSequence, frameWidth, frameHeight, label
    body = s16(0) + blob(b"") + s16(0) + s16(0) + text("")
    return element(FRAME, id, box, body, caption=caption, **kw)


def label(id, box, caption, style=VISIBLE, **kw):
    # color, params (none: layoutMode 0)
    return element(TEXT_BLOCK, id, box, s32(TEXT) + blob(b""), caption=caption, style=style, **kw)


def field(id, box, hint, root_id, password=False, digits=False, path=(), **kw):
    """A TextField whose tap opens the input box on itself (path: the ids of the containers
    between the root and it)."""
    body = s32(FIELD_TEXT) + s32(FIELD_BACK) + s32(FIELD_LINE) + u8(3 if password else 0)
    body += s32(2 if digits else 0) + text(hint) + blob(b"")
    return element(TEXT_FIELD, id, box, body, style=VISIBLE | TOUCH, scripts=events((1, open_input(root_id, *path, id))), **kw)


def bitmap(id, box, color, children, **kw):
    # fillColor, imageId, gridId, effectLevel, maxLoops
    body = s32(color) + s16(0) + s16(0) + u8(0) + u8(0)
    return element(BITMAP, id, box, body, list(children), **kw)


def backing(box):
    """The plain box behind a button: a panel with no id that takes no touches."""
    return panel(0, box, BUTTON)


def button(id, box, caption):
    """A tap on it calls the host's getStatValue(sprite, id): [box, AnimSprite with the caption]."""
    return [backing(box), anim(id, box, caption, style=BUTTON_STYLE)]


def wrapped_button(wrapper_id, id, box, caption):
    """A button inside its own coloured panel, for ids that must not be the root's children."""
    x, y, w, h = box
    return panel(wrapper_id, box, BUTTON, [anim(id, (0, 0, w, h), caption, style=BUTTON_STYLE)], style=VISIBLE | TOUCH)


# ---------------------------------------------------------------- the layouts

def layout_8():
    """LoadingDialog: child 1 the message TextBlock, centred in a small centred box."""
    return panel(8, (0, 0, 360, 90), CARD, [
        label(1, (0, 0, 0, 0), "正在加载...", opt=CENTRE),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_1():
    """AppState login form: 1 account, 2 password, 20 log in, 21 register."""
    return root(1, [
        label(0, (130, 110, 110, 44), "账号", style=VISIBLE | RIGHT_TEXT),
        field(1, (250, 110, 300, 44), "账号", 1),
        label(0, (130, 170, 110, 44), "密码", style=VISIBLE | RIGHT_TEXT),
        field(2, (250, 170, 300, 44), "密码", 1, password=True),
        *button(20, (250, 250, 140, 48), "登录"),
        *button(21, (410, 250, 140, 48), "注册"),
    ], scripts=events((6, fill_login())))


def server_entry(first, ids):
    """One server of the list: icons (level, count, kind), the tap sprite over the whole entry, the
    name cell. LoginScene clones these two templates for the other servers, by their align bits:
    the first of a line is placed at x 10, the others after the previous server's cell."""
    level, tap, count, kind, cell = ids
    start = option() if first else option(2, 0)
    return [
        anim(level, (10, 10, 28, 40), opt=start, tag=s16(50) if first else b""),
        anim(tap, (0, 0, 230, 40), opt=NEXT_TO, style=VISIBLE | TOUCH),
        anim(count, (32, 0, 20, 40), opt=NEXT_TO),
        anim(kind, (24, 0, 20, 40), opt=NEXT_TO),
        frame(cell, (24, 0, 150, 40), opt=NEXT_TO, flags=BORDER),
    ]


def layout_2():
    """LoginScene server list: 1-4 + 5 the selected server (2 enters the game), 6 the list with two
    server templates (1-5, 6-10), 50 back."""
    return root(2, [
        anim(1, (40, 26, 28, 40)),
        frame(5, (80, 26, 300, 40), flags=BORDER),
        anim(3, (392, 26, 20, 40)),
        anim(4, (416, 26, 20, 40)),
        *button(2, (580, 22, 180, 48), "进入游戏"),
        bitmap(6, (20, 90, 760, 310), CARD, server_entry(True, (1, 2, 3, 4, 5)) + server_entry(False, (6, 7, 8, 9, 10)),
               style=VISIBLE | TOUCH),
        *button(50, (20, 416, 140, 48), "返回"),
    ])


def role_slot(n, y):
    """Slot n (1-4) of the role select screen: the slot sprite, its icon, name, level, badge and
    its delete button (shown for the selected role)."""
    return [
        backing((20, y, 260, 80)),
        anim(n, (20, y, 260, 80), style=VISIBLE | TOUCH),
        anim(10 + n, (28, y + 20, 40, 40)),
        frame(30 + n, (76, y + 8, 150, 32)),
        frame(40 + n, (76, y + 42, 150, 30)),
        anim(20 + n, (236, y + 20, 36, 40)),
        frame(50 + n, (292, y + 20, 90, 40), "删除", style=0, flags=SHOW_TEXT | BORDER),
    ]


def layout_4():
    """CharSelectScene: slots 1-4 with 11-14, 21-24, 31-34, 41-44, 51-54; 60 the figure, 100 its
    anchor box, 1 (inside panel 70) enter the game, 50 back."""
    slots = []
    for n in range(1, 5):
        slots += role_slot(n, 30 + (n - 1) * 95)
    return root(4, slots + [
        anim(100, (430, 40, 240, 340), style=0),
        anim(60, (430, 40, 240, 340), style=VISIBLE | TOUCH),
        wrapped_button(70, 1, (560, 410, 200, 50), "进入游戏"),
        *button(50, (20, 416, 140, 48), "返回"),
    ])


def layout_5():
    """CharacterCreateScene: 1 female, 2 male (it sends codes 2 and 1 for them), 11-16 class,
    20 the figure, 21 name, 22 create, 23 new look, 50 back."""
    items = []
    for n, caption in ((1, "女"), (2, "男")):
        box = (40 + (n - 1) * 120, 40, 100, 48)
        items += [backing(box), anim(n, box, caption, style=VISIBLE | TOUCH)]
    for n in range(6):
        box = (40 + n % 3 * 150, 120 + n // 3 * 70, 130, 50)
        items += [backing(box), anim(11 + n, box, "职业%d" % (n + 1), style=VISIBLE | TOUCH)]
    return root(5, items + [
        anim(20, (540, 40, 220, 270)),
        label(0, (40, 330, 90, 44), "名字", style=VISIBLE | RIGHT_TEXT),
        field(21, (140, 330, 240, 44), "2-8个字", 5),
        *button(23, (400, 330, 130, 44), "换个形象"),
        backing((600, 410, 180, 50)),
        frame(22, (600, 410, 180, 50), "创建角色", style=VISIBLE | TOUCH, flags=SHOW_TEXT),
        *button(50, (20, 416, 140, 48), "返回"),
    ])


def set_phone_number(phone_child):
    """Opcode 531 on the element itself (child 0), the phone number read from its sibling
    phone_child: VerifyCodeTimer counts down the resend on it and asks for the code."""
    return s16(531) + u8(0) + text(str(phone_child))


def layout_46():
    """RegisterScreen: 1 phone, 11-14 account/password/confirm/code, 20 send code (its tap script
    starts the resend countdown on it, which asks the screen for the code), 21 register, 50 back.
    The screen clears the fields' background and sets their text colour."""
    rows = []
    for n, (caption, digits) in enumerate((("账号", False), ("密码", False), ("确认密码", False), ("验证码", True))):
        y = 100 + n * 56
        rows += [label(0, (90, y, 120, 44), caption, style=VISIBLE | RIGHT_TEXT),
                 field(11 + n, (220, y, 280, 44), caption, 46, digits=digits)]
    return root(46, [
        label(0, (90, 30, 120, 44), "手机号码", style=VISIBLE | RIGHT_TEXT),
        field(1, (220, 30, 280, 44), "手机号码", 46, digits=True),
        backing((520, 30, 160, 44)),
        frame(20, (520, 30, 160, 44), "获取验证码", style=VISIBLE | TOUCH, flags=SHOW_TEXT,
              scripts=events((1, set_phone_number(1)))),
    ] + rows + [
        backing((220, 340, 160, 48)),
        frame(21, (220, 340, 160, 48), "注册", style=VISIBLE | TOUCH, flags=SHOW_TEXT),
        *button(50, (20, 416, 140, 48), "返回"),
    ])


def dialog(id, options):
    """SimpleDialog (layout 9 with options, 10 a message): 10 the title, 11 the box its text
    paragraphs go into, 1.. the options, whose tag byte 1 closes the dialog when tapped."""
    x = 20
    buttons = []
    for n, caption in enumerate(options):
        box = (x + n * 200, 160, 180, 44)
        buttons += [backing(box), frame(n + 1, box, caption, style=VISIBLE | TOUCH, flags=SHOW_TEXT, tag=u8(1))]
    return panel(id, (0, 0, 420, 220), CARD, [
        label(10, (0, 12, 420, 30), "", style=VISIBLE | (1 << 4)),
        bitmap(11, (20, 50, 380, 100), CARD, []),
    ] + buttons, opt=CENTRE, style=VISIBLE | TOUCH)


def layout_9():
    return dialog(9, ["确定", "取消"])


def layout_10():
    return dialog(10, ["确定"])


# ---------------------------------------------------------------- the world's HUD

NO_BACK = 1                     # Panel flag: no background colour
RIGHT, BOTTOM = 5, 5            # align: right / bottom edge
# HUD models (tools/looks.py)
WHEEL_CELL, SKILL_CENTRE, MOUNT, AUTO, CHAT, MAIL = 30100, 30101, 30105, 30107, 30109, 30110
CHAT_TABS = (30123, 30124)      # the chat window's tab strips, normal and focused
RING = 0x80000000               # the cooldown wedge: half-transparent black


def ring(id, box):
    """A cooldown ring: ProgressBar type -56, a wedge from -90 degrees; SkillWheelScene sets its
    sweep (fillLength) and reads its fill colour."""
    spec = u8(-56) + s16(-90) + s16(360) + s32(RING) + u8(0)
    # imageId, color, pressedColor, key, timing, spec
    body = s16(0) + s32(0) + s32(0) + text("") + blob(b"") + blob(spec)
    return element(PROGRESS, id, box, body)


def centred(cx, cy, size):
    return (int(round(cx - size / 2)), int(round(cy - size / 2)), size, size)


def wheel(id, size, pivot, angles, radius, extra):
    """A SkillWheelScene stage (size x size, no background): per slot n (from 2) the wheel cell
    30+n, the icon n (its tap selects slot n-2; the icon set comes from model 20005) and the
    cooldown ring 10+n, centred on the circle of the given radius around the pivot corner; then
    the centre 1 and the extra children."""
    import math
    px, py = pivot
    slots = []
    for n, a in enumerate(angles, start=2):
        dx = radius * math.cos(math.radians(a))
        cx = px - dx if px else dx
        cy = py - radius * math.sin(math.radians(a))
        slots += [anim(30 + n, centred(cx, cy, 48), model=WHEEL_CELL, action=3, override=3),
                  anim(n, centred(cx, cy, 40), style=VISIBLE | TOUCH),
                  ring(10 + n, centred(cx, cy, 44))]
    return slots + extra


def layout_18():
    """SkillWheelScene mode 0 (Player.hud, the skill wheel; its layout id is its listenerArg 18),
    bottom right, pivot at the stage's bottom-right corner: slots 2-5 with 12-15 and 32-35, the
    centre 1 (frame = target state), 50 the mount button, 51 auto-hunt. Back asks to quit, as on
    the other HUD panels (the topmost shown one takes the key)."""
    size = 240
    return panel(18, (0, 0, size, size), 0, wheel(18, size, (size, size), (15, 35, 55, 75), 140, [
        anim(1, (size - 74, size - 74, 64, 64), model=SKILL_CENTRE, style=VISIBLE | TOUCH),
        anim(50, (20, 20, 40, 40), model=MOUNT, style=VISIBLE | TOUCH),
        anim(51, (70, 20, 40, 40), model=AUTO, style=VISIBLE | TOUCH),
    ]), opt=option(RIGHT, BOTTOM), style=VISIBLE | TOUCH, flags=NO_BACK, scripts=events((2, ask_quit())))


def layout_17():
    """SkillWheelScene mode 1 (Player.skillWheel, the item wheel; listenerArg 17), bottom left,
    pivot at the stage's bottom-left corner: slots 2-4 with 12-14 and 32-34, their item counts
    42-44, the centre 1 (opens the chat), 52 the bag (it hides both wheels; closing the bag shows
    them again)."""
    size = 240
    counts = []
    for n, a in enumerate((20, 45, 70)):
        import math
        cx, cy = 140 * math.cos(math.radians(a)), size - 140 * math.sin(math.radians(a))
        counts.append(anim(42 + n, (int(cx) + 4, int(cy) + 8, 20, 14)))
    return panel(17, (0, 0, size, size), 0, wheel(17, size, (0, size), (20, 45, 70), 140, [
        anim(1, (10, size - 74, 64, 64), model=CHAT, style=VISIBLE | TOUCH),
        anim(52, (78, size - 36, 28, 28), model=WHEEL_BAG, style=VISIBLE | TOUCH),
    ] + counts), opt=option(0, BOTTOM), style=VISIBLE | TOUCH, flags=NO_BACK, scripts=events((2, ask_quit())))


# the minimap's buttons (tools/looks.py): 2 big map, 3 the NPC list, 4 the skill page, 6 the
# schedule, 7 the rankings
MAP_BUTTONS = {2: (30200, "地图"), 3: (30201, "列表"), 4: (30202, "技能"), 6: (30203, "任务"), 7: (30204, "排行")}


def map_button(id, box):
    model, caption = MAP_BUTTONS[id]
    return anim(id, box, caption, model=model, style=VISIBLE | TOUCH)


def layout_29():
    """MapView, the minimap, top right: 1 the map picture (MapView draws into its bitmap; 112 x
    64 pixels show 63 x 36 tiles), the buttons 2, 3, 4, 6, 7 (MAP_BUTTONS), 5 the mail node (its
    tap opens the mail); a tap elsewhere on it goes to the map."""
    return panel(29, (0, 0, 180, 110), CARD, [
        frame(1, (5, 5, 112, 64)),
        map_button(2, (122, 5, 53, 30)),
        map_button(3, (122, 39, 53, 30)),
        map_button(4, (5, 74, 40, 30)),
        map_button(6, (49, 74, 40, 30)),
        map_button(7, (93, 74, 40, 30)),
        anim(5, (139, 75, 36, 28), model=MAIL, style=VISIBLE | TOUCH),
    ], opt=option(RIGHT, 0), style=VISIBLE | TOUCH, scripts=events((2, ask_quit())))


def one_column_grid(id, box, row_height, width, **kw):
    """A GridWidget of one column (gridSpec: columnCount, rowHeight, columns, their widths, one
    selected at most, row 0 selected); MenuItem rows are added by the screen."""
    spec = u8(1) + s16(row_height) + u8(1) + s16(width) + u8(1) + s16(0)
    return element(GRID, id, box, blob(spec), style=VISIBLE | TOUCH, **kw)


def layout_70():
    """BigMapDialog, the big map (a ScrollMenu of two pages): page 1 holds 1 holding 11 the map
    (painted by the dialog; a tap walks there), page 2 holds 1 holding 12 the world picture;
    fixed: 9 the map's name and the player's tile, 10 close."""
    pages = [panel(n, (0, 0, 0, 0), CARD, [
        panel(1, (10, 10, 540, 270), 0, [frame(10 + n, (0, 0, 540, 270), style=VISIBLE | TOUCH)],
              style=VISIBLE | TOUCH, flags=NO_BACK),
    ], caption=name, style=VISIBLE | TOUCH) for n, name in ((1, "地图"), (2, "世界"))]
    fixed = tab_names(["地图", "世界"], 60) + [label(9, (10, 322, 420, 34), " ", style=VISIBLE | FIXED),
             frame(10, (460, 320, 90, 40), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER)]
    return window(70, (0, 0, 560, 370), SCREEN, [(4, 60)] * 2, pages, fixed, CHAT_TABS, opt=CENTRE,
                  style=VISIBLE | TOUCH, flags=ICON_STRIP)


def layout_125():
    """NetworkPingScreen, the map's list (a ScrollMenu of three pages: the NPCs, the portals, the
    walk targets), each page a GridWidget 1 of one column, whose row tap walks there."""
    pages = [panel(n, (0, 0, 0, 0), CARD, [one_column_grid(1, (6, 6, 408, 264), 40, 408)], caption=name,
                   style=VISIBLE | TOUCH) for n, name in ((1, "人物"), (2, "传送"), (3, "地点"))]
    return window(125, (0, 0, 420, 310), SCREEN, [(4, 60)] * 3, pages, tab_names(["人物", "传送", "地点"], 60), CHAT_TABS, opt=CENTRE,
                  style=VISIBLE | TOUCH, flags=ICON_STRIP)


PAD_RING, PAD_KNOB = 30205, 30206


def layout_180():
    """The drag pad (DragPad.target, made by Player): 1 the ring (thumb), a knob's size in from
    the corner, 2 the knob in its middle; DragPad moves them to the finger."""
    return panel(180, (0, 0, 160, 160), 0, [
        anim(1, (40, 40, 80, 80), model=PAD_RING),
        anim(2, (60, 60, 40, 40), model=PAD_KNOB),
    ], style=VISIBLE | TOUCH, flags=NO_BACK)


ICON_STRIP = 2                  # Panel flag: the strip (a ScrollMenu's tabs) of iconSize height


def window(id, box, color, tabs, pages, fixed, tab_images, tab_height=30, **kw):
    """A ScrollMenu (type 7) with image tabs (tab_images: the normal and the focused strip
    picture; ScrollMenu draws no text tabs): tabs = [(gap, length)], the strip tab_height high
    (flag ICON_STRIP); the children are the pages (Panels, not fixed; their captions name them)
    and then the fixed children (style bit 2)."""
    x, y, w, h = box
    body = s32(color) + s16(0) + s16(0) + s16(tab_height) + s16(-1) + u8(0) + u8(0)
    body += u8(0) + u8(len(tabs)) + s16(tab_images[0]) + s16(tab_images[1])
    body += b"".join(s16(g) + s16(n) for g, n in tabs)
    children = list(pages) + list(fixed)
    return element(WINDOW, id, box, body, children, **kw)


def check_cell(id, box, caption, group=0):
    """A ListCell (check box), not ticked: flipped 0, no popup tag, effect level 0; group 0 toggles
    on its own, the cells of a run of one other group are a radio set."""
    return element(LIST_CELL, id, box, u8(0) + u8(group) + text("") + blob(u8(0)), caption=caption,
                   style=VISIBLE | TOUCH)


def text_list(id, box, **kw):
    """A TextField that shows text runs (ChatScene2 sets its colours)."""
    body = s32(FIELD_TEXT) + s32(0) + s32(0) + u8(0) + s32(0) + text("") + blob(b"")
    return element(TEXT_FIELD, id, box, body, **kw)


# the chat channels 0-7 by the message tags GameConstants.tagNames[0..7] (0 takes every message)
CHANNELS = ["系统", "私", "附近", "队", "家", "帮", "国", "世"]


# the chat's art (tools/looks.py): the talk button's strip (frame 0 held, 1 normal) and the
# private chat's icon (ChatPanel: model 68, action 1 a session with unread lines)
TALK, SESSION_ICON = 30316, 68
TALK_SIZE = (150, 40)


def caption_button(id, box, caption):
    """An AnimSprite button (the host casts it to flash it) with its caption drawn over it."""
    x, y, w, h = box
    return [backing(box), anim(id, box, style=VISIBLE | TOUCH),
            label(0, (x, y + 10, w, h - 10), caption, style=VISIBLE | 1 << 4)]


def talk_button(id, at):
    """The hold-to-talk FrameSprite: its picture strip TALK, the frame sequence [1] (normal); the
    host sets frameSequence[0] to 0 while it is held."""
    w, h = TALK_SIZE
    body = s16(TALK) + blob(u8(1)) + s16(w) + s16(h) + text("")
    return element(FRAME, id, at + TALK_SIZE, body, caption="按住说话", style=VISIBLE | TOUCH, flags=SHOW_TEXT)


def chat_row(x, y):
    """The sending row of the chat window's pages and of a private chat: 2 the input field (a tap
    opens the input box: host action 2), 20 the emote picker, 21 the item picker, 22 send."""
    return [text_list(2, (x, y, 300, 40), style=VISIBLE | TOUCH),
            *caption_button(20, (x + 306, y, 56, 40), "表情"),
            *caption_button(21, (x + 368, y, 56, 40), "物品"),
            frame(22, (x + 430, y, 70, 40), "发送", style=VISIBLE | TOUCH, flags=SHOW_TEXT | BORDER)]


def layout_116():
    """ChatScene2, the chat window (a ScrollMenu of the channels 0-7): on every page 1 the
    message list (its links' taps reach the host); on pages 1-7 5 the voice auto-play check box
    (ChatScene2.iconSprites) and 6 the mute check box (ChatScene.busy); on pages 2-7, the channels
    a line is sent on, the sending row (chat_row) and 23 the talk button; fixed: 50 close. At the
    top, above the floating lines (119)."""
    pages = []
    for n, name in enumerate(CHANNELS):
        items = [text_list(1, (6, 6, 588, 196), style=VISIBLE | TOUCH)]
        if n >= 2:
            items += chat_row(6, 208)
            items.append(talk_button(23, (208, 258)))
        if n >= 1:
            items.append(check_cell(5, (6, 258, 110, 40), "自动播放"))
            items.append(check_cell(6, (122, 258, 80, 40), "屏蔽"))
        pages.append(panel(0, (0, 0, 0, 0), CARD, items, caption=name, style=VISIBLE | TOUCH))
    fixed = tab_names(CHANNELS, 60) + [frame(50, (530, 292, 64, 40), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER)]
    return window(116, (0, 20, 600, 340), SCREEN, [(4, 60)] * 8, pages, fixed, CHAT_TABS, opt=option(4, 0),
                  style=VISIBLE | TOUCH, flags=ICON_STRIP)


def layout_119():
    """ChatScene, the floating chat lines (shown when a message arrives; it opens the chat
    window's build too): 1 the message list (a tap on a link in it reaches ChatScene)."""
    return panel(119, (0, 0, 320, 110), 0xA0101420, [
        text_list(1, (4, 4, 312, 102), style=VISIBLE | TOUCH),
    ], opt=option(4, BOTTOM), style=VISIBLE | TOUCH)


def layout_117():
    """ItemLoadScene, the item link picker: 1 the grid of the bag's items (its tap, host action 1,
    appends the item's link to the input field), 50 close."""
    return panel(117, (0, 0, 300, 200), CARD, [
        picker_grid(1, (10, 10, 280, 130), 48, [70] * 4),
        frame(50, (226, 150, 64, 40), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_118():
    """NameGenerateScene, the emote picker: 1 the grid of the emotes (Engine.emoteSheet; its tap
    appends "#NN"), 50 close."""
    return panel(118, (0, 0, 300, 200), CARD, [
        picker_grid(1, (10, 10, 280, 130), 48, [70] * 4),
        frame(50, (226, 150, 64, 40), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def picker_grid(id, box, row_height, widths):
    """A GridWidget, one selection, the first cell current: [byte rows][short row height][byte
    columns][widths][byte maxSelected][short selected]."""
    spec = u8(0) + s16(row_height) + u8(len(widths)) + b"".join(s16(w) for w in widths) + u8(1) + s16(0)
    return element(GRID, id, box, blob(spec), style=VISIBLE | TOUCH)


def layout_121():
    """ScenePool, the system popup (a CHAT line of channel 0 shown as 1), top middle: 1 the text;
    a tap hides it (flag 128)."""
    return panel(121, (0, 60, 420, 44), 0xE0301010, [
        text_list(1, (4, 4, 412, 36)),
    ], opt=option(4, 0), style=VISIBLE | TOUCH, flags=128)


def layout_41():
    """PlayerActionMenu, the actions on a player (a name link's tap, a player list's row): 1 the
    name, 3 invite to a team, 7 greet, 2 the role's sheet, 5 private chat (where it always was on
    the screen), 8 friend, 9 blacklist, 13 enemy (request 17), 10 into the clan, 11 into the
    guild, 4 trade (cmd 68), 12 a mail to the player (the mail's compose page), 50 close."""
    return panel(41, (0, 0, 420, 300), CARD, [
        label(1, (0, 10, 420, 30), "", style=VISIBLE | 1 << 4),
        *button(3, (10, 45, 195, 36), "组队"),
        *button(7, (215, 45, 195, 36), "打招呼"),
        *button(2, (110, 90, 200, 36), "查看"),
        *button(5, (100, 135, 220, 36), "私聊"),
        *button(8, (10, 180, 126, 36), "加为好友"),
        *button(9, (147, 180, 126, 36), "黑名单"),
        *button(13, (284, 180, 126, 36), "仇人"),
        *button(10, (10, 225, 195, 36), "收为家人"),
        *button(11, (215, 225, 195, 36), "招收帮众"),
        *button(4, (10, 266, 120, 30), "交易"),
        *button(12, (290, 266, 120, 30), "写信"),
        frame(50, (178, 266, 64, 30), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_112():
    """UpgradePanel, the team list (main menu 4, the team menus' 24; its taps go to GameTable): 10
    the members (level, name, title, portrait, the leader's mark; a row opens its menu, 113-115),
    12 the player list (PlayerListScreen, layout 71), 11 close."""
    return panel(112, (0, 0, 580, 300), CARD, [
        label(0, (0, 6, 580, 30), "队伍", style=VISIBLE | 1 << 4),
        roster(10, (10, 40, 560, 200), [70, 160, 160, 110, 60], "等级|名字|称号|头像|队长"),
        *button(12, (10, 250, 160, 40), "附近玩家"),
        *button(11, (460, 250, 110, 40), "关闭"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_71():
    """PlayerListScreen, the player list: a ScrollMenu, page 1 the players on the map (GridWidget
    1: race, name, relation), page 2 the players in the world by pages of 10 (GridWidget 2, 12
    the next page, 13 the previous); a row opens the player menu (41). Fixed: 104 the loading
    mark, 100 close."""
    columns = [120, 300, 120]
    return window(71, (0, 0, 600, 400), SCREEN, [(4, 100)] * 2, [
        page(1, "本地图", [roster(1, (10, 10, 580, 320), columns, "职业|名字|关系")]),
        page(2, "在线玩家", [roster(2, (10, 10, 580, 270), columns, "职业|名字|关系"),
                         frame(13, (10, 290, 120, 36), "上一页", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
                         frame(12, (460, 290, 120, 36), "下一页", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER)]),
    ], tab_names(["本地图", "在线玩家"], 100) + [anim(104, (220, 0, 150, 30), "加载中...", style=VISIBLE | FIXED),
        frame(100, (520, 0, 80, 30), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER)],
        GUILD_TABS, opt=CENTRE, style=VISIBLE | TOUCH, flags=ICON_STRIP)


def layout_170():
    """ChatPanel, a private chat with one player, top right: 3 the title (the player's name), 1
    the lines, the sending row (chat_row), 5 voice auto-play, 23 the talk button, 51 hide, 50
    close."""
    return panel(170, (0, 8, 520, 300), CARD, [
        label(3, (0, 6, 520, 30), "", style=VISIBLE | 1 << 4),
        text_list(1, (10, 40, 500, 150), style=VISIBLE | TOUCH),
        *chat_row(10, 200),
        check_cell(5, (10, 250, 110, 40), "自动播放"),
        talk_button(23, (126, 250)),
        frame(51, (370, 250, 64, 40), "隐藏", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
        frame(50, (446, 250, 64, 40), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
    ], opt=option(RIGHT, 0), style=VISIBLE | TOUCH)


def layout_171():
    """ChatPanel's entry, on the left: 126 the icon (model 68; its tap opens the one session or
    the list)."""
    return panel(171, (8, 150, 48, 48), 0, [
        anim(126, (0, 0, 48, 48), model=SESSION_ICON, style=VISIBLE | TOUCH),
    ], style=VISIBLE | TOUCH, flags=NO_BACK)


def layout_172():
    """ChatPanel's list of the sessions, beside the entry: 127 a grid of two columns (the icon,
    the player's name); a tap opens that session."""
    return panel(172, (60, 110, 230, 200), CARD, [
        picker_grid(127, (5, 5, 220, 190), 48, [56, 160]),
    ], style=VISIBLE | TOUCH)


# ---------------------------------------------------------------- the main menu

MENU_BUTTON = 30125             # model: action 0 selected, 1 normal (tools/looks.py)


def toggle_menu():
    """Opcode 524 with 0: toggle the main menu (ScriptExecutor.toggleMenu, MainMenuPanel.update)."""
    return s16(524) + u8(0)


def hide_own_panel():
    """Opcode 1 with panel id 0: hide the root panel that holds the element."""
    return s16(1) + s16(0)


def ask_quit():
    """Opcode 503: ask whether to quit (QuitDialog); as a HUD root's kind-2 script, the back key
    runs it."""
    return s16(503)


def menu_button(id, box, caption, style=BUTTON_STYLE, override=0, **kw):
    """[the button, its caption over it]: a TextBlock, fixed as the button is (the fixed children are
    drawn after the others), not touchable, as an AnimSprite's own
    caption stays where the first layout put it when MainMenuPanel moves the panel to the
    middle."""
    x, y, w, h = box
    return [anim(id, box, model=MENU_BUTTON, action=1, override=override, style=style, **kw),
            label(0, (x, y + 10, w, h - 10), caption, style=VISIBLE | style & FIXED | 1 << 4)]


def layout_90():
    """The main menu's collapsed form on the HUD (MainMenuPanel.overlayNode, made by
    Player.showMenuButton), top left: one button whose tap script toggles the menu; neither fixed
    (no outline) nor with a pressed look, which would stay on it while the open menu hides it."""
    return panel(90, (10, 10, 96, 44), 0, [
        *menu_button(1, (0, 0, 96, 44), "菜单", style=VISIBLE | TOUCH, override=0xFF,
                     scripts=events((1, toggle_menu()))),
    ], style=VISIBLE | TOUCH, flags=NO_BACK, scripts=events((2, ask_quit())))


def layout_91():
    """MainMenuPanel (GameScene.controller): its buttons call getStatValue with their ids; here 8
    the system settings (fixed: the outline marks it while its page is open) and 111 close (the
    toggle; not fixed, as the outline would stay on it while the menu is hidden). The meaning of 9
    is not shipped. The second row: 200 the recharge screen (RechargeScreen),
    201 the recharge panel (RechargePanel); the third: the system menu (script opcode 526) and 1 the
    character sheet (RoleSheet); the fourth: 3 the quest book (BattleFieldPage, layout 97) and 5 the
    guild panel (GuildPanel); the fifth: 7 the skill list (SkillPanel) and 2 the bag (ItemPanel,
    layout 98); the sixth: 4 the team list (UpgradePanel, layout 112) and 6 auto-hunting
    (AutoHuntController, layout 37). The tag's short is a width
    that MainMenuPanel keeps free beside the panel when it centres it (0)."""
    return panel(91, (0, 10, 220, 332), CARD, [
        *menu_button(8, (10, 10, 96, 44), "设置"),
        *menu_button(111, (114, 10, 96, 44), "关闭", style=VISIBLE | TOUCH),
        *menu_button(200, (10, 64, 96, 44), "充值"),
        *menu_button(201, (114, 64, 96, 44), "快速充值"),
        *menu_button(0, (10, 118, 96, 44), "系统", style=VISIBLE | TOUCH, scripts=events((1, s16(526)))),
        *menu_button(1, (114, 118, 96, 44), "人物"),
        *menu_button(5, (114, 172, 96, 44), "帮会"),      # the guild panel (GuildPanel, layout 110)
        *menu_button(7, (10, 226, 96, 44), "技能"),       # the skill list (SkillPanel, layout 30)
        *menu_button(3, (10, 172, 96, 44), "任务"),
        *menu_button(2, (114, 226, 96, 44), "背包"),
        *menu_button(4, (10, 280, 96, 44), "队伍"),       # the team list (UpgradePanel, layout 112)
        *menu_button(6, (114, 280, 96, 44), "挂机"),      # auto-hunting (AutoHuntController, layout 37)
    ], style=VISIBLE | TOUCH, tag=s16(0))


def setting_row(y, caption, cells, group):
    """A caption and its radio set of ListCells (id, caption) in group."""
    items = [label(0, (10, y, 150, 34), caption)]
    for n, (id, name) in enumerate(cells):
        items.append(check_cell(id, (170 + n * 100, y, 96, 34), name, group))
    return items


def layout_123():
    """SystemSettingsPage: in the BitmapSprite 10 the radio pairs 1/2 music, 3/4 sound effects,
    5/6 screen kept on, 7-9 drag sensitivity, 15/16 story dialogs, 17/18 quality with 31 (the
    quality cells as stored), the TextBlock 20 (the line's name) with 21 the speed test; 11 back to
    the login form, 12 log out (it asks first); close hides the page as its own settings do."""
    rows = []
    for n, (caption, cells) in enumerate((
            ("音乐", ((1, "开"), (2, "关"))),
            ("音效", ((3, "开"), (4, "关"))),
            ("屏幕常亮", ((5, "开"), (6, "关"))),
            ("拖动灵敏度", ((7, "低"), (8, "中"), (9, "高"))),
            ("剧情对话", ((15, "显示"), (16, "跳过"))),
            ("画质", ((17, "低"), (18, "高"))))):
        rows += setting_row(8 + n * 38, caption, cells, n + 1)
    rows += [label(0, (10, 236, 150, 34), "线路"), label(20, (170, 236, 200, 34), "")]
    rows += button(31, (370, 198, 96, 34), "还原") + button(21, (380, 236, 96, 34), "测速")
    return panel(123, (0, 0, 520, 360), CARD, [
        label(0, (0, 6, 520, 30), "系统设置", style=VISIBLE | (1 << 4)),
        bitmap(10, (10, 40, 500, 272), SCREEN, rows, style=VISIBLE | TOUCH),
        *button(11, (10, 316, 120, 36), "返回登录"),
        *button(12, (140, 316, 100, 36), "下线"),
        backing((410, 316, 100, 36)),
        frame(0, (410, 316, 100, 36), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT,
              scripts=events((1, hide_own_panel()))),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def line_grid(id, box, widths, row_height, **kw):
    """A GridWidget of len(widths) columns with one selected cell at a time (maxSelected 1), the
    cursor on cell 0, GridWidget's own colours; flag 0x40000 draws the selected row's band."""
    spec = u8(len(widths)) + s16(row_height) + u8(len(widths)) + b"".join(s16(w) for w in widths) + u8(1) + s16(0)
    return element(GRID, id, box, blob(spec), **kw)


def layout_47():
    """SpeedTestScreen, the speed test (settings 21): TextBlocks 1 the line in use, 2 the fastest,
    3 the chosen one; 4 the lines (GridWidget: name, time; a tap chooses one); 5 the busy mark
    (hidden until a test runs); FrameSprites 10 test (it asks first) and 11 use the chosen line,
    which closes the screen."""
    rows = []
    for n, caption in enumerate(("当前线路", "最快线路", "已选线路")):
        rows += [label(0, (10, 44 + n * 40, 100, 34), caption), label(n + 1, (110, 44 + n * 40, 160, 34), "-")]
    return panel(47, (0, 0, 560, 360), CARD, [
        label(0, (0, 6, 560, 30), "网络测速", style=VISIBLE | (1 << 4)),
    ] + rows + [
        line_grid(4, (290, 44, 260, 260), (150, 100), 40, style=VISIBLE | TOUCH, flags=0x40000),
        anim(5, (10, 170, 260, 34), "正在测速...", style=TOUCH),     # TOUCH: an AnimSprite shows its caption
        backing((10, 316, 120, 36)),
        frame(10, (10, 316, 120, 36), "测速", style=BUTTON_STYLE, flags=SHOW_TEXT),
        backing((140, 316, 120, 36)),
        frame(11, (140, 316, 120, 36), "使用", style=BUTTON_STYLE, flags=SHOW_TEXT),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


# ---------------------------------------------------------------- the role's own state

EXP_COLOUR, HP_COLOUR, MP_COLOUR = 0xFFF1C40F, 0xFFE74C3C, 0xFF3498DB
TRACK = 0xFF101418              # a bar's track and border
TEAM_FACE, TEAM_MARK = 30127, 30128


def bar(id, box, fill, **kw):
    """A flat ProgressBar (type -55) that fills from the left (direction 1) in the fill colour,
    with a border (flag 4) in the track colour; setPercent moves it."""
    spec = u8(-55) + u8(2) + u8(1) + u8(2) + u8(0) + s32(fill) + u8(0)
    # imageId, color, pressedColor, key, timing, spec
    body = s16(0) + s32(TRACK) + s32(TRACK) + text("") + blob(b"") + blob(spec)
    return element(PROGRESS, id, box, body, flags=BORDER, **kw)


def layout_86():
    """The exp bar (EffectLayer, TradeHolder.sheet, made by Player on entering the world) along
    the screen's bottom edge: ProgressBar 2 the bar; FrameSprites 1 (which EffectLayer would
    paint with a copy of the screen) and 3 stay hidden."""
    return panel(86, (0, 0, 800, 6), TRACK, [
        frame(1, (0, 0, 0, 0), style=0),
        bar(2, (0, 0, 800, 6), EXP_COLOUR),
        frame(3, (0, 0, 0, 0), style=0),
    ], opt=option(0, BOTTOM, anchor_x=2), style=VISIBLE)


def layout_88():
    """GameTable's row template (the team table, made on entering the world; the table clones
    its children into four rows): ProgressBars 1 and 2 (a member's hp and mp), AnimSprite 3 the
    portrait (model 30127: its level and kind, or a number) and 4 the mark (model 30128, at its top
    left), as tall as a row: its height is the rows' pitch, and a tap on it opens the member's menu."""
    return panel(88, (10, 70, 160, 40), 0, [
        anim(3, (0, 0, 36, 36), model=TEAM_FACE),
        bar(1, (40, 6, 110, 8), HP_COLOUR),
        bar(2, (40, 20, 110, 8), MP_COLOUR),
        anim(4, (0, 0, 160, 40), model=TEAM_MARK),
    ], flags=NO_BACK)


def layout_160():
    """MenuScreen, the system menu (script opcode 526): 73 the account settings (AccountScreen),
    log out (script opcode 2) and 50 close."""
    return panel(160, (0, 0, 240, 200), CARD, [
        label(0, (0, 6, 240, 30), "系统菜单", style=VISIBLE | (1 << 4)),
        *button(73, (40, 44, 160, 40), "账号设置"),
        backing((40, 94, 160, 40)),
        anim(0, (40, 94, 160, 40), "退出登录", style=BUTTON_STYLE, scripts=events((1, s16(2)))),
        *button(50, (40, 144, 160, 40), "关闭"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_73():
    """AccountScreen, the account settings: in the BitmapSprite 1 the current password 1, the new
    one 2, its confirmation 3, the phone 4 and 10 submit; 2 the message box (hidden until the
    answer) with its line 1; 104 the loading mark (hidden); 11 close."""
    rows = []
    for n, (caption, password) in enumerate((("原密码", True), ("新密码", True), ("确认新密码", True), ("手机号码", False))):
        y = 8 + n * 50
        rows += [label(0, (10, y, 120, 42), caption, style=VISIBLE | RIGHT_TEXT),
                 field(n + 1, (140, y, 280, 42), caption, 73, password=password, digits=not password, path=(1,))]
    return panel(73, (0, 0, 520, 360), CARD, [
        label(0, (0, 6, 520, 30), "账号密码设置", style=VISIBLE | (1 << 4)),
        bitmap(1, (10, 40, 500, 262), SCREEN, rows + button(10, (140, 212, 140, 42), "提交"), style=VISIBLE | TOUCH),
        bitmap(2, (10, 40, 500, 262), SCREEN, [label(1, (20, 100, 460, 40), " ")], style=0),
        label(104, (10, 316, 200, 36), "正在提交...", style=0),
        *button(11, (410, 316, 100, 36), "关闭"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


# ---------------------------------------------------------------- recharge

RECHARGE_TABS = (30350, 30351)  # the recharge screens' tab strips, normal and focused (tools/looks.py)


def grid(id, box, widths):
    """A GridWidget of len(widths) columns, rows 30 high, one cell selectable, none selected."""
    spec = u8(len(widths)) + s16(30) + u8(len(widths)) + b"".join(s16(w) for w in widths) + u8(1) + s16(0)
    return element(GRID, id, box, blob(spec), style=VISIBLE | TOUCH)


def amount_cells(amounts, captions=()):
    """The ListCells 1.. of a page's amounts, a radio set, four a row."""
    return [check_cell(n + 1, (10 + n % 4 * 180, 10 + n // 4 * 44, 170, 36),
                       captions[n] if n < len(captions) else "%d元" % a, 1) for n, a in enumerate(amounts)]


def exchange_line(y, caption, value):
    """TextBlocks 13-15, one line: what the amount buys (the screens put 14 and 15 after 13's
    text; the first boxes guess the text widths); 14's caption is the number that a submit before
    any pick parses."""
    x = 15 + sum(12 if ord(c) > 255 else 7 for c in caption)
    return [label(13, (10, y, 230, 30), caption), label(14, (x, y, 80, 30), value),
            label(15, (x + 5 + 7 * len(value), y, 80, 30), "金币")]


def recharge_window(pages, tabs):
    """The ScrollMenu 3 (listenerArg 3: a tab change reaches its host): per page (id n + 1) the
    BitmapSprite 1 with the page's children; fixed over the tab strip, the tabs' names."""
    names = [label(0, (4 + n * 114, 0, 110, 30), name, style=VISIBLE | FIXED | 1 << 4) for n, name in enumerate(tabs)]
    return window(3, (10, 44, 740, 340), SCREEN, [(4, 110)] * len(pages),
                  [panel(n + 1, (0, 0, 0, 0), CARD, [bitmap(1, (0, 0, 740, 310), CARD, items, style=VISIBLE | TOUCH)],
                         style=VISIBLE | TOUCH) for n, items in enumerate(pages)],
                  names, RECHARGE_TABS, style=VISIBLE | TOUCH, flags=ICON_STRIP)


def recharge_screen(root_id, pages, tabs):
    """1 the balance, 3 the pages, 26 submit, 50 close."""
    return panel(root_id, (0, 0, 760, 440), CARD, [
        label(0, (16, 8, 70, 30), "余额"),
        label(1, (86, 8, 200, 30), "0"),
        recharge_window(pages, tabs),
        *button(26, (450, 390, 140, 44), "提交"),
        *button(50, (606, 390, 140, 44), "关闭"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def history(y):
    """The history page: 1 the rows (four columns), 2 the note shown while they are asked for."""
    return [grid(1, (10, 10, 720, 250), (240, 160, 160, 160)), anim(2, (10, y, 300, 30), "正在查询...")]


def layout_61():
    """RechargeScreen: pages 0 and 1 cash (amount ListCells 1-11, 11 the typed amount in the
    TextField 16), 2-4 prepaid cards (ListCells 1-7, 1-6, 1-2; 20 the card number, 21 the
    password), each with 13-15; 5 the history."""
    cash = [5, 10, 20, 30, 50, 100, 200, 500, 1000, 2000, 0]
    pages = []
    for n in range(2):
        pages.append(amount_cells(cash, ["%d元" % a for a in cash[:10]] + ["其他金额"]) + [
            field(16, (550, 98, 170, 36), "金额", 61, digits=True, path=(3, n + 1, 1))] + exchange_line(150, "5元人民币可兑换", "50"))
    for n, cards in enumerate(([10, 20, 30, 50, 100, 300, 500], [20, 30, 50, 100, 300, 500], [50, 100])):
        y = 10 + (len(cards) + 3) // 4 * 44
        pages.append(amount_cells(cards) + [
            label(0, (10, y, 60, 36), "卡号"), field(20, (70, y, 300, 36), "卡号", 61, path=(3, n + 3, 1)),
            label(0, (390, y, 60, 36), "密码"), field(21, (450, y, 270, 36), "密码", 61, password=True, path=(3, n + 3, 1)),
        ] + exchange_line(y + 50, "%d元面值充值卡可兑换" % cards[0], str(cards[0] * 10)))
    pages.append(history(270))
    return recharge_screen(61, pages, ["现金充值", "现金充值二", "充值卡一", "充值卡二", "充值卡三", "充值记录"])


def layout_93():
    """RechargePanel: page 0 the amount ListCells 1-12, 13-15 and the TextField 16 (a typed
    amount); page 1 the history."""
    amounts = [5, 10, 20, 30, 50, 100, 300, 500, 1000, 2000, 3000, 5000]
    return recharge_screen(93, [
        amount_cells(amounts) + [field(16, (10, 142, 170, 36), "其他金额", 93, digits=True, path=(3, 1, 1))]
        + exchange_line(196, "5元人民币可兑换", "50"),
        history(270),
    ], ["充值", "充值记录"])


# ---------------------------------------------------------------- the character sheet, suits and titles

def list_grid(id, box, widths, **kw):
    """A GridWidget of len(widths) columns, default row height, one cell selectable; the code
    adds its rows."""
    spec = u8(len(widths)) + s16(0) + u8(len(widths)) + b"".join(s16(w) for w in widths) + u8(1) + s16(0)
    return element(GRID, id, box, blob(spec), **kw)


def link(id, box, caption):
    """A TextLabel whose tap calls the host's getStatValue(label, id)."""
    # recordId, backColor, resourceKey, eventDefA
    body = s16(0) + s32(0) + text("") + blob(b"")
    return element(TEXT_LABEL, id, box, body, caption=caption, style=VISIBLE | TOUCH)


def layout_205():
    """RoleSheet, the character sheet (main menu 1): TextBlocks 1 name, 2 level, 3 class, 4 title,
    5 hp, 6 mp; GridWidget 7 the equipment (slot, item); 10 suits, 11 star suits, 12 titles (in
    the panel 13 that only the own sheet shows), 50 close."""
    return panel(205, (0, 0, 560, 320), CARD, [
        label(1, (20, 14, 170, 30), ""),
        label(2, (200, 14, 100, 30), ""),
        label(3, (310, 14, 110, 30), ""),
        label(4, (20, 50, 400, 30), ""),
        label(5, (20, 86, 200, 30), ""),
        label(6, (220, 86, 200, 30), ""),
        list_grid(7, (20, 124, 400, 180), (120, 280)),
        *button(10, (440, 20, 110, 40), "套装"),
        *button(11, (440, 70, 110, 40), "星套"),
        wrapped_button(13, 12, (440, 120, 110, 40), "称号"),
        *button(50, (440, 260, 110, 40), "关闭"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def suit_row(n, y):
    """SuitWindow's row n (1-3): TextBlock 1 the title, AnimSprite 2 the suit icon (the code gives
    it the suit sheet), TextBlocks 3-10 the bonuses, 20 the row's extra: in row 1 a TextLabel
    whose tap opens the suits' help (layout 149 or 150), in rows 2 and 3 a TextBlock."""
    cells = [label(3 + i, (70 + i % 4 * 125, 34 + i // 4 * 28, 120, 26), "--") for i in range(8)]
    extra = link(20, (400, 4, 170, 26), "套装说明") if n == 1 else label(20, (220, 4, 200, 26), "")
    return bitmap(n, (10, y, 580, 96), SCREEN, [
        label(1, (10, 4, 200, 26), ""),
        anim(2, (10, 34, 48, 48)),
    ] + cells + [extra], style=VISIBLE | TOUCH)


def layout_148():
    """SuitWindow: 105 shows while the suits are asked for, rows 1-3 (suit_row), 50 close."""
    return panel(148, (0, 0, 600, 380), CARD, [
        anim(105, (10, 6, 200, 28), "查询中..."),
        suit_row(1, 36), suit_row(2, 136), suit_row(3, 236),
        *button(50, (480, 336, 110, 38), "关闭"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def help_page(id, title, body):
    """A plain page that GameScene.trigger opens without a host: a title, a wrapped text and a close
    button whose script hides the page."""
    return panel(id, (0, 0, 420, 200), CARD, [
        label(0, (0, 8, 420, 30), title, style=VISIBLE | (1 << 4)),
        label(0, (20, 46, 0, 0), body),
        backing((300, 152, 100, 36)),
        frame(0, (300, 152, 100, 36), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT,
              scripts=events((1, hide_own_panel()))),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_149():
    return help_page(149, "套装说明", "穿齐同一品质的一套装备，获得套装加成；绿色、紫色、完美、神圣依次更强。")


def layout_150():
    return help_page(150, "星套说明", "一套装备强化到同一星级，获得星套加成；星级越高加成越多。")


def layout_162():
    """TitleChangePanel: in the BitmapSprite 1 the GridWidget 1 (a tap in column 0 picks the title
    of column 1) and 105, shown while the titles are asked for; 50 close."""
    return panel(162, (0, 0, 400, 280), CARD, [
        label(0, (0, 6, 400, 30), "称号", style=VISIBLE | (1 << 4)),
        bitmap(1, (10, 40, 380, 186), SCREEN, [
            list_grid(1, (0, 0, 380, 186), (90, 290), style=VISIBLE | TOUCH),
            anim(105, (0, 0, 200, 28), "查询中..."),
        ], style=VISIBLE | TOUCH),
        *button(50, (280, 234, 110, 38), "关闭"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


# ---------------------------------------------------------------- the guild, the offices, the family shop

GUILD_TABS = (30400, 30401)     # the guild windows' tab strips, normal and focused (tools/looks.py)
OVERLAY = 30404                 # model: the cover of a clan or guild page without a clan or guild
QUALITY = 30405                 # model: a goods' quality frame, action = its colour (GameConstants.colorPalette)
HEADER, FRAMED, LINES = 2, 4, 0x20000   # GridWidget flags: header captions, a frame, grid lines
CREATE_CLAN, FAMILY_SHOP = 0x0275, 0x0276   # requests that only these layouts send (the stand-in's)
CLAN_FORM = 30656               # the create form that the no-clan cover's tap opens (opcode 3)


def send_empty(command):
    """Opcode 509: send the request group 0 / command, flag 1, with no body."""
    return s16(509) + s16(0) + s16(command) + u8(1)


def send_caption(command, child):
    """Opcode 561: send the request group 0 / command, flag 1, with the sibling child's caption."""
    return s16(561) + s16(0) + s16(command) + u8(1) + u8(child)


def nested_field(id, box, hint, root_id, *path):
    """A TextField whose tap opens the input box on itself, reached from panel root_id by the ids
    of path (the last one its own)."""
    body = s32(FIELD_TEXT) + s32(FIELD_BACK) + s32(FIELD_LINE) + u8(0) + s32(0) + text(hint) + blob(b"")
    return element(TEXT_FIELD, id, box, body, style=VISIBLE | TOUCH, scripts=events((1, open_input(root_id, *path))))


def roster(id, box, widths, header):
    """A GridWidget of len(widths) columns, rows 30 high, one row selected at a time; header holds
    the column captions split by '|'."""
    spec = u8(len(widths)) + s16(30) + u8(len(widths)) + b"".join(s16(w) for w in widths) + u8(1) + s16(0)
    return element(GRID, id, box, blob(spec), caption=header, style=VISIBLE | TOUCH, flags=HEADER | FRAMED | LINES)


def text_button(id, box, caption, style=VISIBLE | TOUCH):
    """A TextLabel that the host hears by its id; GuildPanel and OfficeMenu set its shown text."""
    # recordId, backColor, resourceKey, eventDefA
    body = s16(0) + s32(BUTTON) + text("") + blob(b"")
    return element(TEXT_LABEL, id, box, body, caption=caption, style=style)


def script_button(id, box, caption, script):
    """A FrameSprite whose tap runs the script (scrolled with its page, as its box is)."""
    return [backing(box), frame(id, box, caption, style=VISIBLE | TOUCH, flags=SHOW_TEXT, scripts=events((1, script)))]


def sequence_frame(id, box, frames, **kw):
    """A FrameSprite with a frame sequence of that many entries (GuildPanel sets them)."""
    body = s16(0) + blob(bytes(frames)) + s16(0) + s16(0) + text("")
    return element(FRAME, id, box, body, flags=BORDER, **kw)


def fields(pairs, x, y, value_width=200):
    """Caption and value TextBlock pairs, one a line: (caption, value id)."""
    items = []
    for n, (caption, id) in enumerate(pairs):
        items += [label(0, (x, y + n * 34, 100, 30), caption, style=VISIBLE | RIGHT_TEXT),
                  label(id, (x + 110, y + n * 34, value_width, 30), "--")]
    return items


def page(id, caption, children):
    """A page of a ScrollMenu (the menu sizes it)."""
    return panel(id, (0, 0, 0, 0), CARD, children, caption=caption, style=VISIBLE | TOUCH)


def tabs_window(id, pages, fixed=(), **kw):
    """A ScrollMenu with one 80-wide tab per page on the guild tab strips."""
    return window(id, (0, 0, 0, 0), CARD, [(4, 80)] * len(pages), pages, fixed, GUILD_TABS, opt=FILL,
                  style=VISIBLE | TOUCH, flags=ICON_STRIP, **kw)


def layout_110():
    """GuildPanel: a ScrollMenu (110) of four pages, each holding a ScrollMenu whose tab changes
    GuildPanel hears (getCritChance): 80 the applicant lists 40-42; 81 the clan (1-6 its profile,
    10 the notice, 12 leave or disband, 13 publish, 30 the cover without a clan, whose tap opens
    the create form CLAN_FORM; 16 the family shop) and its members 43; 82 the guild (1-4, 6, 7,
    10, 22, 23, 30) and its roster 44; 83 the offices: the kingdom (in BitmapSprite 1: 20-23 the king and
    queen, 24-29 their frames, 30-37 the figures, 10 the notice, 53 publish), the badges 71-85
    (and the frame 1) and the royal guards 45. Fixed: 104 the loading mark, 50 close (its press
    hides the create form too, kind-4 script: the tap goes on to GuildPanel)."""
    applicants = tabs_window(80, [
        page(1, "家族申请", [roster(40, (10, 10, 690, 330), [60, 200, 420], "等级|名字|申请")]),
        page(2, "帮内申请", [roster(41, (10, 10, 690, 330), [60, 200, 420], "等级|名字|申请")]),
        page(3, "我的申请", [roster(42, (10, 10, 690, 330), [60, 200, 420], "等级|名字|申请")]),
    ], tab_names(["家族申请", "帮内申请", "我的申请"], 80))
    clan = tabs_window(81, [
        page(1, "家族", fields((("家族名称", 1), ("家族等级", 2), ("家族排名", 3)), 10, 10)
             + fields((("家族人数", 4), ("家族积分", 5), ("家族资金", 6)), 360, 10)
             + [label(0, (10, 116, 100, 30), "家族公告", style=VISIBLE | RIGHT_TEXT),
                nested_field(10, (120, 116, 570, 70), "", 110, 2, 81, 1, 10),
                text_button(12, (120, 196, 130, 36), "退出家族"),
                text_button(13, (270, 196, 130, 36), "发布公告"),
                *script_button(16, (420, 196, 130, 36), "家族商店", send_empty(FAMILY_SHOP)),
                anim(30, (0, 0, 720, 240), "你还没有加入家族", model=OVERLAY, style=VISIBLE | TOUCH,
                     scripts=events((1, script_op(3, CLAN_FORM))))]),
        page(2, "成员", [roster(43, (10, 10, 690, 330), [60, 220, 160, 240], "等级|名字|职位|贡献")]),
    ], tab_names(["家族", "成员"], 80))
    guild = tabs_window(82, [
        page(1, "帮派", fields((("帮派名称", 1), ("帮派等级", 2), ("帮派排名", 3)), 10, 10)
             + fields((("家族数", 4), ("帮派贡献", 6), ("帮派资金", 7)), 360, 10)
             + [label(0, (10, 116, 100, 30), "帮派公告", style=VISIBLE | RIGHT_TEXT),
                nested_field(10, (120, 116, 570, 70), "", 110, 3, 82, 1, 10),
                text_button(22, (120, 196, 130, 36), "退出帮派"),
                text_button(23, (270, 196, 130, 36), "发布公告"),
                anim(30, (0, 0, 720, 240), "你还没有加入帮派", model=OVERLAY, style=VISIBLE | TOUCH)]),
        page(2, "成员", [roster(44, (10, 10, 690, 330), [60, 220, 160, 240], "等级|名字|称号|贡献")]),
    ], tab_names(["帮派", "成员"], 80))
    kingdom = [
        label(20, (10, 10, 60, 30), "国王"), label(22, (70, 10, 150, 30), "--"),
        sequence_frame(24, (230, 10, 90, 30), 3),
        label(21, (10, 44, 60, 30), "王后"), label(23, (70, 44, 150, 30), "--"),
        sequence_frame(25, (230, 44, 90, 30), 3),
    ]
    for n, id in enumerate((26, 27, 28, 29)):
        kingdom.append(sequence_frame(id, (340 + n % 2 * 170, 10 + n // 2 * 34, 160, 30), 5))
    for n, (caption, id) in enumerate((("国家编号", 30), ("国家等级", 31), ("国家积分", 32), ("国家人口", 33),
                                       ("国家排名", 34), ("国库", 35), ("财富", 36), ("战力", 37))):
        x, y = 10 + n % 4 * 172, 84 + n // 4 * 34
        kingdom += [label(0, (x, y, 80, 30), caption, style=VISIBLE | RIGHT_TEXT), label(id, (x + 86, y, 80, 30), "--")]
    kingdom += [nested_field(10, (10, 156, 680, 70), "", 110, 4, 83, 1, 1, 10),
                text_button(53, (10, 236, 130, 36), "发布公告")]
    badges = [frame(1, (10, 10, 40, 40), flags=BORDER), frame(71, (200, 10, 300, 40), style=VISIBLE | TOUCH)]
    for n in range(14):
        badges.append(frame(72 + n, (10 + n * 49, 64, 40, 200), style=VISIBLE | TOUCH))
    offices = tabs_window(83, [
        page(1, "国家", [bitmap(1, (0, 0, 700, 340), CARD, kingdom, style=VISIBLE | TOUCH)]),
        page(2, "官职", [bitmap(1, (0, 0, 700, 340), CARD, badges, style=VISIBLE | TOUCH)]),
        page(3, "御林军", [bitmap(1, (0, 0, 700, 340), CARD,
                                 [roster(45, (10, 10, 680, 320), [60, 320, 300], "等级|名字|战力")], style=VISIBLE | TOUCH)]),
    ], tab_names(["国家", "官职", "御林军"], 80))
    return window(110, (0, 0, 720, 440), SCREEN, [(4, 80)] * 4, [
        page(1, "申请", [applicants]), page(2, "家族", [clan]), page(3, "帮派", [guild]), page(4, "官职", [offices]),
    ], tab_names(["申请", "家族", "帮派", "官职"], 80) + [anim(104, (400, 0, 150, 30), "加载中...", style=BUTTON_STYLE),
        frame(50, (640, 0, 80, 30), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER,
              scripts=events((4, script_op(1, CLAN_FORM))))],
        GUILD_TABS, opt=CENTRE, style=VISIBLE | TOUCH, flags=ICON_STRIP)


def layout_30656():
    """The clan's create form (CLAN_FORM): 14 a clan name, 15 create it (sent, then the form
    closes), close."""
    return panel(CLAN_FORM, (0, 0, 360, 150), CARD, [
        field(14, (20, 20, 320, 40), "家族名称", CLAN_FORM),
        *script_button(15, (20, 90, 150, 40), "创建家族", send_caption(CREATE_CLAN, 14) + hide_own_panel()),
        *close_button((190, 90, 150, 40)),
    ], opt=CENTRE, style=VISIBLE | TOUCH, flags=RELEASED_HIDDEN)


def action_menu(id, actions):
    """PlayerActionMenu: 1 the target's name, then its actions (id, caption) in a column; each
    tap goes to the menu (and on to GuildPanel for 100-112)."""
    items = [label(1, (0, 6, 200, 30), "", style=VISIBLE | (1 << 4))]
    for n, (action, caption) in enumerate(actions):
        items += button(action, (20, 42 + n * 46, 160, 40), caption)
    return panel(id, (0, 0, 200, 52 + len(actions) * 46), CARD, items, opt=CENTRE, style=VISIBLE | TOUCH)


CLOSE = (50, "关闭")
ACTION_MENUS = {
    50: [(10, "收为家人"), CLOSE],                                  # an applicant to the own clan (list 40)
    52: [CLOSE],                                                    # an applicant to a clan of the guild (41)
    51: [CLOSE],                                                    # a clan the role applied to (42)
    53: [CLOSE],                                                    # a clan member (43)
    54: [(100, "职位"), (101, "逐出家族"), CLOSE],                  # the same, for the clan's leader
    55: [CLOSE],                                                    # a guild member (44)
    56: [(102, "称号"), (103, "逐出帮派"), CLOSE],                  # the same, for the guild's master
    57: [(104, "族长"), (105, "副族长"), (106, "成员"), CLOSE],     # clan ranks 2, 1, 0 (request 25)
    58: [(107, "帮主"), (108, "副帮主"), (109, "长老"), (110, "帮众"), CLOSE],  # guild titles 3-0 (41)
    59: [(112, "确定逐出"), CLOSE],                                 # expel from the clan (23)
    60: [(111, "确定逐出"), CLOSE],                                 # the member's clan leaves the guild (39)
    147: [CLOSE],                                                   # a royal guard (45)
    157: [(53, "撤职"), CLOSE],                                     # the same, for the king
    113: [(2, "查看"), (5, "私聊"), (20, "转让队长"), (21, "请离队伍"), (24, "队伍列表"), CLOSE],  # the leader's, for a member
    114: [(2, "查看"), (5, "私聊"), (24, "队伍列表"), CLOSE],       # a member's, for another member
    115: [(22, "离开队伍"), (24, "队伍列表"), CLOSE],               # the own row of the team list
}


def layout_155():
    """OfficeMenu: 1 the description box (its TextBlock 1), 2 the holder, 3 the action (apply,
    appoint, dismiss, resign; hidden when none), 50 close."""
    return panel(155, (0, 0, 440, 300), CARD, [
        bitmap(1, (10, 10, 420, 150), SCREEN, [label(1, (0, 0, 0, 0), "")]),
        label(2, (10, 170, 420, 30), ""),
        text_button(3, (10, 214, 160, 40), ""),
        *button(50, (320, 250, 110, 40), "关闭"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_156():
    """OfficeMenu's candidates: 2 the office, 40 the candidates (name, level, the appoint link in
    column 2), 51 back."""
    return panel(156, (0, 0, 460, 320), CARD, [
        label(2, (10, 8, 440, 30), ""),
        roster(40, (10, 44, 440, 220), [200, 120, 100], "名字|等级|任命"),
        *button(51, (340, 272, 110, 40), "返回"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_23():
    """FamilyManager, the family shop: 4 the merit; 1 the goods list, whose slot 1 is the template
    that the shop clones (1 name, 6 the quality frame, 2 the goods' icon, 3 the cost, 4 the stock,
    5 exchange, 7 close); 50 close (a FrameSprite without a tag closes the shop)."""
    slot = bitmap(1, (4, 4, 280, 90), CARD, [
        label(1, (48, 4, 150, 26), ""),
        anim(6, (2, 2, 40, 40), model=QUALITY),
        anim(2, (6, 6, 32, 32)),
        label(3, (48, 34, 70, 26), ""),
        label(4, (122, 34, 80, 26), ""),
        frame(5, (206, 8, 68, 34), "兑换", style=VISIBLE | TOUCH, flags=SHOW_TEXT | BORDER),
        frame(7, (206, 50, 68, 34), "关闭", style=VISIBLE | TOUCH, flags=SHOW_TEXT | BORDER),
    ], style=VISIBLE | TOUCH)
    return panel(23, (0, 0, 600, 400), SCREEN, [
        label(0, (10, 10, 100, 30), "家族功勋", style=VISIBLE | RIGHT_TEXT),
        label(4, (120, 10, 120, 30), "0"),
        bitmap(1, (10, 50, 580, 300), CARD, [slot], style=VISIBLE | TOUCH),
        frame(50, (480, 356, 110, 36), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_24():
    """FamilyDetailView: 11 the quality frame, 9 the goods' icon, 8 its name, 7 the merit it
    costs, 1 exchange; the close hides the panel."""
    return panel(24, (0, 0, 360, 220), CARD, [
        anim(11, (20, 20, 40, 40), model=QUALITY),
        anim(9, (24, 24, 32, 32)),
        label(8, (70, 24, 270, 30), ""),
        label(0, (20, 74, 100, 30), "所需功勋", style=VISIBLE | RIGHT_TEXT),
        label(7, (130, 74, 120, 30), ""),
        *button(1, (20, 164, 150, 40), "确定兑换"),
        backing((190, 164, 150, 40)),
        frame(0, (190, 164, 150, 40), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT, scripts=events((1, hide_own_panel()))),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


# ---------------------------------------------------------------- the skills

SKILL_ICON = 30530              # model: skill n's icon is SKILL_ICON + n (tools/looks.py)
# every role's skill list (the stand-in's Skills.TABLE, in its order): name, the gold that learning takes
SKILL_LIST = [("烈火斩", 40), ("金钟罩", 50), ("地裂术", 60), ("回春术", 70), ("雷霆一击", 90), ("铁骨", 100)]
SKILL_PAGES = (("招式", 4), ("绝技", 1), ("被动", 1))


def frames_button(id, box, caption, frames):
    """A FrameSprite button with a frame sequence of that many entries (the code sets them) and
    its caption; its tap calls the host's getStatValue."""
    body = s16(0) + blob(bytes(frames)) + s16(0) + s16(0) + text("")
    return element(FRAME, id, box, body, caption=caption, style=VISIBLE | TOUCH, flags=SHOW_TEXT | BORDER)


def skill_row(n, y):
    """Skill n's row, BitmapSprite 1 + n (its tap opens the detail): 0 the frame (its sequence the
    code sets), 1 the icon (action 0 learned, 1 not), 2 the name, 3 the level (its tag byte the
    gold that learning takes), 4 learn or upgrade (shown while the gold is enough), 5 a bar."""
    name, gold = SKILL_LIST[n]
    return bitmap(1 + n, (0, y, 440, 48), SCREEN, [
        frames_button(0, (0, 0, 0, 0), "", 1),
        anim(1, (4, 4, 40, 40), model=SKILL_ICON + n, action=1),
        label(2, (52, 2, 160, 22), name),
        label(3, (52, 24, 160, 22), "未学习", tag=u8(gold)),
        frames_button(4, (330, 6, 100, 36), "修炼", 2),
        bar(5, (220, 20, 100, 8), EXP_COLOUR),
    ], style=VISIBLE | TOUCH)


def layout_30():
    """SkillPanel, the skill list (main menu 7; layout 30 + Player.selectedSkill): the tag's byte the
    number of skills; 1 the skill points; 2 a ScrollMenu of three pages, each with its skills' rows
    (the page's tag byte their number; the rows numbered on across the pages); close hides it."""
    pages, n = [], 0
    for p, (caption, count) in enumerate(SKILL_PAGES):
        rows = [skill_row(n + i, 4 + i * 52) for i in range(count)]
        pages.append(panel(p + 1, (0, 0, 0, 0), CARD, rows, caption=caption, style=VISIBLE | TOUCH, tag=u8(count)))
        n += count
    return panel(30, (0, 0, 480, 360), CARD, [
        label(0, (10, 10, 80, 30), "技能点", style=VISIBLE | RIGHT_TEXT),
        label(1, (100, 10, 80, 30), "0"),
        window(2, (10, 46, 460, 262), CARD, [(4, 80)] * 3, pages, tab_names([c for c, _ in SKILL_PAGES], 80), GUILD_TABS, style=VISIBLE | TOUCH, flags=ICON_STRIP),
        backing((340, 8, 100, 32)),
        frame(0, (340, 8, 100, 32), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT, scripts=events((1, hide_own_panel()))),
    ], opt=CENTRE, style=VISIBLE | TOUCH, tag=u8(len(SKILL_LIST)))


def layout_35():
    """SkillDetail, a skill's detail (a tap on its row): 1 the frame and 2 the icon (the row's), 3
    the name; 4 learn or upgrade (command 6), 5 the skill wheel's slot picker (layout 16), 6 put it
    on the cursor to cast it (5 and 6 take no taps for a skill not learned or passive), 7 close."""
    return panel(35, (0, 0, 400, 200), CARD, [
        frames_button(1, (16, 16, 48, 48), "", 1),
        anim(2, (20, 20, 40, 40)),
        label(3, (80, 26, 300, 30), ""),
        frames_button(4, (16, 140, 80, 40), "修炼", 1),
        frames_button(5, (104, 140, 104, 40), "放入轮盘", 1),
        frames_button(6, (216, 140, 80, 40), "施放", 1),
        *button(7, (304, 140, 80, 40), "关闭"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_16():
    """SceneLoader mode 0, the skill wheel's slot picker (SkillDetail's 5): the wheel's three groups
    of four in rows, the anchors 21-23 (the focus 20 goes over the group the wheel shows); per slot
    the icon 30 + slot under the tap target 1 + slot (its tap puts the skill there, 0x020A);
    cancel hides it."""
    items = [label(0, (10, 6, 300, 30), "放入轮盘", style=VISIBLE | (1 << 4)),
             frames_button(20, (10, 0, 300, 4), "", 1)]
    for r in range(3):
        items.append(label(21 + r, (10, 44 + r * 56, 60, 40), "第%d组" % (r + 1)))
        for c in range(4):
            box = (80 + c * 56, 44 + r * 56, 40, 40)
            items += [panel(0, box, SCREEN), anim(30 + r * 4 + c, box), anim(1 + r * 4 + c, box, style=VISIBLE | TOUCH)]
    items += [backing((200, 216, 100, 34)),
              frame(0, (200, 216, 100, 34), "取消", style=BUTTON_STYLE, flags=SHOW_TEXT, scripts=events((1, hide_own_panel())))]
    return panel(16, (0, 0, 320, 260), CARD, items, opt=CENTRE, style=VISIBLE | TOUCH)


# ---------------------------------------------------------------- quests, the schedule and the command page


def tab_names(names, width=110):
    """The tabs' names, fixed over the tab strip (ScrollMenu draws image tabs only)."""
    return [label(0, (4 + n * (width + 4), 0, width, 30), name, style=VISIBLE | FIXED | 1 << 4) for n, name in enumerate(names)]


def layout_97():
    """BattleFieldPage, the quest book (main menu 3): a ScrollMenu of two pages, each with the
    BitmapSprite 1 that the code fills with the rows (0 the quests taken, 1 those that can be
    taken); fixed: 101 the command page, 50 close (any fixed button closes the book)."""
    pages = [panel(0, (0, 0, 0, 0), CARD, [bitmap(1, (0, 0, 570, 250), CARD, [], style=VISIBLE | TOUCH)],
                   style=VISIBLE | TOUCH) for n in range(2)]
    fixed = tab_names(["已接任务", "可接任务"]) + [
        frame(101, (350, 292, 100, 40), "命令", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
        frame(50, (460, 292, 100, 40), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER)]
    return window(97, (0, 0, 570, 340), SCREEN, [(4, 110)] * 2, pages, fixed, RECHARGE_TABS, opt=CENTRE,
                  style=VISIBLE | TOUCH, flags=ICON_STRIP)


def layout_89():
    """ScheduleController, the schedule (minimap 6): a ScrollMenu of five pages, each with the
    GridWidget 1: 0 the rules of type 0 (7 columns: name, kind, levels, times left, stars, time,
    note), 1 the items (6: name, level, kind, when, where, drop), 2-4 the rules of types 3, 1, 2;
    fixed 105 the clock, hidden once the items' times come. A touch outside releases it (flag 128).
    The grids are fixed: a page shown by its tab places its scrolled children against its width."""
    rules, items = (110, 90, 70, 60, 40, 170, 140), (110, 50, 110, 160, 130, 120)
    pages = [panel(0, (0, 0, 0, 0), CARD, [list_grid(1, (5, 5, 690, 262), items if n == 1 else rules,
                                                     style=BUTTON_STYLE)], style=VISIBLE | TOUCH) for n in range(5)]
    fixed = tab_names(["日常", "首领", "限时", "每周", "每月"]) + [anim(105, (480, 306, 210, 30), "查询中...", style=VISIBLE | FIXED)]
    return window(89, (0, 0, 700, 340), SCREEN, [(4, 110)] * 5, pages, fixed, RECHARGE_TABS, opt=CENTRE,
                  style=VISIBLE | TOUCH, flags=ICON_STRIP | 128)


def layout_69():
    """SkillCommand, the command page (minimap 4, the quest book's 101): a Panel whose buttons'
    models the code resolves (so not fixed): 2 back (the item wheel and the minimap shown; it
    closes), 3 the minimap shown or hidden, 125 the item wheel shown (its centre's timer started;
    it closes)."""
    return panel(69, (0, 0, 322, 64), CARD, [
        *menu_button(2, (10, 10, 96, 44), "返回", style=VISIBLE | TOUCH, override=0xFF),
        *menu_button(3, (114, 10, 96, 44), "小地图", style=VISIBLE | TOUCH, override=0xFF),
        *menu_button(125, (218, 10, 96, 44), "快捷栏", style=VISIBLE | TOUCH, override=0xFF),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


# ---------------------------------------------------------------- rankings, challenges and the lottery

RANK_TABS = RECHARGE_TABS       # the rankings' tab strips: four of the recharge screens' 110 x 30 tabs


def table(id, box, captions, widths):
    """A GridWidget with a header (flag 2, the captions split at '|'), rows 30 high, one cell
    selectable; its taps, drags and drag ends reach the host under its id."""
    spec = u8(len(widths)) + s16(30) + u8(len(widths)) + b"".join(s16(w) for w in widths) + u8(1) + s16(0)
    return element(GRID, id, box, blob(spec), flags=2, caption="|".join(captions), style=VISIBLE | TOUCH)


def tab_frame(id, box, caption, selected):
    """A FrameSprite whose one-byte frame sequence marks the selected tab (1)."""
    body = s16(0) + blob(u8(selected)) + s16(0) + s16(0) + text("")
    return element(FRAME, id, box, body, caption=caption, style=VISIBLE | TOUCH, flags=SHOW_TEXT | BORDER)


def layout_145():
    """RankPage: the ScrollMenu 1 (listenerArg 1: a tab change reaches the page) of four pages
    with the tables 10 (level), 20 (gold), 30 (exp) and 40 (items), page 4 also the tabs 110-114
    (item quality 1-5, 110 selected); 100 close. Each table shows three rows and scrolls."""
    pages = [[table(10, (10, 10, 540, 120), ["名次", "名字", "等级"], (100, 280, 160))],
             [table(20, (10, 10, 540, 120), ["名次", "名字", "金锭"], (100, 280, 160))],
             [table(30, (10, 10, 540, 120), ["名次", "名字", "经验"], (100, 280, 160))],
             [tab_frame(110 + n, (10 + n * 108, 4, 100, 30), "品质%d" % (n + 1), 1 if n == 0 else 0) for n in range(5)]
             + [table(40, (10, 40, 540, 120), ["名次", "物品", "主人", "数量"], (100, 180, 160, 100))]]
    names = [label(0, (4 + n * 114, 0, 110, 30), name, style=VISIBLE | FIXED | 1 << 4)
             for n, name in enumerate(["等级榜", "财富榜", "经验榜", "物品榜"])]
    return panel(145, (0, 0, 580, 290), CARD, [
        label(0, (0, 6, 580, 30), "排行榜", style=VISIBLE | (1 << 4)),
        window(1, (10, 40, 560, 200), SCREEN, [(4, 110)] * 4,
               [panel(n + 1, (0, 0, 0, 0), CARD, items, style=VISIBLE | TOUCH) for n, items in enumerate(pages)],
               names, RANK_TABS, style=VISIBLE | TOUCH, flags=ICON_STRIP),
        *button(100, (460, 246, 110, 38), "关闭"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_75():
    """ChallengeBoard, the list: in the panel 1 the title 1 (the board's name is appended), the
    counts 10 (world) and 11 (local), the GridWidget 12 (a row's tap opens its window 78) and
    104 shown while the list is asked for; 13 publish, 14 refresh, 15 next page, 16 the window
    81, 50 close."""
    return panel(75, (0, 0, 600, 380), CARD, [
        panel(1, (10, 6, 580, 316), CARD, [
            label(1, (0, 0, 580, 30), "挑战令·", style=VISIBLE | (1 << 4)),
            label(0, (10, 34, 60, 28), "世界"),
            label(10, (70, 34, 220, 28), "-"),
            label(0, (300, 34, 60, 28), "本国"),
            label(11, (360, 34, 220, 28), "-"),
            table(12, (10, 68, 560, 210), ["挑战者", "等级", "应战", "等级范围", "擂金"], (140, 80, 80, 140, 110)),
            anim(104, (10, 284, 200, 28), "刷新中...", style=VISIBLE | TOUCH),
        ], style=VISIBLE | TOUCH),
        *button(13, (10, 330, 100, 40), "发布"),
        *button(14, (120, 330, 100, 40), "刷新"),
        *button(15, (230, 330, 100, 40), "下一页"),
        *button(16, (340, 330, 130, 40), "收回挑战令"),
        *button(50, (480, 330, 110, 40), "关闭"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_76():
    """ChallengePublisher: 13 the level spread (0-30; its tap opens the input box), in the panel
    10 the radio run of the nine tiers (ListCell 1 the first: ChallengePublisher.levelCosts by
    its place in the run), 12 publish."""
    tiers = [check_cell(1 if n == 0 else 0, (10 + n % 3 * 160, 6 + n // 3 * 42, 150, 36),
                        "免费" if cost == 0 else "%d金" % cost, 1) for n, cost in enumerate(
        [0, 500, 1000, 2000, 3000, 5000, 10000, 20000, 50000])]
    return panel(76, (0, 0, 520, 300), CARD, [
        label(0, (0, 6, 520, 30), "发布挑战令", style=VISIBLE | (1 << 4)),
        label(0, (10, 44, 120, 40), "等级差", style=VISIBLE | RIGHT_TEXT),
        field(13, (140, 44, 200, 40), "0-30", 76, digits=True),
        panel(10, (10, 96, 500, 140), SCREEN, tiers, style=VISIBLE | TOUCH),
        *button(12, (200, 248, 120, 40), "发布"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_78():
    """ChallengeBoard's window of one challenge: 20 the challenger (a link to the role's sheet),
    21 the level, 22 accept."""
    return panel(78, (0, 0, 360, 170), CARD, [
        label(0, (10, 14, 90, 30), "挑战者"),
        link(20, (100, 14, 240, 30), ""),
        label(0, (10, 54, 90, 30), "等级"),
        label(21, (100, 54, 240, 30), ""),
        *button(22, (120, 110, 120, 40), "应战"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_81():
    """ChallengeBoard's window 81 (GameScene.create): 17 sends its request and closes it."""
    return panel(81, (0, 0, 360, 150), CARD, [
        label(0, (0, 20, 360, 60), "收回你在本榜发布的挑战令", style=VISIBLE | (1 << 4)),
        *button(17, (120, 94, 120, 40), "确定"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


# the lottery's prizes by slot, as the stand-in game server's LOTTERY_PRIZES names them
PRIZES = ["金创药", "回神丹", "大还丹", "青铜剑", "铁剑", "布衣", "草鞋", "银针", "玉佩", "宝箱"]


def prize(id, box, name):
    """An AnimSprite whose text (the code reads it) and caption are the prize's name (an
    AnimSprite draws its caption when touchable)."""
    body = s32(TEXT) + u8(0) + u8(0) + s16(0) + u8(0) + u8(0xFF) + u8(0) + u8(0) + text(name)
    return element(ANIM, id, box, body, caption=name, style=VISIBLE | TOUCH)


def layout_230():
    """Lottery (the layout id that LOTTERY names): the GridWidget 1 of the prizes and 105 shown
    while they are asked for; the slots 10-19 (a box each, the FrameSprite over it), their prize
    names 20-29; 2 draw; 3 the highlight that runs over the slots (hidden until a draw)."""
    slots = []
    for n, name in enumerate(PRIZES):
        box = (10 + n % 5 * 86, 44 + n // 5 * 90, 80, 80)
        slots += [panel(0, box, SCREEN), frame(10 + n, box), prize(20 + n, box, name)]
    return panel(230, (0, 0, 760, 330), CARD, [
        label(0, (0, 6, 760, 30), "幸运抽奖", style=VISIBLE | (1 << 4)),
        table(1, (450, 44, 300, 120), ["序号", "奖品", "数量"], (60, 160, 80)),
        anim(105, (450, 170, 200, 28), "查询中...", style=VISIBLE | TOUCH),
        backing((160, 240, 120, 44)),
        frame(2, (160, 240, 120, 44), "抽奖", style=VISIBLE | TOUCH, flags=SHOW_TEXT),
    ] + slots + [
        frame(3, (10, 44, 80, 80), style=0, flags=BORDER),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


LAYOUTS = {1: layout_1, 2: layout_2, 4: layout_4, 5: layout_5, 8: layout_8, 9: layout_9, 10: layout_10, 17: layout_17, 18: layout_18, 29: layout_29,
           46: layout_46, 47: layout_47, 70: layout_70, 73: layout_73, 86: layout_86, 88: layout_88, 90: layout_90, 91: layout_91, 116: layout_116, 119: layout_119, 123: layout_123,
           125: layout_125, 160: layout_160, 180: layout_180}
LAYOUTS.update({61: layout_61, 93: layout_93})
LAYOUTS.update({75: layout_75, 76: layout_76, 78: layout_78, 81: layout_81, 145: layout_145, 230: layout_230})
LAYOUTS.update({148: layout_148, 149: layout_149, 150: layout_150, 162: layout_162, 205: layout_205})
LAYOUTS.update({110: layout_110, 30656: layout_30656, 155: layout_155, 156: layout_156, 23: layout_23, 24: layout_24})
LAYOUTS.update({id: (lambda id=id: action_menu(id, ACTION_MENUS[id])) for id in ACTION_MENUS})
LAYOUTS.update({30: layout_30, 35: layout_35, 16: layout_16})
# the chat's pickers, popup, player actions and private chat
LAYOUTS.update({41: layout_41, 117: layout_117, 118: layout_118, 121: layout_121, 170: layout_170, 171: layout_171,
                172: layout_172})
LAYOUTS.update({69: layout_69, 89: layout_89, 97: layout_97})

# ---------------------------------------------------------------- the bag

QUALITY_BOX, WHEEL_BAG = 30026, 30146   # the tooltip's quality sheet (Engine.iconSheet), the item wheel's bag button


def bag_grid(id, box, columns, rows_high, cell, selectable=1, **kw):
    """A GridWidget: columnCount and columnsPerRow both columns (the scripts and ItemPanel index the
    bag by one and the other), rows rows_high high, columns cell wide, selectable cells; the
    selection's row and column start at cell 0 (a tap clears it before it selects; -1 would give
    column -1), no cell is selected until a tap."""
    spec = u8(columns) + s16(rows_high) + u8(columns) + s16(cell) * columns + u8(selectable) + s16(0)
    return element(GRID, id, box, blob(spec), style=VISIBLE | TOUCH, **kw)


def close_button(box, caption="关闭"):
    """A button whose tap script hides its own panel (opcode 1 with 0)."""
    return [backing(box), frame(0, box, caption, style=BUTTON_STYLE, flags=SHOW_TEXT,
                                scripts=events((1, hide_own_panel())))]


def layout_98():
    """ItemPanel, the bag: 1 the grid of 40 cells (8 x 5; a first tap shows the tooltip, a second
    uses the item), 2-4 gold, silver and tokens, 12 the line under the grid (the tooltips stay
    above it); buttons, left of the grid (a tooltip opens right of its cell), 12 use, 13 split,
    14 sort (cmd 31), 15 drop, 10 close; above the grid 18 the market, 19 the consignment."""
    money = []
    for n, caption in enumerate(("金", "银", "元宝")):
        money += [label(0, (128 + n * 140, 316, 40, 30), caption), label(2 + n, (168 + n * 140, 316, 90, 30), "0")]
    buttons = []
    for n, (id, caption) in enumerate(((12, "使用"), (13, "拆分"), (14, "整理"), (15, "丢弃"), (10, "关闭"))):
        buttons += button(id, (16, 40 + n * 56, 96, 44), caption)
    buttons += button(18, (352, 4, 92, 32), "市场") + button(19, (452, 4, 92, 32), "寄售")
    return panel(98, (0, 0, 560, 360), CARD, [
        label(0, (16, 8, 200, 28), "背包"),
        *button(16, (248, 4, 96, 32), "重铸"),
        bag_grid(1, (128, 40, 416, 260), 8, 52, 52),
        frame(12, (128, 304, 416, 2), style=0),
    ] + money + buttons, opt=CENTRE, style=VISIBLE | TOUCH)


def layout_6():
    """ForgePanel, the item tooltip (its id is its confirmCode): 1 the name, 3 the element after it,
    4 the grade mark (Engine.buttonSheet), 2 the stars, 43 the quality box (Engine.iconSheet),
    44 the item's icon (a tap asks for its detail), 45 the quick-slot mark (Engine.badgeSheet);
    FrameSprites 10-13 the forge tabs, 14 sell or recast (two frames), 42 the action (use, equip,
    learn or quick slot: its caption is the title)."""
    tabs = []
    for n, caption in enumerate(("强化", "镶嵌", "铸魂", "打造")):
        tabs += [frame(10 + n, (8 + n * 56, 84, 52, 32), caption, style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER)]
    sell = element(FRAME, 14, (8, 122, 108, 32), s16(0) + blob(u8(4) + u8(10)) + s16(0) + s16(0) + text(""),
                   caption="出售", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER)
    return panel(6, (0, 0, 240, 162), 0xF0242A3A, [
        label(1, (60, 8, 110, 24), "物品"),
        label(3, (170, 8, 64, 24), " "),
        anim(4, (214, 34, 16, 16)),
        anim(2, (60, 36, 100, 16)),
        anim(43, (8, 8, 44, 44), model=QUALITY_BOX),
        anim(44, (14, 14, 32, 32), style=VISIBLE | TOUCH),
        anim(45, (36, 36, 16, 16)),
    ] + tabs + [sell, frame(42, (124, 122, 108, 32), "使用", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER)],
        style=VISIBLE | TOUCH, flags=BORDER)


def layout_25():
    """The item's detail (PacketHandler.buildItemTooltip, through RequestTask kind 5): 1 the name,
    3 the element, 4 the equipment mark (Engine.emblemSheet), 2 the stars, 43 the quality box
    (Engine.iconA), 44 the icon, 45 the bound mark (Engine.iconB), 5 the lines it adds."""
    return panel(25, (0, 0, 320, 300), CARD, [
        label(1, (60, 8, 150, 24), "物品"),
        label(3, (214, 8, 70, 24), " "),
        anim(4, (292, 36, 20, 20)),
        anim(2, (60, 36, 100, 16)),
        anim(43, (8, 8, 44, 44)),
        anim(44, (14, 14, 32, 32)),
        anim(45, (36, 36, 16, 16)),
        bitmap(5, (8, 60, 304, 190), SCREEN, []),
    ] + close_button((212, 256, 100, 36)), opt=CENTRE, style=VISIBLE | TOUCH)


def layout_96():
    """ItemPanel's split window: 21 the item's name, 22 the count to split off; 23 -1, 24 -10,
    25 +1, 26 +10, 27 split."""
    items = [label(21, (16, 12, 268, 28), "物品"), label(22, (120, 52, 60, 32), "1", style=VISIBLE | 1 << 4)]
    for n, (id, caption) in enumerate(((24, "-10"), (23, "-1"))):
        items += button(id, (16 + n * 52, 48, 48, 40), caption)
    for n, (id, caption) in enumerate(((25, "+1"), (26, "+10"))):
        items += button(id, (184 + n * 52, 48, 48, 40), caption)
    return panel(96, (0, 0, 300, 150), CARD, items + button(27, (16, 100, 120, 40), "拆分")
                 + close_button((164, 100, 120, 40), "取消"), opt=CENTRE, style=VISIBLE | TOUCH)


def layout_95():
    """ItemPanel's drop window: 31 the item's name, 32 its count (placed after the name), 33 drop."""
    return panel(95, (0, 0, 300, 120), CARD, [
        label(0, (16, 10, 268, 24), "丢弃物品"),
        label(31, (16, 40, 200, 28), "物品"),
        label(32, (16, 40, 80, 28), "×1"),
    ] + button(33, (16, 72, 120, 40), "丢弃") + close_button((164, 72, 120, 40), "取消"),
        opt=CENTRE, style=VISIBLE | TOUCH)


def layout_80():
    """ItemDropDialog, the confirm of a precious item's drop: 1 the name, 11 the warning, 34 drop;
    cancel hides it."""
    return panel(80, (0, 0, 420, 170), CARD, [
        label(1, (16, 12, 388, 28), "物品"),
        label(11, (16, 44, 388, 64), "你确认要丢弃吗？"),
    ] + button(34, (16, 118, 180, 40), "确定") + close_button((224, 118, 180, 40), "取消"),
        opt=CENTRE, style=VISIBLE | TOUCH)


def layout_36():
    """ItemSlotPanel, the items just gained (PacketHandler adds a row per item and hides it after
    3 s): 1 a one-column grid; a tap on a row asks for the item's detail."""
    return panel(36, (0, 4, 240, 52), 0xC0101420, [
        bag_grid(1, (4, 4, 232, 44), 1, 44, 232),
    ], opt=option(4, 0), style=VISIBLE | TOUCH)


def layout_26():
    """ItemInfoScreen, an item the server offers to use (ITEM_INFO): 1 its quality box, 2 its
    icon (a tap asks for the detail), 4 its name, 5 and 6 the number of an equipment, 10 use."""
    return panel(26, (0, 0, 300, 140), CARD, [
        anim(1, (16, 16, 44, 44), model=QUALITY_BOX),
        anim(2, (22, 22, 32, 32), style=VISIBLE | TOUCH),
        label(4, (72, 16, 212, 28), "物品"),
        label(5, (72, 48, 60, 24), "编号"),
        frame(6, (136, 48, 148, 24)),
    ] + button(10, (16, 88, 120, 40), "使用") + close_button((164, 88, 120, 40)),
        opt=CENTRE, style=VISIBLE | TOUCH)


def layout_15():
    """SceneLoader mode 1, the item wheel's slot picker: three rows (21-23, one per group of the
    wheel) of three slots; buttons 1-9 pick slot 0-8, 30-38 show what each holds, 20 marks the
    group the wheel shows."""
    items = [frame(20, (8, 44, 284, 4), style=VISIBLE, flags=BORDER)]
    slots = []
    for row in range(3):
        y = 40 + row * 60
        items.append(label(21 + row, (8, y + 12, 64, 28), "第%d组" % (row + 1)))
        for col in range(3):
            n = row * 3 + col
            box = (80 + col * 64, y, 48, 48)
            slots += [anim(n + 1, box, model=WHEEL_CELL, action=3, override=4, style=VISIBLE | TOUCH),
                      anim(30 + n, (box[0] + 8, y + 8, 32, 32))]
    return panel(15, (0, 0, 300, 270), CARD, [label(0, (8, 6, 200, 28), "放入快捷栏")] + items + slots
                 + close_button((188, 226, 100, 36), "取消"), opt=CENTRE, style=VISIBLE | TOUCH)


def layout_92():
    """ItemListPanel, the sprites under one tap: 1 the row that the panel copies per sprite (a tap
    picks it), with 1 the sprite's look and 2 its name."""
    return panel(92, (0, 0, 220, 50), CARD, [
        bitmap(1, (5, 5, 210, 40), SCREEN, [anim(1, (0, 0, 40, 40)), label(2, (44, 8, 160, 24), " ")],
               style=VISIBLE | TOUCH),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_190():
    """InventoryScreen, the item picker that ITEM_PICKER opens (the packet names this layout and the
    grid's path, 1): a first tap shows the tooltip, a second picks the item."""
    return panel(190, (0, 0, 400, 240), CARD, [
        label(0, (12, 8, 200, 28), "选择物品"),
        bag_grid(1, (12, 40, 376, 140), 7, 52, 52),
    ] + close_button((288, 192, 100, 40), "取消"), opt=CENTRE, style=VISIBLE | TOUCH)


def layout_138():
    """WarehouseScreen (GameScene.trigger 138, a warehouse NPC's option): 1 the bag's grid (a first
    tap shows the tooltip 6 with 42 store, a second stores into the tab shown); 2 a ScrollMenu of
    three tabs, each with 10, 20, 30 the grid of its 42 cells (a first tap shows the tooltip with
    48 withdraw, a second withdraws) under 11, 21, 31 the tab's lock (shown while it is locked; a
    tap asks to unlock it), and fixed 100 the loading mark; 60 sorts the tab shown (cmd 93), 50 close.
    A tab shown runs its page's script, which asks for the warehouse again (0x0229): the switch lays
    the page out anew, which shows every lock, and the answer hides those of the tabs unlocked."""
    pages = [panel(n + 1, (0, 0, 0, 0), CARD, [
        bag_grid(10 + n * 10, (4, 4, 308, 264), 7, 44, 44),
        link(11 + n * 10, (4, 4, 308, 264), "点击开启此仓库"),
    ], style=VISIBLE | TOUCH, scripts=events((1, send_empty(0x0229)))) for n in range(3)]
    fixed = tab_names(["仓库一", "仓库二", "仓库三"]) + [anim(100, (190, 306, 150, 26), "读取中...", style=VISIBLE | FIXED)]
    return panel(138, (0, 0, 740, 400), CARD, [
        label(0, (10, 8, 200, 28), "背包"),
        bag_grid(1, (10, 40, 352, 220), 8, 44, 44),
        window(2, (372, 8, 358, 338), SCREEN, [(4, 110)] * 3, pages, fixed, RECHARGE_TABS, style=VISIBLE | TOUCH,
               flags=ICON_STRIP),
        *button(60, (500, 352, 110, 40), "整理"),
        *button(50, (620, 352, 110, 40), "关闭"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


LAYOUTS.update({138: layout_138})
LAYOUTS.update({6: layout_6, 15: layout_15, 25: layout_25, 26: layout_26, 36: layout_36, 80: layout_80, 92: layout_92, 95: layout_95, 96: layout_96, 98: layout_98, 190: layout_190})


# ---------------------------------------------------------------- the mail

MAIL_BUTTON = 30804     # the picture of the popups' buttons (tools/looks.py)
PAPER = 0xFFE8E4D8      # behind a mail's text, which ShopListScreen writes in black


def picture_button(id, box, caption):
    """A FrameSprite button showing a picture (MailScreen loads one for each FrameSprite of its
    popups) with its caption; its tap calls the host's getStatValue."""
    body = s16(MAIL_BUTTON) + blob(b"") + s16(0) + s16(0) + text("")
    return element(FRAME, id, box, body, caption=caption, style=VISIBLE | TOUCH, flags=SHOW_TEXT)


def attachment_slots(first, quality, digits, x, y, **kw):
    """Four attachment cells: quality + i the quality box (Engine.iconSheet's model, action 7
    empty), first + i the item's icon, digits + i its count (a FrameSprite of three frames)."""
    items = []
    for i in range(4):
        cx = x + i * 56
        items += [anim(quality + i, (cx, y, 44, 44), model=QUALITY_BOX, action=7),
                  anim(first + i, (cx + 6, y + 6, 32, 32), **kw),
                  element(FRAME, digits + i, (cx + 14, y + 30, 24, 12), s16(0) + blob(bytes(3)) + s16(0) + s16(0) + text(""))]
    return items


def layout_141():
    """MailScreen (the minimap's 5), a ScrollMenu of two pages: 1 the mails (11 the list: state,
    title, sender, time; a row's tap opens 142), 104 the busy mark, 12 newer and 13 older mails;
    2 a new mail: 21 the recipient, 22 the title, 23 the text, 24-27 the attachments (a tap opens
    the item picker 139, or 144 on a filled one) with 37-40 their quality and 28-31 their counts,
    34 the money and 32 pay it, 33 ask it from the recipient, 36 none; 35 send. Fixed: 50 close."""
    inbox = page(1, "收件箱", [
        roster(11, (10, 10, 600, 250), [40, 240, 150, 170], "状态|标题|发件人|期限"),
        anim(104, (10, 272, 150, 36), "刷新中...", style=VISIBLE | FIXED),
        frame(12, (330, 272, 130, 36), "新邮件", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
        frame(13, (480, 272, 130, 36), "更早的邮件", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
    ])
    compose = page(2, "写信", [
        label(0, (10, 10, 80, 34), "收件人", style=VISIBLE | RIGHT_TEXT),
        nested_field(21, (100, 10, 220, 34), "名字", 141, 2, 21),
        label(0, (10, 52, 80, 34), "标题", style=VISIBLE | RIGHT_TEXT),
        nested_field(22, (100, 52, 320, 34), "标题", 141, 2, 22),
        label(0, (10, 94, 80, 34), "内容", style=VISIBLE | RIGHT_TEXT),
        nested_field(23, (100, 94, 500, 60), "内容", 141, 2, 23),
        label(0, (10, 170, 80, 34), "附件", style=VISIBLE | RIGHT_TEXT),
        *attachment_slots(24, 37, 28, 100, 164, style=VISIBLE | TOUCH),
        label(0, (10, 222, 80, 34), "金钱", style=VISIBLE | RIGHT_TEXT),
        field(34, (100, 222, 120, 34), "0", 141, digits=True, path=(2,)),
        check_cell(32, (230, 222, 90, 34), "付款", 1),
        check_cell(33, (324, 222, 90, 34), "收款", 1),
        check_cell(36, (418, 222, 90, 34), "不附", 1),
        frame(35, (480, 272, 130, 36), "发送", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
    ])
    return window(141, (0, 0, 640, 380), SCREEN, [(4, 80)] * 2, [inbox, compose],
                  tab_names(["收件箱", "写信"], 80) + [frame(50, (550, 0, 80, 30), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER)],
                  GUILD_TABS, opt=CENTRE, style=VISIBLE | TOUCH, flags=ICON_STRIP)


def layout_142():
    """MailScreen's popup on a mail (at the tap): 1 whether it holds an attachment; 51 read, 52
    take the attachment, 53 delete, 54 return it."""
    buttons = [picture_button(id, (10, 34 + n * 40, 140, 34), caption)
               for n, (id, caption) in enumerate(((51, "阅读"), (52, "提取附件"), (53, "删除"), (54, "退信")))]
    return panel(142, (0, 0, 160, 196), CARD, [label(1, (10, 4, 140, 26), "【无附件】")] + buttons,
                 style=VISIBLE | TOUCH, flags=BORDER)


def layout_143():
    """ShopListScreen, a mail read: 61 the sender, 62 the title, 63 when it was sent, 64 the text,
    65-68 the attachments (a tap asks for the item's detail) with 80-83 their quality and 20-23
    their counts, 77 and 69 the money; 70 return, 71 reply, 72 take the attachment, 60 close."""
    return panel(143, (0, 0, 520, 380), CARD, [
        *fields((("发件人", 61), ("标题", 62), ("时间", 63)), 0, 8, 300),
        element(TEXT_FIELD, 64, (16, 112, 488, 110), s32(0) + s32(PAPER) + s32(FIELD_LINE) + u8(0) + s32(0) + text("") + blob(b"")),
        *attachment_slots(65, 80, 20, 16, 232, style=VISIBLE | TOUCH),
        label(77, (260, 240, 70, 30), "金钱：", style=VISIBLE | RIGHT_TEXT),
        label(69, (334, 240, 150, 30), "0"),
        frame(70, (16, 330, 110, 38), "退信", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
        frame(71, (140, 330, 110, 38), "回复", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
        frame(72, (264, 330, 110, 38), "提取附件", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
        frame(60, (394, 330, 110, 38), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_144():
    """MailScreen's popup on a filled attachment slot (at the tap): 111 replace, 110 remove."""
    return panel(144, (0, 0, 160, 88), CARD, [picture_button(111, (10, 6, 140, 34), "更换"),
                                              picture_button(110, (10, 46, 140, 34), "取下")],
                 style=VISIBLE | TOUCH, flags=BORDER)


def layout_139():
    """SendPanel, the item picker of a mail's attachment and of a pet's training (placed at the
    tap): 1 the items (a first tap shows the tooltip 6, whose 42 picks the item, as a second tap
    does), 50 close."""
    return panel(139, (0, 0, 400, 240), CARD, [
        label(0, (12, 8, 200, 28), "选择附件"),
        bag_grid(1, (12, 40, 376, 140), 7, 52, 52),
        frame(50, (288, 192, 100, 40), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
    ], style=VISIBLE | TOUCH)


LAYOUTS.update({139: layout_139, 141: layout_141, 142: layout_142, 143: layout_143, 144: layout_144})


# ---------------------------------------------------------------- the trade

def layout_42():
    """TradeScreen, a trade with another player: the partner's side on the left (2 its name, 3 its
    price, 6 its items, 8 its confirm), the own side on the right (4 the name, 5 the price, 7 the
    items, 18 the confirm), 9 the bag's unbound items (a tap shows the tooltip, whose button 42 puts
    the item in; a tap on the partner's item, then its icon 44, asks for its detail); buttons 10
    the price (the number pad), 11 confirm (FrameSprites), 1 cancel."""
    return panel(42, (0, 0, 640, 400), CARD, [
        label(2, (16, 8, 150, 28), ""),
        label(3, (200, 8, 100, 28), "0"),
        bag_grid(6, (16, 40, 156, 104), 3, 52, 52),
        label(8, (16, 148, 290, 24), ""),
        label(4, (336, 8, 150, 28), ""),
        label(5, (520, 8, 100, 28), "0"),
        bag_grid(7, (336, 40, 156, 104), 3, 52, 52),
        label(18, (336, 148, 290, 24), ""),
        frame(0, (16, 178, 608, 2), style=0),
        bag_grid(9, (16, 188, 416, 156), 8, 52, 52),
        frame(10, (448, 188, 176, 44), "出价", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
        frame(11, (448, 244, 176, 44), "确认", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
    ] + button(1, (448, 300, 176, 44), "取消"), opt=CENTRE, style=VISIBLE | TOUCH)


LAYOUTS.update({42: layout_42})


def layout_43():
    """NumberEntry, the number pad: 15 what is entered, 14 the number (no input box), 16 the range;
    keys 1-9 the digits, 10 zero, 11 delete, 13 clear, 120 confirm, 17 close."""
    keys = []
    for n, (id, caption) in enumerate([(d, str(d)) for d in range(1, 10)] + [(11, "删除"), (10, "0"), (13, "清除")]):
        keys += button(id, (16 + n % 3 * 76, 84 + n // 3 * 48, 68, 40), caption)
    display = element(TEXT_FIELD, 14, (16, 44, 220, 32), s32(FIELD_TEXT) + s32(FIELD_BACK) + s32(FIELD_LINE) + u8(0)
                      + s32(2) + text("") + blob(b""))
    return panel(43, (0, 0, 252, 332), CARD, [
        label(15, (16, 8, 100, 28), ""),
        label(16, (120, 8, 116, 28), "", style=VISIBLE | RIGHT_TEXT),
        display,
    ] + keys + button(120, (16, 280, 106, 40), "确定") + button(17, (130, 280, 106, 40), "取消"),
        opt=CENTRE, style=VISIBLE | TOUCH)


LAYOUTS.update({43: layout_43})


# ---------------------------------------------------------------- NPC dialogs and the server's screens

# layout ids that the stand-in's packets name (stubs/stubs/Npcs.java): the kind-1 bubble, 村长's
# menu (a kind-3 dialog), the bounty board (PageScreen), the bounty popup (PopupPanel) and 铁匠's
# menu (a kind-3 dialog sent inline)
BUBBLE, ELDER_MENU, BOARD, BOUNTY_POPUP, SMITH_MENU = 30650, 30651, 30652, 30653, 30655
RELEASED_HIDDEN = 8             # Panel flag: a hidden panel is released (Panel.hide)
DARK_TEXT = 0xFF202020


def slider(id, box):
    """A ProgressBar that Dialog slides in from the edge (contentY), a dark band."""
    return bar(id, box, TRACK)


def layout_30650():
    """The kind-1 bubble (Dialog.open, isPanelType 1): 10 and 11 the bands that slide in at the
    top and bottom, 2 the bubble (FrameSprite, picture 20330: frame 0 tail left, 1 tail right),
    whose tap closes the dialog, and 3 the box that the packet's entry fills with the line (its
    child 1 carries the script that runs on close), placed from the bubble's origin, so that it
    goes where Dialog places the bubble."""
    return root(BUBBLE, [
        slider(10, (0, 0, 800, 40)),
        slider(11, (0, 440, 800, 40)),
        element(FRAME, 2, (200, 260, 400, 110), s16(0) + blob(u8(0)) + s16(400) + s16(110) + text(""),
                style=VISIBLE | TOUCH),
        panel(3, (20, 20, 360, 70), 0, [], opt=NEXT_TO, flags=NO_BACK),
    ], flags=NO_BACK)


def close_and_send(command):
    """Hide the dialog (released then, flag 8) and send the request group 0 / command."""
    return hide_own_panel() + send_empty(command)


def layout_30651():
    """村长's menu, a kind-3 dialog: 1 the title; the options' tap scripts close the menu and ask
    for what they offer: 悬赏榜 the bounty board (0x0311), 闲聊 a talk (0x0312), 试炼 the trial
    (0x0318), 告辞 leave (0x0313); 仓库 opens the warehouse."""
    options = [("悬赏榜", 0x0311), ("闲聊", 0x0312), ("试炼", 0x0318), ("告辞", 0x0313)]
    children = [label(1, (0, 10, 300, 30), "村长", style=VISIBLE | (1 << 4))]
    for n, (caption, command) in enumerate(options):
        children += script_button(2 + n, (30, 50 + n * 50, 240, 40), caption, close_and_send(command))
    # 仓库 opens the warehouse (GameScene.trigger 138)
    children += script_button(6, (230, 10, 60, 30), "仓库", hide_own_panel() + s16(3) + s16(138))
    return panel(ELDER_MENU, (0, 0, 300, 260), CARD, children, opt=CENTRE, style=VISIBLE | TOUCH,
                 flags=RELEASED_HIDDEN)


def forge_countdown(child, seconds):
    """Opcode 540: a CountdownTimer in the caption of the sibling child for that many seconds,
    which at its end sends group 102 (the smith) / command 0x031B, flag 1."""
    return s16(540) + u8(child) + s32(seconds) + u8(0) + s16(102) + s16(0x031B) + u8(1)


def layout_30655():
    """铁匠's menu, a kind-3 dialog that the stand-in sends inline (the panel's record in the
    packet, this file's bytes): 1 the title, 5 the forge's fire; 生火 lights it (script opcode
    540: its countdown in 5), 闲聊 a talk (0x0312), 告辞 leave (0x0313); 商店 opens the NPC shop."""
    children = [label(1, (0, 10, 300, 30), "铁匠", style=VISIBLE | (1 << 4)),
                label(0, (190, 10, 50, 30), "炉火"), label(5, (240, 10, 50, 30), "00:00")]
    children += script_button(2, (30, 50, 240, 40), "生火", forge_countdown(5, 8))
    # 商店 opens the NPC shop (106) and asks for its first page (request 0x0350, page 1)
    children += script_button(6, (10, 10, 60, 30), "商店", hide_own_panel() + s16(3) + s16(106)
                              + s16(512) + s16(0) + s16(0x0350) + u8(1) + s32(1))
    for n, (caption, command) in enumerate([("闲聊", 0x0312), ("告辞", 0x0313)]):
        children += script_button(3 + n, (30, 100 + n * 50, 240, 40), caption, close_and_send(command))
    return panel(SMITH_MENU, (0, 0, 300, 210), CARD, children, opt=CENTRE, style=VISIBLE | TOUCH,
                 flags=RELEASED_HIDDEN)


def layout_30652():
    """The bounty board (PageScreen): 1 the title, 2 the rows (a GridWidget of two columns, name
    and reward; a tap on a row takes that bounty, a drag to its bottom asks for the next page) and
    3 close."""
    spec = u8(2) + s16(40) + u8(2) + s16(260) + s16(140) + u8(1) + s16(0)
    return panel(BOARD, (0, 0, 440, 340), CARD, [
        label(1, (0, 8, 440, 30), "悬赏榜", style=VISIBLE | (1 << 4)),
        element(GRID, 2, (20, 44, 400, 240), blob(spec), style=VISIBLE | TOUCH),
        *script_button(3, (150, 292, 140, 40), "关闭", hide_own_panel()),
    ], opt=CENTRE, style=VISIBLE | TOUCH, flags=RELEASED_HIDDEN)


def layout_30653():
    """The bounty popup (PopupPanel, closed by its timer): 1 the box that the packet fills."""
    return panel(BOUNTY_POPUP, (250, 60, 300, 50), 0xFF7D6608, [
        bitmap(1, (10, 10, 280, 30), 0xFF7D6608, []),
    ], style=VISIBLE)


def layout_130():
    """The kind-2 bubble (Dialog.openCached): 1 the emote (model 64, its action the packet's
    frame), 10 and 11 bands of no height that Dialog slides."""
    return panel(130, (0, 0, 800, 480), 0, [
        anim(1, (0, 0, 64, 48), model=64),
        slider(10, (0, 0, 800, 0)),
        slider(11, (0, 480, 800, 0)),
    ], flags=NO_BACK)


def result(id, caption, colour):
    """ResultScreen (82 for the role's own result, 83 another's): 1 the seconds left, 10 the text
    (a tap opens the role's sheet), 11 accept, 12 refuse."""
    return panel(id, (0, 0, 420, 200), colour, [
        label(0, (0, 10, 420, 30), caption, style=VISIBLE | (1 << 4)),
        label(1, (370, 10, 40, 30), "30", style=VISIBLE | RIGHT_TEXT),
        link(10, (20, 50, 380, 60), ""),
        *button(11, (40, 140, 150, 44), "领取"),
        *button(12, (230, 140, 150, 44), "放弃"),
    ], opt=CENTRE, style=VISIBLE | TOUCH, flags=RELEASED_HIDDEN)


def stage_timer(id, caption):
    """TimerScreen (7, 158 for a negative limit): 1 the stage, 2 the price, 3 the time left of
    five minutes, 4 pay (a FrameSprite of two frames; the code shows frame 2 when the purse is
    short) and 5 close."""
    x, w = 40, 140
    return panel(id, (0, 0, 420, 220), CARD, [
        label(0, (0, 10, 420, 30), caption, style=VISIBLE | (1 << 4)),
        label(0, (40, 50, 60, 30), "关卡"), label(1, (110, 50, 60, 30), ""),
        label(0, (200, 50, 60, 30), "费用"), label(2, (270, 50, 100, 30), ""),
        label(3, (40, 90, 340, 30), "5分0秒"),
        backing((x, 150, w, 44)),
        element(FRAME, 4, (x, 150, w, 44), s16(0) + blob(bytes([0, 1])) + s16(0) + s16(0) + text(""),
                caption="付费进入", style=VISIBLE | TOUCH, flags=SHOW_TEXT),
        *button(5, (240, 150, w, 44), "关闭"),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


TRIAL_COUNTDOWN = 30654


def layout_30654():
    """CountdownScreen, the trial's countdown (the stand-in names it): 1 the trial's number, 2 the
    time left."""
    return panel(TRIAL_COUNTDOWN, (250, 20, 300, 36), 0xCC000000, [
        label(0, (10, 3, 60, 30), "试炼"), label(1, (70, 3, 40, 30), ""),
        label(2, (120, 3, 170, 30), "0分0秒", style=VISIBLE | RIGHT_TEXT),
    ], style=VISIBLE, flags=RELEASED_HIDDEN)


def layout_38():
    """CountdownPanel, one a countdown (its width fits its text; right-aligned, stacked upward): 2
    the time, then 1 the title; fixed, so that the narrowed panel does not move them to a next
    row."""
    return panel(38, (590, 400, 200, 28), 0xCC000000, [
        label(2, (6, 2, 44, 24), "", style=VISIBLE | FIXED),
        label(1, (50, 2, 110, 24), "", style=VISIBLE | FIXED),
    ], style=VISIBLE, flags=RELEASED_HIDDEN)


LAYOUTS.update({BUBBLE: layout_30650, ELDER_MENU: layout_30651, BOARD: layout_30652, BOUNTY_POPUP: layout_30653,
                130: layout_130, 38: layout_38, 82: lambda: result(82, "悬赏完成", CARD),
                83: lambda: result(83, "对方的悬赏", 0xFF3A2430), 7: lambda: stage_timer(7, "试炼"),
                158: lambda: stage_timer(158, "试炼（续）"), TRIAL_COUNTDOWN: layout_30654, SMITH_MENU: layout_30655})

# ---------------------------------------------------------------- the target

DIGIT_STRIP, DIGIT_W, DIGIT_H = 30129, 8, 12        # tools/looks.py: the digits 0-9 and 10 the blank
MENU_SPRITE = 30605                                 # tools/looks.py: MenuPanel's sprite


def digits(id, box):
    """A FrameSprite of three digits from the digit strip (MapScene.setLevel sets the frames)."""
    body = s16(DIGIT_STRIP) + blob(bytes([10, 10, 10])) + s16(DIGIT_W) + s16(DIGIT_H) + text("")
    return element(FRAME, id, box, body)


def layout_153():
    """MapScene, the target frame (Player.panels[0], made on entering the world and placed by
    the code, top left of the minimap): 1 the portrait, 2 and 3 the hp and mp bars, 4 the level's
    digits, 5 the first unit icon's place, 6 the name, 7 unused, 8 the menu (MenuPanel); a tap
    elsewhere on it acts on the target (its id goes to MapScene.getStatValue). MapScene.draw cuts
    the child chain after 4 and before 5 (the unit icons chain on from 4), so 5 comes first and 4
    last."""
    return panel(153, (0, 0, 240, 64), CARD, [
        anim(5, (58, 50, 12, 12), style=0),
        anim(1, (4, 4, 48, 56)),
        label(6, (58, 4, 120, 18), ""),
        bar(2, (58, 26, 140, 8), HP_COLOUR),
        bar(3, (58, 38, 140, 8), MP_COLOUR),
        anim(7, (0, 0, 0, 0), style=0),
        anim(8, (204, 24, 32, 32), "菜单", model=MENU_SPRITE, style=BUTTON_STYLE),
        digits(4, (182, 6, 24, 12)),
    ], style=VISIBLE | TOUCH)


def layout_154():
    """TargetLock, a unit's status: page 1 holds 1 the portrait (tag: zoom 0, placed in 100),
    2 name, 3 level, 4 hp, 5 attack, 6 defense, 7 speed, 8 attack type, the buttons 10, 11, 12
    (their captions and actions set by the answer), 99 the bottom row, 105 a highlight; 50 closes."""
    rows = []
    for n, (id, caption) in enumerate([(3, "等级"), (4, "生命"), (5, "攻击"), (6, "防御"), (7, "速度"), (8, "类型")]):
        rows += [label(0, (110, 40 + n * 24, 50, 22), caption), label(id, (160, 40 + n * 24, 120, 22), "")]
    return panel(154, (0, 0, 300, 260), CARD, [
        panel(1, (0, 0, 300, 260), CARD, [
            panel(100, (10, 40, 90, 110), FIELD_BACK),
            anim(1, (10, 40, 90, 110), tag=b"\x00"),
            label(2, (0, 6, 300, 30), "", style=VISIBLE | 1 << 4),
            *rows,
            anim(105, (0, 0, 0, 0), style=0),
            panel(99, (0, 200, 300, 60), FIELD_BACK),
            anim(10, (20, 210, 80, 40), "", style=BUTTON_STYLE),
            anim(11, (110, 210, 80, 40), "", style=BUTTON_STYLE),
            anim(12, (200, 210, 80, 40), "", style=BUTTON_STYLE),
        ], style=VISIBLE | TOUCH),
        frame(50, (250, 4, 46, 30), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


def layout_77():
    """MenuPanel, opened from the target frame's menu (8): 1 its sprite (model MENU_SPRITE), then
    the modes, each tap sent as its id - 1 (cmd 62); a tap on the panel itself (77) does nothing."""
    modes = ["盟国", "和平", "国家", "帮派", "家族", "PK", "善恶", "队伍"]
    items = [anim(1, (8, 8, 36, 36), model=MENU_SPRITE)]
    for n, caption in enumerate(modes):
        items += button(n + 2, (52 + n % 4 * 70, 8 + n // 4 * 46, 64, 40), caption)
    return panel(77, (0, 0, 340, 104), CARD, items, opt=CENTRE, style=VISIBLE | TOUCH)


LAYOUTS.update({153: layout_153, 154: layout_154, 77: layout_77})
# the team list and the player list
LAYOUTS.update({112: layout_112, 71: layout_71})


# ---------------------------------------------------------------- the market, the consignment and the auction

AUCTION_ASK, AUCTION_SEARCH = 0x0360, 0x0361     # requests that only layout 146 sends (the stand-in's)


def pad_field(id, box, caption=""):
    """A TextField whose tap goes to the host by its id (the screens open the number pad, 43)."""
    body = s32(FIELD_TEXT) + s32(FIELD_BACK) + s32(FIELD_LINE) + u8(0) + s32(2) + text("") + blob(b"")
    return element(TEXT_FIELD, id, box, body, caption=caption, style=VISIBLE | TOUCH)


def drop_down(id, box, caption):
    """A ButtonCell: its drop-down list is a GridWidget of one column, row 0 selected."""
    spec = u8(1) + s16(30) + u8(1) + s16(box[2]) + u8(1) + s16(0)
    body = s32(CARD) + blob(b"") + blob(spec) + s32(box[2]) + s32(180) + text(caption)
    return element(BUTTON_CELL, id, box, body, caption=caption, style=VISIBLE | TOUCH)


def item_box(first_label, captions):
    """AnimSprites 1 the quality box, 2 the icon (a tap asks for the detail), 3 the count digits
    over the box (the digits of models 30047 and 30023 stand at 2, 32: AnimSprite clips to its box);
    TextBlocks first_label.. the item's lines."""
    return [anim(1, (310, 8, 44, 44)), anim(2, (316, 14, 32, 32), style=VISIBLE | TOUCH), anim(3, (310, 8, 44, 44))] + [
        label(first_label + n, (376, 8 + n * 28, 190, 26), caption) for n, caption in enumerate(captions)]


ORDER_COLUMNS = ("类别|子类|颜色|等级|单价|数量|剩余|求购者", [80, 90, 70, 80, 120, 70, 90, 160])


def wide_roster(id, box, header, widths):
    """roster with widths scaled to the box."""
    total = sum(widths)
    return roster(id, box, [w * box[2] // total for w in widths], header)


def layout_124():
    """MarketWindow (the bag's 18): a ScrollMenu of three pages: 0 sell (10 the bag, 1-3 and 5-8
    the item, 9 the count, 12 sell, 11 the buy orders that take it), 1 search (20 the categories,
    1 and 2 the choice, 3 level and 4 colour, 22 search, 21 the orders found), 2 own buy orders
    (30 the categories, 1 and 2 the choice, 3 and 4 the grades, 5 price, 6 count, 7 the total,
    32 submit, 31 the own orders: a tap on the last column cancels); fixed 50 close."""
    sell = page(1, "出售", [bag_grid(10, (8, 8, 288, 240), 6, 48, 48)] + item_box(5, ("<名称>", "<等级>", "<价格>", "<颜色>")) + [
        label(0, (580, 8, 60, 30), "数量"), pad_field(9, (640, 8, 120, 30), "0"),
        *button(12, (640, 48, 120, 40), "出售"),
        wide_roster(11, (8, 256, 760, 150), *ORDER_COLUMNS)])
    search = page(2, "查询", [
        one_column_grid(20, (8, 8, 200, 400), 34, 200),
        label(1, (220, 8, 110, 30), "类别"), label(2, (334, 8, 110, 30), "子类"),
        drop_down(3, (450, 8, 100, 30), "等级"), drop_down(4, (556, 8, 100, 30), "颜色"),
        *button(22, (670, 4, 96, 38), "查询"),
        wide_roster(21, (220, 50, 548, 356), *ORDER_COLUMNS)])
    orders = page(3, "求购", [
        one_column_grid(30, (8, 8, 200, 400), 34, 200),
        label(1, (220, 8, 110, 30), "类别"), label(2, (334, 8, 110, 30), "子类"),
        drop_down(3, (450, 8, 100, 30), "等级"), drop_down(4, (556, 8, 100, 30), "颜色"),
        label(0, (220, 46, 44, 30), "单价"), pad_field(5, (266, 46, 100, 30)),
        label(0, (374, 46, 44, 30), "数量"), pad_field(6, (420, 46, 80, 30)),
        label(7, (506, 46, 160, 30), "0"),
        *button(32, (670, 44, 96, 38), "求购"),
        wide_roster(31, (220, 86, 548, 320), *ORDER_COLUMNS)])
    fixed = tab_names(["出售", "查询", "求购"]) + [
        frame(50, (690, 0, 86, 28), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER)]
    return window(124, (0, 0, 780, 450), SCREEN, [(4, 110)] * 3, [sell, search, orders], fixed, RECHARGE_TABS,
                  opt=CENTRE, style=VISIBLE | TOUCH, flags=ICON_STRIP)


LISTING_COLUMNS = ("操作|物品|单价|数量|类别|颜色|等级|职业|卖家|剩余", [60, 90, 80, 50, 70, 60, 50, 60, 150, 90])


def layout_134():
    """ConsignmentWindow (the bag's 19): a ScrollMenu of two pages: 0 consign (10 the bag, 1-3 and
    4-7 the item and its fee, 8 price, 9 count, 12 consign, 11 the own listings: column 0 delists,
    1 the item), 1 buy (20 the categories, 1 and 2 the choice, 3-5 the filters, 22 search, 21 the
    listings: column 0 buys, 1 the item); fixed 50 close."""
    consign = page(1, "寄售", [bag_grid(10, (8, 8, 288, 240), 6, 48, 48)] + item_box(4, ("<名称>", "<等级>", "<颜色>", "0")) + [
        label(0, (580, 8, 60, 30), "单价"), pad_field(8, (640, 8, 120, 30), "0"),
        label(0, (580, 46, 60, 30), "数量"), pad_field(9, (640, 46, 120, 30), "0"),
        *button(12, (640, 86, 120, 40), "寄售"),
        wide_roster(11, (8, 256, 760, 150), *LISTING_COLUMNS)])
    buy = page(2, "购买", [
        one_column_grid(20, (8, 8, 180, 400), 34, 180),
        label(1, (196, 8, 90, 30), "类别"), label(2, (290, 8, 90, 30), "子类"),
        drop_down(3, (384, 8, 90, 30), "类型"), drop_down(4, (478, 8, 90, 30), "颜色"), drop_down(5, (572, 8, 90, 30), "等级"),
        *button(22, (670, 4, 96, 38), "查询"),
        wide_roster(21, (196, 50, 572, 356), *LISTING_COLUMNS)])
    fixed = tab_names(["寄售", "购买"]) + [
        frame(50, (690, 0, 86, 28), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER)]
    return window(134, (0, 0, 780, 450), SCREEN, [(4, 110)] * 2, [consign, buy], fixed, RECHARGE_TABS,
                  opt=CENTRE, style=VISIBLE | TOUCH, flags=ICON_STRIP)


def layout_129():
    """PurchaseDialog, a listing bought: 5 the item (a tap asks for it), 6 its level, 7 the price,
    8 the colour, 10 the count left; 9 the count (the number pad), 12 buy."""
    return panel(129, (0, 0, 360, 230), CARD, [
        link(5, (16, 10, 328, 28), "物品"),
        label(0, (16, 44, 60, 26), "等级"), label(6, (80, 44, 100, 26), " "),
        label(0, (180, 44, 60, 26), "颜色"), label(8, (244, 44, 100, 26), " "),
        label(0, (16, 76, 60, 26), "单价"), label(7, (80, 76, 260, 26), " "),
        label(0, (16, 110, 60, 30), "数量"), pad_field(9, (80, 110, 100, 30)),
        label(10, (188, 110, 160, 30), " "),
        *button(12, (16, 170, 150, 44), "购买"),
    ] + close_button((194, 170, 150, 44), "取消"), opt=CENTRE, style=VISIBLE | TOUCH)


def layout_128():
    """SellScreen (the bag tooltip's 14): 1-3 the item (2: a tap asks for it; 3 its count's digits,
    which model 30013 places at 6, 34 of a 48-px cell, over the box's corner), 5-8 its name,
    level, the buy order's price and its colour; 9 the count (the number pad), 12 sell to the
    dearest order, 15 the market."""
    return panel(128, (0, 0, 420, 220), CARD, [
        anim(1, (16, 16, 44, 44)), anim(2, (22, 22, 32, 32), style=VISIBLE | TOUCH), anim(3, (12, 12, 48, 48)),
        label(5, (80, 12, 200, 26), " "), label(6, (80, 40, 200, 26), " "),
        label(0, (80, 68, 60, 26), "收购价"), label(7, (144, 68, 140, 26), " "),
        label(8, (290, 12, 110, 26), " "),
        label(0, (80, 100, 60, 30), "数量"), pad_field(9, (144, 100, 100, 30)),
        *button(12, (16, 160, 120, 44), "出售"),
        *button(15, (150, 160, 120, 44), "市场"),
    ] + close_button((284, 160, 120, 44)), opt=CENTRE, style=VISIBLE | TOUCH)


def layout_146():
    """The auction panel (an NPC's option: DIALOG with layout 146): 1 the lots (name, level,
    price, time left), 2 the page, 3 and 4 the previous and next page (script opcode 512, the
    page at byte 7 of the script); the search (opcode 582): 10 the keyword, 11-13 type, quality
    and category (their tags: -1 any), 14 and 15 the levels, 16 search."""
    def page_button(id, box, caption):
        return script_button(id, box, caption, s16(512) + s16(0) + s16(AUCTION_ASK) + u8(1) + s32(1))
    any_tag = dict(tag=u8(0xFF))
    return panel(146, (0, 0, 600, 380), CARD, [
        label(0, (12, 6, 200, 28), "拍卖行"),
        roster(1, (12, 40, 576, 200), [260, 80, 100, 136], "物品|等级|价格|剩余"),
        *page_button(3, (12, 248, 90, 36), "上一页"),
        text_list(2, (112, 252, 120, 30)),
        *page_button(4, (242, 248, 90, 36), "下一页"),
        field(10, (12, 296, 180, 34), "关键字", 146),
        label(11, (200, 296, 1, 1), "", **any_tag), label(12, (200, 296, 1, 1), "", **any_tag),
        label(13, (200, 296, 1, 1), "", **any_tag),
        label(0, (200, 300, 40, 30), "等级"),
        field(14, (240, 296, 60, 34), "1", 146, digits=True, caption="1"),
        field(15, (308, 296, 60, 34), "120", 146, digits=True, caption="120"),
        *script_button(16, (380, 294, 100, 38), "搜索", s16(582) + s16(AUCTION_SEARCH)),
    ] + close_button((490, 294, 100, 38)), opt=CENTRE, style=VISIBLE | TOUCH)


LAYOUTS.update({124: layout_124, 134: layout_134, 129: layout_129, 128: layout_128, 146: layout_146})


# ---------------------------------------------------------------- the forge and the pets

FORGE_TABS = (31030, 31031)     # the forge screen's tab strips, seven 80 x 30 tabs (tools/looks.py)
FORGE_JOB = 0x0370              # the forge's requests, FORGE_JOB + tab (only this layout sends them: the stand-in's)
FORGE_PAGES = [("强化", "消耗强化石×1、100金：星级+1"), ("镶嵌", "消耗宝石×1、200银：镶嵌一颗宝石"),
               ("铸魂", "消耗500银：魂级+1"), ("打造", "消耗玄铁×2、300银：等级+1"), ("", ""), ("", ""),
               ("重铸", "消耗玄炼精魄×1：重置附加属性")]
PET_GRADE, PET_BUSY = 31012, 31020   # models: a pet's grade frame, a training's busy mark (tools/looks.py)


def send_root_id(command):
    """Opcode 546: send the request group 0 / command, flag 1, with the root's tag (a Long)."""
    return s16(546) + s16(0) + s16(command) + u8(1)


def layout_161():
    """CraftingScreen, the forge: a ScrollMenu of seven pages, tabs 0-3 the tooltip's 10-13, 6 the
    recast (tooltip 14, the bag's 16); on each page of a job its button sends FORGE_JOB + tab with
    the item's id (the root's tag); fixed: 1 the item's name, 50 close."""
    pages = []
    for n, (name, cost) in enumerate(FORGE_PAGES):
        items = [label(0, (16, 20, 500, 30), cost)]
        if name:
            items += script_button(10 + n, (16, 70, 140, 44), name, send_root_id(FORGE_JOB + n))
        pages.append(panel(0, (0, 0, 0, 0), CARD, items, style=VISIBLE | TOUCH))
    fixed = [label(0, (4 + n * 84, 0, 80, 30), name, style=VISIBLE | FIXED | 1 << 4) for n, (name, _) in enumerate(FORGE_PAGES)]
    fixed += [frame(1, (16, 250, 300, 36), "", style=VISIBLE | FIXED, flags=SHOW_TEXT),
              frame(50, (480, 250, 100, 40), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER)]
    return window(161, (0, 0, 600, 300), SCREEN, [(4, 80)] * len(FORGE_PAGES), pages, fixed, FORGE_TABS, opt=CENTRE,
                  style=VISIBLE | TOUCH, flags=ICON_STRIP)


def pet_panel(id, title, extra):
    """PetTrainPanel (type 1 133, 2 163, 3 136, 4 137): 1 the grade frame (action = grade), 2 the pet
    (a tap: the grade's popup 140), 8 the busy mark, 11 the level, 12 the progress, 3 the item's
    quality box and 4 its icon (a tap: the item chooser), 5 / 6 silver / gold, 9 the currency, 7 the
    price; 10 train, 50 close."""
    return panel(id, (0, 0, 560, 340), CARD, [
        label(0, (16, 8, 300, 28), title),
        anim(1, (16, 44, 120, 120), model=PET_GRADE),
        anim(2, (26, 54, 100, 100), style=VISIBLE | TOUCH),
        anim(8, (112, 44, 24, 24), model=PET_BUSY, style=0),
        label(0, (150, 44, 60, 28), "等级"),
        label(11, (210, 44, 80, 28), "1"),
        bar(12, (150, 80, 300, 24), EXP_COLOUR),
        anim(3, (150, 116, 44, 44), model=QUALITY_BOX),
        anim(4, (156, 122, 32, 32), style=VISIBLE | TOUCH),
        check_cell(5, (16, 290, 90, 36), "银锭", 1),
        check_cell(6, (110, 290, 90, 36), "金锭", 1),
        sequence_frame(9, (204, 290, 10, 36), [1]),
        label(7, (220, 294, 100, 28), "0"),
    ] + extra + button(10, (340, 290, 96, 40), "训练") + button(50, (448, 290, 96, 40), "关闭"),
        opt=CENTRE, style=VISIBLE | TOUCH)


def layout_133():
    return pet_panel(133, "宠物幻化", [])


def layout_163():
    """Type 2 adds 20 with a pill, 21 without."""
    return pet_panel(163, "宠物修炼", [check_cell(20, (210, 120, 110, 36), "用经验丹", 2),
                                      check_cell(21, (330, 120, 110, 36), "不用丹药", 2)])


def layout_136():
    """Type 3 adds 30 the spirit an item gives, 31 the chance."""
    return pet_panel(136, "宠物灵炼", [label(30, (210, 120, 100, 28), "+N"), label(31, (320, 120, 100, 28), "N%")])


def layout_137():
    """Type 4 adds 40 the tamed skills (a tap forgets one), 45 / 46 the taming's options, 51-66 the
    stats' rows (label, value; two each)."""
    rows = []
    for n in range(8):
        x, y = 290 + n % 2 * 130, 116 + n // 2 * 34
        rows += [label(51 + n * 2, (x, y, 56, 28), "--"), label(52 + n * 2, (x + 58, y, 70, 28), "--")]
    return pet_panel(137, "宠物驯化", [bag_grid(40, (16, 176, 216, 52), 4, 52, 52),
                                      check_cell(45, (16, 236, 110, 36), "保留属性"), check_cell(46, (130, 236, 110, 36), "绑定")] + rows)


def layout_140():
    """PetTrainPanel's popup (a tap on the pet): 108 holds the grade's name (1), growth (2), odds (5),
    most (6) and cap (7), and the next grade's (3, 4, 8, 9, 10). A touch outside releases it (flag 128)."""
    rows = []
    for n, (caption, now, then) in enumerate((("品阶", 1, 3), ("成长", 2, 4), ("成功率", 5, 8), ("上限", 6, 9), ("封顶", 7, 10))):
        rows += [label(0, (8, 8 + n * 34, 70, 28), caption), label(now, (80, 8 + n * 34, 100, 28), "--"),
                 label(then, (184, 8 + n * 34, 100, 28), "--")]
    return panel(140, (0, 0, 290, 180), CARD, [bitmap(108, (0, 0, 290, 180), CARD, rows)],
                 style=VISIBLE | TOUCH, flags=128)


LAYOUTS.update({133: layout_133, 136: layout_136, 137: layout_137, 140: layout_140, 161: layout_161, 163: layout_163})



# ---------------------------------------------------------------- the shops and the number pads

SHOP_PAGE, SHOP_BUY, SHOP_SELL, SHOP_GOODS = 0x0350, 0x0351, 0x0352, 0x0353   # the stand-in's requests (stubs/Shop)
PAD_KEYS = 30900                # model: key n shows action n - 1, pressed n - 1 + 13 (tools/looks.py)
SHOP_SIGN = 30908               # model: the goods shop's sign
GOLD_FRAMES, TOKEN_FRAMES = 5018, 5010   # the currencies' pictures that LevelPanel names, 24 x 24 frames


def send_int(command, number):
    """Opcode 512: send group 0 / command, flag 1, with [int number] (at byte 7 of the script)."""
    return s16(512) + s16(0) + s16(command) + u8(1) + s32(number)


def script_op(opcode, number):
    """An opcode with a short: 3 open a layout, 35 open or close one, 579/581 send with that command."""
    return s16(opcode) + s16(number)


def digits_field(id, box, digits):
    """A TextField whose tap opens the number pad (layout 45, opcode 525) on itself."""
    body = s32(FIELD_TEXT) + s32(FIELD_BACK) + s32(FIELD_LINE) + u8(0) + s32(2) + text("") + blob(b"")
    return element(TEXT_FIELD, id, box, body, style=VISIBLE | TOUCH, scripts=events((1, s16(525) + s16(0) + u8(digits))))


def plain_field(id, box):
    """A TextField that only shows (its text set by the code)."""
    body = s32(FIELD_TEXT) + s32(FIELD_BACK) + s32(FIELD_LINE) + u8(0) + s32(0) + text("") + blob(b"")
    return element(TEXT_FIELD, id, box, body)


def picture_frame(id, box, picture=0):
    """A FrameSprite showing one 24 x 24 frame of the picture (the code picks the frame)."""
    return element(FRAME, id, box, s16(picture) + blob(u8(0)) + s16(24) + s16(24) + text(""))


def layout_106():
    """The NPC shop (an NPC's option opens it and asks for its first page: script opcode 3 with 106,
    then opcode 512 with the page request and page 1): 1 the goods, 3 columns
    (name, level, price; the stock is the name's count), 2 the page, 3 and 4 the pages before and
    after (their page is written into their scripts); buy opens the form 135 for the selected
    row, bag the bag (35 with 98), sell the sell form 101 for the bag's selected item."""
    return panel(106, (5, 5, 790, 470), CARD, [
        label(0, (10, 6, 300, 30), "杂货商人"),
        table(1, (10, 40, 560, 160), ["商品", "等级", "价格"], (280, 120, 160)),
        *script_button(3, (10, 210, 110, 40), "上一页", send_int(SHOP_PAGE, 1)),
        plain_field(2, (220, 214, 140, 32)),
        *script_button(4, (460, 210, 110, 40), "下一页", send_int(SHOP_PAGE, 1)),
    ] + script_button(0, (680, 40, 100, 44), "购买", script_op(35, 135))
      + script_button(0, (680, 290, 100, 44), "背包", script_op(35, 98))
      + script_button(0, (680, 350, 100, 44), "出售", script_op(35, 101))
      + close_form((680, 410, 100, 44)), style=VISIBLE | TOUCH)


def layout_135():
    """The NPC shop's buy form (opcode 580 fills it on its first layout): 1 the goods' name, 2 its
    text (opcode 512, the goods written in), 10 the amount (the stock first; the number pad), buy
    (opcode 581)."""
    return panel(135, (0, 0, 400, 200), CARD, [
        label(0, (10, 10, 80, 30), "商品"),
        label(1, (100, 10, 180, 30), ""),
        label(0, (10, 60, 80, 34), "数量"),
        digits_field(10, (100, 60, 120, 34), 3),
    ] + script_button(2, (290, 10, 100, 34), "详情", send_int(SHOP_GOODS, 0))
      + script_button(3, (20, 146, 160, 40), "购买", script_op(581, SHOP_BUY))
      + close_form((220, 146, 160, 40)), opt=CENTRE, style=VISIBLE | TOUCH, scripts=events((6, s16(580))))


def sell_form(id):
    """Selling to the NPC (opcode 35 with 101, or 103 for a stack): opcode 575 fills 1 with the bag's
    selected item on the first layout; 10 the amount (the number pad); sell (opcode 579)."""
    return panel(id, (0, 0, 400, 200), CARD, [
        label(0, (10, 10, 80, 30), "出售"),
        label(1, (100, 10, 280, 30), ""),
        label(0, (10, 60, 80, 34), "数量"),
        digits_field(10, (100, 60, 120, 34), 3),
    ] + script_button(3, (20, 146, 160, 40), "出售", script_op(579, SHOP_SELL))
      + close_form((220, 146, 160, 40)), opt=CENTRE, style=VISIBLE | TOUCH, scripts=events((6, s16(575))))


def close_form(box):
    """A button whose tap script takes its own panel off the screen (opcode 42 with 0, 0), so that
    opcode 35 opens it anew."""
    return [backing(box), frame(0, box, "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT, scripts=events((1, s16(42) + s16(0) + u8(0))))]


def pad_keys(x, y, ids):
    """The keys (AnimSprites 1-9, 10 zero, 11 delete, 13 clear, 120 confirm: action id - 1, confirm
    12) in rows of three; their taps reach the pad by their ids."""
    names = {10: "0", 11: "删除", 13: "清零", 120: "确定"}
    return [anim(id, (x + n % 3 * 62, y + n // 3 * 44, 58, 40), names.get(id, str(id)), model=PAD_KEYS,
                 action=12 if id == 120 else id - 1, style=BUTTON_STYLE) for n, id in enumerate(ids)]


def layout_45():
    """NumberInputScreen, the number pad on a TextField (placed under it by the code)."""
    return panel(45, (0, 0, 196, 186), CARD, pad_keys(4, 6, list(range(1, 12)) + [120]), style=VISIBLE | TOUCH)


def purchase_dialog(id):
    """PurchaseScene (11, or 14 for the goods shops of the other tier): 8 the name, 9 the icon, 11
    the quality, 7 the cost, 6 the amount (the number pad), 10 and 13 the currencies, 14 and 15
    pay with the one or the other; 1 buy, 2 +1, 3 -1, 4 +10, 5 -10."""
    return panel(id, (0, 0, 440, 260), CARD, [
        anim(11, (10, 10, 40, 40), model=QUALITY),
        anim(9, (14, 14, 32, 32)),
        label(8, (60, 14, 200, 30), ""),
        label(0, (10, 64, 60, 34), "数量"),
        digits_field(6, (80, 64, 100, 34), 4),
        *button(3, (190, 64, 50, 34), "-1"),
        *button(2, (246, 64, 50, 34), "+1"),
        *button(5, (302, 64, 60, 34), "-10"),
        *button(4, (368, 64, 60, 34), "+10"),
        label(0, (10, 108, 60, 30), "总价"),
        label(7, (80, 108, 120, 30), ""),
        picture_frame(10, (210, 112, 24, 24), GOLD_FRAMES),
        picture_frame(13, (240, 112, 24, 24), TOKEN_FRAMES),
        check_cell(14, (10, 150, 200, 36), "", 1),
        check_cell(15, (220, 150, 200, 36), "", 1),
        *button(1, (20, 206, 180, 40), "购买"),
    ] + close_button((240, 206, 180, 40)), opt=CENTRE, style=VISIBLE | TOUCH)


def layout_107():
    """LevelPanel, the goods shop (GOODS_SHOP names it): 1 the list, whose child 1 is the row
    template that the panel fills from the first good and copies for the others, two a line (1
    the name, 2 the icon, 3 the price, 4 the level, 5 buy, 6 the quality, 7 the currency); 2 the
    shop's sign (the frame the packet names), 3 and 4 the purse, 6 and 7 their currencies (the
    code names the pictures); 8 close (a FrameSprite without a tag)."""
    row = bitmap(1, (4, 4, 292, 84), SCREEN, [
        label(1, (50, 4, 140, 26), ""),
        anim(6, (4, 4, 40, 40), model=QUALITY),
        anim(2, (8, 8, 32, 32)),
        label(3, (80, 44, 80, 26), ""),
        label(4, (196, 4, 80, 26), ""),
        frame(5, (200, 40, 80, 36), "购买", style=VISIBLE | TOUCH, flags=SHOW_TEXT | BORDER),
        picture_frame(7, (50, 46, 24, 24)),
    ], style=VISIBLE | TOUCH)
    return panel(107, (0, 0, 620, 400), CARD, [
        anim(2, (10, 6, 30, 30), model=SHOP_SIGN),
        label(0, (50, 6, 140, 30), "珍宝商人"),
        picture_frame(6, (250, 10, 24, 24)),
        label(3, (280, 6, 100, 30), ""),
        picture_frame(7, (400, 10, 24, 24)),
        label(4, (430, 6, 100, 30), ""),
        bitmap(1, (10, 44, 600, 300), CARD, [row], style=VISIBLE | TOUCH),
        frame(8, (500, 352, 110, 40), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
    ], opt=CENTRE, style=VISIBLE | TOUCH)


LAYOUTS.update({106: layout_106, 135: layout_135, 101: lambda: sell_form(101), 103: lambda: sell_form(103), 45: layout_45,
                11: lambda: purchase_dialog(11), 14: lambda: purchase_dialog(14), 107: layout_107})


def hunt_section(id, y, height, caption, cells, fields=()):
    """A section of the auto-hunting page: a Panel with its caption, its ListCells (id, caption,
    group; four a row) and its TextFields (id), all found by id."""
    items = [label(0, (4, 2, 120, 30), caption)]
    for n, (cell, name, group) in enumerate(cells):
        items.append(check_cell(cell, (124 + n % 4 * 96, 2 + n // 4 * 34, 92, 30), name, group))
    for n, fid in enumerate(fields):
        items.append(field(fid, (316 + n * 96, height - 34, 80, 30), "90", 37, digits=True, path=(10, id)))
    return panel(id, (0, y, 520, height), CARD, items, style=VISIBLE | TOUCH)


def layout_37():
    """AutoHuntController (main menu 6, the skill wheel's 51): the root's tag holds the (flags,
    state) pairs of the target skills (0, 0: a priority-2 skill as SKILLS leaves them); the
    BitmapSprite 10 holds the sections 29 (1 hunt, 2 guard, 3 the first attack skill), 30 (1-4
    the home range), 31 (1-4 and 5-8 the two potion thresholds, 9/10 their percents, 11 buy
    potions), 32 (1-9 the toggles sent with the tick), 33 (the self buffs, added by the code), 34
    (1-4 the member threshold, 5 its percent, 6 no target skill), 35 (1 pet, 2 auto move, 3 no
    rotation); 46 saves and starts, 45 stops."""
    sections = [
        hunt_section(29, 0, 72, "挂机", [(1, "打怪", 0), (2, "守护", 0), (3, "普通攻击", 1)]),
        hunt_section(30, 74, 36, "范围", [(1, "5格", 2), (2, "15格", 2), (3, "25格", 2), (4, "2格", 2)]),
        hunt_section(31, 112, 104, "补血补蓝", [(1, "20%", 3), (2, "50%", 3), (3, "80%", 3), (4, "自定", 3),
                                         (5, "20%", 4), (6, "50%", 4), (7, "80%", 4), (8, "自定", 4), (11, "买药", 0)], (9, 10)),
        hunt_section(32, 218, 104, "辅助", [(n, name, 0) for n, name in enumerate(
            ["守护", "技能", "拾取", "白", "绿", "蓝", "紫", "橙"], 1)] + [(9, "材料", 0)]),
        hunt_section(33, 324, 36, "自身增益", []),
        hunt_section(34, 362, 104, "队友", [(1, "20%", 5), (2, "50%", 5), (3, "80%", 5), (4, "自定", 5), (6, "不用", 6)], (5,)),
        hunt_section(35, 468, 72, "其他", [(1, "宠物", 0), (2, "自动走", 0), (3, "不轮换", 7)]),
    ]
    return panel(37, (0, 0, 560, 420), CARD, [
        label(0, (0, 4, 560, 30), "自动挂机", style=VISIBLE | (1 << 4)),
        bitmap(10, (20, 38, 520, 326), SCREEN, sections, style=VISIBLE | TOUCH),
        *button(46, (60, 372, 180, 40), "保存并开始"),
        *button(45, (320, 372, 180, 40), "停止"),
    ], opt=CENTRE, style=VISIBLE | TOUCH, tag=u8(0) + u8(0))


LAYOUTS.update({37: layout_37})


# ---------------------------------------------------------------- --check: the parser's reading order

class Reader:
    def __init__(self, data):
        self.data, self.at = data, 0

    def u8(self):
        self.at += 1
        return struct.unpack_from(">b", self.data, self.at - 1)[0]

    def s16(self):
        self.at += 2
        return struct.unpack_from(">h", self.data, self.at - 2)[0]

    def s32(self):
        self.at += 4
        return struct.unpack_from(">i", self.data, self.at - 4)[0]

    def bytes(self):
        n = self.s16() & 0xFFFF
        self.at += n
        if self.at > len(self.data):
            raise IndexError("bytes past the end")
        return self.data[self.at - n:self.at]

    def text(self):
        end = self.at
        while self.data[end:end + 2] != b"\0\0":
            end += 2
            if end >= len(self.data):
                raise IndexError("string past the end")
        s = self.data[self.at:end].decode("utf-16-be")
        self.at = end + 2
        return s


def read_element(r, kind, depth, lines):
    scripts = r.bytes()
    opt, _, _, style = r.s16(), r.s16(), r.s16(), r.u8()
    box = (r.s16(), r.s16(), r.s16(), r.s16())
    id, flags, caption, layout_mode = r.s16(), r.s32(), r.text(), r.u8()
    r.bytes()                           # tag
    cursor = 0
    while cursor < len(scripts):        # event blocks, as Element2 reads them
        cursor += 3 + struct.unpack_from(">H", scripts, cursor + 1)[0]
    if cursor != len(scripts):
        raise ValueError("event blocks do not end at the end of the events")
    extra = ""
    if kind in (PANEL, WINDOW):
        extra = "back %08X" % (r.s32() & 0xFFFFFFFF)
        r.s16(), r.s16(), r.s16(), r.s16(), r.u8(), r.u8()
        if kind == WINDOW:
            r.u8()
            count = r.u8()
            r.s16(), r.s16()
            for _ in range(count * 2):
                r.s16()
    elif kind == ANIM:
        r.s32(), r.u8(), r.u8()
        extra = "model %d" % (r.s16() & 0xFFFF)
        r.u8(), r.u8(), r.u8(), r.u8(), r.text()
    elif kind == FRAME:
        r.s16(), r.bytes(), r.s16(), r.s16(), r.text()
    elif kind == TEXT_BLOCK:
        r.s32(), r.bytes()
    elif kind == TEXT_LABEL:
        r.s16(), r.s32(), r.text(), r.bytes()
    elif kind == TEXT_FIELD:
        r.s32(), r.s32(), r.s32()
        extra = "password" if r.u8() == 3 else ""
        r.s32()
        extra += " hint %r" % r.text()
        r.bytes()
    elif kind == PROGRESS:
        r.s16(), r.s32(), r.s32(), r.text(), r.bytes(), r.bytes()
    elif kind == LIST_CELL:
        r.u8(), r.u8(), r.text(), r.bytes()
    elif kind == BUTTON_CELL:
        r.s32(), r.bytes(), r.bytes(), r.s32(), r.s32(), r.text()
    elif kind == GRID:
        r.bytes()
    elif kind == SCROLL_PANEL:
        r.at += 9 * r.u8()
    elif kind == BITMAP:
        extra = "fill %08X" % (r.s32() & 0xFFFFFFFF)
        r.s16(), r.s16(), r.u8(), r.u8()
    else:
        raise ValueError("unknown element type %d" % kind)
    lines.append("%s%s id %d  %r at %s align %d/%d anchor %d/%d style %d%s%s" % (
        "  " * depth, NAMES[kind], id, caption, box, opt & 7, opt >> 3 & 7, opt >> 6 & 3, opt >> 8 & 3,
        style, "  " + extra if extra.strip() else "", "  scripts %s" % scripts.hex() if scripts else ""))
    if kind in (PANEL, WINDOW, BITMAP):
        for _ in range(r.u8() & 0xFF):
            read_element(r, r.u8(), depth + 1, lines)


def check(data):
    """Reads a file as parseSprite does; returns the tree's lines."""
    if data[0] not in (PANEL, WINDOW):
        raise ValueError("the root is no panel or window")
    r = Reader(data)
    r.at = 1
    lines = []
    read_element(r, data[0], 0, lines)
    if r.at != len(data):
        raise ValueError("%d bytes left after the root" % (len(data) - r.at))
    return lines


def main():
    os.makedirs(OUT_DIR, exist_ok=True)
    for id, build in sorted(LAYOUTS.items()):
        data = build()
        path = os.path.join(OUT_DIR, "%d.bin" % id)
        with open(path, "wb") as f:
            f.write(data)
        print("layout %d: %d bytes -> %s" % (id, len(data), os.path.relpath(path)))
        if "--check" in sys.argv:
            print("\n".join(check(data)))


if __name__ == "__main__":
    main()
