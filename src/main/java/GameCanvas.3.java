/*
 * Keeps the game's global state in static fields and runs the shared routines that work on it.
 * Persistence goes through loadState, which decodes record 1 of the "F5" store or, if there is no
 * usable record, calls resetState and saveState to write default values. During play, onCollision
 * turns a contact into an event id, and onEvent passes it to addReward, which updates cash,
 * scoreStats, rating, boostGauge and eventFlags; the popup and message timers set there are
 * counted down by drawPopups. The arrays that are saved must be allocated before any load or
 * reset, and initCharMap must run before createLayer, which reads charMap and codeTable.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * resetState reads column 5 of each row into flagArray, so there must be at least
     * flagArray.length rows.
     */
    static final int[][] layoutTable;

    /**
     * Number of chosenOptions and achievedFlags rows that are saved and loaded.
     */
    static final int entryCount;

    static Graphics graphics;

    static byte[] keyStates;

    private static long lastTickTime;

    /**
     * Subtracted from each popup timer every time drawPopups runs.
     */
    private static int frameDelta;

    private static int currentLevel;

    private static boolean initialized;

    /**
     * Six bytes persisted together. On load, element 1 becomes currentStage; loadCar calls
     * setupFirstCar when element 4 is zero.
     */
    static byte[] colorIndex;

    static int gameMode;

    /**
     * Indexed by the statIndex and countIndex passed to addReward; slot 13 also receives the
     * doubled partner payout.
     */
    static int[] scoreStats;

    private static byte[][] chosenOptions;

    private static byte[] optionBytes;

    private static boolean fineScale;

    /**
     * Set on every successful decode of a version-1 record.
     */
    private static boolean needsRedraw;

    static boolean sfxEnabled;

    static boolean autoFire;

    private static int bonusA;

    private static int bonusB;

    private static int damageCount;

    /**
     * Rows of 5 bytes, stored at offset 7 + row * 5. resetState also walks bestScores and
     * cellFlags with these row lengths, so all three arrays must have the same shape.
     */
    private static byte[][] animIndices2;

    /**
     * Each [k][l] cell holds a pair of bytes; resetState sets both bytes to -1.
     */
    private static byte[][][] cellFlags;

    private static int[][] bestScores;

    private static int coins;

    private static int combo;

    private static int rating;

    static int cash;

    /**
     * Capped at 4096 in addReward and onEvent.
     */
    static int boostGauge;

    static int boostRate;

    /**
     * Set to 16384 when onEvent accepts a new message.
     */
    private static int messageTimer;

    private static int messageId;

    private static int distanceBonus;

    /**
     * Bit field: 1 for a new message, 4 for a reward outside modes 2, 3 and 7 and outside the
     * tutorial, 0x40 for a non-combo reward, 0x80 when a live message is replaced, and 0x80000 for
     * any reward.
     */
    static int eventFlags;

    /**
     * Wraps back to 0 after a single increment, so only slot 0 of the popup arrays is ever used.
     */
    private static int popupIndex;

    private static int[] popupIds;

    private static int[] popupTimers;

    private static boolean[] popupSticky;

    private static int comboCash;

    private static int comboTimer;

    private static int comboCount;

    private static Sprite[] uiSprites;

    private static int hitCount;

    private static int alertTimer;

    private static boolean alertActive;

    private static short[] charMap;

    private static short[][] codeTable;

    private static int savedPosY;

    private static int currentStage;

    private static int lastSelection;

    static int goalX;

    static Hero player;

    static Hero partnerCar;

    static boolean busted;

    private static int bustTimer;

    private static int distanceOffset;

    private static boolean specialHit;

    private static int lastCommand;

    private static boolean exitRequested;

    static boolean tutorialActive;

    static int tutorialStep;

    private static boolean hardMode;

    /**
     * Cash amount for each reward index. drawPopups shows the amount for the stored popup id.
     */
    static final int[] rewards;

    /**
     * initCharMap writes each element's position into charMap at that element's value, so every
     * value must be below the length of charMap.
     */
    private static int[] keyOrder;

    public static int difficulty;

    /**
     * resetState clears this array and then sets [0][0] to 1.
     */
    private static byte[][] availability;

    private static byte[] flagArray;

    /**
     * Shaped [entryCount][8][4]. Each entry takes 32 bytes in the record.
     */
    private static byte[][][] achievedFlags;

    private static int frameIndex;

    private static boolean firstRun;

    // Writes all progress into record 1 of the "F5" store; multi-byte ints are stored big-endian.
    private static boolean saveState() throws RecordStoreException {
        // The buffer length must equal what loadState expects, because loadState rejects a record
        // of any other length.
        byte[] bs = new byte[RecordLayout.recordLength];
        RecordStore recordstore = RecordStore.openRecordStore("F5", true);
        // Version marker. loadState decodes fields only when this byte is 1.
        bs[0] = 1;
        bs[1] = (byte)currentLevel;
        bs[2] = (byte)(fineScale ? 1 : 0);
        bs[5] = (byte)bonusA;
        bs[3] = (byte)(sfxEnabled ? 1 : 0);
        bs[4] = (byte)(autoFire ? 1 : 0);
        bs[RecordLayout.exitFlagOffset] = (byte)(exitRequested ? 1 : 0);
        bs[RecordLayout.hardModeOffset] = (byte)(hardMode ? 1 : 0);
        bs[6] = (byte)(initialized ? 1 : 0);
        for (int j = 0; j < animIndices2.length; j++)
            System.arraycopy(animIndices2[j], 0, bs, 7 + j * 5, 5);

        // Byte offset is k * (row length * 2) + l * pair length. With rows of 5 pairs, k=1 and l=2
        // give 10 + 4 = 14.
        for (int k = 0; k < cellFlags.length; k++)
            for (int l = 0; l < cellFlags[k].length; l++)
                System.arraycopy(cellFlags[k][l], 0, bs, RecordLayout.cellFlagsOffset + (
                        k * (cellFlags[k].length << 1) + l * cellFlags[k][l].length), 2);

        for (int i1 = 0; i1 < bestScores.length; i1++) {
            for (int j1 = 0; j1 < bestScores[i1].length; j1++) {
                // The addition binds before << 2, so each score takes 4 bytes at (row * rowLength
                // + col) * 4. For example, row 1, length 5, col 2 gives 28..31. The cast keeps
                // only the low byte, so the arithmetic >> 24 gives the same result as >>> 24.
                bs[RecordLayout.bestScoresOffset + (
                        i1 * bestScores[i1].length + j1 << 2)] = (byte)(bestScores[i1][j1] >> 24);
                bs[RecordLayout.bestScoresOffset + (
                        i1 * bestScores[i1].length + j1 << 2) + 1] = (byte)(bestScores[i1][j1] >>> 16);
                bs[RecordLayout.bestScoresOffset + (
                        i1 * bestScores[i1].length + j1 << 2) + 2] = (byte)(bestScores[i1][j1] >>> 8);
                bs[RecordLayout.bestScoresOffset + (
                        i1 * bestScores[i1].length + j1 << 2) + 3] = (byte)bestScores[i1][j1];
            }

        }

        for (int j1 = 0; j1 < entryCount; j1++)
            System.arraycopy(chosenOptions[j1], 0, bs, RecordLayout.optionsOffset + (j1 << 3), 8);

        // Offset is l1 * 4 + k1 * 32. For example, k1=2 and l1=3 give 12 + 64 = 76.
        for (int k1 = 0; k1 < entryCount; k1++) {
            for (int l1 = 0; l1 < 8; l1++)
                System.arraycopy(achievedFlags[k1][l1], 0, bs,
                        RecordLayout.achievedOffset + (l1 << 2) + (k1 << 3 << 2), 4);

        }

        for (int i2 = 0; i2 < availability.length; i2++)
            System.arraycopy(availability[i2], 0, bs, RecordLayout.availabilityOffset + i2 * availability[i2].length, availability[i2].length);

        System.arraycopy(flagArray, 0, bs, RecordLayout.flagsOffset, RecordLayout.flagsLength);
        bs[RecordLayout.frameIndexOffset] = (byte)(frameIndex >> 24);
        bs[RecordLayout.frameIndexOffset + 1] = (byte)(frameIndex >>> 16);
        bs[RecordLayout.frameIndexOffset + 2] = (byte)(frameIndex >>> 8);
        bs[RecordLayout.frameIndexOffset + 3] = (byte)frameIndex;
        bs[RecordLayout.coinsOffset] = (byte)(coins >> 24);
        bs[RecordLayout.coinsOffset + 1] = (byte)(coins >>> 16);
        bs[RecordLayout.coinsOffset + 2] = (byte)(coins >>> 8);
        bs[RecordLayout.coinsOffset + 3] = (byte)coins;
        bs[RecordLayout.comboOffset] = (byte)(combo >> 24);
        bs[RecordLayout.comboOffset + 1] = (byte)(combo >>> 16);
        bs[RecordLayout.comboOffset + 2] = (byte)(combo >>> 8);
        bs[RecordLayout.comboOffset + 3] = (byte)combo;
        bs[RecordLayout.damageOffset] = (byte)(damageCount >> 24);
        bs[RecordLayout.damageOffset + 1] = (byte)(damageCount >>> 16);
        bs[RecordLayout.damageOffset + 2] = (byte)(damageCount >>> 8);
        bs[RecordLayout.damageOffset + 3] = (byte)damageCount;
        System.arraycopy(colorIndex, 0, bs, RecordLayout.colorIndexOffset, 6);
        bs[RecordLayout.lastCommandOffset] = (byte)lastCommand;
        // Returns true when an existing record is overwritten. For an empty store, resetState runs
        // and the record is added from the buffer already filled, so it holds the values read
        // before that reset. When called from loadState, those values are already defaults.
        if (recordstore.getNumRecords() > 0) {
            recordstore.setRecord(1, bs, 0, bs.length);
            return true;
        } else {
            resetState();
            recordstore.addRecord(bs, 0, bs.length);
            return false;
        }
    }

    /**
     * Returns true for any stored record of the right length, but fields are decoded only when its
     * first byte is 1; otherwise the in-memory state is left untouched. A missing record or a
     * wrong length resets the state and writes a fresh record, then returns false.
     */
    private static boolean loadState() throws RecordStoreException {
        RecordStore recordstore;
        byte abyte0[];
        recordstore = RecordStore.openRecordStore("F5", true);
        abyte0 = null;
        if (recordstore.getNumRecords() > 0)
            abyte0 = recordstore.getRecord(1);
        if (abyte0 != null && abyte0.length == RecordLayout.recordLength) {
            byte byte0 = abyte0[0];
            if (byte0 == 1) {
                // A plain signed-byte read, so stored values above 127 come back negative.
                // lastCommand relies on this: -1 is saved as 0xFF and read back as -1.
                currentLevel = abyte0[1];
                fineScale = abyte0[2] != 0;
                sfxEnabled = abyte0[3] != 0;
                autoFire = abyte0[4] != 0;
                exitRequested = abyte0[RecordLayout.exitFlagOffset] != 0;
                hardMode = abyte0[RecordLayout.hardModeOffset] != 0;
                if (!sfxEnabled && !autoFire) {
                    if (!sfxEnabled && !autoFire)
                        needsRedraw = true;
                } else {
                    needsRedraw = true;
                }
                bonusA = abyte0[5];
                initialized = abyte0[6] != 0;
                for (int i1 = 0; i1 < animIndices2.length; i1++) {
                    System.arraycopy(abyte0, 7 + i1 * 5, animIndices2[i1], 0, 5);
                }

                for (int j1 = 0; j1 < cellFlags.length; j1++) {
                    for (int k1 = 0; k1 < cellFlags[j1].length; k1++) {
                        System.arraycopy(abyte0, RecordLayout.cellFlagsOffset + (j1 * (cellFlags[j1].length << 1) + k1 * cellFlags[j1][k1].length), cellFlags[j1][k1], 0, 2);
                    }

                }

                for (int l1 = 0; l1 < bestScores.length; l1++) {
                    for (int i2 = 0; i2 < bestScores[l1].length; i2++) {
                        // The 0xff masks stop sign extension of each byte. For example, bytes 00
                        // 00 01 F4 rebuild 500.
                        bestScores[l1][i2] = ((0xff & (abyte0[RecordLayout.bestScoresOffset + (l1 * bestScores[l1].length + i2 << 2)])) << 24) |
                                ((0xff & abyte0[RecordLayout.bestScoresOffset + (l1 * bestScores[l1].length + i2 << 2) + 1]) << 16) |
                                ((0xff & abyte0[RecordLayout.bestScoresOffset + (l1 * bestScores[l1].length + i2 << 2) + 2]) << 8) |
                                ((0xff & abyte0[RecordLayout.bestScoresOffset + (l1 * bestScores[l1].length + i2 << 2) + 3]));
                    }

                }

                for (int j2 = 0; j2 < entryCount; j2++)
                    System.arraycopy(abyte0, RecordLayout.optionsOffset + (j2 << 3), chosenOptions[j2], 0, 8);

                for (int k2 = 0; k2 < entryCount; k2++) {
                    for (int l2 = 0; l2 < 8; l2++)
                        System.arraycopy(abyte0, RecordLayout.achievedOffset + (l2 << 2) + (k2 << 3 << 2), achievedFlags[k2][l2], 0, 4);

                }

                for (int i3 = 0; i3 < availability.length; i3++)
                    System.arraycopy(abyte0, RecordLayout.availabilityOffset + i3 * availability[i3].length, availability[i3], 0, availability[i3].length);

                System.arraycopy(abyte0, RecordLayout.flagsOffset, flagArray, 0, RecordLayout.flagsLength);
                frameIndex = ((0xff & abyte0[RecordLayout.frameIndexOffset]) << 24) | ((0xff & abyte0[RecordLayout.frameIndexOffset + 1]) << 16) | ((0xff & abyte0[RecordLayout.frameIndexOffset + 2]) << 8) | (0xff & abyte0[RecordLayout.frameIndexOffset + 3]);
                coins = ((0xff & abyte0[RecordLayout.coinsOffset]) << 24) | ((0xff & abyte0[RecordLayout.coinsOffset + 1]) << 16) | ((0xff & abyte0[RecordLayout.coinsOffset + 2]) << 8) | (0xff & abyte0[RecordLayout.coinsOffset + 3]);
                combo = ((0xff & abyte0[RecordLayout.comboOffset]) << 24) | ((0xff & abyte0[RecordLayout.comboOffset + 1]) << 16) | ((0xff & abyte0[RecordLayout.comboOffset + 2]) << 8) | (0xff & abyte0[RecordLayout.comboOffset + 3]);
                damageCount = ((0xff & abyte0[RecordLayout.damageOffset]) << 24) | ((0xff & abyte0[RecordLayout.damageOffset + 1]) << 16) | ((0xff & abyte0[RecordLayout.damageOffset + 2]) << 8) | (0xff & abyte0[RecordLayout.damageOffset + 3]);
                System.arraycopy(abyte0, RecordLayout.colorIndexOffset, colorIndex, 0, 6);

                lastCommand = abyte0[RecordLayout.lastCommandOffset];
                // currentStage is not stored on its own; it is restored from colorIndex[1].
                currentStage = colorIndex[1];
            }
            return true;
        }

        resetState();
        saveState();
        return false;
    }

    /**
     * Sets progress to defaults. The setting flags, currentLevel, bonusA, initialized, colorIndex
     * and chosenOptions keep their current values.
     */
    private static void resetState() {
        lastCommand = -1;
        frameIndex = 0;
        damageCount = 0;
        bonusB = 1;
        coins = 0;
        combo = 0;
        lastSelection = 0;
        currentStage = 0;
        firstRun = true;
        exitRequested = false;
        hardMode = false;
        for (int i = 0; i < animIndices2.length; i++) {
            for (int j = 0; j < animIndices2[i].length; j++) {
                animIndices2[i][j] = -1;
                bestScores[i][j] = -1;
                cellFlags[i][j][0] = -1;
                cellFlags[i][j][1] = -1;
            }
        }

        for (int k = 0; k < flagArray.length; k++) {
            // Column 5 of layoutTable supplies each flag's starting value.
            flagArray[k] = (byte)layoutTable[k][5];
        }

        for (int l = 0; l < availability.length; l++)
            for (int i1 = 0; i1 < availability[l].length; i1++)
                availability[l][i1] = 0;

        for (int j1 = 0; j1 < entryCount; j1++) {
            for (int k1 = 0; k1 < achievedFlags[j1].length; k1++) {
                // A flag becomes 2 when its group or position index is 0, and 0 otherwise. Row
                // k1=0 is all 2s, and row k1=1 becomes {2,0,0,0}.
                for (int l1 = 0; l1 < achievedFlags[j1][k1].length; l1++)
                    if (k1 != 0 && l1 != 0)
                        achievedFlags[j1][k1][l1] = 0;
                    else
                        achievedFlags[j1][k1][l1] = 2;

            }

        }

        // The first availability slot is the only one open after a reset.
        availability[0][0] = 1;
    }

    static void startBust() {
        // The guard stops a second call from restarting bustTimer and overwriting savedPosY while
        // already busted.
        if (!busted) {
            savedPosY = player.posY;
            busted = true;
            bustTimer = 14336;
            Hero.stopAll();
            player.gear = 1;
            changeState(54);
        }
    }

    /**
     * Inside this method, the boolean parameter combo hides the static int combo. ratingGain is
     * skipped during the tutorial. Boost is added only outside the tutorial or from tutorialStep
     * 27 on. A negative countIndex skips the counter.
     */
    private static void addReward(int index, int ratingGain, int boostGain, int statIndex, int countIndex, boolean combo) {
        int amount = rewards[index];
        if (!tutorialActive) {
            rating += ratingGain;
        }
        if (!tutorialActive || tutorialStep >= 27) {
            // Multiplication binds before the shift. For example, boostGain 256 with boostRate
            // 4096 adds 256.
            boostGauge += boostGain * boostRate >> 12;
        }
        if (boostGauge > 4096) {
            boostGauge = 4096;
        }
        eventFlags |= 0x80000;
        if (gameMode != 3 && gameMode != 2 && gameMode != 7 && !tutorialActive) {
            eventFlags |= 4;
        }
        boolean doubled;
        // The partner bonus applies only at difficulty 0, 1 or 5 outside modes 2 and 3, and then
        // only while partnerCar is active.
        if (difficulty != 1 && difficulty != 0 && difficulty != 5 || gameMode == 2 || gameMode == 3) {
            doubled = false;
        } else {
            doubled = partnerCar.active;
        }
        // A combo reward builds up comboCash and restarts comboTimer at 8192. A non-combo reward
        // may be paid twice when doubled is set. Both paths still add the base amount below.
        if (combo) {
            comboCash += amount;
            comboCount++;
            comboTimer = 8192;
        } else {
            if (doubled) {
                cash += amount;
                scoreStats[13] += amount;
            }
            eventFlags |= 0x40;
        }
        cash += amount;
        scoreStats[statIndex] += amount;
        if (countIndex >= 0) {
            scoreStats[countIndex]++;
        }
    }

    /**
     * Each call overwrites the single slot 0, restarting its 4096 countdown.
     */
    static void showPopup(int id, boolean sticky) {
        popupIds[popupIndex] = id;
        popupTimers[popupIndex] = 4096;
        popupSticky[popupIndex] = sticky;
        if (++popupIndex == 1) {
            popupIndex = 0;
        }
    }

    static void drawPopups(int x, int y) {
        for (int i = 0; i < 1; i++) {
            // While busted this branch also runs after the timer is spent, so the timer keeps
            // going negative and the rise keeps growing.
            if (popupTimers[0] > 0 || busted) {
                // text rises up to 30 pixels while the timer runs out
                int rise = (4096 - popupTimers[0]) * 30 / 4096;
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP.
                uiSprites[2].setColor(0);
                if (!busted && popupIds[0] != 16) {
                    drawText(new StringBuffer().append("+$").append(rewards[popupIds[0]]).toString(), 2, x, y - rise, 17);
                } else if (!busted && popupIds[0] == 16) {
                    drawText("+Boost", 2, x, y - rise, 17);
                } else {
                    // While busted, the popup shows a loss of half the current cash instead of a
                    // reward.
                    drawText(new StringBuffer().append("-$").append(cash / 2).toString(), 2, x, y - rise, 17);
                }
                popupTimers[0] -= frameDelta;
            }
        }
    }

    /**
     * Turns an event id into reward arguments: reward index, rating, boost, stat slot, count slot
     * and combo. Unlisted ids, such as 9 from onCollision, give no reward but can still raise a
     * message.
     */
    static void onEvent(int event) {
        switch (event) {
            case 0:
                addReward(2, 2, 10, 5, 6, false);
                break;
            case 1:
                addReward(3, 3, 20, 7, 8, false);
                break;
            case 2:
                addReward(1, 2, 25, 13, -1, false);
                break;
            case 3:
                // Below this speed, event 3 pays nothing but can still raise the message.
                if (player.speed > 227555) {
                    addReward(3, 3, 512, 11, 12, false);
                }
                break;
            case 4:
                addReward(3, 1, 16, 9, 10, false);
                break;
            case 6:
                addReward(4, 2, 85, 3, 4, false);
                break;
            case 7:
            case 12:
                addReward(3, 5, 51, 3, 4, false);
                break;
            case 8:
            case 10:
            case 14:
                addReward(5, 5, 256, 3, 4, true);
                break;
            case 11:
                addReward(5, 5, 256, 3, 4, true);
                break;
            case 13:
                addReward(5, 5, 256, 3, 4, true);
                break;
            case 15:
                if (player.phase >= 2) {
                    // Returning here also skips the message logic at the end.
                    return;
                }
                // Shifted by 10 and then divided by 100. For example, a remaining distance plus
                // offset of 500 gives 512000 / 100 = 5120.
                distanceBonus = ((goalX - player.posX + distanceOffset) << 10) / 100;
                break;
            case 20:
                specialHit = true;
                // falls through
            case 16:
                addReward(8, 15, 1536, 1, 2, true);
                break;
            case 17:
                addReward(9, 20, 2048, 1, 2, true);
                break;
            case 18:
                addReward(9, 20, 1536, 1, 2, true);
                break;
            case 19:
                addReward(8, 15, 768, 1, 2, true);
                break;
            default:
                break;
        }
        if (rating > 100) {
            rating = 100;
        }
        if (boostGauge > 4096) {
            boostGauge = 4096;
        }
        // A new message is accepted when none is showing or when its id is not lower than the
        // current one. Modes 2, 3 and 7 never show messages.
        if ((messageTimer <= 0 || event + 72 >= messageId) && gameMode != 3 && gameMode != 2 && gameMode != 7) {
            if (messageTimer > 0) {
                eventFlags |= 0x80;
            }
            eventFlags |= 1;
            if (event == 17) {
                // Event 17 uses message 88 rather than 17 + 72 = 89.
                messageId = 88;
            } else {
                messageId = event + 72;
            }
            messageTimer = 16384;
        }
    }

    static void startAlert() {
        alertTimer = 12288;
        alertActive = true;
    }

    /**
     * Side 0 maps kind 3 to event 17 and kind 1 to event 16, and counts hits for both kinds in
     * mode 1. Other sides map kind 2 to event 7 and kind 3 to event 11. Kind 1 gives event 8 or 9
     * on side 3 depending on gear, and event 10 on any other side. Any other kind on side 0 does
     * nothing.
     */
    static void onCollision(Hero other, int side) {
        if (side == 0) {
            if (gameMode == 1) {
                if (other.kind == 3) {
                    hitCount++;
                } else if (other.kind == 1) {
                    hitCount++;
                }
            }
            if (other.kind == 3) {
                onEvent(17);
                return;
            }
            if (other.kind == 1) {
                onEvent(16);
                return;
            }
        } else {
            if (other.kind == 2) {
                onEvent(7);
                return;
            }
            if (other.kind == 1) {
                if (side == 3) {
                    if (player.gear > 1) {
                        onEvent(9);
                        return;
                    }
                    onEvent(8);
                    return;
                }
                onEvent(10);
                return;
            }
            if (other.kind == 3) {
                onEvent(11);
            }
        }
    }

    /**
     * Fields must be read in the exact order they are stored in resource "/6". Returns the entry's
     * first byte, or -1 if reading fails. A failure is swallowed and can leave the car partly
     * filled.
     */
    private static int loadCar(int entry, Hero car) {
        int result = -1;
        try {
            DataReader.open("/6");
            DataReader.seekEntry(entry);
            car.place(0, 0, 0, 0);
            result = DataReader.readByte();
            DataReader.readByte();
            // Whole units become 20.12 fixed point.
            car.topSpeed = DataReader.readShort() << 12;
            car.acceleration = DataReader.scaleValue(DataReader.readShort(), 8);
            // speeds are stored scaled by 10/36 in 20.12 fixed point
            for (int i = 0; i < 4; i++) {
                int value = DataReader.readShort();
                car.gearSpeeds[i] = (value << 12) * 10 / 36;
            }
            int shiftCount = DataReader.readByte();
            // Slot 0 is fixed at 0, so the array has one more element than the stored count.
            car.shiftSpeeds = new int[shiftCount + 1];
            car.shiftSpeeds[0] = 0;
            for (int i = 0; i < shiftCount; i++) {
                int value = DataReader.readShort();
                car.shiftSpeeds[i + 1] = (value << 12) * 10 / 36;
            }
            car.params = new short[12];
            // (byte * 10) is shifted before the division. For example, 50 gives (500 << 12) / 1000
            // = 2048.
            car.params[0] = (short) ((DataReader.readByte() * 10 << 12) / 1000);
            car.params[1] = (short) ((DataReader.readByte() * 10 << 12) / 1000);
            // params[3] is never set here.
            car.params[2] = (short) (DataReader.readByte() * 100);
            car.durability = car.params[2];
            car.params[4] = (short) DataReader.readByte();
            car.params[5] = (short) DataReader.readByte();
            car.params[6] = (short) DataReader.readByte();
            car.params[7] = (short) DataReader.readByte();
            car.params[8] = (short) DataReader.readByte();
            car.params[9] = (short) (DataReader.readByte() * 10);
            car.params[10] = (short) DataReader.readByte();
            car.params[11] = (short) DataReader.readByte();
            if (car.kind == 0) {
                Hero.pathData = new byte[6][];
                for (int i = 0; i < 6; i++) {
                    int count = DataReader.readByte();
                    Hero.pathData[i] = new byte[count * 3];
                    if (count > 0) {
                        DataReader.readBytes(Hero.pathData[i], 0, count * 3);
                    }
                }
            } else {
                // Cars other than the player skip the same six path lists, so the reader stays
                // aligned for paletteId.
                for (int i = 0; i < 6; i++) {
                    DataReader.skip(DataReader.readByte() * 3);
                }
            }
            if (car.kind == 0 && colorIndex[4] == 0) {
                setupFirstCar();
            }
            car.paletteId = (byte) DataReader.readByte();
        } catch (Exception e) {}
        return result;
    }

    /**
     * charMap gets 8365 entries. Each keyOrder value maps to its position, cast through byte, and
     * 187 is forced to 25. codeTable gets three rows of four shorts from entries 1 to 3 of the
     * file DataReader already has open, so a file must be opened before this is called. Read
     * errors are swallowed and can leave codeTable rows at zero.
     */
    private static void initCharMap() {
        charMap = new short[64 + 8301];
        codeTable = new short[3][4];
        try {
            int i = keyOrder.length;
            for (int l1 = 0; l1 < charMap.length; l1++)
                charMap[l1] = 0;

            for (int l = 0; l < i; l++) {
                charMap[keyOrder[l]] = (byte)l;
            }

            charMap[187] = 25;
            for (int i1 = 0; i1 < 3; i1++) {
                DataReader.seekEntry(i1 + 1);
                for (int j1 = 0; j1 < 4; j1++) {
                    codeTable[i1][j1] = (short)DataReader.readShort();
                }

            }

            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * i selects the image and l selects the uiSprites slot. l also indexes codeTable, which has
     * three rows, so l must be 0 to 2. The sprite holds a reference to the shared charMap array
     * and does not get its own copy.
     */
    private static void createLayer(int i, int l) {
        uiSprites[l] = new Sprite();
        uiSprites[l].init(DataReader.loadImage(i), 0, 0, -1);
        uiSprites[l].glyphMap = charMap;
        uiSprites[l].setAnimation(0, 0, -1, -1);
        uiSprites[l].setAnimation(1, 0, -1, -1);
        uiSprites[l].setAnimation(0, 0, -1, -1);
        uiSprites[l].metrics = codeTable[l];
    }

}
