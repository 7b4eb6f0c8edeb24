import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for all drawable game elements
 */
public abstract class Drawable {
    /**
     * Flag indicating if this drawable is currently active
     */
    public boolean active = false;

    /**
     * Render the drawable element
     * @param g graphics context
     */
    public abstract void render(Graphics g);

    /**
     * Update the drawable element state
     */
    public abstract void update();

    /**
     * Render overlay elements on top
     * @param g graphics context
     */
    public abstract void renderOverlay(Graphics g);

    /**
     * Called when this drawable becomes visible
     */
    public abstract void onShow();

    /**
     * Called when this drawable is hidden
     */
    public abstract void onHide();

    /**
     * Handle a key press; type is 0 for the keys the canvas delivers
     */
    public abstract void onKey(int keyCode, int type);

    /**
     * Reset the drawable to initial state
     */
    public abstract void reset();

    /**
     * Does nothing by default, so subclasses without key commands need not override it. isReady
     * and ignoresKeys below also default to false, so a drawable takes no command and drops no
     * key unless its subclass says so.
     */
    public void onCommand(int command) {}

    /**
     * Check if this drawable takes the next key command
     * @return true if ready
     */
    public boolean isReady() { return false; }

    /**
     * Check if this drawable drops key presses
     * @return true if keys are dropped
     */
    public boolean ignoresKeys() { return false; }
}
