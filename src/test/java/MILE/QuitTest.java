package MILE;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void destroyAppEndsTheRunLoopAndTheMidlet() throws Exception {
        Midlet.start();
        // The host's Close MIDlet and exit call destroyApp.
        MIDletBridge.getMIDletAccess(MILEENTRY.instance).destroyApp(true);
        // The run loop ends and MILEENTRY.quit hands the emulator back to its launcher.
        Midlet.waitFor(() -> MIDletBridge.getCurrentMIDlet() != MILEENTRY.instance);
        final int frames = GameCanvas.frameCount;
        Thread.sleep(500);
        assertEquals(frames, GameCanvas.frameCount);
    }
}
