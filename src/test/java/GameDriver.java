import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Starts the real MIDlet in MicroEmulator without a display and drives it with key codes, as a
 * player would. Every game field is static, so each test class runs in a JVM of its own.
 */
public abstract class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, STAR = 42, POUND = 35;

    private static boolean started;

    public static synchronized void startGame() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Soul"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor("the canvas", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return Soul.gameCanvas != null;
            }
        });
    }

    /** Waits for the condition, polling every 20 ms, and fails after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * In input mode 0 the loop takes one key at a time, so this waits until the key is taken. In
     * mode 1 it waits out the 300 ms combo window so the next key starts a new command.
     */
    public static void press(int key) throws Exception {
        if (MainCanvas.inputMode == 0) {
            waitFor("a free key slot", 10000, new Callable<Boolean>() {
                public Boolean call() {
                    return !MainCanvas.keyPending && !MainCanvas.screenChangePending;
                }
            });
            Soul.gameCanvas.keyPressed(key);
            waitFor("key " + key + " to be taken", 10000, new Callable<Boolean>() {
                public Boolean call() {
                    return !MainCanvas.keyPending;
                }
            });
        } else {
            Soul.gameCanvas.keyPressed(key);
            Thread.sleep(350);
        }
    }

    /** Two keys inside the combo window, such as 3 then 1 for a skill. */
    public static void pressCombo(int first, int second) throws Exception {
        Soul.gameCanvas.keyPressed(first);
        Thread.sleep(60);
        Soul.gameCanvas.keyPressed(second);
        Thread.sleep(350);
    }

    public static Drawable currentScreen() throws Exception {
        Field f = MainCanvas.class.getDeclaredField("currentScreen");
        f.setAccessible(true);
        return (Drawable) f.get(null);
    }

    public static void waitForScreen(Drawable screen, long timeoutMs) throws Exception {
        waitFor(screen.getClass().getName(), timeoutMs, screenIs(screen));
    }

    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public static Callable<Boolean> screenIs(final Drawable screen) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return currentScreen() == screen && !MainCanvas.screenChangePending && !MainCanvas.loading;
            }
        };
    }

    /** Start, Restart, confirmed with the left soft key: chapter 1's title. */
    public static void startNewStory() throws Exception {
        openMainMenu();
        press('1');
        press(RIGHT);
        press(FIRE);
        press(LEFT_SOFT);
        waitForScreen(Soul.storyScene, 10000);
    }

    /** Waits until the battle screen is current and has drawn its first frame. */
    public static void waitForBattle(final BattleScreen b) throws Exception {
        waitFor("the battle", 15000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screenIs(b).call() && !b.firstFrame && MainCanvas.inputMode == 1;
            }
        });
    }

    /** Pages through the story scene's parts and dialogs until the battle screen is shown. */
    public static BattleScreen playStoryToBattle() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!screenIs(Soul.battleScreen).call()) {
            assertTrue("the battle should start", System.currentTimeMillis() < end);
            if (currentScreen() == Soul.storyScene && !MainCanvas.screenChangePending && !MainCanvas.loading) {
                press(Soul.storyScene.mode == 0 ? LEFT_SOFT : POUND);
            } else {
                Thread.sleep(50);
            }
        }
        waitForBattle(Soul.battleScreen);
        return Soul.battleScreen;
    }

    /** Turns the hero right and puts monster m in his reach, just to his right. */
    public static void placeInReach(BattleScreen b, Enemy m) {
        b.player.dir = 0;
        m.display.setPosition(b.player.display.pos.x + 20, b.player.display.pos.y + 2);
    }

    /**
     * Places monster i in the hero's reach, facing it from the right, with the given health, and
     * strikes until the blow lands.
     */
    public static void strikeMonster(BattleScreen b, int i, int health) throws Exception {
        Enemy m = b.monsters[i];
        m.stats[0] = health;
        long end = System.currentTimeMillis() + 15000;
        while (m.stats[0] == health) {
            assertTrue("the strike should land", System.currentTimeMillis() < end);
            placeInReach(b, m);
            Soul.gameCanvas.keyPressed(FIRE);
            Thread.sleep(300);
        }
    }

    /** Strikes monster i down and waits until the wave has counted it off. */
    public static void killMonster(final BattleScreen b, int i) throws Exception {
        final int pending = b.pendingSpawns;
        strikeMonster(b, i, 1);
        waitFor("the monster's death", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return b.pendingSpawns == pending - 1;
            }
        });
    }

    /** Gives the hero experience and waits until the battle's own level-up has raised him. */
    public static void reachLevel(final BattleUnit hero, int experience, final int level) throws Exception {
        hero.experience = experience;
        waitFor("level " + level, 5000, new Callable<Boolean>() {
            public Boolean call() {
                return hero.level == level;
            }
        });
    }

    /** Takes the hero's health and waits for the game-over box. */
    public static void defeat(BattleScreen b) throws Exception {
        b.player.stats[0] = 0;
        b.player.flinching = true;
        waitForScreen(Soul.battleMenu, 15000);
        assertTrue(b.defeated);
        assertEquals(4, Soul.battleMenu.state);
    }

    /** From the logo to the main menu. */
    public static void openMainMenu() throws Exception {
        startGame();
        waitFor("the title", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return Soul.splashScreen.phase == 3;
            }
        });
        press(FIRE);
        waitForScreen(Soul.mainMenu, 10000);
    }
}
