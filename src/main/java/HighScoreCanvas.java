/*
 * Shows a nine-row score table per slot, lets the player edit a name and a second code field with
 * keypad multi-tap or an on-screen keyboard, and keeps the table in a record store. The integer
 * mode decides what paintScreen draws and how keyPressed and pointerPressed react: 0 and 1 are the
 * edit screens, 2 is the table, and 3 to 8 are message screens, of which 3, 5 and 8 also draw a
 * moving stripe. Mode changes go through setMode, which picks the message lines and starts or
 * drops the repaint thread that run loops on. submitScore sends an XOR-scrambled, hex-encoded
 * request through fetchUrl, and insertRecord places a score into the parallel per-slot arrays that
 * loadScores and saveScores read and write in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// High score canvas
public final class HighScoreCanvas extends GameCanvas implements Runnable {

    /**
     * Repaint thread. run keeps looping only while this field still refers to it, so setting it to
     * null or to a newer thread ends the old loop.
     */
    private Thread thread = null;
    private Font font = null;
    /**
     * Message lines for modes 3 to 8, built by setMode and drawn centred by drawLines.
     */
    private Vector lines = null;
    private MenuRenderer view = null;
    /**
     * Edit buffers for the two fields. openEditor replaces them with new StringBuffer objects.
     */
    StringBuffer firstText = new StringBuffer();
    StringBuffer secondText = new StringBuffer();
    private boolean cursorVisible = false;
    /**
     * Letters of the last keypad digit pressed, or a single label from the on-screen keyboard.
     * charIndex picks the current letter from it.
     */
    private String keyLetters = null;
    private String namePrefix = null;
    /**
     * Field being edited: 0 for the first field, 1 for the second. editChar ignores any other
     * value.
     */
    private int activeField = 0;
    /**
     * Outer index into every per-slot array. The constructor builds arrays one slot deep and sets
     * slotCount to 1, so only slot 0 exists.
     */
    int slot = 0;
    /**
     * Length of the active field's text. It is shared by both fields, so a switch of field has to
     * go through openEditor, which resets it to the new field's length. editChar stops appending
     * at 8.
     */
    private int cursorPos = 0;
    /**
     * Highlighted table row, from 0 to 8.
     */
    int selectedRow = 0;
    private int rowHeight = 0;
    private int charIndex = 0;
    private int slotCount = 0;
    private int selectKeyCode = 0;
    private int fieldHeight = 0;
    private int firstLabelY = 0;
    private int firstLabelX = 0;
    public int firstColor = 0;
    public int firstFieldY = 0;
    public int firstFieldX = 0;
    public int firstFieldWidth = 0;
    private int secondLabelY = 0;
    private int secondLabelX = 0;
    public int secondColor = 0;
    private int secondFieldY = 0;
    public int secondFieldX = 0;
    public int secondFieldWidth = 0;
    private int mode = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Horizontal shift of the stripe in modes 3, 5 and 8. run keeps it between 0 and 2 * cellSize
     * - 1.
     */
    private int animOffset = 0;
    public int clipX = 0;
    public int clipY = 0;
    public int clipWidth = 0;
    public int fillColor = 0xffffff;
    private int cellSize = 0;
    public int listX = 0;
    public int listY = 0;
    public int listWidth = 0;
    public int listHeight = 0;
    /**
     * Menu text index for the left soft-key label on the table screen.
     */
    int hintIndex = 0;
    /**
     * Time of the last handled key in the edit modes. A press of the same digit within 500 ms
     * cycles letters instead of adding one.
     */
    private long lastKeyTime = 0;
    /**
     * Parallel tables indexed [slot][row]. Row 0 holds the highest score, and a rank of -1 means
     * no rank number is drawn.
     */
    int[][] ids = null;
    int[][] ranks = null;
    /**
     * Marks rows entered from this device. canInsert and insertRecord limit how many of them stay
     * in the table.
     */
    private boolean[][] own = null;
    /**
     * Rows that cannot be submitted. Selecting one starts a RankingWorker instead of a
     * SubmitWorker. The constructor's defaults are all locked.
     */
    boolean[][] locked = null;
    String[][] names = null;
    String[][] codes = null;
    private int[][] scores = null;
    String currentName = "";
    /**
     * On-screen keyboard labels: indices 0 to 9 are the top row, 10 to 18 the second, 19 to 25 the
     * third, and 26 is the space bar. pressedKey indexes into this array.
     */
    private String[] keyLabels = { "Q", "W", "E", "R", "T", "Y", "U", "I",
            "O", "P", "A", "S", "D", "F", "G", "H", "J", "K", "L", "Z", "X",
            "C", "V", "B", "N", "M", " " };
    private int keyWidth;
    private int keyAreaHeight;
    private int keyRow;
    private int keyboardX;
    private int keyboardY;
    /**
     * Index into keyLabels of the key under the pointer, or -99 when no key is held.
     */
    private int pressedKey = -99;
    private int lastKeyCode;
    /**
     * The hex-encoded request from submitScore is appended directly after this prefix.
     */
    String serviceUrl = "http://scores.example/scoreservice.php?a=";
    /**
     * A response starting with this prefix carries the new row id right after it.
     */
    String okPrefix = "ss:OK";
    private String errorPrefix = "ss:ER";
    /**
     * Record id of each slot's stored table, or -1 when saveScores must add a new record.
     */
    private int[] recordIds = null;

    /**
     * Counts own rows in the current slot, giving 0 to 9.
     */
    int countOwn() {
        int count = 0;
        for (int i1 = 8; i1 >= 0; --i1) {
            if (own[slot][i1]) {
                ++count;
            }
        }

        return count;
    }

    /**
     * True when points is positive and either beats the lowest row, scores[slot][8], or fewer than
     * three own rows exist. With a lowest score of 10 and three own rows, 10 points gives false
     * and 11 gives true.
     */
    public final boolean canInsert(int points) {
        return !(scores[slot][8] >= points && countOwn() >= 3) && points > 0;
    }

    public HighScoreCanvas(String namePrefix, MenuRenderer view, 
            Font font, int x0, int y0, int x1, int y1, int localListY, int w0, int listHeight) {
        super(false);
        setFullScreenMode(true);
        this.namePrefix = namePrefix; // set player name prefix
        this.view = view;
        this.font = font;
        // Starts on the table screen. mode is set directly, without setMode, so no repaint thread
        // is started here.
        mode = 2;
        slotCount = 1;
        listX = 5;
        this.listY = localListY;
        this.listWidth = 350;
        this.listHeight = listHeight;
        hintIndex = 10;
        selectKeyCode = -7;
        keyLetters = "";
        // Cell edge for the stripe, rounded down to a multiple of 5. A width of 360 gives 360 / 50
        // = 7, then 7 * 5 = 35.
        cellSize = getWidth() / 50 * 5;
        
        // Construct records
        recordIds = new int[1];
        ids = new int[1][9];
        ranks = new int[1][9];
        own = new boolean[1][9];
        locked = new boolean[1][9];
        names = new String[1][9];
        codes = new String[1][9];
        scores = new int[1][9];
        
        // initialize data
        for (int i0 = 0; i0 <= 0; ++i0) {
            recordIds[0] = -1;
            
            for (int i1 = 0; i1 < 9; ++i1) {
                ids[0][i1] = -1;
                // Defaults are ranks 1 to 9 with scores 90 down to 10, so row order matches
                // descending score.
                ranks[0][i1] = i1 + 1;
                names[0][i1] = "PLAYER";
                codes[0][i1] = "";
                scores[0][i1] = (9 - i1) * 10;
                own[0][i1] = false;
                locked[0][i1] = true;
            }
        }

        // Must come after the defaults are filled: if the store cannot be read, saveScores writes
        // these defaults using recordIds[0] = -1.
        loadScores();
        slot = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        fieldHeight = font.getHeight() + 6;
        rowHeight = font.getHeight() + 6;
        // First field defaults
        firstFieldX = 10;
        firstLabelX = firstFieldX + 3;
        setFirstRowY(0);
        secondFieldX = 10;
        secondLabelX = secondFieldX + 3;
        // Places the second label just below the first field, which gives the most compact layout
        // before any spreading.
        setSecondRowY(firstFieldY + 6 + font.getHeight());
        int bottomY;
        // bottomY is the bottom of the second field. With a font height of 20 and a height of 360,
        // rowHeight is 26 and bottomY is 66 + 26 = 92, which is below 334.
        if ((bottomY = secondFieldY + 6 + font.getHeight()) < screenHeight
                - rowHeight) {
            // spread the spare height evenly over the two fields
            int gap = (screenHeight - rowHeight - bottomY) / 3;
            setFirstRowY(gap);
            setSecondRowY(secondLabelY + (gap << 1));
        }

        firstColor = 16777215;
        firstFieldWidth = screenWidth - 20;
        secondColor = 16777215;
        secondFieldWidth = screenWidth - 20;
        // The stripe strip is one cell high, inset one cell from each side, and sits two cells
        // above the bottom edge.
        clipX = cellSize + 2;
        clipY = screenHeight - (cellSize << 1) - 2;
        clipWidth = screenWidth - (cellSize << 1) - 4;
        // The key grid assumes a 360 by 360 screen. keyboardX parses as (360 - 340) >> 1 = 10, and
        // the six-key-high area starts at y = 360 - 204 = 156.
        keyWidth = 34;
        keyAreaHeight = 6 * keyWidth;
        keyboardX = 360 - keyWidth * 10 >> 1;
        keyboardY = 360 - keyAreaHeight;
    }

    /**
     * Draws the current mode into the off-screen buffer and flushes it. Key handlers call it after
     * state changes, and run calls it on every loop.
     */
    public final void paintScreen() {
        Graphics g = getGraphics();
        switch (mode) {
        case 0:
        case 1: {
            view.paintMenu(g);
            g.setFont(font);
            boolean firstActive = activeField == 0;
            g.setColor(firstColor);
            g.drawString(view.getMenuText(0), firstLabelX + 3,
                    firstLabelY, 20);
            view.drawPanel(g, firstFieldX, firstFieldY,
                    firstFieldWidth, fieldHeight);
            g.drawString(firstText.toString(), firstFieldX + 3,
                    firstFieldY + 3, 20);
            // cursorVisible is toggled by run, which makes the cursor blink.
            if (firstActive && cursorVisible) {
                int cursorX = firstFieldX + 3
                        + font.stringWidth(firstText.toString());
                g.drawLine(cursorX, firstFieldY + 3, cursorX, firstFieldY + 3
                        + font.getHeight());
            }

            if (mode == 1) {
                g.setFont(font);
                boolean secondActive = activeField == 1;
                g.setColor(secondColor);
                g.drawString(view.getMenuText(1), secondLabelX + 3,
                        secondLabelY, 20);
                view.drawPanel(g, secondFieldX, secondFieldY,
                        secondFieldWidth, fieldHeight);
                g.drawString(secondText.toString(), secondFieldX + 3,
                        secondFieldY + 3, 20);
                if (secondActive && cursorVisible) {
                    int cursorX = secondFieldX + 3
                            + font.stringWidth(secondText.toString());
                    g.drawLine(cursorX, secondFieldY + 3, cursorX, secondFieldY
                            + 3 + font.getHeight());
                }
            }

            // The right label uses text 10 while the field is empty and text 3 otherwise. This
            // matches keyPressed, where the right soft key leaves the editor on empty text and
            // deletes a character otherwise.
            drawLeftKey(g, view.getMenuText(2));
            drawRightKey(g, view
                    .getMenuText(cursorPos == 0 ? 10 : 3));
            // on-screen keyboard: three letter rows and a space bar
            int textOffsetY = keyWidth - font.getHeight() >> 1;
            int textOffsetX = keyWidth - font.stringWidth("X") >> 1;
            g.setClip(0, 0, 360, 360);

            // Top row: ten keys. The key under the pointer gets the darker fill, and a 3-pixel
            // white bar is drawn under each key.
            for (int col = 0; col < 10; ++col) {
                if (col != pressedKey) {
                    g.setColor(4304667);
                } else {
                    g.setColor(2056969);
                }

                g.fillRect(col * keyWidth + keyboardX,
                        keyboardY, keyWidth, keyWidth);
                g.setColor(16777215);
                g.drawRect(col * keyWidth + keyboardX,
                        keyboardY, keyWidth, keyWidth);
                g.fillRect(col * keyWidth + keyboardX,
                        keyboardY + keyWidth, keyWidth, 3);
                g.drawString(keyLabels[col], col * keyWidth
                        + keyboardX + textOffsetX, keyboardY + textOffsetY, 20);
            }

            int col = 0;

            // Second row: nine keys shifted half a key right, using labels 10 to 18.
            while (col < 9) {
                if (col + 10 != pressedKey) {
                    g.setColor(4304667);
                } else {
                    g.setColor(2056969);
                }

                g.fillRect((keyWidth >> 1) + col * keyWidth
                        + keyboardX, keyboardY + keyWidth,
                        keyWidth, keyWidth);
                g.setColor(16777215);
                g.drawRect((keyWidth >> 1) + col * keyWidth
                        + keyboardX, keyboardY + keyWidth,
                        keyWidth, keyWidth);
                g.fillRect((keyWidth >> 1) + col * keyWidth
                        + keyboardX, keyboardY + keyWidth
                        + keyWidth, keyWidth, 3);
                g.drawString(keyLabels[col + 10], (keyWidth >> 1) + col
                        * keyWidth + keyboardX + textOffsetX, keyboardY
                        + keyWidth + textOffsetY, 20);
                ++col;
            }

            col = 0;

            // Third row: seven keys shifted one and a half keys right, using labels 19 to 25.
            while (col < 7) {
                if (col + 19 != pressedKey) {
                    g.setColor(4304667);
                } else {
                    g.setColor(2056969);
                }

                g.fillRect(
                        (keyWidth >> 1) + keyWidth + col * keyWidth
                                + keyboardX, keyboardY
                                + (keyWidth << 1), keyWidth,
                        keyWidth);
                g.setColor(16777215);
                g.drawRect(
                        (keyWidth >> 1) + keyWidth + col * keyWidth
                                + keyboardX, keyboardY
                                + (keyWidth << 1), keyWidth,
                        keyWidth);
                g.fillRect(
                        (keyWidth >> 1) + keyWidth + col * keyWidth
                                + keyboardX, (keyWidth << 1)
                                + keyWidth + keyboardY, keyWidth, 3);
                g.drawString(
                        keyLabels[col + 19],
                        (keyWidth >> 1) + keyWidth + col * keyWidth
                                + keyboardX + textOffsetX, (keyWidth << 1)
                                + textOffsetY + keyboardY, 20);
                ++col;
            }

            // Space bar, label 26: five keys wide, starting two and a half keys in on the fourth
            // row.
            if (26 != pressedKey) {
                g.setColor(4304667);
            } else {
                g.setColor(2056969);
            }

            g.fillRect((keyWidth >> 1) + (keyWidth << 1)
                    + keyboardX, (keyWidth << 1) + keyWidth
                    + keyboardY, keyWidth * 5, keyWidth);
            g.setColor(16777215);
            g.drawRect((keyWidth >> 1) + (keyWidth << 1)
                    + keyboardX, (keyWidth << 1) + keyWidth
                    + keyboardY, keyWidth * 5, keyWidth);
            g.fillRect((keyWidth >> 1) + (keyWidth << 1)
                    + keyboardX, (keyWidth << 2) + keyboardY,
                    keyWidth * 5, 3);
            break;
        }
        case 2: {
            view.paintMenu(g);
            int width = listWidth;
            // rowH is the row height. Rank numbers are right-aligned just left of textX (anchor 24
            // is TOP|RIGHT), and names start at textX.
            int rowH = 4 + font.getHeight();
            int textX = 2 + font.stringWidth("999") + 3;
            int scrollY = 0;

            // Scrolls up so the selected row's bottom stays visible. With rowH 24, listHeight 150
            // and selectedRow 8, the bottom is 216, so scrollY = 150 - 216 = -66.
            if (rowH * (selectedRow + 1) > listHeight) {
                scrollY += listHeight - rowH * (selectedRow + 1);
            }

            g.translate(listX, listY + scrollY);
            g.setFont(font);
            // The clip starts at -scrollY because the origin was moved up by scrollY, which keeps
            // the clip on the list's fixed window.
            g.setClip(0, -scrollY, listWidth, listHeight);
            boolean gapShown = false;
            boolean gapSelected = false;

            for (int row = 0; row < 9; ++row) {
                int rowY = rowH * row;

                // the first skip in the ranking is shown as an ellipsis row
                if (!gapShown && row < 8
                        && (ranks[slot][row + 1] == -1
                                || ranks[slot][row + 1] > ranks[slot][row]
                                        + 1)) {
                    view.drawRowBackground(g, 0, rowY, width, rowH, false,
                            row == selectedRow);
                    g.drawString("...", textX, rowY + 2, 20);
                    gapShown = true;
                    gapSelected = row == selectedRow;
                } else {
                    view.drawRowBackground(g, 0, rowH * row, width, rowH,
                            own[slot][row], row == selectedRow);

                    // Rows ranked -1 show a name and score but no number.
                    if (ranks[slot][row] != -1) {
                        g.drawString(
                                String.valueOf(ranks[slot][row]),
                                textX - 3,
                                rowY + 2,
                                24);
                    }

                    g.drawString(names[slot][row], textX, rowY + 2, 20);
                    g.drawString(
                            String.valueOf(scores[slot][row]),
                            listWidth - 2 - 3,
                            rowY + 2,
                            24);
                }
            }

            // Undoes the translation and restores the full-screen clip before the soft-key labels
            // are drawn.
            g.translate(-listX, -listY - scrollY);
            g.setClip(0, 0, screenWidth, screenHeight);
            drawLeftKey(g, view.getMenuText(hintIndex));
            drawRightKey(
                    g,
                    view.getMenuText(locked[slot][selectedRow]
                            || gapSelected ? 11
                            : 4));
            break;
        }
        case 3:
        case 5:
        case 8: {
            view.paintMenu(g);
            drawLines(g);
            g.setClip(clipX, clipY, clipWidth, cellSize);
            boolean on = true;
            g.setColor(fillColor);

            // Fills every other cell across the width plus one, shifted by animOffset, inside the
            // strip clip. The extra cell covers the gap left by the shift.
            for (int i = 0; i <= screenWidth / cellSize; ++i) {
                if (on) {
                    g.fillRect(cellSize * i + animOffset, clipY,
                            cellSize, cellSize);
                }

                if (on) {
                    on = false;
                } else {
                    on = true;
                }
            }
            break;
        }
        // Modes 4, 6 and 7 show only the wrapped message, with no animation.
        case 4: 
        case 6: 
        case 7:
            view.paintMenu(g);
            drawLines(g);
        }
        flushGraphics();
    }

    private void drawLines(Graphics g) {
        // Centres the block of lines vertically. Three lines with a font height of 20 on a
        // 360-pixel screen start at 180 - 30 = 150. Anchor 17 is TOP|HCENTER.
        int y = (screenHeight >> 1) - (lines.size() * font.getHeight() >> 1);
        g.setFont(font);

        for (int i = 0; i < lines.size(); ++i) {
            g.drawString((String) lines.elementAt(i), screenWidth >> 1, y,
                    17);
            y += font.getHeight();
        }
    }

    private void drawLeftKey(Graphics g, String text) {
        view.drawLeftLabel(g, text);
    }

    private void drawRightKey(Graphics g, String text) {
        view.drawRightLabel(g, text);
    }

    /**
     * The field sits one font height below its label.
     */
    public final void setFirstRowY(int v) {
        firstLabelY = v;
        firstFieldY = firstLabelY + font.getHeight();
    }

    public final void setSecondRowY(int v) {
        secondLabelY = v;
        secondFieldY = secondLabelY + font.getHeight();
    }

    protected final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        // Soft keys -6 and -7 are matched by absolute value, so codes 6 and 7 also count. For them
        // getGameAction is skipped, and 9999 matches no game action.
        boolean isFn1 = Math.abs(keyCode) == Math.abs(-6);
        boolean isFn2 = Math.abs(keyCode) == Math.abs(-7);
        int gameAction = 9999;

        try {
            if (!isFn1 && !isFn2) {
                gameAction = getGameAction(keyCode);
            }
        } catch (Exception e) {
            ;
        }

        // The digits 4, 6, 8 and 2 also act as directions. In the edit modes, however, the letter
        // map below catches these digits first.
        boolean isLeft = gameAction == LEFT || lastKeyCode == '4';
        boolean isRight = gameAction == RIGHT || lastKeyCode == '6';
        boolean isDown = gameAction == DOWN || lastKeyCode == '8';
        boolean isUp = gameAction == UP || lastKeyCode == '2';
        switch (mode) {
        case 0:
        case 1: {
            boolean isLetterKey = true;
            String oldLetters = keyLetters;
            // Multi-tap map: each digit key gets its letters followed by the digit itself. Any
            // other key is a command, and the timer is reset.
            switch (keyCode) {
            case '0':
                keyLetters = "0";
                break;
            case '1':
                keyLetters = "1";
                break;
            case '2':
                keyLetters = "ABC2";
                break;
            case '3':
                keyLetters = "DEF3";
                break;
            case '4':
                keyLetters = "GHI4";
                break;
            case '5':
                keyLetters = "JKL5";
                break;
            case '6':
                keyLetters = "MNO6";
                break;
            case '7':
                keyLetters = "PQRS7";
                break;
            case '8':
                keyLetters = "TUV8";
                break;
            case '9':
                keyLetters = "WXYZ9";
                break;
            default:
                isLetterKey = false;
                lastKeyTime = 0L;
            }

            // Pressing a different digit resets the timer, so the new key starts a new character
            // instead of cycling the old one.
            if (!oldLetters.equals(keyLetters)) {
                lastKeyTime = 0L;
            }

            // After 500 ms a letter key adds a new character, and other keys act as commands.
            // Within 500 ms the same key replaces the last character with its next letter.
            if (lastKeyTime + 500L < System.currentTimeMillis()) {
                if (isLetterKey) {
                    editChar(activeField, true);
                } else {
                    // The right soft key on an empty field goes back to the table.
                    if (cursorPos == 0 && isFn2) {
                        setMode(2);
                        paintScreen();
                        return;
                    }

                    // The left direction or the right soft key deletes the character before the
                    // cursor, which is always the last one.
                    if (cursorPos > 0 && (isLeft || isFn2)) {
                        switch (activeField) {
                        case 0:
                            if (cursorPos > 0) {
                                firstText.deleteCharAt(--cursorPos);
                            }
                            break;
                        case 1:
                            if (cursorPos > 0) {
                                secondText.deleteCharAt(--cursorPos);
                            }
                            break;
                        default:
                            break;
                        }
                        return;
                    }

                    if (isDown) {
                        if (mode == 1 && activeField == 0) {
                            openEditor(firstText.toString(),
                                    secondText.toString(), 1);
                            return;
                        }
                    } else if (isUp) {
                        if (mode == 1 && activeField == 1) {
                            openEditor(firstText.toString(),
                                    secondText.toString(), 0);
                            return;
                        }
                    } else if (isFn1) {
                        if (mode != 1) {
                            mode = -1;
                            names[slot][selectedRow] = firstText.toString();
                            currentName = names[slot][selectedRow];
                            saveScores();
                            setMode(2);
                            paintScreen();
                            return;
                        }

                        currentName = names[slot][selectedRow];
                        startWorker();
                    }
                }
            } else {
                // same key pressed again quickly: cycle through its letters
                ++charIndex;
                if (charIndex == keyLetters.length()) {
                    charIndex = 0;
                }

                editChar(activeField, false);
            }
            paintScreen();
            // Any edit-mode key that reaches this point restarts the 500 ms window.
            lastKeyTime = System.currentTimeMillis();
            return;
        }
        case 2:
            // The select key is -7, the same code as the right soft key.
            if (keyCode == selectKeyCode) {
                boolean isLast = false;
                // isLast is true for a ranked row whose next row has no rank.
                if (selectedRow < 8 && ranks[slot][selectedRow] != -1
                        && ranks[slot][selectedRow + 1] == -1) {
                    isLast = true;
                }

                if (!locked[slot][selectedRow] && !isLast) {
                    // A row without a code borrows one from this device's other rows with the same
                    // name. If none agree, mode 4 shows a message, and the next key opens the code
                    // field.
                    if (codes[slot][selectedRow].equals("")) {
                        String code;
                        if ((code = findSharedCode(names[slot][selectedRow]))
                                != null && !code.equals("")) {
                            codes[slot][selectedRow] = code;
                        } else {
                            setMode(4);
                            paintScreen();
                            return;
                        }
                    }

                    firstText = new StringBuffer(names[slot][selectedRow]);
                    secondText = new StringBuffer(codes[slot][selectedRow]);
                    startWorker();
                    return;
                }
 
                // Locked or last rows trigger the mode-8 wait screen and a RankingWorker instead
                // of a submission.
                setMode(8);
                new RankingWorker(this).start();
                return;
            }

            if (isFn1) { // back
                view.showMainMenu();
                return;
            }

            // Selection stops at row 8 and does not wrap.
            if (isDown) {
                if (selectedRow < 8) {
                    ++selectedRow;
                    paintScreen();
                    return;
                }

                return;
            }

            if (isUp) {
                if (selectedRow > 0) {
                    --selectedRow;
                    paintScreen();
                }
            } else if (isLeft) {
                if (slot > 0) {
                    --slot;
                    paintScreen();
                }
            } else if (isRight && slot < slotCount - 1) {
                ++slot;
                paintScreen();
            }
            break;
        case 3:
        case 5:
        case 8:
        default:
            break;
        // Any key on the mode-4 message opens the two-field editor with focus on the second field.
        case 4:
            setMode(1);
            openEditor(names[slot][selectedRow], codes[slot][selectedRow], 1);
            paintScreen();
            break;
        // Any key on the mode-6 or mode-7 messages returns to the table.
        case 6:
        case 7:
            setMode(2);
            paintScreen();
        }
    }

    /**
     * Loads both buffers and moves the cursor to the end of the chosen field. charIndex is reset
     * so the next letter starts at its key's first letter.
     */
    void openEditor(String first, String second, int field) {
        firstText = new StringBuffer(first);
        secondText = new StringBuffer(second);
        activeField = field;
        charIndex = 0;
        if (activeField == 0) {
            cursorPos = firstText.length();
        } else {
            cursorPos = secondText.length();
        }

    }

    private void startWorker() {
        new SubmitWorker(this).start();
    }

    /**
     * With advance set and fewer than 8 characters, appends the key's first letter. Otherwise it
     * overwrites the last character with keyLetters[charIndex]. Pressing 2 then 2 again quickly
     * gives "A" and then "B". At 8 characters, a new key overwrites the last character.
     */
    private void editChar(int field, boolean advance) {
        boolean append;
        if (advance && cursorPos < 8) {
            ++cursorPos;
            charIndex = 0;
            append = true;
        } else {
            append = false;
        }

        switch (field) {
        case 0:
            if (append) {
                firstText.append(keyLetters.charAt(charIndex));
                return;
            }

            firstText.setCharAt(cursorPos - 1, keyLetters.charAt(charIndex));
            return;
        case 1:
            if (append) {
                secondText.append(keyLetters.charAt(charIndex));
                return;
            }

            secondText.setCharAt(cursorPos - 1, keyLetters.charAt(charIndex));
            return;
        default:
            return;
        }
    }

    /**
     * Returns the code shared by all own rows with this name and a non-empty code. It returns null
     * when none exist or two of them differ, for example when one row has code X and another has
     * code Y.
     */
    private String findSharedCode(String name) {
        String code = null;

        for (int i = 0; i < 9; ++i) {
            if (own[slot][i] && names[slot][i].equals(name)
                    && !codes[slot][i].equals("")) {
                if (code != null && !code.equals(codes[slot][i])) {
                    return null;
                }

                code = codes[slot][i];
            }
        }

        return code;
    }

    /**
     * Repaints continuously while this thread is current. In modes 0 and 1 each pass flips the
     * cursor. In modes 3, 5 and 8 it moves the stripe and sleeps 100 ms.
     */
    public final void run() {
        Thread thisThread = Thread.currentThread();
        while (thread == thisThread) {
            Thread.yield();
            paintScreen();
            switch (mode) {
            case 0:
            case 1:
                cursorVisible = !cursorVisible;
                break;
            case 3:
            case 5:
            case 8:
                ++animOffset;
                // One on/off pair of cells spans 2 * cellSize, so wrapping at that value keeps the
                // pattern continuous.
                if (animOffset == cellSize << 1) {
                    animOffset = 0;
                }

                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stops the repaint loop when the canvas is hidden, except in mode 3, where the thread keeps
     * running.
     */
    protected final void hideNotify() {
        if (mode == 3) {
            return;
        }

        thread = null;
    }

    protected final void showNotify() {
        if (mode == 3) {
            return;
        }

        // Re-entering the current mode starts a fresh thread for the animated and edit modes.
        setMode(mode);
    }

    /**
     * Modes 0, 1, 3, 5 and 8 start a new thread, and the previous loop exits because thread no
     * longer refers to it. Modes 2, 4, 6, 7 and other values clear thread. Message text indices
     * are 6, 5, 9, 7 and 8 for modes 3 to 7; mode 8 shows text 12 as a single line without
     * wrapping.
     */
    void setMode(int newMode) {
        mode = newMode;
        switch (mode) {
        case 0:
        case 1:
            thread = new Thread(this);
            thread.start();
            return;
        case 2:
        default:
            break;
        case 3:
            lines = wrapText(view.getMenuText(6).toCharArray(), font,
                    screenWidth - 20);
            thread = new Thread(this);
            thread.start();
            return;
        case 4:
            lines = wrapText(view.getMenuText(5).toCharArray(), font,
                    screenWidth - 20);
            break;
        case 5:
            lines = wrapText(view.getMenuText(9).toCharArray(), font,
                    screenWidth - 20);
            thread = new Thread(this);
            thread.start();
            return;
        case 6:
            lines = wrapText(view.getMenuText(7).toCharArray(), font,
                    screenWidth - 20);
            break;
        case 7:
            lines = wrapText(view.getMenuText(8).toCharArray(), font,
                    screenWidth - 20);
            break;
        case 8:
            lines = new Vector();
            lines.addElement(view.getMenuText(12));
            thread = new Thread(this);
            thread.start();
            return;
        }

        thread = null;
    }

    /**
     * Splits text at spaces and newlines into lines narrower than maxWidth. lastPossibleWrap holds
     * the last space that still fitted. A newline always ends a line. An overflowing segment is
     * cut at lastPossibleWrap, and scanning resumes after it.
     */
    private static Vector wrapText(char[] text, Font f, int maxWidth) {
        Vector result = new Vector();
        int len = text.length;
        int startPos = 0;
        int lastPossibleWrap = 0;

        for (int i = 0; i < len; ++i) {
            if (text[i] == 32 || text[i] == 10) {
                if (f.charsWidth(text, startPos, i - startPos) < maxWidth) {
                    if (text[i] == 10) {
                        result.addElement(new String(text, startPos, i - startPos));
                        lastPossibleWrap = i + 1;
                        startPos = lastPossibleWrap;
                    } else {
                        lastPossibleWrap = i;
                    }
                } else {
                    result.addElement(new String(text, startPos, lastPossibleWrap
                            - startPos));
                    startPos = lastPossibleWrap + 1;
                    lastPossibleWrap = startPos;
                    if (text[i] == 10) {
                        // Stepping back makes the loop look at the newline again, now measured
                        // against the shorter remaining segment.
                        --i;
                    }
                }
            }
        }

        // The tail after the last break is added whole if it fits. Otherwise it is split once at
        // the last recorded space.
        if (startPos < len) {
            if (f.charsWidth(text, startPos, text.length - startPos) < maxWidth) {
                result.addElement(new String(text, startPos, len - startPos));
            } else {
                result.addElement(new String(text, startPos, lastPossibleWrap
                        - startPos));
                result.addElement(new String(text, lastPossibleWrap + 1,
                        text.length - lastPossibleWrap - 1));
            }
        }

        return result;
    }

    /**
     * Sends "add,name,code,player,score" for the row, XOR-scrambled and hex-encoded after
     * serviceUrl. Returns -1 when there is no response or the error prefix comes back, 0 on the OK
     * prefix, and 1 for any other reply.
     */
    int submitScore(int rowIndex) {
        String response;
        if ((response = fetchUrl(new StringBuffer(String.valueOf(serviceUrl))
                .append(toHexString(
                        xorChars(
                                new StringBuffer("add,")
                                .append(names[slot][rowIndex]).append(",")
                                .append(codes[slot][rowIndex])
                                .append(",")
                                .append(currentPlayerName())
                                .append(",")
                                .append(String.valueOf(scores[slot][rowIndex]))
                                .toString().toCharArray()))).toString(), true)) != null
                        && !response.startsWith(errorPrefix)) {
            if (response.startsWith(okPrefix)) {
                try {
                    // The id after the OK prefix is stored for selectedRow. If it does not parse,
                    // the old id stays.
                    ids[slot][selectedRow] = Integer.parseInt(response
                            .substring(okPrefix.length()));
                } catch (Exception e) {
                    ;
                }

                return 0;
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns the first row in the current slot with this id, or -1.
     */
    int rowOfId(int id) {
        for (int i = 0; i < 9; ++i) {
            if (ids[slot][i] == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Puts a score into the current slot in descending order. When the own-row limit allows, the
     * lowest non-own row is dropped first. Afterwards the new row becomes selected and ranks are
     * rebuilt.
     */
    void insertRecord(int id, String name, String code, int points,
            boolean isOwn, boolean isSynced) {
        int insertAt = findInsertRow(points);
        int ownCount = countOwn();
        // This branch runs only with at most three own rows, so at least six non-own rows exist
        // and the search below always stops at one.
        if (isOwn && ownCount < 3 || !isOwn && ownCount <= 3) {
            // drop the lowest row that is not the player's own to make room
            int otherRow;
            for (otherRow = 8; own[slot][otherRow]; --otherRow) {
                ;
            }

            // Shifts the rows below the dropped one up a place. Zeroing scores[slot][8] then lets
            // any positive score find a place.
            for (int i = otherRow; i < 8; ++i) {
                ids[slot][i] = ids[slot][i + 1];
                ranks[slot][i] = -1;
                names[slot][i] = names[slot][i + 1];
                codes[slot][i] = codes[slot][i + 1];
                scores[slot][i] = scores[slot][i + 1];
                own[slot][i] = own[slot][i + 1];
                locked[slot][i] = locked[slot][i + 1];
            }

            scores[slot][8] = 0;
            insertAt = findInsertRow(points);
        }

        if (insertAt != -1) {
            // Moves rows from insertAt down one place. The old row 8 is discarded.
            for (int i = 7; i >= insertAt; --i) {
                ids[slot][i + 1] = ids[slot][i];
                ranks[slot][i + 1] = ranks[slot][i];
                names[slot][i + 1] = names[slot][i];
                codes[slot][i + 1] = codes[slot][i];
                scores[slot][i + 1] = scores[slot][i];
                own[slot][i + 1] = own[slot][i];
                locked[slot][i + 1] = locked[slot][i];
            }

            ids[slot][insertAt] = id;
            ranks[slot][insertAt] = insertAt + 1;
            names[slot][insertAt] = name;
            codes[slot][insertAt] = code;
            scores[slot][insertAt] = points;
            own[slot][insertAt] = isOwn;
            locked[slot][insertAt] = isSynced;
            selectedRow = insertAt;
            boolean otherBelow = false;

            // Scanning upward, a row keeps rank i + 1 if it is in the top six, is not own, or has
            // a non-own row below it. Own rows among the last three with only own rows beneath get
            // -1. For example, with rows 6 to 8 all own, all three get -1.
            for (int i = 8; i >= 0; --i) {
                if (i < 6 || otherBelow || !own[slot][i]) {
                    ranks[slot][i] = i + 1;
                } else {
                    ranks[slot][i] = -1;
                }

                if (!own[slot][i]) {
                    otherBelow = true;
                }
            }
        }

    }

    /**
     * Scrambles the array in place. Each char is XORed with the previous original char, and the
     * first with the length. For "ab", 'a' (97) ^ 2 gives 99, and 'b' (98) ^ 97 gives 3.
     */
    static char[] xorChars(char[] chars) {
        char key = (char) chars.length;

        for (int i = 0; i < chars.length; ++i) {
            char current = chars[i];
            chars[i] = (char) (chars[i] ^ key);
            key = current;
        }

        return chars;
    }

    /**
     * Writes the low 8 bits of each char as two uppercase hex digits after "0x"; higher bits are
     * dropped. The chars 99 and 3 give "0x6303".
     */
    static String toHexString(char[] chars) {
        String hex = "0x";

        for (int i = 0; i < chars.length; ++i) {
            byte nibble;
            if ((nibble = (byte) (chars[i] >> 4 & 15)) < 10) {
                hex = new StringBuffer(String.valueOf(hex)).append(
                        (char) (nibble + 48)).toString();
            } else {
                hex = new StringBuffer(String.valueOf(hex)).append(
                        (char) (65 + (nibble - 10))).toString();
            }

            if ((nibble = (byte) (chars[i] & 15)) < 10) {
                hex = new StringBuffer(String.valueOf(hex)).append(
                        (char) (nibble + 48)).toString();
            } else {
                hex = new StringBuffer(String.valueOf(hex)).append(
                        (char) (65 + (nibble - 10))).toString();
            }
        }

        return hex;
    }

    /**
     * Slot 0 gives the prefix alone, and slot 1 gives the prefix followed by "2".
     */
    String currentPlayerName() {
        return new StringBuffer(String.valueOf(namePrefix)).append(
                slot > 0 ? String.valueOf(slot + 1) : "").toString();
    }

    /**
     * Returns the first row with a strictly lower score, so ties go below existing rows. Returns
     * -1 when no row is lower.
     */
    private int findInsertRow(int points) {
        for (int i = 0; i < 9; ++i) {
            if (points > scores[slot][i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Empty fields between adjacent delimiters are kept, and a trailing empty field is dropped.
     * "a,,b," gives "a", "", "b".
     */
    public static Vector splitString(String str, char delim) {
        Vector result = new Vector();
        char[] chars = str.toCharArray();
        int start = 0;

        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == delim) {
                String sub = new String(chars, start, i - start);
                start = i + 1;
                result.addElement(sub);
            }
        }

        if (start < chars.length) {
            result.addElement(new String(chars, start, chars.length - start));
        }

        return result;
    }

    /**
     * Issues a GET and reads to the end of the stream. Without readAll, only the first 5 chars are
     * kept, which is enough to compare against the status prefixes. Returns null on any exception.
     * The finally block closes the stream and connection even after the early return.
     */
    static String fetchUrl(String url, boolean readAll) {
        String result = null;
        HttpConnection connection = null;
        InputStream input = null;
        StringBuffer content = new StringBuffer();

        try {
            connection = (HttpConnection) Connector.open(url);

            connection.setRequestMethod("GET");
            input = connection.openInputStream();

            int c;
            while ((c = input.read()) != -1) {
                if (content.length() < 5 || readAll) {
                    content.append((char) c);
                }
            }

            result = content.toString();
            Thread.yield();
            return result;
        } catch (Exception e) {
            result = null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }

                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                ;
            }

        }

        return result;
    }

    /**
     * Opens store "HS" plus the slot number without creating it and reads its first record in the
     * order saveScores writes. Any failure, such as a missing store or short data, makes
     * saveScores write the arrays as they stand.
     */
    private void loadScores() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(new StringBuffer().append("HS").append(slot).toString(), false);

            RecordEnumeration reclist = rs.enumerateRecords(null, null, false);
            recordIds[slot] = reclist.nextRecordId();
            reclist.destroy();

            byte[] data = rs.getRecord(recordIds[slot]);
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));

            for (int i = 0; i < 9; i++) {
                ids[slot][i] = dataIn.readInt();
                ranks[slot][i] = dataIn.readInt();
                names[slot][i] = dataIn.readUTF();
                codes[slot][i] = dataIn.readUTF();
                scores[slot][i] = dataIn.readInt();
                own[slot][i] = dataIn.readBoolean();
                locked[slot][i] = dataIn.readBoolean();
            }
            currentName = dataIn.readUTF();
            rs.closeRecordStore();
        } catch (Exception e1) {
            // nothing stored yet: write the defaults
            saveScores();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Throwable e2) {
            }
        }
    }

    /**
     * Serialises the slot's nine rows and currentName in the exact order loadScores reads. The
     * first save adds a record and remembers its id, and later saves overwrite that record. Errors
     * are ignored.
     */
    public final void saveScores() {
        RecordStore rs = null;
        try {
            // open or create recordstore
            rs = RecordStore.openRecordStore(new StringBuffer().append("HS").append(slot).toString(), true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bos);

            // write all scores to the stream
            for (int i = 0; i < 9; i++) {
                dataOut.writeInt(ids[slot][i]);
                dataOut.writeInt(ranks[slot][i]);
                dataOut.writeUTF(names[slot][i]);
                dataOut.writeUTF(codes[slot][i]);
                dataOut.writeInt(scores[slot][i]);
                dataOut.writeBoolean(own[slot][i]);
                dataOut.writeBoolean(locked[slot][i]);
            }
            dataOut.writeUTF(currentName);

            // first record?
            if (recordIds[slot] == -1) {
                recordIds[slot] = rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            } else {
                rs.setRecord(recordIds[slot], bos.toByteArray(), 0, bos.toByteArray().length);
            }

            rs.closeRecordStore();
        } catch (Exception e1) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Throwable e2) {
            }
        }
    }
    
    /**
     * Taps in the bottom band, lineHeight + 2 pixels high, act as soft keys: x up to 153 is left
     * (-6) and x from 207 is right (-7). Taps between them do nothing.
     */
    private void handleEdgeTap(int x, int y)
    {
        if ( y > 360 - (FootballGameCanvas.lineHeight + 2)) {
            if (x <= 153) {
                keyPressed(-6);    
            } else
            if ( x >= 207) {
                keyPressed(-7);                
            }
        }
    }

    protected final void pointerPressed(int x, int y) {
        switch (mode) {
            case 0:
            case 1:
                // A tap inside a field moves focus to it through openEditor.
                if (x >= firstFieldX && x < firstFieldX + firstFieldWidth) {
                    if (y >= firstFieldY && y < firstFieldY + fieldHeight) {
                        openEditor(firstText.toString(), secondText.toString(), 0);
                    }

                    if (mode == 1 && y >= secondFieldY && y < secondFieldY + fieldHeight) {
                        openEditor(firstText.toString(), secondText.toString(), 1);
                    }
                }

                // The key area runs from y 156 to 326, so keyRow is 0 to 4. For a tap at x 100, y
                // 170, keyRow is 0 and pressedKey is (100 - 10) / 34 = 2, the "E" key. The key is
                // only marked here; pointerReleased enters it.
                if (y > 360 - keyAreaHeight && y < 360 - keyWidth) {
                    keyRow = (y - (360 - keyAreaHeight)) / keyWidth;
                    if (keyRow == 0 && x > keyboardX && x < keyboardX + 10 * keyWidth) {
                        pressedKey = (x - keyboardX) / keyWidth;
                    }

                    if (keyRow == 1 && x > keyboardX + (keyWidth >> 1) && x < keyboardX + (keyWidth >> 1) + 9 * keyWidth) {
                        pressedKey = (x - (keyboardX + (keyWidth >> 1))) / keyWidth + 10;
                    }

                    if (keyRow == 2 && x > keyboardX + keyWidth + (keyWidth >> 1) && x < keyboardX + keyWidth + (keyWidth >> 1) + 7 * keyWidth) {
                        pressedKey = (x - keyboardX - keyWidth - (keyWidth >> 1)) / keyWidth + 19;
                    }

                    if (keyRow == 3 && x > keyboardX + (keyWidth << 1) + (keyWidth >> 1) && x < keyboardX + (keyWidth << 1) + (keyWidth >> 1) + 7 * keyWidth) {
                        pressedKey = 26;
                    }
                }
                handleEdgeTap(x,y);
                break;
            case 2:
                // The table screen is split into 120-pixel bands: the top band is up, the bottom
                // band above the soft-key strip is down, and the middle band's left and right
                // thirds are left and right.
                int reserved = FootballGameCanvas.lineHeight + 2;
                if (y < 120) {
                    keyPressed('2');
                }

                if (y >= 240 && y < 360 - reserved) {
                    keyPressed('8');
                }

                if (y >= 120 && y < 240) {
                    if (x < 120) {
                        keyPressed('4');
                    }

                    if (x >= 240) {
                        keyPressed('6');
                    }

                }
                handleEdgeTap(x,y);
                break;
           case 4:
           case 6:
           case 7:
                // In these message modes keyPressed reacts to any key, so '5' serves as a plain
                // "continue".
                keyPressed('5');
                 break;
            default:
                break;
        }
    }

    /**
     * Enters the marked key's label as a new character at its first letter, then clears the mark.
     */
    protected final void pointerReleased(int x, int y) {
        if (pressedKey != -99) {
            keyLetters = keyLabels[pressedKey];
            charIndex = 0;
            editChar(activeField, true);
            pressedKey = -99;
        }

    }
}
