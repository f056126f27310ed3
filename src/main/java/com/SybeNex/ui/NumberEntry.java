/*
 * Runs an on-screen numeric keypad that edits the caption of a target element as a decimal string
 * capped at maxValue. update() opens the pad: the first time, it requests resource 43
 * asynchronously and marks itself busy, and onEvent() later builds the scene from the loaded
 * bytes, binds the display, the two labels and the 13 keys by child id, and shows it; later calls
 * reuse or re-show that scene. Key actions arrive through getStatValue(), which edits the display
 * caption and its visible line together, checking each digit against maxValue with isOverLimit().
 * Confirming copies the display back to the target, notifies the listener and closes the scene,
 * while getSlotValue() drops the scene references so the next open loads it again.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class NumberEntry extends Element
  implements BattleCallback
{
  /**
   * True from the moment update() requests the scene resource until onEvent() handles it; while
   * true, update() does nothing and returns 0.
   */
  boolean busy;
  TextField display;
  /**
   * Key sprites for child ids 1 to 13, stored at index id - 1.
   */
  AnimSprite[] keys;
  /**
   * Labels from child ids 15 and 16, given leftText and rightText each time the pad is shown.
   */
  TextBlock leftLabel;
  String leftText;
  BattleCallback listener;
  /**
   * Inclusive upper bound for the entered value; isOverLimit() rejects only results strictly
   * greater than this.
   */
  int maxValue;
  String rightText;
  TextBlock rightLabel;
  /**
   * Keypad scene built in onEvent(); null before the first load and again after getSlotValue(),
   * which sends update() back down the load path.
   */
  Panel scene;
  /**
   * Element whose caption holds the value: read when the pad opens, with null or empty turned into
   * "0", and overwritten with the display caption on confirm.
   */
  Element2 target;
  /**
   * Set by every update() that opens the pad; while set, the next accepted digit replaces the
   * displayed value instead of being appended. Clear, zero on "0" and delete on "0" reset it.
   */
  boolean freshInput;

  /**
   * Only stores the settings; the scene is not loaded until the first update().
   */
  public NumberEntry(Element2 target, String leftText, String rightText, int maxValue, BattleCallback listener)
  {
    this.leftText = leftText;
    this.rightText = rightText;
    this.keys = new AnimSprite[13];
    this.target = target;
    this.listener = listener;
    this.busy = false;
    this.maxValue = maxValue;
    this.freshInput = false;
  }

  @Override
  protected final void onEvent(int id, int arg1, int arg2, int arg3, Object data)
  {
    // Completion of the load started in update(): data is the cache entry holding the raw scene
    // bytes, which is taken out of the loader cache before parsing.
    ObjLoader.cache.remove((CacheEntry)data);
    byte[] bytes = (byte[])((CacheEntry)data).value;
    this.scene = Engine.sceneLoader.parseSprite(bytes, 0, this);
    // busy is cleared only here, so until a load completes update() keeps returning 0.
    this.busy = false;
    this.display = ((TextField)this.scene.findChild(14));
    this.leftLabel = ((TextBlock)this.scene.findChild(15));
    this.rightLabel = ((TextBlock)this.scene.findChild(16));
    // Child ids 1 to 13 are the keys, stored one slot lower so keys[0] holds id 1.
    for (int i = 1; i <= 13; i++)
      this.keys[(i - 1)] = ((AnimSprite)this.scene.findChild(i));
    this.leftLabel.caption = this.leftText;
    this.rightLabel.caption = this.rightText;
    // A null or empty target value is normalised to "0" so the display and the leading-zero checks
    // in getStatValue() start from a digit string.
    if ((this.target.caption == null) || (this.target.caption.length() == 0))
      this.target.caption = "0";
    this.display.valueView.caption = this.target.caption;
    this.scene.layout(0, 0, -5, 0, null);
    this.display.caption = this.target.caption;
    Engine.sceneLoader.show(this.scene, true);
  }

  /**
   * Reports a hit (1) for any point and mode.
   */
  @Override
  public final byte checkHit(int x, int y, byte mode)
  {
    return 1;
  }

  @Override
  public final int getLength(int index)
  {
    return 1;
  }

  @Override
  protected final byte update()
  {
    byte b = 0;
    // Guarded so two calls cannot both see busy as false and start two loads; onEvent() clears
    // busy outside this lock.
    synchronized (this)
    {
      if (!this.busy)
      {
        // Every open, including one that only starts a load, marks the input as fresh so the first
        // digit overwrites the old value.
        this.freshInput = true;
        if (this.scene == null)
        {
          this.busy = true;
          // The result comes back through onEvent(), and busy blocks further opens until then.
          Engine.loadResource(43, (byte)2, 0, this, (short)0, (byte)1, (byte)3);
        }
        else if (this.scene.visible)
        {
          // Already visible: the scene is only passed to moveSpriteToList, with no caption refresh
          // and no re-show.
          Engine.sceneLoader.moveSpriteToList(this.scene);
        }
        else
        {
          // Re-showing a hidden scene: labels, display line, caption and title are set again, and
          // the target caption is read anew so the pad starts from its current value.
          this.leftLabel.lines[0] = this.leftText;
          this.rightLabel.lines[0] = this.rightText;
          if ((this.target.caption == null) || (this.target.caption.length() == 0))
            this.target.caption = "0";
          ((MultiLineText)this.display.valueView).lines[0] = this.target.caption;
          this.display.caption = this.target.caption;
          this.display.setTitle(this.leftText);
          Element2.setActive(this.scene, true);
          Engine.sceneLoader.show(this.scene, true);
        }
        // Returns 1 when the pad was opened, loaded or moved, and 0 when a load is still pending.
        b = 1;
      }
    }
    return b;
  }

  /**
   * Nothing to reset; state is rebuilt on each open.
   */
  @Override
  protected final void reset()
  {
  }

  /**
   * Draws nothing itself and returns false.
   */
  @Override
  public final boolean draw(Canvas canvas, Paint paint, int flags)
  {
    return false;
  }

  @Override
  public final void release()
  {
  }

  // Shows the key as pressed for a moment, then restores it.
  private void pressKey(AnimSprite as)
  {
    // The pressed frame sits 13 animation indices after the normal one; the 100 ms sleep blocks
    // the calling thread, so each animated key press delays its handler by that long plus two
    // refreshes.
    as.animIndex += 13;
    this.scene.refresh();
    Engine.sleep(100);
    as.animIndex = (byte) (as.animIndex - 13);

    this.scene.refresh();
  }

  /**
   * Returns true, after showing an error message near the display, when accepting the digit would
   * push the value above maxValue; the caller then leaves the display unchanged.
   */
  private boolean isOverLimit(int input) {
    try {
      // A fresh input is checked as the digit alone; otherwise the current caption is shifted one
      // decimal place. With maxValue 500: caption "45" plus 6 gives 456, accepted; caption "456"
      // plus 7 gives 4567, rejected; fresh caption "456" plus 7 gives 7, accepted.
      int calcValue = this.freshInput ? input : Integer.parseInt(this.display.caption) * 10 + input;
      if (calcValue > this.maxValue) {
        Engine.cursor.setTextAt("输入无效：超过最大值", this.display.startY, (short)(this.display.startX + this.display.height));
        return true;
      }
      return false;
    } catch (Exception e) {
      Engine.cursor.setTextAt("输入无效：超过最大值", this.display.startY, (short)(this.display.startX + this.display.height));
      return true;
    }
  }

  @Override
  public final int getStatValue(Element2 source, short action)
  {
    int i = 1;
    // Events raised by the scene itself return 0; every other source returns 1, whether its input
    // was accepted, rejected or unknown.
    if (source == this.scene)
      i = 0;
    else
      switch (action)
      {
      default:
        break;
     // Confirm key: the display value becomes the target's caption and the listener gets the same
     // source with action 120; there is no break, so control falls through to the close below.
     case 120:
     {
         pressKey((AnimSprite)source);
         this.target.caption = this.display.caption;
         this.listener.getStatValue(source, (short)120);
      }
      // Close key, also reached from confirm; on its own it closes the scene without writing the
      // value back.
      case 17:
        this.scene.close();
        break;
      // Clear key: resets to "0" and ends the fresh state; the next digit still replaces the "0"
      // through the "0" branch.
      case 13:
       {
         if(freshInput)
             freshInput = false;
         ((MultiLineText)display.valueView).lines[0] = "0";
         display.caption = "0";

         pressKey((AnimSprite)source);
       }
      break;
      // Zero key: ignored, with no press animation, while the display shows "0", so no leading
      // zero is entered, though it still ends the fresh state. Otherwise a fresh input becomes "0"
      // and a non-fresh one gains a trailing 0, e.g. "12" to "120" when maxValue is at least 120.
      case 10:
       {
           if("0".equals(display.caption))  //现有数值是0或者没有输入内容
           {
                if(freshInput)
                    freshInput = false;
                return 1;//不能让0在第一位
           }
           else
           {
               if(isOverLimit(0))
                   return 1;
               if(freshInput)
               {
                   freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "0";
                   display.caption = "0";
               }
              else
              {
                  ((MultiLineText)display.valueView).lines[0] = ((MultiLineText)display.valueView).lines[0] + 0;
                  display.caption = display.caption + 0;
              }
           }
           pressKey((AnimSprite)source);
       }
       break;
      // Delete key: drops the last character, falling back to "0" when one digit is left, e.g. "7"
      // to "0" and "305" to "30". Only the already-"0" case clears freshInput, so after deleting
      // from a freshly opened value the next digit still replaces it.
      case 11://delete
       {
           if("0".equals(display.caption))  //现有数值是0
           {
                if(freshInput)
                    freshInput = false;
                return 1;
           }
           else if(display.caption.length() == 1) {
               ((MultiLineText)display.valueView).lines[0] = "0";
               display.caption = "0";
           }
           else
           {

               display.caption = display.caption.substring(0 , display.caption.length() - 1);
               ((MultiLineText)display.valueView).lines[0] = display.caption;

           }
           pressKey((AnimSprite)source);
       }

       break;
      // Digit keys 1 to 9 share this pattern: on "0" the digit replaces the display; otherwise a
      // fresh input is replaced by the digit and a non-fresh one is extended by it. isOverLimit()
      // runs first in both branches, and a rejected digit returns before anything changes or the
      // key animates.
      case 9:
       {
           if("0".equals(display.caption))  //现有数值是0或者没有输入内容
           {
               // On "0" the check is just the digit whether fresh or not, since 0 × 10 + 9 is 9,
               // so a maxValue below 9 rejects this key outright.
               if(isOverLimit(9))
                   return 1;
               else
               {
                   if(freshInput)
                       freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "9";
                   display.caption = "9";
               }
           }
           else
           {
               if(isOverLimit(9))
                   return 1;
               // Fresh input is replaced rather than extended: opening on "120" and pressing 9
               // gives "9", not "1209".
               if(freshInput)
               {
                   freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "9";
                   display.caption = "9";
               }
              else
              {
                  ((MultiLineText)display.valueView).lines[0] = ((MultiLineText)display.valueView).lines[0] + 9;
                  // Appending the int to the String adds its single decimal digit, e.g. "12"
                  // becomes "129".
                  display.caption = display.caption + 9;
              }
           }
           pressKey((AnimSprite)source);
       }
       break;
      // Same handling as key 9, with digit 8.
      case 8:
       {
           if("0".equals(display.caption))  //现有数值是0或者没有输入内容
           {
               if(isOverLimit(8))
                   return 1;
               else
               {
                   if(freshInput)
                       freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "8";
                   display.caption = "8";
               }
           }
           else
           {
               if(isOverLimit(8))
                   return 1;
               if(freshInput)
               {
                   freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "8";
                   display.caption = "8";
               }
              else
              {
                  ((MultiLineText)display.valueView).lines[0] = ((MultiLineText)display.valueView).lines[0] + 8;
                  display.caption = display.caption + 8;
              }
           }
           pressKey((AnimSprite)source);
       }


       break;
      // Same handling as key 9, with digit 7.
      case 7:
       {
           if("0".equals(display.caption))  //现有数值是0或者没有输入内容
           {
               if(isOverLimit(7))
                   return 1;
               else
               {
                   if(freshInput)
                       freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "7";
                   display.caption = "7";
               }
           }
           else
           {
               if(isOverLimit(7))
                   return 1;
               if(freshInput)
               {
                   freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "7";
                   display.caption = "7";
               }
              else
              {
                  ((MultiLineText)display.valueView).lines[0] = ((MultiLineText)display.valueView).lines[0] + 7;
                  display.caption = display.caption + 7;
              }
           }
           pressKey((AnimSprite)source);
       }
       break;
      // Same handling as key 9, with digit 6.
      case 6:
      {
           if("0".equals(display.caption))  //现有数值是0或者没有输入内容
           {
               if(isOverLimit(6))
                   return 1;
               else
               {
                   if(freshInput)
                       freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "6";
                   display.caption = "6";
               }
           }
           else
           {
               if(isOverLimit(6))
                   return 1;
               if(freshInput)
               {
                   freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "6";
                   display.caption = "6";
               }
              else
              {
                  ((MultiLineText)display.valueView).lines[0] = ((MultiLineText)display.valueView).lines[0] + 6;
                  display.caption = display.caption + 6;
              }
           }
           pressKey((AnimSprite)source);
       }

       break;
      // Same handling as key 9, with digit 5.
      case 5:
       {
           if("0".equals(display.caption))  //现有数值是0或者没有输入内容
           {
               if(isOverLimit(5))
                   return 1;
               else
               {
                   if(freshInput)
                       freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "5";
                   display.caption = "5";
               }
           }
           else
           {
               if(isOverLimit(5))
                   return 1;
               if(freshInput)
               {
                   freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "5";
                   display.caption = "5";
               }
              else
              {
                  ((MultiLineText)display.valueView).lines[0] = ((MultiLineText)display.valueView).lines[0] + 5;
                  display.caption = display.caption + 5;
              }
           }
           pressKey((AnimSprite)source);
       }

       break;
      // Same handling as key 9, with digit 4.
      case 4:
       {
           if("0".equals(display.caption))  //现有数值是0或者没有输入内容
           {
               if(isOverLimit(4))
                   return 1;
               else
               {
                   if(freshInput)
                       freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "4";
                   display.caption = "4";
               }
           }
           else
           {
               if(isOverLimit(4))
                   return 1;
               if(freshInput)
               {
                   freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "4";
                   display.caption = "4";
               }
              else
              {
                  ((MultiLineText)display.valueView).lines[0] = ((MultiLineText)display.valueView).lines[0] + 4;
                  display.caption = display.caption + 4;
              }
           }
           pressKey((AnimSprite)source);
       }

       break;
      // Same handling as key 9, with digit 3.
      case 3:
       {
           if("0".equals(display.caption))  //现有数值是0或者没有输入内容
           {
               if(isOverLimit(3))
                   return 1;
               else
               {
                   if(freshInput)
                       freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "3";
                   display.caption = "3";
               }
           }
           else
           {
               if(isOverLimit(3))
                   return 1;
               if(freshInput)
               {
                   freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "3";
                   display.caption = "3";
               }
              else
              {
                  ((MultiLineText)display.valueView).lines[0] = ((MultiLineText)display.valueView).lines[0] + 3;
                  display.caption = display.caption + 3;
              }
           }
           pressKey((AnimSprite)source);
       }

       break;
      // Same handling as key 9, with digit 2.
      case 2:
       {
           if("0".equals(display.caption))  //现有数值是0或者没有输入内容
           {
               if(isOverLimit(2))
                   return 1;
               else
               {
                   if(freshInput)
                       freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "2";
                   display.caption = "2";
               }
           }
           else
           {
               if(isOverLimit(2))
                   return 1;
               if(freshInput)
               {
                   freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "2";
                   display.caption = "2";
               }
              else
              {
                  ((MultiLineText)display.valueView).lines[0] = ((MultiLineText)display.valueView).lines[0] + 2;
                  display.caption = display.caption + 2;
              }
           }
           pressKey((AnimSprite)source);
       }
       break;
      // Same handling as key 9, with digit 1; with maxValue 0 every digit key, including this one,
      // is rejected.
      case 1:
       {
           if("0".equals(display.caption))  //现有数值是0或者没有输入内容
           {
               if(isOverLimit(1))
                   return 1;
               else
               {
                   if(freshInput)
                       freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "1";
                   display.caption = "1";
               }
           }
           else
           {
               if(isOverLimit(1))
                   return 1;
               if(freshInput)
               {
                   freshInput = false;
                   ((MultiLineText)display.valueView).lines[0] = "1";
                   display.caption = "1";
               }
              else
              {
                  ((MultiLineText)display.valueView).lines[0] = ((MultiLineText)display.valueView).lines[0] + 1;
                  display.caption = display.caption + 1;
              }
           }
           pressKey((AnimSprite)source);
       }

       break;
      }
    return i;
  }

  /**
   * The remaining BattleCallback queries take no part in the keypad and return the constant 1.
   */
  @Override
  public final int getTeamId(Element2 source)
  {
    return 1;
  }

  @Override
  public final int getHitChance(Element2 source, short action)
  {
    return 1;
  }

  @Override
  public final int getDamageRange(Element2 source, short action, int from, int to)
  {
    return 1;
  }

  @Override
  public final int getDefense(Element2 source, short action)
  {
    return 1;
  }

  @Override
  public final int getSpeed(Element2 source, short action)
  {
    return 1;
  }

  /**
   * Drops the scene and its bound widgets, so the next update() finds scene null and loads the
   * resource again; keys keeps the old sprites until onEvent() rebinds them.
   */
  @Override
  public final int getSlotValue(Panel panel, short action)
  {
    this.scene = null;
    this.display = null;
    this.leftLabel = null;
    this.rightLabel = null;
    return 1;
  }

  @Override
  public final int getCritChance(Element2 source, short action)
  {
    return 1;
  }
}
