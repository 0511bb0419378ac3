/*
 * Drives the settings screen with key presses and reads static game fields by name after each
 * step. It then reads the saved record to check what was stored, and checks that an edit dropped
 * with the left soft key leaves the stored value in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import org.junit.Test;

// Settings change in steps, the right soft key stores them, the left one drops them
public class SettingsTest {

    @Test
    public void settingsAreStoredOrDropped() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.down, 2);
        GameDriver.press(GameDriver.fire);
        // The main menu opens at entry 1, so two down presses reach entry 3. That entry is the one
        // the menu shows again after saving.
        GameDriver.waitState(8);

        GameDriver.press(GameDriver.right);
        assertEquals(Boolean.FALSE, GameDriver.get(null, "musicOn"));
        GameDriver.press(GameDriver.down);
        // The volume ends at 100 and one left press then gives 95, so each step is 5.
        GameDriver.press(GameDriver.right, 12);
        assertEquals(100, GameDriver.intOf(null, "musicVolume"));
        GameDriver.press(GameDriver.left);
        assertEquals(95, GameDriver.intOf(null, "musicVolume"));
        GameDriver.press(GameDriver.down);
        GameDriver.press(GameDriver.fire);
        assertEquals(Boolean.FALSE, GameDriver.get(null, "sfxOn"));
        GameDriver.press(GameDriver.down);
        GameDriver.press(GameDriver.left, 7);
        assertEquals(0, GameDriver.intOf(null, "sfxVolume"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(3);
        assertEquals(3, GameDriver.intOf(null, "menuIndex"));
        // Record order is effect flag and volume, then music flag and volume, so 0 is sfxVolume
        // and 95 is musicVolume.
        DataInputStream in = StartTest.settings();
        assertFalse(in.readBoolean());
        assertEquals(0, in.readByte());
        assertFalse(in.readBoolean());
        assertEquals(95, in.readByte());

        // changes dropped with the left soft key
        GameDriver.press(GameDriver.fire);
        GameDriver.waitState(8);
        // Two up presses reach the music volume row. The 90 shows the unsaved edit, and the left
        // soft key brings back the saved 95.
        GameDriver.press(GameDriver.up, 2);
        GameDriver.press(GameDriver.left);
        assertEquals(90, GameDriver.intOf(null, "musicVolume"));
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitState(3);
        assertEquals(95, GameDriver.intOf(null, "musicVolume"));
    }
}
