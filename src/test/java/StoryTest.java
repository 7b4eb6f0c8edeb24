/*
 * Walks a new story through its text modes. LEFT_SOFT shows the chapter lines in mode 1, and POUND
 * moves to the stage lines in mode 2 and then to the two-line dialog in mode 3. Two FIRE presses
 * then pass the dialog into a battle whose starting counters are checked.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest extends GameDriver {

    @Test
    public void titleStoryStageTextDialogThenBattle() throws Exception {
        startNewStory();
        press(LEFT_SOFT);
        assertEquals(1, Soul.storyScene.mode);
        assertTrue(Soul.storyScene.storyLines[0].startsWith("Chapter 1."));
        press(POUND);
        assertEquals(2, Soul.storyScene.mode);
        assertTrue(Soul.storyScene.stageLines[0].startsWith("Stage 1."));
        press(POUND);
        assertEquals(3, Soul.storyScene.mode);
        assertEquals(2, Soul.storyScene.lineCount);
        assertEquals(0, Soul.storyScene.lineIndex);
        press(FIRE);
        assertEquals(1, Soul.storyScene.lineIndex);
        // The second FIRE is on the last of the two lines, so it ends the dialog.
        press(FIRE);
        waitForScreen(Soul.battleScreen, 20000);
        BattleScreen b = Soul.battleScreen;
        assertEquals(0, b.mode);
        assertEquals(0, b.stage);
        assertEquals(12, b.pendingSpawns);
        assertEquals(4, b.monsterCount);
        // In battle, inputMode switches to 1.
        assertEquals(1, MainCanvas.inputMode);
    }
}
