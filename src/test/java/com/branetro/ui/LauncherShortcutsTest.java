/*
 * Opens the child's main screen, which publishes dynamic shortcuts, and checks there are exactly
 * two, keyed borrow and request_change. Each intent must name its activity. Each activity built
 * from that intent must stay open, and the request screen shows the school option.
 */
package com.branetro.ui;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;

import au.com.branetro.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The launcher shortcuts the main screen publishes. */
public class LauncherShortcutsTest extends ChildDeviceBase {

    @Test
    public void launcherShortcutsOpenBorrowAndRequestChange() {
        enrol(true);
        Robolectric.buildActivity(MainActivityDevice.class).setup();

        Map<String, Intent> shortcuts = new HashMap<>();
        // Shortcuts are keyed by id, so a changed id shows up below as a null intent.
        for (ShortcutInfo s : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) shortcuts.put(s.getId(), s.getIntent());
        assertEquals(2, shortcuts.size());
        Intent borrow = shortcuts.get("borrow");
        assertEquals(SelectBorrowerActivity.class.getName(), borrow.getComponent().getClassName());
        Intent change = shortcuts.get("request_change");
        assertEquals(RequestAccessChangeActivity.class.getName(), change.getComponent().getClassName());

        // Staying open shows the screen accepted the shortcut's intent instead of closing at once.
        assertFalse(Robolectric.buildActivity(SelectBorrowerActivity.class, borrow).setup().get().isFinishing());
        RequestAccessChangeActivity request = Robolectric.buildActivity(RequestAccessChangeActivity.class, change).setup().get();
        assertFalse(request.isFinishing());
        assertEquals(View.VISIBLE, request.findViewById(R.id.check_school).getVisibility());
    }
}
