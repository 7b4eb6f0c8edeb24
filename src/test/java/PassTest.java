/*
 * Starts the main menu's second entry, a battle in mode 1 where the hero begins at level 5. It
 * clears the single remaining spawn and checks that state 5 appears without writing a save. The
 * next stage's wave of six should then follow on its own, and after a defeat '7' returns to the
 * main menu.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

public class PassTest extends GameDriver {

    @Test
    public void clearingAPassBattleShowsPassThenTheNextStageAndADefeatGoesBack() throws Exception {
        openMainMenu();
        press(RIGHT);
        press(FIRE);
        final BattleScreen b = playStoryToBattle();
        assertEquals(1, b.mode);
        assertEquals(0, b.stage);
        assertEquals(5, b.player.level);
        assertEquals(4, b.pendingSpawns);

        b.pendingSpawns = 1;
        killMonster(b, 0);
        waitForScreen(Soul.battleMenu, 10000);
        assertEquals(5, Soul.battleMenu.state);
        assertNull("a pass battle writes no save", MainCanvas.loadData(1));
        waitFor("the next stage's wave", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return b.pendingSpawns == 6;
            }
        });
        waitForBattle(b);
        assertEquals(1, b.stage);

        defeat(b);
        press('7');
        waitForScreen(Soul.mainMenu, 5000);
        assertEquals(0, Soul.mainMenu.menuState);
    }
}
