import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// What each of the four bonuses does while it lasts
public class BonusRulesTest {

    @Test
    public void eachBonusChangesItsRule() throws Exception {
        FootballGameCanvas game = GameDriver.toMainMenu();
        GameDriver.newGame();
        GameDriver.set(null, "shotsLeft", new Integer(20));

        // 0 slow balls: a ball of speed 7 crawls
        bonus(0);
        GameDriver.clearBalls();
        GameDriver.placePlayer(20, 60);
        ((int[]) GameDriver.get(null, "obstacleDir"))[0] = 0;
        ((int[]) GameDriver.get(null, "obstacleSpeed"))[0] = 7;
        ((int[]) GameDriver.get(null, "obstacleY"))[0] = 300;
        ((int[]) GameDriver.get(null, "obstacleX"))[0] = 300;
        Thread.sleep(200);
        assertTrue(((int[]) GameDriver.get(null, "obstacleX"))[0] >= 290);

        // 1 balls eaten: a touched ball goes for 40 points and no life
        bonus(1);
        int score = GameDriver.intOf(null, "score");
        GameDriver.ballOnPlayer();
        Thread.sleep(150);
        assertEquals(0, GameDriver.count("obstacleX"));
        assertEquals(score + 40, GameDriver.intOf(null, "score"));
        assertEquals(3, GameDriver.intOf(null, "lives"));

        // 2 double points: a slow shot is worth 10
        bonus(2);
        score = GameDriver.intOf(null, "score");
        GameDriver.set(game, "hitTimer", new Long(7000));
        GameDriver.hitTarget();
        assertEquals(score + 10, GameDriver.intOf(null, "score"));

        // 3 faster player: 7 px a frame
        bonus(3);
        GameDriver.clearBalls();
        GameDriver.placePlayer(20, 200);
        PlayTest.hold(game, GameDriver.right);
        int moved = GameDriver.intOf(null, "playerX") - 20;
        assertTrue(moved > 0 && moved % 7 == 0);
    }

    static void bonus(int type) throws Exception {
        GameDriver.set(null, "bonusType", new Integer(type));
        GameDriver.set(null, "bonusTimer", new Integer(200));
    }
}
