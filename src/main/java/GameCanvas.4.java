/*
 * Loads one level's data from the "/2" resource into static fields and manages the sprites that
 * level refers to. loadLevel reads the level record strictly in order: colours, layout values,
 * path points, enemy and item pairs, layer frames, entities, animations and per-segment track
 * data. Everything else reads the static arrays it leaves behind. unloadSprites walks enemyData
 * and itemData, so loadLevel must run first, and the sprites and spriteLoaded arrays must already
 * be allocated. blendColor mixes two colours, and createSprite and setSprite build Sprite objects
 * from resource data by id.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Element 1 is compared with 6 while endingPlayed is false; when endingPlayed is true,
	 * altIndex is compared with 6 instead. A match replaces some layout values that loadLevel
	 * reads.
	 */
	static byte colorIndex[];
	static int gameMode;
	
	private static boolean endingPlayed;
	private static int altIndex;
	
	/**
	 * For the chosen level, bulletY holds the stored list of shorts, and loadLevel later replaces
	 * its zero entries with per-segment values.
	 */
	private static byte[] buffer;
	
	/**
	 * Both images and frameData2 are sized to the enemy count plus 11: slots 0 to 10 come first,
	 * and enemy record n uses slot n + 11.
	 */
	private static Image[][] images;
	static Sprite[] sprites;
	private static byte[][] frameData2;
	
	
	/**
	 * cameraX3 holds the number of track segments, and every per-segment array has this length.
	 */
	static int originX, originY, cameraX3;
	static int[] segmentDeltaAngle, segmentAngle, enemyX, enemyY;
	static short[] bulletY;
	static short[][] layerOffsets, enemyData, itemData;
	static byte[] bulletFlags, segmentFlags;
	static boolean flagG;
	static byte imageScale;
	static int stride, flagBits, offsetShift, setBitCount;
	static int frameTotal;
	
	private static int fogStart, layerCount, entityCount, animCount, sideSpread, jumpHeight, gravity, pointCount, gridLayers, gridRows;
	private static int[] layoutParams, entityIds;

	private static int[][] entityColors;
	private static int bgColor, clearColor, colorHighlight, colorShadow, colorAccent, colorAccentAlt;
	private static int colorPrimary, colorSecondary, colorTertiary, colorQuaternary;
	private static int colorLeft, paletteColor2, colorRight, paletteColor4, colorTrim;
	private static int viewOffsetX, viewOffsetY, divA, divB, colorEvenLane, colorFrameAlt, speed, gridCols;
	private static int[] pathX, anchorX, anchorY, anchorZ;

	
	private static short[] decorWidth, decorHeight;
	
	private static short[][][] layerFrames;
	private static byte[] layerTypes, entityFlags;
	static byte[] animIndices;
	static short[] animFrames;
	
	public static int difficulty;
	private static boolean spriteLoaded[];
	
	
	private static void loadLevel(int worldId, int levelIndex)
	{
		try
		{
			int cnt, i, j;
			// Resources is used as one sequential stream, so every read below must match the file
			// layout byte for byte. On any exception the load stops at that point, and the fields
			// already assigned keep their new values.
			Resources.open("/2");
			Resources.seek(worldId);
			cnt = Resources.readByte();
			for(i=0;i<cnt;i++)
			{
				// Each level entry is a count byte, count five-byte records, a short j and j
				// shorts. Only the entry at levelIndex keeps its shorts; the others are skipped as
				// 2*j bytes.
				Resources.skip(Resources.readByte() * 5);
				j = Resources.readShort();
				if (i != levelIndex) Resources.skip(j << 1);
				else
				{
					bulletY = new short[j];
					for(int k=0;k<j;k++)
						bulletY[k] = (short) Resources.readShort();
				}
			}
			
			
			layoutParams = new int[7];
			layoutParams[0] = Resources.readByte();
			// This override replaces the stored first layout byte with 12 under the condition
			// described at colorIndex.
			if ((!endingPlayed && colorIndex[1] == 6) || (endingPlayed && altIndex == 6))
				layoutParams[0] = 12;
			layoutParams[1] = Resources.readByte();
			
			viewOffsetX = Resources.readByte();
			viewOffsetY = Resources.readByte();
			divA = Resources.readByte();
			divB = Resources.readByte();
			// A colour is built from three bytes, red then green then blue, with alpha forced to
			// opaque. For example, bytes 0x12, 0x34, 0x56 give 0xFF123456. The same pattern
			// repeats for every colour below.
			colorPrimary = Resources.readByte();
			colorPrimary <<= 8;
			colorPrimary |= Resources.readByte() & 0xFF;
			colorPrimary <<= 8;
			colorPrimary |= Resources.readByte() & 0xFF;
			colorPrimary |= 0xFF000000;
			// These three bytes are read only to move the stream past them.
			Resources.readByte();
			Resources.readByte();
			Resources.readByte();
			colorSecondary = Resources.readByte();
			colorSecondary <<= 8;
			colorSecondary |= Resources.readByte() & 0xFF;
			colorSecondary <<= 8;
			colorSecondary |= Resources.readByte() & 0xFF;
			colorSecondary |= 0xFF000000;
			colorTertiary = Resources.readByte();
			colorTertiary <<= 8;
			colorTertiary |= Resources.readByte() & 0xFF;
			colorTertiary <<= 8;
			colorTertiary |= Resources.readByte() & 0xFF;
			colorTertiary |= 0xFF000000;
			colorQuaternary = Resources.readByte();
			colorQuaternary <<= 8;
			colorQuaternary |= Resources.readByte() & 0xFF;
			colorQuaternary <<= 8;
			colorQuaternary |= Resources.readByte() & 0xFF;
			colorQuaternary |= 0xFF000000;
			fogStart = Resources.readShort();
			layoutParams[2] = Resources.readByte();
			layoutParams[3] = Resources.readByte();			
			if ((!endingPlayed && colorIndex[1] == 6) || (endingPlayed && altIndex == 6))
			{
				layoutParams[2] = 22;
				layoutParams[3] = 22;
			}			
			
			layoutParams[4] = Resources.readShort();
			layoutParams[5] = Resources.readShort();
			layoutParams[6] = Resources.readShort();
			colorHighlight = Resources.readByte();
			colorHighlight <<= 8;
			colorHighlight |= Resources.readByte() & 0xFF;
			colorHighlight <<= 8;
			colorHighlight |= Resources.readByte() & 0xFF;
			colorHighlight |= 0xFF000000;
			colorShadow = Resources.readByte();
			colorShadow <<= 8;
			colorShadow |= Resources.readByte() & 0xFF;
			colorShadow <<= 8;
			colorShadow |= Resources.readByte() & 0xFF;
			colorShadow |= 0xFF000000;
			
			
			Resources.readByte();
			Resources.readByte();
			Resources.readByte();
			originX = Resources.readShort();
			originY = Resources.readShort();
			colorAccent = Resources.readByte();
			colorAccent <<= 8;
			colorAccent |= Resources.readByte() & 0xFF;
			colorAccent <<= 8;
			colorAccent |= Resources.readByte() & 0xFF;
			colorAccent |= 0xFF000000;
			colorAccentAlt = Resources.readByte();
			colorAccentAlt <<= 8;
			colorAccentAlt |= Resources.readByte() & 0xFF;
			colorAccentAlt <<= 8;
			colorAccentAlt |= Resources.readByte() & 0xFF;
			colorAccentAlt |= 0xFF000000;
			
			// bits 4-6 hold the scale, bits 0-3 the flag bits
			byte packed = (byte) Resources.readByte();
			// For example, packed 0x35 gives imageScale 3 and flagBits 5. A scale of 0 makes the
			// division below throw, which ends the load.
			imageScale = (byte) ((packed & 0x70) >> 4);
			flagBits = 0xf & packed;
			// With originX 120 and imageScale 3, stride is 80 and offsetShift is -(240)/2 + 40 =
			// -80.
			stride = (originX << 1) / imageScale;
			offsetShift = -(stride * imageScale) / 2 + stride / 2;
			setBitCount = 0;
			// Only the low imageScale bits of flagBits are counted. With flagBits 5 (binary 101)
			// and scale 3, setBitCount is 2.
			for(i=0;i<imageScale;i++)
			{
				if(((flagBits>>i) & 1) == 1) setBitCount++;
			}
			
			bgColor = Resources.readByte();
			bgColor <<= 8;
			bgColor |= Resources.readByte() & 0xFF;
			bgColor <<= 8;
			bgColor |= Resources.readByte() & 0xFF;
			bgColor |= 0xFF000000;
			clearColor = Resources.readByte();
			clearColor <<= 8;
			clearColor |= Resources.readByte() & 0xFF;
			clearColor <<= 8;
			clearColor |= Resources.readByte() & 0xFF;
			clearColor |= 0xFF000000;

			Resources.readByte();
			colorLeft = Resources.readByte();
			colorLeft <<= 8;
			colorLeft |= Resources.readByte() & 0xFF;
			colorLeft <<= 8;
			colorLeft |= Resources.readByte() & 0xFF;
			colorLeft  |= 0xFF000000;
			paletteColor2 = Resources.readByte();
			paletteColor2 <<= 8;
			paletteColor2 |= Resources.readByte() & 0xFF;
			paletteColor2 <<= 8;
			paletteColor2 |= Resources.readByte() & 0xFF;
			paletteColor2  |= 0xFF000000;
			colorRight = Resources.readByte();
			colorRight <<= 8;
			colorRight |= Resources.readByte() & 0xFF;
			colorRight <<= 8;
			colorRight |= Resources.readByte() & 0xFF;
			colorRight  |= 0xFF000000;
			paletteColor4 = Resources.readByte();
			paletteColor4 <<= 8;
			paletteColor4 |= Resources.readByte() & 0xFF;
			paletteColor4 <<= 8;
			paletteColor4 |= Resources.readByte() & 0xFF;
			paletteColor4  |= 0xFF000000;
			colorTrim = Resources.readByte();
			colorTrim <<= 8;
			colorTrim |= Resources.readByte() & 0xFF;
			colorTrim <<= 8;
			colorTrim |= Resources.readByte() & 0xFF;
			colorTrim  |= 0xFF000000;
			
			gridCols = Resources.readShort();
			gridRows = Resources.readShort();
			gridLayers = Resources.readShort();
			
			colorEvenLane = Resources.readByte();
			colorEvenLane <<= 8;
			colorEvenLane |= Resources.readByte() & 0xFF;
			colorEvenLane <<= 8;
			colorEvenLane |= Resources.readByte() & 0xFF;
			colorEvenLane  |= 0xFF000000;
			colorFrameAlt = Resources.readByte();
			colorFrameAlt <<= 8;
			colorFrameAlt |= Resources.readByte() & 0xFF;
			colorFrameAlt <<= 8;
			colorFrameAlt |= Resources.readByte() & 0xFF;
			colorFrameAlt  |= 0xFF000000;
			
			sideSpread = Resources.readShort();
			speed = Resources.readByte();
			jumpHeight = Resources.readByte();
			gravity = Resources.readByte();
			pointCount = Resources.readByte();
			// Each point is an opaque colour followed by two shorts. A count of zero nulls all
			// three arrays so that nothing from the previous level remains.
			if (pointCount != 0)
			{
				pathX = new int[pointCount];
				decorWidth = new short[pointCount];
				decorHeight = new short[pointCount];
				for (i = 0; i < pointCount; i++)
				{
					pathX[i] = Resources.readByte();
					pathX[i] <<= 8;
					pathX[i] |= Resources.readByte() & 0xFF;
					pathX[i] <<= 8;
					pathX[i] |= Resources.readByte() & 0xFF;
					pathX[i] |= 0xFF000000;
					decorWidth[i] = (short)Resources.readShort();
					decorHeight[i] = (short)Resources.readShort();
				}
			} else
			{
				pathX = null;
				decorWidth = null;
				decorHeight = null;
			}
			// When count is 0 or less, the four enemy arrays are not reassigned.
			int count = Resources.readShort();
			if (count > 0)
			{
				enemyX = new int[count];
				enemyY = new int[count];
				enemyData = new short[count][];
				itemData = new short[count][];
				for (i = 0; i < count; i++)
				{
					int b1 = Resources.readByte();
					int b2 = Resources.readByte();
					int b3 = Resources.readByte();
					int b4 = Resources.readByte();
					// A byte of 255 marks an absent value. A pair is stored only when both of its
					// values are present, so enemyData[i] or itemData[i] may be null.
					if (b1 == 255) b1 = -1;
					if (b2 == 255) b2 = -1;
					if (b3 == 255) b3 = -1;
					if (b4 == 255) b4 = -1;
					if (b1 >= 0 && b2 >= 0)
					{
						enemyData[i] = new short[2];
						enemyData[i][0] = (short)b1;
						enemyData[i][1] = (short)b2;
					}
					if (b3 >= 0 && b4 >= 0)
					{
						itemData[i] = new short[3];
						itemData[i][0] = (short)b3;
						itemData[i][1] = (short)b4;
						// The third item value always starts at 0.
						itemData[i][2] = 0;
					}
					enemyX[i] = Resources.readShort();
					enemyY[i] = Resources.readShort();
				}
			}
			layerCount = Resources.readShort();
			if (layerCount > 0)
			{
				layerTypes = new byte[layerCount];
				layerFrames = new short[layerCount][][];
				layerOffsets = new short[layerCount][];
				for (int n = 0; n < layerCount; n++)
				{
					int b5 = Resources.readByte();
					if (b5 > 0)
					{
						// b5 counts pairs, so 2*b5 shorts are read.
						layerOffsets[n] = new short[b5 << 1];
						for (int k = 0; k < layerOffsets[n].length; k++)
							layerOffsets[n][k] = (short)Resources.readShort();
					}
					layerTypes[n] = (byte)Resources.readByte();
					// The byte stored in layerTypes[n] is the number of frame records that follow.
					// Each frame record starts with a type byte.
					layerFrames[n] = new short[layerTypes[n]][];
					for (i = 0; i < layerTypes[n]; i++)
					{
						byte type;
						// Type 0 is stored as four entries holding three bytes; types 1 and 3 hold
						// four shorts; type 2 holds six shorts. For any other type the entry stays
						// null and no further bytes are read for it.
						if ((type = (byte)Resources.readByte()) == 0)
						{
							layerFrames[n][i] = new short[4];
							layerFrames[n][i][0] = (short)type;
							layerFrames[n][i][1] = (short)Resources.readByte();
							layerFrames[n][i][2] = (short)Resources.readByte();
							layerFrames[n][i][3] = (short)Resources.readByte();
						} else {
							if (type == 1)
							{
								layerFrames[n][i] = new short[5];
								layerFrames[n][i][0] = (short)type;
								layerFrames[n][i][1] = (short)Resources.readShort();
								layerFrames[n][i][2] = (short)Resources.readShort();
								layerFrames[n][i][3] = (short)Resources.readShort();
								layerFrames[n][i][4] = (short)Resources.readShort();
							} else {
								if (type == 2)
								{
									layerFrames[n][i] = new short[7];
									layerFrames[n][i][0] = (short)type;
									layerFrames[n][i][1] = (short)Resources.readShort();
									layerFrames[n][i][2] = (short)Resources.readShort();
									layerFrames[n][i][3] = (short)Resources.readShort();
									layerFrames[n][i][4] = (short)Resources.readShort();
									layerFrames[n][i][5] = (short)Resources.readShort();
									layerFrames[n][i][6] = (short)Resources.readShort();
								} else {
									if (type == 3)
									{
										layerFrames[n][i] = new short[5];
										layerFrames[n][i][0] = (short)type;
										layerFrames[n][i][1] = (short)Resources.readShort();
										layerFrames[n][i][2] = (short)Resources.readShort();
										layerFrames[n][i][3] = (short)Resources.readShort();
										layerFrames[n][i][4] = (short)Resources.readShort();
									}
								}
							}
						}
					}
				}
			}
			entityCount = Resources.readShort();
			if (entityCount > 0)
			{
				entityIds = new int[entityCount];
				entityFlags = new byte[entityCount];
				entityColors = new int[entityCount][2];
				for (int n = 0; n < entityCount; n++)
				{
					entityIds[n] = Resources.readShort();
					entityFlags[n] = (byte)Resources.readByte();
					// Each entity carries two opaque colours built the same way as the level
					// colours.
					for (int k = 0; k < 2; k++)
					{
						entityColors[n][k] = Resources.readByte();
						entityColors[n][k] <<= 8;
						entityColors[n][k] |= Resources.readByte() & 0xFF;
						entityColors[n][k] <<= 8;
						entityColors[n][k] |= Resources.readByte() & 0xFF;
						entityColors[n][k] |= 0xFF000000;
					}
				}
			}
			animCount = Resources.readShort();
			if (animCount > 0)
			{
				animIndices = new byte[animCount];
				animFrames = new short[animCount];
				for (int n = 0; n < animCount; n++)
				{
					animIndices[n] = (byte)Resources.readByte();
					animFrames[n] = (short)Resources.readShort();
				}
			}
			// This replaces the eight coordinate pairs with zeroed ones for the new level.
			Globals.slotCoords = new int[8][];
			for (i = 0; i < 8; i++)
				Globals.slotCoords[i] = new int[2];
			Resources.readByte();
			// The segment count sets the length of all the per-segment arrays, and bulletY must be
			// at least this long for the loop at 404.
			segmentDeltaAngle = new int[cameraX3 = Resources.readShort()];
			segmentAngle = new int[cameraX3];
			segmentFlags = new byte[cameraX3];
			// each segment packs two signed 5-bit angles and 6 flag bits
			for (i = 0; i < cameraX3; i++)
			{
				int segment = Resources.readShort();
				// Bits 11 to 15 and bits 6 to 10 are 5-bit two's-complement values, and bits 0 to
				// 5 are flags. Each value is scaled by 2048/360. For example, a field of 20
				// becomes -12, and (-12 << 11) / 360 truncates to -68.
				int angle = (segment >> 11) & 31;
				if (angle > 15)angle -= 32;
				segmentDeltaAngle[i] = (angle << 11) / 360;
				angle = (segment >> 6) & 31;
				if (angle > 15)angle -= 32;
				segmentAngle[i] = (angle << 11) / 360;
				segmentFlags[i] = (byte)(segment & 63);
			}
			for (i = 0; i < cameraX3; i++)
			{
				short channel = (short) Resources.readShort();
				// A stored value from the level entry takes priority, and the per-segment short
				// fills only its zero entries.
				if (bulletY[i] == 0) bulletY[i] = channel;
				// entries tagged 0x4000 refer to an animation entry
				if ((bulletY[i] & 61440) == 16384)
				{
					int item = animIndices[bulletY[i] & 2047] & 0xff;
					int tmp = enemyData[item][1];
					if (gameMode == 4 && tmp != 1) bulletY[i] = 0;
				}
			}
			bulletFlags = new byte[cameraX3];
			for(i=0;i<cameraX3;i++)
				bulletFlags[i] = (byte) Resources.readByte();
			images = new Image[count+11][];
			frameData2 = new byte[count+11][];
			// Modes 2, 3, 4 and 7 clear flagG, and every other mode sets it.
			if (gameMode == 4 || gameMode == 2 || gameMode == 3 || gameMode == 7) flagG = false;
			else flagG = true;
			frameTotal = 0;
			
			// These are fixed eight-entry tables, the same for every level, in which entry 4 is
			// zero in all three.
			anchorX = new int[8];
			anchorX[0] = 280; anchorX[1] = 280; anchorX[2] = 260; anchorX[3] = 250;
			anchorX[4] = 0;
			anchorX[5] = 240; anchorX[6] = 230; anchorX[7] = 250;
			anchorY = new int[8];
			anchorY[0] = 128; anchorY[1] = 128; anchorY[2] = 120; anchorY[3] = 115;
			anchorY[4] = 0;
			anchorY[5] = 110; anchorY[6] = 105; anchorY[7] = 115;
			anchorZ = new int[8];
			anchorZ[0] = 0; anchorZ[1] = 0; anchorZ[2] = 10; anchorZ[3] = 20;	
			anchorZ[4] = 0;
			anchorZ[5] = 30; anchorZ[6] = 40; anchorZ[7] = 20;
			
			Resources.close();
			
		} catch(Exception e)
		{
		}
	}
	
	
	/**
	 * With all false, the method only marks in spriteLoaded the sprite ids used by each enemy
	 * record and its item. With all true, it calls buildSprite for each enemy into slot n + 11 and
	 * then drops the shared sprites. Each enemy's sprite is dropped except id 25 at difficulty 5,
	 * and each item sprite still holding source data has frame 0 prepared before that data is
	 * released. System.gc runs in both cases.
	 */
	private static void unloadSprites(boolean all)
	{
		for (int n = 0; n < enemyData.length; n++)
		{
			if (enemyData[n] != null)
			{
				short item = enemyData[n][0];
				short tmp = enemyData[n][1];
				if (all)
				{
					buildSprite(n + 11, item, tmp, -1, -1, 4);
				} else spriteLoaded[item] = true;
				// Only items of enemy records that are present are marked, because this check sits
				// inside the enemyData[n] != null branch.
				if (itemData[n] != null && itemData[n][0] >= 0 && !all)
					spriteLoaded[itemData[n][0]] = true;
			}
		}
		if (all)
		{
			for (int n = 0; n < enemyData.length; n++)
			{
				if (enemyData[n] != null && (difficulty != 5 || enemyData[n][0] != 25))
					sprites[enemyData[n][0]] = null;
				if (itemData[n] != null)
				{
					// This assumes that sprites holds an object at every item id.
					Sprite sprite = sprites[itemData[n][0]];
					if (sprite.sourceData != null)
					{
						sprite.prepareFrame(0, 0, -1, -1);
						sprite.releaseData();
					}
				}
			}
		}
		System.gc();
	}
	
	
	/**
	 * Blends a toward b one channel at a time, with a fade of 256 or more returning a, 0 or less
	 * returning b, and the input alpha ignored. For example, a red of 0xFF, b red of 0 and fade
	 * 128 give (0xFF0000*128) >> 8 masked to 0x7F0000.
	 */
	private static int blendColor(int a, int b, int fade)
	{
		int c = 0xff0000;
		int d = 0xff << 24;
		
		if (fade <= 0)
			return b;
		if (fade >= 256)
			return a;
		
		do
		{
			// The red products can exceed the int range and wrap negative, and the arithmetic
			// shift then sign-extends. Masking with c keeps only this channel's bits, which are
			// still correct because the true sum stays below 2^32.
			int val = ((((a & c) * fade) + ((b & c) * (256 - fade))) >> 8) & c;
			d |= val;
			// The mask steps from red to green to blue, and the loop ends once it shifts to 0.
			c >>= 8;
		} while (c > 0);
		
		return d;
	}

	

	/**
	 * The sprite is built from the resource data for id, using colour col. When load is true,
	 * every frame is prepared and the source data is released, so no later frame preparation from
	 * source is possible.
	 */
	private static Sprite createSprite(int id, boolean load, int type, int col)
	{
		Sprite s = new Sprite();
		s.init(Resources.readSpriteData(id), 0, 0, col);
		if (load)
		{
			for (int i = 0; i < s.frameCount; i++)
				s.prepareFrame(i, 0, col, -1);
			s.releaseData();
		}
		
		return s;
	}
	/**
	 * setSprite stores the new sprite in the shared table under its own id, using colour -1.
	 */
	private static void setSprite(int id, boolean load)
	{
		sprites[id] = createSprite(id, load, 0, -1);
	}
	

}
