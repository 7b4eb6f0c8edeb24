/*
 * Checks that combo 3-1 does nothing while unlocked[2] is false. It then sets experience to raise
 * the hero to level 5, and checks that the same combo deducts getScaledStat(2, 0) from stats[1]
 * and damages a monster.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

public class SkillTest extends GameDriver {

    @Test
    public void aSkillAtTheRightLevelSpendsEnergyAndHitsALockedOneDoesNothing() throws Exception {
        startNewStory();
        final BattleScreen b = playStoryToBattle();
        final BattleUnit hero = b.player;
        int energy = hero.stats[1];
        pressCombo('3', '1');
        assertFalse(hero.unlocked[2]);
        assertEquals(energy, hero.stats[1]);
        // State 7 is checked so the locked combo is shown to start no action.
        assertTrue(hero.state != 7);

        // 650 experience is enough to reach level 5. The wait also requires state 0 before the
        // combo is pressed.
        hero.experience = 650;
        waitFor("level 5", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return hero.level == 5 && hero.state == 0;
            }
        });
        assertTrue(hero.unlocked[2]);
        energy = hero.stats[1];
        final Enemy m = b.monsters[0];
        // Health is raised to 1000 so the hit is seen as a drop below 1000 rather than a kill.
        m.stats[0] = 1000;
        placeInReach(b, m);
        pressCombo('3', '1');
        assertEquals(energy - hero.getScaledStat(2, 0), hero.stats[1]);
        waitFor("the pounce to hit", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // The monster is put back beside the hero on every poll so its own movement cannot
                // carry it out of reach.
                m.display.setPosition(hero.display.pos.x + 20, hero.display.pos.y + 2);
                return m.stats[0] < 1000;
            }
        });
    }
}
