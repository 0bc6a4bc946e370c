package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Runnable {
   private static final Integer DEFAULT_MARK;
   private static final Integer SELECTED_MARK;
   private static final Integer ACTIVE_COLOR;
   public static final int[] bonusScores;
   public static final byte[] flashFrames;
   public static final int[] levelMultipliers;
   public static final byte[][] animationData;
   public static final int[] ammoCounts;
   public static final int[] ammoLimits;
   public static final int[] playerFrames;
   public static final byte[] scriptTable;
   public static final byte[] altScriptTable;
   public static final byte[] auxBytes;
   public static final byte[] summaryAnimation;
   public static final int GRAVITY;
   private static int mapColumns;
   private static int mapRows;
   private static int visibleLayers;
   private static int layerCount;
   private static int maxEnergy;
   private static int lowEnergy;
   private static int activeIndex;
   private static int visibleRows;
   private static short[] tileMap;
   private static char[] digitBuffer;
   private static Image backgroundImage;
   private static Sprite[] activeSprites;
   private static Sprite[] bulletSprites;
   private static Sprite[] bonusSprites;
   private static int groundLevel2;
   private static int barValue;
   private static int ammo;
   private static int barX;
   private static int barY;
   private static int weaponIconX;
   private static int alertTimer;
   private static int scrollOffsetY;
   private static int hudX;
   private static int hudY;
   private static int scrollOffsetX;
   public static Sprite player;
   public static Sprite[] enemies;
   public static byte labelMode;
   public static int markerCount;
   public static int specialPickups;
   public static int gameState;
   public static int markersReached;
   public static boolean sceneReady;
   public static int hitCounter;
   public static int animFrame;
   public static int summaryEnemyIndex;
   public static int weaponType;
   public static int score;
   public static int summaryBonusIndex;
   public static int visibleColumns;

   public static void paint(Graphics g) {
      int layer;
      try {
         int dx;
         int dy;
         if(true) {
            dx = -g.getTranslateX();
            dy = -g.getTranslateY();
         } else {
            dx = scrollOffsetX;
            dy = scrollOffsetY;
         }

         // Adding the negated current translation moves the origin back to the screen's top-left.
         g.translate(dx, dy);
         // States 0, 4 and 5 draw only once sceneReady is set. State 2 draws only the summary, and
         // unknown states draw nothing.
         switch(gameState) {
         case 0:
         case 4:
         case 5:
            if(!sceneReady) {
               return;
            }
            break;
         case 2: {
            // level summary: each row appears after its own delay
            drawBackground(g);
            int elapsed = GameCanvas.timers[6];
            // The box is four fifths of the screen, centred. A width of 240 gives boxW 192 and
            // boxX 24. Each row is a fifth of the box height.
            int boxW = GameCanvas.screenWidth / 5 * 4;
            int boxH = GameCanvas.screenHeight / 5 * 4;
            int boxX = GameCanvas.screenWidth - boxW >> 1;
            int boxY = GameCanvas.screenHeight - boxH >> 1;
            int rowH = boxH / 5;
            int iconY = boxY + rowH + rowH / 2;
            int textX = boxX + boxW - boxW / 2;
            g.setColor(2236962);
            int iconX = boxX + (boxW >> 2);
            g.fillRect(boxX + 2, boxY + 2, boxW, boxH);
            int step = 1;
            g.setColor(5596757);
            g.fillRect(boxX, boxY, boxW, boxH);
            g.setColor(2245666);
            g.drawRect(boxX, boxY, boxW, boxH);
            g.drawRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
            int textY = boxY + rowH;
            // The last enemy slot is hidden and given summaryAnimation. This repeats every frame
            // until spawnEnemy returns a non-negative index.
            if(summaryEnemyIndex < 0 && bonusCount() > 0) {
               enemies[enemies.length - 1].visible = false;
               summaryEnemyIndex = spawnEnemy(0, 17, 0, 0);
               enemies[enemies.length - 1].setScript(0, summaryAnimation, summaryAnimation.length, false);
               enemies[enemies.length - 1].visible = true;
            }

            if(summaryBonusIndex < 0) {
               bonusSprites[0].visible = false;
               summaryBonusIndex = spawnBonus(27, 0, 0, 0);
            }

            if(elapsed > 0) {
               player.frame = playerFrames[0];
               player.setX(iconX);
               player.setY(iconY);
               player.paint(g);
               if(elapsed > 500) {
                  GameCanvas.drawText(g, GameCanvas.formatNumber(score, 6), textX, textY);
                  textY += rowH;
               }

               iconY += rowH;
               player.advanceScript();
            }

            if(summaryEnemyIndex > -1 && elapsed > 1000) {
               enemies[summaryEnemyIndex].draw(g, iconX, iconY);
               if(elapsed > 1500) {
                  GameCanvas.drawText(g, GameCanvas.formatNumber(markersReached * levelMultipliers[GameCanvas.level], 6), textX, textY);
                  textY += rowH;
               }

               iconY += rowH;
               step = 1 + 1;
               enemies[summaryEnemyIndex].advanceScript();
            }

            // step is 2 only if the enemy row was shown. With that row, bonus appears after 2000
            // ms, its score at 2500, the total label at 3000 and the total at 3500.
            if(elapsed > 1000 * step) {
               if(summaryBonusIndex != -1) {
                  bonusSprites[summaryBonusIndex].draw(g, iconX, iconY);
                  bonusSprites[summaryBonusIndex].advanceScript();
               }

               if(elapsed > 1000 * step + 500) {
                  GameCanvas.drawText(g, GameCanvas.formatNumber(specialPickups * 500, 6), textX, textY);
                  textY += rowH;
               }

               ++step;
            }

            if(elapsed > 1000 * step) {
               GameCanvas.drawText(g, GameCanvas.getString(11), iconX - (GameCanvas.textWidth(GameCanvas.getString(11)) >> 1), textY);
               if(elapsed > 1000 * step + 500) {
                  // Total = score + specialPickups * 500 + markersReached *
                  // levelMultipliers[level]. For example, 1200 + 2 * 500 + 3 * 100 gives 2500.
                  GameCanvas.drawText(g, GameCanvas.formatNumber(score + specialPickups * 500 + markersReached * levelMultipliers[GameCanvas.level], 6), textX, textY);
                  // The prompt under the box shows only in the first half of each second, so it
                  // blinks.
                  if(System.currentTimeMillis() % 1000 < 500) {
                     GameCanvas.drawText(g, GameCanvas.getString(10), (GameCanvas.screenWidth - GameCanvas.textWidth(GameCanvas.getString(10))) / 2, boxY + boxH + 4);
                     return;
                  }
               }
            }

            return;
         }
         case 9:
            break;
         default:
            return;
         }

         drawBackground(g);
         layer = 0;
      } catch (Throwable e) {
         return;
      }

      // tile layers, 10x10 pixel tiles clipped to the map bounds
      try {
         for(; layer < layerCount; ++layer) {
            if(layer < visibleLayers) {
               int row = 0;
               GameCanvas.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               // Layers are stored one after another, each mapColumns * mapRows entries long.
               int layerOffset = layer * mapColumns * mapRows;
               // Java division truncates toward zero, so a negative camera skips rows instead.
               // With cameraY = -15, firstRow is -1 and rowShift is -5, so drawing starts at row 1
               // placed at y = 10 + 5 = 15. With cameraY = 23, row 2 is drawn at y = -3.
               int firstRow = GameCanvas.cameraY / 10;
               int rowShift = GameCanvas.cameraY % 10;
               if(firstRow < 0) {
                  row = -firstRow;
               }

               int lastRow = visibleRows;
               // Stops at the bottom edge of the map so the index never runs into the next layer.
               if(firstRow + lastRow > mapRows) {
                  lastRow = mapRows - firstRow;
               }

               int index = (firstRow + row) * mapColumns + layerOffset;
               int y = row * 10 - rowShift;
               while(row < lastRow) {
                  int col = 0;
                  int firstCol = GameCanvas.cameraX / 10;
                  int colShift = GameCanvas.cameraX % 10;
                  if(firstCol < 0) {
                     col = -firstCol;
                  }

                  int lastCol = visibleColumns;
                  if(firstCol + lastCol > mapColumns) {
                     lastCol = mapColumns - firstCol;
                  }

                  int x = col * 10 - colShift;

                  for(; col < lastCol; ++col) {
                     // Only the low byte selects a tile, and 0 means empty. Tile n is the 10x10
                     // cell at y = (n - 1) * 10 of a one-column strip. Anchor 20 is TOP | LEFT.
                     int tile = tileMap[index + (firstCol + col)] & 0xff;
                     if(tile != 0) {
                        GameCanvas.drawImageRegion(g, backgroundImage, 0, (tile - 1) * 10, 10, 10, x, y, 20);
                     }

                     x += 10;
                  }

                  ++row;
                  y += 10;
                  index += mapColumns;
               }
            }
         }
      } catch (Throwable e) {
      }

      try {
         // Slots are drawn from last to first, so lower indices end up on top. enemies needs at
         // least 8 entries.
         int enemyIndex = 8;

         while(enemyIndex != 0) {
            --enemyIndex;
            Sprite enemy = enemies[enemyIndex];
            if(enemy.visible) {
               enemy.posX = enemy.posX;
               enemy.posY = enemy.posY;
               enemy.paint(g);
            }
         }

         // the player blinks until the tick count reaches activeIndex
         if(activeIndex <= GameCanvas.tickCount || GameCanvas.tickCount % 2 != 0) {
            player.paint(g);
         }

         int beamIndex = 6;

         while(beamIndex != 0) {
            --beamIndex;
            Sprite beam = activeSprites[beamIndex];
            if(beam.visible) {
               // A beam no longer active is drawn this one last time and then hidden.
               if(!beam.active) {
                  beam.visible = false;
                  beam.active = true;
               }

               int[] colors;
               switch(beam.tick) {
               case 4: {
                  beam.draw(g, beam.getX(), beam.getY());
                  // Bits 0 to 2 of nextFrame switch red, green and blue. A value of 5 gives
                  // magenta in three shades: 255, 224 and 192.
                  int red = beam.nextFrame & 1;
                  int green = (beam.nextFrame & 2) >> 1;
                  int blue = (beam.nextFrame & 4) >> 2;
                  colors = new int[]{
                     (255 * red << 16) + (255 * green << 8) + 255 * blue,
                     (224 * red << 16) + (224 * green << 8) + 224 * blue,
                     (192 * red << 16) + (192 * green << 8) + 192 * blue};
                  break;
               }
               case 18: {
                  beam.frame = flashFrames[beam.nextFrame % flashFrames.length];
                  int offsetY = GameCanvas.fromFixed(beam.bounds[1]);
                  beam.draw(g, beam.getX() + 3, beam.getY() + offsetY);
                  beam.frame = -1;
                  beam.draw(g, beam.getX(), beam.getY());
                  int[] palette = new int[]{16777215, 16316671, 15790335, 15790328, 15263992, 15263984, 14737648, 14737640, 14211296, 13684960, 13684952, 13684944};
                  colors = new int[5];
                  // Five colours are taken walking backwards through the palette with wrap.
                  // nextFrame 1 uses indices 1, 0, 11, 10 and 9.
                  int paletteIndex = beam.nextFrame % palette.length;

                  for(int i = 0; i < colors.length; ++i) {
                     colors[i] = palette[paletteIndex];
                     --paletteIndex;
                     if(paletteIndex < 0) {
                        paletteIndex += palette.length;
                     }
                  }
                  break;
               }
               case 23: {
                  beam.draw(g, beam.getX(), beam.getY());
                  int[] palette = new int[]{16777215, 16316671, 15790335, 15790328, 15263992, 15263984, 14737648, 14737640, 14211296, 13684960, 13684952, 13684944};
                  colors = new int[5];
                  int paletteIndex = beam.nextFrame % palette.length;

                  for(int i = 0; i < colors.length; ++i) {
                     colors[i] = palette[paletteIndex];
                     --paletteIndex;
                     if(paletteIndex < 0) {
                        paletteIndex += palette.length;
                     }
                  }
                  break;
               }
               default:
                  try {
                     beam.draw(g, beam.getX(), beam.getY());
                  } catch (Throwable e) {}
                  // Other kinds have no segments, so the segment drawing is skipped.
                  continue;
               }

               // segments are drawn alternating back and forth, darkening along the beam
               int sign = 1;
               int x1 = beam.getX();
               int y1 = beam.getY();
               int colorIndex = 0;
               int toggle = 1;
               int width = GameCanvas.fromFixed(beam.bounds[0]);
               int height = GameCanvas.fromFixed(beam.bounds[1]);
               int stepY;
               int stepX;
               // Mode 0 splits the height into vertical steps and mode 1 splits the width into
               // horizontal steps. Both start half a step back so the run is centred on the
               // sprite. Any other mode draws lines one pixel apart, starting half the beam width
               // to the left.
               if(beam.mode != 0) {
                  if(beam.mode == 1) {
                     stepY = 0;
                     stepX = width / beam.attachments[1];
                     width = stepX;
                     x1 -= stepX >> 1;
                  } else {
                     stepX = 1;
                     stepY = 0;
                     x1 -= GameCanvas.fromFixed(beam.bounds[0]) >> 1;
                  }
               } else {
                  stepY = height / beam.attachments[1];
                  height = stepY;
                  y1 -= stepY >> 1;
                  stepX = 0;
               }

               int x2 = x1 + width;
               int y2 = y1 + height;

               // attachments[1] is the segment count. In modes 0 and 1 it also divides the beam
               // length, so it must not be zero there.
               for(int segment = 0; segment < beam.attachments[1]; ++segment) {
                  int left = Math.min(x1, x2);
                  int right = Math.max(x1, x2);
                  int top = Math.min(y1, y2);
                  int bottom = Math.max(y1, y2);
                  g.setColor(colors[colorIndex]);
                  if(beam.mode == 2) {
                     if(left < 0) {
                        left = 0;
                     }

                     if(top < 0) {
                        top = 0;
                     }

                     GameCanvas.setClipRect(g, left, top, right + (bottom - top), bottom);
                     g.drawLine(x1, y1, x2, y2);
                  } else {
                     GameCanvas.setClipRect(g, left, top, right, bottom);
                     g.fillRect(left, top, right - left, bottom - top);
                  }

                  int nextSign = sign + toggle;
                  y2 += sign * stepY;
                  y1 += sign * stepY;
                  x2 += sign * stepX;
                  x1 += sign * stepX;
                  if(toggle == 1 && colorIndex < colors.length - 1) {
                     ++colorIndex;
                  }

                  // Together with toggle this walks the segments outward from the centre,
                  // switching sides each time. Offsets in steps run 0, +1, -1, +2, -2, and so on.
                  // The colour moves on only after even segments, so colour indices run 0, 1, 1,
                  // 2, 2, capped at the last entry.
                  sign = -nextSign;
                  toggle = -toggle;
               }
            }
         }

         int bulletIndex = 10;

         while(bulletIndex != 0) {
            --bulletIndex;
            Sprite bullet = bulletSprites[bulletIndex];
            if(bullet.visible) {
               bullet.paint(g);
            }
         }

         int bonusIndex = 2;

         while(bonusIndex != 0) {
            --bonusIndex;
            Sprite bonus = bonusSprites[bonusIndex];
            if(bonus.visible) {
               bonus.paint(g);
            }
         }

         int translateX = g.getTranslateX();
         int translateY = g.getTranslateY();
         // The HUD is drawn in screen coordinates; the translation is restored before the
         // messages.
         g.translate(-translateX, -translateY);
         GameCanvas.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         // After tick 20 and until alertTimer + 20, the image shows 3 ticks out of every 4.
         if(GameCanvas.tickCount > 20 && GameCanvas.tickCount < alertTimer + 20 && GameCanvas.tickCount % 4 < 3) {
            g.drawImage(GameCanvas.goImage, GameCanvas.screenWidth - GameCanvas.goImage.getWidth() - 10, hudY + GameCanvas.spriteBank.getMaxHeight() + 10, 20);
         }

         g.setColor(14540253);
         g.drawLine(barX + 1, barY, barX + 1, barY);
         g.drawLine(barX, barY + 1, barX, barY + 1);
         g.setColor(12303291);
         g.drawLine(barX + 2, barY, barX + 40 - 3, barY);
         g.drawLine(barX, barY + 2, barX, barY + 6 - 2);
         g.setColor(5267568);
         g.drawLine(barX + 1, barY + 6 - 1, barX + 40 - 3, barY + 6 - 1);
         g.drawLine(barX + 40 - 2, barY + 1, barX + 40 - 2, barY + 6 - 2);
         g.setColor(16746496);
         g.fillRect(barX + 2, barY + 2, 34, 2);
         // The bar's inner fill is 34 pixels. barValue 50 of maxEnergy 100 leaves 17 empty.
         // maxEnergy must not be zero.
         int emptyWidth = 34 - 34 * barValue / maxEnergy;
         // The empty part is black, and flashes red on odd ticks at or below lowEnergy.
         g.setColor(barValue <= lowEnergy && GameCanvas.tickCount % 2 != 0 ? 16711680 : 0);
         g.fillRect(barX + 2 + (34 - emptyWidth), barY + 2, emptyWidth, 2);
         g.setColor(14540253);
         g.drawLine(hudX + 1, hudY, hudX + 1, hudY);
         g.drawLine(hudX, hudY + 1, hudX, hudY + 1);
         g.setColor(12303291);
         g.drawLine(hudX + 2, hudY, hudX + 80 - 2, hudY);
         g.drawLine(hudX, hudY + 2, hudX, hudY + 18 - 2);
         g.setColor(5267568);
         g.drawLine(hudX + 1, hudY + 18 - 1, hudX + 80 - 2, hudY + 18 - 1);
         g.drawLine(hudX + 80 - 1, hudY + 1, hudX + 80 - 1, hudY + 18 - 2);
         GameCanvas.spriteBank.frame = weaponType + 1;
         GameCanvas.spriteBank.setX(weaponIconX);
         int iconY = hudY + (18 - hudY - GameCanvas.spriteBank.getFrameHeight() >> 1);
         GameCanvas.spriteBank.setY(hudY + (18 - hudY - GameCanvas.spriteBank.getFrameHeight() >> 1));
         GameCanvas.spriteBank.paint(g);
         int countX = weaponIconX + GameCanvas.spriteBank.getMaxWidth();
         // With no weapon an icon replaces the three-digit count.
         if(weaponType == 0) {
            GameCanvas.spriteBank.frame = 0;
            GameCanvas.spriteBank.setX(countX);
            GameCanvas.spriteBank.setY(iconY);
            GameCanvas.spriteBank.paint(g);
         } else {
            digitBuffer = formatDigits(hitCounter, 3);
            GameCanvas.drawChars(g, digitBuffer, countX + 1, 6);
         }

         int ammoIconX = countX + (GameCanvas.widthOfChars(3) + 1);
         int weaponHeight = GameCanvas.spriteBank.getFrameHeight();
         GameCanvas.spriteBank.frame = 6;
         int ammoIconY = iconY + (weaponHeight - GameCanvas.spriteBank.getFrameHeight() >> 1);
         GameCanvas.spriteBank.setX(ammoIconX);
         GameCanvas.spriteBank.setY(ammoIconY);
         GameCanvas.spriteBank.paint(g);
         int ammoX = ammoIconX + GameCanvas.spriteBank.getFrameWidth() + 1;
         digitBuffer = formatDigits(ammo, 2);
         GameCanvas.drawChars(g, digitBuffer, ammoX, 6);
         digitBuffer = formatDigits(score, 6);
         GameCanvas.drawChars(g, digitBuffer, 1, 1);
         // The footer is left out while timers[1] runs and in states 4, 5 and 9.
         if(GameCanvas.timers[1] == 0 && gameState != 5 && gameState != 4 && gameState != 9) {
            labelMode = 0;
            drawLabel(g, true);
            int marker = 0;
            int markerY = GameCanvas.getFooterY() - 5;
            int markerX = 2;
            GameCanvas.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            for(; marker < markerCount; ++marker) {
               // Reached markers are green squares and the rest white, 5 pixels apart.
               g.setColor(marker < markersReached ? 65280 : 16777215);
               g.fillRect(markerX, markerY, 3, 3);
               markerX += 5;
            }

            GameCanvas.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            String livesText = Integer.toString(GameCanvas.lives);
            int livesX = GameCanvas.screenWidth - GameCanvas.textWidth(livesText) - 2;
            int livesY = GameCanvas.getFooterY() - GameCanvas.lineHeight();
            GameCanvas.drawText(g, livesText, livesX, livesY);
            int livesIconX = livesX - (GameCanvas.spriteBank.getFrameWidth() + 1);
            GameCanvas.spriteBank.frame = 7;
            GameCanvas.spriteBank.setY(livesY);
            GameCanvas.spriteBank.setX(livesIconX);
            GameCanvas.spriteBank.paint(g);
         }

         g.translate(translateX, translateY);
         int textY = GameCanvas.screenHeight / 3;
         int messageId;
         switch(gameState) {
         case 0:
            // State 0 shows message 14 for the first 15 ticks, then 15 while timers[1] is
            // non-zero.
            if(GameCanvas.tickCount >= 15) {
               if(GameCanvas.timers[1] == 0) {
                  return;
               }

               messageId = 15;
            } else {
               messageId = 14;
            }
            break;
         case 4:
            messageId = 16;
            break;
         case 5:
            GameCanvas.drawCenteredText(g, GameCanvas.getString(20), textY);
            drawLabel(g, true);
            drawLabel(g, false);
            return;
         case 9:
            messageId = 15;
            break;
         default:
            return;
         }

         String[] lines = GameCanvas.wrapText(GameCanvas.getString(messageId), GameCanvas.screenWidth - 2, null);

         for(int i = 0; i < lines.length; ++i) {
            GameCanvas.drawCenteredText(g, lines[i], textY);
            textY += GameCanvas.fontHeight * 3 / 2;
         }
      } catch (Throwable e) {
         return;
      }
   }

   private static void updateEffects() {
      int i = 10;

      while(i != 0) {
         --i;
         Sprite effect = bulletSprites[i];
         if(effect.visible) {
            // bounds holds the velocity. posX and posY are world positions, and the screen
            // position subtracts the camera.
            effect.posX += effect.bounds[0];
            effect.posY += effect.bounds[1];
            effect.setX(effect.posX - GameCanvas.cameraX);
            effect.setY(effect.posY - GameCanvas.cameraY);
            if(effect.tick == 11 || effect.tick == 12 || effect.tick == 13) {
               // Only ticks 11 to 13 fall, gaining GRAVITY / 800 of vertical speed per update.
               effect.bounds[1] += GRAVITY / 800;
            }

            effect.advanceScript();
            // An effect stays while its script runs and tickCount has not passed nextFrame. A
            // nextFrame of -1 never expires.
            if(effect.scriptId != -1 && (GameCanvas.tickCount <= effect.nextFrame || effect.nextFrame == -1)) {
               continue;
            }

            effect.visible = false;
         }
      }
   }

   private static void updateBonuses() {
      int i = 2;

      while(i != 0) {
         --i;
         Sprite bonus = bonusSprites[i];
         if(bonus.visible) {
            bonus.advanceScript();
            if(bonus.hasFrame) {
               if(!bonus.paused) {
                  // Both points one pixel below the left and right edges must be free to keep
                  // falling. If either is blocked, the bonus stops where it is.
                  if(!isBlocked(bonus.getX() - (bonus.getFrameWidth() >> 1), bonus.getY() + 1) && !isBlocked(bonus.getX() + (bonus.getFrameWidth() >> 1), bonus.getY() + 1)) {
                     if(bonus.posY >= groundLevel2) {
                        bonus.paused = true;
                        bonus.posY = groundLevel2;
                     }
                  } else {
                     bonus.paused = true;
                  }
               }

               if(!bonus.paused) {
                  // The ground check runs before the move, so a bonus can pass groundLevel2 by up
                  // to 7 and is pulled back on the next update. With groundLevel2 100, 95 goes to
                  // 103 and then 100.
                  bonus.posY += 8;
               }
            } else {
               // rises until it passes its turning point, then falls
               bonus.nextFrame += 8;
               bonus.posY -= 8;
               bonus.paused = false;
               // Rises 8 per update until above its turning point cycle, then falls.
               if(bonus.getY() < bonus.cycle) {
                  bonus.hasFrame = true;
               }
            }

            boolean touching = overlapIndex(bonus, player) > 0;
            // Setting script 31 makes the pickup count only once, because script 31 is excluded
            // here. A bonus still rising cannot be taken.
            if(touching && (bonus.paused || bonus.hasFrame) && animFrame != 7 && bonus.scriptId != 31 && bonus.scriptId != -1) {
               bonus.setScript(31, animationData[bonus.tick], animationData[bonus.tick].length, false);
               switch(bonus.tick) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
                  // Picking up the weapon already held adds its amount up to the limit. A
                  // different weapon replaces the count. weaponType is tick + 1, so 0 means no
                  // weapon.
                  if(weaponType == bonus.tick + 1) {
                     hitCounter += ammoCounts[bonus.tick];
                     if(hitCounter > ammoLimits[bonus.tick]) {
                        hitCounter = ammoLimits[bonus.tick];
                     }
                  } else {
                     hitCounter = ammoCounts[bonus.tick];
                  }

                  weaponType = bonus.tick + 1;
                  break;
               case 5:
                  ammo += ammoCounts[5];
                  if(ammo > ammoLimits[5]) {
                     ammo = ammoLimits[5];
                  }
                  break;
               case 6:
                  // Refills only the weapon held; with no weapon it does nothing.
                  if(weaponType > 0) {
                     hitCounter += ammoCounts[weaponType - 1];
                     if(hitCounter > ammoLimits[weaponType - 1]) {
                        hitCounter = ammoLimits[weaponType - 1];
                     }
                  }
                  break;
               case 27:
                  ++specialPickups;
                  break;
               default:
                  // Any other tick needs an entry in bonusScores.
                  score += bonusScores[bonus.tick];
               }

               GameCanvas.playMusic(3);
            }

            if(bonus.scriptId == -1) {
               bonus.visible = false;
            }
         }

         // Hidden once fully past the left screen edge.
         if(bonus.visible && bonus.getX() < -bonus.getFrameWidth()) {
            bonus.visible = false;
         }
      }
   }
}
