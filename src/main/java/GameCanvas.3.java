import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private static int gameTicks;
   private static int screenState;
   private static int hitCount;
   public static int currentStage = 0;
   public static int lives = 3;
   static GameUtils util = new GameUtils();
   static Fighter player = new Fighter();
   static Enemy[] enemies = new Enemy[20];
   static Bullet[] bullets = new Bullet[2];
   static Enemy2[] sprites = new Enemy2[20];
   static Item[] items = new Item[20];

   static Config config = new Config();
   static MissionManager controls = new MissionManager();

   private static GameMenu gameMenu = new GameMenu();

   private static int savedValue;
   private static int savedCount;
   public static int screenWidth;
   public static int screenHeight;
   public static Font font = Font.getFont(64, 0, 8);
   private static int animFrame;
   private static boolean flashEnabled;
   private static int cursorX;
   private static int cursorY;
   private static int loadProgress;
   private static int maxSlots = 10;
   private static Image backgroundImage;
   private static String[] loadingLines;
   private static Image[] enemyImages;
   private static int chargeLevel;
   private static int animTimer;
   private static boolean dirty;
   private static boolean loadDone;
   private static int shakeX;
   private static int shakeY;
   private static int counter;
   private static int flashLevel;
   private static int comboCount;
   private static int comboTimer;
   private static int maxLevel;
   static Image[] dialogImages2;
   private static Image bgImage;
   private static String[] hintTexts;
   public static Image[] hudImages;
   private static Image[] otherImages;

   private static Image questIcon;
   private static String codeText;

   private static int speakerFrame;

   static boolean bossActive;
   static boolean flagE;
   private static boolean locked;
   private static boolean exitRequested;

   /**
    * Each call advances the load bar by maxSlots, which grows by 2 per call while LoadTask is
    * unfinished, so the bar speeds up. Progress is clamped to 200. If LoadTask.finished is set at
    * that point, progress steps back by maxSlots and the bar hovers just below full. Otherwise the
    * full bar is shown and the next state is entered.
    */
   private void updateLoadProgress() {
      System.gc();
      loadProgress = loadProgress + maxSlots;
      if (!LoadTask.finished) {
         maxSlots += 2;
      }

      if (loadProgress >= 200) {
         loadProgress = 200;
         if (LoadTask.finished) {
            loadProgress -= maxSlots;
         } else {
            // Painting synchronously makes the full bar visible before the half-second pause.
            this.repaint();
            this.serviceRepaints();

            try {
               Thread.sleep(500L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

            try {
               enterState(LoadTask.nextState);
            } catch (Exception e) {
               e.printStackTrace();
            }

            // Entering any state other than 3 from loading also sets exitRequested.
            if (LoadTask.nextState != 3) {
               exitRequested = true;
            }

            // The counters are reset so the next load starts again from 0 with a step of 10.
            loadingLines = null;
            loadProgress = 0;
            maxSlots = 10;
         }
      }
   }

   private static void drawLoadingScreen(Graphics gr) {
      // hint shown for each stage
      short[] stageHints = new short[21];
      stageHints[1] = 1;
      stageHints[2] = 1;
      stageHints[3] = 2;
      stageHints[4] = 2;
      stageHints[5] = 3;
      stageHints[6] = 3;
      stageHints[7] = 4;
      stageHints[8] = 5;
      stageHints[9] = 5;
      stageHints[10] = 6;
      stageHints[11] = 6;
      stageHints[12] = 7;
      stageHints[13] = 7;
      stageHints[14] = 8;
      stageHints[15] = 8;
      stageHints[16] = 9;
      stageHints[17] = 9;
      stageHints[18] = 10;
      stageHints[19] = 10;
      stageHints[20] = 10;
      gr.setColor(0);
      gr.fillRect(0, 0, screenWidth, screenHeight);
      // Anchor 17 is TOP|HCENTER, so the x values here are the centre of the image.
      gr.drawImage(otherImages[0], screenWidth >> 1, 5, 17);
      gr.drawImage(otherImages[1], screenWidth >> 1, (screenHeight - GameUtils.getImageHeight(otherImages[1])) / 2 - 10, 17);
      gr.drawImage(backgroundImage, screenWidth >> 1, (screenHeight - GameUtils.getImageHeight(backgroundImage)) / 2 - 10, 17);
      gr.setFont(font);
      gr.setColor(13154400);
      gr.drawString(hintTexts[stageHints[currentStage]], screenWidth >> 1, 7, 17);

      for (int line = 0; line < loadingLines.length; ++line) {
         int lineX = 10;
         // Addition binds tighter than the shift, so this is (screenHeight + image height) / 2:
         // the text starts just below the centred background image.
         int top = (screenHeight + backgroundImage.getHeight() >> 1) + 4;
         int lineHeight = font.getHeight();
         gr.drawString(loadingLines[line], lineX, top + line * lineHeight, 20);
      }

      gr.setColor(4869448);
      gr.drawRect(0, screenHeight - 4, screenWidth, 4);
      gr.setColor(GameUtils.gradientColor(25343, 14083839, loadProgress, 200));
      // This scales progress 0..200 to the screen width, multiplying before dividing so integer
      // division does not drop the fraction. For example, width 240 and progress 100 give
      // 240000/200 = 1200, times 100 = 120000, divided by 1000 = 120, which is half the width.
      int barWidth = screenWidth * 1000 / 200 * loadProgress / 1000;
      gr.fillRect(0, screenHeight - 3, barWidth, 3);
   }

   private void drawScreen(Graphics gr) {

      switch (screenState) {
      case 0:
         if (!locked) {
            try {
               TileMap.drawBackLayer(gr);
               if (flashEnabled) {
                  if (cursorY % cursorX == 0) {
                     gr.setClip(0, 0, screenWidth, screenHeight);
                     gr.setColor(16777215);
                     gr.fillRect(0, 0, screenWidth, screenHeight);
                  }
               }

               this.drawSprites(gr);

               gameMenu.draw(gr);
               TileMap.drawFrontLayer(gr);

               for (int i = 0; i < enemies.length; i++) {
                  if (enemies[i].isBarVisible()) {
                     gr.setClip(0, 0, screenWidth, screenHeight);
                     int barX = screenWidth - GameUtils.getImageWidth(enemyImages[18]);
                     int barY = screenHeight - GameUtils.getImageHeight(enemyImages[18]);
                     gr.drawImage(enemyImages[18], barX, barY, 20);
                     if (enemies[i].kind == 10) {
                        gr.drawImage(enemyImages[15], barX + 99, barY + 4, 20);
                     } else if (enemies[i].kind == 12) {
                        gr.drawImage(enemyImages[16], barX + 99, barY + 4, 20);
                     }
                     if (enemies[i].kind == 10 || enemies[i].kind == 12) {
                        // the health bar shrinks towards its right end
                        gr.setClip(barX + 4 + GameUtils.getImageWidth(enemyImages[17])
                                    - enemies[i].getHp() * GameUtils.getImageWidth(enemyImages[17]) / enemies[i].getMaxHp(),
                              barY + 18, enemies[i].getHp() * GameUtils.getImageWidth(enemyImages[17]) / enemies[i].getMaxHp(),
                              GameUtils.getImageHeight(enemyImages[17]));
                        gr.drawImage(enemyImages[17], barX + 4, barY + 18, 20);
                     }
                  }
               }

               gr.setClip(0, 0, screenWidth, screenHeight);

               gr.drawImage(enemyImages[0], 0, 0, 20);
               // The player bars are 113 px wide at full value, so hp 50 of 100 shows 56 px. The
               // energy bar below uses the same scaling.
               gr.setClip(25, 2, player.getHp() * 113 / player.getMaxHp(), 5);
               gr.drawImage(enemyImages[1], 25, 2, 20);
               gr.setClip(24, 12, player.getEnergy() * 113 / player.getMaxEnergy(), 2);
               gr.drawImage(enemyImages[2], 24, 12, 20);
               gr.setClip(0, 0, screenWidth, screenHeight);
               // One life icon is drawn per remaining life, 15 px apart.
               for (int i = 0; i < lives; ++i) {
                  gr.drawImage(enemyImages[14], 24 + 15 * i, 18, 20);
               }

               // The array holds x,y pairs, one pair for each of the two icons. Icon i uses the 15
               // px wide cell at 15*i in enemyImages[3].
               int[] iconPositions = new int[]{142, 4, 160, 4};

               for (int i = 0; i < 2; ++i) {
                  GameUtils.drawImageTransformed(gr, 15 * i, 0, 15, 16, iconPositions[i << 1], iconPositions[(i << 1) + 1], 0, enemyImages[3]);
               }

               // This takes the last quarter of the strip as the score icon.
               int scoreIconX = enemyImages[11].getWidth() * 3 / 4;
               int scoreIconWidth = enemyImages[11].getWidth() / 4;
               int scoreIconHeight = enemyImages[11].getHeight();
               int scoreY = screenHeight - 17;
               GameUtils.drawImageTransformed(gr, scoreIconX, 0, scoreIconWidth, scoreIconHeight, 10, scoreY, 0, enemyImages[11]);
               gr.setClip(0, 0, screenWidth, screenHeight);
               gr.setFont(font);
               GameUtils.drawDigitsFromString(gr, player.getScore() + "", 7, 8, scoreIconWidth + 10 + 4 + 2, scoreY + 2, hudImages[9]);

               gr.setClip(0, 0, screenWidth, screenHeight);
               int gaugeWidth = enemyImages[6].getWidth();
               // The gauge slides in or out by maxLevel px per frame. While charge is above 1 it
               // moves toward x = 0 (fully shown); otherwise it moves toward -width (hidden).
               // Sliding stops once the charge reaches 50.
               if (chargeLevel < 50) {
                  comboTimer = chargeLevel > 1 ? comboTimer + maxLevel : comboTimer - maxLevel;
                  if (comboTimer < -enemyImages[6].getWidth()) {
                     comboTimer = -enemyImages[6].getWidth();
                  } else if (comboTimer >= 0) {
                     comboTimer = 0;
                  }
               }

               gr.drawImage(enemyImages[6], comboTimer, 60, 20);
               if (!player.isInvulnerable()) {
                  gr.setColor(0);
                  // This covers the unfilled part with black. For example, charge 25 on a 100 px
                  // gauge leaves the first 50 px visible.
                  gr.fillRect(chargeLevel * gaugeWidth / 50 + comboTimer, 62, gaugeWidth - chargeLevel * gaugeWidth / 50 - 2, 3);
               } else {
                  int gaugeX = comboTimer;
                  // The invulnerable timer is scaled against 350, so a timer of 175 fills half the
                  // gauge.
                  int fillWidth = player.getInvulnerableTimer() * gaugeWidth / 350;
                  gr.setColor(0);
                  gr.fillRect(gaugeX, 61, gaugeWidth - 2, 5);
                  gr.setClip(gaugeX, 61, fillWidth, 5);
                  // Three frames cycle by animFrame to animate the full gauge.
                  gr.drawImage(enemyImages[7 + animFrame % 3], gaugeX, 61, 20);
               }

               if (player.comboCount > 1) {
                  int digitsX = 4;
                  // The digits shift right when the combo exceeds the stored charge.
                  if (chargeLevel < player.comboCount) {
                     digitsX = 8;
                  }

                  int digitWidth = enemyImages[4].getWidth() / 10;
                  int digitHeight = enemyImages[4].getHeight();
                  String comboText = player.comboCount + "";
                  GameUtils.drawDigitsFromString(gr, comboText, digitWidth, digitHeight, digitsX, 60 - enemyImages[4].getHeight() - 2, enemyImages[4]);
                  gr.setClip(0, 0, screenWidth, screenHeight);
                  gr.drawImage(enemyImages[5], comboText.length() * digitWidth + 2 + digitsX, 60 - enemyImages[5].getHeight(), 20);
               }

               if (player.comboActive) {
                  // While a combo runs, the charge mirrors the combo count. Reaching 50 switches
                  // on invulnerability once.
                  chargeLevel = player.comboCount;
                  if (chargeLevel >= 50 && !player.isInvulnerable()) {
                     player.setInvulnerable(true);
                  }
               } else if (!player.isInvulnerable() && chargeLevel > 0) {
                  int burstX = chargeLevel * gaugeWidth / 50;
                  if (burstX > 50) {
                     burstX = 50;
                  }

                  int charge = chargeLevel;
                  dirty = true;
                  flashLevel = burstX;
                  comboCount = 60;
                  // charge ranges picking the burst animation
                  int[] thresholds = new int[]{23, 39, 50};
                  if (charge <= thresholds[0]) {
                     counter = charge << 1;
                     shakeX = 0;
                  } else if (charge <= thresholds[1]) {
                     counter = (charge - thresholds[0]) * 20;
                     shakeX = 1;
                  } else {
                     counter = (charge - thresholds[1]) * 10;
                     shakeX = 2;
                  }

                  // This is the frame count of strip enemyImages[11 + shakeX]. It is used as the
                  // divisor for the frame width when drawing.
                  int[] frameCounts = new int[]{4, 4, 1};
                  shakeY = frameCounts[shakeX];
                  chargeLevel = 0;
               }

               if (dirty) {
                  gr.setClip(0, 0, screenWidth, screenHeight);
                  Image effect = enemyImages[10];
                  // The effect strip holds 5 frames, and animTimer picks the frame.
                  int frameWidth = effect.getWidth() / 5;
                  int frameHeight = effect.getHeight();
                  GameUtils.drawImageTransformed(gr, animTimer * frameWidth, 0, frameWidth, frameHeight,
                        flashLevel - (frameWidth >> 1), comboCount + 4 - (frameHeight >> 1), 0, effect);
               }

               if (loadDone) {
                  Image effect = enemyImages[11 + shakeX];
                  int frameWidth = effect.getWidth() / shakeY;
                  int frameHeight = effect.getHeight();
                  GameUtils.drawImageTransformed(gr, animTimer * frameWidth, 0, frameWidth, frameHeight,
                        flashLevel - (frameWidth >> 1), comboCount - 4 - (frameHeight >> 1), 0, effect);
               }

               if (bossActive) {
                  gr.setFont(font);
                  gr.setClip(0, 0, screenWidth, screenHeight);
                  gr.drawImage(dialogImages2[0], 0, screenHeight, 36);
                  drawWrappedText(gr, codeText, 17, screenHeight - font.getHeight() * 3 + 3, 3, screenWidth - 25, 0, 0, 16773120);
                  gr.drawImage(dialogImages2[2], screenWidth - 11, screenHeight - 11, 20);
                  Image portrait = dialogImages2[1];
                  // The portrait strip has 5 frames, one per speaker. Speaker 1 is drawn at the
                  // left edge; the others are drawn at the right edge.
                  switch (speakerFrame) {
                  case 0:
                     GameUtils.drawImageTransformed(gr, GameUtils.getImageWidth(portrait) / 5, 0, GameUtils.getImageWidth(portrait) / 5, GameUtils.getImageHeight(portrait),
                           screenWidth - GameUtils.getImageWidth(portrait) / 5, screenHeight - GameUtils.getImageHeight(dialogImages2[0]) - GameUtils.getImageHeight(portrait), 0, portrait);
                     break;
                  case 1:
                     GameUtils.drawImageTransformed(gr, 0, 0, GameUtils.getImageWidth(portrait) / 5, GameUtils.getImageHeight(portrait),
                           0, screenHeight - GameUtils.getImageHeight(dialogImages2[0]) - GameUtils.getImageHeight(portrait), 0, portrait);
                     break;
                  case 2:
                     GameUtils.drawImageTransformed(gr, GameUtils.getImageWidth(portrait) / 5 << 1, 0, GameUtils.getImageWidth(portrait) / 5, GameUtils.getImageHeight(portrait),
                           screenWidth - GameUtils.getImageWidth(portrait) / 5, screenHeight - GameUtils.getImageHeight(dialogImages2[0]) - GameUtils.getImageHeight(portrait), 0, portrait);
                     break;
                  case 3:
                     GameUtils.drawImageTransformed(gr, GameUtils.getImageWidth(portrait) / 5 * 3, 0, GameUtils.getImageWidth(portrait) / 5, GameUtils.getImageHeight(portrait),
                           screenWidth - GameUtils.getImageWidth(portrait) / 5, screenHeight - GameUtils.getImageHeight(dialogImages2[0]) - GameUtils.getImageHeight(portrait), 0, portrait);
                     break;
                  case 4:
                     GameUtils.drawImageTransformed(gr, GameUtils.getImageWidth(portrait) / 5 << 2, 0, GameUtils.getImageWidth(portrait) / 5, GameUtils.getImageHeight(portrait),
                           screenWidth - GameUtils.getImageWidth(portrait) / 5, screenHeight - GameUtils.getImageHeight(dialogImages2[0]) - GameUtils.getImageHeight(portrait), 0, portrait);
                     break;
                  default:
                     break;
                  }
               } else if (flagE) {
                  this.drawPopup(gr);
               }
            } catch (RuntimeException e) {
               e.printStackTrace();
            }
         }
         break;
      case 1:
         drawMap(gr);
         break;
      case 2:
         // hitCount selects the submenu page. Pages 2 and 5 draw nothing here.
         switch (hitCount) {
         case 0:
            this.drawMainMenu(gr);
            break;
         case 1:
            drawFrame(gr, 0);
            gr.setFont(font);
            gr.setColor(13943916);
            // Stage 0 uses the message mission, and state 0 there shows only a scouting line.
            // Later stages use the current mission.
            if (currentStage == 0) {
               int mission = MissionManager.getMessageIndex();
               if (MissionManager.missionStates[mission] == 0) {
                  gr.drawString("Đi thăm dò tình hình một chút", screenWidth >> 1, 103, 17);
               } else if (MissionManager.missionStates[mission] == 1) {
                  gr.drawString(MissionManager.missionTitles[mission], screenWidth >> 1, 103, 17);
                  int required = MissionManager.getConditionValue(mission);
                  int collected = controls.goodsCount;
                  // The remaining count never goes below 0 once enough goods are collected.
                  int remaining = 0;
                  if (required > collected) {
                     remaining = required - collected;
                  }

                  gr.drawString("Còn cần " + MissionManager.taskTexts[mission][0] + remaining + MissionManager.taskTexts[mission][1], screenWidth >> 1, 218, 17);
                  gr.drawImage(questIcon, screenWidth >> 1, (screenHeight - GameUtils.getImageHeight(questIcon)) / 2 + 8, 17);
               }
            } else {
               int mission = MissionManager.getCurrentMission();
               if (MissionManager.missionStates[mission] == 1) {
                  gr.drawString(MissionManager.missionTitles[mission], screenWidth >> 1, 103, 17);
                  int required = MissionManager.getConditionValue(mission);
                  int collected = controls.goodsCount;
                  int remaining = 0;
                  if (required > collected) {
                     remaining = required - collected;
                  }

                  gr.drawString("Còn cần " + MissionManager.taskTexts[mission][0] + remaining + MissionManager.taskTexts[mission][1], screenWidth >> 1, 218, 17);
                  gr.drawImage(questIcon, screenWidth >> 1, (screenHeight - GameUtils.getImageHeight(questIcon)) / 2 + 8, 17);
               } else if (MissionManager.missionStates[mission] == 2) {
                  gr.drawString("Chúc mừng, nhiệm vụ hoàn thành!", screenWidth >> 1, 103, 17);
               }
            }
            break;
         case 2:
         case 5:
            break;
         case 3:
            this.drawOptionsScreen(gr);
            break;
         case 4:
            this.drawHelpScreen(gr);
            break;
         case 6:
            this.drawAboutScreen(gr);
         }
         break;
      case 3:
         drawPausedScreen(gr);
         break;
      case 4:
         // Anchor 3 is HCENTER|VCENTER, which centres bgImage on the screen.
         fillBackground(gr, screenWidth, screenHeight, 0, 0);
         gr.setClip(0, 0, screenWidth, screenHeight);
         gr.drawImage(bgImage, screenWidth >> 1, screenHeight >> 1, 3);
         break;
      case 6:
         drawEndScreen(gr);
      }

   }

   /**
    * Directions 1 and 4 step the value down to a floor of 0. Directions 2 and 8 step it up to max.
    * A value already outside the range is pulled to the bound instead of stepped. Any other
    * direction returns the value unchanged.
    */
   private static int stepClamped(int value, int extra, int max, int direction) {
      switch (direction) {
      case 1:
      case 4:
         if (value > 0) {
            --value;
         } else {
            value = 0;
         }
         break;
      case 2:
      case 8:
         if (value < max) {
            ++value;
         } else {
            value = max;
         }
      }

      return value;
   }
}
