/*
 * Holds the game's shared static state, its screen switching and its low-level drawing helpers.
 * enterState records the screen being left, so later calls can return to it or to a queued screen.
 * initGame2 allocates the shared arrays and then resetFrame clears per-run values. buildSprite
 * pre-renders scaled copies of a sprite frame that drawSprite later picks by scale. drawPolygon
 * flips triangles and clips them through clipTriangle into triangleBuffer. The text helpers wrap,
 * measure and draw strings with the fonts in uiSprites, and wrapText leaves its line count in
 * lineCount for drawScrollbar.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all state in static fields, so the helpers are called without an instance and all drawing
 * goes through the shared graphics field.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[][][] frameData;
    static final int frameCount;
    static final int[][] layoutTable;
    static final int entryCount;
    /**
     * Target of every draw helper here; it must be set before any of them runs, since they
     * dereference it directly.
     */
    static Graphics graphics;
    static int screenId;
    /**
     * Holds the screen id that the last enterState switched away from; reenterPrevious returns to
     * it.
     */
    private static int animTick;
    /**
     * Screen id queued by requestState and entered later by reenterPending.
     */
    private static int animStep;
    private static byte currentMode;
    static boolean needsRedraw2;
    private static boolean menuChanged;
    private static int currentLevel;
    private static boolean initialized;
    private static int[] cursorPos;
    private static boolean inputDirty;
    private static boolean gameOver;
    private static boolean[] changed;
    private static int[] history;
    /**
     * Six entries; resetFrame sets entry 4 to -1 and all others to 0.
     */
    static byte[] colorIndex;
    private static boolean gameOver2;
    static boolean paused2;
    static int[] colorTable;
    private static int gameTick;
    private static byte[] levelCounts;
    /**
     * Indexed as [step][level][stat]; computeWeights reads 8 steps and 5 stats from it.
     */
    private static byte[][][] costTable;
    /**
     * Per-stat percentages that computeWeights multiplies into its sums before dividing by 100.
     */
    private static byte[] headerBytes;
    private static int[] attackValues;
    private static byte[][] chosenOptions;
    private static byte[] buffer;
    private static int visibleCount;
    private static boolean fineScale;
    static boolean sfxEnabled;
    static boolean autoFire;
    private static int damageCount;
    private static int[] bestTimes2;
    private static byte[][] animIndices2;
    private static byte[][][] cellFlags;
    private static int[][] bestScores;
    private static int coins;
    private static int combo;
    static Sprite[] sprites;
    /**
     * One shared 57600-int array, also published as Sprite.GameData; buildSprite reads it back as
     * rows of width pixels, so a rendered frame's width times height must not exceed its length.
     */
    private static int[] levelTimes;
    /**
     * For each built sprite, one x,y byte pair per scale step, giving the draw offset of that
     * scaled copy.
     */
    private static byte[][] frameData2;
    /**
     * For each built sprite, its scaled copies in ascending size; drawSprite chooses among them.
     */
    private static Image[][] images;
    private static Sprite[] uiSprites;
    private static int brakeLeft;
    private static boolean buttonHeld;
    private static int menuStep;
    private static int loopIndex;
    static Hero player;
    private static int blinkTimer;
    private static boolean cheatEnabled;
    private static int lastCommand;
    private static boolean inMenu;
    private static boolean hardMode;
    /**
     * Flat list of six ints (three x,y pairs) per clipped triangle; triangleCount says how many
     * entries are in use.
     */
    private static int[] triangleBuffer;
    private static int triangleCount;
    /**
     * Scroll position of the text in drawScrollbar; it is negative while the text re-enters from
     * below.
     */
    private static int offsetX;
    /**
     * Counts drawScrollbar calls before scrolling starts, giving a short pause.
     */
    private static int offsetY;
    /**
     * Number of lines produced by the most recent wrapText call.
     */
    private static int lineCount;
    public static int difficulty;
    private static boolean drawPending;
    private static int frameIndex;

    private static void enterState(int screen) {
        // The old screen is saved before screenId is overwritten; this is what lets
        // reenterPrevious go back one step.
        animTick = screenId;
        screenId = screen;
        currentMode = 0;
        needsRedraw2 = true;
        menuChanged = true;
        inMenu = true;
        drawPending = false;
        // Screens 14 and 46 also restart loopIndex and menuStep; every other screen keeps them.
        if (screenId == 14 || screenId == 46) {
            loopIndex = 0;
            menuStep = 0;
        }
        if (screenId > 1) {
            resetQueues();
        }
    }

    /**
     * Switches screens without recording the old one and without touching inMenu, drawPending or
     * the queues, so reenterPrevious still returns to whatever screen was stored before.
     */
    private static void resetState(int screen) {
        screenId = screen;
        currentMode = 0;
        needsRedraw2 = true;
        menuChanged = true;
    }

    static void requestState(int screen, int step) {
        enterState(screen);
        // Set after enterState, so the queued screen is not lost; reenterPending enters it later.
        animStep = step;
    }

    private static void reenterPending() {
        enterState(animStep);
    }

    private static void reenterPrevious() {
        // Since enterState stores the screen being left, two calls toggle: on A, entering B stores
        // A; reenterPrevious enters A and stores B.
        enterState(animTick);
    }

    /**
     * Allocates the shared arrays; resetFrame must come last, because it writes into colorIndex
     * and chosenOptions, which would still be null if it ran earlier.
     */
    private static void initGame2() {
        lastCommand = -1;
        Hero.currentSprite = null;
        brakeLeft = 0;
        buttonHeld = false;
        gameOver2 = false;
        paused2 = true;
        sprites = new Sprite[47];
        uiSprites = new Sprite[3];
        Sprite.GameData = levelTimes = new int[57600];
        colorIndex = new byte[6];
        chosenOptions = new byte[entryCount][8];
        colorTable = new int[22];
        cursorPos = new int[10];
        changed = new boolean[10];
        history = new int[10];
        inputDirty = true;
        bestTimes2 = new int[3];
        attackValues = new int[5];
        currentLevel = -1;
        DataReader.setLimits(24, 100);
        gameOver = false;
        sfxEnabled = false;
        autoFire = false;
        animIndices2 = new byte[frameCount][5];
        cellFlags = new byte[frameCount][5][2];
        bestScores = new int[frameCount][5];
        resetFrame();
        initialized = true;
    }

    private static void resetFrame() {
        coins = 0;
        frameIndex = 0;
        combo = 0;
        damageCount = 0;
        updateLevel();
        colorIndex[4] = -1;
        colorIndex[1] = 0;
        colorIndex[2] = 0;
        colorIndex[0] = 0;
        colorIndex[3] = 0;
        colorIndex[5] = 0;
        hardMode = false;
        for (int row = 0; row < entryCount; row++) {
            for (int col = 0; col < 8; col++) {
                chosenOptions[row][col] = 0;
            }
        }
        fineScale = false;
        blinkTimer = 0;
        cheatEnabled = false;
    }

    /**
     * Sums, for each of 5 stats, the cost of every one of 8 steps at the level that levels gives
     * for that step, then scales each sum by its headerBytes percentage into 12-bit fixed point.
     */
    private static void computeWeights(int[] weights, byte[] levels) {
        for (int i = 0; i < 5; i++) {
            weights[i] = 0;
        }
        for (int step = 0; step < 8; step++) {
            for (int i = 0; i < 5; i++) {
                weights[i] += costTable[step][levels[step]][i];
            }
        }
        for (int i = 0; i < 5; i++) {
            // Multiplication binds before the shift, so this is sum*percent*4096/100; a sum of 10
            // at 50 gives 20480, or 5.0. The product must stay within int range.
            weights[i] = (weights[i] * headerBytes[i] << 12) / 100;
        }
    }

    /**
     * Returns value*(1 + scale/4096) for the chosen entry of scales; entry 3 is negated, so there
     * it lowers the value.
     */
    private static int scaleValue(int value, int index, int[] scales) {
        int scale = scales[index];
        if (index == 3) {
            scale = -scale;
        }
        // With value 100 and scale 2048 this gives 100 + 50 = 150; at index 3 it gives 100 - 50 =
        // 50.
        return value + (value * scale >> 12);
    }

    // Pre-renders a sprite frame at count scales; pixels of the key colour become transparent.
    private static void buildSprite(int index, int spriteId, int frame, int extraX, int extraY, int count) {
        // The code reads bounds[0] and bounds[1] as offsets and takes the image height from
        // bounds[2] - bounds[0] and its width from bounds[3] - bounds[1].
        int[] bounds = new int[4];
        sprites[spriteId].getBounds(bounds, frame, 0, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int height = bounds[2] - left;
        int width;
        Image image;
        Graphics g;
        // getDisplayColor gives the colour the device will really store for the key colour, so the
        // later comparison still matches on displays with fewer colours.
        int keyColor = (g = (image = Image.createImage(width = bounds[3] - top, height)).getGraphics()).getDisplayColor(16711935)
                & 0xffffff;
        g.setColor(16711935);
        g.fillRect(0, 0, width, height);
        // Paints the frame shifted so that its bounds start inside the blank image.
        sprites[spriteId].paint(g, frame, -left, 240 - bounds[3], 0);
        drawPolygonRegion(image, levelTimes, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        System.gc();
        int[] pixels = new int[height * width];
        byte[] offsets = new byte[count << 1];
        Image[] frames = new Image[count];
        for (int f = 0; f < count; f++) {
            // Step f gets scale (f+1)/count in 12-bit fixed point; with count 4 that is 1024,
            // 2048, 3072 and 4096, so the last copy is full size.
            int scale = (f + 1 << 12) / count;
            int frameWidth = width * scale >> 12;
            int frameHeight = height * scale >> 12;
            // Each copy is at least 1 by 1 pixel, even when the scaled size would round down to
            // zero.
            if (frameWidth < 1) {
                frameWidth = 1;
            }
            if (frameHeight < 1) {
                frameHeight = 1;
            }
            // The offsets are scaled with the frame and kept as bytes, so the scaled offsets must
            // fit from -128 to 127.
            offsets[f << 1] = (byte) (bounds[0] * scale >> 12);
            // Negating before and after the shift rounds up, not down: bounds[3] of 10 at scale
            // 1024 gives -10240 >> 12 = -3, stored as 3.
            offsets[(f << 1) + 1] = (byte) -(-bounds[3] * scale >> 12);
            for (int row = 0; row < frameHeight; row++) {
                for (int col = 0; col < frameWidth; col++) {
                    // Nearest-neighbour sampling: each target pixel takes the source pixel at the
                    // same relative position.
                    int srcX = col * width / frameWidth;
                    int srcY = row * height / frameHeight;
                    int pixel;
                    // Only the RGB bits are compared; the alpha byte is ignored on both sides.
                    if (((pixel = levelTimes[srcX + srcY * width]) & 0xffffff) == keyColor) {
                        pixel = 16711935;
                    }
                    pixels[col + row * frameWidth] = pixel;
                }
            }
            frames[f] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
        }
        // Results are stored under index, so frameData2 and images must already be long enough for
        // it.
        frameData2[index] = offsets;
        images[index] = frames;
        System.gc();
    }

    /**
     * Draws the pre-scaled copy that covers scale, a 12-bit fixed-point factor, at x,y plus that
     * copy's offset, with Sprite.palette[alpha], and returns the copy's index.
     */
    static int drawSprite(int index, int scale, int x, int y, int alpha) {
        Image[] frames;
        int length = (frames = images[index]).length;
        // Clamped so a scale above 1.0 still picks the largest copy and not an index past the end.
        if (scale > 4096) {
            scale = 4096;
        }
        int frame;
        // With 4 copies, scale 4096 gives (16384-1) >> 12 = 3, 1024 gives 0, and 1025 gives 1.
        int pos = (frame = length * scale - 1 >> 12) << 1;
        byte[] offsets = frameData2[index];
        int drawX = x + offsets[pos];
        int drawY = y + offsets[pos + 1];
        Image image = frames[frame];
        if (index == 4) {
            // For sprite 4 on every fourth Hero.tick, while difficulty is 5 and the player has
            // lives left, three copies are drawn side by side, 35*(frame+1) pixels apart.
            if (Hero.tick % 4 == 0 && difficulty == 5 && player.lives > 0) {
                for (int i = 0; i < 3; i++) {
                    Sprite.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), Sprite.palette[alpha], drawX + i * 35 * (frame + 1), drawY, 0);
                }
            } else {
                Sprite.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), Sprite.palette[alpha], drawX, drawY, 0);
            }
        } else {
            Sprite.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), Sprite.palette[alpha], drawX, drawY, 0);
        }
        return frame;
    }

    /**
     * Fills the part of the rectangle that overlaps the bounds computed from the current clip,
     * trimming w and h so the fill starts and stops at those bounds; a rectangle with no overlap
     * draws nothing.
     */
    private static void drawClipped(int x, int y, int w, int h) {
        int clipX = graphics.getClipX();
        int clipY;
        int clipRightEdge = (clipY = graphics.getClipY()) + graphics.getClipWidth();
        int clipBottomEdge = clipX + graphics.getClipHeight();
        if (x < clipBottomEdge && x + w >= clipY && y < clipRightEdge && y + h >= clipX) {
            if (x < clipY) {
                int shift = clipY - x;
                x += shift;
                w -= shift;
            }
            if (x + w >= clipBottomEdge) {
                w -= x + w - clipBottomEdge;
            }
            if (y < clipX) {
                int shift = clipX - y;
                y += shift;
                h -= shift;
            }
            if (y + h >= clipRightEdge) {
                h -= y + h - clipRightEdge;
            }
            Sprite.fillRect(graphics, x, y, w, h);
            return;
        }
    }

    // The screen is drawn rotated: the flipped y becomes the screen x and x the screen y.
    static void drawPolygon(int x0, int y0, int x1, int y1, int x2, int y2) {
        int px0 = x0;
        // Each y is flipped within 240 rows, so y 0 becomes 239 and y 239 becomes 0.
        int py0 = 240 - y0 - 1;
        int qx0 = px0;
        int qx1 = x1;
        int py1 = 240 - y1 - 1;
        int rx1 = qx1;
        int rx2 = x2;
        int py2 = 240 - y2 - 1;
        int qx2 = rx2;
        // Nothing is drawn unless some original x lies strictly between 0 and 400 or some flipped
        // y lies strictly between 0 and 240.
        if (qx0 > 0 && qx0 < 400 || rx1 > 0 && rx1 < 400 || qx2 > 0 && qx2 < 400 || py0 > 0 && py0 < 240
                || py1 > 0 && py1 < 240 || py2 > 0 && py2 < 240) {
            // Triangles with all three vertices on one screen row or one column have no area and
            // are skipped.
            if (py0 == py1 && py1 == py2 || qx0 == rx1 && rx1 == qx2) {
                return;
            }
            // When two vertices are within 2 pixels of each other on both axes, the sliver is
            // drawn as three lines to the third vertex instead of a filled triangle.
            if (py0 - py1 <= 2 && py1 - py0 <= 2 && qx0 - rx1 <= 2 && rx1 - qx0 <= 2) {
                graphics.drawLine(py0, qx0, py2, qx2);
                graphics.drawLine(py1, rx1, py2, qx2);
                graphics.drawLine(py0 + py1 >> 1, qx0 + rx1 >> 1, py2, qx2);
                return;
            }
            if (py2 - py1 <= 2 && py1 - py2 <= 2 && qx2 - rx1 <= 2 && rx1 - qx2 <= 2) {
                graphics.drawLine(py2, qx2, py0, qx0);
                graphics.drawLine(py1, rx1, py0, qx0);
                graphics.drawLine(py1 + py2 >> 1, rx1 + qx2 >> 1, py0, qx0);
                return;
            }
            if (py2 - py0 <= 2 && py0 - py2 <= 2 && qx2 - qx0 <= 2 && qx0 - qx2 <= 2) {
                graphics.drawLine(py2, qx2, py1, rx1);
                graphics.drawLine(py0, qx0, py1, rx1);
                graphics.drawLine(py0 + py2 >> 1, qx0 + qx2 >> 1, py1, rx1);
                return;
            }
            int screenY2 = qx2;
            int screenX2 = py2;
            int screenY1 = rx1;
            int screenX1 = py1;
            int screenY0 = qx0;
            int screenX0 = py0;
            int clipped = 0;
            int index = 0;
            triangleCount = 0;
            boolean ok;
            // First clips along the screen x axis against [0, 239]; the second call passes the
            // coordinates swapped, so the same routine clips along screen y against [0, 400), and
            // swapXY restores their order in any stored pieces.
            if (ok = clipTriangle(screenX0, screenY0, screenX1, screenY1, screenX2, screenY2, 0, 239, false)) {
                boolean ok2;
                if (ok2 = clipTriangle(screenY0, screenX0, screenY1, screenX1, screenY2, screenX2, 0, 400, true)) {
                    graphics.fillTriangle(screenX0, screenY0, screenX1, screenY1, screenX2, screenY2);
                }
            } else {
                // Pieces from the first pass occupy the first entries; clipping them again may
                // append more pieces after them, and pieces that already fit are filled at once.
                clipped = triangleCount;
                for (int t = 0; t < clipped; t++) {
                    int a0 = triangleBuffer[index];
                    int a1 = triangleBuffer[index + 1];
                    int a2 = triangleBuffer[index + 2];
                    int a3 = triangleBuffer[index + 3];
                    int a4 = triangleBuffer[index + 4];
                    int a5 = triangleBuffer[index + 5];
                    index += 6;
                    boolean ok2;
                    if (ok2 = clipTriangle(a1, a0, a3, a2, a5, a4, 0, 400, true)) {
                        graphics.fillTriangle(a0, a1, a2, a3, a4, a5);
                    }
                }
            }
            // Draws only the pieces added by the second pass, which begin right after the
            // first-pass entries.
            int k2 = clipped * 6;
            for (int t = clipped; t < triangleCount; t++) {
                int b0 = triangleBuffer[k2];
                int b1 = triangleBuffer[k2 + 1];
                int b2 = triangleBuffer[k2 + 2];
                int b3 = triangleBuffer[k2 + 3];
                int b4 = triangleBuffer[k2 + 4];
                int b5 = triangleBuffer[k2 + 5];
                k2 += 6;
                graphics.fillTriangle(b0, b1, b2, b3, b4, b5);
            }
            return;
        }
    }

    /**
     * Appends one triangle at entry triangleCount; with swap set, each pair is stored y first,
     * undoing the swapped argument order used by the caller. triangleBuffer must have room, since
     * no capacity check is made here.
     */
    private static void addTriangle(int x0, int y0, int x1, int y1, int x2, int y2, boolean swap) {
        int base = triangleCount * 6;
        if (swap) {
            triangleBuffer[base] = y0;
            triangleBuffer[base + 1] = x0;
            triangleBuffer[base + 2] = y1;
            triangleBuffer[base + 3] = x1;
            triangleBuffer[base + 4] = y2;
            triangleBuffer[base + 5] = x2;
        } else {
            triangleBuffer[base] = x0;
            triangleBuffer[base + 1] = y0;
            triangleBuffer[base + 2] = x1;
            triangleBuffer[base + 3] = y1;
            triangleBuffer[base + 4] = x2;
            triangleBuffer[base + 5] = y2;
        }
        triangleCount++;
    }

    // Returns true when the triangle lies within [0, hi); otherwise queues its clipped pieces in triangleBuffer.
    private static boolean clipTriangle(int xa, int ya, int xb, int yb, int xc, int yc, int lo, int hi, boolean swapXY) {
        int outside;
        // The fast path: every vertex already has its first coordinate in [0, hi).
        if ((outside = xa >= 0 && xb >= 0 && xc >= 0 && xa < hi && xb < hi && xc < hi ? 0 : 1) == 0) {
            return true;
        }
        // Three compare-and-swap steps sort the vertices so that xa >= xb >= xc, each y moving
        // with its x.
        if (xc > xb) {
            int t = xc;
            xc = xb;
            xb = t;
            int u = yc;
            yc = yb;
            yb = u;
        }
        if (xb > xa) {
            int t = xb;
            xb = xa;
            xa = t;
            int u = yb;
            yb = ya;
            ya = u;
        }
        if (xc > xb) {
            int t = xc;
            xc = xb;
            xb = t;
            int u = yc;
            yc = yb;
            yb = u;
        }
        // A triangle whose vertices all share one x, or that lies wholly below 0 or wholly at or
        // above hi, adds no pieces and is dropped.
        if (xa != xc && xa >= 0 && xc < hi) {
            int e0 = -1;
            int e1 = -1;
            int e2 = -1;
            // The e values are the y where edges cross x = 0: e1 on the long edge a-c, and e0 on
            // a-b when b is also below 0, otherwise e2 on b-c. For a = (10, 0), c = (-10, 20), e1
            // = 20 * -10 / -20 = 10.
            if (xc < 0) {
                e1 = ya + (yc - ya) * (0 - xa) / (xc - xa);
                if (xb < 0) {
                    e0 = ya + (yb - ya) * (0 - xa) / (xb - xa);
                } else {
                    e2 = yb + (yc - yb) * (0 - xb) / (xc - xb);
                }
            }
            int f0 = -1;
            int f1 = -1;
            int f2 = -1;
            // The f values are the matching crossings at x = hi - 1: f1 on a-c, f2 on b-c when b
            // is also past the edge, otherwise f0 on a-b.
            if (xa >= hi) {
                f1 = ya + (yc - ya) * (hi - xa - 1) / (xc - xa);
                if (xb >= hi) {
                    f2 = yb + (yc - yb) * (hi - 1 - xb) / (xc - xb);
                } else {
                    f0 = ya + (yb - ya) * (hi - 1 - xa) / (xb - xa);
                }
            }
            // The part inside the band is a polygon of three to five corners, split here into one
            // to three triangles according to which vertices lie past which edge.
            if (xc < 0) {
                if (xa >= hi) {
                    if (xb < 0) {
                        addTriangle(0, e0, 0, e1, hi, f0, swapXY);
                        addTriangle(hi, f1, 0, e1, hi, f0, swapXY);
                    } else if (xb >= hi) {
                        addTriangle(0, e2, 0, e1, hi, f2, swapXY);
                        addTriangle(0, e1, hi, f1, hi, f2, swapXY);
                    } else {
                        addTriangle(xb, yb, 0, e2, hi, f0, swapXY);
                        addTriangle(0, e2, 0, e1, hi, f0, swapXY);
                        addTriangle(0, e1, hi, f1, hi, f0, swapXY);
                    }
                } else if (xb < 0) {
                    addTriangle(0, e0, 0, e1, xa, ya, swapXY);
                } else {
                    addTriangle(0, e2, 0, e1, xa, ya, swapXY);
                    addTriangle(0, e2, xb, yb, xa, ya, swapXY);
                }
            } else if (xa >= hi) {
                if (xb >= hi) {
                    addTriangle(hi, f2, hi, f1, xc, yc, swapXY);
                } else {
                    addTriangle(hi, f1, hi, f0, xc, yc, swapXY);
                    addTriangle(hi, f0, xb, yb, xc, yc, swapXY);
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Walks from start, adding word widths and space widths (metrics[3]) until maxWidth is
     * reached, and returns the position where the line should end. That is the last space that
     * fit, or the space right after an overlong first word, or the end of the text or a newline.
     */
    private static int findLineBreak(String text, int index, int start, int maxWidth) {
        int pos = start;
        int length = text.length();
        boolean inWord = true;
        int width = 0;
        int result = start;
        int wordStart = start;
        while (width < maxWidth) {
            if (pos != length && text.charAt(pos) != '\n') {
                if (inWord) {
                    if (text.charAt(pos) == ' ') {
                        uiSprites[index].addWord(text, wordStart, pos);
                        // Each word's width is read from Sprite.advance right after addWord
                        // measures the word.
                        if ((width += Sprite.advance) >= maxWidth) {
                            if (result == start) {
                                result = pos;
                            }
                            return result;
                        }
                        result = pos;
                        inWord = false;
                        // pos stays on the space; the next pass counts its width and moves on, so
                        // a space that overflows the line still ends it there.
                        continue;
                    }
                    pos++;
                    continue;
                }
                if (text.charAt(pos) == ' ') {
                    width += uiSprites[index].metrics[3];
                    pos++;
                    continue;
                }
                wordStart = pos;
                inWord = true;
                continue;
            }
            if (inWord) {
                uiSprites[index].addWord(text, wordStart, pos);
                width += Sprite.advance;
            }
            // At the end of the text or at a newline, the line ends there if it fits, or if no
            // earlier break was found.
            if (width < maxWidth || result == start) {
                result = pos;
            }
            return result;
        }
        return result;
    }

    /**
     * Decodes as UTF-8, wraps and re-encodes; any exception, including an unsupported encoding,
     * gives null.
     */
    private static byte[] wrapUtf8Text(byte[] data, int index, int maxWidth) {
        try {
            String wrapped;
            return (wrapped = wrapText(new String(data, "UTF-8"), index, maxWidth)).getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Upper-cases the text and replaces each break character with a newline. The length never
     * changes, so positions found in upper stay valid in result. "AB CD" with room for one word
     * becomes "AB\nCD" with lineCount 2; empty text gives lineCount 0.
     */
    private static String wrapText(String text, int index, int maxWidth) {
        String upper = text.toUpperCase();
        int pos = 0;
        int length = upper.length();
        lineCount = 0;
        String result = new String(upper);
        while (pos < length) {
            int brk;
            // If no progress was made and the break is not a newline, the rest becomes one line;
            // otherwise the loop would never advance.
            if ((brk = findLineBreak(upper, index, pos, maxWidth)) == pos && upper.charAt(brk) != '\n') {
                brk = length;
            }
            if (brk < length) {
                result = new StringBuffer().append(result.substring(0, brk)).append('\n').append(result.substring(brk + 1)).toString();
            }
            pos = brk + 1;
            lineCount++;
        }
        return result;
    }

    private static void drawIcon(int id, int index, int x, int y, int color) {
        uiSprites[index].drawText(graphics, DataReader.readEntry(id), x, y, color, false);
    }

    /**
     * Always uses font 1, whatever index is passed; flag is not read.
     */
    private static void drawDefaultIcon(int id, int index, int x, int y, int color, boolean flag) {
        uiSprites[1].drawText(graphics, DataReader.readEntry(id), x, y, color, false);
    }

    private static void drawText(String text, int index, int x, int y, int color) {
        uiSprites[index].drawText(graphics, text, x, y, color, false);
    }

    /**
     * Always uses font 0; index and flag are not read.
     */
    private static void drawDefaultText(String text, int index, int x, int y, int color, boolean flag) {
        uiSprites[0].drawText(graphics, text, x, y, color, false);
    }

    /**
     * When decoding fails, nothing is drawn and no error is reported.
     */
    private static void drawUtf8Text(byte[] data, int index, int x, int y, int color) {
        try {
            uiSprites[index].drawText(graphics, new String(data, "UTF-8"), x, y, color, false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Gives 0 when decoding fails.
     */
    private static int measureUtf8Text(byte[] data, int index, int x, int y, int color) {
        try {
            return uiSprites[index].measureText(graphics, new String(data, "UTF-8"), x, y, color);
        } catch (Exception e) {
            return 0;
        }
    }

    private static int measureText(String text, int index, int x, int y, int color) {
        return uiSprites[index].measureText(graphics, text, x, y, color);
    }

    /**
     * Draws a frame, then shows the text wrapped at width 314 with font 0. When the lines do not
     * fit in h, the text scrolls upward one pixel per call after a pause and restarts from below.
     */
    private static void drawScrollbar(String text, int x, int y, int h, int w) {
        Sprite.frameDraw(graphics, x, y, w + 5, h);
        // The result is discarded; y is shifted by offsetX, so the text moves as offsetX grows.
        measureText(wrapText(text, 0, 314), 0, 200, y + 1 - offsetX, 17);
        int lines = lineCount;
        short step = uiSprites[0].metrics[2];
        // Everything fits when h covers each line's height plus its metrics[1] spacing; the scroll
        // then stays at zero.
        if (h >= lines * (step + uiSprites[0].metrics[1])) {
            offsetX = 0;
            return;
        }
        // offsetY is not reset in this method, so the pause happens before the first scroll only.
        if (offsetY <= 20) {
            offsetY++;
            return;
        }
        if (offsetY > 20 && offsetX <= lines * step + (h >> 1)) {
            offsetX++;
            return;
        }
        // The limit counts metrics[2] per line plus half of h; with 5 lines, step 10 and h 40, the
        // text scrolls to 70 and then restarts at -40.
        if (offsetX > lines * step + (h >> 1)) {
            offsetX = -h;
        }
    }
}
