/**
 * Tracks the selected item among size items and moves it in response to key codes, returning what
 * happened: 1 when the cursor moved, -1 to confirm, -2 to cancel and -3 for keys it ignores. Mode
 * cyclic 0 also accepts digit keys to pick an item and '0' to cancel, while any other cyclic value
 * only moves, confirms and cancels. Both modes wrap from the last item to the first and back.
 */
public class MenuCursor {
    public int cursor;
    public int size;
    public int cyclic;

    public MenuCursor() {
    }
    
    public MenuCursor(int initialCursor, final int itemCount) {
        // Passing -1 leaves cursor at its default 0.
        if (initialCursor != -1) {
            this.cursor = initialCursor;
        }
        this.size = itemCount;
        this.cyclic = 0;
    }
    
    public MenuCursor(int initialCursor, final int itemCount, final int wrapAround) {
        if (initialCursor != -1) {
            this.cursor = initialCursor;
        }
        this.size = itemCount;
        this.cyclic = wrapAround;
    }
    
    public int handleKey(final int keyAction) {
        if (this.cyclic == 0) {
            switch (keyAction) {
                case -7:
                case 48: {
                    return -2;
                }
                default: {
                    // Number keys 1..size select an item directly
                    final int n = keyAction - 49;
                    // A digit confirms its item at once and returns -1; a digit beyond size falls
                    // through to -3.
                    if (n >= 0 && n < this.size) {
                        this.cursor = n;
                        return -1;
                    }
                    break;
                }
                case -5:
                case -6:
                case 53: {
                    return -1;
                }
                case -2:
                case -4:
                case 54:
                case 56: {
                    this.cursor = (this.cursor + 1) % this.size;
                    return 1;
                }
                case -1:
                case -3:
                case 50:
                case 52: {
                    // Adding size before the remainder keeps the result non-negative: cursor 0 of
                    // 5 moves to (0-1+5)%5 = 4.
                    this.cursor = (this.cursor - 1 + this.size) % this.size;
                    return 1;
                }
            }
        }
        else {
            // In this mode the codes -1 and -2, the digit shortcuts and '0' are not handled and
            // return -3.
            switch (keyAction) {
                case -7: {
                    return -2;
                }
                case -5:
                case -6:
                case 53: {
                    return -1;
                }
                case -3:
                case 50:
                case 52: {
                    if (this.cursor > 0) {
                        --this.cursor;
                    }
                    else {
                        this.cursor = this.size - 1;
                    }
                    return 1;
                }
                case -4:
                case 54:
                case 56: {
                    if (this.cursor < this.size - 1) {
                        ++this.cursor;
                    }
                    else {
                        this.cursor = 0;
                    }
                    return 1;
                }
            }
        }
        return -3;
    }
}
