/*
 * Walks the pause menu from play: the right soft key opens it and fire resumes, and showing
 * another screen pauses the game by itself. Restart after a hit gives a fresh stage with score 0
 * and five shots. Entry 2 opens settings, and save and quit returns to the menu leaving record
 * store C behind.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// The pause menu, from a soft key or a hidden screen
public class PauseTest {

    @Test
    public void pauseMenuResumesRestartsOpensSettingsAndSaves() throws Exception {
        FootballGameCanvas game = GameDriver.toMainMenu();
        GameDriver.newGame();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(17);
        GameDriver.press(GameDriver.fire);
        GameDriver.waitState(5);

        // another screen hides the game
        Display display = Display.getDisplay(FootballMidlet.instance);
        // Hiding the canvas alone must bring up the pause screen, state 17.
        display.setCurrent(new Form(""));
        GameDriver.waitState(17);
        display.setCurrent(game);
        Thread.sleep(200);
        GameDriver.press(GameDriver.fire);
        GameDriver.waitState(5);

        // restart
        GameDriver.hitTarget();
        GameDriver.pauseMenu(1);
        GameDriver.waitState(13);
        assertEquals(0, GameDriver.intOf(null, "score"));
        assertEquals(5, GameDriver.intOf(null, "shotsLeft"));
        GameDriver.press(GameDriver.fire);
        GameDriver.waitState(5);

        GameDriver.pauseMenu(2);
        GameDriver.waitState(18);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitState(17);
        GameDriver.press(GameDriver.up);
        GameDriver.press(GameDriver.fire);
        GameDriver.waitState(3);
        // Opening with false throws unless the save store C exists.
        RecordStore.openRecordStore("C", false).closeRecordStore();
    }
}
