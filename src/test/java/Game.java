import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.jupiter.api.Assertions.fail;

/** Plays the game in the emulator as a player does: keys and taps in, GameCanvas state out. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet (once per test class) and goes through the boot to the main menu. */
    static void toMainMenu() {
        Emulator.start("GloftFAF6");
        waitState(17);
        key(FIRE);
        waitState(18);
    }

    /** Closes the MIDlet as the phone does (what the game saved stays in the record store) and starts it again. */
    static void restart() {
        ClassLoader old = loader();
        try {
            if (!ended()) {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            }
            Object emulator = MIDletBridge.getMicroEmulator();
            emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(emulator, true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Emulator.waitUntil("a new MIDlet", () -> !ended() && loader() != old);
        toMainMenu();
    }

    /** The MIDlet told the phone it is done, and the emulator went back to its launcher. */
    static boolean ended() {
        return !Emulator.midlet().getClass().getName().equals("GloftFAF6");
    }

    static ClassLoader loader() {
        return Emulator.midlet().getClass().getClassLoader();
    }

    static DisplayAccess display() {
        return Emulator.display();
    }

    static void key(int code) {
        display().keyPressed(code);
        pause(150);
        display().keyReleased(code);
        pause(150);
    }

    static void hold(int code, int millis) {
        display().keyPressed(code);
        pause(millis);
        display().keyReleased(code);
        pause(100);
    }

    /** A tap at game coordinates (400x240 landscape), which the screen shows turned. */
    static void tap(int x, int y) {
        display().pointerPressed(240 - y, x);
        pause(200);
        display().pointerReleased(240 - y, x);
        pause(250);
    }

    /** A finger held on the screen at game coordinates for a while. */
    static void touch(int x, int y, int millis) {
        display().pointerPressed(240 - y, x);
        pause(millis);
        display().pointerReleased(240 - y, x);
        pause(250);
    }

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static int state() {
        return (Integer) get("state");
    }

    static void waitState(int state) {
        Emulator.waitUntil("state " + state + " (at " + safeState() + ")", () -> state() == state);
    }

    private static String safeState() {
        try {
            return String.valueOf(state());
        } catch (RuntimeException | AssertionError e) {
            return "?";
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Class<?> type(String className) {
        try {
            return Class.forName(className, true, loader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of GameCanvas. */
    static Object get(String name) {
        return get("GameCanvas", name);
    }

    static Object get(String className, String name) {
        try {
            return field(type(className), name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    static int element(String name, int... index) {
        Object o = get(name);
        for (int i : index) {
            o = Array.get(o, i);
        }
        return ((Number) o).intValue();
    }

    /** A field of one of the race's cars, e.g. car("player", "speed"). */
    static int car(String carField, String name) {
        try {
            Object car = get(carField);
            return ((Number) field(car.getClass(), name).get(car)).intValue();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(type("GameCanvas"), name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs a static method of GameCanvas that takes no arguments, as the game's own code would. */
    static Object call(String name) {
        try {
            Method m = type("GameCanvas").getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
