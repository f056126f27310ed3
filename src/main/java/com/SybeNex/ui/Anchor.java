/*
 * Drives a map actor other than the player: it loads its sprite sheet through the shared cache,
 * walks along a queue of tile steps, plays idle, attack and death frames, and draws itself with a
 * name label. The stateFlag value sets the label prefix, the effect type and which renderer slot
 * or panel the actor is tied to. A scheduled timer calls onEvent with phase -9, which advances
 * whatever state stepIndex names: 0 idle, 1 walking, 2 attack, 3 death. enqueueStep adds to the
 * step queue and dequeue removes from it, both synchronized on the actor so the list and
 * queueLength stay consistent. applySprite must run before the actor is ticked or drawn, because
 * it creates the timer and animator and fills the frame and step tables. release hands back cache
 * entries and cancels the timer.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class Anchor extends BaseSprite {

  /**
   * Name colours indexed by colorIndex. The constructor clamps that index to 0..7, so it always
   * fits these eight entries.
   */
  public static final int[] COLORS;

  /**
   * Shared renderer state (pet and summon slots, panels, selection, locked actor), taken from
   * GameScene.mapRenderer at construction.
   */
  Player tables;
  /**
   * Copy of graphicsDef taken at the start of each draw. When it equals the owner's default sheet,
   * draw shows the placeholder frame.
   */
  TileMap currentSprite;
  /**
   * Timed effects drawn after the body. Filled from pendingData in applySprite, and removed from
   * the engine list on death or release.
   */
  TimedEffect effectList;
  short tileCost;
  byte labelMode;
  short labelOffsetX;
  byte animMode;
  boolean flipFlag;
  byte colorIndex;
  /**
   * Cache entry that holds the current sheet. It is null while the default placeholder is shown.
   * Each entry is released before it is replaced or dropped.
   */
  CacheEntry packet;
  /**
   * Sheet used for the death frames (stepIndex 3). It is the actor's own sheet when that sheet has
   * death frames, otherwise Engine.defaultSheet.
   */
  TileMap spriteSheet;
  Effect timer;
  byte spriteFrame;
  /**
   * Frame counts per state, read from the sheet's tileIds: [0] idle, [1] walk, [2] attack, [3]
   * death.
   */
  byte[] frameTable;
  /**
   * Pixel increments for each walk frame, indexed by stepOffset. Comes from the sheet's
   * startInsets; stepTableY comes from endInsets.
   */
  byte[] stepTableX;
  byte[] stepTableY;
  /**
   * Number of queued steps. It changes only under the actor lock, together with the list, and is
   * used to speed up walking when steps pile up.
   */
  short queueLength;
  short lastDelay;
  byte stepCounter;
  /**
   * Timer interval per walk frame, derived from the depth value of the current step.
   */
  short moveDelay;
  /**
   * Interval between idle frames, zoneA * 50 ms of the sheet.
   */
  short idleDelay;
  FrameAnimator animator;
  boolean registered;
  /**
   * Number of attack frames, frameTable[2]. It also divides the attack duration into per-frame
   * intervals.
   */
  byte phaseLimit;
  TileMap overlaySprite;
  /**
   * Cache entry holding overlaySprite. It is released whenever the overlay is replaced or turned
   * off.
   */
  CacheEntry effectPacket;
  /**
   * Overlay flags of the current attack. Bit 0 draws mapEffects over the attack frames. Any value
   * above 1 also launches a Projectile at linkedSprite.
   */
  byte extraFlags;
  /**
   * Target of the current attack, looked up from the frame data. When no overlay flags are set,
   * its animIndex is set to 1 as the attack ends.
   */
  BaseSprite linkedSprite;
  /**
   * Walk frames in the current step: halfStep for a move with a horizontal part, quarterStep for a
   * purely vertical one.
   */
  byte stepLimit;
  byte[] pendingData;
  /**
   * Set to 1 by onDeath. A later tick switches to the death frames once animIndex is 1.
   */
  byte requestMove;
  /**
   * Set to 1 when the last queued step has finished. The next tick snaps the actor to its tile and
   * returns it to idle.
   */
  byte moveState;
  boolean isMoving;
  int hpMax;
  int hpCur;
  /**
   * Overlay cells indexed by facing row and attack frame, copied from overlaySprite.
   */
  Cell[][][] mapEffects;
  /**
   * Time of death. On idle ticks the death frames start 2000 ms after this.
   */
  long blockStartTime;
  /**
   * isLocked is cleared on a tick once lifetime ms have passed since spawnTime.
   */
  long spawnTime;
  int lifetime;
  /**
   * Effect id passed to sceneLoader.drawEffect on every successful draw.
   */
  byte effectType;
  /**
   * Current death frame, counted up to frameTable[3].
   */
  byte waitCounter;
  /**
   * Tile held before the current step. After moveUnit it is compared with originX/originY to find
   * the step direction, then advanced by stepSize when the step ends.
   */
  short tileY;
  short tileX;
  /**
   * Current attack frame (stepIndex 2). frameCounterA is the current idle frame.
   */
  byte frameCounterB;
  byte frameCounterA;
  /**
   * Tiles added to tileX/tileY per finished step, taken from the sheet's zoneB.
   */
  byte stepSize;
  // 1 while a -100 reload of the sprite is pending, 0 otherwise.
  byte loadState;
  /**
   * Step direction on each axis: -1, 0 or 1.
   */
  byte dirY;
  byte dirX;
  /**
   * Facing to apply when walking ends; -1 means none.
   */
  byte pendingFacing;
  /**
   * Head and tail of the singly linked step queue; both are null when the queue is empty.
   */
  Node2 queueHead;
  Node2 queueTail;
  /**
   * Index into the walk cells and step tables. Each step starts at 0 or at halfStep depending on
   * flipFlag, so steps take turns using the two halves of the walk cycle.
   */
  byte stepOffset;
  /**
   * Offset of the death sheet from the body, non-zero only when the shared default sheet is used.
   */
  short spriteOffsetX;
  short spriteOffsetY;
  /**
   * Half of the walk frame count, and quarterStep half of that. For example, 8 walk frames give 4
   * and 2.
   */
  byte halfStep;
  byte quarterStep;

  /**
   * Sets every field that applySprite reads (origin tile, label, animMode) before the first
   * applySprite call. When the cache misses, it shows the owner's default sheet and requests a
   * load; the reply arrives in onEvent as phase -21.
   */
  public Anchor(Engine dialog, String name, long tag, short id, short sprite2, short tileCost,
                short x0, short y0, byte dir, byte linkId, byte flags, boolean hidden,
                byte fontIndex, byte animMode, byte labelMode, byte[] pendingData) {
    this.owner = dialog;
    this.listenerArg = sprite2;
    this.level = id;
    this.uid = tag;
    this.isLocked = hidden;
    this.labelMode = labelMode;
    this.flipFlag = false;
    // Out-of-range font indices fall back to colour 0, so COLORS[colorIndex] cannot go past the
    // eight entries.
    this.colorIndex = (fontIndex < 0 || fontIndex > 7) ? 0 : fontIndex;
    this.animMode = animMode;
    this.colIndex = 0;
    this.frameIndex = 0;
    this.moveState = 0;
    this.animIndex = 1;
    this.loadState = 0;
    this.tileCost = tileCost;
    this.originX = x0;
    this.originY = y0;
    this.tileX = this.originX;
    this.tileY = this.originY;
    this.rowIndex = dir;
    this.pendingFacing = -1;
    this.isMoving = false;
    this.stateFlag = flags;
    this.requestMove = 0;
    this.releaseFlag = 0;
    this.type = 1;
    this.graphicsDef = null;
    this.label = name.trim();
    this.hpMax = 100;
    this.hpCur = 100;
    this.mode = 0;
    this.isVisible = false;
    this.isActive = false;
    this.stepIndex = linkId;
    this.halfStep = 4;
    this.quarterStep = 2;
    this.stepIndex = 0;
    this.tables = GameScene.mapRenderer;
    this.effectList = new TimedEffect();
    this.registered = false;

    // Example: stateFlag 7 with animMode 1 gives effectType 12, with any other animMode 9. Any
    // stateFlag other than 0, 7 or 8 gives 10.
    if (this.stateFlag == 0 || this.stateFlag == 7 || this.stateFlag == 8) {
      if (animMode == 1) {
        this.effectType = 12;
      } else {
        this.effectType = 9;
      }
    } else {
      this.effectType = 10;
    }
    switch (this.stateFlag) {
      case 3:
        this.label = "宠物★" + this.label;
        // If the renderer's pet slot already holds an actor with the same uid, this new instance
        // takes over the slot, becomes registered and moves to layer 0.
        if (this.tables.pet != null && this.tables.pet.uid == this.uid) {
          this.tables.pet = this;
          this.registered = true;
          this.layerIndex = 0;
        }
        break;
      case 4:
        this.label = "召唤★" + this.label;
        if (this.tables.summonSlot != null && this.tables.summonSlot.uid == this.uid) {
          this.tables.summonSlot = this;
          this.registered = true;
          this.layerIndex = 0;
        }
        break;
      case 5:
        this.label = "镖车★" + this.label;
        break;
      case 7:
        this.label = "怪物★" + this.label;
        break;
      default:
        break;
    }
    // Sprite id 0 keeps the actor hidden: spawnTime lies Integer.MAX_VALUE ms in the future, so
    // the elapsed time on each tick stays negative and never reaches lifetime.
    if (this.listenerArg == 0) {
      this.isLocked = true;
      this.spawnTime = System.currentTimeMillis() + 2147483647L;
      this.lifetime = Integer.MAX_VALUE;
      this.registered = true;
      this.layerIndex = 0;
    }
    // Tries the cache first with kind 3. The same kind is used for every load request in this
    // class.
    this.packet = ObjLoader.cache.acquireGl(this.listenerArg, 3);
    if (this.packet == null) {
      applySprite(this.owner.defaultOwner);
      Engine.requestLoad(this.listenerArg, (byte)1, -21, this, (short)0, (byte)3, (byte)3);
    } else {
      applySprite((TileMap)this.packet.value);
    }
    // Stored after the constructor's applySprite call, so the data is applied by the next
    // applySprite, for example the one that follows a -21 load reply.
    this.pendingData = pendingData;
    // Marks the scene loader dirty so the scene is refreshed with this actor.
    this.tables.sceneLoader.dirty = true;
  }

  @Override
  public final boolean draw(Canvas graphics, Paint paint, int phase) {
    boolean drawn = false;
    this.currentSprite = this.graphicsDef;
    this.altCells = this.cells;
    if (this.isLocked || this.altCells == null || this.releaseFlag == 1) {
      return drawn;
    }
    if (phase == 1) {
      // startY holds the horizontal pixel position and startX the vertical one, so offsetX is
      // built from startY.
      this.offsetX = (short)(this.startY - this.owner.cameraX);
      this.offsetY = (short)(this.startX - this.owner.cameraY);
      this.animator.startY = (short)(this.offsetX + this.animator.posX);
      this.animator.startX = (short)(this.offsetY + this.animator.posY);
    }

    // The passed paint is not used; the tint is looked up from colorMap at the actor's origin
    // tile.
    Paint paint2 = Player.paintColors[Player.colorMap[this.originX][this.originY]];

    // Set on the first draw. It enables the label, idle and attack ticks, and applyFrame.
    this.isActive = true;
    this.animator.draw(graphics, paint2, phase);

    // The placeholder sheet is drawn with row 0 and the idle frame, whatever the facing.
    if (this.currentSprite == this.owner.defaultOwner) {
      TileMap.drawTilePaint(this.offsetX, this.offsetY,
          this.altCells[0][0][this.frameCounterA], graphics, paint2);
    } else {
      switch (this.stepIndex) {
        case 0:
          TileMap.drawTilePaint(this.offsetX, this.offsetY,
              this.altCells[0][this.rowIndex][this.frameCounterA], graphics, paint2);
          break;

        case 1:
          TileMap.drawTilePaint(this.offsetX, this.offsetY,
              this.altCells[1][this.rowIndex][this.stepOffset], graphics, paint2);
          break;

        case 2:
          TileMap.drawTilePaint(this.offsetX, this.offsetY,
              this.altCells[2][this.rowIndex][this.frameCounterB], graphics, paint2);

          // Overlay cells are drawn only when bit 0 of the attack's extraFlags is set.
          if ((this.extraFlags & 0x1) > 0) {
            TileMap.drawTilesPaint(this.offsetX, this.offsetY, this.mapEffects[this.rowIndex][this.frameCounterB], graphics, paint2);
          }
          break;

        case 3:
          // Death frames come from spriteSheet, shifted by spriteOffsetX/Y when the shared default
          // sheet is used.
          this.spriteSheet.drawCell(this.offsetX + this.spriteOffsetX, this.offsetY + this.spriteOffsetY, this.spriteFrame, (byte)0, this.waitCounter, graphics);
          break;

        default:
          break;
      }
    }

    // Draw attached nodes, unlinking the ones that were released
    Element linkNode = this.parent;
    Element linkPrev = null;

    // Attached nodes form a list linked through prev, with its head in parent. linkPrev is the
    // last node kept, so a released node is spliced out, including when it is the head.
    while (linkNode != null) {
      if (linkNode.releaseFlag == 1) {
        if (linkPrev == null) {
          this.parent = linkNode.prev;
        } else {
          linkPrev.prev = linkNode.prev;
        }
        linkNode = linkNode.prev;
        continue;
      }
      linkNode.draw(graphics, paint2, 0);
      linkPrev = linkNode;
      linkNode = linkNode.prev;
    }

    // Timed effects are drawn with the current facing row.
    Engine.drawList(graphics, paint2, this.effectList, this.rowIndex);
    this.tables.sceneLoader.drawEffect(this.effectType, this.startY, this.startX);
    drawn = true;

    return drawn;
  }

  @Override
  protected final void drawContent(Canvas graphics, Paint paint) {
    // Shows nothing until the first draw has set isActive. The label is drawn twice: first in
    // black, shifted one pixel left and down as a shadow, then in COLORS[colorIndex]. Its baseline
    // is the top of hitBoxes[1] for the current facing, minus the font ascent.
    if (this.isLocked || !this.isActive)
      return;
    // The label shows when labelMode is 1, or while isVisible has been toggled on by update or
    // select.
    if (this.labelMode == 1 || this.isVisible) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(-16777216);
      graphics.drawText(this.label, this.offsetX + this.labelOffsetX - 1, this.offsetY + 1 + this.hitBoxes[1][this.rowIndex].top - Engine.fontAscent, paint);
      paint.setColor(COLORS[this.colorIndex]);
      graphics.drawText(this.label, this.offsetX + this.labelOffsetX, this.offsetY + this.hitBoxes[1][this.rowIndex].top - Engine.fontAscent, paint);
    }
  }

  /**
   * Appends one step: left and top are the target tile, depth sets the timing. If a sheet is
   * loaded and the actor is alive, walking starts with a 20 ms interval so the next tick dequeues
   * the step. For a dead actor the step stays queued but walking is not started.
   */
  public final void enqueueStep(short dir, short id, short x0) {
    Node2 pathNode = new Node2();
    pathNode.left = dir;
    pathNode.top = id;
    pathNode.depth = x0;
    this.lastDelay = x0;

    // The queue is changed only under the actor lock, which keeps head, tail and queueLength in
    // agreement.
    synchronized (this) {
      if (this.queueTail == null) {
        this.queueHead = this.queueTail = pathNode;
      } else {
        this.queueTail.next = pathNode;
        this.queueTail = pathNode;
      }
      this.queueLength = (short)(this.queueLength + 1);
    }

    if (this.graphicsDef != null) {
      if (this.mode == 1) {
        if (Engine.logEnabled)
          GameScene.mapRenderer.player.sendChatMessage("异常异常：怪物已经死亡，但是还是收到怪物移动的消息" + this.uid, 0);
        return;
      }
      this.moveState = 0;
      this.tables.sceneLoader.dirty = true;
      if (this.isMoving == false) {
        this.isMoving = true;
        // A short first interval starts the walk quickly instead of waiting out the idle interval.
        this.timer.interval = 20;
      }
    }
  }

  /**
   * Removes and returns the head under the lock, or null when the queue is empty. Removing the
   * last node also clears the tail, so the next enqueueStep starts a fresh list.
   */
  private Node2 dequeue() {
    Node2 pathNode = null;

    synchronized (this) {
      if (this.queueHead != null) {
        pathNode = this.queueHead;
        this.queueHead = pathNode.next;
        if (this.queueHead == null) {
          this.queueTail = null;
        }
        this.queueLength = (short)(this.queueLength - 1);
      }
    }

    return pathNode;
  }

  /**
   * Tells the panel showing this actor that its sprite changed. stateFlag 3 goes to panels[2], 4
   * to panels[1], 5 and 6 to panels[3] and panels[4], and any other value to panels[0]. A panel is
   * told only when its ownerId equals uid.
   */
  private void notifyMapScene() {
    MapScene mapScene;
    MapScene mapScene2;
    switch (this.stateFlag) {
      case 3:
        mapScene = this.tables.panels[2];
        if (mapScene != null && mapScene.ownerId == this.uid) {
          mapScene.onEvent(0, this.type, 1, 0, this);
        }
        return;

      case 4:
        mapScene = this.tables.panels[1];
        if (mapScene != null && mapScene.ownerId == this.uid) {
          mapScene.onEvent(0, this.type, 1, 0, this);
        }
        return;

      case 5:
      case 6:
        mapScene = this.tables.panels[3];
        if (mapScene != null && mapScene.ownerId == this.uid) {
          mapScene.onEvent(0, this.type, 1, 0, this);
        }

        mapScene2 = this.tables.panels[4];
        if (mapScene2 != null && mapScene2.ownerId == this.uid) {
          mapScene2.onEvent(0, this.type, 1, 0, this);
        }
        return;

      default:
        break;
    }

    mapScene = this.tables.panels[0];
    if (mapScene != null && mapScene.ownerId == this.uid) {
      mapScene.onEvent(0, this.type, 1, 0, this);
    }
  }

  // Drops the queued steps and jumps straight to the last one
  private void applyPendingMove() {
    // Does nothing unless the actor is walking. The loop drains the queue and keeps only the last
    // node. Example: with steps A, B, C queued, a single moveUnit call moves the actor to C.
    if (!this.isMoving)
      return;
    Node2 pathNode = dequeue();
    Node2 pathNode2 = null;
    while (pathNode != null) {
      Node2 pathNode3 = dequeue();
      pathNode2 = pathNode;
      pathNode = pathNode3;
    }
    this.isMoving = false;
    if (pathNode2 != null) {
      this.owner.moveUnit(this.uid, this.originX, this.originY, pathNode2.left, pathNode2.top);
      this.tileX = this.originX;
      this.tileY = this.originY;
      // Recomputes the pixel position from the final tile minus the sheet centre, so graphicsDef
      // must already be set.
      this.startY = (short)(this.originX * Player.tileWidth - this.graphicsDef.centerX);
      this.startX = (short)(this.originY * Player.tileHeight - this.graphicsDef.centerY);
    }
    // Leaves the actor idle on frame 0 with the idle interval.
    this.frameCounterA = 0;
    this.stepIndex = 0;
    this.timer.interval = this.idleDelay;
  }

  @Override
  protected final void onEvent(int offsetY, int left, int phase, int event, Object offsetX) {
    switch (phase) {
      case -100:
        // loadState stops a second request while one is pending. Only event 1 triggers the reload.
        if (event == 1 && this.loadState == 0) {
          this.packet = ObjLoader.cache.acquireGl(this.listenerArg, 3);
          if (this.packet == null) {
            Engine.requestLoad(this.listenerArg, (byte)1, -21, this, (short)0, (byte)3, (byte)3);
            this.loadState = 1;
          } else {
            applySprite((TileMap)this.packet.value);
          }
        }
        return;

      case -21:
        // Clears the pending flag whatever the outcome, so a later -100 may request again.
        this.loadState = 0;
        // A released actor hands the delivered entry straight back to the cache instead of keeping
        // it.
        if (this.releaseFlag == 1) {
          ObjLoader.cache.release((CacheEntry)offsetX);
          return;
        }
        // The entry is applied only when left is 0. The previous entry is released first, so the
        // actor holds one entry at a time.
        if (left == 0) {
          if (this.packet != null) {
            ObjLoader.cache.release(this.packet);
          }
          this.packet = (CacheEntry)offsetX;
          applySprite((TileMap)this.packet.value);
          this.owner.repaint();
          notifyMapScene();
        }
        return;

      case -101:
        // Only acts when a sheet is held: it falls back to the placeholder, then requests the
        // sheet again.
        if (this.packet != null) {
          ObjLoader.cache.release(this.packet);
          this.packet = null;
          applySprite(this.owner.defaultOwner);
          this.owner.repaint();
          notifyMapScene();
          Engine.requestLoad(this.listenerArg, (byte)1, -21, this, (short)0, (byte)3, (byte)3);
        }
        return;

      case -39:
        // offsetY and left carry the new tile. This case breaks out to the repaint at the end
        // instead of returning.
        this.originX = (short)offsetY;
        this.originY = (short)left;
        this.tileX = this.originX;
        this.tileY = this.originY;
        this.startY = (short)(this.originX * Player.tileWidth - this.graphicsDef.centerX);
        this.startX = (short)(this.originY * Player.tileHeight - this.graphicsDef.centerY);
        this.stepIndex = 0;
        this.labelOffsetX = (short)((this.graphicsDef.width - Engine.textPaint.measureText(this.label)) / 2.0F);
        this.offsetX = (short)(this.startY - this.owner.cameraX);
        this.offsetY = (short)(this.startX - this.owner.cameraY);
        this.animator.startY = (short)(this.offsetX + this.animator.posX);
        this.animator.startX = (short)(this.offsetY + this.animator.posY);
        break;

      case -38: {
        // Pushes the node onto the front of the attached list that draw walks.
        Element node = (Element)offsetX;
        node.prev = this.parent;
        this.parent = node;
        return;
      }

      case -37:
        this.isVisible = false;
        if (this.animator != null) {
          this.animator.reset();
        }
        this.owner.repaint();
        return;

      case 1:
        this.owner.repaint();
        return;

      case -9:
        if (this.releaseFlag == 1) {
          return;
        }
        // Unlocks the actor once lifetime ms have passed since spawnTime.
        if (this.isLocked && System.currentTimeMillis() - this.spawnTime >= this.lifetime)
          this.isLocked = false;
        if (this.requestMove == 1) {
          // In test mode the move finishes at once, without death frames.
          if (Engine.testMode) {
            this.owner.finishMove(this.uid, this.originX, this.originY);
            return;
          }
          if (this.animIndex == 1) {
            this.stepIndex = 3;
            // The death frame interval comes from the default sheet's zoneA * 50 ms. requestMove
            // is cleared only when animIndex is 1, so otherwise the check repeats on later ticks.
            this.timer.interval = Engine.defaultSheet.zoneA * 50;
            this.waitCounter = 0;
            this.owner.repaint();
            this.requestMove = 0;
          }
        }
        // Ends a finished walk: applies any pending facing, returns to idle and snaps the pixel
        // position to the origin tile.
        if (this.moveState == 1) {
          this.moveState = 0;
          this.frameCounterA = 0;
          if (this.pendingFacing != -1) {
            this.rowIndex = this.pendingFacing;
            this.pendingFacing = -1;
          }
          this.stepIndex = 0;
          this.timer.interval = this.idleDelay;
          this.startY = (short)(this.originX * Player.tileWidth - this.graphicsDef.centerX);
          this.startX = (short)(this.originY * Player.tileHeight - this.graphicsDef.centerY);
          this.offsetX = (short)(this.startY - this.owner.cameraX);
          this.offsetY = (short)(this.startX - this.owner.cameraY);
          this.animator.startY = (short)(this.offsetX + this.animator.posX);
          this.animator.startX = (short)(this.offsetY + this.animator.posY);
          this.owner.repaint();
          return;
        }
        // Advances the death frames. Once the last frame is reached, each further tick calls
        // finishMove again without advancing the counter.
        if (this.stepIndex == 3) {
          if (this.waitCounter + 1 >= this.frameTable[3]) {
            this.owner.finishMove(this.uid, this.originX, this.originY);
          } else {
            this.waitCounter = (byte)(this.waitCounter + 1);
          }
          this.owner.repaint();
          return;
        }
        // Walking runs only while the actor is alive and steps are flagged.
        if (this.mode == 0 && this.isMoving) {
          if (this.stepIndex == 0) {
            // Start walking towards the next queued tile
            Node2 pathNode = dequeue();
            if (pathNode == null) {
              synchronized (this) {
                // The queue was empty, so isMoving is recomputed under the lock in case a step
                // arrived in the meantime.
                this.isMoving = this.queueHead != null;
              }
              return;
            }
            // Example: depth 200 with halfStep 4 gives (1000 - 200) / 4 = 200 ms per walk frame.
            this.moveDelay = (short)((1000 - pathNode.depth) / this.halfStep);
            this.tileX = this.originX;
            this.tileY = this.originY;

            this.owner.moveUnit(this.uid, this.originX, this.originY, pathNode.left, pathNode.top);

            // moveUnit has just run, so comparing the old tile with the origin gives each
            // direction as -1, 0 or 1.
            this.dirX = this.dirY = 0;
            this.stepLimit = this.halfStep;
            if (this.tileY > this.originY) {
              this.dirY = -1;
            } else if (this.tileY < this.originY) {
              this.dirY = 1;
            }
            if (this.tileX > this.originX) {
              this.dirX = -1;
            } else if (this.tileX < this.originX) {
              this.dirX = 1;
            } else {
              // A purely vertical step uses quarterStep frames, but each frame moves twice the
              // stepTableY amount. For example, halfStep 4 gives 2 frames, each moving 2 *
              // stepTableY.
              this.stepLimit = this.quarterStep;
            }
            this.frameCounterA = 0;
            this.rowIndex = Player.directionFor(this.dirX, this.dirY);
            this.timer.startTime = System.currentTimeMillis();
            this.timer.interval = this.moveDelay;
            this.stepCounter = 0;
            // Steps take turns starting at frame 0 and at frame halfStep of the walk cells.
            if (this.flipFlag) {
              this.stepOffset = this.halfStep;
            } else {
              this.stepOffset = 0;
            }
            if (this.dirX > 0) {
              this.startY += this.stepTableX[this.stepOffset];
            } else if (this.dirX < 0) {
              this.startY -= this.stepTableX[this.stepOffset];
            }
            if (this.dirX == 0) {
              if (this.dirY > 0) {
                this.startX += (this.stepTableY[this.stepOffset] + this.stepTableY[this.stepOffset]);
              } else if (this.dirY < 0) {
                this.startX -= (this.stepTableY[this.stepOffset] + this.stepTableY[this.stepOffset]);
              }
            } else if (this.dirY > 0) {
              this.startX += this.stepTableY[this.stepOffset];
            } else if (this.dirY < 0) {
              this.startX -= this.stepTableY[this.stepOffset];
            }
            this.offsetX = (short)(this.startY - this.owner.cameraX);
            this.offsetY = (short)(this.startX - this.owner.cameraY);
            // Walking is now in progress, so the following ticks take the branches below until the
            // step ends.
            this.stepIndex = 1;
            this.animator.startY = (short)(this.offsetX + this.animator.posX);
            this.animator.startX = (short)(this.offsetY + this.animator.posY);
            this.owner.repaint();
            return;
          }
          // stepCounter counts the frames already shown. The step is complete when one more frame
          // would reach stepLimit.
          if (this.stepCounter + 1 >= this.stepLimit) {
            // Current tile reached: take the next queued step
            if (this.dirX > 0) {
              // Moves the tracked tile by stepSize in the direction of the finished step.
              this.tileX = (short)(this.tileX + this.stepSize);
            } else if (this.dirX < 0) {
              this.tileX = (short)(this.tileX - this.stepSize);
            }
            if (this.dirY > 0) {
              this.tileY = (short)(this.tileY + this.stepSize);
            } else if (this.dirY < 0) {
              this.tileY = (short)(this.tileY - this.stepSize);
            }
            // Switches cycle halves so the next step starts on the other half of the walk cells.
            this.flipFlag = !this.flipFlag;
            Node2 pathNode = dequeue();
            if (pathNode == null) {
              // No further steps: the next tick sees moveState 1 and returns the actor to idle.
              this.moveState = 1;
              synchronized (this) {
                this.isMoving = this.queueHead != null;
              }
              return;
            }
            this.dirX = this.dirY = 0;
            this.stepLimit = this.halfStep;

            // Speed up when several steps are waiting
            this.moveDelay = (short)((1000 - pathNode.depth) / this.halfStep);
            // Runs after the dequeue, so queueLength counts only the steps still waiting. Example:
            // moveDelay 200 with 2 waiting gives 200*10*4/100 = 80, so 120 ms. With 3 waiting, 200
            // - 180 = 20 ms. The interval never drops below 20.
            if (this.queueLength > 1) {
              int adjust = this.moveDelay * 10 * this.queueLength * this.queueLength / 100;
              this.moveDelay = (short)(this.moveDelay - adjust);
              if (this.moveDelay < 20) this.moveDelay = 20;
            }
            // Same start-of-step sequence as for the first step, except the timer's startTime is
            // left unchanged.
            this.tileX = this.originX;
            this.tileY = this.originY;

            this.owner.moveUnit(this.uid, this.originX, this.originY, pathNode.left, pathNode.top);

            if (this.tileY > this.originY) {
              this.dirY = -1;
            } else if (this.tileY < this.originY) {
              this.dirY = 1;
            }
            if (this.tileX > this.originX) {
              this.dirX = -1;
            } else if (this.tileX < this.originX) {
              this.dirX = 1;
            } else {
              this.stepLimit = this.quarterStep;
            }
            this.frameCounterA = 0;
            this.rowIndex = Player.directionFor(this.dirX, this.dirY);
            this.timer.interval = this.moveDelay;
            this.stepCounter = 0;
            if (this.flipFlag) {
              this.stepOffset = this.halfStep;
            } else {
              this.stepOffset = 0;
            }
            if (this.dirX > 0) {
              this.startY += this.stepTableX[this.stepOffset];
            } else if (this.dirX < 0) {
              this.startY -= this.stepTableX[this.stepOffset];
            }
            if (this.dirX == 0) {
              if (this.dirY > 0) {
                this.startX += (this.stepTableY[this.stepOffset] + this.stepTableY[this.stepOffset]);
              } else if (this.dirY < 0) {
                this.startX -= (this.stepTableY[this.stepOffset] + this.stepTableY[this.stepOffset]);
              }
            } else if (this.dirY > 0) {
              this.startX += this.stepTableY[this.stepOffset];
            } else if (this.dirY < 0) {
              this.startX -= this.stepTableY[this.stepOffset];
            }
            this.offsetX = (short)(this.startY - this.owner.cameraX);
            this.offsetY = (short)(this.startX - this.owner.cameraY);
            this.animator.startY = (short)(this.offsetX + this.animator.posX);
            this.animator.startX = (short)(this.offsetY + this.animator.posY);
          } else {
            // Mid-step: moves one frame further and adds that frame's pixel increment.
            this.stepCounter = (byte)(this.stepCounter + 1);

            this.stepOffset = (byte)(this.stepOffset + 1);
            if (this.dirX > 0) {
              this.startY += this.stepTableX[this.stepOffset];
            } else if (this.dirX < 0) {
              this.startY -= this.stepTableX[this.stepOffset];
            }
            if (this.dirX == 0) {
              if (this.dirY > 0) {
                this.startX += (this.stepTableY[this.stepOffset] + this.stepTableY[this.stepOffset]);
              } else if (this.dirY < 0) {
                this.startX -= (this.stepTableY[this.stepOffset] + this.stepTableY[this.stepOffset]);
              }
            } else if (this.dirY > 0) {
              this.startX += this.stepTableY[this.stepOffset];
            } else if (this.dirY < 0) {
              this.startX -= this.stepTableY[this.stepOffset];
            }
            this.offsetX = (short)(this.startY - this.owner.cameraX);
            this.offsetY = (short)(this.startX - this.owner.cameraY);
            this.animator.startY = (short)(this.offsetX + this.animator.posX);
            this.animator.startX = (short)(this.offsetY + this.animator.posY);
          }
          this.owner.repaint();
          return;
        }
        // Idle and attack frames advance only after the actor has been drawn once.
        if (this.isActive) {
          switch (this.stepIndex) {
            case 2:
              // Last attack frame reached: back to idle frame 0. If the sheet's offsetX is not -1,
              // the owner supplies the next delay.
              if (this.frameCounterB + 1 >= this.phaseLimit) {
                this.frameCounterA = 0;

                this.stepIndex = 0;
                if (this.graphicsDef.offsetX != -1) {
                  this.timer.interval = this.owner.getDelay((int)this.graphicsDef.offsetX, (int)this.graphicsDef.offsetY);
                }

                // When no overlay flags were set, the target's animIndex is set to 1 here, as the
                // attack ends.
                if (this.extraFlags == 0 && this.linkedSprite != null) {
                  this.linkedSprite.animIndex = 1;
                }
                this.owner.repaint();
                return;
              }

              this.frameCounterB = (byte)(this.frameCounterB + 1);

              this.owner.repaint();
              return;

            case 0:
              // A dead actor stays on the idle frames until 2000 ms after blockStartTime, then
              // starts the death frames.
              if (this.mode == 1) {
                if (System.currentTimeMillis() - this.blockStartTime > 2000L) {
                  this.timer.interval = 50;
                  this.stepIndex = 3;
                  this.timer.interval = Engine.defaultSheet.zoneA * 50;
                  this.waitCounter = 0;
                  this.owner.repaint();
                }
                return;
              }
              // colIndex makes the idle loop pause after every second cycle. The first cycle end
              // sets it to 1. The second uses the owner's delay (when the sheet's offsetX is not
              // -1) and sets it to -1. The next tick restores idleDelay and sets it to 0.
              if (this.colIndex == -1) {
                this.timer.interval = this.idleDelay;
                this.colIndex = 0;
              }
              if (this.frameCounterA + 1 >= this.frameTable[0]) {
                this.frameCounterA = 0;

                if (this.graphicsDef.offsetX != -1 && this.colIndex == 1) {
                  this.timer.interval = this.owner.getDelay((int)this.graphicsDef.offsetX, (int)this.graphicsDef.offsetY);
                  this.colIndex = -1;
                } else {
                  this.colIndex = 1;
                }
              } else {
                this.frameCounterA++;
              }
              this.owner.repaint();
              return;

            default:
              return;
          }
        }
        return;

      default:
        return;
    }
    // Only the -39 case breaks out of the switch to reach this repaint.
    this.owner.repaint();
  }

  @Override
  protected final byte update() {
    if (this.tables.lockedActor != null && this.tables.lockedActor.releaseFlag != 1 && this.tables.lockedActor != this) {
      Engine.sceneLoader.update();
    } else {
      if (this.graphicsDef != null) {
        this.isVisible = !this.isVisible;
      }
      switch (this.stateFlag) {
        case 3:
          if (this.tables.pet == this) {
            return 0;
          }
          break;
        case 4:
          if (this.tables.summonSlot == this) {
            return 0;
          }
          break;
        case 5:
        case 6:
          if ((this.tables.panels[3] != null && this.tables.panels[3].ownerId == this.uid) || (this.tables.panels[4] != null && this.tables.panels[4].ownerId == this.uid)) {
            return 0;
          }
          break;
        default:
          break;
      }
      this.owner.player.setTarget(this, true, (byte)0);
      this.animator.update();
    }
    return 0;
  }

  /**
   * Same as update, except that setTarget is called with mode 1.
   */
  protected final byte select() {
    if (this.tables.lockedActor != null && this.tables.lockedActor.releaseFlag != 1 && this.tables.lockedActor != this) {
      Engine.sceneLoader.update();
    } else {
      if (this.graphicsDef != null) {
        this.isVisible = !this.isVisible;
      }
      switch (this.stateFlag) {
        case 3:
          if (this.tables.pet == this) {
            return 0;
          }
          break;
        case 4:
          if (this.tables.summonSlot == this) {
            return 0;
          }
          break;
        case 5:
        case 6:
          if ((this.tables.panels[3] != null && this.tables.panels[3].ownerId == this.uid) || (this.tables.panels[4] != null && this.tables.panels[4].ownerId == this.uid)) {
            return 0;
          }
          break;
        default:
          break;
      }
      this.owner.player.setTarget(this, true, (byte)1);
      this.animator.update();
    }
    return 0;
  }

  @Override
  protected final int getMaxWidth() {
    if (this.releaseFlag == 1) {
      return 0;
    }
    this.tables.refresh();
    if (this.tables.lockedActor != null && this.tables.lockedActor.releaseFlag != 1 && this.tables.lockedActor != this) {
      Engine.sceneLoader.update();
    } else {
      switch (this.stateFlag) {
        case 2:
        case 6:
        case 8:
          // For stateFlag 2, 6 or 8, a registered actor on layer 0 sends a 10-byte body: level as
          // a short at offset 0 and uid as a long at offset 2, with command 150.
          if (this.registered && this.layerIndex == 0) {
            byte[] nameBytes = new byte[10];
            GameConnection.writeShort((short)this.level, nameBytes, 0);
            GameConnection.writeLong(this.uid, nameBytes, 2);
            GameScene.packetSender.sendPacketWithBody((short)0, (short)150, (byte)1, nameBytes);
            return 0;
          }
          break;

        case 3:
          if (this.tables.pet == this) {
            return 0;
          }
          break;
        case 4:
          if (this.tables.summonSlot == this) {
            return 0;
          }
          break;
        case 5:
          if ((this.tables.panels[3] != null && this.tables.panels[3].ownerId == this.uid) || (this.tables.panels[4] != null && this.tables.panels[4].ownerId == this.uid)) {
            return 0;
          }
          break;
        default:
          break;
      }

      if (Engine.cursor.target != null) {
        // Cursor target kind 4 is cast on this actor's tile through a MapEffect of type 10. Any
        // other kind is cast on the actor itself.
        if (Engine.cursor.target.kind == 4) {
          Record data = new Record();
          data.x = this.originX;
          data.y = this.originY;
          MapEffect effect = new MapEffect(null, data);

          effect.type = 10;
          this.tables.castSkill(Engine.cursor.target, effect);
        } else {
          this.tables.castSkill(Engine.cursor.target, this);
        }
      } else if (this.layerIndex == 1) {
        this.tables.selectUnit(this);
      }

      // The actor is targeted only when it is not already the selected unit.
      if (this.tables.selectedUnit != this) {
        this.owner.player.setTarget(this, true, (byte)1);
        this.animator.update();
      }

      this.tables.pendingAction = true;
      Engine.cursor.setOverlay((byte)-1, (short)0, (short)0);
    }

    return 1;
  }

  @Override
  protected final int getMaxHeight() {
    // Always 0.
    return 0;
  }

  /**
   * While steps are queued, the new facing is held in pendingFacing and applied when the walk
   * ends, so it does not override the walking direction.
   */
  public final void setFacing(byte direction) {
    if (this.queueTail == null) {
      this.rowIndex = direction;
    } else {
      this.pendingFacing = direction;
    }
  }

  /**
   * Re-requests only when the id changes. The old packet is released once the new one is
   * held.
   */
  public final void setSpriteId(short spriteId) {
    if (this.listenerArg != spriteId) {
      this.listenerArg = spriteId;

      CacheEntry entry = ObjLoader.cache.acquireGl(this.listenerArg, 3);
      // On a miss the current packet is kept. The -21 reply releases it and applies the new sheet;
      // loadState is not set on this path.
      if (entry == null) {
        Engine.requestLoad(this.listenerArg, (byte)1, -21, this, (short)0, (byte)3, (byte)3);
      } else {
        if (this.packet != null) {
          ObjLoader.cache.release(this.packet);
        }
        this.packet = entry;
        applySprite((TileMap)this.packet.value);
      }
    }
  }

  /**
   * Makes the given sheet current. It recomputes the pixel and screen position and creates the
   * timer and animator on first use. It copies the cells and reads the frame counts and step
   * tables, then chooses the death sheet and applies any pending data.
   */
  private void applySprite(TileMap offsetX) {
    this.startY = (short)(this.originX * Player.tileWidth - offsetX.centerX);
    this.startX = (short)(this.originY * Player.tileHeight - offsetX.centerY);

    // The timer is scheduled once with the idle delay; later calls only change its interval.
    this.idleDelay = (short)(offsetX.zoneA * 50);
    if (this.timer == null) {
      this.timer = GameScene.ticker3.schedule(this, this.idleDelay);
    }
    this.timer.interval = this.idleDelay;

    // Centres the label over the sheet width. A label wider than the sheet gives a negative
    // offset.
    this.labelOffsetX = (short)((offsetX.width - Engine.textPaint.measureText(this.label)) / 2.0F);

    this.offsetX = (short)(this.startY - this.owner.cameraX);
    this.offsetY = (short)(this.startX - this.owner.cameraY);

    this.hitBoxes = offsetX.anchors;

    if (this.animator == null) {
      if (this.animMode == 1) {
        // animMode 1 creates the animator with arguments 4 and 3, any other mode with 2 and 1. The
        // animator is kept across sheet changes.
        this.animator = new FrameAnimator(this, this.owner, (byte)4, (byte)3);
      } else {
        this.animator = new FrameAnimator(this, this.owner, (byte)2, (byte)1);
      }
    }
    this.cells = offsetX.copyCells();

    this.graphicsDef = offsetX;

    this.animator.onEvent(0, 0, -4, 0, offsetX);
    this.animator.startY = (short)(this.offsetX + this.animator.posX);
    this.animator.startX = (short)(this.offsetY + this.animator.posY);

    this.stepSize = this.graphicsDef.zoneB;

    this.stepTableX = this.graphicsDef.startInsets;
    this.stepTableY = this.graphicsDef.endInsets;
    this.frameTable = this.graphicsDef.tileIds;

    // Example: frameTable[1] of 8 walk frames gives halfStep 4 and quarterStep 2.
    this.halfStep = (byte)(this.frameTable[1] / 2);
    this.quarterStep = (byte)(this.halfStep / 2);
    // A sheet swapped in mid-walk keeps the current walk speed instead of the idle interval.
    if (this.stepIndex == 1) this.timer.interval = this.moveDelay;
    this.phaseLimit = this.frameTable[2];

    if (offsetX.stepY != 1) {
      // Sheets without their own death frames use the shared default sheet
      this.spriteSheet = Engine.defaultSheet;
      // Centres the default sheet horizontally on the animator's sheet and places it one sheet
      // height above the animator's position.
      this.spriteOffsetX = (short)(this.animator.posX - this.spriteSheet.width / 2 + this.animator.sheet.width / 2);
      this.spriteOffsetY = (short)(this.animator.posY - this.spriteSheet.height);
      this.spriteFrame = 0;
      // Copies tileIds before index 3 is overwritten with the default sheet's first tileId, so the
      // loaded sheet's own array is left as it was.
      this.frameTable = new byte[offsetX.tileIds.length];
      System.arraycopy(offsetX.tileIds, 0, this.frameTable, 0, this.frameTable.length);
      this.frameTable[3] = this.spriteSheet.tileIds[0];
    } else {
      this.spriteOffsetX = this.spriteOffsetY = 0;
      this.spriteSheet = offsetX;
      this.spriteFrame = 3;
    }

    // Pending data is applied only once, then cleared.
    if (this.pendingData != null) {
      Engine.setSpriteData(this, this.effectList, (byte)(this.pendingData.length / Engine.itemSize), this.pendingData, 0);
      this.pendingData = null;
    }

    // Updates the tiles for the current state and facing at the new screen position.
    TileMap.updateTiles(this.offsetX, this.offsetY,
        this.cells[this.stepIndex][this.rowIndex]);
  }

  @Override
  public final void release() {
    if (this.releaseFlag != 1) {
      this.mode = 1;
      if (Engine.cursor.engine == this) {
        Engine.cursor.engine = Engine.sceneLoader;
      }
      this.releaseFlag = 1;
      if (this.tables.pendingAction && this.tables.selectedUnit == this) {
        this.tables.setPanelVisible(true);

        GameScene.packetSender.clearTarget();
      }

      this.isActive = false;

      if (this.packet != null) {
        ObjLoader.cache.release(this.packet);
        this.packet = null;
      }
      if (this.effectPacket != null) {
        ObjLoader.cache.release(this.effectPacket);
        this.effectPacket = null;
      }

      if (this.animator != null) this.animator.release();
      // Cancelling the timer stops further -9 ticks, so the onEvent paths that use timer and
      // graphicsDef no longer run.
      if (this.timer != null) {
        GameScene.ticker3.cancel(this.timer);
        this.timer = null;
      }
      this.cells = null;
      Engine.removeList(this.effectList);

      this.tables.sceneLoader.dirty = true;

      this.mapEffects = null;
    }
  }

  /**
   * Jumps to the last queued tile, marks the actor dead and runs ticks every 50 ms. The death
   * frames start on the next tick when animIndex is 1, otherwise from the idle path 2000 ms after
   * blockStartTime. If the actor was selected, the renderer changes mode or shows its panel,
   * depending on autoMode.
   */
  protected final void onDeath() {
    applyPendingMove();
    this.mode = 1;
    this.requestMove = 1;
    this.blockStartTime = System.currentTimeMillis();
    // Needs the timer created by applySprite; it is null before the first applySprite and after
    // release.
    this.timer.interval = 50;
    Engine.removeList(this.effectList);

    if (this.tables.selectedUnit == this) {
      if (this.tables.autoMode == 0) {
        this.tables.changeMode((byte)0, (byte)0, false);
      } else {
        this.tables.setPanelVisible(true);
      }
    }
    if (Engine.cursor.engine == this) {
      Engine.cursor.engine = Engine.sceneLoader;
    }
  }

  /**
   * Places a speech bubble over this object: centred on it and raised to its name line, as Dialog
   * does for a player.
   */
  final void attachBubble(Element2 bubble) {
    // Uses the top of hitBoxes[1] for the current facing, like the name label, lifted by
    // labelOffset and scaled, then raised by the bubble's anchorY.
    bubble.baseY = (short) (int) ((this.offsetY + 1 + this.hitBoxes[1][this.rowIndex].top - Engine.fontAscent - Engine.labelOffset) * Engine.scale - bubble.anchorY);
    // Centres the bubble horizontally on the sheet width after scaling.
    bubble.baseX = (short) (int) ((this.offsetX + this.graphicsDef.width / 2) * Engine.scale - bubble.width / 2);
  }

  /**
   * Ignored in test mode. Kind 1 shows a number using nodeC. Kind 2 adds a timed effect unless
   * memState[7] is set. Kind 0 shows a positive value with nodeA, and zero or a negative value,
   * negated, with nodeB; for example -35 shows 35 with nodeB.
   */
  protected final void applyAction(DataRecord action) {
    if (Engine.testMode)
      return;
    switch (action.kind) {
      case 1:
        new NumberSprite(this.owner, this, this.owner.nodeC, action.value, action.extra);
        break;

      case 2:
        if (ObjLoader.memState[7] == 0) {
          Engine.addToList(this.effectList, new TimedEffect(this, action.extra, 0, (short)95, (short)0, (short)0, (short)0, (short)0, (byte)1, (byte)1, (byte)0, (byte)0), 0);
        }
        break;

      case 0:
        if (action.value > 0) {
          new NumberSprite(this.owner, this, this.owner.nodeA, action.value, action.extra);
        } else {
          new NumberSprite(this.owner, this, this.owner.nodeB, -action.value, action.extra);
        }
        break;

      default:
        break;
    }
  }

  /**
   * Starts an attack. It is skipped in test mode, when the actor is dead, before a sheet is
   * loaded, or before the first draw.
   */
  protected final void applyFrame(FrameInfo frameInfo) {
    if (Engine.testMode || this.mode == 1) {
      return;
    }

    if (this.graphicsDef == null) {
      return;
    }

    if (!this.isActive) {
      return;
    }

    // Flags are reset each attack and kept only when an overlay sheet is present.
    this.extraFlags = 0;

    // While memState[7] is 0, an overlay with a different id is released and the requested one
    // loaded. Otherwise any overlay is dropped.
    if (ObjLoader.memState[7] == 0) {
      if (this.overlaySprite != null && this.overlaySprite.listenerArg != frameInfo.width) {
        ObjLoader.cache.release(this.effectPacket);
        this.overlaySprite = null;
        this.effectPacket = null;
      }
      if (this.overlaySprite == null && frameInfo.width > 0) {
        this.effectPacket = ObjLoader.requestSkillEffect(frameInfo.width);

        // If the skill effect is not available, no overlay is set and extraFlags stays 0 for this
        // attack.
        if (this.effectPacket != null) {
          this.overlaySprite = (TileMap)this.effectPacket.value;
          this.mapEffects = this.overlaySprite.copyCellsZero();
        }
      }
    } else if (this.overlaySprite != null) {
      ObjLoader.cache.release(this.effectPacket);
      this.overlaySprite = null;
      this.effectPacket = null;
    }

    if (this.overlaySprite != null) {
      this.extraFlags = frameInfo.flags;
    }

    this.linkedSprite = this.owner.tileAt(frameInfo.height, frameInfo.offsetY, frameInfo.maxWidth);

    // Any walk in progress is completed at its final tile first, so the attack starts from that
    // tile.
    applyPendingMove();

    // Example: maxHeight 200 gives 500 ms in total; with phaseLimit 5 each attack frame lasts 100
    // ms. A phaseLimit of 0 makes the division throw ArithmeticException.
    int delayTime = 700 - frameInfo.maxHeight;

    if (this.extraFlags > 1 && this.linkedSprite != null && this.linkedSprite.releaseFlag != 1) {
      new Projectile(this, this.owner, this.linkedSprite, this.overlaySprite, (short)delayTime, this.extraFlags);
    }
    // Resets the counter of the state being left, so a later return to idle or walking starts from
    // frame 0.
    switch (this.stepIndex) {
      case 0:
        this.frameCounterA = 0;
        break;

      case 1:
        this.stepOffset = 0;
        break;

      default:
        break;
    }

    this.frameCounterB = 0;
    // Faces from the actor's tile towards the target tile in the frame data.
    this.rowIndex = Engine.directionFor(this.originX, this.originY, frameInfo.offsetY, frameInfo.maxWidth);

    this.timer.startTime = System.currentTimeMillis();
    this.timer.interval = delayTime / this.phaseLimit;

    this.frameCounterB = 0;
    this.stepIndex = 2;

    this.owner.repaint();
  }

  protected final void placeSprite(FrameSprite sprite) {
    // Blocks the calling thread, sleeping 50 frames at a time, until the animator exists and its
    // horizontal position is below Engine.offscreenX.
    while (this.animator == null || this.animator.startY >= Engine.offscreenX) {
      Engine.sleepFrames(50);
    }

    // The sprite sits above the top of hitBoxes[0][0], scaled and raised by its own height.
    sprite.baseY = (short)(int)((this.offsetY + 1 + this.hitBoxes[0][0].top - Engine.fontAscent) * Engine.scale - sprite.height);

    sprite.baseX = (short)(int)((this.animator.startY + this.animator.sheet.width / 2) * Engine.scale);
    // When this actor lies to the right of the renderer's startY, the tail goes on side 1 and the
    // sprite extends to the left. Otherwise it uses side 0 and extends to the right.
    // Dialog.lastTailSide records the side chosen.
    if (this.startY > GameScene.mapRenderer.startY) {
      sprite.frameSequence[0] = 1;
      sprite.baseX = (short)(sprite.baseX - (sprite.width - Player.dialogOffsets[Engine.sizeIndex]));
      Dialog.lastTailSide = 1;
    } else {
      sprite.frameSequence[0] = 0;
      sprite.baseX = (short)(sprite.baseX - Player.dialogOffsets[Engine.sizeIndex]);
      Dialog.lastTailSide = 0;
    }
  }

  protected final void placePrizeInfo(AnimSprite sprite) {
    // Waits in the same way as placeSprite before reading the animator position.
    while (this.animator == null || this.animator.startY >= Engine.offscreenX) {
      Engine.sleepFrames(50);
    }

    // Like placeSprite, but also raised by labelOffset and centred horizontally without a tail
    // side.
    sprite.baseY = (short)(int)((this.offsetY + 1 + this.hitBoxes[0][0].top - Engine.fontAscent - Engine.labelOffset) * Engine.scale - sprite.height);

    sprite.baseX = (short)(int)((this.animator.startY + this.animator.sheet.width / 2) * Engine.scale - sprite.width / 2);
  }

  static {
    // ARGB colour values; the entries at index 6 and 7 are equal.
    COLORS = new int[] { -2170129, -15337473, -336842, -8128221, -977409, -245055, -58827, -58827 };
  }
}
