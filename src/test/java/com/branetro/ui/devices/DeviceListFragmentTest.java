/*
 * Checks the three views of the device list against a zone seeded with two children and one guest,
 * each owning one device. The plain list leaves out guest devices and shows a summary row for them
 * instead. Tapping that row pushes a guests-only list. A list given a member id in its arguments
 * shows only that member's devices.
 */
package com.branetro.ui.devices;

import android.os.Bundle;

import com.branetro.ui.ParentAppBase;

import org.junit.Test;

import stubs.server.Backend;

import static org.junit.Assert.assertNull;

/** The zone's devices: all, one member's, guests only. */
public class DeviceListFragmentTest extends ParentAppBase {

    @Test
    public void listsAllDevicesOneMembersAndGuestsOnly() {
        parentSignedIn("devices@example.com");
        Backend.User kim = server.backend.seedChild("devices@example.com", "Kim", "Smith", "2012-03-04");
        server.backend.seedChild("devices@example.com", "Ari", "Smith", "2014-03-04");
        server.backend.seedGuest("devices@example.com", "Gus", "Guest");
        server.backend.seedDevice("devices@example.com", "Kim", "Kim's phone");
        server.backend.seedDevice("devices@example.com", "Ari", "Ari's tablet");
        server.backend.seedDevice("devices@example.com", "Gus", "Gus's laptop");
        openParentApp();

        DeviceListFragment all = push(new DeviceListFragment());
        awaitText(all, "Kim's phone");
        awaitText(all, "Ari's tablet");
        // The guest's laptop must not appear in the full list; it is only counted in the guests'
        // summary row.
        assertNull(findText(all.requireView(), "Gus's laptop"));
        tap(all, "1 device"); // the guests' summary row

        DeviceListFragment guests = (DeviceListFragment) top();
        awaitText(guests, "Gus's laptop");
        assertNull(findText(guests.requireView(), "Kim's phone"));

        Bundle args = new Bundle();
        // This argument key narrows the new list to the first child's devices, so the second
        // child's tablet must be absent.
        args.putString("EXTRA_MEMBER_ID", kim.id);
        DeviceListFragment kims = new DeviceListFragment();
        kims.setArguments(args);
        push(kims);
        awaitText(kims, "Kim's phone");
        assertNull(findText(kims.requireView(), "Ari's tablet"));
    }
}
