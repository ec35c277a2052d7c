/*
 * Drives a newly created parent account through the sign-in activity's onboarding screens, one
 * journey per test, against the server's backend object. newAccount fills in and submits the
 * sign-up form. newAccountWithPin carries on with the e-mailed code, dismisses the plan offer and
 * sets a PIN, so the later tests start on the student or child screens. The backend is read both
 * for codes the app would receive by mail and to check what the app stored. The test that changes
 * the default time zones restores them in a finally block.
 */
package com.branetro.ui.signin;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import au.com.branetro.R;

import com.branetro.ui.AddChildDetailsFragment;
import com.branetro.ui.AssignPinFragment;
import com.branetro.ui.MainActivityParent;
import com.branetro.ui.StandInBase;
import com.branetro.ui.accountverification.AccountVerificationFragment;
import com.branetro.ui.claimstudents.ClaimStudentsFragment;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Onboarding jobs of a parent who has just created an account: code, PIN, plan, students and children. */
public class NewAccountOnboardingTest extends StandInBase {

    @Before
    public void startApp() {
        start();
    }

    /** Creates the account from the welcome screen; the app signs in with it and asks for the e-mailed code. */
    private static SignInActivity newAccount(String email) {
        // Password and confirmation match and are nine characters long, so the sign-up form's
        // length and match checks pass and submit is enabled.
        SignInActivity a = signInActivity();
        click(a, R.id.button_create_an_account);
        click(a, R.id.button_accept_privacy_policy);
        type(a, R.id.edit_text_email, email);
        type(a, R.id.edit_text_password, "secret123");
        type(a, R.id.edit_text_password_confirm, "secret123");
        type(a, R.id.edit_text_first_name, "Nell");
        type(a, R.id.edit_text_last_name, "Newman");
        click(a, R.id.button_submit);
        return a;
    }

    /** A new account verified and with its PIN: on to the plan offer (closed: no store here) and the students. */
    private static SignInActivity newAccountWithPin(String email) {
        SignInActivity a = newAccount(email);
        // The code is read straight from the backend for this email, because the test cannot read
        // mail.
        type(a, R.id.invisibleEditText, server.backend.verificationCode(email));
        click(a, R.id.button_submit);
        // After verification, the offer is dismissed through its positive button before the PIN is
        // typed.
        click(a, R.id.positive);
        // 2580 is not one of the easy PINs refused in the PIN test, so it is accepted and stored.
        type(a, R.id.invisibleEditText, "2580");
        click(a, R.id.button_submit);
        return a;
    }

    @Test
    public void accountIsVerifiedWithTheEmailedCodeAfterAWrongOneAndAResend() {
        SignInActivity a = newAccount("vic@example.com");
        assertTrue(screen(a) instanceof AccountVerificationFragment);
        // Picks a code that surely differs from the real one: if the backend's code is 000000 it
        // types 111111, otherwise 000000, so the first submit always fails.
        type(a, R.id.invisibleEditText, "000000".equals(server.backend.verificationCode("vic@example.com")) ? "111111" : "000000");
        click(a, R.id.button_submit);
        assertEquals("The verification code is incorrect", ((TextView) view(a, R.id.text_error_message)).getText().toString());

        // The current code is kept so the test can show that the resend replaces it rather than
        // repeating it.
        String first = server.backend.verificationCode("vic@example.com");
        TextView resend = (TextView) view(a, R.id.text_resend_code);
        Spanned link = (Spanned) resend.getText();
        // The resend text is a spanned link, so its first ClickableSpan is fired directly, as a
        // tap on the link would fire it. settle() then lets the resend finish before the code is
        // read again.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(resend);
        settle();
        String renewed = server.backend.verificationCode("vic@example.com");
        assertNotEquals(first, renewed);

        type(a, R.id.invisibleEditText, renewed);
        click(a, R.id.button_submit);
        // Only the renewed code is accepted here, as the backend user's verified flag and the move
        // to the PIN screen both show.
        assertTrue(server.backend.findByUsername("vic@example.com").verified);
        assertTrue(screen(a) instanceof AssignPinFragment);
    }

    @Test
    public void parentPinRefusesEasyPinsAndStoresTheChosenOne() {
        SignInActivity a = newAccount("pip@example.com");
        type(a, R.id.invisibleEditText, server.backend.verificationCode("pip@example.com"));
        click(a, R.id.button_submit);
        click(a, R.id.positive);
        // Each of the five weak PINs is submitted in turn and must show the same not-secure error.
        for (String easy : new String[] {"1234", "0000", "1111", "1212", "7777"}) {
            type(a, R.id.invisibleEditText, easy);
            click(a, R.id.button_submit);
            assertEquals(a.getString(R.string.pin_not_secure_error), ((TextView) view(a, R.id.text_error_message)).getText().toString());
        }
        // None of them reached the backend: the user's PIN is still null.
        assertNull(server.backend.findByUsername("pip@example.com").pin);

        type(a, R.id.invisibleEditText, "2580");
        click(a, R.id.button_submit);
        assertEquals("2580", server.backend.findByUsername("pip@example.com").pin);
    }

    @Test
    public void planOfferGoesThroughBillingWhichIsUnpaidHereAndTheFreePlanContinues() {
        SignInActivity a = newAccountWithPin("pia@example.com");
        // Premium's products were asked for (the catalogue, then the store, which answers unavailable)
        assertTrue(server.requestLog().stream().anyMatch(r -> r.startsWith("GET") && r.contains("/catalog")));
        // No request went to the Google payment path, so no purchase was sent before the offer
        // closed.
        assertTrue(server.requestLog().stream().noneMatch(r -> r.contains("/payments/google")));
        // the offer closed and onboarding went on
        assertTrue(String.valueOf(screen(a)), screen(a) instanceof ClaimStudentsFragment || screen(a) instanceof AddChildDetailsFragment);
    }

    @Test
    public void studentsLinkedToTheParentsEmailAreClaimedWithADateOfBirth() {
        // The student is seeded under the parent's email before the account exists, which is what
        // brings up the claim screen after the PIN.
        Backend.Student ari = server.backend.seedStudent("sue@example.com", "US", "Ari", "Jones", "Springfield Primary");
        SignInActivity a = newAccountWithPin("sue@example.com");
        assertTrue(screen(a) instanceof ClaimStudentsFragment);
        // The first submit is followed by opening the birth-date picker, confirming its
        // preselected date and submitting again.
        click(a, R.id.button_submit);
        click(a, R.id.edit_text_birth_date);
        click(a, R.id.confirm_button);
        click(a, R.id.button_submit);

        // The seeded student object itself is marked claimed, and the zone's members gain a
        // matching user with the picker's default date.
        assertTrue(ari.claimed);
        List<Backend.User> members = server.backend.members(server.backend.findByUsername("sue@example.com").zoneId);
        assertTrue(members.stream().anyMatch(m -> "Ari".equals(m.firstName) && "2010-01-02".equals(m.dateOfBirth)));
        Intent next = nextStartedActivity();
        assertEquals(MainActivityParent.class.getName(), next.getComponent().getClassName());
        // The default of false means the extra must be present and true, as for a new account. The
        // existing-account test uses the opposite default.
        assertTrue(next.getBooleanExtra("FIRST_LAUNCH", false));
    }

    @Test
    public void childrenAddedDuringOnboardingSaveAndAddAnotherThenSkip() {
        SignInActivity a = newAccountWithPin("cal@example.com");
        assertTrue(screen(a) instanceof AddChildDetailsFragment);
        type(a, R.id.edit_text_first_name, "Kim");
        type(a, R.id.edit_text_last_name, "Newman");
        // Save-and-add-another stores the child and reopens an empty form, which the test checks
        // through the blank first-name field.
        click(a, R.id.button_save_and_add_another_child);
        assertTrue(screen(a) instanceof AddChildDetailsFragment);
        assertEquals("", ((TextView) view(a, R.id.edit_text_first_name)).getText().toString());
        // Skipping the second, empty form ends onboarding without losing the child already saved.
        click(a, R.id.text_skip);

        String zoneId = server.backend.findByUsername("cal@example.com").zoneId;
        assertTrue(server.backend.members(zoneId).stream().anyMatch(m -> "Kim".equals(m.firstName)));
        assertEquals(MainActivityParent.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void childsDateOfBirthIsTheDefaultDayPickedEastOfUtc() {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        org.joda.time.DateTimeZone jodaZone = org.joda.time.DateTimeZone.getDefault();
        try {
            // Both the JDK and the Joda-Time defaults move to a zone ahead of UTC. The finally
            // block restores both, so later tests in the same JVM are unaffected.
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Australia/Sydney"));
            org.joda.time.DateTimeZone.setDefault(org.joda.time.DateTimeZone.forID("Australia/Sydney"));
            SignInActivity a = newAccountWithPin("syd@example.com");
            assertTrue(screen(a) instanceof AddChildDetailsFragment);
            type(a, R.id.edit_text_first_name, "Kim");
            type(a, R.id.edit_text_last_name, "Newman");
            click(a, R.id.edit_text_date_of_birth);
            click(a, R.id.confirm_button); // the preselected default date
            click(a, R.id.button_save_and_continue);

            List<Backend.User> members = server.backend.members(server.backend.findByUsername("syd@example.com").zoneId);
            // The stored date must equal the date the picker preselected, the one the claim test
            // also expects, so the zone ahead of UTC must not shift it to a neighbouring day.
            assertEquals("2010-01-02", members.stream().filter(m -> "Kim".equals(m.firstName)).findFirst().get().dateOfBirth);
        } finally {
            java.util.TimeZone.setDefault(zone);
            org.joda.time.DateTimeZone.setDefault(jodaZone);
        }
    }
}
