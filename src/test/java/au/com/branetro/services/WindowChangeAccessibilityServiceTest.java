/*
 * Drives the accessibility service through being enabled, connected, fed events and destroyed, and
 * checks what it reports on the EventBus. Each test first enrols the device without VPN consent.
 * The permissions screen is opened, the service is then marked enabled in secure settings and its
 * connection callback is run, and the permissions screen is expected to be started again showing
 * only missing permissions. Three events are delivered while this test is subscribed, and only the
 * two window-state changes are expected to be reported, in order. Destroying the service must
 * clear its running flag.
 */
package au.com.branetro.services;

import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.branetro.model.events.CurrentActivity;
import com.branetro.model.events.CurrentActivityChangeEvent;
import com.branetro.ui.ChildDeviceBase;
import com.branetro.ui.devicesettings.PermissionsActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The accessibility service tells the app which app is in front. */
public class WindowChangeAccessibilityServiceTest extends ChildDeviceBase {

    @Before
    public void enrol() {
        enrolWithoutVpnConsent();
    }

    /**
     * Filled by the subscriber below; JUnit builds a fresh test instance per test, so the list
     * starts empty each time.
     */
    private final List<CurrentActivity> reported = new ArrayList<>();

    @Subscribe
    public void onCurrentActivityChange(CurrentActivityChangeEvent e) {
        reported.add(e.getActivity());
    }

    @Test
    public void reportsEachAppThatComesToTheFront() {
        // The settings string has not been written yet, so the service must not count as
        // permitted.
        assertFalse(WindowChangeAccessibilityService.isPermitted(app));
        // The permissions screen waits for the service, to come back once it is on
        Robolectric.buildActivity(PermissionsActivity.class).setup();
        // The user turns the service on in the accessibility settings; the system binds it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "au.com.branetro/au.com.branetro.services.WindowChangeAccessibilityService");
        // Creates the service without a binding intent, which runs only onCreate.
        ServiceController<WindowChangeAccessibilityService> service = ServiceController.of(new WindowChangeAccessibilityService(), null).create();
        // onServiceConnected is protected in AccessibilityService, so reflection calls it as the
        // system would after binding.
        ReflectionHelpers.callInstanceMethod(service.get(), "onServiceConnected");
        assertTrue(WindowChangeAccessibilityService.isPermitted(app));
        assertTrue(WindowChangeAccessibilityService.isRunning());
        Intent back;
        // getNextStartedActivity hands back the most recently started intent first, so intents
        // started after the permissions screen are skipped until it is reached.
        do {
            back = shadowOf(app).getNextStartedActivity();
        } while (!PermissionsActivity.class.getName().equals(back.getComponent().getClassName()));
        assertTrue(back.getBooleanExtra(PermissionsActivity.ARG_SHOW_MISSING_ONLY, false));

        // Subscribing only around the three events keeps anything posted during setup out of the
        // list; the finally block leaves the shared default bus without this instance even if a
        // call throws.
        EventBus.getDefault().register(this);
        try {
            service.get().onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.game", "com.example.game.MainActivity", "Level 1"));
            // A click, not a window change, so it must add nothing: the expected list holds two
            // entries, not three.
            service.get().onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.game", "android.widget.Button", "Play"));
            // Null text leaves the event's text list empty, which must be reported as a null text.
            service.get().onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.settings", "com.android.settings.Settings", null));
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(Arrays.asList(new CurrentActivity("com.example.game", "com.example.game.MainActivity", "Level 1"),
            new CurrentActivity("com.android.settings", "com.android.settings.Settings", null)), reported);

        // destroy() runs onDestroy, after which the static running flag must be false.
        service.destroy();
        assertFalse(WindowChangeAccessibilityService.isRunning());
    }

    /**
     * Builds an event of the given type; a null text adds nothing to the event's text list.
     */
    private static AccessibilityEvent event(int type, String packageName, String className, String text) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName(packageName);
        e.setClassName(className);
        if (text != null) e.getText().add(text);
        return e;
    }
}
