import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J14: the garage, main menu item 2: cars (29), the car's hub (24), upgrades (31) and parts (32). */
class GarageTest {
    private static void waitFor(String what, String field, int... indexAndValue) {
        int[] index = Arrays.copyOf(indexAndValue, indexAndValue.length - 1);
        int value = indexAndValue[indexAndValue.length - 1];
        Emulator.waitUntil(what, () -> Game.element(field, index) == value);
    }

    /** Moves the cursor of a left/right list to an entry. */
    private static void entry(int slot, int entry) {
        for (int i = 0; i < 12 && Game.element("cursorPos", slot) < entry; i++) {
            Game.key(Game.RIGHT);
        }
        assertEquals(entry, Game.element("cursorPos", slot));
        Game.pause(800);
    }

    /** Answers yes on the purchase prompt. */
    private static void buy() {
        Game.key(Game.FIRE);
        Emulator.waitUntil("the purchase prompt", () -> (Boolean) Game.get("purchasePromptOpen"));
        Game.key(Game.UP);
        assertEquals(1, Game.getInt("popupChoice"));
        Game.key(Game.FIRE);
    }

    // A car for sale is refused without the coins; with them it is bought, painted and chosen,
    // and on its upgrades a part for sale is bought and fitted and an owned one fitted; all of it
    // is still there after a restart.
    @Test
    void buyPaintAndUpgradeACarKeptAfterRestart() {
        Game.toMainMenu();
        MenuJobsTest.openItem(2);
        Game.waitState(29);
        entry(1, 1);
        assertEquals(1, Game.element("flagArray", 1), "car 1 is for sale");
        Game.key(Game.FIRE);
        Emulator.waitUntil("the notice", () -> (Boolean) Game.get("purchasePromptOpen"));
        Game.key(Game.FIRE);
        Emulator.waitUntil("the notice closes", () -> !(Boolean) Game.get("purchasePromptOpen"));
        assertEquals(1, Game.element("flagArray", 1), "not bought without the coins");
        Game.key(Game.SOFT_RIGHT);
        Game.waitState(18);

        for (int i = 0; i < 10 && !(Boolean) Game.get("cheatEnabled"); i++) {
            Game.key('*');
        }
        Game.key('3');
        int coins = Game.getInt("coins");
        assertEquals(99999999, coins);
        MenuJobsTest.openItem(2);
        Game.waitState(29);
        entry(1, 1);
        buy();
        waitFor("car 1 is bought", "flagArray", 1, 2);
        coins -= Game.element("carInfo", 1, 6);
        assertEquals(coins, Game.getInt("coins"));
        Game.pause(500);
        Game.key(Game.DOWN);
        assertEquals(1, Game.element("cursorPos", 2), "the second colour");
        Game.key(Game.FIRE);
        Game.waitState(24);
        assertEquals(1, Game.element("raceSelection", 0), "car 1 is the player's car");
        assertEquals(1, Game.element("chosenOptions", 1, 0), "in its second colour");

        // A race's payout puts parts on sale (achievedFlags 1); here part 3 of upgrade 1.
        Array.setByte(Array.get(Array.get(Game.get("achievedFlags"), 1), 1), 3, (byte) 1);
        MenuJobsTest.row(2, 1);
        Game.key(Game.FIRE);
        Game.waitState(31);
        entry(3, 1);
        Game.key(Game.FIRE);
        Game.waitState(32);
        entry(4, 2);
        Game.key(Game.FIRE);
        waitFor("owned part 2 is fitted", "chosenOptions", 1, 1, 2);
        entry(4, 3);
        buy();
        waitFor("part 3 is bought", "achievedFlags", 1, 1, 3, 2);
        coins -= Game.element("costTable", 1, 3, 0) * 1000;
        assertEquals(coins, Game.getInt("coins"));
        assertEquals(3, Game.element("chosenOptions", 1, 1), "and fitted");

        Game.restart();
        assertEquals(1, Game.element("raceSelection", 0));
        assertEquals(2, Game.element("flagArray", 1));
        assertEquals(1, Game.element("chosenOptions", 1, 0));
        assertEquals(3, Game.element("chosenOptions", 1, 1));
        assertEquals(2, Game.element("achievedFlags", 1, 1, 3));
        assertEquals(coins, Game.getInt("coins"));
        assertTrue(Game.getInt("coinsSpent") > 0, "what was spent counts toward the unlocks");
    }
}
