/*
 * Feeds KeyComboDetector single keys with a chosen gap since the previous key and checks the
 * command each key yields. Arrows and their digit twins map to the same command, and repeats or
 * pairs inside 300 ms form combo commands. A lone '3' yields no command yet. A completed three-key
 * combo empties the history.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class KeyComboDetectorTest {

    private final KeyComboDetector keys = new KeyComboDetector();

    /** Presses a key as if the last one came gapMs earlier. */
    private int press(int key, long gapMs) {
        // Moving lastKeyTime back fakes the gap without sleeping, so the timing is exact.
        keys.lastKeyTime = System.currentTimeMillis() - gapMs;
        keys.recordKey(key);
        return keys.takeCommand();
    }

    @Test
    public void singleKeysAndTheirDigitTwins() {
        assertEquals(0, press(-1, 1000));
        assertEquals(0, press('2', 1000));
        assertEquals(3, press(-2, 1000));
        assertEquals(3, press('8', 1000));
        assertEquals(4, press('5', 1000));
        assertEquals(20, press(42, 1000));
        assertEquals(20, press(-6, 1000));
        assertEquals(22, press(35, 1000));
        assertEquals(21, press('0', 1000));
        // Once a command is taken the detector holds none, so a second take gives -1.
        assertEquals(-1, keys.takeCommand());
    }

    @Test
    public void twoKeyCombosInsideTheWindowOnly() {
        assertEquals(2, press(-4, 1000));
        assertEquals(5, press(-4, 100));
        assertEquals(1, press(-3, 1000));
        assertEquals("outside 300 ms a repeat is a plain step", 1, press(-3, 400));
        assertEquals(6, press(-3, 100));
        // A '3' gives no command until a second key comes within the window: '1' then gives 10,
        // '3' gives 9 and '4' gives 12.
        assertEquals(-1, press('3', 1000));
        assertEquals(10, press('1', 100));
        assertEquals(-1, press('3', 1000));
        assertEquals(9, press('3', 100));
        assertEquals(-1, press('3', 1000));
        assertEquals(12, press('4', 100));
        assertEquals(-1, press('3', 1000));
        // A '7' arriving 400 ms after a '3' is too late and also gives no command.
        assertEquals(-1, press('7', 400));
        assertEquals(1, press(-3, 1000));
        assertEquals("side then fire is a strike", 4, press(-5, 100));
    }

    @Test
    public void threeKeyComboAndTheHistoryIsClearedAfterIt() {
        assertEquals(2, press(-4, 1000));
        assertEquals(5, press(-4, 100));
        // RIGHT, RIGHT and FIRE, each within 100 ms, give command 7 and clear the history.
        assertEquals(7, press(-5, 100));
        assertEquals(0, keys.historySize);
        // With the history empty, DOWN right after still gives the plain command 3 instead of
        // combining.
        assertEquals(3, press(-2, 100));
    }
}
