/*
 * Drives an automatic hunting and guarding loop and the settings panel that configures it. The
 * constructor loads a byte record saved per account, or builds defaults. update asks
 * Engine.submitTask for the panel layout. onEvent then either runs a tick (action -7) or, on the
 * layout reply, sorts the learned skills into lists, builds the panel buttons and copies the
 * settings into them. getStatValue with command 46 reads the buttons back into a new record, saves
 * it, and calls startAutoHunt or stopAutoHunt; startAutoHunt records the home point and schedules
 * this object on ticker1. The settings array is shared by every step: indexes 0 to 26 are fixed
 * fields, and per-skill flags follow from index 27.
 */
package com.SybeNex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class AutoHuntController extends Element implements BattleCallback {
   /**
    * Set to 0 by the constructor and to 1 when getStatValue starts hunting or guarding; it is
    * static, so it is shared by every instance.
    */
   public static byte autoState;
   /**
    * 1 when any of settings[10] to settings[18] is 1, recomputed in getStatValue; sendAutoStatus
    * sends nothing while it is 0.
    */
   byte hasSkillOn;
   /**
    * Index in settings of the first self-buff flag: 27 when there are self buffs, -1 otherwise. It
    * stays 0 until getStatValue runs, and the tick's "> 0" test skips the self-buff loop in both
    * the 0 and -1 cases.
    */
   byte skillFlagsStart;
   /**
    * Index of the first group-buff flag, placed after the self-buff flags; for example, 3 self
    * buffs put it at 27 + 3 = 30. It is -1 when there are no group buffs.
    */
   byte itemFlagsStart;
   /**
    * When true, the next self buff whose repeat is not 2 ignores its recast interval once; it is
    * cleared after that cast.
    */
   boolean pendingAttack;
   /**
    * Tile position captured by startAutoHunt. The tick compares the player's distance from it with
    * the limit chosen by settings[4].
    */
   short homeX;
   short homeY;
   /**
    * Item id tables filled by loadMobTable, one entry per tier of 20 levels. While mobIds is null,
    * checkSecondaryMobs and checkPrimaryMobs do nothing.
    */
   short[] mobIds;
   short[] mobIdsThird;
   short[] mobIdsSecond;
   /**
    * Values read by loadMobTable, multiplied by 15 and compared with player.potions before a
    * request is sent.
    */
   int[] mobLevels;
   int[] mobLevelsThird;
   int[] mobLevelsSecond;
   /**
    * Last cast time per party slot (0 to 4) and per group buff, so each member keeps its own
    * recast interval. Allocated only when groupBuffCount > 0.
    */
   long[][] groupCastTimes;
   /**
    * Non-null while this object is scheduled on ticker1; stopAutoHunt cancels it and sets it back
    * to null.
    */
   Effect tickHandle;
   ListCell[] modeButtons;
   /**
    * Layer passed to findSpriteAt by the ring search at the start of a tick; 0 turns that search
    * off. startAutoHunt resets it to 0.
    */
   short targetState;
   ListCell[] hpRuleButtons;
   ListCell autoPotionButton;
   ListCell guardButton;
   ListCell autoSkillButton;
   ListCell autoPickButton;
   ListCell[] itemButtons;
   ListCell petButton;
   ListCell[] selfBuffButtons;
   ListCell autoMoveButton;
   ListCell huntButton;
   ListCell guardModeButton;
   ListCell[] attackRuleButtons;
   ListCell[] itemGroupButtons;
   ListCell[] rotationButtons;
   ListCell[] skillModeButtons;
   ListCell[] skillRuleButtons;
   TextField[] thresholdFields;
   TextField skillThresholdField;
   /**
    * The parsed settings panel. It is null until the layout arrives and again after getSlotValue
    * clears it; update uses the null case to request the layout.
    */
   Panel sessionHandle;
   GameScene gameCore = Engine.sceneLoader;
   Player player;
   Engine mapManager;
   /**
    * Lets a self buff with repeat 2 skip its recast interval once; cleared after that cast.
    */
   boolean castPending;
   PacketHandler playerStats;
   boolean firstLoad;
   /**
    * True from the submitTask call until the layout reply, so update does not submit the request
    * twice.
    */
   boolean requested;
   /**
    * Shared throttle for checkSecondaryMobs and checkPrimaryMobs: at most one request from either
    * every 20000 ms.
    */
   long lastPickupTime;
   /**
    * The outward search on targetState runs only while this is true; it is cleared once an actor
    * is found.
    */
   boolean hasTarget;
   long lastPickupTimeThird;
   /**
    * Index 0 is the version (18), 1 is hunt on, 2 is guard on, 3 is the attack skill index, 4 is
    * the home-distance mode, 5 to 9 are the potion rules and thresholds, 10 to 18 are toggles, 19
    * to 23 are the pet, rotation and party-skill choices, 24 and 25 are the saved buff counts, 26
    * is auto move, and per-skill flags start at 27.
    */
   byte[] settings;
   /**
    * Skill lists rebuilt from the player's skill slots on each layout load, with their live counts
    * kept in the byte fields below.
    */
   ActorState[] selfBuffs;
   ActorState[] groupBuffs;
   ActorState[] autoSkills;
   ActorState[] attackSkills;
   ActorState[] targetSkills;
   byte selfBuffCount;
   byte groupBuffCount;
   byte autoSkillCount;
   byte attackSkillCount;
   byte targetSkillCount;

   public AutoHuntController() {
      this.player = GameScene.mapRenderer;
      this.mapManager = GameScene.game;
      this.player.autoHunt = this;
      this.castPending = false;
      this.playerStats = this.player.player;
      this.firstLoad = true;
      this.requested = false;
      this.lastPickupTime = 0L;
      this.hasTarget = false;
      this.lastPickupTimeThird = 0L;
      // The record is keyed by the account id plus the suffix "_Guaji"; the next line replaces a
      // missing record, or one of another version, with defaults.
      this.settings = GameConnection.readRecord(this.player.accountId + "_Guaji");
      // Defaults used when no saved settings of version 18 exist.
      if (this.settings == null || this.settings[0] != 18) {
         // 28 bytes covers indexes 0 to 27. With settings[24] and settings[25] at 0, no per-skill
         // flags are read back from index 27.
         this.settings = new byte[28];
         this.settings[0] = 18;
         this.settings[1] = 1;
         this.settings[2] = 1;
         this.settings[3] = 0;
         this.settings[4] = 1;
         this.settings[5] = 1;
         this.settings[6] = 1;
         this.settings[7] = 90;
         this.settings[8] = 1;
         this.settings[9] = 90;

         // This loop sets indexes 10 to 20 to 1, and the next two lines turn 19 and 20 back to 0,
         // so only toggles 10 to 18 start on.
         for(int index = 10; index <= 20; ++index) {
            this.settings[index] = 1;
         }

         this.settings[19] = 0;
         this.settings[20] = 0;
         this.settings[24] = 0;
         this.settings[25] = 0;
         this.settings[21] = 1;
         this.settings[22] = 90;
         this.settings[23] = 0;
         this.settings[27] = 1;
         this.settings[26] = 1;
      }

      // The lists below start empty and are filled when the panel layout arrives. Capacities are
      // 16 self buffs, 16 group buffs, 8 auto skills, 16 attack skills and 2 target skills.
      autoState = 0;
      this.selfBuffs = new ActorState[16];
      this.groupBuffs = new ActorState[16];
      this.autoSkills = new ActorState[8];
      this.attackSkills = new ActorState[16];
      this.targetSkills = new ActorState[2];
      this.selfBuffCount = 0;
      this.groupBuffCount = 0;
      this.autoSkillCount = 0;
      this.attackSkillCount = 0;
      this.targetSkillCount = 0;
   }

   @Override
   public final byte checkHit(int x, int y, byte flag) {
      return 0;
   }

   @Override
   public final int getTeamId(Element2 element) {
      return 0;
   }

   /**
    * Returns 1 and marks the sprite as dragging only for an element of type -102 with a command
    * other than 10; anything else gets 0.
    */
   @Override
   public final int getHitChance(Element2 element, short command) {
      int result = 1;
      if (element.type == -102 && command != 10) {
         ((BitmapSprite) element).dragging = true;
      } else {
         result = 0;
      }
      return result;
   }

   /**
    * Scroll handling for type -102 sprites. When the content is taller than the view, it returns 0
    * without scrolling while scrollPos still has room in delta's direction, and otherwise scrolls
    * the sprite itself by delta and returns 0. When the content fits the view, delta is passed to
    * the parent and 1 is returned.
    */
   @Override
   public final int getDamageRange(Element2 element, short command, int x, int delta) {
      if (element.type != -102 || command == 10)
         return 0;
      BitmapSprite sprite = (BitmapSprite) element;
      if (sprite.contentHeight > sprite.viewHeight) {
         if (delta > 0) {
            if (sprite.scrollPos + sprite.viewHeight < sprite.contentHeight)
               return 0;
         } else if (delta < 0 && sprite.scrollPos > 0)
            return 0;
         ((BitmapSprite) element).scrollBy(delta);
         return 0;
      }
      element.parent.scrollBy(delta);
      return 1;
   }

   @Override
   public final int getSpeed(Element2 element, short command) {
      return 0;
   }

   @Override
   public final int getCritChance(Element2 element, short command) {
      return 0;
   }

   /**
    * For a type -102 sprite with a command other than 10, ends the drag and returns 1; anything
    * else gets 0.
    */
   @Override
   public final int getDefense(Element2 element, short command) {
      if (element.type != -102 || command == 10)
         return 0;
      ((BitmapSprite) element).resetDrag();
      return 1;
   }

   @Override
   public final int getLength(int value) {
      return 0;
   }

   @Override
   protected final byte update() {
      synchronized (this) {
         if (!this.requested) {
            if (this.sessionHandle == null) {
               this.requested = true;
               Engine.submitTask(37, (byte) 2, 0, this, (short) 0, (byte) 1, (byte) 3);
            } else if (this.sessionHandle.visible) {
               this.gameCore.moveSpriteToList(this.sessionHandle);
            }
         }
      }
      return 0;
   }

   @Override
   protected final void reset() {
   }

   @Override
   public final boolean draw(Canvas canvas, Paint paint, int value) {
      return false;
   }

   @Override
   public final void release() {
   }

   /**
    * Builds a 24-byte body: the length 24 as a short at 0, the char 199 at 2, the nine toggles
    * settings[10..18] at bytes 4 to 12, bytes 13 to 15 left zero, and time as a long at bytes 16
    * to 23.
    */
   final void sendAutoStatus(long time) {
      if (this.hasSkillOn == 1) {
         byte[] body = new byte[24];
         GameConnection.writeShort((short) 24, body, 0);
         GameConnection.writeChar((char) 199, body, 2);
         System.arraycopy(this.settings, 10, body, 4, 9);
         GameConnection.writeLong(time, body, 16);
         GameScene.packetSender.sendBytes(body);
      }
   }

   @Override
   protected final void onEvent(int x, int y, int action, int arg, Object data) {
      if (action == -7) {
         // A tick does nothing unless the socket is open and none of dialogState, mode or
         // tradeMode is 1.
         if (GameScene.packetSender.socketOpen && this.player.dialogState != 1 && this.player.mode != 1 && this.player.tradeMode != 1) {
            if (this.targetState != 0 && this.hasTarget) {
               short layer = this.targetState;
               // Rings run from 1 up to radius - 1; for example, searchRadius 20 gives radius 10
               // and rings 1 to 9.
               short radius = (short) (this.mapManager.searchRadius / 2);
               short centerX = this.player.originX;
               short centerY = this.player.originY;
               short mapWidth = this.player.mapWidth;
               short mapHeight = this.player.mapHeight;
               int ring = 1;
               BaseSprite found;

               // Ring search outward from the player for the nearest sprite on the target layer.
               search:
               while (true) {
                  if (ring >= radius) {
                     found = null;
                     break;
                  }
                  // Each ring is the square of tiles at distance ring from the centre; for
                  // example, centre (10,10) and ring 2 give left 8, right 12, top 8 and bottom 12.
                  short left = (short) (centerX - ring);
                  short top = (short) (centerY - ring);
                  short right = (short) (centerX + ring);
                  short bottom = (short) (centerY + ring);
                  int startX;
                  // Columns are clamped to 1 through mapWidth - 1, so column 0 is never scanned.
                  if (left <= 0) {
                     startX = 1;
                  } else {
                     startX = left;
                  }

                  short endX;
                  if (right >= mapWidth - 1) {
                     endX = (short) (mapWidth - 1);
                  } else {
                     endX = right;
                  }

                  // The top edge is scanned only when it lies inside the map (top > 0), and the
                  // bottom edge only when bottom < mapHeight.
                  if (top > 0) {
                     for (int column = startX; column <= endX; ++column) {
                        found = this.mapManager.findSpriteAt(layer, (short) column, top);
                        if (found != null)
                           break search;
                     }
                  }

                  if (bottom < mapHeight) {
                     for (; startX <= endX; ++startX) {
                        found = this.mapManager.findSpriteAt(layer, (short) startX, bottom);
                        if (found != null)
                           break search;
                     }
                  }

                  // The side edges start one row below top and end one row above bottom, because
                  // the corners were already covered by the top and bottom scans; rows are clamped
                  // the same way as columns.
                  int startY = (short) (top + 1);
                  short endY = (short) (bottom - 1);
                  if (startY <= 0) {
                     startY = 1;
                  }

                  if (endY >= mapHeight - 1) {
                     endY = (short) (mapHeight - 1);
                  }

                  if (left > 0) {
                     for (int row = startY; row <= endY; ++row) {
                        found = this.mapManager.findSpriteAt(layer, left, (short) row);
                        if (found != null)
                           break search;
                     }
                  }

                  if (right < mapWidth) {
                     for (; startY <= endY; ++startY) {
                        found = this.mapManager.findSpriteAt(layer, right, (short) startY);
                        if (found != null)
                           break search;
                     }
                  }

                  ++ring;
               }

               // found is null when the loop ended because ring reached radius.
               ActorSprite actor = (ActorSprite) found;
               if (actor != null) {
                  // Within the actor's own widthTiles/heightTiles of focusSprite it is acted on at once:
                  // type 4 sends D6 with position and uid, any other type sends R with the info.
                  // Farther away, focusSprite walks there and interacts.
                  if (Math.abs(this.mapManager.player.originX - actor.originX) <= actor.info.widthTiles && Math.abs(this.mapManager.player.originY - actor.originY) <= actor.info.heightTiles) {
                     if (actor.info.type == 4) {
                        GameScene.packetSender.sendTileAction(actor.originX, actor.originY, actor.uid);
                     } else {
                        GameScene.packetSender.interact(actor.info, actor.info.payload);
                     }
                  } else {
                     this.mapManager.player.walkTo(actor.originX, actor.originY, (byte) 2, null, actor.info);
                  }
                  // Cleared even when the actor was only walked toward, so the search does not
                  // repeat until hasTarget is set again.
                  this.hasTarget = false;
               }
            }

            // Target selection runs only in hunt mode, and only when no pending target is queued
            // (-1).
            if (this.player.huntMode == 1 && this.player.pendingTarget == -1) {
               // A living current target (mode other than 1) on layer 1 is kept; the player walks
               // to it in mode 6 only when an attack skill is set.
               if (this.player.targetSprite != null && this.player.targetSprite.mode != 1 && this.player.targetSprite.layerIndex == 1) {
                  BaseSprite target = this.player.targetSprite;
                  if (this.player.currentSkill != null)
                     this.player.walkTo(target.originX, target.originY, (byte) 6, target, null);
               } else {
                  BaseSprite target;
                  pick: {
                     // A clicked target takes priority unless movement is locked.
                     if (this.player.clickTarget != null && this.player.moveLocked != 1) {
                        target = this.player.clickTarget;
                     } else {
                        // range stays 0 when settings[4] is outside 0 to 3, so the ring loop is
                        // skipped and the player walks home.
                        short range = 0;
                        walkHome: {
                           // Outside the allowed distance from home the player walks back instead of searching.
                           switch(this.settings[4]) {
                              case 0:
                                 // Modes 0, 1, 2 and 3 allow 5, 15, 25 and 2 tiles from home, and
                                 // the search range adds the skill's easing; for example, mode 1
                                 // with easing 3 gives range 18 and rings 1 to 17.
                                 if (Math.abs(this.player.originX - this.homeX) <= 5 && Math.abs(this.player.originY - this.homeY) <= 5) {
                                    range = (short) (this.player.currentSkill.easing + 5);
                                    break;
                                 }
                                 this.player.walkTo(this.homeX, this.homeY, (byte) 0, null, null);
                                 break walkHome;
                              case 1:
                                 if (Math.abs(this.player.originX - this.homeX) <= 15 && Math.abs(this.player.originY - this.homeY) <= 15) {
                                    range = (short) (this.player.currentSkill.easing + 15);
                                    break;
                                 }
                                 this.player.walkTo(this.homeX, this.homeY, (byte) 0, null, null);
                                 break walkHome;
                              case 2:
                                 if (Math.abs(this.player.originX - this.homeX) <= 25 && Math.abs(this.player.originY - this.homeY) <= 25) {
                                    range = (short) (this.player.currentSkill.easing + 25);
                                    break;
                                 }
                                 this.player.walkTo(this.homeX, this.homeY, (byte) 0, null, null);
                                 break walkHome;
                              case 3:
                                 if (Math.abs(this.player.originX - this.homeX) <= 2 && Math.abs(this.player.originY - this.homeY) <= 2) {
                                    range = (short) (this.player.currentSkill.easing + 2);
                                    break;
                                 }
                                 this.player.walkTo(this.homeX, this.homeY, (byte) 0, null, null);
                                 break walkHome;
                              default:
                                 break;
                           }

                           short centerX = this.player.originX;
                           short centerY = this.player.originY;
                           short mapWidth = this.player.mapWidth;
                           short mapHeight = this.player.mapHeight;

                           // Same ring scan as above, but on layer 1; sprites with mode 1 are
                           // skipped, and the first match leaves the pick block with target set.
                           for (int ring = 1; ring < range; ++ring) {
                              short left = (short) (centerX - ring);
                              short top = (short) (centerY - ring);
                              short right = (short) (centerX + ring);
                              short bottom = (short) (centerY + ring);
                              int startX;
                              if (left <= 0) {
                                 startX = 1;
                              } else {
                                 startX = left;
                              }

                              short endX;
                              if (right >= mapWidth - 1) {
                                 endX = (short) (mapWidth - 1);
                              } else {
                                 endX = right;
                              }

                              if (top > 0) {
                                 for (int column = startX; column <= endX; ++column) {
                                    target = this.mapManager.findSpriteAt((short) 1, (short) column, top);
                                    if (target != null && target.mode != 1)
                                       break pick;
                                 }
                              }

                              if (bottom < mapHeight) {
                                 for (; startX <= endX; ++startX) {
                                    target = this.mapManager.findSpriteAt((short) 1, (short) startX, bottom);
                                    if (target != null && target.mode != 1)
                                       break pick;
                                 }
                              }

                              int startY = (short) (top + 1);
                              short endY = (short) (bottom - 1);
                              if (startY <= 0) {
                                 startY = 1;
                              }

                              if (endY >= mapHeight - 1) {
                                 endY = (short) (mapHeight - 1);
                              }

                              if (left > 0) {
                                 for (int row = startY; row <= endY; ++row) {
                                    target = this.mapManager.findSpriteAt((short) 1, left, (short) row);
                                    if (target != null && target.mode != 1)
                                       break pick;
                                 }
                              }

                              if (right < mapWidth) {
                                 for (; startY <= endY; ++startY) {
                                    target = this.mapManager.findSpriteAt((short) 1, right, (short) startY);
                                    if (target != null && target.mode != 1)
                                       break pick;
                                 }
                              }
                           }

                           // Nothing was found within range, so the player heads home unless
                           // already standing on the home tile.
                           if (this.player.originX != this.homeX || this.player.originY != this.homeY)
                              this.player.walkTo(this.homeX, this.homeY, (byte) 0, null, null);
                        }

                        // Reached after walking home, either because the player was too far away
                        // or because the search found nothing.
                        target = null;
                     }
                  }

                  if (target != null) {
                     // getMaxWidth is the interact handler; 0 means refused (own pet or summon).
                     if (((Anchor) target).getMaxWidth() == 0)
                        this.player.cancelTarget();
                     else if (this.player.currentSkill != null)
                        this.player.walkTo(target.originX, target.originY, (byte) 6, target, null);
                     // Set for any found target, including one that was refused and cancelled.
                     this.player.pathReady = true;
                  } else {
                     this.player.cancelTarget();
                  }
               }
            }

            // Potion and skill handling runs while either hunting or guarding is on.
            if (this.settings[2] == 1 || this.settings[1] == 1) {
               // settings[6] picks the threshold: 0, 1 and 2 mean 20, 50 and 80 percent, and 3
               // means settings[7]. Integer division is used; for example, posX 30 and posY 200
               // give 15, which is below 20, so checkSecondaryMobs runs. The pet check uses the
               // same threshold and calls checkPrimaryMobs.
               switch(this.settings[6]) {
                  case 0:
                     if (this.playerStats.posX * 100 / this.playerStats.posY < 20)
                        this.checkSecondaryMobs();
                     if (this.player.pet != null && this.player.pet.hpCur * 100 / this.player.pet.hpMax < 20)
                        this.checkPrimaryMobs();
                     break;
                  case 1:
                     if (this.playerStats.posX * 100 / this.playerStats.posY < 50)
                        this.checkSecondaryMobs();
                     if (this.player.pet != null && this.player.pet.hpCur * 100 / this.player.pet.hpMax < 50)
                        this.checkPrimaryMobs();
                     break;
                  case 2:
                     if (this.playerStats.posX * 100 / this.playerStats.posY < 80)
                        this.checkSecondaryMobs();
                     if (this.player.pet != null && this.player.pet.hpCur * 100 / this.player.pet.hpMax < 80)
                        this.checkPrimaryMobs();
                     break;
                  case 3:
                     if (this.playerStats.posX * 100 / this.playerStats.posY < this.settings[7])
                        this.checkSecondaryMobs();
                     if (this.player.pet != null && this.player.pet.hpCur * 100 / this.player.pet.hpMax < this.settings[7])
                        this.checkPrimaryMobs();
                     break;
                  default:
                     break;
               }

               // Same rule for posW against posZ, with settings[8] choosing the threshold and
               // settings[9] the custom value; it calls checkThirdMobs.
               switch(this.settings[8]) {
                  case 0:
                     if (this.playerStats.posW * 100 / this.playerStats.posZ < 20)
                        this.checkThirdMobs();
                     break;
                  case 1:
                     if (this.playerStats.posW * 100 / this.playerStats.posZ < 50)
                        this.checkThirdMobs();
                     break;
                  case 2:
                     if (this.playerStats.posW * 100 / this.playerStats.posZ < 80)
                        this.checkThirdMobs();
                     break;
                  case 3:
                     if (this.playerStats.posW * 100 / this.playerStats.posZ < this.settings[9])
                        this.checkThirdMobs();
                     break;
                  default:
                     break;
               }

               // Pet item, rotation skill and buffs are handled only when combatState is 0.
               if (this.player.combatState == 0) {
                  if (this.settings[19] > 0 && this.player.pet == null) {
                     Item item = this.playerStats.findItemById((short) 323);
                     if (item != null) {
                        long now = System.currentTimeMillis();
                        // Item 323 is used only when its own cooldown has passed, more than 181000
                        // ms have passed since lastUseTimes[lastUseIndex], and potions is at least
                        // unitLevel * 30; for example, unitLevel 5 needs 150.
                        if (now - Player.lastUse[item.columns] > item.value && now - this.player.lastUseTimes[this.player.lastUseIndex] > 181000L && this.player.potions >= this.player.unitLevel * 30)
                           this.player.useItem(item);
                     }
                  }

                  // settings[20] = n selects autoSkills[n - 1]; 0 means none, matching
                  // rotationButtons[0]. It runs only with no guard target and menuState 0.
                  if (this.settings[20] > 0 && this.player.guardTarget == null && this.player.menuState == 0) {
                     long now = System.currentTimeMillis();
                     ActorState skill = this.autoSkills[this.settings[20] - 1];
                     // A skill is castable once value (its cooldown) has passed since its lastUse and its
                     // startY does not exceed stats.posW. The buff loops below apply the same
                     // test.
                     if (now - Player.lastUse[skill.columns] >= skill.value && skill.startY <= this.player.player.posW)
                        this.player.useSkill(skill);
                  }

                  // Skipped while skillFlagsStart is 0 (panel not yet saved) or -1 (no self
                  // buffs).
                  if (this.skillFlagsStart > 0) {
                     byte flagsStart = this.skillFlagsStart;
                     long now = System.currentTimeMillis();

                     for(int index = 0; index < this.selfBuffCount; ++index) {
                        long elapsed = now - Player.lastUse[this.selfBuffs[index].columns];
                        // The per-buff flag sits at settings[skillFlagsStart + index]. value (the cooldown)
                        // gates every cast. timeMs is the recast interval, which castPending
                        // (repeat 2) or pendingAttack (other buffs) bypasses once; the flag is
                        // cleared after the cast.
                        if (this.settings[flagsStart + index] == 1 && elapsed >= this.selfBuffs[index].value) {
                           if (this.selfBuffs[index].repeat == 2) {
                              // Buffs with repeat 2 also need a unit in the summon frame, panels[1].
                              if (this.player.panels[1] != null && this.player.panels[1].currentEvent != null && (this.castPending || elapsed >= this.selfBuffs[index].timeMs) && this.selfBuffs[index].startY <= this.player.player.posW) {
                                 this.player.useSkillOn(this.selfBuffs[index], (BaseSprite) null);
                                 this.castPending = false;
                              }
                           } else if ((this.pendingAttack || elapsed >= this.selfBuffs[index].timeMs) && this.selfBuffs[index].startY <= this.player.player.posW) {
                              this.player.useSkillOn(this.selfBuffs[index], (BaseSprite) null);
                              this.pendingAttack = false;
                           }
                        }
                     }
                  }

                  // settings[23] = n selects targetSkills[n - 1]; 0 means none.
                  if (this.targetSkillCount > 0 && this.settings[23] > 0) {
                     long now = System.currentTimeMillis();
                     ActorState skill = this.targetSkills[this.settings[23] - 1];
                     if (now - Player.lastUse[skill.columns] >= skill.value && skill.startY <= this.player.player.posW) {
                        StatusRecord[] members = this.playerStats.panels;

                        // Only the first five panels are scanned. Empty slots (value 0) and
                        // members with top <= 0 are skipped.
                        for(int index = 0; index < 5; ++index) {
                           if (members[index].value != 0 && members[index].top > 0) {
                              // settings[21] picks the member threshold: 0, 1 and 2 mean 20, 50
                              // and 80 percent of top over left, and 3 means settings[22].
                              switch(this.settings[21]) {
                                 case 0:
                                    if (members[index].top * 100 / members[index].left < 20) {
                                       // In autoMode 1, only the member whose value equals teamId
                                       // is cast on.
                                       if (this.player.autoMode != 1 || members[index].value == this.player.teamId)
                                          this.player.useSkillOn(skill, members[index]);
                                       // Setting index to 100 ends the scan at the first member
                                       // below the threshold, whether or not the cast happened, so
                                       // a tick makes at most one such cast.
                                       index = 100;
                                    }
                                    break;
                                 case 1:
                                    if (members[index].top * 100 / members[index].left < 50) {
                                       if (this.player.autoMode != 1 || members[index].value == this.player.teamId)
                                          this.player.useSkillOn(skill, members[index]);
                                       index = 100;
                                    }
                                    break;
                                 case 2:
                                    if (members[index].top * 100 / members[index].left < 80) {
                                       if (this.player.autoMode != 1 || members[index].value == this.player.teamId)
                                          this.player.useSkillOn(skill, members[index]);
                                       index = 100;
                                    }
                                    break;
                                 case 3:
                                    if (members[index].top * 100 / members[index].left < this.settings[22]) {
                                       if (this.player.autoMode != 1 || members[index].value == this.player.teamId)
                                          this.player.useSkillOn(skill, members[index]);
                                       index = 100;
                                    }
                                    break;
                                 default:
                                    break;
                              }
                           }
                        }
                     }
                  }

                  // For each group buff, the first member that passes every test is handled, and
                  // then the loop moves on to the next buff.
                  if (this.itemFlagsStart > 0) {
                     byte flagsStart = this.itemFlagsStart;
                     StatusRecord[] members = this.playerStats.panels;
                     long now = System.currentTimeMillis();

                     for(int buff = 0; buff < this.groupBuffCount; ++buff) {
                        int member = 0;

                        while(member < 5) {
                           // A member is skipped when the slot is empty or its top is not above 0,
                           // the buff's flag is off, the buff's cooldown or this member's recast
                           // interval has not passed, or startY exceeds posW.
                           if (members[member].value == 0 || members[member].top <= 0 || this.settings[flagsStart + buff] != 1 || now - Player.lastUse[this.groupBuffs[buff].columns] < this.groupBuffs[buff].value || now - this.groupCastTimes[member][buff] < this.groupBuffs[buff].timeMs || this.groupBuffs[buff].startY > this.player.player.posW) {
                              ++member;
                              continue;
                           }

                           if (this.player.autoMode != 1 || members[member].value == this.player.teamId) {
                              this.player.useSkillOn(this.groupBuffs[buff], members[member]);
                              // Stored per member, so other members' intervals are unaffected.
                              this.groupCastTimes[member][buff] = now;
                           }

                           // Pauses 200 via Engine.sleep before the next buff, even when autoMode
                           // blocked the cast.
                           Engine.sleep(200);
                           break;
                        }
                     }
                  }
               }
            }
         }
      } else if (this.player.skillSlots[0] != null) {
         // Layout reply: data is a CacheEntry whose value holds the panel layout bytes, parsed
         // with this object as the panel's callback.
         byte[] layout = (byte[]) ((CacheEntry) data).value;
         this.sessionHandle = Engine.sceneLoader.parseSprite(layout, 0, (BattleCallback) this);
         // Counts are reset because the lists are rebuilt from scratch on each load.
         this.requested = false;
         this.selfBuffCount = 0;
         this.groupBuffCount = 0;
         this.autoSkillCount = 0;
         this.attackSkillCount = 0;
         this.targetSkillCount = 0;
         // The panel tag holds byte pairs (flags, state) that mark which priority-2 skills are
         // target skills.
         byte[] targetIds = (byte[]) this.sessionHandle.tag;
         ActorState[] states = GameScene.mapRenderer.skillSlots;

         // Sort the learned skills into the lists shown on the settings panel.
         for(int index = 0; index < states.length; ++index) {
            if (states[index] != null) {
               // Priority 1 goes to self buffs, 2 to target or group skills, and 3 to the
               // rotation; any other priority becomes an attack skill when delay is 0.
               switch(states[index].priority) {
                  case 1:
                     this.selfBuffs[this.selfBuffCount++] = states[index];
                     break;
                  case 2: {
                     boolean isTargetSkill = false;

                     for(int pos = 0; pos < targetIds.length; pos += 2) {
                        if (states[index].flags == targetIds[pos] && states[index].state == targetIds[pos + 1]) {
                           this.targetSkills[this.targetSkillCount++] = states[index];
                           isTargetSkill = true;
                           break;
                        }
                     }

                     if (!isTargetSkill)
                        this.groupBuffs[this.groupBuffCount++] = states[index];
                     break;
                  }
                  case 3:
                     this.autoSkills[this.autoSkillCount++] = states[index];
                     break;
                  default:
                     if (states[index].delay == 0)
                        this.attackSkills[this.attackSkillCount++] = states[index];
                     break;
               }
            }
         }

         // Clamps the saved attack index to the current list; for example, 3 skills and a saved 5
         // give 2, and no skills give 0.
         if (this.settings[3] >= this.attackSkillCount)
            this.settings[3] = (byte) Math.max(0, this.attackSkillCount - 1);
         if (this.groupBuffCount > 0) {
            this.groupCastTimes = new long[5][];

            for(int index = 0; index < 5; ++index) {
               this.groupCastTimes[index] = new long[this.groupBuffCount];
            }
         }

         // Child 10 is the scrolling root, and its sections have ids 30 to 35.
         ScrollContainer root = (ScrollContainer) this.sessionHandle.findChild(10);
         this.modeButtons = new ListCell[4];
         ScrollContainer section = (ScrollContainer) root.findItemById(30);

         // Items 1 to 4 map to modeButtons 0 to 3, the values of settings[4].
         for(int index = 1; index < 5; ++index) {
            this.modeButtons[index - 1] = (ListCell) section.findItemById(index);
         }

         section = (ScrollContainer) root.findItemById(29);
         this.huntButton = (ListCell) section.findItemById(1);
         this.guardModeButton = (ListCell) section.findItemById(2);
         // The first attack button comes from the layout (item 3); the rest are created here with
         // ids index + 3 and skill names as captions.
         this.attackRuleButtons = new ListCell[this.attackSkillCount];
         if (this.attackSkillCount > 0) {
            this.attackRuleButtons[0] = (ListCell) section.findItemById(3);
            // The column width is the measured label width plus the drag bitmap's width.
            int labelWidth = (int) Engine.textPaint.measureText("\u666e\u901a\u653b\u51fb\u6280\u80fd") + GameScene.dragBitmap.getWidth();
            this.attackRuleButtons[0].caption = this.attackSkills[0].name;

            for(int index = 1; index < this.attackSkillCount; ++index) {
               // Even indexes start a new row at baseX with offset 10; odd indexes sit to the
               // right, at baseX + 10 + labelWidth.
               if (index % 2 == 0) {
                  this.attackRuleButtons[index] = new ListCell(this, null, (short) 16, (short) 0, (short) 0, (byte) 3, false, (byte) 0, this.attackRuleButtons[0].baseX, 10, labelWidth, 0, (short) (index + 3), 8388610, this.attackSkills[index].name, section, null, (byte) 0, new byte[0], null);
                  section.addItem(this.attackRuleButtons[index]);
               } else {
                  this.attackRuleButtons[index] = new ListCell(this, null, (short) 8, (short) 0, (short) 0, (byte) 3, false, (byte) 0, this.attackRuleButtons[0].baseX + 10 + labelWidth, 0, labelWidth, 0, (short) (index + 3), 8388610, this.attackSkills[index].name, section, null, (byte) 0, new byte[0], null);
                  section.addItem(this.attackRuleButtons[index]);
               }

               this.attackRuleButtons[index].group = 1;
            }
         }

         section = (ScrollContainer) root.findItemById(31);
         // Items 1 to 4 are choices for settings[6], items 5 to 8 are choices for settings[8], and
         // text fields 9 and 10 hold settings[7] and settings[9].
         this.hpRuleButtons = new ListCell[8];
         this.thresholdFields = new TextField[2];
         this.autoPotionButton = (ListCell) section.findItemById(11);
         this.thresholdFields[0] = (TextField) section.findItemById(9);
         this.thresholdFields[1] = (TextField) section.findItemById(10);

         for(int index = 1; index < 9; ++index) {
            this.hpRuleButtons[index - 1] = (ListCell) section.findItemById(index);
         }

         section = (ScrollContainer) root.findItemById(32);
         this.guardButton = (ListCell) section.findItemById(1);
         this.autoSkillButton = (ListCell) section.findItemById(2);
         this.autoPickButton = (ListCell) section.findItemById(3);
         // Items 4 to 9 map to the toggles settings[13] to settings[18].
         this.itemButtons = new ListCell[6];

         for(int index = 4; index < 10; ++index) {
            this.itemButtons[index - 4] = (ListCell) section.findItemById(index);
         }

         section = (ScrollContainer) root.findItemById(33);
         // Buttons with ids index + 3 alternate between a new row (even) and the right-hand column
         // (odd).
         if (this.selfBuffCount > 0) {
            this.selfBuffButtons = new ListCell[this.selfBuffCount];

            for(int index = 0; index < this.selfBuffCount; ++index) {
               if (index % 2 == 0) {
                  this.selfBuffButtons[index] = new ListCell(this, null, (short) 16, (short) 0, (short) 0, (byte) 3, false, (byte) 0, 0, 10, 0, 0, (short) (index + 3), 2, this.selfBuffs[index].name, section, null, (byte) 0, new byte[0], null);
                  section.addItem(this.selfBuffButtons[index]);
               } else {
                  this.selfBuffButtons[index] = new ListCell(this, null, (short) 10, (short) 0, (short) 0, (byte) 3, false, (byte) 0, 10, 0, 0, 0, (short) (index + 3), 2, this.selfBuffs[index].name, section, null, (byte) 0, new byte[0], null);
                  section.addItem(this.selfBuffButtons[index]);
               }
            }
         } else {
            // Unlink the empty section from the list.
            section.next.prev = section.prev;
            section.prev.next = section.next;
         }

         section = (ScrollContainer) root.findItemById(34);
         this.skillThresholdField = null;
         // Section 34 is kept only if there are target or group skills. skillRuleButtons[0] (item
         // 6) is the "none" choice for settings[23] = 0, and the buttons after it name
         // targetSkills[index - 1] with ids index + 6.
         if (this.targetSkillCount > 0 || this.groupBuffCount > 0) {
            this.skillThresholdField = (TextField) section.findItemById(5);
            this.skillModeButtons = new ListCell[4];

            for(int index = 1; index < 5; ++index) {
               this.skillModeButtons[index - 1] = (ListCell) section.findItemById(index);
            }

            this.skillRuleButtons = new ListCell[this.targetSkillCount + 1];
            this.skillRuleButtons[0] = (ListCell) section.findItemById(6);

            for(int index = 1; index < this.skillRuleButtons.length; ++index) {
               if (index % 2 == 0) {
                  this.skillRuleButtons[index] = new ListCell(this, null, (short) 16, (short) 0, (short) 0, (byte) 3, false, (byte) 2, 0, 10, 0, 0, (short) (index + 6), 8388610, this.targetSkills[index - 1].name, section, null, (byte) 0, new byte[0], null);
                  section.addItem(this.skillRuleButtons[index]);
               } else {
                  this.skillRuleButtons[index] = new ListCell(this, null, (short) 10, (short) 0, (short) 0, (byte) 3, false, (byte) 2, 10, 0, 0, 0, (short) (index + 6), 8388610, this.targetSkills[index - 1].name, section, null, (byte) 0, new byte[0], null);
                  section.addItem(this.skillRuleButtons[index]);
               }
            }

            this.itemGroupButtons = new ListCell[this.groupBuffCount];

            for(int index = 0; index < this.groupBuffCount; ++index) {
               if (index % 2 == 0) {
                  this.itemGroupButtons[index] = new ListCell(this, null, (short) 16, (short) 0, (short) 0, (byte) 3, false, (byte) 0, 0, 10, 0, 0, (short) (index + 3), 2, this.groupBuffs[index].name, section, null, (byte) 0, new byte[0], null);
                  section.addItem(this.itemGroupButtons[index]);
               } else {
                  this.itemGroupButtons[index] = new ListCell(this, null, (short) 10, (short) 0, (short) 0, (byte) 3, false, (byte) 0, 10, 0, 0, 0, (short) (index + 3), 2, this.groupBuffs[index].name, section, null, (byte) 0, new byte[0], null);
                  section.addItem(this.itemGroupButtons[index]);
               }
            }
         } else {
            // Unlinks the unused section, as is done for section 33.
            section.next.prev = section.prev;
            section.prev.next = section.next;
         }

         section = (ScrollContainer) root.findItemById(35);
         this.petButton = (ListCell) section.findItemById(1);
         this.autoMoveButton = (ListCell) section.findItemById(2);
         // From here on autoSkillCount counts rotation buttons, which is one more than the
         // autoSkills entries because rotationButtons[0] (item 3) means "none"; it is reset to 0
         // on the next load.
         ++this.autoSkillCount;
         this.rotationButtons = new ListCell[this.autoSkillCount];
         this.rotationButtons[0] = (ListCell) section.findItemById(3);

         for(int index = 1; index < this.autoSkillCount; ++index) {
            if (index % 2 == 0) {
               this.rotationButtons[index] = new ListCell(this, null, (short) 16, (short) 0, (short) 0, (byte) 3, false, (byte) 0, 0, 10, 0, 0, (short) (index + 4), 8388610, this.autoSkills[index - 1].name, section, null, (byte) 0, new byte[0], null);
               section.addItem(this.rotationButtons[index]);
            } else {
               this.rotationButtons[index] = new ListCell(this, null, (short) 10, (short) 0, (short) 0, (byte) 3, false, (byte) 0, 10, 0, 0, 0, (short) (index + 4), 8388610, this.autoSkills[index - 1].name, section, null, (byte) 0, new byte[0], null);
               section.addItem(this.rotationButtons[index]);
            }

            this.rotationButtons[index].showIcon = true;
            this.rotationButtons[index].group = 1;
         }

         this.modeButtons[0].flipped = false;
         this.modeButtons[1].flipped = false;
         this.modeButtons[2].flipped = false;
         this.huntButton.flipped = this.settings[1] == 1;
         this.guardModeButton.flipped = this.settings[2] == 1;

         for(int index = 0; index < this.attackSkillCount; ++index) {
            this.attackRuleButtons[index].flipped = false;
         }

         // Marks only the saved choice; the other attack buttons were cleared just above.
         if (this.attackSkillCount > 0) this.attackRuleButtons[this.settings[3]].flipped = true;
         this.modeButtons[this.settings[4]].flipped = true;

         for(int index = 0; index < 8; ++index) {
            this.hpRuleButtons[index].flipped = false;
         }

         this.autoPotionButton.flipped = this.settings[5] == 1;
         // settings[6] selects buttons 0 to 3, and settings[8] + 4 selects buttons 4 to 7.
         this.hpRuleButtons[this.settings[6]].flipped = true;
         this.thresholdFields[0].setValue(String.valueOf(this.settings[7]), false);
         this.hpRuleButtons[this.settings[8] + 4].flipped = true;
         this.thresholdFields[1].setValue(String.valueOf(this.settings[9]), false);
         this.guardButton.flipped = this.settings[10] == 1;
         this.autoSkillButton.flipped = this.settings[11] == 1;
         this.autoPickButton.flipped = this.settings[12] == 1;

         for(int index = 0; index < 6; ++index) {
            this.itemButtons[index].flipped = this.settings[index + 13] == 1;
         }

         this.petButton.flipped = this.settings[19] == 1;
         this.autoMoveButton.flipped = this.settings[26] == 1;

         for(int index = 0; index < this.autoSkillCount; ++index) {
            if (this.settings[20] == index)
               this.rotationButtons[index].flipped = true;
            else
               this.rotationButtons[index].flipped = false;
         }

         if (this.skillThresholdField != null) {
            this.skillThresholdField.setValue(String.valueOf(this.settings[22]), false);

            for(int index = 0; index < 4; ++index) {
               if (this.settings[21] == index)
                  this.skillModeButtons[index].flipped = true;
               else
                  this.skillModeButtons[index].flipped = false;
            }

            for(int index = 0; index < this.targetSkillCount + 1; ++index) {
               if (this.settings[23] == index)
                  this.skillRuleButtons[index].flipped = true;
               else
                  this.skillRuleButtons[index].flipped = false;
            }
         }

         // Saved per-skill flags no longer match the learned skills: clear them.
         int selfFlagCount = this.settings[24];
         // settings[24] is the self-buff count saved with the flags. If it differs from the
         // current count, every byte from 27 onward is zeroed, the record is saved, and no flags
         // are read back.
         if (selfFlagCount > 0 && selfFlagCount != this.selfBuffCount) {
            selfFlagCount = 27;
            for(; selfFlagCount < this.settings.length; ++selfFlagCount) {
               this.settings[selfFlagCount] = 0;
            }

            GameConnection.writeRecord(this.player.accountId + "_Guaji", this.settings);
            selfFlagCount = 0;
         }

         // Flags are laid out self buffs first and then group buffs; for example, 2 self and 3
         // group buffs use bytes 27 and 28 and then 29 to 31, in a record of 28 + 5 = 33 bytes.
         int offset = 27;

         for(int index = 0; index < selfFlagCount; ++index) {
            this.selfBuffButtons[index].flipped = this.settings[offset++] == 1;
         }

         byte groupFlagCount = this.settings[25];
         // A group-count mismatch zeroes only the bytes after the self-buff flags.
         if (groupFlagCount > 0 && groupFlagCount != this.groupBuffCount && groupFlagCount > 0) {
            for(int index = offset; index < this.settings.length; ++index) {
               this.settings[index] = 0;
            }

            GameConnection.writeRecord(this.player.accountId + "_Guaji", this.settings);
            groupFlagCount = 0;
         }

         for(int index = 0; index < groupFlagCount; ++index) {
            this.itemGroupButtons[index].flipped = this.settings[offset++] == 1;
         }

         this.sessionHandle.onEvent(0, 0, -5, 0, null);
         // The first load shows the panel. Later loads force hunt and guard on and apply them
         // through command 46, which saves the record and starts the loop.
         if (this.firstLoad) {
            this.gameCore.activateSprite(this.sessionHandle, true);
            this.firstLoad = false;
         } else {
            this.settings[1] = 1;
            this.settings[2] = 1;
            this.getStatValue((Element2) null, (short) 46);
         }
      } else {
         this.player.player.sendChatMessage("\u60a8\u5c1a\u672a\u5b66\u4e60\u6280\u80fd", 0);
         this.requested = false;
      }

   }

   @Override
   public final int getStatValue(Element2 element, short command) {
      if (command == 46) {
         // Collect the panel state into a new settings record and save it.
         byte[] data = new byte[this.selfBuffCount + 28 + this.groupBuffCount];
         data[0] = 18;
         data[1] = (byte) (this.huntButton.flipped ? 1 : 0);
         data[2] = (byte) (this.guardModeButton.flipped ? 1 : 0);

         // Each radio group stores the index of its first selected button; a group with none
         // selected leaves 0.
         for(int index = 0; index < this.attackRuleButtons.length; ++index) {
            if (this.attackRuleButtons[index].flipped) {
               data[3] = (byte) index;
               break;
            }
         }

         for(int index = 0; index < this.modeButtons.length; ++index) {
            if (this.modeButtons[index].flipped) {
               data[4] = (byte) index;
               break;
            }
         }

         data[5] = (byte) (this.autoPotionButton.flipped ? 1 : 0);

         // The threshold is read only when a choice in 0 to 3 is selected. Byte.parseByte rejects
         // text outside -128 to 127, so "150" falls back to 90.
         for(int index = 0; index < 4; ++index) {
            if (this.hpRuleButtons[index].flipped) {
               data[6] = (byte) index;

               try {
                  data[7] = Byte.parseByte(this.thresholdFields[0].caption);
               } catch (Exception e) {
                  data[7] = 90;
               }
               break;
            }
         }

         for(int index = 4; index < 8; ++index) {
            if (this.hpRuleButtons[index].flipped) {
               data[8] = (byte) (index - 4);

               try {
                  data[9] = Byte.parseByte(this.thresholdFields[1].caption);
               } catch (Exception e) {
                  data[9] = 90;
               }
               break;
            }
         }

         data[10] = (byte) (this.guardButton.flipped ? 1 : 0);
         data[11] = (byte) (this.autoSkillButton.flipped ? 1 : 0);
         data[12] = (byte) (this.autoPickButton.flipped ? 1 : 0);

         for(int index = 0; index < 6; ++index) {
            data[index + 13] = (byte) (this.itemButtons[index].flipped ? 1 : 0);
         }

         data[19] = (byte) (this.player.pet != null && this.petButton.flipped ? 1 : 0);
         data[26] = (byte) (this.autoMoveButton.flipped ? 1 : 0);
         data[20] = 0;

         for(int index = 0; index < this.autoSkillCount; ++index) {
            if (this.rotationButtons[index].flipped) {
               data[20] = (byte) index;
               break;
            }
         }

         data[19] = (byte) (this.petButton.flipped ? 1 : 0);
         // Without section 34, data[21] to data[23] stay 0, which turns the party-skill rules off.
         if (this.skillThresholdField != null) {
            this.settings[5] = (byte) (this.autoPotionButton.flipped ? 1 : 0);

            for(int index = 0; index < 4; ++index) {
               if (this.skillModeButtons[index].flipped) {
                  data[21] = (byte) index;

                  try {
                     data[22] = Byte.parseByte(this.skillThresholdField.caption);
                  } catch (Exception e) {
                     data[22] = 90;
                  }
                  break;
               }
            }

            for(int index = 0; index < this.targetSkillCount + 1; ++index) {
               if (this.skillRuleButtons[index].flipped) {
                  data[23] = (byte) index;
                  break;
               }
            }
         }

         // Saving the counts lets the next layout load detect that the learned skills have
         // changed.
         data[24] = this.selfBuffCount;
         // -1 marks an empty list; the tick's "> 0" tests then skip that loop.
         this.skillFlagsStart = -1;
         this.itemFlagsStart = -1;
         int offset = 27;
         if (this.selfBuffCount > 0)
            this.skillFlagsStart = 27;

         for(int index = 0; index < this.selfBuffCount; ++index) {
            data[offset++] = (byte) (this.selfBuffButtons[index].flipped ? 1 : 0);
         }

         data[25] = this.groupBuffCount;
         if (this.groupBuffCount > 0)
            this.itemFlagsStart = (byte) offset;

         for(int index = 0; index < this.groupBuffCount; ++index) {
            data[offset++] = (byte) (this.itemGroupButtons[index].flipped ? 1 : 0);
         }

         // The saved array becomes the live settings, so the tick reads the new flag offsets at
         // once.
         GameConnection.writeRecord(this.player.accountId + "_Guaji", data);
         this.settings = data;
         // Sends request 66 while no mob table has been loaded.
         if (this.mobIds == null)
            GameScene.packetSender.sendPacketWithBody((short) 0, (short) 66, (byte) 1, (byte[]) null);
         this.hasSkillOn = 0;

         for(int index = 10; index <= 18; ++index) {
            if (this.settings[index] == 1) {
               this.hasSkillOn = 1;
               break;
            }
         }

         // With both hunting and guarding off the loop is stopped; otherwise the saved attack
         // skill becomes the current skill before startAutoHunt.
         if (this.settings[1] == 0 && this.settings[2] == 0) {
            this.stopAutoHunt();
         } else {
            autoState = 1;
            this.player.skillSlot = this.settings[3];
            this.player.currentSkill = this.attackSkills[this.player.skillSlot];
            this.startAutoHunt();
         }

         this.sessionHandle.release();
         return 0;
      }

      // Sets settings[1] to 1 so stopAutoHunt runs its hunt-stop branch, and settings[2] to 0 so
      // the tick is cancelled; nothing is saved here.
      if (command == 45) {
         this.settings[1] = 1;
         this.settings[2] = 0;
         this.stopAutoHunt();
         this.sessionHandle.release();
      }

      return 0;
   }

   @Override
   public final int getSlotValue(Panel panel, short command) {
      this.modeButtons = null;
      this.hpRuleButtons = null;
      this.guardButton = null;
      this.autoSkillButton = null;
      this.autoPickButton = null;
      this.itemButtons = null;
      this.petButton = null;
      this.selfBuffButtons = null;
      this.itemGroupButtons = null;
      this.huntButton = null;
      this.guardModeButton = null;
      this.attackRuleButtons = null;
      this.sessionHandle = null;
      return 0;
   }

   public final void startAutoHunt() {
      // The current tile becomes home, and the tick is scheduled only if it is not already
      // running.
      this.homeX = GameScene.mapRenderer.originX;
      this.homeY = GameScene.mapRenderer.originY;
      this.targetState = 0;
      this.hasTarget = false;
      if (this.tickHandle == null) {
         this.tickHandle = GameScene.ticker1.schedule(this, 400);
      }

      if (this.settings[1] == 1) {
         // In autoMode 1, walking to the current tile and then stopping cancels any movement in
         // progress.
         if (this.player.autoMode == 1) {
            this.player.pathReady = false;
            this.player.walkTo(this.homeX, this.homeY, (byte) 0, null, null);
            this.player.stopMovement();
         }

         Player.activate(GameScene.mapRenderer.mainPlayer);
         this.player.huntMode = 1;
         this.player.hud.setAutoState((byte) 1);
         this.player.player.sendChatMessage("进入自动打怪中..", 0);
         this.sendAutoStatus(System.currentTimeMillis());
      } else {
         this.player.player.sendChatMessage("进入自动守护状态..", 0);
      }

   }

   public final void stopAutoHunt() {
      // The hunt part runs only when hunting is on, and it turns hunting off in settings.
      if (this.settings[1] == 1) {
         Player.deactivate(GameScene.mapRenderer.mainPlayer);
         this.player.huntMode = 0;
         this.player.hud.setAutoState((byte) 0);
         if (this.settings[2] == 1) {
            this.player.player.sendChatMessage("停止自动打怪，守护状态保持中..", 0);
         } else {
            this.player.player.sendChatMessage("停止自动打怪..", 0);
         }

         this.settings[1] = 0;
      }

      // The tick is cancelled only when guarding is off and targetState is 0; otherwise it keeps
      // running for guard mode.
      if (this.settings[2] == 0) {
         if (this.targetState == 0 && this.tickHandle != null) {
            TaskScheduler.cancel(this.tickHandle);
            this.tickHandle = null;
         }

         this.player.player.sendChatMessage("停止守护状态..", 0);
      }

   }

   private void checkSecondaryMobs() {
      if (this.mobIds != null) {
         // One tier per 20 levels; for example, level 45 gives tier 2. Tables are searched from
         // tier 2 down to tier 0, and the first id held stops the search.
         int tier = this.playerStats.level / 20;

         for(int index = tier; index >= 0; --index) {
            Item item = this.playerStats.findItemById(this.mobIds[index]);
            if (item != null) {
               // A held item is used only if its kind is 1 and its cooldown has passed; otherwise
               // nothing further happens this tick.
               if (item.kind == 1 && System.currentTimeMillis() - Player.lastUse[item.columns] > item.value)
                  this.player.useItem(item);
               return;
            }
         }

         long now = System.currentTimeMillis();
         // With no item held, a request (packet 65 carrying the tier's id) is sent only when auto
         // potion is on, there is an empty slot, potions exceed mobLevels[tier], and 20000 ms have
         // passed since the last request.
         if (this.settings[5] == 1 && this.playerStats.hasEmptySlot() && this.player.potions > this.mobLevels[tier] && now - this.lastPickupTime >= 20000L) {
            byte[] body = new byte[2];
            this.lastPickupTime = now;
            GameConnection.writeShort(this.mobIds[tier], body, 0);
            GameScene.packetSender.sendPacketWithBody((short) 0, (short) 65, (byte) 1, body);
         }
      }

   }

   private void checkPrimaryMobs() {
      if (this.mobIds != null) {
         int tier = this.playerStats.level / 20;

         // Same search over mobIdsSecond, but with no kind check; it shares lastPickupTime with
         // checkSecondaryMobs.
         for(int index = tier; index >= 0; --index) {
            Item item = this.playerStats.findItemById(this.mobIdsSecond[index]);
            if (item != null) {
               if (System.currentTimeMillis() - Player.lastUse[item.columns] > item.value)
                  this.player.useItem(item);
               return;
            }
         }

         long now = System.currentTimeMillis();
         if (this.settings[5] == 1 && this.playerStats.hasEmptySlot() && this.player.potions > this.mobLevelsSecond[tier] && now - this.lastPickupTime >= 20000L) {
            byte[] body = new byte[2];
            this.lastPickupTime = now;
            GameConnection.writeShort(this.mobIdsSecond[tier], body, 0);
            GameScene.packetSender.sendPacketWithBody((short) 0, (short) 65, (byte) 1, body);
         }
      }

   }

   public final void loadMobTable(byte[] data, int offset) {
      // Each row is six 4-byte ints (24 bytes): id, level, third id, third level, second id,
      // second level. For example, a length of 76 gives (76 - 4) / 24 = 3 rows.
      int count = (data.length - 4) / 24;
      this.mobIds = new short[count];
      this.mobIdsSecond = new short[count];
      this.mobIdsThird = new short[count];
      this.mobLevels = new int[count];
      this.mobLevelsSecond = new int[count];
      this.mobLevelsThird = new int[count];

      for(int index = 0; index < count; ++index) {
         this.mobIds[index] = (short) GameConnection.readInt(data, offset);
         offset += 4;
         // Levels are multiplied by 15 through doubles and truncated; for example, a read value of
         // 10 gives 150.
         this.mobLevels[index] = (int) ((double) GameConnection.readInt(data, offset) * 1.5D * 10.0D);
         offset += 4;
         this.mobIdsThird[index] = (short) GameConnection.readInt(data, offset);
         offset += 4;
         this.mobLevelsThird[index] = (int) ((double) GameConnection.readInt(data, offset) * 1.5D * 10.0D);
         offset += 4;
         this.mobIdsSecond[index] = (short) GameConnection.readInt(data, offset);
         offset += 4;
         this.mobLevelsSecond[index] = (int) ((double) GameConnection.readInt(data, offset) * 1.5D * 10.0D);
         offset += 4;
      }

   }

   private void checkThirdMobs() {
      if (this.mobIdsThird != null) {
         // Same tier search as checkSecondaryMobs over mobIdsThird, with its own 20000 ms throttle
         // in lastPickupTimeThird.
         int tier = this.playerStats.level / 20;

         for(int index = tier; index >= 0; --index) {
            Item item = this.playerStats.findItemById(this.mobIdsThird[index]);
            if (item != null) {
               if (item.kind == 1 && System.currentTimeMillis() - Player.lastUse[item.columns] > item.value)
                  this.player.useItem(item);
               return;
            }
         }

         long now = System.currentTimeMillis();
         if (this.settings[5] == 1 && this.playerStats.hasEmptySlot() && this.player.potions > this.mobLevelsThird[tier] && now - this.lastPickupTimeThird >= 20000L) {
            byte[] body = new byte[2];
            this.lastPickupTimeThird = now;
            GameConnection.writeShort(this.mobIdsThird[tier], body, 0);
            GameScene.packetSender.sendPacketWithBody((short) 0, (short) 65, (byte) 1, body);
         }
      }

   }
}
