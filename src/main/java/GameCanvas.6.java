import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas driving the whole game: updateState advances logic and paint draws the frame, both
 * dispatched on currentState (0 splash, 1 title, 3 menu, 4 in-game with screenState sub-states, 7
 * loading, 8 pause, 9 rolling logo). Almost all state is static, so one instance is assumed.
 */
public final class GameCanvas extends Canvas implements
		Runnable {
	private static int currentState;
	private static int menuState;
	private static int screenState;
	private static Image[] dialogImages = new Image[4];
	private static Image[] logoNewImages = new Image[8];
	public static int currentStage = 0;
	public static boolean initialized2 = true;
	public static int lives = 3;

	
	static Fighter player = new Fighter();

	
	static Enemy[] enemies = new Enemy[20];
	static Bullet[] bullets = new Bullet[2];
	static Enemy2[] sprites = new Enemy2[20];
	static Effect[] effects = new Effect[10];
	static Animal[] animals = new Animal[20];

	static Item[] items = new Item[20];
	static Config config = new Config();
	static MissionManager controls = new MissionManager();
	private GameRenderer input = new GameRenderer(this);

	private static int rangeStart;
	private static int rangeEnd;
	private static int levelIndex;
	public static int cameraX;
	public static int bounceOffset;
	public static int screenWidth;
	public static int screenHeight;
	public static int levelCount;
	private static long lastTime;

	private static int animFrame;
	private static int bounceCount;

	public static int scrollMin = 0; // Vị trí X bắt đầu cho phép cuộn camera
	public static int attackPower = 0; // Vị trí X kết thúc cho phép cuộn camera
	private static int defensePower = 0; // Vị trí Y tối thiểu cho phép đi chuyển
	public static int bgOffsetY = 0; // Vị trí Y tối đa cho phép đi chuyển

	public static boolean isFreeScroll; // bao trùm toàn bộ level

	private static final int[][] expTable;

	private static int[][] generators;
	private static int[] generatorUsed;

	private static int cooldown;

	static Image[] dialogImages2;

	private static int scoreX;
	private static int scoreY;
	private static int offsetY;
	private static int speed;
	private static Image bgImage;
	private static int blinkTimer;
	private static boolean confirmed;

	static boolean gameOver;

	private static int cursorPoint;
	private static int endNode;
	private static int edgeMargin;
	private static int scrollX;
	private static int scrollY;
	private static int viewWidth;
	private static int viewHeight;
	private static int mapWidth;
	private static int loseCount;

	private static int[] itemWeights;
	public static Image[] hudImages;

	private static VolumeControl volumeControl;
	private int clickCount = 0;

	private static int helpScroll;
	private final byte[] rollCommands;
	private final short[][] rollFrames;

	private int rollIndex;

	private final short[][] levelData;

	private static int[] classTable;
	private static int classCount;
	private boolean canScroll;
	private boolean canSelect;
	private int musicOption;

	private static int barHeight;
	private static int fadeSteps;
	private static int blinkTick;
	private static String[] finishTexts;

	private static Player[] players;
	private static boolean[] musicPlaying;
	private static int stageClearTicks;

	static byte effectIndex;
	static boolean animalSpawned;
	static boolean bossActive;
	static boolean flagE;
	private static boolean locked;
	private static boolean exitRequested;

	private void updateState() {
		switch (currentState) {
			case 0:
				if (System.currentTimeMillis() - lastTime > 2000L)
					changeState(1);
				break;

			case 3:
				switch (menuState) {
					case 0:
						if ((clickCount -= 4) <= -screenWidth)
							clickCount = 0;
						if (canScroll && (classCount -= 15) <= classTable[levelIndex]) {
							classCount = classTable[levelIndex];
							canScroll = false;
						}
						if (canSelect && (classCount += 15) >= classTable[levelIndex]) {
							classCount = classTable[levelIndex];
							canSelect = false;
						}
						break;
				}
				break;

			case 4:
				switch (screenState) {
					case 0:
						if (!locked) {
							// While initialized2 is set, only the map, background, camera effects,
							// items and effects run; generators, player, enemies and stage checks
							// wait.
							if (initialized2) {

								MapRenderer.update(this);
								IconNames.update();

								Sprite.updateAll();
								Background.update();
								updateTransition();
								updateShake();
								updateBounce();

								// update tiềm năng
								for (int i = 0; i < items.length; i++) {
									if (items[i].isActive()) {
										items[i].update();
									}
								}

								// update hiệu ứng
								for (int i = 0; i < effects.length; i++) {
									if (effects[i].isVisible()) {
										effects[i].update();
									}
								}

								return;
							}

							// Kích hoạt generator khi camera tới gần vị trí của nó
							try {
								// Generators are activated only while the current mission is not
								// in state 2; once it reaches 2 no new ones are queued, but those
								// already running keep spawning below.
								if (MissionManager.missionStates[controls.getCurrentMission()] != 2) {
									for (int i = 0; i < Enemy.infoData.length / Enemy.infoCount; i++) {
										// A generator becomes eligible when the right edge of the
										// view plus this frame's camera step reaches its trigger X
										// (field 9 of its infoData record). generatorUsed makes
										// activation one-time per generator id.
										if ((cameraX + screenWidth) + Math.abs(levelCount) >= Enemy.infoData
												[i * Enemy.infoCount + 9] && generatorUsed[i] == 0) {
											boolean added = false;
											int generator_id = i;
											// Skip an id already held by a generator slot so the
											// same generator is never queued twice.
											for (int j = 0; j < generators.length; j++) {
												if (generators[j][3] == generator_id) {
													added = true;
													break;
												}
											}
											if (added) {
												continue;
											}
											// add vào generators
											for (int j = 0; j < generators.length; j++) {
												if (generators[j][0] == -1) {
													generatorUsed[generator_id] = 1;
													System.out.println(
															"generator i=" + j);
													generators[j][3] =
															generator_id;
													generators[j][1] =
															Enemy.infoData[generator_id *
																	Enemy.infoCount + 2];
													generators[j][2] =
															Enemy.infoData
																	[generator_id * Enemy.infoCount + 3];
													generators[j][0] = 0;
													break;
												}
											}
										}
									}
								}


								for (int i = 0; i < generators.length; i++) {
									if (generators[i][0] == 0) {
										int gen_id = i;
										int slot = 0;
										// Type 1 spawns one enemy at a time until the count runs
										// out, then frees the slot. Type 2 respawns whenever its
										// enemy dies and never frees its slot, because its count
										// is not checked and it only drops on the first spawn.
										switch (generators[gen_id][1]) {
											case 1:
												if (generators[gen_id][2] > 0) {
													// Có quái
													if (generators[gen_id][4]
															< 0) {
														// findFreeSlot returns a negative value when the
														// array is full; the spawn is then retried on a
														// later frame.
														int enemy_id =
																findFreeSlot(
																		enemies);
														System.out.println(
																"enemy_id:" +
																		enemy_id);
														if (enemy_id >= 0) {
															generators[gen_id][4] =
																	enemy_id;
															spawnEnemy(enemy_id,
																	generators[gen_id][3]);
															generators[gen_id][2]--;
														}
													} else {
														if (!enemies
																[generators[gen_id][4]]
																.isAlive()) {
															int enemy_id =
																	findFreeSlot(
																			enemies);
															System.out.println(
																	"enemy_id:" +
																			enemy_id);
															if (enemy_id >= 0) {
																generators[gen_id][4] =
																		enemy_id;
																spawnEnemy(
																		enemy_id,
																		generators[gen_id][3]);
																generators[gen_id][2]--;
															}
														}
													}
												} else {
													generators[gen_id][0] =
															-1;
												}
												break;
											case 2:
												if (generators[gen_id][4] < 0) {
													if ((slot =
															findFreeSlot(
																	enemies))
															>=
															0) {
														generators[gen_id][4] =
																slot;
														spawnEnemy(slot,
																generators[gen_id][3]);
														generators[gen_id][2]--;
													}
												} else {
													if (!enemies
															[generators[gen_id][4]]
															.isAlive()) {
														if ((slot =
																findFreeSlot(
																		enemies))
																>=
																0) {
															generators[gen_id][4] =
																	slot;
															spawnEnemy(slot,
																	generators[gen_id][3]);
														}
													}
												}
												break;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							MapRenderer.update(this);
							IconNames.update();
							player.tick();
							spawnTraps();
							spawnAnimals();
							spawnProjectiles();

							for (int i = 0; i < enemies.length; i++) {
								if (enemies[i].isAlive()) {
									enemies[i].update();
								}
							}

							for (int i = 0; i < bullets.length; i++) {
								if (bullets[i].isAlive()) {
									bullets[i].move();
								}
							}

							// update tiềm năng
							for (int i = 0; i < items.length; i++) {

								if (items[i].isActive()) {
									items[i].update();
								}
							}

							for (int i = 0; i < sprites.length; i++) {

								if (sprites[i].isActive()) {
									sprites[i].update();
								}
							}

							// update hiệu ứng
							for (int i = 0; i < effects.length; i++) {
								if (effects[i].isVisible()) {
									effects[i].update();
								}
							}

							for (int i = 0; i < animals.length; i++) {
								if (animals[i].isActive()) {
									animals[i].update();
								}
							}

							updateTransition();
							// The count of live enemies decides below whether the camera stays
							// locked to the current segment and whether the stage exit may open.
							cooldown = countActiveEnemies();

							Sprite.updateAll();
							scrollCamera(player.scrollStep);

							// On every stage except the last one linked to the current mission,
							// reaching within 6 px of the map's right edge with no enemies left
							// starts the config transition across a 6 px strip at that edge.
							if (currentStage !=
									MissionManager.stageLinks
											[controls.getCurrentMission()]
									[MissionManager.stageLinks
											[controls.getCurrentMission()].length -
											1]) {
								int gate = IconNames.getWidth() - 6;
								if ((cameraX + screenWidth) >= gate) {
									if (cooldown <= 0 && !hasFreeSlot() &&
											(!config.isBusy())) {
										config.start(gate, 0, 6, screenHeight);
									}
								}
							}

							if (currentStage != 0 &&
									MissionManager.missionStates
											[controls.getCurrentMission()] == 2 &&
									(cooldown <= 0 && !hasFreeSlot())) {
								// After the mission clears, the world-map state 6 starts only
								// after 20 frames with no enemies and no boss, so the clear is
								// shown briefly first.
								if (stageClearTicks >= 20 && !bossActive) {
									setWorldMapState(6);
								}
								stageClearTicks++;
							}

							if (config.isRunning() && !flagE && !bossActive) {
								advanceMission(0);
								config.stop();
							}

							updateShake();
							updateBounce();

							// On the last task once it is complete, the game switches to state 3
							// after 5 s. lastTime is reset on every frame that does not meet this,
							// so the 5 s count from when the condition first holds.
							if (controls.getCurrentTask() ==
									MissionManager.missionStates.length - 1 &&
									MissionManager.missionStates[controls.getCurrentTask()] ==
											2) {
								if ((System.currentTimeMillis() -
										lastTime) >
										5000) {
									setWorldMapState(3);
								}
							} else {
								lastTime = System.currentTimeMillis();
							}

							if (!player.isInvulnerable2()) {
								if (lives < 0) {
									setWorldMapState(4);
								}
							}

							controls.onTaskEvent(8, -1);

							// Thú
							if (isFreeScroll && effectIndex <= 0) {
								int animal_id = findFreeSlot(animals);
								if (animal_id >= 0) {
									System.out.println("id = " + animal_id);
									animals[animal_id].spawn(animal_id, 4,
											0, cameraX, -60, 0, 8,
											0, 20 * 8, 1);
									effectIndex++;
								}
							}
						}
						break;

					case 1:
						if (++blinkTimer > 100)
							blinkTimer = 0;

						// Keeps the selected node of itemWeights (x,y pairs, node n at 2n and
						// 2n+1) inside the view with an edgeMargin border, scrolling 2 px per
						// frame, then clamps to the map size mapWidth by loseCount.
						if (itemWeights[cursorPoint << 1] < (scrollX + edgeMargin))
							scrollX -= 2;
						else if (itemWeights[cursorPoint << 1] >
								(scrollX + viewWidth - edgeMargin))
							scrollX += 2;

						if (itemWeights[(cursorPoint << 1) + 1] < (scrollY + edgeMargin))
							scrollY -= 2;
						else if (itemWeights[(cursorPoint << 1) + 1] >
								(scrollY + viewHeight - edgeMargin))
							scrollY += 2;

						if (scrollX <= 0)
							scrollX = 0;
						else if ((scrollX + viewWidth) >= mapWidth)
							scrollX = mapWidth - viewWidth;
						if (scrollY <= 0)
							scrollY = 0;
						else if ((scrollY + viewHeight) >= loseCount)
							scrollY = loseCount - viewHeight;

						// A pending endNode is 1-based. While it is set and not confirmed, the
						// rest of this state is skipped.
						if (endNode > 0) {
							if (confirmed) {
								if (MissionManager.missionStates[endNode - 1] == 1) {
									controls.setCurrentMission(endNode - 1);
									advanceMission(1);
									confirmed = false;
								} else
									confirmed = false;
							} else
								return;
						}

						if (confirmed) {
							advanceMission(2);
							confirmed = false;
						}
						break;

					case 2:
						break;
					case 3:
						offsetY -= speed;
						// The credits roll moves up by speed each frame and ends only when it has
						// scrolled past scoreX and at least 10 s have passed.
						if ((scoreY - offsetY) >= scoreX &&
								System.currentTimeMillis() - lastTime > 10000L) {
							changeState(3);
							setHelpState(0);
							releaseResources();
						}
						break;
					case 4:
						if (System.currentTimeMillis() - lastTime > 3000L) {
							changeState(3);
							setHelpState(0);
							lives = 3;
							bgImage = null;
							System.gc();
						}
						break;
					case 6:
						// Bars grow 8 px per frame up to 44. Then fadeSteps reveals finishTexts
						// one at a time, is held at the last index, and blinkTick counts up to 10
						// after that.
						if ((barHeight += 8 ) > 44)
							barHeight = 44;
						if (barHeight == 44)
							fadeSteps++;
						if (fadeSteps > finishTexts.length)
							fadeSteps = finishTexts.length - 1;
						if (fadeSteps == finishTexts.length - 1)
							blinkTick++;
						if (blinkTick > 10)
							blinkTick = 10;
						break;
				}
				break;

			case 7:
				updateLoadProgress();
				break;
		}
	}

	protected final void paint(Graphics g) {

		switch (currentState) {
			case 0: // '\0'
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(dialogImages[0], screenWidth >> 1, 40, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(logoNewImages[3], screenWidth >> 1, 175, Graphics.TOP | Graphics.HCENTER);
				break;

			case 8:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.drawString("Trò chơi tạm dừng", screenWidth >> 1, 80, Graphics.TOP | Graphics.HCENTER);
				g.drawString("Trở về", screenWidth - 50, screenHeight - 30, Graphics.TOP | Graphics.LEFT);
				break;

			case 1: // '\001'
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(dialogImages[0], screenWidth >> 1, 40, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(logoNewImages[3], screenWidth >> 1, 175, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(dialogImages[1], screenWidth >> 1, screenHeight - dialogImages[1].getHeight(), Graphics.TOP | Graphics.HCENTER);
				break;

			case 6: // '\006'
				g.setColor(0xfff000);
				g.drawString("PAUSE", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
				break;

			case 7: // '\007'
				drawLoadingScreen(g);
				break;

			case 3: // '\003'
				paintState(g);
				break;

			case 9: // '\t'
				// helpScroll counts painted frames. When it passes the number of roll commands,
				// the intro ends and the menu starts with music according to musicOption.
				helpScroll++;
				if (helpScroll <= rollCommands.length - 1) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(dialogImages[2], screenWidth >> 1, screenHeight >> 3,
							Graphics.TOP | Graphics.HCENTER);
					// vẽ logo cuộn theo từng khung
					try {
						rollIndex++;
						if (rollIndex > rollCommands.length - 1) {
							rollIndex = 0;
						}
						// A negative command leaves the frame empty. Otherwise each frame entry is
						// 4 shorts: image number (1-based), clip rect number (1-based, sign
						// ignored), x and y, drawn offset by (32,39).
						byte command = rollCommands[rollIndex];
						if (command >= 0) {
							short[] frame = levelData[command];
							for (int i = 0; i < frame.length / 4; i++) {
								short[] clip = rollFrames[Math.abs(frame[(i << 2) + 1]) - 1];
								int x = frame[(i << 2) + 2] + 32;
								int y = frame[(i << 2) + 3] + 39;
								int imageIndex = frame[i << 2] - 1;
								if (logoNewImages[imageIndex] != null) {
									g.setClip(x, y, clip[2], clip[3]);
									g.drawImage(logoNewImages[imageIndex], x - clip[0], y - clip[1],
											Graphics.TOP | Graphics.LEFT);
								}
							}
						}
					} catch (Exception e) {
						System.out.println("drawRollLogo er: " + e);
					}
					break;
				} else {
					changeState(3);
					clearImageCache();
					if (GameUtils.musicEnabled) {
						GameUtils.stopMusic();
					}
					if (musicOption == 0) {
						playMusic(0);
					} else {
						stopMusic(0, true);
					}
					helpScroll = 0;
				}
				helpScroll = 0;
				break;

			case 4: // '\004'
				drawScreen(g);
				break;
		}
		// Frame counter wraps after 1000; getFrameCount exposes it for animation timing.
		if (++animFrame > 1000) {
			animFrame = 0;
		}
		input.paint(g);

		if (locked) {
			drawWipe(g, false, 320 + 10);
		}

		if (exitRequested) {
			drawWipe(g, true, 320 + 10);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFF);

	}

	public static int getFrameCount() {
		return animFrame;
	}

	private static void scrollCamera(int step) {

		int newCameraX = cameraX;
		int savedOffset = bounceOffset;
		levelCount = 0;

		
		// While enemies remain, the camera is held inside the expTable segment containing cameraX.
		// Example: bounds {0,240,480} with cameraX 300 limit scrolling to 240..480. With no
		// enemies the whole map width is open.
		if (cooldown > 0 || hasFreeSlot()) {
			for (int i = 0; i < expTable[currentStage].length; i++) {
				if (i + 1 < expTable[currentStage].length &&
						cameraX >= expTable[currentStage][i] &&
						cameraX < expTable[currentStage][i + 1]) {
					scrollMin = expTable[currentStage][i];
					attackPower = expTable[currentStage][i + 1];
				}
			}
			isFreeScroll = false;
		} else {
			scrollMin = 0;
			attackPower = IconNames.getWidth();
			isFreeScroll = true;
		}

		// Alive player: the camera follows by step when the player is ahead of screen centre in
		// the facing direction. Dead player: it drifts 4 px toward them at 5/8 of the screen
		// width.
		if (!player.isDead()) {
			if (player.facing == 0) {
				if (player.worldX - cameraX < screenWidth >> 1) {
					levelCount = step;
					newCameraX += step;
				}
			} else if (cameraX + screenWidth - player.worldX <
					screenWidth >> 1) {
				levelCount = step;
				newCameraX += step;
			}

		} else {
			if (player.side == 0) {
				if (player.worldX - cameraX < (screenWidth >> 3) * 5) {
					levelCount = -4;
					newCameraX += -4;
				}
			} else if (cameraX + screenWidth - player.worldX <
					(screenWidth >> 3) * 5) {
				levelCount = 4;
				newCameraX += 4;
			}
		}

		// levelCount is zeroed whenever a clamp stops the camera, because the generator trigger
		// uses it as this frame's real movement.
		if (newCameraX <= scrollMin) {
			newCameraX = scrollMin;
			levelCount = 0;
		} else if (newCameraX >= (attackPower - screenWidth)) {
			newCameraX = (attackPower - screenWidth);
			levelCount = 0;
		}

		cameraX = newCameraX;
		bounceOffset = savedOffset;

		// Final clamp to the map itself in case the segment bounds reach past it.
		if (cameraX < 0) {
			cameraX = 0;
			levelCount = 0;
		} else if (cameraX + screenWidth > IconNames.getWidth()) {
			cameraX = IconNames.getWidth() - screenWidth;
			levelCount = 0;
		}
	}

	/**
	 * Checks whether moving from a by b stays within the current scroll bounds
	 * scrollMin..attackPower; b of 0 is always allowed.
	 */
	public static boolean canMove(int a, int b) {
		if (b > 0) {
			if (a + b > attackPower) {
				return !true;
			}
		} else if (b < 0) {
			if (a + b < scrollMin) {
				return !true;
			}
		}
		return true;
	}

	/**
	 * Also refreshes defensePower and bgOffsetY from the map each call. Bounds are inclusive.
	 */
	public static boolean isInRange(int y) {
		defensePower = IconNames.getMinY();
		bgOffsetY = defensePower + IconNames.getRange();
		if (y >= defensePower && y <= bgOffsetY) {
			return true;
		}
		return !true;
	}

	/**
	 * Wraps backwards: prevIndex(0,5) is 4. A total of zero or less returns current unchanged.
	 */
	private static int prevIndex(int current, int total) {
		if (total <= 0) {
			return current;
		}
		current--;

		if (current < 0) {
			current = total - 1;
		} else {
			current = current % total;
		}

		return current;
	}

	/**
	 * Wraps forwards: nextIndex(4,5) is 0.
	 */
	private static int nextIndex(int current, int total) {
		if (total <= 0) {
			return current;
		}
		current = (current + 1) % total;
		return current;
	}
	private static void playMusic(int which) {
		try {
			players[0].prefetch();
			players[0].start();
			musicPlaying[0] = true;
		} catch (MediaException e) {
			System.err.println("music err: " + e + " 0");
		}
	}

	/**
	 * prefetch comes before stop. The musicPlaying flag is cleared only when activate is true.
	 * Media errors are ignored.
	 */
	private static void stopMusic(int which, boolean activate) {
		try {
			players[which].prefetch();
			players[which].stop();
			if (activate) {
				musicPlaying[which] = false;
			}
		} catch (MediaException e) {
		}
	}

	private static void setVolume( int level) {
		try {
			if (volumeControl != null) {
				volumeControl.setLevel(70);
			}
		} catch (Exception e) {
			System.out.println("setVolume " + e);
		}
	}
}
