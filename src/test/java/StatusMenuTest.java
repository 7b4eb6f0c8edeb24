/*
 * Levels the hero so it has 2 skill points and 1 pending upgrade, then opens the battle menu with
 * '0'. There it spends a point on health and the upgrade on skill 0, then unlocks skill 4 and
 * waits for its preview. Menu states 1, 2 and 3 are reached by cursor moves, so each DOWN or UP
 * count depends on the menu order.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StatusMenuTest extends GameDriver {

    @Test
    public void spendAStatPointAndAnUpgradePoint() throws Exception {
        startNewStory();
        BattleScreen b = playStoryToBattle();
        final BattleUnit hero = b.player;
        reachLevel(hero, 50, 2);
        assertEquals(2, hero.skillPoints);
        assertEquals(1, hero.pendingUpgrades);

        press('0');
        waitForScreen(Soul.battleMenu, 5000);
        assertEquals(0, Soul.battleMenu.state);
        press(DOWN);
        press(FIRE);
        assertEquals(1, Soul.battleMenu.state);
        int maxHealth = hero.maxStats[0];
        press(FIRE);
        // One point buys 15 maximum health, e.g. 100 becomes 115.
        assertEquals(maxHealth + 15, hero.maxStats[0]);
        assertEquals(1, hero.skillPoints);
        press(RIGHT_SOFT);
        assertEquals(0, Soul.battleMenu.state);

        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(2, Soul.battleMenu.state);
        // The entry below is still locked, so FIRE keeps state 2 instead of opening a preview.
        press(DOWN);
        press(FIRE);
        assertEquals("a locked skill stays on the list", 2, Soul.battleMenu.state);
        press(UP);
        press(FIRE);
        assertEquals(3, Soul.battleMenu.state);
        waitFor("the preview to play the dodge", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // The upgrade is confirmed only after the preview passes step 4.
                return Soul.battleMenu.step > 4;
            }
        });
        press(FIRE);
        // The level going to 2 uses up the single pending upgrade.
        assertEquals(2, hero.upgradeLevels[0]);
        assertEquals(0, hero.pendingUpgrades);
        press(RIGHT_SOFT);
        assertEquals(2, Soul.battleMenu.state);

        // Set directly so the last skill can be previewed. A single UP from the top entry reaches
        // index 4.
        hero.unlocked[4] = true;
        press(UP);
        press(FIRE);
        assertEquals("the last skill's preview", 4, Soul.battleMenu.selectedIndex);
        waitFor("the last skill's preview to show its effect", 8000, new Callable<Boolean>() {
            public Boolean call() {
                return Soul.battleScreen.attackDuration == 2;
            }
        });
    }
}
