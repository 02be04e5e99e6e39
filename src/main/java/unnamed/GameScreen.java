/*
 * Full-screen canvas that runs the game loop on its own thread, calling
 * PrometheusMidlet.updateState and repainting about every 83 ms, and records held keys as bits in
 * keyState. start creates the loop thread; stop clears the shared thread field and wakes the loop
 * so it exits; pause and resume toggle a flag that the loop waits on. hideNotify and showNotify
 * pause and resume the loop as the canvas leaves or returns to the display.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
extends Canvas
implements Runnable {
    /**
     * The loop runs only while its own thread equals this field, so clearing or replacing it ends
     * any older loop.
     */
    private volatile static Thread gameThread;
    private volatile static boolean paused;
    public static int keyState;

    public GameScreen() {
        this.setFullScreenMode(true);
    }

    public final synchronized void start() {
        GameScreen.gameThread = new Thread(this);
        GameScreen.gameThread.start();
    }

    public final synchronized void stop() {
        GameScreen.gameThread = null;
        // Wakes a loop blocked in wait so it sees the cleared field and exits.
        this.notify();
    }

    public static synchronized void pause() {
        GameScreen.paused = true;
    }

    public final synchronized void resume() {
        GameScreen.paused = false;
        this.notify();
    }

    public final synchronized void paint(Graphics graphics) {
        // Drawing is clipped to 128 by 160 pixels whatever the real screen size.
        graphics.setClip(0, 0, 128, 160);
        PrometheusMidlet.paintState(graphics);
    }

    public final void run() {
        Thread thread = Thread.currentThread();
        while (thread == gameThread) {
            while (GameScreen.paused) {
                if (thread != gameThread) break;
                try {
                    synchronized (this) {
                        // Paused is checked again under the lock, and resume needs the same lock,
                        // so its notify cannot slip in before this wait.
                        if (GameScreen.paused) this.wait();
                    }
                    continue;
                }
                catch (Exception exception) {
                    continue;
                }
            }
            // If paused was set again after waking, the loop returns to waiting instead of running
            // a frame.
            if (GameScreen.paused) continue;
            long l = System.currentTimeMillis();
            synchronized (this) {
                PrometheusMidlet.updateState();
            }
            if (thread != gameThread) break;
            this.repaint();
            this.serviceRepaints();
            long l2 = System.currentTimeMillis() - l;
            // A 30 ms frame waits 53 ms. Stop or resume can end the wait early with notify.
            if (l2 < 83L) {
                try {
                    synchronized (this) {
                        this.wait(83L - l2);
                    }
                }
                catch (Exception exception) {}
                continue;
            }
            // A frame that ran over budget skips the wait and only yields.
            Thread.yield();
        }
    }

    public final int getGameAction(int n) {
        // Digit keys 2, 6, 8, 4 and 5 map to UP, RIGHT, DOWN, LEFT and FIRE.
        switch (n) {
            case 50: {
                return 1;
            }
            case 54: {
                return 5;
            }
            case 56: {
                return 6;
            }
            case 52: {
                return 2;
            }
            case 53: {
                return 8;
            }
        }
        return super.getGameAction(n);
    }

    // Maps a key code to its bit in keyState
    public static final int keyBitFor(int n) {
        // Pressing 6 gives RIGHT, so bit 8. Key code 42 gives bit 32, and any other key gives 0,
        // which leaves keyState unchanged.
        int n2 = PrometheusMidlet.screen.getGameAction(n);
        if (n2 == 1) {
            return 1;
        }
        if (n2 == 6) {
            return 2;
        }
        if (n2 == 5) {
            return 8;
        }
        if (n2 == 2) {
            return 4;
        }
        if (n2 == 8) {
            return 16;
        }
        if (n == 42) {
            return 32;
        }
        return 0;
    }

    private static final int normalizeKey(int n) {
        return n;
    }

    public final synchronized void keyPressed(int n) {
        int n2 = GameScreen.normalizeKey(n);
        // Codes -202 and -203 go only to handleSoftKey and never set a bit.
        if (n2 == -202) {
            PrometheusMidlet.handleSoftKey(0);
            return;
        }
        if (n2 == -203) {
            PrometheusMidlet.handleSoftKey(1);
            return;
        }
        keyState |= GameScreen.keyBitFor(n2);
        PrometheusMidlet.handleKey(n2);
    }

    public final void keyReleased(int n) {
        // Only this key's bit is cleared, so other held keys stay set.
        keyState &= ~GameScreen.keyBitFor(n);
    }

    public final void hideNotify() {
        GameScreen.pause();
        PrometheusMidlet.stopSounds();
        // Keys held when the canvas was hidden would otherwise still read as pressed after it
        // returns.
        keyState = 0;
        if (PrometheusMidlet.canPause()) {
            PrometheusMidlet.showPaused();
        }
    }

    public final void showNotify() {
        this.resume();
        PrometheusMidlet.refreshMusic();
    }
}
