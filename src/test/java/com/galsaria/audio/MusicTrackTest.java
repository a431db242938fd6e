/*
 * Walks one MusicTrack through play, duck, pause, stop and release on Robolectric's MediaPlayer
 * shadow, which the create listener captures when the track builds its player.
 */
package com.galsaria.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.elnotix.piyo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MusicTrackTest {
    MediaPlayer player;
    ShadowMediaPlayer shadow;

    @Test
    public void aTrackPlaysLoopedDucksPausesStopsAndLetsItsPlayerGo() {
        // Media info with a 100 ms duration and no preparation delay lets any resource be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((created, itsShadow) -> {
            player = created;
            shadow = itsShadow;
        });
        MusicTrack track = new MusicTrack(RuntimeEnvironment.getApplication(), R.raw.menu_music);
        // the player takes only the calls that a device's player takes in each state
        shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        track.play();
        assertTrue(track.isPlaying());
        assertTrue(player.isLooping());
        // Ducking lowers the volume to 0.6.
        track.duck();
        assertEquals(0.6f, shadow.getLeftVolume(), 0);
        track.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());
        track.play();
        assertTrue(track.isPlaying());
        track.stop();
        assertFalse(track.isPlaying());
        // Play works again after stop under the emulated state checks.
        track.play();
        assertTrue(track.isPlaying());
        track.release();
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
        // After release, play leaves the track stopped.
        track.play();
        assertFalse(track.isPlaying());
    }
}
