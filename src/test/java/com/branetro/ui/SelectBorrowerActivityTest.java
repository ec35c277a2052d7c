/*
 * Follows a child device through choosing a borrower and then both ways to borrow. Sending a
 * request with a message stores a device-borrow notification for the parent's zone. Borrowing at
 * once takes the parent's PIN: a wrong PIN shows a dialog and leaves the device unborrowed. The
 * right PIN finishes the screen and sets the borrower, with an end about an hour away. The chosen
 * intent is reused to build a second request screen for the PIN path.
 */
package com.branetro.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;


import au.com.branetro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Borrow the device by request, choosing the borrower, or at once with the PIN. */
public class SelectBorrowerActivityTest extends ChildDeviceBase {

    @Test
    public void borrowerChosenThenRequestSentOrBorrowedAtOnceWithTheParentPin() {
        enrol(true);
        ActivityController<SelectBorrowerActivity> select = Robolectric.buildActivity(SelectBorrowerActivity.class).setup();
        // The list fills after setup, so the test waits for the parent's name; the other name must
        // not be offered.
        assertTrue(awaitTrue(() -> texts(select.get().getWindow().getDecorView()).contains("Pat Parent")));
        assertFalse(texts(select.get().getWindow().getDecorView()).contains("Kim Smith"));
        tapText(select.get().getWindow().getDecorView(), "Pat Parent");
        // Choosing a borrower starts the request screen for a result, carrying the borrower's id.
        ShadowActivity.IntentForResult chosen = shadowOf(select.get()).getNextStartedActivityForResult();
        assertEquals(parent.id, chosen.intent.getStringExtra("BORROWING_USER_ID"));

        // By request: the parent gets a to-do with the child's message
        RequestBorrowActivity request = Robolectric.buildActivity(RequestBorrowActivity.class, chosen.intent).setup().get();
        assertEquals("Pat can borrow this device now with their PIN.", ((android.widget.TextView) request.findViewById(R.id.text_borrow_label)).getText().toString());
        ((EditText) request.findViewById(R.id.request_borrow_edit_text)).setText("For the school trip");
        request.findViewById(R.id.button_submit_request).performClick();
        assertTrue(awaitTrue(request::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
        assertEquals("Borrow request successful", ShadowToast.getTextOfLatestToast());
        List<Backend.Notification> sent = server.backend.notificationsOf(parent.zoneId);
        assertEquals("DEVICE_BORROW_REQUEST", sent.get(0).type);
        assertEquals(parent.id, sent.get(0).details.get("borrowerUserId").getAsString());
        assertEquals("For the school trip", sent.get(0).description);
        // Passing the OK result back to the selection screen is what finishes it.
        shadowOf(select.get()).receiveResult(chosen.intent, Activity.RESULT_OK, null);
        assertTrue(select.get().isFinishing());

        // At once with the PIN: a wrong one is refused, the right one borrows the device for an hour
        request = Robolectric.buildActivity(RequestBorrowActivity.class, chosen.intent).setup().get();
        request.findViewById(R.id.button_enter_pin).performClick();
        Intent withPin = shadowOf(request).getNextStartedActivityForResult().intent;
        BorrowWithPinActivity pin = Robolectric.buildActivity(BorrowWithPinActivity.class, withPin).setup().get();
        EditText pinField = pin.findViewById(R.id.invisibleEditText);
        pinField.setText("9999");
        assertTrue(awaitTrue(() -> shownDialog() != null));
        assertFalse(pin.isFinishing());
        assertNull(device.borrowerId);
        shownDialog().dismiss();

        // Four digits are enough to submit; no button is tapped.
        pinField.setText("1234");
        assertTrue(awaitTrue(pin::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertEquals("Device was borrowed", ShadowToast.getTextOfLatestToast());
        assertEquals(parent.id, device.borrowerId);
        // The end must be within 60 seconds of an hour from now, which allows for the time the
        // test takes; an end 30 seconds early still passes.
        Instant inAnHour = Instant.now().plus(1, ChronoUnit.HOURS);
        assertTrue(Math.abs(ChronoUnit.SECONDS.between(inAnHour, device.borrowEnd)) < 60);
    }
}
