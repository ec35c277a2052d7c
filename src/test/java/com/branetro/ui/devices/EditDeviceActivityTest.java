/*
 * Exercises editing a device through a separate edit activity. Each test opens the device's detail
 * from the list and presses the nav bar action. It then builds the edit activity by hand from the
 * captured intent, because Robolectric records the start without running it. Edits are made on the
 * form fragment on top of the activity's navigation layout and committed with Done. The assertions
 * read the stub backend's device object, and in one case the app's local repository.
 */
package com.branetro.ui.devices;

import android.content.Intent;
import android.widget.EditText;

import com.branetro.ui.ParentAppBase;
import com.branetro.view.ChildFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Rename a device, change its owner, change its type. */
public class EditDeviceActivityTest extends ParentAppBase {

    @Test
    public void renamesReassignsAndRetypesTheDevice() {
        parentSignedIn("edit@example.com");
        server.backend.seedChild("edit@example.com", "Kim", "Smith", "2012-03-04");
        Backend.User ari = server.backend.seedChild("edit@example.com", "Ari", "Smith", "2014-03-04");
        Backend.Device tv = server.backend.seedDevice("edit@example.com", "Kim", "Kim's tv");
        tv.token = null; // not protected: its type may change
        tv.mobileZoneRemoved = true;
        openParentApp();
        DeviceListFragment list = push(new DeviceListFragment());
        tap(list, "Kim's tv");
        DeviceDetailFragment detail = (DeviceDetailFragment) top();
        awaitText(detail, "Kim's tv");
        shown().onNavBarActionClick(); // Edit
        Intent intent = shadowOf(app).getNextStartedActivity();
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class, intent).setup().get();
        // The form is looked up only after idle, so the top fragment is read once the work posted
        // during setup has run.
        idle();
        ChildFragment form = edit.navigationLayout.getTopMostFragment();

        ((EditText) awaitText(form, "Kim's tv")).setText("Family tv");
        // Owner and Device type each push a picker. The choice is tapped on whatever fragment is
        // topmost at that moment, and the form is expected back on top afterwards.
        tap(form, "Owner");
        tap(edit.navigationLayout.getTopMostFragment(), "Ari Smith");
        tap(form, "Device type");
        tap(edit.navigationLayout.getTopMostFragment(), "Laptop");
        // Waiting for the chosen owner's name on the form confirms both pickers have returned
        // before Done is pressed.
        awaitText(form, "Ari Smith");
        edit.navigationLayout.onNavBarActionClick(); // Done

        // Only the owner is awaited; the name and type are then read from the same object. The
        // type shown as "Laptop" is stored as "LAPTOP".
        awaitTrue("device reassigned", () -> ari.id.equals(tv.ownerId));
        assertEquals("Family tv", tv.name);
        assertEquals("LAPTOP", tv.type);
    }

    @Test
    public void aRenameAloneUpdatesTheDeviceAndLeavingUnsavedAsksFirst() {
        parentSignedIn("rename@example.com");
        server.backend.seedChild("rename@example.com", "Kim", "Smith", "2012-03-04");
        Backend.Device phone = server.backend.seedDevice("rename@example.com", "Kim", "Kim's phone");
        openParentApp();
        DeviceListFragment list = push(new DeviceListFragment());
        tap(list, "Kim's phone");
        awaitText(top(), "Kim's phone");
        shown().onNavBarActionClick(); // Edit
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        ChildFragment form = edit.navigationLayout.getTopMostFragment();

        ((EditText) awaitText(form, "Kim's phone")).setText("Kim's old phone");
        edit.navigationLayout.onNavBarBackOrCancelClick();
        // The negative button of the unsaved-changes dialog keeps the edit activity open with the
        // new name, so Done can still save it.
        answerDialog(android.content.DialogInterface.BUTTON_NEGATIVE); // stays, to save it
        edit.navigationLayout.onNavBarActionClick(); // Done
        awaitTrue("renamed", () -> "Kim's old phone".equals(phone.name));
        // The cached device in the app's repository must also carry the new name, not just the
        // backend's copy.
        awaitTrue("cache renamed", () -> "Kim's old phone".equals(app.parentRepository.findDevice(phone.id).getName()));
    }

    @Test
    public void aDeviceWithNoOwnerIsRenamed() {
        parentSignedIn("spare@example.com");
        server.backend.seedChild("spare@example.com", "Kim", "Smith", "2012-03-04");
        Backend.Device phone = server.backend.seedDevice("spare@example.com", "Kim", "Old phone");
        // With no owner, the device is still listed and editable; only its name is changed and
        // checked.
        phone.ownerId = null;
        openParentApp();
        tap(push(new DeviceListFragment()), "Old phone");
        // Waits until the detail fragment is on top and has a view before the Edit action is
        // pressed on it.
        awaitTrue("detail shown", () -> top() instanceof DeviceDetailFragment && top().getView() != null);
        shown().onNavBarActionClick(); // Edit
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();

        ((EditText) awaitText(edit.navigationLayout.getTopMostFragment(), "Old phone")).setText("Spare phone");
        edit.navigationLayout.onNavBarActionClick(); // Done
        awaitTrue("renamed", () -> "Spare phone".equals(phone.name));
    }
}
