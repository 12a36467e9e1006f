import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The program's one object type: the root, the view, the menu, the message panel, the cursor, the
 * puzzle book, the pool and each puzzle sheet are Boards. Static methods take the Board last.
 * flags[0] is set while a Board shows; flags[1] is the menu's selected item or a sheet's solved
 * state; flags[2] the seconds a sheet last showed; flags[4] the panel's message.
 */
public class Board {
    public static Sudoku game;
    public static Board root;
    public static Board view;
    public static Board menu;
    public static BoardCanvas canvas;
    public static final Object lock = new Object();
    /** Set while a region waits for paint; paint clears it. */
    public static boolean dirty;
    /** Set by newGame, so the events queued behind it wait until its sheet is loaded. */
    public static boolean flushing;

    public Object[] slots = new Object[8];
    public int[] flags = new int[5];
    public int[] counters;
    public int pending;
    public int phase;
    public short clipX;
    public short clipY;
    public short clipW;
    public short clipH;
    public short hintFlag;

    // The grid's 9x9 cells of CELL pixels start at (GRID, GRID); the status line starts at STATUS.
    private static final int CELL = 19;
    private static final int GRID = 2;
    private static final int STATUS = 176;
    private static final String[] ITEMS = {"Play", "New game", "Hints: ", "Exit"};
    private static final Random random = new Random();

    /** 10 is the root, 41 the menu; the Boards made in here pass 0. */
    public Board(int kind) {
        if (kind == 10) {
            Board panel = new Board(0);
            layout(38, 70, 100, 34, panel);
            slots[1] = panel;
            Board cursor = new Board(0);
            layout(GRID, GRID, CELL, CELL, cursor);
            slots[3] = cursor;
            slots[4] = new Vector();
            slots[5] = book();
        } else if (kind == 41) {
            layout(view.clipX, view.clipY, view.clipW, view.clipH, this);
            setActive(true, this);
            prepare(this);
        }
    }

    /** The view: size holds its width, height and room for dirty regions. */
    public Board(int[] size, int kind) {
        slots[1] = size;
        // the regions' height, x, y and width
        for (int i = 2; i < 6; i++) {
            slots[i] = new short[size[2]];
        }
        counters = new int[3];
        layout(0, 0, size[0], size[1], this);
    }

    /** The pool: a buffer of 81 cells that fill decodes the source's bytes into. */
    public Board(Board source, int kind) {
        slots[0] = source.slots[0];
        slots[1] = new int[81];
    }

    /** The puzzle book: slots[1] holds the bytes of puzzles.txt, slots[2] each line's offset. */
    private static Board book() {
        Board book = new Board(0);
        Board source = new Board(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = Board.class.getResourceAsStream("/puzzles.txt");
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        byte[] bytes = out.toByteArray();
        int[] lines = new int[bytes.length / 81];
        int count = 0;
        for (int i = 0; i + 81 <= bytes.length; i++) {
            if (i == 0 || bytes[i - 1] == '\n') {
                lines[count++] = i;
            }
        }
        int[] offsets = new int[count];
        System.arraycopy(lines, 0, offsets, 0, count);
        source.slots[0] = bytes;
        book.slots[1] = source;
        book.slots[2] = offsets;
        // the number of the last puzzle given out
        book.phase = -1;
        return book;
    }

    public static void post(int key, int type, Sudoku midlet) {
        synchronized (midlet.eventQueue) {
            if (midlet.queueSize < midlet.eventQueue.length) {
                midlet.eventQueue[midlet.queueSize++] = (long) type << 32 | key & 0xFFFFFFFFL;
            }
        }
    }

    public static void press(int key, BoardCanvas canvas) {
        game.pendingKey = key;
    }

    /** Acts on a key once it is released, as the menu when the menu shows, else as the game. */
    public static void release(int key, BoardCanvas canvas) {
        if (key != game.pendingKey) {
            return;
        }
        game.pendingKey = -1;
        Board sheet = (Board) root.slots[2];
        Board cursor = cursor();
        Board panel = (Board) root.slots[1];

        if (menu.flags[0] != 0) {
            if (key == Canvas.UP || key == Canvas.DOWN) {
                menu.flags[1] = (menu.flags[1] + (key == Canvas.UP ? ITEMS.length - 1 : 1)) % ITEMS.length;
                prepare(menu);
            } else if (key == -9996) {
                switch (menu.flags[1]) {
                    case 1:
                        root.slots[2] = null;
                        // a new game goes on as Play does
                    case 0:
                        setActive(false, menu);
                        prepare(menu);
                        sheet = newGame();
                        sheet.hintFlag = (short) (game.showHints ? 1 : 0);
                        applyHints(sheet);
                        break;
                    case 2:
                        game.showHints = !game.showHints;
                        prepare(menu);
                        break;
                    case 3:
                        game.destroyApp(true);
                        game.notifyDestroyed();
                        break;
                }
            }
        } else if (key == '*' || key == -9997) {
            setActive(false, panel);
            setActive(true, menu);
            prepare(menu);
        } else if (key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT) {
            int col = (cursor.clipX - GRID) / CELL + (key == Canvas.RIGHT ? 1 : key == Canvas.LEFT ? 8 : 0);
            int row = (cursor.clipY - GRID) / CELL + (key == Canvas.DOWN ? 1 : key == Canvas.UP ? 8 : 0);
            prepare(cursor);
            layout(GRID + col % 9 * CELL, GRID + row % 9 * CELL, CELL, CELL, cursor);
            prepare(cursor);
        } else if (key >= '0' && key <= '9' && sheet.pending == 0 && sheet.flags[1] == 0) {
            int cell = (cursor.clipY - GRID) / CELL * 9 + (cursor.clipX - GRID) / CELL;
            if (!((boolean[]) sheet.slots[2])[cell]) {
                ((int[]) sheet.slots[1])[cell] = key - '0';
                applyHints(sheet);
                if (sheet.flags[1] != 0) {
                    prepare(panel);
                    setActive(true, panel);
                    panel.flags[4] = 1;
                }
            }
        }
    }

    /**
     * Returns the sheet in play while it is unsolved; else queues a new sheet for another puzzle,
     * which the run loop loads, and starts its timer.
     */
    public static Board newGame() {
        Board sheet = (Board) root.slots[2];
        if (sheet != null && sheet.flags[1] == 0) {
            return sheet;
        }
        Board book = (Board) root.slots[5];
        int count = ((int[]) book.slots[2]).length;
        int number;
        do {
            number = random.nextInt(count);
        } while (number == book.phase && count > 1);
        book.phase = number;

        sheet = new Board(0);
        sheet.slots[0] = book;
        // the puzzle's line in the book, which the run loop loads
        sheet.clipH = (short) number;
        sheet.pending = 1;
        // values, givens and marks
        sheet.slots[1] = new int[81];
        sheet.slots[2] = new boolean[81];
        sheet.slots[3] = new boolean[81];
        ((Vector) root.slots[4]).addElement(sheet);
        root.slots[2] = sheet;
        game.startTime = System.currentTimeMillis();
        flushing = true;
        return sheet;
    }

    public static void fill(int offset, Board pool) {
        byte[] bytes = (byte[]) pool.slots[0];
        int[] cells = (int[]) pool.slots[1];
        for (int i = 0; i < 81; i++) {
            cells[i] = bytes[offset + i] - '0';
        }
    }

    /** Loads the pool's cells into the sheet; applyHints then clears its marks and redraws the grid. */
    public static void link(Board pool, Board sheet) {
        int[] values = (int[]) sheet.slots[1];
        System.arraycopy(pool.slots[1], 0, values, 0, 81);
        for (int i = 0; i < 81; i++) {
            ((boolean[]) sheet.slots[2])[i] = values[i] != 0;
        }
        applyHints(sheet);
    }

    /**
     * Marks each filled cell whose digit another cell of its row, column or box holds too; the
     * sheet is solved when every cell is filled and none is marked.
     */
    public static void applyHints(Board sheet) {
        int[] values = (int[]) sheet.slots[1];
        boolean[] marks = (boolean[]) sheet.slots[3];
        int solved = 1;
        for (int i = 0; i < 81; i++) {
            marks[i] = false;
            for (int j = 0; j < 81; j++) {
                if (j != i && values[i] != 0 && values[j] == values[i] && (i / 9 == j / 9 || i % 9 == j % 9
                        || i / 27 == j / 27 && i % 9 / 3 == j % 9 / 3)) {
                    marks[i] = true;
                }
            }
            if (values[i] == 0 || marks[i]) {
                solved = 0;
            }
        }
        sheet.flags[1] = solved;
        region(0, 0, view.clipW, STATUS);
    }

    /** Shows a new second in the status line while a loaded, unsolved sheet is in play. */
    public static void tick(long now, BoardCanvas canvas) {
        Board sheet = (Board) root.slots[2];
        int seconds = (int) (now / 1000);
        if (sheet != null && sheet.pending == 0 && sheet.flags[1] == 0 && seconds != sheet.flags[2]) {
            sheet.flags[2] = seconds;
            region(0, STATUS, view.clipW, view.clipH - STATUS);
        }
    }

    public static void prepare(Board b) {
        region(b.clipX, b.clipY, b.clipW, b.clipH);
    }

    /** Records a region for paint; with no room left, pending 0 has paint redraw the whole view. */
    private static void region(int x, int y, int w, int h) {
        int n = view.counters[2];
        if (n < ((int[]) view.slots[1])[2]) {
            ((short[]) view.slots[2])[n] = (short) h;
            ((short[]) view.slots[3])[n] = (short) x;
            ((short[]) view.slots[4])[n] = (short) y;
            ((short[]) view.slots[5])[n] = (short) w;
            view.counters[2] = n + 1;
            view.pending = 1;
        } else {
            view.pending = 0;
        }
        dirty = true;
    }

    public static void setActive(boolean on, Board b) {
        b.flags[0] = on ? 1 : 0;
    }

    public static short[] snapshot(Board b) {
        return new short[]{b.clipX, b.clipY, b.clipW, b.clipH};
    }

    public static void layout(int x, int y, int w, int h, Board b) {
        b.clipX = (short) x;
        b.clipY = (short) y;
        b.clipW = (short) w;
        b.clipH = (short) h;
    }

    public static void clip(int x, int y, int w, int h, Board view) {
        layout(x, y, w, h, view);
        ((Graphics) view.slots[7]).setClip(x, y, w, h);
    }

    public static void fillRect(int x, int y, int w, int h, Board view) {
        clip(x, y, w, h, view);
        Graphics g = (Graphics) view.slots[7];
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
    }

    public static Board cursor() {
        return (Board) root.slots[3];
    }

    /**
     * Draws the menu or the grid with its status line, then the panel over them, within the clip.
     * The recorded regions are then drawn, so a paint of the host's own, with none recorded, redraws
     * the whole view.
     */
    public static void flush(Board view, Board cursor) {
        Graphics g = (Graphics) view.slots[7];
        view.pending = 0;
        int center = Graphics.TOP | Graphics.HCENTER;
        int[] size = (int[]) view.slots[1];
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, size[0], size[1]);

        if (menu.flags[0] != 0) {
            for (int i = 0; i < ITEMS.length; i++) {
                int y = 40 + i * 30;
                g.setColor(0);
                if (i == menu.flags[1]) {
                    g.setColor(0x3060C0);
                    g.fillRect(20, y, 136, 24);
                    g.setColor(0xFFFFFF);
                }
                g.drawString(i == 2 ? ITEMS[i] + (game.showHints ? "on" : "off") : ITEMS[i], 88, y + 4, center);
            }
        } else {
            Board sheet = (Board) root.slots[2];
            int[] values = (int[]) sheet.slots[1];
            g.setColor(0xFFF0A0);
            g.fillRect(cursor.clipX, cursor.clipY, cursor.clipW, cursor.clipH);
            for (int i = 0; i < 81; i++) {
                int x = GRID + i % 9 * CELL;
                int y = GRID + i / 9 * CELL;
                g.setColor(0xC0C0C0);
                g.drawRect(x, y, CELL, CELL);
                if (values[i] != 0) {
                    // givens black, entries blue, repeated entries red while hints show
                    g.setColor(((boolean[]) sheet.slots[3])[i] && sheet.hintFlag != 0 ? 0xE00000
                            : ((boolean[]) sheet.slots[2])[i] ? 0 : 0x2040C0);
                    g.drawString(String.valueOf(values[i]), x + CELL / 2 + 1, y + 2, center);
                }
            }
            g.setColor(0);
            for (int i = 0; i <= 9; i += 3) {
                g.drawLine(GRID + i * CELL, GRID, GRID + i * CELL, GRID + 9 * CELL);
                g.drawLine(GRID, GRID + i * CELL, GRID + 9 * CELL, GRID + i * CELL);
            }
            int seconds = sheet.flags[2];
            g.drawString(seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60, GRID + 2, STATUS + 6,
                    Graphics.TOP | Graphics.LEFT);
            if (sheet.hintFlag != 0) {
                g.drawString("Hints", GRID + 9 * CELL - 2, STATUS + 6, Graphics.TOP | Graphics.RIGHT);
            }
        }

        Board panel = (Board) root.slots[1];
        if (panel.flags[0] != 0) {
            g.setColor(0x303030);
            g.fillRect(panel.clipX, panel.clipY, panel.clipW, panel.clipH);
            g.setColor(0xFFFFFF);
            g.drawString(panel.flags[4] == 1 ? "Solved!" : "Paused", panel.clipX + panel.clipW / 2,
                    panel.clipY + 9, center);
        }
    }
}
