/*
 * Drives the game's screens on a rotated 400x240 display. Each menu screen rebuilds its layout and
 * touch buttons when a redraw is flagged, then reads the cursor through processKey and moves on
 * with enterState. Touch events are stored in static pointer fields and later matched against
 * buttons held in three priority queues, which turns taps into keyPressed/keyReleased calls.
 * Progress code adds per-tick amounts to camX, coins and frameIndex, sets flags in the
 * availability, flagArray and achievedFlags tables, and logs each new flag in eventLog. All state
 * is static, so initGame must run before any button is added or touch input is handled.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Icon ids drawn for each main menu entry; its length is also the cursor range given to
	 * processKey.
	 */
	private static int[] menuItems;
	
	private static int[] defaultItems = new int[] {123, 124, 125, 130, 147, 126};
	
	private static int[][][] gridTable;
	private static int[][] itemInfo;
	static final int entryCount;
	private static byte[][] byteTable;
	private static boolean layoutFlag;
	static byte[] levelCounts;
	static boolean optionFlag;
	private static long startTime;
	static int stateValue;
	private static long lastTime;
	static int currentScreen;
	private static int frameTick;
	static boolean needsRedraw2;
	private static boolean needsRedraw;
	private static boolean menuReset;
	private static int menuIndex;
	/**
	 * Index 0 holds the current selection and index 1 the selection seen on the previous frame.
	 */
	private static int[] cursorPos;
	/**
	 * Index 0 forces the menu body to be redrawn; index 1 is set when an options row is confirmed.
	 */
	private static boolean[] changed;
	private static int menuTimer;
	private static int menuValue;
	static byte[] colorIndex;
	static int gameMode;
	private static boolean gameOver2;
	static boolean paused2;
	static int[] colorTable;
	private static String textValue;
	private static int menuScroll;
	private static int menuTop;
	private static int menuBottom;
	private static int menuStep;
	private static boolean endingPlayed;
	private static int altIndex;
	private static byte[] byteBuffer;
	private static byte[][][] costTable;
	private static byte[] dataBytes;
	private static int touchValue;
	private static boolean fineScale;
	private static boolean volumeFlag;
	static boolean sfxEnabled;
	static boolean autoFire;
	private static int currentLevel;
	private static int damageCount;
	private static int coins;
	private static int combo;
	static int camX;
	static int camY;
	private static int anchorY2;
	static int boostTimer2;
	private static boolean keyMode;
	/**
	 * findLevel compares against indices 1 to 29, and index 29 is also the cap for frameIndex.
	 */
	private static int[] levelThresholds;
	private static int[][] scoreTable;
	private static int[][] energyTable;
	private static int[][] bonusTable;
	private static byte[][] availability;
	private static byte[] flagArray;
	/**
	 * Indexed [entry][j][k], with 0 meaning not reached and 1 reached; index 0 of j and k is never
	 * tested.
	 */
	private static byte[][][] achievedFlags;
	/**
	 * Five lists of ten values each, where -1 marks a free slot; recordEvent creates them lazily
	 * and unlockNextItem can drop them all.
	 */
	private static int[][] eventLog;
	private static int listPage;
	private static int idleTicks;
	private static int frameIndex;
	private static int loadStep;
	private static int[][] ghostRoute;
	private static short[] currentUnlockList;
	private static boolean firstRun;
	
	/**
	 * Returns the position of code in codes, so "FR" gives 1; a code not in the list gives 0, the
	 * same result as "EN".
	 */
	private static int languageIndex(String code)
	{
		String[] codes = {"EN", "FR", "GE", "SP", "IT", "BR", "PT", "TR", "RU", "PL", "SC"};
		
		if (code == "SP")
		{
			code = "ES";
		}
		
		for (int i = 0; i < codes.length; i++)
		{
			if (code.equals(codes[i]))
			{
				return i;
			}
		}
		
		return 0;
	}
	
	/**
	 * On a redraw it lays out seven entries, each as a hit area under one parent button, and
	 * highlights the entry under the cursor; a confirmed selection then picks the next state.
	 */
	private static void drawMainMenu2()
	{
		applyVariable(0);
		
		if (needsRedraw2)
		{
			if (needsRedraw || firstRun2 || menuReset)
			{
				// Both slots are reset together, so the first frame sees no change of selection
				// and highlights entry 0.
				cursorPos[1] = cursorPos[0] = 0;
				firstRun2 = true;
			}
		
			changed[0] = true;
		}
		
		if (needsRedraw2 || changed[0])
		{
			// resetMenu must run before prepareMenu; this only happens on a full redraw or once
			// the first run has reached 52 frames.
			if (needsRedraw || firstRun2 && frameTick >= 52)
			{
				resetMenu();
				prepareMenu();
			}
			
			drawViewport(0, 0, 400, 240);
			
				uiSprites[0].setFrame(0);
				drawTitle(0, 2, -1);

			uiSprites[0].setFrame(0);
			
				drawIcon(3, 1, 200, 37, 3);
			
				uiSprites[0].setFrame(0);
				addSimpleButton(1, 1, 0, 10, 53, 10);

			// two columns of three entries, the seventh centred below them
			for (int i = 0; i < 7; i++)
			{
				int x, y;
				
				if (i < 3)
				{
					x = 120;
					y = i;
				}
				
				else if (i > 2 && i < 6)
				{
					x = 287;
					y = i - 3;
				}
				
				else 
				{
					x = 200;
					y = 3;
				}
				
				// Children attach to the button whose index addSimpleButton left in animPhase; for
				// example i = 4 gives x 287 and y 1, so the area starts at (282, 126).
				addChildItem(1, animPhase, x - 5, 90 + (y * 36), 144, 32, 40, 0, 0);
				
				drawSprite(sprites[46], 11, x - 5, 90 + (y * 36), 0, cursorPos[0] == i);
		
				int idx = cursorPos[0];
				
				idx = i;
				
				uiSprites[2].setFrame(0);
				drawIcon(menuItems[idx], 2, x, 85 + (y * 36) + 10, 3);
			}
		}
		
		drawPending = cursorPos[0] != 1;
		// Saved so that the next frame can compare against this frame's selection.
		cursorPos[1] = cursorPos[0];
		
		if (processKey(0, menuItems.length, 11, 12, true))
		{
			switch (cursorPos[0]) 
			{
				case 0:
					
					// Entry 0 starts a GameThread and then holds the calling thread for one
					// second; an interrupt only cuts that wait short.
					Thread thread = new Thread(new GameThread());
					thread.start();
					
					try 
					{
					    Thread.sleep(1000L);
					} 
					
					catch (InterruptedException ex) {}
					
				break;
				
				case 1:
					
					// The menu track starts only when channel 0 is idle and sfxEnabled is set;
					// with autoFire on and sfx off, the track comes from column 4 of the itemInfo
					// row chosen by colorIndex[1].
					if (!DataReader.isPlaying(0) && sfxEnabled)
					{
						DataReader.play(8, 0, 1);
					}
					
					if(autoFire && !sfxEnabled)
					{
						DataReader.play(itemInfo[colorIndex[1]][4], 0, 1);
					}
					
					enterState(48);
				break;
				
				case 2:
					
					enterState(50);
					
				break;
				
				case 3:
		
					enterState(60);
					
				break;
				
				case 4:
		
					enterState(52);
					
				break;
				
				case 5:
		
					enterState(50);
					
				break;
				
				case 6:
					
					enterState(50);
				
				break;
				
				default:
				
				break;
			}
		}
		
		// A negative levelCounts[19] sends the screen to state 48 whatever the input was.
		if (levelCounts[19] < 0)
		{
			if(autoFire && !sfxEnabled)
			{
				DataReader.play(itemInfo[colorIndex[1]][4], 0, 1);
			}
			
			enterState(48);
		}
	}
	
	/**
	 * In the options screen each element is the text id of a row label, and the array length is
	 * the cursor range.
	 */
	private static int[] frameDelays2;
	
	/**
	 * Same redraw-then-input pattern as the main menu, but with three rows that each show a label
	 * followed by the on/off text of their setting.
	 */
	private static void drawOptionsMenu()
	{
		applyVariable(0);
		
		if (needsRedraw2)
		{
			if (needsRedraw || firstRun2 || menuReset)
			{
				cursorPos[1] = cursorPos[0] = 0;
				firstRun2 = true;
			}
		
			changed[0] = true;
		}
		
		if (needsRedraw2 || changed[0])
		{
			if (needsRedraw || firstRun2 && frameTick >= 52)
			{
				resetMenu();
				prepareMenu();
			}
			
			drawViewport(0, 0, 400, 240);
			
				uiSprites[0].setFrame(0);
		
				drawTitle(0, 2, -1);

				uiSprites[1].setFrame(0);
			
				drawIcon(7, 1, 200, 37, 3);
			
				uiSprites[2].setFrame(0);
				addSimpleButton(1, 1, 0, 10, 53, 10);
				
			for (int i = 0; i < 3; i++)
			{
				int y;
				
				if (i < 3)
				{
					y = i;
				}
				
				else if (i > 2 && i < 6)
				{
					y = i - 3;
				}
				
				else 
				{
					y = 3;
				}
				
				addChildItem(1, animPhase, 200, 90 + (y * 36), 184, 32, 40, 0, 0);
				
				drawSprite(sprites[46], 11, 200, 90 + (y * 36), 0, cursorPos[0] == i);
		
				int idx = cursorPos[0];
				
				idx = i;
				
				int strID = -1;
				
				// text id of the current on/off state of the option
				if(i == 0)
				{
					// A true setting selects text 17 and a false one selects text 16.
					strID = sfxEnabled ? 17 : 16;
				}
				
				else if(i == 1)
				{
					strID = autoFire ? 17 : 16;
				}
				
				else if(i == 2)
				{
					strID = fineScale ? 52 : 53;
				}
			
				uiSprites[2].setFrame(0);
				
				if(strID == -1)
				{
					drawIcon(frameDelays2[i], 2, 205, 95 + (y * 36), 3);
				}
				
				else
				{
					drawText(DataReader.getText(frameDelays2[i]) + " " + DataReader.getText(strID), 2, 205, 95 + (y * 36), 3);
				}
			}
		}
		
		if(cursorPos[0] == 0)
		{
			// The highlighted row is passed to toggleOption on every frame, and its result feeds
			// changed[0] so that a toggle redraws the screen.
			changed[0] = toggleOption(0);
			
			if(sfxEnabled || autoFire)
			{
				volumeFlag = true;
			}
			
			else if(!sfxEnabled && !autoFire)
			{
				volumeFlag = true;
			}
		}
		
		else if(cursorPos[0] == 1)
		{
			changed[0] = toggleOption(1);
			
			if(sfxEnabled || autoFire)
			{
				volumeFlag = true;
			}
			
			else if(!sfxEnabled && !autoFire)
			{
				volumeFlag = true;
			}
		}
		
		else if(cursorPos[0] == 2)
		{
			changed[0] = toggleOption(2);
		}
		
		cursorPos[1] = cursorPos[0];
		
		if (processKey(0, frameDelays2.length, 11, 12, true))
		{
			switch (cursorPos[0]) 
			{
				case 0:
				case 1:
				case 2:
		
					changed[1] = true;
		
				break;
				
				default:
				
				break;
			}
		}
		
		// When leaving to state 49, channel 0 is stopped first so that track 9 can restart from
		// the beginning if sound is enabled.
		if (levelCounts[19] < 0 && !gameOver2)
		{
			enterState(49);
			
			if(DataReader.isPlaying(0))
			{
				DataReader.stop(0);
			}
			
			if(!DataReader.isPlaying(0) && sfxEnabled)
			{
				DataReader.play(9, 0, 1);
			}
		}
	}
	
	private static void applyVolume()
	{
		// Channel 0 is set either to full volume or to silence, with nothing in between.
		DataReader.setVolume(0, volumeFlag ? 100 : 0);
	}
	
	/**
	 * Reads rowCount tightly packed rows of width pixels into scanlineBuffer, then moves each row
	 * to a stride of rowBase and zeroes the old cells; the buffer must hold rowBase * rowCount
	 * ints.
	 */
	private static void flipImageRows(Image image, int[] scanlineBuffer, int srcRow, int rowBase, int sourceRowOffset, int destRowOffset, int width, int rowCount)
	{
		image.getRGB(scanlineBuffer, 0, width, 0, 0, width, rowCount);

		int shift = rowBase - width;
		int totalShift = shift * rowCount;
		
		if (totalShift == 0)
		{
			return;
		}

		// spread the tightly packed rows out to a stride of rowBase, last row first
		for (int row = rowCount - 1; row >= 0; row--)
		{
			// Working from the last row first stops a moved row from overwriting rows not yet
			// read; for example width 4, rowBase 6, rowCount 3 moves row 2 from 8 to 12 and row 1
			// from 4 to 6.
			totalShift -= shift;
			
			int from = row * width;
			for (int i = 0; i < width; i++)
			{
				scanlineBuffer[from + totalShift + i] = scanlineBuffer[from + i];
				
				scanlineBuffer[from + i] = 0;
			}
		}
	}
	
	private static int buttonCount;
	/**
	 * Indexed by button id, so each id can be registered once until initGame clears it.
	 */
	private static byte[] buttonUsed;
	/**
	 * Press or drag point, already converted to rotated coordinates.
	 */
	private static int pointerX;
	private static int pointerY;
	/**
	 * Release point; it is kept apart so that release matching never uses the press point.
	 */
	private static int pointerX2;
	private static int pointerY2;
	private static boolean pointerDown;
	private static boolean firePressed;
	private static boolean drawPending;
	private static boolean pressActive;
	private static boolean releaseActive;
	/**
	 * 1 means press, 2 release and 4 drag; the mask 5 in updateTouchInput matches press or drag.
	 */
	private static int pendingAction;
	/**
	 * Frames remaining before a delayed keyReleased is sent.
	 */
	private static int frameTick2;
	private static int holdTicks;
	private static int altSpriteIndex;
	/**
	 * Queue index of the last button added by addSimpleButton, or -1; it serves as the parent for
	 * addChildItem.
	 */
	private static int animPhase;
	private static MenuButton activeButton;
	private static int pendingButton;
	private static int tapCount;
	private static long lastInputTime;
	private static short[][] polyIndex;
	/**
	 * Three button lists, and updateTouchInput checks the higher index first.
	 */
	private static Vector[] actionQueues;
	
	private static int commandSet;
	private static short[][] lockGroups;
	
	/**
	 * moveFlag latches, so the track is started at most once; any exception from playback is
	 * swallowed.
	 */
	private static void playBackgroundMusic()
	{
		try
		{
			if (moveFlag || DataReader.isPlaying(0) || paused2)
			{
				return;
			}

			moveFlag = true;
			
			if(!endingPlayed)
			{
				if(autoFire)
				{
					DataReader.play(itemInfo[colorIndex[1]][4], 0, 1);
				}
			}
			
			else
			{
				if(!autoFire)
				{
					return;
				}
				
				DataReader.play(itemInfo[altIndex][4], 0, 1);
			}
		}
		
		catch(Exception ex) {}
	}
	
	/**
	 * Picks a per-tick amount from gameMode and dialIndex, adds it to camX, and adds camX to
	 * coins, so camX acts as a rate; the total then sets achievement flags, raises frameIndex and
	 * runs the unlock step.
	 */
	private static void updateGameTick()
	{
		if(gameMode == 4 && dialIndex == 0)
		{
			ghostRoute[0][1] = bonusTable[colorIndex[1]][1];
		}
		
		else if(gameMode == 2 && dialIndex < 3)
		{
			int field;
			
			if((field = dialIndex) >= 0)
			{
				ghostRoute[0][1] = energyTable[gameMode][field];
			}
		}
		
		else
		{
			if(dialIndex < 3)
			{
				ghostRoute[0][1] = energyTable[gameMode][dialIndex];
			}
		}
		
		camX += ghostRoute[0][1];

		long xp;
		
		xp = (coins += camX) + combo;
		
		for (int i = 0; i < entryCount; i++)
		{
			for (int j = 1; j < achievedFlags[i].length; j++)
			{
				for (int k = 1; k < achievedFlags[i][j].length; k++)
				{
					// A flag is set only while it is 0, so each threshold fires once; a costTable
					// value of 3 fires when xp reaches 30000.
					if (xp >= costTable[j][k][0] * 10000 && achievedFlags[i][j][k] == 0)
					{
						achievedFlags[i][j][k] = 1;
						
						if (i == 0)
						{
							// j goes in the high 16 bits and k in the low bits, so j 2 and k 3
							// give 131075.
							recordEvent(3, (j << 16) + k);
							
							damageCount++;
						}
					}
				}
			}
		}
		
		int prevFrame = frameIndex;
		
		loadStep = 0;
		
		// frameIndex grows only while it is below the cap, and is clamped to levelThresholds[29]
		// when an increase passes it.
		if (gameOver2 && menuChanged && prevFrame < levelThresholds[29])
		{
			if(gameMode == 4)
			{
				if(dialIndex == 0)
				{
					loadStep = bonusTable[colorIndex[1]][0];
				}
			}
			
			else if(gameMode == 2)
			{
				int field;
				
				field = dialIndex;
				
				loadStep = scoreTable[gameMode][field];
			}
			
			else
			{
				if(dialIndex < 3)
				{
					loadStep = scoreTable[gameMode][dialIndex];
				}
			}
			
			frameIndex += loadStep;
			
			if (frameIndex >= levelThresholds[29])
			{
				damageCount += + 0;
				
				frameIndex = levelThresholds[29];
			}
		}
		
		if (gameOver2)
		{
			idleTicks = 0;
			
			// On a first run the stage unlock list is used, and otherwise the command-set unlock
			// is used.
			if (firstRun)
			{
				listPage = 1;
				
				refreshUnlocks();
				
				return;
			}
			
			listPage = 0;
			
			unlockNextItem();
		}
	}
	
	/**
	 * The effect is chosen by colorIndex[4]: for example 5 cuts weight by a quarter (100 becomes
	 * 75), and 0 raises baseStat and four stats by a tenth in integer steps (25 becomes 27).
	 */
	static void applyPowerUp()
	{
		if(colorIndex[4] == 3)
		{
			anchorY2 = 1 << 12;
			
			camY = 1 << 12;
		}
		
		else if(colorIndex[4] == 2)
		{
			camX--;

			colorTable[14]--;

			colorTable[15]++;
		}
		
		else if (colorIndex[4] == 4)
		{
			// The boost applies only while tier is below 2, so it cannot stack.
			if(player.tier < 2)
			{
				player.tier = 2;
				
				boostTimer2 = 100;

				startMove((3 << 11), 0, 1, 2);
			}
		}
		
		else if (colorIndex[4] == 5)
		{
			player.weight -= player.weight >> 2;
		}
		
		else if (colorIndex[4] == 0)
		{
			player.baseStat += player.baseStat / 10;
			
			for(int i = 0; i < 4; i++)
			{
				player.stats[i] += player.stats[i] / 10;
			}
		}
	}
	
	/**
	 * True when any group has a nonzero second flag.
	 */
	private static boolean hasUnlockedItems()
	{
		for (int i = 0; i < availability.length; i++)
		{
			if (availability[i][1] != 0)
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Unlocks every not-yet-unlocked item in the current command set's list and logs it; items
	 * other than 4 also claim the next free flag slot or slots. Returns the last item unlocked, or
	 * -1 if none was.
	 */
	private static int unlockNextItem()
	{
		short idx = -1;
		
		int slot = 0;
		
		int set = commandSet;
		
		short[] items;
		
		if ((items = polyIndex[set]) != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				short item = items[i];
				
				if (availability[item][0] == 0)
				{
					availability[item][0] = 1;

					recordEvent(0, item);

					idx = item;
					
					if (item != 4)
					{
						// continue after the last flag already set
						for (int j = 0; j < flagArray.length; j++)
						{
							if (flagArray[j] == 0)
							{
								slot = j - 1;
								
								break;
							}
						}
						
						slot++;

						flagArray[slot] = 1;

						recordEvent(2, slot);

						damageCount += 4;

						// Items below 3 take two consecutive slots, and each slot adds 4 to
						// damageCount.
						if (item < 3)
						{
							slot++;

							flagArray[slot] = 1;

							recordEvent(2, slot);
							
							damageCount += 4;
						}
					}
				}
			}
		}
		
		else if (commandSet == 6 && flagArray[flagArray.length - 2] == 0 && flagArray[flagArray.length - 1] == 0)
		{
			// The event log is dropped before the two final flags are recorded.
			eventLog = null;
			
			int first = flagArray.length - 2;
			
			flagArray[first] = 1;

			recordEvent(2, first);

			damageCount += 4;

			int last = flagArray.length - 1;
			
			flagArray[last] = 1;
			
			recordEvent(2, last);
			
			damageCount += 4;
		}
		
		// Runs on every call, whatever the list held.
		availability[0][0] = 2;
		
		if (availability[0][1] == 0)
		{
			availability[0][1] = 1;
		}
		
		return idx;
	}
	
	static int dialIndex;
	
	/**
	 * Counts the nonzero entries in one availability row.
	 */
	private static int countUnlocked(int group)
	{
		int unlocked = 0;
		
		for (int i = 0; i < availability[group].length; i++)
		{
			if (availability[group][i] != 0)
			{
				unlocked++;
			}
		}
		
		return unlocked;
	}
	
	private static int currentStage;
	private static boolean firstRun2;
	private static boolean menuChanged;
	
	private static boolean moveFlag;
	
	static Hero player;
	
	static Sprite[] sprites;

	private static Sprite[] uiSprites;
	
	private static Graphics bufferGraphics;
	
	private static Graphics bufferGraphics2;
	
	/**
	 * When colorIndex[2] is 3 it uses the stage list and always column 4; otherwise it uses the
	 * command-set list with column id - 4 * currentStage, so id 9 at stage 2 maps to column 1.
	 * Each newly set cell is logged as row<<16 plus a bit index.
	 */
	private static void refreshUnlocks()
	{
		if (colorIndex[2] == 3)
		{
			currentUnlockList = polyIndex[currentStage];
		}
		
		else
		{
			currentUnlockList = lockGroups[commandSet];
		}

		int xp, col, row = (currentStage);
		
		if (currentUnlockList != null)
		{
			for (int i = 0; i < currentUnlockList.length; i++)
			{
				if (colorIndex[2] != 3)
				{
					xp = currentUnlockList[i] - 4 * currentStage;
				}
				
				else 
				{
					xp = 4;
				}
				
				if (availability[row][xp] == 0)
				{
					availability[row][xp] = 1;
					
					if (colorIndex[2] == 3)
					{
						col = lowestSetBit(getPartPose(currentUnlockList[i] - 1, 7));
					}
					
					else
					{
						col = lowestSetBit(getPartFlag(currentUnlockList[i], 7));
					}
					
					recordEvent(1, (row << 16) + col);
				}
			}
		}
		
		else if (currentStage == 6 && availability[row][4] == 0)
		{
			availability[row][4] = 1;
			
			recordEvent(1, (row << 16) + 5);
		}
	}
	
	private static void updateLevel()
	{
		currentLevel = findLevel(frameIndex);
	}
	
	/**
	 * Returns the first i from 1 to 29 whose threshold exceeds value, or 30 when none does; with
	 * levelThresholds[1] at 100, a value of 50 gives 1.
	 */
	private static int findLevel(int value)
	{
		int level = 30;
		
		for (int i = 1; i < 30; i++)
		{
			if (value < levelThresholds[i])
			{
				level = i;
				
				break;
			}
		}
		
		return level;
	}
	
	/**
	 * type must be 0 to 4; an event is dropped once its ten slots are all used.
	 */
	private static void recordEvent(int type, int value)
	{
		if (eventLog == null)
		{
			eventLog = new int[5][];
		}
		
		if (eventLog[type] == null)
		{
			eventLog[type] = new int[10];
			
			for (int i = 0; i < eventLog[type].length; i++)
			{
				eventLog[type][i] = -1;
			}
		}
		
		// store in the first free slot, drop the event when the list is full
		for (int i = 0; i < eventLog[type].length; i++)
		{
			if (eventLog[type][i] == -1)
			{
				eventLog[type][i] = value;
				
				return;
			}
		}
	}
	
	// the display is rotated, so the pointer axes are swapped
	protected final void pointerPressed(int x, int y)
	{
		// Screen 6 also gets the raw, unrotated coordinates.
		if (currentScreen == 6)
		{
			TouchHandler.pointerPressed(x, y);
		}
		
		pointerX = y;
		// For example x 40 and y 300 store pointerX 300 and pointerY 200.
		pointerY = 240 - x;
		pointerX2 = 0;
		pointerY2 = 0;
		firePressed = false;
		pointerDown = true;
		// The action is consumed on the next updateTouchInput call.
		pendingAction = 1;
		keyMode = false;
	}
	
	protected final void pointerReleased(int x, int y)
	{
		if (currentScreen == 6)
		{
			TouchHandler.pointerReleased(x, y);
		}
		
		pointerX = 0;
		pointerY = 0;
		pointerX2 = y;
		pointerY2 = 240 - x;
		firePressed = true;
		pointerDown = false;
		pendingAction = 2;
		lastInputTime = System.currentTimeMillis();
		keyMode = false;
	}
	
	protected final void pointerDragged(int x, int y)
	{
		if (currentScreen == 6)
		{
			TouchHandler.pointerDragged(x, y);
		}
		
		pointerDown = true;
		pointerX = y;
		pointerY = 240 - x;
		pendingAction = 4;
		keyMode = false;
	}
	
	private static int[] menuItems2;
	
	/**
	 * Must run before any add call, because those calls index actionQueues and buttonUsed
	 * directly.
	 */
	private static void initGame()
	{
		actionQueues = new Vector[3];
		
		for (int i = 0; i < 3; i++)
		{
			actionQueues[i] = new Vector();
		}
		
		buttonUsed = new byte[50];
		
		for (int i = 0; i < 50; i++)
		{
			buttonUsed[i] = 0;
		}
		
		animPhase = -1;
		
		buttonCount = -1;
		
		altSpriteIndex = -1;
	}
	
	/**
	 * Runs once per frame. A pending delayed release is finished first; otherwise queues are
	 * scanned from priority 2 down to 0, and each one from its newest button back, so later
	 * buttons win overlaps. An action that hits no button clears every key state.
	 */
	private void updateTouchInput()
	{
		// a released button stays shown as pressed for a couple of frames
		if (frameTick2 > 0)
		{
			frameTick2--;
			
			holdTicks = 0;
			
			if (frameTick2 == 0)
			{
				releaseActive = true;
				
				keyReleased(activeButton.keyCode);
				
				holdTicks = 0;
				
				MenuButton.pressedIndex = -1;
				
				altSpriteIndex = -1;
				
				pendingButton = 0;
			}
			
			return;
		}
		
		if (pendingAction != 0)
		{
			keyMode = false;
			
			for (int prio = 2; prio >= 0; prio--)
			{
				Vector queue = actionQueues[prio];
				
				for (int i = queue.size() - 1; i >= 0; i--)
				{
					MenuButton btn = getButton(prio, i);
					
					if (btn == null)
					{
						continue;
					}

					if ((pendingAction & 5) != 0 && btn.contains(pointerX, pointerY))
					{
						// Moving onto a different held button clears the old key states before the
						// new press.
						if (pendingButton != 0 && pendingButton != btn.keyCode)
						{
							clearKeyStates();
							
							pendingButton = 0;
						}
						
						// Only buttons above priority 0 are remembered as held.
						if (prio > 0)
						{
							pendingButton = btn.keyCode;
						}
						
						activeButton = btn;
						
						altSpriteIndex = btn.spriteIndex;
						
						pressActive = true;
						
						keyPressed(btn.keyCode);
						
						tapCount++;
						
						return;
					}

					if (pendingAction == 2 && btn.contains(pointerX2, pointerY2))
					{
						if (pendingButton != 0 && pendingButton != btn.keyCode)
						{
							clearKeyStates();
							
							pendingButton = 0;
						}
						
						if (prio == 1)
						{
							pendingButton = btn.keyCode;
						}
						
						activeButton = btn;
						
						// With 2, the next two calls count down, and the second one sends
						// keyReleased.
						frameTick2 = 2;
						
						// Buttons without a sprite (spriteIndex below 0) release at once, since
						// nothing needs to show the pressed state.
						if (btn.spriteIndex < 0 || frameTick2 <= 0)
						{
							altSpriteIndex = -1;
							
							MenuButton.pressedIndex = -1;
							
							pendingButton = 0;
							
							releaseActive = true;
							
							keyReleased(btn.keyCode);
							
							frameTick2 = 0;
							
							return;
						}
						
						altSpriteIndex = btn.spriteIndex;
						
						return;
					}
				}
			}
			
			altSpriteIndex = -1;
			
			MenuButton.pressedIndex = -1;
			
			pendingButton = 0;
			
			clearKeyStates();
		}
	}
	
	/**
	 * Anchor bit 8 shifts left by half the width and bit 4 by the full width; bits 32 and 64 do
	 * the same vertically. Padding then grows the rectangle on every side, so x 100, w 40, bit 8
	 * and padX 5 give x 75 and width 50. Returns the queue index, or -1 for a reused id or a
	 * priority of 3 or more.
	 */
	private static int addButton(int prio, int id, int kind, int x, int y, int w, int h, int spriteIndex, int keyCode, int style, int anchor, int padX, int padY)
	{
		if (buttonUsed[id] > 0)
		{
			return -1;
		}
		
		// The id is marked used before the priority check, so a rejected priority still uses up
		// the id.
		buttonUsed[id] = 1;
		
		if (prio >= 3)
		{
			return -1;
		}
		
		if ((anchor & 8) != 0)
		{
			x -= w >> 1;
		}
		
		else if ((anchor & 4) != 0)
		{
			x -= w;
		}
		
		if ((anchor & 32) != 0)
		{
			y -= h >> 1;
		}
		
		else if ((anchor & 64) != 0)
		{
			y -= h;
		}
		
		MenuButton btn = new MenuButton(0, 0, id, x - padX, y - padY, w + (padX << 1), h + (padY << 1), spriteIndex, keyCode, style);
		
		actionQueues[prio].addElement(btn);
		
		actionQueues[prio].size();
		
		buttonCount++;
		
		return actionQueues[prio].size() - 1;
	}
	
	private static int addSimpleButton(int prio, int id, int keyCode, int col, int row, int size)
	{
		// A repeated id leaves animPhase unchanged, so menus drawn again attach their children to
		// the existing button.
		if (buttonUsed[id] > 0)
		{
			buttonCount = -1;
			
			return -1;
		}
		
		buttonUsed[id] = 1;
		
		if (prio >= 3)
		{
			return -1;
		}
		
		MenuButton b = new MenuButton(0, id, col, row, size);
		
		actionQueues[prio].addElement(b);
		
		animPhase = actionQueues[prio].size() - 1;
		
		buttonCount++;
		
		return actionQueues[prio].size() - 1;
	}
	
	/**
	 * Finds the parent by its queue index, widens the parent's bounds (-1 means unset) to cover
	 * the anchored rectangle, and adds a child that copies the parent's id, sprite, key and style.
	 * Returns the child's index.
	 */
	private static int addChildItem(int prio, int parentId, int col, int row, int width, int height, int anchor, int pressRow, int pressCol)
	{
		if (parentId < 0)
		{
			return -1;
		}
		
		MenuButton parent = getButton(prio, parentId);
		
		int w = width;
		
		int h = height;
		
		if ((anchor & 8) != 0)
		{
			col -= w >> 1;
		}
		
		else if ((anchor & 4) != 0)
		{
			col -= w;
		}
		
		if ((anchor & 32) != 0)
		{
			row -= h >> 1;
		}
		
		else if ((anchor & 64) != 0)
		{
			row -= h;
		}
		
		// grow the parent's bounding box to enclose the child
		if (col < parent.bounds[0] || parent.bounds[0] == -1)
		{
			parent.bounds[0] = col;
		}
		
		if (row < parent.bounds[1] || parent.bounds[1] == -1)
		{
			parent.bounds[1] = row;
		}
		
		if (col + w > parent.bounds[2] || parent.bounds[2] == -1)
		{
			parent.bounds[2] = col + w;
		}
		
		if (row + h > parent.bounds[3] || parent.bounds[3] == -1)
		{
			parent.bounds[3] = row + h;
		}
		
		MenuButton child = new MenuButton(0, 0, parent.id, col, row, w, h, parent.spriteIndex, parent.keyCode, parent.style);
		
		parent.children.addElement(child);
		
		return parent.children.size() - 1;
	}
	
	/**
	 * Returns null for a priority of 3 or more, or for an index past the end of the queue.
	 */
	private static MenuButton getButton(int prio, int index)
	{
		if (prio >= 3)
		{
			return null;
		}
		
		if (index >= actionQueues[prio].size())
		{
			return null;
		}
		
		return (MenuButton) actionQueues[prio].elementAt(index);
	}
}
