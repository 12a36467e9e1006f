/*
 * MIDlet that runs the game on its own thread. startGame builds the shared root, view and menu
 * boards once and starts run, which makes the canvas current and then loops every 10 ms. Each pass
 * drains eventQueue, which holds key, pause and resume events. While updating, it then ticks the
 * game with the elapsed play time, repaints when the view has dirty regions and services the sheet
 * queue kept in root.slots[4]. Pause and resume are event types 2 and 4, and on resume startTime
 * is shifted so elapsed time leaves out the pause.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Sudoku extends MIDlet implements Runnable {

    public boolean suspended;
    public boolean paused;
    public boolean halted;
    public volatile boolean stopped;
    /**
     * A pause event clears this and a resume sets it again; while it is false, run skips ticking,
     * repainting and the sheet queue.
     */
    public volatile boolean updating = true;
    public boolean showHints;
    /**
     * Stays true until run starts; startGame needs it to start the thread, and pauseApp ignores
     * calls while it is set.
     */
    public boolean ready = true;
    public int tickCount = 0;

    public Thread thread;
    public long startTime;
    public long pauseTime;
    public boolean restartPending;

    /**
     * Number of packed events in eventQueue, with the head at index 0; the array holds eight.
     */
    public int queueSize;
    public long[] eventQueue = new long[8];
    public int pendingKey = -1;

    public Sudoku() {
        // BoardCanvas key handlers read this to pass the MIDlet to Board.post.
        Board.game = this;
    }

    public final void startApp() {
        startGame();
    }

    public final void startGame() {
        // Runs once: after the first call the thread is set, so later calls can only post a type 4
        // event, and only while suspended or halted.
        if (thread == null && ready) {
            startTime = System.currentTimeMillis();
            thread = new Thread(this);

            Board.root = new Board(10);
            Board.root.slots[0] = this;

            Board.view = new Board(new int[]{176, 204, 24}, 6);

            Board.menu = new Board(41);
            thread.start();
        } else if (suspended || halted) {
            Board.post(-1, 4, this);
        }
    }

    public final void pauseApp() {
        // Only a running game is paused. pauseTime keeps the first pause moment, so a second
        // pauseApp before resume does not move it.
        if (!halted && !ready && !stopped) {
            paused = true;
            Board.post(-1, 2, this);
            if (pauseTime == 0L) {
                pauseTime = System.currentTimeMillis();
            }
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (!stopped) {
            // run checks this at the top of each pass and right after ticking, so the thread ends
            // within one pass.
            stopped = true;
        }
    }

    public final void run() {
        Board.canvas = new BoardCanvas();
        Board.dirty = true;
        Display.getDisplay(this).setCurrent(Board.canvas);
        // From here on, pauseApp can post pause events.
        ready = false;

        while (!stopped) {
            try {
                Thread.sleep(10L);
            } catch (Exception ignored) {
            }

            synchronized (Board.lock) {
                // While Board.flushing is set, no events are taken in this pass. The flag is
                // cleared below, so queued events wait one 10 ms cycle.
                while (queueSize > 0 && !Board.flushing) {
                    long[] q = eventQueue;
                    int type, key;

                    // each queued event packs its type in the high word and its key in the low word
                    synchronized (q) {
                        long packed = q[0];
                        key = (int) (packed & 0xFFFFFFFFL);
                        type = (int) (packed >> 32);

                        // Removes the head by shifting the rest down. With a single event, the
                        // count drops to zero and the stale q[0] is ignored.
                        if (queueSize > 1) {
                            for (int i = 0; i < 7; i++) {
                                q[i] = q[i + 1];
                            }
                        }
                        queueSize--;
                    }

                    // Event types other than 0, 1, 2 and 4 are dropped.
                    switch (type) {
                        case 0:
                            Board.press(key, Board.canvas);
                            break;

                        case 1:
                            Board.release(key, Board.canvas);
                            break;

                        // Pause stops ticking, activates the panel in root.slots[1] and sets its
                        // flags[4] to 2.
                        case 2: {
                            suspended = false;
                            halted = true;
                            updating = false;

                            Board panel = (Board) Board.root.slots[1];
                            Board.prepare(panel);
                            Board.setActive(true, panel);
                            panel.flags[4] = 2;
                            paused = true;
                            break;
                        }

                        // Resume is ignored unless halted. Example: started at 1000, paused at
                        // 5000 and resumed at 9000 gives startTime 5000. Elapsed time then reads
                        // 4000 at the resume, as it did at the pause.
                        case 4:
                            restartPending = false;
                            if (halted) {
                                if (pauseTime != 0L) {
                                    startTime += System.currentTimeMillis() - pauseTime;
                                    pauseTime = 0L;
                                } else {
                                    startTime = System.currentTimeMillis();
                                }

                                Board.prepare((Board) Board.root.slots[1]);
                                Board panel = (Board) Board.root.slots[1];
                                Board.prepare(panel);
                                // Deactivates the panel and starts a new board, applying hints
                                // when showHints is set.
                                Board.setActive(false, panel);
                                panel.flags[4] = 0;

                                Board board = Board.newGame();
                                board.hintFlag = (short) (showHints ? 1 : 0);
                                if (board.hintFlag != 0) {
                                    Board.applyHints(board);
                                }

                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException ignored) {
                                }

                                halted = false;
                                updating = true;
                            }
                            break;
                    }
                }
                Board.flushing = false;
            }

            if (updating) {
                synchronized (Board.lock) {
                    BoardCanvas canvas = Board.canvas;
                    // Elapsed play time; it stays frozen at the pause moment while pauseTime is
                    // set.
                    long now = pauseTime != 0L ? pauseTime - startTime
                            : System.currentTimeMillis() - startTime;
                    Board.tick(now, canvas);
                }

                if (stopped) {
                    return;
                }

                // Repaints only when the view is dirty and has listed regions. This runs outside
                // Board.lock because paint takes that lock on the display thread and
                // serviceRepaints waits for paint to finish.
                if (Board.dirty && Board.view.counters[2] > 0) {
                    Board.canvas.repaint();
                    Board.canvas.serviceRepaints();
                }

                synchronized (Board.lock) {
                    // The container's pool is created on first use from container.slots[1]. Each
                    // queued sheet's pool is filled with the value container.slots[2] holds at the
                    // sheet's clipH index, then linked to the sheet. The queue is emptied
                    // afterward.
                    Vector queue = (Vector) Board.root.slots[4];
                    for (int qi = 0; qi < queue.size(); qi++) {
                        Board sheet = (Board) queue.elementAt(qi);
                        Board container = (Board) sheet.slots[0];
                        if (container.slots[0] == null) {
                            Board pool = new Board((Board) container.slots[1], 29);
                            container.slots[0] = pool;
                        }

                        int val = ((int[]) container.slots[2])[sheet.clipH];
                        Board pool = (Board) container.slots[0];
                        Board.fill(val, pool);
                        Board.link(pool, sheet);
                        Runtime.getRuntime().gc();
                        sheet.pending = 0;
                    }
                    queue.setSize(0);
                }
            }
        }
    }
}
