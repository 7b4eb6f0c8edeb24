/*
 * Plays into the first battle and checks walking, striking and killing. A kill adds 5 experience
 * and brings the next wave monster into slot 0. Forcing pendingSpawns to 1 makes the next kill end
 * the stage. The game then moves to the story scene at chapter 1 and saves stage 1 under key 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryBattleTest extends GameDriver {

    @Test
    public void heroMovesStrikesKillsAndTheLastKillEndsTheStage() throws Exception {
        startNewStory();
        BattleScreen b = playStoryToBattle();
        int x = b.player.display.pos.x;
        press(LEFT);
        assertTrue("the hero walks left", b.player.display.pos.x < x);

        strikeMonster(b, 0, 100);
        assertTrue(b.monsters[0].stats[0] < 100);
        assertTrue(b.hasTarget);

        int experience = b.player.experience;
        killMonster(b, 0);
        assertEquals(experience + 5, b.player.experience);
        // The battle starts with 12 pending spawns, and the one sent in to replace the kill leaves
        // 11.
        assertEquals(5, b.spawnedCount);
        assertEquals(11, b.pendingSpawns);
        assertTrue("the next wave monster comes in", b.monsters[0].display.ready);
        assertEquals(0, b.monsters[0].state);

        // Only one spawn is left, so the second kill counts as the last.
        b.pendingSpawns = 1;
        killMonster(b, 1);
        assertTrue(b.stageEnding);
        waitForScreen(Soul.storyScene, 20000);
        assertEquals(1, Soul.storyScene.chapter);
        assertEquals(3, Soul.storyScene.mode);
        PlayerData saved = MainCanvas.loadData(1);
        assertNotNull(saved);
        assertEquals(1, saved.stage);
        assertEquals(1, Soul.storyScene.progress.stage);
    }
}
