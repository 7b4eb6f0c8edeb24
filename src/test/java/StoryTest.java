import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest extends GameDriver {

    @Test
    public void titleStoryStageTextDialogThenBattle() throws Exception {
        startNewStory();
        press(LEFT_SOFT);
        assertEquals(1, Soul.text.mode);
        assertTrue(Soul.text.storyLines[0].startsWith("Chapter 1."));
        press(POUND);
        assertEquals(2, Soul.text.mode);
        assertTrue(Soul.text.stageLines[0].startsWith("Stage 1."));
        press(POUND);
        assertEquals(3, Soul.text.mode);
        assertEquals(2, Soul.text.lineCount);
        assertEquals(0, Soul.text.lineIndex);
        press(FIRE);
        assertEquals(1, Soul.text.lineIndex);
        press(FIRE);
        waitForScreen(Soul.gameData, 20000);
        BattleScreen b = Soul.gameData;
        assertEquals(0, b.mode);
        assertEquals(0, b.stage);
        assertEquals(12, b.pendingSpawns);
        assertEquals(4, b.monsterCount);
        assertEquals(1, MainCanvas.inputMode);
    }
}
