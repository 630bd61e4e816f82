/*
 * MIDlet entry point that builds one GameCanvas on first start, shows it and runs it on a new
 * thread. Later starts only reshow it, and destroy calls GameCanvas.stop before notifying the
 * platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFAF6 extends MIDlet {

	static GloftFAF6 instance;
	public GloftFAF6() {
		instance = this;
	}
	static Display display = null;
	
	public final void startApp() {
		if (display == null) {
			display = Display.getDisplay(this);
		}
		// Only the first start creates the canvas, so a resume after pause never starts a second
		// game thread.
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas();
			display.setCurrent(gameCanvas);
			new Thread(gameCanvas).start();
		}
		else {
			display.setCurrent(gameCanvas);
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		if (gameCanvas != null) {
			GameCanvas.stop();
		}
		notifyDestroyed();
	}

	static GameCanvas gameCanvas = null;
}
