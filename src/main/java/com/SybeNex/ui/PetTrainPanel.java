/*
 * Drives a pet training window in four modes chosen by trainType (1 to 4), and each mode sends its
 * own request command to the server. open() prepares one shared instance and calls update(), which
 * asks the engine for the layout bytes; onEvent(-31) then builds the window, binds its widgets by
 * child id and fills them from the pet. Button codes arrive through getStatValue, which checks
 * silver or gold and the chosen item, packs a short byte body and sends it through netSender.
 * setPet and refreshSlots redraw a window that is already built. getSlotValue drops every widget
 * reference when the window is released, so setPet, refreshSlots and finishTraining first check
 * that window is not null.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.text.DecimalFormat;

/**
 * One live window at a time is reached through the static instance; the widget fields, from
 * bonusText through slotValues, stay null whenever no window is built.
 */
public final class PetTrainPanel extends Element implements BattleCallback {

    public static PetTrainPanel instance;
    /**
     * Indexed by pet.align. Only entry 6 is ever read, in the type 3 request: a pet at align 6
     * whose frameWidth equals 960000.0 counts as full, and no request is sent.
     */
    public static final double[] thresholds = {75.0, 500.0, 10000.0, 100000.0, 480000.0, 960000.0, 960000.0};
    /**
     * Indexed by the selected item's quality, not by the pet's align. Case 100 in type 3 shows it
     * as the bonus text, so quality 2 gives "+500.0", because the double is concatenated
     * unformatted.
     */
    public static final double[] baseCosts = {25.0, 100.0, 500.0, 2500.0, 6000.0, 6000.0, 6000.0};
    /**
     * Indexed by pet.align. The shown success rate is 100 / rates[align], formatted with up to two
     * decimals, so align 0 shows "33.33%" and align 3 shows "2.5%".
     */
    public static final double[] rates = {3.0, 5.0, 20.0, 40.0, 80.0, 160.0, 160.0};
    TextBlock bonusText;
    TextBlock rateText;
    GridWidget slotGrid;
    ListCell extraToggle;
    ListCell auxToggle;
    TextBlock[] slotLabels;
    TextBlock[] slotValues;

    Panel window;
    Panel popup;
    /**
     * Layout bytes for the detail popup. They are loaded once and reused each time the popup is
     * rebuilt, until getSlotValue clears them along with the main window.
     */
    byte[] popupData;
    /**
     * Selects which widgets are bound, which request is packed and how refreshSlots treats the
     * chosen item.
     */
    byte trainType;
    byte petSlot;
    /**
     * Load code picked in open() from trainType; update() passes it to the engine.
     */
    short actionCode;
    /**
     * Task scheduled by refreshSlots. It is kept so that the next refresh or the -7 event can
     * cancel it before anything else is done.
     */
    Effect timerTask;
    GameConnection netSender;
    SpriteDef pet;
    /**
     * Frame 0 is shown while silver is the chosen currency and frame 1 while gold is, as set by
     * codes 5 and 6.
     */
    FrameSprite inputState;
    AnimSprite petPanelA;
    AnimSprite petPanelB;
    AnimSprite itemPanelA;
    AnimSprite itemPanelB;
    AnimSprite statusPanel;
    TextBlock levelText;
    /**
     * The tag holds the silver cost as an Integer. The first line shows either that cost or the
     * gold cost, which is tag / 20.
     */
    TextBlock silverLabel;
    ProgressBar progressBar;
    /**
     * When flipped, the cost is paid in silver and byte 5 of each request is 1; otherwise it is
     * paid in gold and byte 5 is 0.
     */
    ListCell silverToggle;
    ListCell goldToggle;
    ListCell expToggleA;
    ListCell expToggleB;

    /**
     * Handles the panel's button and selection codes: 2 popup, 4 item chooser, 5/6 currency, 10
     * start request, 20/21 item panel visibility, 40 slot request, 50 close, 100 item chosen.
     * Unknown codes do nothing, and every path returns 0.
     */
    @Override
    public final int getStatValue(Element2 element, short code) {
        byte[] buf;
        switch (code) {
            case 2:
                // The popup is built lazily on first use and kept until getSlotValue clears it, so
                // repeated code 2 events only reposition and refill it.
                if (this.popup == null) {
                    if (this.popupData == null) {
                        this.popupData = Engine.loadBytes(140, (byte) 9, new ActorNode());
                    }
                    this.popup = Engine.sceneLoader.load(this.popupData, 0, this);
                    // The -5 event is sent before activation, the same order used when the main
                    // window is built.
                    this.popup.onEvent(0, 0, -5, 0, null);
                    Engine.sceneLoader.activateSprite(this.popup, true);
                }
                if (this.popup != null) {
                    short drawX = Engine.cursor.cursorX;
                    short drawY = Engine.cursor.cursorY;
                    // keep the popup inside the screen
                    if ((this.popup.height2 + drawY) > Engine.screenHeight) {
                        // A popup that would run past the bottom is flipped above the cursor; for
                        // example, with screen height 480, popup height 120 and cursor at 400, 520
                        // exceeds 480, so drawY becomes 280.
                        drawY = (short) (drawY - this.popup.height2);
                    }
                    if ((this.popup.width2 + drawX) > Engine.screenWidth) {
                        // Overflow on the right is handled by pinning the popup's right edge to
                        // the screen edge instead of flipping it.
                        drawX = (short) (Engine.screenWidth - this.popup.width2);
                    }
                    // After a flip, a popup taller than the cursor's y would start above the
                    // screen, so its top is clamped to 0. No matching clamp exists for x.
                    if (drawY < 0) {
                        drawY = 0;
                    }
                    SpriteDef spriteDef = this.pet;
                    if (spriteDef != null) {
                        // Child 108 groups ten text blocks. Blocks 1, 2, 5, 6 and 7 take the
                        // entries at pet.align, and blocks 3, 4, 8, 9 and 10 take the entries at
                        // align + 1.
                        BitmapSprite children = (BitmapSprite) this.popup.getChild(108);
                        TextBlock block = (TextBlock) children.getChild(1);
                        block.lines[0] = GameConstants.petNames[spriteDef.align];
                        block.color = GameConstants.colorPalette[spriteDef.align];
                        block = (TextBlock) children.getChild(3);
                        block.lines[0] = GameConstants.petNames[spriteDef.align + 1];
                        block.color = GameConstants.colorPalette[spriteDef.align + 1];
                        ((TextBlock) children.getChild(2)).lines[0] = GameConstants.percentRates[spriteDef.align];
                        ((TextBlock) children.getChild(4)).lines[0] = GameConstants.percentRates[spriteDef.align + 1];
                        ((TextBlock) children.getChild(5)).lines[0] = GameConstants.percentOdds[spriteDef.align];
                        ((TextBlock) children.getChild(6)).lines[0] = GameConstants.maxRates[spriteDef.align];
                        ((TextBlock) children.getChild(7)).lines[0] = GameConstants.rateCaps[spriteDef.align];
                        ((TextBlock) children.getChild(8)).lines[0] = GameConstants.percentOdds[spriteDef.align + 1];
                        ((TextBlock) children.getChild(9)).lines[0] = GameConstants.maxRates[spriteDef.align + 1];
                        ((TextBlock) children.getChild(10)).lines[0] = GameConstants.rateCaps[spriteDef.align + 1];
                    }
                    // The popup is moved first and laid out afterwards, so the layout works from
                    // the clamped position.
                    this.popup.moveTo(drawX, drawY);
                    this.popup.layout();
                }
                break;
            case 4:
                // Each mode opens SendPanel with its own kind (6, 9, 7 or 8) and the same title. A
                // trainType outside 1 to 4 opens nothing.
                switch (trainType) {
                    case 1:
                        SendPanel.startWithName(this, (byte) 6, "选择");
                        break;
                    case 2:
                        SendPanel.startWithName(this, (byte) 9, "选择");
                        break;
                    case 3:
                        SendPanel.startWithName(this, (byte) 7, "选择");
                        break;
                    case 4:
                        SendPanel.startWithName(this, (byte) 8, "选择");
                        break;
                }
                break;
            case 5:
            case 6:
                // Codes 5 and 6 both re-read silverToggle rather than toggling anything, so the
                // label follows whichever currency cell is flipped after the click; for a cost of
                // 3000, silver shows 3000 and gold shows 150.
                if (this.silverToggle.flipped) {
                    this.silverLabel.lines[0] = String.valueOf(this.silverLabel.tag);
                    this.inputState.frameSequence[0] = 0;
                } else {
                    this.inputState.frameSequence[0] = 1;
                    this.silverLabel.lines[0] = String.valueOf(((Integer) this.silverLabel.tag).intValue() / 20);
                }
                break;
            case 10:
                // request body: pet id, pet slot, currency flag, then item data
                switch (trainType) {
                    case 1:
                        // Every mode repeats this funds check. A break here leaves only the inner
                        // switch, so nothing is sent. The gold cost uses integer division, so a
                        // tag of 3010 needs only 150 gold.
                        if (this.silverToggle.flipped) {
                            if (GameScene.mapRenderer.silver < ((Integer) this.silverLabel.tag).intValue()) {
                                Engine.cursor.setText("抱歉，您的银锭不够了");
                                break;
                            }
                        } else if (GameScene.mapRenderer.gold < ((Integer) this.silverLabel.tag).intValue() / 20) {
                            Engine.cursor.setText("抱歉，您的金锭不够了");
                            break;
                        }
                        // Mode 1 needs a chosen item in itemPanelA; without one, a message is
                        // shown and nothing is sent.
                        if (((Item) this.itemPanelA.tag) == null) {
                            Engine.cursor.setText("请选择宠物幻像卡(商城有售)，然后再开始");
                            break;
                        } else {
                            buf = new byte[9];
                            // Bytes 0 to 3 hold pet.count, 6 and 7 the item id, and 8 its bag
                            // slot; the body is sent as command 98.
                            GameConnection.writeInt(this.pet.count, buf, 0);
                            buf[4] = this.petSlot;
                            buf[5] = (byte) (this.silverToggle.flipped ? 1 : 0);
                            GameConnection.writeShort(((Item) this.itemPanelA.tag).itemId, buf, 6);
                            buf[8] = ((Item) this.itemPanelA.tag).slot;
                            this.netSender.sendPacketWithBody((short) 0, (short) 98, (byte) 1, buf);
                            break;
                        }
                    case 2:
                        if (this.silverToggle.flipped) {
                            if (GameScene.mapRenderer.silver < ((Integer) this.silverLabel.tag).intValue()) {
                                Engine.cursor.setText("抱歉，您的银锭不够了");
                                break;
                            }
                        } else if (GameScene.mapRenderer.gold < ((Integer) this.silverLabel.tag).intValue() / 20) {
                            Engine.cursor.setText("抱歉，您的金锭不够了");
                            break;
                        }
                        buf = new byte[8];
                        GameConnection.writeInt(this.pet.count, buf, 0);
                        buf[4] = this.petSlot;
                        buf[5] = (byte) (this.silverToggle.flipped ? 1 : 0);
                        // Byte 6 is 1 when expToggleB is not flipped, meaning an item is consumed,
                        // and then byte 7 must be the item's bag slot. Byte 6 is 0 otherwise,
                        // which needs no item and sends slot 0. Choosing an item through code 100
                        // leaves expToggleB unflipped.
                        buf[6] = (byte) (this.expToggleB.flipped ? 0 : 1);
                        if (buf[6] == 1) {
                            if (((Item) this.itemPanelA.tag) == null) {
                                Engine.cursor.setText("请选择宠物经验丹，然后再开始");
                                break;
                            } else {
                                buf[7] = ((Item) this.itemPanelA.tag).slot;
                            }
                        } else {
                            buf[7] = 0;
                        }
                        // Mode 2 sends only 8 bytes, with no item id, as command 95.
                        this.netSender.sendPacketWithBody((short) 0, (short) 95, (byte) 1, buf);
                        break;
                    case 3:
                        if (this.silverToggle.flipped) {
                            if (GameScene.mapRenderer.silver < ((Integer) this.silverLabel.tag).intValue()) {
                                Engine.cursor.setText("抱歉，您的银锭不够了");
                                break;
                            }
                        } else if (GameScene.mapRenderer.gold < ((Integer) this.silverLabel.tag).intValue() / 20) {
                            Engine.cursor.setText("抱歉，您的金锭不够了");
                            break;
                        }
                        if (((Item) this.itemPanelA.tag) == null) {
                            Engine.cursor.setText("请选择宠物灵丹(高级商人有售)，然后再开始");
                            break;
                        } else if ((this.pet.align == 6) && (this.pet.frameWidth == PetTrainPanel.thresholds[this.pet.align])) {
                            Engine.cursor.setText("你真棒！这已经是满灵宠物了，无需再灵炼了");
                            break;
                        } else {
                            buf = new byte[9];
                            GameConnection.writeInt(this.pet.count, buf, 0);
                            buf[4] = this.petSlot;
                            buf[5] = (byte) (this.silverToggle.flipped ? 1 : 0);
                            GameConnection.writeShort(((Item) this.itemPanelA.tag).itemId, buf, 6);
                            buf[8] = ((Item) this.itemPanelA.tag).slot;
                            // Mode 3 uses the same 9-byte layout as mode 1, sent as command 99.
                            this.netSender.sendPacketWithBody((short) 0, (short) 99, (byte) 1, buf);
                            break;
                        }
                    case 4:
                        if (this.silverToggle.flipped) {
                            if (GameScene.mapRenderer.silver < ((Integer) this.silverLabel.tag).intValue()) {
                                Engine.cursor.setText("抱歉，您的银锭不够了");
                                break;
                            }
                        } else if (GameScene.mapRenderer.gold < ((Integer) this.silverLabel.tag).intValue() / 20) {
                            Engine.cursor.setText("抱歉，您的金锭不够了");
                            break;
                        }
                        if (((Item) this.itemPanelA.tag) == null) {
                            Engine.cursor.setText("请选择宠物驯化丹(高级商人有售)，然后再开始");
                            break;
                        } else {
                            buf = new byte[10];
                            GameConnection.writeInt(this.pet.count, buf, 0);
                            buf[4] = this.petSlot;
                            buf[5] = (byte) (this.silverToggle.flipped ? 1 : 0);
                            GameConnection.writeShort(((Item) this.itemPanelA.tag).itemId, buf, 6);
                            buf[8] = ((Item) this.itemPanelA.tag).slot;
                            // Mode 4 appends extraToggle as byte 9 and sends the 10-byte body as
                            // command 100.
                            buf[9] = (byte) (this.extraToggle.flipped ? 1 : 0);
                            this.netSender.sendPacketWithBody((short) 0, (short) 100, (byte) 1, buf);
                            break;
                        }
                }
                break;
            case 20:
                // Codes 20 and 21 show or hide both item panels together, the frame and the icon.
                this.itemPanelA.visible = true;
                this.itemPanelB.visible = true;
                break;
            case 21:
                this.itemPanelA.visible = false;
                this.itemPanelB.visible = false;
                break;
            case 40:
                // The body is the pet slot plus the grid's active column. It is sent as command
                // 110 only when the pet's frameTable entry for that column is positive, so an
                // empty slot sends nothing.
                byte[] dropData = new byte[]{this.petSlot, this.slotGrid.activeColumn};
                if (this.pet.frameTable[dropData[1]] > 0) {
                    this.netSender.sendPacketWithBody((short) 0, (short) 110, (byte) 1, dropData);
                }
                break;
            case 50:
                this.window.hide();
                break;
            case 100:
                // A selection event whose element carries no tag is ignored; otherwise the tag
                // must be an Item.
                if (element.tag != null) {
                    Item selected = (Item) element.tag;
                    // All three frame indices are set to the item's quality, so the item frame
                    // shows that quality.
                    this.itemPanelA.animIndex = selected.quality;
                    this.itemPanelA.baseFrame = selected.quality;
                    this.itemPanelA.overrideFrame = selected.quality;
                    // Requests the item's icon image into itemPanelB with the same event shape
                    // that finishTraining uses for the pet.
                    Engine.sendEvent(selected.iconId, (byte) 1, -21, this.itemPanelB, (short) 0, (byte) 1, (byte) 1);
                    this.itemPanelA.tag = selected;
                    // Passes code 50 to SendPanel.instance once the choice is stored.
                    SendPanel.instance.getStatValue(null, (short) 50);
                    switch (trainType) {
                        case 2:
                            // In mode 2, choosing an item forces the toggles into item mode, so
                            // the next code 10 writes byte 6 as 1 and sends this item's slot.
                            this.expToggleA.flipped = true;
                            this.expToggleA.groupIndex = 0;
                            this.expToggleB.groupIndex = 0;
                            this.expToggleB.flipped = false;
                            this.itemPanelA.visible = true;
                            this.itemPanelB.visible = true;
                            break;
                        case 3:
                            // The bonus text comes from baseCosts by item quality, while the rate
                            // comes from rates by pet align.
                            this.bonusText.lines[0] = "+" + baseCosts[((Item) element.tag).quality];
                            if (this.pet.align == 6) {
                                this.rateText.lines[0] = "【顶级】";
                            } else {
                                // Quality 4 always qualifies; any other quality must be at least
                                // pet.align. For align 2, quality 1 shows "0%", while quality 2 or
                                // 4 shows 100 / 20 = "5%".
                                if ((((Item) element.tag).quality != 4) && (((Item) element.tag).quality < this.pet.align)) {
                                    this.rateText.lines[0] = "0%";
                                } else {
                                    DecimalFormat decFormat = new DecimalFormat("####.##");
                                    this.rateText.lines[0] = decFormat.format(100.0 / PetTrainPanel.rates[this.pet.align]) + "%";
                                }
                            }
                            break;
                    }
                }
                break;
        }
        return 0;
    }

    /**
     * This opens or reopens the single shared panel. Types 1..4 map to load codes 133, 163, 136
     * and 137, and any other type leaves code 0. A previous window is released before update()
     * asks for a fresh one. The window is built later in onEvent(-31), so the widget fields stay
     * null until then.
     */
    public static void open(byte type, byte slot, SpriteDef pet) {
        int actionCode = 0;
        switch (type) {
            case 1:
                actionCode = 133;
                break;
            case 2:
                actionCode = 163;
                break;
            case 3:
                actionCode = 136;
                break;
            case 4:
                actionCode = 137;
                break;
            default:
        }
        // The instance is created once, and netSender is copied from GameScene.packetSender only
        // at that moment.
        if (PetTrainPanel.instance == null) {
            PetTrainPanel instance = new PetTrainPanel();
            PetTrainPanel.instance = instance;
            instance.netSender = GameScene.packetSender;
        }
        if (PetTrainPanel.instance.window != null) {
            PetTrainPanel.instance.window.release();
        }
        // Mode, slot and pet are stored before update(), because onEvent(-31) reads them when the
        // window is built.
        PetTrainPanel.instance.actionCode = (short) actionCode;
        PetTrainPanel.instance.trainType = type;
        PetTrainPanel.instance.petSlot = slot;
        PetTrainPanel.instance.pet = pet;
        PetTrainPanel.instance.update();
    }

    /**
     * Runs refreshSlots, then drops the cached image of petPanelB and requests a new one for the
     * given type id, so the pet picture is reloaded. Does nothing beyond refreshSlots when no
     * window is built.
     */
    public final void finishTraining(short type) {
        refreshSlots();
        if (this.window != null) {
            if (this.petPanelB.cacheEntry != null) {
                ObjLoader.cache.remove(this.petPanelB.cacheEntry);
                this.petPanelB.cacheEntry = null;
                this.petPanelB.sheet = null;
            }
            Engine.sendEvent(type, (byte) 1, -21, this.petPanelB, (short) 0, (byte) 1, (byte) 1);
        }
    }

    /**
     * Redraws an existing window for a new pet state. It writes lines[0] on the bound widgets,
     * whereas onEvent(-31) sets their captions while building. When no window is built, the pet is
     * not even stored.
     */
    public final void setPet(SpriteDef pet) {
        if (this.window != null) {
            this.pet = pet;
            this.petPanelA.animIndex = this.pet.align;
            this.petPanelA.baseFrame = this.pet.align;
            this.petPanelA.overrideFrame = this.pet.align;
            this.petPanelB.pendingId = this.pet.speed;
            this.levelText.lines[0] = String.valueOf(this.pet.kind);
            // The silver cost is level times 100 times (align + 1); for kind 10 and align 2 that
            // is 3000 silver, or 150 gold when goldToggle is flipped.
            this.silverLabel.tag = this.pet.kind * 100 * (this.pet.align + 1);
            if (this.goldToggle.flipped) {
                this.silverLabel.lines[0] = String.valueOf(((Integer) this.silverLabel.tag).intValue() / 20);
            } else {
                this.silverLabel.lines[0] = String.valueOf(this.silverLabel.tag);
            }
            switch (trainType) {
                case 1:
                    // Shows progress as frameWidth over the threshold for the pet's align. With
                    // 250 of 500, the caption is "250/500" and the integer percent is 50.
                    this.progressBar.caption = new StringBuilder(String.valueOf(String.valueOf(this.pet.frameWidth))).append("/").append(String.valueOf(GameConstants.expThresholds[this.pet.align])).toString();
                    this.progressBar.setPercent((this.pet.frameWidth * 100) / GameConstants.expThresholds[this.pet.align]);
                    break;
                case 2:
                    this.progressBar.caption = new StringBuilder(String.valueOf(String.valueOf(this.pet.duration))).append("/").append(String.valueOf(ExpTables.expTable[this.pet.kind])).toString();
                    // Multiplies in long, so a large experience value times 100 cannot overflow
                    // int before the division by the level's table entry.
                    this.progressBar.setPercent((int) ((this.pet.duration * 100L) / ExpTables.expTable[this.pet.kind]));
                    break;
                case 3:
                    // With no item chosen, the placeholders are restored; otherwise the rate is
                    // recomputed with the same quality rule as code 100.
                    Item selected = (Item) this.itemPanelA.tag;
                    if (selected == null) {
                        this.bonusText.lines[0] = "+N";
                        this.rateText.lines[0] = "N%";
                    } else {
                        if (this.pet.align == 6) {
                            this.rateText.caption = "0%";
                            int frameWidth = this.pet.frameWidth;
                            int[] expThresholds = GameConstants.expThresholds;
                            byte align = this.pet.align;
                        }
                        this.rateText.caption = "0%";
                        if ((((Item) this.itemPanelA.tag).quality == 4) || (((Item) this.itemPanelA.tag).quality >= this.pet.align)) {
                            DecimalFormat decFormat = new DecimalFormat("####.##");
                            this.rateText.lines[0] = decFormat.format(100.0 / PetTrainPanel.rates[this.pet.align]) + "%";
                        } else {
                            this.rateText.lines[0] = "0%";
                        }
                    }
                    this.progressBar.caption = new StringBuilder(String.valueOf(String.valueOf(this.pet.frameWidth))).append("/").append(String.valueOf(GameConstants.expThresholds[this.pet.align])).toString();
                    this.progressBar.setPercent((this.pet.frameWidth * 100) / GameConstants.expThresholds[this.pet.align]);
                    break;
                case 4:
                    // clearSlots relies on the per-cell arrays created by initSlots, which
                    // onEvent(-31) runs before this branch can be reached.
                    clearSlots(this.slotGrid);
                    // Requests an icon into row 0 for each of the four frameTable entries above 0;
                    // empty entries keep the cleared state.
                    for (int i = 0; i < 4; i++) {
                        if (this.pet.frameTable[i] > 0) {
                            Engine.sendEvent(this.pet.frameTable[i], (byte) 1, -21, this.slotGrid.cells[0][i], (short) 1, (byte) 1, (byte) 1);
                        }
                    }
                    this.progressBar.caption = new StringBuilder(String.valueOf(String.valueOf(this.pet.frameWidth))).append("/").append(String.valueOf(GameConstants.expThresholds[this.pet.align])).toString();
                    this.progressBar.setPercent((this.pet.frameWidth * 100) / GameConstants.expThresholds[this.pet.align]);
                    // All eight label and value pairs are reset first, so stats that are now zero
                    // do not keep old text.
                    for (int i = 0; i < 8; i++) {
                        if (i % 2 == 0) {
                            this.slotLabels[i].lines[0] = "未驯";
                        } else {
                            this.slotLabels[i].lines[0] = "--";
                        }
                        this.slotValues[i].lines[0] = "--";
                    }
                    // each present stat fills the next row
                    int row = 0;
                    if (this.pet.frameHeight > 0) {
                        // Rows are packed, not fixed. For example, if frameHeight is 500, paddingX
                        // is 0 and spacing is 40, life takes row 0 (labels 0 and 1) and spacing
                        // takes row 1 (labels 2 and 3).
                        row = this.drawStatRow("生命", this.pet.frameHeight, this.pet.zOrder, 0);
                    }
                    if (this.pet.paddingX > 0) {
                        row = this.drawStatRow("物防", this.pet.paddingX, this.pet.zOrder, row);
                    }
                    if (this.pet.paddingY > 0) {
                        row = this.drawStatRow("法防", this.pet.paddingY, this.pet.zOrder, row);
                    }
                    if (this.pet.spacing > 0) {
                        row = this.drawStatRow("物攻", this.pet.spacing, this.pet.zOrder, row);
                    }
                    if (this.pet.stride > 0) {
                        this.drawStatRow("法攻", this.pet.stride, this.pet.zOrder, row);
                    }
                    break;
            }
        }
    }

    /**
     * Shows the status animation and restarts its task, then decides whether the chosen item
     * survives. Modes 3 and 4 keep it only while it is still in the bag; every other mode always
     * clears it.
     */
    public final void refreshSlots() {
        if (this.window != null) {
            // The old task is cancelled first, so only one scheduled task is pending per window.
            if (this.timerTask != null) {
                TaskScheduler tmp = GameScene.ticker1;
                TaskScheduler.cancel(this.timerTask);
                this.timerTask = null;
            }
            // The panel itself is scheduled with delay 800 on ticker1, and the status animation
            // restarts from frame 0 of animation 2.
            this.timerTask = GameScene.ticker1.schedule(this, 800);
            this.statusPanel.visible = true;
            this.statusPanel.frameNum = 0;
            this.statusPanel.animIndex = 2;
            switch (trainType) {
                case 3:
                case 4:
                    Item item = (Item) this.itemPanelA.tag;
                    if (item == null) {
                        // Clearing means dropping the cached icon of itemPanelB and resetting
                        // itemPanelA to quality frame 0 with no tag.
                        if (this.itemPanelB.cacheEntry != null) {
                            ObjLoader.cache.remove(this.itemPanelB.cacheEntry);
                            this.itemPanelB.cacheEntry = null;
                            this.itemPanelB.sheet = null;
                        }
                        this.itemPanelA.tag = null;
                        this.itemPanelA.animIndex = 0;
                        this.itemPanelA.baseFrame = 0;
                        this.itemPanelA.overrideFrame = 0;
                    } else {
                        // keep the selection only while the same item is still in its bag slot
                        Item bagItem = GameScene.mapRenderer.player.items[item.slot];
                        // The item is kept only when the bag slot is not empty and holds the same
                        // item id; a different item in that slot also clears the selection.
                        if ((bagItem != null) && (item.itemId == bagItem.itemId)) {
                            break;
                        }
                        if (this.itemPanelB.cacheEntry != null) {
                            ObjLoader.cache.remove(this.itemPanelB.cacheEntry);
                            this.itemPanelB.cacheEntry = null;
                            this.itemPanelB.sheet = null;
                        }
                        this.itemPanelA.tag = null;
                        this.itemPanelA.animIndex = 0;
                        this.itemPanelA.baseFrame = 0;
                        this.itemPanelA.overrideFrame = 0;
                    }
                    break;
                default:
                    if (this.itemPanelB.cacheEntry != null) {
                        ObjLoader.cache.remove(this.itemPanelB.cacheEntry);
                        this.itemPanelB.cacheEntry = null;
                        this.itemPanelB.sheet = null;
                    }
                    this.itemPanelA.tag = null;
                    this.itemPanelA.animIndex = 0;
                    this.itemPanelA.baseFrame = 0;
                    this.itemPanelA.overrideFrame = 0;
            }
        }
    }

    @Override
    public final int getTeamId(Element2 element) {
        return 0;
    }

    @Override
    public final int getHitChance(Element2 element, short code) {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 element, short code, int param, int extra) {
        return 0;
    }

    @Override
    public final int getDefense(Element2 element, short code) {
        return 0;
    }

    @Override
    public final int getSpeed(Element2 element, short code) {
        return 0;
    }

    @Override
    public final int getSlotValue(Panel panel, short slot) {
        if (panel == this.popup) {
            this.popup = null;
        } else {
            this.window = null;
            this.pet = null;
            this.petPanelA = null;
            this.petPanelB = null;
            this.itemPanelA = null;
            this.itemPanelB = null;
            this.statusPanel = null;
            this.levelText = null;
            this.progressBar = null;
            this.silverLabel = null;
            this.silverToggle = null;
            this.goldToggle = null;
            this.expToggleA = null;
            this.expToggleB = null;
            this.bonusText = null;
            this.rateText = null;
            this.slotGrid = null;
            this.extraToggle = null;
            this.auxToggle = null;
            this.slotLabels = null;
            this.slotValues = null;
            // popupData is cleared here too, so the next popup after a new window reloads its
            // bytes.
            this.popupData = null;
        }
        return 0;
    }

    @Override
    public final int getCritChance(Element2 element, short code) {
        return 0;
    }

    /**
     * Handles two events: -31 carries the loaded layout and builds the window, and -7 hides the
     * status animation and refreshes the window.
     */
    @Override
    protected final void onEvent(int widgetId, int evMinor, int evMajor, int sender, Object payload) {
        switch (evMajor) {
            case -31:
                // The pending entry is released before its bytes are used to build the window.
                ObjLoader.cache.releasePending((CacheEntry) payload);
                byte[] data = (byte[]) ((CacheEntry) payload).value;
                // Child ids 1 to 12 are shared by every mode; the ids bound later depend on
                // trainType, so the fields of other modes stay null.
                this.window = Engine.sceneLoader.load(data, 0, this);
                this.petPanelA = (AnimSprite) this.window.getChild(1);
                this.petPanelB = (AnimSprite) this.window.getChild(2);
                this.itemPanelA = (AnimSprite) this.window.getChild(3);
                this.itemPanelB = (AnimSprite) this.window.getChild(4);
                this.statusPanel = (AnimSprite) this.window.getChild(8);
                this.levelText = (TextBlock) this.window.getChild(11);
                this.progressBar = (ProgressBar) this.window.getChild(12);
                this.silverLabel = (TextBlock) this.window.getChild(7);
                this.inputState = (FrameSprite) this.window.getChild(9);
                this.silverToggle = (ListCell) this.window.getChild(5);
                this.goldToggle = (ListCell) this.window.getChild(6);
                this.petPanelA.animIndex = this.pet.align;
                this.petPanelA.baseFrame = this.pet.align;
                this.petPanelA.overrideFrame = this.pet.align;
                this.petPanelB.pendingId = this.pet.speed;
                this.levelText.caption = String.valueOf(this.pet.kind);
                this.itemPanelA.animIndex = 0;
                this.itemPanelA.baseFrame = 0;
                this.itemPanelA.overrideFrame = 0;
                // The cost starts in silver, since the caption is set from the tag with no
                // division.
                this.silverLabel.tag = this.pet.kind * 100 * (this.pet.align + 1);
                this.silverLabel.caption = String.valueOf(this.silverLabel.tag);
                switch (trainType) {
                    case 1:
                        this.progressBar.caption = new StringBuilder(String.valueOf(String.valueOf(this.pet.frameWidth))).append("/").append(String.valueOf(GameConstants.expThresholds[this.pet.align])).toString();
                        this.progressBar.setPercent((this.pet.frameWidth * 100) / GameConstants.expThresholds[this.pet.align]);
                        break;
                    case 2:
                        this.expToggleA = (ListCell) this.window.getChild(20);
                        this.expToggleB = (ListCell) this.window.getChild(21);
                        // Mode 2 binds the two experience toggles and turns clipping off on both
                        // item panels.
                        this.itemPanelA.useClip = false;
                        this.itemPanelB.useClip = false;
                        this.progressBar.caption = new StringBuilder(String.valueOf(String.valueOf(this.pet.duration))).append("/").append(String.valueOf(ExpTables.expTable[this.pet.kind])).toString();
                        this.progressBar.setPercent((int) ((this.pet.duration * 100L) / ExpTables.expTable[this.pet.kind]));
                        break;
                    case 3:
                        this.bonusText = (TextBlock) this.window.getChild(30);
                        this.rateText = (TextBlock) this.window.getChild(31);
                        this.bonusText.caption = "+N";
                        this.rateText.caption = "N%";
                        if (this.pet.align == 6) {
                            this.rateText.caption = "0%";
                            int frameWidth = this.pet.frameWidth;
                            int[] expThresholds = GameConstants.expThresholds;
                            byte align = this.pet.align;
                        }
                        this.rateText.caption = "0%";
                        this.progressBar.caption = new StringBuilder(String.valueOf(String.valueOf(this.pet.frameWidth))).append("/").append(String.valueOf(GameConstants.expThresholds[this.pet.align])).toString();
                        this.progressBar.setPercent((this.pet.frameWidth * 100) / GameConstants.expThresholds[this.pet.align]);
                        break;
                    case 4:
                        this.slotGrid = (GridWidget) this.window.getChild(40);
                        this.extraToggle = (ListCell) this.window.getChild(45);
                        this.auxToggle = (ListCell) this.window.getChild(46);
                        // Mode 4 binds eight label and value pairs, one pair of widgets per
                        // half-row of the stat table.
                        this.slotLabels = new TextBlock[8];
                        this.slotValues = new TextBlock[8];
                        // label and value widgets alternate from id 51 on
                        int idx = 51;
                        for (int i = 0; i < 8; i++) {
                            this.slotLabels[i] = (TextBlock) this.window.getChild(idx++);
                            this.slotValues[i] = (TextBlock) this.window.getChild(idx++);
                        }
                        this.progressBar.caption = new StringBuilder(String.valueOf(String.valueOf(this.pet.frameWidth))).append("/").append(String.valueOf(GameConstants.expThresholds[this.pet.align])).toString();
                        this.progressBar.setPercent((this.pet.frameWidth * 100) / GameConstants.expThresholds[this.pet.align]);
                        // Four cells are added before initSlots, so initSlots prepares them along
                        // with any existing cells.
                        this.slotGrid.addCells(4, false);
                        initSlots(this.slotGrid);
                        for (int i = 0; i < 4; i++) {
                            if (this.pet.frameTable[i] > 0) {
                                Engine.sendEvent(this.pet.frameTable[i], (byte) 1, -21, this.slotGrid.cells[0][i], (short) 1, (byte) 1, (byte) 1);
                            }
                        }
                        // The same packing order as in setPet is used, but setStatRow writes
                        // captions on the freshly built widgets.
                        int row = 0;
                        if (this.pet.frameHeight > 0) {
                            row = this.setStatRow("生命", this.pet.frameHeight, this.pet.zOrder, 0);
                        }
                        if (this.pet.paddingX > 0) {
                            row = this.setStatRow("物防", this.pet.paddingX, this.pet.zOrder, row);
                        }
                        if (this.pet.paddingY > 0) {
                            row = this.setStatRow("法防", this.pet.paddingY, this.pet.zOrder, row);
                        }
                        if (this.pet.spacing > 0) {
                            row = this.setStatRow("物攻", this.pet.spacing, this.pet.zOrder, row);
                        }
                        if (this.pet.stride > 0) {
                            this.setStatRow("法攻", this.pet.stride, this.pet.zOrder, row);
                        }
                        break;
                }
                // The window receives event -5 and is then activated, the same order used for the
                // popup.
                this.window.onEvent(0, 0, -5, 0, null);
                Engine.sceneLoader.activateSprite(this.window, true);
                break;
            case -7:
                // Fields are touched only while the window exists and its releaseFlag is not 1.
                if ((this.window != null) && (this.window.releaseFlag != 1)) {
                    this.statusPanel.visible = false;
                    this.statusPanel.frameNum = 0;
                    this.statusPanel.animIndex = 0;
                    if (this.timerTask != null) {
                        TaskScheduler tmp = GameScene.ticker1;
                        TaskScheduler.cancel(this.timerTask);
                        this.timerTask = null;
                    }
                    Panel tmp = this.window;
                    short tmp2 = this.statusPanel.originX;
                    short dH = this.statusPanel.contentY;
                    short vW = this.statusPanel.width2;
                    short vH = this.statusPanel.height2;
                    // The status panel's position and size are read into locals, but only
                    // refresh() on the window acts on them.
                    tmp.refresh();
                }
                break;
        }
    }

    /**
     * Fills row pair (2 × row, 2 × row + 1) with the label in both, the raw value in the first and
     * the rate as tenths of a percent in the second. A rate of 125 shows "12.5%". Returns the next
     * free row.
     */
    private int setStatRow(String label, int value, short rate, int row) {
        this.slotLabels[row * 2].caption = label;
        this.slotLabels[(row * 2) + 1].caption = label;
        this.slotValues[row * 2].caption = String.valueOf(value);
        this.slotValues[(row * 2) + 1].caption = String.valueOf(rate / 10.0) + "%";
        return row + 1;
    }

    /**
     * Same layout and return value as setStatRow, but writes lines[0], for refreshing widgets that
     * are already built.
     */
    private int drawStatRow(String label, int value, short rate, int row) {
        this.slotLabels[row * 2].lines[0] = label;
        this.slotLabels[(row * 2) + 1].lines[0] = label;
        this.slotValues[row * 2].lines[0] = String.valueOf(value);
        this.slotValues[(row * 2) + 1].lines[0] = String.valueOf(rate / 10.0) + "%";
        return row + 1;
    }

    /**
     * Gives each cell three frame layers: layer 0 uses bgSprite and starts its animation, layer 2
     * uses bgSpriteAlt, and layer 1 is left for the slot icon. Each cell starts with state 7 and
     * value -1.
     */
    private static void initSlots(GridWidget grid) {
        for (int row = 0; row < grid.rowCount; row++) {
            for (int col = 0; col < grid.columnsPerRow; col++) {
                MenuItem item = grid.cells[row][col];
                item.frameTimers = new short[3];
                item.frameSprites = new TileMap[3];
                item.frameTimes = new long[3];
                item.frameImages = new CacheEntry[3];
                item.frameSprites[0] = Engine.bgSprite;
                item.startFrameAnim(0, false);
                item.frameSprites[2] = Engine.bgSpriteAlt;
                item.frameStates = new byte[3];
                item.frameStates[0] = 7;
                item.frameIndices = new byte[3];
                item.frameIndices[0] = 0;
                item.frameIndices[2] = 0;
                item.frameIndices[1] = 0;
                item.value = -1;
            }
        }
    }

    /**
     * Resets each cell to the state set by initSlots. The layer 1 icon is dropped from the cache
     * and its tag removed; layers 0 and 2 are left alone. The per-cell arrays must already exist.
     */
    private static void clearSlots(GridWidget grid) {
        for (int row = 0; row < grid.rowCount; row++) {
            for (int col = 0; col < grid.columnsPerRow; col++) {
                MenuItem item = grid.cells[row][col];
                // Only layer 1 holds a cached icon, so only that entry is removed from
                // ObjLoader.cache.
                if (item.frameImages[1] != null) {
                    ObjLoader.cache.remove(item.frameImages[1]);
                    item.frameImages[1] = null;
                }
                item.tag = null;
                item.frameSprites[1] = null;
                item.frameStates[0] = 7;
                item.frameStates[1] = 0;
            }
        }
    }

    /**
     * Does nothing for this panel.
     */
    @Override
    protected final void reset() {
    }

    /**
     * Reports no hit (0) for any point.
     */
    @Override
    public final byte checkHit(int x, int y, byte state) {
        return 0;
    }

    /**
     * Returns 0 for any property.
     */
    @Override
    public final int getLength(int property) {
        return 0;
    }

    /**
     * Requests the layout for actionCode with event -31 addressed to this panel; the window
     * appears only when that event arrives in onEvent. Always returns 0.
     */
    @Override
    protected final byte update() {
        Engine.sendEvent(this.actionCode, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 1);
        return 0;
    }

    /**
     * Draws nothing itself and returns false.
     */
    @Override
    public final boolean draw(Canvas canvas, Paint paint, int regionId) {
        return false;
    }

    /**
     * Does nothing; the widget references are dropped in getSlotValue instead.
     */
    @Override
    public final void release() {
    }
}
