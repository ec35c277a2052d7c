/*
 * Sets a 30-minute STUDY override on the child and a 10-minute monitoring pause, then opens the
 * main screen. It reads the control bar, owner, account and pause countdown. Lending the device to
 * the parent and pulling to refresh must show the borrower and stop the spinner. Clearing the
 * server's token makes the next refresh unenrol the device and close the screen.
 */
package com.branetro.ui;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.branetro.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The child's main screen. */
public class MainActivityDeviceTest extends ChildDeviceBase {

    @Test
    public void showsAccessTimeLeftManagerBorrowAndPauseRefreshesAndLeavesWhenUnenrolled() {
        enrol(true);
        Backend.AccessOverride study = new Backend.AccessOverride();
        study.accessType = "STUDY";
        study.start = Instant.now();
        study.end = Instant.now().plus(30, ChronoUnit.MINUTES);
        child.override = study;
        refreshDevice();
        app.preferences.setMobileZoneDisabledEndTime(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10));

        MainActivityDevice screen = Robolectric.buildActivity(MainActivityDevice.class).setup().get();
        idle();
        // The override ends 30 minutes after it starts, and a moment passes before the label
        // renders, so it reads 29 minutes and some seconds.
        assertTrue(text(screen.findViewById(R.id.control_bar), R.id.label).startsWith("Study for 29:"));
        assertEquals("Kim Smith", text(screen, R.id.owner));
        assertEquals("Account: " + parent.username, text(screen, R.id.user_name_label));
        View paused = screen.findViewById(R.id.filtering_disabled);
        assertEquals(View.VISIBLE, paused.getVisibility());
        assertEquals("0:10", text(paused, R.id.content));
        assertEquals(View.GONE, screen.findViewById(R.id.borrowing).getVisibility());

        // The parent lends the device to himself; the child pulls to refresh
        device.borrowerId = parent.id;
        device.borrowEnd = Instant.now().plus(1, ChronoUnit.HOURS);
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeRefreshLayout);
        // onRefresh is called directly, as the pull gesture would call it, and the spinner stays
        // on until the refresh returns.
        screen.onRefresh();
        assertTrue(swipe.isRefreshing());
        assertTrue(awaitTrue(() -> screen.findViewById(R.id.borrowing).getVisibility() == View.VISIBLE));
        assertEquals("Pat Parent", text(screen.findViewById(R.id.borrowing), R.id.content));
        assertFalse(swipe.isRefreshing());

        // The backend forgets the device: the next refresh unenrols it and the screen leaves
        device.token = null;
        // With the token gone, this refresh ends with the app unenrolled and the screen finishing.
        screen.onRefresh();
        assertTrue(awaitTrue(screen::isFinishing));
        assertFalse(app.deviceRepository.isEnrolled());
    }
}
