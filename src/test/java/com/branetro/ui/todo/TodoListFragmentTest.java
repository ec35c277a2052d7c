/*
 * Seeds a signed-in parent's zone on the stub backend with children, devices and notifications,
 * then opens the parent app's to-do tab and acts on rows picked by their text. Each step is
 * checked on the backend rather than the screen: either the number of notifications left in the
 * parent's zone, or the device's borrowerId and borrowEnd. Only borrow requests carry details,
 * built by borrowRequest. The second and third tests remove a notification on the backend after
 * the list has shown it. They then check that answering it lends nothing and brings up a dialog.
 */
package com.branetro.ui.todo;

import com.branetro.ui.ParentAppBase;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.Duration;
import java.time.Instant;

import au.com.branetro.R;
import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The to-do list: ignore one, allow a borrow request for a duration, ignore all. */
public class TodoListFragmentTest extends ParentAppBase {

    /** The details of a borrow request from the child's device (DEVICE_BORROW_REQUEST). */
    private static JsonObject borrowRequest(Backend.User borrower, Backend.Device device) {
        // The details name the requesting user by id alone. The device is given as the backend's
        // notificationDevice form of it, so both who asks and for what travel with the
        // notification.
        JsonObject borrow = new JsonObject();
        JsonObject requester = new JsonObject();
        requester.addProperty("id", borrower.id);
        borrow.add("requestingUser", requester);
        borrow.add("device", server.backend.notificationDevice(device));
        return borrow;
    }

    @Test
    public void ignoresOneAllowsABorrowForThirtyMinutesAndIgnoresAll() {
        parentSignedIn("todo@example.com");
        server.backend.seedChild("todo@example.com", "Kim", "Smith", "2012-03-04");
        Backend.User ari = server.backend.seedChild("todo@example.com", "Ari", "Smith", "2014-03-04");
        Backend.Device phone = server.backend.seedDevice("todo@example.com", "Kim", "Kim's phone");
        JsonObject borrow = borrowRequest(ari, phone);
        // Four notifications are seeded, so the counts awaited below step from 4 to 3 (one
        // ignored), then 2 (the borrow answered), then 0 (ignore all).
        server.backend.seedNotification("todo@example.com", "DEVICE_BORROW_REQUEST", "Ari would like to borrow Kim's phone", borrow);
        server.backend.seedNotification("todo@example.com", "DEVICE_NOT_SEEN", "Kim's phone was not seen", null);
        server.backend.seedNotification("todo@example.com", "HAZARD_APP_INSTALLED", "A risky app", null);
        server.backend.seedNotification("todo@example.com", "DEVICE_VPN_TAMPERED", "Filter switched off", null);
        openParentApp();
        tab(TODO_TAB);
        TodoListFragment todos = (TodoListFragment) top();

        tapInRow(todos, "A risky app", R.id.todo_ignore);
        // Ignoring one row must remove exactly that notification: 4 seeded minus 1 leaves 3.
        awaitTrue("ignored", () -> server.backend.notificationsOf(parent.zoneId).size() == 3);

        tapInRow(todos, "Ari would like to borrow Kim's phone", R.id.todo_action);
        choose(1); // 30 minutes
        awaitTrue("borrowed", () -> ari.id.equals(phone.borrowerId));
        // toMinutes truncates, and time passes between the grant and this line. A 30-minute lend
        // measured here reads 29 when, say, 29 min 58 s remain, hence the 28 to 30 window.
        long minutes = Duration.between(Instant.now(), phone.borrowEnd).toMinutes();
        assertTrue(String.valueOf(minutes), minutes >= 28 && minutes <= 30);
        // Allowing the borrow also clears its notification: 3 becomes 2.
        awaitTrue("borrow request done", () -> server.backend.notificationsOf(parent.zoneId).size() == 2);

        awaitText(todos, "Filter switched off");
        // The nav-bar action here is ignore all, and it waits on a yes/no dialog before acting.
        shown().onNavBarActionClick(); // Ignore all
        answerDialog(YES);
        awaitTrue("all ignored", () -> server.backend.notificationsOf(parent.zoneId).isEmpty());
        // The app's local to-do list must be empty too, not just the backend.
        assertEquals(0, app.parentRepository.getTodoItemManager().getTodoItems().getValue().size());
    }

    @Test
    public void borrowForTheRestOfTheDayAndABorrowRequestGoneMeanwhile() {
        parentSignedIn("borrow@example.com");
        Backend.User ari = server.backend.seedChild("borrow@example.com", "Ari", "Smith", "2014-03-04");
        Backend.Device phone = server.backend.seedDevice("borrow@example.com", "Pat", "Pat's phone");
        JsonObject borrow = borrowRequest(ari, phone);
        server.backend.seedNotification("borrow@example.com", "DEVICE_BORROW_REQUEST", "Ari would like to borrow Pat's phone", borrow);
        // Both notifications share one details object, so they name the same borrower and device.
        // Only this second one is removed later.
        Backend.Notification gone = server.backend.seedNotification("borrow@example.com", "DEVICE_BORROW_REQUEST", "Ari asks again", borrow);
        openParentApp();
        tab(TODO_TAB);
        TodoListFragment todos = (TodoListFragment) top();

        tapInRow(todos, "Ari would like to borrow Pat's phone", R.id.todo_action);
        choose(4); // the rest of the day
        awaitTrue("borrowed", () -> ari.id.equals(phone.borrowerId));
        // The rest of the day ends at a time that depends on when the test runs, so only a future
        // end is checked.
        assertTrue(phone.borrowEnd.isAfter(Instant.now()));

        // Another parent answered it meanwhile: its details are gone, so nothing is lent
        awaitText(todos, "Ari asks again");
        // Removing it on the backend stands for another parent answering first. borrowerId is
        // reset, so any new lend would show up below.
        server.backend.removeNotification(gone.uuid);
        phone.borrowerId = null;
        tapInRow(todos, "Ari asks again", R.id.todo_action);
        choose(1);
        // getLatestDialog gives the most recently created dialog, which must still be showing.
        awaitTrue("error shown", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
            && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // Still null: nothing was lent for the removed request.
        assertEquals(null, phone.borrowerId);
    }

    @Test
    public void aBorrowRequestLeftUnansweredLendsNothingForTheNextOne() {
        parentSignedIn("stale@example.com");
        Backend.User ari = server.backend.seedChild("stale@example.com", "Ari", "Smith", "2014-03-04");
        Backend.User kim = server.backend.seedChild("stale@example.com", "Kim", "Smith", "2012-03-04");
        Backend.Device tablet = server.backend.seedDevice("stale@example.com", "Pat", "Pat's tablet");
        Backend.Device phone = server.backend.seedDevice("stale@example.com", "Pat", "Pat's phone");
        server.backend.seedNotification("stale@example.com", "DEVICE_BORROW_REQUEST", "Ari would like to borrow Pat's tablet", borrowRequest(ari, tablet));
        Backend.Notification kims = server.backend.seedNotification("stale@example.com", "DEVICE_BORROW_REQUEST", "Kim would like to borrow Pat's phone", borrowRequest(kim, phone));
        openParentApp();
        tab(TODO_TAB);
        TodoListFragment todos = (TodoListFragment) top();

        // Ari's request: its details come, then the parent backs out of the durations
        tapInRow(todos, "Ari would like to borrow Pat's tablet", R.id.todo_action);
        // Lets the first request's details load and its duration choices open before they are
        // cancelled.
        settle();
        // Cancels the dialog of any SingleChoiceFragment among the activity's fragments, as the
        // back key does, leaving the first request unanswered.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.branetro.ui.singlechoice.SingleChoiceFragment) ((com.branetro.ui.singlechoice.SingleChoiceFragment) f).getDialog().cancel();
        }
        idle();

        // Kim's request, answered elsewhere meanwhile (its details are gone): Ari's details must not stand in
        server.backend.removeNotification(kims.uuid);
        tapInRow(todos, "Kim would like to borrow Pat's phone", R.id.todo_action);
        choose(1);
        settle();
        // The abandoned first request's details must not be reused: its tablet stays unlent.
        assertEquals("Pat's tablet lent to", null, tablet.borrowerId);
        assertEquals(null, phone.borrowerId);
        // Only the first, never-answered request remains; the removed one is gone.
        assertEquals(1, server.backend.notificationsOf(parent.zoneId).size()); // Ari's request still waits
        assertTrue("error shown", shownDialog() != null);
    }
}
