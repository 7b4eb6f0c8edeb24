/*
 * Checks that UP and DOWN wrap the main menu cursor over six entries. '8' steps the cursor down
 * from 1 to 2, and '3' selects entry 2, opening menu state 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest extends GameDriver {

    @Test
    public void arrowsMoveTheRingWithWrapAndADigitConfirms() throws Exception {
        openMainMenu();
        assertEquals(0, Soul.mainMenu.menu.cursor);
        press(UP);
        assertEquals(5, Soul.mainMenu.menu.cursor);
        press(DOWN);
        assertEquals(0, Soul.mainMenu.menu.cursor);
        press(RIGHT);
        press('8');
        assertEquals(2, Soul.mainMenu.menu.cursor);
        press('3');
        assertEquals(2, Soul.mainMenu.menu.cursor);
        assertEquals(2, Soul.mainMenu.menuState);
        assertEquals(2, Soul.mainMenu.lastSelection);
    }
}
