/*
 * Turns device key presses, releases and soft-key commands into (action, keycode) events, and runs
 * the thread that feeds them to the GameFlow and drives each frame. Key callbacks put events into
 * a 50-slot queue under the canvas lock. Each loop pass swaps that queue with a spare array, sends
 * the events to the game, advances the levels while the game state is 10, and repaints through
 * paint(). start() must run before any frames are produced, pause() stops frames and drops pending
 * keys, and stopThread() ends the loop.
 */
package canvas;

import common.MainMIDlet;
import common.Toolkit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameFlow;

/**
 * Full screen canvas that captures key and command input, queues it
 * for the game flow and runs the game loop thread.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Only slots 0 and 1 are read, by commandAction, which compares a command's label with slot 0.
     */
    private Command[]       commands;

    /* Thread-based variables */
    private Image           backBuffer;
    private Graphics        backBufferGraphics;
    private final MainMIDlet          midlet;
    private Thread          thread;
    /**
     * Time of the previous paint, so paint() can pass the game the milliseconds between frames.
     */
    private long            lastPaintTime;
    /**
     * Checked by run, paint and keyPressed; while it is true, no frames or new key presses are
     * produced.
     */
    private boolean         paused;

    public GameFlow         game;

    /* Frames per second */
    private int             framesPerSecond;
    private long            fpsTimer;
    /**
     * Each row is {action, keycode, type}, with type 1 for pressed, -1 for released and 0 for a
     * free slot; the key callbacks fill this array.
     */
    private int[][]         keyQueue = new int[50][3];
    /**
     * Spare array that processKeys swaps with keyQueue, so events can be handled outside the lock.
     */
    private int[][]         keyBuffer = new int[50][3];


    /**
     * Creates a new game canvas, sets command listener
     * and initializes the gameflow and game window;
     * Also prepares the stored lastPaintTime
     * @param    midlet    the reference to the parent Midlet
     */
    public GameCanvas(final MainMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        setCommandListener(this);
        // The screen setup is done before the GameFlow is built, so the flow is created after
        // Toolkit has been given this canvas.
        Toolkit.initScreen(this);
        game = new GameFlow(this.midlet);
        // Seeding this makes the first paint get a small time delta rather than the whole time
        // since the epoch.
        lastPaintTime = System.currentTimeMillis();
    }

    /**
     * Stores the new screen width and height.
     * @param    w    screen width to store
     * @param    h    screen height to store
     */
    protected final void sizeChanged(final int w, final int h) {
        // Stored in Toolkit, where paint reads them to size the off-screen buffer.
        Toolkit.screenWidth  = w;
        Toolkit.screenHeight = h;
    }

    /**
     * Detects command key action
     * @param    c        command
     * @param    dsp        displayable
     */
    public final void commandAction(final Command c, final Displayable dsp) {
        // A command whose label matches slot 0 goes to the game as action -11; any other command
        // goes as -12. Both use keycode -99.
        if (commands[0] != null) {
            if (c.getLabel() == commands[0].getLabel())
                game.onKey(-11, -99);
            else
                game.onKey(-12, -99);
        } else if (commands[1] != null)
            game.onKey(-12, -99);
    }

    public final void hideNotify() {

    }

    public final void showNotify() {

    }

    /**
     * When resuming from a pause, the game is told first. Only the first call, while no thread
     * exists, sets state 27 and starts the loop thread.
     */
    public final void start() {
        if (paused)
            game.pauseGame();
        paused = false;
        if (thread == null) {
            this.game.setState(27);
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void pause() {
        paused = true;
        synchronized (this) {
            // Clears every slot under the same lock that enqueueKey uses, so keys from before the
            // pause are never delivered after resuming.
            for (int i = 0; i < 50; i ++) {
                keyQueue[i][0] = 0;
                keyQueue[i][1] = 0;
                keyQueue[i][2] = 0;
            }
        }

        game.suspend();
    }

    /**
     * The game loop; games lifetime.<br>
     * Each frame processes the queued keys, updates the game,
     * repaints and then sleeps so that a frame takes about 33 ms
     * (at least 5 ms of sleep per frame).
     */
    public final void run() {
        // lastUpdateTime is -1 whenever no level update has timed the previous frame.
        long starttime, elapsedtime, lastUpdateTime = -1;
        int sleeptime;
        try {
            final Thread curr = Thread.currentThread();

            // Setting thread to null, or to another thread, ends this loop at the next check.
            while (curr == thread) {
                if (!paused) {
                    starttime = System.currentTimeMillis();
                    try {
                        processKeys();

                        this.game.resumeSound();

                        // Only in state 10 do the levels advance. The elapsed time is measured
                        // between such frames.
                        if (this.game.state == 10) {
                            if (lastUpdateTime == -1) {
                                lastUpdateTime = System.currentTimeMillis();
                            }
                            long elapsed = System.currentTimeMillis() - lastUpdateTime;
                            lastUpdateTime = System.currentTimeMillis();

                            // exceptions from the level update are ignored

                            try {
                                // Caps the step so a stall cannot make the levels jump ahead. For
                                // example, a 300 ms gap is passed as 100.
                                if (elapsed > 100) {
                                    elapsed = 100;
                                }
                                game.levels.update((int)elapsed);
                            } catch (Exception e) {
                            }

                        } else {
                            // Resetting here means that when state 10 is entered again, the first
                            // update gets 0 ms, not the time spent in other states.
                            lastUpdateTime = -1;
                        }

                        this.refresh();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    Thread.yield();

                    /* Calculate elapsed time */
                    elapsedtime = System.currentTimeMillis() - starttime;

                    // Aims for about 33 ms per frame. A 20 ms frame sleeps 13 ms. A 30 ms frame
                    // would leave 3 ms, so it sleeps 5 ms instead.
                    if ((sleeptime = (int) (33 - elapsedtime)) > 5) {
                        Thread.sleep(sleeptime);
                    } else {
                        Thread.sleep(5);
                    }

                    /* Count frames, resetting the counter every 2 seconds */
                    if ((System.currentTimeMillis() - this.fpsTimer) > 2000) {
                        this.fpsTimer = System.currentTimeMillis();
                        this.framesPerSecond = 0;
                    }

                    this.framesPerSecond ++;
                } else {
                    // While paused, the thread only checks every half second whether to resume or
                    // stop.
                    Thread.sleep(500);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * To refresh after canvas gets repainted
     */
    public final void refresh() {
        // serviceRepaints blocks until paint() has run, so each frame is drawn before the loop
        // measures its time.
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Called on canvas visibility/repaint; AKA paint
     * Draws through an off-screen buffer when the canvas is not double buffered.
     */
    public final void paint(final Graphics g) {
        if (paused)
            return;

        try {
            Graphics target = g;
            long currenttime = System.currentTimeMillis();

            // Without platform double buffering, the frame is drawn into an image created on the
            // first such paint, then copied to the screen in one call.
            if (!isDoubleBuffered()) {
                if (backBuffer == null) {
                    backBuffer = Image.createImage(Toolkit.screenWidth, Toolkit.screenHeight);
                    backBufferGraphics = backBuffer.getGraphics();
                }
                target = backBufferGraphics;
            }

            // The second argument is the milliseconds since the previous paint.
            this.game.paint(target, (int)(currenttime - this.lastPaintTime));
            lastPaintTime = currenttime;

            if (!isDoubleBuffered()) {
                g.drawImage(backBuffer, 0, 0, Graphics.LEFT|Graphics.TOP);
            }
        } catch (Throwable e) {
        }
    }

    final int identity(final int value) {
        return value;
    }

    final int firstArg(final int action, final int keyCode) {
        return action; // Returned for the game flow
    }

    /**
     * Key codes whose absolute value is 22 or 21 map to -11 and -12 before the device mapping is
     * asked.
     */
    final int toGameAction(final int keyCode) {
        int action;

        if (Math.abs(keyCode) == 22)
            action = -11;
        else if (Math.abs(keyCode) == 21)
            action = -12;
        else
            action = getGameAction(keyCode);

        return action;
    }

    protected final void keyPressed(final int keyCode) {
        final int noAction = 0;
        int action;

        if (paused)
            return;

        // When no game action is found, -14 and -13 are passed on as they are, -11 and -7 become
        // -12, and -6 becomes -11.
        if ((action = toGameAction(keyCode)) == noAction) {
            switch(keyCode) {
            case -14:
            case -13:
                action = keyCode;
                break;
            case -11:
            case -7:
                action = -12;
                break;
            case -6:
                action = -11;
                break;
            default:
                action = getGameAction(keyCode);
            }
        }

        // As a last resort the number keys act as a direction pad: 2, 4, 6 and 8 move, 5 fires, #
        // gives -11 and * gives -12.
        if (action == noAction) {
            switch (keyCode) {
                case Canvas.KEY_NUM2:
                    action = Canvas.UP;
                    break;
                case Canvas.KEY_NUM4:
                    action = Canvas.LEFT;
                    break;
                case Canvas.KEY_NUM5:
                    action = Canvas.FIRE;
                    break;
                case Canvas.KEY_NUM6:
                    action = Canvas.RIGHT;
                    break;
                case Canvas.KEY_NUM8:
                    action = Canvas.DOWN;
                    break;
                case Canvas.KEY_POUND:
                    action = -11;
                    break;
                case Canvas.KEY_STAR:
                    action = -12;
                    break;
            }
        }

        // The event is queued even when the action is still 0, as long as the keycode is non-zero.
        enqueueKey(firstArg(action, keyCode), identity(keyCode), 1);
    }

    protected final void keyReleased(final int keyCode) {
        final int noAction = 0;
        int action;

        // Releases use the same mapping as keyPressed, except -14, -13 and -11 get no special
        // case. They are queued with type -1 and are not blocked by the paused flag.
        if ((action = toGameAction(keyCode)) == noAction) {
            if (keyCode == -6)
                action = -11;
            else if (keyCode == -7)
                action = -12;
            else
                action = getGameAction(keyCode);
        }

        if (action == noAction) {
            switch (keyCode) {
                case Canvas.KEY_NUM2:
                    action = Canvas.UP;
                    break;
                case Canvas.KEY_NUM4:
                    action = Canvas.LEFT;
                    break;
                case Canvas.KEY_NUM5:
                    action = Canvas.FIRE;
                    break;
                case Canvas.KEY_NUM6:
                    action = Canvas.RIGHT;
                    break;
                case Canvas.KEY_NUM8:
                    action = Canvas.DOWN;
                    break;
                case Canvas.KEY_POUND:
                    action = -11;
                    break;
                case Canvas.KEY_STAR:
                    action = -12;
                    break;

            }
        }

        enqueueKey(firstArg(action, keyCode), identity(keyCode), -1);
    }

    /**
     * Stores a key event in the first free queue slot;
     * keytype is 1 for pressed, -1 for released and 0 marks a free slot.
     */
    final synchronized void enqueueKey(final int action, final int keycode, final int keytype) {
        // Takes the first free slot. When all 50 are in use, the event is dropped.
        for (int i = 0; i < 50; i ++) {
            if (keyQueue[i][2] == 0) {
                keyQueue[i][0] = action;
                keyQueue[i][1] = keycode;
                keyQueue[i][2] = keytype;
                return;
            }
        }
    }

    final void processKeys() {
        final int[][] keys;
        // takes the queued events at once; the keys pressed meanwhile go to the emptied queue
        synchronized (this) {
            keys = keyQueue;
            keyQueue = keyBuffer;
            keyBuffer = keys;
        }
        // Events are used in order and each handled slot is cleared. The loop stops at the first
        // free slot, so this array is empty again before it next becomes the queue.
        for (int i = 0; i < 50; i ++) {
            switch (keys[i][2]) {
            case 0:
                return;
            case 1:
                // A pressed event with both action and keycode 0 is skipped but still cleared.
                if (keys[i][0] == 0 && keys[i][1] == 0)
                    break;
                game.onKey(keys[i][0], keys[i][1]);
                break;
            case -1:
                if (keys[i][0] == 0 && keys[i][1] == 0)
                    break;
                // Release events go to onKeyHold.
                game.onKeyHold(keys[i][0], keys[i][1]);
                break;
            }
            keys[i][0] = 0;
            keys[i][1] = 0;
            keys[i][2] = 0;
        }
    }

    public final void stopThread() {
        try {
            // The loop thread sees the null on its next check and returns. A later start() will
            // create a new thread.
            thread = null;
        } catch (Exception e) {

        }
    }

}
