import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** J1: the game boots through its loaders to the press-start screen, and FIRE opens the main menu. */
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
}
