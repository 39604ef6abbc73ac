/*
 * Plays the chase levels end to end. chase checks that Betty and the chaser run right by
 * themselves, that a strike costs a charge, that a catch sends Betty back to spawnX, and that
 * beating the chaser and reaching the exit shows the level's message.
 */
package main;

import static common.Emulator.*;
import static main.PlatformLevelTest.*;
import static main.ScrollingLevelTest.reachAndPlay;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Levels 5 and 8: Betty runs from the drill and the dragon. */
public class ChaseLevelTest {
    @After
    public void end() throws Exception {
        stop();
    }

    static String chaser() throws Exception {
        return entity(((Integer) getStatic("main.LevelManager", "targetIndex")).intValue());
    }

    /** Betty runs by herself, strikes the chaser back, is caught, beats it and runs to the exit. */
    static void chase(int chaserKind, int message) throws Exception {
        String betty = betty();
        String chaser = chaser();
        assertEquals(chaserKind, number(chaser + "kind"));
        int x = number(betty + "posX");
        int chaserX = number(chaser + "posX");
        // Half a second with no key pressed must move both of them right.
        Thread.sleep(500);
        assertTrue(number(betty + "posX") > x);
        assertTrue(number(chaser + "posX") > chaserX);
        press(SELECT);
        waitUntil(chaser + "energy", true, 100, 2000);
        assertEquals(4, number(betty + "charges"));
        set(chaser + "posX", get(betty + "posX"));
        // Putting the chaser on Betty's x counts as a catch: state 16, Betty back at spawnX with
        // the chaser behind her and energy 80.
        waitFor(betty + "state", new Integer(16), 2000);
        assertEquals(number(LEVEL + "spawnX"), number(betty + "posX"));
        assertTrue(number(chaser + "posX") < number(betty + "posX"));
        assertEquals(80, number(betty + "energy"));
        waitFor(betty + "state", new Integer(0), 2000);
        set(chaser + "energy", new Integer(20));
        // With the chaser's energy cut to 20 above, one strike is expected to free Betty, after
        // which frozen turns false.
        press(SELECT);
        waitFor(betty + "frozen", Boolean.FALSE, 2000);
        // Column 99, row 12 is where the test sends Betty to finish the level, which raises state
        // 37 with the level's message.
        place(betty, 99, 12);
        waitFor("canvas.game.state", new Integer(37), 3000);
        assertEquals(new Integer(message), get(LEVEL + "messageId"));
        // Each SELECT pages the message until the state moves on.
        while (get("canvas.game.state").equals(new Integer(37))) {
            press(SELECT);
            Thread.sleep(300);
        }
    }

    @Test
    public void levelFiveBettyEscapesTheDrillAndLevelSixFollows() throws Exception {
        reachAndPlay(5);
        chase(9, 63);
        waitFor("canvas.game.state", new Integer(26), 3000);
        play();
        waitFor("canvas.game.state", new Integer(10), 100);
        // Finishing level 5 must save 6 as the reached level.
        assertEquals(new Integer(6), getStatic("common.Toolkit", "savedLevel"));
    }

    @Test
    public void levelEightBettyBeatsTheDragonAndEveryLevelIsOpen() throws Exception {
        startLevel(8);
        chase(11, 65);
        waitFor("canvas.game.state", new Integer(26), 3000);
        press(SELECT);
        waitFor("canvas.game.state", new Integer(1), 3000);
        // Menu items are labelled by text id, so the first item of the menu after level 8 must be
        // text 20.
        assertEquals("20", ((javax.microedition.lcdui.ChoiceGroup) get("canvas.game.screen.list")).getString(0));
    }

    @Test
    public void beingCaughtWithTheLastEnergyEndsTheGame() throws Exception {
        startLevel(5);
        set(betty() + "energy", new Integer(20));
        set(chaser() + "posX", get(betty() + "posX"));
        // A catch at 20 energy must end the game, in state 23.
        waitFor("canvas.game.state", new Integer(23), 3000);
    }
}
