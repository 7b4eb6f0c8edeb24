/*
 * Drives the main menu by keypad into menuState 3 and checks the settings there. Turning music off
 * clears musicPending at once, but the player is released later, and turning it back on recreates
 * it. The speed setting moves delayFactor between 0 and 1, and the right soft key returns to
 * menuState 0.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

public class SettingsTest extends GameDriver {

    @Test
    public void soundAndSpeedToggle() throws Exception {
        openMainMenu();
        waitFor("the music", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return MainCanvas.player != null;
            }
        });
        // Three RIGHT presses and FIRE are expected to land on menuState 3, so the press count
        // must follow the menu order.
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals(3, Soul.mainMenu.menuState);
        press(LEFT);
        assertFalse(MainCanvas.musicPending);
        // LEFT only clears musicPending, and the player becomes null some time later, so it is
        // polled rather than asserted.
        waitFor("the music to stop", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return MainCanvas.player == null;
            }
        });
        press(RIGHT);
        assertTrue(MainCanvas.musicPending);
        waitFor("the music to restart", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return MainCanvas.player != null;
            }
        });
        press(DOWN);
        assertEquals(0, MainCanvas.delayFactor);
        press(RIGHT);
        assertEquals(1, MainCanvas.delayFactor);
        // Changing the speed leaves musicPending true from the earlier restart.
        assertTrue(MainCanvas.musicPending);
        press(LEFT);
        assertEquals(0, MainCanvas.delayFactor);
        press(RIGHT_SOFT);
        assertEquals(0, Soul.mainMenu.menuState);
    }
}
