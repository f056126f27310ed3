/*
 * Runs a lottery screen as one shared instance. init reads the draw settings from a packet, and
 * update then asks the engine for a layout resource that comes back as event -31; there the
 * widgets are found and, when drawType is positive, a table request is sent. getStatValue with n
 * equal to 2 sends a draw request and locks the dialog. onDrawResult then either shows a refusal
 * or starts a schedule, and the -7 event case walks a highlight around ten slots, slowing until it
 * stops on the picked slot and claims the prize. loadPrizeTable replaces the grid and
 * loadSavedTable appends to it, from rows that describe their own fields. getDefense sends the
 * kept trailing bytes back for more rows once the list is scrolled to its end.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class Lottery extends Element implements BattleCallback {
    /**
     * Set only by init when it is null and cleared by getSlotValue, so a second init while the
     * screen is open is ignored.
     */
    public static Lottery instance = null;
    
    /**
     * When positive, the table and prize info widgets are looked up and the first table request is
     * sent; otherwise both widget fields stay null.
     */
    short drawType;
    /**
     * Sent as the second packet argument when the draw button is pressed.
     */
    short gameId;
    /**
     * Sent as the second packet argument once the highlight stops on the won slot.
     */
    short prizeId;
    /**
     * First argument of every packet this screen sends.
     */
    short num;
    /**
     * Sent with the saved trailing bytes to ask for further table rows.
     */
    short drawNo;
    short gameNo;
    /**
     * Slot the highlight sits on during the spin, 0 to 9; it wraps to 0 and counts a round at 10.
     */
    byte slotIndex;
    /**
     * Number of full laps finished; each value sets the tick interval, and the spin may stop only
     * in round 4.
     */
    byte round;
    /**
     * Read from each table packet; only the value 1 lets getDamageRange keep the touch position
     * that drives paging.
     */
    byte mode2;
    GridWidget table;
    /**
     * Winning slot from onDrawResult, always within 0 to slots.length - 1.
     */
    byte pickedSlot;
    byte level;
    /**
     * Column of the last underlined cell written by a display code 'E' or '7'.
     */
    byte selectedIndex;
    /**
     * One type code per field, read from loadPrizeTable and reused by loadSavedTable for appended
     * rows.
     */
    byte[] typeCodes;
    byte[] valueCodes;
    /**
     * Bytes left after the last row, or null when none remain; getDefense sends a copy back when
     * asking for more rows.
     */
    byte[] extraData;
    /**
     * Passed as the first argument of the resource request in update.
     */
    short drawCount;
    /**
     * Handle of the running highlight schedule; its interval is changed in place as rounds pass,
     * and it is null once the spin ends.
     */
    Effect rewardSpec;
    /**
     * Set by getDamageRange; getDefense asks for more rows only when it is negative.
     */
    int touchPos;
    Panel loader;
    FrameSprite highlight;
    FrameSprite dialog;
    FrameSprite[] slots;
    AnimSprite prizeInfo;

    /**
     * Reads the settings at fixed offsets: shorts at 4, 6, 8, 10 and 12 and the level byte at 14.
     * It then requests the layout through update, which must happen after the fields are set,
     * since drawCount is its resource argument.
     */
    public static void init(byte[] packetData) {
        if (Lottery.instance == null) {
            Lottery.instance =new Lottery();
            instance.selectedIndex = 0;
            instance.drawCount = GameConnection.readShort(packetData, 4);
            instance.drawType = GameConnection.readShort(packetData, 6);
            instance.gameId = GameConnection.readShort(packetData, 8);
            instance.prizeId = GameConnection.readShort(packetData, 10);
            instance.num = GameConnection.readShort(packetData, 12);
            instance.level = packetData[14];
            Lottery.instance.update();
        }
    }

    /**
     * Acts on the int result at offset 4. The values -1 and -2 each show their own message just
     * below the dialog, any other out-of-range value just unlocks the dialog, and a valid slot
     * starts the spin. This relies on dialog and slots having been set by the -31 event case.
     */
    public final void onDrawResult(byte[] packetData) {
        int res = GameConnection.readInt(packetData, 4);
        switch (res) {
            case -1: {
                Engine.cursor.setTextAt("今天不是抽奖日哦，缝周三、周六可以抽奖！", dialog.startX, (short)(dialog.startY + dialog.height2));
                dialog.touchable = true;
                return;
            }
            case -2: {
                Engine.cursor.setTextAt("你今天已经抽过奖了！", dialog.startX, (short)(dialog.startY + dialog.height2));
                dialog.touchable = true;
                return;
            }
            default: {
                // Keeps pickedSlot a valid slot index, so the stop test in the -7 case can match
                // it in round 4.
                if (res < 0 || res >= slots.length) {
                    dialog.touchable = true;
                    return;
                }
                this.pickedSlot = (byte)res;
                highlight.visible = true;
                // The highlight starts on slot 0, matching slotIndex reset to 0 below, so the
                // first tick shows slot 0 again before moving on.
                highlight.originX = slots[0].originX;
                highlight.contentY = slots[0].contentY;
                highlight.width = slots[0].width;
                highlight.height = slots[0].height;
                // Schedules ticks every 150 ms for round 0. The interval later becomes 100, 70,
                // 150 and then 500 as rounds 1 to 4 begin.
                rewardSpec = GameScene.ticker1.schedule(this, 150);
                slotIndex = round = 0;
            }
        }
    }

    /**
     * Fills the grid from a packet with this layout: a field count at byte 26, a mode byte at 27,
     * that many type codes then that many display codes from 28, a 2-byte row count, then the
     * rows. Each field of a row is read by its type code and written by its display code, and col
     * advances only for codes that fill a cell.
     */
    public final void loadPrizeTable(byte[] packetData) {
        drawNo = GameConnection.readShort(packetData, 8);
        gameNo = GameConnection.readShort(packetData, 10);
        int headerFields = packetData[26];
        // The count is a signed byte, so values above 127 are negative and rejected. The length
        // test covers only the header. With 3 fields, the codes take bytes 28 to 33 and the row
        // count takes 34 and 35, so at least 36 bytes are needed. Row data is not checked.
        if (headerFields < 0 || 28 + headerFields * 2 + 2 > packetData.length) {
            return;
        }
        mode2 = packetData[27];
        byte[] typeCodes = new byte[headerFields];
        byte[] valueCodes = new byte[headerFields];
        this.typeCodes = typeCodes;
        this.valueCodes = valueCodes;
        System.arraycopy(packetData, 28, typeCodes, 0, headerFields);
        int cursor = 28 + headerFields;
        System.arraycopy(packetData, cursor, valueCodes, 0, headerFields);
        cursor += headerFields;
        short rowCount = GameConnection.readShort(packetData, cursor);
        cursor += 2;
        // Existing cells are cleared first, so this packet replaces the table, unlike
        // loadSavedTable, which appends.
        if (table.rowCount > 0) {
            table.clearCells();
        }
        table.addCellCount(rowCount);
        MenuItem[][] cells = table.cells;
        for (int row = 0; row < rowCount; ++row) {
            int col = 0;
            for (int field = 0; field < headerFields; ++field) {
                // A type code not listed below reads nothing and leaves cursor where it was, so
                // the field shows as an empty string with value 0.
                String text = "";
                long value = 0L;
                // type codes: '0' string, '1' byte, '2' short, '4' int, '8' long, 'T' date and time
                switch (typeCodes[field]) {
                    // Reads six bytes as year, month, day, hour, minute and second, and pads every
                    // byte after the first with a leading zero when it is below 10. The bytes 24,
                    // 5, 3, 9, 7, 30 become "24-05-03 09:07:30".
                    case 84: {
                        text = new StringBuilder(String.valueOf(String.valueOf(packetData[cursor++]))).append("-").toString();
                        if (packetData[cursor] < 10) {
                            text = new StringBuilder(String.valueOf(text)).append("0").toString();
                        }
                        text = new StringBuilder(String.valueOf(text)).append(String.valueOf(packetData[cursor++])).append("-").toString();
                        if (packetData[cursor] < 10) {
                            text = new StringBuilder(String.valueOf(text)).append("0").toString();
                        }
                        text = new StringBuilder(String.valueOf(text)).append(String.valueOf(packetData[cursor++])).append(" ").toString();
                        if (packetData[cursor] < 10) {
                            text = new StringBuilder(String.valueOf(text)).append("0").toString();
                        }
                        text = new StringBuilder(String.valueOf(text)).append(String.valueOf(packetData[cursor++])).append(":").toString();
                        if (packetData[cursor] < 10) {
                            text = new StringBuilder(String.valueOf(text)).append("0").toString();
                        }
                        text = new StringBuilder(String.valueOf(text)).append(String.valueOf(packetData[cursor++])).append(":").toString();
                        if (packetData[cursor] < 10) {
                            text = new StringBuilder(String.valueOf(text)).append("0").toString();
                        }
                        text = new StringBuilder(String.valueOf(text)).append(String.valueOf(packetData[cursor++])).toString();
                        break;
                    }
                    case 49: {
                        value = packetData[cursor++];
                        text = String.valueOf(value);
                        break;
                    }
                    case 50: {
                        value = GameConnection.readShort(packetData, cursor);
                        cursor += 2;
                        text = String.valueOf(value);
                        break;
                    }
                    case 52: {
                        value = GameConnection.readInt(packetData, cursor);
                        cursor += 4;
                        text = String.valueOf(value);
                        break;
                    }
                    case 56: {
                        value = GameConnection.readLong(packetData, cursor);
                        text = String.valueOf(value);
                        cursor += 8;
                        break;
                    }
                    case 48: {
                        // The cursor skips 2 bytes plus 2 per character, so the string is read as
                        // a 2-byte header followed by two-byte characters.
                        text = GameConnection.readString(packetData, cursor);
                        cursor += 2 + text.length() * 2;
                        value = 0L;
                        break;
                    }
                }
                // the display code decides how the field goes into the row's cells
                switch (valueCodes[field]) {
                    case 84: {
                        cells[row][col++].text = text;
                        break;
                    }
                    case 48: {
                        cells[row][col++].text = text;
                        break;
                    }
                    // The number is kept in a one-element frameDelays array instead of the cell
                    // text, which is left unchanged.
                    case 49: {
                        cells[row][col].frameDelays=new short[1];
                        cells[row][col++].frameDelays[0]=(short) value;
                        break;
                    }
                    // Treats the value as an index into Player.names; playerName gives an empty
                    // string when it is out of range.
                    case 53: {
                        cells[row][col++].text = playerName(value);
                        break;
                    }
                    // Shows the 1-based row position and reads nothing from the field's text.
                    case 78: {
                        cells[row][col++].text = new StringBuilder().append(row + 1).toString();
                        break;
                    }
                    case 54: {
                        cells[row][col++].text = "第" + (row + 1) + "名";
                        break;
                    }
                    case 55: {
                        selectedIndex = (byte)col;
                        cells[row][col].underlined = true;
                        cells[row][col++].text = text;
                        break;
                    }
                    // Stores the field as an int tag on column 0 of the row without using up a
                    // column. parseInt throws if the text is not a plain integer.
                    case 52: {
                        cells[row][0].tag = Integer.parseInt(text);
                        break;
                    }
                    // The first character is a digit that picks one of 7 palette colours for both
                    // states, and the rest is shown. For "3Gold" the cell shows "Gold" in palette
                    // colour 3; a digit outside 0 to 6 keeps the text but leaves the colours
                    // unchanged.
                    case 67: {
                        int fmt = (byte) (text.charAt(0) - '0');
                        cells[row][col].text = text.substring(1);
                        if (fmt >= 0 && fmt < 7) {
                            cells[row][col].inactiveColor=GameConstants.colorPalette[fmt];
                            cells[row][col++].activeColor=GameConstants.colorPalette[fmt];
                            break;
                        }
                        ++col;
                        break;
                    }
                    // Underlines the cell and then falls through to the colour handling below.
                    case 69: {
                        selectedIndex = (byte)col;
                        cells[row][col].underlined = true;
                    }
                    // The first six characters are a hex RGB value with alpha forced to opaque,
                    // and the rest is the text. For "FF0000Gold" the cell shows "Gold" in
                    // 0xFFFF0000, used for both states.
                    case 68: {
                        cells[row][col].text = text.substring(6);
                        final int color = 0xFF000000 | Integer.parseInt(text.substring(0, 6), 16);
                        MenuItem menuItem = cells[row][col];
                        MenuItem menuItem2 = cells[row][col++];
                        int colorValue;
                        menuItem2.inactiveColor = (colorValue = color);
                        menuItem.activeColor = colorValue;
                    }
                }
            }
        }
        // Whatever the rows did not use is kept for the next paging request.
        int trailLen = packetData.length - cursor;
        if (trailLen > 0) {
            byte[] trail = new byte[trailLen];
            System.arraycopy(packetData, cursor, trail, 0, trailLen);
            extraData = trail;
        }
        else {
            extraData = null;
        }
        // Clearing hasLabel ends the loading label state, so getDefense may ask for the next page
        // again.
        table.layoutCells();
        table.hasLabel = false;
        prizeInfo.visible = false;
    }

    /**
     * Appends rows from a packet with the mode byte at 13, a row count at 14 and rows from 16. It
     * decodes them with the type and display codes kept from the last loadPrizeTable, so that call
     * must come first. New rows are written after the existing ones, and their numbers and ranks
     * continue from there.
     */
    public final void loadSavedTable(byte[] packetData) {
        final GridWidget table = this.table;
        this.mode2 = packetData[13];
        short rowCount = GameConnection.readShort(packetData, 14);
        int cursor = 16;
        // Row count before appending. With 20 rows already shown, the first new row lands at index
        // 20, and an 'N' code shows it as "21".
        final short firstRow = table.rowCount;
        table.addCellCount(rowCount);
        MenuItem[][] array = table.cells;
        byte[] typeCodes = this.typeCodes;
        byte[] valueCodes = this.valueCodes;
        for (int row = 0; row < rowCount; ++row) {
            int col = 0;
            for (int i = 0; i < typeCodes.length; ++i) {
                String text = "";
                long value = 0L;
                switch (typeCodes[i]) {
                    case 48: {
                        text = GameConnection.readString(packetData, cursor);
                        cursor += 2 + text.length() * 2;
                        break;
                    }
                    case 49: {
                        value = packetData[cursor++];
                        text = String.valueOf(value);
                        break;
                    }
                    case 52: {
                        value = GameConnection.readInt(packetData, cursor);
                        cursor += 4;
                        text = String.valueOf(value);
                        break;
                    }
                    case 50: {
                        value = GameConnection.readShort(packetData, cursor);
                        cursor += 2;
                        text = String.valueOf(value);
                        break;
                    }
                    case 84: {
                        text = new StringBuilder(String.valueOf(String.valueOf(packetData[cursor++]))).append("-").toString();
                        if (packetData[cursor] < 10) {
                            text = new StringBuilder(String.valueOf(text)).append("0").toString();
                        }
                        text = new StringBuilder(String.valueOf(text)).append(String.valueOf(packetData[cursor++])).append("-").toString();
                        if (packetData[cursor] < 10) {
                            text = new StringBuilder(String.valueOf(text)).append("0").toString();
                        }
                        text = new StringBuilder(String.valueOf(text)).append(String.valueOf(packetData[cursor++])).append(" ").toString();
                        if (packetData[cursor] < 10) {
                            text = new StringBuilder(String.valueOf(text)).append("0").toString();
                        }
                        text = new StringBuilder(String.valueOf(text)).append(String.valueOf(packetData[cursor++])).append(":").toString();
                        if (packetData[cursor] < 10) {
                            text = new StringBuilder(String.valueOf(text)).append("0").toString();
                        }
                        text = new StringBuilder(String.valueOf(text)).append(String.valueOf(packetData[cursor++])).append(":").toString();
                        if (packetData[cursor] < 10) {
                            text = new StringBuilder(String.valueOf(text)).append("0").toString();
                        }
                        text = new StringBuilder(String.valueOf(text)).append(String.valueOf(packetData[cursor++])).toString();
                        break;
                    }
                    case 56: {
                        value = GameConnection.readLong(packetData, cursor);
                        text = String.valueOf(value);
                        cursor += 8;
                        break;
                    }
                }
                switch (valueCodes[i]) {
                    case 69: {
                        this.selectedIndex = (byte)col;
                        array[row + firstRow][col].underlined = true;
                    }
                    // Unlike loadPrizeTable, this case ends with a break; here it is not the last
                    // case.
                    case 68: {
                        array[row + firstRow][col].text = text.substring(6);
                        final int color = 0xFF000000 | Integer.parseInt(text.substring(0, 6), 16);
                        MenuItem menuItem = array[row + firstRow][col];
                        MenuItem menuItem2 = array[row + firstRow][col++];
                        int colorValue;
                        menuItem2.inactiveColor = (colorValue = color);
                        menuItem.activeColor = colorValue;
                        break;
                    }
                    case 84: {
                        array[row + firstRow][col++].text = text;
                        break;
                    }
                    case 78: {
                        array[row + firstRow][col++].text = new StringBuilder().append(row + firstRow + 1).toString();
                        break;
                    }
                    case 48: {
                        array[row + firstRow][col++].text = text;
                        break;
                    }
                    case 52: {
                        array[row + firstRow][0].tag = Integer.parseInt(text);
                        break;
                    }
                    case 67: {
                        final int fmt = (byte) (text.charAt(0) - '0');
                        array[row + firstRow][col].text = text.substring(1);
                        if (fmt >= 0 && fmt < 7) {
                            MenuItem menuItem3 = array[row + firstRow][col];
                            MenuItem menuItem4 = array[row + firstRow][col++];
                            int paletteColor;
                            menuItem4.inactiveColor = (paletteColor = GameConstants.colorPalette[fmt]);
                            menuItem3.activeColor = paletteColor;
                            break;
                        }
                        ++col;
                        break;
                    }
                    case 53: {
                        array[row + firstRow][col++].text = playerName(value);
                        break;
                    }
                    case 49: {
                        array[row + firstRow][col].frameDelays = new short[1];
                        array[row + firstRow][col++].frameDelays[0]=(short) value;
                        break;
                    }
                    case 54: {
                        array[row + firstRow][col++].text = "第" + (row + firstRow + 1) + "名";
                        break;
                    }
                    case 55: {
                        this.selectedIndex = (byte)col;
                        array[row + firstRow][col].underlined = true;
                        array[row + firstRow][col++].text = text;
                        break;
                    }
                }
            }
        }
        // Replaces the trailing bytes with this packet's remainder, or with null when nothing is
        // left, which decides what the next paging request sends.
        final int trailLen = packetData.length - cursor;
        if (trailLen > 0) {
            final byte[] extraData = new byte[trailLen];
            System.arraycopy(packetData, cursor, extraData, 0, trailLen);
            this.extraData = extraData;
        }
        else {
            this.extraData = null;
        }
        table.layoutCells();
        table.hasLabel = false;
        // Passes the negative cell size to the table as an event; the table handles it.
        table.onEvent(0, -table.cellSize, -11, 0, null);
    }

    /**
     * Returns the name at that index, or an empty string when the index is negative or past the
     * end of Player.names.
     */
    private static String playerName(long index) {
        if (index < 0 || index >= Player.names.length) {
            return "";
        }
        return Player.names[(int) index];
    }

    /**
     * This callback and the other stubs below it return 0, or false for draw, and change nothing.
     * They are checkHit, getTeamId, reset, release, getCritChance, draw, getSpeed, getHitChance
     * and getLength.
     */
    @Override
    public final byte checkHit(final int x, final int y, final byte b) {
      return 0;
  }

    /**
     * The touch position is reset on every call and kept only for the table in mode 1, so paging
     * can never start while mode2 is any other value.
     */
    @Override
    public final int getDamageRange(final Element2 widget, final short id, final int pos, final int touchPos) {
        this.touchPos = 0;
        if (this.mode2 == 1 && widget == this.table) {
            this.touchPos = touchPos;
        }
        return 0;
    }

    /**
     * Handles two events: -31 builds the screen from the loaded layout bytes, and -7 moves the
     * spinning highlight one slot per call.
     */
    @Override
    protected final void onEvent(int x, int y, int event, int arg, Object data) {
        switch (event) {
            case -31: {
                // The entry is removed from the cache before its bytes are used, so the layout is
                // not kept there after building.
                ObjLoader.cache.remove((CacheEntry)data);
                final byte[] layoutData = (byte[])((CacheEntry)data).value;
                this.loader = Engine.sceneLoader.load(layoutData, 0, (BattleCallback)this);
                if (this.drawType > 0) {
                    this.table = (GridWidget)this.loader.findChild(1);
                    this.prizeInfo = (AnimSprite)this.loader.findChild(105);
                }
                this.highlight = (FrameSprite)this.loader.findChild(3);
                this.dialog = (FrameSprite)this.loader.findChild(2);
                // Layout children 10 to 19 are the ten slots; the prize text of slot k is read
                // later from child k + 20.
                this.slots = new FrameSprite[10];
                for (int i = 0; i < 10; ++i) {
                    this.slots[i] = (FrameSprite)this.loader.findChild(i + 10);
                }
                this.loader.onEvent(0, 0, -5, 0, null);
                if (this.drawType > 0) {
                    com.SybeNex.ui.GameScene.packetSender.sendPacketWithBody(this.num, this.drawType, this.level, null);
                }
                Engine.sceneLoader.activateSprite(this.loader, true);
                break;
            }
            case -7: {
                this.highlight.originX = this.slots[this.slotIndex].originX;
                this.highlight.contentY = this.slots[this.slotIndex].contentY;
                this.highlight.width = this.slots[this.slotIndex].width;
                this.highlight.height = this.slots[this.slotIndex].height;
                // The stop test runs before advancing, and only in round 4. With pickedSlot 3
                // there are four laps of 10 ticks, then the ticks on slots 0 to 3, so the spin
                // stops on the 44th tick.
                if (this.round == 4 && this.slotIndex == this.pickedSlot) {
                    TaskScheduler.cancel(this.rewardSpec);
                    this.dialog.touchable = true;
                    // Pauses for the last interval, 500 ms in round 4, before claiming the prize
                    // and showing the win dialog. The return also skips the repaint below.
                    Engine.delay(this.rewardSpec.interval);
                    GameScene.packetSender.sendPacketWithBody(this.num, this.prizeId, this.level, null);
                    final String message = "恭喜，你中奖了\r\n奖品为:" + ((AnimSprite)this.loader.findChild(this.pickedSlot + 20)).text;
                    SimpleDialog.updateSlot("中奖提示", message, (byte) 1);
                    this.rewardSpec = null;
                    return;
                }
                ++this.slotIndex;
                // After slot 9 the highlight wraps to slot 0 and the round counter rises, which
                // changes the running schedule's interval.
                if (this.slotIndex == 10) {
                    this.slotIndex = 0;
                    ++this.round;
                    switch (round) {
                        case 1:
                            this.rewardSpec.interval = 100;
                            break;
                        case 2:
                            this.rewardSpec.interval = 70;
                            break;
                        case 3:
                            this.rewardSpec.interval = 150;
                            break;
                        case 4:
                            this.rewardSpec.interval = 500;
                            break;
                        // A round past 4 cancels the schedule, unlocks the dialog and hides the
                        // highlight.
                        default:
                            TaskScheduler.cancel(this.rewardSpec);
                            this.dialog.touchable = true;
                            this.highlight.visible = false;
                    }
                }
                this.loader.repaint();
            }
        }
    }

    @Override
    public final int getTeamId(final Element2 widget) {
        return 0;
    }

    /**
     * Asks the engine for the layout resource, passing -31 and this object; the -31 event case
     * then builds the screen from it.
     */
    @Override
    protected final byte update() {
        Engine.requestResource(this.drawCount, (byte) 2, -31, this, (short)0, (byte) 1, (byte) 3);
        return 0;
    }

    @Override
    protected final void reset() {
    }

    @Override
    public final void release() {
    }

    @Override
    public final int getCritChance(final Element2 widget, final short n) {
        return 0;
    }

    @Override
    public final boolean draw(final Canvas canvas, final Paint paint, final int n) {
        return false;
    }

    /**
     * Asks for more rows when the table is scrolled to its last row, the touch position is
     * negative and no loading label is shown. The label then blocks further requests until a load
     * clears it.
     */
    @Override
    public final int getDefense(final Element2 widget, final short n) {
        if (this.table == widget) {
            final GridWidget table = this.table;
            if (this.touchPos < 0 && table.scrollY == table.totalRowsHeight - table.viewHeight && !table.hasLabel) {
                // shown before the request goes, as its answer may come first
                table.setLabel("正在加载排名数据...");
                // Sends a copy of the trailing bytes, so the request holds what the last loaded
                // packet left over.
                final byte[] extraData = new byte[this.extraData.length];
                System.arraycopy(this.extraData, 0, extraData, 0, this.extraData.length);
                com.SybeNex.ui.GameScene.packetSender.sendPacketWithBody(this.num, this.drawNo, this.level, extraData);
            }
        }
        return 0;
    }

  @Override
  public final int getSpeed(final Element2 widget, short n) {
      return 0;
  }

  @Override
  public final int getHitChance(final Element2 widget, short n) {
      return 0;
  }

    @Override
    public final int getLength(final int n) {
        return 0;
    }

  /**
   * Drops the schedule handle, the layout and its widgets, and clears the shared instance, so the
   * next init builds a new screen.
   */
  @Override
  public final int getSlotValue(final Panel panel, final short n) {
      this.rewardSpec = null;
      this.loader = null;
      this.table = null;
      this.prizeInfo = null;
      this.highlight = null;
      this.dialog = null;
      this.slots = null;
      com.SybeNex.ui.Lottery.instance = null;
      return 0;
  }

    /**
     * For n equal to 2, it moves the dialog 2 pixels for 150 ms as press feedback and then sends
     * the draw request.
     */
    @Override
    public final int getStatValue(final Element2 widget, final short n) {
        switch (n) {
            case 2: {
                this.dialog.originX += 2;
                this.dialog.contentY += 2;
                Engine.delay(150);
                this.dialog.originX -= 2;
                this.dialog.contentY -= 2;
                GameScene.packetSender.sendPacketWithBody(this.num, this.gameId, this.level, null);
                // The dialog stays locked until onDrawResult unlocks it on a refusal or invalid
                // result, or until the spin ends.
                this.dialog.touchable = false;
            }
        }
        return 0;
    }
}
