import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet class for the game
 * This is the entry point of the application
 */
public class Soul extends MIDlet {

    private Display display = Display.getDisplay(this);

    // Game components
    public static ResourceReader resourceReader;
    public static PlayerData playerData;
    public static GameMenuScreen gameMenu;
    public static SplashScreen splashScreen;
    public static MainMenuScreen mainMenu;
    public static StoryScene storyScene;
    public static BattleScreen battleScreen;
    public static BattleMenu battleMenu;
    public static MainCanvas gameCanvas;

    // Random number generator
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Constructor - initializes all game components
     */
    public Soul() {
        // Collecting before each component is built gives each constructor the heap freed by the
        // loads before it.
        System.gc();
        battleScreen = new BattleScreen();

        System.gc();
        // The instance is not kept; only the effects of its constructor matter here.
        new BattleUnit();

        System.gc();
        new Enemy();

        System.gc();
        gameMenu = new GameMenuScreen();

        System.gc();
        storyScene = new StoryScene();

        System.gc();
        battleMenu = new BattleMenu();

        System.gc();
        mainMenu = new MainMenuScreen();

        System.gc();
        new SpriteLoader();

        System.gc();
        playerData = new PlayerData();

        System.gc();
        new Frame();

        System.gc();
        resourceReader = new ResourceReader();

        System.gc();
        new MenuCursor();

        System.gc();
        splashScreen = new SplashScreen();

        System.gc();
        // The canvas is built last, after every component above, and is then made the current
        // screen.
        gameCanvas = new MainCanvas(this);

        display.setCurrent(gameCanvas);
    }

    /**
     * Called when the MIDlet is started
     */
    public void startApp() throws MIDletStateChangeException {
        System.out.println("Application started...");
    }

    /**
     * Called when the MIDlet is paused
     */
    public void pauseApp() {
        MainCanvas.markBattlePause();
    }

    /**
     * Called when the MIDlet is being destroyed
     * @param unconditional force destruction
     */
    public void destroyApp(boolean unconditional) {
        // Sound is stopped only while music is pending.
        if (MainCanvas.musicPending) {
            gameCanvas.stopSound();
        }
        notifyDestroyed();
        gameCanvas = null;
        display = null;
    }

    /**
     * Run the garbage collector
     */
    public static void collectGarbage() {
        try {
            System.gc();
            Runtime.getRuntime();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Get a random number between min (inclusive) and max (exclusive)
     * @param min minimum value
     * @param max maximum value
     * @return random number in range
     */
    public static int randomInRange(int min, int max) {
        int result = 0;
        // max must exceed min; equal values divide by zero. With min 2 and max 5, the remainder is
        // 0..2, giving 2..4.
        return result = min + Math.abs(random.nextInt()) % (max - min);
    }
}
