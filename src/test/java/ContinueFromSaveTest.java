import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueFromSaveTest extends GameDriver {

    @Test
    public void continueOpensTheSavedChapter() throws Exception {
        startNewStory();
        BattleScreen b = playStoryToBattle();
        b.pendingSpawns = 1;
        killMonster(b, 0);
        waitForScreen(Soul.text, 20000);
        assertEquals(1, Soul.text.chapter);
        playStoryToBattle();
        press(STAR);
        waitForScreen(Soul.imageLoader, 5000);
        press(UP);
        press(UP);
        press(FIRE);
        waitForScreen(Soul.input, 5000);

        press('1');
        assertNotNull(Soul.input.archive);
        assertEquals(1, Soul.input.archive.gold);
        assertEquals(1, Soul.input.menu.cursor);
        press(RIGHT);
        press(FIRE);
        waitForScreen(Soul.text, 10000);
        assertEquals(1, Soul.text.chapter);
        assertEquals(1, Soul.text.progress.gold);
        assertEquals(3, Soul.text.mode);
    }
}
