/*
 * Draws the in-game overlay for a 400 by 240 MIDP canvas from shared static state. renderFrame2
 * runs exactly one of three layouts: a letterboxed result banner when finished is set, a message
 * screen while buttonHeld is set, or the full HUD. It then adds a target table whenever the player
 * has no target. Every layout paints through graphics and the hudLayer and uiSprites sheets; in
 * the HUD path, gameMode decides which bits go into eventFlags, and those bits plus a per-frame
 * blink mask gate each element. updateCamera derives camAngle from checkpoint progress, drawTitle
 * paints a framed panel with two text lines, and drawCounter paints a zero-padded three-digit
 * readout.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] menuItems;
    private static int[][][] frameData;
    /**
     * Every drawing method dereferences this, so it must be non-null before renderFrame2,
     * drawTitle or drawCounter runs.
     */
    static Graphics graphics;
    /**
     * Drives the HUD blink mask: renderFrame2 turns frameCounter % 6 into a single bit from 1 to
     * 32.
     */
    static int frameCounter;
    /**
     * Screens 49 to 52 always force the full HUD layout; 50, 51 and 60 change what drawTitle
     * prints; 53, 54, 55 and 57 allow the full-meter flash.
     */
    static int screenId;
    /**
     * Added to 42 to pick the hudLayer frame for the lap panel background.
     */
    private static int hudOffset;
    /**
     * Chooses the HUD variant; the code here handles values 0 to 7, with 1, 2, 3, 6 and 7 sharing
     * one flag set and the rest another.
     */
    static int gameMode;
    /**
     * Per-mode target values: indices 0 to 2 are the three tier values shown beside frames 90 to
     * 92, and 3 and 4 feed the countdowns of modes 1, 2, 5 and 7.
     */
    private static int[] thresholds;
    /**
     * While true, the mode-specific tier, timer and target block is skipped for the frame.
     */
    static boolean paused2;
    private static byte[] buffer;
    /**
     * Selects frame 87 instead of 86 for the icon drawn after the three-digit counter.
     */
    private static boolean fineScale;
    /**
     * Read as a percentage: scaled to the meter fill height, and at exactly 100 it enables the
     * flashing full-meter frames.
     */
    private static int comboMeter;
    /**
     * Printed as the digit-grouped number when eventFlags bit 0x40 is set.
     */
    static int camX;
    /**
     * Scaled by 70/4096 to set the clip width for the frame 19 bar.
     */
    static int camY;
    /**
     * Any positive value sets eventFlags bit 0x1 outside modes 2, 3 and 7.
     */
    private static int boostTimer;
    /**
     * Key passed to DataReader.readBytes for the message shown while buttonHeld is set.
     */
    private static int cooldownEnd;
    /**
     * HUD visibility bits; renderFrame2 only ORs bits in and clears only 0x200, so bits set in one
     * frame remain set on later frames.
     */
    static int eventFlags;
    /**
     * Scaled by 70/4096 to set the clip width for the frame 18 bar and the marker position.
     */
    private static int lagPos;
    /**
     * Written by updateCamera: 1024 plus segment progress, then eased from camBase while the
     * player moves.
     */
    private static int camAngle;
    private static int camBase;
    static Sprite[] sprites;
    private static Image[][] images;
    private static Sprite[] uiSprites;
    /**
     * Sheet whose frames 54 to 63 and 76 to 85 are indexed by digit value and 90 to 92 by tier.
     */
    static Sprite hudLayer;
    private static int bestCount;
    /**
     * When finished is false, selects the message layout instead of the HUD.
     */
    private static boolean buttonHeld;
    private static int colorPrimary;
    private static int bgColor;
    static int lapsLeft;
    /**
     * target == -1 replaces the live timers with the target table; lap, distance, prevDistance and
     * checkpoints feed the lap digit, counter and camera.
     */
    static Hero player;
    /**
     * Mode 6 writes its computed tier back into this field.
     */
    static int dialIndex;
    /**
     * Compared against thresholds[3] * 1000 and the other limits, and printed through formatTime.
     */
    static int chainDepth;
    private static String inputText;
    /**
     * Counts down by one on each frame that inputText is drawn, so it acts as a display duration
     * in frames.
     */
    private static int inputCaret;
    /**
     * Multiplied by 1000 and added to chainDepth for the mode 3 timer.
     */
    static long bonusTime;
    /**
     * Compared with thresholds[1] and thresholds[2] to pick the mode 7 tier.
     */
    static int bonusCount;
    /**
     * Above 4, the meter shows even when player.target is -1.
     */
    private static int attemptCount;
    static boolean finished;
    /**
     * renderFrame2 subtracts this from 14336; results below 2048 mean the letterbox bars are still
     * sliding in.
     */
    private static int speedLimit;
    /**
     * Caps the lap digit and selects the total-laps frame 54 + finishLine.
     */
    static int finishLine;
    /**
     * Bit 3 switches the full-meter flash every 8 ticks; bit 4 adds 0 or 16 to camAngle.
     */
    static int blinkTick;
    static boolean continueFlag;
    /**
     * 0 selects the fixed result message; otherwise the count is shown, and in mode 6 it sets the
     * tier.
     */
    private static int resultCounter;
    /**
     * Keeps the last result message built by renderFrame2.
     */
    private static String messageText;

    /**
     * Paints one overlay frame. Screens 49 to 52 skip both the banner and message layouts and
     * always get the full HUD; the target table at the end is drawn on top of whichever layout
     * ran.
     */
    private static void renderFrame2() {
        int height = 240;
        int width = 400;

        moveCamera(0, 0);

        int iconOffset;

        if (finished
                && screenId != 49
                && screenId != 50
                && screenId != 51
                && screenId != 52) {
            iconOffset = 14336 - speedLimit;
            drawViewport(0, 0, width, height);

            int offsetH;
            int offsetW;

            // letterbox bars slide in during the first 2048 ticks
            if (iconOffset < 2048) {
                // Linear slide: iconOffset 1024 gives offsetH 23 * 1024 / 2048 = 11 and offsetW
                // 20.
                offsetH = 23 * iconOffset / 2048;
                offsetW = 40 * iconOffset / 2048;
            } else {
                offsetW = 40;
                offsetH = 23;
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, offsetW, width);
            graphics.fillRect(height - offsetH, 0, height, width);

            if (screenId != 49) {
                // offsetW - 40 is 0 once the bars are fully in and negative before that, so the
                // banner and text slide with them; offsetW 20 puts the text at y -20 + 27 - 10 =
                // -3.
                iconOffset = offsetW - 40;
                sprites[26].paint(graphics, 0, 10, iconOffset + 27 - 20, 0);
                uiSprites[0].setFrame(0);

                String message;
                // Count 0 uses fixed string 71; otherwise string 70 is formatted with
                // resultCounter + 1, so a count of 3 inserts "4".
                if (resultCounter == 0) {
                    message = DataReader.readString(71);
                    messageText = message;
                    drawText(wrapText(message, 2, 350), 2, 220, iconOffset + 27 - 10, 3);
                } else {
                    message = Sprite.formatText(DataReader.readString(70), Integer.toString(resultCounter + 1));
                    messageText = message;
                    drawText(wrapText(message, 0, 350), 0, 220, iconOffset + 27 - 10, 3);
                }
            }

        } else if (buttonHeld
                && screenId != 49
                && screenId != 50
                && screenId != 51
                && screenId != 52) {
            drawViewport(0, 0, width, height);

            // A null result skips the text, but the bars are still drawn.
            byte[] message = DataReader.readBytes(cooldownEnd);
            int anchor = 0x11;
            int textY = 0xF;

            graphics.setColor(0);
            drawClipped(0, 0, 400, 0);
            drawClipped(0, height, 400, 0);

            if (message != null && screenId != 49) {
                uiSprites[0].setFrame(0);
                drawText(wrapUtf8Text(message, 2, width - 10), 2, 200, textY, anchor);
            }

            graphics.setClip(0, 0, 240, 400);

        } else {
            // Exactly one bit per frame, cycling 1, 2, 4, 8, 16, 32 over six frames; each element
            // tests its own bit, so they blink in turn.
            int offsetH = 1 << (frameCounter % 6);
            drawViewport(0, 0, width, height);

            // blink mask; bit 0x40 keeps the HUD elements always visible
            int offsetW = offsetH;
            offsetW |= 64;

            graphics.setColor(bgColor);
            drawClipped(0, height, width, 0);

            // The meter frame needs mode 0, 1, 4, 5 or 6, a target or more than four attempts, and
            // no continueFlag.
            if ((gameMode == 0
                    || gameMode == 1
                    || gameMode == 5
                    || gameMode == 6
                    || gameMode == 4)
                    && (player.target != -1 || attemptCount > 4)
                    && !continueFlag) {
                hudLayer.paint(graphics, 16, 190, 5, 0);
            }

            if (gameMode == 3
                    || gameMode == 2
                    || gameMode == 6
                    || gameMode == 7
                    || gameMode == 1) {
                // The first group adds the timer bits 0x800, 0x1000 and 0x2000; the other adds
                // 0x10 and 0x20, plus 0x1000 for mode 5. Both add 0x8, 0x40, 0x80 and 0x10000.
                eventFlags |= 0x138C8;

            } else {
                eventFlags |= 0x100F8;

                if (gameMode == 5) {
                    eventFlags |= 0x1000;
                }
            }

            if (gameMode != 3
                    && gameMode != 2
                    && gameMode != 7
                    && !continueFlag) {
                // Bit 0x4 enables the meter fill drawn further down.
                eventFlags |= 0x4;
            }

            if (boostTimer > 0
                    && gameMode != 3
                    && gameMode != 2
                    && gameMode != 7) {
                eventFlags |= 0x1;
            }

            if ((eventFlags & 0x10) != 0
                    && gameMode != 6
                    && !continueFlag) {
                hudLayer.paint(graphics, 21, 90, 3, 0);
            }

            uiSprites[2].setFrame(0);

            // Frame index for the lap panel; offsetY is reused as a scratch value by later
            // elements.
            int offsetY = 42 + hudOffset;
            int offsetX;

            if (gameMode == 1
                    || gameMode == 2
                    || gameMode == 5
                    || gameMode == 7
                    || continueFlag) {
                if (gameMode != 5 && !continueFlag) {
                    uiSprites[2].setFrame(0);
                    hudLayer.paint(graphics, 89, 76, 3, 0);
                }
            } else {
                // Lap readout: panel, fixed frame 53, then the total-laps digit placed immediately
                // after frame 53's width.
                hudLayer.paint(graphics, offsetY, 336, 81, 0);

                hudLayer.paint(graphics, 53, 374, 78, 0);
                hudLayer.paint(graphics, 54 + finishLine,
                        374 + hudLayer.frameWidth(53), 78, 0);
            }

            if (eventFlags != 0) {
                graphics.setColor(colorPrimary);

                // offsetW always contains 0x40, so this mask test always passes and the fill does
                // not blink.
                if ((offsetW & 0x42) != 0
                        && !continueFlag
                        && (player.target != -1 || attemptCount > 4)
                        && (eventFlags & 0x4) != 0) {
                    // Fill height in pixels: comboMeter 50 gives 15 * 50 / 100 = 7, doubled to 14;
                    // comboMeter 100 gives 30.
                    iconOffset = 15 * comboMeter / 100;
                    iconOffset <<= 1;

                    if (iconOffset > 0) {
                        // The clip is a strip of that height ending at the meter's bottom edge, so
                        // frame 14 shows only the filled part; the full-screen viewport is
                        // restored right after.
                        drawViewport(
                                190,
                                hudLayer.frameHeight(16) + 5 - iconOffset,
                                width,
                                iconOffset);

                        hudLayer.paint(graphics, 14, 190, 5, 0);
                        drawViewport(0, 0, width, height);
                    }
                }

                if ((eventFlags & 0x8) != 0
                        && (offsetW & 0x44) != 0
                        && gameMode != 1
                        && gameMode != 2
                        && !continueFlag) {
                    // Current lap clamped into 1..finishLine, right-aligned to end at x 374 next
                    // to the total.
                    iconOffset = Math.max(player.lap, 1);
                    iconOffset = Math.min(iconOffset, finishLine);
                    uiSprites[2].setFrame(0);

                    if (gameMode != 5 && gameMode != 7) {
                        hudLayer.paint(
                                graphics,
                                iconOffset + 54,
                                374 - hudLayer.frameWidth(iconOffset + 54),
                                78, 0);
                    }
                }

                if (gameMode != 6
                        && gameMode != 3
                        && gameMode != 2
                        && gameMode != 1
                        && !continueFlag
                        && gameMode != 7) {
                    if ((eventFlags & 0x10) != 0
                            && (offsetW & 0x48) != 0) {
                        if (gameMode == 1) {
                            offsetY = bestCount;
                            uiSprites[2].setFrame(0);

                        } else {
                            // Digit frame 22 + dialIndex + 1, so dialIndex 0 shows frame 23.
                            offsetY = dialIndex + 1;
                            uiSprites[2].setFrame(0);
                        }

                        hudLayer.paint(graphics, offsetY + 22, 70, 3, 0);
                    }
                }

                if (gameMode != 3
                        && gameMode != 2
                        && gameMode != 1
                        && !continueFlag
                        && gameMode != 7
                        && (eventFlags & 0x20) != 0
                        && (offsetW & 0x48) != 0) {
                    if (gameMode == 1) {
                        offsetY = thresholds[0] - 1;
                    } else {
                        // lapsLeft 2 selects frame 2 + 32 + 1 = 35.
                        offsetY = lapsLeft;
                    }

                    hudLayer.paint(graphics, offsetY + 32 + 1, 104, 3, 0);
                }

                if ((eventFlags & 0x40) != 0
                        && (offsetW & 0x50) != 0) {
                    offsetY = camX;
                    String score = new StringBuffer().append("").append(offsetY).toString();
                    offsetX = 0;

                    // digits are drawn right to left with a separator every three digits
                    for (int i = score.length() - 1; i >= 0; i--) {
                        // charAt(i) - 48 turns an ASCII digit into 0 to 9; offsetX accumulates
                        // glyph widths, so each glyph lands left of the previous one, counted back
                        // from x 396.
                        offsetX += hudLayer.frameWidth(76 + (score.charAt(i) - 48));
                        hudLayer.paint(
                                graphics,
                                76 + (score.charAt(i) - 48),
                                396 - offsetX, 55, 0);

                        // length - i counts the digits already drawn, so for 1234567 separators
                        // follow the 3rd and 6th digits from the right, and never precede the
                        // leading digit.
                        if (i != 0 && (score.length() - i) % 3 == 0) {
                            offsetX += hudLayer.frameWidth(75);
                            hudLayer.paint(graphics, 75, 396 - offsetX, 55, 0);
                        }
                    }

                    // Frame 74 goes left of the whole number as a prefix.
                    offsetX += hudLayer.frameWidth(74);
                    hudLayer.paint(graphics, 74, 396 - offsetX, 55, 0);
                    uiSprites[2].setFrame(0);
                }

                if ((eventFlags & 0x200) != 0) {
                    eventFlags &= ~0x200;
                }

                // Tiers and timers need an active target and are skipped while paused2 is true.
                if (player.target != -1 && !paused2) {
                    if ((eventFlags & 0x800) != 0) {
                        if (gameMode == 3) {
                            // Mode 3 tier is dialIndex capped at 2, shown as icon 90 + tier with
                            // thresholds[tier] as its time.
                            if ((iconOffset = dialIndex) > 2) {
                                iconOffset = 2;
                            }

                            uiSprites[2].setFrame(0);
                            hudLayer.paint(graphics, 90 + iconOffset, 200, 27, 0);

                            drawText(formatTime((long) thresholds[0 + iconOffset],
                                    11), 2, 203, 73, 17);

                        } else if (gameMode == 2) {
                            // Mode 2 lowers dialIndex by one, but not below 0, before capping, and
                            // reads thresholds in reverse: tier 0 shows thresholds[2].
                            if ((iconOffset = (dialIndex > 0)
                                    ? dialIndex - 1 : dialIndex) > 2) {
                                iconOffset = 2;
                            }

                            uiSprites[2].setFrame(0);
                            hudLayer.paint(graphics, 90 + iconOffset, 200, 48, 0);

                            drawText(
                                    formatTime((long) thresholds[2 - iconOffset], 11), 2, 203, 73, 17);

                        } else if (gameMode == 7) {
                            // Tier 0 once bonusCount reaches thresholds[1], 1 once it reaches
                            // thresholds[2], otherwise 2.
                            if ((iconOffset = (bonusCount >= thresholds[1]) ? 0
                                    : (bonusCount >= thresholds[2]) ? 1 : 2) > 2) {
                                iconOffset = 2;
                            }

                            uiSprites[2].setFrame(0);
                            hudLayer.paint(graphics, 90 + iconOffset, 200, 48, 0);

                        } else if (gameMode == 1) {
                            uiSprites[2].setFrame(0);

                            // Remaining time floored at 0: thresholds[3] of 60 with chainDepth
                            // 45000 gives 60000 - 45000 = 15000.
                            iconOffset = (thresholds[3] * 1000 - chainDepth > 0)
                                    ? thresholds[3] * 1000 - chainDepth : 0;

                            String string = formatTime((long) iconOffset, 10);

                            uiSprites[2].drawString(
                                    graphics,
                                    string,
                                    110, 15, 0);

                        } else if (gameMode == 6) {
                            // resultCounter 0 to 1 gives tier 0, 2 to 3 gives 1, and 4 or more
                            // gives 2; the tier is stored in dialIndex.
                            if ((iconOffset = (resultCounter < 2) ? 0
                                    : (resultCounter < 4) ? 1 : 2) > 2) {
                                iconOffset = 2;
                            }

                            dialIndex = iconOffset;
                            sprites[26].paint(graphics, 0, 54, 0, 0);

                            drawText(
                                    new StringBuffer().append(
                                            String.valueOf(resultCounter)).append(
                                            "/ ").append(
                                            String.valueOf(6)).toString(),
                                    2, 120, 15, 17);

                            hudLayer.paint(graphics, 90 + iconOffset, 350, 100, 0);
                        }
                    }

                    if ((eventFlags & 0x1000) != 0) {
                        uiSprites[2].setFrame(0);

                        if (gameMode == 3) {
                            uiSprites[2].setFrame(1);
                        }

                        uiSprites[2].setFrame(1);

                        if (gameMode == 7) {
                            if ((iconOffset = (bonusCount >= thresholds[1]) ? 0
                                    : (bonusCount >= thresholds[2]) ? 1 : 2) > 2) {
                                iconOffset = 2;
                            }

                            drawText(new StringBuffer().append(
                                    String.valueOf(bonusCount)).append(" / ").append(
                                    String.valueOf(thresholds[0 + iconOffset])).toString(),
                                    2, 203, 73, 17);

                        } else if (gameMode == 1) {
                            // Below thresholds[0] the tier is 2, at or above thresholds[1] it is
                            // 0, and in between it is 1; the text pairs bestCount with
                            // thresholds[2 - tier].
                            if (bestCount >= thresholds[0]) {
                                iconOffset = 2;

                                if (bestCount >= thresholds[1]) {
                                    iconOffset = 0;
                                } else {
                                    iconOffset = 1;
                                }
                            } else {
                                iconOffset = 2;
                            }

                            uiSprites[2].setFrame(0);
                            hudLayer.paint(graphics, 90 + iconOffset, 350, 80, 0);

                            drawText(
                                    new StringBuffer().append(bestCount).append(" / ").append(
                                            thresholds[2 - iconOffset]).toString(),
                                    2, 350, 100, 17);

                            uiSprites[2].setFrame(1);

                        } else if (gameMode != 6) {
                            if (gameMode == 5) {
                                // thresholds[3] is used as an index into thresholds to pick the
                                // time limit, so it must be a valid index; the remainder is
                                // floored at 0.
                                iconOffset = (thresholds[thresholds[3]]
                                        - chainDepth > 0)
                                        ? thresholds[thresholds[3]] - chainDepth : 0;

                                drawText(
                                        formatTime((long) iconOffset, 11),
                                        2, 203, 90, 17);

                            } else if (gameMode == 3) {
                                // bonusTime is scaled by 1000 to chainDepth's units before adding.
                                drawText(
                                        formatTime(chainDepth + bonusTime * 1000L, 11),
                                        2, 203, 48, 17);

                            } else {
                                drawText(
                                        formatTime((long) chainDepth, 11),
                                        2, 203, 90, 17);
                            }
                        }
                    }

                    if ((eventFlags & 0x2000) != 0) {
                        if (gameMode == 2) {
                            // Splits the difference by 1000: 12345 gives 12 and 345, built as
                            // "12.345" and trimmed of its last character to "12.34".
                            iconOffset = (thresholds[3] - thresholds[4]) / 1000;
                            int offsetYIndex = (thresholds[3]
                                    - thresholds[4]) % 1000;

                            String score = new StringBuffer().append(iconOffset).append(".").append(
                                    offsetYIndex).toString();

                            score = score.substring(0, score.length() - 1);

                            // Shows the fixed "0.0" unless both parts are positive.
                            if (iconOffset > 0 && offsetYIndex > 0) {
                                drawText(score, 2, 110, 15, 20);
                            } else {
                                drawText("0.0", 2, 110, 15, 20);
                            }

                            // Drawn only while inputCaret is positive; each drawn frame spends one
                            // count.
                            if (inputText != null && inputCaret > 0) {
                                uiSprites[2].setFrame(1);
                                drawText(inputText, 2, 200, 120, 17);
                                inputCaret--;
                            }

                        } else if (gameMode == 7) {
                            // Same split as mode 2, but both parts are reset to 0 once the whole
                            // part is 0 or below.
                            iconOffset = (thresholds[3] - chainDepth) / 1000;
                            int offsetYIndex = (thresholds[3]
                                    - chainDepth) % 1000;

                            if (iconOffset <= 0) {
                                iconOffset = 0;
                                offsetYIndex = 0;
                            }

                            String score = new StringBuffer().append(
                                    iconOffset).append(".").append(
                                    offsetYIndex).toString();

                            score = score.substring(0, score.length() - 1);
                            drawText(score, 2, 110, 15, 20);
                        }
                    }
                }

                // Distance is scaled by scaleCoord and then drawn as the three-digit counter.
                iconOffset = scaleCoord(player.distance);

                drawCounter(iconOffset);
                drawViewport(0, 0, width, height);
            }

            // Bar gauge: frame 17 is the background, and frames 18 and 19 are painted through
            // clips whose widths come from lagPos and camY.
            hudLayer.paint(graphics, 17, 320, 45, 0);

            // lagPos 2048 gives 2048 * 70 / 4096 + 320 = 355.
            offsetY = lagPos * 70 / 4096 + 320;
            offsetX = camY * 70 / 4096 + 320;

            drawViewport(320, 11, offsetY - 320 - 70, 34);
            hudLayer.paint(graphics, 18, 320, 45, 0);

            drawViewport(320, 11, offsetX - 320 - 70, 34);
            hudLayer.paint(graphics, 19, 320, 45, 0);

            if (offsetY < 555) {
                offsetY = 555;
            } else if (offsetY > 155) {
                offsetY = 155;
            }

            drawViewport(offsetY - 10 + 20, 206, -40, 34);
            hudLayer.paint(graphics, 20, offsetY, 0, 0);

            drawViewport(0, 0, width, height);

            // The full-meter flash needs a meter mode, comboMeter exactly 100 and screen 53, 54,
            // 55 or 57; it swaps frames 14 and 15 every 8 ticks.
            if ((gameMode == 0
                    || gameMode == 1
                    || gameMode == 5
                    || gameMode == 4
                    || gameMode == 6)
                    && comboMeter == 100
                    && (screenId == 53
                    || screenId == 54
                    || screenId == 55
                    || screenId == 57)) {
                if ((blinkTick >> 3 & 0x1) == 0) {
                    hudLayer.paint(graphics, 14, 190, 5, 0);
                } else {
                    hudLayer.paint(graphics, 15, 190, 5, 0);
                }
            }

            uiSprites[2].setFrame(0);
        }

        // With no target, three rows of tier icon and value are drawn 33 pixels apart from y 75;
        // modes other than 1, 2, 3 and 7 leave the value text empty.
        if (player.target == -1) {
            uiSprites[2].setFrame(0);
            drawIcon(57, 2, 200, 50, 17);
            iconOffset = 75;

            String score = "";

            for (int i = 0; i < 3; i++) {
                uiSprites[2].setFrame(1);
                hudLayer.paint(graphics, 90 + i, 197, iconOffset, 0);

                if (gameMode == 1) {
                    // Modes 1 and 2 list thresholds from index 2 down; modes 3 and 7 list them
                    // from index 0 up.
                    score = new StringBuffer().append("").append(thresholds[2 - i]).append(" ").toString();
                } else if (gameMode == 2) {
                    score = formatTime((long) thresholds[2 - i], 11);
                } else if (gameMode == 3) {
                    score = formatTime((long) thresholds[0 + i], 11);
                } else if (gameMode == 7) {
                    score = String.valueOf(thresholds[0 + i]);
                }

                drawText(score, 2, 217, iconOffset, 20);

                iconOffset += 33;
            }
        }
    }

    /**
     * Hero.segment must be at least 1, and the two checkpoints must differ, since their difference
     * is the divisor.
     */
    private static void updateCamera(int dt) {
        camAngle = 1024;
        int start = player.checkpoints[Hero.segment - 1];
        int end = player.checkpoints[Hero.segment];
        // progress through the current segment, scaled to 512 per segment
        int t = player.distance - start << 9;
        // With start 1000, end 2000 and distance 1500: (500 << 9) / 1000 = 256.
        t /= end - start;

        // Clamping to 0..768 keeps camAngle within 1024..1792 before easing, so the 0x7FF mask
        // below leaves it unchanged.
        if (t > 768) {
            t = 768;
        } else if (t < 0) {
            t = 0;
        }

        camAngle += t;

        if (player.distance != player.prevDistance) {
            // dt * 5 becomes a 12-bit blend weight in 0..4096: camBase 1000, target 1280 and
            // weight 2048 give 1000 + (2048 * 280 >> 12) = 1140.
            dt = Math.min(Math.max(dt * 5, 0), 4096);
            camAngle = camBase + (dt * ((camAngle & 0x7FF) - camBase) >> 12);
            // Adds 0 or 16 from blinkTick bit 4, only while the player is moving.
            camAngle += (blinkTick & 0x10);
        }
    }

    /**
     * Fills the screen, blacks the band from y 17 to 222 and rules its edges, then passes the
     * looked-up strings to drawInfoIcons. Screen 51 adds icon 63 and returns before any text,
     * screen 50 drops the top line, and every path returns 27.
     */
    private static int drawTitle(int code, int topKey, int bottomKey) {
        String topText = null;
        String bottomText = null;

        if (screenId != 51) {
            graphics.setColor(7500402);
            Sprite.fillRect(graphics, 0, 0, 400, 240);
        }

        if (screenId == 51) {
            graphics.setColor(7500402);
            Sprite.fillRect(graphics, 0, 0, 400, 240);
        }

        graphics.setColor(0);
        Sprite.fillRect(graphics, 0, 17, 400, 205);

        if (screenId != 51) {
            graphics.setColor(16009481);
            Sprite.fillRect(graphics, 0, 17, 400, 1);
            Sprite.fillRect(graphics, 0, 222, 400, 1);
        }

        if (screenId == 51) {
            graphics.setColor(16009481);
            Sprite.fillRect(graphics, 0, 17, 400, 1);
            Sprite.fillRect(graphics, 0, 222, 400, 1);
            uiSprites[1].setFrame(1);
            drawIcon(63, 1, 200, 35, 17);
        }

        // Read failures are ignored and leave the text null; since the bottom string is read
        // first, a failure there also skips the top read.
        try {
            // A negative key means no text for that line.
            if (bottomKey >= 0) {
                bottomText = DataReader.readString(bottomKey);
            }

            if (topKey >= 0) {
                topText = DataReader.readString(topKey);
            }

        } catch (Exception e) {
        }

        if (screenId != 60) {
            if (screenId == 51) {
                return 27;
            }

            if (screenId == 50) {
                drawInfoIcons(null, bottomText);
                return 27;
            }
        }

        drawInfoIcons(topText, bottomText);
        return 27;
    }

    /**
     * Draws frame 88, then the digits from x 312 with a one-pixel gap, then frame 86 or 87 at x
     * 358.
     */
    private static void drawCounter(int value) {
        String current = new StringBuffer().append("").append(value).toString();
        int x = 0;

        // pad to three digits
        while (current.length() < 3) {
            // Values above 999 keep every digit, so the digits extend past the 312 to 358 span.
            current = new StringBuffer().append("0").append(current).toString();
        }

        int y = 10;

        hudLayer.paint(graphics, 88, 296, 3, 0);

        for (int i = 0; i < current.length(); i++) {
            // charAt(i) - 48 maps each digit to a frame, so value 7 becomes "007" and frames 54,
            // 54, 61.
            hudLayer.paint(graphics, 54 + (current.charAt(i) - 48), 312 + x, y, 0);
            x += hudLayer.frameWidth(54 + (current.charAt(i) - 48)) + 1;
        }

        int sprite = 86;

        if (fineScale) {
            sprite = 87;
        }

        hudLayer.paint(graphics, sprite, 358, 15, 0);
    }
}
