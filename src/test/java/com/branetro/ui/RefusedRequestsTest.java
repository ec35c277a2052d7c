/*
 * Covers two refusals on an enrolled child device: an access-change request the backend rejects,
 * and a borrow-with-PIN attempt made with no network. Each test checks that a dialog appears and
 * that the screen stays open and usable. It also checks that nothing reaches the backend's
 * notifications or the device's borrower.
 */
package com.branetro.ui;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import au.com.branetro.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Requests the backend refuses or the phone cannot send. */
public class RefusedRequestsTest extends ChildDeviceBase {

    @Test
    public void accessRequestRefusedByTheBackendLeavesTheFormToTryAgain() {
        enrol(true);
        RequestAccessChangeActivity screen = Robolectric.buildActivity(RequestAccessChangeActivity.class).setup().get();
        screen.findViewById(R.id.check_school).performClick();
        // The token is cleared after the screen is built, so setup succeeds and only the send
        // fails.
        device.token = null; // the backend no longer knows this device

        screen.findViewById(R.id.send_button).performClick();
        // Progress shows straight after the tap, before the refusal arrives.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress).getVisibility());
        assertTrue(awaitTrue(() -> shownDialog() != null));
        assertFalse(screen.isFinishing());
        // Send button and comment field are enabled again after the error, so the form can be sent
        // a second time.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.send_button).getVisibility());
        assertTrue(screen.findViewById(R.id.send_button).isEnabled());
        assertTrue(screen.findViewById(R.id.comment).isEnabled());
        assertTrue(server.backend.notificationsOf(parent.zoneId).isEmpty());
    }

    @Test
    public void borrowOfflineIsRefusedAndThePinCleared() {
        enrol(true);
        Intent intent = new Intent(app, BorrowWithPinActivity.class)
            .putExtra("BORROWING_USER_ID", parent.id).putExtra("BORROWING_USER_FIRST_NAME", "Pat");
        BorrowWithPinActivity pin = Robolectric.buildActivity(BorrowWithPinActivity.class, intent).setup().get();
        assertTrue(texts(pin.getWindow().getDecorView()).contains("Pat, enter your PIN"));
        // The network is dropped only after the screen has shown the borrower's name, so it opens
        // normally and only the PIN check meets the offline state.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        EditText pinField = pin.findViewById(R.id.invisibleEditText);
        pinField.setText("1234");
        assertTrue(awaitTrue(() -> shownDialog() != null));
        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("Borrow unavailable offline"));
        // After the refusal the PIN field is emptied, so a retry starts with no digits.
        assertEquals("", pinField.getText().toString());
        assertFalse(pin.isFinishing());
        assertNull(device.borrowerId);
    }
}
