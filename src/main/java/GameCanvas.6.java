/*
 * Holds the game's state in static fields and builds a level's resources step by step. runStep2
 * runs one loading step per call, chosen by menuStep. It returns false until the final step
 * returns true, so the caller must keep calling it, starting with menuStep at 1. releaseResources
 * undoes that work. It releases the same frame ids through DataReader, nulls the per-level arrays
 * and actors, and keeps only sprite slot 27 and the slot named by layoutTable. startMove,
 * moveCamera and drawViewport share the fx and camera fields. The camera fields must always match
 * the total translation applied to graphics.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  private static int[] altItems = { 131, 124, 125, 130, 147, 126 };
  private static int[][] itemInfo;

  static final int[][] layoutTable;

  private static byte[][] dataChunks;
  private static boolean dirty;
  static Graphics graphics;
  private static boolean running;
  private static boolean dirty2;
  private static int currentLevel;
  private static Sprite backgroundSprite;
  static byte[] colorIndex;
  static int gameMode;
  private static boolean endingPlayed;
  private static int altIndex;
  private static int[] attackValues;
  private static byte[][] chosenOptions;
  private static byte[] buffer;

  static boolean sfxEnabled;

  static boolean autoFire;
  static Sprite[] sprites;
  private static int[] levelTimes;
  private static byte[][] frameData2;
  private static Image[][] images;
  private static int[] levelScores;
  private static int[] buttonStates;
  private static boolean[] messageSticky;
  private static Sprite[] uiSprites;
  static Sprite hudLayer;
  private static short[] charMap;
  private static short[][] codeTable;
  /**
   * Current step of runStep2. It is incremented after every step except the last, and step 14
   * repeats itself by decrementing it first.
   */
  private static int menuStep;
  /**
   * Cursor used by step 14 to scan spriteLoaded; it is reset to 0 before and after that scan.
   */
  private static int loopIndex;
  private static int[] layoutParams;
  /**
   * Scratch copy of the 64x16 source image. It exists only between steps 5 and 8.
   */
  private static int[] pixelBuffer;
  private static Image bgImage2;
  private static Sprite mapLayer;
  private static int colorSecondary;
  private static int colorTertiary;
  /**
   * The 70 two-pixel-high strips built in step 7, one for each width from 22 to 574 in steps of 8.
   */
  private static Image[] frameImages;
  private static int clearColor;
  static byte imageScale;
  private static short[] frameWidthScale;
  static int[] segmentDeltaAngle;
  static int[] segmentAngle;
  static byte[] segmentFlags;
  private static byte[] layerTypes;
  private static short[][][] layerFrames;
  static short[][] layerOffsets;
  private static int[] entityIds;
  private static int[][] entityColors;
  private static byte[] entityFlags;
  static short[][] enemyData;
  static short[][] itemData;
  static int[] enemyX;
  static int[] enemyY;
  static byte[] animIndices;
  static short[] animFrames;
  static short[] bulletY;
  static byte[] bulletFlags;
  private static int[] drawSegmentIndex;
  static int[] segmentX;
  static int[] rangeValues;
  static int[] delayValues;
  static int[] countValues;
  static int[] costValues;
  static int[] levelValues;
  private static int[] projectScale;
  private static int[] clipBottom;
  private static int[] clipLeft;
  private static int[] clipWidth;
  private static short[] cooldowns;
  private static Hero[][] sortedActors;
  private static short[] actorListLens;
  private static Hero[][] pathableActors;
  static int[] damageValues;
  private static int[] projectBottomY;
  static int[] moneyValues;
  private static int[] pathX;
  private static short[] decorWidth;
  private static short[] decorHeight;
  private static int[] anchorX;
  private static int[] anchorY;
  private static int[] anchorZ;
  private static int selectedTower;
  private static int playerTower;
  static Hero player;
  static Hero baseUnit;
  static Hero boost;
  static Hero musicPlayer;
  static Hero accelButton;
  static Hero brakeButton;
  private static Hero exitUnit;
  static Hero[] bodyParts;
  static boolean continueFlag;
  public static int difficulty;
  /**
   * Flags for which of the 47 sprite slots step 14 must load. They are set in steps 1, 11, 12 and
   * 13 and dropped in step 27.
   */
  private static boolean[] spriteLoaded;
  private static int moveStart;
  /**
   * Frames left in the effect started by startMove; zero or below means no effect is active.
   */
  private static int fxTimer;
  private static int fxX;
  private static int fxY;
  private static int fxSign;
  private static int fxRate;
  /**
   * Offsets currently applied to graphics through translate; moveCamera keeps them in step with
   * it.
   */
  private static int cameraX;
  private static int cameraY2;
  private static int[][] ghostRoute;

  /**
   * Runs the step chosen by menuStep and advances it. Values with no case, such as 19, only
   * advance. Only step 28 returns true, and it leaves menuStep unchanged, so further calls keep
   * returning true.
   */
  private static boolean runStep2()
  {
    // The slot 23 sprite is dropped before each step so that the System.gc hint below can reclaim
    // it.
    if (backgroundSprite != null) {
      sprites[23] = null;
      backgroundSprite = null;
    }
    System.gc();
    switch (menuStep) {
    case 1:
      saveState();
      spriteLoaded = new boolean[47];

      DataReader.loadChunk("/3");
      DataReader.loadSpriteSet(1, currentLevel);

      ghostRoute = new int[10][3];
      spriteLoaded[45] = true;
      spriteLoaded[46] = true;

      break;
    case 2:
      DataReader.loadChunk("/7");
      DataReader.loadFrame(1);
      DataReader.loadFrame(2);
      // The item row comes from altIndex when endingPlayed is set, otherwise from colorIndex[1].
      // releaseResources makes the same choice, so the frame that is loaded is also the one
      // released.
      if (endingPlayed)
        DataReader.loadFrame(itemInfo[altIndex][4]);
      else
        DataReader.loadFrame(itemInfo[colorIndex[1]][4]);
      for (int i = 8; i < 24; i++) {
        DataReader.loadFrame(i);
      }
      DataReader.loadFrame(9);

      // Per-segment work arrays. releaseResources nulls exactly this set, so any array added here
      // must be added there too.
      drawSegmentIndex = new int[6];
      segmentX = new int[7];
      rangeValues = new int[7];
      delayValues = new int[7];
      countValues = new int[6];
      costValues = new int[6];
      levelValues = new int[6];
      projectScale = new int[7];
      clipBottom = new int[6];
      clipLeft = new int[7];
      clipWidth = new int[7];
      cooldowns = new short[6];
      sortedActors = new Hero[6][10];
      actorListLens = new short[6];
      pathableActors = new Hero[6][10];
      damageValues = new int[7];
      projectBottomY = new int[7];
      moneyValues = new int[7];

      break;
    case 3:
      // The second loadLevel argument is chosen by priority: continueFlag gives 4, then
      // endingPlayed gives 0, then colorIndex[1]==6 with colorIndex[2]==4 gives 5, otherwise
      // colorIndex[2]. For example, colorIndex {x,6,4} with both flags clear calls
      // loadLevel(itemInfo[6][0], 5).
      if (continueFlag)
        loadLevel(itemInfo[altIndex][0], 4);
      else if (endingPlayed)
        loadLevel(itemInfo[altIndex][0], 0);
      else if ((colorIndex[1] == 6) && (colorIndex[2] == 4))
        loadLevel(itemInfo[colorIndex[1]][0], 5);
      else {
        loadLevel(itemInfo[colorIndex[1]][0], colorIndex[2]);
      }
      // difficulty is always read from the colorIndex[1] row, even when altIndex chose the level.
      // Steps 13, 16 and 24 test it for 0, 1 and 5.
      difficulty = itemInfo[colorIndex[1]][0];
      break;
    case 4:
    {
      if (sprites[27] != null) {
        sprites[27] = null;
      }

      int slot = layoutTable[colorIndex[0]][2];
      if (sprites[slot] != null) {
        sprites[slot] = null;
      }

      break;
    }
    case 5:
      DataReader.loadChunk("/4");
      mapLayer = new Sprite();
      mapLayer.loadFrames(DataReader.readChunk(layoutParams[1]), 0, 0, -1);
      mapLayer.setFrame(0);
      mapLayer.setRange(0, 0, -1, -1);
      mapLayer.flush();

      // 1024 ints is 64x16 pixels, matching the flipImageRows size and the srcRow*64 indexing
      // below. Widths 22, 30, ... 574 give exactly 70 strips.
      pixelBuffer = new int[1024];
      frameImages = new Image[70];
      loopIndex = 0;
      break;
    case 6:
      bgImage2 = DataReader.readImage(layoutParams[2]);
      break;
    case 7:
    {
      // bgImage2 is only needed to fill pixelBuffer, so it is released right after the copy.
      flipImageRows(bgImage2, pixelBuffer, 0, 64, 0, 0, 64, 16);
      bgImage2 = null;
      System.gc();

      int[] source = pixelBuffer;
      Image[] strips = frameImages;
      int farColor = colorSecondary;
      int nearColor = colorTertiary;
      int nearLimit = layoutParams[5];
      int farLimit = layoutParams[6];
      int rowDivisor = layoutParams[4];
      int maxWidth = 580;
      int minWidth = 22;
      int stripIndex = 0;
      // one mirrored strip, two pixels high, per width; strips beyond the limits fade towards a colour
      for (int width = minWidth; width <= maxWidth; width += 8)
      {
        int fade = 0;
        int fadeColor = 0;

        if (width >= farLimit) {
          // The subtraction binds before the shift, so this is (width-farLimit)*256 spread over
          // the far range. For example, farLimit 400 and width 490 give (90<<8)/180 = 128, a
          // half-strength fade that reaches 256 at width 580.
          fade = (width - farLimit << 8) / (maxWidth - farLimit);
          fadeColor = farColor;
        } else if (width <= nearLimit) {
          // Both differences are negative here, so fade is positive and grows to 256 as width
          // falls to 22.
          fade = (width - nearLimit << 8) / (minWidth - nearLimit);
          fadeColor = nearColor;
        }

        // The source row comes from 256000/width scaled by 15/rowDivisor and wrapped to 0..15. For
        // example, width 100 and rowDivisor 2560 give distance 2560 and row 15.
        int distance = 256000 / width;

        int row = distance * 15 / rowDivisor;
        row %= 16;

        // levelTimes is reused as an RGB scratch buffer. It must hold at least 2*width ints, which
        // is 1160 for the widest strip.
        int[] dest = levelTimes;

        // Step in 8-bit fixed point, chosen so that width/2 output pixels cover all 64 source
        // pixels. For example, width 64 gives step 512, which is two source pixels per output
        // pixel.
        int step = 32768 / width;

        for (int line = 0; line < 2; line++) {
          int srcRow = row + line;
          // The second line of a strip can run past row 15, so it wraps back into the 16-row
          // image.
          while (srcRow >= 16) {
            srcRow -= 16;
          }
          int pos = srcRow * 64 << 8;
          int offset = line * width;
          for (int x = 0; x < width >> 1; x++)
          {
            int color = source[(pos >> 8)];
            // The next pixel is mixed in only when it is in the same row, so the last column never
            // reads the start of the next row. The fraction pos & 0xFF is passed as the weight.
            if (((pos >> 8) + 1) % 64 != 0) {
              color = blendColor(source[((pos >> 8) + 1)], color, pos & 0xFF);
            }
            color = blendColor(fadeColor, color, fade);

            dest[(offset + x)] = color;
            // Each computed pixel is written at both ends, so the strip is symmetric and only half
            // the width is computed.
            dest[(offset + (width - x - 1))] = color;
            pos += step;
          }
        }

        // Only the first width*2 entries of levelTimes are read. With processAlpha false the strip
        // is opaque.
        strips[(stripIndex++)] = Image.createRGBImage(levelTimes, width, 2, false);
      }

      break;
    }
    case 8:
      frameWidthScale = new short[70];
      for (int i = 0; i < 70; i++) {
        if (frameImages[i] != null) {
          // The scale divides by imageScale, which must be non-zero by this step.
          frameWidthScale[i] = ((short) (frameImages[i].getWidth() / imageScale));
        }
      }
      // Steps 5 to 7 were the only users of layoutParams and pixelBuffer in this sequence, so they
      // are dropped once the strips exist.
      layoutParams = null;
      pixelBuffer = null;
      System.gc();
      break;
    case 9:
      DataReader.close();
      break;
    case 10:
      unloadSprites(false);
      break;
    case 11:
      spriteLoaded[3] = true;
      spriteLoaded[5] = true;
      spriteLoaded[4] = true;
      break;
    case 12:
      spriteLoaded[24] = true;
      spriteLoaded[41] = true;
      spriteLoaded[29] = true;
      spriteLoaded[26] = true;
      break;
    case 13:
    {
      player = new Hero(0);
      // setupHero returns the sprite slot for the player's layout row. playerTower keeps it for
      // steps 17 and 20.
      int heroIndex = playerTower = setupHero(layoutTable[colorIndex[0]][0], player);
      spriteLoaded[heroIndex] = true;

      bodyParts = new Hero[2];
      for (int j = 0; j < 2; j++) {
        bodyParts[j] = new Hero(4);
      }

      // The base, accel, boost and brake units exist only outside game modes 2, 3 and 7. Later
      // steps test the same condition before touching their sprites.
      if ((gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        spriteLoaded[7] = true;
        baseUnit = new Hero(2);
        baseUnit.stats = new short[12];
        baseUnit.stats[6] = 120;
        baseUnit.stats[9] = 200;
      }

      if ((gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        accelButton = new Hero(1);
        // For player slots 18 and 19, accelButton gets its own layout row from
        // DataReader.readIndex(0, 8). Otherwise it shares the player's slot and is attached to the
        // player.
        if ((playerTower == 18) || (playerTower == 19)) {
          selectedTower = setupHero(layoutTable[DataReader.readIndex(0, 8)][0], accelButton);
        } else {
          selectedTower = playerTower;
          accelButton.attach(player);
        }
        accelButton.stats[9] /= 2;
        int towerIndex = selectedTower;
        spriteLoaded[towerIndex] = true;
      }

      if ((gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        boost = new Hero(3);
        setupHero(11, boost);
        boost.stats[9] /= 2;
        spriteLoaded[6] = true;
      }

      // Unlike the other units, this one is also created in mode 7. Step 16 repeats this exact
      // condition before using sprites[8], so the two tests must stay identical.
      if (((difficulty == 1) || (difficulty == 0) || (difficulty == 5)) && (gameMode != 2) && (gameMode != 3)) {
        musicPlayer = new Hero(5);
        spriteLoaded[8] = true;
      }

      if ((gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        brakeButton = new Hero(6);
        brakeButton.stats = new short[12];
        brakeButton.stats[6] = 200;
        brakeButton.stats[9] = 200;
        spriteLoaded[21] = true;
        if (difficulty == 5) {
          exitUnit = new Hero(6);
          exitUnit.stats = new short[12];
          exitUnit.stats[6] = 200;
          exitUnit.stats[9] = 200;
          spriteLoaded[25] = true;
        }

      }

      System.gc();
      if ((gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        spriteLoaded[21] = true;
        if (difficulty == 5) {
          spriteLoaded[25] = true;
        }
      }

      spriteLoaded[2] = true;

      loopIndex = 0;
      // Chunk /5 stays open while step 14 loads sprites, and step 14 closes it.
      DataReader.loadChunk("/5");

      break;
    }
    case 14:
      // One flagged sprite is loaded per call. Decrementing menuStep cancels the increment at the
      // end, so step 14 repeats until no flag remains. For example, flags at 2 and 45 only take
      // three calls: load 2, load 45, then close.
      while ((loopIndex < 47) && (!spriteLoaded[loopIndex])) {
        loopIndex += 1;
      }
      if (loopIndex < 47) {
        setSprite(loopIndex, false);
        loopIndex += 1;

        menuStep -= 1;
      } else {
        loopIndex = 0;
        DataReader.close();
      }
      break;
    case 15:
      for (int i = 0; i < sprites[4].frames[0].length; i++) {
        // Every pixel of frame 0 with a non-zero top byte is replaced by clearColor.
        if ((sprites[4].frames[0][i] & 0xFF000000) != 0) {
          sprites[4].frames[0][i] = clearColor;
        }
      }

      if (!(continueFlag) && (gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        sprites[6].setRange(0, 0, -1, -1);
        sprites[6].flush();
      }
      sprites[3].setRange(0, 0, -1, -1);
      sprites[3].flush();

      sprites[5].setRange(0, 0, -1, -1);
      sprites[5].flush();

      sprites[4].setRange(0, 0, -1, -1);
      sprites[4].flush();

      break;
    case 16:
      if (((difficulty == 1) || (difficulty == 0) || (difficulty == 5)) && (gameMode != 2) && (gameMode != 3)) {
        sprites[8].setRange(0, 0, -1, -1);
        sprites[8].flush();
      }
      sprites[24].setRange(0, 0, -1, -1);
      sprites[24].flush();

      sprites[29].setRange(0, 0, -1, -1);
      sprites[29].flush();

      sprites[41].setRange(0, 0, -1, -1);
      sprites[41].flush();

      sprites[45].setRange(0, 0, 3, -1);
      sprites[45].flush();

      sprites[46].setRange(0, 1, -1, -1);
      sprites[46].flush();

      break;
    case 17:
      // uiSprites[2] becomes the same object as sprites[2], so the text mapping set here also
      // applies through sprites[2].
      uiSprites[2] = sprites[2];
      uiSprites[2].charMap = charMap;
      uiSprites[2].codes = codeTable[2];
      uiSprites[2].setRange(0, 0, -1, -1);
      uiSprites[2].setRange(1, 0, -1, -1);
      uiSprites[2].flush();

      hudLayer = sprites[24];

      // These shared Hero sprite references are cleared again in releaseResources.
      Hero.playerSprite = sprites[playerTower];
      Hero.leftSprite = sprites[6];
      Hero.bodySprite = sprites[3];
      Hero.gunSprite = sprites[5];
      Hero.wheelSprite = sprites[4];
      Hero.turretSprite = sprites[8];

      break;
    case 18:
      if ((gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        // The index is moved to the next frame, modulo count, when it equals the player's chosen
        // option. For example, count 4, option 3 and a read of 3 give 0. accelButton.count must be
        // positive.
        int index = DataReader.readIndex(0, accelButton.count);
        if (index == chosenOptions[colorIndex[0]][0]) {
          index = (index + 1) % accelButton.count;
        }
        sprites[selectedTower].setFrame(index);

        // index is reused for a value read from the sprite's table entry; it no longer holds the
        // frame index.
        index = sprites[selectedTower].getValue(2, 0);
        if (!(continueFlag)) {
          buildSprite(0, selectedTower, index, -1, -1, 4);
        }
        index = sprites[selectedTower].getValue(1, 0);
        buildSprite(1, selectedTower, index, -1, -1, 1);
      }
      loopIndex = 0;

      break;
    case 20:
    {
      Sprite heroSprite = sprites[playerTower];
      byte option = chosenOptions[colorIndex[0]][0];
      heroSprite.current = option;
      heroSprite.setRange(option, 0, -1, -1);
      for (int i = 0; i < heroSprite.count; i++) {
        // Only slots with both flag 1 and kind 1 are marked -1.
        if ((heroSprite.flags[i] != 1) || (heroSprite.kinds[i] != 1)) {
          continue;
        }
        heroSprite.flags[i] = -1;
      }

      heroSprite.flush();

      break;
    }
    case 21:
      uiSprites[0].applyRange(1, 1, -1);
      uiSprites[0].applyRange(0, 1, -1);
      uiSprites[0].applyRange(0, 1, -1);
      // From here on, slot 0 refers to the same sprite as slot 1.
      uiSprites[0] = uiSprites[1];

      break;
    case 22:
      if ((!(continueFlag)) && (gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        buildSprite(3, 7, 2, -1, -1, 3);
        buildSprite(2, 7, 1, -1, -1, 3);
        // Sprite 7 is only a source for the two built sprites, so it is dropped once they are
        // made.
        sprites[7] = null;
      }
      System.gc();
      break;
    case 23:
      buildSprite(5, 4, 1, -1, -1, 4);
      unloadSprites(true);
      break;
    case 24:
      if ((!(continueFlag)) && (gameMode != 2) && (gameMode != 3) && (gameMode != 7)) {
        Sprite signSprite = sprites[21];
        signSprite.setRange(0, 0, -1, -1);
        signSprite.flush();
        if (difficulty == 5) {
          Sprite exitSprite = sprites[25];
          exitSprite.setRange(0, 0, -1, -1);
          exitSprite.flush();
        }

        buildSprite(4, 21, 0, -1, -1, 3);
        if (difficulty == 5) {
          buildSprite(10, 25, 0, -1, -1, 3);
        }

        // Of the sign's current frame, only slots 3 and 4 are kept; all the others are nulled.
        for (int i = 0; i < signSprite.count; i++)
          if ((i < 3) || (i > 4))
            signSprite.slots[signSprite.current][i] = null;
      }
      break;
    case 25:
    {
      Hero hero = player;

      int[] values = attackValues;

      for (int i = 0; i < 4; i++)
      {
        // The first four slot indices are converted through attackValues with mode 1, and extra
        // with mode 3. The result is shared with all Hero code through depthValue.
        hero.slotIndices[i] = scaleValue(hero.slotIndices[i], 1, values);
      }
      hero.extra = scaleValue(hero.extra, 3, values);

      Hero.depthValue = hero.extra;

      break;
    }
    case 26:
      // One-element arrays are allocated before resetLevel runs.
      levelScores = new int[1];
      buttonStates = new int[1];
      messageSticky = new boolean[1];
      resetLevel();
      break;
    case 27:
      spriteLoaded = null;
      break;
    case 28:
      return true;
    }

    menuStep += 1;
    return false;
  }

  /**
   * Reverses the work of runStep2. The frames released match the ids step 2 loaded: 1, 2, the item
   * frame, 8 to 23 and 9. Arrays of arrays have each row nulled before the outer reference.
   */
  private static void releaseResources() {
    layoutParams = null;
    if ((!(sfxEnabled)) && autoFire) {
      DataReader.stopTrack(0);
    }
    DataReader.clearChunk(0);
    DataReader.releaseSprite(1);
    DataReader.releaseSprite(2);
    if (endingPlayed) {
      DataReader.releaseSprite(itemInfo[altIndex][4]);
    } else {
      DataReader.releaseSprite(itemInfo[colorIndex[1]][4]);
    }
    for (int i = 8; i < 24; i++) {
      DataReader.releaseSprite(i);
    }
    DataReader.releaseSprite(9);
    drawSegmentIndex = null;
    segmentX = null;
    rangeValues = null;
    delayValues = null;
    countValues = null;
    costValues = null;
    levelValues = null;
    projectScale = null;
    clipBottom = null;
    clipLeft = null;
    clipWidth = null;
    cooldowns = null;
    actorListLens = null;
    int i;

    if (sortedActors != null) {
      for (i = 0; i < sortedActors.length; i++) {
        sortedActors[i] = null;
      }
      sortedActors = null;
    }
    if (pathableActors != null) {
      for (i = 0; i < pathableActors.length; i++) {
        pathableActors[i] = null;
      }
      pathableActors = null;
    }
    damageValues = null;
    projectBottomY = null;
    moneyValues = null;
    mapLayer = null;
    segmentDeltaAngle = null;
    segmentAngle = null;
    segmentFlags = null;
    pathX = null;
    decorWidth = null;
    decorHeight = null;
    enemyX = null;
    enemyY = null;
    frameWidthScale = null;
    if (enemyData != null) {
      for (i = 0; i < enemyData.length; i++) {
        enemyData[i] = null;
      }
      enemyData = null;
    }
    if (itemData != null) {
      for (i = 0; i < itemData.length; i++) {
        itemData[i] = null;
      }
      itemData = null;
    }
    animIndices = null;
    animFrames = null;
    bulletY = null;
    bulletFlags = null;
    if (frameImages != null) {
      for (i = 0; i < frameImages.length; i++) {
        frameImages[i] = null;
      }
      frameImages = null;
    }
    layerTypes = null;
    layerOffsets = null;
    if (layerFrames != null) {
      for (i = 0; i < layerFrames.length; i++) {
        if (layerFrames[i] != null) {
          for (int j = 0; j < layerFrames[i].length; j++) {
            layerFrames[i][j] = null;
          }
          layerFrames[i] = null;
        }
      }
      layerFrames = null;
    }
    anchorX = null;
    anchorY = null;
    anchorZ = null;
    Hero.playerSprite = null;
    Hero.leftSprite = null;
    Hero.bodySprite = null;
    Hero.gunSprite = null;
    Hero.wheelSprite = null;
    Hero.turretSprite = null;
    hudLayer = null;
    if (player != null) {
      player.release();
      player = null;
    }
    if (brakeButton != null) {
      brakeButton.release();
      brakeButton = null;
    }
    if (musicPlayer != null) {
      musicPlayer.release();
      musicPlayer = null;
    }
    if (boost != null) {
      boost.release();
      boost = null;
    }
    if (baseUnit != null) {
      baseUnit.release();
      baseUnit = null;
    }
    if (accelButton != null) {
      accelButton.release();
      accelButton = null;
    }
    if (bodyParts != null) {
      for (i = 0; i < bodyParts.length; i++) {
        if (bodyParts[i] != null) {
          bodyParts[i].release();
          bodyParts[i] = null;
        }
      }
      bodyParts = null;
    }
    if (Hero.sprites != null) {
      for (i = 0; i < Hero.sprites.length; i++) {
        Hero.sprites[i] = null;
      }
      Hero.sprites = null;
    }
    levelScores = null;
    buttonStates = null;
    messageSticky = null;
    if (frameData2 != null) {
      for (i = 0; i < frameData2.length; i++) {
        frameData2[i] = null;
      }
      frameData2 = null;
    }
    if (images != null) {
      for (i = 0; i < images.length; i++) {
        images[i] = null;
      }
      images = null;
    }
    // DataReader is reset only after every sprite it handed out has been released above.
    DataReader.reset();
    byte b = colorIndex[0];
    int keptSprite = layoutTable[b][2];
    // Every sprite slot is cleared except 27 and the layoutTable[colorIndex[0]][2] slot. These are
    // the two slots that step 4 cleared during loading.
    for (int j = 0; j < 47; j++) {
      if ((j == keptSprite) || (j == 27)) {
        continue;
      }
      sprites[j] = null;
    }

    entityIds = null;
    entityFlags = null;
    entityColors = null;
    Hero.graphics = null;
    System.gc();
  }

  /**
   * Returns the position of the lowest set bit among bits 0 to 7, or -1 when none of them is set.
   * For example, 0x0C gives 2 and 0x100 gives -1.
   */
  private static int lowestSetBit(int mask) {
    for (int i = 0; i < 8; i++) {
      if ((1 << i & mask) != 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * A new effect replaces the current one only when that one has ended or the new rate is at least
   * its rate. For example, during a rate-3 effect a rate-2 request is ignored, while a rate-3
   * request restarts it. The timer and moveStart both begin at duration.
   */
  static void startMove(int duration, int x, int y, int rate)
  {
    if ((fxTimer <= 0) || (fxRate <= rate)) {
      moveStart = duration;
      fxX = x;
      fxY = y;
      fxRate = rate;
      fxSign = 1;
      fxTimer = duration;
    }
  }

  /**
   * The timer is cleared first so that no running effect moves the camera again, then graphics is
   * translated back to the origin.
   */
  private static void resetCamera() {
    fxTimer = 0;
    moveCamera(0, 0);
  }

  private static void moveCamera(int x, int y) {
    // translate is cumulative, so only the difference from the last position is applied. For
    // example, going from (5,3) to (2,3) translates by (-3,0).
    graphics.translate(x - cameraX, y - cameraY2);

    cameraX = x;
    cameraY2 = y;
  }

  private static void drawScreen2() {
    drawViewport(0, 0, 400, 240);
  }

  private static void drawViewport(int x, int y, int width, int height) {
    // The camera offset is subtracted so the area stays fixed on screen despite the translation.
    // For example, with cameraX 5 it draws at -5, which lands at 0. The width passed on is 70
    // pixels wider than the area.
    Sprite.drawSprite(graphics, x - cameraX, y - cameraY2, width + 70, height);
  }
}
