/*
 * Wraps one MediaPlayer that plays looping background music, created and prepared from a resource
 * id. Each control method first checks that the player exists, so after release, or when creation
 * returned null, calls do nothing and isPlaying returns false.
 */
package com.galsaria.audio;

import android.content.Context;
import android.media.MediaPlayer;

public final class MusicTrack {
    float volume = 1.0F;

    private MediaPlayer player;

    public MusicTrack(Context context, int resId) {
        if (player != null) {
            release();
        }
        player = MediaPlayer.create(context, resId);
    }

    public final void duck() {
        // The lowered level is stored first, and it is applied to both channels only while music
        // is playing.
        this.volume = 0.6F;
        if ((this.player != null) && this.player.isPlaying())
            this.player.setVolume(this.volume, this.volume);
    }

    public final void play() {
        if ((this.player != null) && (!this.player.isPlaying())) {
            this.player.setLooping(true);
            this.player.start();
        }
    }

    public final boolean isPlaying() {
        if (this.player == null) return false;
        return this.player.isPlaying();
    }

    public final void stop() {
        if ((this.player != null) && (this.player.isPlaying())) {
            this.player.stop();
            // A stopped player is prepared again, so that play can start it.
            try {
                this.player.prepare();
            } catch (Exception ignored) { }
        }
    }

    public final void pause() {
        if ((this.player != null) && (this.player.isPlaying())) {
            this.player.pause();
        }
    }

    /**
     * An exception from stop or release is swallowed, and if one occurs the reference is not
     * cleared.
     */
    public final void release() {
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.release();
                this.player = null;
            }
        } catch (Exception ignored) { }
    }
}
