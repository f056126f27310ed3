/*
 * Shows the detail window for one court office and sends the server requests to apply for, appoint
 * to, dismiss from or resign that office. open() stores the current holder and office index in a
 * shared singleton and calls update(), which first requests the window layout asynchronously; the
 * loaded bytes come back in onEvent and re-enter update() to build the window. The button's
 * caption and action tag depend on the player's rank compared with requiredLevels and on whether
 * the player holds the office. getStatValue turns clicks and dialog confirmations into 6-byte
 * request bodies, updateDescription and showTaskList fill in server replies, and getSlotValue
 * clears references when the main window closes.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class OfficeMenu extends Element implements BattleCallback {
    public static OfficeMenu instance = null;
    /**
     * Indexed by office number; entry 0 is empty, and offices 8 and 9 share one title.
     */
    public static final String[] titles =
            {null, "国王", "丞相", "大将军", "左将军", "右将军", "中书令", "尚书令", "捕头", "捕头", "吏部尚书", "户部尚书", "兵部尚书", "工部尚书", "御林军"};
    /**
     * Rank compared for equality with the player's rank in update(), indexed by office, to decide
     * who may appoint or dismiss.
     */
    public static final byte[] requiredLevels =      {100, 100,      1,     1,    3,    3,   2,   2,   4,    5,    6, 6, 7, 7};
    /**
     * Per-office description cache filled by updateDescription; it survives between openings
     * because the singleton is reused.
     */
    String[] descriptions;
    Panel window;
    TextBlock titleLabel;
    TextBlock holderLabel;
    TextLabel editButton;
    /** The panel for the candidate list. */
    Panel taskWindow;
    /** The NamedEntry for the current officeholder. Or null if not filled */
    NamedEntry target;
    /**
     * Window layout bytes; null until the load started in update() completes, after which later
     * opens build the window directly.
     */
    byte[] descBytes;
    /**
     * Index into titles, descriptions and requiredLevels.
     */
    byte office;
    /**
     * Prevents a second layout load from starting while one is in flight.
     */
    boolean loading;

    /**
     * The singleton is created on first use only, so cached descriptions and layout bytes carry
     * over to later offices.
     */
    public static void open(Object data, byte type) {
        if (instance == null) {
            instance = new OfficeMenu();
            instance.descriptions = new String[titles.length];
        }
        instance.target = (NamedEntry) data;
        instance.office = type;
        instance.update();
    }

    @Override
    protected final void reset() {
    }

    @Override
    protected final void onEvent(final int action, final int v, final int v2, final int v3, final Object obj) {
        // Code -31 is the completion code passed to Engine.openRequest in update(); the cache
        // entry is evicted, loading is cleared, and update() reruns only when bytes arrived.
        switch (v2) {
            case -31: {
                ObjLoader.cache.evict((CacheEntry) obj);
                final Object value = ((CacheEntry) obj).value;
                loading = false;
                if ((descBytes = (byte[]) value) != null) {
                    update();
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected final byte update() {
        // Three paths: missing layout starts a load, layout with no window builds and shows the
        // window, and an existing window is moved back into the sprite list.
        if (descBytes != null) {
            if (window == null) {
                window = Engine.sceneLoader.parseSprite(descBytes, 0, this);
                holderLabel = (TextBlock) window.findChild(2);
                editButton = (TextLabel) window.findChild(3);
                final ScrollContainer scrollPanel = (ScrollContainer) window.findChild(1);
                titleLabel = (TextBlock) scrollPanel.findItemById(1);
                String desc;
                // Offices 8 and 9 share description slot 8, matching updateDescription.
                if (office == 9)
                    desc = descriptions[8];
                else
                    desc = descriptions[office];
                // A missing description shows a placeholder, and a request for it is sent once the
                // window is active; the reply lands in updateDescription.
                if (desc == null) {
                    titleLabel.caption = "职位描述正在加载中...";
                } else {
                    titleLabel.caption = desc;
                }
                // The tag picks the action in getStatValue case 3: 1 apply, 2 appoint, 3 dismiss,
                // 4 resign, 0 none. For a vacant office a matching rank may appoint; otherwise the
                // button gets tag 0 with useClip off when a guild message is pending or the office
                // is below 8, and offers an application in all other cases.
                if (target == null) {
                    holderLabel.caption = "当前任职者：--";
                    if (GameScene.mapRenderer.rank == requiredLevels[office]) {
                        editButton.caption = "任命此官";
                        editButton.tag = (byte) 2;
                    } else if ((GuildPanel.pendingMessage != null) || (office < 8)) {
                        editButton.useClip = false;
                        editButton.tag = (byte) 0;
                    } else {
                        editButton.caption = "申请此官";
                        editButton.tag = (byte) 1;
                    }

                } else {
                    holderLabel.caption = "当前任职者：" + target.label;
                    // Another player's office may be dismissed only by the matching rank; if the
                    // player holds it, the button resigns, with rank 1 getting the abdication
                    // caption.
                    if (target.value != GameScene.mapRenderer.id) {
                        if (GameScene.mapRenderer.rank == requiredLevels[office]) {
                            editButton.caption = "罢免此官";
                            editButton.tag = (byte) 3;
                        } else {
                            editButton.useClip = false;
                            editButton.tag = (byte) 0;
                        }
                    } else {
                        if (GameScene.mapRenderer.rank == 1) {
                            editButton.caption = "帝王退位";
                        } else {
                            editButton.caption = "挂印归乡";
                        }
                        editButton.tag = (byte) 4;
                    }
                }
                window.onEvent(0, 0, -5, 0, null);
                Engine.sceneLoader.activateSprite(window, true);
                if (desc == null) {
                    GameScene.packetSender.sendPacketWithInt((short) 0, (short) 126, (byte) 1, office);
                }
            } else {
                Engine.sceneLoader.moveSpriteToList(window);
            }
        } else {
            // Synchronized with the loading flag so concurrent calls start only one request.
            synchronized (this) {
                if (!loading) {
                    loading = true;
                    Engine.openRequest(155, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 3);
                }
            }
        }
        return 0;
    }

    @Override
    public final void release() {
    }

    @Override
    public final boolean draw(final Canvas g, final Paint p, final int f) {
        return false;
    }

    @Override
    public final byte checkHit(final int v, final int v2, final byte b) {
        return 0;
    }

    @Override
    public final int getLength(final int length) {
        return 0;
    }

    @Override
    public final int getStatValue(final Element2 act, final short cmd) {
        switch (cmd) {
            case 3: {
                // The tag set in update() selects the action.
                switch ((Byte) act.tag) {
                    case 1: {
                        // Applying is refused for any non-zero rank; confirming returns code 4,
                        // handled below, while code 5 has no case and does nothing.
                        if (GameScene.mapRenderer.rank != 0) {
                            SimpleDialog.showMessage("提示", "你已经有官职在身，不能再申请官职了", (byte) 1);
                            break;
                        }
                        SimpleDialog.showWithOptions("申请官职", "确定;取消", "你确定要申请;#FF0000" + titles[office] +
                                ";这个官职吗？【任期至少一周】", new short[]{4, 5}, this);
                        break;
                    }
                    // Appoint: request the candidate list, or show it again
                    case 2: {
                        // The first click asks the server for candidates with opcode 9 (office at
                        // byte 1, holder id at offset 2 when there is one); the reply builds
                        // taskWindow in showTaskList. Later clicks just reshow the stored window.
                        if (taskWindow == null) {
                            byte[] buf = new byte[6];
                            buf[0] = 9;
                            buf[1] = office;
                            if (target != null) {
                                GameConnection.writeShort(target.value, buf, 2);
                            }
                            GameScene.packetSender.sendPacketWithBody((short) 0, (short) 127, (byte) 1, buf);
                        } else {
                            taskWindow.visible = true;
                            Engine.sceneLoader.moveSpriteToList(taskWindow);
                            Engine.sceneLoader.activateSpriteNoQueue(taskWindow);
                        }
                        break;
                    }
                    // Dismiss the current holder
                    case 3: {
                        // Confirming returns code 6.
                        SimpleDialog.showWithOptions("罢免官职", "确定;取消", "你确定要罢免 ;#00FF00" + target.label + ";的官职吗？", new short[]{6, 5}, this);
                        break;
                    }
                    case 4: {
                        // Confirming either dialog returns code 7; office 1 gets the abdication
                        // wording.
                        final short[] options = {7, 5};
                        // Tendered resignation button clicked
                        if (office == 1) {
                            SimpleDialog.showWithOptions("挂印归乡", "确定;取消", "你乃一国之君，你确定要退位吗？【退位后，帮会要72小时后才能夺王】", options, this);
                        } else {
                            SimpleDialog.showWithOptions("挂印归乡", "确定;取消", "辞退官职后，至少72小时才能上任国家职务，你确定要辞退 ;#00FF00" + titles[office] + ";官职吗？", options, this);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Confirmation from the candidate dialog (code 8): sends opcode 2 with the selected
            // row's player id, then closes the main window.
            case 8: {
                if (taskWindow != null) {
                    final GridWidget list = (GridWidget) taskWindow.findChild(40);
                    if (list.rowCount != 0 && list.activeRow >= 0) {
                        final NamedEntry e = (NamedEntry) list.cells[list.activeRow][0].tag;
                        final byte[] buf = new byte[6];
                        buf[0] = 2;
                        buf[1] = office;
                        GameConnection.writeShort(e.value, buf, 2);
                        GameScene.packetSender.sendPacketWithBody((short) 0, (short) 127, (byte) 1, buf);
                        window.release();
                    }
                }
                break;
            }
            // The row's NamedEntry is stored on its first cell by showTaskList; nothing happens
            // when the list is empty or no row is active.
            case 40: {
                final GridWidget list = (GridWidget) act;
                if (list.rowCount != 0 && list.activeRow >= 0) {
                    final NamedEntry e = (NamedEntry) list.cells[list.activeRow][0].tag;
                    // Column 2 is the appoint link. Column 0, the name, selects that player in the
                    // character sheet.
                    if (list.activeColumn == 2) {
                        SimpleDialog.showWithOptions("任命官职", "确定;取消", "你确定要任命 ;#00FF00" + e.label + ";为" + titles[office] + "吗？", new short[]{8, 5}, this);
                    } else if (list.activeColumn == 0) {
                        GameScene.mapRenderer.sideMenu.selectedId = e.value;
                        GameScene.mapRenderer.sideMenu.update();
                    }
                }
                break;
            }
            /** Close button clicked */
            case 50: {
                window.release();
                break;
            }
            /** Task list window close button clicked */
            case 51: {
                // Hides the candidate list and returns focus to the main window; the list is kept
                // for reuse.
                taskWindow.visible = false;
                Engine.sceneLoader.activateSpriteNoQueue(window);
                break;
            }
            // Codes 4, 6 and 7 come from confirmation dialogs and send opcodes 1 (apply), 3
            // (dismiss) and 4 (resign), using the same 6-byte layout as case 2, then close the
            // window.
            case 4:
                final byte[] buf2 = new byte[6];
                buf2[0] = 1;
                buf2[1] = office;
                if (target != null) {
                    GameConnection.writeShort(target.value, buf2, 2);
                }
                GameScene.packetSender.sendPacketWithBody((short) 0, (short) 127, (byte) 1, buf2);
                Player.showMessage("正在处理您的指令...", 0);
                window.release();
                break;
            case 6: {
                final byte[] buf3 = new byte[6];
                buf3[0] = 3;
                buf3[1] = office;
                if (target != null) {
                    GameConnection.writeShort(target.value, buf3, 2);
                }
                GameScene.packetSender.sendPacketWithBody((short) 0, (short) 127, (byte) 1, buf3);
                Player.showMessage("正在处理您的指令...", 0);
                window.release();
                break;
            }
            case 7:
                final byte[] buf4 = new byte[6];
                buf4[0] = 4;
                buf4[1] = office;
                if (target != null) {
                    GameConnection.writeShort(target.value, buf4, 2);
                }
                GameScene.packetSender.sendPacketWithBody((short) 0, (short) 127, (byte) 1, buf4);
                Player.showMessage("正在处理您的指令...", 0);
                window.release();
                break;
            default:
                break;
        }
        return 0;
    }

    public final void updateDescription(final byte[] data) {
        // The string read from offset 4 starts with one character naming the slot: '0'-'9' give
        // 0-9, and 'A' onward gives 10 upward, so 'B' (66) gives 66+10-65 = 11; the rest of the
        // string is the text.
        final String s = GameConnection.readUnicodeString(data, 4);
        final int ind = s.charAt(0);
        byte b;
        if (ind >= 65) {
            b = (byte) (ind + 10 - 65);
        } else {
            b = (byte) (ind - 48);
        }
        final String tDescription = s.substring(1);
        descriptions[b] = tDescription;
        // The label is refreshed only when this slot is the one on screen, with office 9 mapped to
        // slot 8.
        byte i = office;
        if (i == 9) {
            i = 8;
        }
        if (b == i && window != null) {
            titleLabel.caption = tDescription;
            window.onEvent(0, 0, -5, 0, null);
        }
    }

    /**
     * Builds and shows the appointment window from a received candidate list.
     */
    public final void showTaskList(final byte[] buf, int off) {
        // Builds only one candidate window per main window, and only while the main window exists.
        if (window == null || taskWindow != null) return;
        byte[] buf2 = Engine.buildPacket(156, (byte) 9, new ActorNode());
        taskWindow = Engine.sceneLoader.parseSprite(buf2, 0, this);
        GridWidget list = (GridWidget) taskWindow.findChild(40);
        TextBlock desc = (TextBlock) taskWindow.findChild(2);
        desc.caption = "任命官职：" + titles[office];
        // The count is read at fixed offset 4, while the entries start two bytes past off.
        final short size = GameConnection.readShort(buf, 4);
        list.addCellCount(size);
        final MenuItem[][] cells = list.cells;
        off += 2;
        // Each entry holds a 2-byte level, a 4-byte player id and a string; the string step is 2
        // plus 2 bytes per character, so a 3-character name advances 2+4+8 = 14 bytes in all.
        for (int i = 0; i < size; ++i) {
            final NamedEntry e = new NamedEntry();
            final int ilevel = GameConnection.readShort(buf, off);
            off += 2;
            e.value = GameConnection.readInt(buf, off);
            off += 4;
            e.label = GameConnection.readUnicodeString(buf, off);
            off += e.label.length() * 2 + 2;
            // Column 0 holds the clickable name and the NamedEntry tag, column 1 the level, and
            // column 2 the green appoint link that case 40 reads.
            cells[i][0].text = e.label;
            cells[i][0].underlined = true;
            cells[i][1].text = String.valueOf(ilevel);
            cells[i][2].text = "任命";
            cells[i][2].underlined = true;
            cells[i][2].activeColor = cells[i][2].inactiveColor = 0xFF00FF00;
            cells[i][0].tag = e;
        }
        taskWindow.onEvent(0, 0, -5, 0, null);
        Engine.sceneLoader.activateSprite(taskWindow, true);
    }

    @Override
    public final int getTeamId(final Element2 act) {
        return 0;
    }

    @Override
    public final int getHitChance(final Element2 act, final short stat) {
        return 0;
    }

    @Override
    public final int getDamageRange(final Element2 act, final short cmd, final int d0, final int d1) {
        return 0;
    }

    @Override
    public final int getDefense(final Element2 act, final short type) {
        return 0;
    }

    @Override
    public final int getSpeed(final Element2 act, final short type) {
    	return 0;
    }

    @Override
    public final int getSlotValue(final Panel p, final short slot) {
        // Closing the candidate panel keeps the main window; closing any other panel clears all
        // references and hides any candidate panel, so the next open rebuilds both.
        if (p != taskWindow) {
            window = null;
            titleLabel = null;
            holderLabel = null;
            editButton = null;
            if (taskWindow != null) {
                taskWindow.hide();
                taskWindow = null;
            }
        }
        return 0;
    }

    @Override
    public final int getCritChance(final Element2 act, final short dmgType) {
    	return 0;
    }
}
