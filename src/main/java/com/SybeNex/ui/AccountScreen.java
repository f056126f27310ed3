/*
 * Account settings screen where the player sets a new login password and an 11-digit phone number.
 * show() keeps one shared instance and calls update(), which asks Engine for layout 73 once;
 * onEvent builds the panel from the returned bytes and activates it, and later update() calls move
 * that panel back into the sprite list. Button presses come back through getStatValue: code 10
 * checks the form and sends it through GameScene.messageRelay, and code 11 closes the panel.
 * showMessage swaps the form for a message box, and getSlotValue drops the instance and panel so
 * the next show() loads the layout again.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class AccountScreen extends Element implements BattleCallback
{
  /**
   * Shared by show(); null until the first show() and again after getSlotValue clears it.
   */
  public static AccountScreen instance;
  Panel panel;
  /**
   * Set while the layout request is pending so update() does not request it twice; onEvent clears
   * it.
   */
  boolean requested;
  
  /**
   * Handles button presses from the panel: code 11 closes the panel, code 10 submits the form, and
   * every path returns 0.
   */
  public final int getStatValue(Element2 sender, short fieldCode)
  {
	    switch (fieldCode)
	    {
	    case 11: 
	    	this.panel.release();
	    	break;
	    case 10: 
	        // Starts as the stored login password, so when the old-password box is left empty only
	        // the phone number changes.
	        String password = GameScene.messageRelay.loginPassword;
	        String phone;
	    	// Form item 1 is checked as the old password, 2 is the new one, 3 its confirmation and
	    	// 4 the phone number.
	    	ScrollContainer form = (ScrollContainer)this.panel.findItemById(1);
	    	if (form.findItemById(1).caption.length() > 0)
	    	{
                // Changing the password requires the current one first.
                if (!form.findItemById(1).caption.equals(password))
                {
                	SimpleDialog.updateSlot("账号密码设置", "你输入的原始账号密码错误，请核实后重试", (byte)0);
                    break;
                }
                password = form.findItemById(2).caption;
                String confirm = form.findItemById(3).caption;
                phone = form.findItemById(4).caption;
                // When either check fails nothing is sent and no dialog is shown here.
                if (!AppState.validatePassword(password, 6) || !AppState.validateText(confirm))
                {
                  break;
                }
                if (!confirm.equals(password))
                {
              	  SimpleDialog.updateSlot("账号密码设置", "新密码设置错误，二次密码不相同", (byte)0);
                    break;
                }
                if (phone.length() != 11)
                {
              	  SimpleDialog.updateSlot("账号密码设置", "请输入11位数字的手机号码", (byte)0);
                    break;
                }
          }
          else
          {
              phone = form.findItemById(4).caption;
              if (phone.length() != 11)
              {
                  SimpleDialog.updateSlot("账号密码设置", "请输入11位数字的手机号码", (byte)0);
                  break;
              }
          }
          // Every character must be 0 to 9; for example "1380013800a" passes the 11-character
          // check above but is rejected here.
          for (int j = 0; j < phone.length(); j++)
          {
            char c = phone.charAt(j);
            if ((c < '0') || (c > '9'))
            {
              SimpleDialog.updateSlot("账号密码设置", "请输入11位数字的手机号码", (byte)0);
              return 0;
            }
          }
          // The pressed button is made untouchable so it cannot resend while item 104 is shown;
          // showMessage hides item 104 again.
          sender.touchable = false;
          this.panel.findItemById(104).visible = true;
          // password is the new one, or the stored one when no change was asked for.
          GameScene.messageRelay.updateAccount(password, phone);
          break;
      }
    return 0;
  }
  
  /**
   * Replaces the form (item 1) with the message box (item 2), writes message into the box's first
   * text line and moves focus to it.
   */
  public final void showMessage(String message)
  {
    Element2 messageBox;
    this.panel.findItemById(104).visible = false;
    this.panel.findItemById(1).visible = false;
    this.panel.findItemById(1).touchable = false;
     messageBox = (ScrollContainer)this.panel.findItemById(2);
    Element2.setActiveRecursive((Element2)messageBox, true);
    ((TextBlock)((ScrollContainer)messageBox).findItemById(1)).lines[0] = message;
    this.panel.focusedItem = ((Element2)messageBox);
    this.panel.refresh();
  }
  
  public final int getTeamId(Element2 sender)
  {
    return 0;
  }
  
  public final int getHitChance(Element2 sender, short checkType)
  {
    return 0;
  }
  
  public final int getDamageRange(Element2 sender, short checkType, int damage, int charSize)
  {
    return 0;
  }
  
  public final int getDefense(Element2 sender, short spellMask)
  {
    return 0;
  }
  
  public final int getSpeed(Element2 sender, short spellMask)
  {
    return 0;
  }
  
  /**
   * Drops the shared instance and the panel, so the next show() creates a new screen whose
   * update() requests the layout again.
   */
  public final int getSlotValue(Panel sender, short slotField)
  {
    instance = null;
    this.panel = null;
    return 0;
  }
  
  public final int getCritChance(Element2 sender, short spellMask)
  {
    return 0;
  }
  
  /**
   * The cache entry is removed, the bytes are parsed into a panel with this screen as its
   * callback, and the panel gets event -5 before it is activated.
   */
  protected final void onEvent(int p1, int p2, int cmd, int p4, Object data)
  {
	    ObjLoader.cache.remove((CacheEntry)data);
	    byte[] spriteData = (byte[])((CacheEntry)data).value;
	    this.panel = Engine.sceneLoader.parseSprite(spriteData, 0, this);
	    this.requested = false;
	    this.panel.onEvent(0, 0, -5, 0, null);
	    Engine.sceneLoader.activateSprite(this.panel, true);
  }
  
  public final byte checkHit(int pointerId, int pressType, byte flags)
  {
    return 0;
  }
  
  public final int getLength(int fieldId)
  {
    return 0;
  }
  
  /**
   * Runs under the instance lock: while a load is pending it does nothing, with no panel it
   * requests layout 73 (answered through onEvent), and otherwise it puts the existing panel back
   * into the sprite list.
   */
  protected final byte update()
  {
	    synchronized (this)
	    {
	      if (this.requested) {
	        return 0;
	      }
	      if (this.panel == null)
	      {
	        this.requested = true;
	        Engine.requestResource(73, (byte)2, -31, this, (short)0, (byte)1, (byte)3);
	      }
	      else
	      {
	        Engine.sceneLoader.moveSpriteToList(this.panel);
	      }
	      return 0;
	    }
  }
  
  protected final void reset() {}
  
  public final boolean draw(Canvas canvas, Paint paint, int time)
  {
    return false;
  }
  
  public final void release() {}
  
  /**
   * Opens the account settings (the system menu's button 73), as MenuScreen.show() opens that menu.
   */
  public static void show()
  {
    if (instance == null) {
      instance = new AccountScreen();
    }
    instance.update();
  }
}
