/*
 * Checks MenuCursor's key handling in three layouts: a wrapping list whose entries digits can move
 * to and select, a paged layout moved only sideways, and MenuCursor2 option rows moved only
 * vertically. As the assertions show, handleKey returns 1 for a move, -1 for a selection, -2 for
 * back and -3 for a key it ignores.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuCursorTest {

    @Test
    public void listWrapsBothWaysAndDigitsSelect() {
        MenuCursor m = new MenuCursor(-1, 6);
        assertEquals(0, m.cursor);
        // UP from 0 wraps to the last entry, 5, and RIGHT then steps forward to 0, so sideways
        // keys also move this list.
        assertEquals(1, m.handleKey(-1));
        assertEquals(5, m.cursor);
        assertEquals(1, m.handleKey(-4));
        assertEquals(0, m.cursor);
        // '2' acts as UP, moving the cursor from 0 back to 5.
        assertEquals(1, m.handleKey('2'));
        assertEquals(5, m.cursor);
        // '3' moves the cursor to entry 2 and selects it, while '9' is ignored and leaves the
        // cursor where it is.
        assertEquals(-1, m.handleKey('3'));
        assertEquals(2, m.cursor);
        assertEquals(-3, m.handleKey('9'));
        assertEquals(2, m.cursor);
        assertEquals(-1, m.handleKey('5'));
        assertEquals(-1, m.handleKey(-6));
        assertEquals(-2, m.handleKey(-7));
        assertEquals(-2, m.handleKey('0'));
    }

    @Test
    public void pagesWrapSidewaysAndIgnoreUpDownAndDigits() {
        // With the third argument, the cursor behaves as pages: LEFT from page 0 wraps to 5 and
        // '6' steps forward to 0.
        MenuCursor m = new MenuCursor(0, 6, 1);
        assertEquals(1, m.handleKey(-3));
        assertEquals(5, m.cursor);
        assertEquals(1, m.handleKey('6'));
        assertEquals(0, m.cursor);
        assertEquals(-3, m.handleKey(-1));
        assertEquals(-3, m.handleKey('1'));
        assertEquals(-3, m.handleKey('0'));
        assertEquals(-2, m.handleKey(-7));
        assertEquals(0, m.cursor);
    }

    @Test
    public void optionRowsWrapVerticallyAndLeaveSidewaysKeysToTheCaller() {
        // MenuCursor2 moves on UP and '8' with wrap over two rows and selects with FIRE. It
        // returns -3 for LEFT and RIGHT so that the caller can handle them.
        MenuCursor m = new MenuCursor2(0, 2);
        assertEquals(1, m.handleKey(-1));
        assertEquals(1, m.cursor);
        assertEquals(1, m.handleKey('8'));
        assertEquals(0, m.cursor);
        assertEquals(-3, m.handleKey(-3));
        assertEquals(-3, m.handleKey(-4));
        assertEquals(-1, m.handleKey(-5));
        assertEquals(-2, m.handleKey('0'));
    }
}
