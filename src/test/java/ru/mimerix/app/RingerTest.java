/*
 * When Ringer rings, vibrates or stays quiet.
 */
package ru.mimerix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.media.AudioManager;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingerTest {

    /**
     * Phone sets the ringer mode to normal and the ring volume to 5, and registers media info for
     * both raw sounds before each test.
     */
    final Phone phone = new Phone();
    final Ringer ringer = new Ringer();

    @After
    public void stop() {
        ringer.stop();
    }

    @Test
    public void silentModeAndDoNotDisturbStayQuiet() {
        phone.audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ringer.start(phone.app);
        assertFalse(ringer.playing());

        phone.audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Even in normal ringer mode, a priority-only interruption filter is expected to keep the
        // Ringer from either sounding or vibrating.
        phone.shade.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        ringer.start(phone.app);
        assertFalse(ringer.playing());
        assertFalse(phone.vibrating());
    }

    @Test
    public void vibrateModeAndRingVolumeZeroOnlyVibrate() {
        phone.audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ringer.start(phone.app);
        assertTrue(phone.vibrating());
        assertFalse(phone.melody());

        phone.audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // In normal mode, a ring volume of zero behaves like vibrate mode: vibration, no melody.
        phone.audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        ringer.start(phone.app);
        assertTrue(phone.vibrating());
        assertFalse(phone.melody());
    }

    @Test
    public void aMelodyThatFailsToPrepareStillVibrates() {
        DataSource ring = DataSource.toDataSource(phone.app, Notices.raw(phone.app, R.raw.lampa_ring));
        // addException makes preparing the ring melody throw. playing() is still expected to be
        // true, because the vibration runs on its own.
        ShadowMediaPlayer.addException(ring, new IOException("no melody"));
        ringer.start(phone.app);

        assertTrue(ringer.playing());
        assertTrue(phone.vibrating());
        assertFalse(phone.melody());
    }
}
