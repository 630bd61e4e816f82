/*
 * Drives MicroEmulator from tests. start boots it once per JVM. The accessors return null until a
 * MIDlet and its display exist, and waitUntil copes with that by polling. get reads a static field
 * through the running MIDlet's class loader, so it always follows whichever MIDlet is current.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.jupiter.api.Assertions.fail;

/** Starts one MIDlet in MicroEmulator, headless and in this JVM, and reads its state back. */
final class Emulator {
    /**
     * This is set before the emulator boots. A second start therefore only waits for a screen and
     * keeps the MIDlet already running, and the class name passed to it is not used.
     */
    private static boolean started;

    static synchronized void start(String midletClass) {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--logCallLocation", "false", "-d", "devices/touch240x400/device.xml", midletClass});
        }
        // Both must be non-null. current() is null until MIDlet access exists, and image() is null
        // until the display has an image.
        waitUntil("the MIDlet shows a screen", () -> current() != null && image() != null);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    static Displayable current() {
        DisplayAccess da = display();
        return da == null ? null : da.getCurrent();
    }

    /** Exactly what the canvas painted, 240x400. */
    static BufferedImage image() {
        J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return img == null ? null : (BufferedImage) img.getImage();
    }

    /** A static field of a class the MIDlet loaded (its classes come from the emulator's class loader). */
    static Object get(String className, String field) {
        try {
            // Going through the MIDlet's loader finds the class whose statics the running game
            // reads and writes.
            Field f = Class.forName(className, true, midlet().getClass().getClassLoader()).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, 20000, condition);
    }

    static void waitUntil(String what, int millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // An exception from the condition counts as not met yet. Probes that read state before
            // it exists simply retry on the next pass.
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException notYet) {
                // state not there yet
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // With 20 ms sleeps, the default 20000 ms wait makes about a thousand checks before the
        // test fails.
        fail("timed out waiting until " + what);
    }
}
