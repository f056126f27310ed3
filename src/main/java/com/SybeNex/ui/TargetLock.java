/*
 * Shows an info panel for one selected unit. setTarget builds the panel on first use, hides the
 * action buttons and asks the server for the target's details. applyStatus fills the labels from
 * the reply, picks which buttons to show and the tag each carries, and queues the portrait image,
 * which onEvent places over the host sprite. getStatValue turns a pressed button's tag into a
 * server command or a lock change on the shared Player, then closes the panel and resets targetId.
 * pendingEffect holds the single cached portrait entry.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TargetLock extends Element implements BattleCallback {	
    public static TargetLock instance;
	Panel panel;
	TextBlock nameLabel;
    TextBlock levelLabel;
    TextBlock hpLabel;
    TextBlock attackLabel;
    TextBlock typeLabel;
    TextBlock defenseLabel;
	TextBlock speedLabel;
	/**
	 * Area the portrait is centred in.
	 */
	Element2 hostSprite;
	Element2 followButton;
    Element2 commandButton;
    Element2 fightButton;
    AnimSprite portrait;
    AnimSprite highlight;
    /**
     * Cache entry of the current portrait image. It is released before a new one replaces it and
     * when the panel closes.
     */
    CacheEntry pendingEffect;
    /**
     * Id of the shown target. It is 0 after closing, so selecting the same unit again reopens the
     * panel.
     */
    long targetId;
    /**
     * 1 switches applyStatus to the lock/unlock button; other values use the role-based buttons.
     */
    byte teamType;
    short panelHeight;
    short offsetY;
    Player battleContext;
	
	/**
	 * Does nothing when id is already shown. Otherwise it loads the layout synchronously on first
	 * use, clears the portrait, shows the panel and sends the detail request whose reply goes to
	 * applyStatus.
	 */
	public final void setTarget(long id, byte team, Player player) {
		if (this.targetId != id) {
			this.battleContext = player;
			this.targetId = id;
			this.teamType = team;
			if (panel == null) {
				byte[] bytes = Engine.loadResource(154, (byte) 9, new ActorNode());
				if (bytes == null) {
					return;
				}
				panel = Engine.sceneLoader.load(bytes, 0, (BattleCallback) this);
				ScrollContainer page = (ScrollContainer) panel.getChild(1);
				nameLabel = (TextBlock) page.findItemById(2);
                levelLabel = (TextBlock) page.findItemById(3);
                hpLabel = (TextBlock) page.findItemById(4);
                attackLabel = (TextBlock) page.findItemById(5);
                typeLabel = (TextBlock) page.findItemById(8);
                defenseLabel = (TextBlock) page.findItemById(6);
                speedLabel = (TextBlock) page.findItemById(7);
                portrait = (AnimSprite) page.findItemById(1);
                highlight = (AnimSprite) page.findItemById(105);
                hostSprite = (Element2) page.findItemById(100);
                followButton = (Element2) page.findItemById(10);
                commandButton = (Element2) page.findItemById(11);
                fightButton = (Element2) page.findItemById(12);
				int zoom;
				// The first byte of the portrait's tag is a zoom percentage read as unsigned, so
				// -56 becomes 200. Without a tag the zoom is 0, which onEvent treats as no
				// scaling.
				if (portrait.tag != null) {
					zoom = ((byte[]) portrait.tag)[0];
					if (zoom < 0) {
						zoom += 256;
						zoom = (short) zoom;
					}
				} else {
					zoom = 0;
				}
				portrait.zoomPercent = (short) zoom;
				panel.onEvent(0, 0, -5, 0, null);
				panelHeight = panel.height2;
				// Buttons start with tag 0 because getStatValue unboxes the tag as an Integer, and
				// 0 matches no action.
				followButton.tag = 0;
				commandButton.tag = 0;
				fightButton.tag = 0;
				// offsetY = panel height - page height + height of item 99.
				offsetY = (short) (panelHeight - page.height2 + page.findItemById(99).height2);
			}
			portrait.sheet = null;
			if (!panel.visible) {
				Element2.setActiveRecursive(panel, true);
			}
			// Buttons stay hidden until applyStatus works out which ones apply to this target.
			followButton.visible = false;
			commandButton.visible = false;
			fightButton.visible = false;
			GameScene.packetSender.sendCommand126(this.targetId);
			Engine.sceneLoader.activateSprite(panel, true);
		}
	}

    /**
     * Reads a detail reply while the panel is visible. Level (short at 4) and attack type (byte 7)
     * are written first, but the rest is used only when the long at 8 equals targetId, so a late
     * reply for an earlier target cannot overwrite the stats. After that come ints at 16-35 for
     * hp, max hp, attack, defense and speed, a short resource id at 36, the fight flag, follow
     * flag and name colour at 38-40, and the name at 42.
     */
    public final void applyStatus(byte[] data) {
        if (this.panel.visible) {
            this.highlight.visible = false;
            this.levelLabel.lines[0] = String.valueOf(GameConnection.readShort(data, 4));
            byte roleCode = data[6];
            byte typeCode = data[7];
            long ownerId = GameConnection.readLong(data, 8);
            switch (typeCode) {
                // 0 is physical, 1 magic and 2 mixed; other codes keep the previous text.
                case 0:
                    this.typeLabel.lines[0] = "物攻";
                    break;
                case 1:
                    this.typeLabel.lines[0] = "法攻";
                    break;
                case 2:
                    this.typeLabel.lines[0] = "混攻";
                    break;
            }
            if (ownerId == this.targetId) {
                // Shows current over maximum, for example "350/500".
                this.hpLabel.lines[0] = new StringBuilder(String.valueOf(String.valueOf(GameConnection.readInt(data, 16)))).append("/")
                        .append(GameConnection.readInt(data, 20)).toString();
                this.attackLabel.lines[0] = String.valueOf(GameConnection.readInt(data, 24));
                this.defenseLabel.lines[0] = String.valueOf(GameConnection.readInt(data, 28));
                this.speedLabel.lines[0] = String.valueOf(GameConnection.readInt(data, 32));
                short resourceId = GameConnection.readShort(data, 36);
                byte fightFlag = data[38];
                byte followFlag = data[39];
                byte colorIndex = data[40];
                this.nameLabel.lines[0] = GameConnection.readUnicodeString(data, 42);
                this.nameLabel.color = GameConstants.colorPalette[colorIndex];
                // For team type 1 only the fight button is used. Tag 2 unlocks when the target is
                // panels[0]'s current event and is already the locked actor; otherwise tag 1
                // locks.
                if (this.teamType == 1) {
                    this.fightButton.visible = true;
                    if (this.battleContext.panels[0] != null) {
                        BaseSprite sprite = this.battleContext.panels[0].currentEvent;
                        if (sprite != null && sprite.uid == this.targetId && this.battleContext.lockedActor == sprite) {
                            this.fightButton.caption = "解锁";
                            this.fightButton.tag = 2;
                        } else {
                            this.fightButton.caption = "锁定";
                            this.fightButton.tag = 1;
                        }
                    }
                    this.commandButton.tag = 0;
                    this.followButton.tag = 0;
                } else {
                    // Tags are reset to 0 so that buttons not set up below do nothing when
                    // pressed.
                    this.commandButton.tag = 0;
                    this.followButton.tag = 0;
                    this.fightButton.tag = 0;
                    // Role 3 applies when panels[2] belongs to the target, role 4 when panels[1]
                    // does, and role 5 when panels[3] or panels[4] does; otherwise every button
                    // stays hidden.
                    switch (roleCode) {
                        case 3:
                            if (this.battleContext.panels[2] != null && this.battleContext.panels[2].ownerId == this.targetId) {
                                this.followButton.visible = true;
                                // Follow flag 1 gives tag 4, which getStatValue sends as 0; other
                                // values give tag 3, sent as 1.
                                if (followFlag == 1) {
                                    this.followButton.tag = 4;
                                    this.followButton.caption = "跟随";
                                } else {
                                    this.followButton.tag = 3;
                                    this.followButton.caption = "驻守";
                                }
                                this.commandButton.visible = true;
                                this.commandButton.tag = 5;
                                this.fightButton.visible = true;
                                // Fight flag 1 gives tag 7 and any other value gives tag 6;
                                // getStatValue sends these as second argument 1 and 0 of command
                                // 0118.
                                if (fightFlag == 1) {
                                    this.fightButton.caption = "参战";
                                    this.fightButton.tag = 7;
                                } else {
                                    this.fightButton.caption = "休战";
                                    this.fightButton.tag = 6;
                                }
                            }
                            break;
                        case 4:
                            if (this.battleContext.panels[1] != null && this.battleContext.panels[1].ownerId == this.targetId) {
                                this.followButton.visible = true;
                                if (followFlag == 1) {
                                    this.followButton.tag = 4;
                                    this.followButton.caption = "跟随";
                                } else {
                                    this.followButton.tag = 3;
                                    this.followButton.caption = "驻守";
                                }
                                this.commandButton.visible = true;
                                this.commandButton.tag = 5;
                                this.fightButton.visible = true;
                                if (fightFlag == 1) {
                                    this.fightButton.caption = "参战";
                                    this.fightButton.tag = 7;
                                } else {
                                    this.fightButton.caption = "休战";
                                    this.fightButton.tag = 6;
                                }
                            }
                            break;
                        case 5:
                            // Role 5 uses only the fight button, carrying the follow/guard tags 4
                            // and 3 instead of the fight tags.
                            if (this.battleContext.panels[3] != null && this.battleContext.panels[3].ownerId == this.targetId
                                    || this.battleContext.panels[4] != null && this.battleContext.panels[4].ownerId == this.targetId) {
                                this.fightButton.visible = true;
                                if (followFlag == 1) {
                                    this.fightButton.tag = 4;
                                    this.fightButton.caption = "跟随";
                                } else {
                                    this.fightButton.tag = 3;
                                    this.fightButton.caption = "驻守";
                                }
                            }
                            break;
                    }
                }
                // Queues the portrait image; -21 routes the result to onEvent.
                Engine.enqueueRequest(resourceId, (byte) 1, -21, this, (short) 0, (byte) 1, (byte) 3);
            }
        }
    }

	/**
	 * Button presses (codes 10-12) run the action stored in the button's tag, and every action
	 * ends by calling code 50. Code 50 frees the portrait entry, hides and removes the panel and
	 * sets targetId to 0.
	 */
	@Override
    public final int getStatValue(Element2 element, short code) {
        // 如果是按钮事件
        switch (code) {
            case 12:
            case 11:
            case 10:
				switch ((Integer) element.tag) {
					case 3:
						GameScene.packetSender.sendCommand0127(this.targetId, (byte) 1);
						getStatValue(null, (short) 50);
						break;
					case 4:
						GameScene.packetSender.sendCommand0127(this.targetId, (byte) 0);
						getStatValue(null, (short) 50);
						break;
                    case 5:
						// Tag 5 sends 0112 when panels[1] belongs to the target and 0117 when
						// panels[2] does; if neither does, nothing is sent.
						if (this.battleContext.panels[1] != null && this.battleContext.panels[1].ownerId == this.targetId) {
                            GameScene.packetSender.sendCommand0112();
                        } else if (this.battleContext.panels[2] != null && this.battleContext.panels[2].ownerId == this.targetId) {
                            GameScene.packetSender.sendCommand0117();
                        }
                        getStatValue(null, (short) 50);
                        break;
                    case 6:
                        // The first argument picks panels[1] (0) or panels[2] (1); the second is 0
                        // for tag 6 and 1 for tag 7.
                        if (this.battleContext.panels[1] != null && this.battleContext.panels[1].ownerId == this.targetId) {
                            GameScene.packetSender.sendCommand0118((byte) 0, (byte) 0);
                        } else if (this.battleContext.panels[2] != null && this.battleContext.panels[2].ownerId == this.targetId) {
                            GameScene.packetSender.sendCommand0118((byte) 1, (byte) 0);
                        }
                        getStatValue(null, (short) 50);
                        break;
                    case 7:
                        if (this.battleContext.panels[1] != null && this.battleContext.panels[1].ownerId == this.targetId) {
                            GameScene.packetSender.sendCommand0118((byte) 0, (byte) 1);
                        } else if (this.battleContext.panels[2] != null && this.battleContext.panels[2].ownerId == this.targetId) {
                            GameScene.packetSender.sendCommand0118((byte) 1, (byte) 1);
                        }
                        getStatValue(null, (short) 50);
                        break;
                    case 1:
                        // Tag 1 locks only if panels[0]'s current event is still the target; tag 2
                        // clears the lock under the same test.
                        if (this.battleContext.panels[0] != null) {
                            BaseSprite sprite = this.battleContext.panels[0].currentEvent;
                            if (sprite != null && sprite.uid == this.targetId) {
                                this.battleContext.lockedActor = sprite;
                                sprite.getMaxWidth();
                                this.battleContext.player.sendChatMessage("已经【锁定目标】", 2);
                            }
                        }
                        getStatValue(null, (short) 50);
                        break;
                    case 2:
                        if (this.battleContext.panels[0] != null) {
                            BaseSprite sprite = this.battleContext.panels[0].currentEvent;
                            if (sprite != null && sprite.uid == this.targetId) {
                                this.battleContext.lockedActor = null;
                                this.battleContext.player.sendChatMessage("目标已经解锁！！！", 2);
                            }
                        }
                        getStatValue(null, (short) 50);
                        break;
                }
                break;
            case 50:
                if (this.pendingEffect != null) {
                    ObjLoader.cache.release(this.pendingEffect);
                    this.pendingEffect = null;
                }
                Element2.setActiveRecursive(this.panel, false);
				Engine.sceneLoader.removeSprite(this.panel);
                // Reset so that setTarget treats the next selection, even of the same id, as new.
                this.targetId = 0L;
                break;
        }
        return 0;
    }

	@Override
    protected final void onEvent(int x, int y, int code, int extra, Object data) {
        // -21 is the code applyStatus passed with the portrait request.
        if (code == -21) {
            // The previous entry is released, so only one portrait is held in the cache at a time.
            if (this.pendingEffect != null) {
                ObjLoader.cache.release(this.pendingEffect);
            }
            this.pendingEffect = (CacheEntry) data;
            this.portrait.sheet = (TileMap) this.pendingEffect.value;
            this.portrait.updateLayout(false);
            // Without zoom the frame is centred by offsets: host originX 10, width 100 and cell
            // width 20 give frameX 10 + 50 - 20 = 40. frameY is the same centring made relative to
            // the portrait's contentY.
            if (this.portrait.zoomPercent == 0) {
                this.portrait.frameX = (short) (this.hostSprite.originX + (this.hostSprite.width2 / 2 - this.portrait.sheet.cellWidth));
                short frameTop = (short) (this.hostSprite.contentY + (this.hostSprite.height2 / 2 - this.portrait.sheet.cellHeight));
                this.portrait.frameY = (short) (frameTop - this.portrait.contentY);
            } else {
                // With zoom, scale = zoomPercent / 100, so 200 gives 2.0. The matrix scales and
                // then moves to (left, top), which centres the portrait horizontally on the host
                // and aligns its bottom with the host's bottom.
                int centerX = this.hostSprite.originX + this.hostSprite.width2 / 2;
                int bottomY = (int) (this.hostSprite.contentY + this.hostSprite.height2 * 0.5);
                float scale = (float) (this.portrait.zoomPercent / 100.0);
                short left = (short) (centerX - this.portrait.width2 / 2);
                short top = (short) (this.hostSprite.contentY + this.hostSprite.height2 - this.portrait.height2);
                this.portrait.cacheMatrix.setScale(scale, scale);
                this.portrait.cacheMatrix.postTranslate(left, top);
                this.portrait.originX = left;
                this.portrait.contentY = top;
                // Offsets here are divided by scale. For example, width 80, cell width 10 and
                // scale 2 give bufferX (40 - 20) / 2 = 10.
                this.portrait.bufferX = (short) (int) ((this.portrait.width2 / 2 - this.portrait.sheet.cellWidth * scale) / scale);
                this.portrait.bufferY = (short) (int) ((bottomY + this.portrait.height2 - this.portrait.sheet.cellHeight * scale
                        - (this.hostSprite.contentY + this.hostSprite.height2)) / scale);
            }
        }
    }

	@Override
    public final byte checkHit(int x, int y, byte flag) {
        return 0;
    }

	@Override
    public final int getSlotValue(Panel source, short code) {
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
	 * No per-frame work is done; the panel is built directly in setTarget rather than through a
	 * queued load.
	 */
	@Override
    protected final byte update() {
        return 0;
    }
}
