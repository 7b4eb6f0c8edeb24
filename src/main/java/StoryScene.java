/*
 * Plays the story between battles as a state machine on mode: 0 is a chapter title card, 1 scrolls
 * story text, 2 scrolls stage text under a picture, 3 steps through a dialog script with speaker
 * portraits, and 4 shows the final results. open picks the first state from the chapter. After
 * that, update moves timed text along through tickWait, and onKey turns dialog pages or skips
 * ahead. Text comes from resources split into sections that start with "#" and a number and end at
 * "---". A finished scene sets MainCanvas.screenChangePending and nextScene, and reset then enters
 * the main menu or the battle screen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScene extends Drawable {
    /**
     * A name's position here plus 9 is its character id (Lucy is 9, Yao is 15). Ids 0 to 8 come
     * from sideCharNames, so the two lists never share an id.
     */
    private static final String[] mainCharNames = { "Lucy", "Chris", "Leo", "Charles", "Luke", "Eric", "Yao" };
    private static final String[] sideCharNames = { "Chris", "Andy", "Kate", "Monster", "Lake", "Charles", "Luke", "Eric", "Yao" };
    /**
     * Entries 2 and 3 are picked by lineOffsetShift in drawEnding; entries 0 and 1 label the two
     * result rows.
     */
    private static final String[] endingLabels = { "Success rate:", "Achievement:",
        "Miserable Final...", "Perfect Final!!!" };

    private static final String[] endingTitles = { "Chapter", "End" };
    private static final String[] creditLines = { "Development:Brightfield",
        "Layout:Brightfield", "Design:Brightfield" };
    /**
     * 0 title card, 1 story text, 2 stage text, 3 dialog, 4 ending; renderOverlay, update and
     * onKey all switch on it.
     */
    public int mode;
    public static final Font font = Font.getFont(0, 0, 8);
    public int chapter;
    public int variant;
    public int imageSet;
    /**
     * Static copies of MainCanvas's panel geometry, refreshed on each open and shared by every
     * instance.
     */
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int rightX;
    /**
     * When set, the next paint clips to the whole screen instead of just the view rectangle.
     */
    public boolean needsRedraw;
    public boolean textFinished = false;
    public boolean goodEnding;
    public PlayerData progress;
    public MainCanvas host;
    public String[] storyLines;
    public String[] stageLines;
    public String[] extraLines;
    /**
     * Gates renderOverlay; each drawing branch clears it, so nothing is repainted until a state
     * change sets it again.
     */
    public boolean needsPaint;
    public int lineOffsetShift;
    public String[] lines;
    /**
     * Text shown for each script line, taken from the raw line starting at its '[' name; wrapped
     * into dialogLines one line at a time.
     */
    public String[] lineTags;
    /**
     * Per script line: slot 0 is the left speaker's character id, slot 1 the right one's, or -1
     * when that side has nobody.
     */
    public int[][] lineRefs;
    public int lineCount;
    public int[] rightCharIds;
    public int[] leftCharIds;
    public static int[] charIds;
    public static int[] uniqueCharIds;
    /**
     * Incremented on every successful name lookup, so it is at least the number of distinct ids
     * and sizes charIds in buildCharIndex.
     */
    public static int charCount;
    public String[] dialogLines;
    public int lineIndex = 0;
    public int textX;
    public int stageNo;
    public boolean debug = false;
    public int storyPart;
    public int waitTicks;
    public int elapsed;
    /**
     * In modes 1 and 2, the index of the newest text line shown; it grows by one per timed step.
     */
    public int textPos = 0;
    /**
     * Counts waits after the text is exhausted (modes 1 and 2) or the steps of the ending (mode
     * 4).
     */
    public int advanceCount = 0;
    /**
     * First of the two wrapped lines of the current dialog entry that are on screen; it moves by 2
     * per key press.
     */
    public int lineOffset;
    public boolean endingShown;
    public int failureCount;
    public Frame[] sprites;
    public boolean imagesLoaded;
    public Image[] images;
    /**
     * Read by reset: 0 goes to the main menu, 1 to the battle screen.
     */
    public int nextScene;

    /**
     * Only chapters 0, 4, 8, 12 and 16 get a title variant; every other chapter maps to -1 and
     * starts straight at stage text once its dialog ends.
     */
    public final void open(MainCanvas canvas, int imageSet, int chapterIndex, PlayerData data) {
        this.host = canvas;
        this.imageSet = imageSet;
        this.chapter = chapterIndex;
        switch (this.chapter) {
        case 0:
            this.variant = 0;
            break;
        case 4:
            this.variant = 1;
            break;
        case 8:
            this.variant = 2;
            break;
        case 12:
            this.variant = 3;
            break;
        case 16:
            this.variant = 4;
            break;
        default:
            this.variant = -1;
            break;
        }

        MainCanvas.setInputMode(0);
        panelX = MainCanvas.panelX;
        panelY = MainCanvas.panelY;
        panelWidth = MainCanvas.panelWidth;
        panelHeight = MainCanvas.panelHeight;
        this.rightX = MainCanvas.centerX;

        this.progress = data;

        // Chapter 0 begins with its title card and already counts its first dialog as done, so the
        // stage text goes to the start script next. Every other chapter plays the end script of
        // its story part first.
        switch (this.chapter) {
        case 0: {
            this.startScene();
            this.textFinished = true;
            return;
        }
        }

        this.textPos = 0;
        this.startDialog(0);
        this.textFinished = false;

        // goodEnding is set after the opening dialog has loaded, so it only steers the later
        // loadScript call and the ending label. For example, 8 deaths gives the good ending and 9
        // does not.
        if (this.chapter == 16) {
            this.goodEnding = (this.progress.deathCount > 8 ? false : true);
        }
    }

    /**
     * Picks the pre-dialog view: variants 0 to 3 get the title card, variant 4 (chapter 16) goes
     * straight to story text, and -1 to stage text.
     */
    private void startScene() {
        if (this.variant != -1) {
            if (this.variant == 4) {
                this.setupStoryView();
                return;
            }
            this.setupChapterView();
            return;
        }
        // A failure reading the stage text is ignored, which leaves the mode unchanged.
        try {
            this.setupStageView();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads the section "#n" of story.txt with n = chapter + 1 + lineOffsetShift. For example,
     * chapter 16 with the good ending reads "#18".
     */
    private void loadChapterText() {
        String raw = Soul.resourceReader.readString("/txt/story.txt");
        int ofs = raw.indexOf(new StringBuffer("#").append(this.chapter + 1 + this.lineOffsetShift).toString());
        // The section body starts after the newline that ends the "#n" header and runs up to the
        // next "---".
        int startPos = raw.indexOf("\n", ofs) + 1;
        int endPos = raw.indexOf("---", ofs);
        raw = raw.substring(startPos, endPos);
        this.storyLines = MainCanvas.wrapText(raw);
        System.gc();
    }

    /**
     * Same section format as loadChapterText, but without lineOffsetShift and from stage0.txt or
     * stage1.txt chosen by stageNo.
     */
    private void loadStageText() {
        String raw = Soul.resourceReader.readString("/txt/stage" + this.stageNo + ".txt");
        int ofs = raw.indexOf(new StringBuffer("#").append(this.chapter + 1).toString());
        int startPos = raw.indexOf("\n", ofs) + 1;
        int endPos = raw.indexOf("---", ofs);
        raw = raw.substring(startPos, endPos);
        this.stageLines = MainCanvas.wrapText(raw);
        System.gc();
    }

    /**
     * type 1 reads start<storyPart>.txt and type 0 reads end<storyPart>.txt. Any read or parse
     * error is swallowed, which leaves whatever lines were parsed before it.
     */
    private void loadScript(int type) {
        String raw = null;
        try {
            if (type == 1) {
                raw = Soul.resourceReader.readString("/txt/start" + this.storyPart + ".txt");
            } else if (type == 0) {
                raw = Soul.resourceReader.readString("/txt/end" + this.storyPart + ".txt");
            }
            // Only the good ending of chapter 16 shifts the section number by one. drawEnding and
            // loadChapterText reuse this shift.
            this.lineOffsetShift = (this.chapter == 16 && this.goodEnding) ? 1 : 0;
            int ofs = raw.indexOf(new StringBuffer("#").append(this.chapter + 1 + this.lineOffsetShift).toString());
            int startPos = raw.indexOf("\n", ofs) + 1;
            int endPos = raw.indexOf("---", ofs);
            raw = raw.substring(startPos, endPos);
            try {
                System.gc();
                this.parseScript(raw);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Expects one script line per newline-terminated line. A line may open with "(S/Name)", where
     * S is the speaker side 0 or 1, and may then have a "[Name]" speaker. lineCount must be zeroed
     * first, as startDialog does.
     */
    private void parseScript(String raw) {
        // Clear all arrays
        this.lines = null;
        this.lineTags = null;
        this.lineTags = null;
        this.lineRefs = null;
        this.rightCharIds = null;
        this.leftCharIds = null;

        // Fixed at 30 slots, so a section longer than 30 lines throws and the rest of the load is
        // abandoned by loadScript's catch.
        this.lines = new String[30];
        this.lineTags = new String[30];
        this.lineRefs = new int[30][2];
        this.rightCharIds = new int[30];
        this.leftCharIds = new int[30];

        int lineEnd = 0;
        int nextTag = 0;
        int currentSide = 0;
        // Stops once only the final character remains, which is the last line's newline.
        while (lineEnd < raw.length() - 1) {
            // The first argument is read before the assignment, so the line runs from the old
            // lineEnd to the next newline. lineEnd is left on that newline and is stepped past it
            // further down.
            this.lines[this.lineCount] = raw.substring(lineEnd, lineEnd = raw.indexOf("\n", lineEnd)).trim();
            // nextTag moves in step with lineEnd, so this is the raw line from its '[' to the end.
            // A line without '[' starts on the previous newline, which trim removes, so the first
            // line of a section needs one.
            this.lineTags[this.lineCount] = raw.substring(
                nextTag + this.lines[this.lineCount].indexOf("["),
                (nextTag = raw.indexOf("\n", nextTag))
            ).trim();

            // The side persists: lines without "(S/...)" keep the side of the last line that had
            // one.
            if (this.lines[this.lineCount].charAt(0) == '(') {
                currentSide = Integer.parseInt(
                    this.lines[this.lineCount].substring(1, this.lines[this.lineCount].indexOf("/"))
                );
            }

            // The bracketed name fills the current side. A line starting with '[' also counts,
            // because indexOf(")") is -1 and charAt(0) is checked. For "(0/Andy)[Lucy]Hi", char 8
            // is '[', Lucy is main name 0, and slot 0 gets 9.
            this.lineRefs[this.lineCount][currentSide] = this.lines[this.lineCount].charAt(
                this.lines[this.lineCount].indexOf(")") + 1
            ) == '[' ? findCharId(this.lines[this.lineCount], this.lines[this.lineCount].indexOf("[") + 1, currentSide) : -1;

            // The name in parentheses starts at index 3, right after "(S/", so S must be a single
            // digit. It is looked up in the list opposite to the bracketed one. A line without
            // the part in parentheses has no such name.
            this.lineRefs[this.lineCount][Math.abs(currentSide - 1)] = this.lines[this.lineCount].charAt(0)
                == '(' ? parseCharRef(this.lines[this.lineCount], currentSide) : -1;

            // leftCharIds and rightCharIds are kept as separate copies for buildCharIndex.
            this.leftCharIds[this.lineCount] = this.lineRefs[this.lineCount][0];
            this.rightCharIds[this.lineCount] = this.lineRefs[this.lineCount][1];

            lineEnd++;
            nextTag++;
            this.lineCount++;
        }

        // The index has to be built before loadCharacterImages reads uniqueCharIds, and the first
        // line is wrapped so dialog can draw at once.
        this.buildCharIndex();
        this.loadCurrentLine();
        System.gc();
    }

    /**
     * Collects every distinct speaker id in the script, sorted ascending, into uniqueCharIds. That
     * order makes a sprite's index equal an id's position in charIds.
     */
    private void buildCharIndex() {
        charIds = null;
        uniqueCharIds = null;
        charIds = new int[charCount];
        int found = 0;
        if (this.leftCharIds[0] != -1 && this.rightCharIds[0] != -1) {
            charIds[0] = this.leftCharIds[0];
            charIds[1] = this.rightCharIds[0];
            found += 2;
        } else if (this.leftCharIds[0] != -1) {
            charIds[found++] = this.leftCharIds[0];
        } else if (this.rightCharIds[0] != -1) {
            charIds[found++] = this.rightCharIds[0];
        }

        // An id is appended only when no entry already in charIds equals it.
        for (int i = 1; i < this.lineCount; i++) {
            boolean unique = true;
            if (this.leftCharIds[i] != -1) {
                for (int j = 0; j < found; j++) {
                    if (charIds[j] == this.leftCharIds[i]) {
                        unique = false;
                        break;
                    }
                    unique = true;
                }
                if (unique) {
                    charIds[found++] = this.leftCharIds[i];
                }
            }
            if (this.rightCharIds[i] != -1) {
                for (int j = 0; j < found; j++) {
                    if (charIds[j] == this.rightCharIds[i]) {
                        unique = false;
                        break;
                    }
                    unique = true;
                }
                if (unique) {
                    charIds[found++] = this.rightCharIds[i];
                }
            }
        }

        // Exchange sort of the first found entries. For example, ids 9, 1, 12 become 1, 9, 12, so
        // sprites[2] is id 12.
        try {
            for (int i = 0; i < found; i++) {
                for (int j = i + 1; j < found; j++) {
                    if (charIds[i] > charIds[j]) {
                        int temp = charIds[i];
                        charIds[i] = charIds[j];
                        charIds[j] = temp;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("sorting excep");
        }

        // charIds keeps its larger charCount length with unused trailing zeros; only uniqueCharIds
        // is trimmed to the ids found.
        uniqueCharIds = new int[found];
        for (int i = 0; i < found; i++) {
            uniqueCharIds[i] = charIds[i];
        }
    }

    private void loadCurrentLine() {
        this.dialogLines = MainCanvas.wrapText(this.lineTags[this.lineIndex]);
    }

    /**
     * Side 0 looks the bracketed name up among main names (ids 9 to 15), side 1 among side names
     * (ids 0 to 8). An unknown name gives -1.
     */
    private static int findCharId(String txt, int startIndex, int currentside) {
        String charName = txt.substring(startIndex, txt.indexOf("]"));
        int charId = currentside == 0 ? indexOfMainChar(charName) : indexOfSideChar(charName);
        return charId;
    }

    /**
     * Reads the name between "(S/" and ")" and looks it up in the list opposite to findCharId's.
     * With side 0, "Andy" gives side id 1.
     */
    private static int parseCharRef(String txt, int currentSide) {
        String charName = txt.substring(3, txt.indexOf(")"));
        int charId = currentSide == 0 ? indexOfSideChar(charName) : indexOfMainChar(charName);
        return charId;
    }

    private static int indexOfMainChar(String name) {
        for (int i = 0; i < mainCharNames.length; i++) {
            if (name.equals(mainCharNames[i])) {
                charCount++;
                // Offsetting by 9 keeps main ids clear of the nine side ids 0 to 8.
                return i + 9;
            }
        }
        return -1;
    }

    private static int indexOfSideChar(String name) {
        for (int i = 0; i < sideCharNames.length; i++) {
            if (name.equals(sideCharNames[i])) {
                charCount++;
                return i;
            }
        }
        return -1;
    }

    /**
     * Centres a 68 by 20 box in the panel. With a panel 176 wide at x 0, viewX is (176 - 68) / 2 =
     * 54.
     */
    private void setupChapterView() {
        this.mode = 0;
        this.viewWidth = 68;
        this.viewHeight = 20;
        this.viewY = panelY + (panelHeight - this.viewHeight) / 2;
        this.viewX = panelX + (panelWidth - this.viewWidth) / 2;
        this.needsRedraw = true;
        this.needsPaint = true;
    }

    /**
     * Shows the story.txt section one line per 500 ms step through tickWait.
     */
    private void setupStoryView() {
        this.loadChapterText();
        this.mode = 1;
        this.textPos = 0;
        this.waitTicks = 500;
        this.elapsed = 0;
        this.advanceCount = 0;
        this.viewWidth = panelWidth;
        this.viewHeight = panelHeight;
        this.viewY = panelY + (panelHeight - this.viewHeight) / 2;
        this.viewX = panelX + (panelWidth - this.viewWidth) / 2;
        this.textX = panelX + 4;
        this.needsRedraw = true;
        this.needsPaint = true;
    }

    /**
     * Shows the stage text one line per 800 ms step over images[0] from onShow.
     */
    private void setupStageView() {
        if (this.debug) {
            System.out.println("before getStory()......");
            Soul.collectGarbage();
        }
        // Chapters 0 to 8 read stage0.txt and chapters 9 and up read stage1.txt.
        this.stageNo = this.chapter / 9 == 0 ? 0 : 1;
        this.loadStageText();
        if (this.debug) {
            System.out.println("after getStory()......");
            Soul.collectGarbage();
        }
        this.mode = 2;
        this.textPos = 0;
        this.waitTicks = 800;
        this.elapsed = 0;
        this.advanceCount = 0;
        this.viewWidth = panelWidth;
        this.viewHeight = panelHeight;
        this.viewY = panelY + (panelHeight - this.viewHeight) / 2;
        this.viewX = panelX + (panelWidth - this.viewWidth) / 2;
        this.textX = panelX + 4;
        this.needsRedraw = true;
        this.needsPaint = true;
    }

    /**
     * Loads a dialog script and its speaker sprites and enters mode 3. type 0 plays an end script
     * and type 1 a start script. The loading-progress steps 3, 6 and 7 are reported only for type
     * 1.
     */
    private void startDialog(int type) {
        this.host.setLoadingProgress(0);
        try {
            this.lineIndex = 0;
            this.lineOffset = 0;
            this.textPos = 0;
            // End scripts group chapters as 0-3, 4-6, 7-10, 11-13 and 14-17 into parts 0 to 4;
            // chapter 18 and above keep the previous storyPart.
            if (type == 0) {
                if (this.chapter < 4) {
                    this.storyPart = 0;
                } else if (this.chapter < 7) {
                    this.storyPart = 1;
                } else if (this.chapter < 11) {
                    this.storyPart = 2;
                } else if (this.chapter < 14) {
                    this.storyPart = 3;
                } else if (this.chapter < 18) {
                    this.storyPart = 4;
                }
            } else if (type == 1) {
                // Start scripts group chapters in threes: chapter 9 is part 3, while its end
                // script is part 2.
                this.storyPart = this.chapter / 3;
            }
            // parseScript fills from index lineCount, so it must restart at zero for each new
            // script.
            this.lineCount = 0;
            this.loadScript(type);
            if (type == 1) {
                this.host.setLoadingProgress(3);
            }
            if (this.debug) {
                System.out.println("after getDialog()......");
                Soul.collectGarbage();
            }
            // The previous script's sprites are released before the new set is loaded.
            if (this.sprites != null) {
                SpriteLoader.releaseAll(this.sprites);
            }
            if (this.debug) {
                System.out.println("before char Img load......");
            }
            try {
                this.loadCharacterImages();
            } catch (Exception e) {
                System.out.println();
            }

            if (type == 1) {
                this.host.setLoadingProgress(6);
            }
            if (this.debug) {
                System.out.println("after char Img load......");
                Soul.collectGarbage();
            }
            // Dialog uses the whole panel; the text box is the bottom 55 pixels, drawn in
            // renderOverlay.
            this.mode = 3;
            this.viewWidth = panelWidth;
            this.viewHeight = panelHeight;
            this.viewY = panelY + (panelHeight - this.viewHeight) / 2;
            this.viewX = panelX + (panelWidth - this.viewWidth) / 2;
            this.needsRedraw = true;
            this.needsPaint = true;
            if (type == 1) {
                this.host.setLoadingProgress(7);
            }
        } catch (Exception e) {
            System.out.println("Initdlg exception");
        }
    }

    /**
     * Shows the "End" title. update reveals the results at the second 1000 ms step and leaves at
     * the fifth.
     */
    private void setupEnding() {
        this.mode = 4;
        this.waitTicks = 1000;
        this.elapsed = 0;
        this.advanceCount = 0;
        this.needsRedraw = true;
    }

    // Accumulates frame time; true once the current wait period has passed.
    private boolean tickWait() {
        // A frame longer than the whole wait ends it at once. With waitTicks 500 and 200 ms
        // frames, elapsed goes 200, 400, 600, and the fourth call resets it and returns true.
        if (this.waitTicks != 0) {
            if (MainCanvas.frameDelta <= this.waitTicks && this.elapsed < this.waitTicks) {
                this.elapsed = (int) (this.elapsed + MainCanvas.frameDelta);
                return false;
            }
            this.elapsed = 0;
            return true;
        }
        return true;
    }

    /**
     * Forces a full-screen repaint regardless of the dirty flags.
     */
    public final void render(Graphics g) {
        this.needsPaint = true;
        this.needsRedraw = true;
        this.renderOverlay(g);
    }

    /**
     * Drives modes 1, 2 and 4 on each finished wait; modes 0 and 3 only react to keys. Exceptions
     * such as missing text are swallowed.
     */
    public final void update() {
        try {
            if (this.tickWait()) {
                switch (this.mode) {
                case 1: {
                    if (this.textPos < this.storyLines.length - 1) {
                        this.textPos++;
                        this.needsPaint = true;
                        return;
                    }
                    // Once the last line is shown, the screen holds for five more waits before
                    // moving on, about 2.5 s in mode 1.
                    ++this.advanceCount;
                    if (this.advanceCount == 5) {
                        if (this.chapter != 16) {
                            this.setupStageView();
                            return;
                        }
                        this.setupEnding();
                        return;
                    }
                    return;
                }
                case 2: {
                    if (this.textPos < this.stageLines.length - 1) {
                        this.textPos++;
                        this.needsPaint = true;
                        return;
                    }
                    ++this.advanceCount;
                    // textFinished tells whether the end script already ran: if so, the start
                    // script follows, otherwise the end script.
                    if (this.advanceCount == 5) {
                        if (this.textFinished) {
                            this.startDialog(1);
                            return;
                        }
                        this.textPos = 0;
                        this.startDialog(0);
                        return;
                    }
                    return;
                }
                case 4: {
                    ++this.advanceCount;
                    this.needsPaint = true;
                    // Step 2 reveals the results; step 5 leaves for the main menu through reset.
                    if (this.advanceCount == 2) {
                        this.endingShown = true;
                        return;
                    }
                    if (this.advanceCount == 5) {
                        this.endingShown = false;
                        MainCanvas.screenChangePending = true;
                        this.nextScene = 0;
                        return;
                    }
                    return;
                }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Clears to black and draws the current mode. The clip is the full screen after a forced
     * redraw, otherwise the view rectangle. Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public final void renderOverlay(Graphics g) {
        if (!this.needsPaint) {
            return;
        }
        g.setFont(font);
        if (this.needsRedraw) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        } else {
            g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        switch (this.mode) {
        case 0: {
            try {
                g.setColor(47, 58, 165);
                // The number is drawn twice, offset by one pixel, dark first and light on top, for
                // a shadow effect.
                g.drawString(Integer.toString(this.variant + 1), this.viewX + 40, this.viewY + 2, 0);
                g.setColor(207, 209, 228);
                g.drawString(Integer.toString(this.variant + 1), this.viewX + 39, this.viewY + 1, 0);
                g.setColor(255, 255, 255);
                g.drawString(endingTitles[0], this.viewX - 10, this.viewY, 0);
                MainCanvas.drawStatusIcon(g, 0);
                this.needsPaint = false;
            } catch (Exception e) {
                System.out.println("eps NO..exception");
            }
            break;
        }
        case 1: {
            try {
                this.drawTextLines(g, this.textX, this.viewY + this.viewHeight - 26, this.viewHeight - 26, this.storyLines);
                MainCanvas.tiles[15].drawAtSideColumn(g, MainCanvas.screenHeight - 15);
                this.needsPaint = false;
            } catch (Exception e) {
                System.out.println("eps..excep");
            }
            break;
        }
        case 2: {
            try {
                // The picture is clipped to the top 72 pixels so it stays clear of the scrolling
                // text below.
                g.setClip(this.viewX, this.viewY, this.viewWidth, 72);
                g.drawImage(this.images[0], this.rightX - 88, this.viewY + 5, 20);
                g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
                this.drawTextLines(g, this.textX, this.viewY + this.viewHeight - 30, this.viewHeight - 86, this.stageLines);
                MainCanvas.tiles[15].drawAtSideColumn(g, this.viewY + this.viewHeight - 17);
                this.needsPaint = false;
            } catch (Exception e) {
                System.out.println("story..exception");
            }
            break;
        }
        case 3: {
            // The text box covers the bottom 55 pixels. Portraits stand on its top edge, the left
            // speaker at the panel's left and the right one at its right.
            MainCanvas.drawFrame(g, this.viewX, this.viewY + this.viewHeight - 55, this.viewWidth, 55, 2);
            try {
                g.drawImage(this.images[0], this.rightX - 88, this.viewY + 20, 20);
                g.drawImage(this.images[1], this.rightX - 88, this.viewY + 63, 20);
                g.setColor(255, 255, 255);
                int idx;
                // Sprites are indexed by the speaker id's position in the sorted charIds.
                if (this.lineRefs[this.lineIndex][0] != -1) {
                    idx = findCharIndex(this.lineRefs[this.lineIndex][0]);
                    this.sprites[idx].drawAtBottomLeft(g, panelX + 5, this.viewY + this.viewHeight - 55);
                }
                if (this.lineRefs[this.lineIndex][1] != -1) {
                    idx = findCharIndex(this.lineRefs[this.lineIndex][1]);
                    this.sprites[idx].drawAtBottomRight(g, panelX + panelWidth - 5, this.viewY + this.viewHeight - 55);
                }
            } catch (Exception e) {
                System.out.println("dialog..exception2");
            }
            try {
                int line;
                // Shows at most two wrapped lines, 14 pixels apart, starting at lineOffset.
                for (line = this.lineOffset; line < this.dialogLines.length && line < this.lineOffset + 2; line++) {
                    g.drawString(this.dialogLines[line], this.viewX + 4, this.viewY + this.viewHeight - 40 + (line - this.lineOffset) * 14, 20);
                }
                MainCanvas.tiles[15].drawWithOffset(g, this.viewX + 130, this.viewY + 2);
            } catch (Exception e) {
                System.out.println("dialog..exception3");
            }
            this.needsPaint = false;
            break;
        }
        case 4: {
            g.setClip(0, 0, panelWidth, panelHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, panelWidth, panelHeight);
            g.setColor(192, 192, 192);
            // "End" is drawn twice, two pixels apart, for a shadow effect.
            g.drawString(endingTitles[1], MainCanvas.screenWidth / 2 - 18, panelY + 25, 0);
            g.setColor(126, 126, 126);
            g.drawString(endingTitles[1], MainCanvas.screenWidth / 2 - 20, panelY + 24, 0);
            if (this.endingShown) {
                this.drawEnding(g);
            }
            this.needsPaint = false;
            break;
        }
        }
        if (this.needsRedraw) {
            this.needsRedraw = false;
        }
    }

    private void drawEnding(Graphics g) {
        g.setColor(255, 255, 255);
        g.setFont(font);
        for (int i = 0; i < 2; i++) {
            g.drawString(endingLabels[i], panelX + 10, panelY + 40 + i * 30, 0);
        }
        // Deaths are capped at 16 so the rate stays between 0 and 100. For example, 4 deaths gives
        // (16 - 4) * 100 / 16 = 75.
        this.failureCount = this.progress.deathCount;
        if (this.failureCount > 16) {
            this.failureCount = 16;
        }
        g.drawString(Integer.toString((16 - this.failureCount) * 100 / 16), panelX + 20, panelY + 55, 0);
        g.drawString("%", panelX + 45, panelY + 55, 0);
        // lineOffsetShift 1 (good ending) picks "Perfect Final!!!", and 0 picks "Miserable
        // Final...".
        g.drawString(endingLabels[this.lineOffsetShift + 2], panelX + 20, panelY + 85, 0);
        g.drawString(creditLines[0], panelX + 10, panelY + 100, 0);
        g.drawString(creditLines[1], panelX + 10, panelY + 115, 0);
        g.drawString(creditLines[2], panelX + 10, panelY + 130, 0);
    }

    /**
     * Returns the position of id in charIds, or 0 when absent.
     */
    private static int findCharIndex(int id) {
        int result = 0;
        for (int i = 0; i < charIds.length; i++) {
            if (charIds[i] == id) {
                result = i;
                break;
            }
        }
        return result;
    }

    private void drawTextLines(Graphics g, int x, int startY, int maxVisible, String[] lines) {
        // Line i lands at startY + (i - textPos) * 14, so the newest line sits at startY and older
        // lines rise above it.
        int currentPos = startY - this.textPos * 14;
        int visible = maxVisible / 14;
        int textLocation = this.textPos < visible ? 0 : this.textPos - visible;
        g.setColor(255, 255, 255);
        g.setFont(font);
        for (int i = textLocation; i < this.textPos + 1; i++) {
            g.drawString(lines[i], x, currentPos + i * 14, 20);
        }
    }

    /**
     * Loads one sprite per id in uniqueCharIds, in the same sorted order that findCharIndex relies
     * on.
     */
    private void loadCharacterImages() {
        try {
            this.host.setLoadingProgress(4);
            if (uniqueCharIds.length != 0) {
                this.sprites = SpriteLoader.loadFramesFrom(uniqueCharIds);
            }
            this.host.setLoadingProgress(5);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Loads the chapter's background images; images[0] and images[1] are drawn in modes 2 and 3.
     */
    public final void onShow() {
        try {
            this.host.setLoadingProgress(5);
            this.images = new Image[4];
            this.host.setLoadingProgress(6);
            this.images = MainCanvas.loadImages(this.chapter, this.imageSet);
            this.host.setLoadingProgress(7);
        } catch (Exception e) {
            System.out.println("LoadImages...back..exception");
        }
        // Set even when loading failed.
        this.imagesLoaded = true;
    }

    /**
     * Drops script text, speaker tables, sprites and the static id tables so they can be collected
     * before the next screen.
     */
    public final void onHide() {
        // Only chapter 16 drops its images. Other chapters keep them because reset hands
        // this.images to Soul.battleScreen.
        if (this.chapter == 16) {
            for (int i = 0; i < this.images.length; i++) {
                if (this.images[i] != null) {
                    this.images[i] = null;
                }
            }
            if (this.images != null) {
                this.images = null;
            }
        }
        this.host.setLoadingProgress(0);
        if (this.sprites != null) {
            SpriteLoader.releaseAll(this.sprites);
        }
        int i;
        if (this.dialogLines != null) {
            for (i = 0; i < this.dialogLines.length; i++) {
                this.dialogLines[i] = null;
            }
            this.dialogLines = null;
        }
        if (this.lineRefs != null) {
            for (i = 0; i < this.lineRefs.length; i++) {
                this.lineRefs[i] = null;
            }
            this.lineRefs = null;
        }
        if (this.lineTags != null) {
            for (i = 0; i < this.lineTags.length; i++) {
                this.lineTags[i] = null;
            }
            this.lineTags = null;
        }
        // The lines array itself is kept; only its entries are cleared.
        if (this.lines != null) {
            for (i = 0; i < this.lines.length; i++) {
                this.lines[i] = null;
            }
        }
        if (this.storyLines != null) {
            for (i = 0; i < this.storyLines.length; i++) {
                this.storyLines[i] = null;
            }
            this.storyLines = null;
        }
        if (this.stageLines != null) {
            for (i = 0; i < this.stageLines.length; i++) {
                this.stageLines[i] = null;
            }
            this.stageLines = null;
        }
        if (this.extraLines != null) {
            for (i = 0; i < this.extraLines.length; i++) {
                this.extraLines[i] = null;
            }
            this.extraLines = null;
        }
        this.rightCharIds = null;
        this.leftCharIds = null;
        // These are static, so clearing them also affects any other instance.
        charIds = null;
        uniqueCharIds = null;
        System.gc();
    }

    /**
     * Only key type 0 is handled. Each mode reacts to its own keys, and exceptions are swallowed.
     */
    public final void onKey(int keyCode, int type) {
        try {
            System.out.println(this.mode);
            switch (type) {
            case 0: {
                switch (this.mode) {
                // The title card waits for soft left (-6) and then moves to story text.
                case 0: {
                    if (keyCode == -6) {
                        this.setupStoryView();
                    }
                    return;
                }
                case 1: {
                    switch (keyCode) {
                    // '#' (35) skips the rest of the story text.
                    case 35: {
                        if (this.chapter != 16) {
                            this.setupStageView();
                        } else {
                            this.setupEnding();
                        }
                        return;
                    }
                    }
                    return;
                }
                case 2: {
                    switch (keyCode) {
                    // '#' skips the stage text straight to the next dialog, just as the timed end
                    // would.
                    case 35: {
                        if (this.textFinished) {
                            this.startDialog(1);
                            return;
                        }
                        this.textPos = 0;
                        this.startDialog(0);
                        return;
                    }
                    }
                    return;
                }
                case 3: {
                    switch (keyCode) {
                    case -6:
                    case -5: {
                        // Each press shows the next two wrapped lines. With 3 wrapped lines,
                        // lineOffset goes 0 to 2 and the page turns, then 2 to 4 moves on to the
                        // next script line.
                        this.lineOffset += 2;
                        if (this.lineOffset >= this.dialogLines.length) {
                            ++this.lineIndex;
                            // After the last script line: once both scripts have played, chapter
                            // 16 shows its final story text and others go to battle. After only
                            // the first, textFinished is set and the pre-dialog scenes follow.
                            if (this.lineIndex >= this.lineCount) {
                                if (this.textFinished) {
                                    if (this.chapter == 16) {
                                        this.setupStoryView();
                                        return;
                                    }
                                    if (this.chapter == 0 || this.chapter == 15) {
                                        MainCanvas.screenChangePending = true;
                                        this.nextScene = 1;
                                        return;
                                    }
                                    MainCanvas.screenChangePending = true;
                                    this.nextScene = 1;
                                    return;
                                }
                                // Chapter 16 has no pre-dialog scene between its scripts; it goes
                                // straight to the start script.
                                this.textFinished = true;
                                if (this.chapter == 16) {
                                    this.startDialog(1);
                                    return;
                                }
                                this.startScene();
                                return;
                            }
                            this.loadCurrentLine();
                            this.lineOffset = 0;
                            ++this.textPos;
                            this.needsPaint = true;
                            return;
                        } else {
                            if (this.lineOffset < this.dialogLines.length) {
                                ++this.textPos;
                                this.needsPaint = true;
                                return;
                            }
                            return;
                        }
                    }
                    case 35: {
                        // Skip the rest of the dialog
                        if (this.textFinished) {
                            if (this.chapter == 16) {
                                this.setupStoryView();
                                return;
                            }
                            if (this.chapter == 0 || this.chapter == 15) {
                                MainCanvas.screenChangePending = true;
                                this.nextScene = 1;
                                return;
                            }
                            MainCanvas.screenChangePending = true;
                            this.nextScene = 1;
                            return;
                        }
                        this.textFinished = true;
                        if (this.chapter == 16) {
                            this.startDialog(1);
                            return;
                        }
                        this.startScene();
                        return;
                    }
                    }
                    return;
                }
                case 4: {
                    switch (keyCode) {
                    case -6:
                    case -5: {
                        // Exit is only accepted once advanceCount reaches 3, after the results
                        // have appeared at step 2.
                        if (this.advanceCount >= 3) {
                            MainCanvas.screenChangePending = true;
                            this.nextScene = 0;
                        }
                        return;
                    }
                    }
                    return;
                }
                }
                return;
            }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Acts on nextScene as set by update or onKey. The battle screen receives the chapter,
     * progress and the images that onHide keeps for chapters other than 16.
     */
    public final void reset() {
        Drawable next;
        switch (this.nextScene) {
        case 0: {
            Soul.mainMenu.enter(this.host, true);
            next = Soul.mainMenu;
            break;
        }
        case 1: {
            Soul.battleScreen.enter(this.host, this.chapter, 0, this.progress, this.images);
            next = Soul.battleScreen;
            break;
        }
        // Any other value leaves the current screen in place.
        default: {
            return;
        }
        }
        MainCanvas.setScreen(next);
    }
}
