/*
 * Saves a game mid-stage from the pause menu and continues it, checking that eight game fields and
 * the ball positions come back unchanged. It then loses the last life and checks that game over
 * removes the save store C.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Save and quit, continue, and game over deleting the save
public class SaveTest {

    /**
     * Fields compared before saving and after continuing; each is read as a static int of the game
     * canvas.
     */
    static final String[] FIELDS = { "stage", "score", "lives", "shotsLeft", "playerX",
            "playerY", "targetX", "targetY" };

    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.newGame();
        GameDriver.set(null, "stage", new Integer(3));
        GameDriver.hitTarget();
        GameDriver.hitTarget();
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitState(17);
        int[] saved = values();
        // Balls are compared as sorted copies, so a restore may put them in other slots.
        int[] balls = (int[]) ((int[]) GameDriver.get(null, "obstacleX")).clone();
        Arrays.sort(balls);
        assertEquals(1, GameDriver.count("obstacleX"));
        GameDriver.press(GameDriver.up);
        GameDriver.press(GameDriver.fire);
        GameDriver.waitState(3);

        // With a save present, the menu opens on continue, index 0.
        assertEquals(0, GameDriver.intOf(null, "menuIndex"));
        GameDriver.press(GameDriver.fire);
        GameDriver.waitState(13);
        assertTrue(Arrays.equals(saved, values()));
        int[] restored = (int[]) ((int[]) GameDriver.get(null, "obstacleX")).clone();
        Arrays.sort(restored);
        assertTrue(Arrays.equals(balls, restored));

        // game over deletes the save
        GameDriver.press(GameDriver.fire);
        GameDriver.waitState(5);
        GameDriver.set(null, "lives", new Integer(1));
        GameDriver.ballOnPlayer();
        GameDriver.waitState(15);
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, hence the null check.
        assertFalse(stores != null && Arrays.asList(stores).contains("C"));
    }

    static int[] values() throws Exception {
        int[] v = new int[FIELDS.length];
        for (int i = 0; i < v.length; ++i) {
            v[i] = GameDriver.intOf(null, FIELDS[i]);
        }

        return v;
    }
}
