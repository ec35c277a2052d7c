/*
 * Seeds a child, devices and one notification per to-do type, opens the parent app, then opens
 * each to-do from the list and works one of its options. details builds the JSON payload each
 * notification carries, open moves to the to-do tab and taps a row, and awaitDone waits until the
 * backend has removed the notification. After each option the test checks the backend objects it
 * changed: the child's time override, the zone's URL access and notification settings, the
 * visitor's phone and guest flags, and the new device's owner, name and type.
 */
package com.branetro.ui.todo;

import android.view.MenuItem;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.branetro.ui.AssignDeviceFragment;
import com.branetro.ui.ParentAppBase;
import com.google.gson.JsonObject;

import org.junit.Test;

import au.com.branetro.R;
import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A to-do's detail, for each type the code handles, and what its options send. */
public class TodoDetailFragmentTest extends ParentAppBase {
    private Backend.User kim;
    private Backend.Device phone;
    /**
     * The list fragment from the most recent open(), reassigned on each call.
     */
    private TodoListFragment todos;

    /**
     * Builds the payload each seeded notification carries: requestingUser with the id and the
     * first and last names, plus a device entry from the backend when one is given. A null device
     * leaves that entry out.
     */
    private JsonObject details(Backend.User requester, Backend.Device device) {
        JsonObject o = new JsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("id", requester.id);
        JsonObject name = new JsonObject();
        name.addProperty("firstName", requester.firstName);
        name.addProperty("lastName", requester.lastName);
        user.add("name", name);
        o.add("requestingUser", user);
        if (device != null) o.add("device", server.backend.notificationDevice(device));
        return o;
    }

    /** Opens the to-do with this title from the list, as a tap on its row does. */
    private TodoDetailFragment open(String title) {
        tab(TODO_TAB);
        todos = (TodoListFragment) top();
        tap(todos, title);
        TodoDetailFragment detail = (TodoDetailFragment) top();
        // The detail counts as loaded once its Options text appears.
        awaitText(detail, "Options");
        return detail;
    }

    private void awaitDone(Backend.Notification todo) {
        // A to-do counts as done once the backend no longer lists it for the parent's zone. The
        // title names the wait if it fails.
        awaitTrue(todo.title + " done", () -> !server.backend.notificationsOf(parent.zoneId).contains(todo));
    }

    @Test
    public void grantsTimeAllowsAWebsiteMutesIgnoresBlocksAddsAGuestAndAssignsADevice() {
        parentSignedIn("detail-todo@example.com");
        kim = server.backend.seedChild("detail-todo@example.com", "Kim", "Smith", "2012-03-04");
        phone = server.backend.seedDevice("detail-todo@example.com", "Kim", "Kim's phone");
        Backend.User visitor = server.backend.seedChild("detail-todo@example.com", "Val", "Visitor", null);
        Backend.Device visitorsPhone = server.backend.seedDevice("detail-todo@example.com", "Val", "Val's phone");
        Backend.Device newTv = server.backend.seedDevice("detail-todo@example.com", "Pat", "New tv");
        String zone = "detail-todo@example.com";
        Backend.Notification time = server.backend.seedNotification(zone, "ROUTINE_OVERRIDE_REQUEST", "Kim asks for more time", details(kim, phone));
        JsonObject website = details(kim, null);
        JsonObject profile = new JsonObject();
        profile.addProperty("id", kim.groupProfileId);
        profile.addProperty("name", "Pre-K");
        // The website request also carries the child's group profile, whose id is part of the URL
        // access key checked later.
        website.getAsJsonObject("requestingUser").add("groupProfile", profile);
        website.addProperty("url", "https://games.example.com/play");
        website.addProperty("host", "games.example.com");
        Backend.Notification url = server.backend.seedNotification(zone, "URL_ACCESS_REQUEST", "Kim asks for games.example.com", website);
        Backend.Notification unseen = server.backend.seedNotification(zone, "DEVICE_NOT_SEEN", "Kim's phone was not seen", details(kim, phone));
        Backend.Notification app = server.backend.seedNotification(zone, "HAZARD_APP_INSTALLED", "A risky app", details(kim, phone));
        JsonObject newUser = details(visitor, visitorsPhone);
        // Both network to-dos share this payload, which allows adding the visitor as a guest or
        // blocking the phone. One to-do is used for each option.
        newUser.addProperty("canAssignGuest", true);
        newUser.addProperty("canBlockDevice", true);
        Backend.Notification guest = server.backend.seedNotification(zone, "NEW_USER_CONNECTED_NETWORK", "Val joined the network", newUser);
        Backend.Notification block = server.backend.seedNotification(zone, "NEW_USER_CONNECTED_NETWORK", "Val is on the network", newUser);
        JsonObject newDevice = details(parent, newTv);
        // The new-device payload is requested by the parent and allows assigning the device to the
        // family.
        newDevice.addProperty("canAssignFamily", true);
        server.backend.seedNotification(zone, "NEW_DEVICE_CONNECTED_NETWORK", "A new device joined", newDevice);
        openParentApp();

        TodoDetailFragment detail = open("Kim asks for more time");
        tapId(detail, R.id.todo_routine_override_access_study);
        choose(0); // 15 minutes
        awaitDone(time);
        // The study option with the first duration stores an override on the child whose access
        // type is STUDY.
        assertEquals("STUDY", kim.override.accessType);

        detail = open("Kim asks for games.example.com");
        tapId(detail, R.id.todo_allow_website_access_play);
        tapId(detail, R.id.todo_allow_website_allow);
        awaitDone(url);
        // Allowing play for the host is stored under the host, the group profile id and PLAY
        // joined by spaces, with the value WHITELIST.
        assertEquals("WHITELIST", server.backend.zone(parent.zoneId).urlAccess.get("games.example.com " + kim.groupProfileId + " PLAY"));

        detail = open("Kim's phone was not seen");
        tapId(detail, R.id.todo_detail_mute);
        choose(0); // a day
        awaitDone(unseen);
        // Muting stores a notification setting whose first entry names the phone's device id.
        assertEquals(phone.id, server.backend.zone(parent.zoneId).notificationSettings.get(0).get("deviceId").getAsString());

        detail = open("A risky app");
        tapId(detail, R.id.todo_detail_ignore);
        awaitDone(app);

        detail = open("Val is on the network");
        tapId(detail, R.id.button_block);
        awaitTrue("device blocked", () -> visitorsPhone.blocked);

        detail = open("Val joined the network");
        tapId(detail, R.id.button_add_guest);
        awaitTrue("guest added", () -> visitor.guest);

        detail = open("A new device joined");
        tapId(detail, R.id.button_assign_device);
        // The assign screen is polled from the fragment list until an AssignDeviceFragment with a
        // created view is found.
        AssignDeviceFragment assign = await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof AssignDeviceFragment && f.getView() != null) return (AssignDeviceFragment) f;
            return null;
        });
        assertNotNull(assign);
        ((EditText) assign.requireView().findViewById(R.id.edit_text_device_name)).setText("Lounge tv");
        // Type and assignee are chosen through popup menus, then the nav bar action saves. The
        // test waits until the backend shows the child as the device's owner.
        assign.requireView().findViewById(R.id.layout_item_device_type).performClick();
        pickFromPopup("Laptop");
        assign.requireView().findViewById(R.id.layout_item_assignee).performClick();
        pickFromPopup("Kim Smith");
        assign.requireView().findViewById(R.id.nav_bar_action).performClick();
        awaitTrue("device assigned", () -> kim.id.equals(newTv.ownerId));
        assertEquals("Lounge tv", newTv.name);
        assertEquals("LAPTOP", newTv.type);
    }

    /** Picks the item with this title from the (androidx) popup menu shown. */
    private static void pickFromPopup(String title) {
        // The latest popup window is taken from Robolectric's application shadow, and the test
        // fails at once if none was shown.
        PopupWindow window = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup shown", window);
        ListView list = findList(window.getContentView());
        // Rows are matched by MenuItem title. The matching row's view is built from the adapter so
        // performItemClick gets its view, position and id, and idle() lets the click's work run.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // A missing title fails the test with that title in the message.
        throw new AssertionError("no " + title + " in the menu");
    }

    /**
     * Searches depth-first with children in order. It returns the root if it is a ListView,
     * otherwise the first ListView found under a ViewGroup, or null for a leaf or for a tree that
     * holds none.
     */
    private static ListView findList(View root) {
        if (root instanceof ListView) return (ListView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
