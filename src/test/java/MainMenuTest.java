import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The main menu wraps round, and shows "continue" only while a game is saved
public class MainMenuTest {

    @Test
    public void cursorWrapsAndContinueShowsWithASavedGame() throws Exception {
        GameDriver.toMainMenu();
        assertEquals(1, GameDriver.intOf(null, "menuIndex"));
        GameDriver.press(GameDriver.up);
        assertEquals(5, GameDriver.intOf(null, "menuIndex"));
        GameDriver.press(GameDriver.down);
        assertEquals(1, GameDriver.intOf(null, "menuIndex"));
        assertEquals(Boolean.FALSE, GameDriver.get(null, "hasProgress"));

        // save and quit from the pause menu
        GameDriver.newGame();
        GameDriver.pauseMenu(3);
        GameDriver.waitState(3);
        assertEquals(Boolean.TRUE, GameDriver.get(null, "hasProgress"));
        assertEquals(0, GameDriver.intOf(null, "menuIndex"));
        GameDriver.press(GameDriver.up);
        assertEquals(5, GameDriver.intOf(null, "menuIndex"));
        GameDriver.press(GameDriver.down);
        assertEquals(0, GameDriver.intOf(null, "menuIndex"));
    }
}
