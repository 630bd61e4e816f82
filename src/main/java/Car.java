/**
 * Models every moving actor on the track: the player's car (kind 0), opponents, traffic, the pit
 * car, the partner car and pickups, all told apart by kind. A track position is lap, segment and
 * segPos, which is measured in 1/1024 of a segment, plus lateralPos across the road. moveAlong
 * keeps segPos in range by carrying whole segments into segment and lap, and trackDistance turns
 * two such positions into one signed distance. The per-kind update methods set a target speed and
 * a steering target, and applyPhysics then integrates speed, sideways motion, jumps and wall
 * contact, saving the previous-frame position first so that checkCollision and checkTrackEvents
 * can sweep between the two. Crashes start in startCrash and count down in updateCrash.
 * projectToScreen stores the screen position that draw, drawShadow and drawMarker read, while the
 * static fields hold state shared by all cars: the player's gear, nitro and shake timers, the lane
 * table and the per-slot durability and place.
 */
final class Car {

    /**
     * Actor type. Kind 0 is the player's car, and draw has a case for each of kinds 1, 2, 3, 4, 6
     * and 7. In checkCollision, kind 4 acts as a pickup and kind 6 only reports the hit.
     */
    int kind;
    boolean active;
    /**
     * AI state. placeAt resets it to -1. The pit car moves through phases 0 to 2 and opponents
     * through phases 0 to 3.
     */
    int aiPhase;
    /**
     * Row in slotStats for opponents and the pit car. placeAt sets it to -1 (no slot), except for
     * kind 0, which gets 2, or 3 in game mode 6.
     */
    int slot;
    int gridIndex;
    /**
     * Handling values. stats[0] divides the steering response and stats[1] the sideways damping in
     * applyPhysics, stats[3] is doubled for some opponents, stats[4] is the car's width and
     * stats[5] its length.
     */
    short[] stats;
    int paintCount;
    /**
     * Fraction of the gap to targetSpeed that applyPhysics closes each step: elapsed * accelRate /
     * 4096, capped at the whole gap.
     */
    int accelRate;
    /**
     * Speed lost per 4096 units of elapsed time when targetSpeed is 0.
     */
    int drag;
    /**
     * Target speed for each drive mode. The player's entries 1 and 2 also set the pace of the
     * opponents and the pit car.
     */
    int[] throttleTable;
    /**
     * Speed thresholds for the shared gear counter. The gear rises while speed is above
     * gearLimits[gear] and falls while it is below gearLimits[gear - 1].
     */
    int[] gearLimits;
    boolean human;
    /**
     * Drive mode, which indexes throttleTable: 0 after braking, 1 cruising, 2 and 3 the two nitro
     * levels.
     */
    int mode;
    /**
     * Forward speed. applyPhysics turns it into travelDist = (speed * elapsed >> 12) / 40 units of
     * 1/1024 segment.
     */
    int speed;
    int targetSpeed;
    /**
     * Speed change from the throttle or drag step of the last applyPhysics call. updatePlayer
     * compares speed with speed - speedDelta to raise flag 0x10000.
     */
    int speedDelta;
    /**
     * Forward movement of the last physics step, in 1/1024 segment. checkCollision uses it as the
     * forward velocity of each car.
     */
    private int travelDist;
    /**
     * Sideways speed that full steering aims for; clampTarget also sets it to 1/64 of its steering
     * offset. A pickup reuses it to hold the segment of its track event, and after collection to
     * hold its rebound distance.
     */
    int steer;
    /**
     * Sideways velocity. applyPhysics adds lateralSpeed * elapsed >> 12 to lateralPos, or half of
     * that in the air.
     */
    int lateralSpeed;
    /**
     * Body tilt from -2 to 2, used to pick sprite frames. A pickup reuses it as its sprite index,
     * objectKind + 6.
     */
    private int lean;
    private int prevLean;
    /**
     * Skid state: 0 when not skidding. During a skid, applyPhysics sets lateralSpeed from -steer
     * for 1 and from +steer for 2.
     */
    int driftDir;
    /**
     * True on the first frame of a skid, so that lean uses the in-between frame (±1) once.
     */
    private boolean skidStarting;
    /**
     * Set when a skid must end. The next lean step in updatePlayer then shows ±1 and calls
     * clearSkid.
     */
    private boolean skidEnding;
    /**
     * Segment index, which moveAlong keeps within 0 to segmentCount - 1.
     */
    int segment;
    /**
     * Segment at the start of the last physics step; checkTrackEvents walks from here to segment.
     */
    int lastSegment;
    /**
     * Sideways offset from the road centre, negative to the left. It is checked against leftLimit
     * and rightLimit.
     */
    int lateralPos;
    private int prevLateral;
    /**
     * Position inside the segment, 0 to 1023 after moveAlong.
     */
    int segPos;
    int lastSegPos;
    /**
     * Height above the road, where 0 means grounded. A jump starts by setting it to 1 so that
     * applyPhysics integrates it.
     */
    int altitude;
    /**
     * Highest altitude of the current jump; it scales the landing shake in updatePlayer.
     */
    private int peakAltitude;
    int lap;
    int prevLap;
    /**
     * Written by projectToScreen and read by the draw methods.
     */
    private int screenX;
    private int screenY;
    private int screenScale;
    /**
     * Serves two uses: applyPhysics stores the slope angle of the current segment here, and a
     * collected pickup stores its sideways offset from the player for the rebound.
     */
    private int pushOffset;
    /**
     * For a pickup, the reward type taken from objectSprites. For the human player, draw sets it
     * to 1 in the air and early in a nitro stint, and this picks spark entry 5.
     */
    private int pickupType;
    /**
     * Upward speed with 12 fraction bits. Gravity takes elapsed * 2200 from it in each airborne
     * step.
     */
    private int verticalSpeed;
    /**
     * True only on the physics step in which a jump touched down.
     */
    private boolean landed;
    /**
     * Set by each applyPhysics call: 0 for no contact, 1 when the car is partly past a road limit,
     * 2 when it is wholly past one.
     */
    private int wallHit;
    /**
     * 1 for the left limit and 2 for the right. It keeps its last value while wallHit is 0.
     */
    private int wallSide;
    /**
     * Set by startCrash. While it is true, applyPhysics leaves speed and lateralSpeed to the crash
     * code.
     */
    boolean crashed;
    /**
     * Counts down in updateCrash: from 1600 for a bump, from 12000 for a spin.
     */
    int penaltyTimer;
    /**
     * True for the spin crashes (hit types 0 and 4) rather than a bump.
     */
    boolean spinning;
    /**
     * Once set, updateOpponent uses a cruise speed of 0, which is raised to its floor of half the
     * player's throttleTable[1].
     */
    private boolean holdBack;
    /**
     * For a collected pickup, the rebound that counts down from 1200. For the pit car, a period
     * started at 2000 during which it keeps 500 to the player's side.
     */
    int reboundTimer;
    /**
     * Turned into the pit car's durability as 100 * playerSteer >> 7.
     */
    static int playerSteer;
    /**
     * Number of spark groups. Each group uses six entries of the four spark arrays, so group g
     * reads index g * 6 + 0 to 5.
     */
    static int sparkCount;
    static byte[] sparkX;
    static byte[] sparkY;
    static byte[] sparkFrame;
    static byte[] sparkFlip;
    /**
     * Vertical jitter from SoundPlayer.randomRange(-1, 2), added to the player sprite's y.
     */
    private static int shakeY;
    /**
     * Time until shakeY is drawn again; updateShake refills it.
     */
    private static int shakeTimer;
    /**
     * Runs from 1600 down to 0 while an object-hit animation plays over the player.
     */
    static int hitAnimTimer;
    private static int hitSpriteIndex;
    private static int hitAnim;
    private static int hitOffset;
    static int gear = 1;                // the gear shifts between 1 and the last gear limit
    /**
     * Effect animation behind the player, or -1 for none. rearEffectTimer counts up from -duration
     * to 0.
     */
    private static int rearEffect;
    private static int rearEffectTimer;
    /**
     * Emote animation in effectSprite, or -1 for none. emoteTimer measures how long the current
     * one has run.
     */
    static int emote;
    private static int emoteTimer;
    /**
     * Columns: 0 is current durability, 1 is the full durability that repair restores, 2 is the
     * race place that drawMarker shows.
     */
    static int[][] slotStats = new int[8][3];   // opponent slots 0 to 6, and the pit car's slot lapsLeft (up to 7)
    static SpriteSheet markerSprite = null;
    static SpriteSheet carSprite = null;
    static SpriteSheet pitCarSprite = null;
    static SpriteSheet effectSprite = null;
    /**
     * Curve-carving push from the player's last physics step. checkCollision adds it to the
     * player's lateral speed.
     */
    static int drift;
    /**
     * rumbleTimer and engineTimer count down to repeat sound cues every 4000 units of time.
     */
    static int rumbleTimer;
    static int engineTimer;
    /**
     * Time left in the current nitro stint, which lasts 20000.
     */
    static int nitroTimer;
    /**
     * Lane scratch table shared by all cars. updateLanes rebuilds it before each findFreeLane
     * call.
     */
    private static int[] laneX = new int[4];
    private static boolean[] laneBlocked = new boolean[4];
    private static int laneCount;
    /**
     * This car's lane as found by the last updateLanes call.
     */
    private static int laneIndex;
    static int playerLane;
    // State that the race screens keep on the cars
    static byte[][] pathData;           // the player's six path lists from its car record
    static int recoverFrame = -1;       // never set to a frame: only reset to -1; GameCanvas drains the gauge trail by frameCounter - recoverFrame
    static int lastObstacle;            // set to -1 on respawn, never read
    static int scaleX;                  // scaleX and scaleY are set to 4096 at race start and never read
    static int scaleY;
    static int facing;                  // set to 1 at race start, never read
    static int hold;                    // set to 0 at race start, never read
    int cameraMode;                     // race camera of this car: index into the camera tables, -1 hides the countdown
    int damage;                         // cleared on respawn, otherwise unused
    int col;                            // set to 0 at race start, never read
    int lives;                          // never set (0); drawScaledSprite tests it in variant 5
    int mapX;                           // never set (0); the track script compares mapX/mapY with its checkpoint values
    int mapY;
    int posX;                           // never set (0); read by the distance bonus (posX) and startBust (posY)
    int posY;
    int speedY;                         // set to 0 or -1 by the start placement, never read
    int durability;                     // durability from the car record

    /**
     * Ending a skid moves the score built up during it, GameCanvas.stats[19], into driftPoints and resets it.
     */
    private void clearSkid() {
        // Clearing both flags lets the next updatePlayer set lean from steering again.
        driftDir = 0;
        skidStarting = false;
        skidEnding = false;
        GameCanvas.driftPoints += GameCanvas.stats[19];
        GameCanvas.stats[19] = 0;
    }

    /**
     * Starts a skid in direction 1 or 2. It needs a cruising car (mode 1) that is not crashed, is
     * on the ground and on a curved segment, moves at speed 102400 or more, and is not already
     * skidding.
     */
    private void startSkid(int skidDir) {
        if (mode != 1)
            return;
        if (speed < 102400)
            return;
        if (crashed)
            return;
        if (GameCanvas.segmentDeltaAngle[segment] == 0)
            return;
        if (altitude > 0)
            return;
        if (driftDir != 0)
            return;
        driftDir = skidDir;
        skidStarting = true;
        skidEnding = false;
        if (GameCanvas.gameMode == 2)
            GameCanvas.pauseEngine();
        // Same clip as braking in updatePlayer.
        SoundPlayer.playClip(6, 1);
    }

    /**
     * Only throttleTable is allocated here. stats and gearLimits must be set or copied by copyFrom
     * before physics runs, because applyPhysics divides by stats[0] and stats[1].
     */
    Car(int carKind) {
        kind = carKind;
        throttleTable = new int[4];
        // Kind 0 is the player's car.
        human = carKind == 0;
    }

    final void copyFrom(Car source) {
        // placeAt resets position and motion first; it reads kind and throttleTable, which the
        // constructor already set.
        placeAt(0, 0, 0, 0);
        human = source.human;
        drag = source.drag;
        accelRate = source.accelRate;
        // throttleTable always has four entries from the constructor, so it is filled in place.
        // gearLimits and stats get new arrays sized to the source.
        for (int i = 0; i < 4; i++) {
            throttleTable[i] = source.throttleTable[i];
        }
        gearLimits = new int[source.gearLimits.length];
        for (int i = 0; i < source.gearLimits.length; i++) {
            gearLimits[i] = source.gearLimits[i];
        }
        stats = new short[source.stats.length];
        for (int i = 0; i < source.stats.length; i++) {
            stats[i] = source.stats[i];
        }
        steer = source.steer;
        paintCount = source.paintCount;
    }

    /**
     * Moves a pickup; once collected it follows the player and slides back towards it.
     */
    final void updatePickup(int elapsed) {
        if (!active) {
            return;
        }
        // A collected pickup (checkCollision sets crashed) is pinned to the player: same segment
        // and lane, half the player's length ahead.
        if (crashed) {
            Car player = GameCanvas.player;
            lateralPos = player.lateralPos;
            segPos = player.segPos + (player.stats[5] >> 1);
            segment = player.segment;
            lap = player.lap;
            // The offsets scale with reboundTimer / 1200, so the pickup starts where it was hit
            // and slides onto the player. Example: pushOffset 300 at reboundTimer 600 leaves it
            // 150 to one side of the player's lane.
            if (reboundTimer > 0) {
                reboundTimer -= elapsed;
                if (reboundTimer < 0) {
                    reboundTimer = 0;
                }
                lateralPos -= pushOffset * reboundTimer / 1200;
                moveAlong(-(steer * reboundTimer) / 1200);
                return;
            }
            // Once the rebound is over, the pickup slot is freed for the next spawn.
            active = false;
            spinning = false;
            return;
        }
        // An uncollected pickup stands still. Saving its position as the previous one means
        // checkCollision's sweep sees only the player's movement.
        lastSegPos = segPos;
        lastSegment = segment;
        prevLateral = lateralPos;
        prevLap = lap;
        lateralSpeed = 0;
        // A pickup more than one segment (1024) behind the player is freed. Reward types 2 and 3
        // also clear their track event, whose segment is held in steer.
        if (distanceTo(GameCanvas.player) < -1024) {
            active = false;
            if (pickupType == 3 || pickupType == 2) {
                GameCanvas.segmentDecor[steer] = -4096;
            }
        }
    }

    /**
     * Tests this car against the player with boxes swept over the last frame. A pickup gives its
     * reward, kind 6 only reports the hit, and other cars trade momentum, take damage and both
     * start crashes. Returns true on any hit.
     */
    final boolean checkCollision() {
        if (crashed)
            return false;
        Car player = GameCanvas.player;
        if (GameCanvas.raceFinished)
            return false;
        // Cars more than 100 apart in height pass over each other.
        if (Math.abs(altitude - player.altitude) > 100)
            return false;
        int myHalfWidth;
        int bodyLength;
        // Pickups use a fixed box 300 wide and 400 long.
        if (kind == 4) {
            myHalfWidth = 150;
            bodyLength = 400;
        } else {
            myHalfWidth = stats[4] >> 1;
            bodyLength = stats[5];
        }
        int playerHalfWidth = player.stats[4] >> 1;
        short playerLength = player.stats[5];
        // Positive when this car is ahead of the player.
        int distance = distanceTo(player);
        int prevDistance = lastFrameDistanceTo(player);
        int testStart;
        int testEnd;
        // The along-track span covers both the old and the new distance plus this car's length, so
        // a car that passed the player within one frame still collides. Example: prevDistance 500,
        // distance -200 and bodyLength 400 give the span -200 to 900.
        if (prevDistance > distance) {
            testStart = distance;
            testEnd = prevDistance + bodyLength;
        } else {
            testStart = prevDistance;
            testEnd = distance + bodyLength;
        }
        // Relative to itself, the player covers 0 to playerLength.
        if (playerLength < testStart) {
            return false;
        }
        if (testEnd < 0) {
            return false;
        }
        int myLeft = lateralPos - myHalfWidth;
        int myRight = lateralPos + myHalfWidth;
        int otherLeft;
        int otherRight;
        // The player's sideways box also spans its previous and current lateral positions; this
        // car's box uses only its current one.
        if (player.lateralPos < player.prevLateral) {
            otherLeft = player.lateralPos - playerHalfWidth;
            otherRight = player.prevLateral + playerHalfWidth;
        } else {
            otherLeft = player.prevLateral - playerHalfWidth;
            otherRight = player.lateralPos + playerHalfWidth;
        }
        if (myRight < otherLeft)
            return false;
        if (otherRight < myLeft)
            return false;
        if (kind == 6) {
            return true;
        }
        // Kind 4 items are pickups: pickupType picks the reward. Types 2 and 3 also set their
        // track event (index kept in steer) to -4096 so they are not spawned again.
        if (kind == 4) {
            crashed = true;
            switch (pickupType) {
            case 0:
                // Type 0 adds a quarter of the gauge (1024 of 4096) and type 2 fills it. Both
                // raise flag 0x80000 only when the gauge was not already full.
                if (GameCanvas.gaugeValue < 4096) {
                    if ((GameCanvas.gaugeValue += 1024) > 4096)
                        GameCanvas.gaugeValue = 4096;
                    GameCanvas.eventFlags |= 0x80000;
                }
                break;
            case 1:
                GameCanvas.bonusSeconds += GameCanvas.rewardAmounts[8];
                GameCanvas.targetsHit += GameCanvas.rewardAmounts[8];
                GameCanvas.eventFlags |= 0x40;
                break;
            case 2:
                if (GameCanvas.gaugeValue < 4096) {
                    GameCanvas.gaugeValue = 4096;
                    GameCanvas.eventFlags |= 0x80000;
                }
                GameCanvas.segmentDecor[steer] = -4096;
                break;
            case 3:
                GameCanvas.bonusSeconds += GameCanvas.rewardAmounts[11];
                GameCanvas.targetsHit += GameCanvas.rewardAmounts[11];
                GameCanvas.eventFlags |= 0x40;
                GameCanvas.segmentDecor[steer] = -4096;
                break;
            default:
                break;
            }
            // Starts the 1200 rebound that updatePickup plays from the hit position. steer now
            // holds the along-track offset to the player.
            reboundTimer = 1200;
            pushOffset = player.lateralPos - lateralPos;
            steer = -distanceTo(player);
            return true;
        }
        // A car with negative targetSpeed always wrecks the player (type 0) and takes a plain
        // crash (type 3) itself. For kind 2, the same condition picks sprite 3 in draw.
        if (targetSpeed < 0) {
            player.startCrash(0);
            startCrash(3);
            return true;
        }
        // Relative velocity from last frame's movement: this car's minus the player's, both
        // sideways and along the track.
        int aLateralDelta = lateralPos - prevLateral;
        int aForwardDelta = travelDist;
        int bLateralDelta = player.lateralPos - player.prevLateral;
        int bForwardDelta = player.travelDist;
        int relativeLateral = aLateralDelta - bLateralDelta;
        int relativeForward = aForwardDelta - bForwardDelta;
        int denom = relativeLateral * relativeLateral + relativeForward * relativeForward;
        // With no relative movement, the hit counts as purely forward, which also avoids dividing
        // by zero.
        if (denom == 0) {
            relativeForward = 1;
            denom = 1;
        }
        // The squared components split 4096 between lateralShare and forwardShare. Example:
        // relative motion 3 sideways and 4 forward gives denom 25, lateralShare 9 * 4096 / 25 =
        // 1474 and forwardShare 16 * 4096 / 25 = 2621.
        int lateralShare = (relativeLateral * relativeLateral << 12) / denom;
        int forwardShare = (relativeForward * relativeForward << 12) / denom;
        // Sideways impulse: the gap in lateral speed, counting the player's curve drift, weighted
        // by lateralShare and scaled by 1024 / 4096. It is at least 500 and signed by the relative
        // direction.
        int lateralForce = Math.abs(lateralSpeed - (player.lateralSpeed + drift)) * lateralShare >> 12;
        lateralForce = lateralForce << 10 >> 12;
        if (lateralForce < 500) {
            lateralForce = 500;
        }
        if (relativeLateral < 0) {
            lateralForce = -lateralForce;
        }
        // Forward impulse: the speed gap weighted by forwardShare.
        int forwardForce = Math.abs(speed - player.speed) * forwardShare;
        // Drops the 12 fraction bits, leaving the integer part of the force.
        forwardForce = forwardForce >> 12;
        // Any forward component moves at least 11377 of speed, and the negative side is held at
        // -79644.
        if (relativeForward != 0 && forwardForce < 11377) {
            forwardForce = 11377;
        }
        if (relativeForward < 0) {
            forwardForce = -forwardForce;
        }
        if (forwardForce < -79644) {
            forwardForce = -79644;
        }
        // This car takes the whole sideways impulse and the player half of it. The forward impulse
        // moves speed from one car to the other in full.
        lateralSpeed -= lateralForce;
        player.lateralSpeed += (lateralForce >> 1);
        speed -= forwardForce;
        player.speed += forwardForce;
        boolean sideHit = false;
        // For mostly forward hits, pushes this car back out along the track. For mostly sideways
        // hits, places it beside the player and marks it as a side hit.
        if (forwardShare > 1024) {
            // forwardShare above 1024 means over a quarter of the relative motion was along the
            // track. The overlap is then undone along the track: a car arriving from ahead is set
            // to distance playerLength, and one arriving from behind to distance 0.
            if ((lateralPos > ((player.lateralPos - playerHalfWidth) - myHalfWidth))
                    && (lateralPos < ((player.lateralPos + playerHalfWidth) + myHalfWidth))) {
                if ((prevDistance > 0) && (distance < playerLength)) {
                    moveAlong(playerLength - distance);
                } else if ((prevDistance < 0) && (distance > 0)) {
                    moveAlong(-distance);
                }
            }
        } else if ((distance >= 0) && (distance <= playerLength)) {
            // A mostly sideways hit places this car just touching the player, on the side it came
            // from.
            if (relativeLateral < 0) {
                lateralPos = (player.lateralPos + playerHalfWidth) + myHalfWidth;
            } else {
                lateralPos = (player.lateralPos - playerHalfWidth) - myHalfWidth;
            }
            sideHit = true;
        }
        // Damage follows the player's mode: none in game mode 6, 6 at nitro level 2, 9 at level 3,
        // otherwise 3. takeDamage changes only opponents and a pit car that is not already
        // penalized.
        if (GameCanvas.gameMode == 6) {
            takeDamage(0);
        } else if (GameCanvas.player.mode == 2) {
            takeDamage(6);
        } else if (GameCanvas.player.mode == 3) {
            takeDamage(9);
        } else {
            takeDamage(3);
        }
        // A car with no durability left spins out. Otherwise a side hit bumps it and a forward hit
        // gives a plain 1600 penalty. The player always gets a bump pushing it away from this car:
        // type 1 pushes right, type 2 pushes left.
        int durabilityLeft = getDurability();
        if (lateralPos < player.lateralPos) {
            if (durabilityLeft <= 0) {
                startCrash(0);
            } else if (sideHit) {
                startCrash(2);
            } else {
                startCrash(3);
            }
            player.startCrash(1);
        } else {
            if (durabilityLeft <= 0) {
                startCrash(0);
            } else if (sideHit) {
                startCrash(1);
            } else {
                startCrash(3);
            }
            player.startCrash(2);
        }
        return true;
    }

    /**
     * Handles the track events (jumps, obstacles, objects, pickups) on the segments passed this frame.
     */
    final void checkTrackEvents() {
        if (GameCanvas.raceFinished) {
            return;
        }
        if (spinning) {
            return;
        }
        // The sideways span reaches from the old to the new lateralPos, so a fast sideways move
        // cannot jump over an obstacle.
        int halfWidth = stats[4] >> 1;
        int left;
        int right;
        if (lateralPos > prevLateral) {
            left = prevLateral - halfWidth;
            right = lateralPos + halfWidth;
        } else {
            left = lateralPos - halfWidth;
            right = prevLateral + halfWidth;
        }
        // Visits each segment entered since last frame, up to and including the current one.
        // Nothing is checked when the car stayed in one segment.
        int seg = lastSegment;
        while (seg != segment) {
            seg = (seg + 1) % GameCanvas.segmentCount;
            short event = GameCanvas.segmentDecor[seg];
            // The top four bits of a segmentDecor entry give the event type; the low bits carry
            // its data.
            int eventType = event & 0xf000;
            // Type 0x7000 is a ramp that launches any grounded car. Below speed 227555 the launch
            // is scaled down: jump power 100 at speed 113777 gives (100 * 113777 / 227555) << 12 =
            // 49 << 12.
            if (eventType == 28672 && altitude == 0) {
                int jumpPower = event & 0xfff;
                if (speed < 227555) {
                    verticalSpeed = jumpPower * speed / 227555 << 12;
                } else {
                    verticalSpeed = jumpPower << 12;
                }
                altitude = 1;
            }
            // The remaining events act only on the player's car.
            if (kind == 0) {
                // A segment whose style low byte is 208 makes a player touching a wall spin out.
                if ((GameCanvas.segmentStyle[seg] & 0xff) == 208 && wallHit != 0) {
                    startCrash(0);
                }
                // Type 0x3000 is a list of left/right spans from shapeSpans, and bit 0x800 mirrors
                // them across the road centre.
                if (eventType == 12288) {
                    short[] shape = GameCanvas.shapeSpans[event & 0x7ff];
                    if (shape == null) {
                        continue;
                    }
                    int mirrored = event & 0x800;
                    int length = shape.length;
                    for (int i = 0; i < length; i += 2) {
                        int obstacleLeft = shape[i];
                        int obstacleRight = shape[i + 1];
                        if (mirrored != 0) {
                            int swap = obstacleLeft;
                            obstacleLeft = -obstacleRight;
                            obstacleRight = -swap;
                        }
                        // An overlap of less than 100 on one edge moves the car sideways and bumps
                        // it; prevLateral is set too so the next sweep starts there. A deeper hit
                        // moves the car back to the start of segment seg and spins it. Example: at
                        // segment 12, segPos 300, with the obstacle in segment 10, it moves back
                        // 300 + 2 * 1024 = 2348.
                        int overlapLeft = obstacleRight - left;
                        int overlapRight = right - obstacleLeft;
                        if (overlapLeft > 0 && overlapRight > 0) {
                            if (overlapLeft < 100) {
                                lateralPos = obstacleLeft + halfWidth;
                                prevLateral = lateralPos;
                                startCrash(1);
                            } else if (overlapRight < 100) {
                                lateralPos = obstacleRight - halfWidth;
                                prevLateral = lateralPos;
                                startCrash(2);
                            } else {
                                moveAlong(-segPos - ((segment - seg + GameCanvas.segmentCount) % GameCanvas.segmentCount << 10));
                                startCrash(0);
                            }
                        }
                    }
                    continue;
                }
                // Type 0x1000 is a placed object, and objects of width 0 are skipped. Objects
                // without hit sprites block like the spans above. Objects with hit sprites are
                // driven through: the player's speed drops to a third and the hit animation and
                // shake play.
                if (eventType == 4096) {
                    int objectIndex = event & 0x7ff;
                    short centerX = GameCanvas.placedObjectX[objectIndex];
                    int objectKind = GameCanvas.placedObjectKinds[objectIndex] & 0xff;
                    int objectWidth = GameCanvas.objectWidths[objectKind];
                    if (objectWidth == 0) {
                        continue;
                    }
                    int objectLeft = centerX - (objectWidth >> 1);
                    int objectRight = centerX + (objectWidth >> 1);
                    int overlapLeft = objectRight - left;
                    int overlapRight = right - objectLeft;
                    if (overlapLeft > 0 && overlapRight > 0) {
                        if (GameCanvas.objectHitSprites[objectKind] == null) {
                            if (overlapLeft < 100) {
                                lateralPos = objectLeft + halfWidth;
                                prevLateral = lateralPos;
                                startCrash(1);
                                continue;
                            }
                            if (overlapRight < 100) {
                                lateralPos = objectRight - halfWidth;
                                prevLateral = lateralPos;
                                startCrash(2);
                                continue;
                            }
                            moveAlong(-segPos - ((segment - seg + GameCanvas.segmentCount) % GameCanvas.segmentCount << 10));
                            startCrash(0);
                            continue;
                        }
                        if (this == GameCanvas.player) {
                            speed /= 3;
                        }
                        hitSpriteIndex = GameCanvas.objectHitSprites[objectKind][0];
                        hitAnim = GameCanvas.objectHitSprites[objectKind][1];
                        hitAnimTimer = 1600;
                        // Converts the object's sideways distance to pixels with the projection
                        // formula at depth 640.
                        hitOffset = (centerX - lateralPos) * GameCanvas.focalLength / 640;
                        GameCanvas.onEvent(6);
                        GameCanvas.startShake(1600, 0, 1, 2);
                    }
                    continue;
                }
                // Type 0x4000 spawns a pickup from the object data into the first free pickup
                // slot.
                if (eventType == 16384) {
                    // No pickups spawn in the last 50 segments once lap reaches totalLaps.
                    if (lap >= GameCanvas.totalLaps && seg + 50 >= GameCanvas.segmentCount) {
                        continue;
                    }
                    int objectIndex = event & 0x7ff;
                    short centerX = GameCanvas.placedObjectX[objectIndex];
                    int objectKind = GameCanvas.placedObjectKinds[objectIndex] & 0xff;
                    // If every pickup slot is in use, the spawn is dropped. Each pickup is placed
                    // 20 segments ahead, wrapping into the next lap.
                    for (int i = 0; i < GameCanvas.pickupCars.length; i++) {
                        if (!GameCanvas.pickupCars[i].active) {
                            Car pickup = GameCanvas.pickupCars[i];
                            pickup.active = true;
                            pickup.crashed = false;
                            pickup.segment = seg + 20;
                            pickup.lap = lap;
                            if (pickup.segment >= GameCanvas.segmentCount) {
                                pickup.segment -= GameCanvas.segmentCount;
                                pickup.lap++;
                            }
                            pickup.segPos = 0;
                            pickup.lateralPos = centerX;
                            pickup.altitude = GameCanvas.objectHeights[objectKind];
                            pickup.lastSegment = pickup.segment;
                            pickup.lastSegPos = pickup.segPos;
                            pickup.prevLateral = pickup.lateralPos;
                            pickup.prevLap = pickup.lap;
                            // The pickup's lean holds its sprite index and steer its event
                            // segment, so updatePickup and checkCollision can clear that event.
                            pickup.lean = objectKind + 6;
                            pickup.pickupType = GameCanvas.objectSprites[objectKind][1];
                            pickup.steer = seg;
                            break;
                        }
                    }
                    continue;
                }
                // Type 0x8000 spins out a grounded player with hit type 4, which skips the bounce
                // and slow motion of type 0.
                if (eventType == 32768 && altitude == 0) {
                    startCrash(4);
                }
            }
        }
        // Wall contact from the last applyPhysics is checked against the current segment's wall
        // bits: bit 0 is a left wall, bit 1 a right wall.
        if (!spinning && wallHit != 0) {
            int wallFlags = GameCanvas.segmentFlags[segment] & 3;
            boolean leftWall = wallFlags == 3 || wallFlags == 1;
            boolean rightWall = wallFlags == 3 || wallFlags == 2;
            if (kind == 0) {
                // The player is moved back inside the limit on that side and bumped.
                if (wallSide == 1 && leftWall) {
                    lateralPos = leftLimit() + (stats[4] >> 1);
                    startCrash(1);
                }
                if (wallSide == 2 && rightWall) {
                    lateralPos = rightLimit() - (stats[4] >> 1);
                    startCrash(2);
                }
            } else if (crashed && (wallHit == 1 && wallSide == 1 && leftWall
                    || wallHit == 1 && wallSide == 2 && rightWall || wallHit == 2)) {
                takeDamage(getDurability());
                startCrash(0);
            }
        }
    }

    /**
     * hitType 1 or 2 is a 1600 bump that pushes the player right or left, or tilts any other car.
     * Type 0 is a 12000 spin-out that sends the car across the road, throws it into the air and,
     * for the player, ends nitro. Type 4 is a 12000 spin without those effects. Any other type is
     * a plain 1600 penalty.
     */
    private void startCrash(int hitType) {
        crashed = true;
        spinning = false;
        if (kind == 0)
            clearSkid();
        if (hitType == 1) {
            if (kind == 0) {
                // The push is checked with drift included, so the net sideways motion is at least
                // 50 even on a curve.
                if (lateralSpeed + drift < 50) {
                    lateralSpeed = 50 - drift;
                }
                GameCanvas.startShake(1600, 1, 0, 2);
            } else {
                lean = -1;
            }
            penaltyTimer = 1600;
        } else if (hitType == 2) {
            if (kind == 0) {
                if (lateralSpeed + drift > -50) {
                    lateralSpeed = -50 - drift;
                }
                GameCanvas.startShake(1600, 1, 0, 2);
            } else {
                lean = 1;
            }
            penaltyTimer = 1600;
        } else if (hitType == 0) {
            spinning = true;
            penaltyTimer = 12000;
            // Undamped, this speed carries the car across to the mirror side of the road over the
            // 12000 penalty. Example: lateralPos 600 gives (-1200 << 12) / 12000 = -409.
            lateralSpeed = ((((-lateralPos << 1)) << 12) / penaltyTimer);
            if (altitude == 0) {
                // A grounded car is thrown up with a random launch speed; a car already in the air
                // keeps its own.
                verticalSpeed = SoundPlayer.randomRange(600, 1000) << 12;
                altitude = 1;
            }
            if (kind == 0) {
                mode = 1;
                GameCanvas.stallTimer = 6000;
                nitroTimer = 0;
                GameCanvas.startShake(1600, 0, 1, 4);
            } else {
                GameCanvas.startSlowMotion();
                GameCanvas.startShake(2400, SoundPlayer.randomRange(-1, 2), SoundPlayer.randomRange(-1, 2), 4);
            }
        } else if (hitType == 4) {
            spinning = true;
            penaltyTimer = 12000;
        } else {
            penaltyTimer = 1600;
        }
        // Only cars other than the player report the hit to GameCanvas.
        if (kind != 0) {
            GameCanvas.onCollision(this, hitType);
        }
        // Plays the crash clip unless it is already playing. An exception from the sound player is
        // caught so the crash still takes effect.
        try {
            if (!SoundPlayer.isPlaying(7)) {
                SoundPlayer.playClip(7, 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Puts the pit car 1500 behind the player in a free lane at the player's speed, in the slot
     * after the opponents. Nothing happens during a crash, while the player spins, or when the pit
     * car is already active.
     */
    static void spawnPitCar() {
        if (!GameCanvas.crashActive && !GameCanvas.player.spinning) {
            Car pitCar = GameCanvas.pitCar;
            Car player = GameCanvas.player;
            if (!pitCar.active) {
                pitCar.placeAt(player.lap, player.segment, player.segPos, -1500);
                pitCar.active = true;
                // Passing true also blocks the lanes near the player, so the pit car does not
                // start on top of it.
                pitCar.updateLanes(true);
                int lane = findFreeLane(0);
                if (lane >= 0) {
                    pitCar.lateralPos = laneX[lane];
                }
                pitCar.slot = GameCanvas.opponentSlots;
                pitCar.speed = player.speed;
                pitCar.targetSpeed = player.speed;
                // Current and full durability are both playerSteer * 100 / 128; for example,
                // playerSteer 256 gives 200. The place is -1.
                slotStats[GameCanvas.opponentSlots][1] = 100 * playerSteer >> 7;
                slotStats[GameCanvas.opponentSlots][0] = slotStats[GameCanvas.opponentSlots][1];
                slotStats[GameCanvas.opponentSlots][2] = -1;
                pitCar.aiPhase = 0;
                GameCanvas.pitTimer = 0;
            }
        }
    }

    /**
     * The traffic car (kind 2) appears ahead of the player.
     */
    static void spawnTraffic() {
        // 12288 is twelve segments ahead.
        spawnNear(GameCanvas.trafficCar, 12288);
    }

    /**
     * The partner car (kind 5) joins the player.
     */
    static void spawnPartner() {
        // 2048 is two segments ahead.
        spawnNear(GameCanvas.partnerCar, 2048);
    }

    /**
     * Places car offset ahead of the player (behind if negative) at the player's speed. An already
     * active car is left alone.
     */
    private static void spawnNear(Car car, int offset) {
        Car player = GameCanvas.player;
        if (!car.active) {
            car.placeAt(player.lap, player.segment, player.segPos, offset);
            car.active = true;
            car.speed = player.speed;
        }
    }

    /**
     * The partner car leaves when the race is reset after a crash.
     */
    static void removePartner() {
        GameCanvas.partnerCar.active = false;
    }

    /**
     * The partner car keeps its place beside the player.
     */
    final void updatePartner(int elapsed) {
        if (active) {
            // Pinned two segments ahead each frame without physics, so it never collides or hits
            // walls.
            attachTo(GameCanvas.player, 2048);
        }
    }

    /**
     * Drives the traffic car (kind 2): it runs along the road at the speed it was given, and
     * leaves the road once the player is a segment past it.
     */
    final void updateTraffic(int elapsed) {
        if (!active) {
            return;
        }
        // Moves at the same rate as travelDist in applyPhysics, with no steering, jumps or wall
        // checks.
        moveAlong((speed * elapsed >> 12) / 40);
        if (distanceTo(GameCanvas.player) < -1024) {
            active = false;
        }
    }

    static void removePitCar() {
        GameCanvas.pitCar.active = false;
    }

    /**
     * Drives the pit car: catch up with the player, pull alongside and stop next to it.
     */
    final void updatePitCar(int elapsed) {
        if (!active) {
            return;
        }
        // Counts how long the pit car has been out since spawnPitCar reset it.
        GameCanvas.pitTimer += elapsed;
        Car player = GameCanvas.player;
        int playerSlowSpeed = player.throttleTable[1];
        int playerFastSpeed = player.throttleTable[2];
        int playerLateral = player.lateralPos;
        int playerSpeed = player.speed;
        updateLanes(false);
        // Cruise speed lies halfway between the player's mode 1 and mode 2 targets; 200000 and
        // 300000 give 250000.
        int cruiseSpeed = playerSlowSpeed + (playerFastSpeed - playerSlowSpeed >> 1);
        boolean opponentNear = false;
        // An opponent counts as near when it is active, not spinning, holds a slot and is within
        // 2000 of the player along the track.
        for (int i = 0; i < GameCanvas.opponents.length; i++) {
            Car opponent = GameCanvas.opponents[i];
            if (opponent.active && !opponent.spinning && Math.abs(opponent.distanceTo(player)) < 2000
                    && opponent.slot >= 0) {
                opponentNear = true;
            }
        }
        if (!spinning) {
            boolean playerSpinning = player.spinning;
            boolean playerOffRoad = player.wallHit == 2;
            boolean playerSlow = player.speed <= 79644;
            int lateralGap = Math.abs(lateralPos - player.lateralPos);
            int distance = distanceTo(player);
            int absDistance = Math.abs(distance);
            // While the player spins, the pit car matches its speed, aims 500 to the side it is
            // already on and closes the along-track gap by elapsed * 2 / 4096 each frame. Example:
            // gap 1000 at elapsed 40 becomes 1000 + (80 * -1000 >> 12) = 980.
            if (playerSpinning) {
                speed = targetSpeed = player.speed;
                int targetX;
                if (lateralPos < playerLateral) {
                    targetX = playerLateral - 500;
                } else {
                    targetX = playerLateral + 500;
                }
                applyPhysics(elapsed, clampTarget(targetX), false);
                int newDistance = distanceTo(player);
                attachTo(player, newDistance + (Math.min(Math.max(elapsed << 1, 0), 4096) * (0 - newDistance) >> 12));
                return;
            }
            // A bust starts when the pit car is within 400 sideways and 50 along, and the
            // player is either stopped or slow and off the track.
            if (lateralGap <= 400 && absDistance <= 50 && playerOffRoad && playerSlow) {
                GameCanvas.startBust();
                return;
            }
            if (player.speed == 0 && lateralGap <= 400 && absDistance <= 50 && !GameCanvas.raceFinished) {
                GameCanvas.startBust();
                return;
            }
        }
        // Phase 0 drives down the road centre at cruise speed until it is at most 200 behind the
        // player. Phase 1 chases the player's lane. Phase 2 holds a set gap beside the player.
        switch (aiPhase) {
        case 0:
            targetSpeed = cruiseSpeed;
            applyPhysics(elapsed, clampTarget(0), false);
            if (distanceTo(player) >= -200) {
                aiPhase = 1;
                return;
            }
            break;
        case 1: {
            int targetX;
            // While reboundTimer is not negative, the pit car keeps 500 to the player's side;
            // after that it steers straight at the player.
            if (reboundTimer >= 0) {
                reboundTimer -= elapsed;
                if (lateralPos > playerLateral) {
                    targetX = playerLateral + 500;
                } else {
                    targetX = playerLateral - 500;
                }
            } else {
                targetX = playerLateral;
            }
            int steerTarget = clampTarget(targetX);
            if (!crashed) {
                // When the player is no faster than cruise speed, the pit car locks onto the
                // player's track position after moving.
                if (playerSpeed <= cruiseSpeed) {
                    speed = playerSpeed;
                    targetSpeed = speed;
                    applyPhysics(elapsed, steerTarget, false);
                    segment = player.segment;
                    segPos = player.segPos;
                    travelDist = player.travelDist;
                } else {
                    speed = cruiseSpeed;
                    targetSpeed = speed;
                    applyPhysics(elapsed, steerTarget, false);
                }
            } else {
                // A crashed pit car starts the 2000 side-keeping period again.
                reboundTimer = 2000;
                applyPhysics(elapsed, steerTarget, false);
            }
            // It moves to phase 2 as soon as an opponent is near or it falls behind the player.
            if (!opponentNear && distanceTo(player) >= 0) {
                break;
            }
            aiPhase = 2;
            return;
        }
        case 2: {
            int targetGap;
            // The target gap is 0 (level) when no opponent is near and the pit car is at least 200
            // to the side; otherwise it is 200 behind.
            if (!opponentNear && Math.abs(lateralPos - playerLateral) >= 200) {
                targetGap = 0;
            } else {
                targetGap = -200;
            }
            // The gap is measured from the player's last-frame position.
            int gap = trackDistance(lap, segment, segPos, player.prevLap, player.lastSegment, player.lastSegPos);
            if (!crashed) {
                speed = playerSpeed;
                // Speed is the player's speed, corrected by 11377 for each 200 of gap error plus a
                // fixed 2275 toward the target, capped at cruise speed. Example: gap -400 with
                // target 0 adds 22754 + 2275 = 25029.
                speed += 11377 * (targetGap - gap) / 200;
                speed += (targetGap - gap >= 0 ? 1 : -1) * 2275;
                if (speed > cruiseSpeed) {
                    speed = cruiseSpeed;
                }
                targetSpeed = speed;
            }
            // Aims 400 toward the road centre from the player's lane.
            applyPhysics(elapsed, clampTarget(playerLateral + (playerLateral < 0 ? 400 : -400)), false);
            int newDistance = distanceTo(player);
            // Once level and clear to the side, it snaps to the player's position and returns to
            // phase 1 with a 2000 side-keeping period.
            if (newDistance >= 0 && targetGap == 0 && Math.abs(lateralPos - playerLateral) >= 200) {
                moveAlong(-newDistance);
                reboundTimer = 2000;
                aiPhase = 1;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Projects the car into screen coordinates for the given view; false when behind the camera.
     */
    final boolean projectToScreen(int view) {
        // view is a drawn road row. segPos moves the point along that row's direction vectors,
        // which have 12 fraction bits.
        int viewDepth = (GameCanvas.segmentDirZ[view] * segPos >> 12) + GameCanvas.segmentZ[view];
        if (viewDepth <= 0) {
            return false;
        }
        int worldX = (GameCanvas.segmentDirX[view] * segPos >> 12) + lateralPos + GameCanvas.segmentX[view];
        int worldY = (GameCanvas.segmentDirY[view] * segPos >> 12) + GameCanvas.segmentY[view];
        // Perspective about column 64 and horizonRow: screen offset = world offset * focalLength /
        // depth.
        int x = 64 + worldX * GameCanvas.focalLength / viewDepth;
        int groundY = GameCanvas.horizonRow - worldY * GameCanvas.focalLength / viewDepth;
        int drawY;
        if (altitude == 0) {
            drawY = groundY;
        } else {
            int liftedY = worldY + altitude;
            drawY = GameCanvas.horizonRow - liftedY * GameCanvas.focalLength / viewDepth;
        }
        // Scale is 4096 at depth 640 (2621440 / 640) and halves as the depth doubles.
        int scale = 2621440 / viewDepth;
        screenX = x;
        screenY = drawY;
        screenScale = scale;
        // Kind 1 is drawn one pixel lower.
        if (kind == 1)
            ++screenY;
        return true;
    }

    /**
     * Draws the car for its kind at the screen position from the last projectToScreen call.
     */
    final void draw() {
        GameCanvas.clipFullScreen();
        switch (kind) {
        // The player's car is drawn in layers: crash overlay, hit animation, the body shifted by
        // shakeY, then sparks on the ground at nitro or the rear effect otherwise.
        case 0: {
            int x = screenX;
            int y = screenY;
            // Sprite 8 is loaded only where the kind-5 car runs (see the race loader).
            if (GameCanvas.crashActive && GameCanvas.sprites[8] != null) {
                GameCanvas.sprites[8].drawSequence(GameCanvas.graphics, 0, x, y, 0);
            }
            if (hitAnimTimer > 0) {
                drawFrames(GameCanvas.sprites[hitSpriteIndex], hitAnim, x + hitOffset, y, 1600 - hitAnimTimer, 1600);
            }
            int drawY = y + shakeY;
            if (spinning) {
                drawSpinning(x, drawY);
            } else {
                if (emote >= 0) {
                    // The emote shifts 15 pixels per unit of lateralSpeed / steer, against the
                    // direction of sideways motion.
                    int emoteX = x - 15 * lateralSpeed / steer;
                    drawFrames(effectSprite, emote, emoteX, drawY, emoteTimer & 0x3ff, 1024);
                }
                if (human) {
                    pickupType = 0;
                    int frame = 0;
                    // Frame 0 after braking, in the air and when no other case applies; 2 + lean
                    // when leaning. In the air and in the first 4000 of a nitro stint, pickupType
                    // is set to 1, which the spark code reads.
                    if (mode == 0) {
                        frame = 0;
                    } else if (altitude != 0) {
                        pickupType = 1;
                        frame = 0;
                    } else if (lean != 0) {
                        frame = 2 + lean;
                    } else if (20000 - nitroTimer < 4000) {
                        pickupType = 1;
                        frame = 0;
                    }
                    int wheelFrame;
                    // The wheel frame alternates every frame while the car moves.
                    if (speed > 0) {
                        wheelFrame = GameCanvas.frameCounter & 1;
                    } else {
                        wheelFrame = 0;
                    }
                    carSprite.drawFrame(GameCanvas.graphics, frame, wheelFrame, x, drawY, 0);
                } else {
                    // A non-human car uses 2 + lean while leaning, otherwise frame 5 after braking
                    // or 2.
                    switch (lean) {
                    case -2:
                    case -1:
                    case 1:
                    case 2:
                        carSprite.drawFrame(GameCanvas.graphics, 2 + lean, 0, x, drawY, 0);
                        break;
                    case 0: {
                        int frame;
                        if (mode == 0) {
                            frame = 5;
                        } else {
                            frame = 2;
                        }
                        carSprite.drawFrame(GameCanvas.graphics, frame, 0, x, drawY, 0);
                        break;
                    }
                    default:
                        break;
                    }
                }
                if (!spinning && !human && GameCanvas.gameMode == 4) {
                    int flip = 0;
                    int specialFrame;
                    if (lean > 0) {
                        specialFrame = 7 - lean;
                        flip = 1;
                    } else {
                        specialFrame = 7 + lean;
                    }
                    effectSprite.drawFrame(GameCanvas.graphics, specialFrame, GameCanvas.frameCounter & 1, x, drawY + 9, flip);
                }
            }
            // Spark entries: 5 when pickupType is 1, otherwise lean + 2, stepping by 6 per group.
            // Nitro level 3 uses the frame before level 2's.
            if (altitude == 0 && mode >= 2) {
                int sparkIndex;
                if (pickupType == 1) {
                    sparkIndex = 5;
                } else {
                    sparkIndex = lean + 2;
                }
                for (int spark = 0; spark < sparkCount; spark++) {
                    if (mode == 2) {
                        effectSprite.drawFrame(GameCanvas.graphics, sparkFrame[sparkIndex], GameCanvas.frameCounter & 1,
                                x + sparkX[sparkIndex], drawY + sparkY[sparkIndex], sparkFlip[sparkIndex]);
                    } else {
                        effectSprite.drawFrame(GameCanvas.graphics, sparkFrame[sparkIndex] - 1, GameCanvas.frameCounter & 1,
                                x + sparkX[sparkIndex], drawY + sparkY[sparkIndex], sparkFlip[sparkIndex]);
                    }
                    sparkIndex += 6;
                }
            } else {
                // The rear effect moves 17 pixels against the lean.
                int rearX = x - lean * 17;
                if (rearEffect >= 0) {
                    drawFrames(effectSprite, rearEffect, rearX, drawY, rearEffectTimer, 0);
                }
            }
            return;
        }
        case 1: {
            int x = screenX;
            int y = screenY;
            int scale = screenScale;
            if (spinning) {
                drawSpinning(x, y);
                return;
            }
            // The opponent's row among the drawn road rows, wrapping over the end of the lap.
            int rowIndex = segment - GameCanvas.drawSegmentIndex[0];
            if (rowIndex < 0) {
                rowIndex = segment + GameCanvas.segmentCount - GameCanvas.drawSegmentIndex[0];
            }
            int rowOffset = GameCanvas.projectX[rowIndex] - GameCanvas.screenShiftX;
            int sideGap = lateralPos - GameCanvas.player.lateralPos;
            int turning;
            int flip;
            // Far cars (scale under 1877) use the straight sprite. Nearer cars use the turned
            // sprite, flipped toward their side, when their row is 68 or more off screen centre or
            // their sideways gap is at least 10 per row of depth.
            if (scale < 1877) {
                turning = 0;
                flip = 0;
            } else if (Math.abs(rowOffset) < 68) {
                if (Math.abs(sideGap) >= rowIndex * 10) {
                    turning = 1;
                    flip = sideGap < 0 ? 0 : 1;
                } else {
                    turning = 0;
                    flip = 0;
                }
            } else {
                turning = 1;
                flip = sideGap < 0 ? 0 : 1;
            }
            GameCanvas.drawScaledSprite(turning, scale, x, y, flip);
            // Only cars holding a slot get a marker, and none after the finish.
            if (!GameCanvas.raceFinished && slot >= 0) {
                drawMarker(x, y, scale);
            }
            return;
        }
        case 2: {
            int x = screenX;
            int y = screenY;
            int scale = screenScale;
            if (targetSpeed < 0) {
                GameCanvas.drawScaledSprite(3, scale, x, y, 0);
                return;
            }
            GameCanvas.drawScaledSprite(2, scale, x, y, 0);
            return;
        }
        case 3: {
            int x = screenX;
            int y = screenY;
            int scale = screenScale;
            if (spinning) {
                drawSpinning(x, y);
                return;
            }
            pitCarSprite.drawSequence(GameCanvas.graphics, 2 + lean, x, y, 0);
            if (!GameCanvas.raceFinished) {
                drawMarker(x, y, scale);
            }
            return;
        }
        // A pickup's lean is its sprite index.
        case 4:
            GameCanvas.drawScaledSprite(lean, screenScale, screenX, screenY, 0);
            return;
        case 6:
            return;
        case 7:
            // Drawn at full size, shifted by twice lateralPos scaled to its depth.
            GameCanvas.drawScaledSprite(0, 4096, screenX + -((lateralPos << 1) * screenScale >> 12), screenY, 0);
            return;
        default:
            return;
        }
    }

    /**
     * Draws the frame of an animation matching elapsed/duration; true once the last frame is reached.
     */
    static boolean drawFrames(SpriteSheet sprite, int animIndex, int screenX, int screenY, int elapsed, int maxElapsed) {
        boolean reachedEnd = false;
        int length = sprite.getCellCount(animIndex);
        // Example: elapsed 800 of 1600 on an 8-frame animation gives frame 4. Any elapsed past the
        // end stays on frame 7.
        int frame = elapsed * length / maxElapsed;
        if (frame > length - 1) {
            frame = length - 1;
            reachedEnd = true;
        }
        sprite.drawFrame(GameCanvas.graphics, animIndex, frame, screenX, screenY, 0);
        return reachedEnd;
    }

    /**
     * Draws the position marker above an opponent, or an edge arrow when it is off screen.
     */
    private void drawMarker(int x, int y, int scale) {
        int distance = distanceTo(GameCanvas.player);
        // Opponents are marked in red, the pit car in blue.
        if (kind == 1) {
            GameCanvas.graphics.setColor(0xff0000);
        } else {
            GameCanvas.graphics.setColor(0xff);
        }
        if (!GameCanvas.crashActive) {
            // For a car ahead or less than 300 behind: when x is beyond the screen (at or below 0,
            // or 128 and up), a triangle is drawn at that edge instead.
            if (distance > -300) {
                if (x >= 128) {
                    GameCanvas.drawPolygon(116, 116, 116, 104, 128, 110);
                    return;
                }
                if (x <= 0) {
                    GameCanvas.drawPolygon(12, 116, 12, 104, 0, 110);
                    return;
                }
                if (kind == 1) {
                    // The label rises by 32 pixels per 4096 of scale, within 0 to -16.
                    int lift = Math.min(Math.max(scale * -32 >> 12, -16), 0);
                    if (GameCanvas.gameMode != 4 && GameCanvas.gameMode != 5) {
                        SpriteSheet font = GameCanvas.uiSprites[0];
                        // The place from slotStats is shown one higher when it equals
                        // GameCanvas.rank. The label is place + 1, or the grid number in mode 6,
                        // or 5 in mode 1.
                        int place = slotStats[slot][2];
                        if (GameCanvas.rank == slotStats[slot][2]) {
                            place++;
                        }
                        int label = place + 1;
                        if (GameCanvas.gameMode == 6) {
                            label = gridIndex + 1;
                        } else if (GameCanvas.gameMode == 1) {
                            label = 5;
                        }
                        // Places 0 to 2 use font layer 1, 3 to 5 layer 3, later places layer 2.
                        if (place < 3) {
                            font.setCurrentLayer(1);
                        } else if (place < 6) {
                            font.setCurrentLayer(3);
                        } else {
                            font.setCurrentLayer(2);
                        }
                        int offsetY = lift - (font.fontMetrics[2] + font.fontMetrics[1]);
                        if (GameCanvas.gameMode == 1) {
                            GameCanvas.sprites[11].drawSequence(GameCanvas.graphics, label, x, y - 6, 0);
                        } else {
                            font.drawSequence(GameCanvas.graphics, label, x - 3, y + offsetY, 0);
                        }
                        // Restores layer 0 so later text from this font is drawn in its default
                        // layer.
                        font.setCurrentLayer(0);
                        return;
                    }
                    // In modes 4 and 5, the rival in slot 0 gets marker frame 5 and others frame
                    // 4.
                    int markerFrame = slot == 0 ? 5 : 4;
                    markerSprite.drawSequence(GameCanvas.graphics, markerFrame, x, y + lift, 0);
                    return;
                }
            } else {
                // A car more than 300 behind gets a triangle at the bottom edge. When its scale is
                // above 8192, x is divided by scale / 8192.
                if (scale > 8192) {
                    x = (x << 13) / scale;
                }
                GameCanvas.drawPolygon(x, 140, x + 6, 134, x - 6, 134);
            }
        }
    }

    static void updateRearEffect(int elapsed) {
        // The timer counts up from -duration, and the effect is cleared once it passes 0.
        if (rearEffect >= 0 && (rearEffectTimer += elapsed) > 0) {
            clearRearEffect();
        }
    }

    static void clearRearEffect() {
        rearEffect = -1;
        rearEffectTimer = 0;
    }

    /**
     * Shows effect animation number effect behind the player for duration units of time.
     */
    static void spawnEffect(int effect, int duration, boolean flip, int rate) {
        rearEffect = effect;
        rearEffectTimer = -duration;
    }

    final void setAnimation(int animation) {
        emote = animation;
        emoteTimer = 0;
    }

    /**
     * Stops sideways motion and puts the car on the ground; forward speed is kept.
     */
    final void resetMotion() {
        lateralSpeed = 0;
        speedDelta = 0;
        altitude = 0;
    }

    /**
     * A dark patch under the car, stats[5] wide at its scale.
     */
    final void drawShadow() {
        // Width is the car's length at its depth; length 400 at scale 2048 gives 200, in a patch 4
        // pixels tall.
        int w = stats[5] * screenScale >> 12;
        GameCanvas.graphics.setColor(0);
        SpriteSheet.fillRect(GameCanvas.graphics, screenX - (w >> 1), screenY - 2, w, 4);
    }

    /**
     * The partner car (kind 5) is in no sorted actor list, so it is projected here onto its row of
     * the road when that row is drawn. It is drawn from sprite 8 behind the scenery layer, and its
     * front over the road.
     */
    final void drawBehind() {
        if (projectOwnRow()) {
            GameCanvas.sprites[8].drawSequence(GameCanvas.graphics, 0, screenX, screenY, 0);
        }
    }

    /**
     * Same projection as drawBehind, drawing frame 1 of sprite 8.
     */
    final void drawAhead() {
        if (projectOwnRow()) {
            GameCanvas.sprites[8].drawSequence(GameCanvas.graphics, 1, screenX, screenY, 0);
        }
    }

    /**
     * Projects the car only when its segment is among the first five drawn rows from
     * drawSegmentIndex[0], wrapping over the end of the lap.
     */
    private boolean projectOwnRow() {
        int row = segment - GameCanvas.drawSegmentIndex[0];
        if (row < 0) {
            row += GameCanvas.segmentCount;
        }
        return row < 5 && projectToScreen(row);
    }

    /**
     * Picks the spin picture from penaltyTimer. Above 10500 and at 6000 or below, a still frame (0
     * or 4 by side of road) is drawn from the car's own sprite, or scaled sprite 1 for other
     * kinds. In between, effect animation 0 or 1 plays over 4500.
     */
    private void drawSpinning(int x, int y) {
        int frame = 0;
        boolean defaultSprite = true;
        if (penaltyTimer > 10500) {
            if (lateralPos >= 0) {
                frame = 0;
            } else {
                frame = 4;
            }
        } else if (penaltyTimer > 6000) {
            frame = 1;
            if (lateralPos < 0) {
                frame = 0;
            }
            defaultSprite = false;
        } else if (lateralPos < 0) {
            frame = 0;
        } else {
            frame = 4;
        }
        if (defaultSprite) {
            if (kind == 0) {
                carSprite.drawFrame(GameCanvas.graphics, frame, 0, x, y, 0);
            } else if (kind == 3) {
                pitCarSprite.drawFrame(GameCanvas.graphics, frame, 0, x, y, 0);
            } else {
                GameCanvas.drawScaledSprite(1, 4096, x, y, 0);
            }
        } else {
            drawFrames(effectSprite, frame, x, y, 10500 - penaltyTimer, 4500);
        }
    }

    /**
     * Copies the reference car's track position and moves delta from it; lateralPos is unchanged.
     */
    final void attachTo(Car refCar, int delta) {
        segment = refCar.segment;
        segPos = refCar.segPos;
        lap = refCar.lap;
        moveAlong(delta);
    }

    /**
     * The player, traffic and unslotted cars always report 100, so checkCollision's
     * zero-durability spin-out never applies to them. Slotted cars read their current durability.
     */
    final int getDurability() {
        if (kind == 0) {
            return 100;
        }
        if (kind == 2) {
            return 100;
        }
        if (slot >= 0) {
            return slotStats[slot][0];
        }
        return 100;
    }

    /**
     * Only opponents, and a pit car not currently penalized, lose durability, which stops at 0.
     * slot must index slotStats.
     */
    private void takeDamage(int damageAmount) {
        if (kind == 1 || (kind == 3 && penaltyTimer <= 0)) {
            slotStats[slot][0] -= damageAmount;
            if (slotStats[slot][0] < 0) {
                slotStats[slot][0] = 0;
            }
        }
    }

    /**
     * Restores current durability to the slot's full value.
     */
    private void repair() {
        slotStats[slot][0] = slotStats[slot][1];
    }

    /**
     * Clamps wantedX inside the drivable road, which is the limits minus half the car's width, and
     * returns the sideways distance from lateralPos. steer becomes 1/64 of it. Example: limits
     * -1000 to 1000, width 200, wantedX 1200 at lateralPos 100 give 800 and steer 12.
     */
    private int clampTarget(int wantedX) {
        int carHalfWidth = stats[4] >> 1;
        int limitLeft = leftLimit() + carHalfWidth;
        int limitRight = rightLimit() - carHalfWidth;
        if (wantedX < limitLeft) {
            wantedX = limitLeft;
        } else {
            if (wantedX > limitRight) {
                wantedX = limitRight;
            }
        }
        wantedX -= lateralPos;
        steer = wantedX >> 6;

        return wantedX;
    }

    /**
     * Sets up the opponents at race start. Game modes 2 and 3 leave them untouched.
     */
    static void setupOpponents() {
        int gameMode = GameCanvas.gameMode;
        if (gameMode != 3 && gameMode != 2) {
            for (int i = 0; i < GameCanvas.opponents.length; i++) {
                Car opponent = GameCanvas.opponents[i];
                // Mode 5 has one inactive rival in slot 0 with durability 130. Mode 6 puts
                // opponent i (i + 1) times 24 segments ahead, on its own slot and grid number.
                if (gameMode != 0 && gameMode != 1 && gameMode != 4) {
                    if (gameMode == 5) {
                        GameCanvas.opponentSlots = 1;
                        opponent.active = false;
                        opponent.slot = 0;
                        opponent.holdBack = false;
                        // In mode 5 the opponent starts at goalX plus one full lap from the
                        // player. Its stats[3] is zeroed.
                        opponent.attachTo(GameCanvas.player, GameCanvas.goalX + GameCanvas.segmentCount << 10);
                        slotStats[0][1] = 130;
                        slotStats[0][0] = 130;
                        opponent.stats[3] = 0;
                        opponent.repair();
                    } else if (gameMode == 6) {
                        opponent.placeAt(GameCanvas.player.lap, GameCanvas.player.segment, GameCanvas.player.segPos,
                                (i + 1) * 24576);
                        opponent.slot = i;
                        opponent.gridIndex = i;
                        opponent.active = true;
                        opponent.lateralPos = 0;
                        opponent.aiPhase = 0;
                        opponent.speed = 0;
                        opponent.repair();
                    }
                } else {
                    // Modes 0, 1 and 4 place each opponent 24 segments ahead, in the last slot, at
                    // speed 0.
                    opponent.placeAt(GameCanvas.player.lap, GameCanvas.player.segment, GameCanvas.player.segPos, 24576);
                    opponent.slot = GameCanvas.opponentSlots - 1;
                    // Only with aiEnabled does the rival start on the road: the tutorial has none,
                    // and in mode 4 it is launched on lap 2.
                    opponent.active = GameCanvas.aiEnabled;
                    opponent.lateralPos = 0;
                    opponent.aiPhase = 0;
                    opponent.speed = 0;
                    opponent.repair();
                    if (gameMode == 1) {
                        // Doubles stats[3].
                        opponent.stats[3] *= 200;
                        opponent.stats[3] /= 100;
                    } else if (gameMode == 4) {
                        // The mode 4 rival has only 40 durability.
                        slotStats[0][1] = 40;
                        slotStats[0][0] = slotStats[0][1];
                        opponent.stats[3] *= 200;
                        opponent.stats[3] /= 100;
                    }
                }
            }
        }
    }

    /**
     * Hands this car over to the next opponent slot ahead of (down) or behind the player.
     */
    private void shiftRank(boolean down) {
        if ((GameCanvas.gameMode != 0) && (GameCanvas.gameMode != 1) && (GameCanvas.gameMode != 4)) {
            return;
        }
        int newSlot = slot;
        // In mode 1, slots with no durability are skipped: the search goes down to the nearest
        // earlier slot with durability, or up to the next one.
        if (GameCanvas.gameMode == 1) {
            if (down) {
                while (--newSlot >= 0) {
                    if (slotStats[newSlot][0] != 0)
                        break;
                }
            } else {
                do {
                    ++newSlot;
                    if (newSlot >= GameCanvas.opponentSlots)
                        break;
                } while (slotStats[newSlot][0] == 0);
            }
        } else {
            // Other modes move exactly one slot.
            newSlot += down ? -1 : 1;
        }
        // A valid new slot must lie between 0 and lapsLeft - 1. Moving down places the car 12288
        // ahead, and moving up places it 1600 behind.
        if ((newSlot >= 0) && (newSlot < GameCanvas.opponentSlots)) {
            int oldSlot = slot;
            // Placed relative to the player's last-frame position.
            placeAt(GameCanvas.player.prevLap, GameCanvas.player.lastSegment,
                    GameCanvas.player.lastSegPos, down ? 12288 : -1600);
            // The new slot's place is one below (moving down) or one above the old one.
            slotStats[newSlot][2] = slotStats[oldSlot][2] + (down ? -1 : 1);
            slot = newSlot;
            // Moving down starts in phase 0, moving up in phase 3.
            aiPhase = down ? 0 : 3;
            updateLanes(false);
            // findFreeLane(0) returns the lowest-numbered free lane.
            int lane = findFreeLane(0);
            if (lane >= 0) {
                lateralPos = laneX[lane];
            }
            active = true;
            speed = GameCanvas.player.speed;
            repair();
        }
    }

    /**
     * Returns the first lane whose full width holds the car's whole width. A car straddling two
     * lanes keeps currentLane.
     */
    private int findLane(int currentLane) {
        int left = lateralPos - stats[4] / 2;
        int right = lateralPos + stats[4] / 2;
        for (int i = 0; i < laneCount; i++) {
            int laneLeft = laneX[i] - GameCanvas.laneWidth / 2;
            int laneRight = laneX[i] + GameCanvas.laneWidth / 2;
            if (left >= laneLeft && right <= laneRight) {
                return i;
            }
        }
        return currentLane;
    }

    /**
     * Rebuilds the lane table and marks the lanes closed by the track edges and, optionally, the player.
     */
    private void updateLanes(boolean avoidPlayer) {
        byte laneTotal = GameCanvas.roadLaneCount;
        int laneSpacing = GameCanvas.laneWidth;
        int laneStart = GameCanvas.firstLaneX;
        laneCount = laneTotal;
        // Lane centres start at firstLaneX and step by laneWidth. roadLaneCount must not exceed
        // the four entries of the static arrays.
        laneX[0] = laneStart;
        for (int i = 1; i < laneCount; i++) {
            laneX[i] = laneX[i - 1] + laneSpacing;
        }
        for (int i = 0; i < laneCount; i++) {
            laneBlocked[i] = false;
        }
        // Both lane indices keep their old value while a car straddles lanes.
        laneIndex = findLane(laneIndex);
        playerLane = GameCanvas.player.findLane(playerLane);
        // Closed edge lanes, counted in the segment flags, are blocked from each side.
        int leftEnd = GameCanvas.segmentFlags[segment] >> 2 & 3;
        for (int i = 0; i < leftEnd; i++) {
            laneBlocked[i] = true;
        }
        int rightEnd = GameCanvas.segmentFlags[segment] >> 4 & 3;
        for (int i = GameCanvas.roadLaneCount - 1; i >= GameCanvas.roadLaneCount - rightEnd; i--) {
            laneBlocked[i] = true;
        }
        // When this car is exactly level with the player in the last frame, each lane other than
        // the player's own that lies toward this car's side of the player's right edge is blocked.
        // Otherwise only the player's lane is blocked.
        if (avoidPlayer) {
            int myLateral = lateralPos;
            int playerLateral = GameCanvas.player.lateralPos;
            short playerWidth = GameCanvas.player.stats[4];
            if (lastFrameDistanceTo(GameCanvas.player) == 0) {
                if (myLateral > playerLateral) {
                    for (int i = 0; i < laneCount; i++) {
                        if (laneX[i] <= playerLateral + playerWidth / 2 && i != playerLane) {
                            laneBlocked[i] = true;
                        }
                    }
                } else {
                    for (int i = 0; i < laneCount; i++) {
                        if (laneX[i] >= playerLateral + playerWidth / 2 && i != playerLane) {
                            laneBlocked[i] = true;
                        }
                    }
                }
            } else {
                laneBlocked[playerLane] = true;
            }
        }
    }

    /**
     * Returns the unblocked lane nearest currentLane, the higher index on a tie, or -1 when every
     * lane is blocked.
     */
    private static int findFreeLane(int currentLane) {
        int bestLane = -1;
        for (int i = 0; i < laneCount; i++) {
            if (!laneBlocked[i]) {
                if (bestLane == -1) {
                    bestLane = i;
                } else {
                    int deltaToCurrent = Math.abs(currentLane - i);
                    int deltaToBest = Math.abs(currentLane - bestLane);
                    if (deltaToCurrent < deltaToBest) {
                        bestLane = i;
                    } else if (deltaToCurrent == deltaToBest) {
                        bestLane = i;
                    }
                }
            }
        }
        return bestLane;
    }

    /**
     * Opponent AI: keeps its pace relative to the player and swaps slots when too far ahead or behind.
     */
    final void updateOpponent(int elapsed) {
        if (!active) {
            return;
        }
        // A spinning opponent only coasts with its crash speed.
        if (spinning) {
            applyPhysics(elapsed, 0, false);
            return;
        }
        Car player = GameCanvas.player;
        // After the finish it matches the player's speed, drives straight and tilts to frame -1.
        if (GameCanvas.raceFinished) {
            speed = targetSpeed = player.speed;
            lateralSpeed = 0;
            applyPhysics(elapsed, 0, false);
            lean = -1;
            return;
        }
        // Positive when the opponent is ahead of the player's last-frame position.
        int gap = trackDistance(lap, segment, segPos, player.prevLap, player.lastSegment, player.lastSegPos);
        int cruiseSpeed;
        if (holdBack) {
            cruiseSpeed = 0;
        } else {
            // Cruise speed is the player's mode-1 target times (28 - slot / 2) / 32, at least half
            // of that target; slot 4 gives 26/32.
            cruiseSpeed = player.throttleTable[1] * (28 - (slot >> 1)) >> 5;
        }
        if (cruiseSpeed < player.throttleTable[1] >> 1) {
            cruiseSpeed = player.throttleTable[1] >> 1;
        }
        // The mode 4 rival in phase 3 runs at 1.25 times the player's speed until it is more than
        // 2048 ahead.
        if (GameCanvas.gameMode == 4 && slot == 0 && aiPhase == 3) {
            cruiseSpeed = player.speed + (player.speed >> 2);
            if (gap > 2048) {
                aiPhase = 0;
            }
        } else if (gap > 13088) {
            aiPhase = 2;
            cruiseSpeed >>= 4;
            shiftRank(false);
        } else if (gap > 2048) {
            aiPhase = 0;
        } else if (gap > -1600) {
            aiPhase = 1;
        } else if (gap < -2400) {
            aiPhase = 3;
            shiftRank(true);
        }
        // In modes 4 and 5, the slot-0 rival is held back once the player passes it.
        if (slot == 0 && gap < 0 && (GameCanvas.gameMode == 5 || GameCanvas.gameMode == 4)) {
            holdBack = true;
        }
        if (!crashed) {
            // Drifts back toward the centre, removing elapsed * 0.75 / 4096 of lateralPos each
            // step. Example: lateralPos 800 at elapsed 40 moves by 40 * -600 >> 12 = -6.
            lateralPos += elapsed * (-lateralPos * 12 >> 4) >> 12;
            targetSpeed = cruiseSpeed;
        }
        applyPhysics(elapsed, 0, false);
    }

    /**
     * Resets the car to an upright, cruising, uncrashed state distanceAhead from the given
     * position. Callers set active, slot and speed afterwards as needed.
     */
    final void placeAt(int lap, int trackSegment, int segmentPos, int distanceAhead) {
        holdBack = false;
        lateralPos = 0;
        prevLateral = lateralPos;
        this.lap = lap;
        segment = trackSegment;
        segPos = segmentPos;
        // The move must come before the last-frame copies, so the sweeps see no movement on the
        // first frame.
        moveAlong(distanceAhead);
        prevLap = this.lap;
        lastSegPos = segPos;
        lastSegment = segment;
        altitude = 0;
        verticalSpeed = 0;
        pushOffset = 0;
        pickupType = 0;
        speed = 0;
        speedDelta = 0;
        travelDist = 0;
        mode = 1;
        // throttleTable must exist; the target is the mode-1 cruise speed.
        targetSpeed = throttleTable[mode];
        crashed = false;
        penaltyTimer = 0;
        spinning = false;
        lateralSpeed = 0;
        lean = 0;
        prevLean = lean;
        slot = -1;
        if (kind == 0) {
            shakeY = 0;
            shakeTimer = 1200;
            if (GameCanvas.gameMode == 6) {
                slot = 3;
            } else {
                slot = 2;
            }
        }
        aiPhase = -1;
        wallHit = 0;
    }

    final void releaseArrays() {
        throttleTable = null;
        stats = null;
    }

    /**
     * Per-frame update of the player's car: input, nitro, drifting, physics and sound cues.
     */
    final void updatePlayer(int elapsed) {
        // Saved first so that this frame's lean changes can be compared with it.
        prevLean = lean;
        updateRearEffect(elapsed);
        if (hitAnimTimer > 0) {
            hitAnimTimer -= elapsed;
        }
        // After the finish the car brakes at 113777 per 4096 of elapsed time, which is 1111 at
        // elapsed 40, and plays the end pose.
        if (GameCanvas.raceFinished) {
            if (driftDir != 0)
                clearSkid();
            lateralSpeed = 0;
            nitroTimer = 0;
            speed -= elapsed * 113777 >> 12;
            if (speed < 0) {
                speed = 0;
            }
            targetSpeed = speed;
            applyPhysics(elapsed, 0, false);
            emoteTimer += elapsed;
            if (!spinning) {
                // Human cars, and in modes 1 and 4 cars not past totalLaps, stop upright.
                // Otherwise, above speed 68266, the car tilts away from its side of the road after
                // 1200. It then leans one step further every 800 up to ±2 with emote 10 or 11.
                if ((human) || ((lap <= GameCanvas.totalLaps) && ((GameCanvas.gameMode == 1) || (GameCanvas.gameMode == 4)))) {
                    mode = 0;
                    emote = -1;
                    lean = 0;
                } else {
                    mode = 1;
                    if (speed > 68266) {
                        if (lean == 0) {
                            if (emoteTimer > 1200) {
                                if (lateralPos > 0) {
                                    lean = -1;
                                } else {
                                    lean = 1;
                                }
                                emoteTimer = 0;
                            }
                            emote = -1;
                        } else if (emoteTimer > 800) {
                            emoteTimer = 0;
                            if (lean < 0) {
                                if (lean > -2) {
                                    --lean;
                                }
                            } else if ((lean > 0) && (lean < 2)) {
                                ++lean;
                            }
                            emote = lean < 0 ? 10 : 11;
                        }
                    } else {
                        emote = -1;
                    }
                }
            }
            GameCanvas.eventFlags |= 0x10000;
            return;
        }
        boolean onGround = altitude == 0;
        // On the ground with no steering, the target lateral speed is 0 so the car straightens. In
        // the air it keeps lateralSpeed plus 1/16 of it per 4096 of elapsed time.
        int targetLateral = onGround ? 0 : lateralSpeed + ((lateralSpeed >> 4) * elapsed >> 12);
        byte fireKey = GameCanvas.keyStates[6];
        byte upKey = GameCanvas.keyStates[3];
        // nitroTapped is true only on the frame fire or up reaches state 1, which reads as just
        // pressed. That stops a held key from firing nitro again every frame.
        boolean nitroTapped = (fireKey == 1) || (upKey == 1);
        boolean nitroHeld = (fireKey > 0) || (upKey > 0);
        if (!spinning) {
            // Keys 5 and 7 steer left and right with full steer, or a quarter while skidding. Keys
            // 2 and 4 start a skid on a curve whose sign matches.
            if (GameCanvas.keyStates[5] > 0) {
                targetLateral = -steer;
                if (driftDir != 0)
                    targetLateral = targetLateral >> 2;
            } else if (GameCanvas.keyStates[7] > 0) {
                targetLateral = steer;
                if (driftDir != 0)
                    targetLateral = targetLateral >> 2;
            } else if (GameCanvas.keyStates[2] > 0) {
                if (GameCanvas.segmentDeltaAngle[segment] > 0)
                    startSkid(1);
            } else if (GameCanvas.keyStates[4] > 0) {
                if (GameCanvas.segmentDeltaAngle[segment] < 0) {
                    startSkid(2);
                }
            }
            if (GameCanvas.keyStates[9] > 0) { // brake
                // Braking drops to mode 0 and ends any nitro stint.
                if (mode != 0) {
                    if (!SoundPlayer.isPlaying(6)) {
                        SoundPlayer.playClip(6, 1);
                    }
                    if (mode > 1) {
                        nitroTimer = 0;
                    }
                    mode = 0;
                    GameCanvas.stallTimer = 6000;
                }
            } else if (nitroHeld && (GameCanvas.gaugeValue >= 1024)) {
                // A tap not from KEY_NUM0 goes from below nitro to level 2, or from level 2 to
                // level 3. Holding at level 2 moves to level 3 once the stint has less than 12000
                // left. Each start pays 1024.
                if (nitroTapped && (GameCanvas.KEY_NUM0 != GameCanvas.lastKey)) {
                    if (mode < 2) {
                        startNitro(2);
                        if (!SoundPlayer.isPlaying(13)) {
                            SoundPlayer.playClip(13, 1);
                        }
                    } else if (mode == 2) {
                        startNitro(3);
                        if (!SoundPlayer.isPlaying(13)) {
                            SoundPlayer.stopAll();
                            SoundPlayer.playClip(13, 1);
                        }
                    }
                } else if (nitroHeld && ((mode == 2) && (nitroTimer < 12000))) {
                    startNitro(3);
                }
            } else {
                // With no nitro key held, the car returns to cruising once no stint is running.
                if (nitroTimer <= 0) {
                    mode = 1;
                }
            }
        }
        // The nitro timer runs in 20000-unit stints. When one ends while fire or up is still
        // held and at least 1024 nitro is left, another stint is paid for. Otherwise the car drops
        // back to mode 1.
        if ((nitroTimer > 0) && ((nitroTimer -= elapsed) <= 0)) {
            if (nitroHeld && (GameCanvas.gaugeValue >= 1024)) {
                nitroTimer = 20000;
                GameCanvas.gaugeValue -= 1024;
                GameCanvas.eventFlags |= 0x80000;
            } else {
                mode = 1;
                GameCanvas.stallTimer = 6000;
            }
        }
        // Speed is held in the air. Gear 0 selects the drag branch of applyPhysics.
        if (!onGround) {
            targetSpeed = speed;
        } else if (gear == 0) {
            targetSpeed = 0;
        } else {
            targetSpeed = throttleTable[mode];
        }
        // Touching a wall while driving: nitro keeps three quarters of its target. Otherwise the
        // target becomes 136533 when partly past the limit and 56888 when wholly past it.
        if ((wallHit != 0) && (mode != 0) && onGround) {
            if (mode >= 2) {
                targetSpeed = targetSpeed * 3 >> 2;
            } else if (wallHit == 1) {
                targetSpeed = 136533;
            } else {
                targetSpeed = 56888;
            }
        }
        // Curve carving applies only on the ground and not while spinning.
        applyPhysics(elapsed, targetLateral, onGround && !spinning);
        if (prevLap != lap) {
            GameCanvas.eventFlags |= 8;
        }
        boolean reallyGrounded = altitude == 0;
        // While skidding, lean is ±2, or ±1 on the first and the ending frame; the ending frame
        // also clears the skid.
        if ((mode == 0) && (driftDir == 0)) {
            lean = 0;
        } else if (driftDir != 0) {
            if (driftDir == 1) {
                if (!skidStarting && !skidEnding) {
                    lean = -2;
                } else {
                    lean = -1;
                }
            } else {
                if (!skidStarting && !skidEnding) {
                    lean = 2;
                } else {
                    lean = 1;
                }
            }
            if (skidStarting) {
                skidStarting = false;
            }
            if (skidEnding) {
                clearSkid();
            }
        } else {
            // Otherwise lean follows lateralSpeed against steer. At 900/1024 of steer a skid
            // starts, at 230/1024 the car leans one step, and below that it straightens one step
            // per frame. Example: steer 1024 gives thresholds 900 and 230.
            int lat = lateralSpeed;
            int leanThreshold = steer * 230 >> 10;
            int skidThreshold = steer * 900 >> 10;
            if ((lat <= -skidThreshold) || ((lat <= -skidThreshold) && (prevLean == -2))) {
                startSkid(1);
            } else if ((lat >= skidThreshold) || ((lat >= skidThreshold) && (prevLean == 2))) {
                startSkid(2);
            } else if ((lat <= -leanThreshold) || ((lat <= -leanThreshold) && (prevLean == -1))) {
                lean = -1;
            } else if ((lat >= leanThreshold) || ((lat >= leanThreshold) && (prevLean == 1))) {
                lean = 1;
            } else {
                if (lean > 0) {
                    --lean;
                } else if (lean < 0) {
                    ++lean;
                }
            }
        }
        // The landing shake grows with jump height up to 300. Example: peak 150 gives scale 2048,
        // a shake of length 1600 and strength 3.
        if (landed && !spinning) {
            int slamScale = peakAltitude * 4096 / 300;
            if (slamScale > 4096) {
                slamScale = 4096;
            }
            GameCanvas.startShake(800 + (slamScale * 1600 >> 12), 0, 1, slamScale * 6 >> 12);
            GameCanvas.onEvent(3);
        }
        // Flag 0x10000 is raised when speed << 1 >> 12 differs between the values before and after
        // this step's speed change.
        if ((speed << 1 >> 12) != ((speed - speedDelta) << 1 >> 12)) {
            GameCanvas.eventFlags |= 0x10000;
        }
        // lateralPos is held within the road half width plus margin, and hitting that bound ends a
        // skid.
        if (lateralPos >= (GameCanvas.roadHalfWidth + GameCanvas.roadEdgeMargin)) {
            lateralPos = GameCanvas.roadHalfWidth + GameCanvas.roadEdgeMargin;
            if (driftDir != 0) {
                skidEnding = true;
            }
        } else if (lateralPos <= -(GameCanvas.roadHalfWidth + GameCanvas.roadEdgeMargin)) {
            lateralPos = -(GameCanvas.roadHalfWidth + GameCanvas.roadEdgeMargin);
            if (driftDir != 0) {
                skidEnding = true;
            }
        }
        // Both loops can move several gears in one frame, and the gear never goes below 1 here.
        while ((gear < gearLimits.length - 1) && (speed > gearLimits[gear])) {
            ++gear;
        }
        while ((gear > 1) && (speed < gearLimits[gear - 1])) {
            --gear;
        }
        if (speed > 0) {
            // An engine cue plays every 4000 above speed 227555; it is cue 1 above 284444,
            // otherwise cue 0.
            if (speed > 227555 && (engineTimer -= elapsed) < 0) {
                engineTimer += 4000;
                GameCanvas.onEvent(speed > 284444 ? 1 : 0);
            }
            // Lane counted from the road's left edge. A negative offset goes one lane lower:
            // offset -10 with lane width 300 gives -1.
            int offset = lateralPos + GameCanvas.roadHalfWidth;
            int lane;
            if (offset < 0) {
                lane = offset / GameCanvas.laneWidth - 1;
            } else {
                lane = offset / GameCanvas.laneWidth;
            }
            // off the paved lanes: rumble cue
            if (lane < GameCanvas.roadLaneCount && lane >= 0
                    && (GameCanvas.pavedLaneMask >> GameCanvas.roadLaneCount - lane - 1 & 1) == 0
                    && (rumbleTimer -= elapsed) < 0) {
                rumbleTimer += 4000;
                GameCanvas.onEvent(2);
            }
            updateShake(elapsed);
        }
        // Non-human cars start emote 10 or 11 on reaching lean ±2 and drop it on leaving. Event 4
        // fires when the emote had run over 4000.
        if (!human) {
            if (reallyGrounded) {
                if ((prevLean != lean) || landed) {
                    if (Math.abs(lean) == 2) {
                        emote = (lean < 0) ? 10 : 11;
                        emoteTimer = 0;
                    } else if (Math.abs(prevLean) == 2) {
                        emote = -1;
                        if (emoteTimer > 4000) {
                            GameCanvas.onEvent(4);
                        }
                    }
                }
            } else if (emote >= 0) {
                emote = -1;
            }
        }
        if (emote >= 0) {
            emoteTimer += elapsed;
        }
        // In game mode 2, each skidding frame replaces the running skid score with nextBonus.
        if ((driftDir != 0) && (GameCanvas.gameMode == 2)) {
            GameCanvas.stats[19] = GameCanvas.nextBonus();
        }
        // While skidding, nitro refills in proportion to boostRate, as a fraction of 10000, and is
        // capped at the full gauge (4096). Worked in long: 4096 * (4096 << 12) does not fit an int.
        if ((driftDir != 0)
                && (GameCanvas.gaugeValue += Math.abs((int) (4096L * (GameCanvas.boostRate << 12) / 10000 >> 12))) > 4096) {
            GameCanvas.gaugeValue = 4096;
        }
    }

    /**
     * Enters nitro level 2 or 3 and starts a 20000 stint, paying 1024 of the gauge; callers check
     * the gauge first. Level 3 shakes harder.
     */
    private void startNitro(int nitroMode) {
        mode = nitroMode;
        GameCanvas.stallTimer = 6000;
        if (mode == 2) {
            GameCanvas.wheelPhase = 0;
            GameCanvas.startShake(6000, 0, 1, 2);
        } else {
            GameCanvas.wheelPhase = 0;
            GameCanvas.startShake(6000, 0, 1, 3);
        }
        nitroTimer = 20000;
        GameCanvas.gaugeValue -= 1024;
        GameCanvas.eventFlags |= 0x80000;
    }

    /**
     * Draws a new shakeY when the timer runs out, more often the more the car leans: every 1200,
     * 800 or 400. Adding to the timer keeps the rhythm steady.
     */
    final void updateShake(int elapsed) {
        shakeTimer -= elapsed;
        if (shakeTimer <= 0) {
            shakeY = SoundPlayer.randomRange(-1, 2);
            if (lean == 0) {
                shakeTimer += 1200;
            } else if (Math.abs(lean) == 1) {
                shakeTimer += 800;
            } else {
                shakeTimer += 400;
            }
        }
    }

    /**
     * Positive when this car is ahead of refCar.
     */
    final int distanceTo(Car refCar) {
        return trackDistance(lap, segment, segPos, refCar.lap, refCar.segment, refCar.segPos);
    }

    /**
     * Same as distanceTo, but between the two cars' last-frame positions.
     */
    private int lastFrameDistanceTo(Car carToTest) {
        return trackDistance(prevLap, lastSegment, lastSegPos, carToTest.prevLap, carToTest.lastSegment, carToTest.lastSegPos);
    }

    /**
     * Difference between two track positions, in 1/1024 of a segment.
     */
    private static int trackDistance(int lap, int segment, int segPos, int otherLap, int otherSegment, int otherSegPos) {
        // Example with 50 segments: lap 1, segment 2, segPos 100 against lap 1, segment 0, segPos
        // 900 gives (2 << 10) + 100 - 900 = 1248.
        return ((lap - otherLap) * GameCanvas.segmentCount + (segment - otherSegment) << 10) + segPos - otherSegPos;
    }

    /**
     * Adds delta to segPos and carries whole segments into segment and lap in either direction,
     * leaving segPos in 0 to 1023. Example with 100 segments: segment 99, segPos 1000 plus 50
     * becomes segment 0, segPos 26, next lap.
     */
    final void moveAlong(int delta) {
        segPos += delta;
        while (segPos >= 1024) {
            // For the player, each segment passed forward adds its heading and pitch change to the
            // running totals.
            if (kind == 0) {
                GameCanvas.headingTotal += GameCanvas.segmentDeltaAngle[segment];
                GameCanvas.pitchTotal += GameCanvas.segmentAngle[segment];
            }
            segPos -= 1024;
            segment++;
            if (segment == GameCanvas.segmentCount) {
                lap++;
                segment = 0;
            }
        }
        while (segPos < 0) {
            segPos += 1024;
            segment--;
            if (segment < 0) {
                segment = GameCanvas.segmentCount - 1;
                lap--;
            }
        }
    }

    /**
     * Integrates speed, lateral motion, curve carving and jumps for one frame.
     */
    private void applyPhysics(int elapsed, int targetLateralVel, boolean autoFollow) {
        // Records the old position first; checkCollision and checkTrackEvents sweep from it.
        prevLateral = lateralPos;
        lastSegPos = segPos;
        lastSegment = segment;
        prevLap = lap;
        // A crashed car keeps the speed and sideways speed the crash code sets.
        if (!crashed) {
            int minSkidSpeed = 102400;
            // With target 0 the car slows by drag, four times slower while skidding. A skid then
            // needs 1.5 times the normal minimum speed, 153600, to continue.
            if (targetSpeed == 0) {
                speedDelta = -(drag * elapsed >> 12);
                if (driftDir != 0) {
                    speedDelta = speedDelta >> 2;
                }
                speed = speed + speedDelta;
                if (speed < 0) {
                    speed = 0;
                }
                minSkidSpeed += minSkidSpeed >> 1;
            } else {
                // Otherwise it closes a fraction of the gap to targetSpeed and adds 2000 per 4096
                // of elapsed time. Example: elapsed 40 and accelRate 1024 give fraction 10/4096,
                // so a gap of 100000 adds 244.
                speedDelta = speed;
                speed += Math.min(Math.max(elapsed * accelRate >> 12, 0), 4096)
                        * (targetSpeed - speed) >> 12;
                speedDelta = speed - speedDelta;
                speed += elapsed * 2000 >> 12;
            }
            if (driftDir != 0 && speed < minSkidSpeed) {
                skidEnding = true;
            }
            if (speed == 0) {
                lean = 0;
                lateralSpeed = 0;
                if (kind == 0) {
                    drift = 0;
                }
            } else {
                // A skid also ends on a straight segment, or where the curve's sign differs from
                // the previous segment.
                if (driftDir != 0) {
                    int prevSeg = segment - 1;
                    if (prevSeg < 0) {
                        prevSeg += GameCanvas.segmentCount;
                    }
                    int curveA = GameCanvas.segmentDeltaAngle[segment];
                    int curveB = GameCanvas.segmentDeltaAngle[prevSeg];
                    if ((curveA == 0) || ((curveA ^ curveB) < 0)) {
                        skidEnding = true;
                    }
                }
                // Without a steering target, lateralSpeed decays toward 0 by elapsed * steer /
                // stats[1], stopping at 0 rather than crossing it.
                if (targetLateralVel == 0) {
                    int dampFactor = elapsed * steer / stats[1];
                    if (Math.abs(dampFactor) >= Math.abs(lateralSpeed)) {
                        lateralSpeed = 0;
                    } else if (lateralSpeed < 0) {
                        lateralSpeed += dampFactor;
                    } else if (lateralSpeed > 0) {
                        lateralSpeed -= dampFactor;
                    }
                } else {
                    // With a target, lateralSpeed moves by half of elapsed * (target -
                    // lateralSpeed) / stats[0]. A zero step becomes ±1 before halving, and the
                    // step is doubled in the air.
                    int dampFactor = elapsed * (targetLateralVel - lateralSpeed) / stats[0];
                    if ((lateralSpeed != targetLateralVel) && (dampFactor == 0)) {
                        if (targetLateralVel >= 0) {
                            dampFactor = 1;
                        } else {
                            dampFactor = -1;
                        }
                    }
                    if (altitude != 0) {
                        dampFactor = dampFactor << 1;
                    }
                    lateralSpeed += dampFactor >> 1;
                }
            }
        }
        boolean allowCarve = true;
        // Carving is off while skidding into a curve of the skid's own sign.
        if (((driftDir == 1) && (GameCanvas.segmentDeltaAngle[segment] > 0))
                || ((driftDir == 2) && (GameCanvas.segmentDeltaAngle[segment] < 0))) {
            allowCarve = false;
        }
        if (autoFollow && allowCarve) {
            // During an active skid, lateralSpeed is replaced by ±steer scaled by elapsed /
            // stats[0].
            if ((driftDir != 0) && !skidEnding) {
                if (driftDir == 1) {
                    lateralSpeed = -steer;
                } else {
                    lateralSpeed = steer;
                }
                lateralSpeed = (lateralSpeed * elapsed) / stats[0];
            }
            // The curve angle over 91 and the speed over 91022, each with 12 fraction bits, give
            // carveStrength. Example: angle 91 at speed 91022 gives 1100. With no steering target
            // only a quarter is applied, but drift keeps the full value.
            int curveNorm = (GameCanvas.segmentDeltaAngle[segment] << 12) / 91;
            int speedMetric = (speed << 12) / 91022;
            int carveStrength = (speedMetric * 1100 >> 12) * curveNorm >> 12;
            if (targetLateralVel == 0) {
                lateralPos += (carveStrength * elapsed >> 12) >> 2;
            } else {
                lateralPos += carveStrength * elapsed >> 12;
            }
            drift = carveStrength;
        }
        if (altitude == 0) {
            lateralPos += lateralSpeed * elapsed >> 12;
        } else {
            lateralPos += (lateralSpeed >> 1) * elapsed >> 12;
        }
        // Forward distance this frame, in segment units of 1/1024. Speed 409600 over 40 ms gives
        // (409600 * 40 >> 12) / 40 = 100.
        travelDist = (speed * elapsed >> 12) / 40;
        // prevHeight and pushOffset are the slope angles of the segments before and after this
        // step's move.
        int prevHeight = GameCanvas.segmentAngle[segment];
        moveAlong(travelDist);
        pushOffset = GameCanvas.segmentAngle[segment];
        landed = false;
        if (altitude == 0) {
            // a sharp drop in height launches the car
            if (prevHeight - pushOffset > 22) {
                // The launch speed is cosineOf(512 - prevHeight) times travelDist per unit of
                // elapsed time. The starting altitude subtracts the new slope's term for the part
                // of the segment already covered.
                verticalSpeed = ((SoundPlayer.cosineOf(512 - prevHeight) * travelDist) / elapsed);
                altitude = (verticalSpeed >> 12) * elapsed >> 12;
                altitude -= (SoundPlayer.cosineOf(512 - pushOffset) * segPos) >> 12;
                peakAltitude = altitude;
            }
        } else {
            // In the air the car rises by its vertical speed and loses the road's rise under it,
            // so altitude stays measured from the sloped road. Gravity takes elapsed * 2200.
            altitude += (verticalSpeed >> 12) * elapsed >> 12;
            altitude -= SoundPlayer.cosineOf(512 - pushOffset) * travelDist >> 12;
            if (altitude > peakAltitude) {
                peakAltitude = altitude;
            }
            verticalSpeed -= elapsed * 2200;
            if (altitude <= 0) {
                landed = true;
                // Landing faster than -4915200 causes a bounce. A spinning car keeps a quarter of
                // the speed, and a car on flat ground keeps a third. altitude is set to 1 so the car
                // counts as airborne again.
                if (spinning && (speed > 0) && (verticalSpeed < -4915200)) {
                    verticalSpeed = -verticalSpeed / 4;
                    altitude = 1;
                } else if ((verticalSpeed < -4915200) && (pushOffset == 0)) {
                    verticalSpeed = -(verticalSpeed / 3);
                    altitude = 1;
                } else {
                    verticalSpeed = 0;
                    altitude = 0;
                }
            }
        }
        // The right limit is checked second, so its result wins when both apply.
        wallHit = 0;
        int carHalfWidth = stats[4] >> 1;
        int limitLeft = leftLimit();
        if (lateralPos - carHalfWidth < limitLeft) {
            wallSide = 1;
            if (lateralPos + carHalfWidth < limitLeft) {
                wallHit = 2;
            } else {
                wallHit = 1;
            }
        }
        int limitRight = rightLimit();
        if (lateralPos + carHalfWidth > limitRight) {
            wallSide = 2;
            if (lateralPos - carHalfWidth > limitRight) {
                wallHit = 2;
            } else {
                wallHit = 1;
            }
        }
    }

    /**
     * Leftmost drivable lateralPos: the road's left edge moved in by the closed lanes. Example:
     * half width 600, lane width 300 and two closed lanes give 0.
     */
    private int leftLimit() {
        // Bits 2-3 of segmentFlags give the number of closed lanes on the left, and bits 4-5 give
        // the number on the right. Bits 0-1 are wall flags.
        int leftEnd = GameCanvas.segmentFlags[segment] >> 2 & 3;
        return -GameCanvas.roadHalfWidth + leftEnd * GameCanvas.laneWidth;
    }

    /**
     * Mirror of leftLimit for the right side.
     */
    private int rightLimit() {
        int rightEnd = GameCanvas.segmentFlags[segment] >> 4 & 3;
        return GameCanvas.roadHalfWidth - rightEnd * GameCanvas.laneWidth;
    }

    /**
     * Counts down a crash; when it is over the player is busted, and other cars recover, retire or hand over their slot.
     */
    final void updateCrash(int elapsed) {
        if (spinning) {
            // The timer stops at 0 rather than going negative.
            if (penaltyTimer > elapsed) {
                penaltyTimer -= elapsed;
            } else {
                penaltyTimer = 0;
            }
            if (kind == 0) {
                // A spinning player's speed decays at elapsed*1.5/4096 per frame. Once the car is
                // nearly stopped, grounded and the penalty timer has run out, the race goes to the
                // bust screen; endDelay is set to 400 first unless the pit car is active (it never is in modes 2, 3, 7).
                speed += Math.min(Math.max(elapsed * 3 >> 1, 0), 4096) * (0 - speed) >> 12;
                lateralSpeed += Math.min(Math.max(elapsed * 3 >> 1, 0), 4096) * (0 - lateralSpeed) >> 12;
                if (speed < 11377 && Math.abs(lateralSpeed) < 50 && altitude == 0 && penaltyTimer == 0) {
                    if (GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 7 && GameCanvas.pitCar.active) {
                        GameCanvas.startBust();
                        return;
                    }
                    GameCanvas.endDelay = 400;
                    GameCanvas.startBust();
                }
            } else {
                // Other spinning cars fall back at 11377 below the player's speed and are removed
                // once a segment behind. An opponent is handed to the slot below by shiftRank,
                // which puts it back on the road only if such a slot exists. The pit car simply
                // leaves.
                speed = GameCanvas.player.speed - 11377;
                if (speed < 0) {
                    speed = 0;
                }
                if (distanceTo(GameCanvas.player) < -1024) {
                    crashed = false;
                    spinning = false;
                    if (kind == 1) {
                        active = false;
                        shiftRank(true);
                        if (GameCanvas.gameMode == 1) {
                            GameCanvas.eventFlags |= 0x20;
                        }
                    } else if (kind == 3) {
                        GameCanvas.pitCar.active = false;
                    }
                }
            }
        } else if (penaltyTimer > 0) {
            penaltyTimer -= elapsed;
            if (penaltyTimer <= 0) {
                crashed = false;
                if (kind != 0) {
                    lean = 0;
                }
            }
        }
    }
}
