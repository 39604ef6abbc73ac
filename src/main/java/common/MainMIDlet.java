package common;

import canvas.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet; creates the game canvas once, shows it
 * and drives its thread through the MIDlet's life cycle.
 */
public final class MainMIDlet extends MIDlet {
    public GameCanvas canvas;

    protected final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected final void pauseApp() {
        if (canvas != null) {
            canvas.pause();
        }
    }

    protected final void destroyApp(final boolean unconditional) {
        if (canvas != null) {
            canvas.stopThread();
        }
    }

    /**
     * Stops the game thread and ends the MIDlet
     */
    public final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
