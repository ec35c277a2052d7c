/*
 * Sends an access-change request from an enrolled child device, first offline and then online.
 * Offline, the send is refused with a toast, the screen stays open and no notification is stored.
 * After the saved network info is restored, sending again closes the screen and stores one
 * routine-override notification for the parent's zone.
 */
package com.branetro.ui;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import au.com.branetro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Request an access change with a message. */
public class RequestAccessChangeActivityTest extends ChildDeviceBase {

    @Test
    public void sendsTheChosenAccessWithTheMessageAndRefusesOffline() {
        enrol(true);
        RequestAccessChangeActivity screen = Robolectric.buildActivity(RequestAccessChangeActivity.class).setup().get();
        // The Play option is hidden; the description checked at the end names Play as the access
        // being changed from.
        assertEquals(View.GONE, screen.findViewById(R.id.check_play).getVisibility());
        screen.findViewById(R.id.check_study).performClick();
        ((EditText) screen.findViewById(R.id.comment)).setText("Homework due tomorrow");

        // Offline: refused with a message, nothing sent
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network info is kept so it can be restored after the offline step.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.findViewById(R.id.send_button).performClick();
        assertEquals("Network not available", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertTrue(server.backend.notificationsOf(parent.zoneId).isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        screen.findViewById(R.id.send_button).performClick();
        assertTrue(awaitTrue(screen::isFinishing));
        assertEquals("Request has been sent", ShadowToast.getTextOfLatestToast());
        List<Backend.Notification> sent = server.backend.notificationsOf(parent.zoneId);
        assertEquals(1, sent.size());
        assertEquals("ROUTINE_OVERRIDE_REQUEST", sent.get(0).type);
        assertEquals("STUDY", sent.get(0).details.get("accessType").getAsString());
        assertEquals(child.id, sent.get(0).details.get("requestingUserId").getAsString());
        // The description joins the from and to access names with the child's message.
        assertEquals("Change from Play to Study. Homework due tomorrow", sent.get(0).description);
    }
}
