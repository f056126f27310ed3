/*
 * Shows one object from a SaveRecord on the tile grid, together with its animated frames, a badge
 * and a text label. The constructor copies the record's grid cell, type and title and marks the
 * record in use. Graphics arrive as a CacheEntry: loadResource either hands it straight to the -21
 * event or requests it with -21 as the callback, and -21 stores the frame in defaultFrame. draw
 * culls against the owner's camera and swaps that frame in through setFrame. The -7 timer event
 * advances the counters that draw reads, getMaxWidth handles a tap on the object, and release
 * returns cache entries and cancels the timer.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ActorSprite extends BaseSprite {
    /**
     * Frame within the current step's animation; the -7 event wraps it at frameCounts[stepIndex]
     * and setFrame resets it to 0.
     */
    private byte frameIndex2;
    short labelOffsetX;
    /**
     * Badge frame count, read from the first tileIds entry of the owner's badgeMap.
     */
    private byte subFrameCount;
    private byte subFrameIndex;
    /**
     * Timer from GameScene.ticker1, created on the first setFrame call and cancelled in release.
     */
    Effect timerHandle;
    int labelColor;
    int frameDelay;
    long lastFrameTime;
    long lastSubFrameTime;
    /**
     * A zero timeout turns off the expiry check in draw.
     */
    long startTime;
    int timeout;
    SaveRecord info;
    short labelX;
    short labelY;
    byte[] frameCounts;
    /**
     * Right pixel edge, startY plus the record width, used by draw's culling test.
     */
    short right;
    boolean visible;
    public TileMap baseFrame;
    public TileMap defaultFrame;
    FrameAnimator subSprite;
    /**
     * Cache entry that holds the loaded frame; -101, a newer -21 delivery and release each hand it
     * back to ObjLoader.cache.
     */
    CacheEntry pending;
    /**
     * 0 means nothing has been requested and 1 means a load is under way or done; loadResource
     * only acts at 0.
     */
    byte loadState;
    public TileMap currentFrame;
    MapView camera;

    /**
     * cells and subSprite stay null here, so draw relies on setFrame running before either is
     * used.
     */
    public ActorSprite(Engine game, SaveRecord info) {
        this.owner = game;
        this.releaseFlag = (byte) 0;
        this.loadState = (byte) 0;
        this.phase = (byte) 0;
        this.info = info;
        // release sets this back to 0.
        this.info.inUse = 1;
        this.baseFrame = game.badgeMap;
        this.subFrameCount = this.baseFrame.tileIds[0];
        this.type = info.type;
        this.listenerArg = info.listenerArg;
        this.label = info.title;
        this.frameIndex2 = (byte) 0;
        this.frameIndex = 0;
        this.stepIndex = info.stepIndex;
        this.rowIndex = info.rowIndex;
        this.timerHandle = null;
        this.camera = this.owner.player.sceneLoader;
        this.uid = info.uid;
        this.originX = info.gridX;
        this.originY = info.gridY;
        // startY holds the horizontal pixel position and startX the vertical one, as their use
        // with cameraX and cameraY in draw shows; for example gridX 3, tileWidth 32 and width 40
        // give 96 + 20 = 116.
        this.startY = (short) ((this.originX * Player.tileWidth) + (info.width / 2));
        this.startX = (short) ((this.originY * Player.tileHeight) - info.height);
        this.right = (short) (this.startY + info.width);
        this.labelX = (short) 0;
        this.labelY = (short) 0;
        this.subFrameIndex = (byte) 0;
        this.isActive = false;
        this.colIndex = 0;
        this.frameDelay = 0;
        this.lastFrameTime = System.currentTimeMillis();
        this.lastSubFrameTime = this.lastFrameTime;
        this.startTime = 0L;
        this.timeout = 0;
        if (this.label == null) {
            this.label = "";
        }
        this.visible = false;
        // Type 4 starts hidden, update shows it and the -37 event hides it again.
        if (this.type == (byte) 4) {
            this.isVisible = false;
        } else {
            this.isVisible = true;
        }
        this.defaultFrame = this.owner.placeholderMap;
        if (this.type == (byte) 3) {
            this.labelColor = -7155971;
        } else {
            this.labelColor = -15139109;
        }
        this.cells = null;
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int drawPhase) {
        if (this.releaseFlag == (byte) 1) {
            return false;
        }
        // Culling and screen offsets are worked out only in phase 1; the other phases reuse the
        // last result.
        if (drawPhase == 1) {
            // For example cameraX 500, right 450 and cullRangeX 64 give 50 <= 64, so the
            // horizontal test passes.
            if (this.owner.cameraX - this.right <= this.owner.cullRangeX && this.startX - this.owner.cameraBottom <= this.owner.cullRangeY) {
                this.visible = true;
                // Offsets are only updated once subSprite exists, which happens in setFrame.
                if (this.subSprite != null) {
                    this.isActive = true;
                    this.offsetX = (short) (this.startY - this.owner.cameraX);
                    this.offsetY = (short) (this.startX - this.owner.cameraY);
                    this.subSprite.startY = (short) (this.offsetX + this.subSprite.posX);
                    this.subSprite.startX = (short) (this.offsetY + this.subSprite.posY);
                    this.labelX = (short) (this.offsetX + (this.graphicsDef.cellWidth - (this.baseFrame.width / 2)));
                    this.labelY = (short) ((this.offsetY - Engine.badgeGap) - this.baseFrame.height);
                    TileMap.updateTiles(this.offsetX, this.offsetY, this.cells[this.stepIndex][this.rowIndex]);
                }
            } else {
                this.visible = false;
                this.isActive = false;
            }
        }
        // Expiry is checked before visibility, so even a hidden object is removed, and
        // removeObject is only called while the owner still holds something at that grid cell.
        if (this.timeout != 0 && System.currentTimeMillis() - this.startTime >= this.timeout) {
            if (this.owner.hasObjectAt(this.originX, this.originY)) {
                this.owner.removeObject(this.uid, this.originX, this.originY);
            }
            return true;
        } else if (!this.visible) {
            return true;
        } else {
            // The first visible draw starts loading the graphics.
            if (this.loadState == (byte) 0) {
                loadResource();
            }
            // defaultFrame starts as placeholderMap, so the placeholder is shown until a -21
            // delivery replaces it.
            if (this.graphicsDef != this.defaultFrame) {
                setFrame(this.defaultFrame);
            }
            this.subSprite.draw(canvas, paint, drawPhase);
            TileMap.drawAll(this.cells[this.stepIndex][this.rowIndex][this.frameIndex2], canvas);
            // An enabled value below 9 picks the badge cell, and subFrameIndex animates it.
            if (this.info.enabled < 9) {
                this.baseFrame.drawCell(this.labelX, this.labelY, this.info.enabled, (byte) 0, this.subFrameIndex, canvas);
                this.camera.drawEffect(this.info.enabled, this.startY, this.startX);
            }
            this.isActive = true;
            return true;
        }
    }

    @Override
    protected final byte update() {
        if (GameScene.mapRenderer.popup != null) {
            if (GameScene.mapRenderer.popup.releaseFlag != (byte) 1) {
                Engine.sceneLoader.update();
                return (byte) 0;
            }
        }
        this.owner.player.setTarget(this, true, (byte) 0);
        if (this.subSprite != null) {
            this.subSprite.update();
        }
        if (this.type == (byte) 4) {
            this.isVisible = true;
        }
        return (byte) 0;
    }

    /**
     * The parameter is the new frame; it is separate from the baseFrame field, which stays the
     * badge map.
     */
    public final void setFrame(TileMap baseFrame) {
        this.currentFrame = baseFrame;
        this.frameIndex2 = (byte) 0;
        this.startY = (short) ((this.originX * Player.tileWidth) - baseFrame.cellWidth);
        this.startX = (short) ((this.originY * Player.tileHeight) - baseFrame.cellHeight);
        // Centres the label over the frame; a frame 64 wide and text 40 wide give an offset of 12.
        this.labelOffsetX = (short) ((this.currentFrame.width - Engine.textPaint.measureText(this.label)) / 2.0f);
        TileMap tileMap = this.currentFrame;
        tileMap.tileCount -= this.baseFrame.height;
        this.frameCounts = this.currentFrame.tileIds;
        this.offsetX = (short) (this.startY - this.owner.cameraX);
        this.offsetY = (short) (this.startX - this.owner.cameraY);
        this.labelX = (short) (this.offsetX + (this.currentFrame.cellWidth - (this.baseFrame.width / 2)));
        this.labelY = (short) ((this.offsetY - Engine.badgeGap) - this.baseFrame.height);
        // Scheduling happens once; later calls only reset the interval to 100.
        if (this.timerHandle == null) {
            this.timerHandle = GameScene.ticker1.schedule(this, 100);
        } else {
            this.timerHandle.interval = 100;
        }
        // Delay per frame is counted in steps of 50 ms, so zoneA 4 gives 200 ms.
        this.frameDelay = this.currentFrame.zoneA * 50;
        this.hitBoxes = this.currentFrame.anchors;
        this.graphicsDef = this.currentFrame;
        this.cells = this.currentFrame.copyCells();
        if (this.subSprite == null) {
            this.subSprite = new FrameAnimator(this, this.owner, (byte) 5, (byte) 1);
        }
        TileMap.updateTiles(this.offsetX, this.offsetY, this.cells[this.stepIndex][this.rowIndex]);
        // Passes the new frame to the sub sprite with event -4 before its position is set from
        // posX and posY.
        this.subSprite.onEvent(0, 0, -4, 0, baseFrame);
        this.subSprite.startY = (short) (this.offsetX + this.subSprite.posX);
        this.subSprite.startX = (short) (this.offsetY + this.subSprite.posY);
        this.owner.invalidate();
    }

    @Override
    protected final int getMaxHeight() {
        return 1;
    }

    @Override
    protected final int getMaxWidth() {
        if (this.releaseFlag == (byte) 1) {
            return 0;
        }
        GameScene.mapRenderer.refresh();
        if (GameScene.mapRenderer.popup != null && GameScene.mapRenderer.popup.releaseFlag != (byte) 1) {
            Engine.sceneLoader.update();
            return 1;
        } else if (Engine.cursor.target != null) {
            // A kind 4 target is cast at this object's grid cell through a MapEffect of type 10,
            // built on a Record that carries only x and y.
            if (Engine.cursor.target.kind == 4) {
                Record fakeRecord = new Record();
                fakeRecord.x = this.originX;
                fakeRecord.y = this.originY;
                MapEffect mapEffect = new MapEffect(null, fakeRecord);
                mapEffect.type = 10;
                this.owner.player.castSkill(Engine.cursor.target, mapEffect);
                Engine.cursor.setOverlay((byte) -1, (short) 0, (short) 0);
                this.owner.player.actionPending = true;
                return 1;
            }
            Engine.cursor.clearSelection();
            // Out of reach when either axis differs by more than widthTiles or heightTiles; for
            // example player x 10, object x 13 and widthTiles 2 give 3 > 2, so the player walks
            // there.
            if (Math.abs(this.owner.player.originX - this.originX) > this.info.widthTiles || Math.abs(this.owner.player.originY - this.originY) > this.info.heightTiles) {
                this.owner.player.walkTo(this.originX, this.originY, (byte) 2, null, this.info);
            } else if (this.type == (byte) 4) {
                GameScene.packetSender.sendTileAction(this.originX, this.originY, this.uid);
            } else {
                GameScene.packetSender.interact(this.info, this.info.payload);
            }
            Engine.cursor.setOverlay((byte) -1, (short) 0, (short) 0);
            this.owner.player.actionPending = true;
            return 1;
        } else if (Math.abs(this.owner.player.originX - this.originX) > this.info.widthTiles || Math.abs(this.owner.player.originY - this.originY) > this.info.heightTiles) {
            this.owner.player.walkTo(this.originX, this.originY, (byte) 2, null, this.info);
            Engine.cursor.setOverlay((byte) -1, (short) 0, (short) 0);
            this.owner.player.actionPending = true;
            return 1;
        } else {
            if (this.type == (byte) 4) {
                GameScene.packetSender.sendTileAction(this.originX, this.originY, this.uid);
            } else {
                GameScene.packetSender.interact(this.info, this.info.payload);
            }
            Engine.cursor.setOverlay((byte) -1, (short) 0, (short) 0);
            this.owner.player.actionPending = true;
            return 1;
        }
    }

    @Override
    protected final void onEvent(int colIdx, int rowIdx, int eventType, int eventParam, Object sender) {
        switch (eventType) {
            // Drops the loaded frame and goes back to the placeholder, which the next draw
            // installs through setFrame.
            case -101:
                if (this.pending != null) {
                    ObjLoader.cache.release(this.pending);
                    this.pending = null;
                    this.defaultFrame = this.owner.placeholderMap;
                }
                break;
            case -100:
                // Only reloads when eventParam is 1 and no reload is under way; frameIndex stays 1
                // until -21 sets it back to 0.
                if (eventParam == 1 && this.frameIndex == 0) {
                    this.frameIndex = 1;
                    // loadResource does nothing unless loadState is 0, so it is cleared first.
                    this.loadState = (byte) 0;
                    loadResource();
                }
                break;
            case -37:
                if (this.subSprite != null) {
                    this.subSprite.reset();
                }
                if (this.type == (byte) 4) {
                    this.isVisible = false;
                }
                this.owner.invalidate();
                break;
            // Delivers a cache entry, either at once from loadResource or later from the resource
            // request.
            case -21:
                this.frameIndex = 0;
                // If the sprite was released while the load was under way, the entry is returned
                // and loadState is cleared instead of keeping it.
                if (this.releaseFlag == (byte) 1) {
                    ObjLoader.cache.release((CacheEntry) sender);
                    this.loadState = (byte) 0;
                } else {
                    // The previous entry is released before it is replaced, so only one entry is
                    // held at a time.
                    if (this.pending != null) {
                        ObjLoader.cache.release(this.pending);
                    }
                    this.pending = (CacheEntry) sender;
                    this.defaultFrame = (TileMap) this.pending.value;
                }
                break;
            case -7:
                // advance the sprite's and the badge's animation frames
                if (this.isActive) {
                    long now = System.currentTimeMillis();
                    if (now - this.lastFrameTime > this.frameDelay) {
                        this.lastFrameTime = now;
                        // For example, with frameCounts 4 the sequence runs 0,1,2,3 and then 3 + 1
                        // >= 4 wraps it to 0.
                        if (this.frameIndex2 + 1 >= this.frameCounts[this.stepIndex]) {
                            this.frameIndex2 = (byte) 0;
                        } else {
                            this.frameIndex2 = (byte) (this.frameIndex2 + 1);
                        }
                        // The frame before the last one keeps the fixed delay unless offsetX is
                        // -1; otherwise its delay is a random value between offsetX and offsetY.
                        if (this.frameIndex2 + 1 < this.frameCounts[this.stepIndex] || this.graphicsDef.offsetX == -1) {
                            this.frameDelay = this.graphicsDef.zoneA * 50;
                        } else {
                            this.frameDelay = this.owner.randomBetween((int) this.graphicsDef.offsetX, (int) this.graphicsDef.offsetY);
                        }
                    }
                    // The badge uses its own clock and the zoneA of baseFrame, separate from the
                    // frame animation.
                    if (now - this.lastSubFrameTime > this.baseFrame.zoneA * 50) {
                        this.lastSubFrameTime = now;
                        if (this.subFrameIndex + 1 >= this.subFrameCount) {
                            this.subFrameIndex = (byte) 0;
                        } else {
                            this.subFrameIndex = (byte) (this.subFrameIndex + 1);
                        }
                    }
                    this.owner.invalidate();
                }
                break;
            case 1:
                this.owner.invalidate();
                break;
            default:
                break;
        }
    }

    /**
     * Clears releaseFlag so that a released sprite can load again.
     */
    protected final void loadResource() {
        if (this.loadState == (byte) 0) {
            this.loadState = (byte) 1;
            this.releaseFlag = (byte) 0;
            // A cache hit goes through the same -21 path at once; a miss requests the resource
            // with -21 as the callback and this sprite as the listener.
            CacheEntry entry = ObjLoader.cache.acquireGl(this.info.resourceId, 2);
            if (entry == null) {
                Engine.requestResource(this.info.resourceId, (byte) 1, -21, this, (short) 0, (byte) 2, (byte) 3);
            } else {
                onEvent(0, 0, -21, 0, entry);
            }
        }
    }

    @Override
    public final void release() {
        if (this.releaseFlag != (byte) 1) {
            this.info.inUse = 0;
            // Closes the map menu only when it belongs to this sprite.
            if (GameScene.mapRenderer.menuVisible && GameScene.mapRenderer.menuTarget == this) {
                GameScene.mapRenderer.hideMenu(true);
            }
            this.releaseFlag = (byte) 1;
            if (this.pending != null) {
                ObjLoader.cache.release(this.pending);
                this.pending = null;
            }
            if (this.subSprite != null) {
                this.subSprite.release();
            }
            if (this.timerHandle != null) {
                TaskScheduler.cancel(this.timerHandle);
                this.timerHandle = null;
            }
            this.loadState = (byte) 0;
        }
    }

    @Override
    protected final void drawContent(Canvas canvas, Paint paint) {
        if (this.isActive && this.isVisible) {
            // shadow first, then the coloured label on top
            paint.setColor(-16777216);
            paint.setStyle(Paint.Style.FILL);
            // The shadow is drawn 1 pixel left and 1 pixel down; the baseline is textOffset from
            // the current hit box, minus the font ascent.
            canvas.drawText(this.label, this.offsetX + this.labelOffsetX - 1, this.offsetY + 1 + this.hitBoxes[this.stepIndex][this.rowIndex].textOffset - Engine.fontAscent, paint);
            paint.setColor(this.labelColor);
            canvas.drawText(this.label, this.offsetX + this.labelOffsetX, this.offsetY + this.hitBoxes[this.stepIndex][this.rowIndex].textOffset - Engine.fontAscent, paint);
        }
    }
}
