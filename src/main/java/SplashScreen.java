/*
 * Shows a white screen with a centered logo for just over a second, then switches to a black title
 * screen with a blinking key prompt and requests music. enter must run first: it loads the images,
 * clears elapsed and starts the clock after loading, so load time is not counted. In phase 3 a key
 * of type 0 asks the canvas to change screens, and reset enters the main menu and makes it
 * current.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Drawable {
	public int            screenWidth;
	public int            screenHeight;
	public int            phase;
	
	public MainCanvas     owner;
	public static long           startTime;
	public static long           elapsed;
	public static Image titleImage;
	public Image logoImage;
	public Image keyImage;

	public final void enter(MainCanvas c) {
		this.screenWidth = MainCanvas.screenWidth;
		this.screenHeight = MainCanvas.screenHeight;
		this.phase = 0;

		this.owner = c;
		elapsed = 0;
		onShow();
		// The clock starts after onShow, so the 1000 ms logo time excludes image loading.
		startTime = System.currentTimeMillis();
	}

	public final void render(Graphics g) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
	}

	public final void update() {
		elapsed = System.currentTimeMillis() - startTime;

		switch (this.phase) {
		case 0:
			if (elapsed > 1000) {
				// Phase 0 is the only phase with a timed change; phase 3 waits for a key.
				this.phase = 3;
				MainCanvas.musicPending = true;
			}
			break;
		}
	}

	public final void renderOverlay(Graphics dc) {
		switch (this.phase) {
		case 0:
		default:
			dc.setColor(255, 255, 255);
			dc.fillRect(0, 0, this.screenWidth, this.screenHeight);
			dc.drawImage(this.logoImage, this.screenWidth / 2, this.screenHeight / 2, 3);
			break;
		case 3:
			dc.setColor(0, 0, 0);
			dc.fillRect(0, 0, this.screenWidth, this.screenHeight);

			dc.drawImage(titleImage, 0, 0,0);
			// elapsed is in milliseconds, so the prompt shows only on ticks whose elapsed value
			// leaves remainder 1 when divided by 3, which makes it flicker.
			if(elapsed%3==1){
			dc.drawImage(this.keyImage, this.screenWidth / 2, this.screenHeight/2+40, 3);
			}
	
			break;
		}

	}

	public final void onShow() {
		try {


			// A failure stops the remaining loads, so the images after the failing one stay null.
			this.logoImage = Image.createImage("/img/logo0.png");
			titleImage=Image.createImage("/img/title.png");
			this.keyImage = Image.createImage("/img/key.png");
		} catch (Exception e) {
			System.out.println("Image.createImage/img/logo.png  null.......");
		}
	}

	public final void onHide() {
		// titleImage is static and is not cleared here.
		this.logoImage = null;
		this.keyImage = null;
		System.gc();
	}

	public final void onKey(int keyCode, int type) {
		// A screen change is requested only for a key of type 0 while in phase 3.
		switch (type) {
		case 0:
			switch (this.phase) {
			case 3:
				MainCanvas.screenChangePending = true;
			}

		default:
		}
	}

	public final void reset() {
		// Enters the main menu with this screen's owner before making it the current screen.
		Soul.mainMenu.enter(this.owner, true);
		MainCanvas.setScreen(Soul.mainMenu);
	}
}
