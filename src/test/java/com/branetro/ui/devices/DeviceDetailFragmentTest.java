/*
 * Drives one device's detail screen end to end against the stub backend, using a phone owned by
 * one child and lent to another, opened from the device list. The steps run in a fixed order: wait
 * for the end-borrow action, visit troubleshooting and back out, end the borrow, deactivate
 * protection, start reactivation, then remove the device. Each step checks its effect on the
 * seeded backend objects. Every later tap assumes the same detail fragment is still on top.
 */
package com.branetro.ui.devices;

import android.content.Intent;

import au.com.branetro.R;

import com.branetro.ui.ParentAppBase;
import com.branetro.ui.SetUpChildDeviceActivity;

import org.junit.Test;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A device's detail: borrow end, troubleshooting details, protection off and on, remove. */
public class DeviceDetailFragmentTest extends ParentAppBase {

    @Test
    public void endsBorrowShowsTroubleshootingTurnsProtectionOffAndOnAndRemoves() {
        parentSignedIn("detail@example.com");
        server.backend.seedChild("detail@example.com", "Kim", "Smith", "2012-03-04");
        Backend.User ari = server.backend.seedChild("detail@example.com", "Ari", "Smith", "2014-03-04");
        Backend.Device phone = server.backend.seedDevice("detail@example.com", "Kim", "Kim's phone");
        phone.type = "ANDROID";
        // The borrow goes to the second child and ends an hour from now, so the detail has an
        // end-borrow action that the list row lacks.
        phone.borrowerId = ari.id;
        phone.borrowEnd = Instant.now().plus(1, ChronoUnit.HOURS);
        openParentApp();
        DeviceListFragment list = push(new DeviceListFragment());
        tap(list, "Kim's phone");
        DeviceDetailFragment detail = (DeviceDetailFragment) top();

        awaitText(detail, app.getString(R.string.end_borrow_prompt_positive)); // the device's details have come (the list has no borrow)

        tap(detail, "Troubleshooting");
        DeviceDetailTroubleshootingFragment troubleshooting = (DeviceDetailTroubleshootingFragment) top();
        awaitText(troubleshooting, phone.imei);
        awaitText(troubleshooting, phone.mac);
        // Back pops the troubleshooting screen, so the taps that follow land on the detail
        // fragment again.
        activity.onBackPressed();

        tap(detail, app.getString(R.string.end_borrow_prompt_positive));
        answerDialog(YES);
        // The wait reads the seeded Device object itself, which the stub backend changes when the
        // borrow ends.
        awaitTrue("borrow ended", () -> phone.borrowerId == null);

        tap(detail, "Deactivate");
        answerDialog(YES);
        awaitTrue("protection removed", () -> phone.mobileZoneRemoved);
        tap(detail, app.getString(R.string.settings_activate_monitoring));
        // Reactivation does not happen in place. It starts the child-device setup activity, which
        // is checked here by class name.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SetUpChildDeviceActivity.class.getName(), next.getComponent().getClassName());

        tap(detail, app.getString(R.string.settings_remove_device));
        answerDialog(YES);
        awaitTrue("device removed", () -> server.backend.devicesOf(phone.zoneId).isEmpty());
        // Removing the device also closes the detail, leaving the list pushed earlier on top.
        awaitTrue("detail closed", () -> top() == list);
    }
}
