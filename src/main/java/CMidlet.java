/*
 * Creates one GameCanvas on the first startApp, starts it and shows it; later startApp calls only
 * show it again. destroyApp stops the canvas, exitApp also tells the platform the MIDlet is gone,
 * and openLink hands an address to platformRequest.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the GameCanvas. */
public class CMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Asks the phone to open an address (the game channel). */
    public void openLink(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
