/*
 * Checks four screens, each built directly with Robolectric. The help page for a parent without a
 * PIN links out to the portal and closes from its back button. PIN creation either hands a 4-digit
 * PIN back to its caller or saves a member's PIN on the server, depending on the extras it gets.
 * Password editing validates the input before changing the password on the server. Results are
 * read from the activity shadows, the backend user record and the latest toast.
 */
package com.branetro.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.branetro.R;

import com.branetro.app.App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help without a parent PIN, a new 4-digit PIN, a member's PIN and the parent's password changed. */
public class PinAndPasswordScreensTest extends StandInBase {

    @Test
    public void noParentPinHelpLinksToThePortal() {
        App app = start();
        NoParentPinHelpActivity help = Robolectric.buildActivity(NoParentPinHelpActivity.class).setup().get();
        assertEquals(app.getString(R.string.change_pin), ((TextView) help.findViewById(R.id.nav_bar_title)).getText().toString());
        // Tapping the link in the last instruction part must start a view intent for the portal
        // address.
        tapLink(help.findViewById(R.id.create_parent_pin_instruction_part4));
        Intent portal = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertEquals(Uri.parse("https://portal.example"), portal.getData());
        help.findViewById(R.id.nav_bar_back).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void newPinIsHandedBackWithItsDigitsShown() {
        App app = start();
        // With a caller screen name and no member id, the finished PIN is returned to the caller
        // rather than saved.
        Intent intent = new Intent(app, PinCreationActivity.class).putExtra("CALLER_SCREEN_NAME", "USER_DETAILS");
        PinCreationActivity activity = Robolectric.buildActivity(PinCreationActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.pin_creation_instruction, 4), ((TextView) activity.findViewById(R.id.instructions)).getText().toString());
        ((EditText) activity.findViewById(R.id.invisibleEditText)).setText("258");
        assertEquals("8", ((TextView) activity.findViewById(R.id.pin2)).getText().toString());
        ((EditText) activity.findViewById(R.id.invisibleEditText)).append("0");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("2580", shadowOf(activity).getResultIntent().getStringExtra("EXTRA_PIN"));
    }

    @Test
    public void membersPinIsChangedOnTheServer() {
        App app = start();
        signIn(app, "member-pin@example.com");
        Backend.User child = server.backend.seedChild("member-pin@example.com", "Ari", "Parent", "2011-05-06");
        // With a member id, the screen shows the enter-new-PIN wording and sends the new PIN to
        // the server for that child.
        Intent intent = new Intent(app, PinCreationActivity.class).putExtra("EXTRA_MEMBER_ID", child.id);
        PinCreationActivity activity = Robolectric.buildActivity(PinCreationActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.enter_new_pin, 4), ((TextView) activity.findViewById(R.id.instructions)).getText().toString());
        ((EditText) activity.findViewById(R.id.invisibleEditText)).setText("9630");
        // The save goes through the server, so the test waits for the screen to finish before
        // reading the child's stored PIN.
        await(activity::isFinishing);
        assertEquals("9630", child.pin);
        assertEquals(app.getString(R.string.pin_change_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parentsPasswordIsCheckedThenChangedOnTheServer() {
        App app = start();
        Backend.User parent = signIn(app, "password@example.com");
        PasswordEditActivity activity = Robolectric.buildActivity(PasswordEditActivity.class).setup().get();
        Button submit = activity.findViewById(R.id.button_submit);
        EditText password = activity.findViewById(R.id.new_password);
        EditText confirmation = activity.findViewById(R.id.new_password_confirmation);

        // Five characters are under the 8-character minimum, so submit stays off and the error
        // text names the minimum.
        password.setText("short");
        assertFalse(submit.isEnabled());
        assertEquals(app.getString(R.string.at_least_characters, 8), ((TextView) activity.findViewById(R.id.new_password_error)).getText().toString());
        password.setText("new-secret-1");
        // A confirmation that differs by a single character also keeps submit off.
        confirmation.setText("new-secret-2");
        assertFalse(submit.isEnabled());
        confirmation.setText("new-secret-1");
        assertTrue(submit.isEnabled());

        submit.performClick();
        await(activity::isFinishing);
        // The backend record is checked, so a password changed only on the device would fail this
        // test.
        assertEquals("new-secret-1", parent.password);
        assertEquals(app.getString(R.string.change_password_success_message), ShadowToast.getTextOfLatestToast());
    }
}
