package unnamed;
import javax.microedition.lcdui.Image;

public final class GameEngine implements Runnable {

   private static final Integer PRIMARY_KEY;
   private static final Integer SECONDARY_KEY;
   private static final Integer TERTIARY_KEY;
   public static final int[] KNOCKBACK;
   public static final int[] KNOCKBACK_Y;
   public static final byte[] SFX_BY_TYPE;
   public static final int[][] codeTable;
   public static final int[] DIRECTION;
   public static final byte[] CONTACT_SCRIPT;
   public static final byte[] WALK_SCRIPT;
   public static final int[] indexTable;
   public static final byte[] THROW_SCRIPT;
   public static final byte[] attackFrames;
   public static final byte[] KEY_MAP;
   public static final byte[] LABEL_DATA;
   public static final byte[] MENU_DATA;
   public static final byte[] JUMP_SCRIPT;
   public static final byte[] OPTION_DATA;
   public static final byte[] PROMPT_DATA;
   public static final byte[] angleTable;
   public static final byte[] bufferBytes;
   public static final byte[] THROW_OFFSET_X;
   public static final byte[] ALT_ATTACK_SCRIPT;
   public static final byte[] IDLE_SCRIPT;
   public static final int[] LOOKUP_TABLE;
   public static final int PROJECTILE_SPEED_X;
   public static final int THROW_LIFT;
   public static final int blockWidth;
   public static final int PROJECTILE_SPEED_Y;
   public static final int THROW_SPEED;
   private static Actor[] activeSprites;
   private static int groundLevel2;
   public static Actor player;
   public static Actor[] enemies;
   public static String displayName;
   public static String communityName;
   public static boolean isGuest;
   public static Image buttonImage;
   public static int[] pixelCache;
   public static int[] rowCache;
   public static int[] maskCache;

   private static void updateUnits() {
      try {
         // drop enemies that fell too far behind on the left
         int slot = 8;
         // Walks slots 7 down to 0. Enemies not shown, or in states 26, 25 or 23, are never culled
         // here.
         while(slot != 0) {
            slot--;
            Actor enemy = enemies[slot];
            if(enemy != null && enemy.canShow && enemy.state != 26 && enemy.state != 25 && enemy.state != 23) {
               int margin = 30;
               int enemyX = enemy.posX;
               if(enemy.facingLeft) {
                  margin = 0;
               }

               // An enemy is culled once its x falls more than its widest frame plus the margin
               // behind GameCanvas.bonusTimer, which serves as the left edge here. Enemies facing
               // left get a margin of 0, so they go as soon as their whole width is past that
               // edge.
               if(enemyX < GameCanvas.bonusTimer - (margin + enemy.getMaxWidth())) {
                  removeEnemy(slot);
               }
            }
         }

         for(int index = 0; index < 8; index++) {
            Actor unit = enemies[index];
            if(unit != null && unit.canShow) {
               if(unit.hasGravity) {
                  // getTriggerIndex gives -1 when the unit has no support. Otherwise its absolute
                  // value is how far the unit is lifted back out of the ground. Without support
                  // the unit falls by deltaMs.
                  int ground = getTriggerIndex(unit);
                  boolean landed;
                  if(ground != -1) {
                     unit.setY(unit.getY() - Math.abs(ground));
                     landed = true;
                  } else {
                     landed = false;
                     unit.setY(unit.getY() + GameCanvas.deltaMs);
                  }

                  unit.paused = landed;
                  // groundLevel2 is a hard floor. A unit reaching it always counts as landed,
                  // whatever getTriggerIndex said.
                  if(unit.posY >= groundLevel2) {
                     unit.posY = groundLevel2;
                     unit.paused = true;
                  }
               }

               if(unit.state != 26 && unit.state != 25 && unit.state != 23) {
                  // mode counts ticks without a reset. State 0 resets it while the enemy's x is
                  // between 10 and screenWidth - 10, and most other states reset it too. After 81
                  // such ticks the enemy is removed. The return then skips the remaining slots for
                  // this tick.
                  unit.mode++;
                  if(unit.mode > 80) {
                     removeEnemy(index);
                     return;
                  }
               }

               switch(unit.state) {
               case 0: {
                  Actor walker = enemies[index];
                  if(walker.scriptId != 2) {
                     int hit = findCollision(walker, 1);
                     if(hit != -1) {
                        Actor attacker = activeSprites[hit];
                        playSfx(index, SFX_BY_TYPE[attacker.state]);
                     }
                  }

                  if(walker.scriptId != 2 && walker.phase != 1) {
                     // behaviour bits from movementFlags
                     boolean usesSpecials = (walker.movementFlags & 1) == 1;
                     boolean chases = (walker.movementFlags & 2) == 2;
                     boolean throwsItems = (walker.movementFlags & 4) == 4;
                     boolean altAttack = (walker.movementFlags & 8) == 8;
                     boolean aimsShots = (walker.movementFlags & 16) == 16;
                     boolean throwsAlt = (walker.movementFlags & 32) == 32;
                     if(throwsAlt) {
                        throwsItems = true;
                     }

                     if(usesSpecials) {
                        altAttack = true;
                     }

                     int step = computeStep(walker.movementFlags);
                     int x = walker.getX();
                     // Near either screen edge the enemy is forced to walk, and its next decision
                     // is pushed 2 ticks ahead. originY holds the current action code from here
                     // on.
                     if(x > GameCanvas.screenWidth - walker.getMaxWidth()) {
                        walker.originY = 1;
                        walker.speed = GameCanvas.tickCount + 2;
                     }

                     if(x < walker.getMaxWidth()) {
                        walker.originY = 2;
                        walker.speed = GameCanvas.tickCount + 2;
                     }

                     if(x > 10 && x < GameCanvas.screenWidth - 10) {
                        walker.mode = 0;
                     }

                     // speed is the tick after which the next decision is taken. The branches are
                     // tried in a fixed priority: aimed shots, then throwing, then specials, then
                     // chasing.
                     if(GameCanvas.tickCount > walker.speed) {
                        if(aimsShots) {
                           walker.scriptId = -1;
                           walker.setScript(9, IDLE_SCRIPT, -step, true);
                           walker.originY = 0;
                           resetEnemy(index);
                           // There is a 25% chance per decision to aim at the player. direction[2]
                           // is the heading chosen by computeDirection. Headings of 0 or 1 do not
                           // fire and retry one tick later.
                           if(nextRandomInt(100) < 25) {
                              walker.originY = 10;
                              int[] direction = DIRECTION;
                              computeDirection(direction, 0, 0, player.posX - walker.posX, player.posY - walker.posY);
                              int heading = direction[2];
                              if(heading > 1) {
                                 walker.setScript(15, angleTable, -heading, false);
                                 walker.speed = GameCanvas.tickCount + 3;
                                 int shotX = walker.getX() - THROW_OFFSET_X[heading];
                                 int shotY = walker.getY() - PROMPT_DATA[heading];
                                 int shotDx = -KNOCKBACK[heading];
                                 int shotDy = KNOCKBACK_Y[heading];
                                 // The tables hold left-facing values. Facing right negates dx and
                                 // moves the spawn point across the enemy's x. For example, with
                                 // THROW_OFFSET_X[heading] = 6 the shot starts at x - 6 facing
                                 // left and at x + 6 facing right.
                                 if(!walker.facingLeft) {
                                    shotDx = -shotDx;
                                    shotX += THROW_OFFSET_X[heading] << 1;
                                 }

                                 allocateTypedSprite(12, shotX, shotY, shotDx, shotDy, false);
                              } else {
                                 walker.speed = GameCanvas.tickCount + 1;
                              }
                           }
                        } else if(!throwsItems) {
                           if(!usesSpecials) {
                              if(chases) {
                                 int distanceX = Math.abs(player.posX - walker.posX);
                                 int distanceY = Math.abs(player.posY - walker.posY);
                                 // Inside 32 px horizontally and 20 px vertically the enemy goes
                                 // to melee (action 3). Inside 80 px it charges (action 4, 70%) or
                                 // takes action 5 (30%), with the next decision held off for 999
                                 // ticks.
                                 if(distanceX < 32 && distanceY < 20) {
                                    walker.originY = 3;
                                    walker.speed = GameCanvas.tickCount + 5;
                                 } else if(distanceX < 80 && distanceY < 20 && !altAttack) {
                                    if(nextRandomInt(100) >= 30) {
                                       walker.originY = 4;
                                       walker.setScript(3, LABEL_DATA, LABEL_DATA.length, false);
                                       walker.speed = GameCanvas.tickCount + 999;
                                    } else {
                                       walker.originY = 5;
                                       walker.speed = GameCanvas.tickCount + 999;
                                    }
                                 } else {
                                    // The roll picks action 1 or 2 with one third chance each, or
                                    // idle with the remaining third.
                                    int roll = nextRandomInt(3);
                                    int action;
                                    if(roll == 0) {
                                       action = 1;
                                    } else if(roll == 1) {
                                       action = 2;
                                    } else {
                                       walker.scriptId = -1;
                                       walker.setScript(9, IDLE_SCRIPT, -step, true);
                                       action = 0;
                                    }

                                    walker.originY = action;
                                    turnEnemy(index);
                                 }
                              }
                           } else {
                              int action;
                              // Each action has a 50% chance. The scripts only start when canMove
                              // allows it, but the action code is kept either way.
                              if(nextRandomInt(100) < 50) {
                                 action = 7;
                              } else {
                                 action = 8;
                              }

                              walker.originY = action;
                              if(walker.originY == 7) {
                                 if(canMove(index)) {
                                    walker.setScript(6, KEY_MAP, KEY_MAP.length, false);
                                 }
                              } else if(canMove(index)) {
                                 walker.setScript(7, attackFrames, attackFrames.length, false);
                              }

                              walker.speed = GameCanvas.tickCount + nextRandomInt(20);
                           }
                        } else {
                           walker.scriptId = -1;
                           walker.frame = 4;
                           walker.originY = 0;
                           resetEnemy(index);
                           // The roll sends rolls below 35 to walking, 50/50 between directions.
                           // Rolls 35 to 54 throw, which is 20%. Rolls of 55 and above go idle.
                           int roll = nextRandomInt(100);
                           int nextTick;
                           if(roll >= 35) {
                              if(roll < 55) {
                                 walker.originY = 6;
                                 walker.setScript(5, THROW_SCRIPT, THROW_SCRIPT.length, false);
                                 nextTick = GameCanvas.tickCount + nextRandomInt(10) + 15;
                              } else {
                                 walker.originY = 0;
                                 walker.scriptId = -1;
                                 walker.setScript(9, IDLE_SCRIPT, -step, true);
                                 nextTick = 5;
                              }
                           } else if(nextRandomInt(100) < 50) {
                              walker.originY = 1;
                              nextTick = GameCanvas.tickCount + nextRandomInt(10) + 2;
                           } else {
                              walker.originY = 2;
                              nextTick = GameCanvas.tickCount + nextRandomInt(10) + 2;
                           }

                           walker.speed = nextTick;
                        }
                     }

                     // While script 3 runs, the action switch is skipped. The script is advanced
                     // here and again below, so script 3 steps twice per tick.
                     if(walker.scriptId != 3) {
                        switch(walker.originY) {
                        case 0:
                           walker.scriptId = -1;
                           walker.setScript(9, IDLE_SCRIPT, -step, true);
                           walker.originY = 0;
                           break;
                        case 1:
                           if(moveSprite(index, true, false, 3)) {
                              walker.setScript(0, WALK_SCRIPT, -step, true);
                           } else {
                              walker.originY = 2;
                              turnEnemy(index);
                           }
                           break;
                        case 2:
                           if(moveSprite(index, false, false, 3)) {
                              walker.setScript(0, WALK_SCRIPT, -step, true);
                           } else if(x < -(walker.getMaxWidth() >> 1)) {
                              // lift the enemy until it reaches a passable spot
                              boolean passable;
                              // Raises the enemy 10 px at a time. The loop only ends once
                              // isPassable reports true.
                              for(passable = false; !passable; passable = isPassable(walker, false)) {
                                 walker.posY -= 10;
                              }

                              if(!passable) {
                                 walker.setScript(2, JUMP_SCRIPT, -step, false);
                              } else {
                                 moveSprite(index, false, false, 3);
                              }
                           } else {
                              walker.originY = 1;
                              turnEnemy(index);
                           }
                           break;
                        case 3:
                        case 5: {
                           // gap is the distance between the enemy's centre and the player's
                           // centre. Below 32 px there is a 20% chance per tick to start an
                           // attack, and the enemy turns to face the player.
                           int gap = Math.abs(walker.posX + walker.getMaxWidth() / 2 - (player.posX + player.getMaxWidth() / 2));
                           if(gap < 32) {
                              if(nextRandomInt(100) < 20) {
                                 walker.originY = 3;
                                 walker.speed = GameCanvas.tickCount + bufferBytes.length + 2;
                                 byte[] script;
                                 if(altAttack) {
                                    script = ALT_ATTACK_SCRIPT;
                                 } else {
                                    script = bufferBytes;
                                 }

                                 walker.setScript(1, script, script.length, false);
                                 if(walker.posX > player.posX) {
                                    walker.facingLeft = true;
                                 } else if(walker.posX < player.posX) {
                                    walker.facingLeft = false;
                                 }
                              }

                              // Damage is dealt only on step 5 of attack script 1, and only while
                              // the enemy is touching the player.
                              if(walker.scriptId == 1 && walker.scriptPos == 5 && getContactIndex(walker, player) != -1) {
                                 triggerEvent(10);
                              }
                           } else if(walker.posX + walker.getMaxWidth() / 2 >= player.posX + player.getMaxWidth() / 2) {
                              if(moveSprite(index, true, false, 3)) {
                                 walker.setScript(0, WALK_SCRIPT, -step, true);
                              } else {
                                 walker.originY = 2;
                                 turnEnemy(index);
                              }
                           } else if(moveSprite(index, false, false, 3)) {
                              walker.setScript(0, WALK_SCRIPT, -step, true);
                           } else {
                              walker.originY = 1;
                              turnEnemy(index);
                           }

                           // Setting speed to the current tick makes the next tick take a fresh
                           // decision once the player is more than 80 px away.
                           if(gap > 80) {
                              walker.speed = GameCanvas.tickCount;
                           }
                           break;
                        }
                        case 4:
                           if(walker.posX < player.posX) {
                              if(moveSprite(index, true, false, 4)) {
                                 walker.setScript(4, MENU_DATA, MENU_DATA.length, true);
                              } else {
                                 walker.originY = 2;
                                 turnEnemy(index);
                              }
                           } else if(moveSprite(index, false, false, 4)) {
                              walker.setScript(4, MENU_DATA, MENU_DATA.length, true);
                           } else {
                              walker.originY = 2;
                              turnEnemy(index);
                           }
                           break;
                        case 6:
                           // The throw is released only on step 4 of script 5.
                           if(walker.scriptId == 5 && walker.scriptPos == 4) {
                              int shotY = walker.getY() - walker.getHeight() / 2;
                              int throwSpeed;
                              // The throw speed doubles when the centres are more than 50 px
                              // apart. For example, THROW_SPEED 9 gives dx 3 when near and 6 when
                              // far. dy is -(THROW_LIFT*7)/4 with integer division, so THROW_LIFT
                              // 4 gives -7.
                              if(Math.abs(walker.posX + walker.getWidth() / 2 - (player.posX + player.getWidth() / 2)) > 50) {
                                 throwSpeed = THROW_SPEED * 2;
                              } else {
                                 throwSpeed = THROW_SPEED;
                              }

                              int shotDx = throwSpeed / 3;
                              int shotDy = -(THROW_LIFT * 7) / 4;
                              int shotX;
                              // Shots start a third of the width in from the left when facing
                              // left, and two thirds in when facing right.
                              if(walker.facingLeft) {
                                 shotDx = -shotDx;
                                 shotX = walker.getX() + walker.getWidth() / 3;
                              } else {
                                 shotX = walker.getX() + walker.getWidth() * 2 / 3;
                              }

                              if(throwsAlt) {
                                 allocateTypedSprite(20, shotX, shotY, shotDx, shotDy, false);
                              } else {
                                 allocateTypedSprite(9, shotX, shotY, shotDx, shotDy, false);
                              }
                           }
                           break;
                        case 7:
                           if(walker.scriptId != -1) {
                              // Fires on step 1 of script 6. The spawn is 10 px left of the enemy,
                              // or 10 px right after the +20 when facing right.
                              if(walker.scriptId == 6 && walker.scriptPos == 1) {
                                 int shotX = walker.getX() - 10;
                                 int shotY = walker.getY() - 14;
                                 int shotDx = -blockWidth;
                                 if(!walker.facingLeft) {
                                    shotX += 20;
                                    shotDx = blockWidth;
                                 }

                                 allocateTypedSprite(10, shotX, shotY, shotDx, 0, false);
                              }
                           } else {
                              resetEnemy(index);
                              walker.frame = 18;
                           }
                           break;
                        case 8:
                           if(walker.scriptId == -1) {
                              resetEnemy(index);
                              walker.frame = 14;
                           }
                           break;
                        default:
                           break;
                        }
                     } else {
                        walker.advanceScript();
                     }

                     walker.advanceScript();
                  }

                  // Scripts 2 and 8 keep playing here even when the decision logic was skipped.
                  // When either ends, the enemy is removed. Any other script leaves the enemy in
                  // place.
                  if(walker.scriptId == 2) {
                     walker.mode = 0;
                     walker.advanceScript();
                     if(walker.scriptId != -1) {
                        break;
                     }
                  } else if(walker.scriptId == 8) {
                     walker.advanceScript();
                     if(walker.scriptId != -1) {
                        break;
                     }
                  } else {
                     break;
                  }

                  removeEnemy(index);
                  break;
               }
               case 5:
               case 7:
               case 10:
               case 14:
               case 15:
               case 23:
               case 25:
               case 26:
                  break;
               case 6: {
                  Actor walker = enemies[index];
                  // A value other than -1 in bounds[0] counts ticks of dying. Each tick spawns a
                  // sprite at a random point within the enemy. Starting from 0, it is removed
                  // after 10 ticks. While dying it takes no hits.
                  if(walker.bounds[0] != -1) {
                     walker.bounds[0]++;
                     int width = walker.getWidth();
                     allocateSprite(0, walker.getX() + nextRandomInt(width) - (width >> 1), walker.getY() - nextRandomInt(walker.getHeight()), false);
                     if(walker.bounds[0] >= 10) {
                        removeEnemy(index);
                        break;
                     }
                  } else {
                     int hit = findCollision(walker, 1);
                     if(hit != -1) {
                        Actor attacker = activeSprites[hit];
                        playSfx(index, SFX_BY_TYPE[attacker.state]);
                     }
                  }

                  if(GameCanvas.tickCount > walker.speed) {
                     if(walker.getX() > GameCanvas.screenWidth - 10) {
                        walker.originY = 1;
                        walker.speed = GameCanvas.tickCount + nextRandomInt(10) + 2;
                     } else if(walker.getX() < 10) {
                        walker.originY = 2;
                        walker.speed = GameCanvas.tickCount + nextRandomInt(10) + 2;
                     } else if(nextRandomInt(100) < 15) {
                        walker.originY = 7;
                        walker.speed = GameCanvas.tickCount + nextRandomInt(10) + 2;
                     }
                  }

                  int nextTick;
                  switch(walker.originY) {
                  case 1:
                     if(moveSprite(index, true, false, 1)) {
                        walker.advanceScript();
                        walker.mode = 0;
                        if(walker.state == 6) {
                           // The three frame offsets cycle through 0, 3 and 6. Each is reduced
                           // modulo 9 after the step.
                           walker.frameOffsets[1] += 3;
                           walker.frameOffsets[1] %= 9;
                           walker.frameOffsets[2] += 3;
                           walker.frameOffsets[2] %= 9;
                        }
                        // A successful move continues with the next enemy and skips the speed
                        // update. A blocked move re-decides on the next tick.
                        continue;
                     }

                     walker.originY = 0;
                     nextTick = GameCanvas.tickCount;
                     break;
                  case 2:
                     if(moveSprite(index, false, false, 1)) {
                        walker.advanceScript();
                        walker.mode = 0;
                        if(walker.state == 6) {
                           walker.frameOffsets[1] += 3;
                           walker.frameOffsets[1] %= 9;
                           walker.frameOffsets[2] += 3;
                           walker.frameOffsets[2] %= 9;
                        }
                        continue;
                     }

                     walker.originY = 0;
                     nextTick = GameCanvas.tickCount;
                     break;
                  case 7:
                     walker.mode = 0;
                     if(walker.state == 6) {
                        byte frameOffset = walker.frameOffsets[0];
                        // Fires only when frameOffsets[0] equals 8. Stepping by 3 modulo 9 reaches
                        // 8 only from 2 or 5, so other values cycle without firing.
                        if(frameOffset == 8) {
                           int shotX = walker.getX() - 14;
                           int shotY = walker.getY() - 22;
                           int shotDx = -blockWidth;
                           if(!walker.facingLeft) {
                              shotDx = blockWidth;
                              shotX += 28;
                           }

                           allocateTypedSprite(11, shotX, shotY, shotDx, 0, false);
                           walker.originY = 0;
                           nextTick = GameCanvas.tickCount + nextRandomInt(5) + 2;
                           break;
                        }

                        walker.frameOffsets[0] = (byte)((frameOffset + 3) % 9);
                     }
                     continue;
                  default:
                     continue;
                  }

                  walker.speed = nextTick;
                  break;
               }
               case 16: {
                  Actor walker = enemies[index];
                  walker.mode = 0;
                  // This unit takes no hits while in phases 2 or 3.
                  if(walker.originY != 2 && walker.originY != 3) {
                     int hit = findCollision(walker, 1);
                     if(hit != -1) {
                        playSfx(index, SFX_BY_TYPE[activeSprites[hit].state]);
                     }
                  }

                  walker.advanceScript();
                  // originY is this unit's phase. 0 is dropping in, for up to 10 ticks or until it
                  // finds ground. 1 is hovering near the player and firing. 2 is falling while
                  // spawning debris. 3 is spawning debris for 5 ticks before removal.
                  if(walker.originY == 1) {
                     if(GameCanvas.tickCount >= walker.speed) {
                        computeDirection(DIRECTION, walker.posX, walker.posY, player.posX, player.posY);
                        // The shot velocity is the direction from computeDirection scaled per
                        // axis.
                        allocateTypedSprite(13, walker.getX(), walker.getY(), DIRECTION[0] * PROJECTILE_SPEED_X, DIRECTION[1] * PROJECTILE_SPEED_Y, false);
                        int[] offset = walker.pending;
                        int spreadX = nextRandomInt(30);
                        int signX;
                        if(GameCanvas.tickCount % 2 == 0) {
                           signX = 1;
                        } else {
                           signX = -1;
                        }

                        // Both signs come from the same tick parity, so x and y shift together.
                        // For example, a spread of 12 and 4 gives an offset of (12, -54) on an
                        // even tick and (-12, -46) on an odd tick.
                        offset[0] = spreadX * signX;
                        offset = walker.pending;
                        int spreadY = nextRandomInt(10);
                        int signY;
                        if(GameCanvas.tickCount % 2 != 0) {
                           signY = -1;
                        } else {
                           signY = 1;
                        }

                        offset[1] = -(50 + spreadY * signY);
                        // The next shot comes about 40 ticks later. In between, the unit moves
                        // toward the player plus the stored offset.
                        walker.speed = GameCanvas.tickCount + 40 + nextRandomInt(1);
                     } else {
                        moveToward(walker, player.posX + walker.pending[0], player.posY + walker.pending[1], true, true, false);
                     }
                  } else if(walker.originY == 2) {
                     int width = walker.getWidth();
                     allocateSprite(0, walker.getX() + nextRandomInt(width) - (width >> 1), walker.getY() - nextRandomInt(walker.getHeight()), false);
                     int ground = getTriggerIndex(walker);
                     if(ground > -1) {
                        walker.paused = true;
                        walker.setY(walker.getY() + ground);
                        walker.originY = 3;
                        walker.phase = 0;
                     }
                  } else if(walker.originY == 3) {
                     walker.phase++;
                     int width = walker.getWidth();
                     allocateSprite(0, walker.getX() + nextRandomInt(width) - (width >> 1), walker.getY() - nextRandomInt(walker.getHeight()), false);
                     if(walker.phase >= 5) {
                        removeEnemy(index);
                     }
                  } else if(walker.originY == 0) {
                     walker.phase++;
                     int ground = getTriggerIndex(walker);
                     if(walker.phase >= 10 || ground > -1) {
                        walker.setY(walker.getY() + ground);
                        walker.originY = 1;
                        int[] offset = walker.pending;
                        int spreadX = nextRandomInt(40);
                        int signX;
                        if(GameCanvas.tickCount % 2 == 0) {
                           signX = 1;
                        } else {
                           signX = -1;
                        }

                        // This is the first hover offset. Its spread is wider than the one picked
                        // after each shot: up to 39 px in x and 19 px in y.
                        offset[0] = spreadX * signX;
                        offset = walker.pending;
                        int spreadY = nextRandomInt(20);
                        int signY;
                        if(GameCanvas.tickCount % 2 != 0) {
                           signY = -1;
                        } else {
                           signY = 1;
                        }

                        offset[1] = -(50 + spreadY * signY);
                     }
                  }
                  break;
               }
               case 17: {
                  Actor walker = enemies[index];
                  walker.advanceScript();
                  walker.mode = 0;
                  // originY is the phase here too. 1 waits for the current script to end. 2 waits
                  // for contact with the player. 3 drifts left 4 px per tick under gravity.
                  if(walker.originY == 1) {
                     if(walker.scriptId == -1) {
                        walker.setScript(2, OPTION_DATA, OPTION_DATA.length, true);
                        walker.originY = 2;
                     }
                  } else if(walker.originY == 2) {
                     if(getContactIndex(walker, player) != -1) {
                        // On contact the unit spawns something of type rate at its own position.
                        spawnSprite(walker.rate, 0, walker.getX(), walker.getY());
                        walker.setScript(3, CONTACT_SCRIPT, CONTACT_SCRIPT.length, true);
                        walker.originY = 3;
                     }
                  } else if(walker.originY == 3) {
                     walker.posX -= 4;
                     int ground = getTriggerIndex(walker);
                     int newY;
                     if(ground != -1) {
                        newY = walker.getY() - Math.abs(ground);
                     } else {
                        newY = walker.getY() + GameCanvas.deltaMs;
                     }

                     walker.setY(newY);
                     if(walker.posY >= groundLevel2) {
                        walker.posY = groundLevel2;
                     }
                  }
                  break;
               }
               default:
                  // States without their own handling reset mode every tick, so they never time
                  // out.
                  unit.mode = 0;
                  break;
               }
            }
         }
      } catch (Throwable error) {
         // Any exception, including one thrown by a helper, ends this tick's update silently.
         // Slots not yet processed wait until the next call.
         return;
      }
   }

   private static void resetSession() {
      // A guest session uses "Guest" for both the display name and the community name.
      isGuest = true;
      displayName = "Guest";
      communityName = displayName;
   }

   /**
    * Drops the cached pixel arrays and the button image. Code that uses them afterwards has to
    * cope with null until they are rebuilt.
    */
   public static void releaseImages() {
      pixelCache = null;
      rowCache = null;
      maskCache = null;
      buttonImage = null;
   }

}
