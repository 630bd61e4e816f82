/*
 * Draws and drives the menu screens of a Canvas-based game: a two-entry stage menu, a grid menu
 * with blinking "new" badges, a stats summary, a part or colour picker with a purchase popup, and
 * the shared header, panel and corner-button chrome. Every screen method is called once per frame
 * and shares static state: currentState picks the screen, menuDepth indexes selectedChoices and
 * menuDirty, and stateEntered marks the first frame. On that first frame, or when menuDirty is
 * set, a screen draws its static parts once. On every frame it registers touch buttons, reads
 * keyStates and hands control to processKey, selectItem, goBack or enterState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private static int[]          slotData;
	private static int[][]        menuTable;
	private static int[]          stageData;
	private static int[][]        statTypes;
	private static int[][][]      frameData;
	static final int              CONFIG_FLAG;
	static final int[][]          CAR_DATA;
	private static int[]          tableData;
	/**
	 * When true, drawDetailScreen shows showResultMenu instead of its list, and showInfoPair draws
	 * no corner buttons.
	 */
	private static boolean        popupActive;
	/**
	 * Choice in the two-button popup: 1 or 2. Confirm returns it and left or right swaps it with 3
	 * - battleTurn.
	 */
	private static int            battleTurn;
	static Graphics               gc;
	/**
	 * Indexed by key id. A negative entry counts as a press this frame. Here 19 is back, 15/18/6
	 * confirm, and 11/12, 3/9, 13/14 and 5/7 move.
	 */
	static byte[]                 keyStates;
	static int                    frameCounter;
	static long                   startTime;
	/**
	 * Screen id. Shared helpers such as showDialog and showInfoPair branch on it, so a new screen
	 * id must be checked against those branches.
	 */
	static int                    currentState;
	private static int            previousState;
	/**
	 * True on the first frame of a state. Screens use it to reset their highlight and to draw
	 * static artwork only once.
	 */
	private static boolean        stateEntered;
	private static Image          offscreenImage;
	private static boolean        redraw;
	private static int            blinkFrame;
	private static int[]          selectedChoices;
	/**
	 * One flag per menu depth. Setting it makes the screen at that depth repaint its static part
	 * on the next frame.
	 */
	private static boolean[]      menuDirty;
	private static int[]          parentMenus;
	private static int            menuDepth;
	private static int            currentMenu;
	/**
	 * Element 0 is the car index used by all screens here. Elements 1 and 2 index frameData in
	 * buildOptionLabels.
	 */
	static byte[]                 playerChoices;
	private static int[]          recordData;
	static int[]                  scoreData;
	private static int[]          timerData;
	private static byte[]         partOptionCounts;
	private static int[][]        partNameIds;
	/**
	 * Indexed [category][option][0]. The value is in thousands of coins, so a stored 3 costs 3000.
	 */
	private static byte[][][]     partPrices;
	private static int[]          installedStats;
	private static int[]          previewStats;
	/**
	 * Indexed [car][category]. Category 0 holds the colour index, which is also used as the frame
	 * of the car icon sprite.
	 */
	private static byte[][]       installedParts;
	private static byte[]         previewParts;
	private static int[][]        carColors;
	private static short[][]      baseStats;
	private static int            scrollValue;
	private static boolean        metricUnits;
	static boolean                soundEnabled;
	private static int[]          statsCounts;
	private static byte[][]       trackRecords;
	private static int            coins;
	private static int            coinsSpent;
	static Sprite[]               sprites;
	private static Sprite[]       uiSprites;
	private static String[]       optionLabels;
	private static String         rightLabel;
	private static String         leftLabel;
	private static boolean        overlayVisible;
	private static boolean        backgroundReady;
	/**
	 * One entry per grid item: -1 means no badge, 0 means a badge is pending, and a positive value
	 * is the x position of the blinking badge.
	 */
	private static int[]          newMarkers;
	private static int            partCategory;
	private static boolean        partsChanged;
	private static boolean        colorMode;
	private static byte[]         trackStates;
	/**
	 * Indexed [car][category][option]. 0 blocks installing, 1 offers a purchase and blinks a
	 * marker, and 2 is written once bought.
	 */
	private static byte[][][]     partStates;
	private static int            pointerX;
	private static int            pointerY;
	private static boolean        pointerPressed;
	/**
	 * Id of the touch button being held. Drawing calls compare it with their own id (1, 4, 6, 17,
	 * 1000) to show the pressed look.
	 */
	private static int            pressedButton;
	private static int            buttonFrame;
	private static MenuButton     menuButton;

	/**
	 * Fills the two optionLabels from frameData[playerChoices[1]][selection]. Entries 0 and 1 are
	 * statTypes rows whose element 1 is a string id, and entries 2 and 3 are the numbers appended
	 * to them.
	 */
	private static void buildOptionLabels() {
		optionLabels[0] = null;
		optionLabels[1] = null;
		byte playerId = playerChoices[1];
		int weaponSelection = playerChoices[2];

		// In state 28 the highlighted row is previewed instead of the committed playerChoices[2].
		if (currentState == 28) {
			weaponSelection = selectedChoices[menuDepth];
		}
		optionLabels[0] = DataReader
				.GetString(statTypes[frameData[playerId][weaponSelection][0]][1]);
		optionLabels[1] = DataReader
				.GetString(statTypes[frameData[playerId][weaponSelection][1]][1]);
		// Stat type 5 carries a unit, string 21 when metric and 22 otherwise, added before the
		// number is joined.
		if (frameData[playerId][weaponSelection][0] == 5) {
			int unit = metricUnits ? 21 : 22;
			optionLabels[0] = optionLabels[0] + " " + DataReader.GetString(unit);
		}
		if (frameData[playerId][weaponSelection][1] == 5) {
			int unit = metricUnits ? 21 : 22;
			optionLabels[1] = optionLabels[1] + " " + DataReader.GetString(unit);
		}

		// Label i takes its number from element i + 2, so label 0 uses element 2 and label 1 uses
		// element 3.
		for (int i = 0; i < 2; i++) {
			optionLabels[i] = Sprite.JoinString(optionLabels[i],
					Integer.toString(frameData[playerId][weaponSelection][i + 2]));
		}
	}

	private static void enableMetric() {
		metricUnits = true;
	}

	/**
	 * Keeps title and subtitle in rightLabel and leftLabel so later frames can call
	 * showInfoPair(rightLabel, leftLabel) without the strings. It then draws the header, corner
	 * buttons, coin count and list panels, choosing each by currentState.
	 */
	private static void showDialog(String choiceLabel, String title,
			String subtitle, boolean drawButtonLabels) {
		rightLabel = title;
		leftLabel = subtitle;

		// The full screen is repainted underneath only once the background is ready and no overlay
		// is showing.
		if (!overlayVisible && backgroundReady) {
			drawScreen(false);
		}
		// For string 140 the header artwork is drawn with no caption.
		if (choiceLabel != null
				&& choiceLabel.equals(DataReader.GetString(140))) {
			sprites[27].paint(gc, 53, 0, 0, 0);
		} else {
			if (choiceLabel != null && (!overlayVisible || menuDepth == 1)) {
				sprites[27].paint(gc, 53, 0, 0, 0);
				uiSprites[1].setFrame(1);
				drawText(choiceLabel, 1, 5, 8, 6);
			}
		}

		// Corner buttons: none in 59 or 31, only the right one in 27 and 29 (title goes in as
		// textLeft), and both elsewhere when subtitle is non-null.
		if (currentState != 59) {
			if (currentState == 27 || currentState == 29) {
				showInfoPair(title, null);
			} else {
				if (currentState != 31) {
					showInfoPair(title, subtitle);
				}
			}
		}

		// States 59, 62, 28 and 27 show no coin count. State 28 shows string 559 instead.
		if (drawButtonLabels) {
			if (currentState == 59 || currentState == 62 || currentState == 28 || currentState == 27) {
				if (currentState == 28) {
					String text = DataReader.GetString(559);
					int bottom = 224;
					drawText(text, 2, 162, bottom, 17);
				}
			} else {
				if (currentState == 29) {
					drawText(formatNumber(coins), 0, 62, 197, 17);
				} else {
					drawText(formatNumber(coins), 0, 162, 217, 17);
				}
			}
			if (currentState == 31) {
				if (!overlayVisible) {
					sprites[27].paint(gc, 47, 140, 45, 0);
				}
				if (!overlayVisible) {
					drawListFrame(0, 114, 400, 87, 1);
				}
			} else {
				if (currentState == 29) {
					if (!overlayVisible) {
						drawListFrame(0, 30, 400, 105, 1);
					}
				} else {
					if (currentState == 32) {
						if (!overlayVisible) {
							// The upper panel of state 32 appears only while a valid row (>= 0) is
							// selected.
							int buyTarget = selectedChoices[menuDepth];
							if (buyTarget >= 0) {
								drawListFrame(0, 26, 400, 82, 1);
							}
							drawListFrame(0, 114, 400, 82, 1);
						}
					} else if (currentState == 27) {
						drawListFrame(0, 30, 400, 190, 0);
					} else if (currentState == 62) {
						drawListFrame(0, 144, 400, 70, 0);
					} else if (currentState != 59) {
						drawListFrame(0, 166, 400, 52, 0);
					}
				}
			}
		}
		// States 39 and 37 get their panel even when drawButtonLabels is false.
		if (currentState == 39) {
			drawListFrame(0, 95, 400, 127, 0);
		} else {
			if (currentState == 37) {
				drawListFrame(0, 30, 400, 135, 0);
			}
		}
	}

	/**
	 * Always spans the full 400-pixel width. A panelTransparency of 0 first lays a solid fill,
	 * then frame 65 of sprite 27 is tiled and 2-pixel borders are drawn at the top and bottom
	 * rows. For example, panelY 114 and height 87 put borders on rows 114-115 and 199-200.
	 */
	private static void drawListFrame(int panelX, int panelY, int panelWidth,
			int panelHeight, int panelTransparency) {
		if (panelTransparency == 0) {
			gc.setColor(0x727272);
			Sprite.fillRect(gc, 0, panelY, 400, panelHeight);
		}
		// Clipping to the panel cuts off the last row and column of tiles, which may overhang its
		// edges.
		drawViewport(0, panelY, 400, panelHeight);
		int tileWidth = sprites[27].frameWidth(65);
		int tileHeight = sprites[27].frameHeight(65);

		// tile the panel background
		for (int tileY = panelY; tileY < panelY + panelHeight; tileY += tileHeight) {
			for (int tileX = 0; tileX < 400; tileX += tileWidth) {
				sprites[27].paint(gc, 65, tileX, tileY, 0);
			}
		}

		// Restores the whole 400x240 clip so that later drawing is not confined to the panel.
		drawViewport(0, 0, 400, 240);
		gc.setColor(0xF44909); // borda
		Sprite.fillRect(gc, 0, panelY, 400, 2);
		Sprite.fillRect(gc, 0, panelY + panelHeight - 2, 400, 2);
	}

	/**
	 * Modal popup drawn every frame while open. It returns 0 while still open, 2 on back, and
	 * battleTurn (1 or 2) on confirm. The one-button form always confirms as 2. initialSelection 0
	 * gives two choices (buttons 1 and 2), and 1 gives a single button with id 1000.
	 */
	private static int showResultMenu(String prompt, int initialSelection,
			int bottomMargin, int topMargin) {
		drawViewport(0, 0, 400, 240);
		if (currentState == 32) {
			drawListFrame(0, 0, 400, 240, 0);
		} else if (currentState == 29) {
			drawListFrame(0, 0, 400, 240, 0);
		}

		uiSprites[0].setFrame(0);
		measureText(prompt, 0, 200, 14, 17);
		uiSprites[0].setFrame(0);

		// The bars are highlighted only while MenuButton reports a selected index, and that index
		// plus one becomes battleTurn.
		if (initialSelection == 0) {
			byte buttonWidth = 0;
			if (menuButton != null && MenuButton.selectedIndex >= 0) {
				battleTurn = MenuButton.selectedIndex + 1;
				buttonWidth = 1;
			}

			addSimpleButton(1, 1, 0, 1001, 53, 10);
			addChildItem(1, buttonFrame, 200, 100, 100, 33, 24, 0, 0);
			drawBar(0x561C08, 0xE06D3C, 125, 155, 25, 90, 24,
					buttonWidth != 0 && battleTurn == 1);
			drawIcon(15, 0, 200, 110, 17);

			addChildItem(1, buttonFrame, 200, 138, 100, 38, 24, 0, 0);
			drawBar(0x561C08, 0xE06D3C, 78, 155, 25, 90, 24,
					buttonWidth != 0 && battleTurn == 2);
			drawIcon(14, 0, 200, 158, 17);
		} else {
			if (initialSelection == 1) {
				addButton(0, 9, 0, 200, 80, 100, 28, 1000, 53, 10, 40, 0, 0);
				drawBar(0x561C08, 0xE06D3C, 160, 155, 25, 90, 24,
						pressedButton == 1000);
				drawIcon(0, 0, 200, 75, 17);
			}
		}
		// key 19: back
		if (keyStates[19] < 0 && currentState != 32) {
			try {
				if (!DataReader.isSfxMuted(0) && soundEnabled) {
					DataReader.playSound(9, 0, 1);
				}
			} catch (Exception exx) {
			}
			popupActive = false;
			resetQueues();
			redraw = true;
			return 2;
		}
		// Confirm closes the popup and dirties the current depth so the screen under it repaints.
		if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
			popupActive = false;
			resetQueues();
			redraw = true;
			try {
				// The single-button notice answers 2, which callers such as drawDetailScreen treat
				// as "no".
				if (initialSelection == 1) {
					menuDirty[menuDepth] = true;
					if (!DataReader.isSfxMuted(0) && soundEnabled) {
						DataReader.playSound(8, 0, 1);
					}
					return 2;
				}
				menuDirty[menuDepth] = true;
				if (!DataReader.isSfxMuted(0) && soundEnabled) {
					if (currentState == 32) {
						// Choice 1 plays sound 23 in state 32 and 8 elsewhere. Choice 2 plays 9.
						DataReader.playSound(
								battleTurn == 1 ? 23 : 9, 0, 1);
					} else {
						DataReader.playSound(
								battleTurn == 1 ? 8 : 9, 0, 1);
					}
				}
				return battleTurn;
			} catch (Exception ex) {
			}
		}
		// Keys 11 and 3 toggle only in the two-button form, while 12 and 9 toggle in both. 3 -
		// battleTurn maps 1 to 2 and 2 to 1.
		if ((initialSelection == 0 && (keyStates[11] < 0 || keyStates[3] < 0))
				|| keyStates[12] < 0 || keyStates[9] < 0) {
			try {
				if (!DataReader.isSfxMuted(0) && soundEnabled) {
					DataReader.playSound(21, 0, 1);
				}
			} catch (Exception exx) {
			}
			battleTurn = 3 - battleTurn;
		}

		return 0;
	}

	private static void drawInfoIcons(String textLeft, String textRight) {
		showInfoPair(textLeft, textRight);
	}

	/**
	 * Only the nullness of the strings matters. A non-null textRight adds the left corner button
	 * (id 1, frame 12), and a non-null textLeft adds the right one (id 4, frame 15). Both are
	 * hidden while a popup is open, and the left one is also hidden in states 31, 32, 28 and 52.
	 */
	private static void showInfoPair(String textLeft, String textRight) {
		if (currentState != 31
				&& currentState != 32
				&& currentState != 28
				&& currentState != 52
				&& textRight != null && !popupActive) {
			addButton(2, 15, 0, -20, 223, 60, 60, 1, 6, 10, 0, 10, 10);
			drawSpriteAlt(sprites[45], 12, 2, 223, 0, pressedButton == 1);
		}

		if (textLeft != null && !popupActive) {
			addButton(2, 16, 0, 378, 223, 60, 60, 4, 7, 10, 0, 10, 10);
			drawSpriteAlt(sprites[45], 15, 399, 223, 1, pressedButton == 4);
		}
	}

	/**
	 * The touch box is 12x30 and placed 52 pixels above y. A left-aligned arrow (id 6) starts its
	 * box at x - 1, otherwise (id 17) at x - 26. For example, x 370 gives 369 and x 30 gives 4.
	 */
	private static void drawArrowButton(boolean alignLeft, int x, int y) {
		if (alignLeft) {
			addButton(1, 8, 0, x - 6 + 5,
					 y - 52, 12, 30, 6, 4, 0, 0, 10, 10);
			drawSprite(sprites[45], 5, x, y - 52, 0, pressedButton == 6);
		} else {
			addButton(1, 7,
					0, x - 6 - 20, y - 52, 12, 30, 17, 3, 0, 0, 10, 10);
			drawSprite(sprites[45], 16, x, y - 52, 0, pressedButton == 17);
		}

	}

	/**
	 * Two-row menu over Levels.ids[0] and [1]. The header, picture and car icon are drawn once on
	 * entry. On each frame it registers the rows, then confirm calls selectItem with the row and
	 * back calls goBack.
	 */
	private static void drawStageSelect() {
		enterChild(menuDepth);
		if (stateEntered)
			selectedChoices[menuDepth] = 0;
		if (stateEntered || menuDirty[menuDepth]) {
			if (stateEntered) {
				showDialog(DataReader.GetString(139),
						DataReader.GetString(2), null, false);
				sprites[28].paint(gc, 0, 80, 37, 0);
				byte car = playerChoices[0];
				int icon = CAR_DATA[car][2];
				// The car icon frame is the installed colour index, so it shows the chosen paint.
				sprites[icon].setFrame(installedParts[car][0]);
				sprites[icon].paint(gc, 0, 195, 97, 0);
			}
			boolean[] dirty = menuDirty;
			int baseLoc = menuDepth;
			menuDirty[menuDepth] = false;
			dirty[baseLoc] = false;
		}
		// Labels sit at y 172 and 203, and their highlight boxes sit 70 pixels higher, at 102 and
		// 133.
		int padV = 172;
		addSimpleButton(1, 2, 0, 7, 53, 10);
		for (int i = 0; i < 2; i++) {
			addChildItem(1, buttonFrame, 165, padV - 70, 184, 32, 40, 0, 0);
			drawSprite(sprites[46], 8, 165, padV - 70, 0, selectedChoices[menuDepth] == i);
			uiSprites[1].setFrame(0);
			drawIcon(Levels.ids[i], 1, 90, padV, 6);
			padV += 31;
		}

		showInfoPair(rightLabel, leftLabel);
		if (processKey(menuDepth, 2, 11, 12,
				true)) {
			selectItem(selectedChoices[menuDepth]);
		}
		if (keyStates[19] < 0) {
			goBack();
		}

	}

	/**
	 * Grid menu over Levels.ids. Entries 0 and 1 sit at x 217 and later ones at x 377. Even
	 * entries use y 138 and odd entries y 188, so four entries form a 2x2 grid.
	 */
	private static void drawCharacterSelect() {
		enterChild(menuDepth);
		byte playerIndex = playerChoices[0];
		if (stateEntered) {
			// Returning from state 28 highlights the last entry; any other arrival starts at 0.
			if (previousState == 28) {
				selectedChoices[menuDepth] = Levels.ids.length - 1;
			}
			else {
				selectedChoices[menuDepth] = 0;
			}
		}
		if (stateEntered || menuDirty[menuDepth]) {
			if (stateEntered) {
				for (int k = 0; k < 3; k++) {
					newMarkers[k] = -1;
				}
				// mark entries that have something new to show
				for (int j = 1; j < trackStates.length; j++) {
					if (trackStates[j] == 1) {
						newMarkers[0] = 0;
						break;
					}
				}
				// Option 0 of each category is skipped. Any purchasable option of this car marks
				// entry 1.
				for (int k = 0; k < partStates[playerIndex].length; k++) {
					for (int l = 1; l < partStates[playerIndex][k].length; l++) {
						if (partStates[playerIndex][k][l] == 1) {
							newMarkers[1] = 0;
							break;
						}
					}
				}

				showDialog(DataReader.GetString(137),
						DataReader.GetString(2),
						null, true);
				sprites[28].paint(gc, 0, 80, 30, 0);
				int icon = CAR_DATA[playerIndex][2];
				sprites[icon].setFrame(installedParts[playerIndex][0]);
				sprites[icon].paint(gc, 0, 195, 97, 0);
			}
			boolean[] dirty = menuDirty;
			int baseLoc = menuDepth;
			menuDirty[menuDepth] = false;
			dirty[baseLoc] = false;
		}
		addSimpleButton(1, 2, 0, 7, 53, 10);
		for (int i = 0; i < Levels.ids.length; i++) {
			int x = (i < 2 ? 217 : 377);
			int padV = (i % 2 == 0 ? 138 : 188);
			addChildItem(1, buttonFrame, x, padV, 184, 32, 40, 0, 0);
			drawSprite(sprites[46], 8, x, padV, 0, selectedChoices[menuDepth] == i);
			int value = 1;
			if (selectedChoices[menuDepth] == i) {
				value = 0;
			}
			uiSprites[1].setFrame(value);
			drawIcon(Levels.ids[i], 1, x,
					(i % 2 == 0 ? 133 : 183), 3);
			// On the first draw a pending marker becomes the badge x, 60 pixels right of the
			// entry. The badge then shows for 5 of every 10 frames.
			if (newMarkers[i] == 0) {
				newMarkers[i] = x + 60;
			}
			if (newMarkers[i] > 0 && (frameCounter % 10) < 5) {
				sprites[27].paint(
						gc, 41 + blinkFrame, newMarkers[i], padV - 5, 0);
			}
		}

		showInfoPair(rightLabel, leftLabel);
		if (processKey(menuDepth, Levels.ids.length,
				11, 12, true)) {
			// If the chosen entry's child menu (menuTable[currentMenu][row + 3]) has 43 as its
			// first element, state 43 opens directly at depth 1 with currentMenu 3 and skips
			// selectItem.
			if (menuTable[menuTable[currentMenu][selectedChoices[menuDepth] + 3]][0] == 43) {
				menuDepth = 1;
				enterState(43);
				currentMenu = 3;
			}
			else {
				selectItem(selectedChoices[menuDepth]);
			}
		}
		if (keyStates[19] < 0) {
			goBack();
		}
	}

	/**
	 * Counts are rebuilt and drawn only on entry. Later frames only redraw corner buttons and wait
	 * for back, which goes to state 18.
	 */
	private static void drawStatsScreen() {
		if (stateEntered) {
			for (int i = 0; i < statsCounts.length; i++) {
				statsCounts[i] = 0;
			}
			// statsCounts[0] counts tracks with a slot-0 record, [1] counts records in the other
			// slots, and [2] counts tracks in state 2.
			for (int i = 0; i < trackRecords.length; i++) {
				if (trackRecords[i][0] != -1) {
					statsCounts[0]++;
				}
				for (int j = 1; j < trackRecords[i].length; j++) {
					if (trackRecords[i][j] != -1) {
						statsCounts[1]++;
					}
				}
			}
			for (int i = 0; i < trackStates.length; i++) {
				if (trackStates[i] == 2) {
					statsCounts[2]++;
				}
			}
			showDialog(DataReader.GetString(147),
					DataReader.GetString(2), null, false);
			drawListFrame(0, 60, 400, 120, 1);
			uiSprites[0].setFrame(0);
			int padV = 120;
			for (int i = 0; i < 3; i++) {
				drawText(DataReader.GetString(LabelIds.values[i]), 0,
						187, padV - 30, 24);
				String text = String.valueOf(statsCounts[i]);
				if (i == 1) {
					// The middle row adds both record counts: 3 slot-0 records and 5 others show
					// "8/35".
					text = String.valueOf(statsCounts[0] + statsCounts[1]);
				}
				String amount;
				if (i == 2) {
					amount = text + "/11";
				} else if (i == 0) {
					amount = text + "/7";
				} else {
					amount = text + "/35";
				}
				drawText(amount, 0, 194, padV - 30, 20);
				padV += 22;
			}
		}
		showInfoPair(rightLabel, leftLabel);
		if (keyStates[19] < 0) {
			if (!DataReader.isSfxMuted(0) && soundEnabled) {
				DataReader.playSound(9, 0, 1);
			}
			enterState(18);
		}
	}

	/**
	 * Picker for category partCategory of car playerChoices[0]. When redraw is set and no popup is
	 * open, it paints colour swatches (category 0) or the option name, price and arrows, then four
	 * stat rows comparing installed and previewed parts. Input either opens a purchase popup or
	 * installs the highlighted option and saves.
	 */
	private static void drawDetailScreen() {

		byte character = playerChoices[0];
		int width2 = 141;
		byte slots = partOptionCounts[partCategory];
		if (redraw && !popupActive) {
			applyVariable(partCategory);
			if (stateEntered && !popupActive) {
				// The highlight starts on the installed option.
				selectedChoices[menuDepth] = installedParts[character][partCategory];
			}
			gc.setColor(0xffffff);
			if (partCategory == 0) {
				// colour swatches
				colorMode = true;
				addSimpleButton(2, 1, 0, -1, 53, 0);
				int padV = 124;
				// Swatches are 30-pixel squares 45 pixels apart from x 141, and the highlighted
				// one gets a 2-pixel border. Touch boxes start at x 136 with the same spacing, so
				// swatch 1 is at 186 with its box at 181.
				for (int i = 0; i < carColors[character].length; i += 1) {

					addChildItem(2, buttonFrame, padV + 12, 51, 40, 40, 0, 0, 0);
					padV += 45;

					if (i == selectedChoices[menuDepth]) {
						gc.setColor(0x54D7FF);
						Sprite.fillRect(gc, width2 - 2, 49, 34, 34);
					}
					gc.setColor(carColors[character][i]);
					Sprite.fillRect(gc, width2, 51, 30, 30);
					width2 += 45;

				}
			} else {
				for (int i = 0; i < slots; i++) {
					if (installedParts[character][partCategory] == i) {
						uiSprites[0].setFrame(1);
					} else {
						uiSprites[0].setFrame(0);
					}
					int sel1 = selectedChoices[menuDepth];
					if (installedParts[character][partCategory] == sel1) {
						uiSprites[0].setFrame(1);
					} else {
						uiSprites[0].setFrame(0);
					}

					if (i == sel1) {
						// Only the highlighted option shows its price, stored thousands times
						// 1000.
						String textLeft = formatNumber(partPrices[partCategory][sel1][0]
								* 1000);
						drawText(textLeft, 0, 207, 76, 17);
					}

				}
				int sel1 = selectedChoices[menuDepth];
				// The pressed look uses the same 132..272 x 45..65 rectangle as the button
				// registered just below.
				if (partStates[character][partCategory][sel1] != 0) {
					drawSprite(sprites[46], 11, 203, 51, 0, pointerPressed
							&& pointerX >= 132 && pointerX <= 272
							&& pointerY >= 45 && pointerY <= 65);
				}
				String key;
				// Option 0 shows string 238 and only a right arrow. Option 3 shows only a left
				// arrow, and the others show both.
				if (sel1 == 0) {
					addButton(2, 9, 0, 132, 45, 140, 20, 10, 53, 0, 0, 0, 0);
					key = DataReader.GetString(238);
					drawArrowButton(true, 370,
							98);
				} else {
					addButton(2, 9, 0, 132, 45, 140, 20, 10, 53, 0, 0, 0, 0);
					if (partCategory > 0) {
						byte aux = partStates[character][partCategory][sel1];

						// State 0 draws frame 15 of sprite 27. State 1 blinks frame 33 +
						// blinkFrame for 5 of every 10 frames.
						if (aux == 0) {
							sprites[27]
									.paint(gc, 15, 199, 73, 0);

						} else if (aux == 1 &&
								(frameCounter % 10) < 5) {
							sprites[27].paint(gc,
									33 + blinkFrame, 199, 32, 0);
						}
					}
					new StringBuffer()
							.append(DataReader
									.GetString(partNameIds[partCategory][sel1]))
							.append(" ").append(sel1);
					// The string id is partNameIds[category][sel] plus sel: a stored 300 at sel 2
					// reads string 302.
					key = DataReader
							.GetString(partNameIds[partCategory][sel1]
									+ sel1);
					if (sel1 == 3) {
						drawArrowButton(false, 30,
								98);
					} else {
						drawArrowButton(false, 30,
								98);
						drawArrowButton(true, 370,
								98);
					}
				}
				drawText(key, 0, 207, 51, 17);
			}
			menuDirty[menuDepth] = false;
			// previewStats comes from previewParts and installedStats from the installed parts.
			// statValue combines each with base stat i, and the four rows are 21 pixels apart from
			// y 120.
			short[] base = baseStats[playerChoices[0]];
			computeStats(previewStats, previewParts);
			computeStats(installedStats, installedParts[playerChoices[0]]);
			int padV = 120;
			for (int i = 0; i < 4; i++) {
				uiSprites[0].setFrame(0);
				int installed = statValue(base[i], i + 1, installedStats);
				int preview = statValue(base[i], i + 1, previewStats);
				if (!colorMode && !overlayVisible) {
					drawStatBar(installed, preview, i, 182, padV);
				}
				if (i == 0) {
					int unit = metricUnits ? 21 : 22;
					int speed;
					if (!metricUnits) {
						// metres to miles
						speed = preview * 1000 / 1609;
					} else {
						speed = preview;
					}
					if (!colorMode) {
						drawDefaultText(speed + " " + DataReader.GetString(unit), 0, 247, padV, 20, false);
					}
					if (installed != preview) {
						uiSprites[0].setFrame(0);
						drawDefaultText(speed + "", 0, 247, padV, 20, false);
					}
				} else if (i == 2) {
					// Read as tenths: 57 shows "5.7" followed by string 24.
					String text = preview / 10 + "." + preview % 10;
					if (!colorMode) {
						drawDefaultText(text + " " + DataReader.GetString(i + 22), 0, 247, padV, 20,
								false);
					}
					if (installed != preview) {
						uiSprites[0].setFrame(0);
						drawDefaultText(text, 0, 247, padV, 20, false);
					}
				} else {
					// Read as hundredths with a zero pad: 305 shows "3.05" and 7 shows "0.07".
					String text = preview / 100 + "." + (preview % 100 < 10 ? "0" : "") + preview % 100;
					if (!colorMode) {
						drawDefaultText(text + " " + DataReader.GetString(i + 22), 0, 247, padV, 20,
								false);
					}
					if (installed != preview) {
						uiSprites[0].setFrame(0);
						drawDefaultText(text + "", 0, 247, padV, 20, false);
					}
				}
				padV += 21;
			}
		}

		if (popupActive) {
			// Only a state-1 option gets text. Too few coins gives string 12 with a single button,
			// and enough coins gives string 7 plus the cost with yes/no buttons.
			String popupText = "";
			int useless = 1;
			int targetWeapon = selectedChoices[menuDepth];
			int cost = partPrices[partCategory][targetWeapon][0] * 1000;
			if (partStates[character][partCategory][targetWeapon] == 1) {
				if (coins < cost) {
					popupText = DataReader.GetString(12);
				} else {
					popupText = Sprite.JoinString(
							DataReader.GetString(7), Integer.toString(cost));
					useless = 0;
				}
			}
			resetQueues();
			int result = showResultMenu(wrapText(popupText, 0, 225), useless,
					138, 99);

			// On "yes" the option is marked bought, its cost moves from coins to coinsSpent, it is
			// installed, and progress is saved.
			if (result == 1) {
				try {
					partStates[character][partCategory][targetWeapon] = 2;
					coins -= cost;
					coinsSpent += cost;
					menuDirty[menuDepth] = true;
					partsChanged = true;
					installedParts[character][partCategory] = (byte) selectedChoices[menuDepth];
					saveProgress();
					return;
				} catch (Exception exx) {
					return;
				}
			}
		} else {
			showInfoPair(rightLabel, null);
			if (redraw) {
				for (int i = 0; i < slots; i++) {
					if (partStates[character][partCategory][selectedChoices[menuDepth]] == 0) {
						drawViewport(0, 0, 400, 240);
					}
				}
			}
			// The count is the colour list or the slot count. Confirm on a buyable option opens
			// the popup with battleTurn 2, so "no" starts selected. Any other option in a non-zero
			// state is installed and saved.
			if (processKey(menuDepth, partCategory == 0 ? carColors[character].length : (int) slots,
						13, 14, false)) {
				if (partCategory != 0 && selectedChoices[menuDepth] > 0
						&& partStates[character][partCategory][selectedChoices[menuDepth]] == 1) {
					if (!DataReader.isSfxMuted(0) && soundEnabled) {
						DataReader.playSound(8, 0, 1);
					}
					popupActive = true;
					battleTurn = 2;
				} else if (partStates[character][partCategory][selectedChoices[menuDepth]] != 0) {
					installedParts[character][partCategory] = (byte) selectedChoices[menuDepth];
					parentMenus[menuDepth] = currentMenu;
					previewParts[partCategory] = (byte) selectedChoices[menuDepth];
					redraw = true;
					saveProgress();
				}
				redraw = true;
			}
			// Moving the highlight updates previewParts, so the stat rows preview an option before
			// it is confirmed.
			if (keyStates[13] < 0 || keyStates[5] < 0
					|| keyStates[14] < 0 || keyStates[7] < 0) {
				previewParts[partCategory] = (byte) selectedChoices[menuDepth];
				redraw = true;
			}
			// Back puts the highlight on the installed option again before leaving, and clears
			// colorMode for the next entry.
			if (keyStates[19] < 0) {
				selectedChoices[menuDepth] = installedParts[character][partCategory];
				goBack();
				colorMode = false;
			}
		}
	}

}
