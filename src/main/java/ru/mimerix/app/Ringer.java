/*
 * Plays the incoming-call melody in a loop and a repeating vibration until stop is called. start
 * first stops any earlier ringing, then checks Do Not Disturb and the ringer mode. Silent mode or
 * any filtered interruption state does nothing, vibrate mode only vibrates, and normal mode with a
 * ring volume above zero also plays the melody. playing reports whether either part actually
 * started.
 */
package ru.mimerix.app;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Собственная мелодия и вибрация входящего звонка — из {@code res/raw/lampa_ring}.
 *
 * Молчит в режиме «Не беспокоить» и в беззвучном режиме; в режиме вибрации только вибрирует.
 */
final class Ringer {

    /** Пауза, вибрация, пауза — по кругу. */
    private static final long[] PATTERN = {0, 700, 1_900};

    /**
     * Non-null only while the looping melody is playing.
     */
    private MediaPlayer player;
    private Vibrator buzz;

    void start(Context context) {
        stop();

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // INTERRUPTION_FILTER_ALL is the unfiltered state, and the larger constants mean Do Not
        // Disturb is on. A missing NotificationManager does not block ringing.
        if (audio == null || (manager != null && manager.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL)) {
            return;
        }

        int mode = audio.getRingerMode();
        if (mode == AudioManager.RINGER_MODE_SILENT) return;

        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

        // A ring volume of zero skips the melody, but the device still vibrates.
        if (mode == AudioManager.RINGER_MODE_NORMAL && audio.getStreamVolume(AudioManager.STREAM_RING) > 0) {
            MediaPlayer next = null;
            try {
                next = new MediaPlayer();
                next.setAudioAttributes(attributes);
                next.setDataSource(context, Notices.raw(context, R.raw.lampa_ring));
                next.setLooping(true);
                // prepare is synchronous. Any failure leaves player null, and vibration still
                // runs.
                next.prepare();
                next.start();

                player = next;
            } catch (Exception failure) {
                if (next != null) next.release();
                player = null;
            }
        }

        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The vibration carries the ringtone attributes. Repeat index 0 loops the
                    // whole pattern from its start.
                    vibrator.vibrate(VibrationEffect.createWaveform(PATTERN, /* повторять с нуля */ 0), attributes);
                } else {
                    vibrator.vibrate(PATTERN, 0);
                }

                buzz = vibrator;
            }
        } catch (Exception failure) {
            buzz = null;
        }
    }

    boolean playing() {
        // False after stop, or when start returned early.
        return player != null || buzz != null;
    }

    void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
                // Он мог и не успеть начаться — тогда и останавливать нечего.
            }
            // release frees the native player even when stop threw.
            player.release();
            player = null;
        }

        if (buzz != null) {
            try {
                buzz.cancel();
            } catch (Exception ignored) {
                // То же самое: вибрация уже отыграла или не стартовала.
            }
            buzz = null;
        }
    }
}
