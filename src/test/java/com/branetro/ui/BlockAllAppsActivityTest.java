/*
 * Installs three launchable packages in Robolectric's package manager and has the server's MDM
 * state block all apps. It then refreshes the device and posts a foreground event for the game on
 * the EventBus. The app must start BlockAllAppsActivity, which lists the system and allowed apps
 * but not the game. The screen ignores Back and finishes once a later refresh lifts the block.
 */
package com.branetro.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;

import com.branetro.model.events.CurrentActivity;
import com.branetro.model.events.CurrentActivityChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The blocked screen while all apps are blocked. */
public class BlockAllAppsActivityTest extends ChildDeviceBase {

    @Test
    public void listsOnlyTheAllowedAppsAndClosesWhenBlockingEnds() {
        enrol(true);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        install(packages, "com.android.dialer", "Phone");
        install(packages, "com.android.settings", "Settings");
        install(packages, "com.example.game", "Game");
        // The app itself appears on the screen's list, so its package gets an icon like the
        // installed ones.
        packages.setApplicationIcon(app.getPackageName(), new ColorDrawable());

        // The parent blocks all apps; the child opens a game
        server.mdm.state(device.mdmId).features.put("DeviceFeature_disallowAllApps", false);
        // The app sees the changed MDM feature only after this refresh fetches it.
        refreshDevice();
        // Reports the game as the foreground activity through the EventBus, which is what triggers
        // the block screen.
        EventBus.getDefault().post(new CurrentActivityChangeEvent(new CurrentActivity("com.example.game", "com.example.game.Main", null)));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(BlockAllAppsActivity.class.getName(), shown.getComponent().getClassName());

        BlockAllAppsActivity screen = Robolectric.buildActivity(BlockAllAppsActivity.class, shown).setup().get();
        // The list fills asynchronously, so the test waits for one allowed app before reading all
        // texts.
        awaitTrue(() -> texts(screen.getWindow().getDecorView()).contains("Phone"));
        List<String> listed = texts(screen.getWindow().getDecorView());
        assertTrue(listed.toString(), listed.containsAll(List.of("System apps", "Branetro", "Settings", "Other apps", "Phone")));
        assertFalse(listed.contains("Game"));
        // Back is swallowed, so the block screen stays up.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        // The parent allows apps again
        server.mdm.state(device.mdmId).features.put("DeviceFeature_disallowAllApps", true);
        refreshDevice();
        // The refresh that lifts the block makes the screen finish with no user action.
        assertTrue(screen.isFinishing());
    }

    /**
     * Makes a package look like a launchable app. It gets a label, an icon and a Main activity
     * registered for ACTION_MAIN with CATEGORY_LAUNCHER, which is what a launcher query matches.
     */
    private static void install(ShadowPackageManager packages, String name, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        packages.setApplicationIcon(name, new ColorDrawable());
        ComponentName main = new ComponentName(name, name + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }
}
