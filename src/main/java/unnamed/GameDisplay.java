package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The game's full-screen canvas. It hands paint and keys to CardGameScreen and drives it with a
 * tick loop of about ten ticks a second: updateFrame, switchScreen, then a repaint.
 */
public class GameDisplay extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    public static boolean vibrationOn = true;
    private static Display display;

    private MIDlet midlet;
    CardGameScreen screen;
    private boolean running = true;

    public GameDisplay(MIDlet midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        screen = new CardGameScreen(this);
    }

    public void run() {
        screen.loadAssets();
        while (running) {
            // Keys come in on the host's event thread; the lock keeps a key from landing halfway
            // through a tick.
            synchronized (this) {
                screen.updateFrame();
                screen.switchScreen();
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    protected synchronized void paint(Graphics g) {
        screen.paint(g);
    }

    protected synchronized void keyPressed(int keyCode) {
        screen.handleKeyPressed(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        screen.onKeyReleased(keyCode);
    }

    protected synchronized void pointerDragged(int x, int y) {
        screen.onPointerDragged(x, y);
    }

    public static void vibrate(long duration) {
        if (vibrationOn) {
            display.vibrate((int) duration);
        }
    }

    public static void playTone(int note, int duration) {
        try {
            Manager.playTone(note, duration, 100);
        } catch (Exception e) {
            // No audio device: the game goes on without the tone.
        }
    }

    /** Stops what this class started: the vibration. */
    public static void stopAll() {
        display.vibrate(0);
    }

    public void exit() {
        running = false;
        midlet.notifyDestroyed();
    }
}
