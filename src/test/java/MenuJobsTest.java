import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The menu jobs, each from the main menu, by keys and by taps. */
class MenuJobsTest {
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

    /** Moves the main menu's cursor to an item (0-5) and opens it. */
    static void openItem(int item) {
        for (int i = 0; i < 12 && Game.element("cursorPos", 0) > item; i++) {
            Game.key(Game.LEFT);
        }
        for (int i = 0; i < 12 && Game.element("cursorPos", 0) < item; i++) {
            Game.key(Game.RIGHT);
        }
        Game.key(Game.FIRE);
    }

    /** Moves the cursor of a list screen to a row. */
    static void row(int slot, int row) {
        for (int i = 0; i < 12 && Game.element("cursorPos", slot) != row; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals(row, Game.element("cursorPos", slot), "the cursor reaches row " + row);
    }

    // J11: sound, music and units switch in the options, and the units are kept after a restart.
    @Test
    void optionsSwitchAndUnitsAreKept() {
        openItem(5);
        Game.waitState(20);
        boolean sfx = (Boolean) Game.get("sfxEnabled");
        boolean music = (Boolean) Game.get("musicEnabled");
        boolean metric = (Boolean) Game.get("metricUnits");
        row(1, 0);
        Game.key(Game.FIRE);
        row(1, 1);
        Game.key(Game.FIRE);
        row(1, 2);
        Game.key(Game.FIRE);
        assertEquals(!sfx, Game.get("sfxEnabled"));
        assertEquals(!music, Game.get("musicEnabled"));
        assertEquals(!music, Game.get("SoundPlayer", "musicAllowed"));
        assertEquals(!metric, Game.get("metricUnits"));
        Game.key(Game.SOFT_RIGHT);
        Game.waitState(18);
        Game.restart();
        assertEquals(!metric, Game.get("metricUnits"));
    }

    // J12: help pages turn with the arrows, and the credits scroll, faster while DOWN is held.
    @Test
    void helpPagesAndCredits() {
        openItem(5);
        Game.waitState(20);
        row(1, 3);
        Game.key(Game.FIRE);
        Game.waitState(21);
        int page = Game.element("cursorPos", 0);
        Game.key(Game.RIGHT);
        assertEquals(page + 1, Game.element("cursorPos", 0));
        Game.key(Game.LEFT);
        assertEquals(page, Game.element("cursorPos", 0));
        Game.key(Game.SOFT_RIGHT);
        Game.waitState(20);
        row(1, 4);
        Game.key(Game.FIRE);
        Game.waitState(22);
        int start = Game.getInt("creditsScroll");
        Game.pause(1000);
        int slow = Game.getInt("creditsScroll") - start;
        assertTrue(slow > 0, "the credits scroll");
        int held = Game.getInt("creditsScroll");
        Game.hold(Game.DOWN, 1000);
        assertTrue(Game.getInt("creditsScroll") - held > slow, "holding DOWN scrolls faster");
        Game.key(Game.SOFT_RIGHT);
        Game.waitState(20);
        Game.key(Game.SOFT_RIGHT);
        Game.waitState(18);
    }

    // J15: the statistics screen opens from the main menu and goes back to it.
    @Test
    void statistics() {
        openItem(4);
        Game.waitState(25);
        Game.key(Game.SOFT_RIGHT);
        Game.waitState(18);
    }

    // J4 and J16: a locked world refuses, the first world opens its events, a locked event
    // refuses, and the rival profiles browse from the stage list.
    @Test
    void worldsEventsAndRivals() {
        openItem(1);
        Emulator.waitUntil("world select or its tutorial prompt", () -> Game.state() == 27 || Game.state() == 61);
        if (Game.state() == 61) {
            row(1, 0);
            Game.key(Game.FIRE);
            Game.waitState(27);
        }
        Game.key(Game.RIGHT);
        assertEquals(1, Game.element("cursorPos", 1));
        Game.key(Game.FIRE);
        assertEquals(27, Game.state(), "world 1 is locked");
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        Game.waitState(28);
        Game.key(Game.RIGHT);
        assertEquals(0, Game.element("cursorPos", 2), "events 1-4 of world 0 are locked");
        Game.key('0');
        Game.waitState(62);
        int rival = Game.element("cursorPos", 3);
        Game.key(Game.RIGHT);
        assertNotEquals(rival, Game.element("cursorPos", 3));
        Game.key(Game.SOFT_RIGHT);
        Game.waitState(28);
        Game.key(Game.SOFT_RIGHT);
        Game.waitState(27);
        Game.key(Game.SOFT_RIGHT);
        Game.waitState(18);
    }

    // J18: with no promotion available the main menu's links stay hidden and unfocusable.
    @Test
    void promotionLinksStayHidden() {
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        assertFalse((Boolean) Game.get("yesSelected"));
        assertFalse((Boolean) Game.get("noSelected"));
        Game.tap(180, 228);
        Game.tap(60, 230);
        assertEquals(18, Game.state());
    }

    // J19: '*' five times turns the cheats on; then '1' picks a track and '3' gives coins and unlocks.
    @Test
    void hiddenCheats() {
        for (int i = 0; i < 5; i++) {
            Game.key('*');
        }
        assertTrue((Boolean) Game.get("cheatEnabled"));
        int track = Game.getInt("cheatTrack");
        Game.key('1');
        assertEquals((track + 1) % 10, Game.getInt("cheatTrack"));
        Game.key('3');
        assertEquals(99999999, Game.getInt("coins"));
        assertEquals(2, Game.element("availability", 1, 0));
        for (int i = 0; i < 5; i++) {
            Game.key('*');
        }
        assertFalse((Boolean) Game.get("cheatEnabled"));
        // the unlocks were not saved: a restart drops them
        Game.restart();
        assertEquals(0, Game.element("availability", 1, 0));
    }

    // J20: the main menu and the options work by taps: an item, a row, the back button.
    @Test
    void menusByTaps() {
        Game.tap(47 + 52 * 5 + 25, 117 - 13 * 5 + 25);
        Game.waitState(20);
        Game.tap(200, 110);
        assertEquals(2, Game.element("cursorPos", 1));
        Game.tap(390, 230);
        Game.waitState(18);
    }
}
