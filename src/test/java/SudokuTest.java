/*
 * Starts the MIDlet once in a headless emulator and drives it only through the canvas's key press
 * and release calls, checking Board state and painted pixels after each step. The tests run in
 * name order and share one game, so each starts from the state the one before left: t03 starts the
 * sheet that t04 to t11 play on, and t12 ends the run. Each helper that sends keys then calls
 * settle before the test reads anything. screen paints into an offscreen image so that pixels can
 * be counted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Starts the MIDlet once in MicroEmulator's headless host and plays it through its keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SudokuTest {
    static Sudoku game;
    static BoardCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Sudoku"});
        // Polls every 10 ms until the MIDlet has set Board.game and its ready flag reads false.
        while (Board.game == null || Board.game.ready) {
            Thread.sleep(10);
        }
        game = Board.game;
        canvas = Board.canvas;
        settle();
    }

    /** Waits until the queued events are handled and a queued sheet is loaded. */
    static void settle() throws InterruptedException {
        // sheet() is null until a game starts; a pending sheet is one newGame queued that the run
        // loop has not loaded yet.
        while (game.queueSize > 0 || sheet() != null && sheet().pending != 0) {
            Thread.sleep(5);
        }
        // The empty block returns only once no other thread holds Board.lock, so a handler that
        // already took an event finishes before the test reads state.
        synchronized (Board.lock) {
        }
    }

    static void key(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        settle();
    }

    static void action(int gameAction) throws InterruptedException {
        key(canvas.getKeyCode(gameAction));
    }

    /** Chooses a menu item, showing the menu first from the game. */
    static void choose(int item) throws InterruptedException {
        // '*' opens the menu from the game; release ignores it while the menu shows, so it is sent
        // only when needed.
        if (Board.menu.flags[0] == 0) {
            key('*');
        }
        // Only DOWN is pressed, since the selection wraps from item 3 back to 0, so any item is
        // reached.
        while (Board.menu.flags[1] != item) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
    }

    static Board sheet() {
        return (Board) Board.root.slots[2];
    }

    static int[] values() {
        return (int[]) sheet().slots[1];
    }

    static void goTo(int cell) throws InterruptedException {
        // The cursor's column is (clipX - GRID) / CELL, with GRID 2 and CELL 19; RIGHT wraps from
        // column 8 to 0, so from column 7 to column 2 takes four presses: 8, 0, 1, 2.
        while ((Board.cursor().clipX - 2) / 19 != cell % 9) {
            action(Canvas.RIGHT);
        }
        while ((Board.cursor().clipY - 2) / 19 != cell / 9) {
            action(Canvas.DOWN);
        }
    }

    static int emptyCell() {
        // The sheet must have an empty cell; with none the index runs past 80 and throws.
        int cell = 0;
        while (values()[cell] != 0) {
            cell++;
        }
        return cell;
    }

    /** Prepares the region n times and paints into an image filled with magenta. */
    static int[] screen(Board region, int n) {
        Image image = Image.createImage(176, 204);
        Graphics g = image.getGraphics();
        // Magenta marks the pixels that paint leaves untouched.
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, 176, 204);
        // Holding the lock keeps the event thread from recording regions or painting between these
        // prepares and this paint.
        synchronized (Board.lock) {
            for (int i = 0; i < n; i++) {
                Board.prepare(region);
            }
            canvas.paint(image.getGraphics());
        }
        int[] pixels = new int[176 * 204];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 204);
        return pixels;
    }

    static int[] screen() {
        return screen(Board.view, 1);
    }

    static int redPixels() {
        int count = 0;
        for (int p : screen()) {
            // Counts strong red pixels: red above 180, green and blue below 80, which the 0xE00000
            // of a repeated digit meets.
            count += (p >> 16 & 0xFF) > 180 && (p >> 8 & 0xFF) < 80 && (p & 0xFF) < 80 ? 1 : 0;
        }
        return count;
    }

    /** Counts the pixels that a paint after n prepares of the cursor's cell draws. */
    static int painted(int n) {
        int count = 0;
        for (int p : screen(Board.cursor(), n)) {
            count += (p & 0xFFFFFF) != 0xFF00FF ? 1 : 0;
        }
        return count;
    }

    /**
     * Backtracking: fills the first empty cell with each digit no peer holds, recurses, and resets
     * the cell to 0 when none leads to a full grid.
     */
    static boolean solve(int[] grid) {
        for (int i = 0; i < 81; i++) {
            if (grid[i] == 0) {
                for (int d = 1; d <= 9; d++) {
                    boolean free = true;
                    for (int j = 0; j < 81; j++) {
                        // The same peer test as applyHints: same row i / 9, same column i % 9, or
                        // same band i / 27 and box column i % 9 / 3; cell 40 is row 4, column 4,
                        // band 1, box column 1.
                        free &= grid[j] != d || !(i / 9 == j / 9 || i % 9 == j % 9 || i / 27 == j / 27 && i % 9 / 3 == j % 9 / 3);
                    }
                    grid[i] = free ? d : 0;
                    if (free && solve(grid)) {
                        return true;
                    }
                }
                grid[i] = 0;
                return false;
            }
        }
        return true;
    }

    @Test
    public void t01StartsOnTheMenu() {
        assertEquals(1, Board.menu.flags[0]);
        assertEquals(0, Board.menu.flags[1]);
        // Pixel (30, 45) lies in item 0's highlight bar, which spans x 20 to 156 and y 40 to 64.
        assertEquals(0x3060C0, screen()[45 * 176 + 30] & 0xFFFFFF);
    }

    @Test
    public void t02MenuWrapsAndTogglesHints() throws Exception {
        action(Canvas.UP);
        assertEquals(3, Board.menu.flags[1]);
        action(Canvas.DOWN);
        assertEquals(0, Board.menu.flags[1]);
        choose(2);
        assertTrue(game.showHints);
        action(Canvas.FIRE);
        assertFalse(game.showHints);
    }

    @Test
    public void t03NewGameLoadsAPuzzle() throws Exception {
        choose(1);
        assertEquals(0, Board.menu.flags[0]);
        // The sheet's book holds the source, whose slots[0] are the bytes of puzzles.txt; clipH is
        // the puzzle's line number.
        byte[] bytes = (byte[]) ((Board) ((Board) sheet().slots[0]).slots[1]).slots[0];
        String line = new String(bytes).split("\n")[sheet().clipH];
        for (int i = 0; i < 81; i++) {
            assertEquals(line.charAt(i) - '0', values()[i]);
            assertEquals(values()[i] != 0, ((boolean[]) sheet().slots[2])[i]);
        }
        // the cursor's cell, top left, is highlighted
        assertEquals(0xFFF0A0, screen()[19 * 176 + 3] & 0xFFFFFF);
    }

    @Test
    public void t04CursorWraps() throws Exception {
        action(Canvas.LEFT);
        action(Canvas.UP);
        // LEFT adds 8 and wraps modulo 9, so from column 0 the cursor goes to column 8, at 2 + 8 *
        // 19 = 154.
        assertArrayEquals(new short[]{2 + 8 * 19, 2 + 8 * 19, 19, 19}, Board.snapshot(Board.cursor()));
        action(Canvas.RIGHT);
        action(Canvas.DOWN);
        assertArrayEquals(new short[]{2, 2, 19, 19}, Board.snapshot(Board.cursor()));
    }

    @Test
    public void t05DigitsFillOnlyOpenCells() throws Exception {
        int given = 0;
        while (values()[given] == 0) {
            given++;
        }
        int value = values()[given];
        goTo(given);
        // value % 9 + 1 always differs from value, 9 giving 1 and 4 giving 5, so the unchanged
        // given proves the key was refused.
        key('0' + value % 9 + 1);
        assertEquals(value, values()[given]);

        int cell = emptyCell();
        goTo(cell);
        key('5');
        assertEquals(5, values()[cell]);
        key('0');
        assertEquals(0, values()[cell]);
    }

    @Test
    public void t06RepeatsShowRedOnlyWithHints() throws Exception {
        choose(2);
        choose(0);
        int cell = emptyCell();
        int digit = 0;
        // Takes the first digit in the empty cell's row; the row must hold at least one filled
        // cell.
        for (int i = cell / 9 * 9; digit == 0; i++) {
            digit = values()[i];
        }
        goTo(cell);
        key('0' + digit);
        assertTrue(((boolean[]) sheet().slots[3])[cell]);
        assertTrue(redPixels() > 0);
        choose(2);
        choose(0);
        assertEquals(0, redPixels());
        key('0');
    }

    @Test
    public void t07TimerCountsSeconds() throws Exception {
        // Sleeping past a second lets tick store a new second before settle returns.
        Thread.sleep(1100);
        settle();
        long seconds = (System.currentTimeMillis() - game.startTime) / 1000;
        assertTrue(sheet().flags[2] >= 1 && sheet().flags[2] <= seconds);
    }

    @Test
    public void t08PauseFreezesAndResumeGoesOn() throws Exception {
        Board sheet = sheet();
        Board panel = (Board) Board.root.slots[1];
        long start = game.startTime;
        game.pauseApp();
        settle();
        assertEquals(1, panel.flags[0]);
        // Message 2 is the panel's "Paused".
        assertEquals(2, panel.flags[4]);
        int seconds = sheet.flags[2];
        Thread.sleep(1100);
        assertEquals(seconds, sheet.flags[2]);

        game.startApp();
        settle();
        assertEquals(0, panel.flags[0]);
        assertSame(sheet, sheet());
        // Resuming moves startTime on by at least the paused 1100 ms, so paused time is not
        // counted.
        assertTrue(game.startTime - start >= 1100);
    }

    @Test
    public void t09MenuFromTheGame() throws Exception {
        Board sheet = sheet();
        key('*');
        assertEquals(1, Board.menu.flags[0]);
        choose(0);
        assertSame(sheet, sheet());
        key(21);
        assertEquals(1, Board.menu.flags[0]);
        choose(1);
        assertNotSame(sheet, sheet());
        // newGame avoids the last puzzle's number whenever the book holds more than one.
        assertTrue(sheet.clipH != sheet().clipH);
    }

    @Test
    public void t10PaintsOnlyPreparedRegions() {
        synchronized (Board.lock) {
            // A first paint consumes any regions already recorded, so the counts below start from
            // none.
            screen();
            // One prepare repaints only the cursor's 19 by 19 cell; 25 prepares overflow the
            // view's room for regions, so paint redraws all 176 by 204 pixels.
            assertEquals(19 * 19, painted(1));
            assertEquals(176 * 204, painted(25));
            // a paint of the host's own, with no region recorded
            assertEquals(176 * 204, painted(0));
        }
    }

    @Test
    public void t11SolvingShowsSolvedAndStopsTheTimer() throws Exception {
        // Solves a copy, then types each missing digit; the last one makes applyHints set the
        // sheet solved and shows message 1, "Solved!".
        int[] solution = values().clone();
        assertTrue(solve(solution));
        for (int cell = 0; cell < 81; cell++) {
            if (values()[cell] == 0) {
                goTo(cell);
                key('0' + solution[cell]);
            }
        }
        Board panel = (Board) Board.root.slots[1];
        assertEquals(1, panel.flags[0]);
        assertEquals(1, panel.flags[4]);
        // Pixel (40, 72) lies inside the panel, laid out at (38, 70) with size 100 by 34.
        assertEquals(0x303030, screen()[72 * 176 + 40] & 0xFFFFFF);
        int seconds = sheet().flags[2];
        Thread.sleep(1100);
        // tick skips a solved sheet, so the shown second stays put.
        assertEquals(seconds, sheet().flags[2]);
    }

    @Test
    public void t12ExitEndsTheLoop() throws Exception {
        choose(3);
        assertTrue(game.stopped);
        // The run loop's thread must end within two seconds of Exit.
        game.thread.join(2000);
        assertFalse(game.thread.isAlive());
    }
}
