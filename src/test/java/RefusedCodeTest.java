import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// A name held under another code is refused, and so is every send without the service
public class RefusedCodeTest {

    @Test
    public void refusedOrUnreachableSendFailsAndAsksForTheCodeAgain() throws Exception {
        HttpServer service = GameDriver.startService();
        GameDriver.toMainMenu();
        HighScoreCanvas table = SubmitTest.enterName(55);
        assertEquals("ss:OK1", GameDriver.request("add,B,99," + table.currentPlayerName() + ",10"));
        int row = table.selectedRow;
        SubmitTest.sendWithCode(table);
        GameDriver.waitMode(table, 7);
        assertFalse(table.locked[0][row]);
        assertEquals("", table.codes[0][row]);

        // the next try asks for the code again, and fails with the service gone
        GameDriver.press(GameDriver.fire);
        GameDriver.waitMode(table, 2);
        service.stop(0);
        SubmitTest.sendWithCode(table);
        GameDriver.waitMode(table, 7);
        assertFalse(table.locked[0][row]);
    }
}
