import static org.junit.Assert.assertEquals;

import org.junit.Test;

// A shot is worth ×2 within 6 s and its base value after that
public class ScoringRulesTest {

    @Test
    public void slowerShotsScoreLess() throws Exception {
        FootballGameCanvas game = GameDriver.toMainMenu();
        GameDriver.newGame();
        GameDriver.set(game, "hitTimer", new Long(4000));
        GameDriver.hitTarget();
        assertEquals(10, GameDriver.intOf(null, "score"));
        GameDriver.set(game, "hitTimer", new Long(7000));
        GameDriver.hitTarget();
        assertEquals(15, GameDriver.intOf(null, "score"));
    }
}
