/*
 * Without any save, the start submenu holds no archive and opens at entry 0. Moving LEFT wraps to
 * entry 2, and confirming it shows an information notice in state 4 without switching screens. Two
 * FIRE presses then step back to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueWithoutSaveTest extends GameDriver {

    @Test
    public void continueWithoutASaveShowsTheNoticeAndMenuReturns() throws Exception {
        openMainMenu();
        press('1');
        assertEquals(1, Soul.mainMenu.menuState);
        assertNull(Soul.mainMenu.archive);
        assertEquals(0, Soul.mainMenu.menu.cursor);
        press(LEFT);
        assertEquals(2, Soul.mainMenu.menu.cursor);
        press(FIRE);
        assertEquals(4, Soul.mainMenu.menuState);
        assertEquals("Information", ((String[][]) field(Soul.mainMenu, "infoTexts"))[Soul.mainMenu.menuInfo][0]);
        assertFalse(MainCanvas.screenChangePending);
        press(FIRE);
        assertEquals(1, Soul.mainMenu.menuState);
        press(FIRE);
        assertEquals(0, Soul.mainMenu.menuState);
        assertSame(Soul.mainMenu, currentScreen());
    }
}
