/*
 * Checks the device-locations map against a maps host that records the markers and lines the
 * screen draws. Three fixes are seeded for one child's phone: a day ago, two minutes ago and one
 * minute ago. The test then expects a marker only for the latest fix, a device pick from the
 * Devices list, one location update request, and one trail per day. The two helpers search the
 * host's recorded shapes.
 */
package com.branetro.ui.location;

import com.branetro.ui.ParentAppBase;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import au.com.branetro.R;
import au.com.branetro.host.MapsHost;
import stubs.server.Backend;

import static org.junit.Assert.assertEquals;

/** The map of device locations: last seen, request an update, the history trail of a day. */
public class DeviceLocationsFragmentTest extends ParentAppBase {
    private static final LatLng EARLIER = new LatLng(-33.86, 151.20);
    private static final LatLng LAST = new LatLng(-33.87, 151.21);
    private static final LatLng YESTERDAY = new LatLng(-33.80, 151.10);

    private static MapsHost.Shape markerAt(MapsHost.HostMap host, LatLng position) {
        // Returns the first marker placed exactly at the position, or null when there is none.
        for (MapsHost.Shape m : host.shownMarkers()) if (position.equals(MapsHost.position(m))) return m;
        return null;
    }

    private static boolean trailIs(MapsHost.HostMap host, LatLng... points) {
        // The trail must hold exactly these points in this order, so today's line is EARLIER then
        // LAST, oldest first.
        for (MapsHost.Shape line : host.shownLines()) if (Arrays.asList(points).equals(line.get("Points"))) return true;
        return false;
    }

    @Test
    public void showsLastSeenRequestsAnUpdateAndTheTrailOfADay() throws Exception {
        parentSignedIn("map@example.com");
        server.backend.seedChild("map@example.com", "Kim", "Smith", "2012-03-04");
        Backend.Device phone = server.backend.seedDevice("map@example.com", "Kim", "Kim's phone");
        Instant now = Instant.now();
        server.backend.seedLocation(phone, YESTERDAY.latitude, YESTERDAY.longitude, 30, now.minus(1, ChronoUnit.DAYS));
        server.backend.seedLocation(phone, EARLIER.latitude, EARLIER.longitude, 20, now.minus(2, ChronoUnit.MINUTES));
        server.backend.seedLocation(phone, LAST.latitude, LAST.longitude, 15, now.minus(1, ChronoUnit.MINUTES));
        openParentApp();
        DeviceLocationsFragment locations = push(new DeviceLocationsFragment());
        MapsHost.HostMap host = MapsHost.lastMap(); // the map the maps service drew for its MapView

        MapsHost.Shape lastSeen = await(() -> markerAt(host, LAST));
        // Only the latest fix gets a marker; the fix one minute older is not drawn as one.
        assertEquals(null, markerAt(host, EARLIER));

        shown().onNavBarActionClick(); // Devices: the list of the map's devices
        tap(top(), "Kim's phone");
        // Picking the phone returns to the same fragment instance and opens the info window of its
        // last-seen marker.
        awaitTrue("back on the map, the device picked", () -> top() == locations && Boolean.TRUE.equals(lastSeen.get("InfoWindowShown")));

        tapId(locations, R.id.button_refresh);
        awaitTrue("update requested", () -> phone.locationUpdateRequests == 1);

        host.tapInfoWindow(lastSeen);
        // Tapping the info window draws today's trail; the fix from a day ago is left out of it.
        awaitTrue("today's trail", () -> trailIs(host, EARLIER, LAST));
        tapId(locations, R.id.button_previous_day);
        // One day back, the trail holds only the single fix from a day ago.
        awaitTrue("yesterday's trail", () -> trailIs(host, YESTERDAY));
    }
}
