package common;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * SoundPlayer that plays sound effects and music.
 */
public final class SoundPlayer {
    private Player player;
    private int    toneNote;
    private int    toneDuration;

    /**
     * Loads a tone, or a clip for playback; the clip is read from a
     * .mid file, or from an .amr file when no .mid file exists.
     *
     * @param note        tone to play; when not 0 no clip is loaded
     * @param duration    note duration
     * @param clip    the clip to load
     */
    public final void load(final int note, final int duration, final String clip) {
        // Any earlier player is closed before the new clip or tone is set up.
        release();
        // A non-zero note selects a tone, and no player is kept for it.
        if (note != 0) {
            toneNote   = note;
            toneDuration   = duration;
            player     = null;
            return;
        }

        toneNote   = 0;
        toneDuration   = 0;
        final InputStream f = getClass().getResourceAsStream("/" + clip + ".mid");
        try {
            if (f == null) {
                // If neither file exists the stream is null, createPlayer throws, and the error is
                // logged. player then stays null, so play does nothing.
                player = Manager.createPlayer(getClass().getResourceAsStream("/" + clip + ".amr"), "audio/amr");
                player.prefetch();
            } else {
                // the MIDI audio
                player = Manager.createPlayer(f, "audio/midi");
                player.prefetch();
            }
        } catch (final Exception e) {
            Toolkit.logDebug("MIDI ERROR " + e.toString());
        }
    }

    /**
     * Releases a clip for playback
     */
    public final void release() {
        toneNote   = 0;
        toneDuration   = 0;
        stop();
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * Plays the loaded tone or sound clip
     *
     * @param number    not used
     * @param duration  not used
     * @param continuous    repeat the clip forever if true
     */
    public final void play(final int number, final int duration, final boolean continuous) {
        if (toneNote != 0) {
            try {
                // A negative note plays nothing, yet play still returns without starting a clip.
                if (toneNote > 0) {
                    Manager.playTone(toneNote, toneDuration, 100);
                }
                Thread.sleep(1);
                return;
            } catch (final MediaException me) {
                return;
            } catch (final Exception e) {
                return;
            }
        }

        // Stops any running playback before the clip is started again.
        stop();

        if (player == null) {
            return;
        }

        try {
            if (continuous) {
                // A loop count of -1 repeats the clip until stopped.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Stops all sound
     */
    public final void stop() {
        if (player == null) {
            return;
        }

        try {
            player.stop();
        } catch (Exception e) {
        }
    }
}
