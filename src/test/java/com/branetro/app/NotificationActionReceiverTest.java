package com.branetro.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;

import com.branetro.ui.ChildDeviceBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ask for more play time from the play-ending notification (issue 11, job 8). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotificationActionReceiverTest extends ChildDeviceBase {

    @Test
    public void extendActionAsksTheParentForMorePlayTime() throws Exception {
        enrol(true);
        StickyService sticky = Robolectric.buildService(StickyService.class).create().get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification ending = sticky.buildPlayTimeEndingNotification(5);
        notifications.notify(20002, ending);
        assertEquals(app.getString(au.com.branetro.R.string.notification_play_ending_button), ending.actions[0].title.toString());

        PendingIntent extend = ending.actions[0].actionIntent;
        extend.send();
        assertTrue(awaitTrue(() -> !server.backend.notificationsOf(parent.zoneId).isEmpty()));
        assertTrue(awaitTrue(() -> "Request sent".equals(ShadowToast.getTextOfLatestToast())));
        List<Backend.Notification> sent = server.backend.notificationsOf(parent.zoneId);
        assertEquals("ROUTINE_OVERRIDE_REQUEST", sent.get(0).type);
        assertEquals("PLAY", sent.get(0).details.get("accessType").getAsString());
        assertEquals(app.getString(au.com.branetro.R.string.extend_play_qtc_message), sent.get(0).description);
        assertEquals(null, shadowOf(notifications).getNotification(20002));
    }
}
