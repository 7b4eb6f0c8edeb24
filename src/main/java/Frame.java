import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation frame class
 * Represents a single frame of sprite animation with its offset
 */
public final class Frame {
    /**
     * The frame image
     */
    public Image image;

    /**
     * Drawing offset [x, y]
     */
    public byte[] offsets;

    /**
     * Leaves image and offsets null, so the offset-based draw methods fail until both are set.
     */
    public Frame() {}

    public Frame(Image img, byte[] offsets) {
        this.image = img;
        this.offsets = offsets;
        // A missing offset array becomes a zero pair, so the draw methods can index it without a
        // null check.
        if (this.offsets == null) {
            this.offsets = new byte[2];
            this.offsets[0] = 0;
            this.offsets[1] = 0;
        }
    }

    /**
     * Release the image resource
     */
    public final void releaseImage() {
        image = null;
    }

    /**
     * Draw the frame at bottom left anchor
     */
    public final void drawAtBottomLeft(Graphics g, int xpos, int ypos) {
        // Anchor 36 is BOTTOM (32) plus LEFT (4).
        g.drawImage(image, xpos, ypos, 36);
    }

    /**
     * Draw the frame at bottom right anchor
     */
    public final void drawAtBottomRight(Graphics g, int xpos, int ypos) {
        // Anchor 40 is BOTTOM (32) plus RIGHT (8).
        g.drawImage(image, xpos, ypos, 40);
    }

    /**
     * Draw the frame with offset applied
     */
    public final void drawWithOffset(Graphics g, int xpos, int ypos) {
        // Anchor 20 is TOP (16) plus LEFT (4).
        g.drawImage(image, xpos + offsets[0], ypos + offsets[1], 20);
    }

    /**
     * Draw the frame horizontally centered 65 pixels right of the screen center
     */
    public final void drawAtSideColumn(Graphics g, int ypos) {
        // Anchor 17 is TOP plus HCENTER. Only the y offset is applied.
        g.drawImage(image, MainCanvas.centerX + 65, ypos + offsets[1], 17);
    }
}
