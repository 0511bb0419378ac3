/*
 * Answers the sound question, checks the flags and the stored record, then steps through each
 * start screen with fire. settings() is shared with other tests to read back the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// The sound question, the splash screens, the loading bar and the main menu
public class StartTest {

    @Test
    public void soundAnswerIsStoredAndFireSkipsToTheMenu() throws Exception {
        GameDriver.start(GameDriver.LEFT_SOFT);
        assertEquals(1, GameDriver.state());
        assertEquals(Boolean.TRUE, GameDriver.get(null, "musicOn"));
        assertEquals(Boolean.TRUE, GameDriver.get(null, "sfxOn"));
        DataInputStream in = settings();
        assertTrue(in.readBoolean());
        // Record order is effect flag and volume, then music flag and volume, so these are the
        // default volumes.
        assertEquals(25, in.readByte());
        assertTrue(in.readBoolean());
        assertEquals(50, in.readByte());

        // splash (1), second splash (2), loading (16), each ended by fire
        int[] states = { 1, 2, 16, 3 };
        // Each pass waits for a state, presses fire and waits for the next: 1 to 2, 2 to 16, then
        // 16 to 3.
        for (int i = 0; i < 3; ++i) {
            GameDriver.waitState(states[i]);
            GameDriver.press(GameDriver.fire);
            GameDriver.waitState(states[i + 1]);
        }

        assertEquals(Boolean.TRUE, GameDriver.get(null, "imagesLoaded"));
        assertEquals(1, GameDriver.intOf(null, "menuIndex"));
    }

    static DataInputStream settings() throws Exception {
        // Passing false means the store is not created, so the open throws if nothing was saved.
        // Record 1 is copied out and the store is closed before the bytes are wrapped.
        RecordStore rs = RecordStore.openRecordStore("A", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
