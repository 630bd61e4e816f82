/*
 * Runs one frame of race logic in update(elapsed), with all state held in static fields. It first
 * flags whether the player is on a long steady bend, then advances and limits the player and the
 * other Hero objects, skipping several of them in modes 2, 3 and 7. Units settle only while the
 * player has not crashed. It then recomputes dialIndex for the current gameMode and eases camera
 * values toward their targets through fixed-point sine lookups. Last, it applies a decaying shake
 * and runs timers that fire the Hero effect calls.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

	static Hero player;

	static Hero baseUnit;

	static Hero musicPlayer;

	static Hero accelButton;

	static Hero brakeButton;

	static Hero boost;

	static Hero[] bodyParts;

	static boolean aiEnabled;

	static boolean paused2;

	private static boolean buttonHeld;

	static boolean onPeak;

	static boolean finished;

	static boolean flagG;

	private static int introTicks;

	private static int index;

	private static int phaseA;

	static int eventFlags;

	static int finishLine;

	static int[] segmentAngle;

	static int[] segmentDeltaAngle;

	static int cameraX3;

	static int cameraOffset;

	static int boostTimer2;

	private static int driftOffset;

	private static int baseRow;

	static int baseRow2;

	static int baseA;

	static int baseB;

	private static int centerX;

	private static int centerY;

	private static int baseAngle;

	static int dialIndex;

	private static int divA;

	private static int divB;

	private static int gearAngle;

	static int chainDepth;

	private static int menuIndex;

	private static int menuBottom;

	private static int hudTop;

	private static int moveStart;

	private static int fxTimer;

	private static int fxX;

	private static int fxY;

	private static int fxRate;

	private static int fxSign;

	private static int cameraSpeedX;

	private static int cameraSpeedY;

	private static int counterA;

	private static int counterB;

	static long bonusTime;

	static int bonusCount;

	private static int comboMeter;

	private static int lastScore;

	private static int counterC;

	static boolean needsRedraw2;

	static boolean continueFlag;

	public static int difficulty;

	static byte[] colorIndex;

	static byte[] keyStates;

	private static byte[] buffer;

	private static int[] thresholds;

	static int gameMode;

	/**
	 * Every blend factor below is clamped to 0..4096, so a zero or negative elapsed moves nothing.
	 * The order matters: advance and applyLimits run before step, and step runs before settle.
	 */
	private static void update(int elapsed) {
        onPeak = false;
        // the current segment bends and the next 8 segments keep the same direction
        if (segmentDeltaAngle[player.trackPos] != 0) {
            boolean ramp = false;

            for (int step = 1; step <= 8; step++) {
                // A product of zero or less catches both a straight segment and a change of bend
                // direction. The index wraps modulo cameraX3, so cameraX3 must be nonzero; with
                // trackPos 98, cameraX3 100 and step 3, segment 1 is read.
                if (segmentDeltaAngle[(player.trackPos + step) % cameraX3] * segmentDeltaAngle[player.trackPos] <= 0) {
                    ramp = true;
                    break;
                }
            }

            if (!ramp) {
                onPeak = true;
            }
        }

        player.advance(elapsed);
        player.applyLimits(elapsed);

		if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
			baseUnit.advanceBase(elapsed);
			baseUnit.applyLimits(elapsed);
		}

		if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
			accelButton.advanceRival(elapsed);
			accelButton.applyLimits(elapsed);
		}

		if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
			boost.advanceBoost(elapsed);
			boost.applyLimits(elapsed);
		}

		// Mode 7 is not excluded here, so the music unit still updates in mode 7 for difficulties
		// 0, 1 and 5.
		if ((difficulty == 1 || difficulty == 0 || difficulty == 5) && gameMode != 2 && gameMode != 3) {
			musicPlayer.update(elapsed);
		}

		for (int idx = 0; idx < bodyParts.length; ++idx) {
			bodyParts[idx].animate(elapsed);
		}

		player.step();

		// Parts still animate above while the player is crashed, but nothing settles.
		if (!player.crashed) {
			for (int idx = 0; idx < bodyParts.length; ++idx) {
				if (bodyParts[idx].active) {
					bodyParts[idx].settle();
				}
			}

			if (gameMode != 2 && gameMode != 3 && gameMode != 7 && accelButton.active) {
				accelButton.step();
				accelButton.settle();
			}

			if (gameMode != 2 && gameMode != 3 && gameMode != 7 && baseUnit.active) {
				baseUnit.settle();
			}
		}

		if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
			brakeButton.refresh(elapsed);
		}

		if (gameMode != 2 && gameMode != 3 && gameMode != 7 && !player.crashed && boost.active) {
			boost.step();
			boost.settle();
		}

        if (!paused2) {
            // The result is always 0 or 1: with the rival active it is 1 when the rival is more
            // than 100 behind; otherwise it is 1 only while getLead is positive.
            if (gameMode == 4 && !continueFlag) {
                if (accelButton.active) {
                    dialIndex = 0;

                    if (accelButton.distanceTo(player) > -100) {
                        ++dialIndex;
                    }
                } else if (accelButton.getLead() <= 0) {
                    dialIndex = 0;
                } else {
                    dialIndex = 1;
                }
            } else if (gameMode == 2) {
                // This drops at most one step per frame. At dialIndex 3 it tests thresholds[0], at
                // 2 thresholds[1], and at 1 thresholds[2].
                if (dialIndex > 0 && chainDepth >= thresholds[3 - dialIndex]) {
                    --dialIndex;

                    if (baseRow != dialIndex) {
                        needsRedraw2 = true;
                    }

                    if (dialIndex < 0) {
                        dialIndex = 0;
                    }
                }
            } else if (gameMode == 3) {
                // The score is compared as a long. Below thresholds[2] the loop always matches by
                // idx 2 at the latest; with thresholds {100,200,300} a score of 150 fails idx 0
                // and gives dialIndex 1.
                if (chainDepth + bonusTime * 1000L < thresholds[2]) {
                    for (int idx = 0; idx < 3; ++idx) {
                        int threshold = thresholds[idx + 0];

                        if (chainDepth + bonusTime * 1000L <= threshold) {
                            dialIndex = idx;
                            break;
                        }
                    }
                } else {
                    dialIndex = 3;
                }

                if (baseRow != dialIndex) {
                    needsRedraw2 = true;
                }
            } else if (gameMode == 7) {
                // Same stepping as mode 2, but it counts bonusCount instead of chainDepth.
                if (dialIndex > 0 && bonusCount >= thresholds[3 - dialIndex]) {
                    --dialIndex;

                    if (baseRow != dialIndex) {
                        needsRedraw2 = true;
                    }

                    if (dialIndex < 0) {
                        dialIndex = 0;
                    }
                }
            } else {
                dialIndex = accelButton.stage;

                if (accelButton.active && accelButton.distanceTo(player) > -100) {
                    ++dialIndex;
                }
            }
        }

		// baseRow holds the dialIndex of the previous frame, so the change test must come before
		// the assignment below.
		if (baseRow != dialIndex) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2 && gameMode != 7) {
                eventFlags |= 16;
            }

            baseRow = dialIndex;
        }

        baseRow2 = 150 + (gearAngle >> 1);
        cameraSpeedX = 0;
        // The factor is elapsed*5 out of 4096. At elapsed 100 the heading closes 500/4096 of the
        // gap, about 12 percent, and from elapsed 820 on it snaps to the target.
        cameraSpeedY += (Math.min(Math.max(elapsed * 5, 0), 4096) * (player.targetHeading - cameraSpeedY)) >> 12;
        index = player.trackPos;
        // A negative offset means the camera point lies in the previous segment. The code adds one
        // segment length of 1024 and steps index back, wrapping to cameraX3-1.
        cameraOffset = player.lateral - (640 + boostTimer2);

        if (cameraOffset < 0) {
            cameraOffset += 1024;

            if (--index < 0) {
                index += cameraX3;
            }

            phaseA = -(segmentDeltaAngle[player.trackPos] * player.lateral) >> 10;
            driftOffset = player.heading;
            // The 0x7ff mask wraps every table index into 0..2047, negative angles included, and
            // the products are shifted back by 12 bits.
            driftOffset -= DataReader.sineTable[512 - phaseA & 0x7ff] << 10 >> 12;
            driftOffset -= (DataReader.sineTable[512 - (phaseA + segmentDeltaAngle[player.trackPos]) & 0x7ff] * player.lateral) >> 12;
        } else {
            phaseA = (segmentDeltaAngle[player.trackPos] * (1024 - player.lateral)) >> 10;
            driftOffset = player.heading - ((DataReader.sineTable[512 - phaseA & 0x7ff] * player.lateral) >> 12);
        }

        driftOffset = driftOffset;
        // The angle blends at elapsed*3 out of 4096 and snaps fully once elapsed reaches 1366.
        baseAngle += (Math.min(Math.max(elapsed * 3, 0), 4096) * (segmentAngle[index] - baseAngle)) >> 12;
        // The angle is masked to 0..2047 and scaled by 400>>11, so menuIndex stays in 0..399; for
        // example, 1024 gives 200. divB must be nonzero.
        menuIndex = 400 * (((baseA + ((segmentDeltaAngle[player.trackPos] * player.lateral) >> 10)) << 7) / divB & 0x7ff) >> 11;
        int ox = baseB + ((segmentAngle[player.trackPos] * player.lateral) >> 10);
        int dx = ((DataReader.sineTable[512 - baseAngle & 0x7ff] << 13) / divA >> 12) + gearAngle;
        int dy = ((DataReader.sineTable[512 - baseAngle & 0x7ff] << 13) / divB >> 12) + gearAngle;
        // Both screen coordinates divide by divA or divB for perspective, and hudTop is shifted
        // down a further 15.
        menuBottom = centerX + ((ox << 2) / divA) + dx;
        hudTop = centerY + ((ox << 2) / divB) + dy + 15;
        int elapsedFx = elapsed;

        // decaying shake, its sign flips every frame
        if (!buttonHeld && !finished && fxTimer > 0) {
            // fxScale is the remaining fraction of fxTimer*fxRate over moveStart in 12-bit fixed
            // point. With fxTimer 200, fxRate 1 and moveStart 400 it is 2048, which gives half
            // amplitude.
            int fxScale = (fxTimer * fxRate << 12) / moveStart;
            moveCamera((fxX * fxScale >> 12) * fxSign, (fxY * fxScale >> 12) * fxSign);
            fxSign = -fxSign;

            // The camera returns to 0,0 when the timer runs out. While buttonHeld or finished is
            // set, the timer does not count down at all.
            if ((fxTimer -= elapsedFx) <= 0) {
                moveCamera(0, 0);
            }
        }

        int elapsedCnt = elapsed;

        if (gameMode == 4 && !continueFlag) {
            // counterB grows colorShift+1 times faster than elapsed.
            byte colorShift = colorIndex[3];

            if (!boost.active) {
                counterA += elapsedCnt;

                // counterA grows only while boost is inactive. Once it reaches 20480 it keeps
                // growing until comboMeter is also at least 70.
                if (counterA >= 0x5000 && comboMeter >= 70) {
                    Hero.playEffectA();
                    counterA = 0;
                }
            }

            if (comboMeter >= 100) {
                counterB += elapsedCnt * (colorShift + 1);

                // The effect is held back on the final stretch, once lap reaches finishLine and
                // the player is within 20 segments of the end.
                if (counterB >= 0xa000 && (player.lap < finishLine || player.trackPos <= cameraX3 - 20)) {
                    Hero.playEffectB();
                    counterB = 0;
                }
            }

            if (player.lap >= 2 && !accelButton.active && !continueFlag) {
                aiEnabled = flagG;
            }
        } else if (gameMode == 0 || gameMode == 1 || gameMode == 5 || gameMode == 6) {
            // lastScore is lowered to a dropped combo, so every upward crossing of 70 or 100 is
            // detected again.
            if (lastScore > comboMeter) {
                lastScore = comboMeter;
            }

            if (comboMeter >= 70 && lastScore < 70) {
                Hero.playEffectA();
            }

            if (comboMeter >= 100 && lastScore < 100 && (difficulty == 1 || difficulty == 0 || difficulty == 5) && gameMode != 2 && gameMode != 3) {
                ++counterC;

                // For difficulty 5 in mode 0, effect C plays only on every second crossing.
                if (difficulty != 5 || gameMode != 0 || counterC % 2 == 0) {
                    Hero.playEffectC();
                }
            }

            if (comboMeter >= 100) {
                // The check comes before the add, so effect B fires one frame after the counter
                // passes 20480.
                if (counterB >= 20480) {
                    if (player.lap < finishLine || player.trackPos <= cameraX3 - 20) {
                        Hero.playEffectB();
                        counterB = 0;
                    }
                } else {
                    counterB += elapsedCnt;
                }
            }

            if (comboMeter >= 100 && gameMode != 2 && gameMode != 3 && gameMode != 7) {
                if (boost.active) {
                    counterA = 0;
                } else if (counterA >= 40960) {
                    Hero.playEffectA();
                    counterA = 0;
                } else {
                    counterA += elapsedCnt;
                }
            }

            lastScore = comboMeter;
        }

        if (gameMode == 4 && !continueFlag) {
            // On the frame lap first becomes 2, the rival launches from the player with
            // introTicks<<10, takes the player's lane, and AI is switched off.
            if (player.lap == 2 && player.lap != player.lastLap) {
                accelButton.active = true;
                accelButton.launch(player, introTicks << 10);
                accelButton.gridData = 2;
                accelButton.lane = player.lane;
                aiEnabled = false;
            }

            // While the rival is inactive and getLead is positive, event 15 fires on every
            // fiftieth segment.
            if (!accelButton.active && accelButton.getLead() > 0 && player.trackPos % 50 == 0) {
                triggerEvent(15);
            }
        }

        // Mode 5 sets bit 32 on each lap change and clears thresholds[3] on every frame.
        if (gameMode == 5) {
            if (player.lap != player.lastLap) {
                eventFlags |= 32;
            }

            thresholds[3] = 0;
        }
    }

}
