/*
 * Clears chapter 0's battle so the game moves on to chapter 1, fights into chapter 1's battle, and
 * quits to the main menu through the battle menu. It then checks that Continue finds the save at
 * stage 1 and opens chapter 1 in mode 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueFromSaveTest extends GameDriver {

    @Test
    public void continueOpensTheSavedChapter() throws Exception {
        startNewStory();
        BattleScreen b = playStoryToBattle();
        // With only one spawn left, killing monster 0 ends the wave and the chapter.
        b.pendingSpawns = 1;
        killMonster(b, 0);
        waitForScreen(Soul.storyScene, 20000);
        assertEquals(1, Soul.storyScene.chapter);
        playStoryToBattle();
        press(STAR);
        waitForScreen(Soul.battleMenu, 5000);
        press(UP);
        press(UP);
        press(FIRE);
        waitForScreen(Soul.mainMenu, 5000);

        // '1' opens the start submenu; with a save present the cursor starts on entry 1 instead of
        // 0.
        press('1');
        assertNotNull(Soul.mainMenu.archive);
        assertEquals(1, Soul.mainMenu.archive.stage);
        assertEquals(1, Soul.mainMenu.menu.cursor);
        press(RIGHT);
        press(FIRE);
        waitForScreen(Soul.storyScene, 10000);
        assertEquals(1, Soul.storyScene.chapter);
        assertEquals(1, Soul.storyScene.progress.stage);
        assertEquals(3, Soul.storyScene.mode);
    }
}
