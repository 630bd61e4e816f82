import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** J1: the game boots through its loaders to the press-start screen, and FIRE opens the main menu. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class StartTest {
    static int state() {
        return (Integer) Emulator.get("GameCanvas", "state");
    }

    @BeforeAll
    static void start() {
        Emulator.start("GloftFAF6");
    }

    @Test
    void bootsToTheMainMenu() {
        Emulator.waitUntil("press start (17)", () -> state() == 17);
        Emulator.display().keyPressed(-5);
        Emulator.display().keyReleased(-5);
        Emulator.waitUntil("main menu (18)", () -> state() == 18);
        assertEquals(18, state());
    }

    // J17: the main menu's back key asks to quit, and yes ends the MIDlet.
    @Test
    void quitFromTheMainMenu() {
        Emulator.waitUntil("main menu (18)", () -> state() == 18);
        Game.key(Game.SOFT_RIGHT);
        Game.waitState(19);
        MenuJobsTest.row(1, 1);
        Game.key(Game.FIRE);
        Emulator.waitUntil("the MIDlet ends", Game::ended);
    }
}
