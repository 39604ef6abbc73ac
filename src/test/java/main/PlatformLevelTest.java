/*
 * Plays levels 1 and 2 and the bonus level through key presses, reading and writing the running
 * game's fields by dotted paths. It checks movement, punching, damage, the energy bar, item
 * dialogs, exits, game over, and the pause and help menus. It also holds the helpers that the
 * other level and rules tests import statically. Positions are fixed point with 512 units per
 * pixel, so a pixel value p is stored as p << 9 and one 16-pixel map cell spans 8192 units.
 */
package main;

import static common.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Levels 1, 2 and the bonus level, played by keys as MainMIDlet starts the game. */
public class PlatformLevelTest {
    /**
     * Path prefix of the running level object. It ends with a dot so that field names can be
     * appended directly.
     */
    static final String LEVEL = "canvas.game.levels.game.";

    @After
    public void end() throws Exception {
        stop();
    }

    static String entity(int i) {
        return LEVEL + "entities." + i + ".";
    }

    /**
     * Reads main.LevelManager's playerIndex on every call, so the path always uses the current
     * index.
     */
    static String betty() throws Exception {
        return entity(((Integer) getStatic("main.LevelManager", "playerIndex")).intValue());
    }

    static int number(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    /** The index of the first entity of a kind that is not exploding or gone. */
    static int find(int kind) throws Exception {
        // The loop has no bound of its own, so a live entity of the given kind must exist in the
        // array.
        for (int i = 0; ; i++) {
            if (number(entity(i) + "kind") == kind && number(entity(i) + "state") != 6 && number(entity(i) + "state") != 7) {
                return i;
            }
        }
    }

    /** Puts an entity's feet at the bottom of a map cell. */
    static void place(String entity, int column, int row) throws Exception {
        set(entity + "velX", new Integer(0));
        set(entity + "velY", new Integer(0));
        set(entity + "posX", new Integer(column * 16 << 9));
        set(entity + "posY", new Integer((row + 1) * 16 - 1 << 9));
    }

    /**
     * Polls every 10 ms until whether the field is below value matches below, or until ms runs
     * out, then asserts that state with the current value in the message. For example, below =
     * true with value y - (32 << 9) waits until posY is more than 32 pixels above y.
     */
    static void waitUntil(String path, boolean below, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while ((number(path) < value) != below && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(path + " is " + get(path), below, number(path) < value);
    }

    static void closeDialog() throws Exception {
        waitFor("canvas.game.state", new Integer(22), 2000);
        press(RIGHT_SOFT);
        waitFor("canvas.game.state", new Integer(10), 1000);
    }

    /**
     * getRGB fills ARGB ints; the mask drops the alpha byte so colours compare as 0xRRGGBB.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void levelOneLoadsFromItsBriefingAndIsDrawn() throws Exception {
        toMainMenu();
        select(0);
        press(LEFT_SOFT);
        waitFor("canvas.game.state", new Integer(16), 3000);
        play();
        assertEquals(new Integer(100), get("canvas.game.loadingProgress"));
        assertEquals(5, ((Object[]) get(LEVEL + "entities")).length);
        Thread.sleep(300);
        Image screen = screen();
        // Betty's screen position is her pixel position minus the camera offset. The pixel checked
        // lies 10 above her feet.
        int x = number(betty() + "posX") / 512 - number("canvas.game.board.cameraX");
        int y = number(betty() + "posY") / 512 - number("canvas.game.board.cameraY");
        // Place puts the feet at the bottom of a cell: row 12 gives (13 * 16 - 1) = 207 pixels,
        // stored as 207 << 9.
        assertEquals(0xFF69B4, pixel(screen, x, y - 10));
        assertEquals(0x44C3F6, pixel(screen, 3, 2));
        assertEquals(0x785A3C, pixel(screen, 5, 215));
    }

    @Test
    public void bettyWalksJumpsCrouchesAndPunchesAnEnemyUntilItIsGone() throws Exception {
        startLevel(1);
        String betty = betty();
        place(betty, 20, 12);
        int x = number(betty + "posX");
        hold(RIGHT, 400);
        assertTrue(number(betty + "posX") > x);
        assertEquals(2, number(betty + "facing"));
        x = number(betty + "posX");
        hold(LEFT, 300);
        assertTrue(number(betty + "posX") < x);
        assertEquals(1, number(betty + "facing"));
        int y = number(betty + "posY");
        keyDown(UP);
        waitUntil(betty + "posY", true, y - (32 << 9), 1000);
        keyUp(UP);
        waitFor(betty + "posY", new Integer(y), 1500);
        keyDown(DOWN);
        assertEquals(4, number(betty + "state"));
        keyUp(DOWN);
        assertEquals(0, number(betty + "state"));
        hold(RIGHT, 100);
        String robot = entity(find(2));
        for (int punch = 0; punch < 2; punch++) {
            // posX / 8192 is Betty's column, so the robot stands one column to her right on row
            // 12. For posX 163840 that is column 20, and the robot goes to 21.
            place(robot, number(betty + "posX") / 8192 + 1, 12);
            Thread.sleep(100);
            press(SELECT);
            Thread.sleep(400);
        }
        waitFor(robot + "state", new Integer(7), 2000);
        assertEquals(new Integer(100), get(betty + "score"));
    }

    /** Betty runs from under the platform and jumps 36, then 52 pixels before the forcefield of column 43. */
    @Test
    public void aRunningJumpFromASpotOrATileEarlierClearsTheForcefield() throws Exception {
        startLevel(1);
        String betty = betty();
        // The forcefield's left edge is at 688 pixels, so take-off happens at 652 and then at 636
        // pixels; the next value, 620, ends the loop.
        int field = 43 * 16;
        for (int spot = field - 36; spot >= field - 52; spot -= 16) {
            place(betty, 36, 12);
            keyDown(RIGHT);
            waitUntil(betty + "posX", false, spot << 9, 2000);
            keyDown(UP);
            keyUp(UP);
            // By operator precedence this is (688 + 13 + 9) << 9, so Betty must reach 710 pixels
            // with her energy still at 100.
            waitUntil(betty + "posX", false, field + 13 + 9 << 9, 2000);
            keyUp(RIGHT);
            assertEquals(100, number(betty + "energy"));
        }
    }

    @Test
    public void anEnemyShotAndAForcefieldCostEnergyShownByTheBar() throws Exception {
        startLevel(2);
        String betty = betty();
        place(betty, 88, 12);
        // Waits up to 5 s for the first hit near column 88. A single hit leaves 80 energy and
        // state 11.
        waitUntil(betty + "energy", true, 100, 5000);
        assertEquals(80, number(betty + "energy"));
        assertEquals(11, number(betty + "state"));
        Thread.sleep(600);
        place(betty, 43, 12);
        waitUntil(betty + "energy", true, 80, 2000);
        int energy = number(betty + "energy");
        assertTrue(energy == 40 || energy == 20);
        Thread.sleep(100);
        int width = 0;
        Image screen = screen();
        // The bar is measured as the run of its colour along y = 2 starting at x = 2. It must be
        // 88 * energy / 100 pixels wide with integer division: 35 for 40, 17 for 20.
        while (pixel(screen, 2 + width, 2) == 0x44C3F6) {
            width++;
        }
        assertEquals(88 * energy / 100, width);
    }

    @Test
    public void itemsCountDialogShowsOnceAndCheckpointIsKept() throws Exception {
        startLevel(2);
        String betty = betty();
        keyDown(RIGHT);
        closeDialog();
        // Right is still held when the dialog closes. Walking back and on again must not bring the
        // dialog back, so the state stays 10.
        keyUp(RIGHT);
        hold(LEFT, 500);
        hold(RIGHT, 1000);
        assertEquals(new Integer(10), get("canvas.game.state"));
        assertTrue(number(LEVEL + "spawnX") >= 6 * 16 << 9);
        hold(RIGHT, 1000);
        assertTrue(number(LEVEL + "tokenCount") > 0);
        assertTrue(number(LEVEL + "badgeCount") > 0);
        // getTile takes row, then column: the items at row 12, columns 8 and 9, must be gone once
        // collected.
        assertEquals(0, call(LEVEL + "tileLayers.6", "getTile", new Object[] {new Integer(12), new Integer(8)}));
        assertEquals(0, call(LEVEL + "tileLayers.6", "getTile", new Object[] {new Integer(12), new Integer(9)}));
    }

    @Test
    public void exitWantsTheBadgesThenOpensTheBonusLevelAndTheNextLevel() throws Exception {
        toMainMenu();
        select(0);
        // Right soft on the new-game choice starts at level 2.
        press(RIGHT_SOFT);
        play();
        String betty = betty();
        place(betty, 100, 12);
        closeDialog();
        assertEquals(new Integer(66), get(LEVEL + "messageId"));
        set(LEVEL + "badgeCount", new Integer(21));
        set(LEVEL + "tokenCount", new Integer(18));
        set(LEVEL + "timerStart", new Long(0));
        // With 21 badges, 18 tokens and timerStart zeroed, the exit must lead to state 26. Playing
        // on from there loads the level with alternateMode set.
        waitFor("canvas.game.state", new Integer(26), 3000);
        play();
        assertEquals(Boolean.TRUE, get(LEVEL + "alternateMode"));
        set(LEVEL + "badgeCount", new Integer(14));
        set(LEVEL + "tokenCount", new Integer(10));
        place(betty(), 60, 12);
        waitFor("canvas.game.state", new Integer(26), 3000);
        assertEquals(new Integer(3), getStatic("common.Toolkit", "level"));
        setStatic("common.Toolkit", "level", new Integer(0));
        // Clearing level before loadConfig shows that 3 was stored, not only held in memory.
        callStatic("common.Toolkit", "loadConfig", new Object[0]);
        assertEquals(new Integer(3), getStatic("common.Toolkit", "level"));
        while (get("canvas.game.state").equals(new Integer(26))) {
            press(SELECT);
        }
        waitFor("canvas.game.state", new Integer(16), 3000);
        assertEquals(new Integer(3), getStatic("common.Toolkit", "savedLevel"));
    }

    /** Goes through the game over message to the Retry / Main menu choice. */
    static void toGameOverChoice() throws Exception {
        // Presses Select every 200 ms, first until state 16, then until the screen's own state is
        // 4. There the first choice must be id 130.
        waitFor("canvas.game.state", new Integer(23), 3000);
        assertEquals(new Integer(61), get(LEVEL + "messageId"));
        while (!get("canvas.game.state").equals(new Integer(16))) {
            press(SELECT);
            Thread.sleep(200);
        }
        while (!get("canvas.game.screen.state").equals(new Integer(4))) {
            press(SELECT);
            Thread.sleep(200);
        }
        assertEquals("130", ((javax.microedition.lcdui.ChoiceGroup) get("canvas.game.screen.list")).getString(0));
    }

    @Test
    public void losingAllEnergyEndsInGameOverAndRetryPlaysAgain() throws Exception {
        startLevel(1);
        String betty = betty();
        set(betty + "energy", new Integer(20));
        // The robot goes to Betty's column, and Betty goes to the forcefield at column 43 with
        // only 20 energy.
        place(entity(find(2)), number(betty + "posX") / 8192, 12);
        place(betty, 43, 12);
        toGameOverChoice();
        select(0);
        waitFor("canvas.game.state", new Integer(10), 3000);
        // After the retry, energy is read through a fresh betty() path and must be full again.
        assertEquals(100, number(betty() + "energy"));
    }

    @Test
    public void fallingOffTheMapEndsInGameOverAndMainMenuLeaves() throws Exception {
        startLevel(1);
        set(betty() + "posY", new Integer(250 << 9));
        // Betty was moved down to 250 pixels, below the 207-pixel ground that place gives for row
        // 12.
        toGameOverChoice();
        select(1);
        waitFor("canvas.game.state", new Integer(1), 3000);
        assertNull(get("canvas.game.levels.game"));
    }

    @Test
    public void softKeysOpenThePauseMenuAndTheHelpPages() throws Exception {
        startLevel(1);
        press(RIGHT_SOFT);
        waitFor("canvas.game.state", new Integer(25), 1000);
        assertEquals("45", ((javax.microedition.lcdui.ChoiceGroup) get("canvas.game.screen.list")).getString(0));
        // the highlighted item is drawn over the level in every frame
        screen();
        // The second capture is scanned for the yellow highlight anywhere in x 40 to 135 and y 110
        // to 121.
        Image screen = screen();
        boolean highlighted = false;
        for (int x = 40; x < 136; x++) {
            for (int y = 110; y < 122; y++) {
                highlighted |= pixel(screen, x, y) == 0xFFFF00;
            }
        }
        assertTrue(highlighted);
        select(0);
        waitFor("canvas.game.state", new Integer(10), 1000);
        press(RIGHT_SOFT);
        select(1);
        waitFor("canvas.game.state", new Integer(25), 1000);
        assertEquals(Boolean.TRUE, getStatic("common.Toolkit", "enabled"));
        press(RIGHT_SOFT);
        waitFor("canvas.game.state", new Integer(10), 1000);
        press(LEFT_SOFT);
        waitFor("canvas.game.state", new Integer(30), 1000);
        // Left soft opens two help pages. Right and Left move pageIndex between 0 and 1, and
        // Select on the last page returns to state 10.
        assertEquals(new Integer(2), get("canvas.game.board.pageCount"));
        press(RIGHT);
        assertEquals(new Integer(1), get("canvas.game.board.pageIndex"));
        press(LEFT);
        assertEquals(new Integer(0), get("canvas.game.board.pageIndex"));
        press(RIGHT);
        press(SELECT);
        waitFor("canvas.game.state", new Integer(10), 1000);
        press(RIGHT_SOFT);
        select(2);
        waitFor("canvas.game.state", new Integer(1), 3000);
    }
}
