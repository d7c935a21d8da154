/*
 * Checks that the music keeps playing past the end of its clip, and that hiding and showing the
 * canvas stops and restarts play. Hiding also drops key presses until the canvas is shown again.
 * Showing the canvas loads new card sprites.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class MusicTest {
    @BeforeClass
    public static void start() {
        Midlet.start();
    }

    @Test
    public void musicStartsAndLoops() throws Exception {
        // Keeps this player, so the test can show later that the same object is still playing.
        final Player player = GameCanvas.music.player;
        assertEquals(Player.STARTED, player.getState());
        // /music.mid lasts four seconds; a player that is not looped closes at its end.
        Thread.sleep(5000);
        // The same player is still started after the clip's end, so it loops rather than being
        // replaced.
        assertSame(player, GameCanvas.music.player);
        assertEquals(Player.STARTED, player.getState());
    }

    @Test
    public void hideStopsMusicAndDropsPressesAndShowBringsThemBack() {
        final SpriteImage cards = GameLogic.cardSprites;
        final Display display = Display.getDisplay(MILEENTRY.instance);
        // Making a Form current hides the canvas.
        display.setCurrent(new Form("hidden"));
        Midlet.waitFor(() -> GameLogic.wasHidden);
        assertNull(GameCanvas.music.player);
        GameCanvas.instance.keyPressed(Midlet.FIRE);
        // A press while hidden sets no action bit.
        assertEquals(0, GameCanvas.rawActions);
        GameCanvas.instance.keyReleased(Midlet.FIRE);

        display.setCurrent(GameCanvas.instance);
        Midlet.waitFor(() -> !GameLogic.wasHidden);
        // A new SpriteImage object means the cards were loaded again on show.
        assertNotSame(cards, GameLogic.cardSprites);
        assertNotNull(GameLogic.cardSprites.image);
        assertEquals(Player.STARTED, GameCanvas.music.player.getState());
        GameCanvas.instance.keyPressed(Midlet.FIRE);
        // FIRE sets bit 0x10 once the canvas is shown.
        assertEquals(0x10, GameCanvas.rawActions);
        GameCanvas.instance.keyReleased(Midlet.FIRE);
    }
}
