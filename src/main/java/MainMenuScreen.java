/*
 * Runs the menu screens as a small state machine. onKey routes each key either to this screen's
 * MenuCursor or, in states 2 and 3, to Soul.gameMenu. A confirmed choice either calls one of the
 * open methods, which replace the cursor and recompute the centred area, or sets
 * screenChangePending with a submitState. renderOverlay paints only while fresh is set, clipped to
 * the whole screen or to the area. reset reads submitState to enter the battle screen or the story
 * scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hosts the main menu, pause menu, info and about screens. menuState is 0 main, 1 pause, 2 and 3
 * handed to Soul.gameMenu, 4 info, 5 about.
 */
public final class MainMenuScreen extends Drawable {

	/**
	 * Set by enter; used by onHide and by reset when opening the next screen.
	 */
	public MainCanvas host;
	/**
	 * Filled from MainCanvas.loadData(1) when Start is confirmed; a null archive sends Continue to
	 * the info screen instead of the story.
	 */
	public PlayerData archive;
	public MenuCursor menu;
	/**
	 * Passed to the battle screen by reset and dropped in onHide.
	 */
	public Image[] layerImages;
	// set when the visible part of the screen has to be painted again
	public boolean fresh;
	// set when the whole screen, not only the menu area, has to be painted
	public boolean fullRedraw;
	/**
	 * areaX and areaY centre an areaWidth by areaHeight box. For example, on a 240 by 320 screen
	 * the 59 by 96 main menu area sits at x 90, y 112.
	 */
	public int screenWidth, screenHeight, originX, originY, areaWidth, areaHeight, areaX, areaY;
	/**
	 * Cursor indices into these labels must match the cases in onKey and the icon positions in
	 * renderOverlay.
	 */
	private static final String[] mainMenuItems = {"Start","Pass","Help","Settings","About","Exit"};
	private static final String[] pauseMenuItems = {"Menu","Restart","Continue"};
	/**
	 * Pages are indexed by aboutPage and cycled modulo the page count.
	 */
	private static final String aboutTexts[][] = {
		{"[About]", "Brightplay is a professional", "company which deals in", "mobile games and other", "mobile products, you can", "find the best and cheapest", "games here which can make"}, 
		{"[About]", "your game experience much", "more wonderful, each game", "is selected carefully by", "our professional staffs in", "order to make you satisfied", ""}, 
		{"[About]", "If you have any questions", "or suggestions, please", "login our website", "www.brightplay.example to", "find the answers or", ""}, 
		{"[About]", "email us at", "support@brightplay.example,", "we will be always there", "and waiting for you!", "", "" }};
	/**
	 * Indexed by menuInfo: 0 warns before Restart, 1 is shown when Continue finds no archive.
	 */
	private static final String[][] infoTexts =
	{{"Restart game", "will cover up the", "previous archive"}, {"Information", "that has not ", "been stored."}};
	private static final int TEXT_LINE_OFFSET = 14;
	/**
	 * Cursor of the last confirmed main menu item, restored each time openMainMenu runs.
	 */
	public int lastSelection;
	public int menuState;
	public int menuInfo;
	/**
	 * Chooses what reset opens: 0 the battle screen, 1 the story at the archive's stage, 2 the
	 * story from stage 0 with no archive.
	 */
	public int submitState;
	public int aboutPage;
	public MainMenuScreen(){
		try{
			// The images are static and shared; if loading throws, the trace is printed and the
			// remaining images stay null.
			circle = Image.createImage("/img/circle0.png");
			circleS = Image.createImage("/img/circle1.png");
			bargraph = Image.createImage("/img/menu_icons.png");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * The reset flag is not read; both enter and resume reinitialise and return to the main menu.
	 */
	public final void enter(MainCanvas canvas, boolean reset){
		host = canvas;
		init();
	}
	public final void resume(boolean reset){
		init();
	}
	/**
	 * No per-frame work; repainting is driven by the fresh flag set on key input.
	 */
	public final void update(){
		 
	}
	
	private void init(){
		MainCanvas.setInputMode(0);
		originX = 0;
		originY = 0;
		screenWidth = MainCanvas.screenWidth;
		screenHeight = MainCanvas.screenHeight;
		openMainMenu();
	}
	
	private void openMainMenu(){
		menuState = 0;
		// Clearing the old cursor before System.gc lets it be collected before the new one is
		// made.
		menu = null;
		System.gc();
		menu = new MenuCursor(lastSelection, mainMenuItems.length);
		areaHeight = 48 * 2;
		areaWidth = 59;
		areaY = originY + (screenHeight - areaHeight) / 2;
		areaX = originX + (screenWidth - areaWidth) / 2;
		fullRedraw = true;
		fresh = true;
	}
	private void openPauseMenu() {
		menuState = 1;
		menu = null;
		System.gc();
		// The cursor starts on index 1 when an archive was loaded, otherwise on index 0.
		menu = new MenuCursor(archive == null ? 0 : 1, pauseMenuItems.length);
		areaHeight = 16 * 2;
		areaWidth = 62;
		areaY = originY + (screenHeight - areaHeight) / 2;
		areaX = originX + (screenWidth - areaWidth) / 2;
		fullRedraw = true;
		fresh = true;
	}
	private void openAbout() {
		menuState = 5;
		menu = null;
		// Two entries only; any cursor move is treated as a page turn in onKey.
		menu = new MenuCursor(0, 2);
		System.gc();
		areaHeight = 64 - 21;
		areaWidth = 59;
		areaY = originY + (screenHeight - areaHeight) / 2;
		areaX = originX + (screenWidth - areaWidth) / 2;
		fullRedraw = true;
		fresh = true;
	}
	/**
	 * Does not replace menu, so the pause cursor keeps handling keys and its cursor value stays in
	 * use.
	 */
	private void openInfo(int i){
		menuState = 4;
		areaHeight = 64 - 9;
		areaWidth = 110;
		areaY = originY + (screenHeight - areaHeight) / 2;
		areaX = originX + (screenWidth - areaWidth) / 2;
		fullRedraw = true;
		menuInfo = i;
		fresh = true;
	}

	public static Image circle = null;
	public static Image circleS = null;
	public static Image bargraph = null;
	/**
	 * Forcing all flags makes the next pass repaint the whole screen, including the game menu.
	 */
	public final void render(Graphics g){
		fresh = true;
		Soul.gameMenu.needsRedraw = true;
		fullRedraw = true;
		renderOverlay(g);
	}
	
	public final void renderOverlay(Graphics g)
	{
		int centerX = screenWidth / 2;
		int centerY = screenHeight / 2;
		// Top of the icon ring. For example, at height 320, centerY is 160, 160*2/3 is 106, plus
		// 15 gives 121.
		int address = centerY * 2 / 3 + 30 / 2;
		g.setFont(StoryScene.font);
		if (menuState == 2 || menuState == 3) {
			Soul.gameMenu.render(g);
		}
		else {
			if (!fresh) {
				return;
			}
			else {
				if (fullRedraw) {
					g.setClip(originX, originY, screenWidth, screenHeight);
				}
				else {
					g.setClip(areaX, areaY, areaWidth, areaHeight);
				}
				// always true, so the background is drawn in every state handled here
				if (menuState != 2 || menuState != 3) {
					MainCanvas.drawBackground(g);
				}
				// In state 4 this is still the pause menu's cursor, because openInfo keeps it.
				int selected = menu.cursor;
				switch (menuState)
				{
				case 0:
					g.drawImage(SplashScreen.titleImage, 0, 0, 0);
					int prep = centerX - circle.getWidth() / 2;
					for (int i = 0; i < mainMenuItems.length; i++) {
						if (selected == i) {
							g.setColor(255, 255, 255);
							// Only the selected item's label is written, centred at six sevenths
							// of the screen height.
							g.drawString(mainMenuItems[i], centerX, screenHeight * 6 / 7, Graphics.TOP | Graphics.HCENTER);
						}
						// Places item 0 at the top, 1 and 5 at 30 pixels either side and 20 down,
						// 2 and 4 at 45 down, and 3 at 60 down. Each item gets its own 16 by 16
						// icon cut from bargraph.
						switch (i) {
						case 1:
							g.drawImage(circle, prep - 30, address + 20, 0);
							g.drawRegion(bargraph, 128, 0, 16, 16, 0, prep - 30 + 3, (address + 20) + 3, 0);
							break;
						case 2:
							g.drawImage(circle, prep - 30, address + 40 + 5, 0);
							g.drawRegion(bargraph, 112, 0, 16, 16, 0, prep - 30 + 3, (address + 40) + 8, 0);
							break;
						case 3:
							g.drawImage(circle, prep, address + 60, 0);
							g.drawRegion(bargraph, 144, 0, 16, 16, 0, prep + 3, address + 60 + 3, 0);
							break;
						case 4:
							g.drawImage(circle, prep + 30, address + 40 + 5, 0);
							g.drawRegion(bargraph, 96, 0, 16, 16, 0, prep + 30 + 3, address + 40 + 8, 0);
							break;
						case 5:
							g.drawImage(circle, prep + 30, address + 20, 0);
							g.drawRegion(bargraph, 32, 0, 16, 16, 0, prep + 30 + 3, address + 20 + 3, 0);
							break;
						default:
							g.drawImage(circle, prep, address, 0);
							g.drawRegion(bargraph, 64, 0, 16, 16, 0, prep + 3, address + 3, 0);
							break;

						}
					}
					// Second pass redraws the selected slot with the highlighted circle and the
					// same icon, so the highlight sits over the plain circle.
					switch (selected) {
					case 1:
						g.drawImage(circleS, prep - 30, address + 20, 0);
						g.drawRegion(bargraph, 128, 0, 16, 16, 0, prep - 30 + 3, (address + 20) + 3, 0);
						break;
					case 2:
						g.drawImage(circleS, prep - 30, address + 40 + 5, 0);
						g.drawRegion(bargraph, 112, 0, 16, 16, 0, prep - 30 + 3, (address + 40) + 8, 0);
						break;
					case 3:
						g.drawImage(circleS, prep, address + 60, 0);
						g.drawRegion(bargraph, 144, 0, 16, 16, 0, prep + 3, address + 60 + 3, 0);
						break;
					case 4:
						g.drawImage(circleS, prep + 30, address + 40 + 5, 0);
						g.drawRegion(bargraph, 96, 0, 16, 16, 0, prep + 30 + 3, address + 40 + 8, 0);
						break;
					case 5:
						g.drawImage(circleS, prep + 30, address + 20, 0);
						g.drawRegion(bargraph, 32, 0, 16, 16, 0, prep + 30 + 3, address + 20 + 3, 0);
						break;
					case 0:
						g.drawImage(circleS, prep, address, 0);
						g.drawRegion(bargraph, 64, 0, 16, 16, 0, prep + 3, address + 3, 0);
						break;
					}
					// Painting stops here until a key event sets fresh again.
					this.fresh = false;
					break;
				case 1:
					g.drawImage(SplashScreen.titleImage, 0, 0, 0);
					prep = centerX - circle.getWidth() / 2;
					for (int i = 0; i < pauseMenuItems.length; i++) {
						if (selected == i) {
							g.setColor(255, 255, 255);
							g.drawString(pauseMenuItems[i], centerX, screenHeight * 6 / 7, Graphics.TOP | Graphics.HCENTER);
						}
						// Pause layout: item 0 on top, 1 to the left and 2 to the right, both 25
						// pixels lower.
						switch (i) {
						case 1:
							g.drawImage(circle, prep - 30, address + 25, 0);
							g.drawRegion(bargraph, 128, 0, 16, 16, 0, prep - 30 + 3, address + 25 + 3, 0);
							break;
						case 2:
							g.drawImage(circle, prep + 30, address + 25, 0);
							g.drawRegion(bargraph, 144, 0, 16, 16, 0, prep + 30 + 3, address + 25 + 3, 0);
							break;
						default:
							g.drawImage(circle, prep, address, 0);
							g.drawRegion(bargraph, 64, 0, 16, 16, 0, prep + 3, address + 3, 0);
						}
					}
					switch (selected) {
					case 0:
						g.drawImage(circleS, prep, address, 0);
						g.drawRegion(bargraph, 64, 0, 16, 16, 0, prep + 3, address + 3, 0);
						break;
					case 1:
						g.drawImage(circleS, prep - 30, address + 25, 0);
						g.drawRegion(bargraph, 128, 0, 16, 16, 0, prep - 30 + 3, address + 25 + 3, 0);
						break;
					case 2:
						g.drawImage(circleS, prep + 30, address + 25, 0);
						g.drawRegion(bargraph, 144, 0, 16, 16, 0, prep + 30 + 3, address + 25 + 3, 0);
						break;
					}
					this.fresh = false;
					break;
				case 4:
					// Info lines start 6 pixels inside the panel and are spaced TEXT_LINE_OFFSET
					// apart.
					MainCanvas.drawPanel(g, areaX, areaY, areaWidth, areaHeight, 1);
					g.setColor(0xffffff);
					for (int i = 0; i < infoTexts[menuInfo].length; i++) {
						g.drawString(infoTexts[menuInfo][i], areaX + 6, areaY + 6 + i * TEXT_LINE_OFFSET, Graphics.TOP | Graphics.LEFT);
					}
					MainCanvas.drawStatusIcon(g, 2);
					this.fresh = false;
					break;
				case 5:
					g.setColor(0xffffff);
					// Rows 0 to 6 of a page are drawn, so every page needs seven entries.
					g.drawString(aboutTexts[aboutPage][0], MainCanvas.centerX, areaY - 40, Graphics.TOP | Graphics.HCENTER);
					g.drawString(aboutTexts[aboutPage][1], MainCanvas.centerX, areaY - 20, Graphics.TOP | Graphics.HCENTER);
					g.drawString(aboutTexts[aboutPage][2], MainCanvas.centerX, areaY - 5, Graphics.TOP | Graphics.HCENTER);
					g.drawString(aboutTexts[aboutPage][3], MainCanvas.centerX, areaY + 10, Graphics.TOP | Graphics.HCENTER);
					g.drawString(aboutTexts[aboutPage][4], MainCanvas.centerX, areaY + 25, Graphics.TOP | Graphics.HCENTER);
					g.drawString(aboutTexts[aboutPage][5], MainCanvas.centerX, areaY + 40, Graphics.TOP | Graphics.HCENTER);
					g.drawString(aboutTexts[aboutPage][6], MainCanvas.centerX, areaY + 55, Graphics.TOP | Graphics.HCENTER);
					MainCanvas.drawStatusIcon(g, 5);
					this.fresh = false;
					break;
				}
				// After the first pass, later repaints clip to the menu area until an open method
				// sets fullRedraw again.
				if (fullRedraw) {
					fullRedraw = false;
				}
			}
		}
	}
	public final void onShow(){
		;
	}
	public final void onHide(){
		// Drops the images and cursor and resets the host's loading progress before collecting
		// garbage.
		if (layerImages != null) {
			layerImages = null;
		}
		host.setLoadingProgress(0);
		menu = null;
		System.gc();

	}

	// select: -1 confirms, -2 goes back, 1 means the cursor moved
	public final void onKey(int keyCode, int eventType){
		int select, key;
		// Only event type 0 is handled; other event types are ignored.
		switch (eventType) {
			case 0:
				key = keyCode;
				// The raw keyCode is kept in key because the info confirm checks it.
				select = menuState == 2 ? Soul.gameMenu.handleKey(keyCode, false) : menuState == 3 ? Soul.gameMenu.handleKey(keyCode, true) : menu.handleKey(keyCode);
				switch(menuState){
				case 0:
					switch(select){
					case -1:
						lastSelection = menu.cursor;
						switch(menu.cursor)
						{
						case 0:
							// Start loads the archive and then shows the pause menu, not the game.
							archive = MainCanvas.loadData(1);
							openPauseMenu();
							break;
						case 1:
							// Leaves the screen change to reset, with submitState 0 selecting the
							// battle screen.
							MainCanvas.screenChangePending = true;
							submitState = 0;
							break;
						case 2:
							menuState = 2;
							Soul.gameMenu.open(0);
							break;
						case 3:
							menuState = 3;
							Soul.gameMenu.open(1);
							break;
						case 4:
							openAbout();
							break;
						case 5:
							MainCanvas.stop();
							break;
						}
						break;
					case 1:
						this.fresh = true;
						break;		
					}
					break;
				case 1:
					switch(select){
					case -1:
						// Menu returns to the main menu, Restart shows warning 0, and Continue
						// either starts the story from the archive or shows info 1.
						switch (menu.cursor) {
						case 0:
							openMainMenu();
							break;
						case 1:
							openInfo(0);
							break;
						case 2:
							if (archive != null) {
								MainCanvas.screenChangePending = true;
								submitState = 1;
								break;
							}
							openInfo(1);
							break;
						}
						break;
					case -2:
						openMainMenu();
						break;
					case 1:
						this.fresh = true;
						break;		
					}
					break;
				case 2:
					switch(select){
					case -2:
						openMainMenu();
						break;
					}
					break;
				case 3:
					switch(select){
					case -2:
						openMainMenu();
						break;
					}
					break;
				case 4:
					switch(select){
					case -1:
						// Confirming the restart warning only acts on keyCode -6; the story then
						// starts at stage 0 without an archive.
						if (menuInfo == 0 && key == -6) {
							MainCanvas.screenChangePending = true;
							submitState = 2;
						}
						else if(menuInfo == 1) {
							openPauseMenu();		
						}
						break;
					case -2:
						openPauseMenu();
						break;
					case 1:
						this.fresh = true;
						break;		
					}
					break;
				case 5:
					switch(select){
					case -2:
						aboutPage = 0;
						openMainMenu();
						break;
					case 1:
						// Four pages cycle 0, 1, 2, 3, 0; leaving through back resets to page 0.
						aboutPage = (aboutPage + 1) % aboutTexts.length;
						this.fresh = true;
						break;		
					}
					break;
				}
		}
	}
	@Override
	public final void reset()
	{
		// Case 1 reads archive.stage; onKey sets submitState 1 only when archive is non-null.
		switch (submitState) {
		case 0:
			Soul.battleScreen.enter(host, 0, 1, null, layerImages);
			MainCanvas.setScreen(Soul.battleScreen);
			break;
		case 1:
			Soul.storyScene.open(host, 0, archive.stage, archive);
			MainCanvas.setScreen(Soul.storyScene);
			break;
		case 2:
			Soul.storyScene.open(host, 0 , 0, null);
			MainCanvas.setScreen(Soul.storyScene);
			break;
		}

	}
}
