/*
 * Plays the final chapter twice from a save written at stage 16, once with 8 deaths and once with
 * 9. It checks that the story text and the verdict label differ between the two and that each
 * ending returns to the main menu. playEnding must start on the main menu and also leaves the game
 * there, so the calls can follow each other.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

public class EndingTest extends GameDriver {

    private static void playEnding(int deaths, String story, String verdict) throws Exception {
        // Deaths are counted in the shared progress, which loading fills in place.
        Soul.playerData.deathCount = deaths;
        Soul.playerData.stage = 16;
        // Slot 1 is the slot that Continue loads in the presses that follow.
        MainCanvas.saveData(1, Soul.playerData);
        press('1');
        press(RIGHT);
        press(FIRE);
        waitForScreen(Soul.storyScene, 10000);
        assertEquals(16, Soul.storyScene.chapter);
        assertEquals(3, Soul.storyScene.mode);
        // Each FIRE advances mode 3 until it gives way to mode 1, where the story text is shown.
        while (Soul.storyScene.mode == 3) {
            press(FIRE);
        }
        assertEquals(1, Soul.storyScene.mode);
        assertTrue(Soul.storyScene.storyLines[0], Soul.storyScene.storyLines[0].startsWith(story));
        press(POUND);
        assertEquals(4, Soul.storyScene.mode);
        // Waits until the ending has advanced at least three times, the point by which the test
        // expects the verdict to be shown.
        waitFor("the results", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return Soul.storyScene.advanceCount >= 3;
            }
        });
        // The verdict is read from the private endingLabels array through reflection, at index
        // lineOffsetShift + 2.
        assertEquals(verdict, ((String[]) field(Soul.storyScene, "endingLabels"))[Soul.storyScene.lineOffsetShift + 2]);
        press(FIRE);
        waitForScreen(Soul.mainMenu, 10000);
        assertEquals(0, Soul.mainMenu.menuState);
    }

    @Test
    public void goodAndBadEndingsThenTheMainMenu() throws Exception {
        openMainMenu();
        playEnding(8, "The hero beat", "Perfect Final!!!");
        playEnding(9, "The hero fell", "Miserable Final...");
    }
}
