/*
 * Starts the game at its main menu and checks each menu by key presses: moving the highlight, the
 * settings, language and sound screens, paging the instructions, and the items and level lists
 * that appear once levels are reached. Menu contents are compared as the list's entry strings
 * joined by single spaces. Labels are compared through the strings table's getText. Saved settings
 * are checked by overwriting the common.Toolkit static and calling loadConfig, which must bring
 * the stored value back.
 */
package main;

import static common.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.After;
import org.junit.Test;

/** The menus, as MainMIDlet starts the game. */
public class MenuTest {
    @After
    public void end() throws Exception {
        stop();
    }

    /**
     * Reads the list on the current screen afresh on each call and joins its entries with one
     * space and no leading space, so an empty list gives an empty string.
     */
    private static String items() throws Exception {
        ChoiceGroup list = (ChoiceGroup) get("canvas.game.screen.list");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            text.append(i == 0 ? "" : " ").append(list.getString(i));
        }
        return text.toString();
    }

    /**
     * Polls every 20 ms for up to 2 s, then asserts, so a timeout fails with both the expected and
     * the actual text shown.
     */
    private static void waitForItems(String expected) throws Exception {
        long end = System.currentTimeMillis() + 2000;
        while (!items().equals(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(expected, items());
    }

    private static int highlighted() throws Exception {
        return ((ChoiceGroup) get("canvas.game.screen.list")).getSelectedIndex();
    }

    private static String text(int id) throws Exception {
        return (String) call("canvas.game.strings", "getText", new Object[] {new Integer(id)});
    }

    @Test
    public void mainMenuMovesTheHighlightOpensItemsAndGoesBack() throws Exception {
        toMainMenu();
        assertEquals("18 27 28 29", items());
        press(DOWN);
        assertEquals(1, highlighted());
        // Two presses up from index 1 pass 0 and wrap to the last item, 3. The two downs then wrap
        // back through 0 to 1, so Select opens the second entry, id 27, whose text becomes the
        // title.
        press(UP);
        press(UP);
        assertEquals(3, highlighted());
        press(DOWN);
        press(DOWN);
        press(SELECT);
        waitFor("canvas.game.state", new Integer(18), 1000);
        assertEquals(text(27), get("canvas.game.screen.title"));
        assertEquals(text(32), get("canvas.game.screen.softKeyRight"));
        press(RIGHT_SOFT);
        waitFor("canvas.game.state", new Integer(1), 1000);
    }

    @Test
    public void newGameWithTrainingLeadsToTheFirstBriefingPagedBySelect() throws Exception {
        toMainMenu();
        select(0);
        waitFor("canvas.game.state", new Integer(36), 1000);
        press(LEFT_SOFT);
        waitFor("canvas.game.state", new Integer(16), 3000);
        assertEquals(new Integer(1), getStatic("common.Toolkit", "savedLevel"));
        assertEquals(Boolean.TRUE, get("canvas.game.board.shellActive"));
        play();
        // Gives "level1" only when a game object exists and savedLevel is 1, so both are checked
        // in one assertion.
        assertEquals("level1", get("canvas.game.levels.game") == null ? null : "level" + getStatic("common.Toolkit", "savedLevel"));
    }

    @Test
    public void newGameWithoutTrainingLeadsToTheSecondBriefing() throws Exception {
        toMainMenu();
        select(0);
        // Right soft skips level 1: both the saved level and the reached level become 2.
        press(RIGHT_SOFT);
        waitFor("canvas.game.state", new Integer(16), 3000);
        assertEquals(new Integer(2), getStatic("common.Toolkit", "savedLevel"));
        assertEquals(new Integer(2), getStatic("common.Toolkit", "level"));
    }

    @Test
    public void languageRedrawsTheMenusAndIsSaved() throws Exception {
        toMainMenu();
        select(1);
        select(0);
        waitFor("canvas.game.state", new Integer(19), 1000);
        assertEquals("23 24 25 26", items());
        select(2);
        waitFor("canvas.game.state", new Integer(18), 1000);
        // Index 2 of the language list becomes the strings table's current index, and the labels
        // after it are read in that language.
        assertEquals(new Integer(2), call("canvas.game.strings", "getCurrentIndex", new Object[0]));
        assertEquals("Deutsch", text(25));
        assertFalse(text(27).equals("Settings"));
        assertEquals(text(32), get("canvas.game.screen.softKeyRight"));
        // a restart reads the saved record again
        setStatic("common.Toolkit", "language", new Integer(0));
        callStatic("common.Toolkit", "loadConfig", new Object[0]);
        assertEquals(new Integer(2), getStatic("common.Toolkit", "language"));
    }

    @Test
    public void soundTogglesItsLabelAndIsSaved() throws Exception {
        toMainMenu();
        select(1);
        assertEquals("42 40", items());
        select(1);
        // Selecting the second settings entry swaps its label id from 40 to 39, and back again on
        // the next select; the new label is polled for rather than read at once.
        waitForItems("42 39");
        assertEquals(Boolean.TRUE, getStatic("common.Toolkit", "enabled"));
        setStatic("common.Toolkit", "enabled", Boolean.FALSE);
        callStatic("common.Toolkit", "loadConfig", new Object[0]);
        assertEquals(Boolean.TRUE, getStatic("common.Toolkit", "enabled"));
        select(1);
        waitForItems("42 40");
    }

    @Test
    public void instructionsArePagedAndLeftAtEitherEnd() throws Exception {
        toMainMenu();
        select(2);
        waitFor("canvas.game.state", new Integer(8), 1000);
        int pages = ((Integer) get("canvas.game.lastPage")).intValue();
        assertTrue(pages > 0);
        press(SELECT);
        assertEquals(new Integer(1), get("canvas.game.pageIndex"));
        // From page 1, the first Left goes to page 0 and the second leaves the pages for state 1.
        press(LEFT);
        press(LEFT);
        waitFor("canvas.game.state", new Integer(1), 1000);
        select(3);
        waitFor("canvas.game.state", new Integer(20), 1000);
        // Counting from lastPage down to 0 presses Select lastPage + 1 times: once for each page
        // turn and once more to leave after the last page.
        for (int i = ((Integer) get("canvas.game.lastPage")).intValue(); i >= 0; i--) {
            press(SELECT);
        }
        waitFor("canvas.game.state", new Integer(1), 1000);
    }

    @Test
    public void reachedLevelsAddContinueAndSelectLevel() throws Exception {
        toMainMenu();
        setStatic("common.Toolkit", "level", new Integer(3));
        // A trip into settings and back with Right soft makes the main menu be built again from
        // the reached level set above, which adds a fifth entry at its front.
        select(1);
        press(RIGHT_SOFT);
        waitFor("canvas.game.state", new Integer(1), 1000);
        assertEquals("0 20 27 28 29", items());
        select(1);
        waitFor("canvas.game.state", new Integer(14), 1000);
        assertEquals("3", items());
        select(0);
        waitFor("canvas.game.state", new Integer(15), 1000);
        assertEquals("6 7 8", items());
    }

    @Test
    public void cheatCodeOnTheLanguageScreenOpensEveryLevel() throws Exception {
        toMainMenu();
        enterCheatCode();
        // The cheat code raises the reached level to 9. After that, select(0) lists three levels
        // and select(2) lists one.
        assertEquals(new Integer(9), getStatic("common.Toolkit", "level"));
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitFor("canvas.game.state", new Integer(1), 1000);
        assertEquals("20 27 28 29", items());
        select(0);
        assertEquals("3 4 5", items());
        select(2);
        assertEquals("13", items());
    }
}
