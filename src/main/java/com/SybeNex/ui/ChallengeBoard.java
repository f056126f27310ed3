/*
 * Shows a paged list of challenges for one scope (the world when level is 1, otherwise the local
 * country) and lets the player view, accept, post or withdraw them. open() queues an asynchronous
 * load of the list layout. onEvent builds the window when the layout arrives and asks the server
 * for the first page, and parseList fills or extends the table from each reply. Button codes reach
 * getStatValue and window-close codes reach getSlotValue. The single static instance, lastId and
 * lastRefreshTime are shared across these calls.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ChallengeBoard extends Element implements BattleCallback {
    /**
     * Single shared board. open() creates it on demand, and getSlotValue code 75 clears it so the
     * next open builds a new one.
     */
    public static ChallengeBoard instance;
	Panel listWindow;
    Panel challengeWindow;
    Panel inviteWindow;
    TextLabel challengeInfoRow;
    TextBlock challengeName;
    GridWidget listTable;
    /**
     * Remaining daily posting counts from the last full list reply. ChallengePublisher reads the
     * world pair to allow or refuse a post.
     */
    public static byte freeWorldCount;
    public static byte goldWorldCount;
    public static byte freeLocalCount;
    public static byte goldLocalCount;
    TextBlock freeCountLabel;
    TextBlock goldCountLabel;
    AnimSprite refreshSprite;
    /**
     * startX of the last row parsed, sent as the start point when more rows are requested; 0 asks
     * for the first page.
     */
    int lastId;
    /**
     * Time of the last list request, used for the 10-second throttle on codes 14 and 15.
     */
    long lastRefreshTime;
    byte level;
    /**
     * Set while the layout request is pending, so update() does not queue it twice.
     */
    boolean loading;
	
	public static void open(byte level) {
		if (instance == null) {
			instance = new ChallengeBoard();
		}
		// Clearing loading here lets update() queue the layout again even if an earlier request is
		// still pending. onEvent drops the second delivery because listWindow is already set by
		// then.
		instance.loading = false;
		instance.update();
		// update() only queues the load, so level is stored before onEvent reads it for the title
		// and the first page request.
		instance.level = level;
	}

	public static void close() {
		if (instance != null) {
			instance.refresh();
		}
	}

    /**
     * Scans every row for a challenge whose startY equals the player's uid and re-requests the
     * first page when one is found. The chat notice that the challenge was withdrawn is posted in
     * either case.
     */
    public final void checkOwnChallenge() {
		short rowCount = this.listTable.rowCount;
        int i = 0;
        boolean found = false;
        for (; i < rowCount; i++) {
            if (((TextDef) this.listTable.cells[i][0].tag).startY == GameScene.mapRenderer.uid) {
                found = true;
				break;
            }
        }
        if (found) {
			refresh();
        }
		GameScene.mapRenderer.player.sendChatMessage("你已经成功收回了你的挑战令", 0);
    }

	/**
	 * Shows the loading sprite, restarts the throttle clock and asks for the list from the start;
	 * parseList later hides the sprite.
	 */
	private void refresh() {
		this.refreshSprite.visible = true;
		this.lastRefreshTime = System.currentTimeMillis();
		GameScene.packetSender.sendCommand00f2(0, this.level);
		this.lastId = 0;
	}

	/**
	 * Handles button codes from the windows: 12 opens the selected row, 13 posts, 14 reloads from
	 * the start, 15 loads the rows after lastId, 16 and 17 open and confirm the invite window, 20
	 * and 22 act on the open detail window, and 50 closes the list. Always returns 0.
	 */
	@Override
    public final int getStatValue(Element2 element, short code) {
        switch (code) {
            case 12:
				if (this.listTable.rowCount != 0) {
					TextDef challenge = (TextDef) this.listTable.cells[this.listTable.activeRow][0].tag;
					// startY is compared with the player's uid to spot the player's own challenge,
					// which cannot be opened.
					if (challenge.startY == GameScene.mapRenderer.uid) {
						SimpleDialog.updateSlot("提示", "这个是你本人的挑战令", (byte) 1);
						break;
					} else if (this.challengeWindow == null) {
						byte[] bytes = Engine.loadResource(78, (byte) 9, new ActorNode());
						this.challengeWindow = Engine.sceneLoader.load(bytes, 0, (BattleCallback) this);
						this.challengeInfoRow = (TextLabel) this.challengeWindow.getChild(20);
						this.challengeName = (TextBlock) this.challengeWindow.getChild(21);
						this.challengeName.caption = String.valueOf(challenge.fontId);
						this.challengeInfoRow.caption = challenge.text;
						this.challengeWindow.onEvent(0, 0, -5, 0, null);
						Engine.sceneLoader.activateSprite(this.challengeWindow, true);
					} else {
						this.challengeInfoRow.visibleText = challenge.text;
						this.challengeInfoRow.caption = challenge.text;
						this.challengeName.caption = String.valueOf(challenge.fontId);
						// Once the window is built, setting the caption alone is not what gets
						// shown, so the first line and visibleText are updated by hand before
						// layout().
						this.challengeName.lines[0] = this.challengeName.caption;
						this.challengeWindow.layout();
						Engine.sceneLoader.moveSpriteToList(this.challengeWindow);
					}
					// Stored so codes 20 and 22 know which challenge the window shows.
					this.challengeWindow.tag = challenge;
				}
                break;
			case 13:
                // Only players above level 30 may post; level 30 itself is refused.
                if (GameScene.mapRenderer.player.level <= 30) {
                    SimpleDialog.updateSlot("提示", "30级以上才能参加本活动", (byte) 1);
                } else {
					ChallengePublisher.open(this.level);
				}
                break;
            case 14:
                // Both reloads need at least 10000 ms since the last request; for example, a press
                // 4 s after one shows the wait notice.
                if (System.currentTimeMillis() - this.lastRefreshTime >= 10000L) {
					refresh();
				} else {
					SimpleDialog.updateSlot("提示", "刷新频率太快了，请稍后再刷新", (byte) 1);
				}
                break;
            case 15:
                if (System.currentTimeMillis() - this.lastRefreshTime >= 10000L) {
                    this.refreshSprite.visible = true;
                    this.lastRefreshTime = System.currentTimeMillis();
                    // parseList only clears the table when byte 4 of the reply is not -1, so a
                    // continuation reply with -1 there adds rows below the existing ones.
                    GameScene.packetSender.sendCommand00f2(this.lastId, this.level);
                } else {
                    SimpleDialog.updateSlot("提示", "刷新频率太快了，请稍后再刷新", (byte) 1);
                }
                break;
            case 16:
                if (this.inviteWindow == null) {
                    this.inviteWindow = Engine.sceneLoader.create(this);
                } else {
                    Engine.sceneLoader.moveSpriteToList(this.inviteWindow);
                }
                break;
            case 17: {
				// One-byte body holding the scope, sent as message 80.
				byte[] payload = {this.level};
                GameScene.packetSender.sendPacketWithBody((short) 0, (short) 80, (byte) 1, payload);
                if (this.inviteWindow != null) {
                    this.inviteWindow.release();
                }
                break;
            }
            case 20:
				if (this.challengeWindow != null) {
					// Opens the side menu on the challenge's startY, the same value compared with
					// the player's uid above.
					GameScene.mapRenderer.sideMenu.selectedId = ((TextDef) this.challengeWindow.tag).startY;
					GameScene.mapRenderer.sideMenu.update();
				}
                break;
            case 22:
				if (this.challengeWindow != null) {
					// Body layout is startY in bytes 0-3, startX in bytes 4-7 and the scope in
					// byte 8, nine bytes in all, sent as message 81. The detail window is then
					// released.
					byte[] bytes = new byte[9];
					GameConnection.writeInt(((TextDef) this.challengeWindow.tag).startY, bytes, 0);
					GameConnection.writeInt(((TextDef) this.challengeWindow.tag).startX, bytes, 4);
					bytes[8] = this.level;
					GameScene.packetSender.sendPacketWithBody((short) 0, (short) 81, (byte) 1, bytes);
					this.challengeWindow.release();
				}
                break;
			case 50:
                this.listWindow.release();
                break;
        }
        return 0;
    }

	@Override
    protected final void onEvent(int x, int y, int code, int extra, Object data) {
        // -31 is the event code update() passed to enqueueRequest, so this runs when the list
        // layout data has arrived.
        if (code == -31) {
            // The cache entry is released first, so it is freed even when the data goes unused.
            ObjLoader.cache.releasePending((CacheEntry) data);
            // A second delivery, possible when open() ran again before the first one arrived, is
            // ignored once the window exists.
            if (this.listWindow != null) {
                return;
            }
            byte[] bytes = (byte[]) ((CacheEntry) data).value;
			this.listWindow = Engine.sceneLoader.load(bytes, 0, (BattleCallback) this);
			this.loading = false;
			ScrollContainer page = (ScrollContainer) this.listWindow.getChild(1);
			TextBlock title = (TextBlock) page.findItemById(1);
            // Title gets a world suffix for level 1 and a local-country suffix otherwise.
            if (this.level == 1) {
                title.caption += "世界";
			} else {
				title.caption += "本国";
			}
			this.listTable = (GridWidget) page.findItemById(12);
            this.freeCountLabel = (TextBlock) page.findItemById(10);
            this.goldCountLabel = (TextBlock) page.findItemById(11);
            this.refreshSprite = (AnimSprite) page.findItemById(104);
            // The first page is requested and the throttle clock started here, so an immediate
            // refresh press is refused.
            this.listWindow.onEvent(0, 0, -5, 0, null);
			GameScene.packetSender.sendCommand00f2(0, this.level);
            this.lastRefreshTime = System.currentTimeMillis();
            this.lastId = 0;
            Engine.sceneLoader.activateSprite(this.listWindow, true);
        }
    }


    /**
     * Reads a list reply: bytes 4-7 hold the free and gold counts for world and local, byte 8 the
     * number of rows, and records start at offset + 5. Each record is three ints, a short, four
     * bytes and a Unicode string, spanning 20 + 2×length bytes; for example, text "abc" takes 26
     * bytes.
     */
    public final void parseList(byte[] data, int offset) {
        byte freeWorld = data[4];
        byte goldWorld = data[5];
        byte freeLocal = data[6];
        byte goldLocal = data[7];
        int pos = offset + 1 + 1 + 1 + 1 + 1;
        byte rowTotal = data[8];
        this.refreshSprite.visible = false;
        // A first count byte of -1 leaves the counters and existing rows alone, so the new rows
        // are appended. Any other value replaces the counts and clears the table.
        if (freeWorld != -1) {
            freeWorldCount = freeWorld;
            goldWorldCount = goldWorld;
            freeLocalCount = freeLocal;
            goldLocalCount = goldLocal;
            // The free label shows the world pair and the gold label the local pair, each out of 3
            // free and 7 gold.
            freeCountLabel.lines[0] = "免费:" + freeWorld + "/3 擂金:" + goldWorld + "/7";
            goldCountLabel.lines[0] = "免费:" + freeLocal + "/3 擂金:" + goldLocal + "/7";
            this.listTable.clearCells();
        }
        short rowCount = this.listTable.rowCount;
		// Rows are added after the existing rowCount, so cellRow starts past them.
		this.listTable.addCellCount(rowTotal);
        int cellRow = rowCount;
        int index = 0;
        while (index < rowTotal) {
            TextDef challenge = new TextDef();
            challenge.startX = GameConnection.readInt(data, pos);
            challenge.startY = GameConnection.readInt(data, pos += 4);
            challenge.maxLength = GameConnection.readInt(data, pos += 4);
            challenge.fontId = GameConnection.readShort(data, pos += 4);
            challenge.colorR = data[pos += 2];
            challenge.colorG = data[pos += 1];
            challenge.colorB = data[pos += 1];
            challenge.alignment = data[pos += 1];
            challenge.text = GameConnection.readUnicodeString(data, pos += 1);
            // Skips the string just read, taking its size as a two-byte prefix plus two bytes per
            // character.
            pos += 2 + challenge.text.length() * 2;
            MenuItem[][] cells = this.listTable.cells;
            int nextRow = cellRow + 1;
            MenuItem[] rowCells = cells[cellRow];
            rowCells[0].tag = challenge;
            // Names longer than five characters are cut, so "abcdefghi" shows as "abcde..".
            if (challenge.text.length() > 5) {
                rowCells[0].text = new StringBuilder(String.valueOf(challenge.text.substring(0, 5))).append("..").toString();
			} else {
				rowCells[0].text = challenge.text;
			}
            rowCells[1].text = String.valueOf(challenge.fontId);
            rowCells[2].text = challenge.colorG + "/" + challenge.colorB;
            // Range column: fontId 20 with alignment 3 shows "17-23".
            rowCells[3].text = challenge.fontId - challenge.alignment + "-" + (challenge.fontId + challenge.alignment);
            rowCells[4].text = String.valueOf(challenge.maxLength);
            // Rows alternate between two colours by the parity of the 1-based row number, so the
            // first row (nextRow 1) takes the second colour.
            if (nextRow % 2 == 0) {
                for (int col = 0; col < 5; col++) {
                    MenuItem cell = rowCells[col];
                    rowCells[col].activeColor = -2302756;
                    cell.inactiveColor = -2302756;
                }
            } else {
                for (int col = 0; col < 5; col++) {
                    MenuItem cell = rowCells[col];
                    rowCells[col].activeColor = -4128832;
                    cell.inactiveColor = -4128832;
                }
            }
            // After the loop, lastId holds the last record's startX, the start point for code 15.
            this.lastId = challenge.startX;
            index++;
            cellRow = nextRow;
        }
        this.listWindow.layout();
    }

	/**
	 * This and the other callback stubs below return 0 or false and do no work.
	 */
	@Override
    public final byte checkHit(int x, int y, byte flag) {
        return 0;
    }

	/**
	 * Handles window-close codes. 75 matches the resource id of the list layout and drops the
	 * shared instance together with both child windows. 78 matches the detail layout, and 81
	 * forgets the invite window, so the next use builds them again.
	 */
	@Override
    public final int getSlotValue(Panel source, short code) {
		switch (code) {
            case 75:
                instance = null;
                if (this.challengeWindow != null) {
                    this.challengeWindow.hide();
                    this.challengeWindow = null;
                }
                if (this.inviteWindow != null) {
                    this.inviteWindow.hide();
                    this.inviteWindow = null;
                }
                break;
            case 78:
                this.challengeWindow = null;
                break;
            case 81:
                this.inviteWindow = null;
                break;
        }
        return 0;
	}

	@Override
    public final int getDamageRange(Element2 element, short code, int x, int y) {
        return 0;
    }

	@Override
    public final boolean draw(Canvas canvas, Paint paint, int value) {
        return false;
    }

	@Override
    public final int getLength(int value) {
        return 0;
    }

	@Override
    public final int getSpeed(Element2 element, short code) {
        return 0;
    }

	@Override
    public final int getDefense(Element2 element, short code) {
        return 0;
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
    public final int getCritChance(Element2 element, short code) {
        return 0;
    }

	@Override
    protected final void reset() {
    }

	@Override
    public final void release() {
    }

	/**
	 * Under the board's lock, queues the layout load when no list window exists yet, or otherwise
	 * brings the existing one forward; it does nothing while a load is pending.
	 */
	@Override
    protected final byte update() {
		synchronized (this) {
			if (!this.loading) {
				if (this.listWindow == null) {
					this.loading = true;
					Engine.enqueueRequest(75, (byte) 2, -31, this, (short) 0, (byte) 1, (byte) 3);
				} else {
					Engine.sceneLoader.moveSpriteToList(this.listWindow);
				}
			}
		}
		return 0;
    }

}
