/*
 * Up from the main menu wraps to the exit entry and fire chooses it; the emulator then keeps no
 * context for the MIDlet.
 */
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Exit from the main menu ends the MIDlet
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.up);
        GameDriver.press(GameDriver.fire);
        Thread.sleep(200);
        assertSame(null, MIDletBridge.getMIDletContext(FootballMidlet.instance));
    }
}
