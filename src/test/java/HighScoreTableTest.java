/*
 * Opens the table from the main menu and checks the rows it starts with: nine PLAYER rows scoring
 * 90 down to 10, kept in record store HS0. The cursor stops at rows 0 and 8 rather than wrapping.
 * The left soft key returns to the game canvas with the menu on the table's entry, index 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// The high score table from the main menu
public class HighScoreTableTest {

    @Test
    public void tableShowsTheStoredRowsAndGoesBack() throws Exception {
        FootballGameCanvas game = GameDriver.toMainMenu();
        HighScoreCanvas table = openTable();
        assertEquals(2, GameDriver.intOf(table, "mode"));
        for (int i = 0; i < 9; ++i) {
            assertEquals("PLAYER", table.names[0][i]);
        }

        assertEquals(90, ((int[][]) GameDriver.get(table, "scores"))[0][0]);
        assertEquals(10, ((int[][]) GameDriver.get(table, "scores"))[0][8]);
        // Opening with false throws unless the store exists, so this proves the table was saved.
        RecordStore.openRecordStore("HS0", false).closeRecordStore();

        GameDriver.press(GameDriver.up);
        assertEquals(0, table.selectedRow);
        GameDriver.press(GameDriver.down, 10);
        assertEquals(8, table.selectedRow);
        GameDriver.press(GameDriver.up);
        assertEquals(7, table.selectedRow);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertSame(game, GameDriver.current());
        GameDriver.waitState(3);
        assertEquals(4, GameDriver.intOf(null, "menuIndex"));
    }

    // from the main menu's "new game" entry
    static HighScoreCanvas openTable() throws Exception {
        // From the starting index 1, three downs reach index 4, the table's entry.
        GameDriver.press(GameDriver.down, 3);
        GameDriver.press(GameDriver.fire);
        for (int i = 0; i < 40 && !(GameDriver.current() instanceof HighScoreCanvas); ++i) {
            Thread.sleep(25);
        }

        assertTrue(GameDriver.current() instanceof HighScoreCanvas);
        return (HighScoreCanvas) GameDriver.current();
    }
}
