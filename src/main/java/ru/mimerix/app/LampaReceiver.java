/*
 * Receives the notice buttons that act without opening the app, sent through Notices.quiet:
 * "mic", "leave" and "decline". Each goes to the live LampaPhone, which hands it to the web client.
 * "decline" also stops the ringing and removes the ring notice, even when no plugin is alive.
 */
package ru.mimerix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LampaReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("decline".equals(intent.getStringExtra("type"))) LampaPhone.silence(context);

        // Read once into a local, as LampaService.keep reads running.
        LampaPhone phone = LampaPhone.live;
        if (phone != null) phone.notice(intent);
    }
}
