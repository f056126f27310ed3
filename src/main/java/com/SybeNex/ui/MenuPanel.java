/*
 * Builds and shows a single shared panel whose UI is parsed from loaded data, with this object as
 * the callback. The data and sprite sheet are fetched once and reused, and the screen is rebuilt
 * only after getSlotValue clears it. Choosing a slot other than the ignored one sends a one-byte
 * packet and hides the screen.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class MenuPanel extends Element implements BattleCallback {
   private static final short IGNORED_SLOT = 77;
   public static MenuPanel instance;
   Panel screen;
   byte[] data;
   TileMap sprite;

   @Override
   public final int getStatValue(Element2 element, short i) {
      // Slot 77 sends nothing and leaves the screen visible.
      if (i != IGNORED_SLOT) {
         // The slot is sent one lower, so i = 5 sends byte 4; the cast keeps only the low 8 bits.
         byte[] packet = new byte[]{(byte)(i - 1)};
         GameScene.packetSender.send((short)0, (short)62, (byte)1, packet);
         this.screen.hide();
      }

      return 0;
   }

   @Override
   public final int getTeamId(Element2 element) {
      return 0;
   }

   @Override
   public final int getHitChance(Element2 element, short i) {
      return 0;
   }

   @Override
   public final int getDamageRange(Element2 element, short i, int min, int max) {
      return 0;
   }

   @Override
   public final int getDefense(Element2 element, short i) {
      return 0;
   }

   @Override
   public final int getSpeed(Element2 element, short i) {
      return 0;
   }

   @Override
   public final int getSlotValue(Panel panel, short i) {
      // Clearing the screen makes the next update parse a new one from the cached data.
      this.screen = null;
      return 0;
   }

   @Override
   public final int getCritChance(Element2 element, short i) {
      return 0;
   }

   @Override
   protected final byte update() {
      synchronized (this) {
         if (this.screen == null) {
            // The data loads only on the first build and is reused on later rebuilds.
            if (this.data == null) {
               this.data = Engine.loadData(77, (byte)9, new ActorNode());
            }
            this.screen = Engine.sceneLoader.parseSprite(this.data, 0, (BattleCallback)this);
            if (this.sprite == null) {
               // This assumes child 1 of the parsed screen is an AnimSprite, and it reads its
               // pendingId before the loop below sets that field to 0 on the first -62 child.
               this.sprite = (TileMap)ObjLoader.requestModel(((AnimSprite)this.screen.getChild(1)).pendingId).value;
            }
            // hand the loaded sheet to the prize element
            for (Element2 child = this.screen.topItems; child != null; child = (Element2)child.prev) {
               if (child.type == -62) {
                  ((AnimSprite)child).sheet = this.sprite;
                  ((AnimSprite)child).pendingId = 0;
                  break;
               }
            }
            // The event goes to the screen before the timer of the first -62 child is turned off.
            this.screen.onEvent(0, 0, -5, 0, null);
            for (Element2 child = this.screen.topItems; child != null; child = (Element2)child.prev) {
               if (child.type == -62) {
                  ((AnimSprite)child).setTimerEnabled(false);
                  break;
               }
            }
            Engine.sceneLoader.activateSprite(this.screen, true);
         } else {
            // If a screen already exists, it is only moved back into the list and nothing is
            // parsed again.
            Engine.sceneLoader.moveSpriteToList(this.screen);
         }
      }
      return 0;
   }

   @Override
   public final byte checkHit(int x, int y, byte mode) {
      return 0;
   }

   @Override
   protected final void reset() {
   }

   @Override
   public final int getLength(int index) {
      return 0;
   }

   @Override
   public final void release() {
   }

   @Override
   protected final void onEvent(int x, int y, int type, int value, Object extra) {
   }

   @Override
   public final boolean draw(Canvas canvas, Paint paint, int flags) {
      return false;
   }

   /**
    * The instance is created on the first call, and each call then runs update.
    */
   public static final void show() {
      if (instance == null) {
         instance = new MenuPanel();
      }

      instance.update();
   }
}
