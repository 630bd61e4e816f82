/*
 * Draws and drives two screens of a canvas game through static state. The first compares a working
 * copy of eight option bytes (buffer) against the committed set in chosenOptions, using labelled
 * gauges and a five-entry wrapping carousel. The second lays out five availability-gated slots for
 * the current stage with icons, blinking markers and rating marks. updateMenu runs one pass of the
 * first screen: it reseeds buffer on first entry, redraws through drawResults while redrawNeeded
 * is set, then reads keyStates to confirm, scroll or go back. drawMainScreen draws the second
 * screen and handles its input in a single call. The two share cursorPos (indexed by activeSlot),
 * colorIndex, keyStates and the pointer fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] statFlags;
    private static int[] frameIndex;
    private static byte[][] iconMap;
    private static int[][] dayIcons;
    private static int[][][] frameData;
    private static int[][] itemInfo;
    static final int frameCount;
    static final int[][] layoutTable;
    private static byte[][] dataChunks;
    private static boolean stageFlag;
    static Graphics graphics;
    /**
     * Key state array read by index; a negative entry is what triggers each key branch below.
     */
    static byte[] keyStates;
    static int frameCounter;
    static int lastScreenId;
    static int screenId;
    private static int animTick;
    private static boolean firstRun2;
    private static boolean redrawNeeded;
    private static int layoutMode;
    private static Sprite[] buttons;
    /**
     * Per-slot cursor positions; drawMainScreen reads the slot before activeSlot as the row, so
     * activeSlot must be at least 1 there.
     */
    private static int[] cursorPos;
    /**
     * Per-slot flag that forces the results panel to redraw; drawResults clears it only on screen
     * 31.
     */
    private static boolean[] changed;
    private static int activeSlot;
    static byte[] colorIndex;
    static int[] levels;
    private static int[] labelKeys;
    private static int[] bestTimes;
    private static byte[] headerBytes;
    private static int[] attackValues;
    private static int[] barHighValues;
    private static byte[][] chosenOptions;
    /**
     * Working copy of eight option bytes shown by the results screen; entries are restored from
     * chosenOptions around the cursor when scrolling.
     */
    private static byte[] buffer;
    private static short[][] statTable;
    private static boolean fineScale;
    static boolean sfxEnabled;
    private static int[] statScores;
    private static byte[][] animIndices2;
    private static byte[][][] cellFlags;
    static Sprite[] sprites;
    private static Sprite[] uiSprites;
    private static String[] labels;
    private static int currentStage;
    private static int lastSelection;
    private static int[] iconIndex;
    private static boolean dirtyFlag;
    private static int[] deltaSums;
    private static boolean exitRequested2;
    private static String titleText;
    private static String subtitleText;
    private static boolean drawPending;
    private static int currentItem;
    private static boolean forceRedraw;
    private static boolean autoRepeat;
    /**
     * Cycles within -2..5: decrementing below -2 wraps to 5 and incrementing above 5 wraps to -2.
     */
    private static int blinkPhase;
    /**
     * Horizontal slide offset set to plus or minus 50 on a scroll key and eased back to zero by 15
     * per updateMenu call.
     */
    private static int scrollOffset;
    private static boolean cursorMoved;
    private static int[][] costs;
    private static byte[][] availability;
    private static byte[][][] achievedFlags;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerDown;
    private static int pendingAction;
    private static int animPhase;
    private static boolean firstRun;

    /**
     * Called repeatedly; redrawNeeded is never cleared here, so once set the panel is redrawn on
     * every later call.
     */
    private static void updateMenu() {
        if ( redrawNeeded ) {
            // On first entry the cursor starts at 0 when animTick is 24, otherwise at the
            // remembered currentItem, and all eight buffer entries are copied from the set chosen
            // by colorIndex[0].
            if ( firstRun2 ) {
                if ( animTick == 24 ) {
                    cursorPos[activeSlot] = 0;
                } else {
                    cursorPos[activeSlot] = currentItem;
                }
                byte set = colorIndex[0];
                for ( int i = 0; i < 8; i++ ) {
                    buffer[i] = chosenOptions[set][i];
                }
            }
            drawResults( cursorPos[activeSlot] );
        }
        // Read before processKey runs so both scroll branches restore from the set in effect at
        // the start of this call.
        byte currentSet = colorIndex[0];
        if ( processKey( activeSlot, bestTimes.length, 13, 14, true ) ) {
            // A cursor equal to bestTimes.length is the extra entry one past the list; it resets
            // currentItem and enters child 1 instead of child 0.
            if ( cursorPos[activeSlot] == bestTimes.length ) {
                currentItem = 0;
                enterChild( 1 );
            } else {
                // autoRepeat is true only when entry 0 is confirmed; drawResults then hides the
                // stat labels and draws the large sprite instead.
                if ( ( currentItem = cursorPos[activeSlot] ) == 0 ) {
                    autoRepeat = true;
                } else {
                    autoRepeat = false;
                }
                enterChild( 0 );
            }
            redrawNeeded = true;
        }
        if ( keyStates[13] < 0 || keyStates[5] < 0 ) {
            scrollOffset = -50;
            // Restores the current entry and the one after it (wrapping 7 to 0) so both neighbours
            // show committed values while sliding.
            if ( cursorPos[activeSlot] != bestTimes.length ) {
                int s = cursorPos[activeSlot];
                int next = ( s + 1 ) % 8;
                buffer[s] = chosenOptions[currentSet][s];
                buffer[next] = chosenOptions[currentSet][next];
            }
            if ( --blinkPhase < -2 ) {
                blinkPhase = 5;
            }
            drawPending = false;
            redrawNeeded = true;
        } else if ( keyStates[14] < 0 || keyStates[7] < 0 ) {
            scrollOffset = 50;
            if ( cursorPos[activeSlot] != bestTimes.length ) {
                int s = cursorPos[activeSlot];
                // Adding 7 modulo 8 is the wrap-around previous index, so cursor 0 restores entry
                // 7.
                int prev = ( s + 7 ) % 8;
                buffer[s] = chosenOptions[currentSet][s];
                buffer[prev] = chosenOptions[currentSet][prev];
            }
            if ( ++blinkPhase > 5 ) {
                blinkPhase = -2;
            }
            drawPending = false;
            redrawNeeded = true;
        }
        // Eases the slide back to zero in steps of 15, clamped so it never overshoots: 50 becomes
        // 35, 20, 5, then 0.
        if ( scrollOffset > 0 ) {
            if ( ( scrollOffset -= 15 ) < 0 ) {
                scrollOffset = 0;
            }
        } else if ( scrollOffset < 0 ) {
            if ( ( scrollOffset += 15 ) > 0 ) {
                scrollOffset = 0;
            }
        }
        if ( keyStates[19] < 0 ) {
            goBack();
            // exitRequested2 is read only after goBack returns, and it picks animTick 18 or 28.
            if ( exitRequested2 ) {
                animTick = 18;
            } else {
                animTick = 28;
            }
        }
    }

    /**
     * Redraws the stat panel only when the slot is marked changed or on first entry; the sprite,
     * carousel and info icons are drawn on every call.
     */
    private static void drawResults( int externalCursor ) {
        applyVariable( activeSlot );
        int i;
        byte set = colorIndex[0];
        if ( changed[activeSlot] || firstRun2 ) {
            scrollOffset = 0;
            int currentForIf = screenId;
            drawHeader( DataReader.getString( 142 ), DataReader.getString( 2 ), DataReader.getString( 1 ), true );
            short[] stats = statTable[colorIndex[0]];
            // barHighValues come from the working buffer and attackValues from the committed
            // options, giving per-row values v2 and v1 for each gauge.
            computeWeights( barHighValues, buffer );
            computeWeights( attackValues, chosenOptions[colorIndex[0]] );
            int y = 120;
            for ( i = 0; i < 4; i++ ) {
                uiSprites[0].setFrame( 0 );
                int labelId = LabelIds.ids[i];
                // With autoRepeat set, both the label and its row sprite are skipped, leaving only
                // the gauges.
                if( !autoRepeat ) {
                    // Row 2 swaps its label to string 186 when fineScale is off; layoutMode 1 puts
                    // a space before the colon.
                    if ( i == 2 && !fineScale ) {
                        labelId = 186;
                    }
                    if( layoutMode == 1 ) {
                        drawDefaultText( DataReader.getString( labelId ) + " :", 0, 180, y, 24, false );
                    } else {
                        drawDefaultText( DataReader.getString( labelId ) + ":", 0, 180, y, 24, false );
                    }
                }
                if( !autoRepeat ) {
                    sprites[27].draw( graphics, 16, 182, y, 0 );
                }
                if ( screenId == 31 ) {
                    int v1 = scaleValue( stats[i], i + 1, attackValues );
                    int v2 = scaleValue( stats[i], i + 1, barHighValues );
                    drawGauge( v1, v2, i, 182, y );
                    if ( i == 0 ) {
                        int unitId = fineScale ? 21 : 22;
                        int shown;
                        if ( !fineScale ) {
                            // Without fineScale, row 0 shows v2 times 1000 divided by 1609,
                            // truncated: 200 shows as 124.
                            shown = v2 * 1000 / 1609;
                        } else {
                            shown = v2;
                        }
                        drawDefaultText( shown + " " + DataReader.getString( unitId ), 0, 247, y, 20, false );
                        if ( v1 != v2 ) {
                            uiSprites[0].setFrame( 0 );
                            drawDefaultText( v2 + "", 0, 247, y, 20, false );
                        }
                    } else if ( i == 2 ) {
                        // Row 2 shows one decimal place, so v2 of 57 prints as 5.7; the unit
                        // string id is i + 22, here 24.
                        String text1 = v2 / 10 + "." + v2 % 10;
                        drawDefaultText( text1 + " " + DataReader.getString( i + 22 ), 0, 247, y, 20, false );
                        if ( v1 != v2 ) {
                            uiSprites[0].setFrame( 0 );
                            drawDefaultText( text1, 0, 247, y, 20, false );
                        }
                    } else {
                        // Other rows show two decimal places by integer split, so 250 prints as
                        // 2.50.
                        String text1 = v2 / 100 + "." + v2 % 100;
                        drawDefaultText( text1 + " " + DataReader.getString( i + 22 ), 0, 247, y, 20, false );
                        if ( v1 != v2 ) {
                            uiSprites[0].setFrame( 0 );
                            drawDefaultText( v2 + "", 0, 247, y, 20, false );
                        }
                    }
                }
                y += 21;
            }
        }
        int frame = layoutTable[set][2];

        sprites[frame].setFrame( buffer[0] );
        if ( autoRepeat ) {
            sprites[frame].draw( graphics, 0, 260, 160, 0 );
        }
        // Five carousel entries start two before externalCursor, 50 px apart from y 30, so the
        // cursor entry sits at the centre (the third).
        if ( screenId == 31 || forceRedraw ) {
            int count = bestTimes.length;
            int y = 30;
            int start = externalCursor - 2;
            addSimpleButton( 2, 1, 0, -1, 53, 0 );
            for ( i = start; i < start + 5; i++ ) {
                if ( i == start + 2 ) {
                    addChildItem( 2, animPhase, y - -51, 41, 40, 40, 0, 0, 0 );
                }
                // When a button press is pending, the cursor is set to the centre entry wrapped
                // into 0..7; externalCursor 0 gives start -2, then 2 + 6 = 8, which becomes 0.
                if ( MenuButton.index != -1 ) {
                    if ( start >= 0 ) {
                        cursorPos[activeSlot] = start + 2;
                        if ( cursorPos[activeSlot] > 7 ) {
                            cursorPos[activeSlot] = cursorPos[activeSlot] % 8;
                        }
                    }
                    if ( start < 0 ) {
                        cursorPos[activeSlot] = 2 + ( start + 8 );
                        if ( cursorPos[activeSlot] > 7 ) {
                            cursorPos[activeSlot] = cursorPos[activeSlot] % 8;
                        }
                    }
                }
                // Adding count before the modulo makes negative positions wrap: with 8 entries,
                // position -2 maps to entry 6.
                int idx = ( count + i ) % count;
                if ( screenId == 31 ) {
                    int spriteIdx = bestTimes[idx];
                    // The centre entry uses the next sprite frame, but the base frame is drawn
                    // over it while the pointer is held inside its 40x40 box.
                    if ( i == start + 2 ) {
                        sprites[27].draw( graphics, spriteIdx + 1, y + 60, 34, 0 );
                        if ( pointerX >= y - -51 && pointerX <= y - -51 + 40 && pointerY >= 34 && pointerY <= 74 && pointerDown ) {
                            sprites[27].draw( graphics, spriteIdx, y + 60, 34, 0 );
                        }
                    } else {
                        sprites[27].draw( graphics, spriteIdx, y + 60, 34, 0 );
                    }

                    // Entry 0 never shows the marker; other entries show it on 5 of every 10
                    // frames if any flag from index 1 on equals 1.
                    if ( idx >= 1 ) {
                        for ( int n = 1; n < achievedFlags[set][idx].length; n++ ) {
                            if ( achievedFlags[set][idx][n] == 1 && frameCounter % 10 < 5 && screenId == 31 ) {
                                sprites[27].draw( graphics, 33 + layoutMode, y + 52, 46, 0 );
                                break;
                            }
                        }
                    }
                }
                y += 50;
            }
            uiSprites[2].setFrame( 0 );
            if ( screenId == 31 ) {
                drawText( DataReader.getString( labelKeys[externalCursor] ), 0, 198, 97, 17 );
                drawPending = true;
                drawArrowButton( false, 30, 105 );
                drawArrowButton( true, 370, 105 );
            }
        }
        String title = titleText;
        String nothing = null;
        String subtitle = title;
        drawInfoIcons( title, nothing );
        forceRedraw = false;
        // On other screens changed stays set, so the stat panel keeps redrawing on each call.
        if ( screenId == 31 ) {
            changed[activeSlot] = false;
        }
    }

    // Draws the comparison bar between two values; index 2 counts down instead of up.
    private static void drawGauge( int value, int max, int index, int x, int y ) {
        // total scales the base stat by a percentage: base 200 with a delta sum of 3 and header
        // byte 5 gives 200 * 115 / 100 = 230. total must be nonzero, since every width divides by
        // it.
        short[] ss = statTable[colorIndex[0]];
        int total =
                ss[index]
                        * ( 100 + deltaSums[index + 1] * headerBytes[index + 1] ) / 100;

        int leftW, rightW, leftX, rightX, leftColor;
        // Widths scale to at most 56 px from x 182. For index 2 a width is measured from total
        // minus the value, so a smaller value draws a longer bar. The colour is red (0xff0000) or
        // green (0xc800) in setColor's RGB format, and the two swap with the comparison direction
        // and with index 2.
        if ( value < max ) {
            leftW = 56 * ( index == 2 ? total - value : value ) / total;
            rightW = 56 * ( index == 2 ? total - max : max ) / total;
            leftColor = index == 2 ? 0xff0000 : 0xc800;
        } else {
            leftW = 56 * ( index == 2 ? total - max : max ) / total;
            rightW = 56 * ( index == 2 ? total - value : value ) / total;
            leftColor = index == 2 ? 0xc800 : 0xff0000;
        }
        // Worked case, index 0 with total 200, value 100 and max 150: widths 28 and 42 put leftX
        // at 210 and rightX at 224, and a green segment joins them.
        leftX = leftW + 182;
        rightX = rightW + 182;

        // Draws three rows at y+2..y+4, shifting each row one pixel left of the one above to form
        // a slanted bar.
        for ( int i = 2; i < 5; i++ ) {
            int offset = 4 - i;
            // Unfilled track from rightX to the 238 limit (182 + 56) is drawn only while the bar
            // is shorter than full width.
            if ( rightX < 238 ) {
                graphics.setColor( 0xf0f0f0 );
                Sprite.drawLine( graphics, rightX + offset, y + i, offset + 238, y + i );

            }
            // The coloured difference segment is drawn only on a strict difference, so equal
            // values show no segment.
            if ( index == 2 ? rightW < leftW : leftW < rightW ) {
                graphics.setColor( leftColor );
                Sprite.drawLine( graphics, leftX + offset, y + i, rightX + offset, y + i );
            }
        }
    }

    private static void drawMainScreen() {
        stageFlag = false;
        exitRequested2 = false;
        // Keeps colorIndex[2] in step with the cursor of slot 2 before anything is drawn.
        if ( colorIndex[2] != cursorPos[2] ) {
            colorIndex[2] = ( byte ) cursorPos[2];
        }
        dirtyFlag = true;
        if ( firstRun2 ) {
            // For these animTick values, scans availability row by row for the first zero cell.
            // The row goes to cursorPos[1], or the previous row if the zero is in column 0; with
            // no zero at all it is the last row. Rows [1,1,1,1,1] then [0,...] give row 0.
            if ( animTick == 37 || animTick == 39 || animTick == 44 || animTick == 43 || animTick == 41 ) {
                int i, j;
                cursorPos[1] = 0;
                for ( i = 0; i < availability.length; i++ ) {
                    for ( j = 0; j < availability[i].length; j++ ) {
                        if ( availability[i][j] == 0 ) {
                            cursorPos[1] = j == 0 ? i - 1 : i;
                            break;
                        }
                        if ( availability.length - 1 == i && availability[i].length - 1 == j ) {
                            cursorPos[1] = i;
                            break;
                        }
                    }
                    // The inner loop ended early only if it found its cell, which stops the outer
                    // scan too.
                    if ( j != availability[i].length ) {
                        break;
                    }
                }
                cursorPos[2] = 0;
                // Column pick: 4 when column 4 is nonzero and column 0 is checked first and
                // nonzero, otherwise the column before the first zero. Row [1,1,0,0,0] gives 1.
                for ( int j__ = 0; j__ < availability[cursorPos[1]].length; j__++ ) {
                    if ( availability[cursorPos[1]][j__] == 0 ) {
                        cursorPos[2] = j__ - 1;
                        break;
                    }
                    if ( availability[cursorPos[1]][4] != 0 ) {
                        cursorPos[2] = 4;
                        break;
                    }
                }
                colorIndex[1] = ( byte ) cursorPos[1];
                currentStage = cursorPos[1];
            } else {
                cursorPos[activeSlot] = 0;
            }
        }
        if ( cursorMoved ) {
            // The loop does not break, so the cursor lands on the last column whose availability
            // is exactly 1.
            for ( int i = 0; i < 5; i++ ) {
                byte set = colorIndex[1];
                if ( availability[set][i] == 1 ) {
                    cursorPos[activeSlot] = i;
                }
            }
            cursorMoved = false;
        }
        // Captured before any later change to the cursor in this call, so icons, highlight and
        // rating marks use the cursor as it stood at entry.
        int selected = cursorPos[activeSlot];
        applyVariable( activeSlot );
        byte set = colorIndex[1];
        drawHeader( DataReader.getString( 140 ), DataReader.getString( 2 ), DataReader.getString( 1 ), true );
        uiSprites[0].setFrame( 1 );
        drawIcon( 355 + cursorPos[activeSlot - 1], 0, 7, 9, 6 );
        graphics.setColor( Palette.colors[mapSpriteIndex( cursorPos[activeSlot - 1] )] );
        buttons[mapSpriteIndex( cursorPos[activeSlot - 1] )].drawAlt(
                graphics, 0, 145, 102, 0 );
        addHotspot( 2, 10, 0, 0, 86, 70, 79, -1, 48, 0, 0, 10, 10 );
        // Pressing inside the 70x79 hotspot area at the left triggers drawScreen in the same call.
        if ( pointerX >= 0 && pointerY >= 86 && pointerX <= 70 && pointerY <= 165 && pointerDown ) {
            drawScreen();
        }
        uiSprites[0].setFrame( 0 );
        drawText(
                wrapText(
                        DataReader.getString( itemInfo[cursorPos[activeSlot - 1]][3] ),
                        0,
                        400 ),
                0,
                200,
                157,
                3 );
        drawViewport( 0, 0, 400, 240 );
        changed[activeSlot] = false;
        // The pressed area here ends at y 151, and a press shifts the icon 3 px right for a pushed
        // look.
        if ( pointerDown && pointerX >= 0 && pointerY >= 86 && pointerX <= 70 && pointerY <= 151 ) {
            sprites[43].draw(
                    graphics,
                    iconIndex[iconMap[cursorPos[activeSlot - 1]][cursorPos[activeSlot]]],
                    3,
                    60,
                    0 );
        } else {
            sprites[43].draw(
                    graphics,
                    iconIndex[iconMap[cursorPos[activeSlot - 1]][cursorPos[activeSlot]]],
                    0,
                    60,
                    0 );
        }
        int rowY = 50;
        addSimpleButton( 2, 1, 0, -1, 53, 0 );
        sprites[27].draw( graphics, 47, 140, 37, 0 );
        // Lays out five slots starting at x 50, each a step of twice frame 4's size minus 7. Only
        // available slots get a touch child item, and slot 0's is 65 px wide instead of 55.
        for ( int i = 0; i < 5; i++ ) {
            if ( availability[set][i] != 0 ) {
                addChildItem(
                        2,
                        animPhase,
                        rowY + 30,
                        38,
                        i == 0 ? 65 : 55,
                        40,
                        0,
                        0,
                        0 );
            }
            int mapped = lowestSetBit( getMapParam( currentStage, i, 7, i != 4 ) );
            int Icon = dayIcons[mapped][1];
            if ( selected == i && availability[set][i] != 0 ) {
                // Selected and available slot alternates frames 4 and 54 every 6 frames.
                if ( frameCounter % 12 < 6 ) {
                    sprites[27].draw( graphics, 4, rowY + 52, 30, 0 );
                } else {
                    sprites[27].draw( graphics, 54, rowY + 52, 30, 0 );
                }
            }
            graphics.setColor( 0 );
            // Three overlapping black rectangles (38x34, 36x36, 34x38) form a box with stepped
            // corners behind the slot icon.
            Sprite.fillRect( graphics, rowY + 52 - 14, 39, 38, 34 );
            Sprite.fillRect( graphics, rowY + 52 - 13, 38, 36, 36 );
            Sprite.fillRect( graphics, rowY + 52 - 12, 37, 34, 38 );
            sprites[27].draw( graphics, Icon, rowY + 52, 30, 0 );
            if ( availability[set][i] == 0 ) {
                sprites[27].draw( graphics, 64, rowY + 18, 35, 0 );
            }
            rowY += ( sprites[27].getFrameSize( 4 ) << 1 ) - 7;
        }
        int colX = 50;
        for ( int i = 0; i < 5; i++ ) {
            if ( availability[set][i] == 1 && frameCounter % 10 < 5 ) {
                int shift = 0;
                int over;
                // Shifts the marker left by however much it would pass x 400: colX 350 with a 20
                // px frame gives over 15, so it draws at 380.
                if ( ( over =
                        colX
                                + 45
                                + sprites[27].getFrameSize(
                                        33 + layoutMode )
                                - 400 )
                        > 0 ) {
                    shift = over;
                }
                sprites[27].draw( graphics, 33 + layoutMode, colX + 45 - shift, 28, 0 );
            }
            colX += ( sprites[27].getFrameSize( 4 ) << 1 ) - 7;
        }
        int mappedSel = lowestSetBit( getMapParam( currentStage, selected, 7, selected != 4 ) );
        // Locked slots show icon 201 in place of the slot's large icon.
        int selIcon = availability[set][selected] == 0 ? 201 : dayIcons[mappedSel][0];
        uiSprites[0].setFrame( 0 );
        drawIcon( selIcon, 0, 200, 89, 17 );
        int textY = 187;
        for ( int i = 0; i < 2; i++ ) {
            drawText( wrapText( labels[i], 0, 400 ), 0, 200, textY, 3 );
            // Each of the two labels gets frame 0 when its cellFlags entry is 1 and frame 1
            // otherwise, 15 px apart from y 187.
            if ( cellFlags[set][cursorPos[activeSlot]][i] == 1 ) {
                sprites[42].draw( graphics, 0, 314, textY + 6, 0 );
            } else {
                sprites[42].draw( graphics, 1, 314, textY + 6, 0 );
            }
            textY += 15;
        }
        if ( availability[set][selected] == 0 || screenId == 35 ) {
            new StringBuffer().append( DataReader.getString( 255 ) ).append( levelForScore( costs[set][selected] ) );
            uiSprites[0].setFrame( 0 );
            uiSprites[0].setFrame( 0 );
        }
        int stepX = 178;
        // Draws three marks 22 px apart from x 178: kind 0 fills all three with frame 0, kind 1
        // fills two, kind 2 fills one, and -1 or any other kind leaves all as frame 1.
        if ( animIndices2[set][selected] != -1 ) {
            byte kind = animIndices2[set][selected];
            for ( int i = 0; i < 3; i++ ) {
                if ( kind == 0 ) {
                    sprites[42].draw( graphics, 0, stepX, 144, 0 );
                } else if ( kind == 1 && i < 2 ) {
                    sprites[42].draw( graphics, 0, stepX, 144, 0 );
                } else if ( kind == 2 && i < 1 ) {
                    sprites[42].draw( graphics, 0, stepX, 144, 0 );
                } else {
                    sprites[42].draw( graphics, 1, stepX, 144, 0 );
                }
                stepX += 22;
            }
        } else {
            for ( int i = 0; i < 3; i++ ) {
                sprites[42].draw( graphics, 1, stepX, 144, 0 );
                stepX += 22;
            }
        }
        drawPending = true;
        drawOptionsMenu();
        String titleNow = titleText;
        String subNow = subtitleText;
        String subtitle2 = titleNow;
        drawInfoIcons( titleNow, subNow );
        int dCount = countUnlocked( currentStage );
        // Confirmation counts only when processKey returns true and the cursor's slot is available
        // in the currentStage row.
        if ( processKey( activeSlot, dCount, 13, 14, true )
                && availability[currentStage][cursorPos[activeSlot]] != 0 ) {
            lastSelection = cursorPos[activeSlot];
            int slotNow = cursorPos[activeSlot];
            // firstRun is true for slots 0..3 and false for slot 4; it is passed with the
            // selection to setCommandSet after navigate.
            if ( slotNow < 4 ) {
                firstRun = true;
            } else {
                firstRun = false;
            }
            colorIndex[2] = ( byte ) lastSelection;
            colorIndex[4] =
                    iconMap[cursorPos[activeSlot - 1]][cursorPos[activeSlot]];
            navigate( 0, true );
            setCommandSet( currentStage, lastSelection, firstRun );
        }
        if ( keyStates[1] < 0 ) {
            // The sound plays only when DataReader.isSet(0) is false and sfxEnabled is on;
            // enterChild(1) happens either way.
            if ( !DataReader.isSet( 0 ) ) {
                if ( sfxEnabled ) {
                    DataReader.playSound( 8, 0, 1 );
                }
            }
            enterChild( 1 );
        }
        if ( keyStates[19] < 0 ) {
            goBack();
        }
        // Overrides the drawPending set above whenever pendingAction is 1.
        if ( pendingAction == 1 ) {
            drawPending = false;
        }
    }

}
