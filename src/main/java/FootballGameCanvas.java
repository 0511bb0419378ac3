/*
 * Runs the whole game and its menus on one full-screen canvas, driven by a screen-state number
 * shared by three paths. The run loop ticks every 30 ms on its own thread: it advances the splash
 * and loading screens and steps play, which covers obstacles, player movement, pickups, target
 * hits and particles. keyPressed and keyReleased run on the UI thread; they turn keys into flags
 * and a direction bit mask, and they switch states for the menus, settings, help and banners.
 * paint draws whatever the current state needs. Settings and one saved game are kept in record
 * stores, and sound comes from tone data and MIDI resources.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state lives in static fields. The game thread in run and the UI thread calling
 * keyPressed, keyReleased and paint both read and write these fields, and screenState tells each
 * of them what to do. The class also supplies the MenuRenderer drawing callbacks for the
 * HighScoreCanvas it builds in createHighScores.
 */
final class FootballGameCanvas extends GameCanvas implements MenuRenderer, Runnable {
    /**
     * This image is drawn centred on the splash, loading and menu backgrounds. run drops the old
     * image and calls the collector before loading the next one, so two images are never held at
     * once.
     */
    static Image splashImage;
    /**
     * Shared scratch buffer for the text loader, HUD digits, title padding and page labels. Every
     * user first sets its length to 0, and the help menu reads it right after loadTextResource
     * fills it.
     */
    private static StringBuffer textBuffer;
    /**
     * Nine slots filled from /0.png to /8.png in the loading state. By use: 0 is the digit strip,
     * 1 the player sheet cut 8 by 8, 2 the ball, 3 the target and 4 the pickup (3 frames each), 5
     * the pitch tile, 6 the marker, 7 an icon drawn once per life, and 8 the icon drawn before the
     * shot count.
     */
    private Image[] images;
    /**
     * imageCount and imageIndex feed the loading bar in paint, and imagesLoaded keeps the loading
     * step in run from happening twice.
     */
    private static int imageCount = 0;
    private static int imageIndex = 0;
    private static boolean imagesLoaded = false;
    /**
     * This array and the four int arrays after it form the per-frame draw list of up to 50
     * entries. collectGameSprites rebuilds it each frame, and entry k of every array belongs to
     * the same sprite.
     */
    private Sprite[] sprites = null;
    private int[] spriteX = null;
    private int[] spriteY = null;
    private int[] spriteDepth = null;
    private int[] spriteFrame = null;
    private static Sprite playerSprite;
    private static int playerHalfWidth;
    private static int playerHalfHeight;
    /**
     * One third of the player frame height. It is the side of the player's square hitbox and also
     * sets the player's draw depth.
     */
    private static int playerHitRadius;
    private static Sprite ballSprite;
    private static int ballHalfWidth;
    private static int ballHeight;
    private static int ballHalfHeight;
    private static Sprite targetSprite;
    private static int targetWidth;
    private static int targetHalfWidth;
    private static int targetHalfHeight;
    private static Sprite pickupSprite;
    private static int pickupHalfWidth;
    private static int pickupHalfHeight;
    private static Sprite markerSprite;
    private Hashtable stringCache = new Hashtable();
    private static Font font;
    static int lineHeight;
    /**
     * The values in use are: 19 sound prompt, 1 and 2 timed splashes, 16 loading, 3 main menu, 8
     * settings from the main menu, 11 help, 5 play, 17 pause menu, 18 settings from pause, 13
     * banner before play, 6 after the shot count reaches zero, 12 after losing a life, 15 game
     * over, and 0 while the high score canvas is shown.
     */
    private static int screenState;
    /**
     * Milliseconds left on a timed screen, lowered by 30 each tick. Releasing fire on a splash or
     * loading screen sets it to 0, which skips the rest of the wait.
     */
    private static int stateTimer;
    /**
     * Time of the last processed tick. A tick runs only once 30 ms have passed since then, and 0
     * means the loop has not started.
     */
    private static long lastFrameTime;
    private Thread gameThread;
    /**
     * These flags, down to downRightKey, are set only in updateKeyFlags and are true only while
     * keyDown is set.
     */
    private static boolean softLeftKey;
    private static boolean softRightKey;
    private static boolean fireKey;
    private static boolean leftKey;
    private static boolean rightKey;
    private static boolean upKey;
    private static boolean downKey;
    private static boolean upLeftKey;
    private static boolean upRightKey;
    private static boolean downLeftKey;
    private static boolean downRightKey;
    /**
     * panelLeft and panelInset are assigned only in drawBackground, to 60 and 120, which gives
     * 240-pixel panels centred on the 360-pixel screen. The pause menu never calls drawBackground,
     * so it uses the values an earlier drawBackground left behind.
     */
    private int panelLeft;
    private int panelInset;
    private static RecordStore settingsStore;
    private static RecordStore progressStore;
    private static String playerName;
    /**
     * A pool of 40 particles held in parallel arrays. An fxX entry of -1979 marks a free slot,
     * which spawnEffect fills and updateEffects frees.
     */
    private static int[] fxX;
    private static int[] fxY;
    private static int[] fxVelX;
    private static int[] fxVelY;
    private static int[] fxAccelX;
    private static int[] fxAccelY;
    private static int[] fxColor;
    private static int[] fxSize;
    private static int[] fxLife;
    private static Random random;
    private static boolean sfxOn;
    /**
     * Both sfxVolume and musicVolume are percentages from 0 to 100. The settings screen moves them
     * in steps of 5.
     */
    private static byte sfxVolume;
    private Sound sfx;
    private static boolean musicOn;
    private static byte musicVolume;
    private Player musicPlayer;
    private HighScoreCanvas highScores;
    /**
     * Raw tone data that playSfx hands to Sound; type 0 selects this array and type 1 the next
     * one.
     */
    private static final byte[] sfxKickData;
    private static final byte[] sfxWhistleData;
    private Image pitchImage;
    /**
     * Refreshed by openMainMenu. While it is false, main menu row 0 is neither drawn nor
     * selectable, and wrapping stops at row 1.
     */
    private static boolean hasProgress;
    /**
     * Height of the HUD bar, set in setupLevel to 4 plus the life icon width. Play-area checks
     * treat y values below it as blocked.
     */
    private static int topBarHeight;
    /**
     * Zero-based stage count. stage % 8 picks the shot count and marker layout, and stage / 8 adds
     * two shots per full cycle.
     */
    private static int stage;
    /**
     * These four flags are copied from keyMask at the start of each play tick; the number-key
     * diagonals come from the upLeftKey-style flags instead.
     */
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    /**
     * Column 0 to 7 inside the player sheet's direction row. It advances every play tick, even
     * while the player is standing still.
     */
    private static int animFrame;
    /**
     * Target touches still needed to finish the stage. When it reaches 0 the game moves to state
     * 6.
     */
    private static int shotsLeft;
    /**
     * The top bar is drawn only while this is true; anything that changes lives, score or shots
     * sets it.
     */
    private static boolean hudDirty;
    /**
     * Set when clearing a stage also granted a life; paint then adds one more line to the state 6
     * screen.
     */
    private static boolean showMessage;
    private static int tileSize;
    private static int ballIconSize;
    private static int clockIconSize;
    private static int digitWidth;
    private static int digitHeight;
    private static int playerX;
    private static int playerY;
    private static Hitbox playerBox;
    private static int lives;
    private static int score;
    /**
     * bonusType is the active bonus, 0 to 3, copied from pickupKind on pickup. bonusTimer counts
     * the play ticks it has left, starting at 200.
     */
    private static int bonusType;
    private static int bonusTimer;
    private static int targetX;
    private static int targetY;
    /**
     * Runs from -2 to 2, and its absolute value is the frame, in the same way as pickupFrame.
     */
    private static int targetFrame;
    private static Hitbox targetBox;
    private static int pickupX;
    private static int pickupY;
    private static int pickupKind;
    private static int spawnCount;
    /**
     * The number of target hits to wait before spawnPickup places the next pickup.
     */
    private static int spawnCooldown;
    private static int pickupFrame;
    private static Hitbox pickupBox;
    /**
     * Positions of up to 30 fixed blockers, rebuilt by setupLevel from the stage. A markerX entry
     * of -1979 marks an unused slot.
     */
    private static int[] markerX;
    private static int[] markerY;
    private static int markerWidth;
    /**
     * Vertical step between markers in the layouts. It is chosen from the marker image width when
     * images load, and markerHeight is set equal to that width.
     */
    private static int markerSpacing;
    private static int markerHeight;
    /**
     * Up to 100 moving balls. Direction 0 is left, 1 right, 2 up and 3 down, and speed is in
     * pixels per tick. An obstacleX entry of -1979 marks a free slot.
     */
    private static int[] obstacleX;
    private static int[] obstacleY;
    private static int[] obstacleDir;
    private static int[] obstacleSpeed;
    /**
     * A single scratch box shared by every obstacle. updateObstacleBox must run right before each
     * intersection or blocking test so that the box matches the obstacle being tested.
     */
    private static Hitbox obstacleBox;
    /**
     * Game action of the last key, or 9999 when there is none or the key was a soft key.
     */
    private int lastAction;
    /**
     * Held-direction bits: 2 up, 4 left, 32 right, 64 down, 256 fire. keyPressed sets them,
     * keyReleased clears them, and the play tick reads them.
     */
    private int keyMask;
    private boolean keyDown;
    private int lastKeyCode;
    /**
     * Help text already wrapped into lines. The next three fields page through it, and pageCount
     * is the number of pages rounded up.
     */
    private Vector helpLines;
    private int linesPerPage;
    private int pageIndex;
    private int pageCount;
    /**
     * Selected row shared by the main menu and the pause menu. openPauseMenu resets it to 0, and
     * other paths set it to the row that opened a sub-screen.
     */
    private static int menuIndex;
    /**
     * Selected settings row, 0 to 3: music on, music volume, effects on, effects volume.
     */
    private static int optionIndex;
    private Vector mainMenuItems;
    private Vector gameMenuItems;
    /**
     * Milliseconds since the last target hit, counted in 30 ms steps by the play tick and reset on
     * each hit.
     */
    private long hitTimer;

    /**
     * Opens /s.b on every call. The resource holds an int count followed by that many key and
     * value pairs in DataInputStream UTF form. The scan returns the first matching value, trimmed,
     * and gives null for a missing key, a missing resource or any read error. The stream is closed
     * in every case.
     */
    private String lookupString(String key) {
        InputStream is = null;

        try {
            is = this.getClass().getResourceAsStream("/s.b");
            DataInputStream in = new DataInputStream(is);
            int count = in.readInt();

            for(int i = 0; i < count; ++i) {
                String k = in.readUTF();
                String value = in.readUTF();
                if (k.equals(key)) {
                    return value.trim();
                }
            }

            return null;
        } catch (Throwable t) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable ignored) {
                    ;
                }
            }
        }
    }

    /**
     * Keeps looked-up strings by key, so that repeated callers such as the high score callbacks
     * skip rereading /s.b for keys already cached.
     */
    private String getCachedString(String key) {
        if (this.stringCache.containsKey(key)) {
            return (String)this.stringCache.get(key);
        } else {
            String value = this.lookupString(key);
            this.stringCache.put(key, value);
            return value;
        }
    }

    /**
     * Centres text inside the current clip rectangle, using the TOP|LEFT anchor. Example: clip x
     * 60 and width 240 with text 100 pixels wide gives x = 70 + 60 = 130.
     */
    private static void drawCenteredText(String text, int y, Graphics g) {
        int x = (g.getClipWidth() - font.stringWidth(text)) / 2;
        g.drawString(text, x + g.getClipX(), y, 20);
    }

    /**
     * Adds the clip x to the canvas width before halving, so with the clip at x 0 the text is
     * centred on the whole canvas.
     */
    private static void drawCenteredTextInCanvas(String text, int y, Graphics g, Canvas canvas) {
        int x = (g.getClipX() + canvas.getWidth() - font.stringWidth(text)) / 2;
        g.drawString(text, x, y, 20);
    }

    /**
     * Draws at 3 pixels in from the clip's left edge.
     */
    private static void drawLeftText(String text, int y, Graphics g) {
        g.drawString(text, g.getClipX() + 3, y, 20);
    }

    /**
     * Ends the text 3 pixels before the clip's right edge.
     */
    private static void drawRightText(String text, int y, Graphics g) {
        int x = g.getClipWidth() - font.stringWidth(text) - 3;
        g.drawString(text, x + g.getClipX(), y, 20);
    }

    /**
     * images[0] is a strip of ten equal digit cells. Each digit is drawn by clipping to one cell
     * at x and drawing the strip shifted left by digitW times the digit, then advancing digitW +
     * 1. Any other character advances 3 pixels. Example: digitW 8, digit 3 at x 100 gives a clip
     * of 100 to 108 with the strip drawn at 76. The clip is left on the last cell, so callers
     * reset it.
     */
    private void drawDigits(String digits, int x, int y, Graphics g) {
        Image strip = this.images[0];
        int digitW = this.images[0].getWidth() / 10;
        int digitH = this.images[0].getHeight();

        for(int i = 0; i < digits.length(); ++i) {
            int idx = "0123456789".indexOf(digits.charAt(i));
            if (idx < 0) {
                x += 3;
            } else {
                g.setClip(x, y, digitW, digitH);
                g.drawImage(strip, x - digitW * idx, y, 20);
                x += digitW + 1;
            }
        }

    }

    /**
     * Lead bytes from 128 to 223 start a two-byte sequence and 224 or above a three-byte one;
     * plain bytes pass through. Example: bytes 0xC3 0xA9 give ((3) << 6) | 41 = 233. Output can
     * only be shorter than the input, so the array sized to the byte count always fits.
     */
    private static String decodeUtf8(byte[] bytes) {
        int len = bytes.length;
        char[] chars = new char[len];
        int outLen = 0;

        for(int i = 0; i < len; ++i) {
            int c = bytes[i] & 255;
            if (c >= 128) {
                if (c < 224) {
                    ++i;
                    c = (c & 31) << 6 | bytes[i] & 63;
                } else {
                    ++i;
                    c = (c & 15) << 12 | (bytes[i] & 63) << 6;
                    ++i;
                    c |= bytes[i] & 63;
                    // skip the byte order mark
                    if (c == 65279) {
                        continue;
                    }
                }
            }

            chars[outLen++] = (char)c;
        }

        return new String(chars, 0, outLen);
    }

    /**
     * Spins until gameThread no longer refers to this thread. Ticks run only while this canvas is
     * the current display, so the loop stands still while the high score canvas is shown.
     */
    public final void run() {
        while(this.gameThread == Thread.currentThread()) {
            Thread.yield();
            if (lastFrameTime == 0L) {
                lastFrameTime = System.currentTimeMillis();
            }

            if (System.currentTimeMillis() - lastFrameTime >= 30L && Display.getDisplay(FootballMidlet.instance).getCurrent() == this) {
                switch(screenState) {
                    case 1:
                        // Splash states wait out stateTimer, starting at 3000 ms and lowered 30
                        // per tick, which is about 100 ticks. They then load the next image, reset
                        // the timer and move on.
                        if (stateTimer > 0) {
                            stateTimer -= 30;
                        } else {
                            // The old image is dropped and the collector called before the next
                            // load, so that two full-screen images are not held together.
                            splashImage = null;
                            System.gc();
                            splashImage = loadImage("/l.png");
                            screenState = 2;
                            stateTimer = 3000;
                            this.repaint();
                        }
                        break;
                    case 2:
                        if (stateTimer > 0) {
                            stateTimer -= 30;
                        } else {
                            splashImage = null;
                            System.gc();
                            splashImage = loadImage("/s.png");
                            screenState = 16;
                            stateTimer = 3000;
                            this.repaint();
                        }
                        break;
                    // Order inside a play tick: obstacles move and may hit the player, then the
                    // player moves, then the pickup and target are checked, then the bonus counts
                    // down and particles move. screenState is checked again after each step
                    // because updateObstacles can end play partway through the tick.
                    case 5: {
                        this.updateObstacles();
                        if (screenState == 5) {
                            leftHeld = (this.keyMask & 4) != 0;
                            rightHeld = (this.keyMask & 32) != 0;
                            upHeld = (this.keyMask & 2) != 0;
                            downHeld = (this.keyMask & 64) != 0;
                            // Base movement of 5 pixels per tick, raised to 7 while bonus 3 is
                            // active.
                            int step = 5;
                            if (bonusTimer > 0 && bonusType == 3) {
                                step += 2;
                            }

                            int newX = playerX;
                            int newY = playerY;
                            if (animFrame < 7) {
                                ++animFrame;
                            } else {
                                animFrame = 0;
                            }

                            Sprite p = playerSprite;
                            // Diagonals are tested before single directions, so holding two arrows
                            // moves diagonally. Each direction owns a row of 8 frames in the 8 by
                            // 8 sheet, and animFrame picks the column.
                            if (leftHeld && upHeld || upLeftKey) {
                                newX -= step;
                                newY -= step;
                                p.setFrame(8 + animFrame);
                            } else if (leftHeld && downHeld || downLeftKey) {
                                newX -= step;
                                newY += step;
                                p.setFrame(48 + animFrame);
                            } else if (downHeld && rightHeld || downRightKey) {
                                newX += step;
                                newY += step;
                                p.setFrame(56 + animFrame);
                            } else if (rightHeld && upHeld || upRightKey) {
                                newX += step;
                                newY -= step;
                                p.setFrame(24 + animFrame);
                            } else if (leftHeld) {
                                newX -= step;
                                p.setFrame(0 + animFrame);
                            } else if (downHeld) {
                                newY += step;
                                p.setFrame(40 + animFrame);
                            } else if (rightHeld) {
                                newX += step;
                                p.setFrame(32 + animFrame);
                            } else if (upHeld) {
                                newY -= step;
                                p.setFrame(16 + animFrame);
                            }

                            // The move is all or nothing. A blocked destination leaves the player
                            // in place rather than sliding along the blocker.
                            if (!isBlocked(newX, newY)) {
                                playerX = newX;
                                playerY = newY;
                            }

                            // The box is refreshed even without a move, since the pickup and
                            // target tests below read it.
                            updatePlayerBox(playerX, playerY);
                        }

                        if (screenState == 5 && pickupX != -1979) {
                            // pickupFrame runs -2..2, and its absolute value gives frames 2, 1,
                            // 0, 1, 2, a ping-pong over the three frames.
                            if (pickupFrame < 2) {
                                ++pickupFrame;
                            } else {
                                pickupFrame = -2;
                            }

                            pickupSprite.setFrame(Math.abs(pickupFrame));
                            // Picking up the bonus removes it (-1979), turns its kind into the
                            // active bonus for 200 ticks (6 s at 30 ms) and adds 30 points.
                            if (pickupBox.intersects(playerBox)) {
                                spawnEffect(pickupX, pickupY, 6531552, 12);
                                pickupX = -1979;
                                bonusType = pickupKind;
                                bonusTimer = 200;
                                this.stopMusicAndPlaySfx();
                                addScore(30);
                            }
                        }

                        if (screenState == 5) {
                            // hitTimer holds the ms since the last target hit and sets the speed
                            // bonus below.
                            this.hitTimer += 30L;
                            // Touching the target is what uses up a shot; there is no separate
                            // shooting action in this tick.
                            if (targetFrame < 2) {
                                ++targetFrame;
                            } else {
                                targetFrame = -2;
                            }

                            targetSprite.setFrame(Math.abs(targetFrame));
                            if (targetBox.intersects(playerBox)) {
                                spawnEffect(targetX, targetY, 16777215, 12);
                                --shotsLeft;
                                hudDirty = true;
                                if (shotsLeft == 0) {
                                    System.gc();
                                    ++stage;
                                    screenState = 6;
                                    showMessage = false;
                                    // Grants a life every third stage, up to 3 lives. Example:
                                    // clearing stage index 1 makes stage 2, and (2 + 1) % 3 == 0,
                                    // so the life is given if lives is below 3.
                                    if ((stage + 1) % 3 == 0 && lives < 3) {
                                        ++lives;
                                        showMessage = true;
                                    }

                                    this.playMusic("/mlc.mid", 1);
                                    this.hitTimer = 0L;
                                    this.repaint();
                                } else {
                                    // Base points are 5, or 10 under bonus 2. A hit within 3000 ms
                                    // passes both checks, giving eight times the base; a hit
                                    // between 3000 and 6000 ms gives double. Example: bonus 2 at
                                    // 2500 ms gives 10 << 2 = 40, then << 1 = 80. Without a bonus
                                    // at 4000 ms the hit is worth 10, and after 6000 ms it is
                                    // worth 5.
                                    int pts = 5;
                                    if (bonusTimer > 0 && bonusType == 2) {
                                        pts = 10;
                                    }

                                    if (this.hitTimer <= 3000L) {
                                        pts <<= 2;
                                    }

                                    if (this.hitTimer <= 6000L) {
                                        pts <<= 1;
                                    }

                                    this.hitTimer = 0L;
                                    addScore(pts);
                                    this.stopMusic();
                                    this.playSfx(0);
                                    // Each hit moves the target, adds one more obstacle and
                                    // advances the pickup countdown, so the pitch fills up as the
                                    // stage goes on.
                                    this.placeTarget();
                                    this.spawnObstacle();
                                    this.spawnPickup();
                                }
                            }
                        }

                        // The bonus only runs down during play, so pause menus and banners do not
                        // use it up.
                        if (screenState == 5 && bonusTimer > 0) {
                            --bonusTimer;
                        }

                        updateEffects();
                        this.repaint();
                        break;
                    }
                    // The banner shown before play needs no game logic; it repaints only, and
                    // keyPressed starts play from it.
                    case 13:
                        this.repaint();
                        break;
                    case 16:
                        if (!imagesLoaded) {
                            // The second call finds the player already started and does nothing,
                            // unless the first call failed to start it.
                            this.playMenuMusic();
                            this.playMenuMusic();
                            byte[] imageIds = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8};
                            imageCount = imageIds.length;

                            for(int idx = 0; idx < imageCount; ++idx) {
                                imageIndex = idx;
                                // Repainting and servicing before each load makes the progress bar
                                // show the current imageIndex while the load blocks the thread.
                                this.repaint();
                                this.serviceRepaints();
                                System.gc();

                                try {
                                    this.images[imageIds[idx]] = Image.createImage("/" + imageIds[idx] + ".png");
                                } catch (Exception ignored) {
                                    ;
                                }
                            }

                            imagesLoaded = true;
                            this.sprites = new Sprite[50];
                            this.spriteX = new int[50];
                            this.spriteY = new int[50];
                            this.spriteDepth = new int[50];
                            this.spriteFrame = new int[50];
                            playerSprite = createSprite(this.images[1], 8, 8);
                            playerHalfWidth = playerSprite.getWidth() / 2;
                            playerHalfHeight = playerSprite.getHeight() / 2;
                            playerHitRadius = playerSprite.getHeight() / 3;
                            ballSprite = createSprite(this.images[2], 3, 1);
                            ballHalfWidth = ballSprite.getWidth() / 2;
                            ballHeight = ballSprite.getHeight();
                            ballHalfHeight = ballSprite.getHeight() / 2;
                            targetSprite = createSprite(this.images[3], 3, 1);
                            targetWidth = targetSprite.getWidth();
                            targetHalfWidth = targetSprite.getWidth() / 2;
                            targetHalfHeight = targetSprite.getHeight() / 2;
                            pickupSprite = createSprite(this.images[4], 3, 1);
                            pickupHalfWidth = pickupSprite.getWidth() / 2;
                            pickupHalfHeight = pickupSprite.getHeight() / 2;
                            markerSprite = createSprite(this.images[6], 1, 1);
                            markerWidth = markerSprite.getWidth();
                            // Known marker widths map to fixed vertical spacings, and any other
                            // width uses 8.
                            switch(markerWidth) {
                                case 9:
                                    markerSpacing = 5;
                                    break;
                                case 11:
                                    markerSpacing = 8;
                                    break;
                                case 16:
                                    markerSpacing = 13;
                                    break;
                                case 27:
                                    markerSpacing = 20;
                                    break;
                                case 38:
                                    markerSpacing = 29;
                                    break;
                                default:
                                    markerSpacing = 8;
                            }

                            markerHeight = markerWidth;
                            bonusTimer = 0;
                            // Cached sizes used later by setupLevel, the HUD and the digit layout.
                            tileSize = this.images[5].getWidth();
                            ballIconSize = this.images[7].getWidth();
                            clockIconSize = this.images[8].getWidth();
                            digitWidth = this.images[0].getWidth() / 10;
                            digitHeight = this.images[0].getHeight();
                        }

                        // After loading, the screen stays up for whatever is left of stateTimer.
                        // The continue skips updating lastFrameTime, so the next spin runs at once
                        // in the main menu state.
                        if (stateTimer > 0) {
                            stateTimer -= 30;
                            break;
                        }

                        this.openMainMenu();
                        continue;
                }

                lastFrameTime = System.currentTimeMillis();
            }
        }

    }

    /**
     * The keys '2', '4', '5', '6' and '8' act as the game actions in lastAction, and '1', '3', '7',
     * '9' as the diagonals. Soft keys -6 and -7 are matched by absolute value. Every flag is
     * false while keyDown is false.
     */
    private void updateKeyFlags(int key) {
        softLeftKey = Math.abs(key) == Math.abs(-6) & this.keyDown;
        softRightKey = Math.abs(key) == Math.abs(-7) & this.keyDown;
        fireKey = this.keyDown && (key == KEY_NUM5 || this.lastAction == FIRE);
        leftKey = (key == KEY_NUM4 || this.lastAction == LEFT) & this.keyDown;
        rightKey = (key == KEY_NUM6 || this.lastAction == RIGHT) & this.keyDown;
        upKey = (key == KEY_NUM2 || this.lastAction == UP) & this.keyDown;
        downKey = (key == KEY_NUM8 || this.lastAction == DOWN) & this.keyDown;
        upLeftKey = key == KEY_NUM1 & this.keyDown;
        upRightKey = key == KEY_NUM3 & this.keyDown;
        downLeftKey = key == KEY_NUM7 & this.keyDown;
        downRightKey = key == KEY_NUM9 & this.keyDown;
    }

    private void refreshMenu() {
        this.lastAction = 9999;
        this.updateKeyFlags(9999);
        this.repaint();
    }

    /**
     * Soft keys -6 and -7, matched by absolute value, keep lastAction at 9999. Every other key is
     * mapped with getGameAction so that arrow keys and number keys both count.
     */
    protected final void keyPressed(int keyCode) {
        this.keyDown = true;
        this.lastKeyCode = keyCode;
        this.lastAction = 9999;
        if (Math.abs(this.lastKeyCode) != Math.abs(-6) && Math.abs(this.lastKeyCode) != Math.abs(-7)) {
            this.lastAction = this.getGameAction(this.lastKeyCode);
        }

        // Star sets up and left and clears right and down (~96). Pound sets up and right and
        // clears left and down (~68). Both act as diagonal presses.
        if (keyCode == KEY_STAR) {
            this.keyMask |= 6;
            this.keyMask &= -97;
        } else if (keyCode == KEY_POUND) {
            this.keyMask |= 34;
            this.keyMask &= -69;
        } else if (keyCode != KEY_NUM8 && this.lastAction != DOWN) {
            if (keyCode != KEY_NUM2 && this.lastAction != UP) {
                if (keyCode != KEY_NUM4 && this.lastAction != LEFT) {
                    if (keyCode != KEY_NUM6 && this.lastAction != RIGHT) {
                        if (keyCode == KEY_NUM5 || this.lastAction == FIRE) {
                            this.keyMask |= 256;
                        }
                    } else {
                        this.keyMask |= 32;
                        this.keyMask &= -5;
                    }
                } else {
                    this.keyMask |= 4;
                    this.keyMask &= -33;
                }
            } else {
                this.keyMask |= 2;
            }
        } else {
            this.keyMask |= 64;
        }

        this.keyDown = true;
        this.updateKeyFlags(keyCode);
        int menuState = screenState;
        switch(screenState) {
            // Wrapping skips the hidden row: the lowest reachable index is 0 when a save exists
            // and 1 otherwise.
            case 3: {
                if (upKey) {
                    if (menuIndex > (hasProgress ? 0 : 1)) {
                        --menuIndex;
                    } else {
                        menuIndex = this.mainMenuItems.size() - 1;
                    }

                    this.refreshMenu();
                } else if (downKey) {
                    menuIndex = menuIndex < this.mainMenuItems.size() - 1 ? menuIndex + 1 : (hasProgress ? 0 : 1);
                    this.refreshMenu();
                } else if (fireKey) {
                    // Row 0 restores the save. loadProgress leaves menuIndex at 0, so the new-game
                    // test that follows does not also run.
                    if (menuIndex == 0) {
                        this.stopMusic();
                        this.loadProgress();
                    }

                    if (menuIndex == 1) {
                        this.stopMusic();
                        stage = 0;
                        this.startNewGame();
                    } else if (menuIndex == 2) {
                        this.helpLines = null;
                        System.gc();
                        // Help text is loaded into textBuffer and then word-wrapped into lines of
                        // under 334 pixels.
                        this.loadTextResource("/ins.d");
                        // The number of lines per page that fit beneath the title row. Example:
                        // lineHeight 15 gives (360 - 32) / 16 = 20, minus 1, which is 19 lines.
                        this.linesPerPage = (360 - (lineHeight + 1) * 2) / (lineHeight + 1) - 1;

                        String helpText = textBuffer.toString();
                        int maxWidthPx = 334;
                        char[] chars = helpText.toCharArray();
                        Vector lines = new Vector();
                        int totalLen = chars.length;
                        int lineStart = 0;
                        int lastBreak = 0;

                        int width;
                        // Only spaces and newlines are candidate breaks. If the text since
                        // lineStart still fits, a newline ends the line there and a space is
                        // remembered as lastBreak. If it does not fit, the line is cut at
                        // lastBreak and restarted after it, and a newline is looked at again with
                        // the shorter line.
                        for(int i = 0; i < totalLen; ++i) {
                            if (chars[i] == ' ' || chars[i] == '\n') {
                                width = font.charsWidth(chars, lineStart, i - lineStart);
                                if (width < maxWidthPx) {
                                    if (chars[i] == '\n') {
                                        lines.addElement(new String(chars, lineStart, i - lineStart));
                                        lineStart = i + 1;
                                        lastBreak = lineStart;
                                    } else {
                                        lastBreak = i;
                                    }
                                } else {
                                    lines.addElement(new String(chars, lineStart, lastBreak - lineStart));
                                    lineStart = lastBreak + 1;
                                    lastBreak = i;
                                    if (chars[i] == '\n') {
                                        --i;
                                    }
                                }
                            }
                        }

                        // The tail after the last break is added whole if it fits; otherwise it is
                        // split once at lastBreak.
                        if (lineStart < totalLen) {
                            width = font.charsWidth(chars, lineStart, chars.length - lineStart);
                            if (width < maxWidthPx) {
                                lines.addElement(new String(chars, lineStart, totalLen - lineStart));
                            } else {
                                lines.addElement(new String(chars, lineStart, lastBreak - lineStart));
                                lines.addElement(new String(chars, lastBreak + 1, chars.length - lastBreak - 1));
                            }
                        }

                        System.gc();
                        this.helpLines = lines;
                        // Rounds up. Example: 45 lines at 19 per page gives 2, plus 1 for the
                        // remainder, so 3 pages.
                        this.pageCount = this.helpLines.size() / this.linesPerPage;
                        this.pageCount += this.helpLines.size() % this.linesPerPage > 0 ? 1 : 0;
                        this.pageIndex = 0;
                        screenState = 11;
                    } else if (menuIndex == 3) {
                        screenState = 8;
                    } else if (menuIndex == 4) {
                        // State 0 makes run stop ticking for this canvas while the high score
                        // canvas is displayed.
                        screenState = 0;
                        this.createHighScores();
                        Display.getDisplay(FootballMidlet.instance).setCurrent(this.highScores);
                        this.highScores.paintScreen();
                        Thread.yield();
                    } else if (menuIndex == 5) {
                        screenState = 0;
                        FootballMidlet.exit();
                    }

                    // Refreshing is skipped when the press left for the high score canvas or quit
                    // the game.
                    if (screenState != 0) {
                        this.refreshMenu();
                    }
                }
                break;
            }
            // The same settings screen serves both entry points. The only differences are that
            // turning music on from the pause screen (18) does not start menu music, and that the
            // soft keys return to different menus.
            case 8:
            case 18: {
                if (upKey) {
                    if (optionIndex > 0) {
                        --optionIndex;
                    } else {
                        optionIndex = 3;
                    }

                    this.refreshMenu();
                }

                if (downKey) {
                    if (optionIndex < 3) {
                        ++optionIndex;
                    } else {
                        optionIndex = 0;
                    }

                    this.refreshMenu();
                }

                // Right toggles the switch rows and raises a volume by 5, stopping at 100.
                if (rightKey) {
                    if (optionIndex == 0) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            this.stopMusic();
                        } else if (screenState != 18) {
                            this.playMenuMusic();
                        }
                    }

                    if (optionIndex == 1) {
                        if (musicVolume < 100) {
                            musicVolume = (byte)(musicVolume + 5);
                        }

                        this.setMusicVolume(musicVolume);
                    }

                    if (optionIndex == 2) {
                        sfxOn = !sfxOn;
                        // stopMusicAndPlaySfx always stops the music, and it plays the sample only
                        // if effects are now on, so turning effects on gives an audible test.
                        this.stopMusicAndPlaySfx();
                    }

                    if (optionIndex == 3) {
                        if (sfxVolume < 100) {
                            sfxVolume = (byte)(sfxVolume + 5);
                        }

                        this.stopMusicAndPlaySfx();
                    }

                    this.refreshMenu();
                }

                // Left toggles the switch rows and lowers a volume by 5, stopping at 0. Lowering
                // the effects volume plays the sample at the new level.
                if (leftKey) {
                    if (optionIndex == 0) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            this.stopMusic();
                        } else if (screenState != 18) {
                            this.playMenuMusic();
                        }
                    }

                    if (optionIndex == 1) {
                        if (musicVolume > 0) {
                            musicVolume = (byte)(musicVolume - 5);
                        }

                        this.setMusicVolume(musicVolume);
                    }

                    if (optionIndex == 2) {
                        sfxOn = !sfxOn;
                    }

                    if (optionIndex == 3) {
                        if (sfxVolume > 0) {
                            sfxVolume = (byte)(sfxVolume - 5);
                        }

                        this.stopMusicAndPlaySfx();
                    }

                    this.refreshMenu();
                }

                // Fire toggles only the two on/off rows; it has no effect on the volume rows.
                if (fireKey) {
                    if (optionIndex == 0) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            this.stopMusic();
                        } else if (screenState != 18) {
                            this.playMenuMusic();
                        }
                    }

                    if (optionIndex == 2) {
                        sfxOn = !sfxOn;
                    }

                    this.refreshMenu();
                }

                // The left soft key discards changes by reloading the stored settings before going
                // back.
                if (softLeftKey) {
                    this.stopMusic();
                    this.loadSettings();
                    if (screenState == 8) {
                        menuIndex = 3;
                        this.openMainMenu();
                    }

                    if (screenState == 18) {
                        this.openPauseMenu();
                    }

                    this.refreshMenu();
                }

                // The right soft key writes the settings to the store before going back.
                if (softRightKey) {
                    saveSettings();
                    if (screenState == 8) {
                        menuIndex = 3;
                        this.openMainMenu();
                    }

                    if (screenState == 18) {
                        this.openPauseMenu();
                    }
                }
                break;
            }
            case 11:
                if (downKey) {
                    // Paging stops at the first and last page. Fire or the left soft key returns
                    // to the main menu with the help row selected.
                    if (this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                        this.refreshMenu();
                    }
                } else if (upKey) {
                    if (this.pageIndex > 0) {
                        --this.pageIndex;
                        this.refreshMenu();
                    }
                } else if (fireKey || softLeftKey) {
                    menuIndex = 2;
                    this.openMainMenu();
                    this.refreshMenu();
                }
                break;
            case 17: {
                if (upKey) {
                    if (menuIndex > 0) {
                        --menuIndex;
                    } else {
                        menuIndex = this.gameMenuItems.size() - 1;
                    }

                    this.refreshMenu();
                }

                if (downKey) {
                    if (menuIndex < this.gameMenuItems.size() - 1) {
                        ++menuIndex;
                    } else {
                        menuIndex = 0;
                    }

                    this.refreshMenu();
                }

                if (fireKey) {
                    if (menuIndex == 0) {
                        // Resume returns to play as it was; nothing is reset.
                        screenState = 5;
                        this.repaint();
                    }

                    if (menuIndex == 1) {
                        System.gc();
                        stage = 0;
                        this.startNewGame();
                        this.repaint();
                    }

                    if (menuIndex == 2) {
                        screenState = 18;
                        this.repaint();
                    }

                    if (menuIndex == 3) {
                        // Saving and quitting also chooses the main menu's first reachable row,
                        // which is row 0 now that a save normally exists.
                        this.saveProgress();
                        System.gc();
                        this.stopMusic();
                        this.openMainMenu();
                        menuIndex = hasProgress ? 0 : 1;
                    }

                    this.refreshMenu();
                }
            }
        }

        // The flags are derived again because the menu handlers above may have cleared them,
        // unless a menu handler changed the screen: that press is spent.
        if (screenState == menuState) {
            this.updateKeyFlags(keyCode);
        }

        switch(screenState) {
            case 5:
                if (softLeftKey || softRightKey) {
                    this.openPauseMenu();
                    return;
                }
                break;
            case 6:
                if (softRightKey || fireKey) {
                    // startLevel builds the next stage, since stage was already advanced when the
                    // last shot was used.
                    this.startLevel();
                    this.repaint();
                    return;
                }
                break;
            case 12:
                if (fireKey) {
                    // After a lost life the same stage is rebuilt by setupLevel: shots, markers,
                    // player, target and obstacles all reset, while score and lives are kept. Play
                    // resumes with no banner.
                    this.setupLevel();
                    screenState = 5;
                    this.refreshMenu();
                    return;
                }
                break;
            case 13:
                if (fireKey) {
                    screenState = 5;
                    this.refreshMenu();
                    return;
                }
                break;
            // On game over, a high score opens the name entry screen; otherwise the
            // high score screen is dropped.
            case 15:
                // The game-over screen waits for the right soft key, then offers the score to the
                // high score table before returning to the main menu.
                if (softRightKey) {
                    System.gc();
                    this.createHighScores();
                    if (this.highScores.canInsert(score)) {
                        if (this.highScores.canInsert(score)) {
                            this.highScores.setMode(0);
                            this.highScores.insertRecord(-1, this.highScores.currentName, "", score, true, false);
                            this.highScores.openEditor(this.highScores.names[this.highScores.slot][this.highScores.selectedRow], this.highScores.codes[this.highScores.slot][this.highScores.selectedRow], 0);
                            this.highScores.hintIndex = 2;
                        }

                        Display.getDisplay(FootballMidlet.instance).setCurrent(this.highScores);
                        this.highScores.paintScreen();
                        Thread.yield();
                    } else {
                        this.highScores = null;
                        System.gc();
                    }

                    this.openMainMenu();
                    menuIndex = hasProgress ? 0 : 1;
                }
        }

    }

    /**
     * Clears the bit of the released direction and then re-derives the flags. After a normal
     * release keyDown is false, so every flag ends false.
     */
    protected final void keyReleased(int keyCode) {
        this.lastAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            this.lastAction = this.getGameAction(keyCode);
        }

        // Releasing star or pound clears the bits they set, and keyDown is left true for them.
        if (keyCode == KEY_STAR) {
            this.keyMask &= -3;
            this.keyMask &= -5;
            this.keyDown = true;
        } else if (keyCode == KEY_POUND) {
            this.keyMask &= -3;
            this.keyMask &= -33;
            this.keyDown = true;
        } else {
            if (keyCode != KEY_NUM8 && this.lastAction != DOWN) {
                if (keyCode != KEY_NUM2 && this.lastAction != UP) {
                    if (keyCode != KEY_NUM4 && this.lastAction != LEFT) {
                        if (keyCode != KEY_NUM6 && this.lastAction != RIGHT) {
                            if (keyCode == KEY_NUM5 || this.lastAction == FIRE) {
                                this.keyMask &= -257;
                            }
                        } else {
                            this.keyMask &= -33;
                        }
                    } else {
                        this.keyMask &= -5;
                    }
                } else {
                    this.keyMask &= -3;
                }
            } else {
                this.keyMask &= -65;
            }

            this.keyDown = false;
        }

        switch(screenState) {
            // On the splash and loading screens, releasing fire zeroes stateTimer, which skips the
            // rest of the wait.
            case 1:
            case 2:
            case 16:
                this.keyDown = true;
                this.updateKeyFlags(keyCode);
                if (fireKey) {
                    stateTimer = 0;
                }
                break;
            // Key -7 turns all sound off and key -6 turns it on. Either answer is saved, the game
            // moves to the first splash, and the game thread is started.
            case 19:
                if (Math.abs(keyCode) == Math.abs(-7)) {
                    musicOn = false;
                    sfxOn = false;
                    saveSettings();
                    screenState = 1;
                }

                if (Math.abs(keyCode) == Math.abs(-6)) {
                    musicOn = true;
                    sfxOn = true;
                    saveSettings();
                    screenState = 1;
                }

                this.refreshMenu();
                if (screenState == 1) {
                    this.gameThread = new Thread(this);
                    this.gameThread.start();
                }
        }

        this.updateKeyFlags(keyCode);
    }

    /**
     * Quicksorts the five parallel sprite arrays by depth.
     */
    private static void sortByDepth(Sprite[] s, int[] sx, int[] sy, int[] sd, int[] sf, int lo, int hi) {
        // Sorts the draw list by depth in ascending order, moving all five arrays together. Each
        // pass splits around the middle depth, recurses on the left part and loops on the right
        // part. Depth is roughly each sprite's bottom edge, so sprites lower on the screen are
        // drawn later and appear in front.
        while(hi > lo) {
            int pivot = sd[(lo + hi) / 2];
            int left = lo;
            int right = hi;

            while(left <= right) {
                while(left < hi && sd[left] < pivot) {
                    ++left;
                }

                while(right > lo && sd[right] > pivot) {
                    --right;
                }

                if (left <= right) {
                    Sprite tmpS = s[left];
                    s[left] = s[right];
                    s[right] = tmpS;

                    int tmp = sx[left];
                    sx[left] = sx[right];
                    sx[right] = tmp;

                    tmp = sy[left];
                    sy[left] = sy[right];
                    sy[right] = tmp;

                    tmp = sd[left];
                    sd[left] = sd[right];
                    sd[right] = tmp;

                    tmp = sf[left];
                    sf[left] = sf[right];
                    sf[right] = tmp;

                    ++left;
                    --right;
                }
            }

            if (lo < right) {
                sortByDepth(s, sx, sy, sd, sf, lo, right);
            }

            if (left >= hi) {
                break;
            }

            lo = left;
        }

    }

    /**
     * Draws a bottom soft-key tab, left or right, with a centered label.
     */
    private void drawSideTab(Graphics g, String label, boolean left) {
        // The tab is lineHeight + 2 high at the bottom of the screen, 144 pixels wide at x 0 or
        // 216. The clip is set to the tab so that drawCenteredText centres the label inside it.
        int h = lineHeight + 2;
        int panelX = left ? 0 : 216;
        g.setClip(0, 0, 360, 360);
        g.setColor(16730112);
        g.fillRect(panelX, 360 - h, 144, h);
        g.setClip(panelX, 360 - h, 144, h);
        g.setColor(16777215);
        drawCenteredText(label.toLowerCase(), 360 - h + 1, g);
        g.setColor(0);
        g.drawRect(panelX, 360 - h, 143, h - 1);
    }

    private void drawBackTab(Graphics g) {
        this.drawSideTab(g, this.lookupString("16"), true);
    }

    /**
     * Draws a centered banner across the screen.
     */
    private void drawBanner(Graphics g, String text) {
        // A full-width strip centred vertically, with its label centred in it.
        g.setClip(0, 0, 360, 360);
        g.setColor(16730112);
        g.fillRect(0, (360 - lineHeight) / 2 - 1, 360, lineHeight + 2);
        g.setColor(16777215);
        drawCenteredText(text.toLowerCase(), (360 - lineHeight) / 2, g);
        g.setColor(0);
        g.drawRect(0, (360 - lineHeight) / 2 - 1, 359, lineHeight + 2);
    }

    /**
     * Also sets the panel geometry that the menu drawing methods rely on.
     */
    private void drawBackground(Graphics g) {
        this.panelLeft = 60;
        this.panelInset = this.panelLeft << 1;
        g.setClip(0, 0, 360, 360);
        g.setColor(2056969);
        g.fillRect(0, 0, 360, 360);
        if (splashImage != null) {
            g.drawImage(splashImage, 180, 180, 3);
        }

    }

    /**
     * Draws a panel title, upper-cased and padded with colons.
     */
    private void drawTitleText(Graphics g, String text, int y, int panelX, int panelW) {
        g.setClip(panelX, 0, panelW, 360);
        textBuffer.setLength(0);
        textBuffer.append(":");
        textBuffer.append(text.toUpperCase());

        // Pads with far more colons than fit; the clip set above trims the row to the panel width.
        for(int i = 0; i < 48; ++i) {
            textBuffer.append(":");
        }

        g.setColor(7325243);
        g.setFont(font);
        drawLeftText(textBuffer.toString(), y + 1, g);
    }

    private void drawPanelTitle(Graphics g, String text, int y) {
        this.drawTitleText(g, text, y, this.panelLeft, 360 - this.panelInset);
    }

    /**
     * Both branches fill the whole row and differ only in fill colour, then draw the label centred
     * within the current clip.
     */
    private void drawMenuItem(Graphics g, String text, int y, boolean highlighted) {
        if (highlighted) {
            g.setColor(16730112);
            g.fillRect(this.panelLeft, y - 1, 360 - this.panelInset, lineHeight + 1);
            g.setColor(16777215);
        } else {
            g.setColor(7325243);
            g.fillRect(this.panelLeft, y - 1, 360 - this.panelInset, lineHeight + 1);
            g.setColor(16777215);
        }

        drawCenteredText(text.toLowerCase(), y, g);
        g.setColor(2056969);
        g.drawRect(this.panelLeft, y - 1, 360 - this.panelInset, lineHeight + 1);
    }

    /**
     * The label is left-aligned and the value right-aligned inside the panel clip, each inset 3
     * pixels.
     */
    private void drawLabelValueRow(Graphics g, String label, String value, int y, boolean highlighted) {
        g.setClip(this.panelLeft, 0, 360 - this.panelInset, 360);
        g.setColor(16777215);
        if (highlighted) {
            g.setColor(16730112);
            g.fillRect(this.panelLeft, y - 1, 360 - this.panelInset, lineHeight + 1);
            g.setColor(16777215);
        }

        drawLeftText(label.toLowerCase(), y, g);
        g.setClip(this.panelLeft, 0, 360 - this.panelInset, 360);
        drawRightText(value.toLowerCase(), y, g);
        g.setColor(2056969);
        g.drawRect(this.panelLeft, y - 1, 360 - this.panelInset, lineHeight + 1);
        g.setColor(16777215);
    }

    private void drawSettingsMenu(Graphics g) {
        int rowH = lineHeight + 1;
        this.drawBackTab(g);
        this.drawSideTab(g, this.lookupString("15"), false);
        g.setClip(this.panelLeft, 0, 360 - this.panelLeft, 360);
        // Five rows: one title row and four settings rows.
        int panelH = rowH + rowH + rowH + rowH + rowH;
        int panelY = (360 - panelH) / 2;
        g.setColor(0);
        g.fillRect(this.panelLeft, panelY, 360 - this.panelInset + 4, panelH + 4);
        g.setColor(7325243);
        g.fillRect(this.panelLeft, panelY, 360 - this.panelInset, panelH);
        g.setColor(2056969);
        g.fillRect(this.panelLeft, panelY, 360 - this.panelInset, rowH);
        this.drawPanelTitle(g, this.lookupString("4"), panelY);
        int rowY = panelY + rowH;
        // Row k starts at rowY + k * rowH, which lies within [highlightY, highlightY + rowH] only
        // when k equals optionIndex, so exactly the selected row is highlighted.
        int highlightY = rowY + optionIndex * rowH - 1;
        g.setColor(16777215);
        this.drawLabelValueRow(g, this.lookupString("11"), musicOn ? this.lookupString("17") : this.lookupString("18"), rowY, rowY >= highlightY && rowY <= highlightY + rowH);
        rowY += rowH;
        this.drawLabelValueRow(g, this.lookupString("12"), musicVolume + "%", rowY, rowY >= highlightY && rowY <= highlightY + rowH);
        rowY += rowH;
        this.drawLabelValueRow(g, this.lookupString("13"), sfxOn ? this.lookupString("17") : this.lookupString("18"), rowY, rowY >= highlightY && rowY <= highlightY + rowH);
        rowY += rowH;
        this.drawLabelValueRow(g, this.lookupString("14"), sfxVolume + "%", rowY, rowY >= highlightY && rowY <= highlightY + rowH);
        g.setClip(0, 0, 360, 360);
        g.setColor(0);
        g.drawRect(this.panelLeft, panelY, 360 - this.panelInset + 4, panelH + 4);
    }

    /**
     * Puts each value into the first free slot of its own array. Because collectGameSprites clears
     * every array first, all five entries of one call land on the same index.
     */
    private void addSprite(Sprite spr, int x, int y, int depth, int frame) {
        for(int i = 0; i < this.sprites.length; ++i) {
            if (this.sprites[i] == null) {
                this.sprites[i] = spr;
                break;
            }
        }

        fillSlot(this.spriteX, x);
        fillSlot(this.spriteY, y);
        fillSlot(this.spriteDepth, depth);
        fillSlot(this.spriteFrame, frame);
    }

    /**
     * The top bar is repainted only when hudDirty is set. Everything below it is clipped to start
     * at topBarHeight, so drawing the pitch does not cover the bar.
     */
    private void drawGameScene(Graphics g) {
        int digitTopY = (topBarHeight - digitHeight) / 2;
        if (hudDirty) {
            g.setClip(0, 0, 360, topBarHeight);
            g.setColor(9825372);
            g.fillRect(0, 0, 360, topBarHeight);
            g.setColor(12345092);
            g.fillRect(0, 0, 360, 1);
            g.fillRect(0, topBarHeight - 1, 360, 1);
            g.setColor(217964405);
            g.fillRect(0, 1, 360, 1);

            for(int i = 0; i < lives; ++i) {
                g.drawImage(this.images[7], ballIconSize / 2 + i * (ballIconSize + 1), topBarHeight / 2, 3);
            }

            // Room for nine digit widths at the right: the shot count and its icon sit to the
            // left, and the score sits to the right.
            int digitX = 360 - 9 * digitWidth;
            g.drawImage(this.images[8], digitX - clockIconSize, topBarHeight / 2, 3);
            textBuffer.setLength(0);
            textBuffer.append(shotsLeft);
            int len = textBuffer.length();
            if (len < 2) {
                // pad the remaining shots to two digits
                int pad = 2 - len;
                while(--pad >= 0) {
                    textBuffer.insert(0, 0);
                }
            }

            this.drawDigits(textBuffer.toString(), digitX, digitTopY, g);
            textBuffer.setLength(0);
            textBuffer.append(score);
            // The score is right-aligned with one digit width to spare. Example: score 1234 starts
            // at 360 - 5 * digitWidth.
            int scoreX = 360 - (textBuffer.length() + 1) * digitWidth;
            this.drawDigits(textBuffer.toString(), scoreX, digitTopY, g);
            hudDirty = false;
        }

        if (bonusTimer > 0) {
            g.setColor(3026478);
            g.fillRect(0, 0, 360, 1);
            g.setColor(4259648);
            // A one-pixel bar whose width falls with bonusTimer in 16.16 fixed point. Example: 200
            // gives 13107200 / 51200 = 256, times 92160, shifted right by 16, which is 360 pixels.
            // 100 gives 180 pixels.
            g.fillRect(0, 0, (bonusTimer << 8 << 8) / 51200 * 92160 >> 8 >> 8, 1);
        }

        g.setClip(0, topBarHeight, 360, 360);
        g.drawImage(this.pitchImage, 0, 0, 20);

        // Particles are drawn as squares centred on their position, before the sprites, so sprites
        // cover them.
        for(int i = 0; i < fxX.length; ++i) {
            if (fxX[i] != -1979) {
                g.setColor(fxColor[i]);
                int half = fxSize[i] / 2;
                g.fillRect(fxX[i] - half, fxY[i] - half, fxSize[i], fxSize[i]);
            }
        }

        // The draw list is rebuilt, sorted by depth and painted every frame, and the bonus label
        // is drawn last on top.
        this.collectGameSprites();
        this.sortGameSprites();
        this.renderGameSprites(g);
        this.drawBonusOverlay(g);
    }

    /**
     * Three switches run one after another. The first draws the game scene for the in-game states,
     * the second draws menus, some over that scene, and the third draws the full-screen splash,
     * loading and prompt screens.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        switch(screenState) {
            case 5:
            case 17:
            case 18:
                this.drawGameScene(g);
                break;
            case 6:
                this.drawGameScene(g);
                g.setClip(0, 0, 360, 360);
                g.setColor(7829367);
                g.fillRect(0, (360 - lineHeight) / 2 - 1, 360, lineHeight + 2);
                g.setColor(16777215);
                this.drawBanner(g, this.lookupString("22"));
                // The extra-life line is drawn below the banner as an unhighlighted menu row.
                if (showMessage) {
                    this.drawMenuItem(g, this.lookupString("34"), 180 + lineHeight + 5, false);
                }
                g.setColor(16777215);
                break;
            case 12:
                this.drawGameScene(g);
                this.drawBanner(g, this.lookupString("29"));
                break;
            case 13:
                this.drawGameScene(g);
                this.drawBanner(g, this.lookupString("21"));
                break;
            case 15:
                this.drawGameScene(g);
                g.setClip(0, 0, 360, 360);
                this.drawBanner(g, this.lookupString("23"));
                textBuffer.setLength(0);
                textBuffer.append(this.lookupString("3"));
                this.drawSideTab(g, textBuffer.toString().toLowerCase(), false);
        }

        switch(screenState) {
            case 3: {
                this.drawBackground(g);
                int itemCount = this.mainMenuItems.size();
                int rowH = lineHeight + 1;
                // The title row plus one row per item, minus one row when the continue row is
                // hidden.
                int panelH = rowH + rowH * itemCount - (hasProgress ? 0 : rowH);
                int panelY = (360 - panelH) / 2;
                g.setColor(0);
                g.fillRect(this.panelLeft, panelY, 360 - this.panelInset + 4, panelH + 4);
                g.setColor(7325243);
                g.fillRect(this.panelLeft, panelY, 360 - this.panelInset, panelH);
                g.setColor(2056969);
                g.fillRect(this.panelLeft, panelY, 360 - this.panelInset, rowH);
                this.drawPanelTitle(g, "MENU", panelY);
                int rowY = panelY + rowH;
                g.setClip(0, 0, 360, 360);

                for(int i = 0; i < itemCount; ++i) {
                    // Skips row 0 when there is no save, so the rows below move up to fill its
                    // place.
                    if (i >= (hasProgress ? 0 : 1)) {
                        this.drawMenuItem(g, this.mainMenuItems.elementAt(i).toString(), rowY + 1, i == menuIndex);
                        rowY += rowH;
                    }
                }

                g.setClip(0, 0, 360, 360);
                g.setColor(0);
                g.drawRect(this.panelLeft, panelY, 360 - this.panelInset + 4, panelH + 4);
                break;
            }
            case 8:
                this.drawBackground(g);
                this.drawSettingsMenu(g);
                break;
            case 11: {
                this.drawBackground(g);
                int startIdx = this.pageIndex * this.linesPerPage;
                int totalLines = this.helpLines.size();
                int rowH = lineHeight + 1;
                // A full page box holds the title plus linesPerPage rows; a last page with fewer
                // lines gets a shorter box.
                int boxH = (this.linesPerPage + 1) * rowH + 2;
                int remaining = totalLines - startIdx;
                if (remaining < this.linesPerPage) {
                    boxH = (remaining + 1) * rowH;
                }

                g.setClip(0, 0, 360, 360);
                g.setColor(0);
                g.fillRect(10, 5, 344, boxH + 4);
                g.setColor(7325243);
                g.fillRect(10, 5, 340, boxH);
                g.setColor(2056969);
                g.fillRect(10, 5, 340, rowH);
                this.drawTitleText(g, this.lookupString("5"), 5, 10, 340);
                int rowY = rowH + 5;
                g.setClip(0, 0, 360, 360);
                g.setColor(16777215);

                for(int i = startIdx; i < totalLines && i < startIdx + this.linesPerPage; ++i) {
                    String line = (String)this.helpLines.elementAt(i);
                    drawCenteredText(line, rowY + (i - startIdx) * rowH, g);
                }

                g.setClip(0, 0, 360, 360);
                g.setColor(0);
                g.drawRect(10, 5, 344, boxH + 4);
                this.drawBackTab(g);
                // The page counter appears in the right tab only when there is more than one page.
                if (this.pageCount > 1) {
                    textBuffer.setLength(0);
                    textBuffer.append(this.pageIndex + 1);
                    textBuffer.append("/");
                    textBuffer.append(this.pageCount);
                    this.drawSideTab(g, textBuffer.toString(), false);
                }
                break;
            }
            case 17: {
                // Title row plus the four items. The panel is drawn over the game scene from the
                // first switch, without any background.
                int itemCount = this.gameMenuItems.size() + 1;
                int rowH = lineHeight + 1;
                int panelH = itemCount * rowH;
                int panelY = (360 - panelH) / 2;
                g.setClip(0, 0, 360, 360);
                g.setColor(0);
                g.fillRect(this.panelLeft, panelY, 360 - this.panelInset + 4, panelH + 4);
                g.setColor(7325243);
                g.fillRect(this.panelLeft, panelY, 360 - this.panelInset, panelH);
                g.setColor(2056969);
                g.fillRect(this.panelLeft, panelY, 360 - this.panelInset, rowH);
                this.drawPanelTitle(g, this.lookupString("1"), panelY);
                int rowY = panelY + rowH;

                for(int i = 0; i < itemCount - 1; ++i) {
                    this.drawMenuItem(g, this.gameMenuItems.elementAt(i).toString(), rowY, i == menuIndex);
                    rowY += rowH;
                }

                g.setClip(0, 0, 360, 360);
                g.setColor(0);
                g.drawRect(this.panelLeft, panelY, 360 - this.panelInset + 4, panelH + 4);
                break;
            }
            // Opened from pause, the settings panel is drawn over the game scene instead of the
            // menu background.
            case 18:
                this.drawSettingsMenu(g);
        }

        switch(screenState) {
            case 1:
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 360, 360);
                if (splashImage != null) {
                    g.drawImage(splashImage, 180, 180, 3);
                }
                break;
            case 16:
                g.setColor(6488113);
                g.fillRect(0, 0, 360, 360);
                if (splashImage != null) {
                    g.drawImage(splashImage, 180, 180, 3);
                }

                // The bar is hidden once the last image is being loaded.
                if (imageCount > 0 && imageIndex < imageCount - 1) {
                    g.setColor(2056969);
                    g.fillRect(0, 360 - lineHeight - 2, 360, lineHeight + 2);
                    // loading progress in 16.16 fixed point, scaled to the 360 px width
                    int pct = (imageIndex << 8 << 8) / (imageCount - 1 << 8) * 92160 >> 8 >> 8;
                    g.setColor(16730112);
                    g.fillRect(0, 360 - lineHeight - 2, pct, lineHeight + 2);
                    g.setColor(16777215);
                    drawCenteredTextInCanvas(this.lookupString("2"), 360 - lineHeight - 1, g, this);
                    // The label is drawn a second time clipped to the filled width, so its filled
                    // part is redrawn over the bar colour.
                    g.setClip(0, 0, pct, 360);
                    g.setColor(16777215);
                    drawCenteredTextInCanvas(this.lookupString("2"), 360 - lineHeight - 1, g, this);
                    g.setColor(0);
                    g.drawRect(0, 360 - lineHeight - 2, 360, lineHeight + 2);
                }
                break;
            case 19:
                g.setColor(0);
                g.fillRect(0, 0, 360, 360);
                g.setColor(16777215);
                // The question is centred, with the two answer labels in the bottom corners.
                // keyReleased maps key -6 to sound on and key -7 to sound off.
                drawCenteredText(this.lookupString("25"), (360 - lineHeight) / 2, g);
                textBuffer.setLength(0);
                textBuffer.append(this.lookupString("26"));
                drawLeftText(textBuffer.toString(), 360 - lineHeight - 1, g);
                textBuffer.setLength(0);
                textBuffer.append(this.lookupString("27"));
                drawRightText(textBuffer.toString(), 360 - lineHeight - 1, g);
        }

    }

    /**
     * Defaults: effects on at 25 percent, music on at 50 percent.
     */
    private static void resetSettings() {
        sfxOn = true;
        sfxVolume = 25;
        musicOn = true;
        musicVolume = 50;
    }

    /**
     * Store "A" holds one record: effects on, effects volume, music on, music volume, as boolean,
     * byte, boolean, byte. Any failure to open or read it resets the defaults and creates the
     * store, writing the defaults only if the store is empty.
     */
    private void loadSettings() {
        boolean loaded = true;

        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration en = settingsStore.enumerateRecords(null, null, false);
            int id = en.nextRecordId();
            byte[] data = settingsStore.getRecord(id);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            sfxOn = dis.readBoolean();
            sfxVolume = dis.readByte();
            musicOn = dis.readBoolean();
            musicVolume = dis.readByte();
            settingsStore.closeRecordStore();
        } catch (Exception ex) {
            loaded = false;
        }

        if (!loaded) {
            resetSettings();

            try {
                settingsStore = RecordStore.openRecordStore("A", true);
                if (settingsStore.getNumRecords() == 0) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    dos.writeBoolean(sfxOn);
                    dos.writeByte(sfxVolume);
                    dos.writeBoolean(musicOn);
                    dos.writeByte(musicVolume);
                    settingsStore.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
                }

                settingsStore.closeRecordStore();
            } catch (Exception ex) {
                ;
            }
        }

    }

    /**
     * Overwrites record id 1, the first record added to a new store by loadSettings. Failures are
     * ignored, leaving the stored values as they were.
     */
    private static void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(sfxOn);
            dos.writeByte(sfxVolume);
            dos.writeBoolean(musicOn);
            dos.writeByte(musicVolume);
            settingsStore.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (Exception ex) {
            ;
        }

    }

    /**
     * Field order must match readState exactly. Only occupied obstacle slots are written, each as
     * four ints after a count. Markers are not saved, because setupLevel rebuilds them from stage.
     */
    private static void writeState(DataOutputStream dos) throws IOException {
        dos.writeInt(stage);
        dos.writeInt(shotsLeft);
        dos.writeInt(playerX);
        dos.writeInt(playerY);
        dos.writeInt(lives);
        dos.writeInt(score);
        dos.writeInt(bonusType);
        dos.writeInt(bonusTimer);
        dos.writeInt(targetX);
        dos.writeInt(targetY);
        dos.writeInt(pickupX);
        dos.writeInt(pickupY);
        dos.writeInt(pickupKind);
        dos.writeInt(spawnCount);
        dos.writeInt(spawnCooldown);
        dos.writeUTF(playerName);
        int activeCount = 0;

        for(int i = 0; i < obstacleX.length; ++i) {
            if (obstacleX[i] != -1979) {
                ++activeCount;
            }
        }

        dos.writeInt(activeCount);

        for(int i = 0; i < 100; ++i) {
            if (obstacleX[i] != -1979) {
                dos.writeInt(obstacleX[i]);
                dos.writeInt(obstacleY[i]);
                dos.writeInt(obstacleDir[i]);
                dos.writeInt(obstacleSpeed[i]);
            }
        }

    }

    /**
     * Deletes store "C" first so that it holds a single record. If writing fails the store is
     * deleted again, so a partial save never remains.
     */
    private void saveProgress() {
        deleteProgress();

        try {
            progressStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            writeState(dos);
            progressStore.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            progressStore.closeRecordStore();
        } catch (Exception ex) {
            deleteProgress();
        } finally {
            if (progressStore != null) {
                try {
                    progressStore.closeRecordStore();
                } catch (Exception ex) {
                    ;
                }
            }

        }

    }

    /**
     * Removes the saved game. Play calls this on game over, so the continue row disappears.
     */
    private static void deleteProgress() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception ex) {
            ;
        }

    }

    /**
     * startLevel runs first and builds the stage's markers, pitch and defaults; the saved values
     * read afterwards overwrite those defaults. Moving startLevel later would overwrite the
     * restored position, score and obstacles.
     */
    private void readState(DataInputStream dis) throws IOException {
        stage = dis.readInt();
        this.startLevel();
        shotsLeft = dis.readInt();
        playerX = dis.readInt();
        playerY = dis.readInt();
        lives = dis.readInt();
        score = dis.readInt();
        bonusType = dis.readInt();
        bonusTimer = dis.readInt();
        targetX = dis.readInt();
        targetY = dis.readInt();
        // Hitboxes are rebuilt for the restored target and pickup positions.
        updateTargetBox(targetX, targetY);
        pickupX = dis.readInt();
        pickupY = dis.readInt();
        pickupKind = dis.readInt();
        spawnCount = dis.readInt();
        spawnCooldown = dis.readInt();
        updatePickupBox(pickupX, pickupY);
        playerName = dis.readUTF();
        // Only obstacleX is cleared, since -1979 there alone marks a slot as free. The saved
        // obstacles fill slots 0 to count - 1.
        clearSlots(obstacleX);
        int count = dis.readInt();

        for(int i = 0; i < count; ++i) {
            obstacleX[i] = dis.readInt();
            obstacleY[i] = dis.readInt();
            obstacleDir[i] = dis.readInt();
            obstacleSpeed[i] = dis.readInt();
        }

    }

    /**
     * Any failure returns quietly and leaves the screen state as it was, so the main menu stays
     * up. On success readState has already moved to the banner shown before play.
     */
    private void loadProgress() {
        System.gc();

        try {
            progressStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration en = progressStore.enumerateRecords(null, null, false);
            int id = en.nextRecordId();
            byte[] data = progressStore.getRecord(id);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            this.readState(dis);
            progressStore.closeRecordStore();
        } catch (Exception ex) {
            return;
        } finally {
            if (progressStore != null) {
                try {
                    progressStore.closeRecordStore();
                } catch (Exception ex) {
                    ;
                }
            }

        }

    }

    /**
     * Opens store "C" without creating it, so an absent store throws and counts as no save. The
     * store is closed and the reference cleared on every path.
     */
    private static boolean checkProgressExists() {
        boolean exists;

        try {
            progressStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration en = progressStore.enumerateRecords(null, null, false);
            exists = en.numRecords() > 0;
            progressStore.closeRecordStore();
            progressStore = null;
            System.gc();
        } catch (Exception ex) {
            exists = false;
        }

        if (progressStore != null) {
            try {
                progressStore.closeRecordStore();
            } catch (Exception ex) {
                ;
            }
        }

        progressStore = null;
        System.gc();
        return exists;
    }

    /**
     * Each live particle moves by a tenth of its velocity and then speeds up by its acceleration.
     * It is freed once its life reaches 0. Example: vx 24 moves 2 pixels, then vx becomes 25.
     */
    private static void updateEffects() {
        for(int i = 0; i < fxX.length; ++i) {
            if (fxX[i] != -1979) {
                if (fxLife[i] <= 0) {
                    fxX[i] = -1979;
                } else {
                    --fxLife[i];
                    fxX[i] += fxVelX[i] / 10;
                    fxY[i] += fxVelY[i] / 10;
                    fxVelX[i] += fxAccelX[i];
                    fxVelY[i] += fxAccelY[i];
                }
            }
        }

    }

    /**
     * Spawns 12 particles of the given color at (cx, cy) in free effect slots.
     */
    private static void spawnEffect(int cx, int cy, int color, int size) {
        // Each particle's velocity is a value from -3 to 3 times 8 on each axis, and its
        // acceleration has the same sign, so particles spread outward ever faster. Life is 5 to 9
        // ticks. Particles that find no free slot are dropped.
        for(int i = 11; i >= 0; --i) {
            int vx = randomSign(4) << 3;
            int vy = randomSign(4) << 3;
            int accelY = vy <= 0 ? -1 : 1;
            int accelX = vx <= 0 ? -1 : 1;

            for(int slot = 0; slot < fxX.length; ++slot) {
                if (fxX[slot] == -1979) {
                    fxX[slot] = cx;
                    fxY[slot] = cy;
                    fxVelX[slot] = vx;
                    fxVelY[slot] = vy;
                    fxAccelX[slot] = accelX;
                    fxAccelY[slot] = accelY;
                    fxSize[slot] = 2;
                    fxColor[slot] = color;
                    fxLife[slot] = 5 + randomInt(5);
                    break;
                }
            }
        }

    }

    /**
     * Returns null if the image cannot be created. The collector runs before and after to make
     * room.
     */
    private static Image loadImage(String path) {
        Image img = null;
        System.gc();

        try {
            img = Image.createImage(path);
        } catch (Throwable ignored) {
            ;
        }

        System.gc();
        return img;
    }

    /**
     * Frame size is the image size divided by columns and rows. Any failure, such as a null image,
     * returns null.
     */
    private static Sprite createSprite(Image img, int cols, int rows) {
        try {
            int frameW = img.getWidth() / cols;
            int frameH = img.getHeight() / rows;
            return new Sprite(img, frameW, frameH);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads the resource char by char into textBuffer, converts the chars back to bytes with the
     * default encoding, and decodes those bytes with decodeUtf8. On failure the buffer holds
     * whatever had been read before the error, and the method returns false.
     */
    private boolean loadTextResource(String path) {
        boolean success = false;
        textBuffer.setLength(0);

        try {
            InputStream is = this.getClass().getResourceAsStream(path);
            InputStreamReader isr = new InputStreamReader(is);
            int ch;
            for(ch = isr.read(); ch != -1; ch = isr.read()) {
                textBuffer.append((char)ch);
            }

            isr.close();

            success = true;
            System.gc();
        } catch (Exception ex) {
            ;
        }

        String decoded = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(decoded);
        System.gc();
        return success;
    }

    /**
     * Returns the remainder of a random int divided by 4, a value from -3 to 3.
     */
    private static int randomSign(int range) {
        return random.nextInt() % 4;
    }

    /**
     * Returns a value from 0 to max - 1. Example: randomInt(4) gives 0 to 3.
     */
    private static int randomInt(int max) {
        return Math.abs(random.nextInt() % max);
    }

    /**
     * Any previous sound is stopped and released before the new one is built. Gain uses integer
     * division first. Example: volume 25 gives 2 * 25 = 50, 100 gives 250, and 5 gives 0.
     */
    private void playSfx(int type) {
        if (sfxOn) {
            byte[] data = null;
            if (type == 0) {
                data = sfxKickData;
            } else if (type == 1) {
                data = sfxWhistleData;
            }

            try {
                if (this.sfx != null) {
                    this.sfx.stop();
                    this.sfx.release();
                    this.sfx = null;
                }

                this.sfx = new Sound(data, 1);
                this.sfx.init(data, 1);
                this.sfx.setGain(sfxVolume / 10 * 25);
                this.sfx.play(1);
            } catch (Exception ex) {
                ;
            }

        }
    }

    /**
     * Replaces any playing track with a MIDI player loaded from the resource. A loop count of -1
     * repeats without end. Errors are ignored, which can leave a player that never started.
     */
    private void playMusic(String path, int loops) {
        if (musicOn) {
            this.stopMusic();

            try {
                this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
                this.musicPlayer.realize();
                this.musicPlayer.prefetch();
                this.setMusicVolume(musicVolume);
                this.musicPlayer.setLoopCount(loops);
                this.musicPlayer.start();
            } catch (Exception ex) {
                ;
            }

        }
    }

    /**
     * Sets the player's level from 0 to 100. Nothing happens when no player exists.
     */
    private void setMusicVolume(int volume) {
        if (this.musicPlayer != null) {
            VolumeControl control = (VolumeControl)this.musicPlayer.getControl("VolumeControl");
            control.setLevel(volume);
        }

    }

    /**
     * Fully releases the player and clears the field, so playMenuMusic treats the music as
     * stopped.
     */
    final void stopMusic() {
        try {
            if (this.musicPlayer != null) {
                this.musicPlayer.stop();
                this.musicPlayer.deallocate();
                this.musicPlayer.close();
                this.musicPlayer = null;
                System.gc();
            }
        } catch (Exception ex) {
            ;
        }

    }

    /**
     * The list area is the largest multiple of lineHeight that is no taller than 260, centred
     * vertically. Example: lineHeight 15 gives 255 with the list at y 52.
     */
    private void createHighScores() {
        int areaHeight = 260 / lineHeight * lineHeight;
        int listY = (360 - areaHeight) / 2;
        this.highScores = new HighScoreCanvas("Footballz", this, font, -6, -7, 1, 5, listY, 350, areaHeight);
        this.highScores.setFirstRowY(3 * lineHeight);
        this.highScores.firstFieldX += 5;
        this.highScores.firstFieldWidth -= 10;
        this.highScores.secondFieldX += 5;
        this.highScores.secondFieldWidth -= 10;
        this.highScores.setSecondRowY(this.highScores.firstFieldY + 6 + lineHeight);
        this.highScores.firstColor = 16777215;
        this.highScores.secondColor = 16777215;
        this.highScores.clipX = 10;
        this.highScores.clipY = 180 + 2 * lineHeight;
        this.highScores.clipWidth = 340;
        this.highScores.fillColor = 4304667;
    }

    /**
     * Paints the background and title panel of the high score screen.
     */
    public final void paintMenu(Graphics g) {
        // Draws the same framed, titled panel as the menus, sized to the high score list with one
        // extra title row above it.
        this.drawBackground(g);
        int rowH = lineHeight + 1;
        int menuY = this.highScores.listY - rowH;
        g.setClip(0, 0, 360, 360);
        g.setColor(0);
        g.fillRect(this.highScores.listX, menuY, this.highScores.listWidth + 4, this.highScores.listHeight + rowH + 4);
        g.setColor(7325243);
        g.fillRect(this.highScores.listX, menuY, this.highScores.listWidth, this.highScores.listHeight + rowH);
        g.setColor(2056969);
        g.fillRect(this.highScores.listX, menuY, this.highScores.listWidth, rowH);
        this.drawTitleText(g, this.getCachedString("6"), menuY, this.highScores.listX, this.highScores.listWidth);
        g.setColor(16777215);
    }

    /**
     * Draws a bordered panel for the given rectangle.
     */
    public final void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(4304667);
        g.fillRect(x + 2, y + 2, w - 3, h - 3);
        g.setColor(16777215);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(16777215);
    }

    /**
     * Draws a label in the left soft-key tab.
     */
    public final void drawLeftLabel(Graphics g, String text) {
        this.drawSideTab(g, text, true);
    }

    /**
     * Draws a label in the right soft-key tab.
     */
    public final void drawRightLabel(Graphics g, String text) {
        this.drawSideTab(g, text, false);
    }

    /**
     * Draws a row background: highlighted when selected, darker for the player's own rows.
     */
    public final void drawRowBackground(Graphics g, int x, int y, int w, int h, boolean isOwn, boolean isSelected) {
        // Selected rows use the menu highlight colour, own rows a darker fill and other rows the
        // panel colour. Each row ends with a one-pixel black line at its bottom.
        if (isSelected) {
            g.setColor(16730112);
        } else if (isOwn) {
            g.setColor(4304667);
        } else {
            g.setColor(7325243);
        }

        g.fillRect(0, y, w, h);
        g.setColor(0);
        g.fillRect(0, y + h - 1, w, 1);
        g.setColor(16777215);
    }

    /**
     * Returns the localized menu text for the given index, or null.
     */
    public final String getMenuText(int index) {
        // Maps the high score canvas's text indices to string keys, which are not in index order.
        // Unknown indices give null.
        switch(index) {
            case 0:
                return this.getCachedString("37");
            case 1:
                return this.getCachedString("36");
            case 2:
                return this.getCachedString("38");
            case 3:
                return this.getCachedString("39");
            case 4:
                return this.getCachedString("35");
            case 5:
                return this.getCachedString("40");
            case 6:
                return this.getCachedString("41");
            case 7:
                return this.getCachedString("42");
            case 8:
                return this.getCachedString("43");
            case 9:
                return this.getCachedString("44");
            case 10:
                return this.getCachedString("16");
            case 11:
                return this.getCachedString("45");
            case 12:
                return this.getCachedString("46");
            default:
                return null;
        }
    }

    /**
     * Called on leaving the high scores. The canvas is dropped, and the main menu opens with the
     * high score row selected.
     */
    public final void showMainMenu() {
        Display.getDisplay(FootballMidlet.instance).setCurrent(this);
        this.highScores = null;
        System.gc();
        menuIndex = 4;
        this.openMainMenu();
    }

    private void stopMusicAndPlaySfx() {
        this.stopMusic();
        this.playSfx(1);
    }

    /**
     * Starts the looping menu track only when no player is in the started state, so calling it
     * again does not restart the music.
     */
    private void playMenuMusic() {
        boolean needStart = true;
        if (this.musicPlayer != null && (this.musicPlayer.getState() & Player.STARTED) == Player.STARTED) {
            needStart = false;
        }

        if (needStart) {
            this.playMusic("/mm.mid", -1);
        }

    }

    /**
     * The constructor does not start the game thread. keyReleased starts it once the sound prompt
     * is answered.
     */
    public FootballGameCanvas() {
        super(false);
        this.images = new Image[9];
        this.sfx = null;
        this.musicPlayer = null;
        this.highScores = null;
        this.pitchImage = null;
        this.lastAction = 9999;
        this.keyMask = 0;
        this.keyDown = false;
        this.lastKeyCode = 0;
        this.helpLines = null;
        this.mainMenuItems = null;
        this.gameMenuItems = null;
        this.hitTimer = 0L;
        this.setFullScreenMode(true);
        // Line height is the larger of the font baseline and its height, and all row sizes build
        // on it.
        lineHeight = font.getBaselinePosition();
        if (font.getHeight() > lineHeight) {
            lineHeight = font.getHeight();
        }

        menuIndex = 1;
        optionIndex = 0;
        resetSettings();
        this.loadSettings();
        this.mainMenuItems = new Vector();
        // Item order fixes the handler indices: 0 continue, 1 new game, 2 help, 3 settings, 4 high
        // scores, 5 exit.
        this.mainMenuItems.addElement(this.lookupString("3"));
        this.mainMenuItems.addElement(this.lookupString("0"));
        this.mainMenuItems.addElement(this.lookupString("5"));
        this.mainMenuItems.addElement(this.lookupString("4"));
        this.mainMenuItems.addElement(this.lookupString("6"));
        this.mainMenuItems.addElement(this.lookupString("7"));
        this.gameMenuItems = new Vector();
        // Pause item order: 0 resume, 1 new game, 2 settings, 3 save and quit.
        this.gameMenuItems.addElement(this.lookupString("3"));
        this.gameMenuItems.addElement(this.lookupString("8"));
        this.gameMenuItems.addElement(this.lookupString("4"));
        this.gameMenuItems.addElement(this.lookupString("9"));
        screenState = 19;
    }

    protected final void showNotify() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Leaving the screen during play opens the pause menu, and marks the HUD for a redraw on
     * return.
     */
    protected final void hideNotify() {
        if (screenState == 5) {
            hudDirty = true;
            this.openPauseMenu();
        }

    }

    /**
     * A new game resets score and lives before building the stage; the callers set stage to 0
     * first.
     */
    private void startNewGame() {
        this.stopMusic();
        score = 0;
        lives = 3;
        hudDirty = true;
        this.startLevel();
    }

    /**
     * Builds the stage and shows the banner; play begins only when fire is pressed on it.
     */
    private void startLevel() {
        System.gc();
        this.setupLevel();
        screenState = 13;
        this.repaint();
    }

    /**
     * Retries random spots until one is free, with y kept below the top bar.
     */
    private void placeTarget() {
        int minY = topBarHeight + targetHalfHeight;

        do {
            targetX = randomInt(360);
            targetY = randomInt(360 - minY) + minY;
            updateTargetBox(targetX, targetY);
        } while(isBlocked(targetX, targetY));
    }

    /**
     * Counts the filled sprite slots, which are always the leading entries after
     * collectGameSprites.
     */
    private static int countNonNull(Object[] arr) {
        int count = 0;

        for(int i = 0; i < arr.length; ++i) {
            if (arr[i] != null) {
                ++count;
            }
        }

        return count;
    }

    // -1979 marks an empty slot
    private static void clearSlots(int[] arr) {
        for(int i = 0; i < arr.length; ++i) {
            arr[i] = -1979;
        }

    }

    /**
     * If no slot is free the value is dropped.
     */
    private static void fillSlot(int[] arr, int val) {
        for(int i = 0; i < arr.length; ++i) {
            if (arr[i] == -1979) {
                arr[i] = val;
                break;
            }
        }

    }

    /**
     * Get the nth active (non -1979) value, or return -1979 if not found
     */
    private static int getNthActive(int[] arr, int n) {
        int count = 0;

        for(int i = 0; i < arr.length; ++i) {
            if (arr[i] != -1979) {
                if (count == n) {
                    return arr[i];
                }

                ++count;
            }
        }

        return -1979;
    }

    /**
     * Clears the draw list and adds markers, the pickup if present, the target, the player and the
     * obstacles. Depth is each sprite's bottom edge, or for the player its position plus twice the
     * hit radius.
     */
    private void collectGameSprites() {
        for(int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = null;
        }

        clearSlots(this.spriteX);
        clearSlots(this.spriteY);
        clearSlots(this.spriteDepth);
        clearSlots(this.spriteFrame);

        for(int i = 29; i >= 0; --i) {
            if (markerX[i] != -1979) {
                this.addSprite(markerSprite, markerX[i], markerY[i], markerY[i] + markerWidth, 0);
            }
        }

        if (pickupX != -1979) {
            this.addSprite(pickupSprite, pickupX - pickupHalfWidth, pickupY - pickupHalfHeight, pickupY + pickupHalfHeight, pickupSprite.getFrame());
        }

        this.addSprite(targetSprite, targetX - targetHalfWidth, targetY - targetHalfHeight, targetY + targetHalfHeight, targetSprite.getFrame());
        this.addSprite(playerSprite, playerX - playerHalfWidth, playerY - playerHalfHeight, playerY + (playerHitRadius << 1), playerSprite.getFrame());
        int ballFrame = 0;
        // Bonus 1 shows obstacles with frame 1 and bonus 2 with frame 2. In the last 50 ticks the
        // frame alternates with 0 on each tick so the ball blinks before the bonus ends.
        if (bonusTimer > 0) {
            if (bonusType == 1) {
                ballFrame = 1;
                if (bonusTimer <= 50) {
                    ballFrame = bonusTimer % 2;
                }
            }

            if (bonusType == 2) {
                ballFrame = 2;
                if (bonusTimer <= 50 && (ballFrame = bonusTimer % 2) == 1) {
                    ballFrame = 2;
                }
            }
        }

        for(int i = obstacleX.length - 1; i >= 0; --i) {
            if (obstacleX[i] != -1979) {
                this.addSprite(ballSprite, obstacleX[i] - ballHalfWidth, obstacleY[i] - ballHalfHeight, obstacleY[i] + ballHeight, ballFrame);
            }
        }

    }

    private void sortGameSprites() {
        int n = countNonNull(this.sprites);
        // The sort covers only the filled prefix, from 0 to n - 1.
        sortByDepth(this.sprites, this.spriteX, this.spriteY, this.spriteDepth, this.spriteFrame, 0, n - 1);
    }

    /**
     * For the i-th entry it finds the i-th filled sprite slot and the i-th filled value in each
     * coordinate array, then positions, frames and paints that sprite.
     */
    private void renderGameSprites(Graphics g) {
        int n = countNonNull(this.sprites);

        for(int i = 0; i < n; ++i) {
            Sprite spr = null;
            int filtered = 0;

            for(int j = 0; j < this.sprites.length; ++j) {
                if (this.sprites[j] != null) {
                    if (filtered == i) {
                        spr = this.sprites[j];
                        break;
                    }

                    ++filtered;
                }
            }

            spr.setPosition(getNthActive(this.spriteX, i), getNthActive(this.spriteY, i));
            spr.setFrame(getNthActive(this.spriteFrame, i));
            spr.paint(g);
        }

    }

    /**
     * The bonus name rises during the first 40 ticks of a bonus, as the timer goes from 200 down
     * to 160. v = (40 - (timer - 160)) / 2, so at 180 the name is 10 px above the pickup box.
     */
    private void drawBonusOverlay(Graphics g) {
        // The label is chosen by pickupKind and placed at the box of the pickup just taken; both
        // still describe the latest pickup while the label shows.
        if (bonusTimer > 0 && bonusTimer >= 160) {
            g.setClip(0, 10, 360, 360);
            int v = (40 - (bonusTimer - 160)) / 2;
            if (pickupKind == 0) {
                g.setColor(2064159);
                g.drawString(this.lookupString("30"), pickupBox.x - 5, pickupBox.y - v, 20);
            }

            if (pickupKind == 1) {
                g.setColor(2064159);
                g.drawString(this.lookupString("31"), pickupBox.x - 5, pickupBox.y - v, 20);
            }

            if (pickupKind == 2) {
                g.setColor(16711680);
                g.drawString(this.lookupString("32"), pickupBox.x - 5, pickupBox.y - v, 20);
            }

            if (pickupKind == 3) {
                g.setColor(16711680);
                g.drawString(this.lookupString("33"), pickupBox.x - 5, pickupBox.y - v, 20);
            }
        }

    }

    /**
     * Sets the shot count from stage % 8 and the stage / 8 cycle, lays out markers for the stage
     * type, and places the player, target and three obstacles on free spots. It finishes by tiling
     * a fresh 360 by 360 pitch image.
     */
    private void setupLevel() {
        switch(stage % 8) {
            case 0:
            case 1:
                shotsLeft = 5;
                break;
            case 2:
            case 3:
                shotsLeft = 8;
                break;
            case 4:
            case 5:
                shotsLeft = 12;
                break;
            case 6:
            case 7:
                shotsLeft = 15;
        }

        // Example: stage 10 gives 10 % 8 = 2, so 8 shots, plus 2 for one full cycle, which is 10.
        int extraRounds = stage / 8;

        for(int i = 0; i < extraRounds; ++i) {
            shotsLeft += 2;
        }

        topBarHeight = 4 + ballIconSize;
        pickupX = -1979;
        spawnCooldown = 4;
        int type = stage % 8;
        clearSlots(markerX);
        int startX;
        int startY;
        int i;
        // Type 1 is a single row of five touching markers centred across the middle.
        if (type == 1) {
            startX = (360 - 5 * markerWidth) / 2;
            startY = (360 - topBarHeight) / 2 + topBarHeight - markerSpacing;

            for(i = 0; i < 5; ++i) {
                markerX[i] = startX + i * markerWidth;
                markerY[i] = startY;
            }
        }

        // Type 2 is two vertical columns of five markers, at one third and two thirds of the
        // width.
        if (type == 2) {
            startX = 120 - markerWidth;
            startY = (360 - topBarHeight - 5 * markerSpacing) / 2 + topBarHeight;

            for(i = 0; i < 5; ++i) {
                markerX[i] = startX;
                markerY[i] = startY + i * markerSpacing;
                markerX[i + 5] = startX + 120 + markerWidth;
                markerY[i + 5] = markerY[i];
            }
        }

        // Type 3 has three markers near the top left, three near the bottom right and one in the
        // centre.
        if (type == 3) {
            markerX[0] = markerWidth << 1;
            markerY[0] = (markerSpacing << 1) + topBarHeight;
            markerX[1] = markerWidth * 3;
            markerY[1] = (markerSpacing << 1) + topBarHeight;
            markerX[2] = markerWidth << 1;
            markerY[2] = markerSpacing * 3 + topBarHeight;
            markerX[3] = 360 - markerWidth * 3;
            markerY[3] = 360 - (markerSpacing << 2);
            markerX[4] = 360 - (markerWidth << 2);
            markerY[4] = 360 - markerSpacing * 3;
            markerX[5] = 360 - markerWidth * 3;
            markerY[5] = 360 - markerSpacing * 3;
            markerX[6] = (360 - markerWidth) / 2;
            markerY[6] = (360 - markerSpacing - topBarHeight) / 2 + topBarHeight;
        }

        // Types 4 and 5 share four clusters of three markers, one near each corner; type 5 adds a
        // centre marker.
        if (type == 4 || type == 5) {
            markerX[0] = markerWidth * 3;
            markerY[0] = (markerSpacing << 1) + topBarHeight;
            markerX[1] = markerWidth << 1;
            markerY[1] = markerSpacing * 3 + topBarHeight;
            markerX[2] = markerWidth * 3;
            markerY[2] = markerSpacing * 3 + topBarHeight;
            markerX[3] = 360 - (markerWidth << 2);
            markerY[3] = 360 - (markerSpacing << 2);
            markerX[4] = 360 - markerWidth * 3;
            markerY[4] = 360 - (markerSpacing << 2);
            markerX[5] = 360 - (markerWidth << 2);
            markerY[5] = 360 - markerSpacing * 3;
            markerX[6] = 360 - (markerWidth << 2);
            markerY[6] = (markerSpacing << 1) + topBarHeight;
            markerX[7] = 360 - markerWidth * 3;
            markerY[7] = markerSpacing * 3 + topBarHeight;
            markerX[8] = 360 - (markerWidth << 2);
            markerY[8] = markerSpacing * 3 + topBarHeight;
            markerX[9] = markerWidth * 3;
            markerY[9] = 360 - (markerSpacing << 2);
            markerX[10] = markerWidth << 1;
            markerY[10] = 360 - (markerSpacing << 2);
            markerX[11] = markerWidth * 3;
            markerY[11] = 360 - markerSpacing * 3;
        }

        if (type == 5) {
            markerX[12] = (360 - markerWidth) / 2;
            markerY[12] = (360 - markerSpacing - topBarHeight) / 2 + topBarHeight;
        }

        // Type 6 places a horizontal run from each side toward the centre and a vertical column
        // from the top and bottom. The counts are derived from the marker width and spacing.
        if (type == 6) {
            startX = 180 / markerWidth - 2;
            startY = 180 / markerSpacing - 6;
            int rowStartX = 2 * markerWidth;
            int rowY = (360 - topBarHeight) / 2 + topBarHeight - markerSpacing;

            for(int j = 0; j < startX; ++j) {
                markerX[j] = rowStartX + j * markerWidth;
                markerY[j] = rowY;
                markerX[j + startX] = 360 - rowStartX - j * markerWidth - markerWidth;
                markerY[j + startX] = rowY;
            }

            int columnX = (360 - markerWidth) / 2;
            int columnStartY = 2 * markerSpacing;

            for(i = 0; i < startY; ++i) {
                markerX[i + 10] = columnX;
                markerY[i + 10] = columnStartY + i * markerSpacing;
                markerX[10 + (startY << 1) - i] = columnX;
                markerY[10 + (startY << 1) - i] = 360 - columnStartY - i * markerSpacing - markerSpacing;
            }
        }

        // Type 7 uses nine markers in a three-by-three grid pattern around the pitch.
        if (type == 7) {
            markerX[0] = markerWidth << 1;
            markerY[0] = (360 - topBarHeight) / 2 + topBarHeight - markerSpacing;
            markerX[1] = 360 - markerWidth * 3;
            markerY[1] = (360 - topBarHeight) / 2 + topBarHeight - markerSpacing;
            markerX[2] = (360 - markerWidth) / 2;
            markerY[2] = markerSpacing * 3;
            markerX[3] = (360 - markerWidth) / 2;
            markerY[3] = 360 - (markerSpacing << 2);
            markerX[4] = markerWidth << 1;
            markerY[4] = markerSpacing * 3;
            markerX[5] = 360 - markerWidth * 3;
            markerY[5] = 360 - (markerSpacing << 2);
            markerX[6] = 360 - markerWidth * 3;
            markerY[6] = markerSpacing * 3;
            markerX[7] = markerWidth << 1;
            markerY[7] = 360 - (markerSpacing << 2);
            markerX[8] = (360 - markerWidth) / 2;
            markerY[8] = (360 - topBarHeight) / 2 + topBarHeight - markerSpacing;
        }

        // The player's spot is drawn from the whole screen, and any spot inside the top bar counts
        // as blocked.
        do {
            playerX = randomInt(360);
            playerY = randomInt(360);
            updatePlayerBox(playerX, playerY);
        } while(isBlocked(playerX, playerY));

        // Particles and obstacles from the previous stage are cleared before new obstacles spawn.
        clearSlots(fxX);
        clearSlots(obstacleX);
        clearSlots(obstacleY);
        clearSlots(obstacleDir);
        clearSlots(obstacleSpeed);
        this.placeTarget();

        for(i = 0; i < 3; ++i) {
            this.spawnObstacle();
        }

        this.pitchImage = null;
        hudDirty = true;
        bonusTimer = 0;
        if (this.pitchImage == null) {
            this.pitchImage = Image.createImage(360, 360);
        }

        Graphics pitchGraphics = this.pitchImage.getGraphics();

        for(startX = 0; startX < 360; startX += tileSize) {
            for(startY = 0; startY < 360; startY += tileSize) {
                pitchGraphics.drawImage(this.images[5], startX, startY, 20);
            }
        }

    }

    /**
     * Re-checks for a save each time. Row 0 moves to row 1 if the save is gone.
     */
    private void openMainMenu() {
        hasProgress = checkProgressExists();
        if (menuIndex == 0 && !hasProgress) {
            menuIndex = 1;
        }

        this.playMenuMusic();
        screenState = 3;
        this.repaint();
        this.serviceRepaints();
    }

    private void openPauseMenu() {
        menuIndex = 0;
        screenState = 17;
        this.repaint();
    }

    /**
     * Every score change goes through here so that the HUD is redrawn.
     */
    private static void addScore(int points) {
        score += points;
        hudDirty = true;
    }

    /**
     * This is called once per target hit. The cooldown is 4 hits at level start, then 4..6 after
     * each pickup. A new pickup replaces any one still on the pitch, and its kind is 0..3.
     */
    private void spawnPickup() {
        if (spawnCooldown > 0) {
            --spawnCooldown;
        } else {
            int minY = topBarHeight + targetHalfHeight;

            do {
                pickupX = randomInt(360);
                pickupY = randomInt(360 - minY) + minY;
                updatePickupBox(pickupX, pickupY);
            } while(isBlocked(pickupX, pickupY));

            pickupKind = randomInt(4);
            spawnCooldown = 4 + randomInt(3);
        }
    }

    /**
     * Fills the highest free slot. The spot must be at least 10 pixels from the player on both
     * axes and not blocked, and each direction of failure is retried. Only directions 0 to 2 are
     * drawn; direction 3 arises only when a ball moving up turns back. Nothing spawns when no slot
     * is free.
     */
    private void spawnObstacle() {
        for(int i = obstacleX.length - 1; i >= 0; --i) {
            if (obstacleX[i] == -1979) {
                // retry until a free spot away from the player is found
                while(true) {
                    obstacleX[i] = randomInt(360);
                    if (Math.abs(obstacleX[i] - playerX) >= 10) {
                        do {
                            obstacleY[i] = randomInt(360 - (topBarHeight + 10)) + (topBarHeight + 10);
                        } while(Math.abs(obstacleY[i] - playerY) < 10);

                        updateObstacleBox(obstacleX[i], obstacleY[i]);
                        if (!isBlocked(obstacleX[i], obstacleY[i])) {
                            spawnEffect(obstacleX[i], obstacleY[i], 15541002, 12);
                            obstacleDir[i] = randomInt(3);
                            obstacleSpeed[i] = randomInt(5) + 3;
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * A point is blocked when it lies within a marker's box, edges included. dx and dy are the
     * distances from the point to the marker's far edges. A point is also blocked when it is off
     * the screen or above the top bar.
     */
    private static boolean isBlocked(int px, int py) {
        for(int i = markerX.length - 1; i >= 0; --i) {
            if (markerX[i] != -1979) {
                int dx = markerX[i] + markerWidth - px;
                if (dx >= 0 && dx <= markerWidth) {
                    int dy = markerY[i] + markerHeight - py;
                    if (dy >= 0 && dy <= markerHeight) {
                        return true;
                    }
                }
            }
        }

        if (px < 0) {
            return true;
        } else if (px > 360) {
            return true;
        } else if (py < topBarHeight) {
            return true;
        } else if (py > 360) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The box starts at the pickup's centre line and spans its lower half.
     */
    private static void updatePickupBox(int px, int py) {
        int h = pickupHalfHeight;
        int x = px - pickupHalfWidth;
        int y = py - pickupHalfHeight;
        pickupBox.set(x, y + h, pickupHalfWidth << 1, h);
    }

    /**
     * The box covers the lower half of the target sprite, from ty down by targetHalfHeight.
     */
    private static void updateTargetBox(int tx, int ty) {
        int h = targetHalfHeight;
        int x = tx - targetHalfWidth;
        int y = ty - targetHalfHeight;
        targetBox.set(x, y + h, targetWidth, h);
    }

    /**
     * A square with side equal to half the ball height, set half of that in from the left and down
     * by the full half height.
     */
    private static void updateObstacleBox(int ox, int oy) {
        int d = ballHalfHeight;
        int x = ox - ballHalfWidth;
        int y = oy - ballHalfHeight;
        obstacleBox.set(x + d / 2, y + d, d, d);
    }

    /**
     * A square of side d, the hit radius, set d / 2 in from the left and 2d down from the top.
     * Example: a 48-pixel frame gives d = 16 and a box covering the bottom 16 pixels.
     */
    private static void updatePlayerBox(int px, int py) {
        int d = playerHitRadius;
        int x = px - playerHalfWidth;
        int y = py - playerHalfHeight;
        playerBox.set(x + d / 2, y + d * 2, d, d);
    }

    /**
     * Moves each obstacle, bounces it back from blockers and edges, then tests it against the
     * player.
     */
    private void updateObstacles() {
        int n = obstacleX.length;

        for(int i = 0; i < n; ++i) {
            if (obstacleX[i] != -1979) {
                int speed = obstacleSpeed[i];
                // Bonus 0 nearly stops obstacles, at 1 pixel on odd ticks and 0 on even ticks.
                if (bonusTimer > 0 && bonusType == 0) {
                    speed = 0;
                    if (bonusTimer % 2 == 1) {
                        speed = 1;
                    }
                }

                int nx = obstacleX[i];
                int ny = obstacleY[i];
                switch(obstacleDir[i]) {
                    case 0:
                        nx -= speed;
                        break;
                    case 1:
                        nx += speed;
                        break;
                    case 2:
                        ny -= speed;
                        break;
                    case 3:
                        ny += speed;
                }

                updateObstacleBox(nx, ny);
                // A blocked step reverses direction and leaves the obstacle where it was for this
                // tick.
                if (isBlocked(nx, ny)) {
                    switch(obstacleDir[i]) {
                        case 0:
                            obstacleDir[i] = 1;
                            break;
                        case 1:
                            obstacleDir[i] = 0;
                            break;
                        case 2:
                            obstacleDir[i] = 3;
                            break;
                        case 3:
                            obstacleDir[i] = 2;
                    }
                } else {
                    obstacleX[i] = nx;
                    obstacleY[i] = ny;
                }

                // The box is rebuilt at the obstacle's actual position, since the blocking test
                // above left it at the attempted one.
                updateObstacleBox(obstacleX[i], obstacleY[i]);
                if (obstacleBox.intersects(playerBox)) {
                    // Under bonus 1, touching a ball removes it and scores 40 instead of costing a
                    // life.
                    if (bonusTimer > 0 && bonusType == 1) {
                        addScore(40);
                        obstacleX[i] = -1979;
                    } else {
                        --lives;
                        hudDirty = true;
                        // Losing the last life deletes the save and ends the game. Otherwise the
                        // stage will be rebuilt.
                        if (lives <= 0) {
                            deleteProgress();
                            screenState = 15;
                        } else {
                            screenState = 12;
                        }

                        // Stops processing the rest of the obstacles once a life is lost this
                        // tick.
                        return;
                    }
                }
            }
        }

    }

    static {
        // Fixed pool sizes are set here: 40 particles, 30 markers and 100 obstacles. The font is
        // the small plain system font, and every text measurement uses it.
        textBuffer = new StringBuffer();
        imageCount = 0;
        imageIndex = 0;
        imagesLoaded = false;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        stateTimer = 3000;
        lastFrameTime = 0L;
        settingsStore = null;
        progressStore = null;
        playerName = "";
        fxX = new int[40];
        fxY = new int[40];
        fxVelX = new int[40];
        fxVelY = new int[40];
        fxAccelX = new int[40];
        fxAccelY = new int[40];
        fxColor = new int[40];
        fxSize = new int[40];
        fxLife = new int[40];
        random = new Random();
        sfxKickData = new byte[]{2, 74, 58, -128, 64, 0, -13, 72, 34, -61, 76, 53, 2, -84, 34, -64, 0};
        sfxWhistleData = new byte[]{2, 74, 58, -128, 64, 0, -46, -56, 49, 3, -112, 35, 18, -80, 0};
        playerBox = new Hitbox();
        targetBox = new Hitbox();
        pickupBox = new Hitbox();
        markerX = new int[30];
        markerY = new int[30];
        obstacleX = new int[100];
        obstacleY = new int[100];
        obstacleDir = new int[100];
        obstacleSpeed = new int[100];
        obstacleBox = new Hitbox();
    }
}
