import java.awt.image.BufferedImage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The race jobs, in the order a new player meets them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RaceJobsTest {
    @BeforeAll
    static void boot() {
        Game.toMainMenu();
    }

    @BeforeEach
    void atMainMenu() {
        if (Game.state() != 18) {
            Game.restart();
        }
    }

    /** From the main menu, the career item to the race; story pages are read on with FIRE. */
    static void careerRace() {
        MenuJobsTest.openItem(0);
        raceStarts();
    }

    static void raceStarts() {
        Emulator.waitUntil("the race", () -> {
            int s = Game.state();
            if (s == 43 || s == 28 || s == 29) {
                Game.key(Game.FIRE);
            }
            return s == 53;
        });
    }

    static boolean somethingDrawn() {
        BufferedImage image = Emulator.image();
        for (int y = 0; y < image.getHeight(); y += 4) {
            for (int x = 0; x < image.getWidth(); x += 4) {
                if ((image.getRGB(x, y) & 0xffffff) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** From the finished race through the results and unlock pages to the stage list or the menu. */
    static void throughTheResults() {
        Emulator.waitUntil("back on the menus", () -> {
            int s = Game.state();
            if (s == 53 || s == 37 || s == 44) {
                Game.key(Game.FIRE);
            }
            return s == 28 || s == 18;
        });
        Game.pause(500); // the screen sets its cursor up on its first frame
    }

    /** From the main menu, the quick race setup with the given mode chosen. */
    static void quickRaceSetup(int mode) {
        MenuJobsTest.openItem(3);
        Game.waitState(59);
        for (int i = 0; i < 12 && Game.element("cursorPos", 1) != mode; i++) {
            Game.tap(55, 50);
        }
    }

    static void finish() {
        Emulator.waitUntil("the race ends", 60000, () -> (Boolean) Game.get("raceFinished"));
    }

    // J2 and J6: a new player's first career race runs (the road is drawn, the car moves and
    // steers, the rival moves), then its result pays coins, keeps the record and unlocks the next
    // event, and all of it is still there after a restart.
    @Test
    @Order(1)
    void firstCareerRaceAndItsResult() {
        careerRace();
        assertTrue(somethingDrawn(), "the road is drawn");
        int segment = Game.car("player", "segment");
        int rival = Game.car("raceRival", "segment");
        Game.display().keyPressed(Game.LEFT);
        Emulator.waitUntil("the car steers left", () -> Game.car("player", "lateralPos") < -100);
        Game.display().keyReleased(Game.LEFT);
        Game.display().keyPressed(Game.RIGHT);
        Emulator.waitUntil("the car steers right", () -> Game.car("player", "lateralPos") > 100);
        Game.display().keyReleased(Game.RIGHT);
        assertNotEquals(segment, Game.car("player", "segment"), "the car moves");
        Emulator.waitUntil("the rival moves", () -> Game.car("raceRival", "segment") != rival);
        int coins = Game.getInt("coins");
        finish();
        throughTheResults();
        assertTrue(Game.getInt("coins") > coins, "the prize is paid");
        assertNotEquals(-1, Game.element("records", 0, 0), "the record is kept");
        assertNotEquals(-1, Game.element("medals", 0, 0), "the medal is kept");
        assertNotEquals(0, Game.element("availability", 0, 1), "the next event is unlocked");
        int paid = Game.getInt("coins");
        Game.restart();
        assertEquals(paid, Game.getInt("coins"));
        assertNotEquals(-1, Game.element("records", 0, 0));
        assertNotEquals(0, Game.element("availability", 0, 1));
    }

    // J3: after a race the career item opens the stage list on the last event.
    @Test
    @Order(2)
    void continueTheCareer() {
        MenuJobsTest.openItem(0);
        Game.waitState(28);
        assertEquals(1, Game.element("cursorPos", 2));
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.SOFT_RIGHT);
        Game.waitState(18);
    }

    /** In the pause menu, moves to an entry (0-6) and opens it. */
    static void pauseEntry(int entry) {
        Game.waitState(49);
        for (int i = 0; i < 12 && Game.element("cursorPos", 0) != entry; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
    }

    // J9 and J20: the pause button stops the race; the pause menu resumes, opens its options and
    // help and comes back, restarts the race, and leaves it.
    @Test
    @Order(3)
    void pauseMenu() {
        careerRace();
        Game.tap(30, 20);
        Game.waitState(49);
        pauseEntry(1);
        Game.waitState(53);
        Game.key(Game.SOFT_LEFT);
        pauseEntry(3);
        Game.waitState(60);
        Game.key(Game.SOFT_RIGHT);
        pauseEntry(4);
        Game.waitState(52);
        Game.key(Game.SOFT_RIGHT);
        pauseEntry(2);
        Game.waitState(50);
        Game.key(Game.FIRE);
        Game.waitState(56);
        Game.waitState(53);
        Game.key(Game.SOFT_LEFT);
        pauseEntry(5);
        Game.waitState(50);
        Game.key(Game.FIRE);
        throughTheResults();
        assertTrue(Game.state() == 28 || Game.state() == 18);
    }

    // J10: when the game is hidden during a race and shown again, the race waits in the pause menu.
    @Test
    @Order(4)
    void interruptionPauses() {
        careerRace();
        javax.microedition.lcdui.Displayable canvas = Emulator.current();
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(Emulator.midlet());
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        Emulator.waitUntil("hidden", () -> (Boolean) Game.get("isPaused"));
        display.setCurrent(canvas);
        Game.waitState(49);
        pauseEntry(1);
        Game.waitState(53);
    }

    // J20: the race's steering buttons steer while a finger holds them.
    @Test
    @Order(5)
    void steeringByTouch() {
        careerRace();
        int before = Game.car("player", "lateralPos");
        Game.display().pointerPressed(240 - 130, 30);
        Emulator.waitUntil("the left button steers left", () -> Game.car("player", "lateralPos") < before - 40);
        Game.display().pointerReleased(240 - 130, 30);
        int left = Game.car("player", "lateralPos");
        Game.display().pointerPressed(240 - 130, 370);
        Emulator.waitUntil("the right button steers right", () -> Game.car("player", "lateralPos") > left + 40);
        Game.display().pointerReleased(240 - 130, 370);
    }

    // J7 and J19: with the cheats on, the race's lose area ends the race lost, the retry prompt
    // starts it again, and the win area ends it won.
    @Test
    @Order(6)
    void loseRetryAndWinByTheCheatAreas() {
        for (int i = 0; i < 5; i++) {
            Game.key('*');
        }
        assertTrue((Boolean) Game.get("cheatEnabled"));
        careerRace();
        Game.pause(500);
        Game.tap(200, 20);
        Game.waitState(51);
        Game.key(Game.FIRE);
        Game.waitState(56);
        Game.waitState(53);
        Game.pause(500);
        Game.tap(380, 20);
        finish();
        Emulator.waitUntil("the race is won", () -> (Boolean) Game.get("raceWon"));
        throughTheResults();
    }

    // J8: a quick race with the mode, track and rival picked on the setup screen runs in the
    // chosen mode and saves no record.
    @Test
    @Order(7)
    void quickRace() {
        for (int i = 0; i < 10 && !(Boolean) Game.get("cheatEnabled"); i++) {
            Game.key('*');
        }
        quickRaceSetup(0);
        int rival = Game.element("cursorPos", 3);
        Game.tap(365, 195);
        assertEquals((rival + 1) % 6, Game.element("cursorPos", 3));
        int[][] records = (int[][]) Game.get("records");
        int before = records[0][0];
        Game.key(Game.FIRE);
        raceStarts();
        assertTrue((Boolean) Game.get("challengeMode"));
        assertEquals(0, Game.getInt("gameMode"));
        Game.pause(500);
        Game.tap(380, 20);
        finish();
        Emulator.waitUntil("the race is won", () -> (Boolean) Game.get("raceWon"));
        throughTheResults();
        assertEquals(before, Game.element("records", 0, 0));
    }

    // Modes 4, 5 and 6 end by themselves without a key pressed, and each wins by its own rule:
    // mode 4 only in first place, mode 5 in the first three, mode 6 with fewer than 6 crashes;
    // a won race stays on the race screen, a lost one goes to the retry screen.
    @Test
    @Order(8)
    void modesEndAndWinByTheirOwnRule() {
        for (int mode = 4; mode <= 6; mode++) {
            quickRaceSetup(mode);
            Game.key(Game.FIRE);
            raceStarts();
            assertEquals(mode, Game.getInt("gameMode"));
            Emulator.waitUntil("mode " + mode + " ends", 90000, () -> (Boolean) Game.get("raceFinished") || Game.state() == 51);
            Game.pause(1500);
            int rank = Game.getInt("rank");
            boolean won = mode == 4 ? rank == 0 : mode == 5 ? rank < 3 : Game.getInt("crashCount") < 6;
            assertEquals(won, Game.get("raceWon"), "mode " + mode + " at rank " + rank);
            assertEquals(won ? 53 : 51, Game.state());
            Game.restart();
        }
    }

    // A full crash spins the car until it stops, then the crash screen counts it and the race
    // goes on from the respawn. No collision can be steered into reliably, so the crash is
    // started as the collision code starts it.
    @Test
    @Order(9)
    void crashAndRespawn() throws Exception {
        careerRace();
        int crashes = Game.getInt("crashCount");
        Object player = Game.get("player");
        java.lang.reflect.Method crash = player.getClass().getDeclaredMethod("startCrash", int.class);
        crash.setAccessible(true);
        synchronized (Emulator.current()) {
            crash.invoke(player, 0);
        }
        assertEquals(1, Game.car("player", "mode"));
        Emulator.waitUntil("the crash screen", 40000, () -> Game.state() == 54);
        Emulator.waitUntil("the race goes on", 40000, () -> Game.state() == 53);
        assertEquals(crashes + 1, Game.getInt("crashCount"));
        assertTrue(!(Boolean) Game.get("crashActive"));
    }

    // The pit car comes in at the position of a free lane, also after earlier spawns marked
    // every lane blocked; it is called as a mode 0 race calls it when the rating reaches 70.
    @Test
    @Order(10)
    void pitCarTakesAFreeLane() throws Exception {
        quickRaceSetup(0);
        Game.key(Game.FIRE);
        raceStarts();
        Object pitCar = Game.get("pitCar");
        java.lang.reflect.Method spawn = pitCar.getClass().getDeclaredMethod("spawnPitCar");
        spawn.setAccessible(true);
        java.lang.reflect.Field active = pitCar.getClass().getDeclaredField("active");
        active.setAccessible(true);
        boolean[] blocked = (boolean[]) Game.get("Car", "laneBlocked");
        int[] lanes = (int[]) Game.get("Car", "laneX");
        for (int spawns = 0; spawns < 2; spawns++) {
            int lateral;
            synchronized (Emulator.current()) {
                active.setBoolean(pitCar, false);
                if (spawns == 1) {
                    java.util.Arrays.fill(blocked, true);
                }
                spawn.invoke(null);
                lateral = Game.car("pitCar", "lateralPos");
            }
            assertTrue(active.getBoolean(pitCar));
            int count = (Integer) Game.get("Car", "laneCount");
            assertTrue(java.util.Arrays.stream(lanes, 0, count).anyMatch(x -> x == lateral), "lane position " + lateral);
        }
    }

    // J13: the reset in the options locks every world and event again but the first.
    @Test
    @Order(11)
    void resetProgress() {
        MenuJobsTest.openItem(5);
        Game.waitState(20);
        MenuJobsTest.row(1, 5);
        Game.key(Game.FIRE);
        Game.waitState(36);
        MenuJobsTest.row(2, 1);
        Game.key(Game.FIRE);
        Game.waitState(63);
        assertEquals(1, Game.element("availability", 0, 0));
        assertEquals(0, Game.element("availability", 0, 1));
        assertEquals(-1, Game.element("records", 0, 0));
        Game.key(Game.SOFT_LEFT);
        Game.waitState(18);
        Game.restart();
        assertEquals(0, Game.element("availability", 0, 1));
    }

    // J17: the pause menu's exit, confirmed, ends the MIDlet.
    @Test
    @Order(12)
    void quitFromThePauseMenu() {
        careerRace();
        Game.key(Game.SOFT_LEFT);
        pauseEntry(6);
        Game.waitState(50);
        Game.key(Game.FIRE);
        Emulator.waitUntil("the MIDlet ends", Game::ended);
    }
}
