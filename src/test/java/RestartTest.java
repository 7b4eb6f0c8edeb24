import static org.junit.Assert.*;

import org.junit.Test;

public class RestartTest extends GameDriver {

    @Test
    public void restartConfirmedWithTheLeftSoftKeyOpensChapterOne() throws Exception {
        openMainMenu();
        press('1');
        press(RIGHT);
        press(FIRE);
        assertEquals(4, Soul.input.menuState);
        assertEquals(0, Soul.input.menuInfo);
        press(FIRE);
        assertFalse("only the left soft key confirms a restart", MainCanvas.screenChangePending);
        assertEquals(4, Soul.input.menuState);
        press(LEFT_SOFT);
        waitForScreen(Soul.text, 10000);
        assertEquals(0, Soul.text.chapter);
        assertEquals(0, Soul.text.mode);
        assertNull(Soul.text.progress);
    }
}
