/*
 * Renders one frame of a pseudo-3D road built from six consecutive track segments ahead of the
 * camera. The first loop turns each segment's heading and pitch into camera-relative edge points
 * and projects them onto the 400 by 240 screen, storing the results in shared per-slice arrays
 * with seven edges (0 to 6). A near-to-far pass then paints road texture, walls and side entities
 * while narrowing a horizontal clip window and recording per-row clip limits, and a further pass
 * adds centre dashes and edge stripes. The horizon is drawn inside whatever window is left, actors
 * are queued, and a far-to-near pass draws scenery, shadows and actors under the recorded clips,
 * ending with speed lines.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Static state of the game canvas and the per-frame routine that draws the pseudo-3D road,
// its scenery, the actors and the speed lines.
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] abilityTypes = { 123, 124, 125, 130, 147, 126 };
    /**
     * Colour table; the entry selected by colorIndex[1] fills the whole background before anything
     * else is drawn.
     */
    private static int[] palette;
    static Graphics graphics;
    private static boolean renderFlag;
    static byte[] colorIndex;
    static int gameMode;
    private static byte[] buffer;
    /**
     * Projection factor: a point at depth z gets scale (camY2 << 12) / z, so 4096 means one world
     * unit per pixel.
     */
    static int camY2;
    /**
     * Negated to give the starting height of the first slice.
     */
    private static int cameraTilt;
    static int boostTimer2;
    /**
     * Heading the first slice starts from; each later slice adds the segmentDeltaAngle of the
     * segment it enters.
     */
    private static int phaseA;
    /**
     * Reference pitch subtracted from every segmentAngle, so pitches are relative to this value.
     */
    private static int baseAngle;
    private static int currentSegment;
    /**
     * Negated to give the starting depth of the first slice.
     */
    static int cameraOffset;
    /**
     * Negated to give the starting lateral position of the first slice; it also biases where
     * over-wide road slices are shifted.
     */
    private static int driftOffset;
    private static int cameraSpeedY;
    /**
     * Screen row where a point at world height 100 lands, whatever its depth.
     */
    static int baseRow2;
    /**
     * Frame 1 is tiled across the top as background; frame 0 is the horizon strip drawn in two
     * copies.
     */
    private static Sprite mapLayer;
    /**
     * Horizontal scroll position of the horizon strip; one copy is drawn from this x and another
     * 400 pixels to its left.
     */
    private static int menuIndex;
    /**
     * Top screen row of the horizon strip; the clip reaches 65 rows above it.
     */
    private static int hudTop;
    /**
     * Moves the centre of the speed lines down and shortens them as it grows.
     */
    private static int gearAngle;
    private static int colorTertiary;
    private static int colorQuaternary;
    /**
     * Depth at which fog starts; fog grows linearly to a weight of 256 at depth 6144.
     */
    private static int fogStart;
    /**
     * Road texture strips, chosen by (projected width - 22) >> 3, i.e. one image per 8 pixels of
     * road width.
     */
    private static Image[] frameImages;
    private static int a_colorSEG_LINE1;
    private static int a_colorSEG_LINE2;
    /**
     * Half the road width in world units: the left road edge is posX - originX and the full width
     * is originX << 1.
     */
    static int originX;
    private static int a_colorBG_FLARE;
    private static int a_colorWALL1;
    /**
     * Number of lanes a road width is divided into when lanes are cut away.
     */
    static byte imageScale;
    /**
     * Width of one lane in pixels inside each texture image, used to crop cut lanes from the
     * strip.
     */
    private static short[] frameWidthScale;
    /**
     * Number of segments in the track; segment indices wrap to 0 when they reach it.
     */
    static int cameraX3;
    /**
     * Heading change added when the walk enters a segment.
     */
    static int[] segmentDeltaAngle;
    /**
     * Absolute pitch of each segment, used relative to baseAngle.
     */
    static int[] segmentAngle;
    /**
     * Bits 2-3 hold the number of lanes cut from the left side, bits 4-5 the number cut from the
     * right.
     */
    static byte[] segmentFlags;
    /**
     * Number of drawing commands in each vector shape of layerFrames.
     */
    private static byte[] layerTypes;
    /**
     * Vector shapes as lists of commands; element 0 of each command selects colour (0), rectangle
     * (1), triangle (2) or line (3).
     */
    private static short[][][] layerFrames;
    /**
     * Lateral reach of each side entity in world units, scaled per slice to find its outer edge.
     */
    private static int[] entityIds;
    /**
     * Two colours per side entity, picked by segment parity.
     */
    private static int[][] a_mon_pic;
    /**
     * Bit 1 puts the entity on the left of the road, bit 2 on the right.
     */
    private static byte[] entityFlags;
    /**
     * Height offset added to a scaled sprite, indexed by sprite id.
     */
    static int[] enemyX;
    /**
     * Sprite id of each sprite decoration; drawSprite receives it plus 11.
     */
    static byte[] animIndices;
    /**
     * Lateral offset of each sprite decoration from its slice.
     */
    static short[] animFrames;
    /**
     * Per-segment decoration code: top four bits give the type, bit 0x800 mirrors, the low 11 bits
     * index the shape.
     */
    static short[] decorCodes;
    /**
     * Per-segment style: the top two bits choose wall (0x80), side entity (0x40) or overhead
     * structure (0xC0); bit 0x20 ends a run; the low bits give wall sides or entity index.
     */
    static byte[] bulletFlags;
    /**
     * Segment index of each slice, so the layer pass can read that segment's decoration and style.
     */
    private static int[] drawSegmentIndex;
    /**
     * Per-edge lateral world position, depth and height, written by the projection loop and reused
     * by the stripe and vector passes.
     */
    static int[] segmentX;
    static int[] rangeValues;
    static int[] delayValues;
    /**
     * Per-slice direction vector as computed from heading and pitch.
     */
    static int[] segmentDirX;
    static int[] segmentDirZ;
    static int[] segmentDirY;
    /**
     * Per-edge projection scale; 0 means the edge was not projected because it lies nearer than
     * depth 500.
     */
    private static int[] projectScale;
    /**
     * Per-row clip saved by the road pass: bottom row, left x and width of the area scenery may
     * use.
     */
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    /**
     * Number of actors queued for each slice in sortedActors; reset to 0 at the start of every
     * frame.
     */
    private static short[] cooldowns;
    private static Hero[][] sortedActors;
    /**
     * Number of actors in each pathableActors list, whose shadows are drawn before the actors.
     */
    private static short[] actorListLens;
    private static Hero[][] pathableActors;
    /**
     * Lowest screen row not yet covered by nearer road; later rows and the horizon fill stop at
     * it.
     */
    private static int screenBottom;
    /**
     * Per-edge projected screen x, even-rounded screen y and width; a width of 0 marks an edge not
     * projected.
     */
    static int[] damageValues;
    private static int[] projectBottomY;
    static int[] moneyValues;
    private static int sideSpread;
    private static int speed;
    private static int jumpHeight;
    private static int gravity;
    private static int[] pathX;
    private static short[] decorWidth;
    private static short[] decorHeight;
    private static int colorLeft;
    private static int colorRight;
    private static int colorTrim;
    private static int wallSpread;
    private static int wallRise;
    private static int wallHeight;
    private static int colorEvenLane;
    private static int colorFrameAlt;
    static Hero player;
    static Hero baseUnit;
    static Hero boost;
    static Hero musicPlayer;
    static Hero accelButton;
    static Hero brakeButton;
    static Hero[] bodyParts;
    static boolean finished;
    /**
     * Five speed lines, each with an angle in element 0 and a length adjustment in element 1.
     */
    private static int[][] randomPool;
    /**
     * One tenth of the lateral drift over the first three slices; shifts the outer end of the
     * speed lines.
     */
    private static int radarSpacing;
    static int blinkTick;
    public static int difficulty;
    /**
     * Horizontal and vertical screen shift subtracted from screen-space positions.
     */
    private static int cameraX;
    private static int cameraY2;
    private static int[][] carColors;

    /**
     * Runs its passes in a fixed order: projection fills the per-edge arrays and clears the actor
     * counts, the road pass reads them and writes clipLeft, clipWidth, clipBottom and
     * screenBottom, and the layer pass draws under those clips. Reordering the passes would draw
     * with stale or zero values. All angles index MathUtil.sin masked with 0x7ff, a 2048-step
     * circle, so sin[512 - a] is the cosine of a; products with table entries are shifted right by
     * 12, treating them as 12-bit fixed point.
     */
    private static void renderFrame3() {
        int endX = 0;
        int endZ = 0;
        int endY = 0;
        int segment = currentSegment;
        int heading = phaseA;
        int pitch = segmentAngle[segment] - baseAngle;
        int posX = -driftOffset;
        int posZ = -cameraOffset;
        int posY0 = -cameraTilt;
        // Lifts the camera by the player's height times the cosine of the pitch of the player's
        // segment.
        int lift = player.height * MathUtil.sin[512 - (segmentAngle[player.segment] - baseAngle) & 0x7ff] >> 12;
        if (player.segment != currentSegment) {
            // When the player is on a different segment, a further quarter of the cosine of the
            // camera segment's pitch is added (<< 10 >> 12 divides by 4; a table value of 4096
            // adds 1024).
            lift += MathUtil.sin[512 - (segmentAngle[currentSegment] - baseAngle) & 0x7ff] << 10 >> 12;
        }
        int posY = posY0 - (lift + cameraSpeedY);
        int roadWidth = originX << 1;
        int stepZ = 0;
        int slice;
        // project the near edge of each of the six road slices
        for (slice = 0; slice < 6; slice++) {
            // Clearing both counts here is what empties the per-slice actor lists each frame
            // before they are queued again.
            cooldowns[slice] = 0;
            actorListLens[slice] = 0;
            // Direction of the slice: lateral step is minus the cosine of heading, depth step is
            // sin(heading) times sin(pitch) >> 12, height step is the cosine of pitch.
            int stepX = -MathUtil.sin[512 - heading & 0x7ff];
            stepZ = MathUtil.sin[heading & 0x7ff] * MathUtil.sin[pitch & 0x7ff] >> 12;
            short stepY = MathUtil.sin[512 - pitch & 0x7ff];
            // The start of the slice and its direction are stored before the position advances, so
            // edge i holds the near end of slice i.
            drawSegmentIndex[slice] = segment;
            segmentX[slice] = posX;
            rangeValues[slice] = posZ;
            delayValues[slice] = posY;
            segmentDirX[slice] = stepX;
            segmentDirZ[slice] = stepZ;
            segmentDirY[slice] = stepY;
            int nearX = posX - originX;
            int nearZ = posZ;
            int nearY = posY;
            // Each slice spans a quarter of the direction vector; its end becomes the start of the
            // next slice.
            posX += stepX >> 2;
            posZ += stepZ >> 2;
            posY += stepY >> 2;
            endX = posX - originX;
            endZ = posZ;
            endY = posY;
            // Cleared first so a slice that fails the near-plane test keeps width 0 and is skipped
            // by every later pass.
            moneyValues[slice] = 0;
            projectScale[slice] = 0;
            // Depth 500 is the near plane; a slice is dropped only when its far end is also nearer
            // than that.
            if (endZ >= 500) {
                // clip the slice against the near plane
                if (nearZ < 500) {
                    // Moves the near point along the slice to depth 500 by linear interpolation;
                    // with nearZ 300 and endZ 700 the factor is 200 / 400, so nearX moves halfway
                    // toward endX.
                    nearX = (endX - nearX) * (500 - nearZ) / (endZ - nearZ) + nearX;
                    nearY = (endY - nearY) * (500 - nearZ) / (endZ - nearZ) + nearY;
                    nearZ = 500;
                }
                // Example: if camY2 were 1000 and nearZ 2000, scale = 4096000 / 2000 = 2048, so
                // world sizes appear at half size.
                int scale = (camY2 << 12) / nearZ;
                int screenY = baseRow2 - ((nearY - 100) * scale >> 12);
                // Column 200 is the centre of the 400-pixel-wide screen.
                int screenX = 200 + (nearX * scale >> 12);
                int screenW = roadWidth * scale >> 12;
                // Rounds the row up to an even number (57 becomes 58, 58 stays), matching the
                // two-line steps of the texture loop.
                int evenY = screenY + 1 & ~1;
                // Enforces a minimum width of 22 while keeping the slice centred: width 10 gives
                // screenX += -6. The minimum also keeps the texture frame index (width - 22) >> 3
                // from going negative.
                if (screenW < 22) {
                    screenX += screenW - 22 >> 1;
                    screenW = 22;
                } else if (screenW > 580) {
                    int excess = screenW - 580;
                    screenX += (excess >> 1) + excess * driftOffset / (originX << 1);
                    screenW = 580;
                }
                damageValues[slice] = screenX;
                projectBottomY[slice] = evenY;
                moneyValues[slice] = screenW;
                projectScale[slice] = scale;
            }
            segment++;
            if (segment >= cameraX3) {
                segment = 0;
            }
            // Heading accumulates across segments while pitch is recomputed absolutely from the
            // next segment.
            heading += segmentDeltaAngle[segment];
            pitch = segmentAngle[segment] - baseAngle;
        }
        // The loop leaves slice at 6, so this is the far edge of the last slice, cleared unless
        // the test below succeeds.
        moneyValues[slice] = 0;
        projectScale[slice] = 0;
        // The seventh edge is projected only when it lies in front and the depth step is positive;
        // otherwise width 0 makes the road pass skip row 5. No upper width cap applies here.
        if (endZ >= 500 && stepZ > 0) {
            int scale = (camY2 << 12) / endZ;
            int screenY = baseRow2 - ((endY - 100) * scale >> 12);
            int screenX = 200 + (endX * scale >> 12);
            int screenW = roadWidth * scale >> 12;
            int evenY = screenY + 1 & ~1;
            // Slice 6 is never stored by the loop, so its world position is written here for the
            // stripe and vector passes.
            segmentX[slice] = posX;
            rangeValues[slice] = posZ;
            delayValues[slice] = posY;
            if (screenW < 22) {
                screenX += screenW - 22 >> 1;
                screenW = 22;
            }
            damageValues[slice] = screenX;
            projectBottomY[slice] = evenY;
            moneyValues[slice] = screenW;
            projectScale[slice] = scale;
        }
        resetClip();
        drawViewport(0, 0, 400, 240);
        int bgWidth = mapLayer.frameWidth(1);
        mapLayer.frameHeight(1);
        int bgX = 0;
        // Fills the screen with the background colour, then tiles frame 1 of mapLayer from x 0 in
        // steps of its frame width.
        graphics.setColor(palette[colorIndex[1]]);
        Sprite.fillRect(graphics, 0, 0, 400, 240);
        for (; bgX < 400; bgX += bgWidth) {
            mapLayer.drawFrame(graphics, 1, bgX, 0, 0);
        }
        drawViewport(0, 0, 400, 240);
        // State carried between rows: previous lane counts detect layout changes, leftEdge and
        // rightEdge keep a side entity's outer edge, inRun marks an ongoing wall or entity run,
        // and leftWall/rightWall hold its sides.
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int inRun = 0;
        int leftWall = 0;
        int rightWall = 0;
        int seg = currentSegment;
        // Nothing is covered yet, so the open area is the whole screen height.
        screenBottom = 240;
        int topY = 240;
        // Open column window clipX to clipEnd, starting as the full screen shifted by cameraX;
        // walls narrow it for all farther rows.
        int clipX = 0 - cameraX;
        int clipW = 400;
        int clipEnd = clipX + 400;
        graphics.setColor(16711680);
        resetClip();
        // draw the road surface and walls from near to far
        for (int row = 0; row < 6; row++) {
            int leftDone = 0;
            int rightDone = 0;
            // A row needs both its edges projected; otherwise only the segment index advances.
            if (moneyValues[row] != 0 && moneyValues[row + 1] != 0) {
                // The window as it stands entering this row is saved; walls below may narrow it
                // further.
                clipBottom[row] = topY;
                clipLeft[row] = clipX;
                clipWidth[row] = clipW;
                int nearX = damageValues[row];
                int nearY = projectBottomY[row];
                int nearW = moneyValues[row];
                int farX = damageValues[row + 1];
                int farY = projectBottomY[row + 1];
                int farW = moneyValues[row + 1];
                int leftLanes = segmentFlags[seg] >> 2 & 3;
                int rightLanes = segmentFlags[seg] >> 4 & 3;
                int roadNearX;
                int roadFarX;
                int roadNearW;
                int roadFarW;
                // Without cut lanes the road keeps its full width; if the cut lanes reach
                // imageScale, the road collapses to a zero-width line at its centre.
                if (leftLanes <= 0 && rightLanes <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearW = nearW;
                    roadFarW = farW;
                } else if (leftLanes + rightLanes >= imageScale) {
                    roadNearX = nearX + (nearW >> 1);
                    roadFarX = farX + (farW >> 1);
                    roadNearW = 0;
                    roadFarW = 0;
                } else {
                    // Each lane is width / imageScale; e.g. imageScale 4, nearW 200, one left lane
                    // and none on the right give lanes of 50, so roadNearX moves right by 50 and
                    // roadNearW becomes 150.
                    int laneNearW = nearW / imageScale;
                    int laneFarW = farW / imageScale;
                    int cutNear = laneNearW * leftLanes;
                    int cutFar = laneFarW * leftLanes;
                    roadNearX = nearX + cutNear;
                    roadNearW = nearW - (cutNear + laneNearW * rightLanes);
                    roadFarX = farX + cutFar;
                    roadFarW = farW - (cutFar + laneFarW * rightLanes);
                }
                // A change in lane layout ends the current run so walls and entities re-read their
                // sides from this segment.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    inRun = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte flags = bulletFlags[seg];
                // Rows are painted only when the near edge is not above the screen top and the far
                // edge not below the screen bottom.
                if (nearY >= 0 && farY <= 240) {
                    int depth;
                    int fog;
                    // Fog weight from 0 to 256: with fogStart 2048 and depth 4096, fog = (2048 <<
                    // 8) / 4096 = 128.
                    if ((depth = rangeValues[row]) > fogStart) {
                        fog = (depth - fogStart << 8) / (6144 - fogStart);
                    } else {
                        fog = 0;
                    }
                    // Wall style; sides are read from bits 1 and 2 only at the start of a run, so
                    // later rows of the run keep them.
                    if ((flags & 0xc0) == 128) {
                        if (inRun == 0) {
                            leftWall = (flags & 1) != 0 ? 1 : 0;
                            rightWall = (flags & 2) != 0 ? 1 : 0;
                        }
                        // Wall colour alternates with segment parity before fog is blended in.
                        int wallBase = (seg & 1) == 0 ? colorEvenLane : colorFrameAlt;
                        int wallColor = blendColor(colorQuaternary, wallBase, fog);
                        graphics.setColor(wallColor);
                        int wallBottom = screenBottom;
                        if (leftWall != 0) {
                            int from;
                            int to;
                            // When the road edge slants outward, so the near end lies right of the
                            // far end, the row's saved clip is moved to start at the near road x.
                            if (roadNearX < roadFarX) {
                                from = roadNearX;
                                to = roadFarX;
                            } else {
                                from = roadFarX;
                                to = roadNearX;
                                if (roadNearX > clipX) {
                                    clipWidth[row] += clipLeft[row] - to;
                                    clipLeft[row] = to;
                                }
                            }
                            if (to > clipEnd) {
                                to = clipEnd;
                            }
                            // The wall is drawn only if it reaches past the open window; the first
                            // row of a run, or row 0, starts it at the screen's left edge.
                            if (to > clipX) {
                                if (inRun == 0 || row == 0) {
                                    from = 0 - cameraX;
                                }
                                if (from < clipX) {
                                    from = clipX;
                                }
                                graphics.fillRect(from, 0, to - from, wallBottom);
                                // Advancing clipX to the wall's inner edge stops every farther row
                                // from drawing over the wall.
                                clipW += clipX - to;
                                clipX = to;
                            }
                            leftDone = 1;
                        }
                        if (rightWall != 0) {
                            int to = roadNearX + roadNearW;
                            int from;
                            // Mirror of the left wall: endpoints are swapped when the far edge
                            // lies further right, and the row clip is then ended at the near road
                            // edge.
                            if ((from = roadFarX + roadFarW) > to) {
                                int swap = to;
                                to = from;
                                from = swap;
                                if (swap < clipEnd) {
                                    clipWidth[row] = from - clipLeft[row];
                                }
                            }
                            if (from < clipX) {
                                from = clipX;
                            }
                            if (from < clipEnd) {
                                if (inRun == 0 || row == 0) {
                                    to = 400 - cameraX;
                                }
                                if (to > clipEnd) {
                                    to = clipEnd;
                                }
                                graphics.fillRect(from, 0, to - from, wallBottom);
                                // The window now ends at the right wall's inner edge.
                                clipW = from - clipX;
                            }
                            rightDone = 1;
                        }
                        inRun = 1;
                    }
                    clipEnd = clipX + clipW;
                    // When the far edge projects lower than the near edge, the slice faces away;
                    // topY is raised to just below its near edge and saved as the row's bottom
                    // clip.
                    if (nearY < farY) {
                        if (nearY < topY) {
                            topY = nearY + 1;
                        }
                        clipBottom[row] = topY;
                    } else if (nearY >= farY) {
                        // Texture starts at the near edge but two lines above screenBottom, so
                        // rows already painted nearer the camera are not drawn over; a near edge
                        // below the screen starts at 238.
                        int lineY = nearY;
                        if (nearY >= screenBottom) {
                            lineY = screenBottom - 2;
                        } else if (lineY >= 240) {
                            lineY = 238;
                        }
                        if (farY < 0) {
                            farY = 0;
                        }
                        // Needs at least one line to paint and an open clip width.
                        if (lineY >= farY && clipWidth[row] > 0) {
                            int groundBase = (seg & 1) == 0 ? a_colorSEG_LINE1 : a_colorSEG_LINE2;
                            int groundColor = blendColor(colorTertiary, groundBase, fog);
                            // Side entity style: the low four bits select the entity, whose colour
                            // alternates with segment parity.
                            if ((flags & 0xc0) == 64) {
                                int entity = flags & 0xf;
                                int entityBase = a_mon_pic[entity][seg & 1];
                                int entityColor = blendColor(colorQuaternary, entityBase, fog);
                                int entityReach = entityIds[entity];
                                int farScale = projectScale[row + 1];
                                // At the start of a run the entity's sides come from entityFlags,
                                // and its outer edges start from the near road edges pushed out by
                                // its scaled reach.
                                if (inRun == 0) {
                                    leftWall = 0;
                                    rightWall = 0;
                                    byte entityFlag = entityFlags[entity];
                                    int nearReach = entityReach * projectScale[row] >> 12;
                                    if ((entityFlag & 1) != 0) {
                                        leftEdge = roadNearX - nearReach;
                                        leftWall = 1;
                                    }
                                    if ((entityFlag & 2) != 0) {
                                        rightEdge = roadNearX + roadNearW + nearReach;
                                        rightWall = 1;
                                    }
                                    inRun = 1;
                                }
                                int farReach = entityReach * farScale >> 12;
                                int leftLimit = 0;
                                if (leftWall != 0) {
                                    int oldEdge = leftEdge;
                                    int newEdge;
                                    // Each row moves the left edge from its value at the near line
                                    // to its new value at the far line, so the entity outline is
                                    // continuous across rows.
                                    leftEdge = newEdge = roadFarX - farReach;
                                    int fillColor = entityColor;
                                    int baseColor = groundColor;
                                    int limit = clipX;
                                    int top = farY;
                                    int bottom = nearY;
                                    int farRoadX = roadFarX + 4;
                                    int nearRoadX = roadNearX + 4;
                                    int edgeFar = newEdge;
                                    int edgeNear = oldEdge;
                                    int edgeBottom = bottom;
                                    int blockX;
                                    int blockY;
                                    int edgeMax;
                                    // If the edge crosses the clip limit, the row at which it
                                    // meets the limit is interpolated so the polygon stops there;
                                    // blockX is the inner x of the slanted part.
                                    if (edgeFar > edgeNear) {
                                        if (edgeNear < limit) {
                                            edgeBottom = top + (bottom - top) * (limit - edgeFar) / (edgeNear - edgeFar) + 1;
                                            edgeNear = limit;
                                        }
                                        blockX = edgeNear;
                                        blockY = top;
                                        edgeMax = edgeFar;
                                    } else {
                                        if (edgeFar < limit) {
                                            edgeFar = limit;
                                        }
                                        blockX = edgeFar;
                                        blockY = bottom;
                                        edgeMax = edgeNear;
                                    }
                                    int max;
                                    // Ground colour fills between the entity edge and 4 pixels
                                    // inside the road, the slanted part is one triangle, and the
                                    // area from the clip limit to blockX is filled solid in entity
                                    // colour.
                                    if ((max = Math.max(nearRoadX, farRoadX)) > limit) {
                                        if (max > edgeMax) {
                                            graphics.setColor(baseColor);
                                            Sprite.fillRect(graphics, blockX, top, max - blockX, bottom - top);
                                        }
                                        graphics.setColor(fillColor);
                                        if (edgeMax > limit) {
                                            drawPolygon(edgeNear, edgeBottom, edgeFar, top, blockX, blockY);
                                        }
                                        if (blockX > limit) {
                                            Sprite.fillRect(graphics, limit, top, blockX - limit, bottom - top);
                                        }
                                    }
                                    leftDone = 1;
                                    // Stops the right-side ground fill from reaching past the left
                                    // road edge.
                                    leftLimit = Math.max(roadNearX, roadFarX);
                                }
                                if (rightWall != 0) {
                                    int oldEdge = rightEdge;
                                    int newEdge;
                                    // Mirror of the left side, pushing the edge out to the right
                                    // of the road by the scaled reach.
                                    rightEdge = newEdge = roadFarX + roadFarW + farReach;
                                    int fillColor = entityColor;
                                    int baseColor = groundColor;
                                    int limit = clipEnd;
                                    int minX = leftLimit;
                                    int top = farY;
                                    int bottom = nearY;
                                    int farRoadX = roadFarX + roadFarW - 4;
                                    int nearRoadX = roadNearX + roadNearW - 4;
                                    int edgeFar = newEdge;
                                    int edgeNear = oldEdge;
                                    int edgeBottom = bottom;
                                    int blockX;
                                    int edgeMin;
                                    int blockY;
                                    if (edgeFar < edgeNear) {
                                        if (edgeNear > limit) {
                                            edgeBottom = top + (bottom - top) * (limit - edgeFar) / (edgeNear - edgeFar) + 1;
                                            edgeNear = limit;
                                        }
                                        blockX = edgeNear;
                                        edgeMin = edgeFar;
                                        blockY = top;
                                    } else {
                                        if (edgeFar > limit) {
                                            edgeFar = limit;
                                        }
                                        blockX = edgeFar;
                                        edgeMin = edgeNear;
                                        blockY = bottom;
                                    }
                                    int min;
                                    if ((min = Math.min(nearRoadX, farRoadX)) < limit) {
                                        if (min < edgeMin) {
                                            graphics.setColor(baseColor);
                                            if (min < minX) {
                                                min = minX;
                                            }
                                            Sprite.fillRect(graphics, min, top, blockX - min, bottom - top);
                                        }
                                        graphics.setColor(fillColor);
                                        if (edgeMin < limit) {
                                            drawPolygon(edgeNear, edgeBottom, edgeFar, top, blockX, blockY);
                                        }
                                        if (blockX < limit) {
                                            Sprite.fillRect(graphics, blockX, top, limit - blockX, bottom - top);
                                        }
                                    }
                                    rightDone = 1;
                                }
                            }
                            // A side with no wall or entity gets plain ground from the clip edge
                            // to 4 pixels inside the road edge, so no gap opens next to the
                            // texture.
                            if (leftDone == 0) {
                                int min = Math.min(Math.max(roadNearX, roadFarX) + 4, clipEnd);
                                if (clipX < min) {
                                    graphics.setColor(groundColor);
                                    Sprite.fillRect(graphics, clipX, farY, min - clipX, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int max = Math.max(Math.min(roadNearX + roadNearW, roadFarX + roadFarW) - 4, clipX);
                                if (clipEnd > max) {
                                    graphics.setColor(groundColor);
                                    Sprite.fillRect(graphics, max, farY, clipEnd - max, nearY - farY);
                                }
                            }
                            // step the road texture two screen lines at a time in 16.16 fixed point
                            int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                            int wStep = (farW - nearW << 16) / (farY - nearY - 1);
                            // Advances the start values from nearY to the capped first line.
                            int lineX = (nearX << 16) + (lineY - nearY) * xStep;
                            int lineW = (nearW << 16) + (lineY - nearY) * wStep;
                            // Steps are doubled because each drawn strip is two lines tall.
                            int xStep2 = xStep << 1;
                            int wStep2 = wStep << 1;
                            // Texture is drawn only when cut lanes leave part of the road.
                            if (leftLanes + rightLanes < imageScale) {
                                Image[] images = frameImages;
                                while (lineY >= farY) {
                                    int rowWidth = lineW >> 16;
                                    // Picks the image for this width: 102 pixels gives (102 - 22)
                                    // >> 3 = 10.
                                    int frame = rowWidth - 22 >> 3;
                                    int width = images[frame].getWidth();
                                    // Centres the image, whose width may differ from the row
                                    // width, on the row.
                                    int drawX = (lineX >> 16) - (width - rowWidth >> 1);
                                    // Crops the cut lanes using the per-image lane width.
                                    int srcX = frameWidthScale[frame] * leftLanes;
                                    int destX = drawX + srcX;
                                    int srcW = width - (srcX + frameWidthScale[frame] * rightLanes);
                                    int overLeft;
                                    // Clips the strip to this row's saved window on both sides.
                                    if ((overLeft = destX - clipLeft[row]) < 0) {
                                        srcW += overLeft;
                                        srcX -= overLeft;
                                        destX = clipLeft[row];
                                    }
                                    int overRight;
                                    if ((overRight = clipLeft[row] + clipWidth[row] - (destX + srcW)) < 0) {
                                        srcW += overRight;
                                    }
                                    if (srcW > 0) {
                                        Sprite.drawRegion(graphics, images[frame], srcX, 0, srcW, 2, 0, destX, lineY, 20);
                                    }
                                    lineY -= 2;
                                    lineX -= xStep2;
                                    lineW -= wStep2;
                                }
                                // screenBottom becomes the last line painted, so the next row
                                // starts above it.
                                screenBottom = lineY + 2;
                            } else {
                                // A fully cut road paints nothing in texture, so the covered area
                                // reaches up to the far edge.
                                screenBottom = farY;
                            }
                        }
                    }
                }
                seg++;
                if (seg >= cameraX3) {
                    seg = 0;
                }
                // Bit 0x20 ends the run after this row, so the next row re-reads its sides.
                if ((flags & 0x20) != 0) {
                    inRun = 0;
                }
            } else {
                seg++;
                if (seg >= cameraX3) {
                    seg = 0;
                }
            }
        }
        // lane markings and side lines
        for (int row = 0; row < 6; row++) {
            // seg continues from where the road pass stopped, so dashes follow (currentSegment + 7
            // + row) parity and shift as the camera segment advances.
            seg++;
            if (seg >= cameraX3) {
                seg = 0;
            }
            // Left and right values are the same here; each y is the projected row plus 1.
            int nearScaleL = projectScale[row];
            int nearScaleR = projectScale[row];
            int farScaleL = projectScale[row + 1];
            int farScaleR = projectScale[row + 1];
            int nearHeightL = delayValues[row];
            int nearHeightR = delayValues[row];
            int farHeightL = delayValues[row + 1];
            int farHeightR = delayValues[row + 1];
            int nearYL = baseRow2 - ((nearHeightL - 100) * nearScaleL >> 12) + 1;
            int nearYR = baseRow2 - ((nearHeightR - 100) * nearScaleR >> 12) + 1;
            int farYL = baseRow2 - ((farHeightL - 100) * farScaleL >> 12) + 1;
            int farYR = baseRow2 - ((farHeightR - 100) * farScaleR >> 12) + 1;
            if (seg % 2 == 0) {
                // Centre dash 100 world units wide around the slice's lateral position, drawn as
                // two triangles.
                int centerNearL = -50 + segmentX[row];
                int centerNearR = 50 + segmentX[row];
                int centerFarL = -50 + segmentX[row + 1];
                int centerFarR = 50 + segmentX[row + 1];
                int centerX1 = 200 + (centerNearL * nearScaleL >> 12);
                int centerX2 = 200 + (centerNearR * nearScaleR >> 12);
                int centerX3 = 200 + (centerFarL * farScaleL >> 12);
                int centerX4 = 200 + (centerFarR * farScaleR >> 12);
                graphics.setColor(16777215);
                // Quads are drawn only when the far edge is above the near one; unprojected edges
                // have scale 0, collapse to one point and are skipped.
                if (farYL < nearYL && farYR < nearYR) {
                    drawPolygon(centerX1, nearYL, centerX2, nearYR, centerX3, farYL);
                    drawPolygon(centerX2, nearYR, centerX3, farYL, centerX4, farYR);
                }
            }
            // Left stripe spans world x from -680 - originX/2 to -560 - originX/2 relative to the
            // slice.
            int leftNearL = -580 - (originX >> 1) - 160 + segmentX[row] + 60;
            int leftNearR = -580 - (originX >> 1) - 40 + segmentX[row] + 60;
            int leftFarL = -580 - (originX >> 1) - 160 + segmentX[row + 1] + 60;
            int leftFarR = -580 - (originX >> 1) - 40 + segmentX[row + 1] + 60;
            int leftX1 = 200 + (leftNearL * nearScaleL >> 12);
            int leftX2 = 200 + (leftNearR * nearScaleR >> 12);
            int leftX3 = 200 + (leftFarL * farScaleL >> 12);
            int leftX4 = 200 + (leftFarR * farScaleR >> 12);
            graphics.setColor(16777215);
            if (farYL < nearYL && farYR < nearYR) {
                drawPolygon(leftX1, nearYL, leftX2, nearYR, leftX3, farYL);
                drawPolygon(leftX2, nearYR, leftX3, farYL, leftX4, farYR);
            }
            // Right stripe mirrors the left, from 560 + originX/2 to 680 + originX/2.
            int rightNearL = 580 + (originX >> 1) + 40 + segmentX[row] - 60;
            int rightNearR = 580 + (originX >> 1) + 160 + segmentX[row] - 60;
            int rightFarL = 580 + (originX >> 1) + 40 + segmentX[row + 1] - 60;
            int rightFarR = 580 + (originX >> 1) + 160 + segmentX[row + 1] - 60;
            int rightX1 = 200 + (rightNearL * nearScaleL >> 12);
            int rightX2 = 200 + (rightNearR * nearScaleR >> 12);
            int rightX3 = 200 + (rightFarL * farScaleL >> 12);
            int rightX4 = 200 + (rightFarR * farScaleR >> 12);
            if (farYL < nearYL && farYR < nearYR) {
                drawPolygon(rightX1, nearYL, rightX2, nearYR, rightX3, farYL);
                drawPolygon(rightX2, nearYR, rightX3, farYL, rightX4, farYR);
            }
        }
        // The window left over after all walls is kept in index 6 for the horizon.
        clipLeft[6] = clipX;
        clipWidth[6] = clipW;
        resetClip();
        // horizon layer, drawn twice so that it wraps around
        int horizonH = mapLayer.frameHeight(0);
        int horizonBottom;
        // A horizon ending at row 200 is extended to 275; either way it is then cut at
        // screenBottom so it never covers painted road.
        if ((horizonBottom = hudTop + horizonH) == 200) {
            horizonBottom = 275;
        }
        if (horizonBottom > screenBottom) {
            horizonH = screenBottom - hudTop;
            horizonBottom = screenBottom;
        }
        if (clipWidth[6] > 0) {
            if (horizonH > 0) {
                int spanX;
                int spanW;
                // First copy starts at menuIndex - cameraX; its clip runs from there (or the
                // window's left) to the window's or screen's right end, and is empty when the
                // screen ends left of the window.
                if (cameraX + 400 < clipLeft[6]) {
                    spanX = clipLeft[6];
                    spanW = 0;
                } else {
                    spanX = Math.max(clipLeft[6], menuIndex - cameraX);
                    spanW = Math.min(clipLeft[6] + clipWidth[6], cameraX + 400) - spanX;
                }
                // The clip reaches 65 rows above hudTop and 127 pixels wider, matching the 127
                // offset in the draw position.
                Sprite.setClip(graphics, spanX, hudTop - 65, spanW + 127, horizonH + 65);
                if (spanW > 0) {
                    mapLayer.drawFrame(graphics, 0, menuIndex - cameraX + 127, hudTop, 0);
                }
                int wrapX;
                int wrapW;
                // Second copy sits 400 pixels to the left and covers from the screen's left edge
                // up to menuIndex, so the two copies span the width whatever menuIndex is.
                if (menuIndex - cameraX < clipLeft[6]) {
                    wrapX = clipLeft[6];
                    wrapW = 0;
                } else {
                    wrapX = Math.max(clipLeft[6], -cameraX);
                    wrapW = Math.min(clipLeft[6] + clipWidth[6], menuIndex - cameraX) - wrapX;
                }
                Sprite.setClip(graphics, wrapX, hudTop - 65, wrapW + 127, horizonH + 65);
                if (wrapW > 0) {
                    mapLayer.drawFrame(graphics, 0, -400 + menuIndex - cameraX + 127, hudTop, 0);
                }
                // Restores the window so the fill below stays inside it.
                Sprite.setClip(graphics, clipLeft[6], 0, clipWidth[6], 240);
            }
            // Ground colour fills between the horizon's bottom and the first painted road row.
            if (horizonBottom < screenBottom) {
                graphics.setColor(colorTertiary);
                Sprite.fillRect(graphics, 0 - cameraX, horizonBottom, 400, screenBottom - horizonBottom);
            }
        }
        // Actors are queued only after the road pass; the layer pass reads sortedActors and
        // pathableActors with the counts cleared in the projection loop.
        if (!finished) {
            for (int i = 0; i < bodyParts.length; i++) {
                insertSortedActor(bodyParts[i]);
            }
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            insertSortedActor(brakeButton);
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            insertSortedActor(baseUnit);
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            insertSortedActor(accelButton);
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            insertSortedActor(boost);
        }
        insertSortedActor(player);
        int cellW = 0;
        int cellH = 0;
        int cellStepX = 0;
        int cellStepY = 0;
        // Example: segmentX[0] 0 and segmentX[3] 300 give 30 pixels of shift for the speed lines.
        radarSpacing = (segmentX[3] - segmentX[0]) / 10;
        // scenery and actors, from far to near
        for (int layer = 5; layer >= 0; layer--) {
            resetClip();
            Sprite.clipRect(graphics, clipLeft[layer], 0, clipWidth[layer], clipBottom[layer]);
            int segIndex = drawSegmentIndex[layer];
            int worldX = segmentX[layer];
            int depth = rangeValues[layer];
            int worldY = delayValues[layer];
            int scale = projectScale[layer];
            int fog;
            if (depth > fogStart) {
                fog = (depth - fogStart << 8) / (6144 - fogStart);
            } else {
                fog = 0;
            }
            // In difficulties 0, 1 and 5 outside modes 2 and 3, the music player is drawn behind
            // at layer 4 and ahead after layer 0.
            if ((difficulty == 1 || difficulty == 0 || difficulty == 5) && gameMode != 2 && gameMode != 3
                    && musicPlayer.visible && layer == 4) {
                musicPlayer.drawBehind();
            }
            byte flags;
            // Overhead structure: two side posts and a top band, all extending up to roofY.
            if ((flags = bulletFlags[segIndex]) != 0 && (flags & 0xc0) == 192) {
                int left;
                int right;
                int top;
                // At the nearest slice the structure spans the whole screen and its band starts at
                // row 0.
                if (layer == 0) {
                    left = 0 - cameraX;
                    right = 400 - cameraX;
                    top = 0;
                } else {
                    right = (left = damageValues[layer]) + moneyValues[layer];
                    top = baseRow2 - ((worldY + wallHeight) * scale >> 12);
                }
                // Inside a run of structures the colour alternates with segment parity; an
                // isolated one uses colorTrim with fog.
                if ((bulletFlags[segIndex - 1] & 0xc0) == 192 && (bulletFlags[segIndex + 1] & 0xc0) == 192) {
                    // Side width is span * wallSpread / 1024: span 200 with wallSpread 256 gives
                    // 50. roofY lies above top by (bottom - top) * wallRise / wallHeight.
                    int side = (right - left) * wallSpread >> 10;
                    int bottom = projectBottomY[layer];
                    int roofY = top - (bottom - top) * wallRise / wallHeight;
                    int color;
                    if ((segIndex & 1) == 0) {
                        color = colorLeft;
                    } else {
                        color = colorRight;
                    }
                    graphics.setColor(color);
                    drawClipped(left - side, roofY, side, bottom - roofY);
                    drawClipped(right, roofY, side, bottom - roofY);
                    drawClipped(left, roofY, right - left, top - roofY);
                } else {
                    int side = (right - left) * wallSpread >> 10;
                    int bottom = projectBottomY[layer];
                    int roofY = top - (bottom - top) * wallRise / wallHeight;
                    int color = colorTrim;
                    if (fog > 0) {
                        color = blendColor(colorQuaternary, color, fog);
                    }
                    graphics.setColor(color);
                    drawClipped(left - side, roofY, side, bottom - roofY);
                    drawClipped(right, roofY, side, bottom - roofY);
                    drawClipped(left, roofY, right - left, top - roofY);
                }
            }
            short decor;
            // Decorations are drawn only for slices farther than depth 500.
            if ((decor = decorCodes[segIndex]) != 0 && depth > 500) {
                // vector shapes: color, rectangle, triangle and line commands
                if ((decor & 0xf000) == 12288 && layer != 0 && layer < 15) {
                    int mirrored = (decor & 0x800) != 0 ? 1 : 0;
                    int shape = decor & 0x7ff;
                    int color = 0;
                    for (int partIndex = 0; partIndex < layerTypes[shape]; partIndex++) {
                        short[] cmd;
                        if ((cmd = layerFrames[shape][partIndex])[0] == 0) {
                            // Packs the three components as (cmd[1] << 16) + (cmd[2] << 8) +
                            // cmd[3].
                            color = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
                            if (fog != 0) {
                                color = blendColor(colorQuaternary, color, fog);
                            }
                        } else if (cmd[0] == 1) {
                            int x2;
                            int x1;
                            // Mirroring negates the offset and keeps the rectangle's width.
                            if (mirrored != 0) {
                                x1 = (x2 = -cmd[1] + worldX) - cmd[3];
                            } else {
                                x2 = (x1 = cmd[1] + worldX) + cmd[3];
                            }
                            int y1;
                            int y2 = (y1 = cmd[2] + worldY) + cmd[4];
                            int left = 200 + (x1 * scale >> 12);
                            int right = 200 + (x2 * scale >> 12);
                            int top = baseRow2 - ((y2 - 100) * scale >> 12);
                            int bottom = baseRow2 - ((y1 - 100) * scale >> 12);
                            graphics.setColor(color);
                            drawClipped(left, top, right - left, bottom - top);
                        } else if (cmd[0] == 2) {
                            // Bits 14 and up of a vertex's y word pick a slice offset from this
                            // layer, the low 13 bits its height: 16400 (0x4010) gives the next
                            // slice at height 16.
                            int rowA = layer + (cmd[2] >> 14);
                            int rowB = layer + (cmd[4] >> 14);
                            int rowC = layer + (cmd[6] >> 14);
                            if (rowA < 6 && rowB < 6 && rowC < 6) {
                                int scaleA = projectScale[rowA];
                                int scaleB = projectScale[rowB];
                                int scaleC = projectScale[rowC];
                                // A zero scale marks an unprojected edge, so the triangle is
                                // skipped.
                                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                    int yA = (cmd[2] & 0x1fff) + delayValues[rowA];
                                    int yB = (cmd[4] & 0x1fff) + delayValues[rowB];
                                    int yC = (cmd[6] & 0x1fff) + delayValues[rowC];
                                    int xA;
                                    int xB;
                                    int xC;
                                    if (mirrored != 0) {
                                        xA = -cmd[1] + segmentX[rowA];
                                        xB = -cmd[3] + segmentX[rowB];
                                        xC = -cmd[5] + segmentX[rowC];
                                    } else {
                                        xA = cmd[1] + segmentX[rowA];
                                        xB = cmd[3] + segmentX[rowB];
                                        xC = cmd[5] + segmentX[rowC];
                                    }
                                    int screenXA = 200 + (xA * scaleA >> 12);
                                    int screenXB = 200 + (xB * scaleB >> 12);
                                    int screenXC = 200 + (xC * scaleC >> 12);
                                    int screenYA = baseRow2 - ((yA - 100) * scaleA >> 12);
                                    int screenYB = baseRow2 - ((yB - 100) * scaleB >> 12);
                                    int screenYC = baseRow2 - ((yC - 100) * scaleC >> 12);
                                    graphics.setColor(color);
                                    drawPolygon(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                }
                            }
                        } else if (cmd[0] == 3) {
                            int rowA = layer + (cmd[2] >> 14);
                            int rowB = layer + (cmd[4] >> 14);
                            // Lines may use edge 6, which holds the far end of slice 5.
                            if (rowA <= 6 && rowB <= 6) {
                                int scaleA = projectScale[rowA];
                                int scaleB = projectScale[rowB];
                                if (scaleA != 0 && scaleB != 0) {
                                    int yA = (cmd[2] & 0x1fff) + delayValues[rowA];
                                    int yB = (cmd[4] & 0x1fff) + delayValues[rowB];
                                    int xA;
                                    int xB;
                                    if (mirrored != 0) {
                                        xA = -cmd[1] + segmentX[rowA];
                                        xB = -cmd[3] + segmentX[rowB];
                                    } else {
                                        xA = cmd[1] + segmentX[rowA];
                                        xB = cmd[3] + segmentX[rowB];
                                    }
                                    int screenXA = 200 + (xA * scaleA >> 12);
                                    int screenXB = 200 + (xB * scaleB >> 12);
                                    int screenYA = baseRow2 - ((yA - 100) * scaleA >> 12);
                                    int screenYB = baseRow2 - ((yB - 100) * scaleB >> 12);
                                    graphics.setColor(color);
                                    Sprite.drawLine(graphics, screenXA, screenYA, screenXB, screenYB);
                                }
                            }
                        }
                    }
                }
                // roadside building with a grid of windows
                if ((decor & 0xf000) == 8192) {
                    if (layer >= 5) {
                        continue;
                    }
                    int mirrored = (decor & 0x800) != 0 ? 1 : 0;
                    int shape = decor & 0x7ff;
                    // Building placed sideSpread outside the road edge; mirroring moves it to the
                    // same distance on the left.
                    int offsetX = originX + sideSpread;
                    short width = decorWidth[shape];
                    if (mirrored != 0) {
                        offsetX = -offsetX - width;
                    }
                    int offsetEnd = offsetX + width;
                    int left = 200 + ((worldX + offsetX) * scale >> 12);
                    int right = 200 + ((worldX + offsetEnd) * scale >> 12);
                    int top = baseRow2 - ((worldY + decorHeight[shape] - 100) * scale >> 12);
                    int bottom = baseRow2 - ((worldY - 100) * scale >> 12);
                    int nextScale = projectScale[layer + 1];
                    int nextY = delayValues[layer + 1];
                    int nextTop = baseRow2 - ((nextY + decorHeight[shape] - 100) * nextScale >> 12);
                    int nextBottom = baseRow2 - ((nextY - 100) * nextScale >> 12);
                    // Front face colour is blended toward 0 with speed as the weight, then fogged.
                    int frontColor = blendColor(pathX[shape], 0, speed);
                    if (fog != 0) {
                        frontColor = blendColor(colorQuaternary, frontColor, fog);
                    }
                    graphics.setColor(frontColor);
                    drawClipped(left, top, right - left, bottom - top);
                    // One window column per 400 units of width and one row per 600 of height;
                    // width 1200 gives 3 columns, so a 90-pixel face has 30-pixel cells with
                    // 15-pixel windows set 7 pixels in.
                    int columns = decorWidth[shape] / 400;
                    int rows = decorHeight[shape] / 600;
                    if (columns != 0) {
                        cellW = (cellStepX = (right - left) / columns) >> 1;
                    }
                    if (rows != 0) {
                        cellH = (cellStepY = (bottom - top) / rows) >> 1;
                    }
                    int windowColor = blendColor(3782655, 0, speed);
                    if (fog != 0) {
                        windowColor = blendColor(colorQuaternary, windowColor, fog);
                    }
                    graphics.setColor(windowColor);
                    if (columns != 0 && rows != 0) {
                        for (int column = 0; column < columns; column++) {
                            for (int line = 0; line < rows; line++) {
                                drawClipped(left + cellStepX * column + (cellStepX >> 2),
                                        top + cellStepY * line + (cellStepY >> 2), cellW, cellH);
                            }
                        }
                    }
                    int nextRight = 200 + ((segmentX[layer + 1] + offsetEnd) * nextScale >> 12);
                    int nextLeft = 200 + ((segmentX[layer + 1] + offsetX) * nextScale >> 12);
                    // If the building's right end moves right at the next slice, its right side
                    // face shows; otherwise the left face is drawn, each as two triangles between
                    // the two slices.
                    if (nextRight > right) {
                        int sideColor = blendColor(pathX[shape], 16777215, gravity);
                        if (fog != 0) {
                            sideColor = blendColor(colorQuaternary, sideColor, fog);
                        }
                        graphics.setColor(sideColor);
                        drawPolygon(right, top, nextRight, nextTop, right, bottom);
                        drawPolygon(nextRight, nextTop, right, bottom, nextRight, nextBottom);
                    } else {
                        int sideColor = blendColor(pathX[shape], 0, jumpHeight);
                        if (fog != 0) {
                            sideColor = blendColor(colorQuaternary, sideColor, fog);
                        }
                        graphics.setColor(sideColor);
                        drawPolygon(nextLeft, nextTop, left, top, nextLeft, nextBottom);
                        drawPolygon(left, top, nextLeft, nextBottom, left, bottom);
                    }
                }
                // scaled sprite
                if ((decor & 0xf000) == 4096) {
                    int mirrored = (decor & 0x800) != 0 ? 1 : 0;
                    int shape = decor & 0x7ff;
                    // Sprite scale is (640 + boostTimer2 << 12) / depth capped at 4096:
                    // boostTimer2 0 and depth 1280 give 2048.
                    short spriteOffsetX = animFrames[shape];
                    int spriteId = animIndices[shape] & 0xff;
                    int spriteWorldX = spriteOffsetX + worldX;
                    int spriteWorldY = enemyX[spriteId] + worldY;
                    drawSprite(spriteId + 11, Math.min(4096, (640 + boostTimer2 << 12) / depth),
                            200 + (spriteWorldX * scale >> 12), baseRow2 - (spriteWorldY * scale >> 12),
                            mirrored != 0 ? 3 : 2);
                }
            }
            // Shadows are drawn before actors so actors cover them.
            if (layer <= 12) {
                Hero[] shadows = pathableActors[layer];
                short shadowCount = actorListLens[layer];
                for (int n = 0; n < shadowCount; n++) {
                    shadows[n].drawShadow();
                }
                Hero[] actors = sortedActors[layer];
                short actorCount = cooldowns[layer];
                for (int n = 0; n < actorCount; n++) {
                    actors[n].draw();
                }
            }
            if ((difficulty == 1 || difficulty == 0 || difficulty == 5) && gameMode != 2 && gameMode != 3
                    && musicPlayer.visible && layer == 0) {
                musicPlayer.drawAhead();
            }
        }
        resetClip();
        // speed lines
        if (!finished && player.effectLevel > 1) {
            resetClip();
            int areaH = 238;
            int areaW = 398;
            int areaX = 1;
            int areaY = 1;
            Sprite.clipRect(graphics, areaX - cameraX, areaY - cameraY2, areaW, areaH);
            for (int line = 0; line < 5; line++) {
                // Direction is the line's angle scaled by 16; with a table value of 4096, the
                // start point lies 320 pixels out from the centre (200, 130 + gearAngle).
                int dirX = MathUtil.sin[512 - randomPool[line][0] & 0x7ff] << 4;
                int dirY = MathUtil.sin[randomPool[line][0] & 0x7ff] << 4;
                // Length shrinks with gearAngle: gearAngle 0 and adjustment 40 give 10, so the end
                // lies 160 pixels out (at a table value of 4096), shifted by radarSpacing.
                int length = (60 - gearAngle + randomPool[line][1]) / 10;
                // Angles from 624 to 1416 of the 2048-step circle use the first colour, all others
                // the second.
                if (randomPool[line][0] >= 624 && randomPool[line][0] <= 1416) {
                    graphics.setColor(a_colorBG_FLARE);
                } else {
                    graphics.setColor(a_colorWALL1);
                }
                Sprite.drawLine(graphics, 200 + (dirX * 20 >> 12), 130 + gearAngle + (dirY * 20 >> 12),
                        200 + radarSpacing + (dirX * length >> 12), 130 + gearAngle + (dirY * length >> 12));
            }
            if (player.effectLevel > 2) {
                int frame = blinkTick >> 1 & 7;
                int[] colors = carColors[frame];
                for (int n = 0; n < colors.length; n++) {
                    graphics.setColor(14600869);
                }
            }
        }
    }
}
