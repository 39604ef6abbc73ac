/*
 * Checks the rules that the platform tests rely on: what the level file loads, landing, walls and
 * bumpers, forcefield damage and energy pick-ups, and the badges and tokens each map holds against
 * the exit thresholds. It also checks the exit's warnings. It uses PlatformLevelTest's helpers and
 * reads map cells through each tile layer's getTile.
 */
package main;

import static common.Emulator.*;
import static main.PlatformLevelTest.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The rules the platform levels rest on. */
public class PlatformRulesTest {
    @After
    public void end() throws Exception {
        stop();
    }

    /**
     * Takes row before column, in getTile's argument order.
     */
    static int tile(int layer, int row, int column) throws Exception {
        return ((Integer) call(LEVEL + "tileLayers." + layer, "getTile", new Object[] {new Integer(row), new Integer(column)})).intValue();
    }

    @Test
    public void theLevelFileGivesTablesLayersEntitiesAndItems() throws Exception {
        startLevel(1);
        assertEquals(8000, ((int[]) getStatic("main.Entity", "walkAccels"))[0]);
        assertEquals(70 * 16 << 9, number(LEVEL + "mapPixelWidth"));
        assertEquals("0 14 2 15 3", kinds());
        assertEquals(0, tile(6, 12, 2));
        assertEquals(1, tile(6, 8, 35));
        assertEquals(2, tile(6, 8, 36));
        assertEquals(8, tile(6, 12, 31));
        assertEquals(1, tile(4, 13, 0));
        assertEquals(1, tile(2, 12, 64));
        assertEquals(11, tile(2, 12, 5));
        assertEquals(0, tile(4, 14, 0));
        // A column of -1 reads as 0.
        assertEquals(0, tile(4, 0, -1));
    }

    /**
     * Lists each entity's kind field in array order, joined by spaces.
     */
    static String kinds() throws Exception {
        Object[] entities = (Object[]) get(LEVEL + "entities");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < entities.length; i++) {
            text.append(i == 0 ? "" : " ").append(get(entity(i) + "kind"));
        }
        return text.toString();
    }

    @Test
    public void bettyLandsOnPlatformsStopsAtWallsAndBumpersThrowHerUp() throws Exception {
        startLevel(1);
        String betty = betty();
        place(betty, 35, 3);
        // Placed at the bottom of row 3 in column 35, Betty must drop to row 8's floor at 143
        // pixels. She must still be there, in state 0, after 300 ms.
        waitFor(betty + "posY", new Integer(9 * 16 - 1 << 9), 2000);
        Thread.sleep(300);
        assertEquals(9 * 16 - 1 << 9, number(betty + "posY"));
        assertEquals(0, number(betty + "state"));
        place(betty, 57, 12);
        hold(RIGHT, 1000);
        // Held right for a second from column 57, she must stop between 928 and 952 pixels.
        assertTrue(number(betty + "posX") < 60 * 16 - 8 << 9);
        assertTrue(number(betty + "posX") > 58 * 16 << 9);
        place(betty, 66, 12);
        hold(RIGHT, 1000);
        assertTrue(number(betty + "posX") < 68 * 16 << 9);
        assertEquals(13 * 16 - 1 << 9, number(betty + "posY"));
        place(betty, 29, 12);
        keyDown(RIGHT);
        // Running right from column 29 must lift her above 143 pixels, more than 64 above the
        // 207-pixel ground.
        waitUntil(betty + "posY", true, 207 - 64 << 9, 2000);
        keyUp(RIGHT);
    }

    @Test
    public void aForcefieldHurtsOnceAndKnocksBettyBackAndAPickUpGivesEnergyBack() throws Exception {
        startLevel(1);
        String betty = betty();
        set(betty + "facing", new Integer(2));
        place(betty, 43, 12);
        waitFor(betty + "energy", new Integer(60), 2000);
        assertEquals(11, number(betty + "state"));
        // The hit costs 40 energy and sets a negative velX against facing 2. Energy is still 60
        // after 200 ms, which shows it hurts only once.
        assertTrue(number(betty + "velX") < 0);
        Thread.sleep(200);
        assertEquals(60, number(betty + "energy"));
        place(betty, 53, 12);
        hold(RIGHT, 500);
        assertEquals(100, number(betty + "energy"));
        // The pick-up reached from column 53 refills energy to 100 and clears its cell at row 12,
        // column 54.
        assertEquals(0, tile(6, 12, 54));
    }

    /** The badges (items 2 and 6) or the tokens (item 1) on the items layer of the level loaded last. */
    static int items(boolean badges) throws Exception {
        int count = 0;
        for (int row = number(LEVEL + "tileLayers.6.rows") - 1; row >= 0; row--) {
            for (int column = number(LEVEL + "tileLayers.6.columns") - 1; column >= 0; column--) {
                int item = tile(6, row, column);
                count += (badges ? item == 2 || item == 6 : item == 1) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void eachPlatformLevelMapHoldsTheBadgesAndTokensItsExitAsksFor() throws Exception {
        startLevel(2);
        press(RIGHT_SOFT);
        waitFor("canvas.game.state", new Integer(25), 1000);
        String[] maps = {"level1", "level2", "level2_b"};
        for (int i = 0; i < maps.length; i++) {
            // items() reads layer 6 of the map just loaded. level1 is checked against column 1 of
            // thresholdsNormal, level2 against column 2 of it, and level2_b against column 2 of
            // thresholdsAlt. Row 0 holds badges and row 1 tokens.
            call(LEVEL, "loadLevel", new Object[] {maps[i]});
            int[][] asked = (int[][]) getStatic("main.LevelManager", i < 2 ? "thresholdsNormal" : "thresholdsAlt");
            assertTrue(maps[i], items(true) >= asked[0][i == 0 ? 1 : 2]);
            assertTrue(maps[i], items(false) >= asked[1][i == 0 ? 1 : 2]);
        }
    }

    @Test
    public void theExitWithTooFewBadgesWarnsTwiceThenEndsTheGame() throws Exception {
        startLevel(2);
        place(betty(), 100, 12);
        closeDialog();
        assertEquals(new Integer(66), get(LEVEL + "messageId"));
        Thread.sleep(500);
        // Half a second later the dialog has not come back by itself.
        assertEquals(new Integer(10), get("canvas.game.state"));
        set(LEVEL + "timerStart", new Long(0));
        closeDialog();
        assertEquals(new Integer(67), get(LEVEL + "messageId"));
        set(LEVEL + "badgeCount", new Integer(21));
        set(LEVEL + "tokenCount", new Integer(17));
        set(LEVEL + "timerStart", new Long(0));
        // With 21 badges but only 17 tokens, the third arrival ends the game: state 16 follows,
        // entered from state 24.
        waitFor("canvas.game.state", new Integer(16), 3000);
        assertEquals(new Integer(24), get("canvas.game.prevState"));
    }
}
