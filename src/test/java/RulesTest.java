import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the jobs rest on: the saved record and the key mapping. */
class RulesTest {
    private static final String[] BLOCKS = {"medals", "objectiveTicks", "records", "chosenOptions", "achievedFlags", "availability", "flagArray"};
    private static final String[] NUMBERS = {"coins", "coinsSpent", "frameIndex", "stagesCleared"};

    @BeforeAll
    static void boot() {
        Game.toMainMenu();
    }

    /** Gives every cell of a block a value from a running count, so two blocks that overlap in the record differ. */
    private static void fill(Object array, int[] count) {
        for (int i = 0; i < Array.getLength(array); i++) {
            Object cell = Array.get(array, i);
            if (cell.getClass().isArray()) {
                fill(cell, count);
            } else if (cell instanceof Byte) {
                Array.setByte(array, i, (byte) (++count[0] % 100));
            } else {
                Array.setInt(array, i, ++count[0] * 1001);
            }
        }
    }

    private static String saved() {
        StringBuilder b = new StringBuilder();
        for (String name : BLOCKS) {
            b.append(name).append(Arrays.deepToString(new Object[] {Game.get(name)}));
        }
        for (String name : NUMBERS) {
            b.append(name).append(Game.get(name));
        }
        return b.toString();
    }

    // saveState and loadState: every block comes back where it was written; a record of another
    // length is replaced by a reset one of the right length.
    @Test
    void theRecordKeepsEveryBlockAndABadOneIsReset() throws Exception {
        int[] count = {0};
        for (String name : BLOCKS) {
            fill(Game.get(name), count);
        }
        for (String name : NUMBERS) {
            Game.set(name, ++count[0] * 1001);
        }
        String before = saved();
        Game.call("saveState");
        for (String name : NUMBERS) {
            Game.set(name, 0);
        }
        fill(Game.get("flagArray"), count);
        fill(Game.get("records"), count);
        assertNotEquals(before, saved());
        assertTrue((Boolean) Game.call("loadState"));
        assertEquals(before, saved());

        RecordStore store = RecordStore.openRecordStore("F5", false);
        store.setRecord(1, new byte[3], 0, 3);
        assertFalse((Boolean) Game.call("loadState"));
        assertEquals(0, Game.getInt("coins"));
        assertEquals(Game.get("RecordLayout", "recordLength"), store.getRecord(1).length);
        store.closeRecordStore();
    }

    // keyIndex and keyPressed: digits, '*', '#', the soft keys and the arrows each have their own
    // slot, and the arrows and fire also press the digits the car drives on.
    @Test
    void keysMapToTheirSlotsAndTheArrowsPressTheDigits() throws Exception {
        Object canvas = Emulator.current();
        Method keyIndex = canvas.getClass().getDeclaredMethod("keyIndex", int.class);
        keyIndex.setAccessible(true);
        int[][] cases = {{'0', 1}, {'9', 10}, {'*', 16}, {'#', 17}, {Game.SOFT_LEFT, 18}, {Game.SOFT_RIGHT, 19},
            {Game.UP, 11}, {Game.DOWN, 12}, {Game.LEFT, 13}, {Game.RIGHT, 14}, {Game.FIRE, 15}};
        for (int[] c : cases) {
            assertEquals(c[1], keyIndex.invoke(canvas, c[0]), "key " + c[0]);
        }
        int[][] mirrored = {{Game.UP, 3}, {Game.DOWN, 9}, {Game.LEFT, 5}, {Game.RIGHT, 7}};
        for (int[] c : mirrored) {
            Game.display().keyPressed(c[0]);
            Emulator.waitUntil("key " + c[0] + " presses slot " + c[1], () -> Game.element("keysHeld", c[1]) != 0);
            Game.display().keyReleased(c[0]);
            Emulator.waitUntil("key " + c[0] + " lets slot " + c[1] + " go", () -> Game.element("keysHeld", c[1]) == 0);
        }
    }
}
