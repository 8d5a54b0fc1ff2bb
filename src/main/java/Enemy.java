/*
 * Runs one enemy in a side-scrolling brawler: it falls in from above, picks moves with a per-type
 * AI, reacts to hits, jumps, fires shots and dies, then hands off a drop or a boss event. spawn
 * fills the per-type fields and enters state 20. Each frame, update applies pending hits and the
 * current state's behaviour, and paint draws the enemy and returns it to idle state 0 once its
 * animation ends and ready is set. The enemy shares the GameCanvas pools (drops, shots), the
 * player position, the mission manager and inherited per-type tables. loadInfo reads one static
 * info entry from two resource files.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Sprite {
   /**
    * Drop ids per typeIndex, where -1 means nothing drops. Row 0 is empty. Rows 4 and 5 carry one
    * extra last entry (3 and 2). The last entry of each row is also the only value that a matching
    * mission can force (see setState case 2).
    */
   private int[][] dropTable;
   /**
    * Taken from the first int of enemyInfoSkip and never read again inside this class.
    */
   static int infoCount;
   /**
    * Shorts of the single entry that readInfoEntry loaded last; each load replaces the whole
    * array.
    */
   static short[] infoData;
   /**
    * Byte positions into enemyInfo, one per entry, read by loadInfo from enemyInfoSkip.
    */
   private static int[] infoOffsets;
   /**
    * Set in spawn from bossMark. It changes death handling, hit delay, edge bouncing while dying,
    * and canAct during state 9.
    */
   private boolean boss;
   /**
    * Remaining X travel of a dash. It is set to the player distance plus 40 when a dash starts and
    * is counted down only in state 9.
    */
   private int dashDistance;
   
   public Enemy() {
      // Each row is indexed by typeIndex in setState case 2. The random pick never reaches past
      // length - 2, so a row's last entry is reached only through the mission check.
      this.dropTable = new int[][]{new int[0], {0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3}, {0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2}, {0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {0, 1, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
      // The state is assigned directly rather than through setState(2). This gives the dead,
      // hidden starting value without the death side effects (respawn, task event, drop).
      this.state = 2;
      this.slotId = -1;
   }

   /**
    * The parameters are stored under different field names: index stays index, kind goes to
    * typeIndex, x/height/groundY go to posX/height/groundY, facing goes to the facing, and
    * direction goes to spawnFlag. Every enemy starts in state 20, a fall to the ground.
    */
   public final void spawn(int index, int kind, int state, int x, int height, int groundY, int facing, int direction, int bossMark) {
      // slotId is 0 while the enemy is live and -1 after death or construction.
      this.slotId = 0;
      this.index = index;
      this.typeIndex = kind;
      this.frameTimer = 0;
      this.setFacing(facing, true);

      this.posX = x;
      this.height = height;
      this.groundY = groundY;
      // sizeTable holds two values per type, width at 2*type and height at 2*type+1. Type 3, for
      // example, reads entries 6 and 7.
      this.hitWidth = sizeTable[this.typeIndex << 1];
      this.hitHeight = sizeTable[(this.typeIndex << 1) + 1];
      this.spawnFlag = direction;
      // resetHealth gets the same value that is stored in spawnFlag.
      this.resetHealth(direction);
      this.spawnCount = 0;
      this.spawnIndex = 0;
      this.visible = true;
      // Any bossMark of 0 or above marks the enemy as a boss. Bosses wait 10 frames
      // after a hit instead of 5, respawn others on death, and hand off to Spawner instead of
      // dropping an effect.
      this.boss = bossMark >= 0;
      this.hitDelay = 5;
      if (this.boss) {
         this.hitDelay = 10;
      }

      // The clearing below readies the death blink: blinkCount 10 is consumed one step per frame
      // in state 5 once health is gone.
      this.stateTimer = 0;
      this.ready = true;
      this.blinkCount = 10;
      // Entered last so that the fall-in velocity and ready = false set in case 20 are not
      // overwritten by the fields assigned above.
      this.setState(20);
   }

   /**
    * Changing state always resets frameTimer and switches the animation to this type's entry for the
    * new state. stateAnims must therefore have a column for every state id used here, including 20
    * and 26.
    */
   public final void setState(int id) {
      this.frameTimer = 0;
      this.state = id;
      // The animation is switched before the per-state setup runs. Cases that call setVelocity or
      // startAttack therefore already see the new frameList.
      this.setAnim(animTable[this.typeIndex], stateAnims[this.typeIndex][this.state]);
      switch(this.state) {
      case 0:
         // Idle clears the timer and stops all motion. ready = true lets paint keep the enemy in
         // state 0, and the AI branch of update chooses the next move from here.
         this.stateTimer = 0;
         this.ready = true;
         this.setVelocity(0, 0, 0);
         return;
      case 2:
         // respawnEnemies runs before the enemy is hidden, so it runs while this enemy still has
         // its slot.
         if (this.boss) {
            GameCanvas.respawnEnemies(true);
         }

         // Task events are reported only while GameCanvas.introPlaying is false. The AI branch in update
         // is gated on the same flag.
         if (!GameCanvas.introPlaying) {
            GameCanvas.missionManager.onTaskEvent(2, this.typeIndex);
         }

         // Hiding the enemy and setting slotId -1 happen for both bosses and regular enemies. A
         // drop or Spawner call follows using the last position.
         this.visible = false;
         this.slotId = -1;
         if (!this.boss) {
            int dropSlot;
            // A drop needs both a non-null drops pool and a free slot. Without a free slot
            // nothing drops and no error is raised.
            if (GameCanvas.drops != null && (dropSlot = GameCanvas.findFreeSlot(GameCanvas.drops)) != -1) {
               // The random index uses a bound one below the row length, so the row's final entry
               // is excluded from the random pick. For a 31-entry row, entries 0-3 are real drops
               // and the rest are -1.
               int dropId = this.dropTable[this.typeIndex][GameUtils.randomBelow(this.dropTable[this.typeIndex].length - 1)];
               int missionId = MissionManager.getCurrentMission();
               int taskType = MissionManager.getConditionType(missionId);
               int taskTarget = MissionManager.getConditionExtra(missionId);
               // When the current mission has condition type 1 and its extra value equals the
               // row's last entry, that entry replaces the random result. For type 4, a condition
               // extra of 3 makes every kill drop id 3.
               if (taskType == 1 && taskTarget == this.dropTable[this.typeIndex][this.dropTable[this.typeIndex].length - 1]) {
                  dropId = this.dropTable[this.typeIndex][this.dropTable[this.typeIndex].length - 1];
               }

               // A -1 pick leaves the free slot unused.
               if (dropId != -1) {
                  GameCanvas.drops[dropSlot].spawn(dropSlot, dropId, this.posX, this.height, this.groundY);
               }
            }
         } else {
            Spawner.spawnAt(this.posX, this.height, this.groundY);
         }
         return;
      case 3:
      case 4:
      case 21:
         // Entering a hit or knock-down state drops any pattern in progress. With attackDone true,
         // AI types 3-5 choose afresh once the enemy is idle again.
         this.attackId = -1;
         this.attackDone = true;
         this.attackRepeat = 0;
         this.attackStep = 0;
         return;
      case 5:
         this.setVelocity(0, 0, 0);
         return;
      case 6:
      case 7:
      case 8:
      case 9:
         // Attack states 6-9 start their attack through the inherited startAttack. Extra setup,
         // such as the dash velocity, is done by the caller before setState.
         this.startAttack();
         return;
      case 20:
         // Fall-in values: vertical speed 4 grows by speedScale 2 each frame in update case 20
         // until height reaches 0. With the speed passed back each frame, height -40 runs -36,
         // -30, -22, -12, 0 over five frames. The case then falls into the empty default.
         this.speedScale = 2;
         this.setVelocity(0, 4, 0);
         this.ready = false;
      default:
      }
   }

   /**
    * Height and X always move. Depth moves only when the new groundY stays inside the range
    * GameCanvas.isInRange accepts, so the enemy stops at the lane edges instead of leaving them.
    */
   private void advance() {
      this.height += this.jumpSpeed;
      this.posX += this.moveSpeed;
      if (GameCanvas.isInRange(this.groundY + this.depthSpeed)) {
         this.groundY += this.depthSpeed;
      }

   }

   /**
    * The frame order is: shake frames skip everything else, then a pending hit is applied,
    * invincibility counts down, and the current state runs. The map position is synced last on
    * every frame, shake frames included.
    */
   public final void update() {
      boolean forceGravity = false;
      if (this.wobbleTimer <= 0) {
         this.wobbleTimer = 0;
      } else {
         byte movement = 0;
         // The sign alternates with the timer's parity and is mirrored by facing. With wobbleTimer
         // 2 and facing 0, the moves are +1 (timer 2) then -1 (timer 1), so the enemy ends where
         // it started.
         switch(this.facing) {
         case 0:
            if (this.wobbleTimer % 2 != 0) {
               movement = -1;
            } else {
               movement = 1;
            }
            break;
         case 1:
            if (this.wobbleTimer % 2 == 0) {
               movement = -1;
            } else {
               movement = 1;
            }
         }

         this.posX += movement;
         --this.wobbleTimer;
         // frameTimer is also decremented here, so the animation does not advance while the enemy is
         // shaking.
         --this.frameTimer;
         // Set only on shake frames. It makes the rest of update skip hit handling and state logic
         // until wobbleTimer runs out.
         forceGravity = true;
      }

      if (!forceGravity) {
         // react to a pending hit
         if (this.isHitPending()) {
            // hitParams layout as read here: 0 the attacker's X, 4 damage, 5 reaction kind, 6
            // spark effect type, 7 airborne flag. Index 5 is read again in updateJump.
            int targetX = this.hitParams[0];
            int damage = this.hitParams[4];
            int reaction = this.hitParams[5];
            int effectType = this.hitParams[6];
            int airFlag = this.hitParams[7];
            // The enemy turns by which side the attacker is on. Equal X keeps the current facing.
            if (this.posX < targetX) {
               this.setFacing(0, false);
            } else if (this.posX > targetX) {
               this.setFacing(1, false);
            }

            byte anim;
            int effectDir = this.facing;
            int effectOffset = -30;
            // This gives two shake frames before the new state logic starts.
            this.wobbleTimer = 2;
            this.takeDamage(damage);
            // Both knock-down states run updateJump. Only the animation chosen by setState
            // differs.
            if (airFlag == 0) {
               anim = 4;
            } else {
               anim = 21;
            }

            switch(reaction) {
            case 0:
               // A killing light hit knocks the enemy up. A surviving one flinches in state 3 for
               // 10 frames, or for fewer on flying types.
               if (this.health <= 0) {
                  this.setState(anim);
                  this.speedScale = 1;
                  this.setVelocity(2, this.hopSpeed(this.speedScale, 5), 0);
                  this.ready = false;
               } else {
                  this.setState(3);
                  this.stateTimer = 10;
                  this.ready = false;
               }

               // An enemy hit while airborne is always launched, even after flinching. The second
               // setState replaces state 3 and uses X speed 10 instead of 2.
               if (this.height < 0) {
                  this.setState(anim);
                  this.speedScale = 2;
                  this.setVelocity(10, this.hopSpeed(this.speedScale, 5), 0);
                  this.ready = false;
               }
               break;
            case 1:
               this.setState(anim);
               this.speedScale = 2;
               this.setVelocity(3, this.hopSpeed(this.speedScale, 10), 0);
               this.ready = false;
               break;
            case 2:
               this.setState(anim);
               this.speedScale = 2;
               this.setVelocity(1, this.hopSpeed(this.speedScale, 40), 0);
               this.ready = false;
               break;
            case 3:
               this.setState(anim);
               // The spark direction for reaction 3 is a coin flip instead of the enemy's facing.
               effectDir = 0;
               if (GameUtils.randomBelow(100) < 50) {
                  effectDir = 1;
               }

               effectOffset = -25;
               // An airborne enemy gets a slow, high toss; a grounded one gets a fast, low push.
               if (this.height < 0) {
                  this.speedScale = 1;
                  this.setVelocity(1, this.hopSpeed(this.speedScale, 20), 0);
               } else {
                  this.speedScale = 2;
                  this.setVelocity(10, this.hopSpeed(this.speedScale, 5), 0);
               }

               this.ready = false;
               break;
            case 4:
               int roll = GameUtils.randomBelow(100);
               if (roll < 50) {
                  // Reaction 4 becomes a long push (speed 50) only on a 50% roll and when isInView
                  // allows it. Otherwise hitParams[5] is rewritten to 1, so updateJump handles the
                  // landing like reaction 1.
                  if (this.isInView()) {
                     effectType = 2;
                     effectOffset = -20;
                     this.setState(anim);
                     this.setVelocity(50, 0, 0);
                     this.ready = false;
                     break;
                  }

                  this.hitParams[5] = 1;
               } else {
                  this.setState(anim);
                  this.speedScale = 2;
                  this.setVelocity(3, this.hopSpeed(this.speedScale, 10), 0);
                  this.hitParams[5] = 1;
                  this.ready = false;
               }
               break;
            case 5:
               this.setState(anim);
               // Reaction 5 keeps whatever speedScale the enemy had before, and updateJump adds
               // that each frame as gravity.
               this.setVelocity(15, 30, 0);
               this.ready = false;
            }

            // A spark is spawned for every pending hit, whatever the reaction value. Reaction 4's
            // long push overrides the type and offset set earlier.
            this.map.spawnSpark(effectType, this.posX, this.height, this.groundY, effectDir, effectOffset);
            // Clearing the pending flag makes each hit apply only once.
            this.setHitPending(false);
         }

         // The countdown runs down the hitDelay given on landing (state 5). canAct reports false
         // until it reaches 0.
         if (this.invincibleTimer > 0) {
            --this.invincibleTimer;
            if (this.invincibleTimer <= 0) {
               this.invincibleTimer = 0;
            }
         }

         switch(this.state) {
         case 0:
            // During the intro the enemy idles and no AI decisions are made.
            if (!GameCanvas.introPlaying) {
               // aiTypes selects one of six decision tables. Types 0-2 pick single moves. Types
               // 3-5 can also run a multi-step pattern through attack and check it first on each
               // idle frame.
               int aiType = aiTypes[this.typeIndex];
               int playerX = GameCanvas.player.posX;
               int playerY = GameCanvas.player.groundY;
               int rand;
               switch(aiType) {
               case 0:
                  // The roll is 0-99. From 50 up the enemy wanders; from 40 to 49 it attacks, but
                  // only when within 60 on X and 15 in depth. Otherwise it stays idle. Off screen,
                  // it walks back toward the player.
                  if (this.isOnScreen(-20)) {
                     if ((rand = GameUtils.randomBelow(100)) >= 50) {
                        this.setState(1);
                        // The facing roll splits as 20-99 one way with the flag set, 10-19 the
                        // opposite way with the flag set, and 0-9 the same direction as 10-19 with
                        // the flag cleared.
                        if ((rand = GameUtils.randomBelow(100)) >= 20) {
                           if (this.posX < playerX) {
                              this.setFacing(1, true);
                           } else {
                              this.setFacing(0, true);
                           }
                        } else if (rand >= 10) {
                           if (this.posX < playerX) {
                              this.setFacing(0, true);
                           } else {
                              this.setFacing(1, true);
                           }
                        } else if (this.posX < playerX) {
                           this.setFacing(0, false);
                        } else {
                           this.setFacing(1, false);
                        }

                        // Half of the wanders step in depth by 2 toward the player's groundY. The
                        // other half move on X at speed 3.
                        if ((rand = GameUtils.randomBelow(100)) >= 50) {
                           if (this.groundY < playerY) {
                              this.setVelocity(0, 0, 2);
                           } else {
                              this.setVelocity(0, 0, -2);
                           }
                        } else {
                           this.setVelocity(3, 0, 0);
                        }
                     } else if (rand >= 40 && Math.abs(this.posX - playerX) <= 60 && Math.abs(this.groundY - playerY) <= 15) {
                        if (this.posX < playerX) {
                           this.setFacing(1, true);
                        } else {
                           this.setFacing(0, true);
                        }

                        this.setState(attackStates[this.typeIndex][GameUtils.randomBelow(attackStates[this.typeIndex].length)]);
                     }
                  } else {
                     this.approachPlayer(playerX, playerY);
                  }
                  break;
               case 1:
                  if (this.isOnScreen(-20)) {
                     // This table wanders on 50-99 with facing splits at 80 and 40, and depth
                     // steps of 3 on 60-99. On 30-49, when level in depth and at least 60 away, it
                     // dashes.
                     if ((rand = GameUtils.randomBelow(100)) >= 50) {
                        this.setState(1);
                        if ((rand = GameUtils.randomBelow(100)) >= 80) {
                           if (this.posX < playerX) {
                              this.setFacing(1, true);
                           } else {
                              this.setFacing(0, true);
                           }
                        } else if (rand >= 40) {
                           if (this.posX < playerX) {
                              this.setFacing(0, true);
                           } else {
                              this.setFacing(1, true);
                           }
                        } else if (this.posX < playerX) {
                           this.setFacing(0, false);
                        } else {
                           this.setFacing(1, false);
                        }

                        if ((rand = GameUtils.randomBelow(100)) >= 60) {
                           if (this.groundY < playerY) {
                              this.setVelocity(0, 0, 3);
                           } else {
                              this.setVelocity(0, 0, -3);
                           }
                        } else {
                           this.setVelocity(4, 0, 0);
                        }
                     } else if (rand >= 30 && Math.abs(this.groundY - playerY) <= 15 && Math.abs(this.posX - playerX) >= 60) {
                        if (this.posX < playerX) {
                           this.setFacing(1, true);
                        } else {
                           this.setFacing(0, true);
                        }

                        this.setVelocity(7, 0, 0);
                        // The dash covers the gap plus 40. A player 100 away gives a dashDistance
                        // of 140, used up in state 9 at speed 7.
                        this.dashDistance = Math.abs(this.posX - playerX) + 40;
                        this.ready = false;
                        this.setState(attackStates[this.typeIndex][GameUtils.randomBelow(attackStates[this.typeIndex].length)]);
                     }
                  } else {
                     this.approachPlayer(playerX, playerY);
                  }
                  break;
               case 2:
                  if (this.isOnScreen(-20)) {
                     // This table wanders less (70-99). Its ranged attack on 50-69 needs depth
                     // within 15 and a distance of at least 60, and it sets no dash.
                     if ((rand = GameUtils.randomBelow(100)) >= 70) {
                        this.setState(1);
                        if ((rand = GameUtils.randomBelow(100)) >= 70) {
                           if (this.posX < playerX) {
                              this.setFacing(1, true);
                           } else {
                              this.setFacing(0, true);
                           }
                        } else if (rand >= 50) {
                           if (this.posX < playerX) {
                              this.setFacing(0, true);
                           } else {
                              this.setFacing(1, true);
                           }
                        } else if (this.posX < playerX) {
                           this.setFacing(0, false);
                        } else {
                           this.setFacing(1, false);
                        }

                        if ((rand = GameUtils.randomBelow(100)) >= 70) {
                           if (this.groundY < playerY) {
                              this.setVelocity(0, 0, 3);
                           } else {
                              this.setVelocity(0, 0, -3);
                           }
                        } else {
                           this.setVelocity(4, 0, 0);
                        }
                     } else if (rand >= 50 && Math.abs(this.groundY - playerY) <= 15 && Math.abs(this.posX - playerX) >= 60) {
                        if (this.posX < playerX) {
                           this.setFacing(1, true);
                        } else {
                           this.setFacing(0, true);
                        }

                        this.setState(attackStates[this.typeIndex][GameUtils.randomBelow(attackStates[this.typeIndex].length)]);
                     }
                  } else {
                     this.approachPlayer(playerX, playerY);
                  }
                  break;
               case 3:
                  // While a pattern is unfinished, each idle frame runs its next step instead of
                  // rolling.
                  if (!this.attackDone) {
                     this.attack(this.attackId);
                  } else if (this.isOnScreen(-20)) {
                     // The roll ladder is 50-99 wander, 47-49 start a pattern, 25-46 state 6 when
                     // close, 15-24 state 7 when close, 10-14 dash in state 9 when far, and 0-9
                     // state 8 when far. Range checks that fail leave the enemy idle.
                     if ((rand = GameUtils.randomBelow(100)) >= 50) {
                        this.setState(1);
                        if ((rand = GameUtils.randomBelow(100)) >= 20) {
                           if (this.posX < playerX) {
                              this.setFacing(1, true);
                           } else {
                              this.setFacing(0, true);
                           }
                        } else if (rand >= 10) {
                           if (this.posX < playerX) {
                              this.setFacing(0, true);
                           } else {
                              this.setFacing(1, true);
                           }
                        } else if (this.posX < playerX) {
                           this.setFacing(0, false);
                        } else {
                           this.setFacing(1, false);
                        }

                        if ((rand = GameUtils.randomBelow(100)) >= 20) {
                           if (this.groundY < playerY) {
                              this.setVelocity(0, 0, 3);
                           } else {
                              this.setVelocity(0, 0, -3);
                           }
                        } else {
                           this.setVelocity(4, 0, 0);
                        }
                     } else if (rand >= 47) {
                        // patternGroups maps the type to a group. patternAttacks and
                        // patternRepeats are parallel per group, so index j picks an attack id
                        // together with its repeat count.
                        int group = patternGroups[this.typeIndex];
                        int j = GameUtils.randomBelow(patternAttacks[group].length);
                        this.attackId = patternAttacks[group][j];
                        this.attackRepeat = patternRepeats[group][j];
                        this.attackStep = 0;
                        this.attackDone = false;
                     } else if (rand >= 25) {
                        if (Math.abs(this.posX - playerX) <= 60 && Math.abs(this.groundY - playerY) <= 15) {
                           if (this.posX < playerX) {
                              this.setFacing(1, true);
                           } else {
                              this.setFacing(0, true);
                           }

                           this.setState(6);
                        }
                     } else if (rand >= 15) {
                        if (Math.abs(this.posX - playerX) <= 60 && Math.abs(this.groundY - playerY) <= 15) {
                           if (this.posX < playerX) {
                              this.setFacing(1, true);
                           } else {
                              this.setFacing(0, true);
                           }

                           this.setState(7);
                        }
                     } else if (rand >= 10) {
                        if (Math.abs(this.posX - playerX) >= 60 && Math.abs(this.groundY - playerY) <= 15) {
                           if (this.posX < playerX) {
                              this.setFacing(1, true);
                           } else {
                              this.setFacing(0, true);
                           }

                           this.setVelocity(7, 0, 0);
                           this.dashDistance = Math.abs(this.posX - playerX) + 40;
                           this.ready = false;
                           this.setState(9);
                        }
                     } else if (Math.abs(this.posX - playerX) >= 60 && Math.abs(this.groundY - playerY) <= 15) {
                        if (this.posX < playerX) {
                           this.setFacing(1, true);
                        } else {
                           this.setFacing(0, true);
                        }

                        this.setState(8);
                     }
                  } else {
                     this.approachPlayer(playerX, playerY);
                  }
                  break;
               case 4:
                  // This table matches AI type 3 branch for branch.
                  if (!this.attackDone) {
                     this.attack(this.attackId);
                  } else if (this.isOnScreen(-20)) {
                     if ((rand = GameUtils.randomBelow(100)) >= 50) {
                        this.setState(1);
                        if ((rand = GameUtils.randomBelow(100)) >= 20) {
                           if (this.posX < playerX) {
                              this.setFacing(1, true);
                           } else {
                              this.setFacing(0, true);
                           }
                        } else if (rand >= 10) {
                           if (this.posX < playerX) {
                              this.setFacing(0, true);
                           } else {
                              this.setFacing(1, true);
                           }
                        } else if (this.posX < playerX) {
                           this.setFacing(0, false);
                        } else {
                           this.setFacing(1, false);
                        }

                        if ((rand = GameUtils.randomBelow(100)) >= 20) {
                           if (this.groundY < playerY) {
                              this.setVelocity(0, 0, 3);
                           } else {
                              this.setVelocity(0, 0, -3);
                           }
                        } else {
                           this.setVelocity(4, 0, 0);
                        }
                     } else if (rand >= 47) {
                        int group = patternGroups[this.typeIndex];
                        int j = GameUtils.randomBelow(patternAttacks[group].length);
                        this.attackId = patternAttacks[group][j];
                        this.attackRepeat = patternRepeats[group][j];
                        this.attackStep = 0;
                        this.attackDone = false;
                     } else if (rand >= 25) {
                        if (Math.abs(this.posX - playerX) <= 60 && Math.abs(this.groundY - playerY) <= 15) {
                           if (this.posX < playerX) {
                              this.setFacing(1, true);
                           } else {
                              this.setFacing(0, true);
                           }

                           this.setState(6);
                        }
                     } else if (rand >= 15) {
                        if (Math.abs(this.posX - playerX) <= 60 && Math.abs(this.groundY - playerY) <= 15) {
                           if (this.posX < playerX) {
                              this.setFacing(1, true);
                           } else {
                              this.setFacing(0, true);
                           }

                           this.setState(7);
                        }
                     } else if (rand >= 10) {
                        if (Math.abs(this.posX - playerX) >= 60 && Math.abs(this.groundY - playerY) <= 15) {
                           if (this.posX < playerX) {
                              this.setFacing(1, true);
                           } else {
                              this.setFacing(0, true);
                           }

                           this.setVelocity(7, 0, 0);
                           this.dashDistance = Math.abs(this.posX - playerX) + 40;
                           this.ready = false;
                           this.setState(9);
                        }
                     } else if (Math.abs(this.posX - playerX) >= 60 && Math.abs(this.groundY - playerY) <= 15) {
                        if (this.posX < playerX) {
                           this.setFacing(1, true);
                        } else {
                           this.setFacing(0, true);
                        }

                        this.setState(8);
                     }
                  } else {
                     this.approachPlayer(playerX, playerY);
                  }
                  break;
               case 5:
                  // This table matches AI type 3 except for the lowest roll band.
                  if (!this.attackDone) {
                     this.attack(this.attackId);
                  } else if (this.isOnScreen(-20)) {
                     if ((rand = GameUtils.randomBelow(100)) >= 50) {
                        this.setState(1);
                        if ((rand = GameUtils.randomBelow(100)) >= 20) {
                           if (this.posX < playerX) {
                              this.setFacing(1, true);
                           } else {
                              this.setFacing(0, true);
                           }
                        } else if (rand >= 10) {
                           if (this.posX < playerX) {
                              this.setFacing(0, true);
                           } else {
                              this.setFacing(1, true);
                           }
                        } else if (this.posX < playerX) {
                           this.setFacing(0, false);
                        } else {
                           this.setFacing(1, false);
                        }

                        if ((rand = GameUtils.randomBelow(100)) >= 20) {
                           if (this.groundY < playerY) {
                              this.setVelocity(0, 0, 3);
                           } else {
                              this.setVelocity(0, 0, -3);
                           }
                        } else {
                           this.setVelocity(4, 0, 0);
                        }
                     } else if (rand >= 47) {
                        int group = patternGroups[this.typeIndex];
                        int j = GameUtils.randomBelow(patternAttacks[group].length);
                        this.attackId = patternAttacks[group][j];
                        this.attackRepeat = patternRepeats[group][j];
                        this.attackStep = 0;
                        this.attackDone = false;
                     } else if (rand >= 25) {
                        if (Math.abs(this.posX - playerX) <= 60 && Math.abs(this.groundY - playerY) <= 15) {
                           if (this.posX < playerX) {
                              this.setFacing(1, true);
                           } else {
                              this.setFacing(0, true);
                           }

                           this.setState(6);
                        }
                     } else if (rand >= 15) {
                        if (Math.abs(this.posX - playerX) <= 60 && Math.abs(this.groundY - playerY) <= 15) {
                           if (this.posX < playerX) {
                              this.setFacing(1, true);
                           } else {
                              this.setFacing(0, true);
                           }

                           this.setState(7);
                        }
                     } else if (rand >= 10) {
                        if (Math.abs(this.posX - playerX) >= 60 && Math.abs(this.groundY - playerY) <= 15) {
                           if (this.posX < playerX) {
                              this.setFacing(1, true);
                           } else {
                              this.setFacing(0, true);
                           }

                           this.setVelocity(7, 0, 0);
                           this.dashDistance = Math.abs(this.posX - playerX) + 40;
                           this.ready = false;
                           this.setState(9);
                        }
                     } else if (Math.abs(this.posX - playerX) <= 60) {
                        if (this.posX < playerX) {
                           this.setFacing(1, true);
                        } else {
                           this.setFacing(0, true);
                        }

                        this.setState(14);
                     }
                  } else {
                     this.approachPlayer(playerX, playerY);
                  }
               }
            }
            break;
         case 1:
            // Walking moves by the velocity set when the wander began. paint ends it when the
            // animation finishes, since ready is still true from idle.
            this.advance();
            break;
         case 3:
            // Flying types divide the flinch timer by 5 each frame and are pushed at X speed 7. A
            // timer of 10 becomes 2 then 1, and on the next frame 0 then -1 (clamped to 0), so the
            // flinch lasts two frames instead of ten.
            if (this.isFlying()) {
               this.stateTimer /= 5;
               this.setVelocity(7, 0, 0);
               this.advance();
            }

            --this.stateTimer;
            if (this.stateTimer <= 0) {
               this.stateTimer = 0;
               this.ready = true;
            }
            break;
         case 4:
         case 21:
            this.updateJump();
            break;
         case 5:
            // updateJump enters this state with height 0, so the first increment already passes
            // the check and the landing runs on the next frame.
            ++this.height;
            if (this.height >= 0) {
               if (this.health <= 0) {
                  // The blink hides the enemy on even counts. From 10 the counts 9, 7, 5, 3, 1 are
                  // shown and 8, 6, 4, 2 hidden; at 0 the enemy dies through state 2 after ten
                  // frames.
                  --this.blinkCount;
                  this.visible = true;
                  if (this.blinkCount % 2 == 0) {
                     this.visible = false;
                  }

                  if (this.blinkCount <= 0) {
                     this.blinkCount = 0;
                     this.setState(2);
                  }
               } else {
                  // A survivor gets hitDelay frames of invincibility (5, or 10 for bosses). ready
                  // lets paint return it to idle.
                  this.invincibleTimer = this.hitDelay;
                  this.ready = true;
               }

               this.height = 0;
            }
            break;
         default:
            break;
         case 8:
            // Shots fire only on the last frame of the attack animation. If the shots pool is
            // full, the shot is dropped.
            if (this.frameTimer >= this.frameList.length - 1) {
               int slot;
               // bulletTypes picks the shot kind for this type. Values other than 1-3 fire
               // nothing, and a full shots pool skips the launch.
               switch(bulletTypes[this.typeIndex]) {
               case 1:
                  if ((slot = GameCanvas.findFreeSlot(GameCanvas.shots)) >= 0) {
                     GameCanvas.shots[slot].launch(slot, 1, 0, this.posX, this.height, this.groundY, 5, 0, 0, this.facing, 1);
                  }

                  System.out.println("wave bullet=" + this.index);
                  break;
               case 2:
                  if ((slot = GameCanvas.findFreeSlot(GameCanvas.shots)) >= 0) {
                     GameCanvas.shots[slot].launch(slot, 2, 0, this.posX, this.height, this.groundY, 13, 0, 0, this.facing, 1);
                  }

                  System.out.println("arrow bullet");
                  break;
               case 3:
                  if ((slot = GameCanvas.findFreeSlot(GameCanvas.shots)) >= 0) {
                     GameCanvas.shots[slot].launch(slot, 3, 0, this.posX, this.height, this.groundY, 4, 2, 0, this.facing, 1);
                  }

                  System.out.println("fire bullet");
               }
            }
            break;
         case 9:
            if (this.frameTimer >= this.frameList.length - 1) {
               // The dash moves only once its animation is on its last frame. abs keeps the
               // countdown positive for either direction: 140 at speed 7 lasts 20 frames.
               this.advance();
               this.dashDistance -= Math.abs(this.moveSpeed);
               if (this.dashDistance <= 0) {
                  this.dashDistance = 0;
                  this.ready = true;
               }
            }
            break;
         case 12:
            // Pattern hops use the same gravity step as the fall-in. On landing the enemy goes
            // straight to idle and the pattern's next step runs from the AI.
            this.advance();
            this.setVelocity(this.moveSpeed, this.jumpSpeed + this.speedScale, this.depthSpeed);
            if (this.height >= 0) {
               this.height = 0;
               this.jumpSpeed = 0;
               this.setState(0);
               this.ready = true;
            }
            break;
         case 14:
            // The burst checks its frame on each update while in state 14.
            this.spawnBurst();
            break;
         case 20:
            // The fall-in lands into state 26 rather than idle. paint moves it to idle when that
            // animation ends, because ready is set here.
            this.advance();
            this.setVelocity(this.moveSpeed, this.jumpSpeed + this.speedScale, this.depthSpeed);
            if (this.height >= 0) {
               this.height = 0;
               this.jumpSpeed = 0;
               this.setState(26);
               this.ready = true;
            }
         }
      }

      // The position is synced on every frame, so the map's sparks and drawing follow the enemy
      // even while it shakes.
      this.map.setPosition(this.posX, this.height, this.groundY);
   }

   public final void paint(Graphics g) {
      // The body is drawn only when in view and visible, which hides it on blink-off frames.
      // Flying types pass 60 instead of 20 to drawFrame.
      if (this.isInView() && this.visible) {
         if (this.isFlying()) {
            this.drawFrame(g, 60);
         } else {
            this.drawFrame(g, 20);
         }

         this.drawBody(g);
      }

      // The map is drawn and the animation advanced even when the enemy is hidden, so frame-based
      // checks in update keep progressing during blinks.
      this.map.draw(g);
      this.updateAnimation();
      // The return to idle happens here rather than in update. It needs the wobble to be finished,
      // isAnimationDone to be true, and ready to be set.
      if (this.wobbleTimer <= 0 && this.isAnimationDone() && this.ready) {
         this.setState(0);
      }

   }

   /**
    * Used whenever the enemy is off the inner screen rectangle. It walks in state 1 with the same
    * facing choice that the AI uses when turning toward the player.
    */
   private void approachPlayer(int x, int y) {
      this.setState(1);
      if (this.posX < x) {
         this.setFacing(1, true);
      } else {
         this.setFacing(0, true);
      }

      // An enemy already level with the player in depth (within 10) moves in depth, away from the
      // laneMaxY limit. Otherwise it walks toward the player on X.
      if (Math.abs(this.groundY - y) < 10) {
         this.setVelocity(0, 0, 3);
         // The check reads depthSpeed just stored by setVelocity. With laneMaxY 150, an enemy at
         // groundY 148 would reach 151, so it steps -3 instead.
         if (this.groundY + this.depthSpeed > GameCanvas.laneMaxY) {
            this.setVelocity(0, 0, -3);
         }
      } else {
         this.setVelocity(3, 0, 0);
      }

   }

   private boolean isOnScreen(int offset) {
      // The bounds are the inherited view limits pulled in by 20 on each side. Vertical placement
      // uses height + groundY plus or minus hitHeight. With hitWidth 30 and minX 0, the enemy
      // counts as on screen once posX is at least 5.
      return this.posX + (this.hitWidth >> 1) >= minX + 20 && this.posX - (this.hitWidth >> 1) <= maxX - 20 && this.height + this.groundY + this.hitHeight >= minY + 20 && this.height + this.groundY - this.hitHeight <= maxY - 20;
   }

   /**
    * Runs one step of the current pattern per call. The AI calls it again only after the state set
    * here has ended and the enemy is idle, so steps are spaced by whole animations.
    */
   private void attack(int type) {
      int x = GameCanvas.player.posX;
      int y = GameCanvas.player.groundY;
      int x2 = 0;
      int y2 = 0;
      int z = 0;
      switch(type) {
      case 0:
         // Pattern 0 hops first, then alternates shooting (odd steps) with hops back (even steps).
         // A repeat of 2 gives: hop, shoot, hop (repeat 1), shoot, then step 4 reaches 0 and ends
         // it, for two shots.
         if (this.attackStep == 0) {
            this.setState(12);
            if (this.posX < x) {
               this.setFacing(1, true);
            } else {
               this.setFacing(0, true);
            }

            this.speedScale = 3;
            y2 = this.hopSpeed(this.speedScale, 50);
            this.ready = false;
            this.setVelocity(0, y2, 8);
         } else if (this.attackStep % 2 == 0) {
            --this.attackRepeat;
            if (this.attackRepeat <= 0) {
               this.attackRepeat = 0;
               this.attackDone = true;
               return;
            }

            this.setState(12);
            this.speedScale = 6;
            y2 = this.hopSpeed(this.speedScale, 20);
            this.ready = false;
            this.setVelocity(0, y2, -3);
         } else {
            this.setState(8);
         }

         ++this.attackStep;
         break;
      case 1:
         // The repeat is counted before shooting, so a repeat of 3 fires on three calls and the
         // third also sets attackDone. The turn toward the player happens only on the first step.
         --this.attackRepeat;
         if (this.attackRepeat <= 0) {
            this.attackRepeat = 0;
            this.attackDone = true;
         }

         this.setState(8);
         if (this.attackStep == 0) {
            if (this.posX < x) {
               this.setFacing(1, true);
            } else {
               this.setFacing(0, true);
            }
         }

         ++this.attackStep;
         break;
      case 2:
         this.setState(12);
         if (this.posX < x) {
            this.setFacing(1, true);
         } else {
            this.setFacing(0, true);
         }

         this.speedScale = 3;
         y2 = this.hopSpeed(this.speedScale, 50);
         // The X speed spreads the leap over the distance to the screen edge the enemy now faces.
         // With maxX 240, posX 60, facing 1 and attackDivisor 4, the speed is 45.
         z = this.facing == 1 ? (maxX - this.posX) / this.attackDivisor : (this.posX - minX) / this.attackDivisor;
         // The depth drift of 2 steers toward the player's groundY during the leap.
         if (this.groundY < y) {
            x2 = 2;
         } else {
            x2 = -2;
         }

         this.ready = false;
         this.setVelocity(z, y2, x2);
         --this.attackRepeat;
         if (this.attackRepeat <= 0) {
            this.attackRepeat = 0;
            this.attackDone = true;
         }
      }

   }

   private void updateJump() {
      // Flying types fall with a fixed step of 2 and a fixed X speed of 7, set before moving.
      // Grounded ones move first and then add speedScale.
      if (this.isFlying()) {
         if (this.height < 0) {
            this.jumpSpeed += 2;
         }

         this.setVelocity(7, this.jumpSpeed, 0);
         this.advance();
      } else {
         this.advance();
         if (this.height < 0) {
            this.jumpSpeed += this.speedScale;
         }

         this.setVelocity(this.moveSpeed, this.jumpSpeed, this.depthSpeed);
      }

      // A dead boss bounces back in from the camera edges instead of flying off screen.
      if (this.boss && this.health <= 0) {
         if (this.posX > GameCanvas.cameraX + GameCanvas.screenWidth) {
            this.setFacing(0, false);
            this.setVelocity(7, this.jumpSpeed, this.depthSpeed);
            this.posX = GameCanvas.cameraX + GameCanvas.screenWidth;
         } else if (this.posX < GameCanvas.cameraX) {
            this.setFacing(1, false);
            this.setVelocity(7, this.jumpSpeed, this.depthSpeed);
            this.posX = GameCanvas.cameraX;
         }
      }

      // hitParams[5] is the reaction from the hit. Reaction 4 bounces off the maxX/minX limits and
      // turns into reaction 1. Reaction 5 shakes the screen through startBounce on landing. Every
      // case lands in state 5 once height reaches 0.
      switch(this.hitParams[5]) {
      case 0:
         if (this.height >= 0) {
            this.height = 0;
            this.setState(5);
            return;
         }
         break;
      case 1:
         if (this.height >= 0) {
            this.height = 0;
            this.setState(5);
            return;
         }
         break;
      case 2:
         if (this.height >= 0) {
            this.height = 0;
            this.setState(5);
            return;
         }
         break;
      case 3:
         if (this.height >= 0) {
            this.height = 0;
            this.setState(5);
            return;
         }
         break;
      case 4:
         // After a bounce the reaction is rewritten to 1, so only one bounce can happen. The new
         // hop is recomputed with speedScale 1.
         if (this.posX > maxX) {
            this.speedScale = 1;
            this.setFacing(0, false);
            this.setVelocity(-2, this.hopSpeed(this.speedScale, 5), 0);
            this.posX = maxX;
            this.hitParams[5] = 1;
         } else if (this.posX < minX) {
            this.speedScale = 1;
            this.setFacing(1, false);
            this.setVelocity(2, this.hopSpeed(this.speedScale, 5), 0);
            this.posX = minX;
            this.hitParams[5] = 1;
         }

         if (this.height >= 0) {
            this.height = 0;
            this.setState(5);
            return;
         }
         break;
      case 5:
         if (this.height >= 0) {
            this.height = 0;
            // The landing of a heavy hit shakes the screen before entering the landing state.
            GameCanvas.startBounce(2, 6);
            this.setState(5);
            return;
         }
      }

   }

   /**
    * Each offset row in Item.offsets is a run of dx, dy, dz triples, and one random row is used
    * per burst. A 9-value row fires three kind-4 shots; a triple is skipped when the shots pool
    * has no free slot.
    */
   private void spawnBurst() {
      if (this.frameTimer >= this.frameList.length - 1) {
         int j = GameUtils.randomBelow(Item.offsets.length);

         for(int i = 0; i < Item.offsets[j].length / 3; ++i) {
            int dx = Item.offsets[j][i * 3];
            int dy = Item.offsets[j][i * 3 + 1];
            int dz = Item.offsets[j][i * 3 + 2];
            int shotSlot = GameCanvas.findFreeSlot(GameCanvas.shots);
            if (shotSlot >= 0) {
               System.out.println("ENEMYBULLET4   id:" + shotSlot);
               GameCanvas.shots[shotSlot].launch(shotSlot, 4, 0, this.posX + dx, this.height + dy, this.groundY + dz, 0, 2, 0, this.facing, 1);
            }
         }

      }
   }

   private boolean isFlying() {
      // Type indices 3, 6, 9 and 12 use the flying variants of flinch, knock-down and drawing.
      return this.typeIndex == 3 || this.typeIndex == 6 || this.typeIndex == 9 || this.typeIndex == 12;
   }

   public final boolean isBoss() {
      return this.boss;
   }

   public final boolean canAct() {
      // The enemy cannot act while invincible after a landing or in the landing state 5. Bosses
      // also cannot act while dashing in state 9.
      if (this.invincibleTimer == 0 && this.state != 5) {
         return !this.boss || this.state != 9;
      } else {
         return false;
      }
   }

   /**
    * The offsets are loaded before the entry is read, so the index must be below the count stored
    * in enemyInfoSkip. Every call rereads both files, and the earlier infoData is dropped.
    */
   public static void loadInfo(int index) throws IOException {
      DataInputStream skip = new DataInputStream(Enemy.class.getResourceAsStream("/res/data/enemyInfoSkip"));
      // The layout is an int count, an int number of offsets, then that many int byte offsets.
      infoCount = skip.readInt();
      infoOffsets = new int[skip.readInt()];

      for(int i = 0; i < infoOffsets.length; ++i) {
         infoOffsets[i] = skip.readInt();
      }

      skip.close();
      readInfoEntry(index);
   }

   private static void readInfoEntry(int index) throws IOException {
      DataInputStream dis = new DataInputStream(Enemy.class.getResourceAsStream("/res/data/enemyInfo"));
      // The offset is a byte position into enemyInfo. At that position, an int length is followed
      // by that many shorts. readFully reaches it where skip may stop short.
      dis.readFully(new byte[infoOffsets[index]]);
      // The entry is an int length followed by that many big-endian shorts. With offset 10 and
      // length 4, the read discards 10 bytes, reads the 4, then reads 8 more bytes.
      infoData = new short[dis.readInt()];

      for(int i = 0; i < infoData.length; ++i) {
         infoData[i] = dis.readShort();
      }

      dis.close();
   }
}
