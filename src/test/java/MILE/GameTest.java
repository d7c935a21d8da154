/*
 * Tests that play rounds on the running MIDlet with key presses and read GameLogic's statics to
 * check round scoring, the time bonus, marks on wrong cards, cursor wrapping and per-mode limits.
 * The MIDlet starts once for the class, and every test shares its static state. Each play test
 * therefore begins with Midlet.newGameToTurn, so it starts from a new game on the player's turn.
 */
package MILE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

public class GameTest {
    @BeforeClass
    public static void start() {
        Midlet.start();
    }

    @Test
    public void playsARoundAndGoesOnToTheNext() {
        Midlet.newGameToTurn();
        Midlet.chooseRow();
        Midlet.press(Midlet.FIRE);
        // State 6 follows the FIRE that confirms the last slot.
        Midlet.waitFor(() -> GameLogic.state == 6);
        assertArrayEquals(GameLogic.targetGrid[0], GameLogic.playerGrid[0]);
        // The bonus is at least 5000, because the presses take only a few frames.
        assertTrue("round points and time bonus", GameLogic.score >= 3800 + 5000);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor(() -> GameLogic.state == 7);
        assertEquals(2, GameLogic.round);
        // FIRE from the won round moves to round 2, with multiplier 2.
        assertEquals(2, GameLogic.multiplier);
    }

    @Test
    public void timeBonusFallsAtTwoAndFiveSeconds() {
        // Each pair is {stateTimer in ms, expected bonus}: under two seconds gives 10000, under
        // five gives 5000, later gives 0.
        final int[][] cases = {{1500, 10000}, {4500, 5000}, {6000, 0}};
        for (int[] c : cases) {
            Midlet.newGameToTurn();
            Midlet.chooseRow();
            // Sets the timer just before the last FIRE, so the bonus follows c[0] and not the real
            // time the presses took.
            GameLogic.stateTimer = c[0];
            Midlet.press(Midlet.FIRE);
            Midlet.waitFor(() -> GameLogic.state == 6);
            assertEquals("bonus after " + c[0] + " ms", c[1], GameLogic.bonus);
            // A new game's score starts at 0, so this is 3800 plus the bonus; 4500 ms gives 8800.
            assertEquals(3800 + c[1], GameLogic.score);
        }
    }

    @Test
    public void wrongRowEndsTheRoundWithItsWrongCardsMarked() {
        Midlet.newGameToTurn();
        // Only slot 0 gets a wrong card.
        Midlet.chooseRow(true, false, false);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor(() -> GameLogic.state == 6);
        assertEquals(0, GameLogic.score);
        // Waits two frames so the marks are on the display image that is read next.
        Midlet.frames(2);
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // Slot 0 is drawn at (69, 165) and slot 1 at (111, 168); a mark is a 20 px red square.
        assertEquals(0xAA2222, screen.getRGB(75, 170) & 0xFFFFFF);
        // Slot 1 was right, so a point 6 px into it is not red.
        assertTrue(0xAA2222 != (screen.getRGB(117, 173) & 0xFFFFFF));
    }

    @Test
    public void cursorWrapsAtBothEndsAndFireConfirms() {
        Midlet.newGameToTurn();
        final int[] options = GameLogic.patternTable[0][0];
        // LEFT on the first option wraps to the last one, options[3].
        Midlet.press(Midlet.LEFT);
        assertEquals(options[3], GameLogic.playerGrid[0][0]);
        // RIGHT on the last option wraps back to options[0].
        Midlet.press(Midlet.RIGHT);
        assertEquals(options[0], GameLogic.playerGrid[0][0]);
        Midlet.press(Midlet.LEFT);
        Midlet.press(Midlet.FIRE);
        // FIRE confirms slot 0 with the card under the cursor.
        assertEquals(1, GameLogic.matchCount);
        assertEquals(options[3], GameLogic.playerGrid[0][0]);
    }

    @Test
    public void gameModesFourteenAndSixteenChangeTheLimits() {
        // Each row is {gameMode, bonusLimit, stepLimit and pauseTime, roundTarget}.
        final int[][] modes = {{0, 5, 13, 4}, {14, 11, 24, 4}, {16, 25, 24, 5}};
        for (int[] mode : modes) {
            GameCanvas.gameMode = mode[0];
            GameLogic.configure();
            assertEquals(mode[1], GameLogic.bonusLimit);
            assertEquals(mode[2], GameLogic.stepLimit);
            assertEquals(mode[3], GameLogic.roundTarget);
            assertEquals(mode[2], GameLogic.pauseTime);
        }
        // Puts gameMode back to 0 for later tests in the same JVM.
        GameCanvas.gameMode = 0;
    }
}
