/*
 * Moves the battle clock forward to force the hurry-up warning at 30 seconds and then time over.
 * Time over sets defeated and opens battleMenu state 4.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

public class TimeLimitTest extends GameDriver {

    /**
     * Backdates startSeconds so that, within the 300-second limit and after pausedSeconds is
     * subtracted, exactly remaining seconds are left. For example, remaining 30 puts the start 270
     * seconds plus the paused time in the past.
     */
    private static void leaveSeconds(BattleScreen b, int remaining) {
        b.startSeconds = (int) (System.currentTimeMillis() / 1000L) - b.pausedSeconds - (300 - remaining);
    }

    @Test
    public void hurryUpNearTheEndThenTheBattleIsLost() throws Exception {
        startNewStory();
        final BattleScreen b = playStoryToBattle();
        assertFalse(b.warningPhase);
        leaveSeconds(b, 30);
        waitFor("the hurry-up warning", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return b.hurryShown;
            }
        });
        assertTrue(b.warningPhase);
        assertFalse(b.defeated);
        waitFor("the warning to end", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return !b.warningPhase;
            }
        });
        // The range of 27 to 30 allows for seconds that pass while the warning plays.
        assertTrue(b.minutesLeft == 0 && b.secondsLeft <= 30 && b.secondsLeft >= 27);

        leaveSeconds(b, 0);
        waitFor("time over", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return b.timeOver;
            }
        });
        assertTrue(b.defeated);
        waitForScreen(Soul.battleMenu, 10000);
        assertEquals(4, Soul.battleMenu.state);
    }
}
