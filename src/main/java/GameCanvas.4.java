import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	static GameUtils util = new GameUtils();
	static Fighter player = new Fighter();
	static Item[] items = new Item[20];
	static Config config = new Config();
	static MissionManager controls = new MissionManager();
	private static int questIndex;
	private static int eventCount;
	public static int screenWidth;
	public static int screenHeight;
	public static Font font = Font.getFont(0x40, 0, 0x08);
	private static int animFrame;
	private static int[] enemyX;
	private static int[] enemyY;
	private static int[] enemyHp;
	private static int chargeLevel;
	private static int animTimer;
	private static boolean dirty;
	private static boolean loadDone;
	private static int shakeX;
	private static int shakeY;
	private static int counter; 
	private static int flashLevel;
	private static int comboCount;
	private static Image[] iconImages;
	private static int blinkTimer;
	private static Vector eventQueue;
	private static boolean pendingConfirm;
	private static boolean backPressed;
	static boolean gameOver;
	private static int cursorPoint;
	private static int endNode;
	private static int borderHeight;
	private static int edgeMargin;
	private static int scrollX;
	private static int hitCount2;
	private static int viewWidth;
	private static int viewHeight;
	private static int mapWidth;
	private static int loseCount;
	private static String[] hintTexts;
	private static String[] itemNames;
	private static int[] counterTable;
	private static int[] itemCounts;
	private static int[] itemWeights;
	private static int[][] linkNodes;
	private static int[][] linkCoords;
	public static Image[] hudImages;
	private int boardRow = 0;
	private int boardCol = 0;
	private int rowIndex = 0;
	private int buttonIndex = 0;
	private int cursorMode = 0;
	private int keyRepeat = 4;
	private int boardSize = 9;
	private short frameCounter = 0;
	private String message2 = "";
	private static int[][] gridA;
	private static int[][] gridB;
	private String[][] priceLabels = new String[][] { { "+  5   ", "+  8  ", "+  12", "+  21", "+  25", "+  30",
			"+  40", "+  49", "+  55" }, { "+  3   ", "+  5  ", "+  8", "+  12", "+  16", "+  22", "+  28", "+  35",
					"+  41" } };
	private int[][] priceValues = new int[][] { { 5, 8, 12, 21, 25, 30, 40, 49, 55 },
			{ 10, 20, 30, 40, 50, 60, 70, 80, 90 } };
	private int[][] goldValues = new int[][] { { 1000, 1300, 1700, 2400, 3100, 3800, 4600, 5200, 5800 },
			{ 800, 1100, 1400, 1900, 2400, 2800, 3200, 3600, 4000 } };
	private static Image[] otherImages;
	private static Image[] backgroundImages;
	private int cursorPos;
	private static int animTick;

	private void drawLevelPanel(Graphics g) {
		g.setFont(font);
		g.setClip(0, 0, screenWidth, screenHeight);
		// offSetX is the horizontal slack left after two panel halves are placed side by side;
		// halving it later centres the pair, e.g. screen 240 and half width 100 give 40, so the
		// left half starts at x 20.
		int offSetX = (screenWidth - hudImages[0].getWidth() * 2);
		int offSetY = (screenHeight - hudImages[0].getHeight()) / 2;
		g.drawImage(hudImages[0], offSetX / 2, (screenHeight - hudImages[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		// The right half is the same image drawn mirrored (transform 1) and shifted 2 pixels left
		// so the two halves overlap at the seam instead of leaving a gap.
		GameUtils.drawImageTransformed(g, 0, 0, hudImages[0].getWidth(), hudImages[0].getHeight(),
				(offSetX / 2 + hudImages[0].getWidth()) - 2, (screenHeight - hudImages[0].getHeight()) / 2,
				1, hudImages[0]);
		g.setColor(0xffffff);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(hudImages[13], screenWidth >> 1, offSetY + 2, Graphics.HCENTER | Graphics.TOP);
		for (int i = 0; i < 2; i++) {
			// Each tab image holds two frames side by side; frame i is cut from the left or right
			// half and the tabs sit 65 pixels apart.
			GameUtils.drawImageTransformed(g, i * hudImages[6].getWidth() / 2, 0, hudImages[6].getWidth() / 2,
					hudImages[6].getHeight(), (offSetX / 2) + 30 + i * 65, offSetY + 25, 0, hudImages[6]);
		}
		// The selected tab is drawn over the plain one using the frame that matches boardRow, so
		// boardRow must stay 0 or 1 to index both the sprite and the price tables.
		GameUtils.drawImageTransformed(g, this.boardRow * hudImages[5].getWidth() / 2, 0, hudImages[5].getWidth() / 2,
				hudImages[5].getHeight(), (offSetX / 2) + 30 + this.boardRow * 65, offSetY + 25, 0, hudImages[5]);
		GameUtils.drawImageTransformed(g, 0, 0, hudImages[7].getWidth(), hudImages[7].getHeight(),
				(offSetX / 2) + 23 + this.boardRow * 65, offSetY + 20, 0, hudImages[7]);
		String[] s = { "Vàng chưa đủ", "Đã trang bị vật phẩm" };
		// The scroll arrows blink together with the confirm cursor because both read the shared
		// animTick through isBlinkOn.
		if (isBlinkOn(3) == true) {
			// The down arrow shows only when the list is longer than four rows and the selection
			// is not on the last of the nine entries.
			if (this.boardSize > 4 && this.boardCol != 8) {
				GameUtils.drawImageTransformed(g, 0, 0, hudImages[2].getWidth(), hudImages[2].getHeight(), offSetX + 62, 210,
						0, hudImages[2]);
			}
			if (this.boardCol > 3) {
				GameUtils.drawImageTransformed(g, 0, 0, hudImages[2].getWidth(), hudImages[2].getHeight(), offSetX + 62, 136,
						2, hudImages[2]);
			}
		}
		GameUtils.drawImageTransformed(g, 0, 0, hudImages[8].getWidth(), hudImages[8].getHeight(),
				(offSetX / 2) + 9, 141 + this.rowIndex * 18, 0, hudImages[8]);
		for (int i = 0; i < this.boardSize; i++) {
			// Clip is reset on every pass because the list text and icons must not spill outside
			// the 150 by 72 list box, which is four rows of 18 pixels.
			g.setClip((offSetX / 2) + 2, 135, 150, 72);
			if (this.boardRow == 0) {
				g.drawImage(hudImages[15], (offSetX / 2) + 39, 142 + i * 18, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(hudImages[14], (offSetX / 2) + 39 , 142 + i * 18, Graphics.LEFT | Graphics.TOP);
			}
			g.drawString(this.priceLabels[this.boardRow][i], (offSetX / 2) + 52 + 10, 138 + i * 18 + this.frameCounter,
					Graphics.LEFT | Graphics.TOP);
		}

		if (this.boardRow == 1) {
			// Comparing the selected price with the player's current power picks the up or down
			// indicator; equal values draw neither.
			if (player.getPowerA() > this.priceValues[this.boardRow][this.boardCol]) {
				g.drawImage(hudImages[12], (offSetX / 2) + 104 - 3, 142 + this.rowIndex * 18,
						Graphics.LEFT | Graphics.TOP);
			} else if (player.getPowerA() < this.priceValues[this.boardRow][this.boardCol]) {
				g.drawImage(hudImages[11], (offSetX / 2) + 104 - 3, 142 + this.rowIndex * 18,
						Graphics.LEFT | Graphics.TOP);
			}
		} else if (player.getPowerB() > this.priceValues[this.boardRow][this.boardCol]) {
			g.drawImage(hudImages[12], (offSetX / 2) + 104, 142 + this.rowIndex * 18, Graphics.LEFT | Graphics.TOP);
		} else if (player.getPowerB() < this.priceValues[this.boardRow][this.boardCol]) {
			g.drawImage(hudImages[11], (offSetX / 2) + 104, 142 + this.rowIndex * 18, Graphics.LEFT | Graphics.TOP);
		}

		// Visible window of at most four rows of the list
		int i = this.cursorPos;
		int k;
		// Near the top of the list the window starts at cursorPos; a list shorter than four rows
		// shows just its own length. Otherwise the window is always the four rows from cursorPos.
		if (this.boardCol < this.keyRepeat - 1) {
			k = this.boardSize < 4 ? this.boardSize : this.boardCol + 4;
		} else {
			i = this.cursorPos;
			k = this.cursorPos + 4;
		}

		int j = 0;
		// The non-short-circuit & still stops the loop correctly, and j caps the visible rows at
		// four whatever k is.
		for (; i < k & j < 4; j++) {
			// A value other than -1 in gridB marks the equipped entry for this board, which gets
			// an extra marker.
			if (gridB[this.boardRow][i] != -1) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(hudImages[10], (offSetX / 2) + 33 + 58 + 5, 143 + j * 18, Graphics.LEFT | Graphics.TOP);
			}
			// Icons come from a 16 by 16 grid sheet, column chosen by boardRow and row by list
			// index, e.g. row 1 index 2 is cut at (16, 32).
			GameUtils.drawImageTransformed(g, this.boardRow << 4, i << 4, 16, 16, (offSetX / 2) + 10, 140 + j * 18,
					0, hudImages[3]);
			GameUtils.drawScore(g, hudImages[9], (offSetX / 2) + 136, 145 + j * 18, 7, hudImages[9].getHeight(),
					this.goldValues[this.boardRow][i], 3);
			i++;
		}

		if (this.cursorMode == 1) {
			GameUtils.drawOutlinedString("Xác định mua", offSetX - 28, 218, 0x928e68, 0x000000,
					g);
			GameUtils.drawOutlinedString("ok", 135, 218, 0x928e68, 0x000000, g);
			GameUtils.drawOutlinedString("ko", 160, 218, 0x928e68, 0x000000, g);
			if (isBlinkOn(3) == true) {
				GameUtils.drawImageTransformed(g, 0, 0, 4, 7, 122 + this.buttonIndex * 25 + 5, 223, 1,
						hudImages[1]);
			}
		} else {
			GameUtils.drawOutlinedString("Trở về", offSetX + 50 + 25, 216, 0x928e68, 0x000000,
					g);
		}
		  
		
		// The shortage message is shown only while the player still cannot afford the selected
		// entry, so it disappears once gold is enough.
		if (player.gold < this.goldValues[this.boardRow][this.boardCol]) {
			GameUtils.drawOutlinedString(this.message2, (screenWidth - this.font.stringWidth(this.message2)) / 2, 218, 0xffff008, 0x000000, g);
		}
		// The equipped notice is recognised by its length alone, so any message2 of equal length
		// would also be shown here.
		if (this.message2.length() == s[1].length()) {
			GameUtils.drawOutlinedString(this.message2, (screenWidth - this.font.stringWidth(this.message2)) / 2, 218, 0xffff008, 0x000000, g);
		}

		// animTick advances once per panel draw and is the only clock for isBlinkOn on this panel.
		animTick++;
	}

	/**
	 * Only one entry per board may be marked: every slot is cleared to -1 before the chosen column
	 * is set to 0.
	 */
	private static void resetLevel(int boardRow, int boardCol) {
		for (int i = 0; i < gridB[boardRow].length; i++) {
			gridB[boardRow][i] = -1;
		}
		gridB[boardRow][boardCol] = 0;
		gridA[boardRow][boardCol] = 0;
	}

	// True during the first half of a six-tick blink cycle
	private static boolean isBlinkOn(int n) {
		// Wrapping at 6 keeps the counter bounded; ticks 0 to 2 give true and 3 to 5 give false.
		// The argument is not read.
		if (animTick >= 6) {
			animTick = 0;
		}
		if (animTick / 3 % 2 == 0) {
			return true;
		}
		return false;
	}

	// ********************* MAP START
	private static void clearImageCache() {
		for (int i = 0; i < backgroundImages.length; i++) {
			backgroundImages[i] = null;
		}
	}

	private static void initMap() {
		mapWidth = iconImages[0].getWidth();
		loseCount = iconImages[0].getHeight();
		// When the map image fits between the borders, the border height grows so the map is
		// centred vertically.
		if (screenHeight - (borderHeight << 1) >= loseCount) {
			borderHeight = (screenHeight - loseCount) >> 1;
		}
		for (int i = 0; i < MissionManager.missionStates.length; i++) {
			if (MissionManager.missionStates[i] > 0) {
				// counterTable is offset by one from missionStates because index 0 is the starting
				// node.
				counterTable[i + 1] = 1;
			}
		}
		cursorPoint = endNode;
		// itemWeights stores x,y pairs per node, so node n's x is at 2n and y at 2n+1; the + 1
		// applies before the shift, e.g. task 2 reads indices 6 and 7.
		scrollX = itemWeights[MissionManager.getCurrentTask() + 1 << 1] - edgeMargin;
		hitCount2 = itemWeights[(MissionManager.getCurrentTask() + 1 << 1) + 1] - edgeMargin;
		viewWidth = screenWidth;
		viewHeight = screenHeight - (borderHeight << 1);
		computeConnections();
	}

	// Marks the links between opened nodes and queues the nodes reachable from the current one
	private static void computeConnections() {
		// Negative marks from the previous pass are turned back to positive first, so only links
		// touching the current endNode stay highlighted.
		eventCount = 0;
		eventQueue.removeAllElements();
		eventQueue.addElement(new StringBuffer().append(endNode).toString());
		for (int i = 0; i < counterTable.length; i++) {
			if (counterTable[i] < 0) {
				counterTable[i] = -counterTable[i];
			}
		}
		for (int i = 0; i < linkNodes.length; i++) {
			// A link counts as open when both of its end nodes are open.
			if (Math.abs(counterTable[linkNodes[i][0]]) > 0 && Math.abs(counterTable[linkNodes[i][1]]) > 0) {
				itemCounts[i] = 1;
			}
			for (int j = 0; j < linkNodes[i].length; j++) {
				if (linkNodes[i][j] == endNode) {
					// Each link has exactly two ends; (j + 1) % 2 picks the other one.
					int k = (j + 1) % 2;
					if (Math.abs(counterTable[linkNodes[i][k]]) > 0) {
						eventQueue.addElement(new StringBuffer().append(linkNodes[i][k]).toString());
						// -1 tags the current node, its reachable neighbour and the link between
						// them so drawMap draws them with the other frame.
						counterTable[linkNodes[i][k]] = -1;
						counterTable[linkNodes[i][j]] = -1;
						itemCounts[i] = -1;
					}
				}
			}
		}
	}

	private void drawMap(Graphics g) {
		int centerX = screenWidth / 2;
		int j = 0;
		int k = 0;
		int m = 0;
		int n = 0;
		int i1 = 0;
		int i2 = 0;
		int lineH = font.getHeight();
		g.setFont(font);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// The map is clipped to the band between the borders only when it is taller than that
		// band.
		if (screenHeight - (borderHeight << 1) < loseCount) {
			g.setClip(0, borderHeight, screenWidth, screenHeight - (borderHeight << 1));
		}
		g.drawImage(iconImages[0], -scrollX, borderHeight - hitCount2, Graphics.LEFT | Graphics.TOP);
		Image linePointImg = iconImages[3];
		n = linePointImg.getWidth() >> 1;
		i1 = linePointImg.getHeight();
		k = 0;
		m = 0;
		// Node sprites have two frames side by side; a negative mark uses the left frame and a
		// positive one the right, while zero nodes are skipped.
		for (int i = 0; i < counterTable.length; i++) {
			if (counterTable[i] == 0) {
				continue;
			}
			if (counterTable[i] < 0) {
				k = 0;
			} else if (counterTable[i] > 0) {
				k = 0 + n;
			}
			j = itemWeights[i << 1] - scrollX - (n >> 1);
			// The 40 pixel offset places the map points below the title bar in both node and link
			// drawing; changing one without the other misaligns them.
			m = itemWeights[(i << 1) + 1] + 40 - hitCount2 - (i1 >> 1);
			g.setClip(j, m, n, i1);
			g.drawImage(linePointImg, j - k, m, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		Image lineImg = iconImages[4];
		n = lineImg.getWidth() >> 1;
		i1 = lineImg.getHeight();
		k = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			if (itemCounts[i] == 0) {
				continue;
			}
			if (itemCounts[i] < 0) {
				k = 0;
			} else if (itemCounts[i] > 0) {
				k = 0 + n;
			}
			for (int subIdx = 0; subIdx < linkCoords[i].length >> 1; subIdx++) {
				j = linkCoords[i][subIdx << 1] - scrollX - (n >> 1);
				m = linkCoords[i][(subIdx << 1) + 1] + 40 - hitCount2 - (i1 >> 1);
				g.setClip(j, m, n, i1);
				g.drawImage(lineImg, j - k, m, Graphics.LEFT | Graphics.TOP);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		Image imgX = iconImages[5];
		n = imgX.getWidth() / 2;
		i1 = imgX.getHeight();
		GameUtils.drawImageTransformed(g, blinkTimer % 2 * n, 0, n, i1,
				itemWeights[cursorPoint << 1] - (n >> 1) - scrollX,
				itemWeights[(cursorPoint << 1) + 1] - (i1 >> 1) + 40 - hitCount2, 0,
				imgX);
		int missionIdx;
		// State 1 marks the current task's node, state 2 draws the flag at node 0 instead.
		if (MissionManager.missionStates[MissionManager.getCurrentTask()] == 1) {
			Image img1 = iconImages[6];
			n = img1.getWidth() / 4;
			i1 = img1.getHeight();
			i2 = blinkTimer % 4 * n;
			GameUtils
					.drawImageTransformed(
							g,
							i2,
							0,
							n,
							i1,
							itemWeights[MissionManager.getCurrentTask() + 1 << 1] - (n >> 1) - scrollX,
							itemWeights[(MissionManager.getCurrentTask() + 1 << 1) + 1] - i1 + 40
									- hitCount2 - blinkTimer % 4, 0, img1);
		} else if (MissionManager.missionStates[MissionManager.getCurrentTask()] == 2) {
			Image flagImg = iconImages[6];
			n = flagImg.getWidth() / 4;
			i1 = flagImg.getHeight();
			GameUtils.drawImageTransformed(g, blinkTimer % 4 * n, 0, n, i1, itemWeights[0] - (n >> 1) - scrollX,
					itemWeights[1] - i1 + 40 - hitCount2 - blinkTimer % 4, 0,
					flagImg);
		}
		Image pinImg = iconImages[7];
		n = pinImg.getWidth() / 4;
		i1 = pinImg.getHeight();
		i2 = blinkTimer % 4 * n;
		int activeTasks[] = MissionManager.getActiveMissions();
		for (int i = 0; i < activeTasks.length; i++) {
			missionIdx = MissionManager.missionStates[activeTasks[i]];
			if (missionIdx != 1) {
				continue;
			}
			m = itemWeights[activeTasks[i] + 1 << 1] - (n >> 1) - scrollX;
			k = itemWeights[(activeTasks[i] + 1 << 1) + 1] - i1 + 40 - hitCount2 - blinkTimer % 4;
			GameUtils.drawImageTransformed(g, i2, 0, n, i1, m, k, 0, pinImg);
		}
		Image startFlagImg = iconImages[8];
		n = startFlagImg.getWidth() / 3;
		i1 = startFlagImg.getHeight();
		i2 = blinkTimer % 3 * n;
		m = itemWeights[endNode << 1] - (n >> 1) - scrollX;
		k = itemWeights[(endNode << 1) + 1] - i1 + 40 - hitCount2;
		// The start flag is mirrored when the cursor lies left of the end node so it faces the
		// cursor.
		if (itemWeights[cursorPoint << 1] < itemWeights[endNode << 1]) {
			GameUtils.drawImageTransformed(g, i2, 0, n, i1, m, k, 1, startFlagImg);
		} else {
			GameUtils.drawImageTransformed(g, i2, 0, n, i1, m, k, 0, startFlagImg);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, borderHeight);
		g.fillRect(0, screenHeight - borderHeight, screenWidth, borderHeight);
		Image borderImg = iconImages[1];
		Image border1 = iconImages[2];
		Image border2;
		n = borderImg.getWidth();
		// Border tiles are rounded up so a partial last tile still covers the screen edge.
		int count = screenWidth / n;
		if (screenWidth % n != 0) {
			count = screenWidth / n + 1;
		}
		for (j = 0; j < count; j++) {
			g.drawImage(borderImg, 0 + j * n, borderHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(border1, 0 + j * n, screenHeight - borderHeight, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xc8b860);
		border2 = otherImages[0];
		n = border2.getWidth();
		j = screenWidth - n >> 1;
		g.drawImage(otherImages[0], j, 5, Graphics.LEFT | Graphics.TOP);
		g.drawString(hintTexts[cursorPoint],centerX , 7, Graphics.HCENTER | Graphics.TOP);
		// Only one overlay shows at a time, with back first, then confirm, then game over.
		if (backPressed) {
			Image backBg = otherImages[1];
			n = backBg.getWidth();
			int k0 = backBg.getHeight();
			j = screenWidth - n >> 1;
			k = screenHeight - k0 >> 1;
			g.drawImage(backBg, j, k, Graphics.LEFT | Graphics.TOP);
			g.drawString("Trở về menu chính", centerX, k + 5 + lineH + 5, Graphics.HCENTER | Graphics.TOP);
			drawSoftKeys(g, "Xác định", "Hủy bỏ", 0xc8b860);
		} else if (pendingConfirm) {
			Image offSetXBg = otherImages[1];
			n = offSetXBg.getWidth();
			int k1 = offSetXBg.getHeight();
			j = screenWidth - n >> 1;
			k = screenHeight - k1 >> 1;
			g.drawImage(offSetXBg, j, k, Graphics.LEFT | Graphics.TOP);
			for (i2 = 0; i2 < itemNames.length; i2++) {
				g.drawString(itemNames[i2], j + 13, k - 10 + lineH + i2 * lineH + 2, Graphics.LEFT | Graphics.TOP);
			}
			drawSoftKeys(g, "Tiến vào ", "Hủy bỏ", 0xc8b860);
		} else if (gameOver) {
			Image offsetXBg = otherImages[1];
			n = offsetXBg.getWidth();
			int k2 = offsetXBg.getHeight();
			j = screenWidth - n >> 1;
			k = screenHeight - k2 >> 1;
			g.drawImage(offsetXBg, j, k, Graphics.LEFT | Graphics.TOP);
			g.drawString("Nhiệm vụ hoàn thành", centerX, k + 8, Graphics.HCENTER | Graphics.TOP);
			g.drawLine(j + 10, k + 9 + lineH, j + n - 10, k + 9 + lineH);
			if (MissionManager.rewardType != null) {
				if (animFrame % 2 == 0) {
					g.setColor(0xffffff);
				} else {
					g.setColor(0xff0000);
				}
			
				g.drawString(MissionManager.rewardType + "+" + MissionManager.rewardAmount, centerX, k - 15 + lineH * 3,
						Graphics.HCENTER | Graphics.TOP);
			}
			drawSoftKeys(g, "Xác định", null, 0xc8b860);
		} else {
			drawSoftKeys(g, "Lựa chọn", "Hủy bỏ", 0xc8b860);
		}
	}

	private static void drawSoftKeys(Graphics g, String leftText, String rightText, int color) {
		g.setFont(font);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (leftText != null) {
			g.setColor(0);
			g.drawString(leftText, 5 + 1, screenHeight - 5 + 1, Graphics.LEFT | Graphics.BOTTOM);
			g.setColor(color);
			g.drawString(leftText, 5, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (rightText != null) {
			g.setColor(0);
			g.drawString(rightText, screenWidth - 5 + 1, screenHeight - 5 + 1, Graphics.RIGHT | Graphics.BOTTOM);
			g.setColor(color);
			g.drawString(rightText, screenWidth - 5, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	private void updateTransition() {
		// dirty holds the transition for six ticks before the slide begins.
		if (dirty) {
			animTimer++;
			if (animTimer > 5) {
				animTimer = 0;
				dirty = false;
				loadDone = true;
			}
		}

		if (loadDone) {
			// shakeX selects the slide direction and also which bonus applyTransitionReward raises
			// with the accumulated counter.
			switch (shakeX) {
			case 0:
				if (++animTimer >= shakeY) {
					animTimer = 0;
				}
				flashLevel--;
				comboCount += 6;
				if (flashLevel <= 15) {
					flashLevel = 15;
				}
				if (comboCount >= screenHeight - 5) {
					comboCount = screenHeight - 5;
					loadDone = false;
					applyTransitionReward(counter);
					counter = 0;
					animTimer = 0;
					return;
				}
				break;
			case 1:
				if (++animTimer >= shakeY) {
					animTimer = 0;
				}
				flashLevel++;
				comboCount -= 5;
				if (flashLevel >= screenWidth - 40) {
					flashLevel = screenWidth - 40;
				}
				if (comboCount <= 20) {
					comboCount = 20;
					loadDone = false;
					applyTransitionReward(counter);
					counter = 0;
					animTimer = 0;
					return;
				}
				break;
			case 2:
				if (++animTimer >= shakeY) {
					animTimer = 0;
				}
				flashLevel++;
				comboCount -= 5;
				if (flashLevel >= screenWidth - 40) {
					flashLevel = screenWidth - 40;
				}
				// Unlike the other two cases this one does not return, so the rest of the update
				// still runs in the finishing tick.
				if (comboCount <= 0) {
					comboCount = 0;
					loadDone = false;
					applyTransitionReward(counter);
					counter = 0;
					animTimer = 0;
				}
				break;
			}
		}

	}

	private static void applyTransitionReward(int loop) {
		switch (shakeX) {
		case 0:
			player.setBonusA(player.getBonusA() + loop);
			break;
		case 1:
			player.setBonusB(player.getBonusB() + loop);
			break;
		case 2:
			player.setBonusC(player.getBonusC() + loop);
			break;
		}
	}

	private static void setNode(int i, int x, int y, int v) {
		enemyX[i] = x;
		enemyY[i] = y;
		enemyHp[i] = v;
	}
}
