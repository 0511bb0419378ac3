/*
 * Starts the local score service, opens the table and posts two scores as another phone would,
 * then loads the ranking with the right soft key. ALICE, with the higher score, takes row 0 with
 * rank 1, BOB row 1 with rank 2, and the stored rows move down. With the service stopped, a second
 * load ends in mode 7.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// The online ranking fills the table, or fails without the service
public class RankingTest {

    @Test
    public void rankingFillsTheTableWithItsRanks() throws Exception {
        HttpServer service = GameDriver.startService();
        GameDriver.toMainMenu();
        HighScoreCanvas table = HighScoreTableTest.openTable();
        GameDriver.request("add,BOB,2," + table.currentPlayerName() + ",300");
        GameDriver.request("add,ALICE,1," + table.currentPlayerName() + ",500");
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitMode(table, 2);
        assertEquals("ALICE", table.names[0][0]);
        assertEquals(2, table.ids[0][0]);
        assertEquals(1, table.ranks[0][0]);
        assertEquals("BOB", table.names[0][1]);
        assertEquals(2, table.ranks[0][1]);
        assertEquals("PLAYER", table.names[0][2]);

        service.stop(0);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitMode(table, 7);
    }
}
