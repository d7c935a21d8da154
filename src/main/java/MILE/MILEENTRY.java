package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and starts its thread.
 */
public final class MILEENTRY extends MIDlet {
    static MILEENTRY instance;

    public MILEENTRY() {
        instance = this;
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
        GameCanvas.instance.start();
    }

    protected void pauseApp() {
    }

    /**
     * The run loop ends at the next frame and calls quit.
     */
    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopped = true;
    }

    static void quit() {
        instance.notifyDestroyed();
    }
}
