/*
 * How LampaService picks its foreground types, when it enters the foreground again and when it ends.
 */
package ru.mimerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LampaServiceTest {

    /**
     * A new Phone for each test clears LampaService.running and the shade left from the previous
     * test.
     */
    final Phone phone = new Phone();

    private void keep(String... state) {
        // Each keep is followed by settle, which hands the started intent to the service through
        // startCommand, as the system would.
        LampaService.keep(phone.app, Phone.bundle(state));
        phone.settle();
    }

    @Test
    public void aCallWithoutTheMicrophonePermissionHasNoMicrophoneType() {
        // With RECORD_AUDIO denied, a call is expected to carry only the remote-messaging
        // foreground type.
        shadowOf(phone.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        keep("mode", "call");

        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING, phone.service.get().getForegroundServiceType());
    }

    @Test
    public void newTypesEnterTheForegroundAgainAndTheSameTypesRedrawInPlace() {
        keep("text", "один");
        // The same types are expected to redraw in place: the last startForeground still shows
        // "один", while the shade shows "два". Switching to a call changes the types and brings a
        // fresh startForeground on the CALL channel.
        keep("text", "два");

        Notification foreground = shadowOf(phone.service.get()).getLastForegroundNotification();
        assertEquals("один", foreground.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("два", phone.notice(Notices.ID_SERVICE).extras.getString(Notification.EXTRA_TEXT));

        keep("mode", "call");
        foreground = shadowOf(phone.service.get()).getLastForegroundNotification();
        assertEquals(Notices.CALL, foreground.getChannelId());
    }

    @Test
    public void aStartWithoutExtrasEndsTheService() {
        // An Intent without extras goes straight to startCommand, bypassing LampaService.keep. The
        // service is expected to stop itself and leave running null.
        ServiceController<LampaService> service =
            Robolectric.buildService(LampaService.class, new Intent()).create().startCommand(0, 1);

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(LampaService.running);
    }
}
