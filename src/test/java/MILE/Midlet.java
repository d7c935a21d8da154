package MILE;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator as the host starts it, in the test's own JVM, and plays it
 * with key presses on the canvas.
 */
final class Midlet {
    static final int FIRE = -5;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int RIGHT_SOFT_KEY = -7;

    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "MILE.MILEENTRY"});
        waitFor(() -> GameLogic.initialized);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void frames(int count) {
        int end = GameCanvas.frameCount + count;
        waitFor(() -> GameCanvas.frameCount >= end);
    }

    /** Holds a key for two frames, so that a frame sees it go down, then lets it go. */
    static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        frames(2);
        GameCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    /** Starts a new game from the result screen and waits for the player's turn on its first row. */
    static void newGameToTurn() {
        GameCanvas.setScreen(17);
        nextToTurn();
    }

    /** Leaves a won round or the result screen with FIRE, and skips on to the player's turn. */
    static void nextToTurn() {
        press(FIRE);
        waitFor(() -> GameLogic.state == 7);
        press(FIRE);
        waitFor(() -> GameLogic.state == 8);
        press(FIRE);
        waitFor(() -> GameLogic.state == 4);
    }

    /**
     * Picks each slot's card with RIGHT presses: the target card, or the next one where wrong[slot];
     * every slot but the last is confirmed with FIRE.
     */
    static void chooseRow(boolean... wrong) {
        final int[] target = GameLogic.targetGrid[GameLogic.levelIndex];
        for (int slot = 0; slot < 3; slot++) {
            final int[] options = GameLogic.patternTable[0][slot];
            int index = 0;
            while (options[index] != target[slot]) {
                index++;
            }
            if (slot < wrong.length && wrong[slot]) {
                index = (index + 1) % options.length;
            }
            for (int i = 0; i < index; i++) {
                press(RIGHT);
            }
            if (slot < 2) {
                press(FIRE);
            }
        }
    }
}
