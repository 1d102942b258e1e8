/*
 * Runs the game as a MIDlet: startApp shows one full-screen canvas and starts a thread that, each
 * tick, moves the keys pressed since the last tick into keysDown, calls the subclass's updateGame,
 * then repaints through paintBuffer and waits for the frame before sleeping. The canvas's key
 * handlers and the tick thread share keysPressed and keysHeld under the canvas's lock. Setting
 * ticker to null, as pause, destroy and hiding do, ends the loop after its current tick, and a
 * later startApp starts a fresh thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet under the game: shows a full-screen canvas that paints the game's buffer, turns key
 * presses into the key bits that the game reads, and calls updateGame once a tick on its own
 * thread while the MIDlet runs.
 */
public abstract class GameBase extends MIDlet implements PlayerListener {
    /**
     * Tick length in ms. At 50 ms both charts keep at most 17 notes on the track, under the 33
     * that activeNotes holds.
     */
    private static final int TICK = 50;

    /**
     * keysDown holds the keys pressed since the last tick, keysHeld the keys down now, and
     * keyEvents the soft keys until the game clears it.
     */
    protected int keysDown;
    protected int keysHeld;
    protected int keyEvents;

    protected boolean paused;
    protected boolean stateChanged;
    protected boolean loadPending;
    protected boolean gameOver;
    protected long timeStamp;
    protected Player player;

    /**
     * Keys pressed since the last tick began. They move to keysDown at the start of a tick, so a
     * press that lands while a tick runs is kept for the next one.
     */
    private int keysPressed;
    private GameScreen canvas;
    /**
     * Volatile so that run sees a null or newer thread set from another thread; only the thread
     * equal to ticker keeps ticking.
     */
    private volatile Thread ticker;

    public abstract int updateGame();

    public abstract void paintBuffer(Graphics graphics);

    protected void startApp() {
        // The canvas is made once and kept, so a restarted MIDlet shows the same screen; only the
        // thread is new on each start.
        if (this.canvas == null) {
            this.canvas = new GameScreen();
            this.canvas.setFullScreenMode(true);
        }

        Display.getDisplay(this).setCurrent(this.canvas);
        this.ticker = new Thread(this.canvas);
        this.ticker.start();
    }

    protected void pauseApp() {
        // The loop sees ticker no longer equal to itself and ends after the tick in progress.
        this.ticker = null;
    }

    protected void destroyApp(boolean unconditional) {
        this.ticker = null;
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        // The end of the song is what brings the results screen.
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            this.stateChanged = true;
        }
    }

    private class GameScreen extends Canvas implements Runnable {
        // Keypad 1 to 5 press the five lanes, in the bit order that checkHits reads.
        private final int[] laneBits = {256, 128, 512, 1024, 2048};

        protected void paint(Graphics graphics) {
            paintBuffer(graphics);
        }

        public void run() {
            Thread current = Thread.currentThread();
            while (ticker == current) {
                try {
                    // The same lock as keyPressed and keyReleased, so a press cannot land between
                    // reading keysPressed and clearing it and be lost.
                    synchronized (this) {
                        keysDown = keysPressed;
                        keysPressed = 0;
                    }

                    updateGame();
                    this.repaint();
                    // A canvas that is not shown, or hidden when the game has ended, is never
                    // painted, so waiting for it would hang.
                    if (ticker == current && this.isShown()) {
                        this.serviceRepaints();
                    }

                    // Cleared after the frame, so each press reaches updateGame in exactly one
                    // tick; as the sleep comes after painting, a tick lasts TICK plus the update
                    // and paint time.
                    keysDown = 0;
                    Thread.sleep(TICK);
                } catch (InterruptedException e) {
                    // The emulator interrupts the threads of a MIDlet that has ended.
                    ticker = null;
                } catch (Exception e) {
                    // Any other error is only logged and the loop goes on, so one bad tick does
                    // not stop the game.
                    System.out.println("Tick Error!" + e);
                }
            }
        }

        // MicroEmulator hides the canvas when the game calls notifyDestroyed, and calls no
        // destroyApp, so the ticks stop here; else a later tick could run the exit again.
        protected void hideNotify() {
            ticker = null;
        }

        protected synchronized void keyPressed(int keyCode) {
            // The soft keys come as -6 (left) and -7 (right).
            if (keyCode == -6) {
                keyEvents |= 131072;
            } else if (keyCode == -7) {
                keyEvents |= 262144;
            } else {
                int bit = this.keyBit(keyCode);
                // keysPressed keeps the bit until the next tick even if the key is already
                // released, while keysHeld follows the key as it is now.
                keysPressed |= bit;
                keysHeld |= bit;
            }
        }

        protected synchronized void keyReleased(int keyCode) {
            // Soft keys never set keysHeld, and their keyEvents bits stay for the game to clear.
            keysHeld &= ~this.keyBit(keyCode);
        }

        private int keyBit(int keyCode) {
            // Keypad 1 to 5 are checked first, so they give lane bits rather than any game action
            // mapped to them; KEY_NUM3 minus KEY_NUM1 is 2, giving laneBits[2], 512.
            if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM5) {
                return this.laneBits[keyCode - Canvas.KEY_NUM1];
            }

            try {
                switch (this.getGameAction(keyCode)) {
                    case Canvas.UP:
                        return 1;
                    case Canvas.DOWN:
                        return 2;
                    case Canvas.LEFT:
                        return 4;
                    case Canvas.RIGHT:
                        return 8;
                    case Canvas.FIRE:
                        return 16;
                }
            } catch (Exception e) {
                System.out.println("Key Error!" + e);
            }

            return 0;
        }
    }
}
