import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import org.junit.Test;

// The right soft key on the sound question turns sound and music off
public class SoundOffTest {

    @Test
    public void rightSoftKeyTurnsSoundAndMusicOff() throws Exception {
        FootballGameCanvas game = GameDriver.start(GameDriver.RIGHT_SOFT);
        assertEquals(1, GameDriver.state());
        DataInputStream in = StartTest.settings();
        assertFalse(in.readBoolean());
        in.readByte();
        assertFalse(in.readBoolean());
        GameDriver.toMainMenu(game);
        assertEquals(null, GameDriver.get(game, "musicPlayer"));
    }
}
