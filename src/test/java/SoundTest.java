/*
 * Follows the sound objects through the menu, a stage and the pause settings. It reads the
 * canvas's musicPlayer and sfx fields and the Sound's data, gain and playing fields to check which
 * clip plays and how loud.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

// Menu and stage music, kick and whistle at the chosen volumes
public class SoundTest {

    @Test
    public void musicAndSoundsPlayAtTheirVolumes() throws Exception {
        FootballGameCanvas game = GameDriver.toMainMenu();
        Player music = (Player) GameDriver.get(game, "musicPlayer");
        assertEquals(Player.STARTED, music.getState());

        // a shot kicks at sound volume 25
        GameDriver.newGame();
        // Music is dropped while a stage is being played.
        assertSame(null, GameDriver.get(game, "musicPlayer"));
        GameDriver.hitTarget();
        // Gives the kick time to start before its fields are read.
        Thread.sleep(100);
        Object sound = GameDriver.get(game, "sfx");
        // assertSame checks that the Sound holds the very array in sfxKickData, not just equal
        // bytes.
        assertSame(GameDriver.get(null, "sfxKickData"), GameDriver.get(sound, "data"));
        // With sound volume 25, the gain read here is 50.
        assertEquals(new Integer(50), GameDriver.get(sound, "gain"));
        assertEquals(Boolean.TRUE, GameDriver.get(sound, "playing"));

        // the last shot plays the stage music
        GameDriver.set(null, "shotsLeft", new Integer(1));
        GameDriver.hitTarget();
        GameDriver.waitState(6);
        // Polls up to 40 times at 25 ms, about one second, for the stage music to appear.
        for (int i = 0; i < 40 && GameDriver.get(game, "musicPlayer") == null; ++i) {
            Thread.sleep(25);
        }

        music = (Player) GameDriver.get(game, "musicPlayer");
        assertEquals(Player.STARTED, music.getState());

        // the settings' sound volume whistles at its new level
        GameDriver.press(GameDriver.fire);
        GameDriver.press(GameDriver.fire);
        GameDriver.waitState(5);
        GameDriver.pauseMenu(2);
        GameDriver.waitState(18);
        GameDriver.press(GameDriver.up);
        // Three steps up in sound volume replay the whistle at gain 100, while the music stays
        // off.
        GameDriver.press(GameDriver.right, 3);
        sound = GameDriver.get(game, "sfx");
        assertSame(GameDriver.get(null, "sfxWhistleData"), GameDriver.get(sound, "data"));
        assertEquals(new Integer(100), GameDriver.get(sound, "gain"));
        assertTrue(GameDriver.get(game, "musicPlayer") == null);
    }
}
