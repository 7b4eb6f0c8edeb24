/*
 * Pauses a running battle with POUND for about 2.5 seconds and checks that the clock, animation
 * ticks and monster positions stay frozen. On resume, the paused seconds are left out, so
 * elapsedSeconds trails wall time by at least two seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest extends GameDriver {

    @Test
    public void poundFreezesTheBattleAndThePausedTimeIsNotCounted() throws Exception {
        startNewStory();
        BattleScreen b = playStoryToBattle();
        // Sleeping past one second lets the battle clock advance before the pause.
        Thread.sleep(1100);
        press(POUND);
        assertTrue(b.paused);
        int elapsed = b.elapsedSeconds;
        int tick = b.player.display.tick + b.monsters[0].display.tick + b.monsters[1].display.tick;
        int[] xs = {b.monsters[0].display.pos.x, b.monsters[1].display.pos.x, b.monsters[2].display.pos.x};
        Thread.sleep(2500);
        assertEquals(elapsed, b.elapsedSeconds);
        assertEquals(tick, b.player.display.tick + b.monsters[0].display.tick + b.monsters[1].display.tick);
        assertArrayEquals(xs, new int[]{b.monsters[0].display.pos.x, b.monsters[1].display.pos.x, b.monsters[2].display.pos.x});
        press(POUND);
        assertFalse(b.paused);
        assertTrue(b.pausedSeconds >= 2);
        Thread.sleep(300);
        int wall = (int) (System.currentTimeMillis() / 1000L) - b.startSeconds;
        // elapsedSeconds should equal the wall seconds since startSeconds minus pausedSeconds,
        // within one second since both are whole seconds.
        assertEquals(wall - b.pausedSeconds, b.elapsedSeconds, 1);
        assertTrue(b.elapsedSeconds <= wall - 2);
    }
}
