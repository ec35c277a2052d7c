/*
 * Tests the child device's permissions screen, where each permission is a row with a title, a
 * state text, an Allow button and a More info link. Setup enrols the device without VPN consent
 * and registers the test on the default EventBus, so each PermissionSetEvent posted afterwards is
 * recorded in events in order. Tests change the platform's grant state through Robolectric
 * shadows. They press Allow through allow, which captures the system request and stops the screen,
 * and come back through returnTo, which delivers the result, restarts the screen and waits for one
 * more granted row. Assertions compare visible text, as read by rows and cell.
 */
package com.branetro.ui.devicesettings;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.security.KeyChain;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.branetro.DevicePolicyReceiver;
import au.com.branetro.R;
import au.com.branetro.host.AndroidKeyStoreProvider;
import au.com.branetro.host.TunDevice;

import com.branetro.app.FilterClientVpnService;
import com.branetro.app.VpnMonitoringService;
import com.branetro.fc.activities.ActivityAcquireVpn;
import com.branetro.model.events.PermissionSetEvent;
import com.branetro.ui.MainActivityDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.branetro.ui.ChildDeviceBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The permissions screen of a child's device: its list, each permission's request, its details. */
@Config(qualifiers = "h2000dp")
public class PermissionsActivityTest extends ChildDeviceBase {
    /**
     * Each entry has the form "permission=granted", for example "Vpn=true", in arrival order. One
     * test compares the whole list, so an extra or reordered event fails it.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void listen() {
        // Enrolment runs before registration, so any events posted during enrolment are not
        // recorded.
        enrolWithoutVpnConsent();
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        // Unregistering after each test keeps the shared default bus from delivering to this
        // instance in the next test.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onPermissionSet(PermissionSetEvent e) {
        events.add(e.permission + "=" + e.isGranted);
    }

    @Test
    public void setupListsTheMissingOnesAndDoneWaitsForTheRequired() {
        // Battery optimisation is already ignored here, so it is absent from the missing-only list
        // that setup shows.
        powerManager().setIgnoringBatteryOptimizations("au.com.branetro", true);
        // First start of the child's app: setup opens the missing permissions
        ActivityController<MainActivityDevice> main = Robolectric.buildActivity(MainActivityDevice.class).setup();
        // The main activity starts the permissions screen for a result. await keeps polling until
        // started finds that start.
        ShadowActivity.IntentForResult opened = await(() -> started(main.get(), PermissionsActivity.class));
        // Setup asks for missing permissions only, which is why the first list holds no granted
        // rows.
        assertTrue(opened.intent.getBooleanExtra(PermissionsActivity.ARG_SHOW_MISSING_ONLY, false));
        PermissionsActivity screen = open(opened.intent).get();
        // The header counts three missing required permissions: device administrator, VPN and
        // accessibility. The certificate is only recommended and is not counted.
        assertEquals(Arrays.asList("3 required permissions not granted",
            "# Required permissions", "Device administrator: " + app.getString(R.string.device_administrator_subtitle), "VPN: " + app.getString(R.string.vpn_subtitle),
            "Accessibility service: Follow the prompts",
            "# Recommended permissions", "Certificate authority: Permission not granted"), rows(screen));

        // Done is refused while a required permission is missing
        assertFalse(screen.findViewById(R.id.nav_bar_action).isEnabled());
        // Back during setup shows a dialog instead of finishing, and the screen stays open.
        screen.onBackPressed();
        AlertDialog refused = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("Address device configurations", title(refused));
        assertFalse(screen.isFinishing());

        // The whole list
        List<String> all = rows(open(new Intent(app, PermissionsActivity.class)).get());
        assertTrue(String.valueOf(all), all.containsAll(Arrays.asList("Usage access: Permission granted",
            "Turn off battery optimisation for Homeguard Link: Permission granted", "VPN: " + app.getString(R.string.vpn_subtitle))));

        // Once everything is granted, the setup intent shows only the summary. Done is enabled,
        // and pressing it finishes the screen and moves the device's MDM state to SETUP_COMPLETE.
        grantAll();
        ActivityController<PermissionsActivity> again = open(opened.intent);
        assertEquals(Arrays.asList("All permissions granted"), rows(again.get()));
        View done = again.get().findViewById(R.id.nav_bar_action);
        assertTrue(done.isEnabled());
        done.performClick();
        assertTrue(await(() -> again.get().isFinishing()));
        assertEquals("SETUP_COMPLETE", await(() -> server.mdm.state(enrolment.getMdmDeviceId()).state));
    }

    @Test
    public void afterSetupLeavingWithARequiredOneMissingAsksFirst() {
        // A recorded setup completion time puts the screen in after-setup mode. Done is then
        // enabled even with required permissions missing, but it asks "Cancel?" first.
        app.preferences.setSetupCompletionTime(System.currentTimeMillis());
        ActivityController<PermissionsActivity> screen = open(new Intent(app, PermissionsActivity.class));
        View done = screen.get().findViewById(R.id.nav_bar_action);
        assertTrue(done.isEnabled());
        done.performClick();
        AlertDialog ask = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("Cancel?", title(ask));
        assertFalse(screen.get().isFinishing());
        // Confirming the dialog finishes the screen and starts the main activity.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> screen.get().isFinishing()));
        assertEquals(MainActivityDevice.class.getName(), next(MainActivityDevice.class).getComponent().getClassName());
    }

    @Test
    public void eachAllowStartsItsSystemRequestAndTheGrantFollows() throws Exception {
        // Location reporting is enabled, and the test later allows a Locations row. Usage access
        // is set to ignored and VPN prepare returns a consent intent, so both of those start
        // ungranted.
        app.preferences.setLocationReportingEnabled(true);
        appOps().setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), "au.com.branetro", AppOpsManager.MODE_IGNORED);
        Intent consent = new Intent("android.net.vpn.consent");
        ShadowVpnService.setPrepareResult(consent);
        ActivityController<PermissionsActivity> screen = open(new Intent(app, PermissionsActivity.class));

        Intent admin = allow(screen, "Device administrator");
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        ComponentName receiver = admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(DevicePolicyReceiver.class.getName(), receiver.getClassName());
        // The grant is set before returnTo, as the system would set it while its request is in
        // front. That way the restarted screen finds it granted.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(receiver);
        returnTo(screen, admin, Activity.RESULT_OK);

        assertEquals(consent, allow(screen, "VPN"));
        // A null prepare result means the VPN is already prepared, which the screen reads as
        // consent given.
        ShadowVpnService.setPrepareResult(null);
        returnTo(screen, consent, Activity.RESULT_OK);

        Intent usage = allow(screen, "Usage access");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.getAction());
        // Usage access opens the system settings and also starts the prompt activity. next finds
        // the prompt among the app's plain starts, skipping the settings start.
        next(PermissionPromptActivity.class);
        appOps().setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), "au.com.branetro", AppOpsManager.MODE_ALLOWED);
        // The result is canceled, yet returnTo still expects one more granted row, so the grant
        // must be read back from the platform and not from the result code.
        returnTo(screen, usage, Activity.RESULT_CANCELED);

        Intent battery = allow(screen, "Turn off battery optimisation for Homeguard Link");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals(Uri.parse("package:au.com.branetro"), battery.getData());
        powerManager().setIgnoringBatteryOptimizations("au.com.branetro", true);
        returnTo(screen, battery, Activity.RESULT_OK);

        Intent certificate = allow(screen, "Certificate authority");
        assertEquals(KeyChain.createInstallIntent().getComponent(), certificate.getComponent());
        byte[] pem = certificate.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE);
        // The certificate bytes carried by the request are parsed as X.509 and installed, as the
        // user's acceptance of the install screen would do.
        AndroidKeyStoreProvider.installCaCertificate(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem)));
        returnTo(screen, certificate, Activity.RESULT_OK);
        // With the certificate installed, the filter service's private isTlsRedirectEnabled,
        // called by reflection, must return true.
        assertTrue("the filter's TLS redirect (the block page for https) is on", ReflectionHelpers.<Boolean>callInstanceMethod(FilterClientVpnService.get(), "isTlsRedirectEnabled"));

        Intent accessibility = allow(screen, "Accessibility service");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, accessibility.getAction());
        next(PermissionPromptActivity.class);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "au.com.branetro/au.com.branetro.services.WindowChangeAccessibilityService");
        returnTo(screen, accessibility, Activity.RESULT_CANCELED);

        // the platform ignores fine and background location asked together, so each Allow asks one
        for (String permission : new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}) {
            Intent request = allow(screen, "Locations");
            assertArrayEquals(new String[] {permission}, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
            shadowOf(app).grantPermissions(permission);
            shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
            // Restarting and resuming makes the screen read the grants again before the next
            // Allow.
            screen.restart().resume();
        }
        assertTrue(await(() -> rows(screen.get()).contains("Locations: Permission granted")));

        // There are eight events in request order. Locations appears twice, once for each location
        // grant.
        assertEquals(Arrays.asList("DeviceAdministrator=true", "Vpn=true", "UsageAccess=true", "BatteryOptimisationGeneric=true",
            "RootCertInstalled=true", "Accessibility=true", "Locations=true", "Locations=true"), events);
        // With every permission granted, the list's first row is the all-granted summary.
        assertEquals("All permissions granted", rows(screen.get()).get(0));
    }

    @Test
    @Config(shadows = TunDevice.class)
    public void vpnConsentGrantedFromTheListStartsTheFilter() {
        // At enrolment the user backed out of the VPN consent (its screen tells the filter so): the filter stopped
        await(() -> !FilterClientVpnService.get().isDisconnected());
        // This is the broadcast the VPN consent screen sends when the user backs out.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ActivityAcquireVpn.ACTION_RESULT_VPN_CANCEL));
        assertTrue(await(() -> FilterClientVpnService.get().isDisconnected()));

        // Later the user grants it from the permissions list: the filter comes up
        ActivityController<PermissionsActivity> screen = open(new Intent(app, PermissionsActivity.class));
        Intent consent = allow(screen, "VPN");
        ShadowVpnService.setPrepareResult(null);
        returnTo(screen, consent, Activity.RESULT_OK);
        // Granting VPN consent from the list must bring the monitoring service back to connected.
        assertTrue(await(() -> VpnMonitoringService.get().isConnected()));
    }

    @Test
    public void detailsTellWhatWhyAndConsequenceAndThePromptShowsTheSteps() {
        ActivityController<PermissionsActivity> screen = open(new Intent(app, PermissionsActivity.class));
        // More info on a row starts the detail activity, which is built from the start that next
        // finds.
        cell(screen.get(), "Certificate authority").findViewById(R.id.learn_more).performClick();
        Activity details = Robolectric.buildActivity(PermissionDetailActivity.class, next(PermissionDetailActivity.class)).setup().get();
        assertEquals("Certificate authority", text(details, R.id.nav_bar_title));
        assertEquals("A certificate lets Homeguard Link filter secure websites.", text(details, R.id.permission_detail_what));
        assertEquals("Homeguard Link needs the certificate to filter secure websites.", text(details, R.id.permission_detail_why));
        assertEquals("Without the certificate, Homeguard Link cannot filter secure websites.", text(details, R.id.permission_detail_consequence));
        details.findViewById(R.id.nav_bar_back).performClick();
        assertTrue(details.isFinishing());

        // A permission without what and consequence shows only why
        cell(screen.get(), "VPN").findViewById(R.id.learn_more).performClick();
        Activity vpn = Robolectric.buildActivity(PermissionDetailActivity.class, next(PermissionDetailActivity.class)).setup().get();
        // The sections are listed in the order what, why, consequence. The VPN has only a why
        // text, so the other two are gone.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE), Arrays.asList(
            vpn.findViewById(R.id.permission_detail_what_section).getVisibility(),
            vpn.findViewById(R.id.permission_detail_why_section).getVisibility(),
            vpn.findViewById(R.id.permission_detail_consequence_section).getVisibility()));
        assertEquals("Homeguard Link uses a VPN to filter the internet.", text(vpn, R.id.permission_detail_why));
        // Pausing and resuming rebinds the rows; every More info button present must then be
        // enabled. Rows without one yield null and pass.
        screen.pause().resume(); // back from the details, the rows bound again: each More info can be tapped
        RecyclerView list = screen.get().findViewById(R.id.recyclerView);
        assertTrue(await(() -> IntStream.range(0, list.getChildCount()).mapToObj(i -> list.getChildAt(i).<View>findViewById(R.id.learn_more)).allMatch(b -> b == null || b.isEnabled())));

        // The prompt over the system's accessibility list
        assertNotNull(allow(screen, "Accessibility service"));
        // For accessibility, Allow also starts a prompt listing the steps in the system's list.
        // Its primary button closes the prompt.
        Activity prompt = Robolectric.buildActivity(PermissionPromptActivity.class, next(PermissionPromptActivity.class)).setup().get();
        assertEquals("Find Branetro in the list", text(prompt, R.id.text_step_1));
        prompt.findViewById(R.id.button_primary).performClick();
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void vendorBatteryScreensAndTheStartupManager() {
        // The maker-specific battery screen is switched by adding and removing activities in the
        // package manager, which changes the battery row's text and target.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName oppo = new ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerAppsBgSetting");
        pm.addActivityIfNotPresent(oppo);
        ActivityController<PermissionsActivity> screen = open(new Intent(app, PermissionsActivity.class));
        assertTrue(rows(screen.get()).contains("Turn off battery optimisation for Homeguard Link: " + app.getString(R.string.battery_optimisation_subtitle_fallback_oppo)));
        Intent oppoSettings = allow(screen, "Turn off battery optimisation for Homeguard Link");
        // On the first maker's phone, Allow opens the app's details settings. After the screen
        // returns, the row is still listed with Allow enabled.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, oppoSettings.getAction());
        assertEquals(Uri.parse("package:au.com.branetro"), oppoSettings.getData());
        screen.restart().resume();
        assertTrue(await(() -> cell(screen.get(), "Turn off battery optimisation for Homeguard Link").findViewById(R.id.allow_button).isEnabled())); // listed again

        // Another maker's phone: its battery screen and startup manager can only be reviewed
        pm.removeActivity(oppo);
        ComponentName xiaomi = new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        ComponentName startup = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        pm.addActivityIfNotPresent(xiaomi);
        pm.addActivityIfNotPresent(startup);
        // Pausing and resuming makes the screen see the changed activities. A startup manager row
        // then appears, with a Review button.
        screen.pause().resume();
        await(() -> rows(screen.get()).contains("Startup manager: Allow Homeguard Link to start automatically"));
        assertEquals("Review", ((TextView) cell(screen.get(), "Startup manager").findViewById(R.id.allow_button)).getText().toString());
        // Review opens the second maker's battery activity by component and passes this package's
        // name in the "package_name" extra.
        Intent batteryReview = allow(screen, "Turn off battery optimisation for Homeguard Link");
        assertEquals(xiaomi, batteryReview.getComponent());
        assertEquals("au.com.branetro", batteryReview.getStringExtra("package_name"));
        screen.restart().resume();
        // After a review, the row shows no state text, so rows yields the bare title.
        assertTrue(await(() -> rows(screen.get()).contains("Turn off battery optimisation for Homeguard Link"))); // reviewed
        cell(screen.get(), "Startup manager").findViewById(R.id.allow_button).performClick();
        // next(null) takes the next start of any class, and here that start must be the startup
        // manager component.
        assertEquals(startup, next(null).getComponent());
        screen.pause().resume();
        // A reviewed startup manager likewise drops its state text.
        assertTrue(await(() -> rows(screen.get()).contains("Startup manager")));
    }

    /** The app's next start of this activity class (any, with null), skipping other starts. */
    private Intent next(Class<? extends Activity> type) {
        // Drains the app's plain starts until one matches. A start with no component matches only
        // when type is null. An exhausted queue throws.
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (type == null || type.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName())) return started;
        }
        throw new AssertionError("no start of " + type);
    }

    /** The first start (for a result) of this activity class since the last call, or null. */
    static ShadowActivity.IntentForResult started(Activity from, Class<? extends Activity> type) {
        // Like next, but over the starts for a result made by the given activity. A start with no
        // component never matches, and null is returned rather than thrown so that await can keep
        // polling.
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null && type.getName().equals(started.intent.getComponent().getClassName())) return started;
        }
        return null;
    }

    /** Opens the permissions screen as the app would, and waits for its list. */
    private ActivityController<PermissionsActivity> open(Intent intent) {
        // The list counts as loaded once it has more than one row or shows the all-granted
        // summary. A lone header row is not taken as a loaded list.
        ActivityController<PermissionsActivity> screen = Robolectric.buildActivity(PermissionsActivity.class, intent).setup();
        await(() -> rows(screen.get()).size() > 1 || rows(screen.get()).contains("All permissions granted"));
        return screen;
    }

    /** Taps the permission's Allow and returns the system request it started for a result. */
    private Intent allow(ActivityController<PermissionsActivity> screen, String title) {
        // Allow may record several starts. The last one with a non-negative request code is kept,
        // since a plain startActivity is recorded with code -1.
        cell(screen.get(), title).findViewById(R.id.allow_button).performClick();
        Intent request = null;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(screen.get()).getNextStartedActivityForResult()) != null) {
            if (started.requestCode >= 0) request = started.intent;
        }
        // Only when a request started is the screen paused and stopped, as it would be under the
        // system screen, so that returnTo can restart it. Otherwise null is returned and the
        // screen stays resumed.
        if (request != null) screen.pause().stop();
        return request;
    }

    /** The system request ends (the grant is already set, as the system sets it) and the screen comes back. */
    private void returnTo(ActivityController<PermissionsActivity> screen, Intent request, int resultCode) {
        // The granted count is taken before the result is delivered, so the wait requires at least
        // one more granted row. A return that grants nothing leaves the assertion unmet.
        long granted = granted(screen.get());
        shadowOf(screen.get()).receiveResult(request, resultCode, null);
        screen.restart().resume();
        assertTrue(await(() -> granted(screen.get()) > granted));
    }

    private static long granted(Activity screen) {
        // Counts the rows whose state text is "Permission granted", as rows formats a granted
        // permission.
        return rows(screen).stream().filter(r -> r.endsWith(": Permission granted")).count();
    }

    /** The list as shown: the header's summary, "# section" titles and "title: state" of each permission. */
    public static List<String> rows(Activity screen) {
        // Only laid-out children are read, so rows outside the window are missed. The class runs
        // at a 2000dp screen height so that the whole list fits.
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView warning = row.findViewById(R.id.permission_warning);
            TextView section = row.findViewById(R.id.title);
            TextView title = row.findViewById(R.id.permission_title);
            // The header's warning is taken only when its spinner is hidden, so a list still
            // loading adds no summary row.
            if (warning != null && row.findViewById(R.id.progress_spinner).getVisibility() != View.VISIBLE) rows.add(warning.getText().toString());
            if (section != null) rows.add("# " + section.getText());
            if (title != null) {
                TextView state = row.findViewById(R.id.permission_description);
                // A hidden state text leaves just the title, for example "Startup manager" instead
                // of "Startup manager: Allow …".
                rows.add(title.getText() + (state.getVisibility() == View.VISIBLE ? ": " + state.getText() : ""));
            }
        }
        return rows;
    }

    public static View cell(Activity screen, String title) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.permission_title);
            // Titles must match exactly. The failure message includes the rows shown, so a missing
            // or renamed title is easy to see.
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no permission " + title + " in " + rows(screen));
    }

    private static String title(AlertDialog dialog) {
        // Reads the appcompat dialog's title view by its id. The assertion makes a dialog without
        // a title fail here rather than with a null pointer.
        TextView t = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertNotNull(t);
        return t.getText().toString();
    }

    private void grantAll() {
        // Grants each permission the setup list showed as missing: the device admin is made
        // active, the VPN is prepared, the accessibility service is enabled and the app's root
        // certificate is installed.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, DevicePolicyReceiver.class));
        ShadowVpnService.setPrepareResult(null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "au.com.branetro/au.com.branetro.services.WindowChangeAccessibilityService");
        try {
            AndroidKeyStoreProvider.installCaCertificate(CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(com.branetro.app.PermissionsService.get().rootCertificateX509String().getBytes())));
        } catch (Exception e) {
            // Checked exceptions from certificate parsing are rethrown unchecked, so grantAll
            // needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private org.robolectric.shadows.ShadowPowerManager powerManager() {
        // The power manager shadow is used to mark this package as ignoring battery optimisation.
        return shadowOf(app.getSystemService(PowerManager.class));
    }

    private org.robolectric.shadows.ShadowAppOpsManager appOps() {
        // The app-ops shadow is used to set the usage-stats mode for this app's uid and package.
        return shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
    }
}
