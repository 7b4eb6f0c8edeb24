/*
 * Checks the battle's hit chain by setting lastHitTime directly instead of waiting. A hit within
 * 1.5 seconds of the previous one extends comboCount, and a later hit restarts it at 1. Reaching
 * ten arms the hero's bonus. A monster out of reach takes no hit and leaves the count alone.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ComboWindowTest extends GameDriver {

    @Test
    public void hitsWithinOneAndAHalfSecondsChainAndEveryTenthArmsTheBonus() throws Exception {
        startNewStory();
        BattleScreen b = playStoryToBattle();
        // Pausing keeps the battle loop from moving the units, so the positions the test sets stay
        // put while it calls tryHitGroup itself.
        press(POUND);
        assertTrue(b.paused);
        Enemy m = b.monsters[0];
        // This huge health keeps the monster alive through every hit.
        m.stats[0] = 100000;
        placeInReach(b, m);

        b.lastHitTime = System.currentTimeMillis() - 1600;
        assertTrue(b.tryHitGroup(0, 3, 1));
        assertEquals(1, b.comboCount);
        b.lastHitTime = System.currentTimeMillis() - 1400;
        assertTrue(b.tryHitGroup(0, 3, 1));
        assertEquals(2, b.comboCount);
        assertTrue(b.comboShowing);
        b.lastHitTime = System.currentTimeMillis() - 1600;
        b.tryHitGroup(0, 3, 1);
        assertEquals(1, b.comboCount);

        b.comboCount = 9;
        assertFalse(b.player.bonusPending);
        b.tryHitGroup(0, 3, 1);
        assertTrue(b.player.bonusPending);
        // Starting from 99, the next chained hit is expected to leave 2 in comboCount, not 100.
        b.comboCount = 99;
        b.tryHitGroup(0, 3, 1);
        assertEquals(2, b.comboCount);

        // This spot is 60 pixels to the hero's left, behind him, since placeInReach turned him
        // right.
        m.display.setPosition(b.player.display.pos.x - 60, b.player.display.pos.y + 2);
        assertFalse("out of reach", b.tryHitGroup(0, 3, 1));
        assertEquals(2, b.comboCount);
    }
}
