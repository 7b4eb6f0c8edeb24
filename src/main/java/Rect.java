/**
 * Simple rectangle class for bounds management
 */
public final class Rect {
    /** X position */
    public int x;
    /** Y position */
    public int y;
    /** Width */
    public int width;
    /** Height */
    public int height;

    /**
     * Set the rectangle bounds
     * @param x x position
     * @param y y position
     * @param w width
     * @param h height
     */
    public final void setBounds(int x, int y, int w, int h) {
        // Values are stored unchecked, so negative sizes stay as given.
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }
}
