/*
 * Shows either a six-page help viewer or a two-row settings panel for sound and speed, chosen by
 * the mode passed to open. open sizes the screen rectangle, lays out a centered panel with a
 * cursor and fetches four item icons. handleKey moves the cursor and, in settings, flips the sound
 * flag or the speed index stored as statics on MainCanvas. render draws only while needsRedraw is
 * set and then clears it. open must run before render or handleKey, and after release drops the
 * cursor, rectangles and icons, open is needed again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen {
    private Rect panelRect, screenRect;
    public boolean needsRedraw;
   
    /**
     * Page titles for the help viewer, picked by the cursor value, which must stay within 0 to 5
     * to match the six rows of helpText.
     */
    private static final String[] tabTitles = {"[Instruction", "[Operation", "[Experience", "[Skills", "[upgrade", "[Items"};
   
 
    private static final String[] optionLabels = {"1.Sound", "2.Speed"};
    private static final String[] speedNames = {"Fast", "Slow"};
    private static final String[] toggleNames = {"Off", "On"};
    private static final byte[][] slotLayouts = {
        {0, 6, 12, 18, 24, 21, 27, 33, 35}, 
        {0, 1, 2, 2, 3, 4, 5} 
    };
 
    private int mode;
   
    /**
     * Each row is one help page, drawn a line at a time. The last page has four lines, one beside
     * each of the four item icons.
     */
    private static final String[][] helpText = {
        {"This is game is about", "our main role", "who defeated the ", "enemies and saved his", "wife finally."},
        {"use Left and right key", "Move: Direction Keys", "2846: Up/Down/Left/Right", "Attack:5 & Confirmation", "Special Skills:Key 3+(1~7)", "Status & Skills:Key 0"},
        {"Press Key 0 after", "upgrade to allocate", "the property points,", "the character will", "grow after using it."},
        {"Press Key 0 to open", "the skill window", "Click confirmation and", "use the skill points can", "level up the skills"},
        {"If the appointed skill", "reaches level 5,", "the Corresponding skill", "will be upgraded and", "become upgrade skill"},
        {"Energy fully recovered", "Spirit fully recovered", "All recovered", "Attack is upgraded"}
    };
 
 
    public int sizeMode;
    private MenuCursor cursor;
    public int screenW, screenH;
    public Frame[] sprites;
 
    public GameMenuScreen() {  
        new MainCanvas();     
    } 
 
    /**
     * Mode 0 opens the help viewer, and any other value opens settings. screenRect is filled
     * before the layout call because both layouts center panelRect within it.
     */
    public final void open(int mode) {
        this.mode = mode;
        screenRect = new Rect();
        panelRect = new Rect();
		screenW = MainCanvas.screenWidth;
		screenH = MainCanvas.screenHeight;
        screenRect.setBounds(0, 0, screenW, screenH);
		if (this.mode == 0)
			this.layoutHelp(0);
		else
			this.layoutOptions(0);
		this.sprites = SpriteLoader.subRange(MainCanvas.tiles);
		// sizeMode is set to 1 only after the layout has run, so on a fresh instance layoutHelp
		// still sees the default 0 and uses the small box.
		this.sizeMode = 1;
    }
 
 
    private void layoutHelp(int selected) {
        cursor = null;
        cursor = new MenuCursor(selected, 6, 1);
       
        int boxW = 107, boxH = 91;
		if( this.sizeMode == 2 ){
			boxW = 157;
			boxH = 141;
		}
        // Centers the box. On a 176-pixel-wide screen, (176 - 107) / 2 puts it at x 34.
        int startX = screenRect.x + (screenRect.width - boxW) / 2;
        int startY = screenRect.y + (screenRect.height - boxH) / 2;
        panelRect.setBounds(startX, startY, boxW, boxH);
        needsRedraw = true;
    }
   
   
   
 
    public final void render(Graphics g) {
       if (!needsRedraw) return;
       
        g.setClip(screenRect.x, screenRect.y, screenRect.width, screenRect.height);
        MainCanvas.drawBackground(g);
        g.setFont(StoryScene.font);
		
        // The cursor position is the selected row in settings mode and the page index in help
        // mode.
        int tab = cursor.cursor;
        if( mode != 0 ) {
			MainCanvas.drawPanel( g, panelRect.x, panelRect.y, panelRect.width, panelRect.height, 1 );
			g.setColor(0xFF, 0xFF, 0x80);
			// Rows are 30 pixels apart, so the highlight for row 1 sits 30 pixels below the one
			// for row 0.
			g.fillRect( panelRect.x + 5, panelRect.y + 10 + tab * 30, 55, 16 );
			for(int i = 0; i < optionLabels.length; i++) {
				if (tab == i) {
					g.setColor(0, 0, 0);
				} else {
					g.setColor(0xFF, 0xFF, 0xFF);
				}
				g.drawString(optionLabels[i], panelRect.x + 7, panelRect.y + 12 + i * 30, Graphics.LEFT | Graphics.TOP);
				MainCanvas.drawArrow(g, panelRect.x + 62, panelRect.y + 14 + i * 30, 2);
				MainCanvas.drawArrow(g, panelRect.x + panelRect.width - 12, panelRect.y + 14 + i * 30, 3);
			}
			g.setColor(0xFF, 0xFF, 0xFF);
			// delayFactor indexes speedNames, so 0 shows Fast and 1 shows Slow.
			g.drawString(speedNames[MainCanvas.delayFactor], panelRect.x + 76, panelRect.y + 42, Graphics.LEFT | Graphics.TOP);
			g.drawString(MainCanvas.musicPending ? toggleNames[1] : toggleNames[0], panelRect.x + 81, panelRect.y + 12, Graphics.TOP | Graphics.HCENTER);					
			MainCanvas.drawStatusIcon(g, 5);	
			needsRedraw = false;	
			return;		 
            
        }
        // An exception anywhere in this block skips the clear at its end, so needsRedraw stays set
        // and the next call draws again.
        try {
				MainCanvas.drawPanel( g, 0, 0, this.screenW, this.screenH, 0 );
				g.setColor(0xFF, 0xFF, 0xFF);
				g.drawString(tabTitles[tab], panelRect.x + 10, panelRect.y, Graphics.LEFT | Graphics.TOP);	
				MainCanvas.drawStatusIcon(g, 5);
				// Draws the page counter. For example, tab 2 reads 3 / 6.
				MainCanvas.drawNumber(g, panelRect.x + panelRect.width - 34, panelRect.y + 2, 1, tab + 1);
				g.drawString("/", panelRect.x + panelRect.width - 28, panelRect.y, Graphics.LEFT | Graphics.TOP);
				MainCanvas.drawNumber(g, panelRect.x + panelRect.width - 22, panelRect.y + 2, 1, 6);
				g.drawString("]", panelRect.x + panelRect.width - 16, panelRect.y, Graphics.LEFT | Graphics.TOP);
				MainCanvas.drawArrow(g, panelRect.x + 2, panelRect.y + 2, 2);
				MainCanvas.drawArrow(g, panelRect.x + panelRect.width - 5, panelRect.y + 2, 3);			
				int xx = 0;
				int yy = 0;			
				// the items page shows item icons beside the text
				if( tab == 5 ){
					xx = 20;
					yy = 2;
					for( int i = 0; i < 4; i++)  
						sprites[i].drawWithOffset(g, panelRect.x, panelRect.y + 14 + i * 16);
				}
				for(int i = 0; i < helpText[tab].length; i++) {
					g.drawString(helpText[tab][i], panelRect.x + xx, panelRect.y + 15 + i * (13 + yy + 0), Graphics.LEFT | Graphics.TOP);
				}
				MainCanvas.drawStatusIcon(g, 5);			
				needsRedraw = false;
        } catch (Exception ex) {   }
    }
   
   
 
    /**
     * Number keys still go to the cursor, but the result for them is forced to 1. Other keys
     * return whatever the cursor reports. settings must be true for left or right to change a
     * value.
     */
    public final int handleKey(int key, boolean settings) {
        int result;
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            cursor.handleKey(key);
            result = 1;
        } else {
            result = cursor.handleKey(key);
        }
       
        // Keys -3 and -4 are the left and right codes. 49 to 51 are number keys 1 to 3, which pass
        // this test but change nothing below and only ask for a redraw.
        boolean isLeftOrRight = (key == -3) | (key == -4) | (key == 49) | (key == 50) | (key == 51);
       
        if (isLeftOrRight && settings) {
            switch (cursor.cursor) {
                case 0:                
                    boolean toggleSound = (key == -3) | (key == -4);
                    if (toggleSound) {
                        MainCanvas.musicPending = !MainCanvas.musicPending;
                    }
                    needsRedraw = true;
                    break;
                case 1:
                    boolean cycleSpeed = (key == -3) | (key == -4);
                    if (cycleSpeed) {
                        // Alternates the speed index, so 0 becomes 1 and 1 becomes 0.
                        MainCanvas.delayFactor = (MainCanvas.delayFactor + 1) % 2;
                    }
                    needsRedraw = true;
                    break;
            }
        }
        // Every key press marks the screen for redraw, whatever else it did.
        needsRedraw = true;
        return result;
    }
   
   
   
 
    public final void release() {
        cursor = null;
        screenRect = null;
        panelRect = null;
		sprites = null;
    }

 
    private void layoutOptions(int selected) {
        cursor = null;
        // The settings cursor has two rows, matching the two entries of optionLabels.
        cursor = new MenuCursor2(selected, 2);

        int boxH = 80;
        int boxW = 110;
        int startY = screenRect.y + (screenRect.height - boxH) / 2;
        int startX = screenRect.x + (screenRect.width - boxW) / 2;
       
        panelRect.setBounds(startX, startY, boxW, boxH);
        needsRedraw = true;
    }
   

}
