/*
 * Chooses the main menu's exit entry, reached with UP from entry 0. It checks that the loop's
 * running flag drops at once and that the emulator later no longer holds the Soul MIDlet.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameDriver {

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        openMainMenu();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Soul);
        press(UP);
        press(FIRE);
        assertFalse(MainCanvas.running);
        waitFor("the MIDlet to be destroyed", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof Soul);
            }
        });
    }
}
