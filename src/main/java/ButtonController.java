/**
 * Turns raw touch points into key presses and releases on a shared GameCanvas, one screen at a
 * time. onPress, onDrag and onRelease store the latest point with touchMode 2, 1 or 0, except on
 * screen 38, where TouchInput takes the touch instead. Each update first fires any delayed press,
 * then sends the releases that queueRelease flagged on the previous call. On a screen change it
 * wipes the 15-row button table and lets that screen's case re-add its rects, bars and list cells.
 * dispatchTouchToButtons then matches the stored touch against the buttons, highest row first, and
 * hitTest matches it against the list cells. Presses on small hidden areas of some screens also
 * build digit codes for applyCheatCode, and getInstance keeps one shared instance.
 */
public final class ButtonController implements Tickable {

    /**
     * lastScreen and lastSubState remember what the previous update saw. Because stateCounter
     * starts at -1, the very first update always takes the change branch and builds the first
     * screen's layout.
     */
    private int lastScreen = -1;
    private int lastSubState = -1;
    /**
     * stateCounter is set to 0 on every change and nothing here moves it afterwards, so from the
     * second update on, only a different screen or subState value marks a change.
     */
    private int stateCounter = -1;
    /**
     * stateChanged is true for exactly one update after each change. Every screen case builds its
     * buttons only on that update; afterwards it only adjusts rects and dispatches touches.
     */
    private boolean stateChanged = true;
    /**
     * Holds one flag per button row, matching the 15 rows of buttons. queueRelease sets the flag
     * of the row whose key code matches, and update sends keyReleased for each set flag and then
     * clears it.
     */
    private boolean[] keyHeld = new boolean[15];
    /**
     * Set by queueRelease and cleared by update once the pending releases have been sent, so each
     * release lags its press by one update.
     */
    private boolean keyReleasePending = false;
    /**
     * delayedPressPending, pressDelay and delayedPressMode describe a press that dispatch
     * postponed because the button's press delay column was above zero. While such a press is
     * pending, update does nothing else.
     */
    private boolean delayedPressPending = false;
    private int pressDelay = -1;
    private int delayedPressMode = 0;
    /**
     * Every screen case handles touches only while actionTimer is below zero. resetTouch sets it
     * to -1, and update counts it down only while it is zero or more.
     */
    private int actionTimer = 0;
    private boolean initialized = false;

    // Per button: x, y, width, height, key code, state, type, press delay
    private int[][] buttons = {
        {-1, -1, -1, -1, '0', 0, 0, 0},
        {-1, -1, -1, -1, '1', 0, 0, 0},
        {-1, -1, -1, -1, '2', 0, 0, 0},
        {-1, -1, -1, -1, '3', 0, 0, 0},
        {-1, -1, -1, -1, '4', 0, 0, 0},
        {-1, -1, -1, -1, '5', 0, 0, 0},
        {-1, -1, -1, -1, '6', 0, 0, 0},
        {-1, -1, -1, -1, '7', 0, 0, 0},
        {-1, -1, -1, -1, '8', 0, 0, 0},
        {-1, -1, -1, -1, '9', 0, 0, 0},
        {-1, -1, -1, -1, '#', 0, 0, 0},
        {-1, -1, -1, -1, '*', 0, 0, 0},
        {-1, -1, -1, -1, -6, 0, 0, 0},
        {-1, -1, -1, -1, -7, 0, 0, 0},
        {-1, -1, -1, -1, -9998, 0, 0, 0}
    };

    /**
     * Holds one sprite slot per button row; update clears all 15 on every screen change.
     */
    private SpriteSheet[] buttonSprites;
    /**
     * pendingIndex, pendingValue and pressFlags record a postponed press of a type 1 or type 2
     * button. They give the row to press, the state to write back into column 5, and the follow-up
     * steps update runs when the delay ends.
     */
    private int pendingIndex;
    private int pendingValue;
    private int pressFlags;
    /**
     * selectedIndex names the row most recently marked by markSelected, and selectTimer keeps that
     * mark alive. Dispatch clears selectedIndex to -1 when the timer reaches zero.
     */
    private int selectedIndex;
    private int selectTimer;
    /**
     * cellCount counts the list cells stored in cellBounds, five ints each (x, y, width, height,
     * key). addCell stops at 20, which exactly fills the 100-int array made by the constructor.
     */
    private int cellCount;
    private int[] cellBounds;
    /**
     * hoveredCell holds the cell hit by the last press or release touch. A later drag touch fires
     * that cell's key only if it is still over the same cell.
     */
    private int hoveredCell;
    private int cellBase;
    /**
     * Holds the key sent directly when a delayed press runs in mode 2.
     */
    private int delayedPressKey;
    private int itemOffset;
    private Animation[] animations;
    private int dragX;
    private int dragY;
    private int gridIndex;
    private int gridX;
    private int gridY;
    private boolean layoutDirty;
    private int[] margins;
    private int[] paddings;
    /**
     * Read by updateBars, which turns the top bar into button 12 and the bottom bar into button 13
     * on the screens it lists; setBarVisibility only stores these flags.
     */
    private boolean topBarVisible;
    private boolean bottomBarVisible;

    /**
     * cheatEnabled flips each time applyCheatCode receives the eight-digit master code, and it is
     * copied into GameCanvas.cheatOn. While it is false, every other code is ignored.
     */
    private static boolean cheatEnabled = false;
    private static boolean bonusEnabled = false;
    /**
     * cheatInput holds the digits entered through cheatDigitAreas as a decimal number of at most
     * eight digits. It is reset to 0 whenever a matching action code runs.
     */
    private static int cheatInput = 0;
    /**
     * Starts at 1, but resetCheats raises it in the constructor, before any onPress call can use
     * it.
     */
    private static int cheatModulus = 1;

    // Rects (x, y, w, h) of the hidden cheat digit areas
    private static int[][] cheatDigitAreas = {
        {0, 0, 40, 40},
        {360, 0, 40, 40},
        {0, 200, 40, 40}
    };

    /**
     * Three areas that apply codes 1, 2 and 3 directly while bonusEnabled is true on screens 28
     * and 29. These short codes cannot come from the digit areas, whose codes are always padded to
     * eight digits.
     */
    private static int[][] bonusButtons = {
        {110, 0, 40, 40},
        {160, 0, 40, 40},
        {210, 0, 40, 40}
    };

    /**
     * A single area that sends code 99, which flips bonusEnabled.
     */
    private static int[][] bonusToggleArea = {
        {260, 0, 40, 40}
    };

    /**
     * Static, so it is shared by every instance. The constructor sets it, and all key events from
     * dispatch, hitTest and update go to it.
     */
    private static GameCanvas canvas;
    /**
     * touchMode is 2 after onPress, 1 after onDrag, 0 after onRelease, and -1 once a touch has
     * been consumed or reset. Dispatch and hitTest ignore a touch in mode -1.
     */
    private int touchMode;
    private static ButtonController instance;
    /**
     * touchX and touchY hold the stored point. resetTouch parks them at -9999, far outside every
     * rect.
     */
    private int touchX;
    private int touchY;

    /**
     * On screen 38, TouchInput receives the press and no state here changes. Otherwise the press
     * is stored as mode 2 and hit-tested against the cells at once, so cell selection updates
     * before the next update runs.
     */
    final void onPress(int x, int y) {
        if (GameCanvas.screen == 38) {
            TouchInput.press(x, y);
            return;
        }
        this.touchX = x;
        this.touchY = y;
        this.touchMode = 2;
        hitTest(this.touchX, this.touchY, this.touchMode);

        // On screens 7 and 32, a press inside one of cheatDigitAreas adds one digit to the cheat
        // entry and tests the padded result straight away.
        if ((GameCanvas.screen == 7 || GameCanvas.screen == 32) && touchMode == 2) {
            for (int j = 0; j < cheatDigitAreas.length; j++) {
                if (containsPoint(cheatDigitAreas, j, this.touchX, this.touchY)) {
                    // Area index j gives digit j+1, so only the digits 1, 2 and 3 can be entered.
                    int digit = j + 1;
                    // Taking the remainder modulo cheatModulus first keeps the newest seven digits
                    // before appending, so the entry acts as a sliding window of eight. For
                    // example, 12345678 followed by digit 3 becomes 2345678 * 10 + 3 = 23456783.
                    cheatInput = cheatInput % cheatModulus * 10 + digit;
                    int code = cheatInput;
                    // Pad the entered digits up to the full code length
                    while (code < cheatModulus) {
                        // For example, after the digits 1 and 3, cheatInput is 13 and the loop
                        // multiplies six times to reach 13000000. Every code sent from here
                        // therefore lies between 10000000 and 99999999.
                        code *= 10;
                    }
                    // Each press tests the whole window, so a code matches as soon as its last
                    // digit is entered, whatever digits came before it.
                    applyCheatCode(code);
                    // The three areas do not overlap, so at most one digit is added per press.
                    break;
                }
            }
        }

        // The toggle area turns the bonus areas on and off with code 99. The toggle applies only while
        // cheats are on, because applyCheatCode returns early otherwise.
        if ((GameCanvas.screen == 29 || GameCanvas.screen == 28) && touchMode == 2) {
            if (containsPoint(bonusToggleArea, 0, this.touchX, this.touchY)) {
                applyCheatCode(99);
            }
            // bonusEnabled is read after the toggle, so the press that turns the bonus areas on is
            // also tested against them. The toggle area lies to their right, so that press cannot
            // match one.
            if (bonusEnabled) {
                for (int i = 0; i < bonusButtons.length; i++) {
                    if (containsPoint(bonusButtons, i, this.touchX, this.touchY)) {
                        applyCheatCode(i + 1);
                        // Only the first bonus area hit applies its code.
                        return;
                    }
                }
            }
        }
    }

    /**
     * A drag only stores the point with mode 1; nothing reacts until the next dispatch or hitTest.
     * There, mode 1 triggers type 1 button presses, type 0 releases and cell keys.
     */
    final void onDrag(int x, int y) {
        if (GameCanvas.screen == 38) {
            TouchInput.drag(x, y);
            return;
        }
        this.touchX = x;
        this.touchY = y;
        this.touchMode = 1;
    }

    /**
     * Stores mode 0, which dispatch treats like a press for type 0 and type 1 buttons and hitTest
     * treats like a press for cells.
     */
    final void onRelease(int x, int y) {
        if (GameCanvas.screen == 38) {
            TouchInput.release(x, y);
            return;
        }
        this.touchX = x;
        this.touchY = y;
        this.touchMode = 0;
    }

    /**
     * Runs the touch logic of screen 19, whose widgets keep their state in GameCanvas. It handles
     * a stepper while the menu is closed, then one of three list panels or an upgrade panel chosen
     * by selectedItem, and then the OK button. It moves button 5 onto whichever control should
     * receive its key, and ends with the usual hitTest and dispatch of the stored touch.
     */
    private void updateGameplay() {
        // While the pointer is dragging, button 5 shrinks to a zero-size rect at 0,0, so the drag
        // cannot press it.
        if (GameCanvas.isDragging(0)) {
            setButtonRect(5, 0, 0, 0, 0);
        }

        // hoverTimer counts down by the frame time while hoverPending is 1. When it expires, the touch is turned into a
        // drag at -1,-1. Index 5 is then recentred on the cursor, or zeroed while the menu is
        // open.
        if (GameCanvas.hoverPending == 1 && GameCanvas.noSelection != 1) {
            GameCanvas.hoverPending = 1;
            if (GameCanvas.hoverTimer <= 0) {
                GameCanvas.hoverTimer = 300;
                GameCanvas.hoverPending = 0;
                GameCanvas.pressX = -1;
                GameCanvas.pressY = -1;
                onDrag(GameCanvas.pressX, GameCanvas.pressY);
                // With the menu closed, button 5 becomes an objWidth by objHeight box centred on
                // the cursor. For example, a 40 by 30 object at cursor 200,120 gives the rect
                // 180,105,40,30.
                if (!GameCanvas.menuOpen) {
                    setButtonRect(5, GameCanvas.cursorX - (GameCanvas.objWidth >> 1), GameCanvas.cursorY - (GameCanvas.objHeight >> 1), GameCanvas.objWidth, GameCanvas.objHeight);
                } else {
                    setButtonRect(5, 0, 0, 0, 0);
                }
            } else {
                GameCanvas.hoverTimer -= GameCanvas.frameTime;
            }
        }

        // The stepper arrows use entries 96 and 97 of GameCanvas.frames[21], whose elements 2 and
        // 3 serve as the centre. Each hit box is 40 by 40, centred by subtracting 20.
        if (!GameCanvas.menuOpen) {
            short[] decButton = GameCanvas.frames[21][96];
            short[] incButton = GameCanvas.frames[21][97];

            short decX = decButton[2]; short decY = decButton[3];
            short incX = incButton[2]; short incY = incButton[3];

            int h = GameCanvas.sprites[45].getHeight(33);
            int w = GameCanvas.sprites[45].getWidth(33);

            // The highlights follow the pointer while it is down or GameDown(0) holds. The value
            // changes below happen only when GameR(0) holds inside the same box.
            if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(incX - 20, incY - 20, 40, 40)) {
                GameCanvas.incHighlighted = true;
            } else {
                GameCanvas.incHighlighted = false;
            }

            if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(decX - 20, decY - 20, 40, 40)) {
                GameCanvas.decHighlighted = true;
            } else {
                GameCanvas.decHighlighted = false;
            }

            // A GameR(0) on the decrement box lowers stepValue by one, sets noSelection to 1 and
            // moves button 5 to a zero-size rect so the OK key stays off this touch. The sound
            // plays only while stepValue was above 0.
            if (GameCanvas.GameR(0) && GameCanvas.IsB(decX - 20, decY - 20, 40, 40)) {
                if (GameCanvas.stepValue > 0) GameCanvas.playWaveA(8, true, false);
                GameCanvas.noSelection = 1;
                GameCanvas.stepValue--;
                setButtonRect(5, 0, 0, 0, 0);
            }

            if (GameCanvas.GameR(0) && GameCanvas.IsB(incX - 20, incY - 20, 40, 40)) {
                // The increment sound plays only while stepValue is below levelCount - 5. For
                // example, with 12 levels it plays while stepValue is at most 6 before the step.
                if (GameCanvas.stepValue < GameCanvas.levelCount - 5) GameCanvas.playWaveA(8, true, false);
                GameCanvas.noSelection = 1;
                GameCanvas.stepValue++;
                setButtonRect(5, 0, 0, 0, 0);
            }

            // A tap flagged by tapFlag inside the cursor box, sized by sprite 45 frame 33, plays
            // the select sound.
            if (GameCanvas.tapFlag == 1 && GameCanvas.IsB(GameCanvas.cursorX - (w >> 1), GameCanvas.cursorY - (h >> 1), w, h)) {
                GameCanvas.playWaveA(8, true, false);
            }
        }

        // With item 1 open, the panel shows visibleCount rows of the item table picked by the
        // slot's level data entry 11, plus a sub-item strip of four.
        if (GameCanvas.menuOpen && GameCanvas.selectedItem == 1) {
            int cnt = GameCanvas.itemTables[GameCanvas.levelData[GameCanvas.currentSlot][11]].length;

            for (int j = 0; j < GameCanvas.visibleCount; j++) {
                // Rows wrap around the table. For example, with 5 items, listOffset 3 and row 3,
                // the index is 6 % 5 = 1.
                int idx = (GameCanvas.listOffset + j) % cnt;
                short itemX = GameCanvas.frames[21][j + 78][2];
                short itemY = GameCanvas.frames[21][j + 78][3];

                if (GameCanvas.GameR(0) && GameCanvas.IsB(itemX - 20, itemY - 20, 40, 40)) {
                    GameCanvas.focusRow = 0;
                    // Choosing a different item selects it and opens the sub-item strip when the
                    // table has more than one item and the choice is not item 0. Choosing the
                    // selected item again toggles the strip, except for item 0.
                    if (GameCanvas.itemChoice[GameCanvas.currentSlot] != (byte) idx) {
                        GameCanvas.itemChoice[GameCanvas.currentSlot] = (byte) idx;
                        if (!GameCanvas.subItemsOpen && cnt > 1 && GameCanvas.itemChoice[GameCanvas.currentSlot] != 0) {
                            GameCanvas.subItemsOpen = true;
                        }
                    } else if (idx > 0) {
                        if (GameCanvas.subItemsOpen) GameCanvas.subItemsOpen = false;
                        else GameCanvas.subItemsOpen = true;
                    }
                    // Sound 10 follows an open strip, and sound 9 follows a nonzero choice with
                    // the strip shut.
                    if (GameCanvas.subItemsOpen) GameCanvas.playWaveA(10, true, false);
                    else if (GameCanvas.itemChoice[GameCanvas.currentSlot] > 0) GameCanvas.playWaveA(9, true, false);

                    // Item 0 never keeps the strip open; if the strip is still open here, it is
                    // closed with sound 9.
                    if (GameCanvas.itemChoice[GameCanvas.currentSlot] == 0 && GameCanvas.subItemsOpen) {
                        GameCanvas.subItemsOpen = false;
                        GameCanvas.playWaveA(9, true, false);
                    }
                }
            }

            int list = GameCanvas.subItems.length;
            for (int j = 0; j < 4; j++) {
                // The four sub-item boxes wrap through subItems the same way, but their 30 by 30
                // boxes start at the frame point instead of being centred on it.
                int idx = (GameCanvas.scrollOffset + j) % list;
                short itemX = GameCanvas.frames[21][j + 83][2];
                short itemY = GameCanvas.frames[21][j + 83][3];

                if (GameCanvas.subItemsOpen && GameCanvas.GameR(0) && GameCanvas.IsB(itemX, itemY, 30, 30)) {
                    GameCanvas.focusRow = 1;
                    // A GameR(0) on a sub-item while the strip is open stores its wrapped index
                    // for the current slot and moves focus to row 1.
                    GameCanvas.subItemChoice[GameCanvas.currentSlot] = (byte) idx;
                    GameCanvas.playWaveA(10, true, false);
                }
            }

            short nextX = GameCanvas.frames[21][92][2];
            short nextY = GameCanvas.frames[21][92][3];
            short prevX = GameCanvas.frames[21][91][2];
            short prevY = GameCanvas.frames[21][91][3];

            if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(nextX - 20, nextY - 20, 40, 40)) {
                GameCanvas.nextHighlighted = true;
            } else {
                GameCanvas.nextHighlighted = false;
            }
            if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(prevX - 20, prevY - 20, 40, 40)) {
                GameCanvas.prevHighlighted = true;
            } else {
                GameCanvas.prevHighlighted = false;
            }
            // Next advances listOffset and listCursor together only while listOffset < cnt -
            // visibleCount - 1. For example, 10 items with 4 visible rows stop at offset 5.
            if (GameCanvas.GameR(0) && GameCanvas.IsB(nextX - 20, nextY - 20, 40, 40) && GameCanvas.listOffset < cnt - GameCanvas.visibleCount - 1) {
                GameCanvas.listCursor++;
                GameCanvas.listOffset++;
                GameCanvas.playWaveA(8, true, false);
            }

            if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(prevX - 20, prevY - 20, 40, 40)) {
                GameCanvas.prevHighlighted = true;
            } else {
                GameCanvas.prevHighlighted = false;
            }
            // Previous steps back while listOffset is above 0, and otherwise pins it to 0.
            if (GameCanvas.GameR(0) && GameCanvas.IsB(prevX - 20, prevY - 20, 40, 40)) {
                if (GameCanvas.listOffset > 0) {
                    GameCanvas.listOffset--;
                    GameCanvas.listCursor--;
                    GameCanvas.playWaveA(8, true, false);
                } else {
                    GameCanvas.listOffset = 0;
                }
            }

            short downX = GameCanvas.frames[21][90][2];
            short downY = GameCanvas.frames[21][90][3];
            short upX = GameCanvas.frames[21][89][2];
            short upY = GameCanvas.frames[21][89][3];

            if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(downX - 20, downY - 20, 40, 40)) {
                GameCanvas.scrollDownHighlighted = true;
            } else {
                GameCanvas.scrollDownHighlighted = false;
            }
            if (GameCanvas.GameR(0) && GameCanvas.IsB(downX - 20, downY - 20, 40, 40) && GameCanvas.subItemsOpen) {
                int listSize2 = GameCanvas.subItems.length;
                // The strip scrolls down only while it is open and scrollOffset < subItems.length
                // - 4, so with 6 sub-items it stops at 2.
                if (GameCanvas.scrollOffset < listSize2 - 4) {
                    GameCanvas.scrollOffset++;
                    GameCanvas.playWaveA(8, true, false);
                }
            }

            if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(upX - 20, upY - 20, 40, 40)) {
                GameCanvas.scrollUpHighlighted = true;
            } else {
                GameCanvas.scrollUpHighlighted = false;
            }

            if (GameCanvas.GameR(0) && GameCanvas.IsB(upX - 20, upY - 20, 40, 40) && GameCanvas.subItemsOpen) {
                if (GameCanvas.scrollOffset > 0) {
                    GameCanvas.scrollOffset--;
                    GameCanvas.playWaveA(8, true, false);
                } else {
                    GameCanvas.scrollOffset = 0;
                }
            }

        } else if (GameCanvas.menuOpen && GameCanvas.selectedItem == 0) {
            short[] leftButton = GameCanvas.frames[21][60];
            short[] rightButton = GameCanvas.frames[21][59];

            short leftX = leftButton[2]; short leftY = leftButton[3];
            short rightX = rightButton[2]; short rightY = rightButton[3];

            if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(rightX - 20, rightY - 20, 40, 40)) {
                GameCanvas.rightArrowHighlighted = true;
            } else {
                GameCanvas.rightArrowHighlighted = false;
            }
            if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(leftX - 20, leftY - 20, 40, 40)) {
                GameCanvas.leftArrowHighlighted = true;
            } else {
                GameCanvas.leftArrowHighlighted = false;
            }

            if (GameCanvas.GameR(0) && GameCanvas.IsB(leftX - 20, leftY - 20, 40, 40) && GameCanvas.scrollOffset > 0 && GameCanvas.menuOpen) {
                GameCanvas.scrollOffset--;
                GameCanvas.playWaveA(8, true, false);
            }

            if (GameCanvas.GameR(0) && GameCanvas.IsB(rightX - 20, rightY - 20, 40, 40) && GameCanvas.scrollOffset < GameCanvas.firstOptions[GameCanvas.currentSlot].length - 4 && GameCanvas.menuOpen) {
                GameCanvas.scrollOffset++;
                GameCanvas.playWaveA(8, true, false);
            }

            int len = GameCanvas.firstOptions[GameCanvas.currentSlot].length;
            // At most four option boxes show, fewer when the list is shorter; for example, 3
            // options give 3 boxes, indexed modulo the length.
            for (int j = 0; j < (len < 4 ? len : 4); j++) {
                int rel = (GameCanvas.scrollOffset + j) % len;
                short optionX = GameCanvas.frames[21][j + 54][2];
                short optionY = GameCanvas.frames[21][j + 54][3];

                // Unlike the other lists, options are chosen while the pointer is held, not on
                // GameR, and each choice sets GameCanvas.dirty.
                if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(optionX, optionY, 30, 30)) {
                    GameCanvas.firstChoice[GameCanvas.currentSlot] = (byte) rel;
                    GameCanvas.dirty = true;
                }
            }
            // scrollOffset is shared by all panels, so this panel copies it into firstOffset on
            // each update.
            GameCanvas.firstOffset = GameCanvas.scrollOffset;

        } else if (GameCanvas.menuOpen && GameCanvas.selectedItem == 2) {
            short[] leftButton = GameCanvas.frames[21][60];
            short[] rightButton = GameCanvas.frames[21][59];

            short leftX = leftButton[2]; short leftY = leftButton[3];
            short rightX = rightButton[2]; short rightY = rightButton[3];

            if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(rightX - 20, rightY - 20, 40, 40)) {
                GameCanvas.rightArrowHighlighted = true;
            } else {
                GameCanvas.rightArrowHighlighted = false;
            }
            if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(leftX - 20, leftY - 20, 40, 40)) {
                GameCanvas.leftArrowHighlighted = true;
            } else {
                GameCanvas.leftArrowHighlighted = false;
            }

            if (GameCanvas.GameR(0) && GameCanvas.IsB(leftX - 20, leftY - 20, 40, 40) && GameCanvas.scrollOffset > 0 && GameCanvas.menuOpen) {
                GameCanvas.scrollOffset--;
                GameCanvas.playWaveA(8, true, false);
            }

            if (GameCanvas.GameR(0) && GameCanvas.IsB(rightX - 20, rightY - 20, 40, 40) && GameCanvas.scrollOffset < GameCanvas.secondOptions[GameCanvas.currentSlot].length - 4 && GameCanvas.menuOpen) {
                GameCanvas.scrollOffset++;
                GameCanvas.playWaveA(8, true, false);
            }

            int len = GameCanvas.secondOptions[GameCanvas.currentSlot].length;
            for (int j = 0; j < (len < 4 ? len : 4); j++) {
                int rel = (GameCanvas.scrollOffset + j) % len;
                short optionX = GameCanvas.frames[21][j + 54][2];
                short optionY = GameCanvas.frames[21][j + 54][3];

                if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(optionX, optionY, 40, 40)) {
                    GameCanvas.secondChoice[GameCanvas.currentSlot] = (byte) rel;
                    GameCanvas.dirty = true;
                }
            }
            GameCanvas.secondOffset = GameCanvas.scrollOffset;
        } else {
            // When no list panel is open, focus returns to row 0 and the sub-item strip closes.
            GameCanvas.focusRow = 0;
            GameCanvas.subItemsOpen = false;
        }

        // The OK box comes from entry 12 and sprite 5 frame 0. It is centred horizontally but ends
        // at the frame point; for example, point 200,220 with a 60 by 20 sprite gives
        // 170,200,60,20.
        short[] okButton = GameCanvas.frames[21][12];

        int h = GameCanvas.sprites[5].getHeight(0);
        int w = GameCanvas.sprites[5].getWidth(0);

        int x = okButton[2] - (w >> 1);
        int y = okButton[3] - h;

        // Any other open item apart from 10 shows an upgrade panel. Button 5 takes the rect of
        // entry 36, and the plus and minus boxes use the size of sprite 37 frame 99.
        if (GameCanvas.menuOpen && GameCanvas.selectedItem != 2 && GameCanvas.selectedItem != 0 && GameCanvas.selectedItem != 1 && GameCanvas.selectedItem != 10) {
            int slot = GameCanvas.upgradeSlot;
            short minusX = GameCanvas.frames[21][40][2];
            short minusY = GameCanvas.frames[21][40][3];
            short plusX = GameCanvas.frames[21][41][2];
            short plusY = GameCanvas.frames[21][41][3];

            int bh = GameCanvas.sprites[37].getHeight(99);
            int bw = GameCanvas.sprites[37].getWidth(99);

            setButtonRect(5, GameCanvas.frames[21][36][2], GameCanvas.frames[21][36][3], GameCanvas.frames[21][36][6], GameCanvas.frames[21][36][7]);

            if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(plusX - (bw >> 1), plusY - (bh >> 1), bw, bh)) {
                GameCanvas.plusHighlighted = true;
            } else {
                GameCanvas.plusHighlighted = false;
            }
            if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(minusX - (bw >> 1), minusY - (bh >> 1), bw, bh)) {
                GameCanvas.minusHighlighted = true;
            } else {
                GameCanvas.minusHighlighted = false;
            }

            // Because of the else-if, minus is tested first. These steps never move upgradeLevels
            // below 0 or above 3, since minus needs a level above 0 and plus needs one below 3.
            if (GameCanvas.GameR(0) && GameCanvas.IsB(minusX - (bw >> 1), minusY - (bh >> 1), bw, bh)) {
                if (GameCanvas.upgradeLevels[slot] > 0) {
                    GameCanvas.playWaveA(8, true, false);
                    GameCanvas.upgradeLevels[slot]--;
                }
            } else if (GameCanvas.GameR(0) && GameCanvas.IsB(plusX - (bw >> 1), plusY - (bh >> 1), bw, bh) && GameCanvas.upgradeLevels[slot] < 3) {
                GameCanvas.playWaveA(8, true, false);
                GameCanvas.upgradeLevels[slot]++;
            }
        } else if (GameCanvas.menuOpen && GameCanvas.selectedItem == 10) {
            // Item 10 puts button 5 on the OK box, while the list panels zero it so their taps do
            // not reach it.
            setButtonRect(5, x, y, w, h);
        } else if (GameCanvas.menuOpen && (GameCanvas.selectedItem == 2 || GameCanvas.selectedItem == 0 || GameCanvas.selectedItem == 1)) {
            setButtonRect(5, 0, 0, 0, 0);
        }

        // okHighlighted needs the pointer inside the OK box and button 5 to report pressed through
        // isButtonPressed.
        if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(x, y, w, h) && isButtonPressed(5)) {
            GameCanvas.okHighlighted = true;
        } else {
            GameCanvas.okHighlighted = false;
        }

        // hitTestTouch runs first, so the cells see the stored touch before dispatchTouchToButtons
        // can reset it.
        hitTestTouch();
        dispatchTouchToButtons();
    }

    /**
     * Marks the touch as consumed. Mode -1 makes dispatch and hitTest skip it, the -9999 point
     * lies outside every rect, and actionTimer -1 keeps the screen cases processing.
     */
    private void resetTouch() {
        touchX = -9999;
        touchY = -9999;
        touchMode = -1;
        actionTimer = -1;
    }

    /**
     * The order of steps matters. A pending delayed press blocks everything else, queued releases
     * go out before the screen check, and the screen check decides whether the case below rebuilds
     * buttons or only handles the touch.
     */
    public final void update() {
        // While a delayed press waits, update returns at once. A delay of 3 counts through 2, 1, 0
        // and -1, so the press fires on the fourth update, which then also returns without
        // handling anything else.
        if (delayedPressPending) {
            pressDelay--;
            if (pressDelay < 0) {
                delayedPressPending = false;
                // Mode 1 replays the button press stored by dispatchTouchToButtons. pressFlags chooses
                // which follow-up steps run. For example, 7 resets the touch, sets the state to
                // pendingValue and queues a release.
                if (delayedPressMode == 1) {
                    int index = pendingIndex;
                    canvas.keyPressed(buttons[index][4]);
                    if ((pressFlags & 1) != 0) {
                        resetTouch();
                    }
                    if ((pressFlags & 2) != 0) {
                        buttons[index][5] = pendingValue;
                    }
                    if ((pressFlags & 4) != 0) {
                        // The release is then sent on the next update through keyReleasePending.
                        queueRelease(buttons[index][4]);
                    }
                    return;
                }
                // Mode 2 sends delayedPressKey directly instead of looking up a button. Nothing in this
                // class sets delayedPressMode to 2, so this runs only if that value is set elsewhere.
                if (delayedPressMode == 2) {
                    canvas.keyPressed(delayedPressKey);
                    queueRelease(delayedPressKey);
                }
            }
            return;
        }

        // queueRelease flags keys that were pressed from a tap. Their releases are sent here on the
        // next update, so each tap produces a press followed by a release one frame later.
        if (keyReleasePending) {
            // Each flagged row gets one keyReleased, and the touch is marked consumed with mode
            // -1, so the tap that pressed a key cannot press it again.
            keyReleasePending = false;
            for (int i = 0; i < 15; i++) {
                if (keyHeld[i]) {
                    int key = buttons[i][4];
                    canvas.keyReleased(key);
                    touchMode = -1;
                    keyHeld[i] = false;
                }
            }
        }

        int screen = GameCanvas.screen;
        int subState = 0;
        if (screen == lastScreen && stateCounter == 0 && subState == lastSubState) {
            stateChanged = false;
        } else {
            lastScreen = screen;
            lastSubState = subState;
            stateCounter = 0;
            stateChanged = true;
        }

        // On a change, every column except the key code is zeroed, leaving each row with a zero
        // rect, state 0 and type 0. Dispatch therefore skips all buttons until the screen case
        // calls setButton again. The cells, bars and GameCanvas are reset in the same step.
        if (stateChanged) {
            resetTouch();
            resetCells();
            for (int i = 0; i < buttons.length; i++) {
                buttonSprites[i] = null;
                for (int j = 0; j < buttons[i].length; j++) {
                    if (j != 4) buttons[i][j] = 0;
                }
            }
            itemOffset = 0;
            GameCanvas.reset();
            setBarVisibility(false, false);
            for (int i = 0; i < buttons.length; i++) clearButtonState(i);

            layoutDirty = false;
            dragX = -1;
            dragY = -1;
            gridIndex = -1;
            gridX = -1;
            gridY = -1;
        } else if (actionTimer >= 0) {
            actionTimer--;
        }

        // The switch uses lastScreen, which was just synced to GameCanvas.screen, so it always
        // handles the current screen.
        switch (lastScreen) {
            case 4: {
                if (stateChanged) {
                    initialized = false;
                    // Case 4 makes button 5 a type 0 button over the whole 400 by 240 screen, so
                    // its key stays pressed while the touch is on it and a drag releases it.
                    setButton(5, 0, 0, 400, 240, 0);
                    updateBars();
                }
                if (actionTimer < 0) {
                    dispatchTouchToButtons();
                }
            } break;
            case 5: {
                if (stateChanged) {
                    initialized = false;
                    // Case 5 is a two-choice dialog. Button 5 starts with no area and is moved
                    // onto whichever choice is currently pressed, so its key fires only for a
                    // touch on a choice.
                    setButton(5, 0, 0, 0, 0, 1);
                    updateBars();
                }
                if (actionTimer < 0) {
                    int w0 = GameCanvas.sprites[37].getWidth(30);
                    int h0 = GameCanvas.sprites[37].getHeight(30);
                    int x0 = GameCanvas.frames[11][7][2] - (w0 >> 1);
                    int y0 = GameCanvas.frames[11][7][3] - (h0 >> 1);
                    int x1 = GameCanvas.frames[11][9][2] - (w0 >> 1);
                    int y1 = GameCanvas.frames[11][9][3] - (h0 >> 1);

                    int[] yesRect = new int[]{x0, y0, w0, h0};
                    int[] noRect = new int[]{x1, y1, w0, h0};

                    if (GameCanvas.IsIn(yesRect) && (GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0))) {
                        setButtonRect(5, x0, y0, w0, h0);
                        // The pressed choice also writes one of two fixed values into cellStates
                        // for the selected item and sets choiceYes to match.
                        GameCanvas.cellStates[GameCanvas.selectedItem] = 2067;
                        GameCanvas.choiceYes = true;
                    } else if (GameCanvas.IsIn(noRect) && (GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0))) {
                        setButtonRect(5, x1, y1, w0, h0);
                        GameCanvas.cellStates[GameCanvas.selectedItem] = 2066;
                        GameCanvas.choiceYes = false;
                    } else {
                        setButtonRect(5, 0, 0, 0, 0);
                    }

                    // A held touch on either choice sets tapFlag to 1.
                    if (GameCanvas.isHeldIn(0, 2, x0, y0, w0, h0) || GameCanvas.isHeldIn(0, 2, x1, y1, w0, h0)) {
                        GameCanvas.tapFlag = 1;
                    }

                    dispatchTouchToButtons();
                    hitTestTouch();
                }
            } break;
            case 6: {
                if (stateChanged) {
                    initialized = false;
                    // Case 6 uses a full-screen type 1 button 5. A drag touch anywhere presses its
                    // key once, and the release is sent on the next update.
                    setButton(5, 0, 0, 400, 240, 1);
                    updateBars();
                }
                if (actionTimer < 0) {
                    dispatchTouchToButtons();
                }
            } break;
            case 7: {
                if (stateChanged) {
                    initialized = false;
                    // Case 7 is a level map. On entry it resets pressX and pressY, takes the
                    // object size from sprite 45 frame 6 and shows only the bottom bar.
                    GameCanvas.pressX = 0;
                    GameCanvas.pressY = 0;
                    GameCanvas.objHeight = GameCanvas.sprites[45].getHeight(6);
                    GameCanvas.objWidth = GameCanvas.sprites[45].getWidth(6);
                    GameCanvas.prepareScreen(13, 18);

                    setButton(5, 0, 0, 0, 0, 1);
                    setBarVisibility(false, true);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    short modeAWidth = GameCanvas.frames[13][40][6];
                    short modeAHeight = GameCanvas.frames[13][40][7];
                    short modeBWidth = GameCanvas.frames[13][42][6];
                    short modeBHeight = GameCanvas.frames[13][42][7];

                    // Two mode buttons, sized by entries 40 and 42 of GameCanvas.frames[13], start
                    // a level on GameR(0) and switch to screen 38, where TouchInput takes over all
                    // touches. Only mode B also clears TouchInput's touch.
                    if (TouchInput.isModeAEnabled() && GameCanvas.IsB(GameCanvas.modeAX, GameCanvas.modeAY, modeAWidth, modeAHeight)) {
                        GameCanvas.highlightedButton = GameCanvas.modeAButtonId;
                        GameCanvas.noSelection = 1;
                        if (GameCanvas.GameR(0)) {
                            GameCanvas.gameStarted = false;
                            GameCanvas.prepareLevel();
                            GameCanvas.playWaveA(10, false, false);
                            GameCanvas.modeBChosen = false;
                            GameCanvas.setScreen(38);
                        }
                    } else if (TouchInput.isModeBEnabled() && GameCanvas.IsB(GameCanvas.modeBX, GameCanvas.modeBY, modeBWidth, modeBHeight)) {
                        GameCanvas.highlightedButton = GameCanvas.modeBButtonId;
                        GameCanvas.noSelection = 1;
                        if (GameCanvas.GameR(0)) {
                            GameCanvas.gameStarted = false;
                            GameCanvas.prepareLevel();
                            GameCanvas.playWaveA(10, false, false);
                            TouchInput.clearTouch();
                            GameCanvas.modeBChosen = true;
                            GameCanvas.setScreen(38);
                        }
                    } else {
                        GameCanvas.highlightedButton = 0;
                    }

                    // Each level box is the object size scaled by zoomPercent. For example,
                    // objWidth 40 at zoom 150 gives a box 60 wide, centred by subtracting 30.
                    int missedCount = 0;

                    for (int i = 0; i < GameCanvas.levelCount; i++) {
                        // The loop does not stop at a hit, so when boxes overlap, the last level
                        // hit becomes selectedItem.
                        if (GameCanvas.IsB(GameCanvas.levelPositions[i][0] - (GameCanvas.zoomPercent * GameCanvas.objWidth / 100 >> 1), GameCanvas.levelPositions[i][1] - (GameCanvas.zoomPercent * GameCanvas.objHeight / 100 >> 1), GameCanvas.zoomPercent * GameCanvas.objWidth / 100, GameCanvas.zoomPercent * GameCanvas.objHeight / 100)) {
                            GameCanvas.selectedItem = i;
                            GameCanvas.noSelection = 0;
                            GameCanvas.dirty = true;
                            if (GameCanvas.hintVisible && (GameCanvas.GameR(0) || GameCanvas.GameDown(0))) {
                                GameCanvas.hintVisible = false;
                            }
                            GameCanvas.hoverPending = 1;
                        } else {
                            missedCount++;
                        }
                    }

                    // missedCount equals levelCount only when no box was hit, so a GameR or
                    // GameDown on empty map clears the selection and button 5.
                    if (missedCount == GameCanvas.levelCount && (GameCanvas.GameR(0) || GameCanvas.GameDown(0))) {
                        GameCanvas.noSelection = 1;
                        setButtonRect(5, 0, 0, 0, 0);
                        GameCanvas.hoverTicks = 0;
                    }

                    // Button 5 then takes the scaled box around the cursor, so it follows the
                    // cursor on each update.
                    setButtonRect(5, GameCanvas.cursorX - (GameCanvas.objWidth * GameCanvas.zoomPercent / 100 >> 1), GameCanvas.cursorY - (GameCanvas.objHeight * GameCanvas.zoomPercent / 100 >> 1), GameCanvas.objWidth * GameCanvas.zoomPercent / 100, GameCanvas.objHeight * GameCanvas.zoomPercent / 100);

                    // A nonzero directionFlag becomes 1 when the new selection lies before
                    // prevCell and 2 otherwise. hitTest stores prevCell on each press or release
                    // over a cell.
                    if (GameCanvas.directionFlag != 0) {
                        if (GameCanvas.selectedItem < GameCanvas.prevCell) {
                            GameCanvas.directionFlag = 1;
                        } else {
                            GameCanvas.directionFlag = 2;
                        }
                    }

                    dispatchTouchToButtons();
                    hitTestTouch();
                }
            } break;
            case 8: {
                if (stateChanged) {
                    initialized = false;
                    GameCanvas.selectedItem = -1;
                    // Case 8 lays out a column of list cells from entry 3 of
                    // GameCanvas.frames[17]. Elements 2 and 3 give the first cell's corner, 6 its
                    // width, 9 its height and 10 the gap; with height 30 and gap 5, the cells
                    // start 35 apart.
                    short[] cell = GameCanvas.frames[17][3];
                    short v = cell[9];
                    short rowGap = cell[10];
                    short cellWidth = cell[6];

                    // Only the first page is laid out: at most pageSize cells, and fewer when
                    // levelCount is smaller.
                    int count = (GameCanvas.levelCount < GameCanvas.pageSize) ? GameCanvas.levelCount : GameCanvas.pageSize;

                    layoutCells(count, cell[2], cell[3], cellWidth, v, 0, v + rowGap, 53);
                    setBarVisibility(false, true);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    dispatchTouchToButtons();
                    hitTestTouch();
                }
            } break;
            case 9: {
                if (stateChanged) {
                    initialized = false;
                    // Case 9 builds the same column from GameCanvas.frames[15], but keeps the
                    // previous selectedItem.
                    short[] cell = GameCanvas.frames[15][3];
                    short v = cell[9];
                    short rowGap = cell[10];
                    short cellWidth = cell[6];

                    int count = (GameCanvas.levelCount < GameCanvas.pageSize) ? GameCanvas.levelCount : GameCanvas.pageSize;

                    layoutCells(count, cell[2], cell[3], cellWidth, v, 0, v + rowGap, 53);
                    setBarVisibility(false, true);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    dispatchTouchToButtons();
                    hitTestTouch();
                }
            } break;
            case 10: {
                if (stateChanged) {
                    initialized = false;
                    int h = GameCanvas.sprites[37].getHeight(103);
                    int w = GameCanvas.sprites[37].getWidth(103);
                    short v2 = GameCanvas.frames[16][7][2];
                    short v3 = GameCanvas.frames[16][7][3];

                    // Case 10 puts type 0 buttons 6 and 4 on entries 8 and 7 of
                    // GameCanvas.frames[16], each centred and sized by sprite 37 frame 103.
                    setButton(6, GameCanvas.frames[16][8][2] - (w >> 1), GameCanvas.frames[16][8][3] - (h >> 1), w, h, 0);
                    setButton(4, v2 - (w >> 1), v3 - (h >> 1), w, h, 0);

                    setBarVisibility(false, true);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    hitTestTouch();
                    dispatchTouchToButtons();
                }
            } break;
            case 11: {
                if (stateChanged) {
                    initialized = false;
                    // Case 11 shows the top bar when subScreen is 27 and the bottom bar otherwise.
                    if (GameCanvas.subScreen != 27) {
                        setBarVisibility(false, true);
                    } else {
                        setBarVisibility(true, false);
                    }
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    // Drag scrolling works only inside the rect of entry 5 of
                    // GameCanvas.frames[14]. Leaving that rect, or not dragging, resets
                    // scrollDelta to 20 and the speed to 0.
                    if (GameCanvas.IsB(GameCanvas.frames[14][5][2], GameCanvas.frames[14][5][3], GameCanvas.frames[14][5][6], GameCanvas.frames[14][5][7])) {
                        if (GameCanvas.isDragging(0)) {
                            if (GameCanvas.pointerY > GameCanvas.pressY) {
                                GameCanvas.scrollingDown = true;
                            } else {
                                GameCanvas.scrollingDown = false;
                            }
                            if (GameCanvas.scrollingDown) {
                                // Subtraction binds before the shift, so each update adds the drag
                                // distance divided by 16, floored; 40 pixels down adds 2. A
                                // downward drag that leaves the speed at zero is bumped to 2.
                                GameCanvas.scrollSpeed += GameCanvas.pointerY - GameCanvas.pressY >> 4;
                                if (GameCanvas.scrollSpeed == 0) {
                                    GameCanvas.scrollSpeed = 2;
                                }
                            } else {
                                // Upward, -40 >> 4 is -3 because the shift rounds toward negative
                                // infinity, and the speed is floored at -5.
                                GameCanvas.scrollSpeed += GameCanvas.pointerY - GameCanvas.pressY >> 4;
                                if (GameCanvas.scrollSpeed < -5) {
                                    GameCanvas.scrollSpeed = -5;
                                }
                            }
                            GameCanvas.scrollDelta = GameCanvas.scrollSpeed;
                            GameCanvas.scrolling = true;
                        } else {
                            GameCanvas.scrollDelta = 20;
                            GameCanvas.scrollSpeed = 0;
                            GameCanvas.scrolling = false;
                        }
                    } else {
                        GameCanvas.scrollDelta = 20;
                        GameCanvas.scrollSpeed = 0;
                        GameCanvas.scrolling = false;
                    }
                    dispatchTouchToButtons();
                    hitTestTouch();
                }
            } break;
            case 12:
            case 14: {
                if (stateChanged) {
                    initialized = false;
                    // Cases 12 and 14 only show the top bar, whose button 12 is their one touch
                    // target.
                    setBarVisibility(true, false);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    dispatchTouchToButtons();
                }
            } break;
            case 15: {
                if (stateChanged) {
                    initialized = false;
                    // Case 15 repeats the case 5 dialog with the choices at entries 13 and 15 of
                    // GameCanvas.frames[40], and it also sets choiceMade.
                    setButton(5, 0, 0, 0, 0, 1);
                    updateBars();
                }
                if (actionTimer < 0) {
                    int w0 = GameCanvas.sprites[37].getWidth(30);
                    int h0 = GameCanvas.sprites[37].getHeight(30);
                    int x0 = GameCanvas.frames[40][13][2] - (w0 >> 1);
                    int y0 = GameCanvas.frames[40][13][3] - (h0 >> 1);
                    int x1 = GameCanvas.frames[40][15][2] - (w0 >> 1);
                    int y1 = GameCanvas.frames[40][15][3] - (h0 >> 1);

                    int[] yesRect = new int[]{x0, y0, w0, h0};
                    int[] noRect = new int[]{x1, y1, w0, h0};

                    if (GameCanvas.IsIn(yesRect) && (GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0))) {
                        setButtonRect(5, x0, y0, w0, h0);
                        GameCanvas.cellStates[GameCanvas.selectedItem] = 2067;
                        GameCanvas.choiceYes = true;
                        GameCanvas.choiceMade = true;
                    } else if (GameCanvas.IsIn(noRect) && (GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0))) {
                        setButtonRect(5, x1, y1, w0, h0);
                        GameCanvas.cellStates[GameCanvas.selectedItem] = 2066;
                        GameCanvas.choiceYes = false;
                        GameCanvas.choiceMade = true;
                    } else {
                        setButtonRect(5, 0, 0, 0, 0);
                    }

                    if (GameCanvas.isHeldIn(0, 2, x0, y0, w0, h0) || GameCanvas.isHeldIn(0, 2, x1, y1, w0, h0)) {
                        GameCanvas.tapFlag = 1;
                    }

                    dispatchTouchToButtons();
                    hitTestTouch();
                }
            } break;

            case 16: {
                if (stateChanged) {
                    initialized = false;
                    setBarVisibility(true, true);

                    // Case 16 shows both bars and puts type 1 button 0 centred on entry 136 of
                    // GameCanvas.frames[25], sized by sprite 37 frame 34.
                    int cw = GameCanvas.sprites[37].getWidth(34);
                    int ch = GameCanvas.sprites[37].getHeight(34);

                    setButton(0,
                        GameCanvas.frames[25][136][2] - (cw >> 1),
                        GameCanvas.frames[25][136][3] - (ch >> 1),
                        cw, ch, 1);

                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    hitTestTouch();
                    dispatchTouchToButtons();
                }
            } break;

            case 17: {
                if (stateChanged) {
                    initialized = false;
                    // Case 17 is the same dialog again, with its choices at entries 14 and 16 of
                    // GameCanvas.frames[9].
                    setButton(5, 0, 0, 0, 0, 1);
                    updateBars();
                }
                if (actionTimer < 0) {
                    int w0 = GameCanvas.sprites[37].getWidth(30);
                    int h0 = GameCanvas.sprites[37].getHeight(30);
                    int x0 = GameCanvas.frames[9][14][2] - (w0 >> 1);
                    int y0 = GameCanvas.frames[9][14][3] - (h0 >> 1);
                    int x1 = GameCanvas.frames[9][16][2] - (w0 >> 1);
                    int y1 = GameCanvas.frames[9][16][3] - (h0 >> 1);

                    int[] yesRect = new int[]{x0, y0, w0, h0};
                    int[] noRect = new int[]{x1, y1, w0, h0};

                    if (GameCanvas.IsIn(yesRect) && (GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0))) {
                        setButtonRect(5, x0, y0, w0, h0);
                        GameCanvas.cellStates[GameCanvas.selectedItem] = 2067;
                        GameCanvas.choiceYes = true;
                    } else if (GameCanvas.IsIn(noRect) && (GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0))) {
                        setButtonRect(5, x1, y1, w0, h0);
                        GameCanvas.cellStates[GameCanvas.selectedItem] = 2066;
                        GameCanvas.choiceYes = false;
                    } else {
                        setButtonRect(5, 0, 0, 0, 0);
                    }

                    if (GameCanvas.isHeldIn(0, 2, x0, y0, w0, h0) || GameCanvas.isHeldIn(0, 2, x1, y1, w0, h0)) {
                        GameCanvas.tapFlag = 1;
                    }

                    dispatchTouchToButtons();
                    hitTestTouch();
                }
            } break;

            case 18: {
                if (stateChanged) {
                    initialized = false;
                    setButton(5, 0, 0, 400, 240, 1);
                    updateBars();
                }
                if (actionTimer < 0) {
                    // In case 18, mouseDown mirrors GameR(0) anywhere on the 400 by 240 screen,
                    // alongside the full-screen type 1 button 5.
                    if (GameCanvas.GameR(0) && GameCanvas.IsB(0, 0, 400, 240)) {
                        GameCanvas.mouseDown = true;
                    } else {
                        GameCanvas.mouseDown = false;
                    }
                    dispatchTouchToButtons();
                }
            } break;

            case 19: {
                if (stateChanged) {
                    initialized = false;

                    GameCanvas.subItemsOpen = false;
                    // Case 19 sizes the object from sprite 45 frame 33, centres button 5 on entry
                    // 98 of GameCanvas.frames[21] and turns buttons 2 and 8 on with no area.
                    // updateGameplay then drives every later update.
                    GameCanvas.objHeight = GameCanvas.sprites[45].getHeight(33);
                    GameCanvas.objWidth = GameCanvas.sprites[45].getWidth(33);

                    short x_obj = GameCanvas.frames[21][98][2];
                    short y_obj = GameCanvas.frames[21][98][3];

                    setButton(5,
                        x_obj - (GameCanvas.objWidth >> 1),
                        y_obj - (GameCanvas.objHeight >> 1),
                        GameCanvas.objWidth,
                        GameCanvas.objHeight, 1);

                    setButton(2, 0, 0, 0, 0, 1);
                    setButton(8, 0, 0, 0, 0, 1);

                    setBarVisibility(false, true);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    updateGameplay();
                }
            } break;

            case 20: {
                if (stateChanged) {
                    initialized = false;
                    short[] var0 = GameCanvas.frames[18][38];
                    short[] var1 = GameCanvas.frames[18][39];

                    int h = GameCanvas.sprites[37].getHeight(103);
                    int w = GameCanvas.sprites[37].getWidth(103);

                    short v1x = GameCanvas.frames[18][14][2];
                    short v1y = GameCanvas.frames[18][14][3];
                    short v2x = GameCanvas.frames[18][15][2];
                    short v2y = GameCanvas.frames[18][15][3];

                    int x0 = var0[2] - (w >> 1);
                    int y0 = var0[3] - (h >> 1);
                    int x1 = var1[2] - (w >> 1);
                    int y1 = var1[3] - (h >> 1);

                    // In case 20, buttons 4 and 6 are 40 by 40 boxes whose left edge is the frame
                    // x and whose top is 20 above the frame y. Buttons 2 and 8 are centred on
                    // entries 38 and 39 and sized by sprite 37 frame 103.
                    setButton(4, v1x, v1y - 20, 40, 40, 1);
                    setButton(6, v2x, v2y - 20, 40, 40, 1);

                    setButton(2, x0, y0, w, h, 1);
                    setButton(8, x1, y1, w, h, 1);

                    setBarVisibility(false, true);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    dispatchTouchToButtons();
                    hitTestTouch();
                }
            } break;

            case 21: {
                if (stateChanged) {
                    initialized = false;
                    short x0 = GameCanvas.frames[23][50][2];
                    short y0 = GameCanvas.frames[23][50][3];
                    short x1 = GameCanvas.frames[23][49][2];
                    short y1 = GameCanvas.frames[23][49][3];
                    int h = GameCanvas.sprites[37].getHeight(99);

                    // Case 21 uses square buttons whose side is the height of sprite 37 frame 99,
                    // centred on entries 50 and 49 of GameCanvas.frames[23]. Button 5 starts with
                    // no area.
                    setButton(4, x0 - (h >> 1), y0 - (h >> 1), h, h, 1);
                    setButton(6, x1 - (h >> 1), y1 - (h >> 1), h, h, 1);
                    setButton(5, 0, 0, 0, 0, 1);

                    setBarVisibility(true, true);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    short x0 = GameCanvas.frames[23][132][2];
                    short y0 = GameCanvas.frames[23][132][3];
                    short w0 = GameCanvas.frames[23][132][6];
                    short h0 = GameCanvas.frames[23][132][7];

                    int[] r = new int[]{x0, y0, w0, h0};

                    if (GameCanvas.IsIn(r) && (GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0))) {
                        GameCanvas.buyHighlighted = true;
                    } else {
                        GameCanvas.buyHighlighted = false;
                    }

                    // A GameR(0) inside the buy rect of entry 132 moves button 5 onto that rect
                    // unless cellState of the selected item is 2; otherwise button 5 keeps its
                    // last rect.
                    if (GameCanvas.IsIn(r) && GameCanvas.GameR(0) && GameCanvas.cellState(GameCanvas.selectedItem) != 2) {
                        setButtonRect(5, x0, y0, w0, h0);
                    }
                    dispatchTouchToButtons();
                    hitTestTouch();
                }
            } break;

            case 22: {
                if (stateChanged) {
                    initialized = false;
                    short[] var0 = GameCanvas.frames[20][27];
                    int h = GameCanvas.sprites[5].getHeight(0);
                    int w = GameCanvas.sprites[5].getWidth(0);
                    int x0 = var0[2] - (w >> 1);
                    int y0 = var0[3] - h;

                    short v1 = GameCanvas.frames[20][16][7];

                    // In case 22, buttons 4 and 6 are squares sized by element 7 of entry 16.
                    // Button 0 sits on the OK box, and button 5 sits on the top bar rect of entry
                    // 8 in GameCanvas.frames[119].
                    setButton(4, GameCanvas.frames[20][78][2] - (v1 >> 1), GameCanvas.frames[20][78][3] - (v1 >> 1), v1, v1, 1);
                    setButton(6, GameCanvas.frames[20][79][2] - (v1 >> 1), GameCanvas.frames[20][79][3] - (v1 >> 1), v1, v1, 1);

                    setButton(0, x0, y0, w, h, 1);
                    setButton(5, GameCanvas.frames[119][8][2], GameCanvas.frames[119][8][3], GameCanvas.frames[119][8][6], GameCanvas.frames[119][8][7], 1);

                    setBarVisibility(false, true);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    short[] var0 = GameCanvas.frames[20][27];

                    int h = GameCanvas.sprites[5].getHeight(0);
                    int w = GameCanvas.sprites[5].getWidth(0);

                    int x = var0[2] - (w >> 1);
                    int y = var0[3] - h;

                    short[] var5 = GameCanvas.frames[20][85];
                    int v = GameCanvas.sprites[37].getHeight(32);
                    int v1 = GameCanvas.sprites[37].getWidth(32);

                    int v2 = var5[2] - (v1 >> 1);
                    int v3 = var5[3] - (v >> 1);

                    // While objectiveTicks of the selected item is nonzero, button 0 moves to a
                    // box sized by sprite 37 frame 32 and centred on entry 85. Button 5 covers the
                    // OK box only after lastKey 23 or 16.
                    if (GameCanvas.objectiveTicks[GameCanvas.selectedItem] != 0) {
                        if (GameCanvas.lastKey != 23 && GameCanvas.lastKey != 16) {
                            // A rect of -1,-1,-1,-1 matches no point, because its right edge is -1
                            // + -1 = -2, left of its left edge at -1. A button can therefore be
                            // shut off without changing its state.
                            setButtonRect(5, -1, -1, -1, -1);
                        } else {
                            setButtonRect(5, x, y, w, h);
                        }
                        setButtonRect(0, v2, v3, v1, v);
                    } else {
                        setButtonRect(0, -1, -1, -1, -1);
                        setButtonRect(5, x, y, w, h);
                    }

                    // okHighlighted accepts either button 0 or button 5 as pressed.
                    if ((GameCanvas.isPointerDown(0) || GameCanvas.GameDown(0)) && GameCanvas.IsB(x, y, w, h) && (isButtonPressed(0) || isButtonPressed(5))) {
                        GameCanvas.okHighlighted = true;
                    } else {
                        GameCanvas.okHighlighted = false;
                    }

                    hitTestTouch();
                    dispatchTouchToButtons();
                }
            } break;

            case 23: {
                if (stateChanged) {
                    initialized = false;
                    GameCanvas.sprites[45].getHeight(59);
                    GameCanvas.sprites[45].getWidth(59);

                    // Case 23 fixes button 0 at 0,105 with a size of 90 by 120 and turns button 5
                    // on with no area.
                    setButton(0, 0, 105, 90, 120, 1);
                    setButton(5, 0, 0, 0, 0, 1);
                    setBarVisibility(false, true);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    // Uses the same hover timeout as updateGameplay, but resets to 1000, presses
                    // at 0,0 and sizes button 5 by zoomSecondary. For example, objWidth 40 at 50
                    // percent gives a 20-wide box centred by subtracting 10.
                    if (GameCanvas.hoverPending == 1 && GameCanvas.noSelection != 1) {
                        if (GameCanvas.hoverTimer <= 0) {
                            GameCanvas.hoverTimer = 1000;
                            GameCanvas.hoverPending = 0;
                            GameCanvas.pressX = 0;
                            GameCanvas.pressY = 0;
                            onDrag(GameCanvas.pressX, GameCanvas.pressY);

                            setButtonRect(5, GameCanvas.cursorX - (GameCanvas.objWidth * GameCanvas.zoomSecondary / 100 >> 1), GameCanvas.cursorY - (GameCanvas.objHeight * GameCanvas.zoomSecondary / 100 >> 1), GameCanvas.objWidth * GameCanvas.zoomSecondary / 100, GameCanvas.objHeight * GameCanvas.zoomSecondary / 100);
                        } else {
                            GameCanvas.hoverTimer -= GameCanvas.frameTime;
                        }
                    }

                    // firstButtonHeld mirrors isButtonPressed(0) on each update.
                    if (isButtonPressed(0)) {
                        GameCanvas.firstButtonHeld = true;
                    } else {
                        GameCanvas.firstButtonHeld = false;
                    }

                    hitTestTouch();
                    dispatchTouchToButtons();
                }
            } break;

            case 24: {
                if (stateChanged) {
                    initialized = false;
                    short x = GameCanvas.frames[22][21][2];
                    short y = GameCanvas.frames[22][21][3];
                    short x1 = GameCanvas.frames[22][20][2];
                    short y1 = GameCanvas.frames[22][20][3];

                    int h = GameCanvas.sprites[37].getHeight(99);

                    // Case 24 uses squares sized by the height of sprite 37 frame 99, centred on
                    // entries 21 and 20 of GameCanvas.frames[22].
                    setButton(4, x - (h >> 1), y - (h >> 1), h, h, 1);
                    setButton(6, x1 - (h >> 1), y1 - (h >> 1), h, h, 1);

                    setBarVisibility(false, true);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    dispatchTouchToButtons();
                    hitTestTouch();
                }
            } break;

            case 25: {
                if (stateChanged) {
                    initialized = false;
                    short[] var0 = GameCanvas.frames[31][60];
                    short[] var1 = GameCanvas.frames[31][61];

                    short x0 = var0[2]; short y0 = var0[3];
                    short x1 = var1[2]; short y1 = var1[3];

                    // Case 25 uses 40 by 40 boxes centred on entries 60 and 61 of
                    // GameCanvas.frames[31], with the top bar.
                    setButton(4, x0 - 20, y0 - 20, 40, 40, 1);
                    setButton(6, x1 - 20, y1 - 20, 40, 40, 1);

                    setBarVisibility(true, false);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    dispatchTouchToButtons();
                }
            } break;

            case 27: {
                if (stateChanged) {
                    initialized = false;
                    // Case 27 has only the top bar, and it hit-tests cells before dispatching.
                    setBarVisibility(true, false);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    hitTestTouch();
                    dispatchTouchToButtons();
                }
            } break;

            case 28:
            case 30: {
                if (stateChanged) {
                    initialized = false;
                    // Cases 28 and 30 put button 12 on entry 6 of GameCanvas.frames[119].
                    // updateBars lists neither screen, so this is the only place their button 12
                    // is set.
                    setButton(12, GameCanvas.frameX(119, 6), GameCanvas.frameY(119, 6), GameCanvas.frameWidth(119, 6), GameCanvas.frameHeight(119, 6), 1);
                    setBarVisibility(true, true);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    dispatchTouchToButtons();
                    hitTestTouch();
                }
            } break;

            case 29: {
                if (stateChanged) {
                    initialized = false;
                    // Case 29 turns buttons 4, 6 and 8 into type 0 hold buttons and buttons 5 and
                    // 12 into type 1 buttons, all from entries of GameCanvas.frames[119].
                    setButton(4, GameCanvas.frameX(119, 0), GameCanvas.frameY(119, 0), GameCanvas.frameWidth(119, 0), GameCanvas.frameHeight(119, 0), 0);
                    setButton(6, GameCanvas.frameX(119, 1), GameCanvas.frameY(119, 1), GameCanvas.frameWidth(119, 1), GameCanvas.frameHeight(119, 1), 0);
                    setButton(5, GameCanvas.frameX(119, 4), GameCanvas.frameY(119, 4), GameCanvas.frameWidth(119, 4), GameCanvas.frameHeight(119, 4), 1);
                    setButton(8, GameCanvas.frameX(119, 2), GameCanvas.frameY(119, 2), GameCanvas.frameWidth(119, 2), GameCanvas.frameHeight(119, 2), 0);
                    setButton(12, GameCanvas.frameX(119, 6), GameCanvas.frameY(119, 6), GameCanvas.frameWidth(119, 6), GameCanvas.frameHeight(119, 6), 1);
                    setBarVisibility(true, true);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    if (GameCanvas.overlayActive) {
                        // While the overlay is active, a full overlay spreads button 5 over the
                        // whole 400 by 240 screen and shrinks button 6 to nothing. Otherwise both
                        // return to their frame rects.
                        if (GameCanvas.overlayFull) {
                            setButtonRect(5, 0, 0, 400, 240);
                            setButtonRect(6, 0, 0, 0, 0);
                        } else {
                            setButtonRect(5, GameCanvas.frameX(119, 4), GameCanvas.frameY(119, 4), GameCanvas.frameWidth(119, 4), GameCanvas.frameHeight(119, 4));
                            setButtonRect(6, GameCanvas.frameX(119, 1), GameCanvas.frameY(119, 1), GameCanvas.frameWidth(119, 1), GameCanvas.frameHeight(119, 1));
                        }
                    }
                    dispatchTouchToButtons();
                    hitTestTouch();
                }
            } break;

            case 32: {
                if (stateChanged) {
                    initialized = false;
                    GameCanvas.selectedItem = -1;
                    short[] cell = GameCanvas.frames[32][13];
                    short w = cell[6];
                    short rowGap = cell[10];
                    short cellHeight = cell[9];
                    short v2 = cell[2];
                    short v3 = cell[3];

                    // Case 32 asks for one cell per level without the pageSize cap, but addCell
                    // keeps only the first 20.
                    layoutCells(GameCanvas.levelCount, v2, v3, w, cellHeight, 0, cellHeight + rowGap, 53);
                    setBarVisibility(false, true);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    dispatchTouchToButtons();
                    hitTestTouch();
                }
            } break;

            case 33: {
                if (stateChanged) {
                    initialized = false;
                    // Case 33 starts with item 0 selected and lays out one page from entry 10 of
                    // GameCanvas.frames[33].
                    GameCanvas.selectedItem = 0;
                    short[] cell = GameCanvas.frames[33][10];
                    short w = cell[6];
                    short rowGap = cell[10];
                    short cellHeight = cell[9];
                    short v2 = cell[2];
                    short v3 = cell[3];

                    int count = (GameCanvas.levelCount < GameCanvas.pageSize) ? GameCanvas.levelCount : GameCanvas.pageSize;
                    layoutCells(count, v2, v3, w, cellHeight, 0, cellHeight + rowGap, 53);
                    setBarVisibility(false, true);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    dispatchTouchToButtons();
                    hitTestTouch();
                }
            } break;
            case 34: {
                if (stateChanged) {
                    initialized = false;
                    int h = GameCanvas.sprites[37].getHeight(103);
                    int w = GameCanvas.sprites[37].getWidth(103);
                    short v2 = GameCanvas.frames[16][7][2];
                    short v3 = GameCanvas.frames[16][7][3];

                    // Case 34 builds the same two buttons as case 10.
                    setButton(6, GameCanvas.frames[16][8][2] - (w >> 1), GameCanvas.frames[16][8][3] - (h >> 1), w, h, 0);

                    setButton(4, v2 - (w >> 1), v3 - (h >> 1), w, h, 0);

                    setBarVisibility(false, true);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    dispatchTouchToButtons();
                    hitTestTouch();
                }
            } break;

            case 37: {
                if (stateChanged) {
                    initialized = false;
                    // Case 37 covers the screen with type 1 button 5. Dispatch scans from row 14
                    // down, so when subScreen is not 27, the bottom bar's button 13 takes touches
                    // on its own rect first and button 5 then sees them as outside.
                    setButton(5, 0, 0, 400, 240, 1);
                    setBarVisibility(false, true);
                    updateBars();
                    updateBars();
                }
                if (actionTimer < 0) {
                    hitTestTouch();
                    dispatchTouchToButtons();
                }
            } break;

            // Screens without a case keep the empty button table left by the change branch, so
            // their touches reach no button here.
            default:
                break;
        }
    }

    /**
     * Flags the first row whose key code equals key; for example, cell key 53, the code of '5',
     * flags row 5. A key that no row holds is dropped, and no release follows.
     */
    private void queueRelease(int key) {
        int i = 0;
        while (i < 15) {
            if (buttons[i][4] == key) {
                keyReleasePending = true;
                keyHeld[i] = true;
                break;
            }
            i++;
        }
    }

    private void clearButtonState(int i) {
        // State 0 makes dispatch skip the row entirely, while its rect stays as it was.
        buttons[i][5] = 0;
    }

    /**
     * Sets the rect and type and makes the row active in state 1, the idle state. The press delay
     * in column 7 is left untouched.
     */
    private void setButton(int index, int x, int y, int w, int h, int type) {
        buttons[index][0] = x;
        buttons[index][1] = y;
        buttons[index][2] = w;
        buttons[index][3] = h;
        buttons[index][5] = 1;
        buttons[index][6] = type;
    }

    // Dispatches the current touch to the on-screen buttons, topmost first
    private void dispatchTouchToButtons() {
        // The touch is copied into locals, so a resetTouch inside the loop does not change the
        // mode seen by the rows after it.
        int pointX = this.touchX;
        int pointY = this.touchY;
        int mode = this.touchMode;

        if (selectTimer > 0) {
            selectTimer--;
            if (selectTimer == 0) {
                selectedIndex = -1;
            }
        }

        // Mode -1 means no stored touch, so no row changes state.
        if (mode != -1) {
            boolean handled = false;
            // Rows are scanned from 14 down to 0, so where rects overlap, the higher row takes the
            // touch. Once handled is true, every lower row runs its outside branch and returns to
            // state 1.
            for (int i = buttons.length - 1; i >= 0; i--) {
                int type = buttons[i][6];
                if (buttons[i][5] <= 0) {
                    continue;
                }
                // The edges are inclusive, so a 40-wide rect at x 0 accepts 0 to 40.
                boolean inside = !handled
                        && pointX >= buttons[i][0] && pointX <= buttons[i][0] + buttons[i][2]
                        && pointY >= buttons[i][1] && pointY <= buttons[i][1] + buttons[i][3];

                switch (type) {
                    // Type 0 holds its key. A press or release touch inside sends keyPressed and
                    // leaves the row in state 2, and a drag inside sends keyReleased and consumes
                    // the touch. A touch elsewhere releases the key if the row was held.
                    case 0: {
                        if (inside) {
                            handled = true;
                            if (mode == 1) {
                                canvas.keyReleased(buttons[i][4]);
                                mode = -1;
                                buttons[i][5] = 1;
                                resetTouch();
                                break;
                            }
                            if (mode != 2 && mode != 0) {
                                break;
                            }
                            // Checking for state 2 keeps repeated updates with the same touch from
                            // pressing the key again.
                            if (buttons[i][5] != 2) {
                                canvas.keyPressed(buttons[i][4]);
                            }
                            markSelected(i);
                            buttons[i][5] = 2;
                            break;
                        }
                        if (buttons[i][5] == 2) {
                            canvas.keyReleased(buttons[i][4]);
                        }
                        buttons[i][5] = 1;
                        break;
                    }

                    // Type 1 fires on a drag touch inside, either at once with a release queued
                    // for the next update, or after the row's press delay. A press or release
                    // touch inside only marks it and sets state 2, without a key event.
                    case 1: {
                        if (inside) {
                            handled = true;
                            if (mode == 1) {
                                if (buttons[i][7] > 0) {
                                    delayedPressPending = true;
                                    delayedPressMode = 1;
                                    pressDelay = buttons[i][7];
                                    pendingIndex = i;
                                    pendingValue = 1;
                                    // pressFlags 7 sets all three bits, so after the delay, update
                                    // resets the touch, writes state 1 back and queues the
                                    // release.
                                    pressFlags = 7;
                                    break;
                                }
                                canvas.keyPressed(buttons[i][4]);
                                // resetTouch consumes the touch, so the next update does not press
                                // the key again.
                                resetTouch();
                                buttons[i][5] = 1;
                                queueRelease(buttons[i][4]);
                                markSelected(i);
                                break;
                            }
                            if (mode != 2 && mode != 0) {
                                break;
                            }
                            markSelected(i);
                            buttons[i][5] = 2;
                            break;
                        }
                        buttons[i][5] = 1;
                        break;
                    }

                    // Type 2 fires on a press touch inside instead; both press and release touches
                    // then leave the row marked and in state 2.
                    case 2: {
                        if (inside) {
                            handled = true;
                            if (mode == 2) {
                                if (buttons[i][7] > 0) {
                                    delayedPressPending = true;
                                    delayedPressMode = 1;
                                    pressDelay = buttons[i][7];
                                    pendingIndex = i;
                                    pendingValue = 1;
                                    pressFlags = 7;
                                } else {
                                    canvas.keyPressed(buttons[i][4]);
                                    resetTouch();
                                    queueRelease(buttons[i][4]);
                                    buttons[i][5] = 1;
                                }
                            }
                            if (mode != 2 && mode != 0) {
                                break;
                            }
                            markSelected(i);
                            buttons[i][5] = 2;
                            break;
                        }
                        buttons[i][5] = 1;
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    public final boolean isButtonPressed(int buttonIndex) {
        // Returns true while the row is held in state 2. It also returns true for a row marked by
        // markSelected that is idle in state 1 while the mark lasts; for example, a type 1 tap
        // sets state 1 and marks the row, so it reads pressed until the next dispatch.
        if (buttons[buttonIndex][5] == 2 || buttonIndex == selectedIndex && buttons[buttonIndex][5] == 1 && selectTimer > 0) {
            return true;
        }

        return false;
    }

    public final void setButtonRect(int index, int x, int y, int w, int h) {
        // Moves a row's rect without touching its state or type, so a row in state 0 stays
        // inactive wherever it is placed.
        this.buttons[index][0] = x;
        this.buttons[index][1] = y;
        this.buttons[index][2] = w;
        this.buttons[index][3] = h;
    }

    /**
     * A select timer of 1 keeps isButtonPressed true for this button until the next
     * dispatchTouchToButtons call, which counts it down to 0 and clears the selection.
     */
    private void markSelected(int index) {
        selectedIndex = index;
        selectTimer = 1;
    }

    private void resetCells() {
        // Empties the cell list. cellBounds keeps its old numbers, but with cellCount at 0 none of
        // them are read.
        cellCount = 0;
        hoveredCell = -1;
        cellBase = 0;
    }

    private void layoutCells(int count, int x, int y, int w, int h, int xStep, int yStep, int key) {
        resetCells();
        // The cells form one column: cell i sits at y + i * yStep, with the same x, width and
        // height. For example, y 50 and yStep 35 give 50, 85 and 120.
        int cY = y;
        for (int i = 0; i < count; i++) {
            // Every cell is added with key 53, whatever the key
            // argument holds.
            addCell(x, cY, w, h, 53);
            cY += yStep;
        }
        hoveredCell = -1;
    }

    private void addCell(int cX, int cY, int w, int h, int key) {
        // Beyond 20 cells the call does nothing, so writes stay inside the 100-int cellBounds.
        if (cellCount < 20) {
            int i = cellCount * 5;
            cellBounds[i] = cX;
            cellBounds[i + 1] = cY;
            cellBounds[i + 2] = w;
            cellBounds[i + 3] = h;
            cellBounds[i + 4] = key;
            cellCount++;
        }
    }

    private int hitTestTouch() {
        // Tests the stored touch point and mode.
        return hitTest(touchX, touchY, touchMode);
    }

    /**
     * This returns the first cell index containing the point, or -1. Cell bounds use a half-open
     * range here, unlike dispatchTouchToButtons, so a 40-wide cell at x 0 accepts 0 to 39.
     */
    private int hitTest(int x, int y, int mode) {
        if (mode == -1) return -1;

        int hit = -1;
        int k = 0;
        // The scan stops at the first cell that contains the point. If that cell is disabled, the
        // result stays -1 even when a later cell overlaps it.
        for (int i = 0; i < cellCount; i++) {
            int cellX = cellBounds[k];
            int cellY = cellBounds[k + 1];
            int cellW = cellBounds[k + 2];
            int cellH = cellBounds[k + 3];
            k += 5;
            if (x < cellX || y < cellY || x >= cellX + cellW || y >= cellY + cellH) {
                continue;
            }
            // Cells with the top bit set are disabled
            if ((GameCanvas.cellStates[i + GameCanvas.firstCell] & 0x80000000) != Integer.MIN_VALUE) {
                hit = i;
            }
            break;
        }

        if (hit >= 0) {
            switch (mode) {
                // Press and release touches select the cell: hoveredCell takes it, the old
                // selectedItem moves into prevCell, and selectedItem becomes firstCell plus the
                // cell index.
                case 0:
                case 2:
                    hoveredCell = hit;
                    GameCanvas.prevCell = GameCanvas.selectedItem;
                    GameCanvas.selectedItem = hit + GameCanvas.firstCell;
                    break;
                case 1:
                    // A drag fires the cell's key only over the cell chosen by the last press or
                    // release, and only strictly inside it, so its border pixels do not fire. A
                    // drag onto a different cell consumes the touch.
                    if (hoveredCell == hit) {
                        int cellX = cellBounds[hit * 5];
                        int cellY = cellBounds[hit * 5 + 1];
                        int cellW = cellBounds[hit * 5 + 2];
                        int cellH = cellBounds[hit * 5 + 3];
                        if (touchX > cellX && touchY > cellY && touchX < cellX + cellW && touchY < cellY + cellH) {
                            canvas.keyPressed(cellBounds[hit * 5 + 4]);
                            queueRelease(cellBounds[hit * 5 + 4]);
                        }
                        break;
                    }
                    resetTouch();
                    break;
                default:
                    return hit;
            }
            // hitFlag is set for every handled hit, including a drag whose point fell on the cell
            // border.
            GameCanvas.hitFlag = true;
        } else if (hoveredCell >= 0) {
            hoveredCell = hit;
        }

        return hit;
    }

    private void updateBars() {
        // Turns the visible bars into buttons 12 and 13, using rects from entries 8 and 9 of
        // GameCanvas.frames[119], but only on the screens listed. A hidden bar's row goes to state
        // 0.
        if (topBarVisible) {
            short barX = GameCanvas.frames[119][8][2];
            short barY = GameCanvas.frames[119][8][3];
            short barWidth = GameCanvas.frames[119][8][6];
            short barHeight = GameCanvas.frames[119][8][7];

            switch (GameCanvas.screen) {
                case 11:
                    // On screen 11, the top bar exists only in subScreen 27, the reverse of the
                    // bottom bar rule below.
                    if (GameCanvas.subScreen == 27) {
                        setButton(12, barX, barY, barWidth, barHeight, 1);
                    }
                    break;
                case 12: case 14: case 16: case 25: case 27:
                    setButton(12, barX, barY, barWidth, barHeight, 1);
                    break;
                default:
                    break;
            }
        } else {
            clearButtonState(12);
        }

        if (bottomBarVisible) {
            short barX = GameCanvas.frames[119][9][2];
            short barY = GameCanvas.frames[119][9][3];
            short barWidth = GameCanvas.frames[119][9][6];
            short barHeight = GameCanvas.frames[119][9][7];

            switch (GameCanvas.screen) {
                case 7: case 8: case 9: case 10: case 11: case 16:
                case 19: case 20: case 21: case 22: case 23: case 37:
                    // In this first group of screens, subScreen 27 suppresses the bottom bar; the
                    // second group always gets it.
                    if (GameCanvas.subScreen != 27) {
                        setButton(13, barX, barY, barWidth, barHeight, 1);
                    }
                    break;
                case 24: case 32: case 33: case 34:
                    setButton(13, barX, barY, barWidth, barHeight, 1);
                    break;
                default:
                    break;
            }
        } else {
            clearButtonState(13);
        }
    }

    private void setBarVisibility(boolean top, boolean bottom) {
        // Only stores the flags; nothing changes until updateBars runs.
        topBarVisible = top;
        bottomBarVisible = bottom;
    }

    /**
     * The edges are inclusive, matching dispatchTouchToButtons rather than hitTest.
     */
    private static boolean containsPoint(int[][] buttonList, int index, int x, int y) {
        // For example, the area at 0,0 with size 40 accepts x and y from 0 to 40.
        if (x >= buttonList[index][0] && x <= buttonList[index][0] + buttonList[index][2] &&
            y >= buttonList[index][1] && y <= buttonList[index][1] + buttonList[index][3]) {
            return true;
        }
        return false;
    }

    private static void applyCheatCode(int code) {
        // The master code is checked before cheatEnabled, so it can turn cheats both on and off.
        // It also sets a long cheatTimer and clears the entry.
        if (code == 13121311) {
            GameCanvas.cheatOn = cheatEnabled = !cheatEnabled;
            GameCanvas.cheatTimer = 999999L;
            cheatInput = 0;
            GameCanvas.cheatMessage = "open cheat";
            GameCanvas.cheatMessageTime = 30;
            return;
        }

        // Every other code needs cheats on. The short codes 1 to 3 and 99 come from the bonus
        // areas, and the eight-digit codes come from the digit areas.
        if (!cheatEnabled) return;

        switch (code) {
            case 1:
                GameCanvas.winLevel();
                cheatInput = 0;
                GameCanvas.cheatMessage = "win level";
                GameCanvas.cheatMessageTime = 30;
                break;
            case 2:
                GameCanvas.loseLevel();
                cheatInput = 0;
                GameCanvas.cheatMessage = "lose level";
                GameCanvas.cheatMessageTime = 30;
                break;
            case 3:
                GameCanvas.maxBoost();
                cheatInput = 0;
                GameCanvas.cheatMessage = "max boost";
                GameCanvas.cheatMessageTime = 30;
                break;
            case 99:
                // Code 99 only flips bonusEnabled and restarts the message timer; it leaves
                // cheatInput and the message text as they were.
                bonusEnabled = !bonusEnabled;
                GameCanvas.cheatMessageTime = 30;
                break;
            case 11212331:
                cheatInput = 0;
                GameCanvas.incrementLevel();
                GameCanvas.cheatMessage = "increment level";
                GameCanvas.cheatMessageTime = 30;
                break;
            case 23211231:
                GameCanvas.maxMoney();
                cheatInput = 0;
                GameCanvas.cheatMessage = "max money";
                GameCanvas.cheatMessageTime = 30;
                break;
            case 33313331:
                cheatInput = 0;
                GameCanvas.unlockAll();
                GameCanvas.cheatMessage = "unlock all";
                GameCanvas.cheatMessageTime = 30;
                break;
            default:
                break;
        }
    }

    private static void resetCheats() {
        // Clears both cheat flags and the entry, then rebuilds cheatModulus from 1.
        cheatEnabled = false;
        bonusEnabled = false;
        cheatInput = 0;
        cheatModulus = 1;
        // cheatModulus becomes 10^7
        for (int i = 1; i < 8; i++) cheatModulus *= 10;
    }

    /**
     * Buttons start with -1 rects and state 0 from the field
     * initializer.
     */
    private ButtonController(GameCanvas gameCanvas) {
        this.buttonSprites = new SpriteSheet[]{null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
        this.pendingIndex = -1;
        this.pendingValue = -1;
        this.pressFlags = 0;
        this.selectedIndex = -1;
        this.selectTimer = 0;
        this.cellBounds = new int[100];
        this.cellBase = 0;
        this.delayedPressKey = 0;
        this.animations = new Animation[20];
        this.dragX = -9999;
        this.dragY = -9999;
        this.gridIndex = -1;
        this.gridX = -9999;
        this.gridY = -9999;
        this.layoutDirty = false;
        this.margins = new int[]{0, 0, 0, 0};
        this.paddings = new int[]{0, 0, 0, 0};
        this.topBarVisible = false;
        this.bottomBarVisible = false;
        this.touchMode = -1;
        canvas = gameCanvas;
        this.touchX = -9999;
        this.touchY = -9999;
        // resetCheats runs here, so the static cheat state is set up when the single instance is
        // built.
        resetCheats();
    }

    public static ButtonController getInstance(GameCanvas gameCanvas) {
        // The first caller's canvas is kept; later calls return the same object and ignore their
        // argument.
        if (instance == null) {
            instance = new ButtonController(gameCanvas);
        }
        return instance;
    }
}
