/*
 * Opens the main menu's about pages and checks them. RIGHT steps through four pages and wraps from
 * the last back to page 0. The right soft key returns to menu state 0 with the page reset to 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest extends GameDriver {

    @Test
    public void fourPagesThatWrapAndBackResets() throws Exception {
        openMainMenu();
        press(LEFT);
        press(LEFT);
        press(FIRE);
        assertEquals(5, Soul.mainMenu.menuState);
        assertEquals(0, Soul.mainMenu.aboutPage);
        // With i running from 1 to 4, i % 4 expects pages 1, 2, 3 and then 0, so the fourth press
        // must wrap.
        for (int i = 1; i <= 4; i++) {
            press(RIGHT);
            assertEquals(i % 4, Soul.mainMenu.aboutPage);
        }
        press(RIGHT);
        assertEquals(1, Soul.mainMenu.aboutPage);
        press(RIGHT_SOFT);
        assertEquals(0, Soul.mainMenu.menuState);
        assertEquals(0, Soul.mainMenu.aboutPage);
    }
}
