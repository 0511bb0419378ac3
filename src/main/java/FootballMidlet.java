import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it shows the one game canvas
public final class FootballMidlet extends MIDlet {

    static FootballMidlet instance = null;
    private FootballGameCanvas canvas = null;

    protected final void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new FootballGameCanvas();
        }

        // the host calls showNotify before it records the first screen, so a form comes first
        Display.getDisplay(this).setCurrent(new Form(""));
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        canvas.stopMusic();
    }

    static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
