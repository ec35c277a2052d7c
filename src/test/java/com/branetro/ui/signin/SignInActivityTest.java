/*
 * Walks the sign-in activity's entry paths against the server's backend: the welcome carousel,
 * signing in with wrong, unknown and pending accounts, password reset, the privacy policy, account
 * creation with its field checks, and the screens after a successful sign-in. Each test seeds the
 * accounts it needs, drives the views through click and type, then checks both the shown screen
 * and what the backend recorded. signInWith stops with only the email typed, so a test can trigger
 * the checks that run when focus leaves that field. One test builds its own activity controller so
 * it can pause and resume the activity.
 */
package com.branetro.ui.signin;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import au.com.branetro.R;

import com.branetro.app.App;
import com.branetro.ui.MainActivityDevice;
import com.branetro.ui.StandInBase;
import com.branetro.ui.MainActivityParent;
import com.branetro.ui.WelcomeFragment;
import com.branetro.ui.accountverification.AccountVerificationFragment;
import com.branetro.ui.signin.fragments.PasswordResetFragment;
import com.branetro.ui.signin.fragments.PrivacyPolicyFragment;
import com.branetro.ui.signin.fragments.SignInFragment;
import com.branetro.ui.signin.fragments.SignUpFragment;
import com.branetro.ui.signin.fragments.WhoIsUsingThisDeviceFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Onboarding jobs hosted by SignInActivity from its welcome screen up to the choice of who uses the device. */
public class SignInActivityTest extends StandInBase {

    @Before
    public void startApp() {
        start();
    }

    /** The sign-in screen, with this email typed. */
    private static SignInActivity signInWith(String email) {
        SignInActivity a = signInActivity();
        click(a, R.id.button_sign_in);
        type(a, R.id.edit_text_email, email);
        return a;
    }

    @Test
    public void welcomeCarouselLeadsToSignInAndToCreatingAnAccount() {
        SignInActivity a = signInActivity();
        assertTrue(screen(a) instanceof WelcomeFragment);
        // The carousel pager's adapter holds exactly five pages.
        assertEquals(5, ((ViewPager2) view(a, R.id.view_pager)).getAdapter().getItemCount());

        click(a, R.id.button_sign_in);
        assertTrue(screen(a) instanceof SignInFragment);
        // Back from the sign-in form returns to the welcome screen. settle() lets the fragment
        // change finish before the check.
        a.onBackPressed();
        settle();
        assertTrue(screen(a) instanceof WelcomeFragment);

        click(a, R.id.button_create_an_account);
        // The policy is looked for among all attached fragments rather than read through
        // screen(a).
        assertNotNull(a.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PrivacyPolicyFragment).findFirst().orElse(null));
    }

    @Test
    public void wrongPasswordIsRefusedAndAnUnknownEmailOffersToCreateTheAccount() {
        server.backend.seedAccount("wes@example.com", "secret123", "Wes", "Wright");
        SignInActivity a = signInActivity();
        signInOnScreen(a, "wes@example.com", "wrong-one");
        // The dialog texts are also the failure message, so a miss shows what was actually
        // displayed. The form stays on the sign-in screen.
        assertTrue(dialogTexts(), dialogTexts().contains(a.getString(R.string.error_details_incorrect)));
        assertTrue(screen(a) instanceof SignInFragment);

        type(a, R.id.edit_text_email, "nobody@example.com");
        // Moving focus to the password field is what makes the app check the typed email, here one
        // the backend does not know.
        view(a, R.id.edit_text_password).requestFocus();
        settle();
        assertEquals(a.getString(R.string.account_not_registered), String.valueOf(((TextInputLayout) view(a, R.id.input_layout_email)).getError()));
        click(a, R.id.text_create_account);
        click(a, R.id.button_accept_privacy_policy);
        assertTrue(screen(a) instanceof SignUpFragment);
        // The refused email is carried over into the sign-up form.
        assertEquals("nobody@example.com", ((TextView) view(a, R.id.edit_text_email)).getText().toString());
    }

    @Test
    public void pendingRegistrationResendsTheActivationEmail() {
        server.backend.seedPendingAccount("pia@example.com", "secret123", "Pia", "Page");
        SignInActivity a = signInWith("pia@example.com");
        // Leaving the email field for a pending account raises a reminder dialog. Its neutral
        // button asks the server to send the activation mail again, which the toast and the
        // request log confirm.
        view(a, R.id.edit_text_password).requestFocus();
        settle();
        AlertDialog reminder = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(reminder.isShowing());
        reminder.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals(a.getString(R.string.request_has_been_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requestLog().toString(), server.requestLog().toString().contains("reissue-temp-activation"));
    }

    @Test
    public void forgottenPasswordIsResetForTheTypedEmail() {
        server.backend.seedAccount("ray@example.com", "secret123", "Ray", "Reed");
        SignInActivity a = signInWith("ray@example.com");
        click(a, R.id.text_forgot_password);
        assertTrue(screen(a) instanceof PasswordResetFragment);
        // The reset screen opens with the email already typed on the sign-in form.
        assertEquals("ray@example.com", ((TextView) view(a, R.id.username)).getText().toString());

        // The same button first sends the reset and then, once the success message shows, returns
        // to sign-in.
        click(a, R.id.button);
        assertTrue(shown(a, R.id.success_message));
        click(a, R.id.button);
        assertTrue(screen(a) instanceof SignInFragment);
    }

    @Test
    public void privacyPolicyRejectOnlyClosesItAcceptGoesOn() {
        SignInActivity a = signInActivity();
        click(a, R.id.button_create_an_account);
        click(a, R.id.button_reject_privacy_policy);
        // Rejecting removes the policy, so its reject button is no longer shown, and leaves the
        // welcome screen in place. Accepting on a second try opens sign-up.
        assertFalse(shown(a, R.id.button_reject_privacy_policy));
        assertTrue(screen(a) instanceof WelcomeFragment);

        click(a, R.id.button_create_an_account);
        click(a, R.id.button_accept_privacy_policy);
        assertTrue(screen(a) instanceof SignUpFragment);
    }

    @Test
    public void privacyPolicyStaysOpenWhileTheAppIsAway() {
        // A controller is built here instead of using signInActivity(), so the test can stop and
        // restart the activity while the policy is open.
        ActivityController<SignInActivity> c = Robolectric.buildActivity(SignInActivity.class).setup();
        settle();
        click(c.get(), R.id.button_create_an_account);
        c.pause().stop(); // e.g. its terms link opened the browser
        // After the restart, the policy's accept button must still work and lead to sign-up.
        c.start().resume();
        settle();
        click(c.get(), R.id.button_accept_privacy_policy);
        assertTrue(screen(c.get()) instanceof SignUpFragment);
    }

    @Test
    public void createAccountChecksItsFieldsAndTheAccountCanSignIn() {
        server.backend.seedAccount("taken@example.com", "secret123", "Tia", "Taken");
        SignInActivity a = signInActivity();
        click(a, R.id.button_create_an_account);
        click(a, R.id.button_accept_privacy_policy);
        type(a, R.id.edit_text_email, "taken@example.com");
        type(a, R.id.edit_text_password, "short");
        // The taken email is flagged once another field has been typed into.
        assertEquals(a.getString(R.string.you_already_have_an_account), String.valueOf(((TextInputLayout) view(a, R.id.input_layout_email)).getError()));
        type(a, R.id.edit_text_password_confirm, "short");
        type(a, R.id.edit_text_first_name, "Nell");
        // A five-character password fails the minimum length, which the error text receives as 8.
        assertEquals(a.getString(R.string.password_length_error, 8), String.valueOf(((TextInputLayout) view(a, R.id.input_layout_password_confirm)).getError()));
        type(a, R.id.edit_text_password, "secret123");
        type(a, R.id.edit_text_password_confirm, "secret124");
        type(a, R.id.edit_text_last_name, "Newman");
        // With the length fixed, a differing confirmation gives the mismatch error on the confirm
        // field.
        assertEquals(a.getString(R.string.passwords_do_not_match), String.valueOf(((TextInputLayout) view(a, R.id.input_layout_password_confirm)).getError()));
        type(a, R.id.edit_text_email, "nell@example.com");
        // A free email alone does not enable submit while the passwords still differ. Matching
        // them does.
        assertFalse(view(a, R.id.button_submit).isEnabled());

        type(a, R.id.edit_text_password_confirm, "secret123");
        assertTrue(view(a, R.id.button_submit).isEnabled());
        click(a, R.id.button_submit);
        Backend.User created = server.backend.findByUsername("nell@example.com");
        assertEquals("Newman", created.lastName);
        // No country was typed, yet the created user's country is set.
        assertEquals("United States", created.country);
        // signed in with it: the new account is asked for its e-mailed code
        assertTrue(screen(a) instanceof AccountVerificationFragment);
    }

    @Test
    public void legacyEnrolledDeviceIsMigratedAtSignIn() {
        server.backend.seedAccount("lou@example.com", "secret123", "Lou", "Lane");
        server.backend.seedChild("lou@example.com", "Max", "Lane", "2012-01-02");
        Backend.Device legacy = server.backend.seedLegacyEnrolment("lou@example.com", "Max", 5151);
        // what an earlier version of the app left, with a token the server no longer takes: the parent signs in for it
        App app = App.get();
        // The preferences are committed before app.onCreate() runs again, so the App starts from a
        // stored device id, enrolment flag, uuid and token.
        app.preferences.getStore().edit().putInt("device_id", 5151).putBoolean("is_enrolled", true)
            .putString("device_uuid", legacy.id).putString("auth_token", "expired").commit();
        app.onCreate();
        // The intent carries the same device id, 5151, as the stored preferences and the backend's
        // legacy enrolment.
        SignInActivity a = signInActivity(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class).putExtra("EXTRA_MDM_DEVICEID", 5151));
        signInOnScreen(a, "lou@example.com", "secret123");
        assertEquals(MainActivityDevice.class.getName(), nextStartedActivity().getComponent().getClassName());
        // Signing in opens the device activity, gives the legacy device a token on the backend and
        // leaves the app enrolled.
        assertNotNull(legacy.token);
        assertTrue(App.get().deviceRepository.isEnrolled());
    }

    @Test
    public void manageMyFamilyEntersTheParentApp() {
        server.backend.seedAccount("pam@example.com", "secret123", "Pam", "Parent");
        SignInActivity a = signedInOnScreen("pam@example.com");
        assertTrue(screen(a) instanceof WhoIsUsingThisDeviceFragment);
        click(a, R.id.button_manage_my_family);
        // the plan offer closes with the store unavailable here, and the parent app opens
        Intent next = nextStartedActivity();
        assertEquals(MainActivityParent.class.getName(), next.getComponent().getClassName());
        // The default of true means the extra must be present and false for an existing account,
        // unlike for a new one.
        assertFalse(next.getBooleanExtra("FIRST_LAUNCH", true));
        // The sign-in activity finishes, and the parent repository holds a login for the same zone
        // as the backend user.
        assertTrue(a.isFinishing());
        assertTrue(App.get().parentRepository.isLoggedIn());
        assertEquals(server.backend.findByUsername("pam@example.com").zoneId, App.get().parentRepository.getZoneId());
    }
}
