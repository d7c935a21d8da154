/*
 * Tests the pause screen, the result screen after a lost game, and the saving of progress when a
 * game is won. Each test drives the shared MIDlet with Midlet's key presses and waits on
 * GameLogic.state or GameCanvas.screen. The screen numbers used are 0 for play, 8 for pause and 17
 * for the result.
 */
package MILE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreensTest {
    @BeforeClass
    public static void start() {
        Midlet.start();
    }

    @Test
    public void pauseHoldsPlayAndFireResumesIt() {
        Midlet.newGameToTurn();
        // Moves the cursor without confirming it, so the row has a change that pausing must keep.
        Midlet.press(Midlet.RIGHT);
        // Clones are taken because the live arrays could change and still compare equal.
        final int[] target = GameLogic.targetGrid[0].clone();
        final int[] row = GameLogic.playerGrid[0].clone();
        // The right soft key opens pause, screen 8.
        Midlet.press(Midlet.RIGHT_SOFT_KEY);
        assertEquals(8, GameCanvas.screen);
        final int timer = GameLogic.stateTimer;
        Midlet.frames(5);
        // Five frames pass with the timer unchanged, so pause holds play.
        assertEquals(timer, GameLogic.stateTimer);
        Midlet.press(Midlet.FIRE);
        // FIRE resumes on screen 0 in state 4, with nothing confirmed and both rows as they were.
        assertEquals(0, GameCanvas.screen);
        assertEquals(4, GameLogic.state);
        assertEquals(0, GameLogic.matchCount);
        assertArrayEquals(target, GameLogic.targetGrid[0]);
        assertArrayEquals(row, GameLogic.playerGrid[0]);
        // The lower right corner of the touch screen is the right soft key.
        GameCanvas.instance.pointerPressed(220, 300);
        Midlet.frames(2);
        GameCanvas.instance.pointerReleased(220, 300);
        assertEquals(8, GameCanvas.screen);
        // Leaves pause again.
        Midlet.press(Midlet.FIRE);
    }

    @Test
    public void lostGameShowsItsResultAndFireStartsANewGame() {
        Midlet.newGameToTurn();
        Midlet.chooseRow();
        // Wins round 1; nextToTurn then goes to round 2's turn.
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor(() -> GameLogic.state == 6);
        Midlet.nextToTurn();
        // A wrong card in slot 0 loses round 2.
        Midlet.chooseRow(true);
        Midlet.press(Midlet.FIRE);
        // A lost round leaves for the result screen by itself.
        Midlet.waitFor(() -> GameCanvas.screen == 17);
        // The score holds only round 1's points and bonus.
        final int score = GameLogic.score;
        assertTrue(score > 0);
        assertEquals(score, GameCanvas.finalScore);
        // Lets a frame build the result text before it is read.
        Midlet.frames(2);
        final String shown = GameCanvas.texts[131][0];
        assertTrue(shown, shown.contains(": " + score + "\n"));
        assertTrue(shown, shown.contains(GameLogic.bonus5000Count + " = " + GameLogic.bonus5000Total));
        assertTrue(shown, shown.contains(GameLogic.bonus10000Count + " = " + GameLogic.bonus10000Total));
        // One won round earned one bonus, either 5000 or 10000.
        assertEquals(1, GameLogic.bonus5000Count + GameLogic.bonus10000Count);
        // FIRE from the result screen returns to play with a new game: score 0, round 1.
        Midlet.press(Midlet.FIRE);
        assertEquals(0, GameCanvas.screen);
        Midlet.waitFor(() -> GameLogic.state == 7);
        assertEquals(0, GameLogic.score);
        assertEquals(1, GameLogic.round);
    }

    @Test
    public void gameWonAtRoundTargetSavesProgressAndThenPlayGoesOn() {
        // Clears progress so the test can see the win set it.
        GameCanvas.progress[0] = 0;
        winFirstRoundAsTheLast();
        Midlet.waitFor(() -> GameCanvas.screen == 17);
        assertEquals(100, GameCanvas.progress[0]);
        GameCanvas.progress[0] = 0;
        // Zeroing and then reading the record store shows that the 100 was saved, not just held in
        // memory.
        GameCanvas.readRecordStore(GameLogic.STORE_NAME);
        assertEquals(100, GameCanvas.progress[0]);
        // A second win at the target, with progress already 100, leads on to round 2 and not to
        // the result screen.
        winFirstRoundAsTheLast();
        Midlet.waitFor(() -> GameLogic.state == 7);
        assertEquals(2, GameLogic.round);
        assertEquals(0, GameCanvas.screen);
    }

    private static void winFirstRoundAsTheLast() {
        Midlet.newGameToTurn();
        // Makes round 1 the game's last round.
        GameLogic.roundTarget = 1;
        Midlet.chooseRow();
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor(() -> GameLogic.state == 6);
        Midlet.press(Midlet.FIRE);
    }
}
