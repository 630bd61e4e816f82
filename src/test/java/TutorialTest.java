import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J5: the tutorial, which a new player is offered on first opening the world select. */
class TutorialTest {
    /** The tutorial's driving steps; every other step is a page that FIRE reads on. */
    private static final int[] DRIVING = {2, 4, 8, 10, 13, 16, 21, 26, 28, 35};

    // Yes on the offer starts the tutorial race; its pages read on, braking (step 10), a long
    // skid (16) and a gauge filled by skidding (28) each pass their step, and the last page ends
    // the race and returns to the menus with the tutorial over. The timed drive after the
    // skid (21) lasts its 7 seconds.
    @Test
    void theTutorialRunsToItsEnd() {
        Game.toMainMenu();
        MenuJobsTest.openItem(1);
        Game.waitState(61);
        MenuJobsTest.row(1, 1);
        Game.key(Game.FIRE);
        assertTrue((Boolean) Game.get("tutorialMode"));
        int[] furthest = {0};
        long[] drive = new long[2];
        Emulator.waitUntil("the tutorial ends", 240000, () -> {
            int s = Game.state();
            if (s == 43 || s == 37 || s == 44) {
                Game.key(Game.FIRE);
            } else if (s == 58) {
                int step = Game.getInt("tutorialStep");
                furthest[0] = Math.max(furthest[0], step);
                if (step == 21 && drive[0] == 0 || step > 21 && drive[1] == 0) {
                    drive[step == 21 ? 0 : 1] = System.currentTimeMillis();
                }
                if (step == 10) {
                    Game.key(Game.DOWN);
                } else if (step == 16 || step == 28) {
                    Game.key('1');
                } else if (Arrays.binarySearch(DRIVING, step) < 0) {
                    Game.key(Game.FIRE);
                }
            }
            return s == 27 || s == 18;
        });
        assertEquals(36, furthest[0], "the last page is reached");
        assertTrue(drive[1] - drive[0] > 6000, "the drive after the skid lasts " + (drive[1] - drive[0]) + " ms");
        assertTrue(Game.element("counters", 8) >= 5000, "the skid step was passed by skidding");
        assertFalse((Boolean) Game.get("tutorialMode"));
    }
}
