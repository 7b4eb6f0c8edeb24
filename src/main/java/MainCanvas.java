/*
 * Runs the game's full-screen canvas. The constructor measures the screen, stores a centred panel
 * layout of at most 176 by 220 in static fields, loads the shared tile frames, shows the splash
 * screen and starts a thread that drives every frame. Each pass of that thread resets the screen
 * if a change is pending, hands one key or one detected command to the current Drawable, starts or
 * stops looping music, calls update, then asks for a repaint and waits until paint sets painted
 * before pacing the next frame. keyPressed only stores input for that loop to consume. Static
 * helpers draw panels, frames, arrows, numbers and backgrounds from the tile frames, wrap text,
 * scale values, and save or load player progress in the "story" record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MainCanvas extends FullCanvas implements Runnable {
    /**
     * Text drawn in the loading box; only index 0 is read.
     */
    private static final String[] loadingLabels;
    public static short screenWidth;
    public static short screenHeight;
    public static int centerX;
    public static int centerY;
    /**
     * Screen size capped at 176 by 220; the constructor centres a panel of this size on larger
     * screens.
     */
    public static short panelWidth;
    public static short panelHeight;
    public static int panelX;
    public static int panelY;
    public static int leftX;
    /**
     * Top of the lower three-sevenths of the panel, so hudY and hudHeight split it 4:3; for a
     * 220-high panel, 220*4/7 is 125, giving hudY = panelY+125 and hudHeight = 95.
     */
    public static int hudY;
    public static int boxWidth;
    public static int hudHeight;
    public static int innerHeight;
    /**
     * When set, drawThickLine fills a rectangle between its end points instead of drawing a
     * one-pixel line.
     */
    public static boolean thickLines;
    /**
     * While true, paint draws only the loading box; paint clears it once loadProgress reaches 7.
     */
    public static boolean loading;
    /**
     * Cleared by hideNotify and set by showNotify; the loop does no frame work while it is false.
     */
    private static boolean active;
    /**
     * Adds 60 ms per unit to the pause in run after a frame that finished early.
     */
    public static int delayFactor;
    private static Soul midlet;
    /**
     * Bar step from 0 to 7; each step widens the bar by 10 pixels, so step 7 draws 80.
     */
    public static int loadProgress;
    private long frameStartTime;
    private long lastFrameTime;
    /**
     * Milliseconds between the starts of the last two frame pacing checks in run.
     */
    public static long frameDelta;
    public static Player player;
    /**
     * Requests looping track 0; run starts it while true and stops any player while false.
     */
    public static boolean musicPending = false;
    /**
     * Track now playing, or -1 so the next playMusic call builds a new player.
     */
    private int currentTrack = -1;
    /**
     * Loop flag; once stop clears it, the thread finishes its pass and calls notifyDestroyed on
     * the midlet.
     */
    public static boolean running;
    /**
     * Screen saved by pushScreen and restored by popScreen.
     */
    private static Drawable previousScreen;
    private static Drawable currentScreen;
    /**
     * Set when the screen changes; paint then skips renderOverlay for one frame and clears it.
     */
    public static boolean screenSwitched;
    /**
     * Asks the loop to hide and reset the current screen; keyPressed drops input while it is set.
     */
    public static boolean screenChangePending;
    /**
     * Handshake between the loop thread and paint: cleared before repaint, set at the end of
     * paint.
     */
    public boolean painted;
    /**
     * In mode 0 at most one key is held; keyPressed drops further presses until run delivers it.
     */
    public static boolean keyPending = false;
    /**
     * 0 passes raw keys to onKey; 1 sends them to keyHandler, which turns them into commands.
     */
    public static int inputMode;
    public int pendingKey;
    public KeyComboDetector keyHandler;
    /**
     * Frames from SpriteLoader set 0, indexed directly by the drawing helpers: 0 to 9 as digits in
     * drawNumber, 10 to 15 as status icons, 19 as the background tile.
     */
    public static Frame[] tiles;
    /**
     * For set n2, maps a background index to the group number used in loadImages file names;
     * entries not assigned stay 0.
     */
    public static final byte[][] tileTable;
    public static int counter;
    /**
     * Remembers that music was on when the canvas was hidden, so showNotify can request it again.
     */
    public boolean resumeMusic = false;

    static {
        loadingLabels = new String[]{"Loading..."};
        MainCanvas.active = true;
        // Row 0 has 17 entries, matching loadImages returning null for set 0 indices above 16; row
        // 1 has 24.
        tileTable = new byte[2][];
        final byte[] array = new byte[17];
        array[0] = 1;
        array[1] = 1;
        array[2] = 1;
        array[3] = 1;
        array[8] = 2;
        array[9] = 2;
        array[10] = 2;
        array[11] = 3;
        array[12] = 3;
        array[13] = 3;
        array[14] = 3;
        array[15] = 3;
        array[16] = 3;
        tileTable[0] = array;
        final byte[] array2 = new byte[24];
        array2[0] = 1;
        array2[1] = 1;
        array2[2] = 1;
        array2[3] = 1;
        array2[4] = 3;
        array2[5] = 3;
        array2[6] = 3;
        array2[7] = 3;
        array2[12] = 2;
        array2[13] = 2;
        array2[14] = 2;
        array2[15] = 2;
        array2[16] = 1;
        array2[17] =1;
        array2[18] = 1;
        array2[19] = 1;
        array2[20] = 3;
        array2[21] = 3;
        array2[22] = 3;
        array2[23] = 3;
        tileTable[1] = array2;
    }

    public MainCanvas() {
    }

    public MainCanvas(final Soul mid) {
        System.gc();
        // The layout is computed once here, and every drawing helper reads these static fields
        // afterwards.
        MainCanvas.screenWidth = (short)this.getWidth();
        MainCanvas.screenHeight = (short)this.getHeight();
        MainCanvas.centerX = MainCanvas.screenWidth >> 1;
        MainCanvas.centerY = MainCanvas.screenHeight >> 1;
        // The panel is the screen capped at 176 by 220, then centred; a 240x320 screen gives
        // panelX = (240-176)>>1 = 32 and panelY = (320-220)>>1 = 50.
        MainCanvas.panelWidth = ((MainCanvas.screenWidth < 176) ? MainCanvas.screenWidth : 176);
        MainCanvas.panelHeight = ((MainCanvas.screenHeight < 220) ? MainCanvas.screenHeight : 220);
        MainCanvas.panelX = MainCanvas.screenWidth - MainCanvas.panelWidth >> 1;
        MainCanvas.panelY = MainCanvas.screenHeight - MainCanvas.panelHeight >> 1;
        MainCanvas.leftX = MainCanvas.panelX;
        MainCanvas.boxWidth = MainCanvas.panelWidth;
        MainCanvas.hudY = MainCanvas.panelY + MainCanvas.panelHeight * 4 / 7;
        MainCanvas.hudHeight = MainCanvas.panelHeight - MainCanvas.panelHeight * 4 / 7;
        MainCanvas.innerHeight = MainCanvas.panelHeight;
        MainCanvas.midlet = mid;
        // Input mode and tile frames are set before the splash screen enters and the loop starts,
        // because run and paint use them from the first frame.
        setInputMode(0);
        MainCanvas.tiles = SpriteLoader.loadFrames(0);
        Soul.splashScreen.enter(this);
        setScreen(Soul.splashScreen);
        final Thread gameLoop = new Thread(this);
        // running is true before start, so the thread's loop condition holds on its first check.
        MainCanvas.running = true;
        gameLoop.start();
        // The loop only reads keyHandler in input mode 1, and mode 0 was set above.
        this.keyHandler = new KeyComboDetector();
    }
    
    /**
     * Shows the loading box at step n and blocks the caller until paint has run once, polling
     * painted every 10 ms; each loading paint also moves loadProgress up by one, or clears loading
     * at 7.
     */
    public final void setLoadingProgress(final int n) {
        MainCanvas.loading = true;
        this.painted = false;
        try {
            this.repaint();
        }
        catch (Exception ex2) {}
        MainCanvas.loadProgress = n;
        try {
            while (!this.painted) {
                Thread.sleep(10L);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Calls onHide but keeps currentScreen, so run can call reset on the same object afterwards.
     */
    public static void disposeCurrentScreen() {
        if (MainCanvas.currentScreen != null) {
            MainCanvas.currentScreen.onHide();
            System.gc();
            MainCanvas.screenSwitched = true;
        }
    }
    
    /**
     * The old reference is dropped and collected before onShow, so the old screen can be freed
     * before the new one loads; unlike disposeCurrentScreen, the old screen gets no onHide here.
     */
    public static void setScreen(final Drawable drawable) {
        MainCanvas.currentScreen = null;
        System.gc();
        (MainCanvas.currentScreen = drawable).onShow();
    }
    
    /**
     * Saves the current screen without calling onHide or onShow on either, so popScreen can return
     * to it unchanged.
     */
    public static void pushScreen(final Drawable currentScreen) {
        MainCanvas.previousScreen = MainCanvas.currentScreen;
        MainCanvas.screenSwitched = true;
        MainCanvas.currentScreen = currentScreen;
    }
    
    /**
     * Hides and drops the pushed screen, then restores the saved one, which must be a BattleScreen
     * because its timer is restarted.
     */
    public static void popScreen() {
        if (MainCanvas.currentScreen != null) {
            MainCanvas.currentScreen.onHide();
            MainCanvas.currentScreen = null;
            System.gc();
            MainCanvas.screenSwitched = true;
        }
        MainCanvas.currentScreen = MainCanvas.previousScreen;
        ((BattleScreen)MainCanvas.currentScreen).startTimer();
    }
    
    public static void stop() {
        if (MainCanvas.musicPending) {
            MainCanvas.musicPending = false;
        }
        MainCanvas.running = false;
    }
    
    @Override
    public final void run() {
        // One pass per frame; an exception ends only that pass, is logged, and the loop carries
        // on.
        while (MainCanvas.running) {
            try {
                if (!MainCanvas.active) {
                    continue;
                }
                // A pending change hides the screen first and then resets it.
                if (MainCanvas.screenChangePending) {
                    disposeCurrentScreen();
                    MainCanvas.currentScreen.reset();
                    MainCanvas.screenChangePending = false;
                }
                // In mode 1 the detector is polled only while the screen reports itself ready.
                if (MainCanvas.inputMode == 1 && MainCanvas.currentScreen.isReady()) {
                    final int takeCommand = this.keyHandler.takeCommand();
                    if (takeCommand != -1) {
                        MainCanvas.currentScreen.onCommand(takeCommand);
                    }
                }
                // The key is delivered with 0 as the second argument and keyPending is cleared
                // only afterwards, so keyPressed cannot overwrite pendingKey while onKey runs.
                if (MainCanvas.inputMode == 0 && MainCanvas.keyPending) {
                    MainCanvas.currentScreen.onKey(this.pendingKey, 0);
                    MainCanvas.keyPending = false;
                }
                // Called every frame; playMusic only builds a player when track 0 is not already
                // playing, so repeated calls do little.
                if (MainCanvas.musicPending) {
                    this.playMusic(0, true);
                }
                else {
                    this.stopSound();
                }
                // Errors in update are caught here so the frame is still painted and the loop
                // keeps pacing.
                try {
                    MainCanvas.currentScreen.update();
                }
                catch (Exception ex) {
                    System.out.println("run excep chk...3");
                }
                // Waits for paint to set painted, checking every 50 ms, so update never runs while
                // the previous frame is still being drawn.
                this.painted = false;
                this.repaint();
                while (!this.painted) {
                    Thread.sleep(50L);
                }
                // Keep frames at least 125 ms apart, plus an extra delay
                this.frameStartTime = System.currentTimeMillis();
                MainCanvas.frameDelta = this.frameStartTime - this.lastFrameTime;
                this.lastFrameTime = this.frameStartTime;
                // With 80 ms since the last check and delayFactor 1 the thread sleeps 125-80+60 =
                // 105 ms; a gap of 125 ms or more gets no pause at all.
                if (MainCanvas.frameDelta < 125L) {
                    Thread.sleep(125L - MainCanvas.frameDelta + MainCanvas.delayFactor * 60);
                }
            }
            catch (Exception ex2) {
                System.out.println("run().." + "exception" + ex2);
            }
            Thread.yield();
        }
        // Reached only after stop clears running.
        MainCanvas.midlet.notifyDestroyed();
    }
    
    /**
     * Synchronized because it ends with notify, which needs the canvas monitor.
     */
    @Override
    public final synchronized void paint(final Graphics g) {
        if (MainCanvas.loading) {
            try {
                // The loading box is a 100 by 40 panel centred on the screen; the clip keeps
                // drawing inside it.
                g.setClip(MainCanvas.centerX - 50, MainCanvas.centerY - 20, 100, 40);
                drawPanel(g, MainCanvas.centerX - 50, MainCanvas.centerY - 20, 100, 40, 1);
                g.setColor(213, 69, 0);
                g.drawString(MainCanvas.loadingLabels[0], MainCanvas.centerX - 34, MainCanvas.centerY - 12, 0);
                g.setColor(255, 61, 2);
                // Bar width is (loadProgress+1)*10, so step 0 gives 10 pixels and step 7 gives 80,
                // starting 40 left of centre; the two lines above span the same width, ending on
                // its last column.
                g.fillRect(MainCanvas.centerX - 40, MainCanvas.centerY + 8, (MainCanvas.loadProgress + 1) * 10, 3);
                g.setColor(254, 174, 2);
                g.drawLine(MainCanvas.centerX - 40, MainCanvas.centerY + 7, MainCanvas.centerX - 41 + (MainCanvas.loadProgress + 1) * 10, MainCanvas.centerY + 7);
                g.setColor(242, 227, 175);
                g.drawLine(MainCanvas.centerX - 40, MainCanvas.centerY + 6, MainCanvas.centerX - 41 + (MainCanvas.loadProgress + 1) * 10, MainCanvas.centerY + 6);
                // Each loading paint advances one step, so the bar grows even without
                // setLoadingProgress calls, and loading ends on the paint that draws step 7.
                if (MainCanvas.loadProgress == 7) {
                    MainCanvas.loading = false;
                }
                else if (MainCanvas.loadProgress < 7) {
                    ++MainCanvas.loadProgress;
                }
            }
            catch (Exception ex) {}
        }
        else {
            // A screen's full render runs once until its active flag is cleared elsewhere; later
            // frames draw only renderOverlay.
            if (!MainCanvas.currentScreen.active) {
                MainCanvas.currentScreen.render(g);
                MainCanvas.currentScreen.active = true;
                // A pending screen change switches the following frames back to the loading box.
                if (MainCanvas.screenChangePending) {
                    MainCanvas.loading = true;
                }
            }
            // The overlay is skipped for the one frame after a switch, then screenSwitched is
            // cleared.
            if (!MainCanvas.screenSwitched) {
                MainCanvas.currentScreen.renderOverlay(g);
            }
            MainCanvas.screenSwitched = false;
        }
        // Set in both branches so the thread waiting in run or setLoadingProgress is released.
        this.painted = true;
        this.notify();
    }
    
    @Override
    public final void showNotify() {
        MainCanvas.active = true;
        if (this.resumeMusic) {
            MainCanvas.musicPending = true;
            this.resumeMusic = false;
        }
    }
    
    @Override
    public final void hideNotify() {
        // The player is stopped and resumeMusic remembers to restart it, while the loop idles
        // until showNotify.
        MainCanvas.active = false;
        if (MainCanvas.musicPending) {
            MainCanvas.musicPending = false;
            this.stopSound();
            this.resumeMusic = true;
        }
    }
    
    public static void setInputMode(final int inputMode) {
        MainCanvas.inputMode = inputMode;
        // Clearing keyPending discards any key stored under the old mode.
        MainCanvas.keyPending = false;
    }
    
    @Override
    public final void keyPressed(final int pendingKey) {
        // Keys pressed during a pending screen change are dropped.
        if (!MainCanvas.screenChangePending) {
            if (MainCanvas.inputMode == 0) {
                if (MainCanvas.keyPending) {
                    return;
                }
                this.pendingKey = pendingKey;
                MainCanvas.keyPending = true;
            }
            else if (!MainCanvas.currentScreen.ignoresKeys() && !MainCanvas.screenChangePending) {
                this.keyHandler.recordKey(pendingKey);
            }
        }
    }
    
    public static void markBattlePause() {
        if (MainCanvas.currentScreen == (BattleScreen)MainCanvas.currentScreen) {
            ((BattleScreen)MainCanvas.currentScreen).markPauseStart();
        }
    }
    
    /**
     * Only a RecordStoreNotFoundException means absent; any other failure while opening or closing
     * still counts as present, so saveData then tries setRecord.
     */
    private static boolean recordStoreExists(final String s) {
        try {
            RecordStore.openRecordStore(s, false).closeRecordStore();
        }
        catch (RecordStoreNotFoundException ex) {
            return false;
        }
        catch (Exception ex2) {}
        return true;
    }
    
    /**
     * loadData reads the record in the same order: stage, level, experience, expToNext, skillPoints
     * and pendingUpgrades as ints; five pairs of a skill level int and an unlocked boolean; two
     * maxStats; four stats. That is 24 + 25 + 8 + 16 = 73 bytes. Slot n 0 writes nothing and opens
     * no store.
     */
    public static void saveData(final int n, final PlayerData playerData) {
    	DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        RecordStore rs = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        }
        catch (Exception ex3) {
            System.out.println("save exception chk  0");
        }
        try {
            try {
                if (n != 0) {
                    // A null playerData writes a fresh profile in the same layout: stage, level,
                    // experience, skillPoints and pendingUpgrades 1, expToNext 100, all five
                    // skills at level 1 and locked, and every maxStats and stats entry 1.
                    if (playerData == null) {
                        dataOutputStream.writeInt(1);
                        dataOutputStream.writeInt(1);
                        dataOutputStream.writeInt(1);
                        dataOutputStream.writeInt(100);
                        dataOutputStream.writeInt(1);
                        dataOutputStream.writeInt(1);
                        for (int i = 0; i < 5; ++i) {
                            dataOutputStream.writeInt(1);
                            dataOutputStream.writeBoolean(false);
                        }
                        for (int j = 0; j < 2; ++j) {
                            dataOutputStream.writeInt(1);
                        }
                        for (int k = 0; k < 4; ++k) {
                            dataOutputStream.writeInt(1);
                        }
                    }
                    else {
                        dataOutputStream.writeInt(playerData.stage);
                        dataOutputStream.writeInt(playerData.level);
                        dataOutputStream.writeInt(playerData.experience);
                        dataOutputStream.writeInt(playerData.expToNext);
                        dataOutputStream.writeInt(playerData.skillPoints);
                        dataOutputStream.writeInt(playerData.pendingUpgrades);
                        for (int l = 0; l < 5; ++l) {
                            dataOutputStream.writeInt(playerData.skillLevels[l]);
                            dataOutputStream.writeBoolean(playerData.skillUnlocked[l]);
                        }
                        for (int n2 = 0; n2 < 2; ++n2) {
                            dataOutputStream.writeInt(playerData.maxStats[n2]);
                        }
                        for (int n3 = 0; n3 < 4; ++n3) {
                            dataOutputStream.writeInt(playerData.stats[n3]);
                        }
                    }
                }
            }
            catch (Exception ex4) {
                System.out.println("save exception chk  1");
            }
            // The buffer holds every byte written above, or none for slot 0.
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            try {
                if (n != 0) {
                    // The first save creates the store and adds the record, which gets id 1 in a
                    // new store; later saves overwrite record 1 in place.
                    if (!recordStoreExists("story")) {
                        try {
                            rs = RecordStore.openRecordStore("story", true);
                            rs.addRecord(byteArray, 0, byteArray.length);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            System.out.println("openRecordStore error:" + ex);
                        }
                    }
                    else {
                        rs = RecordStore.openRecordStore("story", false);
                        rs.setRecord(1, byteArray, 0, byteArray.length);
                    }
                }
                dataOutputStream.close();
                byteArrayOutputStream.close();
            }
            catch (Exception throwable) {
                throwable.printStackTrace();
                System.out.println("save exception chk  3");
            }
            finally {
                // Closes the store on every path through the save.
                rs.closeRecordStore();
            }
        }
        catch (Exception throwable2) {
            throwable2.printStackTrace();
            System.out.println("save exception chk  4");
        }
    }
    
    /**
     * Fills Soul.playerData in place and returns it, or returns null when the store or record is
     * missing or reading fails. Only n 1 reads fields, and any other non-zero n returns settings
     * unchanged. n 0 opens nothing and ends up returning null.
     */
    public static PlayerData loadData(final int n) {
        RecordStore rs = null;
        try {
            if (n != 0) {
                System.out.println("load chk....0");
                rs = RecordStore.openRecordStore("story", false);
            }
            System.out.println("load chk....1");
            // Reads the single record that saveData keeps at id 1.
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(rs.getRecord(1));
            System.out.println("load chk....2");
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            System.out.println("load chk....3");
            // Fields are read in exactly the order saveData writes them.
            if (n != 0 && n == 1) {
                Soul.playerData.stage = dataInputStream.readInt();
                Soul.playerData.level = dataInputStream.readInt();
                Soul.playerData.experience = dataInputStream.readInt();
                Soul.playerData.expToNext = dataInputStream.readInt();
                Soul.playerData.skillPoints = dataInputStream.readInt();
                Soul.playerData.pendingUpgrades = dataInputStream.readInt();
                for (int i = 0; i < 5; ++i) {
                    Soul.playerData.skillLevels[i] = dataInputStream.readInt();
                    Soul.playerData.skillUnlocked[i] = dataInputStream.readBoolean();
                }
                for (int j = 0; j < 2; ++j) {
                    Soul.playerData.maxStats[j] = dataInputStream.readInt();
                }
                for (int k = 0; k < 4; ++k) {
                    Soul.playerData.stats[k] = dataInputStream.readInt();
                }
            }
            return Soul.playerData;
        }
        catch (InvalidRecordIDException ex) {
            ex.printStackTrace();
            System.out.println("load saveData error!!!!!!!");
        }
        catch (Exception ex2) {}
        finally {
            try {
                rs.closeRecordStore();
            }
            catch (Exception ex3) {}
        }
        return null;
    }
    
    /**
     * With thickLines set it fills the inclusive rectangle between (n,n2) and (n3,n4); for (10,5)
     * to (20,8) that is 11 by 4 pixels.
     */
    public static void drawThickLine(final Graphics g, final int n, final int n2, final int n3, final int n4) {
        if (MainCanvas.thickLines) {
            g.fillRect(n, n2, n3 - n + 1, n4 - n2 + 1);
        }
        else {
            g.drawLine(n, n2, n3, n4);
        }
    }
    
    /**
     * Draws a white triangle of three lines inside a 6 by 6 area at (n,n2); n3 0 points up, 1
     * down, 2 left and any other value right, e.g. for 0 the rows are 1, 3 and 5 pixels wide below
     * the apex at (n+3,n2).
     */
    public static void drawArrow(final Graphics g, final int n, final int n2, final int n3) {
        g.setColor(250, 250, 250);
        if (((n3 == 0) | (n3 == 2))) {
            for (int i = 3; i > 0; --i) {
                if (n3 == 0) {
                    g.drawLine(n + i, n2 + 3 - i, n + 6 - i, n2 + 3 - i);
                }
                else {
                    g.drawLine(n + 3 - i, n2 + i, n + 3 - i, n2 + 6 - i);
                }
            }
        }
        else {
            for (int j = 1; j < 4; ++j) {
                if (n3 == 1) {
                    g.drawLine(n + j, n2 + j, n + 6 - j, n2 + j);
                }
                else {
                    g.drawLine(n + j, n2 + j, n + j, n2 + 6 - j);
                }
            }
        }
    }
    
    /**
     * Clears the screen to black and tiles it with frame 19 on a 20 by 15 grid centred by
     * splitting the remainder; a 176-wide screen gets 8 columns and (176%20)>>1 = 8 pixels of left
     * margin, and partial cells stay black.
     */
    public static void drawBackground(final Graphics g) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        final int n = MainCanvas.screenWidth / 20;
        final int n2 = MainCanvas.screenHeight / 15;
        final int n3 = MainCanvas.screenWidth % 20 >> 1;
        final int n4 = MainCanvas.screenHeight % 15 >> 1;
        for (int i = 0; i < n; ++i) {
            for (int j = 0; j < n2; ++j) {
                MainCanvas.tiles[19].drawWithOffset(g, n3 + i * 20, n4 + j * 15);
            }
        }
    }
    
    /**
     * Draws three nested one-pixel borders, light, black and blue-grey, inward from (n,n2) over n3
     * by n4; a non-zero n5 first fills the area inside them, n3-6 by n4-6, with black.
     */
    public static void drawPanel(final Graphics g, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n5 != 0) {
            g.setColor(0, 0, 0);
            g.fillRect(n + 3, n2 + 3, n3 - 6, n4 - 6);
        }
        g.setColor(250, 250, 250);
        g.drawRect(n, n2, n3 - 1, n4 - 1);
        g.setColor(0, 0, 0);
        g.drawRect(n + 1, n2 + 1, n3 - 3, n4 - 3);
        g.setColor(82, 90, 124);
        g.drawRect(n + 2, n2 + 2, n3 - 5, n4 - 5);
    }
    
    /**
     * n5 3 draws the outer two rings blue and any other value black; the third ring is grey-blue
     * for 3, slate for 4 and yellow otherwise; a non-zero n5 then fills the inside black for 1,
     * grey for 2, white for 3 and 4, and in the colour last set for other values.
     */
    public static void drawFrame(final Graphics g, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n5 == 3) {
            g.setColor(38, 58, 251);
        }
        else {
            g.setColor(0, 0, 0);
        }
        g.drawRect(n, n2, n3 - 1, n4 - 1);
        if (n5 == 3) {
            g.setColor(38, 58, 251);
        }
        else {
            g.setColor(0, 0, 0);
        }
        g.drawRect(n + 1, n2 + 1, n3 - 3, n4 - 3);
        if (n5 == 3) {
            g.setColor(131, 142, 161);
        }
        else if (n5 == 4) {
            g.setColor(82, 90, 124);
        }
        else {
            g.setColor(255, 255, 0);
        }
        g.drawRect(n + 2, n2 + 2, n3 - 5, n4 - 5);
        if ((n5 != 3) | (n5 != 4)) {
            g.setColor(123, 56, 8);
            g.drawRect(n + 3, n2 + 3, n3 - 7, n4 - 7);
        }
        if (n5 != 0) {
            if (n5 == 1) {
                g.setColor(0, 0, 0);
            }
            else if (n5 == 2) {
                g.setColor(100, 100, 100);
            }
            else if ((n5 == 3) | (n5 == 4)) {
                g.setColor(255, 255, 255);
            }
            g.fillRect(n + 3, n2 + 3, n3 - 6, n4 - 6);
        }
    }
    
    /**
     * Draws icons 12 pixels above the panel's inner bottom: left at panelX+5, middle at
     * centerX-18, right 35 from the panel's right edge; case 4 draws frame 15 above the panel top,
     * and other values draw nothing.
     */
    public static void drawStatusIcon(final Graphics g, final int n) {
        switch (n) {
            case 0: {
                MainCanvas.tiles[10].drawWithOffset(g, MainCanvas.panelX + 5, MainCanvas.panelY + MainCanvas.innerHeight - 12);
                break;
            }
            case 1: {
            	tiles[11].drawWithOffset(g, centerX - 18, panelY + innerHeight - 12);
                break;
            }
            case 2: {
                // Icons 2 and 3 are drawn together with the right-hand icon
                MainCanvas.tiles[13].drawWithOffset(g, MainCanvas.panelX + 5, MainCanvas.panelY + MainCanvas.innerHeight - 12);
                tiles[12].drawWithOffset(g, panelX + boxWidth - 35, panelY + innerHeight - 12);
                break;
            }
            case 3: {
                MainCanvas.tiles[14].drawWithOffset(g, MainCanvas.panelX + 5, MainCanvas.panelY + MainCanvas.innerHeight - 12);
                tiles[12].drawWithOffset(g, panelX + boxWidth - 35, panelY + innerHeight - 12);
                break;
            }
            case 5: {
                tiles[12].drawWithOffset(g, panelX + boxWidth - 35, panelY + innerHeight - 12);
                break;
            }
            case 4: {
                tiles[15].drawWithOffset(g, panelX + 140, panelY - 5);
                break;
            }
        }
    }
    
    /**
     * Returns the four images of the group tileTable gives for index n in set n2, loaded as
     * /img/bg1_<group>.kbm_<i>.png for i 0 to 3; set 1 folds indices above 24 down by 23, so 30
     * reads entry 7.
     */
    public static Image[] loadImages(int n, final int n2) {
        Image[] array = null;
        if (n2 == 0 && n > 16) {
            return null;
        }
        if (n2 == 1 && n > 24) {
            n -= 23;
        }
        final byte tile = tileTable[n2][n];
        try {
            array = new Image[4];
            for (int i = 0; i < 4; ++i) {
                array[i] = Image.createImage("/img/bg1_" + tile + ".kbm_" + i + ".png");
            }
            System.gc();
        }
        catch (Exception ex) {
            // A failed load is logged and the array is returned with only the images loaded before
            // the failure.
            System.out.println("img BG..excep..");
        }
        return array;
    }
    
    public static void incrementCounter() {
        MainCanvas.counter = MainCanvas.counter + 1;
    }
    
    public static int getCounter() {
        return MainCanvas.counter;
    }
    
    /**
     * Returns n*n3/n2 while keeping n*n3 within 32767 by halving n and n2 together; for n 500, n2
     * 1000, n3 100, 500 exceeds 327 so they become 250 and 500, and 250*100/500 gives 50.
     */
    public static int scaleValue(int n, int n2, final int n3) {
        while (n > 32767 / n3) {
            n /= 2;
            n2 /= 2;
        }
        return n * n3 / n2;
    }
    
    /**
     * Multiplies up to 10 to the power n; n 0 gives 1.
     */
    private static int powerOfTen(final int n) {
        int n2 = 1;
        for (int i = 0; i < n; ++i) {
            n2 *= 10;
        }
        return n2;
    }
    
    /**
     * Draws n4 with digit frames, right aligned in a field of n3 six-pixel slots starting at x n,
     * with no leading zeros and at most five digits.
     */
    public static void drawNumber(final Graphics g, final int n, final int n2, final int n3, final int n4) {
        int n5 = 0;
        int i;
        if (n4 < 10) {
            i = 1;
        }
        else if (n4 < 100) {
            i = 2;
        }
        else if (n4 < 1000) {
            i = 3;
        }
        else if (n4 < 10000) {
            i = 4;
        }
        else {
            i = 5;
        }
        // Digits are drawn right to left; n5 holds the digit just drawn
        int j = 0;
        while (j < i) {
            // For 372 this gives 2, then (72-2)/10 = 7, then (372-7)/100 = 3; subtracting the
            // previous digit stays within the same place, so integer division still yields the
            // digit.
            n5 = (n4 % powerOfTen(j + 1) - n5) / powerOfTen(j);
            MainCanvas.tiles[n5].drawWithOffset(g, n + 6 * (n3 - 1) - j * 6, n2);
            ++j;
        }
    }
    
    /**
     * Splits s into at most 15 lines of up to 24 characters, breaking at spaces and dropping each
     * break space. A run of more than 24 characters without a space stays whole on a longer line.
     * It works on the copy from toCharArray, so s is unchanged.
     */
    public static final String[] wrapText(final String s) {
        final char[] data = s.toCharArray();
        final String[] array = new String[15];
        int n = 0;
        int n2 = 0;
        final int[] array2 = new int[15];
        // Mark line breaks with '*' at the last space within 24 characters
        int i = 0;
        while (i < data.length) {
            final int lineStart = i;
            // Checks 24 positions ahead first and moves back, so the break falls on the farthest
            // space in reach; reaching the end of the text also ends the line.
            for (int j = 24; j > 0; --j) {
                if (i + j <= data.length) {
                    if (i + j == data.length) {
                        i += j;
                        break;
                    }
                    if (data[i + j] == ' ') {
                        data[i + j] = '*';
                        i += j;
                        break;
                    }
                }
            }
            // With no space within 24 characters, the line breaks at the first space after them.
            if (i == lineStart) {
                i += 25;
                while (i < data.length && data[i] != ' ') {
                    ++i;
                }
                if (i < data.length) {
                    data[i] = '*';
                }
            }
        }
        // Break positions are collected in text order.
        for (int k = 0; k < data.length; ++k) {
            if (data[k] == '*') {
                array2[n2] = k;
                ++n2;
            }
        }
        int n3 = 0;
        for (int l = 0; l < array2.length; ++l) {
            // Unused slots hold 0, so an entry of 0 or 1 ends the list, and that line takes the
            // rest of the text from n.
            if (array2[l] <= 1) {
                n3 = l + 1;
                array[l] = new String(data, n, data.length - n);
                break;
            }
            int n5;
            if (l == 0) {
                n5 = array2[l];
            }
            else {
                // A line runs from just after the previous '*' up to the next one, so the break
                // character itself is left out.
                n5 = array2[l] - array2[l - 1] - 1;
            }
            array[l] = new String(data, n, n5);
            n = array2[l] + 1;
        }
        // Copies only the n3 filled lines into an array of exact size.
        final String[] array3 = new String[n3];
        for (int n6 = 0; n6 < n3; ++n6) {
            array3[n6] = array[n6];
        }
        return array3;
    }
    
    /**
     * Releases the player and resets currentTrack so playMusic builds a new one next time; errors
     * are only logged.
     */
    public final void stopSound() {
        try {
            if (MainCanvas.player != null) {
                MainCanvas.player.stop();
                MainCanvas.player.deallocate();
                MainCanvas.player = null;
                this.currentTrack = -1;
            }
        }
        catch (Exception ex) {
            System.out.println("StopSound Error " + ex.toString());
        }
    }
    
    /**
     * Does nothing while track n plays or music is off; otherwise it releases any old player,
     * loads /snd/<n>.mid and starts it, looping forever when b is true (loop count -1) or once
     * otherwise; on failure currentTrack stays unchanged, so the next frame tries again.
     */
    private void playMusic(final int n, final boolean b) {
        if (this.currentTrack != n && MainCanvas.musicPending) {
            try {
                if (MainCanvas.player != null) {
                    MainCanvas.player.stop();
                    MainCanvas.player.deallocate();
                    MainCanvas.player = null;
                }
                InputStream inputStream = null;
                switch (n) {
                    case 0: {
                        inputStream = this.getClass().getResourceAsStream("/snd/0.mid");
                        break;
                    }
                    case 1: {
                        inputStream = this.getClass().getResourceAsStream("/snd/1.mid");
                        break;
                    }
                }
                MainCanvas.player = Manager.createPlayer(inputStream, "audio/midi");
                // Loop count is set before start, since a started player does not accept
                // setLoopCount.
                MainCanvas.player.prefetch();
                MainCanvas.player.setLoopCount(b ? -1 : 1);
                MainCanvas.player.start();
                this.currentTrack = n;
            }
            catch (Exception ex) {}
        }
    }
}
