package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One of the game's sound cues, one file each: the title cue (TITLE), the menu and played-move cue
 * (MENU), the refused-move cue (ERROR) and PLAY. Cues sound only while soundSetting is not 0.
 */
public class SoundCue {
    public static final int TITLE = 0;
    public static final int MENU = 1;
    public static final int ERROR = 2;
    public static final int PLAY = 3;

    public static final int soundOn = 1;
    public static int soundSetting = soundOn;

    private static final String[] cueFiles = { "/snd/title.wav", "/snd/menu.wav", "/snd/error.wav", "/snd/play.wav" };
    private static SoundCue[] cues = new SoundCue[cueFiles.length];

    private Player player;

    public SoundCue(int cue) {
        cues[cue] = this;
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(cueFiles[cue]), "audio/x-wav");
            this.player.prefetch();
        } catch (Exception e) {
            // No audio device: this cue stays silent and the game goes on.
            this.player = null;
        }
    }

    /** Plays the cue once from its beginning. */
    public void play() {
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
    public static void stopAll() {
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
