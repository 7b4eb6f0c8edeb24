import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

public class EndingTest extends GameDriver {

    private static void playEnding(int deaths, String story, String verdict) throws Exception {
        // Deaths are counted in the shared progress, which loading fills in place.
        Soul.settings.deathCount = deaths;
        Soul.settings.gold = 16;
        MainCanvas.saveData(1, Soul.settings);
        press('1');
        press(RIGHT);
        press(FIRE);
        waitForScreen(Soul.text, 10000);
        assertEquals(16, Soul.text.chapter);
        assertEquals(3, Soul.text.mode);
        while (Soul.text.mode == 3) {
            press(FIRE);
        }
        assertEquals(1, Soul.text.mode);
        assertTrue(Soul.text.storyLines[0], Soul.text.storyLines[0].startsWith(story));
        press(POUND);
        assertEquals(4, Soul.text.mode);
        waitFor("the results", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return Soul.text.advanceCount >= 3;
            }
        });
        assertEquals(verdict, ((String[]) field(Soul.text, "endingLabels"))[Soul.text.lineOffsetShift + 2]);
        press(FIRE);
        waitForScreen(Soul.input, 10000);
        assertEquals(0, Soul.input.menuState);
    }

    @Test
    public void goodAndBadEndingsThenTheMainMenu() throws Exception {
        openMainMenu();
        playEnding(8, "The hero beat", "Perfect Final!!!");
        playEnding(9, "The hero fell", "Miserable Final...");
    }
}
