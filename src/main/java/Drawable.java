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
     * Handle pointer drag events
     */
    public abstract void onPointerDrag(int x, int y);

    /**
     * Reset the drawable to initial state
     */
    public abstract void reset();

    /**
     * Does nothing by default, so subclasses without modes need not override it. isLocked and
     * isFinished below also default to false, so a drawable is never busy or done unless its
     * subclass says so.
     */
    public void setMode(int mode) {}

    /**
     * Check if this drawable is locked/busy
     * @return true if locked
     */
    public boolean isLocked() { return false; }

    /**
     * Check if this drawable is finished
     * @return true if finished
     */
    public boolean isFinished() { return false; }
}
