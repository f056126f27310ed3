package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The root scene. Its statics are the program's registry (the world, the local player, the two
 * connections, the script interpreter, the three timer threads, the script variables and two
 * shared bitmaps). The instance is the panel manager: it builds panels from layout bytes, keeps
 * the list of shown root panels (bottom to top), draws them in that order, routes a new touch to
 * the topmost panel under it, hands taps that no panel takes to the map, opens built-in screens by
 * id and runs scripts. It is the cursor thread's focus element whenever no panel has the focus.
 */
public final class GameScene extends Element {
    /** the world view: the map and its sprites */
    static Engine game;
    /** the local player */
    static Player mapRenderer;
    /** the game-server connection */
    static GameConnection packetSender;
    /** the login-server connection */
    public static ServerConnection messageRelay;
    /** the UI script interpreter (element event blocks) */
    static ScriptExecutor netHandler;
    /** timer threads; their handlers get event -7 (effects, auto-scroll), -8 (delayed panel scripts), -9 (map ticks) */
    static TaskScheduler ticker1;
    static TaskScheduler ticker2;
    static TaskScheduler ticker3;
    /** the two banks of script variables (opcode 9), indexed by a signed byte */
    static int[] bucketCounts = new int[128];
    static int[] bucketIds = new int[128];
    /** drawn by ButtonCell at its right edge (the drop-down arrow) */
    static Bitmap dragBitmap;
    /** ListCell's box: four frames side by side */
    static Bitmap selectBitmap;

    /** the main menu */
    MainMenuPanel controller;
    /** the shop's purchase dialog, filled by LevelPanel */
    PurchaseScene tradeDialog;
    /** query code for getLength: the answer is the number of panels on the list */
    final int spriteListB = Integer.MIN_VALUE;
    /** shown root panels, bottom to top */
    Panel[] panels;
    int panelCount;
    Paint paint;

    /**
     * The main menu keeps GameScene.mapRenderer, so the player is set before the scene is made.
     */
    public GameScene() {
        this.panels = new Panel[16];
        this.panelCount = 0;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.controller = new MainMenuPanel(this);
        this.tradeDialog = new PurchaseScene();
        this.tradeDialog.game = this;
    }

    // ------------------------------------------------------------------ the panel list

    /**
     * Puts the panel on top of the list; with focus it also takes the touches, from before it is
     * on the list (a tap on it as soon as it shows goes to it, not to the panel before it).
     */
    public final void activateSprite(Panel panel, boolean focus) {
        if (focus) {
            GameScene.activateSpriteNoQueue(panel);
        }
        this.moveSpriteToList(panel);
    }

    public final void show(Panel panel, boolean focus) {
        this.activateSprite(panel, focus);
    }

    public final void showPanel(Panel panel, boolean focus) {
        this.activateSprite(panel, focus);
    }

    public final void showScene(Panel panel, boolean focus) {
        this.activateSprite(panel, focus);
    }

    /**
     * Gives the panel the touches and redraws it, without touching the list.
     */
    static void activateSpriteNoQueue(Panel panel) {
        Engine.cursor.engine = panel;
        panel.onScrollChanged();
    }

    /**
     * A panel that had the touches goes (released or hidden): the topmost shown panel that takes
     * touches, the one under it, gets them as it would when it opened; with none, the scene.
     */
    final void refocus() {
        Panel[] list = this.listed();
        for (int i = list.length - 1; i >= 0; i--) {
            if (list[i].visible && list[i].touchable) {
                activateSpriteNoQueue(list[i]);
                return;
            }
        }
        Engine.cursor.engine = this;
    }

    /**
     * Moves the panel to the top of the list, adding it when it is not there.
     */
    public final void moveSpriteToList(Panel panel) {
        // a screen that another thread has just released (its answer closed it) lists nothing
        if (panel == null) {
            return;
        }
        synchronized (this) {
            this.unlist(panel);
            if (this.panelCount == this.panels.length) {
                Panel[] grown = new Panel[this.panelCount * 2];
                System.arraycopy(this.panels, 0, grown, 0, this.panelCount);
                this.panels = grown;
            }
            this.panels[this.panelCount++] = panel;
        }
        panel.onScrollChanged();
    }

    /**
     * Takes the panel off the list. The panel itself is kept; the touches come back to the scene
     * if it had them.
     */
    public final void removeSprite(Panel panel) {
        synchronized (this) {
            this.unlist(panel);
        }
        if (Engine.cursor.engine == panel) {
            Engine.cursor.engine = this;
        }
        panel.onScrollChanged();
    }

    /**
     * Back to the account login after a logout: the shown panels go and the login form comes.
     */
    public static void backToLogin() {
        GameScene scene = Engine.sceneLoader;
        // the main menu goes with the world: the next world's menu button loads it again
        if (scene.controller.rootNode != null) {
            scene.controller.rootNode.release();
        }
        while (true) {
            Panel top;
            synchronized (scene) {
                if (scene.panelCount == 0) {
                    break;
                }
                top = scene.panels[scene.panelCount - 1];
            }
            scene.removeSprite(top);
        }
        AppState.open();
    }

    private void unlist(Panel panel) {
        for (int i = 0; i < this.panelCount; i++) {
            if (this.panels[i] == panel) {
                System.arraycopy(this.panels, i + 1, this.panels, i, this.panelCount - i - 1);
                this.panels[--this.panelCount] = null;
                return;
            }
        }
    }

    /**
     * The panels on the list, bottom to top, without those released since they were shown.
     */
    private Panel[] listed() {
        synchronized (this) {
            int kept = 0;
            for (int i = 0; i < this.panelCount; i++) {
                if (this.panels[i].releaseFlag != 1) {
                    this.panels[kept++] = this.panels[i];
                }
            }
            for (int i = kept; i < this.panelCount; i++) {
                this.panels[i] = null;
            }
            this.panelCount = kept;
            Panel[] copy = new Panel[kept];
            System.arraycopy(this.panels, 0, copy, 0, kept);
            return copy;
        }
    }

    /**
     * The topmost listed panel whose id (listenerArg, the layout id for screens) is the given one.
     */
    public final Panel find(short id) {
        Panel[] list = this.listed();
        for (int i = list.length - 1; i >= 0; i--) {
            if (list[i].listenerArg == id) {
                return list[i];
            }
        }
        return null;
    }

    /**
     * As find, but the panel's tag must also be an object of the named class (its simple name).
     */
    public final Panel findSpriteByIdAndType(short id, String type) {
        Panel[] list = this.listed();
        for (int i = list.length - 1; i >= 0; i--) {
            if (list[i].listenerArg == id && list[i].tag != null && list[i].tag.getClass().getSimpleName().equals(type)) {
                return list[i];
            }
        }
        return null;
    }

    /**
     * The root panel that holds the element.
     */
    static Panel findPanel(Element2 element) {
        while (element.parent != null) {
            element = element.parent;
        }
        return (Panel) element;
    }

    /**
     * True when the panel with the first id is listed and has a direct child with the second.
     */
    public final boolean hasChild(short panelId, short childId) {
        Panel panel = this.find(panelId);
        return panel != null && panel.findItemById(childId) != null;
    }

    public final void draw(Canvas canvas) {
        this.draw(canvas, this.paint, 0);
    }

    /**
     * Draws the listed panels bottom to top; each skips itself while hidden or not yet laid out.
     */
    @Override
    public final boolean draw(Canvas canvas, Paint paint, int mode) {
        Panel[] list = this.listed();
        for (int i = 0; i < list.length; i++) {
            list[i].draw(canvas, paint, mode);
        }
        return true;
    }

    // ------------------------------------------------------------------ input

    /**
     * A new touch that the focused panel did not take: the topmost listed panel under the point
     * takes it (a press, and the focus). When none does, the focus stays with the scene, and the
     * tap later reaches the map through handleTouchAt.
     */
    @Override
    public final byte checkHit(int x, int y, byte type) {
        Panel[] list = this.listed();
        for (int i = list.length - 1; i >= 0; i--) {
            byte hit = list[i].checkHit(x, y, (byte) 3);
            if (hit != -1) {
                Engine.cursor.engine = list[i];
                return hit;
            }
        }
        Engine.cursor.engine = this;
        return -1;
    }

    /**
     * The scene handles no key itself, so taps and long presses come back as not handled and go
     * to handleTouchAt; back and menu go on to a panel. The spriteListB query answers the number
     * of listed panels.
     */
    @Override
    public final int getLength(int key) {
        if (key == this.spriteListB) {
            return this.listed().length;
        }
        // back and menu: the topmost shown panel that takes touches gets the focus and the key
        if (key == Engine.keyCodeA || key == Engine.keyCodeB) {
            Panel[] list = this.listed();
            for (int i = list.length - 1; i >= 0; i--) {
                if (list[i].visible && list[i].touchable) {
                    activateSpriteNoQueue(list[i]);
                    return list[i].getLength(key);
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * A tap (126) or long press (Integer.MAX_VALUE) that no panel took goes to the map: the map
     * sprite whose hit box holds the cursor is pressed (checkHit type 3 runs its update(), which
     * selects or talks to it) and then made ready for the next tap; when several hold it, the
     * sprite list (ItemListPanel, layout 92) lets the player pick one. A tap that hits no sprite
     * walks the player to the tapped tile.
     */
    public final void handleTouchAt(int key) {
        Engine world = GameScene.game;
        if (world == null) {
            return;
        }
        int x = Engine.cursor.cursorX + world.cameraX;
        int y = Engine.cursor.cursorY + world.cameraY;
        BaseSprite[] hit = new BaseSprite[8];
        int count = 0;
        synchronized (world.gridLock) {
            BaseSprite[][] grid = world.spriteGrid;
            for (int col = 0; col < grid.length; col++) {
                for (int row = 0; row < grid[col].length; row++) {
                    for (BaseSprite sprite = grid[col][row]; sprite != null && count < hit.length; sprite = (BaseSprite) sprite.prev) {
                        if (GameScene.holds(sprite, x, y)) {
                            hit[count++] = sprite;
                        }
                    }
                }
            }
        }
        if (count > 1) {
            ItemListPanel.show(hit, (short) count);
            return;
        }
        if (count == 1 && hit[0].checkHit(x, y, (byte) 3) == 1) {
            hit[0].phase = 0;
            return;
        }
        // No sprite there: a skill on the cursor that is cast on a tile (kind 4) goes to the tapped
        // tile, as a type 10 MapEffect, as the map's sprites hand on their own tile.
        ActorState skill = Engine.cursor.target;
        if (skill != null && skill.kind == 4) {
            Record tile = new Record();
            tile.x = (short) (x / Player.tileWidth);
            tile.y = (short) (y / Player.tileHeight);
            MapEffect effect = new MapEffect(null, tile);
            effect.type = 10;
            GameScene.mapRenderer.castSkill(skill, effect);
        } else if (key == 126 && world.mode == 1) {
            GameScene.mapRenderer.walkTo((short) (x / Player.tileWidth), (short) (y / Player.tileHeight), (byte) 0, null, null);
        }
    }

    /** Whether the sprite's hit box holds the map point: checkHit's test (type 3), without the press. */
    private static boolean holds(BaseSprite sprite, int x, int y) {
        if (sprite.hitBoxes == null || sprite.type == 1 && sprite.stateFlag == 1) {
            return false;
        }
        Anchor2 box = sprite.hitBoxes[0][sprite.rowIndex];
        return sprite.startY + box.left <= x && sprite.startY + box.left + box.width >= x
                && sprite.startX + box.top <= y && sprite.startX + box.top + box.height >= y;
    }

    /**
     * A press on the scene itself (a map sprite that is blocked by an open panel passes its
     * press here): the topmost visible panel gets the focus back.
     */
    @Override
    protected final byte update() {
        Panel[] list = this.listed();
        for (int i = list.length - 1; i >= 0; i--) {
            if (list[i].visible) {
                GameScene.activateSpriteNoQueue(list[i]);
                return 1;
            }
        }
        return 0;
    }

    /**
     * The scene keeps no pressed state of its own (a panel's reset would also run its release
     * script or hide it), so a focus change away from the scene has nothing to undo.
     */
    @Override
    protected final void reset() {
    }

    /**
     * -5 relays out every listed panel (after a screen size change); -10, a drag that starts on
     * the map, brings up the player's drag pad where the drag began (the pad then takes
     * the drag's moves and end); other codes are not the scene's.
     */
    @Override
    protected final void onEvent(int dx, int dy, int event, int arg, Object data) {
        if (event == -10 && GameScene.game.mode == 1 && GameScene.mapRenderer.pad != null) {
            GameScene.mapRenderer.pad.moveTo(Engine.cursor.anchorX, Engine.cursor.anchorY);
        }
        if (event == -5) {
            Panel[] list = this.listed();
            for (int i = 0; i < list.length; i++) {
                list[i].onEvent(0, 0, -5, 0, null);
            }
        }
    }

    /**
     * Releases every listed panel and empties the list.
     */
    @Override
    public final void release() {
        Panel[] list = this.listed();
        synchronized (this) {
            for (int i = 0; i < this.panelCount; i++) {
                this.panels[i] = null;
            }
            this.panelCount = 0;
        }
        for (int i = 0; i < list.length; i++) {
            list[i].release();
        }
        Engine.cursor.engine = this;
    }

    // ------------------------------------------------------------------ screens and scripts

    /**
     * Opens a built-in screen by id: 97 the task toolbar and 98 the bag (both the main menu's), 138
     * the warehouse, any other id the layout file of that id, shown on top with the focus.
     * Nothing happens when the layout is not there.
     */
    public final void trigger(int id) {
        switch (id) {
            case 97:
                this.controller.toolbar.update();
                return;
            case 98:
                this.controller.navMenu.update();
                return;
            case 138:
                // the warehouse (a warehouse NPC's option); its unlock requests go in group 138
                WarehouseScreen store = WarehouseScreen.instance != null ? WarehouseScreen.instance : new WarehouseScreen();
                store.targetId = 138;
                store.update();
                return;
            default:
                byte[] layout = Engine.loadData(id, (byte) 9, new ActorNode());
                if (layout == null) {
                    return;
                }
                Panel panel = this.parseSprite(layout, 0, null);
                if (panel == null) {
                    return;
                }
                panel.listenerArg = (short) id;
                panel.onEvent(0, 0, -5, 0, null);
                this.activateSprite(panel, true);
        }
    }

    /**
     * Runs a script block on the node. The block starts at offset; its length is the short just
     * before it (script opcode 4: [short length][block]).
     */
    public final void interpret(byte[] script, int offset, Element2 node) {
        int length = GameConnection.readShort(script, offset - 2);
        GameScene.netHandler.executeRange(node, script, offset, length, 0, (short) 0);
    }

    /**
     * A layout that an element asked for (reply -31) arrives: it is built as a root panel that
     * reports to the element's host, tagged with the element, and shown on top with the focus.
     */
    public final void handleDialogWithParent(byte[] layout, int slot, Element2 owner) {
        Panel panel = this.parseSprite(layout, 0, owner.host);
        if (panel == null) {
            return;
        }
        panel.tag = owner;
        panel.onEvent(0, 0, -5, 0, null);
        this.activateSprite(panel, true);
    }

    /**
     * An item's detail (RequestTask kind 5: PacketDispatcher.ITEM_DETAIL, or the copy of that
     * frame that the item keeps, Item.rawData): the layout (25) is built, and
     * PacketHandler.buildItemTooltip fills it from the data at offset and shows it with the focus.
     */
    public final void handleSceneAction(byte[] layout, byte[] data, int offset) {
        Panel panel = this.parseSprite(layout, 0, null);
        if (panel != null) {
            GameScene.mapRenderer.player.buildItemTooltip(panel, data, offset);
        }
    }

    public final void handleChoiceAction(byte[] layout, byte[] data, int offset) {
        throw new UnsupportedOperationException("RequestTask kind 1: no code creates a RequestTask of this kind (only kind 5, ForgePanel and ItemInfoScreen), so nothing shows the data it brings");
    }

    public final void handleAttackAction(byte[] layout, byte[] data, int offset) {
        throw new UnsupportedOperationException("RequestTask kind 2: no code creates a RequestTask of this kind (only kind 5, ForgePanel and ItemInfoScreen), so nothing shows the data it brings");
    }

    public final void handleUseItemAction(byte[] layout, byte[] data, int offset) {
        throw new UnsupportedOperationException("RequestTask kind 3: no code creates a RequestTask of this kind (only kind 5, ForgePanel and ItemInfoScreen), so nothing shows the data it brings");
    }

    public final void handlePanelUpdate(byte[] layout, byte[] data, int offset) {
        throw new UnsupportedOperationException("RequestTask kind 4: no code creates a RequestTask of this kind (only kind 5, ForgePanel and ItemInfoScreen), so nothing shows the data it brings");
    }

    public final void handleEquipAction(byte[] layout, byte[] data, int offset) {
        throw new UnsupportedOperationException("RequestTask kind 7: no code creates a RequestTask of this kind (only kind 5, ForgePanel and ItemInfoScreen), so nothing shows the data it brings");
    }

    public final void handleDialogOptions(byte[] layout, byte[] data, int offset, byte[][] scripts, String[] options) {
        throw new UnsupportedOperationException("RequestTask kind 8: no code creates a RequestTask of this kind (only kind 5, ForgePanel and ItemInfoScreen), so nothing shows the data it brings");
    }

    // ------------------------------------------------------------------ the layout parser

    /*
     * LAYOUT FORMAT (layout files, file type 9; also inline in server packets). Big-endian.
     *
     * A layout file is [byte type][element record]; the root is a Panel (type 2) or a window
     * (type 7, a ScrollMenu). parseSprite(data, off, callback) reads a file at off;
     * parsePanel/parseWindow(data, off, parent, callback) read a record without its type byte and
     * return the element with the offset after it (ElementSlot.element/.index);
     * parseControls(data, off, container, callback) reads a children block into an existing
     * container and returns the offset after it, or -1 on an error.
     *
     * Value kinds: byte, short (2), int (4); bytes = [short n][n bytes] (n = 0: none);
     * string = UTF-16BE characters ended by 00 00 (an empty string is just 00 00).
     *
     * Element record = header, then the type's body, then (containers only: types 2, 7, 14)
     * a children block = [byte n], n × ([byte type][element record]). Children join their
     * container's lists (ScrollContainer.addItem) in file order and are found by their id
     * (findItemById / getChild).
     *
     * Header (every type; these are Element2's constructor values):
     *   bytes  events      event blocks, read by Element2: a run of [byte kind][short len][len
     *                      bytes of script]; kind 1 dataA, 2 dataB, 3 dataC, 4 soundOn (press),
     *                      5 soundOff (release), 6 soundClick (first layout), 7 soundHover (close),
     *                      8 soundFocus, 9 soundScroll (long press), 10 soundExtra. Scripts are
     *                      ScriptExecutor bytecode.
     *   short  option      bits 0-2 alignX, 3-5 alignY, 6-7 anchorX, 8-9 anchorY. align: 0 base
     *                      position, 1 left/top, 2 after the previous, 3 half, 4 centre, 5
     *                      right/bottom; anchor: 0 fixed size, 1 scaled, 2 fill, 3 fill minus size
     *   short  marginLeft  hit-box margin, x
     *   short  marginTop   hit-box margin, y
     *   byte   style       bit 0 visible, bit 1 touchable (a root panel needs it to get touches),
     *                      bit 2 fixed (mode 0: not scrolled, not in the container's scrolled list),
     *                      bits 4-5 paddingX, 6-7 paddingY
     *   short  x, y, width, height   base box
     *   short  id          listenerArg: the child id and the id the host callback gets
     *   int    flags       16384 centred (mode 0); for panels 1 no background, 2 icon strip, 4
     *                      border and inset, 8 released when hidden, 16 disabled, 32 modal, 128
     *                      hidden on release, 256 bottom padding, 512 scrollable, 1024 popup
     *   string caption
     *   byte   layoutMode  Panel, window and BitmapSprite: >0 runs the effect timer (see
     *                      effectLevel); TextBlock anchor; TextLabel layout; ProgressBar paramB;
     *                      ListCell animType; TextField layoutMode; the others ignore it
     *   bytes  tag         the element's tag (Element2.tag, a byte[]; none: null), data the
     *                      screens read from it, e.g. LoginScene the server rows' line step
     *                      (short) and CharSelectScene the figure's zoom (byte)
     *
     * Bodies, by type byte (runtime type in brackets):
     *   2 Panel (-100)      int backColor (ARGB), short imageId (background image, 0 none),
     *                       short gridId (frame model, 0 none), short iconSize (-1 default),
     *                       short bottomPad (flag 256; -1 default), byte effectLevel (timer
     *                       period = 50 ms × level), byte maxLoops (auto-scroll loops, 0 endless);
     *                       children
     *   7 ScrollMenu (-101) the Panel body, then byte layoutType (tab strip: 2/3 vertical),
     *                       byte itemCount, short normalTabId, short focusTabId (tab images, 0 =
     *                       text tabs from the pages' captions), itemCount × (short gap, short
     *                       length) of the tabs; children = exactly itemCount Panels, the pages
     *                       (not fixed: style bit 2 clear)
     *   3 AnimSprite (-62)  int textColor, byte drawMode, byte animFlag, short modelId (sprite
     *                       model, type 10), byte baseFrame, byte overrideFrame, byte startFrame
     *                       (-1 autoplay), byte variant, string text
     *   4 FrameSprite (-53) short textureId, bytes frameSequence, short frameWidth,
     *                       short frameHeight, string label
     *   5 TextBlock (-51)   int color, bytes params (needed when layoutMode > 0: byte
     *                       effectLevel, then with layoutMode 2 the 3-byte RGB colours it cycles)
     *   6 TextLabel (-57)   short recordId, int backColor, string resourceKey, bytes eventDefA
     *                       (as TextBlock's params)
     *   8 TextField (-58)   int textColor, int backgroundColor, int strokeColor (0 none),
     *                       byte displayMode (3 password), int inputType, string hint (empty:
     *                       none), bytes content (rich-text runs as TextField reads them; none:
     *                       the caption is the text)
     *   9 ProgressBar (-56/-64/-66, the first spec byte)  short imageId, int color,
     *                       int pressedColor, string key, bytes timing, bytes spec (required:
     *                       [type][...] as ProgressBar's constructor reads it)
     *  10 ListCell (-61)    byte flipped (0/1), byte group, string popupTag, bytes animParams
     *                       (required: byte effectLevel (with layoutMode > 0), then optionally a
     *                       3-byte RGB text colour)
     *  11 ButtonCell (-60)  int popupColor, bytes colors (17 bytes or none), bytes gridSpec (as
     *                       for GridWidget: the drop-down list), int popupWidth, int popupHeight,
     *                       string label
     *  12 GridWidget (-59)  bytes gridSpec: byte columnCount, short rowHeight (<= 0 default),
     *                       byte columns, columns × short width, byte maxSelected,
     *                       short selected, then optionally the colour block GridWidget reads
     *  13 ScrollPanel (-63) byte count, count × (short resourceId, byte column, byte row,
     *                       byte animType, short x, short y); the caption is not used
     *  14 BitmapSprite (-102, a child only) int fillColor, short imageId, short gridId,
     *                       byte effectLevel, byte maxLoops; children; the caption is not used
     *
     * Example: a full-screen touchable panel, id 200, black, with one AnimSprite button (id 1,
     * model 20015, at 10,10, 64 x 32) whose tap block (kind 2) is script opcode 1 with panel id 0
     * (hide the button's own panel). Every byte, in order:
     *   02                      type: Panel
     *   00 00                   events: none
     *   02 80                   option: anchorX 2, anchorY 2 (fill the screen), align 0
     *   00 00 00 00             marginLeft, marginTop
     *   03                      style: visible, touchable
     *   00 00 00 00 00 00 00 00 x, y, width, height (the anchors fill them)
     *   00 C8                   id 200
     *   00 00 00 00             flags
     *   00 00                   caption ""
     *   00                      layoutMode
     *   00 00                   tag: none
     *   FF 00 00 00             backColor
     *   00 00 00 00 00 00 00 00 imageId, gridId, iconSize, bottomPad
     *   00 00                   effectLevel, maxLoops
     *   01                      one child:
     *   03                        type: AnimSprite
     *   00 07 02 00 04 00 01 00 00   events: 7 bytes, block kind 2, length 4, script 00 01 00 00
     *   00 00 00 00 00 00 03      option, marginLeft, marginTop, style
     *   00 0A 00 0A 00 40 00 20   x 10, y 10, width 64, height 32
     *   00 01                     id 1
     *   00 00 00 00               flags
     *   00 00 00                  caption "", layoutMode
     *   00 00                     tag: none
     *   FF FF FF FF 00 00         textColor, drawMode, animFlag
     *   4E 2F                     modelId 20015
     *   00 00 00 00               baseFrame, overrideFrame, startFrame, variant
     *   00 00                     text ""
     * parseSprite(bytes, 0, host) returns the panel; panel.findItemById(1) is the button.
     */

    static final byte PANEL = 2;
    static final byte ANIM_SPRITE = 3;
    static final byte FRAME_SPRITE = 4;
    static final byte TEXT_BLOCK = 5;
    static final byte TEXT_LABEL = 6;
    static final byte WINDOW = 7;
    static final byte TEXT_FIELD = 8;
    static final byte PROGRESS_BAR = 9;
    static final byte LIST_CELL = 10;
    static final byte BUTTON_CELL = 11;
    static final byte GRID_WIDGET = 12;
    static final byte SCROLL_PANEL = 13;
    static final byte BITMAP_SPRITE = 14;

    /**
     * Builds a root panel from a layout file at offset; null when the type is not a panel or a
     * window, or the data is bad.
     */
    public final Panel parseSprite(byte[] data, int offset, BattleCallback callback) {
        byte type = data[offset];
        if (type != PANEL && type != WINDOW) {
            System.err.println("非法的界面类型:" + type);
            return null;
        }
        int[] at = {offset + 1};
        return (Panel) this.parseElement(data, at, type, null, callback);
    }

    public final Panel load(byte[] data, int offset, BattleCallback callback) {
        return this.parseSprite(data, offset, callback);
    }

    /**
     * The challenge invite window (ChallengeBoard button 16): layout 81, the id its host's
     * getSlotValue drops it by, reporting to the host and shown on top with the focus, as the
     * board builds its window 78.
     */
    public final Panel create(BattleCallback callback) {
        Panel panel = this.parseSprite(Engine.loadData(81, (byte) 9, new ActorNode()), 0, callback);
        panel.onEvent(0, 0, -5, 0, null);
        this.activateSprite(panel, true);
        return panel;
    }

    public final ElementSlot parsePanel(byte[] data, int offset, ScrollContainer parent, BattleCallback callback) {
        return this.parseSlot(data, offset, PANEL, parent, callback);
    }

    public final ElementSlot parseWindow(byte[] data, int offset, ScrollContainer parent, BattleCallback callback) {
        return this.parseSlot(data, offset, WINDOW, parent, callback);
    }

    private ElementSlot parseSlot(byte[] data, int offset, byte type, ScrollContainer parent, BattleCallback callback) {
        int[] at = {offset};
        ElementSlot slot = new ElementSlot();
        slot.element = this.parseElement(data, at, type, parent, callback);
        slot.index = slot.element == null ? -1 : at[0];
        return slot;
    }

    /**
     * Reads a children block into the container; returns the offset after it, or -1.
     */
    public final int parseControls(byte[] data, int offset, ScrollContainer container, BattleCallback callback) {
        int[] at = {offset};
        return this.parseChildren(data, at, container, callback) ? at[0] : -1;
    }

    private boolean parseChildren(byte[] data, int[] at, ScrollContainer container, BattleCallback callback) {
        int count = data[at[0]++] & 0xFF;
        for (int n = 0; n < count; n++) {
            byte type = data[at[0]++];
            if (this.parseElement(data, at, type, container, callback) == null) {
                return false;
            }
        }
        return true;
    }

    private Element2 parseElement(byte[] data, int[] at, byte type, ScrollContainer parent, BattleCallback callback) {
        try {
            byte[] events = GameScene.readBytes(data, at);
            short option = GameScene.readShort(data, at);
            short marginLeft = GameScene.readShort(data, at);
            short marginTop = GameScene.readShort(data, at);
            byte style = data[at[0]++];
            short x = GameScene.readShort(data, at);
            short y = GameScene.readShort(data, at);
            short width = GameScene.readShort(data, at);
            short height = GameScene.readShort(data, at);
            short id = GameScene.readShort(data, at);
            int flags = GameScene.readInt(data, at);
            String caption = GameScene.readString(data, at);
            byte layoutMode = data[at[0]++];
            byte[] tag = GameScene.readBytes(data, at);
            Element2 element;
            switch (type) {
                case PANEL:
                case WINDOW: {
                    int backColor = GameScene.readInt(data, at);
                    short imageId = GameScene.readShort(data, at);
                    short gridId = GameScene.readShort(data, at);
                    short iconSize = GameScene.readShort(data, at);
                    short bottomPad = GameScene.readShort(data, at);
                    byte effectLevel = data[at[0]++];
                    byte maxLoops = data[at[0]++];
                    if (type == PANEL) {
                        element = new Panel(callback, GameScene.game, events, option, marginLeft, marginTop, style, backColor, imageId, gridId, x, y, width, height, iconSize, bottomPad, id, flags, caption, parent, layoutMode, effectLevel, maxLoops, tag);
                    } else {
                        byte layoutType = data[at[0]++];
                        byte itemCount = data[at[0]++];
                        short normalTabId = GameScene.readShort(data, at);
                        short focusTabId = GameScene.readShort(data, at);
                        short[] itemLayout = new short[itemCount * 2];
                        for (int i = 0; i < itemLayout.length; i++) {
                            itemLayout[i] = GameScene.readShort(data, at);
                        }
                        element = new ScrollMenu(callback, GameScene.game, events, layoutType, option, marginLeft, marginTop, style, itemCount, backColor, imageId, gridId, normalTabId, focusTabId, itemLayout, x, y, width, height, iconSize, bottomPad, id, flags, caption, parent, layoutMode, effectLevel, maxLoops, tag);
                    }
                    break;
                }
                case ANIM_SPRITE: {
                    int textColor = GameScene.readInt(data, at);
                    byte drawMode = data[at[0]++];
                    byte animFlag = data[at[0]++];
                    char modelId = (char) GameScene.readShort(data, at);
                    byte baseFrame = data[at[0]++];
                    byte overrideFrame = data[at[0]++];
                    byte startFrame = data[at[0]++];
                    byte variant = data[at[0]++];
                    String text = GameScene.readString(data, at);
                    element = new AnimSprite(callback, textColor, events, drawMode, animFlag, option, marginLeft, marginTop, style, modelId, baseFrame, overrideFrame, startFrame, variant, x, y, width, height, id, flags, caption, parent, text, tag);
                    break;
                }
                case FRAME_SPRITE: {
                    short textureId = GameScene.readShort(data, at);
                    byte[] frameSequence = GameScene.readBytes(data, at);
                    short frameWidth = GameScene.readShort(data, at);
                    short frameHeight = GameScene.readShort(data, at);
                    String label = GameScene.readString(data, at);
                    element = new FrameSprite(callback, events, option, marginLeft, marginTop, style, textureId, frameSequence, frameWidth, frameHeight, x, y, width, height, id, flags, caption, parent, label, tag);
                    break;
                }
                case TEXT_BLOCK: {
                    int color = GameScene.readInt(data, at);
                    byte[] params = GameScene.readBytes(data, at);
                    element = new TextBlock(callback, events, option, marginLeft, marginTop, style, color, x, y, width, height, id, flags, caption, parent, layoutMode, params, tag);
                    break;
                }
                case TEXT_LABEL: {
                    short recordId = GameScene.readShort(data, at);
                    int backColor = GameScene.readInt(data, at);
                    String resourceKey = GameScene.readString(data, at);
                    byte[] eventDefA = GameScene.readBytes(data, at);
                    element = new TextLabel(callback, events, recordId, option, marginLeft, marginTop, style, backColor, x, y, width, height, id, flags, caption, parent, resourceKey, layoutMode, eventDefA, tag);
                    break;
                }
                case TEXT_FIELD: {
                    int textColor = GameScene.readInt(data, at);
                    int backgroundColor = GameScene.readInt(data, at);
                    int strokeColor = GameScene.readInt(data, at);
                    byte displayMode = data[at[0]++];
                    int inputType = GameScene.readInt(data, at);
                    String hint = GameScene.readString(data, at);
                    byte[] content = GameScene.readBytes(data, at);
                    element = new TextField(callback, events, option, marginLeft, marginTop, style, x, y, width, height, id, flags, caption, parent, layoutMode, tag, textColor, backgroundColor, strokeColor, displayMode, inputType, hint.length() == 0 ? null : hint, content);
                    break;
                }
                case PROGRESS_BAR: {
                    short imageId = GameScene.readShort(data, at);
                    int color = GameScene.readInt(data, at);
                    int pressedColor = GameScene.readInt(data, at);
                    String key = GameScene.readString(data, at);
                    byte[] timing = GameScene.readBytes(data, at);
                    byte[] spec = GameScene.readBytes(data, at);
                    element = new ProgressBar(callback, events, option, marginLeft, marginTop, style, imageId, color, pressedColor, x, y, width, height, id, flags, caption, parent, key, layoutMode, timing, spec, tag);
                    break;
                }
                case LIST_CELL: {
                    boolean flipped = data[at[0]++] == 1;
                    byte group = data[at[0]++];
                    String popupTag = GameScene.readString(data, at);
                    byte[] animParams = GameScene.readBytes(data, at);
                    element = new ListCell(callback, events, option, marginLeft, marginTop, style, flipped, group, x, y, width, height, id, flags, caption, parent, popupTag, layoutMode, animParams, tag);
                    break;
                }
                case BUTTON_CELL: {
                    int popupColor = GameScene.readInt(data, at);
                    byte[] colors = GameScene.readBytes(data, at);
                    byte[] gridSpec = GameScene.readBytes(data, at);
                    int popupWidth = GameScene.readInt(data, at);
                    int popupHeight = GameScene.readInt(data, at);
                    String label = GameScene.readString(data, at);
                    element = new ButtonCell(callback, GameScene.game, events, option, marginLeft, marginTop, style, popupColor, colors, gridSpec, popupWidth, popupHeight, x, y, width, height, id, flags, caption, parent, label, tag);
                    break;
                }
                case GRID_WIDGET: {
                    byte[] gridSpec = GameScene.readBytes(data, at);
                    element = new GridWidget(callback, GameScene.game, events, option, marginLeft, marginTop, style, gridSpec, x, y, width, height, id, flags, caption, parent, null, tag);
                    break;
                }
                case SCROLL_PANEL: {
                    byte count = data[at[0]];
                    byte[] items = new byte[count * 9];
                    System.arraycopy(data, at[0] + 1, items, 0, items.length);
                    at[0] += 1 + items.length;
                    element = new ScrollPanel(callback, items, events, count, option, marginLeft, marginTop, style, x, y, width, height, id, flags, parent, tag);
                    break;
                }
                case BITMAP_SPRITE: {
                    int fillColor = GameScene.readInt(data, at);
                    short imageId = GameScene.readShort(data, at);
                    short gridId = GameScene.readShort(data, at);
                    byte effectLevel = data[at[0]++];
                    byte maxLoops = data[at[0]++];
                    element = new BitmapSprite(callback, GameScene.game, option, marginLeft, marginTop, style, fillColor, imageId, gridId, x, y, width, height, flags, id, parent, events, layoutMode, effectLevel, maxLoops, tag);
                    break;
                }
                default:
                    System.err.println("非法的控件类型:" + type);
                    return null;
            }
            // until the first layout the hit box has the base size, as the layout gives it (screens
            // read it before: MapView sizes its map buffer from its map sprite)
            element.width = (short) (element.width2 + element.marginLeft + element.marginLeft);
            element.height = (short) (element.height2 + element.marginTop + element.marginTop);
            if (parent != null) {
                parent.addItem(element);
            }
            if ((type == PANEL || type == WINDOW || type == BITMAP_SPRITE) && !this.parseChildren(data, at, (ScrollContainer) element, callback)) {
                return null;
            }
            return element;
        } catch (ArrayIndexOutOfBoundsException e) {
            System.err.println("界面数据不完整:" + type);
            return null;
        }
    }

    private static short readShort(byte[] data, int[] at) {
        short value = GameConnection.readShort(data, at[0]);
        at[0] += 2;
        return value;
    }

    private static int readInt(byte[] data, int[] at) {
        int value = GameConnection.readInt(data, at[0]);
        at[0] += 4;
        return value;
    }

    private static byte[] readBytes(byte[] data, int[] at) {
        int length = GameConnection.readShort(data, at[0]) & 0xFFFF;
        at[0] += 2;
        if (length == 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        System.arraycopy(data, at[0], bytes, 0, length);
        at[0] += length;
        return bytes;
    }

    private static String readString(byte[] data, int[] at) {
        String text = GameConnection.readUnicodeString(data, at[0]);
        at[0] += text.length() * 2 + 2;
        return text;
    }
}
