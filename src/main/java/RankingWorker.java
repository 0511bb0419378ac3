/*
 * Fetches the online ranking on its own thread and merges it into the high score table it shares
 * with the canvas. A reply must start with the canvas's OK prefix. Each line's rank goes into the
 * current slot's row for that id, and a row is inserted first for an unknown id. Success saves and
 * sets mode 2; any failure, including a number that does not parse, sets mode 7; both then
 * repaint.
 */
import java.util.Vector;

// Loads the online ranking into the high score table
final class RankingWorker extends Thread {

    private HighScoreCanvas canvas = null;

    RankingWorker(HighScoreCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        HighScoreCanvas c = canvas;
        String response = HighScoreCanvas.fetchUrl(c.serviceUrl
                + HighScoreCanvas.toHexString(HighScoreCanvas.xorChars(("top,"
                        + c.currentPlayerName()).toCharArray())), true);
        try {
            if (response == null || !response.startsWith(c.okPrefix)) {
                throw new Exception();
            }

            // one entry a line: id,rank,name,points
            Vector lines = HighScoreCanvas.splitString(
                    response.substring(c.okPrefix.length()), '\n');
            for (int i = 0; i < lines.size(); ++i) {
                Vector fields = HighScoreCanvas.splitString(
                        (String) lines.elementAt(i), ',');
                // Short lines are skipped rather than failing the whole load.
                if (fields.size() < 4) {
                    continue;
                }

                int id = Integer.parseInt((String) fields.elementAt(0));
                int rank = Integer.parseInt((String) fields.elementAt(1));
                int points = Integer.parseInt((String) fields.elementAt(3));
                int row = c.rowOfId(id);
                if (row == -1) {
                    c.insertRecord(id, (String) fields.elementAt(2), "", points, false, true);
                    // The row is looked up again rather than assumed; if it is still -1, that
                    // entry's rank is left unset.
                    row = c.rowOfId(id);
                }

                if (row != -1) {
                    c.ranks[c.slot][row] = rank;
                }
            }

            c.saveScores();
            c.setMode(2);
        } catch (Exception e) {
            c.setMode(7);
        }

        c.paintScreen();
    }
}
