import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/** A MIDlet that reads the pack "/probe" through SoundPlayer, as the game's loaders do, and keeps what it read. */
public final class PackProbe extends MIDlet {
    static byte[] clip;
    static String text;
    static int halfTurn;
    static int randomValue;

    protected void startApp() {
        SoundPlayer.open("/probe");
        SoundPlayer.loadCosineTable(0);
        clip = SoundPlayer.readClip(1);
        SoundPlayer.loadTextEntries(0, 0);
        text = SoundPlayer.entryText(1);
        halfTurn = SoundPlayer.cosineOf(1024);
        randomValue = SoundPlayer.randomRange(5, 6);
        SoundPlayer.closePack();
        Display.getDisplay(this).setCurrent(new Form("probe"));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
