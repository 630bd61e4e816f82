/*
 * A MIDP canvas whose shown methods each draw one screen and handle its input in the same call.
 * They share static state: cursorPos holds selections, keyStates and the pointer fields hold
 * input, and flags such as drawPending, changed and slideOffset carry over from one call to the
 * next. initScreen draws three rows that wrap around, picks from them with arrow taps or keys, and
 * passes the first row's pick to enterChild. renderFrame shows one entry with its variant, stats,
 * price or colour swatches. It slides the preview into place over several calls and runs a
 * purchase prompt that takes the price from coins and saves.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] menuItems;
    private static int[] enemyTypes;
    private static int[][] dayIcons;

    private static int[][][] frameData;
    private static int[][] itemInfo;
    static final int[][] layoutTable;
    private static byte[][] dataChunks;

    private static boolean loaded;
    private static int battleTurn;
    private static boolean dirty;

    static Graphics graphics;
    /**
     * A negative entry counts as a pressed key everywhere in the shown code, so checks are written
     * as keyStates[k] < 0.
     */
    static byte[] keyStates;
    static int frameCounter;
    static long elapsedTime;

    private static int animTick;
    private static byte currentMode;
    private static boolean firstRun2;
    private static boolean dirty3;
    private static int currentLevel;
    private static int langStyle;

    private static Sprite backgroundSprite;
    private static Sprite[] buttons;
    /**
     * Slots 1 to 3 hold the three row selections in initScreen. renderFrame uses slot activeSlot
     * for the entry and activeSlot + 1 for its variant.
     */
    private static int[] cursorPos;
    private static boolean[] changed;
    private static int activeSlot;

    static byte[] colorIndex;
    static int[] colorTable;

    private static byte[] levelCounts;
    private static int[] attackValues;
    private static int[] barHighValues;
    private static byte[][] chosenOptions;
    private static byte[] buffer;
    private static int[][] itemColors;
    private static short[][] statTable;

    private static int visibleCount;
    private static int[] pickupCounts;
    private static boolean fineScale;
    static boolean sfxEnabled;
    private static int coins;
    private static int combo;

    static Sprite[] sprites;
    private static Sprite[] uiSprites;
    private static boolean justPurchased;
    private static boolean dirtyFlag;
    private static boolean tapPending;
    /**
     * Horizontal shift of the preview sprite. renderFrame moves it 20 toward zero on each call and
     * only accepts variant input and draws the bottom panel once it reaches 0.
     */
    private static int slideOffset;
    /**
     * Once set, most text, sprite and swatch drawing is skipped on later calls. The slide
     * animation, the top-right tap and the child switch in renderFrame clear it again.
     */
    private static boolean drawPending;
    private static boolean flagZ;
    private static int lastCursorX;
    private static int lastSlotIndex;
    private static boolean flagAa;
    private static int scrollX0;
    private static int scrollX1;
    private static int scrollX2;
    private static int[] unitCosts;
    /**
     * Column 0 of a row at or below zero marks that row as unavailable. In initScreen the first
     * row equal to zero also ends the range used for the pick.
     */
    private static byte[][] availability;
    /**
     * Per-entry state as renderFrame reads it. 0 shows a cost line, 1 shows a price and opens the
     * purchase prompt, and 2 is set by a purchase and enables the colour swatches.
     */
    private static byte[] flagArray;

    private static int pointerX;
    private static int pointerY;
    private static int pointerX2;
    private static int pointerY2;
    private static boolean pointerDown;
    private static boolean firePressed;

    private static int altSpriteIndex;
    private static int animPhase;

    /**
     * Draws the three wrapping rows for selections cursorPos[1], [2] and [3] and applies arrow
     * taps to them. It also handles back, random pick and confirm keys, and finally records the
     * picks in lastCursorX, lastSlotIndex and colorIndex[4].
     */
    private static void initScreen() {
        int selectedItem = 0;

        dirty = false;
        flagZ = true;

        int dayIcon = 0;
        int itemIndex = 0;
        int randomStyle = 0;
        int randomItem = 0;
        int randomDay = 0;
        int lastAvailable = 0;

        if (firstRun2) {
            randomStyle = Resources.readBits(0, 6);
            randomDay = Resources.readBits(0, 8);
            // lastAvailable becomes the row just before the first row whose column 0 is zero. For
            // column-0 values 3, 2, 5, 0 that gives 2. If no row is zero it stays 0.
            for (int n = 0; n < availability.length; n++) {
                if (availability[n][0] == 0) {
                    lastAvailable = n - 1;
                    break;
                }
            }
            // entry 4 is never picked at random
            while ((randomItem = Resources.readBits(0, lastAvailable)) == 4) ;
        }

        // At most six menu entries count as visible.
        if (menuItems.length > 6) {
            visibleCount = 6;
        } else {
            visibleCount = menuItems.length;
        }

        currentMode = 0;
        if (!drawPending) {
            showTitleBar(Resources.readString(130), Resources.readString(2), Resources.readString(1), true);
        }

        setClipRegion(0, 0, 400, 240);

        uiSprites[1].setFrame(0);
        changed[activeSlot] = false;
        dirty3 = true;

        setClipRegion(0, 0, 400, 240);

        // The picks overwrite the three selections on every call made while firstRun2 is set.
        if (firstRun2) {
            cursorPos[1] = randomDay;
            cursorPos[2] = randomItem;
            cursorPos[3] = randomStyle;
        }

        scrollX0 = 0;
        dirty3 = true;
        scrollX0 = 0;
        dirty3 = true;
        scrollX1 = 0;
        dirty3 = true;
        scrollX1 = 0;
        dirty3 = true;
        scrollX2 = 0;
        dirty3 = true;
        scrollX2 = 0;
        dirty3 = true;

        dirty3 = true;
        if (true != false) {
            int x = 142 + scrollX0;
            // The loop draws five slots 45 pixels apart, starting at x = 142. The third slot, at n
            // = cursorPos[1] + 1, lands at x - 34 = 198 and shows dayIcons[cursorPos[1]]. At the
            // low end the index wraps: with cursorPos[1] = 0 and eight rows, n = -1 uses row 6 and
            // n = 0 uses row 7.
            int firstDay = cursorPos[1] - 1;

            sprites[27].draw(graphics, 47, 140, 36, 0);

            // five entries around the selection, wrapping at both ends of the list
            for (int n = firstDay; n < firstDay + 5; n++) {
                if (n - 1 < 0) {
                    dayIcon = dayIcons[dayIcons.length + (n - 1)][1];
                } else if (n + 1 > dayIcons.length + 1) {
                    dayIcon = dayIcons[n - (dayIcons.length - 1)][1];
                } else {
                    dayIcon = dayIcons[n - 1][1];
                }

                // Three overlapping black rectangles, each wider but shorter than the last, form a
                // backing with stepped corners behind each icon.
                graphics.setColor(0);
                Sprite.fillRect(graphics, x - 34 - 14, 29 + 9, 26 + 12, 26 + 8);
                Sprite.fillRect(graphics, x - 34 - 14 + 1, 29 + 8, 26 + 10, 26 + 10);
                Sprite.fillRect(graphics, x - 34 - 14 + 2, 29 + 7, 26 + 8, 26 + 12);
                sprites[27].draw(graphics, dayIcon, x - 34, 29, 0);

                x += 45;
            }

            drawSprite(sprites[45], 16, 70, 45, 0, altSpriteIndex == 17);
            drawSprite(sprites[45], 5, 350, 45, 0, altSpriteIndex == 6);
            // The vertical offset is measured from dayIcon, which after the loop holds the fifth
            // slot's icon rather than the selected one.
            drawIcon(dayIcons[cursorPos[1]][0], 0, 200, 5 + sprites[27].measure(dayIcon) + 37 - 4, 17);

            // After the loop x is 142 + 5 * 45 = 367, so x - 135 - 34 puts frame 4 on the centre
            // slot at 198. The two later overlays reuse the same x.
            if (scrollX0 == 0) {
                sprites[27].draw(graphics, 4, x - 135 - 34, 29, 0);
            }

            int itemX = 142 + scrollX1;
            int firstItem = cursorPos[2] - 1;

            sprites[27].draw(graphics, 47, 140, 104, 0);

            for (int n = firstItem; n < firstItem + 5; n++) {
                if (n - 1 < 0) {
                    itemIndex = itemInfo.length + (n - 1);
                } else if (n + 1 > itemInfo.length) {
                    itemIndex = n - itemInfo.length;
                } else {
                    itemIndex = n - 1;
                }

                // From n = 5 upward the index moves up by one, so row 4 is never shown. With
                // cursorPos[2] = 5, n runs 4 to 8 and shows rows 3, 5, 6, 7 and 8.
                if (n >= 5 && n < itemInfo.length) {
                    itemIndex++;
                }

                buttons[mapSpriteIndex(itemIndex)].draw(graphics, 2, itemX - 34, 99, 0);
                // Rows that are unavailable get frame 64 drawn over their button.
                if (availability[itemIndex][0] <= 0) {
                    sprites[27].draw(graphics, 64, itemX - 34, 102, 0);
                }

                itemX += 45;
            }

            drawSprite(sprites[45], 16, 70, 110, 0, altSpriteIndex == 17);
            drawSprite(sprites[45], 5, 350, 110, 0, altSpriteIndex == 6);

            if (scrollX1 == 0) {
                sprites[27].draw(graphics, 4, x - 135 - 34, 99, 0);
            }

            // When the entry at the cursor is unavailable, only the left soft key gets a label and
            // caption 201 is shown.
            if (availability[cursorPos[2]][0] <= 0) {
                drawIcon(201, 0, 200, 102 + buttons[mapSpriteIndex(itemIndex)].measure(2) + 7, 17);
                String leftLabel = Resources.readString(2);
                String rightLabel = null;
                setSoftKeys(leftLabel, rightLabel);
            } else {
                // The same skip over row 4 applies to the selection. With cursorPos[2] = 4,
                // firstItem goes from 3 to 4 and selectedItem becomes 5, whose caption is then
                // drawn.
                if (firstItem >= 3) {
                    firstItem++;
                }
                if (firstItem >= itemInfo.length - 1) {
                    firstItem = itemInfo.length - firstItem - 1;
                }
                selectedItem = firstItem + 1;

                String leftLabel = Resources.readString(2);
                String rightLabel = Resources.readString(1);
                setSoftKeys(leftLabel, rightLabel);

                drawIcon(itemInfo[firstItem + 1][3], 0, 200, 102 + buttons[mapSpriteIndex(itemIndex)].measure(2) + 7, 17);
            }

            int styleX = 142 + scrollX2;
            int firstStyle = cursorPos[3] - 1;

            sprites[27].draw(graphics, 47, 140, 173, 0);

            for (int n = firstStyle; n < firstStyle + 5; n++) {
                // Frame is n + 23, so the centre slot shows frame cursorPos[3] + 24. Past n = 6
                // the frame wraps through (n + 7) % 7. With cursorPos[3] = 5 the slots show 27,
                // 28, 29, 24 and 25.
                int wrapped = (n + 7) % 7;
                int frame;
                if ((frame = n + 23) - 23 > 6) {
                    frame = wrapped + 24;
                } else if (frame < 0) {
                    frame = 28;
                }

                sprites[43].draw(graphics, frame, styleX - 34, 166, 0);

                styleX += 45;
            }

            drawSprite(sprites[45], 16, 70, 180, 0, altSpriteIndex == 17);
            drawSprite(sprites[45], 5, 350, 180, 0, altSpriteIndex == 6);

            if (scrollX2 == 0) {
                sprites[27].draw(graphics, 4, x - 135 - 34, 166, 0);
            }
            drawIcon(325 + cursorPos[3], 0, 200, 199 + buttons[mapSpriteIndex(itemIndex)].measure(2) + 7 - 27, 17);

            drawSprite(sprites[46], 28, 300, 1, 0, altSpriteIndex == 29);
            // A press in the top-right strip, x 270 to 400 and y 0 to 25, draws the pressed frame
            // and makes a random pick, the same as key 1.
            if (pointerX >= 270) {
                if (pointerY >= 0) {
                    if (pointerX <= 400 && pointerY <= 25 && pointerDown) {
                        drawPending = false;
                        drawSprite(sprites[46], 29, 300, 1, 0, altSpriteIndex == 28);
                        pickRandomSlots();
                    }
                }
            }

            drawIcon(560, 0, 352, 16, 3);

            // Each arrow is a 40 by 40 box hit-tested against either pointer position. A held
            // pointer plays the click when sound is on and draws the pressed frame. firePressed
            // then moves the selection.
            if (pointerX >= 35 && pointerY >= 30 && pointerX <= 75 && pointerY <= 70 ||
                pointerX2 >= 35 && pointerY2 >= 30 && pointerX2 <= 75 && pointerY2 <= 70) {
                if (pointerDown) {
                    if (!Resources.isMuted(0) && sfxEnabled) {
                        Resources.playSound(21, 0, 1);
                    }
                    drawSprite(sprites[45], 17, 70, 45, 0, altSpriteIndex == 16);
                }
                if (firePressed) {
                    scrollX0 = -50;
                    // The first row runs from 0 to 7. Left from 0 wraps to 7, and a value of 8 or
                    // more is left unchanged.
                    if (cursorPos[1] >= 8 || cursorPos[1] <= 0) {
                        if (cursorPos[1] == 0) {
                            cursorPos[1] = 7;
                        }
                    } else {
                        cursorPos[1]--;
                    }
                }
            } else if (pointerX >= 345 && pointerY >= 30 && pointerX <= 385 && pointerY <= 70 ||
                     pointerX2 >= 345 && pointerY2 >= 30 && pointerX2 <= 385 && pointerY2 <= 70) {
                if (pointerDown) {
                    if (!Resources.isMuted(0) && sfxEnabled) {
                        Resources.playSound(21, 0, 1);
                    }
                    drawSprite(sprites[45], 6, 350, 45, 0, altSpriteIndex == 5);
                }
                if (firePressed) {
                    scrollX0 = 50;
                    if (cursorPos[1] < 7) {
                        cursorPos[1]++;
                    } else {
                        cursorPos[1] = 0;
                    }
                }
            }

            if (pointerX >= 35 && pointerY >= 100 && pointerX <= 75 && pointerY <= 140 ||
                pointerX2 >= 35 && pointerY2 >= 100 && pointerX2 <= 75 && pointerY2 <= 140) {
                if (pointerDown) {
                    if (!Resources.isMuted(0) && sfxEnabled) {
                        Resources.playSound(21, 0, 1);
                    }
                    drawSprite(sprites[45], 17, 70, 110, 0, altSpriteIndex == 16);
                }
                if (firePressed) {
                    scrollX1 = -50;
                    // The second row runs from 0 to itemInfo.length - 2 and wraps at both ends.
                    if (cursorPos[2] > itemInfo.length - 2 || cursorPos[2] <= 0) {
                        if (cursorPos[2] == 0) {
                            cursorPos[2] = itemInfo.length - 2;
                        }
                    } else {
                        cursorPos[2]--;
                    }
                }
            } else if (pointerX >= 345 && pointerY >= 100 && pointerX <= 385 && pointerY <= 140 ||
                     pointerX2 >= 345 && pointerY2 >= 100 && pointerX2 <= 385 && pointerY2 <= 140) {
                if (pointerDown) {
                    if (!Resources.isMuted(0) && sfxEnabled) {
                        Resources.playSound(21, 0, 1);
                    }
                    drawSprite(sprites[45], 6, 350, 110, 0, altSpriteIndex == 5);
                }
                if (firePressed) {
                    scrollX1 = 50;
                    if (cursorPos[2] >= itemInfo.length - 2) {
                        cursorPos[2] = 0;
                    } else {
                        cursorPos[2]++;
                    }
                }
            }

            if (pointerX >= 35 && pointerY >= 175 && pointerX <= 75 && pointerY <= 215 ||
                pointerX2 >= 35 && pointerY2 >= 175 && pointerX2 <= 75 && pointerY2 <= 215) {
                if (pointerDown) {
                    if (!Resources.isMuted(0) && sfxEnabled) {
                        Resources.playSound(21, 0, 1);
                    }
                    drawSprite(sprites[45], 17, 70, 180, 0, altSpriteIndex == 16);
                }
                if (firePressed) {
                    scrollX2 = -50;
                    // The third row runs from 0 to 5. Left from 0 wraps to 5 and right from 5
                    // wraps to 0.
                    if (cursorPos[3] <= 6 && cursorPos[3] > 0) {
                        cursorPos[3]--;
                    } else if (cursorPos[3] == 0) {
                        cursorPos[3] = 5;
                    }
                }
            } else if (pointerX >= 345 && pointerY >= 175 && pointerX <= 385 && pointerY <= 215 ||
                     pointerX2 >= 345 && pointerY2 >= 175 && pointerX2 <= 385 && pointerY2 <= 215) {
                if (pointerDown) {
                    if (!Resources.isMuted(0) && sfxEnabled) {
                        Resources.playSound(21, 0, 1);
                    }
                    drawSprite(sprites[45], 6, 350, 180, 0, altSpriteIndex == 5);
                }
                if (firePressed) {
                    scrollX2 = 50;
                    if (cursorPos[3] < 5) {
                        cursorPos[3]++;
                    } else {
                        cursorPos[3] = 0;
                    }
                }
            }

            dirty3 = true;

            // On back, activeSlot is capped at 1 before goBack, keeping activeSlot + 1 within the
            // two slots renderFrame uses.
            if (keyStates[19] >= 0) {
               // nothing
            } else {
                if (!Resources.isMuted(0) && sfxEnabled) {
                    Resources.playSound(9, 0, 1);
                }
                if (activeSlot > 1) {
                    activeSlot = 1;
                }
                flagZ = false;
                goBack();
            }

            // The confirm sound plays only when the selected second-row entry is available, the
            // same test used below to enter.
            if ((keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) &&
                !Resources.isMuted(0) && sfxEnabled && availability[cursorPos[2]][0] > 0) {
                Resources.playSound(8, 0, 1);
            }

            if (keyStates[1] < 0) {
                if (!Resources.isMuted(0) && sfxEnabled) {
                    Resources.playSound(8, 0, 1);
                }
                pickRandomSlots();
            }
        }

        // lastSlotIndex stays 0 when the selected entry was unavailable, because selectedItem is
        // only set in the available branch.
        lastCursorX = cursorPos[1];
        lastSlotIndex = selectedItem;
        colorIndex[4] = (byte) cursorPos[3];

        // On confirm the first row's selection, not the second's, is passed to enterChild.
        if (keyStates[6] < 0 || keyStates[15] < 0 || keyStates[18] < 0) {
            if (availability[cursorPos[2]][0] > 0) {
                enterChild(cursorPos[1]);
            }
        }
    }

    /**
     * Shows the entry at cursorPos[activeSlot] with variant cursorPos[activeSlot + 1]. It handles
     * the purchase prompt while loaded is set and otherwise processes entry and variant keys.
     * Caption, title and stat drawing run only outside the prompt.
     */
    private static void renderFrame() {
        // A pending dirtyFlag restores the entry from dataChunks through colorIndex[1] and
        // colorIndex[2], and the variant from the saved choice. Priced entries, state 1, are not
        // recorded as current in colorIndex[0].
        if (dirtyFlag) {
            cursorPos[activeSlot] = dataChunks[colorIndex[1]][colorIndex[2]];
            cursorPos[activeSlot + 1] = chosenOptions[cursorPos[activeSlot]][0];

            if (flagArray[cursorPos[activeSlot]] != 1) {
                colorIndex[0] = (byte) cursorPos[activeSlot];
            }
        }

        // item keeps the entry shown at the start of this call, so the sprite clearing further
        // down acts on it even after the cursor moves.
        int item = cursorPos[activeSlot];

        if (!loaded && slideOffset == 0 && flagArray[cursorPos[activeSlot]] == 2) {
            applyVariable(activeSlot + 1);
        }

        // tapPending is set by a swatch hit on an earlier call and is spent here once. This sound
        // has no mute check.
        if (tapPending) {
            Resources.playSound(21, 0, 1);
            tapPending = false;
        }

        if (!loaded) {
            if (justPurchased) {
                justPurchased = false;
            }

            if (firstRun2) {
                if (!dirtyFlag) {
                    cursorPos[activeSlot] = colorIndex[0];
                    cursorPos[activeSlot + 1] = chosenOptions[cursorPos[activeSlot]][0];
                    slideOffset = 0;
                    item = cursorPos[activeSlot];
                }
            }

            if (flagArray[cursorPos[activeSlot]] != 0) {
                if (activeSlot != 1) {
                    addButton(2, 9, 0, 240, 170, 115, 70, -1, 53, 10, 0, 10, 10);
                    drawIcon(561, 2, 120, 225, 3);
                }
            }

            // Cleared here, so the restore above runs only once for each time dirtyFlag is set.
            dirtyFlag = false;

            int variant = 0;

            // Entries in state 0 always load variant 0.
            if (flagArray[cursorPos[activeSlot]] != 0) {
                variant = cursorPos[activeSlot + 1];
            }

            ensureSpriteLoaded(item, variant);

            String title = Resources.readString(139);
            String leftKey = Resources.readString(2);
            String rightKey = null;

            if (flagArray[item] != 0) {
                rightKey = Resources.readString(1);
            }

            showTitleBar(title, leftKey, rightKey, true);

            short[] stats = statTable[cursorPos[activeSlot]];
            uiSprites[1].setFrame(0);

            if (!drawPending) {
                uiSprites[0].setFrame(0);
            }

            String name = Resources.readString(layoutTable[cursorPos[activeSlot]][3]);
            name = wrapText(name, 0, 270);
            drawTextLines(name, 0, 200, 47, 3);
            uiSprites[0].setFrame(0);

            // State 0 shows string 8 joined with the cost string at 516 + unitCosts[item].
            if (flagArray[item] == 0) {
                int costIndex = 516 + unitCosts[item];
                uiSprites[0].setFrame(0);
                String costText = Sprite.concat(Resources.readString(8), Resources.readString(costIndex));

                if (!drawPending) {
                    costText = wrapText(costText, 0, 180);
                    drawTextLines(costText, 0, 205, 63, 17);
                }
            } else {
                computeWeights(barHighValues, chosenOptions[cursorPos[activeSlot]]);
                computeWeights(attackValues, chosenOptions[cursorPos[activeSlot]]);
                int rowY = 85;

                if (!drawPending) {
                    // Four stat rows go 13 pixels apart, with labels at y 70, 83, 96 and 109. When
                    // fineScale is off, row 2 takes label 186 instead of its usual one. With
                    // langStyle 1 a space goes before the colon.
                    for (int i = 0; i < 4; i++) {
                        int labelId = LabelIds.ids[i];

                        if (i == 2 && !fineScale) {
                            labelId = 186;
                        }

                        if (langStyle == 1) {
                            drawDefaultText(Resources.readString(labelId) + " :", 0, 200, rowY - 15, 24, false);
                        } else {
                            drawDefaultText(Resources.readString(labelId) + ":", 0, 200, rowY - 15, 24, false);
                        }

                        int value = scaleValue(stats[i], i + 1, barHighValues);

                        if (i == 0) {
                            int unitId = 21;
                            if (!fineScale) {
                                unitId = 22;
                            }

                            int scaleNumerator = 153;

                            // Without fineScale, row 0 is scaled by 153 / 250 using integer
                            // division. For example 250 becomes 153 and 100 becomes 61.
                            if (!fineScale) {
                                value = value * scaleNumerator / 250;
                            }

                            String valueText = value + " " + Resources.readString(unitId);
                            drawDefaultText(valueText, 0, 215, rowY - 15, 20, false);

                        } else if (i == 2) {
                            // Row 2 is printed in tenths, so 57 prints as 5.7. Rows 1 and 3 are
                            // printed in hundredths, so 1234 prints as 12.34.
                            String valueText = value / 10 + "." + value % 10;
                            drawDefaultText(valueText + " " + Resources.readString(i + 22), 0, 215, rowY - 15, 20, false);

                        } else {
                            String valueText = value / 100 + "." + value % 100;
                            drawDefaultText(valueText + " " + Resources.readString(i + 22), 0, 215, rowY - 15, 20, false);
                        }

                        rowY += 13;
                    }
                }

                // State 2 entries get an extra button. While the pointer is held inside x 10 to
                // 160 and y 140 to 162 it shows its pressed frame.
                if (flagArray[cursorPos[activeSlot]] != 1) {
                    addButton(2, 10, 0, 15, 147, 133, 5, 25, 48, 10, 0, 10, 10);

                    if (!drawPending) {
                        drawSpriteAlt(sprites[46], 24, 15, 141, 0, altSpriteIndex == 25);

                        if (pointerX >= 10 && pointerY >= 140 && pointerX <= 160 && pointerY <= 162 && pointerDown) {
                            drawSprite(sprites[46], 25, 15, 141, 0, altSpriteIndex == 24);
                        }

                        drawIcon(544, 2, 100, 153, 3);
                    }
                }
            }

            // Changed flags are cleared here, so any flag the later checks see was set after this
            // point in the same call.
            changed[activeSlot] = false;
        }

        changed[activeSlot + 1] = false;

        // Entry 0 gets only the right arrow and entry 10 only the left one. Every other entry gets
        // both.
        if (item == 0) {
            drawArrowButton(true, 370, 120);
        } else if (item == 10) {
            drawArrowButton(false, 30, 120);
        } else {
            drawArrowButton(false, 30, 120);
            drawArrowButton(true, 370, 120);
        }

        int spriteX = 320 + slideOffset;
        int current = cursorPos[activeSlot];
        int spriteIndex = layoutTable[current][2];
        int frame = 0;

        if (flagArray[current] != 0) {
            frame = cursorPos[activeSlot + 1];
        }

        sprites[spriteIndex].setFrame(frame);

        if (!drawPending) {
            // While the pointer is held on the buy button area, x 240 to 355 and y 170 to 240, the
            // preview is drawn 5 pixels lower, at 207, as pressed feedback.
            if (!loaded && pointerDown && flagArray[cursorPos[activeSlot]] != 0 && activeSlot != 1) {
                if (pointerX >= 240 && pointerY >= 170 && pointerX <= 355 && pointerY <= 240) {
                    sprites[spriteIndex].draw(graphics, 0, spriteX, 207, 0);
                } else {
                    sprites[spriteIndex].draw(graphics, 0, spriteX, 202, 0);
                }
            } else {
                sprites[spriteIndex].draw(graphics, 0, spriteX, 202, 0);
            }
        }

        // slide the preview back to its rest position
        if (slideOffset < 0) {
            drawPending = false;
            slideOffset += 20;
            if (slideOffset > 0) {
                slideOffset = 0;
            }
        } else if (slideOffset > 0) {
            drawPending = false;
            slideOffset -= 20;
            if (slideOffset < 0) {
                if (flagAa) {
                    slideOffset = 0;
                }
                flagAa = true;
            } else {
                flagAa = true;
            }
        }

        // The bottom panel is drawn only once the preview is at rest.
        if (slideOffset == 0) {
            if (flagArray[cursorPos[activeSlot]] == 0) {
                uiSprites[2].setFrame(0);

                if (!drawPending) {
                    drawText(Resources.readString(201), 2, 200, 202, 17);
                }

                // After the state-0 caption is drawn, drawPending stops further redrawing until
                // something clears it.
                drawPending = true;

            } else if (flagArray[cursorPos[activeSlot]] == 1) {
                // The hint text is visible for 10 of every 15 frames, which makes it blink.
                if (frameCounter % 15 < 10 && !loaded) {
                    uiSprites[0].setFrame(0);
                    drawTextLines(wrapText(Resources.readString(306), 0, 400), 0, 200, 300, 17);
                }

                uiSprites[0].setFrame(0);
                drawText("$ " + layoutTable[cursorPos[activeSlot]][6], 0, 200, 202, 17);

                if (!loaded) {
                    addButton(2, 9, 0, 240, 140, 115, 69, -1, 53, 10, 0, 10, 10);
                    drawText(wrapText(Resources.readString(306), 2, 125), 2, 10, 145, 20);
                }

                if (frameCounter % 10 < 5) {}

            } else {
                graphics.setColor(4605510);
                int swatchX = 12;

                addSimpleButton(2, 1, 0, -1, 1, 0);

                // One swatch is drawn for each colour of the entry, 36 pixels apart starting at x
                // 12. The chosen variant gets a 28-pixel highlight behind its 24-pixel square. A
                // pointer over a square sets tapPending for the next call.
                for (int i = 0; i < itemColors[cursorPos[activeSlot]].length; i++) {
                    addChildItem(2, animPhase, swatchX - 2, 164, 28, 28, 0, 0, 0);

                    if (i == cursorPos[activeSlot + 1]) {
                        graphics.setColor(5560319);
                        if (!drawPending) {
                            Sprite.fillRect(graphics, swatchX - 2, 164, 28, 28);
                        }
                    }

                    graphics.setColor(itemColors[cursorPos[activeSlot]][i]);

                    if (!drawPending) {
                        Sprite.fillRect(graphics, swatchX, 166, 24, 24);
                        Sprite.fillRect(graphics, swatchX, 166, 24, 24);

                        if (pointerX >= swatchX && pointerX <= swatchX + 24 && pointerY >= 166 && pointerY <= 190) {
                            tapPending = true;
                        }

                        swatchX += 36;
                    }
                }

                if (!drawPending) {
                    drawPending = true;
                }
            }
        }

        // loaded marks the purchase prompt. If coins are below the price, string 12 replaces the
        // price message and menu type 1 is used.
        if (loaded) {
            int purchased = cursorPos[activeSlot];
            int price = layoutTable[purchased][6];
            String message = Sprite.concat(Resources.readString(7), Integer.toString(price));

            int menuType = 0;

            if (coins < price) {
                message = Resources.readString(12);
                message = wrapText(message, 0, 225);
                menuType = 1;
            }

            resetQueues();

            int choice = showResultMenu(message, menuType, 138, 99);

            // Choice 1 buys the entry: it moves to state 2, the price moves from coins into combo
            // and the state is saved. With 500 coins and a price of 300, 200 remain. If saveState
            // throws, the in-memory changes stay and justPurchased is not set.
            if (choice == 1) {
                try {
                    flagArray[purchased] = 2;
                    coins -= price;
                    combo += price;
                    saveState();
                    justPurchased = true;
                } catch (Exception e) {
                    // ignore
                }

                colorIndex[0] = (byte) cursorPos[activeSlot];
                return;
            }
        } else {
            // When processKey returns true for the entry cursor, a priced entry opens the purchase
            // prompt. A state-2 entry becomes current, its variant is saved, and it may switch to
            // child 1 or 2 depending on animTick. State 0 does nothing.
            if (processKey(activeSlot, layoutTable.length, 13, 14, false)) {
                if (flagArray[cursorPos[activeSlot]] != 0) {
                    if (flagArray[cursorPos[activeSlot]] == 1) {
                        if (!Resources.isMuted(0) && sfxEnabled) {
                            Resources.playSound(8, 0, 1);
                        }
                        loaded = true;
                        battleTurn = 2;
                        resetQueues();
                    } else {
                        colorIndex[0] = (byte) cursorPos[activeSlot];
                        chosenOptions[cursorPos[activeSlot]][0] = (byte) cursorPos[activeSlot + 1];
                        saveState();

                        if (animTick == 18) {
                            enterChild(2);
                        } else if (animTick == 28) {
                            enterChild(1);
                            // The background sprite is created only once, on the first switch to
                            // child 1.
                            if (backgroundSprite == null) {
                                backgroundSprite = createSprite(23, false, 0, -1);
                            }
                            drawPending = false;
                        }
                    }
                }
            } else {
                // Variant keys are only read when the preview is at rest and the entry has
                // swatches. Each accepted change is saved at once.
                if (slideOffset == 0 && flagArray[cursorPos[activeSlot]] == 2) {
                    if (processKey(activeSlot + 1, itemColors[cursorPos[activeSlot]].length, 12, 12, true)) {
                        chosenOptions[cursorPos[activeSlot]][0] = (byte) cursorPos[activeSlot + 1];
                        saveState();
                    }
                }
            }

            // Moving to another entry starts the slide from 119 and reloads that entry's saved
            // variant.
            if (changed[activeSlot]) {
                slideOffset = 119;
                cursorPos[activeSlot + 1] = chosenOptions[cursorPos[activeSlot]][0];
                resetQueues();
            }

            // item is still the entry shown before the move. When only the variant changed, it is
            // the current entry, and it is reloaded with the new variant.
            if (changed[activeSlot] || changed[activeSlot + 1]) {
                clearSpriteFrames(item);
                if (changed[activeSlot + 1]) {
                    ensureSpriteLoaded(item, cursorPos[activeSlot + 1]);
                }
                if (flagArray[cursorPos[activeSlot]] == 2) {
                    colorIndex[0] = (byte) cursorPos[activeSlot];
                }
            }

            // Back saves the frame drawn this call as the variant of the entry recorded in
            // colorIndex[0], then leaves.
            if (keyStates[19] < 0) {
                chosenOptions[colorIndex[0]][0] = (byte) frame;
                sprites[spriteIndex].setFrame(frame);
                goBack();
            }

            if (keyStates[1] < 0) {
                // Key 1 only acts on state-2 entries. It stores the current variant and switches
                // to child 0.
                if (flagArray[cursorPos[activeSlot]] == 2) {
                    if (!Resources.isMuted(0) && sfxEnabled) {
                        Resources.playSound(8, 0, 1);
                    }
                    chosenOptions[item][0] = (byte) cursorPos[activeSlot + 1];
                    enterChild(0);
                }
            }
        }
    }

}
