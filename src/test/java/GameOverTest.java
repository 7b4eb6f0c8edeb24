/*
 * Defeats the hero at level 2 in chapter 0's battle and checks the game-over box. The defeat saves
 * stage 0 and level 2. '1' restarts the same stage with a new, fully healed hero at the saved
 * level. After a second defeat, '2' returns to the main menu.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

public class GameOverTest extends GameDriver {

    @Test
    public void oneContinuesFromTheSaveTwoGoesToTheMenu() throws Exception {
        startNewStory();
        final BattleScreen b = playStoryToBattle();
        reachLevel(b.player, 50, 2);
        defeat(b);
        PlayerData saved = MainCanvas.loadData(1);
        assertEquals(0, saved.stage);
        assertEquals(2, saved.level);

        // '3' is not an option in this box, so the box must stay the current screen.
        press('3');
        assertSame("other keys are ignored", Soul.battleMenu, currentScreen());
        final BattleUnit defeated = b.player;
        press('1');
        // Restarting the battle switches the input mode, which frees the key slot early.
        waitFor("the restarted battle", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // The restart replaces the player object, so a new object shows that the restart
                // happened.
                return b.player != defeated;
            }
        });
        waitForBattle(b);
        assertEquals(0, b.stage);
        assertFalse(b.defeated);
        assertEquals(2, b.player.level);
        assertEquals(b.player.maxStats[0], b.player.stats[0]);
        assertTrue(MainCanvas.musicPending);

        defeat(b);
        press('2');
        waitForScreen(Soul.mainMenu, 5000);
        assertEquals(0, Soul.mainMenu.menuState);
    }
}
