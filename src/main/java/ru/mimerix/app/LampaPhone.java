/*
 * The Capacitor plugin through which the web client drives the native side. keep and drop run
 * LampaService, ring and stopRing the ring notice and the app's one Ringer, message, clear and
 * clearAll the other notices; each call resolves when done. The options reach Notices as a Bundle.
 * Notice taps that reach MainActivity, on a cold start or as a new intent, and the buttons that
 * LampaReceiver hands on go back to the web client as "notice" events with type, id and chat, kept
 * until it listens.
 */
package ru.mimerix.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.Iterator;

/**
 * Мост между веб-клиентом Лампы и телефоном. Разрешение на уведомления веб-клиент проверяет и
 * просит через checkPermissions и requestPermissions Capacitor'а.
 */
@CapacitorPlugin(
    name = "LampaPhone",
    permissions = @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS)
)
public class LampaPhone extends Plugin {

    /** Static, so a decline stops the ringing even when no plugin is alive. */
    private static final Ringer ringer = new Ringer();

    /**
     * Set in load. handleOnDestroy clears it only if it still points at its own instance, as
     * LampaService does with running.
     */
    static volatile LampaPhone live;

    @Override
    public void load() {
        live = this;

        // Ring and message notices need their channels even before the service has ever started.
        Notices.channels(getContext());
    }

    @Override
    protected void handleOnDestroy() {
        if (live == this) live = null;
    }

    @PluginMethod
    public void keep(PluginCall call) {
        LampaService.keep(getContext(), state(call.getData()));
        call.resolve();
    }

    @PluginMethod
    public void drop(PluginCall call) {
        LampaService.drop(getContext());
        call.resolve();
    }

    @PluginMethod
    public void ring(PluginCall call) {
        // The system look of an incoming call exists from API 31 on.
        Notices.ring(getContext(), state(call.getData()), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
        ringer.start(getContext());

        call.resolve(new JSObject().put("playing", ringer.playing()));
    }

    @PluginMethod
    public void stopRing(PluginCall call) {
        silence(getContext());
        call.resolve();
    }

    @PluginMethod
    public void message(PluginCall call) {
        Notices.message(getContext(), state(call.getData()));
        call.resolve();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        String tag = call.getString("tag");
        if (tag == null) {
            call.reject("Нужен tag");
            return;
        }

        Notices.clear(getContext(), tag);
        call.resolve();
    }

    @PluginMethod
    public void clearAll(PluginCall call) {
        Notices.clearAll(getContext());
        call.resolve();
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // BridgeActivity passes the launch intent of a cold start here too.
        if (Notices.ACTION_NOTICE.equals(intent.getAction())) notice(intent);
    }

    /** Тап или кнопка уведомления — веб-клиенту; ждёт, пока он начнёт слушать. */
    void notice(Intent intent) {
        // A button's broadcast has no chat, so the event has none either.
        notifyListeners("notice", new JSObject()
            .put("type", intent.getStringExtra("type"))
            .put("id", intent.getStringExtra("id"))
            .put("chat", intent.getStringExtra("chat")), true);
    }

    /** Замолчать и убрать входящий звонок. */
    static void silence(Context context) {
        ringer.stop();
        Notices.cancel(context, Notices.ID_RING);
    }

    /**
     * Numbers go in as long and true or false as boolean, since Notices reads "since" with getLong
     * and "mic" with getBoolean. Everything else goes in as a string.
     */
    private static Bundle state(JSObject options) {
        Bundle state = new Bundle();

        for (Iterator<String> keys = options.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = options.opt(key);

            if (value instanceof Number) state.putLong(key, ((Number) value).longValue());
            else if (value instanceof Boolean) state.putBoolean(key, (Boolean) value);
            else state.putString(key, options.getString(key));
        }

        return state;
    }
}
