/*
 * A UI element that shows frames cut from a sprite-sheet bitmap, which arrives asynchronously
 * rather than at construction. On layout (event -4) it works out where a frame sits inside its box
 * and, once only, enqueues a request for image pendingId. The cached bitmap then comes back as
 * event -20, and initFrames builds the table of frame corners. In clip mode draw shows only
 * currentFrame. Otherwise it draws every frameSequence entry side by side. Input handlers run the
 * matching script through GameScene.netHandler when one is set, or else call a host callback.
 */
package com.SybeNex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class FrameSprite extends Element2 {
   boolean clipFrames;
   Painter fallbackRenderer;
   /**
    * Cache entry that owns bitmap; release hands it back to ObjLoader.cache.
    */
   CacheEntry bitmapRef;
   Bitmap bitmap;
   short frameWidth;
   short frameHeight;
   /**
    * Top-left corner of each frame in the sheet, indexed row by row; null until initFrames runs,
    * and draw shows nothing from the bitmap until then.
    */
   short[] frameXs;
   short[] frameYs;
   String label;
   /**
    * startFrame is the normal frame and endFrame the pressed one; both come from the first two
    * entries of frameSequence.
    */
   byte startFrame;
   byte endFrame;
   byte[] frameSequence;
   byte currentFrame;
   /**
    * Image id still to be requested; it is cleared once the request is enqueued on layout.
    */
   short pendingId;
   int textColor;
   boolean showText;
   boolean showBorder;
   short frameOffsetX;
   short frameOffsetY;

   public FrameSprite(BattleCallback host, byte[] script, short id, short posX, short posY, byte anchor, short pendingId, byte[] frameSequence, short frameWidth, short frameHeight, int left, int top, int width, int height, short style, int attributes, String text, ScrollContainer container, String label, Object extra) {
      super(host, script, id, posX, posY, anchor, left, top, width, height, style, attributes, text, container, (byte)0, extra);
      this.visible = false;
      this.type = -53;
      this.frameHeight = frameHeight;
      this.frameWidth = frameWidth;
      this.label = label;
      this.frameSequence = frameSequence;
      this.textColor = -862168;
      // Three flag bits choose the caption, single-frame clip mode and the double border.
      this.showText = GameConnection.hasFlag(this.flags, 2);
      this.clipFrames = GameConnection.hasFlag(this.flags, 524288);
      this.showBorder = GameConnection.hasFlag(this.flags, 4);
      this.pendingId = pendingId;
      this.currentFrame = 0;
   }

   @Override
   public final boolean draw(Canvas canvas, Paint paint, int pass) {
      int index = 0;
      if (this.bitmap != null) {
         int left;
         int top;
         if (this.clipFrames) {
            if (this.frameXs != null) {
               canvas.save();
               left = this.originX + this.frameOffsetX;
               top = this.frameOffsetY + this.contentY;
               canvas.clipRect(left, top, left + this.frameWidth, top + this.frameHeight);
               // The whole sheet is shifted so the chosen frame's corner lands on (left, top), and
               // the clip hides the rest; e.g. 32-pixel frames, frame 3 in a 4-column sheet:
               // frameXs[3] = 96, so the sheet is drawn at left - 96.
               canvas.drawBitmap(this.bitmap, (float)(left - this.frameXs[this.currentFrame]), (float)(top - this.frameYs[this.currentFrame]), (Paint)null);
               canvas.restore();
            }
         } else if (this.frameXs != null) {
            // one cell per entry of the frame sequence, laid out left to right
            for(index = 0; index < this.frameSequence.length; ++index) {
               canvas.save();
               // Cells follow each other at steps of frameWidth, e.g. index 2 with 24-pixel frames
               // starts 48 pixels right of originX + frameOffsetX.
               left = index * this.frameWidth + this.originX + this.frameOffsetX;
               top = this.frameOffsetY + this.contentY;
               canvas.clipRect(left, top, left + this.frameWidth, top + this.frameHeight);
               // Each sequence value indexes frameXs and frameYs, so it must be below rows *
               // columns from initFrames.
               canvas.drawBitmap(this.bitmap, (float)(left - this.frameXs[this.frameSequence[index]]), (float)(top - this.frameYs[this.frameSequence[index]]), (Paint)null);
               canvas.restore();
            }
         }
      } else if (this.fallbackRenderer != null) {
         this.fallbackRenderer.paint(this, canvas, paint);
      }

      if (this.showText) {
         paint.setStyle(Paint.Style.FILL);
         paint.setColor(this.textColor);
         // Centres the font's line height inside height2, then corrects by fontAscent to get the
         // baseline drawText expects.
         int textY = (this.height2 - Engine.fontHeight) / 2 + this.contentY - Engine.fontAscent;
         // Horizontal centring, e.g. width2 100 and a caption 40 wide give originX + 30.
         int textX = (int)((float)(this.width2 - Engine.textPaint.measureText(this.caption)) / 2.0F + (float)this.originX);
         canvas.drawText(this.caption, (float)textX, (float)textY, paint);
      }

      if (this.showBorder) {
         paint.setStyle(Paint.Style.STROKE);
         paint.setColor(-987120);
         // Outer and inner round rectangles, the inner one inset by one pixel on each side (it
         // ends at originX + width2 - 2), give a two-pixel outline.
         canvas.drawRoundRect(new RectF((float)this.originX, (float)this.contentY, (float)(this.originX + this.width2 - 1), (float)(this.contentY + this.height2 - 1)), 12.0F, 12.0F, paint);
         canvas.drawRoundRect(new RectF((float)(this.originX + 1), (float)(this.contentY + 1), (float)(this.originX + 1 + this.width2 - 3), (float)(this.contentY + 1 + this.height2 - 3)), 12.0F, 12.0F, paint);
      }

      return true;
   }

   @Override
   protected final byte update() {
      if (this.soundOn != null) {
         // A set soundOn script is dispatched with action 0 and listenerArg; the host callback
         // runs only when there is no script.
         GameScene.netHandler.dispatch(this, this.soundOn, 0, this.listenerArg);
      } else if (this.listenerArg != 0 && this.host != null) {
         this.host.getSpeed(this, this.listenerArg);
      }

      // The cursor shows this element's label; reset clears it again.
      Engine.cursor.setText(this.label);
      return 1;
   }

   @Override
   protected final int handleKey(int action, short arg) {
      // Swaps to endFrame and refreshes, waits 150 ms through Engine.sleep, then restores
      // startFrame. Both refreshes are needed so each frame gets laid out and drawn.
      if (this.clipFrames) {
         // briefly show the pressed frame, then the normal one again
         this.currentFrame = this.endFrame;
         this.parent.refreshLayout();
         Engine.sleep(150);
         this.currentFrame = this.startFrame;
         this.parent.refreshLayout();
      }

      // The dispatched script's result is returned; without dataA the result is 0 whether or not
      // the host callback ran.
      int result;
      if (this.dataA != null) {
         result = GameScene.netHandler.dispatch(this, this.dataA, action, arg);
      } else {
         if (this.listenerArg != 0 && this.host != null) {
            this.host.getStatValue(this, this.listenerArg);
         }
         result = 0;
      }

      return result;
   }

   @Override
   protected final int handleHold(int action, short arg) {
      // Held input goes to the dataC script only; with no script it returns 0.
      return this.dataC != null ? GameScene.netHandler.dispatch(this, this.dataC, action, arg) : 0;
   }

   @Override
   protected final void reset() {
      // Only a visible element undoes its update effects: it plays soundOff, relayouts and clears
      // the cursor text.
      if (this.visible) {
         if (this.soundOff != null) {
            GameScene.netHandler.dispatch(this, this.soundOff, 0, this.listenerArg);
         }
         this.parent.refreshLayout();
         Engine.cursor.setText((String)null);
      }
   }

   @Override
   protected final int handleAction(int action, short arg) {
      return this.dataB != null ? GameScene.netHandler.dispatch(this, this.dataB, action, arg) : 0;
   }

   @Override
   protected final int handleRelease(int action, short arg) {
      // In clip mode the release redraws with the normal frame and drops the parent's focus on
      // this item.
      if (this.clipFrames) {
         this.parent.refreshLayout();
         this.parent.focusedItem = null;
      }

      int result;
      if (this.soundScroll != null) {
         result = GameScene.netHandler.dispatch(this, this.soundScroll, action, arg);
      } else {
         if (this.listenerArg != 0 && this.host != null) {
            this.host.getTeamId(this);
         }
         result = 0;
      }

      return result;
   }

   @Override
   protected final byte handleTouch(int pointer, int action, int touchX, int touchY) {
      byte result;
      // Bounds are inclusive on both edges, so a touch at screenX + width still counts as inside
      // and returns 100; outside, the element resets and returns -1.
      if (this.screenX <= touchX && this.screenX + this.width >= touchX && this.screenY <= touchY && this.screenY + this.height >= touchY) {
         result = 100;
      } else {
         this.reset();
         result = -1;
      }

      return result;
   }

   public final void initFrames(boolean refresh) {
      // With no sequence the whole bitmap is one frame, index 0; this path and the size division
      // below need bitmap to be set.
      if (this.frameSequence == null) {
         this.frameSequence = new byte[1];
         this.frameSequence[0] = 0;
         this.frameWidth = (short)this.bitmap.getWidth();
         this.frameHeight = (short)this.bitmap.getHeight();
      }

      this.startFrame = this.frameSequence[0];
      this.endFrame = this.frameSequence[0];
      // A one-entry sequence makes the pressed frame the same as the normal one.
      if (this.frameSequence.length >= 2) {
         this.endFrame = this.frameSequence[1];
      }

      this.currentFrame = this.startFrame;
      // Integer division drops partial frames at the right and bottom edges, e.g. a 100x64 sheet
      // of 32x32 frames gives 2 rows and 3 columns, and the last 4 pixel columns are never used;
      // frameWidth and frameHeight must be non-zero.
      int rows = this.bitmap.getHeight() / this.frameHeight;
      int columns = this.bitmap.getWidth() / this.frameWidth;
      this.frameXs = new short[rows * columns];
      this.frameYs = new short[this.frameXs.length];

      // top-left corner of every frame in the sheet, row by row
      for(int row = 0; row < rows; ++row) {
         int rowTop = row * this.frameHeight;

         for(int column = 0; column < columns; ++column) {
            // Row-major index, e.g. row 1, column 2 with 3 columns is 5, with corner (64, 32) for
            // 32-pixel frames.
            int index = row * columns + column;
            this.frameXs[index] = (short)(this.frameWidth * column);
            this.frameYs[index] = (short)rowTop;
         }
      }

      // onEvent passes visible here, so a hidden element gets its frames without a relayout.
      if (refresh) {
         this.parent.refreshLayout();
      }

   }

   @Override
   public final void release() {
      // releaseFlag makes a bitmap that arrives later go straight back to the cache instead of
      // being kept (see event -20).
      this.releaseFlag = 1;
      this.visible = false;
      if (this.bitmapRef != null) {
         ObjLoader.cache.releaseEntry(this.bitmapRef);
         this.bitmapRef = null;
      }

      this.bitmap = null;
   }

   @Override
   protected final void onEvent(int sender, int arg, int event, int state, Object data) {
      switch(event) {
      case -100:
         return;
      case -31:
         // The cache entry's bytes are handed to the scene loader, with this element as the
         // parent.
         byte[] bytes = (byte[])((CacheEntry)data).value;
         Engine.sceneLoader.handleDialogWithParent(bytes, arg, this);
         return;
      case -20:
         // After release a delivered bitmap is returned at once so the cache entry is not held.
         if (this.releaseFlag == 1) {
            ObjLoader.cache.releaseEntry((CacheEntry)data);
            return;
         }

         this.bitmapRef = (CacheEntry)data;
         this.bitmap = (Bitmap)this.bitmapRef.value;
         this.initFrames(this.visible);
         return;
      case -13:
      case -14:
         super.onEvent(sender, arg, event, state, data);
         return;
      // The base class handles the layout event first, then paddingX and paddingY place the frame
      // inside width2 and height2.
      case -4:
         super.onEvent(sender, arg, event, state, data);
         switch(this.paddingX) {
         // 0 aligns left, 1 centres, 2 aligns right; other values keep the previous offset, e.g.
         // width2 100, frameWidth 40, paddingX 1 gives 30.
         case 0:
            this.frameOffsetX = 0;
            break;
         case 1:
            this.frameOffsetX = (short)((this.width2 - this.frameWidth) / 2);
            break;
         case 2:
            this.frameOffsetX = (short)(this.width2 - this.frameWidth);
            break;
         default:
            break;
         }

         switch(this.paddingY) {
         case 0:
            this.frameOffsetY = 0;
            break;
         case 1:
            this.frameOffsetY = (short)((this.height2 - this.frameHeight) / 2);
            break;
         case 2:
            this.frameOffsetY = (short)(this.height2 - this.frameHeight);
            break;
         default:
            break;
         }

         // Requests the bitmap once, on the first layout, with this element as the target of the
         // -20 reply.
         if (this.pendingId > 0) {
            Engine.enqueueRequest(this.pendingId, (byte)0, -20, this, (short)-1, (byte)1, (byte)1);
            this.pendingId = 0;
         }

         return;
      case -3:
         this.parent.refreshLayout();
         return;
      default:
         // Any other event goes up to the parent.
         this.parent.onEvent(sender, arg, event, state, data);
      }
   }
}
