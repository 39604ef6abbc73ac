/*
 * Drives level 5 through emulated key presses and dotted field paths to check Betty's limited
 * strike charges, the pick-up that refills them, and how the chaser and Betty behave while Betty
 * is in state 16. Each test starts the level itself, and end() stops the emulator afterwards, so
 * nothing carries over between tests.
 */
package main;

import static common.Emulator.*;
import static main.ChaseLevelTest.chaser;
import static main.PlatformLevelTest.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The chase rules levels 5 and 8 rest on. */
public class ChaseRulesTest {
    @After
    public void end() throws Exception {
        stop();
    }

    @Test
    public void strikesTurnBettyBackUseChargesAndAPickUpGivesMore() throws Exception {
        startLevel(5);
        String betty = betty();
        // Each of the five strikes first waits for state 0. It must then leave one charge fewer,
        // counting 4 down to 0, and turn Betty to facing 2 within 350 ms.
        for (int charges = 4; charges >= 0; charges--) {
            waitFor(betty + "state", new Integer(0), 2000);
            press(SELECT);
            assertEquals(charges, number(betty + "charges"));
            Thread.sleep(350);
            assertEquals(2, number(betty + "facing"));
        }
        int shots = ((Vector) get(LEVEL + "projectiles")).size();
        // A strike with no charges left must not add a projectile.
        press(SELECT);
        assertEquals(0, number(betty + "charges"));
        assertTrue(((Vector) get(LEVEL + "projectiles")).size() <= shots);
        place(betty, 31, 12);
        waitFor(betty + "charges", new Integer(3), 2000);
    }

    @Test
    public void whileBettyIsCaughtTheChaserWaitsAndBettyKeepsToTheGround() throws Exception {
        startLevel(5);
        String betty = betty();
        set(chaser() + "posX", get(betty + "posX"));
        waitFor(betty + "state", new Integer(16), 2000);
        int x = number(chaser() + "posX");
        Thread.sleep(300);
        // it is held back each frame: it stands within a step of where it was
        assertTrue(Math.abs(number(chaser() + "posX") - x) < 4 << 9);
        assertEquals(number(LEVEL + "targetY"), number(betty + "posY"));
        waitFor(betty + "state", new Integer(0), 2000);
        Thread.sleep(300);
        assertTrue(number(chaser() + "posX") > x + (8 << 9));
        set(betty + "posY", new Integer(number(LEVEL + "limitY") + (20 << 9)));
        Thread.sleep(100);
        assertTrue(number(betty + "posY") <= number(LEVEL + "limitY"));
    }
}
