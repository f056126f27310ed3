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


def field(id, box, hint, root_id, password=False, digits=False, **kw):
    """A TextField whose tap opens the input box on itself."""
    body = s32(FIELD_TEXT) + s32(FIELD_BACK) + s32(FIELD_LINE) + u8(3 if password else 0)
    body += s32(2 if digits else 0) + text(hint) + blob(b"")
    return element(TEXT_FIELD, id, box, body, style=VISIBLE | TOUCH, scripts=events((1, open_input(root_id, id))), **kw)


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


def layout_46():
    """RegisterScreen: 1 phone, 11-14 account/password/confirm/code, 20 send code, 21 register,
    50 back. The screen clears the fields' background and sets their text colour."""
    rows = []
    for n, (caption, digits) in enumerate((("账号", False), ("密码", False), ("确认密码", False), ("验证码", True))):
        y = 100 + n * 56
        rows += [label(0, (90, y, 120, 44), caption, style=VISIBLE | RIGHT_TEXT),
                 field(11 + n, (220, y, 280, 44), caption, 46, digits=digits)]
    return root(46, [
        label(0, (90, 30, 120, 44), "手机号码", style=VISIBLE | RIGHT_TEXT),
        field(1, (220, 30, 280, 44), "手机号码", 46, digits=True),
        backing((520, 30, 160, 44)),
        frame(20, (520, 30, 160, 44), "获取验证码", style=VISIBLE | TOUCH, flags=SHOW_TEXT),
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
    spec = u8(-56) + s16(-90) + s16(360) + u8(0) + s32(RING) + u8(0)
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
    centre 1 (frame = target state), 50 the mount button, 51 auto-hunt."""
    size = 240
    return panel(18, (0, 0, size, size), 0, wheel(18, size, (size, size), (15, 35, 55, 75), 140, [
        anim(1, (size - 74, size - 74, 64, 64), model=SKILL_CENTRE, style=VISIBLE | TOUCH),
        anim(50, (20, 20, 40, 40), model=MOUNT, style=VISIBLE | TOUCH),
        anim(51, (70, 20, 40, 40), model=AUTO, style=VISIBLE | TOUCH),
    ]), opt=option(RIGHT, BOTTOM), style=VISIBLE | TOUCH, flags=NO_BACK)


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
    ] + counts), opt=option(0, BOTTOM), style=VISIBLE | TOUCH, flags=NO_BACK)


def layout_29():
    """MapView, the minimap, top right: 1 the map picture (MapView draws into its bitmap), 5 the
    mail node (its tap opens the mail)."""
    return panel(29, (0, 0, 180, 140), CARD, [
        frame(1, (5, 5, 170, 100)),
        anim(5, (139, 108, 36, 28), model=MAIL, style=VISIBLE | TOUCH),
    ], opt=option(RIGHT, 0), style=VISIBLE | TOUCH)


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


def layout_116():
    """ChatScene2, the chat window (a ScrollMenu of the channels 0-7): on every page 1 the
    message list, on pages 2-7 2 the input field (its tap opens the input box: host action 2),
    on pages 1-7 5 the mute check box (ChatScene.busy); fixed: 22 send, 50 close."""
    pages = []
    for n, name in enumerate(CHANNELS):
        items = [text_list(1, (6, 6, 588, 200))]
        if n >= 2:
            items.append(text_list(2, (6, 216, 380, 40), style=VISIBLE | TOUCH))
        if n >= 1:
            items.append(check_cell(5, (392, 216, 90, 40), "屏蔽"))
        pages.append(panel(0, (0, 0, 0, 0), CARD, items, caption=name, style=VISIBLE | TOUCH))
    fixed = [frame(22, (490, 292, 50, 40), "发送", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER),
             frame(50, (544, 292, 50, 40), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT | BORDER)]
    return window(116, (0, 0, 600, 340), SCREEN, [(4, 60)] * 8, pages, fixed, CHAT_TABS, opt=CENTRE,
                  style=VISIBLE | TOUCH, flags=ICON_STRIP)


def layout_119():
    """ChatScene, the floating chat lines (shown when a message arrives; it opens the chat
    window's build too): 1 the message list."""
    return panel(119, (0, 0, 320, 110), 0xA0101420, [
        text_list(1, (4, 4, 312, 102)),
    ], opt=option(4, BOTTOM), style=VISIBLE | TOUCH)


# ---------------------------------------------------------------- the main menu

MENU_BUTTON = 30125             # model: action 0 selected, 1 normal (tools/looks.py)


def toggle_menu():
    """Opcode 524 with 0: toggle the main menu (ScriptExecutor.toggleMenu, MainMenuPanel.update)."""
    return s16(524) + u8(0)


def hide_own_panel():
    """Opcode 1 with panel id 0: hide the root panel that holds the element."""
    return s16(1) + s16(0)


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
    ], style=VISIBLE | TOUCH, flags=NO_BACK)


def layout_91():
    """MainMenuPanel (GameScene.controller): its buttons call getStatValue with their ids; here 8
    the system settings (fixed: the outline marks it while its page is open) and 111 close (the
    toggle; not fixed, as the outline would stay on it while the menu is hidden) and 2 the bag
    (ItemPanel, layout 98). The screens of 1 and 3-7 and the meaning of 9 are not shipped. The tag's short is a width that MainMenuPanel keeps
    free beside the panel when it centres it (0)."""
    return panel(91, (0, 10, 220, 118), CARD, [
        *menu_button(8, (10, 10, 96, 44), "设置"),
        *menu_button(111, (114, 10, 96, 44), "关闭", style=VISIBLE | TOUCH),
        *menu_button(2, (10, 64, 96, 44), "背包"),
    ], style=VISIBLE | TOUCH, tag=s16(0))


def setting_row(y, caption, cells, group):
    """A caption and its radio set of ListCells (id, caption) in group."""
    items = [label(0, (10, y, 150, 34), caption)]
    for n, (id, name) in enumerate(cells):
        items.append(check_cell(id, (170 + n * 100, y, 96, 34), name, group))
    return items


def layout_123():
    """SystemSettingsPage: in the BitmapSprite 10 the radio pairs 1/2 music, 3/4 sound effects,
    5/6 screen kept on, 7-9 drag sensitivity, 15/16 story dialogs, 17/18 quality, and the
    TextBlock 20 (the line's name); close hides the page as its own settings do."""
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
    return panel(123, (0, 0, 520, 360), CARD, [
        label(0, (0, 6, 520, 30), "系统设置", style=VISIBLE | (1 << 4)),
        bitmap(10, (10, 40, 500, 272), SCREEN, rows, style=VISIBLE | TOUCH),
        backing((410, 316, 100, 36)),
        frame(0, (410, 316, 100, 36), "关闭", style=BUTTON_STYLE, flags=SHOW_TEXT,
              scripts=events((1, hide_own_panel()))),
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
    portrait (model 30127: its level and kind, or a number) and 4 the mark (model 30128)."""
    return panel(88, (10, 70, 160, 40), 0, [
        anim(3, (0, 0, 36, 36), model=TEAM_FACE),
        bar(1, (40, 6, 110, 8), HP_COLOUR),
        bar(2, (40, 20, 110, 8), MP_COLOUR),
        anim(4, (152, 0, 8, 8), model=TEAM_MARK),
    ], flags=NO_BACK)



# ---------------------------------------------------------------- the bag

QUALITY_BOX, WHEEL_BAG = 30026, 30146   # the tooltip's quality sheet (Engine.iconSheet), the item wheel's bag button


def grid(id, box, columns, rows_high, cell, selectable=1, **kw):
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
    14 sort (cmd 31), 15 drop, 10 close."""
    money = []
    for n, caption in enumerate(("金", "银", "元宝")):
        money += [label(0, (128 + n * 140, 316, 40, 30), caption), label(2 + n, (168 + n * 140, 316, 90, 30), "0")]
    buttons = []
    for n, (id, caption) in enumerate(((12, "使用"), (13, "拆分"), (14, "整理"), (15, "丢弃"), (10, "关闭"))):
        buttons += button(id, (16, 40 + n * 56, 96, 44), caption)
    return panel(98, (0, 0, 560, 360), CARD, [
        label(0, (16, 8, 200, 28), "背包"),
        grid(1, (128, 40, 416, 260), 8, 52, 52),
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
        grid(1, (4, 4, 232, 44), 1, 44, 232),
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
        grid(1, (12, 40, 376, 140), 7, 52, 52),
    ] + close_button((288, 192, 100, 40), "取消"), opt=CENTRE, style=VISIBLE | TOUCH)


LAYOUTS = {1: layout_1, 2: layout_2, 4: layout_4, 5: layout_5, 8: layout_8, 9: layout_9, 10: layout_10, 17: layout_17, 18: layout_18, 29: layout_29,
           46: layout_46, 86: layout_86, 88: layout_88, 90: layout_90, 91: layout_91, 116: layout_116, 119: layout_119, 123: layout_123}
LAYOUTS.update({6: layout_6, 15: layout_15, 25: layout_25, 26: layout_26, 36: layout_36, 80: layout_80, 92: layout_92, 95: layout_95, 96: layout_96, 98: layout_98, 190: layout_190})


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
