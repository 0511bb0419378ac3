// Submits the selected row's score to the online score service
final class SubmitWorker extends Thread {

    private HighScoreCanvas canvas = null;

    SubmitWorker(HighScoreCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        HighScoreCanvas c = canvas;
        c.setMode(3);
        c.names[c.slot][c.selectedRow] = c.firstText.toString();
        c.codes[c.slot][c.selectedRow] = c.secondText.toString();
        if (c.submitScore(c.selectedRow) == 0) {
            c.locked[c.slot][c.selectedRow] = true;
            c.saveScores();
            c.setMode(6);
        } else {
            // the next try asks for the code again
            c.codes[c.slot][c.selectedRow] = "";
            c.setMode(7);
        }

        c.paintScreen();
    }
}
