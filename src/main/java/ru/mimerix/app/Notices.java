/*
 * Builds and posts every notification the app shows and creates its five channels. Static helpers
 * turn a Bundle of strings into a notice. line and call make the service notice that LampaService
 * owns under ID_SERVICE, ring makes the incoming call under ID_RING, and message handles chats and
 * other events under ids derived from a tag. Taps go through open, which brings up MainActivity
 * with type, id and chat extras. Buttons go through quiet, which broadcasts to LampaReceiver
 * without showing the UI. A static map keeps recent lines per tag, so messages in one chat stack
 * into one inbox notice until clear or clearAll.
 */
package ru.mimerix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Все уведомления и каналы разом. {@code importance} канала задаётся один раз при создании и потом
 * не меняется.
 */
final class Notices {

    private Notices() {}

    /**
     * Channel ids. Android keeps the importance and sound of an existing channel, so changing
     * those means a new id.
     */
    static final String LINE = "lampa_line";
    static final String CALL = "lampa_call";
    static final String RING = "lampa_ring";
    static final String MSG = "lampa_msg";
    static final String OTHER = "lampa_other";

    /**
     * Fixed ids for the service and incoming-call notices. idOf never returns less than 1000, so
     * message ids cannot collide with these.
     */
    static final int ID_SERVICE = 1;
    static final int ID_RING = 2;

    /** Цвет уведомлений. */
    static final int FIRE = 0xFFFF9F43;

    /**
     * The activity and broadcast intents share this action, so the "type" extra tells them apart.
     */
    static final String ACTION_NOTICE = "ru.mimerix.app.NOTICE";

    // ── Служебное ──

    static Uri raw(Context context, int resource) {
        return Uri.parse(
            ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resource
        );
    }

    static void channels(Context context) {
        // Channels do not exist before API 26; there, each builder's priority is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        // Creating an existing channel again does not reset the user's settings for it, so this
        // runs safely on every service creation.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        NotificationChannel line = new NotificationChannel(
            LINE,
            "Лампа на связи",
            NotificationManager.IMPORTANCE_MIN
        );
        line.setDescription("Тихий значок, пока Лампа свёрнута и ждёт сообщений и звонков");
        line.setShowBadge(false);

        NotificationChannel call = new NotificationChannel(
            CALL,
            "Идёт звонок",
            NotificationManager.IMPORTANCE_LOW
        );
        call.setDescription("Звонок продолжается, когда Лампа свёрнута или экран выключен");
        call.setShowBadge(false);

        NotificationChannel ring = new NotificationChannel(
            RING,
            "Входящие звонки",
            NotificationManager.IMPORTANCE_HIGH
        );
        ring.setDescription("Кто-то звонит тебе в Лампе");
        // The incoming-call channel makes no sound or vibration of its own.
        ring.setSound(null, null);
        ring.enableVibration(false);
        // Lets the caller's name show on the lock screen.
        ring.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationChannel msg = new NotificationChannel(
            MSG,
            "Сообщения",
            NotificationManager.IMPORTANCE_HIGH
        );
        msg.setDescription("Сообщения в чатах, пока Лампа свёрнута");
        // The message sound is tagged as instant communication, so the system treats it as a
        // message alert.
        msg.setSound(raw(context, R.raw.lampa_message), new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
        msg.enableVibration(true);

        NotificationChannel other = new NotificationChannel(
            OTHER,
            "Пропущенные звонки и заявки",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        other.setDescription("Пропущенные звонки, заявки в друзья, новая версия");

        manager.createNotificationChannels(Arrays.asList(line, call, ring, msg, other));
    }

    /**
     * The request code is a hash of type, id and chat, so each chat gets its own PendingIntent.
     * With FLAG_UPDATE_CURRENT, a later notice with the same triple refreshes the extras of the
     * earlier one.
     */
    static PendingIntent open(Context context, String type, String id, String chat) {
        Intent intent = new Intent(context, MainActivity.class)
            .setAction(ACTION_NOTICE)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("type", type)
            .putExtra("id", id == null ? "" : id)
            .putExtra("chat", chat == null ? "" : chat);

        return PendingIntent.getActivity(
            context,
            (type + ":" + id + ":" + chat).hashCode(),
            intent,
            flags()
        );
    }

    /**
     * Broadcasts for buttons that act without opening the app. Its request code hashes only type
     * and id.
     */
    static PendingIntent quiet(Context context, String type, String id) {
        Intent intent = new Intent(context, LampaReceiver.class)
            .setAction(ACTION_NOTICE)
            .putExtra("type", type)
            .putExtra("id", id == null ? "" : id);

        return PendingIntent.getBroadcast(
            context,
            (type + ":" + id).hashCode(),
            intent,
            flags()
        );
    }

    private static int flags() {
        // FLAG_IMMUTABLE is required from API 31. FLAG_UPDATE_CURRENT replaces the extras of a
        // matching existing PendingIntent.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /** Картинка из base64 для уведомления. Не вышло — просто без неё, не ломаясь. */
    static Bitmap picture(String base64) {
        // Bad base64 makes decode throw. Unreadable image bytes make decodeByteArray return null.
        // Either way the caller gets null.
        if (base64 == null || base64.isEmpty()) return null;

        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception failure) {
            return null;
        }
    }

    /**
     * Used for every notice except the first foreground one, which startForeground posts itself.
     */
    static void post(Context context, int id, Notification notification) {
        try {
            NotificationManagerCompat.from(context).notify(id, notification);
        } catch (SecurityException ignored) {
            // Нет разрешения на уведомления — молча пропускаем.
        }
    }

    static void cancel(Context context, int id) {
        NotificationManagerCompat.from(context).cancel(id);
    }

    // ── Служебные уведомления ──

    static Notification line(Context context, Bundle state) {
        // Ongoing idle notice. FOREGROUND_SERVICE_IMMEDIATE shows it at once, without the system's
        // usual short delay. Tapping it just opens the app.
        return new NotificationCompat.Builder(context, LINE)
            .setSmallIcon(R.drawable.ic_stat_lampa)
            .setColor(FIRE)
            .setContentTitle(state.getString("title", "Лампа на связи"))
            .setContentText(state.getString("text", ""))
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(open(context, "open", "", ""))
            .build();
    }

    static Notification call(Context context, Bundle state) {
        // setOnlyAlertOnce keeps redraws, such as a mic toggle, from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CALL)
            .setSmallIcon(R.drawable.ic_stat_lampa)
            .setColor(FIRE)
            .setContentTitle(state.getString("title", "Звонок в Лампе"))
            .setContentText(state.getString("text", ""))
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(open(context, "open", "", ""));

        // Start time of the call in wall-clock milliseconds. A value of 0 or a missing key hides
        // the time. Otherwise the chronometer counts up from it: a since 90,000 ms before now
        // shows 1:30.
        long since = state.getLong("since", 0);
        if (since > 0) {
            builder.setWhen(since).setShowWhen(true).setUsesChronometer(true);
        }

        // The label follows the current mic state. "mic" defaults to true, so a missing key offers
        // to turn the mic off.
        builder.addAction(
            0,
            state.getBoolean("mic", true) ? "Выключить микрофон" : "Включить микрофон",
            quiet(context, "mic", "")
        );
        builder.addAction(0, "Выйти", quiet(context, "leave", ""));

        return builder.build();
    }

    // ── Входящий звонок ──

    static void ring(Context context, Bundle state, boolean system) {
        // Even an empty id is passed on to the answer, decline and tap intents.
        String id = state.getString("id", "");
        String name = state.getString("name", "Лампа");
        String text = state.getString("text", "Звонит тебе в Лампе");
        Bitmap icon = picture(state.getString("icon", ""));

        // take opens the app with type "answer"; drop declines in the background. Both carry the
        // call id.
        PendingIntent take = open(context, "answer", id, "");
        PendingIntent drop = quiet(context, "decline", id);

        // Ongoing and not auto-cancelled, so only cancel(ID_RING) or the 60,000 ms timeout removes
        // it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, RING)
            .setSmallIcon(R.drawable.ic_stat_lampa)
            .setColor(FIRE)
            .setContentTitle(name)
            .setContentText(text)
            .setOngoing(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(open(context, "ring", id, ""))
            .setTimeoutAfter(60_000);

        if (icon != null) builder.setLargeIcon(icon);

        // Системный вид входящего звонка с показом на весь экран; иначе — обычные кнопки.
        if (system) {
            Person.Builder caller = new Person.Builder()
                .setName(name)
                .setImportant(true);
            if (icon != null) caller.setIcon(IconCompat.createWithBitmap(icon));

            // On ringing, the full-screen intent may open the app over the lock screen where the
            // system allows it. It has the same target as a tap.
            builder.setFullScreenIntent(open(context, "ring", id, ""), true);

            // forIncomingCall takes decline first and answer second.
            builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller.build(), drop, take));
        } else {
            // Decline is added first, so the buttons appear in the same order as in the system
            // layout.
            builder.addAction(0, "Отклонить", drop);
            builder.addAction(0, "Ответить", take);
        }

        // A new ring replaces the previous one under the same id.
        post(context, ID_RING, builder.build());
    }

    // ── События из Лампы: сообщение, пропущенный, заявка ──

    /** Id уведомления по его тегу. */
    static int idOf(String tag) {
        // The mask keeps only the low 30 bits, so negative hashes become non-negative and adding
        // 1000 cannot overflow. Results fall in 1000 to 1,073,742,823; for example, tag "a" hashes
        // to 97 and gets id 1097. Different tags can still collide.
        return (tag.hashCode() & 0x3FFFFFFF) + 1000;
    }

    /** Последние строки по каждому тегу — для InboxStyle. */
    private static final Map<String, List<String>> lines = new HashMap<>();

    static void message(Context context, Bundle state) {
        String tag = state.getString("tag", "");
        String kind = state.getString("kind", "msg");
        String title = state.getString("title", "Лампа");
        String text = state.getString("text", "");
        String chat = state.getString("chat", "");

        // Only kind "msg" uses the sound channel. Any other kind, unknown ones included, goes to
        // OTHER with the missed-call category.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
            context,
            "msg".equals(kind) ? MSG : OTHER
        )
            .setSmallIcon(R.drawable.ic_stat_lampa)
            .setColor(FIRE)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setPriority("msg".equals(kind)
                ? NotificationCompat.PRIORITY_HIGH
                : NotificationCompat.PRIORITY_DEFAULT)
            .setCategory("msg".equals(kind)
                ? NotificationCompat.CATEGORY_MESSAGE
                : NotificationCompat.CATEGORY_MISSED_CALL)
            .setContentIntent(open(context, "open", tag, chat));

        Bitmap icon = picture(state.getString("icon", ""));
        if (icon != null) builder.setLargeIcon(icon);

        // Only messages stack. Other kinds just replace their tag's notice with the latest text.
        if ("msg".equals(kind)) {
            List<String> stack;

            synchronized (lines) {
                stack = lines.get(tag);
                if (stack == null) {
                    stack = new ArrayList<>();
                    lines.put(tag, stack);
                }

                stack.add(text);
                while (stack.size() > 6) stack.remove(0);

                // Copied inside the lock, so the style is built from a snapshot while other
                // threads may change the stack.
                stack = new ArrayList<>(stack);
            }

            // One line gets BigTextStyle so long text can expand. From two lines up, InboxStyle
            // lists them and setNumber shows the count; three messages give three lines and the
            // number 3.
            if (stack.size() > 1) {
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                    .setBigContentTitle(title);

                for (String line : stack) style.addLine(line);

                builder.setStyle(style).setNumber(stack.size());
            } else {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            }
        }

        // Same tag, same id, so each message replaces the tag's earlier notice.
        post(context, idOf(tag), builder.build());
    }

    /**
     * Forgets a tag's stack and removes its notice, so the next message starts again as a single
     * line.
     */
    static void clear(Context context, String tag) {
        synchronized (lines) {
            lines.remove(tag);
        }

        cancel(context, idOf(tag));
    }

    static void clearAll(Context context) {
        synchronized (lines) {
            lines.clear();
        }

        // cancelAll covers every notice this app has posted, ID_RING included.
        NotificationManagerCompat.from(context).cancelAll();
    }
}
