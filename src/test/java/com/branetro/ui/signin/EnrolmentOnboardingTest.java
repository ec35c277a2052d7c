package com.branetro.ui.signin;

import android.app.Activity;
import android.content.Intent;

import au.com.branetro.R;

import com.branetro.app.App;
import com.branetro.ui.AddChildDetailsFragment;
import com.branetro.ui.MainActivityDevice;
import com.branetro.ui.StandInBase;
import com.branetro.ui.signin.activities.SelectOwnerActivity;
import com.branetro.ui.signin.fragments.LocationOnBoardingFragment;
import com.branetro.ui.signin.fragments.WhoIsUsingThisDeviceFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Onboarding jobs that make this phone a child's protected device. */
public class EnrolmentOnboardingTest extends StandInBase {

    @Before
    public void startApp() {
        // Each test needs the app started before any account is seeded or any screen is opened.
        start();
    }

    /** The parent signs in and chooses to protect this device: SignInActivity asks SelectOwnerActivity for its owner. */
    private static ShadowActivity.IntentForResult protectThisDevice(SignInActivity a) {
        assertTrue(screen(a) instanceof WhoIsUsingThisDeviceFragment);
        click(a, R.id.button_protect_this_device);
        // The tap starts SelectOwnerActivity for a result; the returned request keeps the intent
        // and request code needed to answer it later.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SelectOwnerActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    /** SelectOwnerActivity as it runs for the request, until it finishes. */
    private static Activity selectOwner(ShadowActivity.IntentForResult request) {
        Activity owner = Robolectric.buildActivity(SelectOwnerActivity.class, request.intent).setup().get();
        // settle lets the activity load the zone's children; with none, it may already be
        // finishing when returned.
        settle();
        return owner;
    }

    @Test
    public void protectThisDeviceAsksWhichChildUsesIt() {
        server.backend.seedAccount("ann@example.com", "secret123", "Ann", "Able");
        SignInActivity a = signedInOnScreen("ann@example.com");
        ShadowActivity.IntentForResult request = protectThisDevice(a);
        // The request code and extras are what SelectOwnerActivity is handed: the parent's zone,
        // the token, and permission to go back.
        assertEquals(10002, request.requestCode);
        assertEquals(server.backend.findByUsername("ann@example.com").zoneId, request.intent.getStringExtra("CURRENT_USER_ZONE_ID"));
        assertNotNull(request.intent.getSerializableExtra("AUTH_TOKEN"));
        assertTrue(request.intent.getBooleanExtra("EXTRA_CAN_GO_BACK", false));
    }

    @Test
    public void deviceIsEnrolledForAPickedOrAddedChildAndLocationIsOffered() {
        server.backend.seedAccount("eve@example.com", "secret123", "Eve", "Evans");
        server.backend.seedChild("eve@example.com", "Kim", "Evans", "2012-03-04");
        String zoneId = server.backend.findByUsername("eve@example.com").zoneId;
        SignInActivity a = signedInOnScreen("eve@example.com");
        ShadowActivity.IntentForResult request = protectThisDevice(a);
        Activity owner = selectOwner(request);

        // Adding Lou through the owner screen creates the member on the server and returns to the
        // children list.
        click(owner, R.id.add_button);
        type(owner, R.id.first_name, "Lou");
        type(owner, R.id.last_name, "Evans");
        click(owner, R.id.next);
        assertTrue(server.backend.members(zoneId).stream().anyMatch(m -> "Lou".equals(m.firstName)));
        assertTrue(shown(owner, R.id.child_list_view));

        Backend.User lou = server.backend.members(zoneId).stream().filter(m -> "Lou".equals(m.firstName)).findFirst().get();
        clickText(owner, "Lou Evans");
        // Picking a child finishes the owner screen with RESULT_OK and enrols the device for that
        // child.
        assertTrue(owner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(owner).getResultCode());
        assertEquals(lou.id, server.backend.devicesOf(zoneId).get(0).ownerId);
        assertTrue(App.get().deviceRepository.isEnrolled());

        // The result is fed back by hand with the request's intent, so it reaches SignInActivity
        // under the same request code.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        settle();
        assertTrue(screen(a) instanceof LocationOnBoardingFragment);
    }

    @Test
    public void withNoChildrenOneIsAddedAndTheDeviceEnrolledForIt() {
        server.backend.seedAccount("ned@example.com", "secret123", "Ned", "North");
        String zoneId = server.backend.findByUsername("ned@example.com").zoneId;
        SignInActivity a = signedInOnScreen("ned@example.com");
        ShadowActivity.IntentForResult request = protectThisDevice(a);
        Activity owner = selectOwner(request);
        assertTrue(owner.isFinishing());
        // With no children, the owner screen ends at once with result code 20001 instead of
        // offering a list.
        assertEquals(20001, shadowOf(owner).getResultCode());

        // Given that code, SignInActivity shows the add-child form, and saving it both creates Joy
        // and enrols the device for her.
        shadowOf(a).receiveResult(request.intent, 20001, null);
        settle();
        assertTrue(screen(a) instanceof AddChildDetailsFragment);
        type(a, R.id.edit_text_first_name, "Joy");
        type(a, R.id.edit_text_last_name, "North");
        click(a, R.id.button_save_and_continue);
        Backend.User joy = server.backend.members(zoneId).stream().filter(m -> "Joy".equals(m.firstName)).findFirst().get();
        assertEquals(joy.id, server.backend.devicesOf(zoneId).get(0).ownerId);
        assertTrue(screen(a) instanceof LocationOnBoardingFragment);
    }

    @Test
    public void locationReportingSkippedOpensTheChildFace() {
        server.backend.seedAccount("sky@example.com", "secret123", "Sky", "Stone");
        server.backend.seedChild("sky@example.com", "Bo", "Stone", "2013-04-05");
        SignInActivity a = signedInOnScreen("sky@example.com");
        ShadowActivity.IntentForResult request = protectThisDevice(a);
        clickText(selectOwner(request), "Bo Stone");
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        settle();
        assertTrue(screen(a) instanceof LocationOnBoardingFragment);

        // Skipping location starts the child's main screen as a fresh task and leaves location
        // reporting off.
        click(a, R.id.cancel);
        Intent next = nextStartedActivity();
        assertEquals(MainActivityDevice.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(App.get().preferences.isLocationReportingEnabled());
    }
}
