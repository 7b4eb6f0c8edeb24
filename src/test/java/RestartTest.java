/*
 * Picks the start submenu's second entry, which shows notice 0 in menu state 4. FIRE leaves the
 * notice open, while the left soft key starts chapter 0 in mode 0 with no loaded progress.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RestartTest extends GameDriver {

    @Test
    public void restartConfirmedWithTheLeftSoftKeyOpensChapterOne() throws Exception {
        openMainMenu();
        press('1');
        press(RIGHT);
        press(FIRE);
        assertEquals(4, Soul.mainMenu.menuState);
        assertEquals(0, Soul.mainMenu.menuInfo);
        press(FIRE);
        assertFalse("only the left soft key confirms a restart", MainCanvas.screenChangePending);
        assertEquals(4, Soul.mainMenu.menuState);
        press(LEFT_SOFT);
        waitForScreen(Soul.storyScene, 10000);
        assertEquals(0, Soul.storyScene.chapter);
        assertEquals(0, Soul.storyScene.mode);
        assertNull(Soul.storyScene.progress);
    }
}
