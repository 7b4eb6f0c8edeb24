/*
 * Opens the help pages with '3' and checks that RIGHT and LEFT turn the six pages with wrap in
 * both directions. The right soft key closes them, leaving the main menu cursor on entry 2.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

public class HelpTest extends GameDriver {

    private static int page() throws Exception {
        // The page number is gameMenu's private cursor, read through reflection.
        return ((MenuCursor) field(Soul.gameMenu, "cursor")).cursor;
    }

    @Test
    public void sixPagesTurnedWithLeftAndRightThenBack() throws Exception {
        openMainMenu();
        press('3');
        assertEquals(2, Soul.mainMenu.menuState);
        assertEquals(0, page());
        // The test waits for needsRedraw to clear so the first page is complete before any page is
        // turned.
        waitFor("the five-line first page to be drawn whole", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return !Soul.gameMenu.needsRedraw;
            }
        });
        for (int i = 1; i < 6; i++) {
            press(RIGHT);
            assertEquals(i, page());
        }
        press(RIGHT);
        assertEquals(0, page());
        press(LEFT);
        assertEquals(5, page());
        press(RIGHT_SOFT);
        assertEquals(0, Soul.mainMenu.menuState);
        assertEquals(2, Soul.mainMenu.menu.cursor);
    }
}
