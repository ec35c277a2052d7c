/*
 * Checks one location fix end to end. A parent signs in and enrols a managed device for a new
 * child, and a LocationRepository built over the app's preferences, log and Gson records a fix.
 * The test waits until the server's device record holds the fix and the pending queue in
 * preferences is empty. The parent's proxy then fetches the day's locations for that device, and
 * the fix must come back with the same latitude, longitude, accuracy and time.
 */
package com.branetro.repository;

import com.branetro.helper.NetworkUtils;
import com.branetro.model.Enrolment;
import com.branetro.network.CompletionError;
import com.branetro.network.Result;
import com.branetro.network.model.DeviceLocationEventsResponse;
import com.branetro.network.model.LocationEventDto;
import com.branetro.ui.ParentAppBase;

import org.joda.time.DateTime;
import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The child device's queue of fixes (LocationRepository) and the stand-in agree on their JSON, both ways. */
public class LocationRepositoryTest extends ParentAppBase {

    @Test
    public void queuedFixReachesTheStandInAndComesBackAsTheDaysLocation() {
        parentSignedIn("located@example.com");
        Backend.User kim = server.backend.seedChild("located@example.com", "Kim", "Smith", "2012-03-04");
        AtomicReference<Object> enrolled = new AtomicReference<>();
        // The callback stores whichever of enrolment or error arrives, so the assertion's message
        // below shows the error whenever the result is not an Enrolment.
        app.deviceRepository.activateManagedDevice(kim.id, app.parentRepository.getZoneId(), (Enrolment e, CompletionError error) -> enrolled.set(e != null ? e : error));
        assertTrue(String.valueOf(await(enrolled::get)), enrolled.get() instanceof Enrolment);
        // Takes the zone's first device as the one just activated.
        Backend.Device phone = server.backend.devicesOf(kim.zoneId).get(0);

        LocationRepository queue = new LocationRepository(new NetworkUtils(app), app.preferences, app.log, app.gson);
        android.location.Location fix = new android.location.Location("fused");
        fix.setLatitude(-33.87);
        fix.setLongitude(151.21);
        fix.setAccuracy(12f);
        // A minute in the past; this exact millisecond value is compared with the returned time at
        // the end.
        fix.setTime(System.currentTimeMillis() - 60_000);
        queue.recordLocation(fix);
        awaitTrue("fix uploaded", () -> phone.locations.size() == 1);
        // The queue is kept in preferences under pending_locations as a LocationEventDto array,
        // and an empty list shows that the upload removed the fix.
        awaitTrue("queue emptied", () -> app.preferences.getList("pending_locations", LocationEventDto[].class).isEmpty());

        AtomicReference<Result<DeviceLocationEventsResponse>> answer = new AtomicReference<>();
        // The callback is a Kotlin function type, so the Java lambda has to return Unit.
        app.parentRepository.getProxy().getDeviceLocations(Collections.singletonList(phone.id), DateTime.now(), r -> {
            answer.set(r);
            return kotlin.Unit.INSTANCE;
        });
        // The cast fails if the fetch returned anything but Success. The first device's first
        // location is the fix, since the device record holds exactly one.
        LocationEventDto back = ((Result.Success<DeviceLocationEventsResponse>) await(answer::get)).getValue().getDevices().get(0).getLocations().get(0);
        // The 1e-9 tolerance shows the coordinates survive JSON unrounded, and the float accuracy
        // 12f widens to exactly 12.0.
        assertEquals(-33.87, back.getLat(), 1e-9);
        assertEquals(151.21, back.getLon(), 1e-9);
        assertEquals(12.0, back.getAccuracy(), 1e-9);
        assertEquals(fix.getTime(), back.getTime().getMillis());
    }
}
