/*
 * Keeps one looping MediaPlayer behind a lazily created singleton. load() releases any earlier
 * player and marks the new one unprepared. play() prepares it on demand and starts it. stop()
 * stops it and clears the prepared flag, so the next play() prepares again, as a stopped
 * MediaPlayer must be prepared before it can start.
 */
package jp.ralrerel.mgolf;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/** Plays the game's tune in a loop on the device's media player. */
final class SoundPlayer {
    private static SoundPlayer instance;
    private MediaPlayer player;
    /**
     * Whether the current player may start without prepare(); false after load() and after stop().
     */
    private boolean prepared;

    private SoundPlayer() {
    }

    static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    void load(MusicResource music) throws IOException {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        player.setDataSource(TrampView.appContext, Uri.parse("android.resource://"
                + TrampView.appContext.getPackageName() + "/" + music.resourceId));
        player.setLooping(true);
        prepared = false;
    }

    void prepare() throws IOException {
        player.prepare();
        prepared = true;
    }

    /** Plays from the start; after stop() the player is prepared again first. */
    void play() {
        if (player == null || player.isPlaying()) {
            return;
        }
        // A failing prepare() is swallowed, so play() then quietly does nothing.
        try {
            if (!prepared) {
                prepare();
            }
            player.start();
        } catch (IOException ignored) {
        }
    }

    void stop() {
        if (player != null && prepared) {
            player.stop();
            prepared = false;
        }
    }

    /** volume: 0 (silent) to 100 (full). */
    void setVolume(int volume) {
        if (player != null) {
            // Maps 0..100 to MediaPlayer's 0.0..1.0 gain, so 50 gives 0.5 on both channels.
            player.setVolume(volume / 100.0F, volume / 100.0F);
        }
    }
}
