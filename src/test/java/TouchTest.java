import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

// Taps on the high score table and on the name entry
public class TouchTest {

    @Test
    public void tapsSelectTypeDeleteAndGoBack() throws Exception {
        FootballGameCanvas game = GameDriver.toMainMenu();
        HighScoreCanvas entry = NewHighScoreTest.gameOver(55);

        // the on-screen keyboard's first key, Q, then the right tab deletes it
        tap(entry, 20, 170);
        assertEquals("Q", entry.firstText.toString());
        tap(entry, 340, 355);
        assertEquals("", entry.firstText.toString());
        tap(entry, 20, 355);
        assertEquals(2, GameDriver.intOf(entry, "mode"));

        // the list's bottom zone moves down, the top zone up, the left tab goes back
        int row = entry.selectedRow;
        tap(entry, 180, 300);
        assertEquals(row + 1, entry.selectedRow);
        tap(entry, 180, 60);
        tap(entry, 180, 60);
        assertEquals(row - 1, entry.selectedRow);
        tap(entry, 20, 355);
        assertSame(game, GameDriver.current());
    }

    static void tap(HighScoreCanvas canvas, int x, int y) throws Exception {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        Thread.sleep(60);
    }
}
