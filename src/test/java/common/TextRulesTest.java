/*
 * Checks on the running game that each language file loads with its language names, its
 * instructions and text 160, and that Toolkit.paginateText splits a text into lines and pages in
 * its static lines vector.
 */
package common;

import static common.Emulator.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

/** The rules the menus rest on: the text files' format and the pages of a text. */
public class TextRulesTest {
    @After
    public void end() throws Exception {
        stop();
    }

    @Test
    public void eachLanguageFileHoldsEveryTextWithItsCommas() throws Exception {
        start();
        String[] names = {"English", "Fran\u00e7ais", "Deutsch", "Espa\u00f1ol"};
        for (int language = 0; language < 4; language++) {
            // Language indices 0 to 3 follow ResourceNames.textsLib, and each file names all four
            // languages at ids 23 to 26 in that order, so id 25 gives "Deutsch" in every file.
            call("canvas.game.strings", "loadTexts", new Object[] {new Integer(language)});
            for (int id = 23; id <= 26; id++) {
                assertEquals(names[id - 23], call("canvas.game.strings", "getText", new Object[] {new Integer(id)}));
            }
            String instructions = (String) call("canvas.game.strings", "getText", new Object[] {new Integer(157)});
            // The instructions must keep their commas and contain no double quote.
            assertTrue(instructions, instructions.indexOf(',') > 0 && instructions.indexOf('"') < 0);
            assertTrue(((String) call("canvas.game.strings", "getText", new Object[] {new Integer(160)})).length() > 0);
        }
    }

    @Test
    public void paginateTextBreaksLinesAndPages() throws Exception {
        start();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Each paginateText call is preceded by clearPages so that lines holds that call's output
        // alone.
        callStatic("common.Toolkit", "clearPages", new Object[0]);
        // In a 150 by 150 area both '|' and the tab end a line, giving three lines, and the call
        // returns 1.
        Object last = callStatic("common.Toolkit", "paginateText", new Object[] {"one|two\tthree", new Integer(150), new Integer(150), font, new Integer(0)});
        assertEquals(new Integer(1), last);
        assertEquals(3, ((Vector) getStatic("common.Toolkit", "lines")).size());
        callStatic("common.Toolkit", "clearPages", new Object[0]);
        // a text wider than the area wraps at the last space that fits, and lines beyond the area's height start a new page
        last = callStatic("common.Toolkit", "paginateText", new Object[] {"aaaa bbbb cccc dddd eeee ffff", new Integer(font.stringWidth("aaaa bbbb ")), new Integer(font.getHeight() * 2), font, new Integer(0)});
        Vector lines = (Vector) getStatic("common.Toolkit", "lines");
        assertEquals("aaaa bbbb", ((String) lines.elementAt(0)).trim());
        // The area is two lines high, so three or more lines spill onto a later page and the
        // returned value is at least 1.
        assertTrue(lines.size() >= 3);
        assertTrue(((Integer) last).intValue() >= 1);
    }
}
