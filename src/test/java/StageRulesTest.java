/*
 * Sets stage, lives and shots directly, then lets the game clear a stage and lose a ball, checking
 * the counters it updates.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// An extra life every third stage, and game over with the last life
public class StageRulesTest {

    @Test
    public void everyThirdStageGivesALifeAndTheLastLifeEndsTheGame() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.newGame();
        GameDriver.set(null, "stage", new Integer(1));
        GameDriver.set(null, "lives", new Integer(2));
        GameDriver.set(null, "shotsLeft", new Integer(1));
        // Hitting the target with the one shot left ends stage 1, so stage rises to 2 and lives go
        // from 2 to 3.
        GameDriver.hitTarget();
        GameDriver.waitState(6);
        assertEquals(2, GameDriver.intOf(null, "stage"));
        assertEquals(3, GameDriver.intOf(null, "lives"));
        assertEquals(Boolean.TRUE, GameDriver.get(null, "showMessage"));

        GameDriver.press(GameDriver.fire);
        GameDriver.waitState(13);
        GameDriver.press(GameDriver.fire);
        GameDriver.waitState(5);
        // With one life left, the ball on the player takes lives to 0 and ends in state 15.
        GameDriver.set(null, "lives", new Integer(1));
        GameDriver.ballOnPlayer();
        GameDriver.waitState(15);
        assertEquals(0, GameDriver.intOf(null, "lives"));
    }
}
