package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One of the game's sound cues, one file each: the title cue (MAIN_MENU), the menu and played-move
 * cue (OPTION_MENU), the refused-move cue (BIDDING_MENU) and PLAY_MENU. Cues sound only while
 * soundSetting is not 0.
 */
public class MenuCursor {
    public static final int MAIN_MENU = 0;
    public static final int OPTION_MENU = 1;
    public static final int BIDDING_MENU = 2;
    public static final int PLAY_MENU = 3;

    public static final int soundOn = 1;
    public static int soundSetting = soundOn;

    private static final String[] cueFiles = { "/snd/main.wav", "/snd/option.wav", "/snd/bidding.wav", "/snd/play.wav" };
    private static MenuCursor[] cues = new MenuCursor[cueFiles.length];

    private Player player;

    public MenuCursor(int cue) {
        cues[cue] = this;
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(cueFiles[cue]), "audio/x-wav");
            this.player.prefetch();
        } catch (Exception e) {
            // No audio device: this cue stays silent and the game goes on.
            this.player = null;
        }
    }

    /** Starts the cue again from its beginning. */
    public void reset() {
        this.moveCursor();
    }

    /** Plays the cue once from its beginning. */
    public void moveCursor() {
        if (soundSetting == 0 || this.player == null)
            return;
        try {
            this.player.stop();
            this.player.setMediaTime(0);
            this.player.start();
        } catch (Exception e) {
        }
    }

    /** Stops every cue. */
    public static void resetAll() {
        for (int i = 0; i < cues.length; i++) {
            if (cues[i] != null && cues[i].player != null) {
                try {
                    cues[i].player.stop();
                } catch (Exception e) {
                }
            }
        }
    }
}
