/*
 * One test a job of the app, as the web client and the user reach it: MainActivity's bridge and
 * LampaPhone, on the phone that the start runs on.
 */
package ru.mimerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * A new Phone for each test resets the statics that Robolectric keeps between tests, so every
     * test starts with no service, no ringing, an empty shade and no collected scripts.
     */
    final Phone phone = new Phone();

    /**
     * String.valueOf turns a missing extra into "null", so an assertion on an absent title or text
     * fails on a readable value instead of a NullPointerException.
     */
    private static String text(Notification notice, String key) {
        return String.valueOf(notice.extras.getCharSequence(key));
    }

    /** The one event or answer the last step sent to the web view. */
    private JSONObject answer() throws Exception {
        // phone.web() also empties the collected scripts, so each answer() sees only what followed
        // the previous read. The size check fails if the step sent nothing or sent more than one
        // message.
        List<JSONObject> messages = phone.web();
        assertEquals(1, messages.size());
        return messages.get(0);
    }

    @Test
    public void startsWithTheBridgeAndLampaPhone() throws Exception {
        MainActivity main = phone.start();

        assertNotNull(main.getBridge());
        assertNotNull(main.getBridge().getPlugin("LampaPhone"));
        assertEquals("https://localhost", main.getBridge().getWebView().getUrl());
        // The plugin's load made the channels; its alias lets the web client check the permission.
        assertNotNull(phone.shade.getNotificationChannel(Notices.RING));
        // Phone grants POST_NOTIFICATIONS, so checkPermissions reports the plugin's
        // "notifications" alias as granted in the answer's data.
        phone.call("checkPermissions", "{}");
        assertEquals("granted", answer().getJSONObject("data").getString("notifications"));
    }

    @Test
    public void keepIdleShowsTheOnLineNoticeAndRedrawsItInPlace() throws Exception {
        phone.start();
        phone.call("keep", "{\"text\":\"ждёт\"}");
        // The first keep names no mode and the second says idle. The assertions below expect the
        // one ID_SERVICE notice redrawn with the second text, still a single notice in the shade,
        // and the service still in the foreground.
        phone.call("keep", "{\"mode\":\"idle\",\"text\":\"снова ждёт\"}");

        Notification notice = phone.notice(Notices.ID_SERVICE);
        assertEquals(Notices.LINE, notice.getChannelId());
        assertEquals("Лампа на связи", text(notice, Notification.EXTRA_TITLE));
        assertEquals("снова ждёт", text(notice, Notification.EXTRA_TEXT));
        assertEquals(1, phone.shade.getActiveNotifications().length);
        assertFalse(shadowOf(phone.service.get()).isForegroundStopped());
    }

    @Test
    public void keepCallShowsTheCallAndHoldsTheLocksUntilIdle() throws Exception {
        phone.start();
        // since 90 s ago as a JS double, such as performance.timeOrigin gives; mic false.
        long since = System.currentTimeMillis() - 90_000;
        // The ".5" makes since a fraction. LampaPhone.state stores any Number with longValue,
        // which drops the fraction, so a since of 1000.5 arrives as 1000 and notice.when equals
        // since exactly. With mic false, the first button offers to turn the microphone on.
        phone.call("keep", "{\"mode\":\"call\",\"title\":\"Звонок\",\"text\":\"Аня\",\"since\":" + since + ".5,\"mic\":false}");

        Notification notice = phone.notice(Notices.ID_SERVICE);
        assertEquals(Notices.CALL, notice.getChannelId());
        assertEquals("Звонок", text(notice, Notification.EXTRA_TITLE));
        assertEquals("Аня", text(notice, Notification.EXTRA_TEXT));
        assertEquals(since, notice.when);
        assertTrue(notice.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals("Включить микрофон", notice.actions[0].title);
        assertEquals("Выйти", notice.actions[1].title);
        // Phone grants RECORD_AUDIO, so a call keeps the microphone bit among the service's
        // foreground types.
        assertTrue((phone.service.get().getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0);
        assertTrue(phone.cpu());
        assertTrue(phone.wifi());

        // An empty keep, with no mode, is expected to release both locks the call held.
        phone.call("keep", "{}");
        assertFalse(phone.cpu());
        assertFalse(phone.wifi());
    }

    @Test
    public void dropAndSwipeEndTheService() throws Exception {
        phone.start();
        phone.call("keep", "{\"mode\":\"call\"}");
        // After drop, Phone.settle sees the stopService and destroys the controller. That leaves
        // phone.service null, the notice gone and no lock held.
        phone.call("drop", "{}");

        assertNull(phone.service);
        assertNull(phone.notice(Notices.ID_SERVICE));
        assertFalse(phone.cpu());
        assertFalse(phone.wifi());

        phone.call("keep", "{\"mode\":\"call\"}");
        phone.call("ring", "{\"id\":\"c1\"}");
        // swipe calls onTaskRemoved on the service and destroys the activity. The test expects
        // that to end the service and remove the ring notice along with the service notice.
        phone.swipe();

        assertNull(phone.service);
        assertNull(phone.notice(Notices.ID_SERVICE));
        assertNull(phone.notice(Notices.ID_RING));
        assertFalse(phone.cpu());
    }

    @Test
    public void ringShowsTheCallerAndRings() throws Exception {
        phone.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×4 PNG, base64-encoded without line breaks, is passed as "icon" the way the web
        // client would. The notice should carry it as its large icon.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String icon = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        phone.call("ring", "{\"id\":\"c1\",\"name\":\"Аня\",\"text\":\"Звонит\",\"icon\":\"" + icon + "\"}");

        // playing is read from the Ringer right after start. With the ringer mode normal and the
        // ring volume at 5, set by Phone, both the melody and the vibration run.
        assertTrue(answer().getJSONObject("data").getBoolean("playing"));
        Notification notice = phone.notice(Notices.ID_RING);
        assertEquals(Notices.RING, notice.getChannelId());
        assertEquals("Аня", text(notice, Notification.EXTRA_TITLE));
        assertEquals("Звонит", text(notice, Notification.EXTRA_TEXT));
        assertNotNull(notice.getLargeIcon());
        // The ring notice's two buttons are tapped elsewhere in these tests: index 0 gives
        // "decline" and index 1 gives "answer".
        assertEquals(2, notice.actions.length);
        assertTrue(phone.melody());
        assertTrue(phone.vibrating());
    }

    @Test
    public void stopRingSilencesAndRemovesTheRing() throws Exception {
        phone.start();
        phone.call("ring", "{\"id\":\"c1\"}");
        // stopRing goes through LampaPhone.silence, which stops the shared Ringer and cancels
        // ID_RING.
        phone.call("stopRing", "{}");

        assertFalse(phone.melody());
        assertFalse(phone.vibrating());
        assertNull(phone.notice(Notices.ID_RING));
    }

    @Test
    public void messagesStackByTagAndEventsGoQuiet() throws Exception {
        phone.start();
        for (String text : new String[] {"раз", "два", "три"}) {
            // All three messages share one tag, so they land on the one id that Notices.idOf
            // gives. They are expected as three lines with number 3.
            phone.call("message", "{\"tag\":\"chat-7\",\"title\":\"Аня\",\"text\":\"" + text + "\"}");
        }
        // A kind other than "msg" goes to the OTHER channel under its own tag, so the shade holds
        // two notices.
        phone.call("message", "{\"tag\":\"miss-1\",\"kind\":\"missed\",\"text\":\"Пропущенный\"}");

        Notification chat = phone.notice(Notices.idOf("chat-7"));
        assertEquals(Notices.MSG, chat.getChannelId());
        assertEquals(3, chat.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals(3, chat.number);
        assertEquals(Notices.OTHER, phone.notice(Notices.idOf("miss-1")).getChannelId());
        assertEquals(2, phone.shade.getActiveNotifications().length);
    }

    @Test
    public void clearRemovesATagAndClearAllTheRest() throws Exception {
        phone.start();
        phone.call("message", "{\"tag\":\"a\",\"text\":\"1\"}");
        phone.call("message", "{\"tag\":\"b\",\"text\":\"2\"}");
        // Throws away the answers of the two message calls, so the answer() below sees only the
        // answer to clear.
        phone.web();

        // With no tag, clear rejects, and the answer the bridge sends carries success false.
        phone.call("clear", "{}");
        assertFalse(answer().getBoolean("success"));

        phone.call("clear", "{\"tag\":\"a\"}");
        assertNull(phone.notice(Notices.idOf("a")));
        assertNotNull(phone.notice(Notices.idOf("b")));

        phone.call("clearAll", "{}");
        assertEquals(0, phone.shade.getActiveNotifications().length);
    }

    @Test
    public void noticeTapsReachTheWebClientColdAndWarm() throws Exception {
        // The notice is posted before any start, so tapping its content (button -1) launches
        // MainActivity cold with the notice intent.
        Notices.message(phone.app, Phone.bundle("tag", "chat-7", "chat", "7"));
        phone.tap(Notices.idOf("chat-7"), -1);
        // Drops what the start sent. LampaPhone.notice uses notifyListeners with retain true, so
        // the cold tap's event is kept and reaches the web client once addListener arrives.
        phone.web();
        phone.call("addListener", "{\"eventName\":\"notice\"}");

        JSONObject cold = answer().getJSONObject("data");
        assertEquals("open", cold.getString("type"));
        assertEquals("chat-7", cold.getString("id"));
        assertEquals("7", cold.getString("chat"));

        phone.call("ring", "{\"id\":\"c1\"}");
        // Drops ring's answer. Button 1 of the ring notice then reaches the running activity as a
        // new intent, through handleOnNewIntent.
        phone.web();
        phone.tap(Notices.ID_RING, 1);

        JSONObject warm = answer().getJSONObject("data");
        assertEquals("answer", warm.getString("type"));
        assertEquals("c1", warm.getString("id"));
    }

    @Test
    public void noticeButtonsReachTheWebClientAndDeclineStopsTheRing() throws Exception {
        phone.start();
        // The listener is added first, so each button's event goes out at once instead of being
        // kept.
        phone.call("addListener", "{\"eventName\":\"notice\"}");
        phone.call("keep", "{\"mode\":\"call\"}");
        phone.call("ring", "{\"id\":\"c1\"}");
        phone.web();

        // In call mode the service notice's buttons 0 and 1 are "mic" and "leave". They go as
        // broadcasts to LampaReceiver, which hands them to the live LampaPhone.
        phone.tap(Notices.ID_SERVICE, 0);
        assertEquals("mic", answer().getJSONObject("data").getString("type"));
        phone.tap(Notices.ID_SERVICE, 1);
        assertEquals("leave", answer().getJSONObject("data").getString("type"));
        phone.tap(Notices.ID_RING, 0);
        JSONObject decline = answer().getJSONObject("data");
        assertEquals("decline", decline.getString("type"));
        // The decline event carries the id the ring was started with.
        assertEquals("c1", decline.getString("id"));

        assertFalse(phone.melody());
        assertFalse(phone.vibrating());
        assertNull(phone.notice(Notices.ID_RING));
    }

    @Test
    public void declineStopsTheRingWithNoPluginAlive() throws Exception {
        phone.start();
        phone.call("ring", "{\"id\":\"c1\"}");
        // After the swipe destroys the activity, LampaPhone.live is expected to be null.
        // LampaReceiver still calls the static silence, which stops the melody and removes the
        // ring notice.
        phone.swipe();
        phone.tap(Notices.ID_RING, 0);

        assertFalse(phone.melody());
        assertNull(phone.notice(Notices.ID_RING));
    }
}
