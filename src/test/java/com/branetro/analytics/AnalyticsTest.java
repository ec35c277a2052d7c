/*
 * Checks what reaches analytics from the app. The first test opens the block-all-apps screen and
 * logs a click through the device detail view model, then reads the messages Robolectric captured
 * under the FirebaseAnalytics log tag and looks for the screen and click names. The second test
 * follows Pendo's visitor id, read by reflection from a static field, as a parent signs in, signs
 * out from the settings screen, and the device is then enrolled for a child. Every assertion in
 * the second test carries a diagnosis string of Pendo log lines and timer thread stacks as its
 * failure message.
 */
package com.branetro.analytics;

import com.branetro.app.App;
import com.branetro.ui.BlockAllAppsActivity;
import com.branetro.ui.MainActivityParent;
import com.branetro.ui.ParentSettingsFragment;
import com.branetro.ui.SplashActivity;
import com.branetro.ui.devices.DeviceClickId;
import com.branetro.ui.devices.DeviceDetailViewModel;
import com.branetro.ui.ChildDeviceBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import sdk.pendo.io.Pendo;
import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Screens and events reach analytics through EventLogger; Pendo's visitor follows who uses the app. */
public class AnalyticsTest extends ChildDeviceBase {

    @Test
    public void screensAndClickEventsAreLoggedUnderTheirAnalyticsNames() {
        start();
        Robolectric.buildActivity(BlockAllAppsActivity.class).setup();
        // Logs a click from the view model the app's injector builds, without opening its screen.
        App.injector().getDeviceDetailViewModelFactory().create(DeviceDetailViewModel.class).logClickEvent(DeviceClickId.REMOVE_DEVICE);
        // The analytics calls are read back from the captured log; the assertions below need both
        // the screen view and the click in it.
        String logged = logs("FirebaseAnalytics");
        assertTrue(logged, logged.contains("event screen_view Bundle[{screen_name=Block all apps}]"));
        assertTrue(logged, logged.contains("event click Bundle[{click_id=user_action_remove_device}]"));
    }

    @Test
    public void pendoVisitorIsTheParentUntilSignOutThenTheChildDevice() {
        App app = start();
        Backend.User parent = signIn(app, "pendo@example.com");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // After sign-in and the splash screen, the visitor must be the parent's backend user id.
        assertEquals(diagnosis(), parent.id, await(AnalyticsTest::visitor));

        MainActivityParent main = Robolectric.buildActivity(MainActivityParent.class).setup().get();
        ParentSettingsFragment settings = new ParentSettingsFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        // The method's JVM name carries the module suffix Kotlin gives internal members, so it is
        // called through reflection under that name.
        ReflectionHelpers.callInstanceMethod(settings, "onSignOutClick$app_prodBranetroRelease");
        await(() -> visitor() == null);
        assertNull(diagnosis(), visitor());

        enrol(app, "pendo-child@example.com");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Once enrolled as a child device, the visitor becomes the enrolment's device UUID.
        assertEquals(diagnosis(), app.deviceRepository.getEnrolment().getDeviceUuid(), await(AnalyticsTest::visitor));
    }

    private static String visitor() {
        // Reads Pendo's static visitorId field directly; null means no visitor is set.
        return ReflectionHelpers.getStaticField(Pendo.class, "visitorId");
    }

    private static String logs(String tag) {
        StringBuilder logged = new StringBuilder();
        // Joins the message of each captured log entry for the tag, one per line; an empty string
        // if nothing was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) logged.append(item.msg).append('\n');
        return logged.toString();
    }

    /**
     * Only used as an assertion message: Pendo's log lines, then the stack of each thread whose
     * name starts with Timer, as java.util.Timer names its threads.
     */
    private static String diagnosis() {
        StringBuilder b = new StringBuilder(logs("Pendo")).append(logs("PendoHelper"));
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (!t.getKey().getName().startsWith("Timer")) continue;
            b.append(t.getKey().getName()).append('\n');
            for (StackTraceElement e : t.getValue()) b.append("  ").append(e).append('\n');
        }
        return b.toString();
    }
}
