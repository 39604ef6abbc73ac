/*
 * Drives the running game through MicroEmulator from launch to the main menu, and through the quit
 * question both ways.
 */
package canvas;

import static common.Emulator.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameStartTest {
    @After
    public void end() throws Exception {
        stop();
    }

    @Test
    public void reachesTheMainMenuThroughSplashLogoAndSoundQuestion() throws Exception {
        start();
        assertEquals(27, get("canvas.game.state"));
        // The splash and logo screens run out on their own timers here, where toMainMenu cuts them
        // short.
        waitFor("canvas.game.state", new Integer(-1), 7000);
        waitFor("canvas.game.state", new Integer(34), 7000);
        // The left soft key answers the sound question, and the test expects Toolkit.enabled to be
        // true afterwards.
        press(LEFT_SOFT);
        waitFor("canvas.game.state", new Integer(1), 2000);
        assertEquals(Boolean.TRUE, getStatic("common.Toolkit", "enabled"));
        assertEquals(Boolean.TRUE, get("canvas.game.screen.active"));
        // the menu screen clears its redraw flag once it has drawn itself whole
        waitFor("canvas.game.screen.needsRedraw", Boolean.FALSE, 2000);
    }

    @Test
    public void quitQuestionReturnsOnNoAndEndsOnYes() throws Exception {
        toMainMenu();
        press(RIGHT_SOFT);
        waitFor("canvas.game.state", new Integer(35), 2000);
        // In state 35 the right soft key answers no and returns to the menu.
        press(RIGHT_SOFT);
        waitFor("canvas.game.state", new Integer(1), 2000);
        press(RIGHT_SOFT);
        waitFor("canvas.game.state", new Integer(35), 2000);
        Object game = midlet;
        press(LEFT_SOFT);
        // The MIDlet ends asynchronously, so the bridge is polled for up to 3 s until it stops
        // reporting this MIDlet; stop() then does nothing.
        long end = System.currentTimeMillis() + 3000;
        while (MIDletBridge.getCurrentMIDlet() == game && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
