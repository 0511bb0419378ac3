/*
 * Scores on the target four times with spare shots and checks that the pick-up stays parked at
 * -1979, then expects it to appear on the fifth hit. It then forces kind 2, clears the balls and
 * puts the player on the pick-up. The pick-up should vanish and give 30 points, bonus type 2 and a
 * timer just below its start of 200.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A bonus pick-up appears after the cooldown and gives points and its bonus
public class BonusTest {

    @Test
    public void pickUpAppearsAfterTheCooldownAndGivesItsBonus() throws Exception {
        FootballGameCanvas game = GameDriver.toMainMenu();
        GameDriver.newGame();
        GameDriver.set(null, "shotsLeft", new Integer(20));
        for (int i = 0; i < 4; ++i) {
            GameDriver.hitTarget();
            assertEquals(-1979, GameDriver.intOf(null, "pickupX"));
        }

        GameDriver.hitTarget();
        assertTrue(GameDriver.intOf(null, "pickupX") != -1979);

        int score = GameDriver.intOf(null, "score");
        GameDriver.set(null, "pickupKind", new Integer(2));
        GameDriver.clearBalls();
        GameDriver.placePlayer(GameDriver.intOf(null, "pickupX"),
                GameDriver.intOf(null, "pickupY"));
        // Gives a frame up to about a second to collect it.
        for (int i = 0; i < 100 && GameDriver.intOf(null, "pickupX") != -1979; ++i) {
            Thread.sleep(10);
        }

        assertEquals(-1979, GameDriver.intOf(null, "pickupX"));
        assertEquals(score + 30, GameDriver.intOf(null, "score"));
        assertEquals(2, GameDriver.intOf(null, "bonusType"));
        int timer = GameDriver.intOf(null, "bonusTimer");
        assertTrue(timer > 160 && timer <= 200);
    }
}
