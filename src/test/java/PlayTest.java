import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Moving, scoring on the target, losing lives and completing stages
public class PlayTest {

    @Test
    public void playerMovesScoresLosesLivesAndCompletesStages() throws Exception {
        FootballGameCanvas game = GameDriver.toMainMenu();
        GameDriver.newGame();
        assertEquals(3, GameDriver.intOf(null, "lives"));
        assertEquals(5, GameDriver.intOf(null, "shotsLeft"));

        // right moves 5 px a frame, '1' moves up and left
        GameDriver.clearBalls();
        GameDriver.placePlayer(100, 200);
        hold(game, GameDriver.right);
        assertTrue(GameDriver.intOf(null, "playerX") > 100);
        assertEquals(200, GameDriver.intOf(null, "playerY"));
        int x = GameDriver.intOf(null, "playerX");
        hold(game, '1');
        assertTrue(GameDriver.intOf(null, "playerX") < x);
        assertTrue(GameDriver.intOf(null, "playerY") < 200);

        // a quick shot scores 5 × 8 and adds a ball
        GameDriver.set(game, "hitTimer", new Long(0));
        GameDriver.hitTarget();
        assertEquals(40, GameDriver.intOf(null, "score"));
        assertEquals(4, GameDriver.intOf(null, "shotsLeft"));
        assertEquals(1, GameDriver.count("obstacleX"));

        // a ball costs a life; fire plays on, and the new balls are cleared before one can reach
        // the player
        GameDriver.ballOnPlayer();
        GameDriver.waitState(12);
        assertEquals(2, GameDriver.intOf(null, "lives"));
        game.keyPressed(GameDriver.fire);
        GameDriver.clearBalls();
        game.keyReleased(GameDriver.fire);
        GameDriver.waitState(5);

        // the last shot completes the stage; fire starts the next one
        GameDriver.set(null, "shotsLeft", new Integer(1));
        GameDriver.hitTarget();
        GameDriver.waitState(6);
        assertEquals(1, GameDriver.intOf(null, "stage"));
        GameDriver.press(GameDriver.fire);
        GameDriver.waitState(13);
        assertEquals(5, GameDriver.count("markerX"));

        // the first marker of stage 1 stops the player walking right into it
        GameDriver.press(GameDriver.fire);
        GameDriver.waitState(5);
        GameDriver.clearBalls();
        int markerX = ((int[]) GameDriver.get(null, "markerX"))[0];
        int markerY = ((int[]) GameDriver.get(null, "markerY"))[0];
        GameDriver.placePlayer(markerX - 3, markerY + 10);
        hold(game, GameDriver.right);
        assertEquals(markerX - 3, GameDriver.intOf(null, "playerX"));
    }

    // holds a key for a few frames
    static void hold(FootballGameCanvas game, int key) throws Exception {
        game.keyPressed(key);
        Thread.sleep(150);
        game.keyReleased(key);
        Thread.sleep(40);
    }
}
