/*
 * Opens the battle menu from a running battle with STAR and walks its entries. FIRE on the first
 * entry resumes the battle. The next two entries open states 7 and 8, which the right soft key
 * closes back to state 6. The fourth entry leads to the main menu with no music change left
 * pending.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattlePauseMenuTest extends GameDriver {

    @Test
    public void continueHelpSettingsAndMenu() throws Exception {
        startNewStory();
        BattleScreen b = playStoryToBattle();
        press(STAR);
        waitForScreen(Soul.battleMenu, 5000);
        assertEquals(6, Soul.battleMenu.state);
        // The menu runs in input mode 0 and the battle in mode 1, and press() waits differently in
        // each, so these checks also confirm which wait applies.
        assertEquals(0, MainCanvas.inputMode);
        press(FIRE);
        waitForScreen(b, 5000);
        assertEquals(1, MainCanvas.inputMode);

        press(LEFT_SOFT);
        waitForScreen(Soul.battleMenu, 5000);
        // The test relies on the cursor staying where it was after a sub-state closes, so a single
        // RIGHT each time reaches the next entry.
        press(RIGHT);
        press(FIRE);
        assertEquals(7, Soul.battleMenu.state);
        press(RIGHT_SOFT);
        assertEquals(6, Soul.battleMenu.state);
        press(RIGHT);
        press(FIRE);
        assertEquals(8, Soul.battleMenu.state);
        press(RIGHT_SOFT);
        assertEquals(6, Soul.battleMenu.state);
        press(RIGHT);
        press(FIRE);
        waitForScreen(Soul.mainMenu, 5000);
        assertEquals(0, Soul.mainMenu.menuState);
        assertFalse(MainCanvas.musicPending);
    }
}
