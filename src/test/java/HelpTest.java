/*
 * Opens help as the main menu's third entry and checks that it has several pages and starts with
 * its title line. Paging down past the end stops on the last page, up goes back one, and fire
 * returns to the main menu with the cursor still on help, index 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// The help text in pages
public class HelpTest {

    @Test
    public void helpTurnsPagesAndGoesBack() throws Exception {
        FootballGameCanvas game = GameDriver.toMainMenu();
        GameDriver.press(GameDriver.down);
        GameDriver.press(GameDriver.fire);
        GameDriver.waitState(11);
        int pages = GameDriver.intOf(game, "pageCount");
        assertTrue(pages > 1);
        Vector lines = (Vector) GameDriver.get(game, "helpLines");
        assertEquals("HOW TO PLAY", lines.elementAt(0));

        GameDriver.press(GameDriver.down, pages + 1);
        assertEquals(pages - 1, GameDriver.intOf(game, "pageIndex"));
        GameDriver.press(GameDriver.up);
        assertEquals(pages - 2, GameDriver.intOf(game, "pageIndex"));
        GameDriver.press(GameDriver.fire);
        GameDriver.waitState(3);
        assertEquals(2, GameDriver.intOf(null, "menuIndex"));
    }
}
