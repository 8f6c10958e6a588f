package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator headless, as the README starts it in a
 * window, and plays it with the phone's key codes.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final MIDlet midlet;
    final GameDisplay game;
    final CardGameScreen screen;

    Phone() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--resizableDevice", "128", "128", "--appclassloader", "system", "unnamed.CardGameMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        while (m == before || m == null || !(Display.getDisplay(m).getCurrent() instanceof GameDisplay)) {
            pause(end, "the MIDlet to show its canvas");
            m = MIDletBridge.getCurrentMIDlet();
        }
        midlet = m;
        game = (GameDisplay) Display.getDisplay(m).getCurrent();
        screen = game.screen;
    }

    /** From the start to the title, through the splash. */
    Phone title() {
        return await(0);
    }

    /** Gives each key as the phone does and lets the game apply any screen it asks for. */
    Phone press(int... keys) {
        for (int key : keys) {
            game.keyPressed(key);
            long end = System.currentTimeMillis() + 5000;
            while (pending()) {
                pause(end, "the screen asked for by key " + key);
            }
        }
        return this;
    }

    Phone pressRepeated(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
        return this;
    }

    int state() {
        synchronized (game) {
            return screen.screenState;
        }
    }

    private boolean pending() {
        synchronized (game) {
            return screen.nextScreen >= 0;
        }
    }

    Phone await(int state) {
        long end = System.currentTimeMillis() + 10000;
        while (state() != state) {
            pause(end, "screen " + state + ", still at " + state());
        }
        return this;
    }

    /** Paints until the screen shows text (the status bar's hints take about 13 s a cycle). */
    Shown awaitText(String text) {
        long end = System.currentTimeMillis() + 15000;
        Shown shown = paint();
        while (!shown.texts.contains(text)) {
            pause(end, "\"" + text + "\" among " + shown.texts);
            shown = paint();
        }
        return shown;
    }

    /** Paints the screen as the host does, into a Graphics that keeps what is drawn. */
    Shown paint() {
        Shown shown = new Shown();
        game.paint(shown);
        return shown;
    }

    CardGamePlayer deck() {
        return (CardGamePlayer) field("deck");
    }

    Object field(String name) {
        try {
            Field f = CardGameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            synchronized (game) {
                return f.get(screen);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Title, menu, seat select, the whole deal, to the bidding screen of round 0. */
    Phone toBidding(long seed) {
        title().press(53).await(1).press(53).await(2);
        CardGameScreen.random = new java.util.Random(seed);
        return press(53).await(12).pressRepeated(53, 22).await(13);
    }

    /** Bids 3 in round 0: the local player leads. */
    Phone toLocalLead(long seed) {
        return toBidding(seed).press(51).await(16).press(53).await(7).press(53).await(14);
    }

    /** With key 5 alone: the local seat passes each turn, the others play, to the round's end. */
    Phone playRoundPassing() {
        long end = System.currentTimeMillis() + 30000;
        while (state() != 9 && state() != 23) {
            press(53);
            if (System.currentTimeMillis() > end) {
                fail("round never ended, at screen " + state());
            }
        }
        return this;
    }

    private static void pause(long end, String what) {
        if (System.currentTimeMillis() > end) {
            fail("waited in vain for " + what);
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Keeps the text drawn, the colour of each, and where each image is drawn. */
    static class Shown extends Graphics {
        final List<String> texts = new ArrayList<String>();
        final List<Integer> colors = new ArrayList<Integer>();
        final List<String> images = new ArrayList<String>();
        private int color;

        int highlighted(int highlight) {
            return colors.indexOf(highlight);
        }

        public void setColor(int rgb) {
            color = rgb;
        }

        public void drawString(String s, int x, int y, int anchor) {
            texts.add(s);
            colors.add(color);
        }

        public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
            drawString(s.substring(offset, offset + len), x, y, anchor);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            images.add(x + "," + y);
        }

        public void setFont(Font font) {
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }
    }
}
