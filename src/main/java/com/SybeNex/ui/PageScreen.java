/*
 * Builds a paged list screen from a server packet and keeps it in step with later packets. open()
 * parses the header in the constructor. It then either copies the layout bytes from a screen
 * already shown for the same resource, or requests them through update(), whose answer arrives in
 * onEvent as -31. Both paths end in buildPanels, which fills nested containers and the first rows
 * of the list. applyUpdate() appends rows to a matching screen, getDefense asks for the next page
 * once the list is scrolled to its end, and row clicks send the row's hidden key, either directly
 * or through a popup menu.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class PageScreen extends Element implements BattleCallback {

    /**
     * Drag delta saved by getDamageRange; only a negative value lets getDefense request more rows.
     */
    int pressValue;
    /**
     * Count of bytes left after the last decoded row; extraData holds them, or is null when none
     * remain, and both are echoed in the next-page request.
     */
    byte extraLength;
    byte[] extraData;
    short panelType;
    short resourceId;
    byte fieldCount;
    /**
     * Per-column wire type: decides how many bytes a value takes and whether it is read as text, a
     * number or a date.
     */
    byte[] fieldTypes;
    /**
     * Per-column display rule: decides which cell property receives the decoded value and whether
     * it uses up a column.
     */
    byte[] fieldFormats;
    /**
     * Read from the packet; when false, getDamageRange leaves pressValue at 0, so no further page
     * is ever requested.
     */
    boolean toggled;
    Panel rootPanel;
    /**
     * Built on the first popup-style click and cleared in getSlotValue when the popup closes.
     */
    Panel popupPanel;
    GridWidget listPanel;
    byte[] pageData;
    /**
     * Column that triggers a row action, or 0 to let any column do so; it is set to the column of
     * the last underlined field.
     */
    byte selectedIndex = 0;
    short groupId;
    /**
     * 1 if either groupId or subId arrived negative; it is sent with every outgoing packet.
     */
    byte negative;
    short actionId;
    short subId;
    short extraShort;
    /**
     * Together with typeCode, names the request this screen belongs to; applyUpdate matches on
     * both, and getSlotValue cancels by both.
     */
    int pageKey;
    /**
     * A value of -1 makes closing the root panel cancel the pending request.
     */
    int sessionId;
    byte typeCode;
    /**
     * Five bytes: up to four nested item ids leading to the list's container, then the list's own
     * id.
     */
    byte[] keyBytes;
    /**
     * The opening packet, kept until buildPanels has read the layout groups and first rows stored
     * after the header.
     */
    byte[] rawData;
    /**
     * Popup layout kept after its first load, so reopening the popup does not load it again.
     */
    byte[] popupData;

    public static void open(byte[] nb) {
        // The resource id at offset 26 names both the layout to load and, through
        // findSpriteByIdAndType, any screen of this class already on show.
        short resourceId = GameConnection.readShort(nb, 26);
        PageScreen thus = new PageScreen(nb);
        thus.resourceId = resourceId;
        Panel panel = Engine.sceneLoader.findSpriteByIdAndType(resourceId, PageScreen.class.getSimpleName());
        if (panel != null) {
            // duplicate open → reparse layout from cache
            thus.pageData = ((PageScreen)panel.tag).pageData;
            thus.buildPanels();
            // The old panel is hidden after the new one is built, so the screen is not shown
            // twice.
            panel.hide();
        } else {
            // With no earlier screen, update() requests the layout and buildPanels runs later from
            // onEvent.
            thus.update();
        }
    }

    public static void applyUpdate(byte[] packet) {
        // Update packet layout: groupId at 4, actionId at 6, pageKey at 8, typeCode at 12, toggled
        // at 13, row count at 14 and rows from 16.
        short groupId = GameConnection.readShort(packet, 4);
        short actionId = GameConnection.readShort(packet, 6);
        int pageKey = GameConnection.readInt(packet, 8);
        byte typeCode = packet[12];
        Panel panel = null;
        // Only action 0 looks for a target screen; any other action leaves panel null, and the
        // packet is ignored.
        switch (actionId) {
            case 0 -> panel = Engine.sceneLoader.findSpriteByIdAndType(groupId, PageScreen.class.getSimpleName());
            default -> {}
        }
        // A packet whose key or type differs from the screen's is dropped, so rows meant for
        // another request are not appended.
        if (panel != null && ((PageScreen)panel.tag).pageKey == pageKey && ((PageScreen)panel.tag).typeCode == typeCode) {
            PageScreen thus = (PageScreen)panel.tag;
            thus.toggled = packet[13] == 1;
            short rowCount = GameConnection.readShort(packet, 14);
            int dataPos = 16;
            // New rows are written after the existing ones: with 20 rows shown and 10 received,
            // they fill rows 20 to 29 and are numbered 21 to 30.
            short existingRows = thus.listPanel.rowCount;
            thus.listPanel.addCellCount(rowCount);
            MenuItem[][] cells = thus.listPanel.cells;

            for (int row = 0; row < rowCount; row++) {
                int col = 0;
                for (int fieldIndex = 0; fieldIndex < thus.fieldCount; fieldIndex++) {
                    String value = "";
                    long numeric = 0L;
                    switch (thus.fieldTypes[fieldIndex]) {
                        case 48:
                            // dataPos moves past 2 + 2 × length bytes, so a five-character string
                            // takes 12.
                            value = GameConnection.readUnicodeString(packet, dataPos); dataPos += 2 + value.length() * 2;
                            break;
                        case 49:
                            value = String.valueOf(numeric = (long)packet[dataPos]); ++dataPos;
                            break;
                        case 50:
                            value = String.valueOf(numeric = GameConnection.readShort(packet, dataPos)); dataPos += 2;
                            break;
                        case 52:
                            value = String.valueOf(numeric = (long)GameConnection.readInt(packet, dataPos)); dataPos += 4;
                            break;
                        case 56:
                            value = String.valueOf(numeric = GameConnection.readLong(packet, dataPos)); dataPos += 8;
                            break;
                        case 84:
                            // six bytes: date and time, later parts padded to two digits
                            value = packet[dataPos++] + "-";
                            // Each part after the first is zero-padded: bytes 24, 3, 7, 9, 5, 0
                            // give 24-03-07 09:05:00.
                            if (packet[dataPos] < 10) {
                                value += "0";
                            }
                            value = value + String.valueOf(packet[dataPos++]) + "-";
                            if (packet[dataPos] < 10) {
                                value += "0";
                            }
                            value = value + String.valueOf(packet[dataPos++]) + " ";
                            if (packet[dataPos] < 10) {
                                value += "0";
                            }
                            value = value + String.valueOf(packet[dataPos++]) + ":";
                            if (packet[dataPos] < 10) {
                                value += "0";
                            }
                            value = value + String.valueOf(packet[dataPos++]) + ":";
                            if (packet[dataPos] < 10) {
                                value += "0";
                            }
                            value = value + String.valueOf(packet[dataPos++]);
                            numeric = 0L;
                            break;
                        default:
                            // Unknown types read nothing and leave dataPos where it is; the field
                            // counts as empty text and 0.
                            numeric = 0L;
                            value = "";
                    }
                    // The column cursor moves for every format except 52, which stores the value
                    // as the row's hidden key on column 0 without taking a column.
                    switch (thus.fieldFormats[fieldIndex]) {
                        case 48:
                            cells[row + existingRows][col].text = value;
                            ++col;
                            break;
                        case 49:
                            cells[row + existingRows][col].frameDelays = new short[1];
                            cells[row + existingRows][col].frameDelays[0] = (short)numeric;
                            ++col;
                            break;
                        case 52:
                            cells[row + existingRows][0].tag = value;
                            break;
                        case 53:
                            // The numeric value is used directly as an index into
                            // Player.itemNames.
                            cells[row + existingRows][col].text = Player.itemNames[(int)numeric];
                            ++col;
                            break;
                        case 54:
                            // Rank label: the row number, counted across earlier pages, placed
                            // between two fixed characters.
                            cells[row + existingRows][col].text = "\u7b2c" + (row + existingRows + 1) + "\u540d";
                            ++col;
                            break;
                        case 55:
                            // Marks this column as the clickable one for getStatValue and
                            // underlines it.
                            thus.selectedIndex = (byte)col;
                            cells[row + existingRows][col].underlined = true;
                            cells[row + existingRows][col++].text = value;
                            break;
                        case 67:
                            // The first character is a digit choosing one of seven palette
                            // colours, and the rest is shown: "3abc" shows abc in palette colour
                            // 3, while a digit outside 0 to 6 keeps the default colour.
                            byte colorCode = (byte)(value.charAt(0) - 48);
                            cells[row + existingRows][col].text = value.substring(1);
                            if (colorCode >= 0 && colorCode < 7) {
                                cells[row + existingRows][col].activeColor = cells[row + existingRows][col].inactiveColor = GameConstants.colorPalette[colorCode];
                            }
                            ++col;
                            break;
                        case 68:
                            // The first six characters are a hex RGB colour made opaque:
                            // "FF8000abc" shows abc in 0xFFFF8000.
                            cells[row + existingRows][col].text = value.substring(6);
                            int fg0 = 0xFF000000 | Integer.parseInt(value.substring(0, 6), 16);
                            cells[row + existingRows][col].activeColor = cells[row + existingRows][col].inactiveColor = fg0;
                            ++col;
                            break;
                        case 69:
                            thus.selectedIndex = (byte)col;
                            cells[row + existingRows][col].underlined = true;
                            cells[row + existingRows][col].text = value.substring(6);
                            int fg1 = 0xFF000000 | Integer.parseInt(value.substring(0, 6), 16);
                            cells[row + existingRows][col].activeColor = cells[row + existingRows][col].inactiveColor = fg1;
                            ++col;
                            break;
                        case 78:
                            cells[row + existingRows][col].text = "" + (row + existingRows + 1);
                            ++col;
                            break;
                        case 84:
                            cells[row + existingRows][col].text = value;
                            ++col;
                            break;
                        default:
                    }
                }
            }
            // Whatever follows the rows is the continuation data for the next page request; if
            // nothing follows, extraData is set to null.
            thus.extraLength = (byte)(packet.length - dataPos);
            if (thus.extraLength > 0) {
                thus.extraData = new byte[thus.extraLength];
                System.arraycopy(packet, dataPos, thus.extraData, 0, thus.extraLength);
            } else {
                thus.extraData = null;
            }
            thus.listPanel.layoutCells();
            // Clearing hasLabel lets getDefense request the next page again.
            thus.listPanel.hasLabel = false;
            thus.listPanel.onEvent(0, -thus.listPanel.cellSize, -11, 0, (Object)null);
        }
    }

    private PageScreen(byte[] packet) {
        // Header: groupId at 4, actionId at 6, subId at 8, extraShort at 10, pageKey at 12,
        // sessionId at 16, typeCode at 20 and keyBytes at 21 to 25; open() reads the resource id
        // at 26, and buildPanels starts at 28.
        this.groupId = GameConnection.readShort(packet, 4);
        // A negative id is stored as its absolute value, with the sign kept in negative: -12
        // becomes 12 with negative = 1.
        if (this.groupId < 0) {
            this.groupId = (short)(-this.groupId);
            this.negative = 1;
        } else {
            this.negative = 0;
        }
        this.actionId = GameConnection.readShort(packet, 6);
        this.subId = GameConnection.readShort(packet, 8);
        // subId can also set negative, but a positive subId never clears it.
        if (this.subId < 0) {
            this.negative = 1;
            this.subId = (short)(-this.subId);
        }
        this.extraShort = GameConnection.readShort(packet, 10);
        this.pageKey = GameConnection.readInt(packet, 12);
        this.sessionId = GameConnection.readInt(packet, 16);
        int dataPos = 21;
        this.typeCode = packet[20];
        this.keyBytes = new byte[5];
        for (int i = 0; i < this.keyBytes.length; ++i) {
            this.keyBytes[i] = packet[dataPos++];
        }
        this.rawData = packet;
        this.popupData = null;
    }

    /**
     * Needs pageData, from open() or onEvent, and rawData, from the constructor.
     */
    private void buildPanels() {
        // Number of layout groups to fill before the column description starts.
        byte panelIdx = this.rawData[28];
        this.rootPanel = Engine.sceneLoader.parseSprite(this.pageData, 0, (BattleCallback)this);
        // The resource id also opens each next-page request, and tag lets open() and applyUpdate
        // find this screen from its panel.
        this.rootPanel.listenerArg = this.resourceId;
        this.rootPanel.tag = this;
        int i = 29;
        int dataPos = i;
        // Each group takes four path bytes whatever its depth, then a target id, then the controls
        // read by parseControls: with group bytes 3, 0, 0, 0, 7, the controls go into item 7
        // inside item 3, and reading resumes at offset 34.
        while (panelIdx > 0) {
            // follow up to four menu ids down to the container to fill
            byte depth = 0;
            byte menuId = this.rawData[i + depth];
            ScrollContainer currentLevel = this.rootPanel;
            while (menuId > 0) {
                currentLevel = (ScrollContainer)currentLevel.findItemById(menuId);
                menuId = this.rawData[i + ++depth];
                if (depth == 4) break;
            }
            i += 4;
            byte targetId = this.rawData[i++];
            ScrollContainer targetPanel = (ScrollContainer)currentLevel.findItemById(targetId);
            // An unknown target id, or a -1 from parseControls, stops building; the root panel is
            // then never activated and rawData stays set.
            if (targetPanel == null) {
                System.err.println("Panel\u63a7\u4ef6ID\u65e0\u6548:" + targetId);
                return;
            }
            i = Engine.sceneLoader.parseControls(this.rawData, i, targetPanel, this);
            if (i == -1) {
                return;
            }
            dataPos = i;
            --panelIdx;
        }
        // After the groups come the field count, the toggled flag, one type byte and one format
        // byte per field, then a two-byte row count.
        this.fieldCount = this.rawData[dataPos];
        this.toggled = this.rawData[dataPos + 1] == 1;
        dataPos += 2;
        this.fieldTypes = new byte[this.fieldCount];
        this.fieldFormats = new byte[this.fieldCount];
        System.arraycopy(this.rawData, dataPos, this.fieldTypes, 0, this.fieldCount);
        dataPos += this.fieldCount;
        System.arraycopy(this.rawData, dataPos, this.fieldFormats, 0, this.fieldCount);
        dataPos += this.fieldCount;
        short rowCount = GameConnection.readShort(this.rawData, dataPos);
        dataPos += 2;
        byte kb = 0;
        ScrollContainer targetPanel = this.rootPanel;
        byte menuId = this.keyBytes[kb];
        // Same path walk as above, driven by keyBytes; keyBytes[4] then names the list inside the
        // container reached.
        while (menuId > 0) {
            targetPanel = (ScrollContainer)targetPanel.findItemById(menuId);
            menuId = this.keyBytes[++kb];
            if (kb == 4) break;
        }
        if (targetPanel == null) {
            return;
        }
        this.panelType = (short)this.keyBytes[4];
        this.listPanel = (GridWidget)targetPanel.findItemById(this.panelType);
        this.listPanel.addCellCount(rowCount);
        this.listPanel.setLabel("\u6570\u636e\u52a0\u8f7d\u4e2d...");
        // the label waits for getDefense's request: the first rows do not block the next page
        this.listPanel.hasLabel = false;
        MenuItem[][] cells = this.listPanel.cells;
        // Rows are decoded as in applyUpdate, but from row 0 and numbered from 1.
        for (int rowIdx = 0; rowIdx < rowCount; ++rowIdx) {
            int colIdx = 0;
            for (byte field = 0; field < this.fieldCount; ++field) {
                String text = "";
                long numVal = 0L;
                switch (this.fieldTypes[field]) {
                    case 48:
                        text = GameConnection.readUnicodeString(this.rawData, dataPos); dataPos += 2 + text.length() * 2;
                        break;
                    case 49:
                        text = String.valueOf(numVal = (long)this.rawData[dataPos]); ++dataPos;
                        break;
                    case 50:
                        text = String.valueOf(numVal = GameConnection.readShort(this.rawData, dataPos)); dataPos += 2;
                        break;
                    case 52:
                        text = String.valueOf(numVal = (long)GameConnection.readInt(this.rawData, dataPos)); dataPos += 4;
                        break;
                    case 56:
                        text = String.valueOf(numVal = GameConnection.readLong(this.rawData, dataPos)); dataPos += 8;
                        break;
                    case 84:
                        text = this.rawData[dataPos++] + "-";
                        if (this.rawData[dataPos] < 10) text += "0";
                        text = text + String.valueOf(this.rawData[dataPos++]) + "-";
                        if (this.rawData[dataPos] < 10) text += "0";
                        text = text + String.valueOf(this.rawData[dataPos++]) + " ";
                        if (this.rawData[dataPos] < 10) text += "0";
                        text = text + String.valueOf(this.rawData[dataPos++]) + ":";
                        if (this.rawData[dataPos] < 10) text += "0";
                        text = text + String.valueOf(this.rawData[dataPos++]) + ":";
                        if (this.rawData[dataPos] < 10) text += "0";
                        text = text + String.valueOf(this.rawData[dataPos++]);
                        break;
                }
                switch (this.fieldFormats[field]) {
                    case 48:
                        cells[rowIdx][colIdx++].text = text;
                        break;
                    case 49:
                        cells[rowIdx][colIdx].frameDelays = new short[1];
                        cells[rowIdx][colIdx++].frameDelays[0] = (short)numVal;
                        break;
                    case 52:
                        cells[rowIdx][0].tag = text;
                        break;
                    case 53:
                        cells[rowIdx][colIdx++].text = Player.itemNames[(int)numVal];
                        break;
                    case 54:
                        cells[rowIdx][colIdx++].text = "\u7b2c" + (rowIdx + 1) + "\u540d";
                        break;
                    case 55:
                        this.selectedIndex = (byte)colIdx;
                        cells[rowIdx][colIdx].underlined = true;
                        cells[rowIdx][colIdx++].text = text;
                        break;
                    case 67:
                        byte cc = (byte)(text.charAt(0) - 48);
                        cells[rowIdx][colIdx].text = text.substring(1);
                        if (cc >= 0 && cc < 7) {
                            cells[rowIdx][colIdx].activeColor = cells[rowIdx][colIdx].inactiveColor = GameConstants.colorPalette[cc];
                        }
                        ++colIdx;
                        break;
                    case 68:
                        cells[rowIdx][colIdx].text = text.substring(6);
                        int rgb0 = 0xFF000000 | Integer.parseInt(text.substring(0, 6), 16);
                        cells[rowIdx][colIdx].activeColor = cells[rowIdx][colIdx].inactiveColor = rgb0;
                        ++colIdx;
                        break;
                    case 69:
                        this.selectedIndex = (byte)colIdx;
                        cells[rowIdx][colIdx].underlined = true;
                        cells[rowIdx][colIdx].text = text.substring(6);
                        int rgb1 = 0xFF000000 | Integer.parseInt(text.substring(0, 6), 16);
                        cells[rowIdx][colIdx].activeColor = cells[rowIdx][colIdx].inactiveColor = rgb1;
                        ++colIdx;
                        break;
                    case 78:
                        cells[rowIdx][colIdx++].text = "" + (rowIdx + 1);
                        break;
                    case 84:
                        cells[rowIdx][colIdx++].text = text;
                }
            }
        }
        this.extraLength = (byte)(this.rawData.length - dataPos);
        if (this.extraLength > 0) {
            this.extraData = new byte[this.extraLength];
            System.arraycopy(this.rawData, dataPos, this.extraData, 0, this.extraLength);
        } else {
            this.extraData = null;
        }
        this.rootPanel.onEvent(0, 0, -5, 0, (Object)null);
        Engine.sceneLoader.activateSprite(this.rootPanel, true);
        // rawData is dropped once read; pageData is kept so another open() for the same resource
        // can copy it.
        this.rawData = null;
    }

    @Override
    public final int getStatValue(Element2 caller, short clickEvent) {
        // Handles a row click on listPanel or a pick in its popup; the row's hidden key from
        // column 0 is sent as an integer, or 0 if the row has none.
        if (caller == this.listPanel) {
            // Nothing happens when actionId is 0, when no cell is active, or when a clickable
            // column is set and another column was hit.
            if (this.actionId != 0 && this.listPanel.activeCells[0] != null && (this.selectedIndex == 0 || this.selectedIndex == this.listPanel.activeColumn)) {
                // A positive actionId is sent as the request itself; a negative one names, by its
                // absolute value, the popup layout to show.
                if (this.actionId > 0) {
                    int rowData = this.listPanel.cells[this.listPanel.activeRow][0].tag != null ? Integer.parseInt((String)this.listPanel.cells[this.listPanel.activeRow][0].tag) : 0;
                    GameScene.packetSender.sendPacketWithInt(this.groupId, this.actionId, this.negative, rowData);
                } else {
                    if (this.popupPanel == null) {
                        short popupResId = (short)(-this.actionId);
                        if (this.popupData == null) {
                            this.popupData = Engine.loadData(popupResId, (byte)9, new ActorNode());
                        }
                        this.popupPanel = Engine.sceneLoader.parseSprite(this.popupData, 0, (BattleCallback)this);
                        Element2 child = this.popupPanel.topItems;
                        while (child != null) {
                            // Type -53 children are FrameSprites whose textures are fetched before
                            // the panel's -5 event; their frames are set up only after it.
                            if (child.type == -53) {
                                CacheEntry cacheObj = ObjLoader.requestTexture(((FrameSprite)child).pendingId);
                                ((FrameSprite)child).bitmapRef = cacheObj;
                                ((FrameSprite)child).bitmap = (Bitmap)cacheObj.value;
                                ((FrameSprite)child).pendingId = 0;
                            }
                            child = (Element2)child.prev;
                        }
                        this.popupPanel.onEvent(0, 0, -5, 0, (Object)null);
                        child = this.popupPanel.topItems;
                        while (child != null) {
                            if (child.type == -53) {
                                ((FrameSprite)child).initFrames(false);
                            }
                            child = (Element2)child.prev;
                        }
                        Engine.sceneLoader.activateSprite(this.popupPanel, true);
                    }
                    short popupX = Engine.cursor.cursorX;
                    short popupY = Engine.cursor.cursorY;
                    // The popup opens at the cursor, moves above it when it would pass the bottom,
                    // and shifts left at the right edge: cursorY 400, height 120 and screen height
                    // 480 give y 280.
                    if (popupY + this.popupPanel.height2 > Engine.screenHeight) {
                        popupY -= this.popupPanel.height2;
                    }
                    popupX = popupX + this.popupPanel.width2 > Engine.screenWidth ? (short)(Engine.screenWidth - this.popupPanel.width2) : popupX;
                    // Moving the popup above the cursor can put it off the top of the screen, so y
                    // is clamped at 0.
                    if (popupY < 0) {
                        popupY = 0;
                    }
                    this.popupPanel.moveTo(popupX, popupY);
                    this.popupPanel.refreshLayout();
                }
            }
        } else if (this.popupPanel != null && caller.parent == this.popupPanel) {
            if (this.listPanel.activeCells[0] != null) {
                int rowData = this.listPanel.cells[this.listPanel.activeRow][0].tag != null ? Integer.parseInt((String)this.listPanel.cells[this.listPanel.activeRow][0].tag) : 0;
                // The popup item's own value replaces actionId as the action sent.
                GameScene.packetSender.sendPacketWithInt(this.groupId, clickEvent, this.negative, rowData);
            }
            this.popupPanel.hide();
        }
        return 0;
    }

    @Override
    public final int getTeamId(Element2 caller) {
        return 0;
    }

    @Override
    public final int getHitChance(Element2 caller, short eventType) {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 caller, short curVal, int maxVal, int delta) {
        // Reset on every call, so a drag from any other caller, or with toggled false, leaves no
        // request pending.
        this.pressValue = 0;
        if (this.toggled && caller == this.listPanel) {
            this.pressValue = delta;
        }
        return 0;
    }

    @Override
    public final int getDefense(Element2 caller, short curVal) {
        // scrolled to the bottom: request the next page of rows
        if (caller == this.listPanel && this.pressValue < 0 && this.listPanel.scrollY == this.listPanel.totalRowsHeight - this.listPanel.viewHeight && !this.listPanel.hasLabel) {
            // Request layout: two-byte resource id, two zero bytes, the continuation length, then
            // the continuation bytes, giving 5 bytes when there are none.
            byte[] packet = new byte[5 + this.extraLength];
            GameConnection.writeShort(this.rootPanel.listenerArg, packet, 0);
            GameConnection.writeShort((short)0, packet, 2);
            packet[4] = this.extraLength;
            if (this.extraLength > 0) {
                System.arraycopy(this.extraData, 0, packet, 5, this.extraLength);
            }
            // Set before sending, so later scroll events do not repeat the request until
            // applyUpdate clears it.
            this.listPanel.hasLabel = true;
            GameScene.packetSender.sendPacket(this.groupId, this.subId, this.negative, packet);
        }
        return 0;
    }

    @Override
    public final int getSpeed(Element2 caller, short curVal) {
        return 0;
    }

    @Override
    public final int getSlotValue(Panel caller, short curVal) {
        // A closed popup is forgotten, so the next click builds it again from the cached
        // popupData.
        if (this.popupPanel == caller) {
            this.popupPanel = null;
        } else if (this.sessionId == -1) {
            // Closing the main panel of a screen opened with sessionId -1 cancels its outstanding
            // request.
            GameScene.packetSender.cancelRequest(this.pageKey, this.typeCode);
        }
        return 0;
    }

    @Override
    public final int getCritChance(Element2 caller, short curVal) {
        return 0;
    }

    @Override
    protected final void onEvent(int w, int h, int eventType, int extra, Object obj) {
        switch (eventType) {
            case -31:
                // Answer to update()'s request: the cache entry is released and its value is used
                // as the layout bytes.
                ObjLoader.cache.release((CacheEntry)obj);
                this.pageData = (byte[])((CacheEntry)obj).value;
                this.buildPanels();
                break;
            default:
                break;
        }
    }

    @Override
    public final byte checkHit(int code, int keyCode, byte status) {
        return 0;
    }

    @Override
    public final int getLength(int val) {
        return 0;
    }

    @Override
    protected final byte update() {
        // Asks for the layout resource with -31 as the reply event, which onEvent handles.
        Engine.submitRequest(this.resourceId, (byte)2, -31, this, (short)0, (byte)1, (byte)3);
        return 0;
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int style) {
        return false;
    }

    @Override
    public final void release() {
    }
}
