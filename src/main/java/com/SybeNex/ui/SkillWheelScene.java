/*
 * Builds a rotary quick-slot wheel from a parsed sprite stage, keeps its on-screen group of slots
 * in step with the skills array, and turns touches into drags, group switches and skill or item
 * use. draw lays out the sprites and derives the pivot, the radius and each slot's base angle,
 * while update and onEvent reload icons, counts and cooldown fills for the group between
 * firstIndex and endIndex. Pressing a slot through getSpeed sets stateCode to 0, so getDamageRange
 * moves the slots around the pivot as the cursor turns. A turn of about 0.314 rad calls
 * rotateWheel, which shifts the group and defers reset, putting the sprites back on their base
 * positions. Per-position sprite arrays are indexed by place in the group, skills by absolute
 * index.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 旋转轮盘场景 — 负责显示和管理轮盘槽位
 *
 * 两种模式：
 *   mode=1: 道具轮盘，9个槽位（3组，每组3个）
 *   mode=0: 技能轮盘，12个槽位（3组，每组4个）
 *
 * 拖动轮盘超过一定角度时整组切换（firstIndex~endIndex）
 *
 * 按钮映射（getStatValue）：
 *   1: 中心按钮，50: 上下马，51: 挂机/取消挂机，52: 背包
 *   其他: 槽位序号 = 按钮号 - 2
 */
public final class SkillWheelScene extends Element implements BattleCallback {
    /**
     * Every slot's entry, 9 or 12 long, allocated on the first onEvent 0; null means an empty slot
     * and only firstIndex up to endIndex is on screen. In mode 1 an entry is replaced by the Item
     * that collectItemsById hands back.
     */
    ResourceInfo[] skills;
    Panel stage;
    /**
     * Sprite data fetched in initSprites; draw parses it into stage and then sets it to null.
     */
    byte[] bytes;
    AnimSprite centerSprite;
    AnimSprite toggleSprite;
    AnimSprite autoSprite;
    /**
     * Placeholder sheet loaded by the slot -1 request; an empty slot shows the frame equal to its
     * position in the group.
     */
    TileMap iconSet;
    Effect ticker;
    AnimSprite selectedSprite;
    /**
     * Only the alpha byte of baseColor (the mask -16777216 is 0xFF000000), used as the cooldown
     * fill colour for occupied slots; baseColor itself fills empty ones.
     */
    int colorBase;
    int baseColor;
    /**
     * Set when a slot is highlighted; the -7 tick drops the highlight once 100 ms have passed and
     * stateCode is 1.
     */
    long pressTime;
    /**
     * Stamped by rotateWheel; while pending is 1, the -7 tick calls reset once this is at least
     * 100 ms old.
     */
    long resetTime;
    /**
     * Time the centre sprite was set to frame 0 by setStateCode, 0 for any other frame.
     */
    long idleSince;
    /**
     * Cursor angle when the drag began, stored by getHitChance; getDamageRange subtracts it so the
     * slots turn only by the change in angle.
     */
    double angleOffset;
    /**
     * Distance from the pivot to slot 0's centre, computed in draw and used for every slot.
     */
    double radius;
    short centerX;
    short centerY;
    byte mode9;
    /**
     * 1 after construction and after most presses; getSpeed sets 0, and getDamageRange moves
     * sprites only while it is not 1.
     */
    byte stateCode;
    /**
     * 1 between rotateWheel and the deferred reset run by the -7 tick, 0 otherwise.
     */
    byte pending;
    CursorThread screen;
    /**
     * Per-position arrays, 3 long in mode 1 and 4 in mode 0; countSprites is only allocated in
     * mode 1 and stays null in mode 0.
     */
    AnimSprite[] frontSprites;
    AnimSprite[] countSprites;
    AnimSprite[] wheelSprites;
    ProgressBar[] coolSprites;
    /**
     * Base angle of each position about the pivot, derived with easeAngle in draw from the slot's
     * recorded base position.
     */
    double[] angles;
    /**
     * Half-open range of skills on screen, rotation * slotCount up to that plus slotCount.
     */
    short firstIndex;
    short endIndex;
    byte slotCount;
    /**
     * Current group, kept in 0 to 2 by rotateWheel.
     */
    byte rotation;
    Player world;

    @Override
    public final void release() {
    }

    @Override
    public final int getLength(int w) {
        return 0;
    }

    @Override
    public final int getHitChance(Element2 e, short b) {
        if (this.stateCode == 1) {
            // Walks the stage's items from topItems through prev and gives focus to the first
            // visible, touchable one whose box, edges included, contains the cursor, then runs its
            // update.
            Element2 btn = this.stage.topItems;
            short cx = Engine.cursor.cursorX;
            short cy = Engine.cursor.cursorY;
            while (btn != null) {
                if (btn.visible && btn.touchable && btn.screenX <= cx && btn.screenX + btn.width >= cx && btn.screenY <= cy && btn.screenY + btn.height >= cy) {
                    this.stage.focusedItem = btn;
                    btn.update();
                    break;
                }
                btn = (Element2) btn.prev;
            }
            // stateCode is read again after the item's update; only if it is no longer 1 does the
            // call go on to record the drag's starting angle.
            if (this.stateCode == 1) {
                return 1;
            }
        }
        short cy2 = Engine.cursor.cursorY;
        short cx2 = Engine.cursor.cursorX;
        // Ratio of vertical to horizontal offset from the pivot: in mode 1 the pivot's horizontal
        // coordinate is 0, so the divisor is the cursor's own horizontal value; in mode 0 it is
        // the distance left of the pivot at centerY.
        if (this.mode9 == 1) {
            this.angleOffset = easeAngle((double) (this.centerX - cy2) / (double) cx2);
        } else {
            this.angleOffset = easeAngle((double) (this.centerX - cy2) / ((double) this.centerY - (double) cx2));
        }
        return 1;
    }

    @Override
    public final int getDefense(Element2 e, short b) {
        // A stateCode other than 1 means getDamageRange may have moved the sprites, so they go
        // back to their base positions before stateCode returns to 1.
        if (this.stateCode != 1) {
            reset();
            this.stateCode = 1;
        }
        return 1;
    }

    @Override
    protected final byte update() {
        // A slot is reloaded only when skills[i] is no longer the object stored in its front
        // sprite's tag, so unchanged slots keep their icon and fill; the -7 tick keeps fills
        // moving between changes.
        Player actor = this.world;
        long time = System.currentTimeMillis();
        // iFrom is the position in the group and i the absolute index; in mode 0 at rotation 2,
        // skills[8] to skills[11] land on positions 0 to 3.
        int iFrom = 0;
        for (int i = this.firstIndex; i < this.endIndex; i++) {
            if (this.skills[i] != this.frontSprites[iFrom].tag) {
                this.frontSprites[iFrom].tag = this.skills[i];
                if (this.skills[i] == null) {
                    // Frees the icon loaded for the old entry; mode 0 also frees a cache entry
                    // kept in the cooldown bar's tag, while mode 1 sets every digit cell to offset
                    // 10 cell widths, the blank glyph setCountText uses.
                    if (this.frontSprites[iFrom].cacheEntry != null) {
                        ObjLoader.cache.release(this.frontSprites[iFrom].cacheEntry);
                        this.frontSprites[iFrom].cacheEntry = null;
                        if (this.mode9 == 0) {
                            if (this.coolSprites[iFrom].tag != null) {
                                ObjLoader.cache.release((CacheEntry) this.coolSprites[iFrom].tag);
                                this.coolSprites[iFrom].tag = null;
                            }
                        } else {
                            Cell[] cFrames = this.countSprites[iFrom].sheet.cells[0][0][0];
                            short count = cFrames[0].width;
                            int i2 = 0;
                            for (int i3 = cFrames.length; i2 < i3; i3 = i3) {
                                cFrames[i2].setOffset((short) (count * 10));
                                i2++;
                            }
                        }
                        // An empty slot whose old icon was freed is shown fully filled in
                        // baseColor.
                        this.coolSprites[iFrom].fillLength = 360;
                        this.coolSprites[iFrom].fillColor = this.baseColor;
                    }
                    // The placeholder sheet shows frame number iFrom, so each empty position has
                    // its own picture.
                    this.frontSprites[iFrom].sheet = this.iconSet;
                    this.frontSprites[iFrom].updateLayout(false);
                    this.frontSprites[iFrom].overrideFrame = (byte) iFrom;
                    this.frontSprites[iFrom].baseFrame = (byte) iFrom;
                    this.frontSprites[iFrom].animIndex = (byte) iFrom;
                } else {
                    // The old icon is released before the new one is requested; the load comes
                    // back through onEvent case 1 with this position as slot.
                    if (this.frontSprites[iFrom].cacheEntry != null) {
                        ObjLoader.cache.release(this.frontSprites[iFrom].cacheEntry);
                        this.frontSprites[iFrom].cacheEntry = null;
                        this.coolSprites[iFrom].fillLength = 360;
                    }
                    requestAnim((short) iFrom, this.skills[i].iconId);
                    if (this.mode9 == 1) {
                        // collectItemsById fills tempItem and returns the stock count; the
                        // returned Item replaces the entry so later lookups use it.
                        Item[] tempItem = new Item[1];
                        int count2 = actor.player.collectItemsById(this.skills[i].itemId, tempItem);
                        if (tempItem[0] != null) {
                            this.skills[i] = tempItem[0];
                        }
                        setCountText(this.countSprites[iFrom], (int) count2);
                    }
                    this.coolSprites[iFrom].fillColor = this.colorBase;
                    // Fill is 360 minus the elapsed share of value, in long arithmetic: value 3000
                    // with 1000 ms since Player.lastUse for this entry's columns gives 360 -
                    // 360000 / 3000 = 240. Once the wait reaches value the fill is 0.
                    if (time - Player.lastUse[this.skills[i].columns] < this.skills[i].value) {
                        this.coolSprites[iFrom].fillLength = (short) (360 - ((int) ((360 * (time - Player.lastUse[this.skills[i].columns])) / ((long) this.skills[i].value))));
                    } else {
                        this.coolSprites[iFrom].fillLength = 0;
                    }
                }
            }
            iFrom++;
        }
        this.stage.refresh();
        return 0;
    }

    @Override
    public final int getStatValue(Element2 e, short b) {
        AnimSprite anim;
        switch (b) {
            case 1:
                // Mode 1 plays the press inline, moving 2 left and 3 down for 150 ms where
                // bounceSprite moves 2 right, then updates the player's writeBuffer and shows a
                // hint at the cursor.
                if (this.mode9 == 1) {
                    AnimSprite anim2 = this.centerSprite;
                    anim2.frameX = (short) (anim2.frameX - 2);
                    anim2.frameY = (short) (anim2.frameY + 3);
                    anim2.parent.onLayoutChanged();
                    Engine.sleep(150);
                    AnimSprite anim3 = this.centerSprite;
                    anim3.frameX = (short) (anim3.frameX + 2);
                    anim3.frameY = (short) (anim3.frameY - 3);
                    anim3.parent.onLayoutChanged();
                    this.world.player.writeBuffer.update();
                    this.screen.setText("显示聊天对话框");
                    return 0;
                }
                bounceSprite(this.centerSprite);
                // Mode 0 acts on the centre sprite's baseFrame as set by setStateCode: 1 or 3 call
                // getMaxWidth on panel 0's current event, 2 passes that event to useItem, and any
                // other frame, or a null event, does nothing.
                switch (this.centerSprite.baseFrame) {
                    case 1:
                    case 3:
                        if (this.world.panels[0].currentEvent != null) {
                            this.world.panels[0].currentEvent.getMaxWidth();
                            return 0;
                        }
                        return 0;
                    case 2:
                        if (this.world.panels[0].currentEvent != null) {
                            this.world.useItem(this.world.panels[0].currentEvent);
                            return 0;
                        }
                        return 0;
                    default:
                        return 0;
                }
            default:
                switch (b) {
                    case 50:
                        // animIndex 0 sends a one-byte payload of 0 with code 63 and switches to
                        // 1; otherwise it sends 1 and switches back to 0. setToggleState sets the
                        // same field from outside.
                        if (this.toggleSprite.animIndex == 0) {
                            byte[] auto = {0};
                            GameScene.packetSender.send((short) 0, (short) 63, (byte) 1, auto);
                            bounceSprite(this.toggleSprite);
                            this.toggleSprite.animIndex = 1;
                            this.screen.setText("上下马");
                        } else {
                            byte[] autoA = {1};
                            GameScene.packetSender.send((short) 0, (short) 63, (byte) 1, autoA);
                            bounceSprite(this.toggleSprite);
                            this.toggleSprite.animIndex = 0;
                        }
                        this.screen.setText("上下马");
                        break;
                    case 51:
                        // While AutoHuntController.autoState is 0, the controller is created if
                        // absent and autoHunt.update runs with settings[1] = 1; otherwise
                        // autoSprite.animIndex 0 stops hunting and any other value starts it.
                        if (AutoHuntController.autoState == 0) {
                            if (Engine.sceneLoader.controller.rankPanel == null) {
                                Engine.sceneLoader.controller.rankPanel = new AutoHuntController();
                            }
                            this.world.autoHunt.settings[1] = 1;
                            this.world.autoHunt.update();
                            break;
                        }
                        if (this.autoSprite.animIndex == 0) {
                            this.world.autoHunt.stopAutoHunt();
                        } else {
                            this.world.autoHunt.settings[1] = 1;
                            this.world.autoHunt.startAutoHunt();
                        }
                        this.screen.setText("挂机/取消挂机");
                        break;
                    case 52:
                        // Opening the bag hides both the wheel's stage and the hud before the bag
                        // updates.
                        this.world.bag.refresh();
                        anim = (AnimSprite) e;
                        bounceSprite(anim);
                        this.world.skillWheel.setVisible(false);
                        this.world.hud.setVisible(false);
                        this.world.bag.update();
                        break;
                    case 17:
                    case 18:
                        // the wheel's own corner, where none of its buttons is: the tap goes on to
                        // the map under it
                        Engine.sceneLoader.handleTouchAt(126);
                        break;
                    default:
                        // Slot buttons start at 2, so b = 2 is position 0 at skills[firstIndex];
                        // in mode 0, group 1, b = 5 reaches skills[4 + 3] = skills[7].
                        int index = b - 2;
                        // A slot already highlighted by getSpeed stays so; otherwise this press
                        // highlights the slot with frame 4 and stamps pressTime so the -7 tick
                        // clears it after 100 ms. Either way stateCode 1 stops the sprites
                        // following the cursor.
                        if (this.selectedSprite != null) {
                            this.stateCode = 1;
                        } else {
                            this.pressTime = System.currentTimeMillis();
                            this.selectedSprite = this.wheelSprites[index];
                            this.selectedSprite.overrideFrame = 4;
                            this.selectedSprite.animIndex = 4;
                            this.stateCode = 1;
                            this.stage.refresh();
                        }
                        ResourceInfo info = this.skills[this.firstIndex + index];
                        if (info != null) {
                            this.screen.setText(info.name);
                            if (this.mode9 == 1) {
                                // The item is used only when the count in the count sprite's tag
                                // is non-zero; the cast expects the Integer that setCountText
                                // stores there.
                                if (((Integer) this.countSprites[index].tag).intValue() != 0) {
                                    this.world.useItem((Item) info);
                                }
                            } else if (Engine.cursor.target == null || (ActorState) info != Engine.cursor.target) {
                                if (info == this.world.focusedActor || ((ActorState) info).delay != 0) {
                                    // Remaining time is value + lastUse - now: value 5000 used
                                    // 1200 ms ago leaves 3800, which formatDuration turns into
                                    // 3秒), closing the bracket that the message opens.
                                    if (System.currentTimeMillis() - Player.lastUse[this.skills[this.firstIndex + index].columns] < this.skills[this.firstIndex + index].value) {
                                        PacketHandler handler = this.world.player;
                                        long j = Player.lastUse[this.skills[this.firstIndex + index].columns];
                                        handler.sendChatMessage(new StringBuffer("技能冷却中..(还需：").append(formatDuration((this.skills[this.firstIndex + index].value + j) - System.currentTimeMillis())).toString(), 0);
                                        break;
                                    } else {
                                        this.world.castSkill((ActorState) info, null);
                                        break;
                                    }
                                } else {
                                    this.world.selectedActor = (ActorState) info;
                                    if (this.world.actionMode == 1) {
                                        this.world.focusedActor = (ActorState) info;
                                    }
                                    this.world.castSkill((ActorState) info, null);
                                    break;
                                }
                            } else {
                                this.world.castSkill(Engine.cursor.target, this.world);
                                break;
                            }
                        }
                        break;
                }
        }
        return 0;
    }

    @Override
    public final int getCritChance(Element2 e, short b) {
        return 0;
    }

    @Override
    public final int getDamageRange(Element2 e, short b, int lev, int lockedOn) {
        // Sprites follow the cursor only while stateCode is not 1. Cursor coordinates are screen
        // coordinates, as the pivot and the sprites' positions are.
        if (this.stateCode != 1) {
            // ex takes the vertical cursor value and ey the horizontal one, matching the roles of
            // centerX and centerY.
            int ex = Engine.cursor.cursorY;
            int ey = Engine.cursor.cursorX;
            if (this.mode9 == 1) {
                // tmp is the angle turned since getHitChance stored angleOffset.
                double tmp = easeAngle((double) (this.centerX - ex) / (double) ey) - this.angleOffset;
                // A tmp of 0 leaves the sprites alone. When ey equals the pivot's horizontal
                // coordinate the ratio is infinite or 0/0, easeAngle gives NaN, sin and cos of NaN
                // are NaN, and the checks below skip the move.
                if (tmp != 0.0d) {
                    for (int i = 0; i < 3; i++) {
                        double a = this.angles[i] + tmp;
                        double rsin = this.radius * Math.sin(a);
                        if (!Double.isNaN(rsin)) {
                            double rcos = Math.cos(a) * this.radius;
                            if (!Double.isNaN(rcos)) {
                                // Slot centres sit r cos a right of the left edge and r sin a
                                // above the pivot line; corners are offset by half the sprite
                                // size, and each front icon is centred on its wheel sprite by half
                                // the gap between width2 and its sheet's width.
                                this.wheelSprites[i].contentY = (short) (this.centerX - rsin - (this.wheelSprites[i].height2 / 2));
                                this.wheelSprites[i].frameX = (short) (rcos - (this.wheelSprites[i].width2 / 2));
                                this.wheelSprites[i].originX = this.wheelSprites[i].frameX;
                                this.frontSprites[i].contentY = this.wheelSprites[i].contentY;
                                this.frontSprites[i].frameX = (short) (this.wheelSprites[i].originX + ((this.frontSprites[i].width2 - this.frontSprites[i].sheet.width) / 2));
                                this.frontSprites[i].originX = this.wheelSprites[i].originX;
                                this.coolSprites[i].contentY = (short) (this.centerX - rsin - (this.coolSprites[i].height2 / 2));
                                this.coolSprites[i].originX = (short) (rcos - (this.coolSprites[i].width2 / 2));
                            }
                        }
                    }
                }
                // A turn of at least about 0.314 rad either way (π/10, 18 degrees) switches group
                // and ends the drag; in mode 1 a positive turn goes to the previous group.
                if (tmp >= 0.31415926535897931d) {
                    if (this.selectedSprite != null) {
                        this.selectedSprite.overrideFrame = 3;
                        this.selectedSprite.animIndex = 3;
                        this.stateCode = 1;
                    }
                    rotateWheel(false);
                } else if (tmp <= -0.31415926535897931d) {
                    if (this.selectedSprite != null) {
                        this.selectedSprite.overrideFrame = 3;
                        this.selectedSprite.animIndex = 3;
                        this.stateCode = 1;
                    }
                    rotateWheel(true);
                }
            } else {
                // With the pivot on the right edge, slot centres sit r cos a left of centerY, so
                // the same turn direction gives the opposite group change from mode 1.
                double tmp2 = easeAngle((double) (this.centerX - ex) / ((double) this.centerY - (double) ey)) - this.angleOffset;
                if (tmp2 != 0.0d) {
                    for (int i2 = 0; i2 < 4; i2++) {
                        double a2 = this.angles[i2] + tmp2;
                        double rsin2 = this.radius * Math.sin(a2);
                        if (!Double.isNaN(rsin2)) {
                            double rcos2 = Math.cos(a2) * this.radius;
                            if (!Double.isNaN(rcos2)) {
                                this.wheelSprites[i2].contentY = (short) (this.centerX - rsin2 - (this.wheelSprites[i2].height2 / 2));
                                this.wheelSprites[i2].frameX = (short) (this.centerY - rcos2 - (this.wheelSprites[i2].width2 / 2));
                                this.wheelSprites[i2].originX = this.wheelSprites[i2].frameX;
                                this.frontSprites[i2].contentY = this.wheelSprites[i2].contentY;
                                this.frontSprites[i2].frameX = (short) (this.wheelSprites[i2].originX + ((this.frontSprites[i2].width2 - this.frontSprites[i2].sheet.width) / 2));
                                this.frontSprites[i2].originX = this.wheelSprites[i2].originX;
                                this.coolSprites[i2].contentY = (short) (this.centerX - rsin2 - (this.coolSprites[i2].height2 / 2));
                                this.coolSprites[i2].originX = (short) (this.centerY - rcos2 - (this.coolSprites[i2].width2 / 2));
                            }
                        }
                    }
                }
                if (tmp2 >= 0.31415926535897931d) {
                    if (this.selectedSprite != null) {
                        this.selectedSprite.overrideFrame = 3;
                        this.selectedSprite.animIndex = 3;
                        this.stateCode = 1;
                    }
                    rotateWheel(true);
                } else if (tmp2 <= -0.31415926535897931d) {
                    if (this.selectedSprite != null) {
                        this.selectedSprite.overrideFrame = 3;
                        this.selectedSprite.animIndex = 3;
                        this.stateCode = 1;
                    }
                    rotateWheel(false);
                }
            }
        }
        return 1;
    }

    @Override
    public final int getSpeed(Element2 pane, short id) {
        // Only the last decimal digit of id picks the slot, and only for panes of type -62: id 13
        // gives digit 3 and position 1. The old highlight is dropped, the new one gets frame 4,
        // and stateCode 0 makes getDamageRange follow the cursor.
        int index = (int) id % 10;
        if (index - 2 >= 0 && pane.type == -62) {
            if (this.selectedSprite != null) {
                this.selectedSprite.overrideFrame = 3;
                this.selectedSprite.animIndex = 3;
            }
            this.pressTime = System.currentTimeMillis();
            this.selectedSprite = this.wheelSprites[index - 2];
            this.selectedSprite.overrideFrame = 4;
            this.selectedSprite.animIndex = 4;
            this.stateCode = 0;
            this.stage.refresh();
        }
        return 1;
    }

    @Override
    public final int getTeamId(Element2 b) {
        // Drops the highlight without touching stateCode or the sprite positions.
        if (this.selectedSprite != null) {
            this.selectedSprite.overrideFrame = 3;
            this.selectedSprite.animIndex = 3;
            this.selectedSprite = null;
        }
        return 0;
    }

    // atan 的近似计算
    private static double easeAngle(double ratio) {
        double eased;
        // Within [-1, 1] it uses r / (1 + 0.28r²), so 1 gives 0.78125; beyond that, ±π/2 minus r /
        // (r² + 0.28), so 2 gives 1.5708 - 0.4673 = 1.1035 and -2 gives -1.1035. An infinite or
        // NaN ratio yields NaN.
        if (Math.abs(ratio) <= 1.0d) {
            eased = ratio / ((0.28d * ratio * ratio) + 1.0d);
        } else {
            double base = (-ratio) / ((ratio * ratio) + 0.28d);
            eased = ratio < -1.0d ? base - 1.5707963267948966d : base + 1.5707963267948966d;
        }
        return eased;
    }

    @Override
    public final byte checkHit(int x, int y, byte value) {
        return (byte) 0;
    }

    @Override
    public final int getSlotValue(Panel pane, short id) {
        return 0;
    }

    private void rotateWheel(boolean ccw) {
        if (ccw) {
            // Groups cycle 0, 1, 2: true counts up with 2 wrapping to 0, false counts down with 0
            // wrapping to 2. In mode 0, rotation 2 gives firstIndex 8 and endIndex 12.
            this.rotation = (byte) (this.rotation + 1);
            if (this.rotation >= 3) {
                this.rotation = (byte) 0;
            }
            this.firstIndex = (short) (this.rotation * this.slotCount);
            this.endIndex = (short) (this.firstIndex + this.slotCount);
        } else {
            this.rotation = (byte) (this.rotation - 1);
            if (this.rotation < 0) {
                this.rotation = (byte) 2;
            }
            this.firstIndex = (short) (this.rotation * this.slotCount);
            this.endIndex = (short) (this.firstIndex + this.slotCount);
        }
        // Ends the drag and drops any highlight so the next press starts fresh.
        if (this.selectedSprite != null) {
            this.selectedSprite.overrideFrame = 3;
            this.selectedSprite.animIndex = 3;
            this.stateCode = 1;
            this.selectedSprite = null;
        }
        // The sprites still sit where the drag left them; pending and resetTime let the -7 tick
        // call reset 100 ms later, while update loads the new group's icons at once.
        this.pending = 1;
        this.resetTime = System.currentTimeMillis();
        update();
    }

    /**
     * Writes value into the sprite's digit cells right-aligned: each offset is a glyph index times
     * the first cell's width, with 10 used for blank leading places. Four cells and 37 give 10w,
     * 10w, 3w, 7w; with more digits than cells, only the leading digits show. The value is kept in
     * tag as an Integer.
     */
    public static void setCountText(AnimSprite sprite, int value) {
        byte digit = 0;
        char[] digits = String.valueOf(value).toCharArray();
        Cell[] cFrames = sprite.sheet.cells[0][0][0];
        short count = cFrames[0].width;
        sprite.tag = new Integer(value);
        int i;
        for (i = 0; i < cFrames.length - digits.length; i++) {
            cFrames[i].setOffset((short) (count * 10));
        }
        while (i < cFrames.length) {
            cFrames[i].setOffset((short) ((digits[digit] - '0') * count));
            i++;
            digit++;
        }
    }

    /**
     * Recounts visible slots holding item minId and rewrites their digits only when the stored
     * count differs; before draw has built the stage it does nothing.
     */
    public final void refreshSkill(short minId) {
        if (this.stage != null) {
            Item[] tempItem = new Item[1];
            int index = 0;
            for (int i = this.firstIndex; i < this.endIndex; i++) {
                if (this.skills[i] != null && this.skills[i].itemId == minId) {
                    short count = this.world.player.collectItemsById(minId, tempItem);
                    if (tempItem[0] != null) {
                        this.skills[i] = tempItem[0];
                    }
                    if (((Integer) this.countSprites[index].tag).intValue() != count) {
                        setCountText(this.countSprites[index], (int) count);
                    }
                }
                index++;
            }
        }
    }

    /**
     * Shows and enables the toggle only for flag 1; any other value hides it and makes it
     * untouchable.
     */
    final void setPanelVisible(byte flag) {
        if (flag == 1) {
            this.toggleSprite.visible = true;
            this.toggleSprite.touchable = true;
            return;
        }
        this.toggleSprite.visible = false;
        this.toggleSprite.touchable = false;
    }

    /**
     * Both branches bounce the auto button; state 1 sets animIndex 0, any other state 1, which
     * getStatValue reads to choose stop or start.
     */
    final void setAutoState(byte state) {
        if (state == 1) {
            bounceSprite(this.autoSprite);
            this.autoSprite.animIndex = 0;
            return;
        }
        bounceSprite(this.autoSprite);
        this.autoSprite.animIndex = 1;
    }

    /**
     * mode 1 sets animIndex 0 and anything else 1, the values case 50 reads to pick which byte it
     * sends.
     */
    final void setToggleState(byte mode) {
        if (mode == 1) {
            this.toggleSprite.animIndex = 0;
        } else {
            this.toggleSprite.animIndex = 1;
        }
    }

    /**
     * Shifts 2 right and 3 down, relays out the parent, blocks the calling thread 150 ms through
     * Engine.sleep, then shifts back and relays out again.
     */
    static void bounceSprite(AnimSprite s) {
        s.frameX = (short) (s.frameX + 2);
        s.frameY = (short) (s.frameY + 3);
        s.parent.onLayoutChanged();
        Engine.sleep(150);
        s.frameX = (short) (s.frameX - 2);
        s.frameY = (short) (s.frameY - 3);
        s.parent.onLayoutChanged();
    }

    /**
     * Queues a load of resource id on ObjLoader with this as owner; onEvent case 1 treats slot -1
     * as the icon set and any other slot as a position in frontSprites.
     */
    private void requestAnim(short slot, short id) {
        ActorNode task = new ActorNode();
        task.dataType = 1;
        task.eventCode = 1;
        task.owner = this;
        task.slot = slot;
        task.resourceId = id;
        task.category = 1;
        task.maxAttempts = 1;
        ObjLoader.instance.enqueue(task);
    }

    /**
     * Fetches sprite data under listenerArg, 17 or 18 from the constructor, then runs onEvent 0,
     * which builds the stage and allocates skills.
     */
    public final void initSprites() {
        this.bytes = Engine.allocate(this.listenerArg, (byte) 9, new ActorNode());
        onEvent(0, 0, 0, 0, null);
    }

    @Override
    public final boolean draw(Canvas painter, Paint palette, int viewport) {
        this.stage = Engine.sceneLoader.parseSprite(this.bytes, 0, (BattleCallback) this);
        // Child ids fix the layout: 1 is the centre, 2 to 4 (and 5 in mode 0) the icons, those
        // plus 10 the cooldown bars and plus 30 the wheel sprites.
        this.centerSprite = (AnimSprite) this.stage.getChild(1);
        int index = 0;
        for (int i = 2; i < 5; i++) {
            this.frontSprites[index] = (AnimSprite) this.stage.getChild(i);
            // A positive pendingId left by parsing is loaded for that position and then cleared.
            if (this.frontSprites[index].pendingId > 0) {
                requestAnim((short) index, this.frontSprites[index].pendingId);
            }
            this.frontSprites[index].pendingId = 0;
            this.coolSprites[index] = (ProgressBar) this.stage.getChild(i + 10);
            this.wheelSprites[index] = (AnimSprite) this.stage.getChild(i + 30);
            index++;
        }
        if (this.mode9 == 0) {
            this.frontSprites[3] = (AnimSprite) this.stage.getChild(5);
            this.coolSprites[3] = (ProgressBar) this.stage.getChild(15);
            this.wheelSprites[3] = (AnimSprite) this.stage.getChild(35);
            if (this.frontSprites[3].pendingId > 0) {
                requestAnim((short) 3, this.frontSprites[3].pendingId);
            }
            this.frontSprites[3].pendingId = 0;
        }
        this.stage.onEvent(0, 0, -5, 0, null);
        if (this.mode9 == 1) {
            for (int i2 = 42; i2 < 45; i2++) {
                this.countSprites[i2 - 42] = (AnimSprite) this.stage.getChild(i2);
                // Each count sprite gets the sheet returned by spriteCache.copy(), whose cells
                // setCountText then rewrites.
                this.countSprites[i2 - 42].sheet = Engine.spriteCache.copy();
                this.countSprites[i2 - 42].updateLayout(false);
            }
        } else {
            this.toggleSprite = (AnimSprite) this.stage.getChild(50);
            this.autoSprite = (AnimSprite) this.stage.getChild(51);
        }
        // The stage's contentHeight is capped at its height2.
        if (this.stage.contentHeight > this.stage.height2) {
            this.stage.contentHeight = this.stage.height2;
        }
        // centerX holds the pivot's vertical screen coordinate (the stage's bottom edge) and centerY
        // its horizontal one: 0 in mode 1, the stage's right edge otherwise. The radius comes from slot 0 and is shared by every
        // slot.
        this.centerX = (short) (this.stage.startY + this.stage.height2);
        if (this.mode9 == 1) {
            this.centerY = 0;
            // In mode 1 the pivot is at horizontal 0: slot 0 centred 60 right and 80 above it
            // gives radius sqrt(3600 + 6400) = 100.
            double d = (double) (this.wheelSprites[0].originX + (this.wheelSprites[0].width2 / 2));
            double d2 = (double) (this.centerX - (this.wheelSprites[0].originY + (this.wheelSprites[0].height2 / 2)));
            this.radius = Math.sqrt((d * d) + (d2 * d2));
        } else {
            this.centerY = (short) (this.stage.startX + this.stage.width2);
            double x = (double) (this.centerY - (this.wheelSprites[0].originX + (this.wheelSprites[0].width2 / 2)));
            double y = (double) (this.centerX - (this.wheelSprites[0].originY + (this.wheelSprites[0].height2 / 2)));
            this.radius = Math.sqrt((x * x) + (y * y));
        }
        // Records base positions that reset and getDamageRange go back to; per-position arrays are
        // indexed by firstIndex to endIndex here, which the constructor sets to 0 and slotCount.
        for (int i3 = this.firstIndex; i3 < this.endIndex; i3++) {
            this.coolSprites[i3].fillLength = 360;
            this.coolSprites[i3].baseY = this.coolSprites[i3].contentY;
            this.coolSprites[i3].baseX = this.coolSprites[i3].originX;
            this.wheelSprites[i3].baseY = this.wheelSprites[i3].contentY;
            this.wheelSprites[i3].baseX = this.wheelSprites[i3].originX;
            this.frontSprites[i3].baseY = this.frontSprites[i3].contentY;
            this.frontSprites[i3].baseX = this.frontSprites[i3].originX;
            if (this.mode9 == 1) {
                // Each base angle is easeAngle of the slot centre's vertical over horizontal
                // offset from the pivot, the same measure getDamageRange takes of the cursor.
                this.angles[i3] = easeAngle(((double) (this.centerX - (this.wheelSprites[i3].baseY + (this.wheelSprites[i3].height2 / 2)))) / ((double) (this.wheelSprites[i3].baseX + (this.wheelSprites[i3].width2 / 2))));
            } else {
                this.angles[i3] = easeAngle(((double) (this.centerX - (this.wheelSprites[i3].baseY + (this.wheelSprites[i3].height2 / 2)))) / ((double) (this.centerY - (this.wheelSprites[i3].baseX + (this.wheelSprites[i3].width2 / 2)))));
            }
        }
        // Fill colours are taken from cooldown bar 0 as parsed, so every bar shares them.
        this.baseColor = this.coolSprites[0].fillColor;
        this.colorBase = -16777216 & this.baseColor;
        Engine.sceneLoader.moveSpriteToList(this.stage);
        // The raw data is dropped once the stage holds the parsed sprites.
        this.bytes = null;
        this.ticker = GameScene.ticker1.schedule(this, 100);
        // Mode 0 starts the centre sprite on frame 0 and stamps idleSince.
        if (this.mode9 == 0) {
            setStateCode(0);
        }
        return false;
    }

    public final void setStateCode(int stateCode2) {
        // Frame 0 stamps idleSince with the current time; any other frame clears it to 0.
        this.centerSprite.baseFrame = (byte) stateCode2;
        this.centerSprite.animIndex = (byte) stateCode2;
        if (stateCode2 == 0) {
            this.idleSince = System.currentTimeMillis();
        } else {
            this.idleSince = 0;
        }
    }

    @Override
    protected final void onEvent(int arg0, int slot, int evt, int arg3, Object payload) {
        switch (evt) {
            // Periodic pass: advances visible cooldown fills, skipping those already 0 and setting
            // 0 once value has passed; clears a highlight 100 ms after a press once stateCode is
            // 1; and runs the reset that rotateWheel deferred.
            case -7:
                int i = 0;
                long time = System.currentTimeMillis();
                for (int j = this.firstIndex; j < this.endIndex; j++) {
                    if (this.skills[j] != null && this.coolSprites[i].fillLength != 0) {
                        long freed = time - Player.lastUse[this.skills[j].columns];
                        if (freed >= ((long) this.skills[j].value)) {
                            this.coolSprites[i].fillLength = 0;
                        } else {
                            this.coolSprites[i].fillLength = (short) (360 - ((int) ((360 * freed) / ((long) this.skills[j].value))));
                        }
                    }
                    i++;
                }
                if (this.stateCode == 1 && this.selectedSprite != null && time - this.pressTime >= 100) {
                    this.selectedSprite.overrideFrame = 3;
                    this.selectedSprite.animIndex = 3;
                    this.selectedSprite = null;
                }
                if (this.pending == 1 && time - this.resetTime >= 100) {
                    reset();
                    this.pending = 0;
                }
                this.stage.refresh();
                return;
            case 0:
                // Builds the stage, requests icon set 20005 under slot -1, allocates skills only
                // once while telling packetSender the mode, then fills the group with update.
                draw(null, null, this.rotation);
                requestAnim((short) -1, (short) 20005);
                if (this.skills == null) {
                    GameScene.packetSender.setMode(this.mode9);
                    if (this.mode9 == 1) {
                        this.skills = new ResourceInfo[9];
                    } else {
                        this.skills = new ResourceInfo[12];
                    }
                }
                update();
                return;
            case 1:
                CacheEntry image = (CacheEntry) payload;
                // Slot -1 is the icon set: only positions with no sheet get the placeholder, so
                // icons already loaded stay.
                if (slot == -1) {
                    this.iconSet = (TileMap) image.value;
                    int index = 0;
                    for (int i2 = this.firstIndex; i2 < this.endIndex; i2++) {
                        if (this.frontSprites[index].sheet == null) {
                            this.frontSprites[index].sheet = this.iconSet;
                            this.frontSprites[index].updateLayout(false);
                            this.frontSprites[index].overrideFrame = (byte) index;
                            this.frontSprites[index].baseFrame = (byte) index;
                            this.frontSprites[index].animIndex = (byte) index;
                        }
                        index++;
                    }
                    return;
                }
                // The cache entry is kept so update or resetSlots can release it when the slot
                // changes.
                this.frontSprites[slot].sheet = (TileMap) image.value;
                this.frontSprites[slot].cacheEntry = image;
                this.frontSprites[slot].overrideFrame = 0;
                this.frontSprites[slot].baseFrame = 0;
                this.frontSprites[slot].animIndex = 0;
                this.frontSprites[slot].updateLayout(true);
                return;
            default:
                return;
        }
    }

    @Override
    protected final void reset() {
        // Puts each position's sprites back on the base coordinates recorded in draw; the icon is
        // recentred with its sheet's current width, so one loaded since draw is still centred.
        for (int i = 0; i < this.slotCount; i++) {
            this.wheelSprites[i].contentY = this.wheelSprites[i].baseY;
            this.wheelSprites[i].frameX = this.wheelSprites[i].baseX;
            this.wheelSprites[i].originX = this.wheelSprites[i].baseX;
            this.frontSprites[i].contentY = this.frontSprites[i].baseY;
            this.frontSprites[i].originX = this.frontSprites[i].baseX;
            this.frontSprites[i].frameX = (short) (this.frontSprites[i].originX + ((this.frontSprites[i].width2 - this.frontSprites[i].sheet.width) / 2));
            this.coolSprites[i].contentY = this.coolSprites[i].baseY;
            this.coolSprites[i].originX = this.coolSprites[i].baseX;
        }
    }

    public final void showDialog(ActorState actor, String text, boolean refresh) {
        if (refresh) {
            // With refresh, the cursor moves to mid-screen horizontally and midway between the
            // screen bottom and the bottom panel's contentBottom vertically.
            this.screen.setCursor(Engine.screenWidth / 2, (Engine.screenHeight + this.world.bottomPanel.contentBottom) / 2);
        }
        // The text starts right of the cursor sprite; target, phase 1 and sprite index 4 are set
        // on the shared cursor.
        this.screen.setTextAt(text, (short) (this.screen.cursorX + this.screen.sprite.width), this.screen.cursorY);
        this.screen.target = actor;
        this.screen.phase = (byte) 1;
        this.screen.setSpriteIndex((byte) 4);
    }

    static String formatDuration(long remainingTime) {
        // Each form ends in ) to close the caller's bracket: 450 gives 450毫秒), 3800 gives 3秒),
        // 65000 gives 1分5秒).
        if (remainingTime < 1000) {
            return new StringBuilder(String.valueOf(String.valueOf(remainingTime))).append("毫秒)").toString();
        }
        if (remainingTime < 60000) {
            return new StringBuilder(String.valueOf(String.valueOf(remainingTime / 1000))).append("秒)").toString();
        }
        return new StringBuilder(String.valueOf(String.valueOf(remainingTime / 60000))).append("分").append((remainingTime % 60000) / 1000).append("秒)").toString();
    }

    public final void resetSlots() {
        // Clears every group's entries, then returns each on-screen position to its placeholder,
        // freeing loaded icons and blanking counts or cooldown entries as update does for an
        // emptied slot.
        for (int i = 0; i < this.skills.length; i++) {
            this.skills[i] = null;
        }
        for (int i2 = 0; i2 < this.slotCount; i2++) {
            this.frontSprites[i2].tag = null;
            if (this.frontSprites[i2].cacheEntry != null) {
                ObjLoader.cache.release(this.frontSprites[i2].cacheEntry);
                this.frontSprites[i2].cacheEntry = null;
                if (this.mode9 == 0) {
                    if (this.coolSprites[i2].tag != null) {
                        ObjLoader.cache.release((CacheEntry) this.coolSprites[i2].tag);
                        this.coolSprites[i2].tag = null;
                    }
                } else {
                    Cell[] cFrames = this.countSprites[i2].sheet.cells[0][0][0];
                    short count = cFrames[0].width;
                    for (int i3 = 0; i3 < cFrames.length; i3++) {
                        cFrames[i3].setOffset((short) (count * 10));
                    }
                }
                this.coolSprites[i2].fillLength = 360;
            }
            this.frontSprites[i2].sheet = this.iconSet;
            this.frontSprites[i2].updateLayout(false);
            this.frontSprites[i2].overrideFrame = (byte) i2;
            this.frontSprites[i2].baseFrame = (byte) i2;
            this.frontSprites[i2].animIndex = (byte) i2;
        }
        this.stage.refresh();
    }

    public final void setVisible(boolean locked) {
        // Passes the flag to Element2.setActiveRecursive for the whole stage.
        Element2.setActiveRecursive(this.stage, locked);
    }

    protected final void markCooldown(short oldCode) {
        int index = 0;
        // Starts the cooldown of visible entries whose columns equal oldCode; -1 matches nothing.
        // Player.lastUse is indexed by columns, so matching entries in other groups share the
        // stamp when shown.
        if (oldCode != -1) {
            for (int i = this.firstIndex; i < this.endIndex; i++) {
                if (this.skills[i] != null && this.skills[i].columns == oldCode) {
                    Player.lastUse[this.skills[i].columns] = System.currentTimeMillis();
                    this.coolSprites[index].fillLength = 360;
                }
                index++;
            }
        }
    }

    protected final void clearCooldown(short codePrefix) {
        int index = 0;
        // Ends the cooldown of visible entries whose columns equal codePrefix by zeroing lastUse
        // and the fill; -1 matches nothing.
        if (codePrefix != -1) {
            for (int i = this.firstIndex; i < this.endIndex; i++) {
                if (this.skills[i] != null && this.skills[i].columns == codePrefix) {
                    Player.lastUse[this.skills[i].columns] = 0;
                    this.coolSprites[index].fillLength = 0;
                }
                index++;
            }
        }
    }

    public SkillWheelScene(byte byte0) {
        // stateCode starts at 1 so nothing follows the cursor until getSpeed; Engine.cursor and
        // GameScene.mapRenderer are read here, so both must exist before construction.
        this.mode9 = byte0;
        this.stateCode = 1;
        this.pending = 0;
        this.screen = Engine.cursor;
        if (byte0 == 1) {
            this.listenerArg = 17;
            this.frontSprites = new AnimSprite[3];
            this.countSprites = new AnimSprite[3];
            this.wheelSprites = new AnimSprite[3];
            this.coolSprites = new ProgressBar[3];
            this.angles = new double[3];
            this.firstIndex = 0;
            this.endIndex = 3;
            this.slotCount = 3;
        } else {
            this.listenerArg = 18;
            this.frontSprites = new AnimSprite[4];
            this.wheelSprites = new AnimSprite[4];
            this.coolSprites = new ProgressBar[4];
            this.angles = new double[4];
            this.firstIndex = 0;
            this.endIndex = 4;
            this.slotCount = 4;
        }
        this.rotation = (byte) 0;
        this.world = GameScene.mapRenderer;
    }
}
