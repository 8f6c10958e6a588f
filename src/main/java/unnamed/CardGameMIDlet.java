package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the host starts by name. It shows the game's canvas and sets its tick loop going.
 */
public class CardGameMIDlet extends MIDlet {
    private GameDisplay gameDisplay;

    protected void startApp() {
        if (gameDisplay == null) {
            gameDisplay = new GameDisplay(this);
            new Thread(gameDisplay).start();
        }
        Display.getDisplay(this).setCurrent(gameDisplay);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
