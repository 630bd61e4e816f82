/*
 * Runs a staged level loader and its matching unloader. runStep does one numbered step per call:
 * it opens data sources "/3" to "/9" in a fixed order, reads tables into the static fields and
 * builds sprites and layers. It returns true once step 39 is reached. A long step repeats itself
 * by decrementing menuStep before the shared increment, so a per-entry loop spreads over many
 * calls while loadIndex keeps the position between them. releaseLevelResources drops most of what
 * the loader filled, but keeps the selected entry's sprite and sprite 27.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	// Per-entry table: [0] is the data offset in "/6", [2] is the sprite id to load.
	static final int[][] layoutTable;
	/**
	 * Bounds every per-entry array allocated in step 3 and the per-entry loops of steps 4, 16 and
	 * 21.
	 */
	static final int entryCount;

	// --- Global state ---
	private static boolean running;
	private static boolean paused;
	static Graphics graphics;
	private static long lastTickTime;
	private static long frameStartTime;
	static long elapsedTime;
	private static int deviceMode;
	private static Graphics bufferGraphics;
	private static Image bufferImage;
	private static int currentLevel;
	private static Sprite backgroundSprite;
	private static Sprite hud;
	private static Sprite[] buttons;
	private static int currentNode;
	static byte[] savedSelection;
	static int gameMode;
	private static String statusText;
	private static int gameTick;
	private static int[] animationIds;
	private static int[] bestTimes;
	private static byte[] frameCounts;
	private static int[][] frameValues;
	private static byte[][] frameParams;
	/**
	 * Indexed [animation][frame][0..4]. Element 0 is a raw byte and elements 1 to 4 are signed
	 * offsets in -15..15. Frame 0 is never written, so it stays all zero.
	 */
	private static byte[][][] frameOffsets;
	private static byte[] cfgBytes;
	private static int[] shapeRadius;
	private static byte[][] selectedColorIndex;
	private static byte[] slotFlags;
	/**
	 * Eight masks per entry. After step 4, every slot has bit 0 set, and slot 0 has one bit set
	 * for each palette color.
	 */
	private static int[][] colorMasks;
	private static int[][] paintPixels;
	private static byte[] extraSpriteIds;
	private static short[][] entryGeometry;
	private static byte animationState;
	private static int[] pickupCountsByType;
	static boolean redrawNeeded;
	static Sprite[] sprites;
	private static Sprite[] layers;
	/**
	 * Current loader step. runStep adds one after every case except 39, so numbers with no case,
	 * such as 2, 7 or 11, pass in one call and do nothing.
	 */
	private static int menuStep;
	/**
	 * Position of the per-entry loops in steps 4, 16 and 21. It is reset in step 3, in step 14 and
	 * when step 16 or step 21 finishes.
	 */
	private static int loadIndex;
	/**
	 * Index 0 is never filled; only axes 1 to 4 are summed.
	 */
	private static int[] maxOffsetSums;
	private static short[] fourFieldRecords;
	private static short[] sixFieldRecords;
	private static short[] threeFieldRecords;
	/**
	 * Holds 22 shorts per record; the record count is recovered by dividing the length by 22.
	 */
	private static short[] frameTable;
	private static short[][] polyIndex;
	private static short[][][] mapCommands;
	private static short[] secondFrameTable;
	private static short[][] secondPolyIndex;
	private static short[][][] secondMapCommands;

	/**
	 * Returns false after running one step and advancing menuStep. It returns true only at step
	 * 39, which leaves menuStep unchanged, so later calls keep returning true. An IOException
	 * propagates before the increment, so the next call retries the same step.
	 */
	private static boolean runStep() throws IOException {
		// Trigger garbage collection
		System.gc();

		switch (menuStep) {
			// ============================================
			// Step 1: Load section data from "/3"
			// ============================================
			case 1:
				DataReader.reset();
				DataReader.open("/3");
				DataReader.loadSection(0, currentLevel);
				DataReader.close();
				break;

				// ============================================
				// Step 3: Allocate per-entry arrays
				// ============================================
			case 3:
				// saveState runs before the per-entry arrays are replaced.
				saveState();
				colorMasks = new int[entryCount][8];
				paintPixels = new int[entryCount][];
				extraSpriteIds = new byte[entryCount];
				entryGeometry = new short[entryCount][6];
				slotFlags = new byte[8];
				shapeRadius = new int[5];
				pickupCountsByType = new int[entryCount];
				// "/6" stays open across every pass of step 4 and is closed only by its final
				// pass.
				DataReader.open("/6");
				loadIndex = 0;
				break;
				
				// ============================================
				// Step 4: Read one entry per pass
				// ============================================
			case 4:
				if (loadIndex < entryCount) {
					int cur = loadIndex;
					// Each entry is found through its own offset, so records need not be stored in
					// entry order.
					DataReader.seek(layoutTable[cur][0]);
					pickupCountsByType[cur] = DataReader.readByte();
					DataReader.skip(13);
					DataReader.skip(DataReader.readByte() * 2 + 11);

					int index = 0;
					while (index < 6) {
						int length;
						// Each of the six groups is a count byte followed by three bytes per item.
						// The items are skipped, not stored.
						DataReader.skip(3 * (length = DataReader.readByte()));
						index++;
					}

					int colorCount = DataReader.readByte();
					paintPixels[cur] = new int[colorCount];

					for (index = 0; index < colorCount; index++) {
						// Reads three bytes as R, G and B with alpha forced opaque, e.g. 0x12,
						// 0x34, 0x56 gives 0xFF123456.
						paintPixels[cur][index] = 0xff000000 | (DataReader.readByte() << 16)
								| ((DataReader.readByte() & 255) << 8)
								| (DataReader.readByte() & 255);
					}

					extraSpriteIds[cur] = (byte) DataReader.readByte();
					entryGeometry[cur][0] = (short) DataReader.readShort();
					entryGeometry[cur][1] = (short) DataReader.readShort();
					entryGeometry[cur][2] = (short) DataReader.readByte();
					entryGeometry[cur][3] = (short) DataReader.readByte();
					int maskCount = DataReader.readByte();

					for (index = 0; index < maskCount; index++) {
						int slot = DataReader.readByte();
						// The slot byte from the data picks one of the eight masks, so it must be
						// in 0..7.
						colorMasks[cur][slot] = DataReader.readShort();
					}

					for (index = 0; index < 8; index++) {
						// Forces bit 0 on in every slot. Slot 0 is then overwritten by the
						// full-palette mask below.
						colorMasks[cur][index] |= 1;
					}

					// Slot 0 enables every color of the palette
					colorMasks[cur][0] = (1 << paintPixels[cur].length) - 1;
					// Cancels the increment below, so the next call reruns step 4 for the next
					// entry. Once all entries are read, the else branch closes "/6" and the step
					// advances to 5.
					menuStep--;
					loadIndex++;
				} else {
					DataReader.close();
				}
				break;
				
				// ============================================
				// Step 5: Load HUD sprite
				// ============================================
			case 5:
				DataReader.open("/9");
				if (hud == null) {
					hud = new Sprite();
					// The fresh Sprite is replaced at once by createSprite's result. The null
					// check means the HUD is built only once across loads; device mode 17 also
					// sets its frame.
					hud = createSprite(0, false, 0, -1);
					if (deviceMode == 17) {
						hud.setFrame(0, 0, -1, -1);
					}
				}
				DataReader.close();
				// "/4" stays open through steps 6 and 8 and is closed at the end of step 8.
				DataReader.open("/4");
				break;
				
				// ============================================
				// Step 6: Load background sprite
				// ============================================
			case 6:
				if (backgroundSprite == null) {
					backgroundSprite = new Sprite();
					backgroundSprite = createSprite(23, false, 0, -1);
				}

				// freeData runs on every load, including when the background sprite already
				// existed.
				backgroundSprite.freeData();
				System.gc();
				break;

				// ============================================
				// Step 8: Load button sprites
				// ============================================
			case 8:
				// Uses sprite ids 24 to 30.
				buttons = new Sprite[7];
				for (int o = 0; o < 7; o++) {
					buttons[o] = createSprite(o + 24, false, 0, -1);
				}
				DataReader.close();
				break;

				// ============================================
				// Step 9: Open "/5"
				// ============================================
			case 9:
				// "/5" stays open until step 25 closes it.
				DataReader.open("/5");
				break;
				
				// ============================================
				// Step 10: Rebuild layer 0
				// ============================================
			case 10:
				// Drops the old layer and collects garbage before building its replacement, so
				// both never stay referenced together.
				layers[0] = null;
				System.gc();
				createLayer(0, 0);
				break;
				
				// ============================================
				// Step 12: Rebuild layer 1
				// ============================================
			case 12:
				layers[1] = null;
				System.gc();
				createLayer(1, 1);
				layers[1].setFrame(1, 0, -1, -1);
				break;

				// ============================================
				// Step 13: Build layer 2
				// ============================================
			case 13:
				// Unlike layers 0 and 1, layer 2 is not cleared first.
				createLayer(2, 2);
				break;
				
				// ============================================
				// Step 14: Reset the entry index
				// ============================================
			case 14:
				loadIndex = 0;
				break;

				// ============================================
				// Step 15: Load sprite 43
				// ============================================
			case 15:
				setSprite(43, false);
				break;
				
				// ============================================
				// Step 16: Load the extra sprite of each entry
				// ============================================
			case 16:
				if (loadIndex < entryCount) {
					// -1 marks an entry with no extra sprite.
					if (extraSpriteIds[loadIndex] != -1) {
						setSprite(extraSpriteIds[loadIndex], false);
					}
					menuStep--;
					loadIndex++;
				} else {
					// Finishing the loop resets loadIndex and lets the step advance to 17.
					loadIndex = 0;
				}
				break;

				// ============================================
				// Step 18: Load sprite 28
				// ============================================
			case 18:
				setSprite(28, false);
				break;

				// ============================================
				// Step 19: Load sprites 27, 46 and 45
				// ============================================
			case 19:
				// Sprite 27 is also the one releaseLevelResources keeps.
				sprites[27] = createSprite(27, true, 0, 57);
				sprites[46] = createSprite(46, true, 0, 18);
				sprites[45] = createSprite(45, true, 0, 16);
				break;

				// ============================================
				// Step 21: Load the sprite of each entry
				// ============================================
			case 21:
				if (loadIndex < entryCount) {
					setSprite(layoutTable[loadIndex][2], false);
					loadIndex++;
					menuStep--;
				} else {
					// savedSelection[0] is used both as the entry index and as the row of
					// selectedColorIndex whose first value is passed along.
					byte selected = savedSelection[0];
					ensureSpriteLoaded(selected, selectedColorIndex[selected][0]);
					loadIndex = 0;
				}
				break;

				// ============================================
				// Steps 23 and 25: Load sprites 41 and 42
				// ============================================
			case 23:
				setSprite(41, true);
				break;
			case 25:
				setSprite(42, true);
				DataReader.close();
				break;
				
				// ============================================
				// Step 31: Read the animation tables from "/1"
				// ============================================
			case 31:
				// The null check makes the animation tables load once per run; later loads skip
				// this step's work.
				if (cfgBytes == null) {
					DataReader.open("/1");
					int headerOffset = 4;
					DataReader.seek(headerOffset);
					cfgBytes = new byte[5];

					for (int i = 1; i < 5; i++) {
						// cfgBytes[0] is never written and stays 0.
						cfgBytes[i] = (byte) DataReader.readByte();
					}

					animationIds = new int[8];
					bestTimes = new int[8];
					frameCounts = new byte[8];
					frameValues = new int[8][];
					frameParams = new byte[8][];
					frameOffsets = new byte[8][][];

					for (int i = 0; i < 8; i++) {
						animationIds[i] = DataReader.readShort();
						bestTimes[i] = DataReader.readByte();
						frameCounts[i] = (byte) DataReader.readByte();

						frameValues[i] = new int[frameCounts[i]];
						frameOffsets[i] = new byte[frameCounts[i]][5];
						frameParams[i] = new byte[frameCounts[i]];
						// Frame 0 gets only a value. Its params and offsets stay zero, and
						// frameCounts must be at least 1 for this index to exist.
						frameValues[i][0] = DataReader.readShort();

						for (int frame = 1; frame < frameCounts[i]; frame++) {
							int packed = DataReader.readShort();
							// The low 12 bits are the value and the bits above them are sign
							// flags. For example, packed 0x5123 gives value 0x123 and signBits 5
							// (binary 0101).
							frameValues[i][frame] = packed & 4095;
							frameParams[i][frame] = (byte) DataReader.readByte();
							frameOffsets[i][frame][0] = (byte) DataReader.readByte();
							// Upper four bits of the packed value hold the signs of the four offsets
							int signBits = packed >> 12;
							int magnitudes = DataReader.readShort();

							for (int axis = 1; axis < 5; axis++) {
								// Each axis takes one nibble, lowest first. For example,
								// magnitudes 0x4321 with signBits 5 gives -1, 2, -3, 4 for axes 1
								// to 4.
								frameOffsets[i][frame][axis] = (byte) (magnitudes >> ((axis - 1) << 2) & 15);

								if (((signBits >> (axis - 1)) & 1) != 0) {
									frameOffsets[i][frame][axis] = (byte) -frameOffsets[i][frame][axis];
								}
							}
						}
					}

					// Sum of the largest offset of every animation, per axis
					maxOffsetSums = new int[5];

					for (int axis = 1; axis < 5; axis++) {
						for (int anim = 0; anim < 8; anim++) {
							// Starting from frame 0, whose offsets are zero, each per-animation
							// maximum is at least 0, so every sum is non-negative.
							byte max = frameOffsets[anim][0][axis];

							for (int frame = 1; frame < frameCounts[anim]; frame++) {
								if (max < frameOffsets[anim][frame][axis]) {
									max = frameOffsets[anim][frame][axis];
								}
							}

							maxOffsetSums[axis] += max;
						}
					}

					animationState = 0;
					DataReader.close();
				}
				break;
				
				// ============================================
				// Step 32: Read the record tables from "/8"
				// ============================================
			case 32:
				playMusic("/8");
				stopMusic(0);
				// Each record is one short followed by signed bytes. For example, a count of 3
				// gives 12 slots, with shorts at indices 0, 4 and 8. The six- and three-field
				// tables follow the same pattern.
				fourFieldRecords = new short[readCount() << 2];

				for (int i = 0; i < fourFieldRecords.length; i++) {
					if (i % 4 == 0) {
						fourFieldRecords[i] = (short) readShort();
					} else {
						fourFieldRecords[i] = (short) readSignedByte();
					}
				}

				sixFieldRecords = new short[readCount() * 6];

				for (int i = 0; i < sixFieldRecords.length; i++) {
					if (i % 6 == 0) {
						sixFieldRecords[i] = (short) readShort();
					} else {
						sixFieldRecords[i] = (short) readSignedByte();
					}
				}

				threeFieldRecords = new short[readCount() * 3];

				for (int i = 0; i < threeFieldRecords.length; i++) {
					if (i % 3 == 0) {
						threeFieldRecords[i] = (short) readShort();
					} else {
						threeFieldRecords[i] = (short) readSignedByte();
					}
				}

				// Frame tables take 22 shorts per record. loadMapData receives the record count
				// and fills the index and command arrays sized from it.
				frameTable = new short[readCount() * 22];
				polyIndex = new short[frameTable.length / 22][];
				mapCommands = new short[frameTable.length / 22][5][];
				loadMapData(frameTable.length / 22, frameTable, polyIndex, mapCommands);
				secondFrameTable = new short[readCount() * 22];
				secondPolyIndex = new short[secondFrameTable.length / 22][];
				secondMapCommands = new short[secondFrameTable.length / 22][5][];
				loadMapData(secondFrameTable.length / 22, secondFrameTable, secondPolyIndex, secondMapCommands);

				// A failure to close is ignored, so the step still advances.
				try {
					DataReader.close();
				} catch (Exception ignored) {
				}
				break;

				// ============================================
				// Step 33: Load images from "/7"
				// ============================================
			case 33:
				// Loads the same seven image ids that releaseLevelResources unloads.
				DataReader.open("/7");
				DataReader.loadImage(0);
				DataReader.loadImage(22);
				DataReader.loadImage(23);
				DataReader.loadImage(21);
				DataReader.loadImage(20);
				DataReader.loadImage(8);
				DataReader.loadImage(9);
				DataReader.close();
				break;

				// ============================================
				// Step 34: Apply settings
				// ============================================
			case 34:
				DataReader.configure(0, 0);
				applyVolume();
				break;

				// ============================================
				// Step 37: Update the level
				// ============================================
			case 37:
				updateLevel();
				break;
				
				// ============================================
				// Step 39: All steps done
				// ============================================
			case 39:
				// Returns without the increment, so menuStep stays at 39.
				return true;

			default:
				break;
		}

		// Advance to next step for all other steps
		menuStep++;
		return false;
	}

	// ============================================
	// UNLOAD - Release level resources
	// ============================================

	private static void releaseLevelResources() {
		bufferImage = null;
		bufferGraphics = null;

		byte type = savedSelection[0];
		int selectedType = layoutTable[type][2];
		// Clears sprite ids 0 to 46, keeping the selected entry's sprite and sprite 27.
		for (int index = 0; index < 47; index++) {
			if (index != selectedType && index != 27) {
				sprites[index] = null;
			}
		}

		DataReader.releaseSection(0);
		DataReader.releaseData(0);
		// Mirrors the image list loaded in step 33.
		DataReader.unloadImage(0);
		DataReader.unloadImage(22);
		DataReader.unloadImage(23);
		DataReader.unloadImage(21);
		DataReader.unloadImage(20);
		DataReader.unloadImage(8);
		DataReader.unloadImage(9);

		shapeRadius = null;
		colorMasks = null;
		slotFlags = null;
		pickupCountsByType = null;

		if (buttons != null) {
			for (int index = 0; index < buttons.length; index++) {
				// Each button's data is freed before its reference is dropped.
				buttons[index].freeData();
				buttons[index] = null;
			}
			buttons = null;
		}

		statusText = null;
	}

}
