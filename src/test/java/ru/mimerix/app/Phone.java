/*
 * The phone's part, with Robolectric as the host: what a phone would have (a WebView package, the
 * notification and microphone permissions granted, media for the two raw sounds, ringer mode normal
 * with a ring volume above zero) and what its system would do (start and stop LampaService, hand
 * notice taps and buttons to MainActivity or LampaReceiver, remove the task on a swipe). The tests
 * share it. As the start, run() feeds it the lines of the file that -Dlines names and prints what
 * the app shows after each. Web and Worker are stand-ins for what Robolectric has no engine behind.
 */
package ru.mimerix.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager shade = app.getSystemService(NotificationManager.class);
    final AudioManager audio = app.getSystemService(AudioManager.class);
    ActivityController<MainActivity> activity;
    ServiceController<LampaService> service;
    ShadowMediaPlayer melody;
    private int callbacks;
    private int starts;

    public Phone() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);

        for (int sound : new int[] {R.raw.lampa_ring, R.raw.lampa_message}) {
            DataSource source = DataSource.toDataSource(app, Notices.raw(app, sound));
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> melody = shadow);

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);

        // Robolectric keeps the app's statics from one test to the next; a phone starts afresh.
        LampaService.running = null;
        LampaPhone.silence(app);
        Notices.clearAll(app);
        Web.scripts.clear();
    }

    /** Launches MainActivity with this intent, as the launcher or a tap on a cold start does. */
    MainActivity start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return activity.get();
    }

    MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Hands a message of the web client's to the bridge as the page's postMessage would, with a
     * callbackId of its own if it has none, and waits until the plugin has run it. With the app
     * gone, the user opens it first.
     */
    void post(String line) throws Exception {
        if (activity == null) start();
        JSONObject message = new JSONObject(line);
        if (!message.has("callbackId")) message.put("callbackId", String.valueOf(++callbacks));

        WebView web = activity.get().getBridge().getWebView();
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(message.toString());

        CountDownLatch done = new CountDownLatch(1);
        activity.get().getBridge().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        settle();
    }

    void call(String method, String options) throws Exception {
        post("{\"pluginId\":\"LampaPhone\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    static Bundle bundle(String... pairs) {
        Bundle state = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) state.putString(pairs[i], pairs[i + 1]);
        return state;
    }

    /** The messages that reached the web view since the last call. */
    List<JSONObject> web() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (String script : Web.scripts) {
            if (script.startsWith("window.Capacitor.fromNative(")) {
                messages.add(new JSONObject(script.substring(28, script.length() - 1)));
            }
        }
        Web.scripts.clear();
        return messages;
    }

    /** Does what the system would with what the app asked of it. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();

        // A stopService with no service running stops nothing, and no later one either.
        boolean stopped = shadowOf(app).getNextStoppedService() != null;
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(LampaService.class, next).create();
            service.withIntent(next).startCommand(0, ++starts);
        }
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (activity == null) start(next);
            else activity.newIntent(next);
        }

        shadowOf(Looper.getMainLooper()).idle();
    }

    Notification notice(int id) {
        for (StatusBarNotification shown : shade.getActiveNotifications()) {
            if (shown.getId() == id) return shown.getNotification();
        }
        return null;
    }

    /** Taps notice id, or its action button when button is 0 or more. */
    void tap(int id, int button) throws Exception {
        Notification notice = notice(id);
        if (button >= 0) {
            notice.actions[button].actionIntent.send();
        } else {
            notice.contentIntent.send();
            if ((notice.flags & Notification.FLAG_AUTO_CANCEL) != 0) shade.cancel(id);
        }
        settle();
    }

    /** Swipes the app from recents: the task goes, with the activity, and the service hears of it. */
    void swipe() {
        if (service != null) service.get().onTaskRemoved(null);
        if (activity != null) activity.pause().stop().destroy();
        activity = null;
        settle();
    }

    boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    boolean melody() {
        return melody != null && melody.getState() == ShadowMediaPlayer.State.STARTED;
    }

    boolean cpu() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    boolean wifi() {
        return shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount() > 0;
    }

    /** The start: one line at a time, and what the app shows after each. */
    @Test
    public void run() throws Exception {
        MainActivity main = start();
        System.out.println("MainActivity: LampaPhone " + (main.getBridge().getPlugin("LampaPhone") != null)
            + ", web view at " + main.getBridge().getWebView().getUrl());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("lines")))) {
            System.out.println("> " + line);
            if (!line.startsWith("{")) continue;

            JSONObject step = new JSONObject(line);
            if (step.has("tap")) tap(step.getInt("tap"), step.optInt("button", -1));
            else if (step.has("swipe")) swipe();
            else post(line);

            List<JSONObject> messages = web();
            if (messages.isEmpty()) System.out.println("  web: none");
            for (JSONObject message : messages) System.out.println("  web: " + message);
            for (StatusBarNotification shown : shade.getActiveNotifications()) {
                Notification notice = shown.getNotification();
                StringBuilder text = new StringBuilder("  notice " + shown.getId() + " [" + notice.getChannelId() + "] "
                    + notice.extras.get(Notification.EXTRA_TITLE) + " | " + notice.extras.get(Notification.EXTRA_TEXT));
                CharSequence[] lines = notice.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                if (lines != null) text.append(" | lines ").append(String.join(" / ", lines)).append(" | number ").append(notice.number);
                if (notice.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER)) text.append(" | chronometer from ").append(notice.when);
                if (notice.actions != null) for (Notification.Action action : notice.actions) text.append(" | [").append(action.title).append("]");
                if ((notice.flags & Notification.FLAG_ONGOING_EVENT) != 0) text.append(" | ongoing");
                System.out.println(text);
            }
            System.out.println("  service: " + (service == null ? "none" : "foreground " + !shadowOf(service.get()).isForegroundStopped()
                + ", types " + service.get().getForegroundServiceType()));
            System.out.println("  locks: cpu " + cpu() + ", wifi " + wifi() + "; melody " + melody() + ", vibrating " + vibrating());
        }
    }

    /** Collects what the bridge sends to the web view; Robolectric's own shadow keeps only the last. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    /** Robolectric's WebView has no provider behind ServiceWorkerController: one that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class Worker {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
