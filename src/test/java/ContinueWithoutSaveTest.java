import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueWithoutSaveTest extends GameDriver {

    @Test
    public void continueWithoutASaveShowsTheNoticeAndMenuReturns() throws Exception {
        openMainMenu();
        press('1');
        assertEquals(1, Soul.input.menuState);
        assertNull(Soul.input.archive);
        assertEquals(0, Soul.input.menu.cursor);
        press(LEFT);
        assertEquals(2, Soul.input.menu.cursor);
        press(FIRE);
        assertEquals(4, Soul.input.menuState);
        assertEquals("Information", ((String[][]) field(Soul.input, "infoTexts"))[Soul.input.menuInfo][0]);
        assertFalse(MainCanvas.screenChangePending);
        press(FIRE);
        assertEquals(1, Soul.input.menuState);
        press(FIRE);
        assertEquals(0, Soul.input.menuState);
        assertSame(Soul.input, currentScreen());
    }
}
