/*
 * Drives three menu screens of a game canvas and formats times and money for display. Each screen
 * method is called once per frame. It redraws only when a first-run flag or the changed flag of
 * its slot asks for it, then reads keyStates (a negative entry means the key is pressed) and the
 * pointer fields, and leaves through enterState, enterChild or goBack. All state is static and
 * shared between screens. cursorPos and changed are indexed by activeSlot, so a screen keeps its
 * cursor while another screen is shown. updateFrame also animates the main menu, eases its scroll
 * offsets back to zero and runs a hidden cheat toggle that rewrites the unlock tables.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method shown is static, so any one instance shares them all with any other.
 */
public final class GameCanvas extends Canvas implements Runnable {


    /**
     * Points at defaultItems or altItems, chosen again on every updateFrame call from hardMode;
     * the array is shared, not copied.
     */
    private static int[] menuItems;
    /**
     * Menu entries for normal mode; altItems differs only in its first entry.
     */
    private static int[] defaultItems = {123, 124, 125, 130, 147, 126};
    private static int[] altItems = {131, 124, 125, 130, 147, 126};

    private static int[] enemyTypes;
    private static int[] colSpans;
    private static byte[][] iconIndex2;

    private static int[][][] frameData;
    private static int[][] itemInfo;
    static final int frameCount;
    static final int[][] layoutTable;

    static final int entryCount;
    private static boolean loaded;

    static Graphics graphics;

    /**
     * Key state by key index; every test in this code treats a negative value as pressed.
     */
    static byte[] keyStates;
    static int frameCounter;
    static int screenId;
    private static byte currentMode;
    static boolean needsRedraw2;
    private static boolean firstRun2;
    private static Image backImage;
    private static boolean dirty3;
    private static Sprite backgroundSprite;
    private static Sprite hud;
    private static Sprite[] buttons;
    /**
     * Cursor position per slot, indexed by activeSlot; drawScreen also reads the two slots before
     * the active one.
     */
    private static int[] cursorPos;
    /**
     * Per-slot redraw request; a screen clears its own flag once it has repainted.
     */
    private static boolean[] changed;
    private static int activeSlot;

    static byte[] colorIndex;
    static int[] colorTable;

    private static boolean endingPlayed;

    private static byte[][] chosenOptions;
    private static byte[] buffer;
    /**
     * Index of the first menu item in the visible window; it moves by one when the cursor leaves
     * the window.
     */
    private static int animTick2;
    /**
     * Number of menu items drawn at once, capped at 6 in updateFrame.
     */
    private static int visibleCount;
    private static boolean yesSelected;
    private static boolean noSelected;
    /**
     * Yes/no focus step kept in 0..2: 0 is neither, 1 lights "no" on a cancel dialog, 2 lights
     * "yes" on a confirm dialog.
     */
    private static byte choiceIndex;
    private static int[] bestTimes2;
    private static int coins;

    static Sprite[] sprites;                                 //array de sprites


    private static int[] levelTimes;
    private static int[] levelScores;

    private static Sprite[] uiSprites;
    private static int lastSelection;

    /**
     * Counts consecutive updates with key 16 held; reset to 0 when any other key in 1..19 is down.
     */
    private static int blinkTimer;


    private static boolean cheatEnabled;
    /**
     * Cycles 0..9, one step per key 2 press while the cheat is on.
     */
    private static int autoTrack;


    private static int[] iconIndex;

    private static boolean inMenu;
    private static boolean exitRequested;


    static boolean continueFlag;

    private static boolean hardMode;


    private static boolean dirtyFlag;
    private static int offsetX;
    private static int offsetY;
    private static boolean exitRequested2;
    private static String titleText;
    private static String subtitleText;


    private static boolean drawPending;
    private static boolean hasPendingUnlock;
    private static boolean flagZ;
    /**
     * Horizontal slide of the item row; updateFrame moves it 15 toward zero per frame, e.g. 40,
     * 25, 10, then 0 instead of -5.
     */
    private static int scrollX0;
    /**
     * Vertical slide, eased toward zero by 7 per frame in the same way as scrollX0.
     */
    private static int slideY;

    /**
     * Per-item unlock data; drawLevelInfo treats a zero in column 0 as locked and then hides the
     * select button and preview.
     */
    private static byte[][] availability;
 
    private static byte[] flagArray;
    private static byte[][][] achievedFlags;

    private static int pointerX;
    private static int pointerY;
    private static int pointerX2;
    private static int pointerY2;
    
    private static boolean pointerDown;
    private static boolean firePressed;

    private static int pendingAction;
    private static int altSpriteIndex;


    private static int animPhase;


    private static boolean firstRun;


    
    /**
     * Detail screen for the entry under the cursor. On first run the cursor comes from iconIndex2,
     * using the two previous slots' cursors as row and column, so activeSlot must be at least 2.
     */
    private static void drawScreen() {
        int cur;
        if (firstRun2) {
            // E.g. with slot cursors 1 and 3 before it, the active cursor becomes
            // iconIndex2[1][3].
            cursorPos[activeSlot] = iconIndex2[cursorPos[activeSlot - 2]][cursorPos[activeSlot - 1]];
        }
        applyVariable(activeSlot);
        if (firstRun2 || changed[activeSlot]) {
            // Any exception from showDialog is dropped so that the icon and texts below are still
            // drawn this frame.
            try {
                showDialog(DataReader.readString(552), DataReader.readString(2), null, true);
            } catch (Exception e) {
            }
            uiSprites[0].setFrame(1);
            sprites[43].paint(graphics, iconIndex[cursorPos[activeSlot]], 167, 38, 0);
            uiSprites[0].setFrame(0);
            // Both texts are picked by offset from the cursor, so the string tables must hold one
            // entry per cursor value starting at 325 and 553.
            drawText(wrapText(DataReader.readString(325 + cursorPos[activeSlot]), 0, 400), 0, 200, 160, 3);
            measureText(wrapText(DataReader.readString(553 + cursorPos[activeSlot]), 0, 400), 0, 200, 194, 3);
            drawViewport(0, 0, 400, 240);
            changed[activeSlot] = false;
        }
        cur = cursorPos[activeSlot];
        // On screen 62 the arrows mark where the cursor can still go: at 0 only the right arrow at
        // x 370, at 5 only the left at x 30, otherwise both.
        if (screenId == 62) {
            if (cur == 0) {
                drawArrowButton(true, 370, 98);
            } else if (cur == 5) {
                drawArrowButton(false, 30, 98);
            } else {
                drawArrowButton(false, 30, 98);
                drawArrowButton(true, 370, 98);
            }
        }
        drawInfoIcons(titleText, subtitleText);
        // A true result from processKey stores the cursor in lastSelection, which other screens
        // can read.
        if (processKey(activeSlot, 6, 13, 14, false)) {
            lastSelection = cursorPos[activeSlot];
        }
        if (keyStates[19] < 0) {
            goBack();
        }
        
    }
  
    /**
     * Item selection screen. It only runs while exitRequested is set; otherwise it switches to
     * state 61 at once and skips all drawing.
     */
    private static void drawLevelInfo() {
        int ic = 0;
        if (exitRequested) {
            exitRequested2 = false;
            buildOptionLabels();
            // On first entry the cursor is restored from colorIndex[1], the last committed choice,
            // and a redraw is forced.
            if (firstRun2) {
                changed[activeSlot] = true;
                ic = colorIndex[1];
                cursorPos[activeSlot] = ic;
            }
            // The third dialog argument is null for a locked item (column 0 of availability is
            // zero).
            showDialog(DataReader.readString(516 + cursorPos[activeSlot]), DataReader.readString(2), availability[cursorPos[activeSlot]][0] == 0 ? null : DataReader.readString(1), true);
            uiSprites[0].setFrame(0);
            drawText(wrapText(DataReader.readString(itemInfo[cursorPos[activeSlot]][3]), 0, 400), 0, 200, 125, 3);
            uiSprites[0].setFrame(0);
        } else {
            enterState(61);
            return;
        }
        // The next slot's flag is cleared on every frame and set again only when a navigation key
        // is down.
        changed[activeSlot + 1] = false;
        if (changed[activeSlot]) {
            // A changed item restarts its scroll offsets at zero.
            offsetX = 0;
            offsetY = 0;
        }
        changed[activeSlot] = false;
        sprites[27].paint(graphics, 47, 140, 37, 0);
        buttons[buttonIndex(cursorPos[activeSlot])].paint(graphics, 1, 142, 33, 0);
        if (availability[cursorPos[activeSlot]][0] != 0) {
            // Blinks with a 12-frame period: frame 78 for counter values 0..5, frame 54 for 6..11.
            if (frameCounter % 12 < 6) {
                sprites[27].paint(graphics, 78, 200, 30, 0);
            } else {
                sprites[27].paint(graphics, 54, 200, 30, 0);
            }
        }
        if (availability[cursorPos[activeSlot]][0] == 0) {
            uiSprites[1].setFrame(0);
            drawIcon(201, 0, 200, 52, 3);
            uiSprites[0].setFrame(0);
            uiSprites[0].setFrame(0);
        }
        ic = cursorPos[activeSlot];
        // The cursor runs 0..6 here: at 0 only the right arrow is shown, at 6 only the left.
        if (ic == 0) {
            drawArrowButton(true, 370, 98);
        } else if (ic == 6) {
            drawArrowButton(false, 30, 98);
        } else {
            drawArrowButton(false, 30, 98);
            drawArrowButton(true, 370, 98);
        }
        uiSprites[0].setFrame(0);
        drawTextAlt(wrapLabel(DataReader.readLabel(355 + cursorPos[activeSlot]), 0, 375), 0, 200, 97, 3);
        // Set on every frame this screen draws; hasPendingUnlock starts false and turns true only
        // on a path that leaves the screen.
        drawPending = true;
        hasPendingUnlock = false;
        if (availability[cursorPos[activeSlot]][0] != 0) {
            drawScrollbar(DataReader.readString(545 + cursorPos[activeSlot]), 0, 138, 85, 420);
        }
        if (availability[cursorPos[activeSlot]][0] != 0) {
            // Registers the select button with its box at x 75 width 240 and y 30 height 50, which
            // is the same area the pointer test below checks (75..315, 30..80).
            addButton(2, 15, 0, 75, 30, 240, 50, -1, 6, 10, 0, 10, 10);
            if (pointerX >= 75 && pointerY >= 30 && pointerX <= 315 && pointerY <= 80) {
                if (pointerDown) {
                    // Pressing inside the box already commits the item to colorIndex[1]; the fire
                    // release then opens child 0.
                    colorIndex[1] = (byte) cursorPos[activeSlot];
                }
                if (firePressed) {
                    enterChild(0);
                    hasPendingUnlock = true;
                }
            }
        }
        // A key selection only counts for unlocked items; a locked item keeps colorIndex[1]
        // unchanged.
        if (processKey(activeSlot, itemInfo.length, 13, 14, false) && availability[cursorPos[activeSlot]][0] != 0) {
            colorIndex[1] = (byte) cursorPos[activeSlot];
            enterChild(0);
            hasPendingUnlock = true;
        }
        // Keys 13, 5, 14 and 7 are the navigation keys; a move flags the next slot for redraw and
        // asks the VM to collect freed display objects.
        if (keyStates[13] < 0 || keyStates[5] < 0 || keyStates[14] < 0 || keyStates[7] < 0) {
            changed[activeSlot + 1] = true;
            System.gc();
        }
        if (keyStates[19] < 0) {
            goBack();
            hasPendingUnlock = true;
        }
    }

    /**
     * Main menu frame. It resets the per-frame flags, handles the cheat keys, picks the item list
     * for the mode, eases the slide offsets, redraws when dirty3 is set, and then turns keys into
     * menu moves, yes/no focus or state changes.
     */
    private static void updateFrame() {
        int row;
        dirtyFlag = false;
        exitRequested2 = true;
        flagZ = false;

        continueFlag = false;
        if (!hardMode) {
            firstRun = true;
        }
        applyVariable(0);
        // Buttons and the cheat check are only processed once DataReader.ready is true.
        if (DataReader.ready) {

            addButton(2, 12, 0, 0, 0, 40, 40, -1, 42, 0, 0, 0, 0);

            addButton(2, 13, 0, 180, 0, 40, 40, -1, 51, 0, 0, 0, 0);

            addButton(2, 14, 0, 360, 0, 40, 40, -1, 49, 0, 0, 0, 0);
            // holding key 16 for five updates toggles the cheat mode; any other key resets the count
            if (keyStates[16] >= 0) {
                boolean anyKey = false;
                // Index 0 is not checked, so key 0 never resets the counter.
                for (int i = 1; i < 20; i++) {
                    if (keyStates[i] < 0) {
                        anyKey = true;
                        break;
                    }
                }
                if (anyKey) {
                    blinkTimer = 0;
                }
            } else {
                blinkTimer++;
            }
            if (blinkTimer == 5) {
                blinkTimer = 0;
                cheatEnabled = !cheatEnabled;
                DataReader.message = cheatEnabled ? "CHEAT ACTIVE" : "";
            }
            // With the cheat on, key 4 sets coins to 99999999 and marks every locked flag as 2
            // across flagArray, availability and achievedFlags.
            if (cheatEnabled) {
                if (keyStates[2] < 0) {
                    autoTrack++;
                    autoTrack %= 10;
                    DataReader.message = "CHEAT TRACK";
                }
                if (keyStates[4] < 0) {
                    coins = 99999999;
                    needsRedraw2 = true;
                    // The first entry and the last two of flagArray are left unchanged.
                    for (int j = 1; j < flagArray.length - 2; j++) {
                        if (flagArray[j] == 0) {
                            flagArray[j] = 2;
                        }
                    }
                    for (row = 0; row < availability.length; row++) {
                        for (int h = 0; h < availability[row].length; h++) {
                            // Every cell outside the last column is set to 2 whatever its value.
                            // In the last column only zero cells of rows other than the last are
                            // set.
                            if ((availability[row][h] == 0 && row != availability.length - 1) || h != availability[row].length - 1) {
                                availability[row][h] = 2;
                            }
                        }
                    }
                    for (row = 0; row < entryCount; row++) {
                        for (int o = 0; o < achievedFlags[row].length; o++) {
                            // Index 0 of each achievedFlags list is skipped.
                            for (int k = 1; k < achievedFlags[row][o].length; k++) {
                                if (achievedFlags[row][o][k] == 0) {
                                    achievedFlags[row][o][k] = 2;
                                }
                            }
                        }
                    }
                    DataReader.message = "UNLOCK ALL";
                }
            }
        }
        // While an action is pending, the background and a preview are drawn. colorIndex[0]
        // selects the layoutTable row whose column 2 gives the sprite, and chosenOptions gives
        // that sprite's frame.
        if (pendingAction != 0) {
         
            backgroundSprite.setPosition(0, 0, -1, -1);
            backgroundSprite.reset();
            hud.setPosition(0, 0, -1);
            backgroundSprite.paint(graphics, 1, 120, 120, 0);
            byte colorNo = colorIndex[0];
            int spriteNo = layoutTable[colorNo][2];
            sprites[spriteNo].setFrame(chosenOptions[colorNo][0]);
            sprites[spriteNo].paint(graphics, 0, 320, 202, 0);
        }
        if (!hardMode) {
            menuItems = defaultItems;
        } else {
            menuItems = altItems;
        }
        // First run resets the window to the top with up to six items, clears selections and
        // forces a full redraw.
        if (firstRun2) {
            endingPlayed = false;
            animTick2 = 0;
            if (menuItems.length > 6) {
                visibleCount = 6;
            } else {
                visibleCount = menuItems.length;
            }
            clearSelections(0);
            currentMode = 0;
            drawViewport(0, 0, 400, 240);
            refreshScreen(true);
            uiSprites[1].setFrame(0);
            changed[activeSlot] = false;
            dirty3 = true;
            drawViewport(0, 0, 400, 240);
        } else if (inMenu) {
            drawViewport(0, 0, 400, 240);
        } else {
            drawViewport(33, 55, 168, 135);
        }
        if (scrollX0 > 0) {
            scrollX0 -= 15;
            if (scrollX0 < 0) {
                scrollX0 = 0;
                dirty3 = true;
            }
            dirty3 = true;
        } else if (scrollX0 < 0) {
            scrollX0 += 15;
            if (scrollX0 > 0) {
                scrollX0 = 0;
                dirty3 = true;
            }
            dirty3 = true;
        }
        if (slideY > 0) {
            slideY -= 7;
            if (slideY < 0) {
                slideY = 0;
                dirty3 = true;
            }
            dirty3 = true;
        } else if (slideY < 0) {
            slideY += 7;
            if (slideY > 0) {
                slideY = 0;
                dirty3 = true;
            }
            dirty3 = true;
        }
        if (dirty3) {
            // Start position of the item row: e.g. with no slide the first item is drawn at (47,
            // 117), the next at (99, 104).
            int x = 47 + scrollX0;
            int y = 102 - slideY;
            addSimpleButton(2, 1, 0, -1, 53, 0);
            if (!drawPending || pendingAction == 2) {
                for (int item = 1; item < 7; item++) {
                    addChildItem(2, animPhase, x, y + 15, 50, 50, 0, 0, 0);
                    sprites[27].paint(graphics, item + 67, x, y + 15, 0);
                    // Each step moves 52 right and 13 up, so the row climbs diagonally across the
                    // screen.
                    x += 50 + 2;
                    y -= 13;
                    if (cursorPos[activeSlot] == item - 1 && MenuButton.selectedIndex != -1) {
                        // x and y have already advanced, so the highlight is drawn back at x - 52
                        // and y + 13 over the item just placed.
                        sprites[27].paint(graphics, 75, x - 52, y + 13 + 15, 0);
                    }
                }
                // Once the row has been drawn it is not drawn again until drawPending is cleared
                // or pendingAction is 2.
                drawPending = true;
            }
            // The button is only added when the row has stopped sliding and neither yes nor no is
            // focused.
            if (scrollX0 == 0 && !yesSelected && !noSelected) {
                addButton(2, 16, 0, 110 + 268, 80 + 25 + 118, 100, 60, 3, 7, 10, 0, 10, 10);
            }
            drawSpriteAlt(sprites[45], 14, 110 + 272, 80 + 25 + 118, 0, altSpriteIndex == 3);
            // Each visible item takes frame 2 of uiSprites[1] when it is 134, 135 or 335, and
            // frame 0 otherwise.
            for (int aa1 = animTick2; aa1 < animTick2 + visibleCount; aa1++) {
                int itemNo = aa1;                    // item no. to place
                int focus = cursorPos[0];            // selected
                uiSprites[1].setFrame(0);
                if (menuItems[aa1] == 134 || menuItems[aa1] == 135 || menuItems[aa1] == 335) {
                    uiSprites[1].setFrame(2);
                }
                if (pointerX2 >= 125 && pointerY2 >= 216 && pointerX2 <= 240 && pointerY2 <= 240) {
                    // A fire release inside x 125..240, y 216..240 on a confirm dialog enters
                    // state 4.
                    if (firePressed && Dialog.isConfirm()) {
                        uiSprites[0].setFrame(0);
                        enterState(4);
                    }
                } else if (pointerX >= 125 && pointerY >= 216 && pointerX <= 240 && pointerY <= 240) {
                    uiSprites[0].setFrame(0);
                } else if (pointerX2 >= 125 && pointerY2 >= 216 && pointerX2 <= 240 && pointerY2 <= 240) {
                    if (firePressed && Dialog.isCancel()) {
                        enterState(10);
                    }
                } else {
                    uiSprites[0].setFrame(1);
                }
            }
            if (MenuButton.selectedIndex != -1) {
                // The selected item's icon is drawn 165 below the row's final y, so it follows the
                // vertical slide.
                drawDefaultIcon(menuItems[cursorPos[0]], 1, 15, y + 165, 4, false);
            }
            // Scroll arrows only appear when the list is longer than the window: no up arrow at
            // cursor 0 and no down arrow at cursor 5.
            if (visibleCount < menuItems.length) {
                if (cursorPos[activeSlot] != 0) {
                    sprites[41].paint(graphics, 14 + 4, 67, (24 + 57) + 58, 0);
                }
                if (cursorPos[activeSlot] != 5) {
                    sprites[41].paint(graphics, 17 + 2, 240, 82, 0);
                }
            }
            if (Dialog.isConfirm()) {
                if (yesSelected) {
                    graphics.setColor(16009481);
                }
                if (pointerX >= 0 && pointerY < 216 && pointerX > 160 && pointerY > 240) {
                    uiSprites[0].setFrame(0);
                }
                
                drawIcon(134, 0, 128, 216 + 20, 36);
            }
            if (Dialog.isCancel()) {
                if (noSelected) {
                    graphics.setColor(16009481);
                    graphics.fillRect(0, 224, 65, 13);
                }
                // On a cancel dialog a fire release inside x 30..100, y 220..240 enters state 10.
                if (pointerY2 >= 220 && pointerY2 <= 240 && pointerX2 >= 30 && pointerX2 <= 100) {
                    uiSprites[0].setFrame(0);
                    if (firePressed) {
                        enterState(10);
                    }
                } else {
                    uiSprites[0].setFrame(1);
                }
                
                drawIcon(335, 0, 30, 235, 36);
            }
        }
        // Menu entry by key only works while neither yes nor no is focused.
        if (!yesSelected && !noSelected && processKey(0, menuItems.length, 13, 14, true)) {
            enterChild(cursorPos[0]);
        }
        // Keys 6, 15 and 18 commit the focused answer: yes goes to state 4, no to state 10.
        if (yesSelected && (keyStates[6] < 0 || keyStates[15] < 0 || keyStates[18] < 0)) {
            enterState(4);
        }
        if (noSelected && (keyStates[6] < 0 || keyStates[15] < 0 || keyStates[18] < 0)) {
            enterState(10);
        }
        if (keyStates[18] < 0) {
            enterState(21);
        } else if (keyStates[19] < 0) {
            enterState(20);
        }
        // Up move: resets both slides, pulls the window up when the cursor is above it, and sends
        // the cursor from the last index back to 0.
        if ((keyStates[13] < 0 || keyStates[5] < 0) && !yesSelected && !noSelected) {
            scrollX0 = 0;
            slideY = 0;
            if (cursorPos[0] < animTick2 && animTick2 > 0) {
                animTick2--;
            }
            if (cursorPos[0] == menuItems.length - 1) {
                cursorPos[0] = 0;
            }
            dirty3 = true;
        } else {
            if ((keyStates[14] < 0 || keyStates[7] < 0) && !yesSelected && !noSelected) {
                scrollX0 = 0;
                slideY = 0;
                // Down move: pushes the window down when the cursor is below it, as long as items
                // remain, and sends the cursor from 0 to the last index.
                if (cursorPos[0] >= animTick2 + visibleCount && animTick2 + visibleCount < menuItems.length) {
                    animTick2++;
                }
                if (cursorPos[0] == 0) {
                    cursorPos[0] = menuItems.length - 1;
                }
                dirty3 = true;
                return;
            }
            if (keyStates[19] < 0) {
                enterChild(6);
                return;
            }
            // With none of keys 11, 3, 12 or 9 down there is nothing more to do this frame.
            if (keyStates[11] >= 0 && keyStates[3] >= 0) {
                if (keyStates[12] >= 0 && keyStates[9] >= 0) {
                    return;
                }
                if (Dialog.isCancel()) {
                    // Keys 12 or 9 step choiceIndex up, capped at 2: 0 becomes 1, 1 becomes 2, and
                    // 2 stays 2.
                    choiceIndex = (byte) (choiceIndex > 1 ? 2 : choiceIndex + 1);
                    if (Dialog.isCancel() && choiceIndex == 1) {
                        noSelected = true;
                        dirty3 = true;
                    }
                    if (Dialog.isConfirm() && choiceIndex == 2) {
                        yesSelected = true;
                        dirty3 = true;
                        noSelected = false;
                        return;
                    }
                } else if (Dialog.isConfirm()) {
                    yesSelected = true;
                    dirty3 = true;
                }
            } else if (Dialog.isCancel()) {
                // Keys 11 or 3 step choiceIndex down, floored at 0; reaching 0 clears both yes and
                // no focus.
                choiceIndex = (byte) (choiceIndex < 1 ? 0 : choiceIndex - 1);
                if (choiceIndex == 0) {
                    noSelected = false;
                    yesSelected = false;
                    dirty3 = true;
                }
                if (Dialog.isCancel() && choiceIndex == 1) {
                    noSelected = true;
                    dirty3 = true;
                    yesSelected = false;
                }
                if (Dialog.isConfirm() && choiceIndex == 2) {
                    yesSelected = false;
                    dirty3 = true;
                    return;
                }
            } else if (Dialog.isConfirm()) {
                yesSelected = false;
                dirty3 = true;
            }
        }
    }

    // format bits: 1 minutes, 2 seconds, 4 milliseconds, 8 hundredths, 16 tenths
    private static String formatTime(long time, int format) {
        // Worked example for time 83456: mins 1, secs 23, secs2 83, millis3 456, v 45, menu0 4,
        // millis2 8345, millis 834.
        int mins = (int) (time / 60000);
        int secs = (int) ((time % 60000) / 1000);
        int secs2 = (int) (time / 1000);
        // The cast applies to time before the division, unlike secs2 above.
        int millis2 = (int) time / 10;
        int millis = (int) time / 100;
        int millis3 = (int) (time % 1000);
        int v = millis3 / 10;
        int menu0 = millis3 / 100;
        String result = "";
        // Format 0 prints the raw millisecond count, e.g. "83456".
        if (format == 0) {
            result = new StringBuffer().append(result).append(time).toString();
        } else {
            if ((format & 0x1) != 0) {
                // Minutes are padded to two digits: format 7 (1|2|4) gives "01", then "01:23",
                // then "01:23.456".
                result = new StringBuffer().append(result).append(mins < 10 ? "0" : "").append(mins).toString();
            }
            if ((format & 0x2) != 0) {
                if ((format & 0x1) != 0) {
                    result = new StringBuffer().append(result).append(":").append(secs < 10 ? "0" : "").append(secs).toString();
                } else {
                    // Without the minutes bit the result is replaced by whole seconds, e.g. format
                    // 10 (2|8) gives "83" and then "83.45".
                    result = new StringBuffer().append("").append(secs2).toString();
                }
            }
            // Only one fraction bit is used, in the priority 4, then 8, then 16. Without the
            // seconds bit the result is replaced by the total in that unit, e.g. format 8 alone
            // gives "8345".
            if ((format & 0x4) != 0) {
                if ((format & 0x2) != 0) {
                    result = new StringBuffer().append(result).append(".").append(millis3 < 10 ? "00" : (millis3 < 100) ? "0" : "").append(millis3).toString();
                } else {
                    result = new StringBuffer().append("").append(time).toString();
                }
            } else if ((format & 0x8) != 0) {
                if ((format & 0x2) != 0) {
                    result = new StringBuffer().append(result).append(".").append(v < 10 ? "0" : "").append(v).toString();
                } else {
                    result = new StringBuffer().append("").append(millis2).toString();
                }
            } else if ((format & 0x10) != 0) {
                if ((format & 0x2) != 0) {
                    result = new StringBuffer().append(result).append(".").append(menu0).toString();
                } else {
                    result = new StringBuffer().append("").append(millis).toString();
                }
            }
        }
        return result;
    }

    // money text with a sign and thousands separators, e.g. "$ 1,234"
    private static String formatNumber(final int n) {
        // The sign text goes after the dollar sign, e.g. -1234 gives "$ -1,234" and 0 gives "$ 0".
        final String prefix = n < 0 ? " -" : " ";
        // Math.abs leaves Integer.MIN_VALUE negative, so for that input the loop is skipped and
        // the number is printed with its own minus sign.
        int temp = Math.abs(n);
        String value = "";
        int v = temp;
        int counter = 0;
        // Digits are taken from the right. Before every third digit after the lowest one, a comma
        // is put in front of the digits built so far: 1234567 builds "7", "67", "567", then
        // "4,567", up to "234,567".
        while (v >= 10) {
            int digit = v % 10;
            value = new StringBuffer().append(digit).append((counter % 3 == 0 && v != temp) ? "," : "").append(value).toString();
            v /= 10;
            counter++;
        }
        // The last, highest digit gets the same comma test, so 1234 ends as "$ 1,234" while a
        // single digit such as 5 stays "$ 5".
        String profit = new StringBuffer().append("$").append(prefix).append(v).append((counter % 3 == 0 && v != temp) ? "," : "").append(value).toString();
        return profit;
    }

}
