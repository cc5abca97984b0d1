/*
 * Keeps the app running as a foreground service while it is in the background, with one
 * notification that switches between a quiet idle look and an ongoing-call look. The "mode" key of
 * a Bundle picks the look. Callers use keep and drop: keep hands the Bundle straight to the live
 * instance through the static running field, or starts the service with it as extras so that
 * onStartCommand passes it to apply. apply builds the notice, works out the foreground service
 * types, re-enters the foreground only when those types change, and holds wake and Wi-Fi locks
 * during calls. end, onTaskRemoved and onDestroy all release the same resources.
 */
package ru.mimerix.app;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

/**
 * Фоновая жизнь приложения. Держит сеть и процессор живыми во время разговора, пока Лампа свёрнута
 * или экран погашен, и рисует постоянное уведомление «на связи». Уведомление ровно одно и новых
 * не создаёт — только перерисовывается.
 */
public class LampaService extends Service {

    /**
     * Partial wake lock, held only in call mode and null whenever no call is running.
     */
    private PowerManager.WakeLock cpu;
    private WifiManager.WifiLock wifi;
    /**
     * Foreground service types last passed to startForeground. -1 means not yet in the foreground,
     * so the first apply always goes through begin.
     */
    private int types = -1;

    /** Запустить службу или освежить её уведомление. */
    static void keep(Context context, Bundle state) {
        // The volatile field is read once into a local, because end on another thread may clear it
        // between the check and the call.
        LampaService service = running;
        if (service != null) {
            service.apply(state);
            return;
        }
        // Reached only when no instance is live. The Bundle travels as Intent extras to
        // onStartCommand. startForegroundService obliges the service to call startForeground soon,
        // and apply does so because types starts at -1.
        ContextCompat.startForegroundService(
            context,
            new Intent(context, LampaService.class).putExtras(state)
        );
    }

    /**
     * Остановить. Работает и тогда, когда {@code running} уже сброшен: службу тогда останавливаем
     * через систему.
     */
    static void drop(Context context) {
        // Reads running once, as keep does.
        LampaService service = running;
        if (service != null) service.end();
        else context.stopService(new Intent(context, LampaService.class));
    }

    /**
     * Set in onCreate. end and onDestroy clear it only if it still points at their own instance,
     * so an old instance never unsets a newer one.
     */
    static volatile LampaService running;

    @Override
    public void onCreate() {
        super.onCreate();

        // Published before any command arrives, so a keep made after this point updates this
        // instance instead of sending another start intent.
        running = this;

        // The channels must exist before the first notice is posted on them.
        Notices.channels(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start) {
        // A null intent, or one without extras, is treated as a stop request.
        Bundle state = intent != null ? intent.getExtras() : null;

        if (state == null) {
            end();
        } else {
            apply(state);
        }

        // If the process is killed, the system does not restart the service with a null intent,
        // which would only end it anyway.
        return START_NOT_STICKY;
    }

    /**
     * Synchronized with end, so a state change and a stop coming from different threads never
     * interleave.
     */
    synchronized void apply(Bundle state) {
        // Any mode other than exactly "call", including a missing one, gives the quiet idle
        // notice.
        boolean call = "call".equals(state.getString("mode"));

        Notification notice = call
            ? Notices.call(this, state)
            : Notices.line(this, state);

        // Example: during a call on API 34 with the microphone permission granted, types is
        // MICROPHONE | REMOTE_MESSAGING; outside a call it is REMOTE_MESSAGING alone. Entering or
        // leaving a call therefore changes types and calls begin again.
        int types = typesFor(call);

        // With unchanged types, re-posting under the same id redraws the notice in place and skips
        // startForeground.
        if (types != this.types) {
            try {
                begin(notice, types);
            } catch (Exception failure) {
                // Не вышло с микрофоном — пробуем без него. Не вышло и так — останавливаемся.
                try {
                    // The no-call types never include the microphone type.
                    types = typesFor(false);
                    begin(notice, types);
                } catch (Exception fatal) {
                    // return skips awake, so no locks are taken on a service that is shutting
                    // down.
                    end();
                    return;
                }
            }

            // Holds the types actually used, which may be the fallback set. A later call-mode
            // apply therefore differs from it and tries the microphone type again.
            this.types = types;
        } else {
            // Uses the same id as the foreground notice, so it replaces that notice instead of
            // adding one.
            Notices.post(this, Notices.ID_SERVICE, notice);
        }

        // Runs after the foreground state is settled. In idle mode it releases any locks left from
        // a finished call.
        awake(call);
    }

    private void begin(Notification notice, int types) {
        // Before API 29, startForeground takes no types argument, so the computed types go unused
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(Notices.ID_SERVICE, notice, types);
        } else {
            startForeground(Notices.ID_SERVICE, notice);
        }
    }

    private int typesFor(boolean call) {
        // The result can stay 0, for example outside a call on API 29 to 33.
        int types = 0;

        // Микрофоном объявляем только во время разговора и только если разрешение уже дано.
        if (call
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }

        // From API 34 on, REMOTE_MESSAGING is always declared, so the idle notice has a type too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
        }

        return types;
    }

    /**
     * CPU и Wi-Fi удерживаем только пока идёт разговор; вне разговора отпускаем.
     */
    private void awake(boolean call) {
        if (call) {
            // Locks are created once per call. Later call-mode applies, such as redraws after a
            // mic toggle, find them non-null and leave them alone.
            if (cpu == null) {
                PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
                if (power != null) {
                    cpu = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lampa:call");
                    // Not reference-counted, so a single release always frees it.
                    cpu.setReferenceCounted(false);
                    // If nothing here releases the lock, the system drops it after 21,600,000 ms.
                    cpu.acquire(/* 6 часов — тормоз от вечной утечки, не ограничение звонка */ 6 * 3_600_000L);
                }
            }

            if (wifi == null) {
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (manager != null) {
                    // Low-latency mode exists from API 29; older releases use high-performance
                    // mode.
                    int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                    wifi = manager.createWifiLock(mode, "lampa:call");
                    wifi.setReferenceCounted(false);
                    wifi.acquire();
                }
            }
        } else {
            if (cpu != null) {
                // isHeld covers the case where the timeout has already released the CPU lock.
                if (cpu.isHeld()) cpu.release();
                cpu = null;
            }

            if (wifi != null) {
                if (wifi.isHeld()) wifi.release();
                wifi = null;
            }
        }
    }

    synchronized void end() {
        if (running == this) running = null;

        awake(false);

        // Resetting makes any later apply on this instance go through begin again.
        types = -1;

        try {
            // STOP_FOREGROUND_REMOVE also takes the service notice off the screen.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {
            // Уже не на переднем плане — тогда и снимать нечего.
        }

        // stopSelf leads to onDestroy, whose lock release and running check find nothing left to
        // do by then.
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app from recents also removes any incoming-call notice, which is posted
        // outside this service.
        Notices.cancel(this, Notices.ID_RING);
        end();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Repeated for the case where the system destroys the service without end having run.
        awake(false);

        if (running == this) running = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
