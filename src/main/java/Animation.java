/*
 * Draws one frame of a sprite sequence and moves its anchor point inside the play area given by
 * MainCanvas statics. Each frame is drawn at pos minus a per-frame (x, y) offset. The offset comes
 * from per-frame byte arrays, or from one packed byte array of 18-frame sheets picked by
 * sheetIndex. The width and height of pos are taken from the first image. move and moveStop change
 * only pos. advance builds up MainCanvas.frameDelta in tick and reports when cycle has passed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
  public Image[] images;
  public byte[][] frameData;
  // per sheet: 18 frames, each an (x, y) offset pair
  public byte[] packedData;
  public int sheetIndex;
  public boolean packed;
  public int frame;
  public Rect pos = new Rect();
  public int cycle;
  public int tick;
  public boolean ready;

  public Animation(int sheetIndex, Image[] images, byte[] packedData, int x, int y, int cycle)
  {
    // The flag is set here and not in loadPacked, so a later loadPacked call on an unpacked
    // instance leaves draw on the per-frame or plain branch.
    this.packed = true;
    loadPacked(sheetIndex, images, packedData, x, y, cycle);
  }

  public Animation(Image[] images, byte[][] frameData, int sheetIndex, int x, int y, int cycle)
  {
    this.packed = false;
    loadFrames(images, frameData, sheetIndex, x, y, cycle);
  }

  /**
   * Copies each Frame's image and offsets references. packed keeps its default false and ready
   * stays false, unlike the other constructors.
   */
  public Animation(Frame[] frames, int sheetIndex, int x, int y, int cycle)
  {
    this.images = new Image[frames.length];
    this.frameData = new byte[frames.length][];
    for (int i = 0; i < frames.length; i++) {
      this.images[i] = frames[i].image;
      this.frameData[i] = frames[i].offsets;
    }
    this.frame = 0;
    this.cycle = cycle;
    this.tick = 0;
    // The bounds come from the first frame, so an empty frames array throws here.
    this.pos.setBounds(x, y, this.images[0].getWidth(), this.images[0].getHeight());
    this.ready = false;
  }

  public final void loadPacked(int sheetIndex, Image[] images, byte[] packedData, int x, int y, int cycle)
  {
    this.images = images;
    this.packedData = packedData;
    this.sheetIndex = sheetIndex;
    this.frame = 0;
    this.cycle = cycle;
    this.tick = 0;
    this.pos.setBounds(x, y, this.images[0].getWidth(), this.images[0].getHeight());
    this.ready = true;
  }

  private void loadFrames(Image[] images, byte[][] frameData, int sheetIndex, int x, int y, int cycle)
  {
    this.images = images;
    this.frameData = frameData;
    this.frame = 0;
    this.cycle = cycle;
    this.tick = 0;
    this.pos.setBounds(x, y, this.images[0].getWidth(), this.images[0].getHeight());
    this.ready = true;
  }

  public final void draw(Graphics g)
  {
    try
    {
      // frameData is tested before packed, so when both sources are set the per-frame offsets win.
      // Packed example: sheetIndex 2, frame 5 reads x at 2*36+10 = 82 and y at 83.
      if (this.frameData != null) {
        g.drawImage(this.images[this.frame], this.pos.x - this.frameData[this.frame][0], this.pos.y - this.frameData[this.frame][1], 20);
      }
      else if (this.packed) {
        g.drawImage(this.images[this.frame], this.pos.x - this.packedData[(this.sheetIndex * 18 * 2 + this.frame * 2)], this.pos.y - this.packedData[(this.sheetIndex * 18 * 2 + this.frame * 2 + 1)], 20);
      } else {
        // With no offset source the image's top-left sits at pos. Anchor 20 is Graphics.TOP|LEFT.
        g.drawImage(this.images[this.frame], this.pos.x, this.pos.y, 20);
      }
    }
    catch (Exception e) {
      System.out.println("ani..draw()..exception");
    }
  }

  /**
   * Gives the drawn image's bottom edge: the top after the y offset plus the frame height. It
   * tests packed, not frameData, so an unpacked instance needs frameData set.
   */
  public final int getBottom() {
    return this.packed ? this.pos.y - this.packedData[(this.sheetIndex * 18 * 2 + this.frame * 2 + 1)] + this.images[this.frame].getHeight() : this.pos.y - this.frameData[this.frame][1] + this.images[this.frame].getHeight();
  }

  /**
   * A new Rect on each call, so callers can change it without moving the sprite.
   */
  public final Rect getBounds() {
    Rect rect = new Rect();
    if (this.packed)
      rect.setBounds(this.pos.x - this.packedData[(this.sheetIndex * 18 * 2 + this.frame * 2)], this.pos.y - this.packedData[(this.sheetIndex * 18 * 2 + this.frame * 2 + 1)], this.images[this.frame].getWidth(), this.images[this.frame].getHeight());
    else {
      rect.setBounds(this.pos.x - this.frameData[this.frame][0], this.pos.y - this.frameData[this.frame][1], this.images[this.frame].getWidth(), this.images[this.frame].getHeight());
    }
    return rect;
  }

  // returns 1 if moved or clamped, -1 if already at the edge, 0 for an unknown direction
  public final int move(int direction, int step) {
    int i = 0;
    // Directions by effect: 0 lowers y, 3 raises y, 1 lowers x, 2 raises x. Vertical limits test
    // pos.y only. Horizontal limits test pos.x plus or minus half the width, with 5 pixels of
    // slack past leftX..leftX+boxWidth. Example: leftX 10, width 20, x 18, step 4 gives 18-10-4 =
    // 4, not above 5. Since 8 > 5, x clamps to 5+10 = 15 and returns 1.
    switch (direction) {
    case 0:
      if (this.pos.y - step > MainCanvas.hudY) {
        this.pos.y -= step;
        i = 1;
      }
      else if (this.pos.y > MainCanvas.hudY) {
        this.pos.y = MainCanvas.hudY;
        i = 1;
      }
      else i = -1;
      break;
    case 3:
      if (this.pos.y + step < MainCanvas.hudY + MainCanvas.hudHeight) {
        this.pos.y += step;
        i = 1;
      }
      else if (this.pos.y < MainCanvas.hudY + MainCanvas.hudHeight) {
        this.pos.y = (MainCanvas.hudY + MainCanvas.hudHeight);
        i = 1;
      }
      else i = -1;
      break;
    case 1:
      if (this.pos.x - this.pos.width / 2 - step > MainCanvas.leftX - 5) {
        this.pos.x -= step;
        i = 1;
      }
      else if (this.pos.x - this.pos.width / 2 > MainCanvas.leftX - 5) {
        this.pos.x = (MainCanvas.leftX - 5 + this.pos.width / 2);
        i = 1;
      }
      else i = -1;
      break;
    case 2:
      if (this.pos.x + this.pos.width / 2 + step < MainCanvas.leftX + MainCanvas.boxWidth + 5) {
        this.pos.x += step;
        i = 1;
      }
      else if (this.pos.x + this.pos.width / 2 < MainCanvas.leftX + MainCanvas.boxWidth + 5) {
        this.pos.x = (MainCanvas.leftX + MainCanvas.boxWidth + 5 - this.pos.width / 2);
        i = 1;
      }
      else i = -1;
      break;
    }
    return i;
  }

  // returns 1 if moved, 0 if clamped to the edge or unknown direction, -1 if already at the edge
  public final int moveStop(int direction, int step) {
    // Same as move, but horizontal limits have no 5-pixel slack, and a clamp returns 0 so callers
    // can tell a partial step from a full one.
    int i = 0;
    switch (direction) {
    case 0:
      if (this.pos.y - step > MainCanvas.hudY) {
        this.pos.y -= step;
        i = 1;
      }
      else if (this.pos.y > MainCanvas.hudY) {
        this.pos.y = MainCanvas.hudY;
      }
      else i = -1;
      break;
    case 3:
      if (this.pos.y + step < MainCanvas.hudY + MainCanvas.hudHeight) {
        this.pos.y += step;
        i = 1;
      }
      else if (this.pos.y < MainCanvas.hudY + MainCanvas.hudHeight)
        this.pos.y = (MainCanvas.hudY + MainCanvas.hudHeight);
      else {
        i = -1;
      }
      break;
    case 1:
      if (this.pos.x - this.pos.width / 2 - step > MainCanvas.leftX) {
        this.pos.x -= step;
        i = 1;
      }
      else if (this.pos.x - this.pos.width / 2 > MainCanvas.leftX) {
        this.pos.x = (MainCanvas.leftX + this.pos.width / 2);
      }
      else i = -1;
      break;
    case 2:
      if (this.pos.x + this.pos.width / 2 + step < MainCanvas.leftX + MainCanvas.boxWidth) {
        this.pos.x += step;
        i = 1;
      }
      else if (this.pos.x + this.pos.width / 2 < MainCanvas.leftX + MainCanvas.boxWidth) {
        this.pos.x = (MainCanvas.leftX + MainCanvas.boxWidth - this.pos.width / 2);
      }
      else i = -1;
      break;
    }
    return i;
  }

  /**
   * cycle 0 returns true on every call. Example with cycle 100 and frameDelta 40: tick goes 40,
   * 80, 120 with false each time, then the fourth call returns true and resets tick. One delta
   * larger than cycle returns true at once.
   */
  public final boolean advance() {
    if (this.cycle != 0) {
      if ((MainCanvas.frameDelta > this.cycle) || (this.tick >= this.cycle)) {
        this.tick = 0;
        return true;
      }

      this.tick = (int)(this.tick + MainCanvas.frameDelta);
      return false;
    }

    return true;
  }

  /**
   * Only the anchor changes. Width and height keep the first image's size.
   */
  public final void setPosition(int x, int y) {
    this.pos.x = x;
    this.pos.y = y;
  }

  public final void setY(int y) {
    this.pos.y = y;
  }

  public final void setX(int x) {
    this.pos.x = x;
  }
}
