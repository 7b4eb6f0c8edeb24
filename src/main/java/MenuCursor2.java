/**
 * Maps a key code to a menu action and moves the inherited cursor. It returns 1 after a move, -1
 * to select, -2 to go back and -3 for an unhandled key. When cyclic is zero, up/down and '2'/'8'
 * wrap through the entries and '1' onward pick an entry directly. Otherwise left/right and '4'/'6'
 * wrap. size must be positive for the modulo steps.
 */
public final class MenuCursor2 extends MenuCursor {

    public MenuCursor2()
    { }

    public MenuCursor2(int initialCursor, int itemCount)
    { super(initialCursor, itemCount); }

    public final int handleKey(int key) {
        if (cyclic == 0) {
            switch (key) {
            case -7: // soft right
            case 48: // '0'
                return -2; // back

            case 50: // '2'
            case -1: // up
                // Adding size first keeps the result non-negative: cursor 0 with size 5 gives (0 -
                // 1 + 5) % 5 = 4, the last entry.
                cursor = (cursor - 1 + size) % size;
                return 1;

            case 56: // '8'
            case -2: // down
                cursor = (cursor + 1) % size;
                return 1;

            default:
                // number keys select an entry directly
                int i = key - 49;
                if (i >= 0 && i < size) {
                    cursor = i;
                    return -1;
                }
                break;

            case -6: // soft left
            case -5: // fire
                return -1;

            }
        } else {
            switch (key) {
            case -7: // soft right
                return -2;

            case -6: // soft left
            case -5: // fire
                return -1;

            case -4: // right
            case 54: // '6'
                if (cursor < size - 1) {
                    cursor++;
                    return 1;
                } else {
                    cursor = 0;
                    return 1;
                }

            case -3: // left
            case 52: // '4'
                if (cursor > 0) {
                    cursor--;
                    return 1;
                } else {
                    cursor = size - 1;
                    return 1;
                }
            }
        }
        return -3;
    }
}
