/*
 * Starts the game on the splash screen at phase 0 and waits for phase 3, which comes only after
 * more than a second. By then music is queued, and the player later reaches STARTED. FIRE then
 * leads to the main menu at menuState 0.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StartTest extends GameDriver {

    @Test
    public void logoThenTitleWithMusicThenMainMenu() throws Exception {
        startGame();
        assertSame(Soul.splashScreen, currentScreen());
        assertEquals(0, Soul.splashScreen.phase);
        waitFor("the title", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return Soul.splashScreen.phase == 3;
            }
        });
        assertTrue(SplashScreen.elapsed > 1000);
        assertTrue(MainCanvas.musicPending);
        waitFor("the music", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return MainCanvas.player != null
                        && MainCanvas.player.getState() == javax.microedition.media.Player.STARTED;
            }
        });
        press(FIRE);
        // The longer 10-second limit covers the move from the title to the menu.
        waitForScreen(Soul.mainMenu, 10000);
        assertEquals(0, Soul.mainMenu.menuState);
    }
}
