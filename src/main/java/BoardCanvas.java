/*
 * Full-screen canvas that turns key events into posts for the game MIDlet and redraws the shared
 * view board. keyPressed and keyReleased map each key through getGameAction, then post it with
 * type 0 or 1, which the game loop reads back as press and release. paint runs under Board.lock,
 * the lock the game thread holds while ticking. It either redraws each listed dirty region under a
 * narrowed clip or fills and flushes the whole view.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class BoardCanvas extends Canvas {
    /**
     * Bounds are read once from Board.snapshot on the first paint and passed to Board.layout on
     * every paint; dataLoaded guards that first read.
     */
    public short extentX;
    public short extentY;
    public short originX;
    public short originY;
    public boolean dataLoaded;
    /**
     * The constructor sets these two extra key codes to 22 and 21, and getGameAction accepts each
     * in positive or negative form.
     */
    public int[] keyCodes = new int[2];
    public Command command = null;
    public Board board;
    public boolean painting = false;
    public long elapsed;

    public final void hideNotify() {
    }

    public final void showNotify() {
    }

    /**
     * Reports a fixed 176 by 204 size, whatever the real screen size is.
     */
    public final int getWidth() {
        return 176;
    }

    public final int getHeight() {
        return 204;
    }

    /**
     * Digits, '#' and '*' keep their character code, so '5' returns 53. keyCodes[0] and FIRE both
     * give -9996, and keyCodes[1] gives -9997. Any other key takes the platform game action, or
     * Integer.MAX_VALUE if that call throws.
     */
    public final int getGameAction(int keyCode) {
        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '#' || keyCode == '*') {
            return keyCode;
        } else if (keyCode != keyCodes[0] && keyCode != -keyCodes[0]) {
            if (keyCode != keyCodes[1] && keyCode != -keyCodes[1]) {
                int ret = Integer.MAX_VALUE;
                try {
                    ret = super.getGameAction(keyCode);
                } catch (Exception ignored) {
                }
                if (ret == Canvas.FIRE) {
                    ret = -9996;
                }
                return ret;
            } else {
                return -9997;
            }
        } else {
            return -9996;
        }
    }

    public final void keyPressed(int keyCode) {
        Sudoku midlet = Board.game;
        Board.post(getGameAction(keyCode), 0, midlet);
    }

    public final void keyReleased(int keyCode) {
        Sudoku midlet = Board.game;
        Board.post(getGameAction(keyCode), 1, midlet);
    }

    public final void paint(Graphics g) {
        synchronized (Board.lock) {
            if (!dataLoaded) {
                short[] bounds = Board.snapshot(Board.view);
                originX = bounds[0];
                originY = bounds[1];
                extentX = bounds[2];
                extentY = bounds[3];
                dataLoaded = true;
            }

            Board.layout(originX, originY, extentX, extentY, board);
            board.slots[7] = g;
            Board view = Board.view;
            view.counters[0] = 0;

            if (view.pending != 0) {
                // saved clip, restored after each dirty region is drawn
                short sx = view.clipX;
                short sy = view.clipY;
                short sw = view.clipW;
                short sh = view.clipH;

                // Each pass takes dirty region counters[0]: x from slots[3], y from slots[4],
                // width from slots[5] and height from slots[2]. It intersects that region with the
                // view's clip fields and writes the result back into them.
                while (view.counters[0] < view.counters[2]) {
                    int idx = view.counters[0];
                    short ox = ((short[]) view.slots[3])[idx];
                    short oy = ((short[]) view.slots[4])[idx];
                    int rx = ox + ((short[]) view.slots[5])[idx];
                    int rw = view.clipX + view.clipW;
                    int rh = oy + ((short[]) view.slots[2])[idx];
                    int rh2 = view.clipY + view.clipH;

                    if (ox > view.clipX) {
                        view.clipX = ox;
                    }
                    if (oy > view.clipY) {
                        view.clipY = oy;
                    }
                    if (rx < rw) {
                        rw = rx;
                    }
                    if (rh < rh2) {
                        rh2 = rh;
                    }

                    view.clipW = (short) (rw - view.clipX);
                    view.clipH = (short) (rh2 - view.clipY);
                    view.counters[0] = view.counters[0] + 1;

                    // Intersects the result again with the saved clip. Example: saved clip
                    // 0,0,176,204 and region 10,20,30,40 give a clip of 10,20,30,40, with right
                    // edge 40 and bottom edge 60.
                    short cx = view.clipX;
                    short cy = view.clipY;
                    int rx1 = sx + sw;
                    int rx2 = cx + view.clipW;
                    int ry1 = sy + sh;
                    int ry2 = cy + view.clipH;

                    if (sx > cx) {
                        cx = sx;
                    }
                    if (sy > cy) {
                        cy = sy;
                    }
                    if (rx1 < rx2) {
                        rx2 = rx1;
                    }
                    if (ry1 < ry2) {
                        ry2 = ry1;
                    }

                    Board.clip(cx, cy, rx2 - cx, ry2 - cy, view);
                    Board.flush(view, Board.cursor());
                    Board.clip(sx, sy, sw, sh, view);
                }
            } else {
                // With no dirty regions pending, the region count is cleared and the whole view
                // area is filled and flushed.
                view.counters[2] = 0;
                Board.fillRect(0, 0, ((int[]) view.slots[1])[0], ((int[]) view.slots[1])[1], view);
                Board.flush(view, Board.cursor());
            }

            // Leaves the region index at -1 and the count at 0. The game loop repaints only while
            // counters[2] is above zero.
            view.counters[0] = -1;
            view.counters[2] = 0;
            Board.cursor().phase = 0;
        }

        // Cleared outside the lock; the game loop checks it together with counters[2] before
        // asking for a repaint.
        Board.dirty = false;
    }

    public BoardCanvas() {
        super();
        setFullScreenMode(true);
        keyCodes[0] = 22;
        keyCodes[1] = 21;
        // Board.view is created in Sudoku.startGame before the game thread constructs this canvas,
        // so it is already set here.
        board = Board.view;
    }
}
