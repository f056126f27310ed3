/*
 * Shows the system settings layout and keeps its option cells, the live engine settings and the
 * stored settingsBytes record matching one another. The constructor calls update(), which requests
 * layout 123 once; onEvent parses it, sets every option cell from settingsBytes, fills the server
 * line label and shows the panel. Taps come back through getStatValue, which applies the option,
 * updates the matching byte, writes the whole array as the SystemSet record and usually hides the
 * panel. settingsBytes must hold at least six bytes before the layout arrives.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.SybeNex.downjoy.MainActivity;

public final class SystemSettingsPage extends Element implements BattleCallback {
    /**
     * Byte 0 drives setMusicPaused, byte 1 setEffectsMuted, byte 2 keep-screen-on, byte 3 the drag
     * slop level 0 to 2 (-1 when never saved), byte 4 Dialog.enabled and byte 5 quality (25 or 0).
     * For bytes 0, 1, 2 and 4, a 0 means the first cell of the pair is flipped.
     */
    public static byte[] settingsBytes;

    /**
     * Cell 3; its flipped state after a tap sets setEffectsMuted and byte 1.
     */
    ListCell musicToggle;
    /**
     * Cell 5, tied to byte 2.
     */
    ListCell vibrationToggle;
    /**
     * Cell 15, tied to byte 4.
     */
    ListCell autoFightToggle;
    /**
     * Cells 17 and 18 are set so that exactly one is flipped; byte 5 is 25 when cell 17 is
     * flipped.
     */
    ListCell lowQualityToggle;
    ListCell highQualityToggle;
    /**
     * Cell 1; its flipped state after a tap sets setMusicPaused and byte 0.
     */
    ListCell soundToggle;
    /**
     * Cell 20, captioned with the name of the line whose host matches the connected one.
     */
    TextBlock serverLabel;
    Panel panel;
    /**
     * Set while layout 123 is requested and cleared when it arrives, so no second request is made
     * in between.
     */
    boolean initStarted;

    /**
     * The load starts at once, and the panel appears when onEvent runs.
     */
    public SystemSettingsPage() {
        initStarted = false;
        update();
    }

    /**
     * Both cells of a pair share one case, which reads the first cell's flipped state after the
     * tap; flipped stores 0. Cases 11 and 21 release the panel instead of hiding it, 31 only
     * resyncs the quality cells and 32 logs out. Unlisted actions, 33 included, do nothing and
     * return 0.
     */
    @Override
    public final int getStatValue(Element2 panel, short action) {
        switch (action) {
            case 1:
            case 2:
                // Example: soundToggle flipped gives setMusicPaused(false) and byte 0.
                SoundManager.setMusicPaused(!this.soundToggle.flipped);
                settingsBytes[0] = (byte) (this.soundToggle.flipped ? 0 : 1);
                GameConnection.writeRecord("SystemSet", settingsBytes);
                Engine.sleep(200);
                this.panel.hide();
                break;
            case 3:
            case 4:
                SoundManager.setEffectsMuted(!this.musicToggle.flipped);
                settingsBytes[1] = (byte) (this.musicToggle.flipped ? 0 : 1);
                GameConnection.writeRecord("SystemSet", settingsBytes);
                Engine.sleep(200);
                this.panel.hide();
                break;
            case 5:
                // Cell 5 keeps the screen on and stores 0; cell 6 turns this off and stores 1.
                MainActivity.instance.setKeepScreenOn(true);
                settingsBytes[2] = 0;
                GameConnection.writeRecord("SystemSet", settingsBytes);
                Engine.sleep(200);
                this.panel.hide();
                break;
            case 6:
                MainActivity.instance.setKeepScreenOn(false);
                settingsBytes[2] = 1;
                GameConnection.writeRecord("SystemSet", settingsBytes);
                Engine.sleep(200);
                this.panel.hide();
                break;
            case 7:
                // Cells 7, 8 and 9 pick column 0, 1 or 2 of dragSlopLevels for this deviceClass
                // and store that column as byte 3, which onEvent reads back.
                CursorThread.dragSlop = Engine.dragSlopLevels[Engine.deviceClass][0];
                settingsBytes[3] = 0;
                GameConnection.writeRecord("SystemSet", settingsBytes);
                Engine.sleep(200);
                this.panel.hide();
                break;
            case 8:
                CursorThread.dragSlop = Engine.dragSlopLevels[Engine.deviceClass][1];
                settingsBytes[3] = 1;
                GameConnection.writeRecord("SystemSet", settingsBytes);
                Engine.sleep(200);
                this.panel.hide();
                break;
            case 9:
                CursorThread.dragSlop = Engine.dragSlopLevels[Engine.deviceClass][2];
                settingsBytes[3] = 2;
                GameConnection.writeRecord("SystemSet", settingsBytes);
                Engine.sleep(200);
                this.panel.hide();
                break;
            case 11:
                MainActivity.instance.selectItem((short) 39);
                this.panel.release();
                break;
            case 12:
                // The dialog reports its two options back to this method as actions 32 and 33, and
                // only 32 has a case.
                SimpleDialog.showWithOptions("提醒", "确认;取消", "确定要下线角色,切换到账号登陆界面吗", new short[]{32, 33}, this);
                break;
            case 15:
            case 16:
                settingsBytes[4] = (byte) (this.autoFightToggle.flipped ? 0 : 1);
                GameConnection.writeRecord("SystemSet", settingsBytes);
                Engine.sleep(200);
                // Dialog.enabled is the inverse of the byte: 0 gives 1 and any other value gives
                // 0.
                Dialog.enabled = (byte) (settingsBytes[4] != 0 ? 0 : 1);
                this.panel.hide();
                break;
            case 17:
            case 18:
                // With viewMode 0 only activeOverlay changes, to null for 25 and to qualityOverlay
                // for 0; other view modes set qualityOverlay and pass the choice to setLowQuality.
                if (this.lowQualityToggle.flipped) {
                    settingsBytes[5] = 25;
                    GameConnection.writeRecord("SystemSet", settingsBytes);
                    Engine.sleep(200);
                    if (GameScene.game.viewMode == (byte) 0) {
                        Engine.activeOverlay = null;
                    } else {
                        Engine.activeOverlay = Engine.qualityOverlay;
                        GameScene.game.setLowQuality(true);
                    }
                } else {
                    settingsBytes[5] = 0;
                    GameConnection.writeRecord("SystemSet", settingsBytes);
                    Engine.sleep(200);
                    if (GameScene.game.viewMode == (byte) 0) {
                        Engine.activeOverlay = Engine.qualityOverlay;
                    } else {
                        Engine.activeOverlay = Engine.qualityOverlay;
                        GameScene.game.setLowQuality(false);
                    }
                }
                this.panel.hide();
                // The only action that returns 1.
                return 1;
            case 21:
                SpeedTestScreen.show();
                this.panel.release();
                break;
            case 31:
                // Uses the same rule as onEvent: 25 flips cell 17 and clears 18 with groupIndex 0,
                // and anything else does the reverse with groupIndex 1.
                if (settingsBytes[5] == 25) {
                    this.lowQualityToggle.flipped = true;
                    this.lowQualityToggle.groupIndex = 0;
                    this.highQualityToggle.flipped = false;
                    this.highQualityToggle.groupIndex = 0;
                } else {
                    this.lowQualityToggle.flipped = false;
                    this.lowQualityToggle.groupIndex = 1;
                    this.highQualityToggle.flipped = true;
                    this.highQualityToggle.groupIndex = 1;
                }
                break;
            case 32:
                GameScene.mapRenderer.logout();
                break;
        }
        return 0;
    }

    /**
     * Answers 1 with no side effects, as do getHitChance, getDefense, getSpeed, getSlotValue and
     * getCritChance; getDamageRange, checkHit and getLength answer 0.
     */
    @Override
    public final int getTeamId(Element2 panel) {
        return 1;
    }

    @Override
    public final int getHitChance(Element2 panel, short action) {
        return 1;
    }

    @Override
    public final int getDamageRange(Element2 panel, short action, int width, int height) {
        return 0;
    }

    @Override
    public final int getDefense(Element2 panel, short action) {
        return 1;
    }

    @Override
    public final int getSpeed(Element2 panel, short action) {
        return 1;
    }

    @Override
    public final int getSlotValue(Panel panel, short slot) {
        return 1;
    }

    @Override
    public final int getCritChance(Element2 panel, short action) {
        return 1;
    }

    /**
     * deltaY carries the loaded CacheEntry, which leaves ObjLoader.cache before parsing. All
     * option cells sit under child 10.
     */
    @Override
    protected final void onEvent(int eventType, int x, int y, int deltaX, Object deltaY) {
        ObjLoader.cache.remove((CacheEntry) deltaY);
        byte[] panelIdArray = (byte[]) ((CacheEntry) deltaY).value;
        this.panel = Engine.sceneLoader.parseSprite(panelIdArray, 0, (BattleCallback) this);
        this.initStarted = false;
        BitmapSprite mainMenu = (BitmapSprite) this.panel.findChild(10);
        this.soundToggle = (ListCell) mainMenu.findChild(1);
        // Each pair mirrors one byte: the first cell is flipped when the byte is 0, the second
        // when it is 1, and both take the byte as groupIndex. Example: byte 2 = 1 leaves cell 5
        // unflipped and flips cell 6, with groupIndex 1 for both.
        this.soundToggle.flipped = settingsBytes[0] == 0;
        this.soundToggle.groupIndex = settingsBytes[0];
        ListCell cell = (ListCell) mainMenu.findChild(2);
        cell.flipped = settingsBytes[0] == 1;
        cell.groupIndex = settingsBytes[0];
        this.musicToggle = (ListCell) mainMenu.findChild(3);
        this.musicToggle.flipped = settingsBytes[1] == 0;
        this.musicToggle.groupIndex = settingsBytes[1];
        cell = (ListCell) mainMenu.findChild(4);
        cell.flipped = settingsBytes[1] == 1;
        cell.groupIndex = settingsBytes[1];
        this.vibrationToggle = (ListCell) mainMenu.findChild(5);
        this.vibrationToggle.flipped = settingsBytes[2] == 0;
        this.vibrationToggle.groupIndex = settingsBytes[2];
        cell = (ListCell) mainMenu.findChild(6);
        cell.flipped = settingsBytes[2] == 1;
        cell.groupIndex = settingsBytes[2];
        this.autoFightToggle = (ListCell) mainMenu.findChild(15);
        this.autoFightToggle.flipped = settingsBytes[4] == 0;
        this.autoFightToggle.groupIndex = settingsBytes[4];
        cell = (ListCell) mainMenu.findChild(16);
        cell.flipped = settingsBytes[4] == 1;
        cell.groupIndex = settingsBytes[4];
        // Byte 5 holds 25 or 0, not a cell index, so groupIndex is set directly: 0 for 25 and 1
        // otherwise.
        if (settingsBytes[5] == 25) {
            this.lowQualityToggle = (ListCell) mainMenu.findChild(17);
            this.lowQualityToggle.flipped = true;
            this.lowQualityToggle.groupIndex = 0;
            this.highQualityToggle = (ListCell) mainMenu.findChild(18);
            this.highQualityToggle.flipped = false;
            this.highQualityToggle.groupIndex = 0;
        } else {
            this.lowQualityToggle = (ListCell) mainMenu.findChild(17);
            this.lowQualityToggle.flipped = false;
            this.lowQualityToggle.groupIndex = 1;
            this.highQualityToggle = (ListCell) mainMenu.findChild(18);
            this.highQualityToggle.flipped = true;
            this.highQualityToggle.groupIndex = 1;
        }
        // -1 means no drag sensitivity has been saved yet; derive it from the current value
        if (settingsBytes[3] == -1) {
            // Maps the current dragSlop back to a level: 15 to 0, 8 to 1 and 4 to 2. Any other
            // value leaves -1, which is still written and leaves cells 7 to 9 all unflipped.
            switch (CursorThread.dragSlop) {
                case 4:
                    settingsBytes[3] = 2;
                    break;
                case 8:
                    settingsBytes[3] = 1;
                    break;
                case 15:
                    settingsBytes[3] = 0;
                    break;
                default:
                    break;
            }
            GameConnection.writeRecord("SystemSet", settingsBytes);
        }
        // Runs after the -1 case so cells 7 to 9 show the derived level.
        cell = (ListCell) mainMenu.findChild(7);
        cell.flipped = settingsBytes[3] == 0;
        cell.groupIndex = settingsBytes[3];
        cell = (ListCell) mainMenu.findChild(8);
        cell.flipped = settingsBytes[3] == 1;
        cell.groupIndex = settingsBytes[3];
        cell = (ListCell) mainMenu.findChild(9);
        cell.flipped = settingsBytes[3] == 2;
        cell.groupIndex = settingsBytes[3];
        this.serverLabel = (TextBlock) mainMenu.findChild(20);
        // Entries from index 1 are compared case-insensitively with the connected host, and a
        // match at path[i] takes lineNames[i - 1]. For example, "x,a,b" with host "B" gives
        // lineNames[1]. Without a match the caption stays as parsed.
        String[] path = GameConnection.serverHost.split(",");
        for (int i = 1; i < path.length; i++) {
            if (GameScene.packetSender.host.equalsIgnoreCase(path[i])) {
                this.serverLabel.caption = GameConstants.lineNames[i - 1];
                break;
            }
        }
        // The panel is shown only after every cell and the label are set.
        this.panel.onEvent(0, 0, -5, 0, null);
        Engine.sceneLoader.showPanel(this.panel, true);
    }

    @Override
    public final byte checkHit(int eventType, int x, byte y) {
        return (byte) 0;
    }

    @Override
    public final int getLength(int slot) {
        return 0;
    }

    /**
     * Requests layout 123 only when no request is pending and no panel exists; the synchronized
     * block makes the check and the flag set one step.
     */
    @Override
    protected final byte update() {
        synchronized (this) {
            if (!this.initStarted && this.panel == null) {
                this.initStarted = true;
                Engine.loadLayout(123, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 3);
            }
        }
        return (byte) 0;
    }

    @Override
    protected final void reset() {
    }

    /**
     * Draws nothing and returns false; reset() and release() are empty too.
     */
    @Override
    public final boolean draw(Canvas render, Paint paint, int frame) {
        return false;
    }

    @Override
    public final void release() {
    }
}
