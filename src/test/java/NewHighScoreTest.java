import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

// A new high score asks for a name, which the table keeps
public class NewHighScoreTest {

    @Test
    public void nameIsTypedAndKeptInTheTable() throws Exception {
        FootballGameCanvas game = GameDriver.toMainMenu();
        HighScoreCanvas entry = gameOver(55);
        assertEquals(0, GameDriver.intOf(entry, "mode"));
        assertEquals(4, entry.selectedRow);
        assertEquals("", entry.firstText.toString());

        // multi-tap: 2 twice gives B, then 3 gives D; the right soft key deletes
        GameDriver.press('2', 2);
        Thread.sleep(600);
        GameDriver.press('3');
        assertEquals("BD", entry.firstText.toString());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("B", entry.firstText.toString());
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, GameDriver.intOf(entry, "mode"));
        assertEquals("B", entry.names[0][4]);

        // a new table reads the row back from the store
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertSame(game, GameDriver.current());
        GameDriver.set(null, "menuIndex", new Integer(1));
        HighScoreCanvas table = HighScoreTableTest.openTable();
        assertEquals("B", table.names[0][4]);
        assertEquals(55, ((int[][]) GameDriver.get(table, "scores"))[0][4]);
        GameDriver.press(GameDriver.LEFT_SOFT);

        // the next entry starts with the last name used
        GameDriver.set(null, "menuIndex", new Integer(1));
        entry = gameOver(65);
        assertEquals("B", entry.firstText.toString());
    }

    // plays a game from the main menu to game over with the given score, then the right soft key
    static HighScoreCanvas gameOver(int score) throws Exception {
        GameDriver.waitState(3);
        GameDriver.newGame();
        GameDriver.set(null, "score", new Integer(score));
        GameDriver.set(null, "lives", new Integer(1));
        GameDriver.ballOnPlayer();
        GameDriver.waitState(15);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        return GameDriver.current() instanceof HighScoreCanvas
                ? (HighScoreCanvas) GameDriver.current() : null;
    }
}
