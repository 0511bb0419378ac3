import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

// Starts FootballMidlet in MicroEmulator's headless host and plays it with keys
final class GameDriver {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static int up;
    static int down;
    static int left;
    static int right;
    static int fire;

    // starts the game and answers the sound question with a soft key
    static FootballGameCanvas start(int soundKey) throws Exception {
        Headless.main(new String[] { "--resizableDevice", "360", "360", "--rms",
                "memory", "--appclassloader", "system", "FootballMidlet" });
        for (int i = 0; i < 100 && !(current() instanceof FootballGameCanvas); ++i) {
            Thread.sleep(50);
        }

        FootballGameCanvas game = (FootballGameCanvas) current();
        up = game.getKeyCode(Canvas.UP);
        down = game.getKeyCode(Canvas.DOWN);
        left = game.getKeyCode(Canvas.LEFT);
        right = game.getKeyCode(Canvas.RIGHT);
        fire = game.getKeyCode(Canvas.FIRE);
        waitState(19);
        press(soundKey);
        return game;
    }

    // starts the game with sound and skips the splash screens with fire
    static FootballGameCanvas toMainMenu() throws Exception {
        return toMainMenu(start(LEFT_SOFT));
    }

    // the splash and loading screens end on fire's release; a press could land on the menu as
    // it opens and start a game, so only releases are sent
    static FootballGameCanvas toMainMenu(FootballGameCanvas game) throws Exception {
        for (int i = 0; i < 200 && state() != 3; ++i) {
            game.keyReleased(fire);
            Thread.sleep(50);
        }

        waitState(3);
        return game;
    }

    // from the main menu: new game, then fire on the get-ready banner; the balls are cleared and
    // a player who starts on the target is moved off it first, so that play starts with no shot
    // taken and no life lost
    static void newGame() throws Exception {
        press(fire);
        waitState(13);
        clearBalls();
        int x = intOf(null, "playerX");
        if (Math.abs(x - intOf(null, "targetX")) < 60) {
            set(null, "playerX", new Integer((x + 180) % 360));
        }

        press(fire);
        waitState(5);
    }

    // from play: the pause menu's entry, chosen with down and fire
    static void pauseMenu(int entry) throws Exception {
        press(LEFT_SOFT);
        waitState(17);
        press(down, entry);
        press(fire);
    }

    // removes every ball, so that nothing costs a life by chance
    static void clearBalls() throws Exception {
        int[] balls = (int[]) get(null, "obstacleX");
        for (int i = 0; i < balls.length; ++i) {
            balls[i] = -1979;
        }
    }

    // the used slots of a pool such as obstacleX or markerX
    static int count(String pool) throws Exception {
        int[] slots = (int[]) get(null, pool);
        int count = 0;
        for (int i = 0; i < slots.length; ++i) {
            if (slots[i] != -1979) {
                ++count;
            }
        }

        return count;
    }

    // moves the player; a frame that is moving it at the same time can undo a move, so it is
    // repeated until it stays
    static void placePlayer(int x, int y) throws Exception {
        for (int i = 0; i < 20; ++i) {
            set(null, "playerX", new Integer(x));
            set(null, "playerY", new Integer(y));
            Thread.sleep(40);
            if (intOf(null, "playerX") == x && intOf(null, "playerY") == y) {
                return;
            }
        }
    }

    // puts the player on the target and waits for the shot to count
    static void hitTarget() throws Exception {
        int shots = intOf(null, "shotsLeft");
        clearBalls();
        for (int i = 0; i < 20 && intOf(null, "shotsLeft") == shots; ++i) {
            placePlayer(intOf(null, "targetX"), intOf(null, "targetY"));
        }

        if (intOf(null, "shotsLeft") == shots) {
            throw new AssertionError("the target was not hit");
        }
    }

    // puts a ball that stands still on the player
    static void ballOnPlayer() throws Exception {
        clearBalls();
        int x = intOf(null, "playerX");
        int y = intOf(null, "playerY");
        ((int[]) get(null, "obstacleSpeed"))[0] = 0;
        ((int[]) get(null, "obstacleY"))[0] = y + 4;
        ((int[]) get(null, "obstacleX"))[0] = x;
    }

    // the score service's stand-in on a free port, reached through the HTTP proxy settings
    static HttpServer startService() throws Exception {
        HttpServer server = ScoreService.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    // sends a request to the service as the game codes it, as another phone would
    static String request(String text) {
        return HighScoreCanvas.fetchUrl("http://scores.example/scoreservice.php?a="
                + HighScoreCanvas.toHexString(HighScoreCanvas.xorChars(text.toCharArray())), true);
    }

    static void waitMode(HighScoreCanvas canvas, int mode) throws Exception {
        for (int i = 0; i < 200 && intOf(canvas, "mode") != mode; ++i) {
            Thread.sleep(25);
        }

        if (intOf(canvas, "mode") != mode) {
            throw new AssertionError("mode " + intOf(canvas, "mode") + ", not " + mode);
        }
    }

    static Displayable current() {
        return Display.getDisplay(FootballMidlet.instance).getCurrent();
    }

    // a key goes to whichever of the two canvases is current
    static void press(int key) throws Exception {
        Displayable d = current();
        if (d instanceof FootballGameCanvas) {
            ((FootballGameCanvas) d).keyPressed(key);
            ((FootballGameCanvas) d).keyReleased(key);
        } else {
            ((HighScoreCanvas) d).keyPressed(key);
        }

        Thread.sleep(60);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; ++i) {
            press(key);
        }
    }

    static int state() throws Exception {
        return intOf(null, "screenState");
    }

    static void waitState(int state) throws Exception {
        for (int i = 0; i < 200 && state() != state; ++i) {
            Thread.sleep(25);
        }

        if (state() != state) {
            throw new AssertionError("screen state " + state() + ", not " + state);
        }
    }

    // a field of the game canvas (static ones with a null target) or of another object
    static Field field(Object target, String name) throws Exception {
        Class type = target == null || target instanceof FootballGameCanvas
                ? FootballGameCanvas.class : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static int intOf(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }
}
