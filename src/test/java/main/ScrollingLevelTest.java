/*
 * Plays levels 3, 4, 6 and 7 and the ending through keys, checking each vehicle's kind, steering,
 * firing, crashes, exits and what the ending unlocks. enemyAhead puts an enemy just ahead of the
 * player on the same line so that hits come within a short wait. ScrollingRulesTest reuses
 * enemyAhead.
 */
package main;

import static common.Emulator.*;
import static main.PlatformLevelTest.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Levels 3, 4, 6 and 7 and the ending, played by keys as MainMIDlet starts the game. */
public class ScrollingLevelTest {
    @After
    public void end() throws Exception {
        stop();
    }

    /** Opens the game with levels up to n reached, and plays level n from Select level. */
    static void reachAndPlay(int n) throws Exception {
        toMainMenu();
        setStatic("common.Toolkit", "level", new Integer(n));
        select(1);
        press(RIGHT_SOFT);
        waitFor("canvas.game.state", new Integer(1), 1000);
        select(1);
        // A level n below 6 is in the first list at index n - 1; otherwise it is in the second
        // list at index n - 6. So n = 3 picks index 2 of the first list, and n = 7 picks index 1
        // of the second.
        select(n < 6 ? 0 : 1);
        select(n < 6 ? n - 1 : n - 6);
        play();
    }

    /** Puts the nearest sleeping or awake enemy of a kind right in front of the player, on its line. */
    static String enemyAhead(int kind, int pixels) throws Exception {
        String player = betty();
        // find skips entities in state 6 or 7, so after one enemy is destroyed the next call
        // returns another.
        String enemy = entity(find(kind));
        set(enemy + "posY", get(player + "posY"));
        set(enemy + "posX", new Integer(number(player + "posX") + (pixels << 9)));
        return enemy;
    }

    /** Steers, fires at an enemy until it is gone, and is hurt by the next one it runs into. */
    static void steerFireAndCrash(int enemyKind) throws Exception {
        String player = betty();
        int y = number(player + "posY");
        hold(UP, 300);
        assertTrue(number(player + "posY") < y);
        hold(DOWN, 600);
        assertTrue(number(player + "posY") > y);
        String enemy = enemyAhead(enemyKind, 70);
        // Select is held until the enemy placed 70 pixels ahead reaches state 7.
        keyDown(SELECT);
        waitFor(enemy + "state", new Integer(7), 3000);
        keyUp(SELECT);
        assertTrue(number(player + "score") >= 100);
        int energy = number(player + "energy");
        // An enemy 4 pixels ahead must then lower the player's energy and be destroyed by the
        // crash as well.
        enemy = enemyAhead(enemyKind, 4);
        waitUntil(player + "energy", true, energy, 2000);
        waitFor(enemy + "state", new Integer(7), 3000);
    }

    @Test
    public void levelThreeX5SteersShootsRobotScootersAndItsExitOpensLevelFour() throws Exception {
        reachAndPlay(3);
        assertEquals(1, number(betty() + "kind"));
        Image screen = screen();
        int x = number(betty() + "posX") / 512 - number("canvas.game.board.cameraX");
        int y = number(betty() + "posY") / 512 - number("canvas.game.board.cameraY");
        assertEquals(0x50DCFF, pixel(screen, x, y - 8));
        steerFireAndCrash(6);
        int stamina = number(betty() + "stamina");
        hold(RIGHT, 500);
        assertTrue(number(betty() + "stamina") > stamina);
        // Column 137, row 7 reaches the exit: state 26 follows, and the reached level becomes 4.
        place(betty(), 137, 7);
        waitFor("canvas.game.state", new Integer(26), 3000);
        assertEquals(new Integer(4), getStatic("common.Toolkit", "level"));
    }

    @Test
    public void levelFourScooterShootsAsteroidsAndLosingAllEnergyEndsTheGame() throws Exception {
        startLevel(4);
        assertEquals(4, number(betty() + "kind"));
        steerFireAndCrash(7);
        set(betty() + "energy", new Integer(20));
        // With energy cut to 20, a single crash must lead to state 23, the state toGameOverChoice
        // waits for first.
        enemyAhead(7, 4);
        waitFor("canvas.game.state", new Integer(23), 3000);
    }

    @Test
    public void levelSixShipDodgesSoundWavesAndReachesItsExit() throws Exception {
        startLevel(6);
        assertEquals(8, number(betty() + "kind"));
        String ship = betty();
        int y = number(ship + "posY");
        hold(DOWN, 300);
        assertTrue(number(ship + "posY") > y);
        enemyAhead(10, 4);
        waitUntil(ship + "energy", true, 100, 2000);
        place(ship, 137, 7);
        waitFor("canvas.game.state", new Integer(26), 3000);
    }

    @Test
    public void levelSevenSparkyFliesCollectsTwentyBadgesAndWinsTheGame() throws Exception {
        reachAndPlay(7);
        String sparky = betty();
        assertEquals(5, number(sparky + "kind"));
        int x = number(sparky + "posX");
        hold(LEFT, 300);
        assertTrue(number(sparky + "posX") < x);
        place(sparky, 76, 7);
        // Arriving at column 76 opens the dialog with message 68; the badge count is raised to 19
        // before the next move.
        closeDialog();
        assertEquals(new Integer(68), get(LEVEL + "messageId"));
        set(LEVEL + "badgeCount", new Integer(19));
        // place puts Sparky at the bottom of row 1 (31 pixels); posY is then moved to 40 pixels,
        // the middle of row 2.
        place(sparky, 8, 1);
        set(sparky + "posY", new Integer(2 * 16 + 8 << 9));
        waitFor("canvas.game.state", new Integer(26), 3000);
        assertEquals(new Integer(8), getStatic("common.Toolkit", "level"));
        // Finishing level 7 sets the reached level to 8, loads a back image 160 pixels tall and
        // sets showHint.
        assertEquals(160, number("canvas.game.board.shellBackImage.image.height"));
        assertEquals(Boolean.TRUE, get("canvas.game.showHint"));
        while (get("canvas.game.state").equals(new Integer(26))) {
            press(SELECT);
        }
        waitFor("canvas.game.state", new Integer(1), 3000);
        press(SELECT);
        // The first Select in state 1 clears showHint. The second list under Select level then
        // starts with id 13.
        assertEquals(Boolean.FALSE, get("canvas.game.showHint"));
        select(1);
        select(2);
        waitFor("canvas.game.state", new Integer(15), 1000);
        assertEquals("13", ((javax.microedition.lcdui.ChoiceGroup) get("canvas.game.screen.list")).getString(0));
    }
}
