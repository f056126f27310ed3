/*
 * An animated map effect placed at a tile position from a Record, drawn from a TileMap sheet
 * loaded on demand. On pass 1, draw culls it against the owner's camera. In view with no sheet,
 * requestLoad takes the sheet from the cache or enqueues a request answered as event -21. That
 * event installs the sheet, copies its cells and schedules ticks on GameScene.ticker1, and each
 * tick (event -7) steps frameIndex3 through the cycle, with an optional pause between cycles.
 * Leaving view drops the sheet and timer so they reload later; release does the same and marks
 * config inactive.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class MapEffect extends BaseSprite {
   TileMap currentSheet;
   Cell[][] cells2;
   /**
    * Frame count per step, taken from the sheet's tileIds and indexed by stepIndex.
    */
   byte[] frameCounts;
   Effect effect;
   /**
    * Current animation frame; -1 while waiting between cycles.
    */
   byte frameIndex3;
   /**
    * Non-zero while a load is outstanding or done, so requestLoad asks only once.
    */
   byte loading;
   short endX;
   Record config;
   boolean delayed;
   CacheEntry loadedRef;
   boolean inView;

   public MapEffect(Engine owner, Record config) {
      this.owner = owner;
      this.releaseFlag = 0;
      this.config = config;
      this.config.active = 1;
      this.loading = 0;
      this.listenerArg = config.id;
      this.frameIndex3 = 0;
      this.frameIndex = 0;
      this.stepIndex = config.step;
      this.rowIndex = config.variant;
      this.effect = null;
      this.originX = config.x;
      this.originY = config.y;
      // startY comes from the tile column and tileWidth, startX from the tile row and tileHeight
      // lifted by config.h, endX is startY + config.w; e.g. tile (5, 3), 32x16 tiles, h 40, w 64
      // give startY 160, startX 8, endX 224.
      this.startY = (short)(this.originX * Player.tileWidth);
      this.startX = (short)(this.originY * Player.tileHeight - config.h);
      this.endX = (short)(this.startY + config.w);
      this.inView = false;
      this.isActive = false;
      this.delayed = false;
      this.type = -2;
   }

   @Override
   public final boolean draw(Canvas canvas, Paint paint, int pass) {
      if (pass == 1) {
         // Visibility is decided only on pass 1, e.g. cameraX 300, endX 224 and cullRangeX 100
         // pass the horizontal test since 76 <= 100; other passes reuse inView.
         if (this.owner.cameraX - this.endX <= this.owner.cullRangeX && this.startX - this.owner.cameraBottom <= this.owner.cullRangeY) {
            this.inView = true;
            this.isActive = true;
            // Screen-relative offsets, also pushed into the copied cells so they draw at the
            // current camera position.
            this.offsetX = (short)(this.startY - this.owner.cameraX);
            this.offsetY = (short)(this.startX - this.owner.cameraY);
            if (this.cells2 != null) {
               TileMap.updateTiles(this.offsetX, this.offsetY, this.cells2);
            }
         } else {
            this.inView = false;
            this.isActive = false;
         }
      }

      if (!this.inView) {
         // off screen: drop the loaded graphics and the running animation
         if (this.graphicsDef != null) {
            this.graphicsDef = null;
            this.cells2 = null;
            if (this.loadedRef != null) {
               ObjLoader.cache.releaseRef(this.loadedRef);
               this.loadedRef = null;
            }

            if (this.effect != null) {
               TaskScheduler.cancel(this.effect);
               this.effect = null;
            }

            // Clearing loading lets requestLoad fetch the sheet again when the effect comes back
            // into view.
            this.loading = 0;
         }

         return true;
      } else {
         this.currentSheet = this.graphicsDef;
         if (this.currentSheet == null) {
            this.requestLoad();
            return true;
         } else {
            // Nothing is drawn during a pause, which also keeps the -1 frame index from being used
            // on cells2.
            if (!this.delayed && this.cells2 != null) {
               TileMap.drawAll(this.cells2[this.frameIndex3], canvas);
            }

            return true;
         }
      }
   }

   @Override
   public final byte checkHit(int x, int y, byte mode) {
      // Never hit and has no size, so it takes no input and adds nothing to layout.
      return 0;
   }

   @Override
   protected final byte update() {
      return 0;
   }

   @Override
   protected final int getMaxWidth() {
      return 0;
   }

   @Override
   protected final int getMaxHeight() {
      return 0;
   }

   @Override
   protected final void onEvent(int sender, int arg, int event, int state, Object data) {
      CacheEntry entry;
      TileMap sheet;
      switch(event) {
      case -100:
         if (state == 1) {
            this.owner.pendingLoads--;
            // frameIndex works as an in-flight guard here: loading starts only when it is 0 and is
            // reset when the -21 reply arrives.
            if (this.frameIndex == 0) {
               this.frameIndex = 1;
               this.loading = 1;
               this.releaseFlag = 0;
               entry = ObjLoader.cache.acquireGl(this.listenerArg, 0);
               if (entry != null) {
                  this.onEvent(0, 0, -21, 0, entry);
               } else {
                  Engine.enqueueRequest(this.listenerArg, (byte)1, -21, this, (short)0, (byte)0, (byte)3);
               }
            }
         }
         break;
      case -21:
         // Each delivery lowers the owner's pending-load count.
         this.owner.pendingLoads--;
         this.frameIndex = 0;
         if (this.releaseFlag == 1) {
            ObjLoader.cache.releaseRef((CacheEntry)data);
            this.loading = 0;
            return;
         }

         // The previous sheet is returned before the new one is kept, so at most one is held.
         if (this.loadedRef != null) {
            ObjLoader.cache.releaseRef(this.loadedRef);
         }

         this.loadedRef = (CacheEntry)data;
         sheet = (TileMap)this.loadedRef.value;
         this.frameIndex3 = 0;
         this.frameCounts = sheet.tileIds;
         this.offsetX = (short)(this.startY - this.owner.cameraX);
         this.offsetY = (short)(this.startX - this.owner.cameraY);
         // cells2 holds one cell array per frame for this step and variant; draw indexes it by
         // frameIndex3.
         this.cells2 = sheet.copyCellsAt(this.stepIndex, this.rowIndex);
         TileMap.updateTiles(this.offsetX, this.offsetY, this.cells2);
         // A positive zoneA turns animation on with interval zoneA * 50, e.g. zoneA 4 gives 200;
         // an offsetX other than -1 starts with a pause whose length resolveDuration derives.
         if (sheet.zoneA > 0) {
            if (sheet.offsetX != -1) {
               int delay = this.owner.resolveDuration(sheet.offsetX, sheet.offsetY);
               if (this.effect != null) {
                  TaskScheduler.cancel(this.effect);
               }
               this.effect = GameScene.ticker1.schedule(this, delay);
               this.frameIndex3 = -1;
               this.delayed = true;
            } else if (this.effect == null) {
               this.effect = GameScene.ticker1.schedule(this, sheet.zoneA * 50);
            } else {
               // An existing timer is kept and only its interval changes.
               this.effect.interval = sheet.zoneA * 50;
            }
         }

         // graphicsDef is set last; draw treats it as the loaded marker.
         this.graphicsDef = sheet;
         this.owner.requestRedraw();
         break;
      case -7:
         // Ticks are ignored while the effect is off screen.
         if (!this.isActive) {
            return;
         }

         // A tick during a pause ends it: the normal interval returns and the cycle restarts at
         // frame 0.
         if (this.frameIndex3 == -1) {
            this.effect.interval = this.graphicsDef.zoneA * 50;
            this.delayed = false;
            this.frameIndex3 = 0;
            this.owner.requestRedraw();
            break;
         } else if (this.frameIndex3 + 1 >= this.frameCounts[this.stepIndex]) {
            // end of the cycle: wait before the next one if a pause is set
            if (this.graphicsDef.offsetX != -1) {
               this.effect.interval = this.owner.resolveDuration(this.graphicsDef.offsetX, this.graphicsDef.offsetY);
               this.delayed = true;
               this.frameIndex3 = -1;
            } else {
               this.frameIndex3 = 0;
            }
         } else {
            this.frameIndex3++;
         }

         this.owner.requestRedraw();
         break;
      default:
         break;
      }
   }

   @Override
   public final void release() {
      // Later calls do nothing; unlike the off-screen path this also marks config inactive.
      if (this.releaseFlag != 1) {
         this.releaseFlag = 1;
         this.config.active = 0;
         this.isActive = false;
         this.cells2 = null;
         this.graphicsDef = null;
         if (this.loadedRef != null) {
            ObjLoader.cache.releaseRef(this.loadedRef);
            this.loadedRef = null;
         }

         if (this.effect != null) {
            TaskScheduler.cancel(this.effect);
            this.effect = null;
         }

         this.loading = 0;
      }
   }

   protected final void requestLoad() {
      if (this.loading == 0) {
         this.loading = 1;
         this.releaseFlag = 0;
         // Raised once per request; the -21 reply lowers it.
         this.owner.pendingLoads++;
         CacheEntry entry = ObjLoader.cache.acquireGl(this.listenerArg, 0);
         if (entry == null) {
            Engine.enqueueRequest(this.listenerArg, (byte)1, -21, this, (short)0, (byte)0, (byte)-1);
         } else {
            // A cache hit is applied at once through the same path as a delayed reply.
            this.onEvent(0, 0, -21, 0, entry);
         }
      }

   }

   @Override
   protected final void drawContent(Canvas canvas, Paint paint) {
   }
}
