import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The player's own row is sent to the score service and locked
public class SubmitTest {

    @Test
    public void ownRowIsSentWithItsCodeAndStaysLocked() throws Exception {
        GameDriver.startService();
        GameDriver.toMainMenu();
        HighScoreCanvas table = enterName(55);
        int row = table.selectedRow;
        sendWithCode(table);
        GameDriver.waitMode(table, 6);
        assertTrue(table.locked[0][row]);
        assertEquals("10", table.codes[0][row]);
        assertEquals(1, table.ids[0][row]);

        // a new table reads the lock back from the store
        GameDriver.press(GameDriver.fire);
        GameDriver.waitMode(table, 2);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.set(null, "menuIndex", new Integer(1));
        table = HighScoreTableTest.openTable();
        assertTrue(table.locked[0][row]);
    }

    // game over with the score, the name B typed and saved
    static HighScoreCanvas enterName(int score) throws Exception {
        HighScoreCanvas table = NewHighScoreTest.gameOver(score);
        GameDriver.press('2', 2);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitMode(table, 2);
        return table;
    }

    // the right soft key asks for the code, which is typed as 10 and sent
    static void sendWithCode(HighScoreCanvas table) throws Exception {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitMode(table, 4);
        GameDriver.press(GameDriver.fire);
        GameDriver.waitMode(table, 1);
        GameDriver.press('1');
        GameDriver.press('0');
        GameDriver.press(GameDriver.LEFT_SOFT);
    }
}
