HOW TO PLAY

Run onto the target to take a shot. Each stage gives you a number of shots, shown at the top right beside the clock. The shot that takes the count to zero completes the stage.

KEYS
2, 4, 6 and 8 or the arrow keys move your player. 1, 3, 7 and 9 move diagonally, and so do * (up and left) and # (up and right). Fire (5) goes on from a banner. Either soft key pauses the game.

POINTS
A shot scores 5 points. Be quick: a shot within 3 seconds of the last one scores eight times as much, and one within 6 seconds twice as much.

BALLS AND LIVES
Every shot puts another bouncing ball on the pitch. Touching a ball costs a life; you start with three, shown at the top left. Press fire to play on. When the last life is lost, the game is over.

MARKERS
Markers block you and the balls alike; the balls bounce back from them and from the edges of the pitch. Every stage has its own layout of markers.

BONUSES
Now and then a bonus appears on the pitch. Taking it gives 30 points and a bonus for a few seconds: slow balls, balls eaten (40 points for each ball you touch), double points, or a faster player.

STAGES
After a stage, fire starts the next one. Every third stage gives an extra life, up to three.

PAUSE AND SAVE
The pause menu resumes, restarts, opens the settings, or saves and quits. A saved game is picked up again with Continue in the main menu. Losing the last life deletes it.

HIGH SCORES
At the end of a game, a score good enough for the table asks for your name.
