/*
 * Stand-in for the promotion ("more games") module, an ad service that is not rebuilt here.
 * No promotion is available: both main-menu links stay hidden, opening and painting do nothing,
 * and a key ends the dialog at once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Dialog {
	static void init(MIDlet midlet, Display display, int width, int height) {
	}

	static void open(String name, int index) {
	}

	static void openDefault() {
	}

	static void paint(Graphics g) {
	}

	static boolean handleKey(int key) {
		return true;
	}

	static boolean isConfirm() {
		return false;
	}

	static boolean isCancel() {
		return false;
	}

	static boolean isAvailable() {
		return false;
	}

	static boolean isEnabled() {
		return false;
	}
}
