/*
 * Shows two player lists: one built locally from the player sprites on the map, and one the server
 * sends a page at a time on request. The first update() sets loading and requests layout 71.
 * onEvent then receives the layout bytes, finds the widgets by id, fills the local list and sends
 * a request for page 0. Server replies reach loadTeamList, which fills the page and re-enables the
 * paging buttons. getStatValue handles the buttons by stat id. After closeScreen() the screen
 * object is kept, so later update() calls show it again without reloading.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class PlayerListScreen extends Element implements BattleCallback {
    GridWidget playerList;
    ScrollMenu screen;
    GridWidget teamList;
    FrameSprite upperButton;
    FrameSprite lowerButton;
    AnimSprite tipPanel;
    /**
     * Page number sent with each list request; it starts at 0 and the previous-page button never
     * takes it below 0.
     */
    short index;
    Player gameInfo;
    GameScene gameEngine;
    /**
     * True until the local list has been built once; addPlayer() appends rows only after that.
     */
    boolean needsInit;
    /**
     * Set while the layout load requested in update() is outstanding, so further updates do
     * nothing.
     */
    boolean loading;

    public PlayerListScreen(Player gameInfo) {
        this.gameInfo = gameInfo;
        this.gameEngine = Engine.sceneLoader;
        this.needsInit = true;
        this.loading = false;
    }

    /**
     * Handles buttons and selection by stat id and always returns 0. target is read only for ids 1
     * and 2, where it must be a GridWidget.
     */
    @Override
    public final int getStatValue(Element2 target, short stat) {
        NamedEntry n;
        switch (stat) {
            case 1:
            case 2:
                // The first active cell's tag is the NamedEntry stored with its row. The local
                // player's row carries gameInfo.level, so selecting it binds nothing.
                if (((GridWidget) target).activeCells[0] != null) {
                    n = (NamedEntry) ((GridWidget) target).activeCells[0].tag;
                    if (n.value != this.gameInfo.level) {
                        ChatScene.pool.bind(n, null);
                        break;
                    }
                }
                break;
            case 12:
                // A page with exactly 10 rows is taken to have a next page, and a shorter page
                // leaves the index unchanged. The tip panel shows and both buttons stay disabled
                // until loadTeamList() answers.
                if (this.teamList.rowCount == 10) {
                    this.tipPanel.visible = true;
                    this.upperButton.touchable = false;
                    this.lowerButton.touchable = false;
                    this.teamList.clearCells();
                    this.screen.refreshLayout();
                    this.index = (short) (this.index + 1);
                    GameScene.packetSender.sendRequest(this.index);
                    break;
                }
                break;
            case 13:
                // On the first page, page 0 is requested again instead of going below zero.
                if (this.index == 0) {
                    this.tipPanel.visible = true;
                    this.upperButton.touchable = false;
                    this.lowerButton.touchable = false;
                    this.teamList.clearCells();
                    this.screen.refreshLayout();
                    GameScene.packetSender.sendRequest(this.index);
                    break;
                } else {
                    this.tipPanel.visible = true;
                    this.upperButton.touchable = false;
                    this.lowerButton.touchable = false;
                    this.teamList.clearCells();
                    this.screen.refreshLayout();
                    this.index = (short) (this.index - 1);
                    GameScene.packetSender.sendRequest(this.index);
                    break;
                }
            case 100:
                closeScreen();
                break;
        }
        return 0;
    }

    /**
     * Builds the local list only the first time, then on every call resets paging to 0 and
     * requests the first server page; loadTeamList() hides the tip panel again.
     */
    private void fillPlayerList() {
        int j;
        this.tipPanel.visible = true;
        if (this.needsInit) {
            this.playerList.clearCells();
            BaseSprite[][] arr = GameScene.game.spriteGrid;
            String[] row = new String[3];
            // Each grid cell holds a chain of sprites linked through prev, and only type 0 sprites
            // become rows.
            for (int i = 0; i < arr.length; i++) {
                for (int j2 = 0; j2 < arr[i].length; j2++) {
                    BaseSprite sm = arr[i][j2];
                    while (sm != null) {
                        if (sm.type == 0) {
                            NamedEntry info = null;
                            // The local player's row takes its value and label from gameInfo and
                            // its race from jobClass - 1, so jobClass 1 maps to raceNames[0].
                            // Other players use their PlayerSprite fields. The visible name in
                            // row[1] is sm.label in both cases.
                            if (sm.uid != this.gameInfo.uid) {
                                info = new NamedEntry();
                                info.value = ((PlayerSprite) sm).level;
                                info.label = sm.label;
                                j = ((PlayerSprite) sm).raceIndex;
                                row[0] = Player.raceNames[j];
                            } else {
                                info = new NamedEntry();
                                info.value = this.gameInfo.level;
                                info.label = this.gameInfo.playerName;
                                j = this.gameInfo.jobClass - 1;
                                row[0] = Player.raceNames[j];
                            }
                            row[1] = sm.label;
                            // The third column marks the local player with 自己 (self) and entries
                            // found by hasStackWithId with 队友 (teammate), and leaves all others
                            // empty.
                            if (info.value == this.gameInfo.level) {
                                row[2] = "自己";
                            } else if (this.gameInfo.player.gameTable.hasStackWithId(info.value)) {
                                row[2] = "队友";
                            } else {
                                row[2] = "";
                            }
                            this.playerList.addRowWithTexts(row, info);
                        }
                        sm = (BaseSprite) sm.prev;
                    }
                }
            }
            this.playerList.layoutCells();
            this.needsInit = false;
        }
        // This runs on every call, so reopening the screen always starts back at page 0.
        this.index = (short) 0;
        this.upperButton.touchable = false;
        this.lowerButton.touchable = false;
        this.teamList.clearCells();
        GameScene.packetSender.sendRequest(this.index);
    }

    /**
     * Parses one server page. The row count is read at byte 4 of in, whatever offs is, and the
     * entries start at offs + 2.
     */
    public final void loadTeamList(byte[] in, int offs) {
        String[] row = new String[3];
        int loadCount = GameConnection.readShort(in, 4);
        this.lowerButton.touchable = true;
        this.upperButton.touchable = true;
        int offs2 = offs + 2;
        // Each entry is a 4-byte id, then a string with a 2-byte length and 2 bytes per character,
        // then a 1-byte race index, so it takes 7 + 2 × length bytes. An entry at 8 named ab has
        // its race byte at 18, and the next entry starts at 19.
        for (int i = 0; i < loadCount; i++) {
            int menu = GameConnection.readInt(in, offs2);
            int offs3 = offs2 + 4;
            String username = GameConnection.readUnicodeString(in, offs3);
            int offs4 = offs3 + 2 + (username.length() * 2);
            int slot = in[offs4];
            int offs5 = offs4 + 1;
            NamedEntry info = new NamedEntry();
            info.value = menu;
            info.label = username;
            row[0] = Player.raceNames[slot];
            row[1] = username;
            if (menu == this.gameInfo.level) {
                row[2] = "自己";
            } else if (this.gameInfo.player.gameTable.hasStackWithId(menu)) {
                row[2] = "队友";
            } else {
                row[2] = "";
            }
            this.teamList.addRowWithTexts(row, info);
            offs2 = offs5;
        }
        this.teamList.layoutCells();
        // Hiding the tip panel ends the waiting state that the paging buttons started.
        this.tipPanel.visible = false;
        this.screen.refreshLayout();
    }

    /**
     * Before the first build this does nothing, since the full build reads spriteGrid anyway.
     * Unlike that build, a row added here is never labelled 自己.
     */
    public final void addPlayer(PlayerSprite sm) {
        if (!this.needsInit) {
            NamedEntry info = new NamedEntry();
            info.value = sm.level;
            info.label = sm.label;
            String[] row = new String[3];
            row[0] = Player.raceNames[sm.raceIndex];
            row[1] = sm.label;
            if (this.gameInfo.player.gameTable.hasStackWithId(sm.level)) {
                row[2] = "队友";
            } else {
                row[2] = "";
            }
            this.playerList.addRowWithTexts(row, info);
            this.playerList.layoutCells();
            this.playerList.onEvent(0, 0, -3, 0, null);
        }
    }

    /**
     * The object stays in this.screen, so update() never requests the layout again.
     */
    public final void closeScreen() {
        if (this.screen != null && this.screen.visible) {
            Element2.setActiveRecursive(this.screen, false);
            this.gameEngine.removeSprite(this.screen);
        }
    }

    @Override
    public final int getTeamId(Element2 target) {
        return 0;
    }

    /**
     * Every call is treated as the arrival of the layout requested in update(): arg4 must be a
     * CacheEntry whose value holds the layout bytes.
     */
    @Override
    protected final void onEvent(int id, int arg1, int eventType, int arg3, Object arg4) {
        ObjLoader.cache.releasePending((CacheEntry) arg4);
        byte[] b = (byte[]) ((CacheEntry) arg4).value;
        this.screen = (ScrollMenu) Engine.sceneLoader.parseSprite(b, 0, this);
        this.loading = false;
        // The player list is in the first top-level container, while the page list and its buttons
        // 12 and 13 are in the container reached through prev.
        this.playerList = (GridWidget) ((ScrollContainer) this.screen.topItems).findItemById(1);
        this.teamList = (GridWidget) ((ScrollContainer) this.screen.topItems.prev).findItemById(2);
        this.upperButton = (FrameSprite) ((ScrollContainer) this.screen.topItems.prev).findItemById(12);
        this.lowerButton = (FrameSprite) ((ScrollContainer) this.screen.topItems.prev).findItemById(13);
        this.tipPanel = (AnimSprite) this.screen.findChild(104);
        this.screen.onEvent(0, 0, -5, 0, null);
        // Filling needs the widget fields found just above.
        fillPlayerList();
        Engine.sceneLoader.moveSpriteToList(this.screen);
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int pass) {
        return false;
    }

    @Override
    public final int getHitChance(Element2 target, short stat) {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 target, short stat, int type, int amount) {
        return 0;
    }

    @Override
    public final int getDefense(Element2 target, short stat) {
        return 0;
    }

    @Override
    public final int getSpeed(Element2 target, short stat) {
        return 0;
    }

    @Override
    public final int getSlotValue(Panel target, short slot) {
        return 0;
    }

    @Override
    public final int getCritChance(Element2 target, short stat) {
        return 0;
    }

    @Override
    public final byte checkHit(int targetX, int targetY, byte ammoId) {
        return (byte) 0;
    }

    @Override
    public final int getLength(int type) {
        return 0;
    }

    /**
     * While loading is set, calls return at once; every branch returns 0.
     */
    @Override
    protected final byte update() {
        synchronized (this) {
            if (this.loading) {
                return (byte) 0;
            }
            if (this.screen == null) {
                this.loading = true;
                Engine.requestScreen(71, (byte) 2, 0, this, (short) 0, (byte) 1, (byte) 3);
            } else if (!this.screen.visible) {
                Element2.setActiveRecursive(this.screen, true);
                fillPlayerList();
                this.gameEngine.activateSprite(this.screen, true);
            } else {
                this.gameEngine.moveSpriteToList(this.screen);
            }
            return (byte) 0;
        }
    }

    @Override
    public final void release() {
    }

    @Override
    protected final void reset() {
    }
}
