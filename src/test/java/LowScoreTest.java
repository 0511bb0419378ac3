import static org.junit.Assert.assertSame;

import org.junit.Test;

// A score too low for the table goes straight to the main menu
public class LowScoreTest {

    @Test
    public void noScoreGoesToTheMainMenu() throws Exception {
        FootballGameCanvas game = GameDriver.toMainMenu();
        assertSame(null, NewHighScoreTest.gameOver(0));
        assertSame(game, GameDriver.current());
        GameDriver.waitState(3);
    }
}
