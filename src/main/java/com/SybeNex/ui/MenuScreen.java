/*
 * System menu screen, kept as one shared instance, that opens the account settings and blocks the
 * main view while it is up. show() makes the main view untouchable, clears the pending flag and
 * calls update(), which requests layout 160 the first time and afterwards moves the loaded panel
 * back into the sprite list and activates it. onEvent turns the returned bytes into the panel;
 * button codes arrive through getStatValue, and getSlotValue drops the instance and panel and
 * makes the main view touchable again.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class MenuScreen extends Element implements BattleCallback
{
  public static MenuScreen instance;
  Panel panel;
  boolean requested;
  
  protected final void onEvent(int p1, int p2, int cmd, int p4, Object data)
  {
	    ObjLoader.cache.remove((CacheEntry)data);
	    // show() clears requested, so a second show() during a pending load issues another
	    // request; only the first reply builds the panel and later ones are dropped here, after
	    // their cache entry is removed.
	    if (this.panel != null) {
	      return;
	    }
	    byte[] spriteData = (byte[])((CacheEntry)data).value;
	    this.panel = Engine.sceneLoader.parseSprite(spriteData, 0, this);
	    this.requested = false;
	    this.panel.onEvent(0, 0, -5, 0, null);
	    Engine.sceneLoader.activateSprite(this.panel, true);
  }
  
  public final byte checkHit(int pointerId, int pressType, byte flags)
  {
    return 1;
  }
  
  public final int getLength(int fieldId)
  {
    return 1;
  }
  
  /**
   * Returns 1 when it requested or reshowed the panel, and 0 while a load is pending.
   */
  protected final byte update()
  {
    synchronized (this)
    {
      if (!this.requested)
      {
          if (this.panel == null)
          {
            // The panel is loaded first; onEvent shows it once it arrives.
            this.requested = true;
            Engine.requestResource(160, (byte)2, -31, this, (short)0, (byte)1, (byte)3);
          }
          else
          {
              Engine.sceneLoader.moveSpriteToList(this.panel);
            GameScene services = Engine.sceneLoader;
            services.activateSpriteNoQueue(this.panel);
          }
          return 1;
      }
      return 0;
    }
  }
  
  protected final void reset() {}
  
  public final boolean draw(Canvas canvas, Paint paint, int time)
  {
    return false;
  }
  
  public final void release()
  {
    // Only a loaded panel can be hidden.
    if (this.panel != null) {
      this.panel.hide();
    }
  }
  
  public final int getStatValue(Element2 sender, short slotField)
  {
    // Presses reported by the panel itself are ignored; otherwise every code returns 1.
    if (sender == this.panel) {
      return 0;
    }
    switch (slotField)
    {
    case 73: 
      // the account settings, AccountScreen (layout 73)
      AccountScreen.show();
      break;
    case 50: 
      this.panel.release();
    }
    return 1;
  }
  
  public final int getTeamId(Element2 sender)
  {
    return 1;
  }
  
  public final int getHitChance(Element2 sender, short checkType)
  {
    return 1;
  }
  
  public final int getDamageRange(Element2 sender, short checkType, int damage, int charSize)
  {
    return 1;
  }
  
  public final int getDefense(Element2 sender, short spellMask)
  {
    return 1;
  }
  
  public final int getSpeed(Element2 sender, short spellMask)
  {
    return 1;
  }
  
  /**
   * Clears the shared instance and panel, so the next show() reloads layout 160, and makes the
   * main view touchable again when a main screen exists.
   */
  public final int getSlotValue(Panel sender, short slotField)
  {
    instance = null;
    this.panel = null;
    if (AppState.mainScreen != null) {
      AppState.mainView.touchable = true;
    }
    return 1;
  }
  
  public final int getCritChance(Element2 sender, short spellMask)
  {
    return 1;
  }
  
  public static void show()
  {
    if (instance == null) {
      instance = new MenuScreen();
    }
    if (AppState.mainScreen != null) {
      AppState.mainView.touchable = false;
    }
    // Cleared so the update() below runs even when an earlier request is still pending.
    instance.requested = false;
    instance.update();
  }
}
