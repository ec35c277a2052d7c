/*
 * Robolectric tests of the app's notifications, built on ChildDeviceBase and its backend. They
 * read notifications by id from the shadow NotificationManager: 2 for the sticky one, 20002 for
 * the play-ending countdown, and an id derived from the to-do for pushed messages. They fire
 * alarms and pending intents by hand and check what the backend received. Joda time is shifted
 * with DateTimeUtils to age the countdown and is reset in a finally block.
 */
package com.branetro.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import au.com.branetro.R;
import au.com.branetro.host.DeviceHost;

import com.branetro.model.events.VerdictCacheInvalidationEvent;
import com.branetro.ui.MainActivityParent;
import com.branetro.ui.ChildDeviceBase;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The protection and play-ending notifications, notification actions, push messages. */
public class NotificationsTest extends ChildDeviceBase {
    /**
     * Action carried by the play-ending notification's first button; its PendingIntent must hold
     * an intent with this action.
     */
    private static final String EXTEND = "com.branetro.zonemanager.NOTIFICATION_EXTEND";

    @Test
    public void stickyNotificationFollowsEnrolmentAndPlayEndingCountsDownEachMinute() {
        App app = start();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        Backend.Device device = enrol(app, "sticky@example.com");
        // The sticky notification, id 2, appears once enrolment finishes; await keeps polling
        // until it is non-null.
        Notification sticky = await(() -> notifications.getNotification(2));
        assertEquals("Your internet access is " + app.getString(R.string.access_play_capitalised), sticky.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.request_change), sticky.actions[0].title.toString());
        assertEquals(app.getString(R.string.borrow_this_device), sticky.actions[1].title.toString());

        // Bedtime 40 minutes from now: the play-ending alarm is set 15 minutes before it
        LocalTime bedtime = LocalTime.now().plusMinutes(40);
        // HH:mm drops the seconds, so the seeded bedtime is the start of that minute; for example,
        // at 10:00:30 the seed is 10:40.
        server.seed("bedtime sticky@example.com Kim " + bedtime.format(DateTimeFormatter.ofPattern("HH:mm")));
        refreshDevice();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm playEnding = await(() -> alarms.getScheduledAlarms().isEmpty() ? null : alarms.getScheduledAlarms().get(0));
        DateTime end = DateTime.now().withTime(bedtime.getHour(), bedtime.getMinute(), 0, 0);
        // A bedtime past midnight, such as 00:30 seeded at 23:50, falls before now on today's
        // date, so it moves to tomorrow to match the alarm.
        if (end.isBeforeNow()) end = end.plusDays(1);
        // The alarm must be set exactly 15 minutes before the whole-minute bedtime.
        assertEquals(end.minusMinutes(15).getMillis(), playEnding.triggerAtTime);

        alarms.fireAlarm(playEnding);
        idle();
        // Started services are delivered and the looper is idled again before the countdown is
        // read.
        DeviceHost.deliverStartedServices();
        idle();
        Notification countdown = notifications.getNotification(20002);
        int minutes = minutesIn(countdown);
        // Bedtime minus now is just under 40 minutes, less the seconds that HH:mm dropped, so the
        // range 38 to 40 allows for truncation and elapsed time.
        assertTrue(String.valueOf(minutes), minutes >= 38 && minutes <= 40);
        assertEquals(app.getString(R.string.notification_play_ending_button), countdown.actions[0].title.toString());
        // Joda's clock is pushed a minute ahead while the looper idles a minute, so the scheduled
        // update fires and finds one minute fewer left; the finally block puts the system clock
        // back for later tests.
        DateTimeUtils.setCurrentMillisOffset(60_000);
        try {
            idleFor(Duration.ofMinutes(1));
            assertEquals(minutes - 1, minutesIn(notifications.getNotification(20002)));
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }

        device.token = null; // the parent removed the device's protection
        refreshDevice();
        // With the token gone, refreshDevice must cancel the sticky notification.
        assertNull(notifications.getNotification(2));
    }

    @Test
    public void extendAsksForMorePlayAndIgnoreRemovesTheToDo() throws Exception {
        App app = start();
        enrol(app, "extend@example.com");
        // Zone id under which the backend files the request sent below.
        String zoneId = app.parentRepository.getZoneId();
        // The play-ending notification's Extend action asks the parent for more play
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Built from a service instance made by Robolectric with the argument 5, then posted by
        // the test under 20002 so the action's effect on that id can be checked.
        Notification ending = Robolectric.buildService(StickyService.class).create().get().buildPlayTimeEndingNotification(5);
        manager.notify(20002, ending);
        assertEquals(app.getString(R.string.notification_play_ending_button), ending.actions[0].title.toString());
        assertEquals(EXTEND, shadowOf(ending.actions[0].actionIntent).getSavedIntent().getAction());
        // Sending the PendingIntent runs the Extend path, which must post a request to the
        // backend, show the toast and cancel 20002.
        ending.actions[0].actionIntent.send();
        List<Backend.Notification> requests = await(() -> server.backend.notificationsOf(zoneId));
        assertTrue(awaitTrue(() -> "Request sent".equals(ShadowToast.getTextOfLatestToast())));
        // The request must be a routine override asking for PLAY, with the extend message as its
        // description.
        assertEquals("ROUTINE_OVERRIDE_REQUEST", requests.get(0).type);
        assertEquals("PLAY", requests.get(0).details.get("accessType").getAsString());
        assertEquals(app.getString(R.string.extend_play_qtc_message), requests.get(0).description);
        assertNull(shadowOf(manager).getNotification(20002));

        // On the parent's side the request is a to-do; its notification's "Ignore" removes it
        manager.notify(4242, new Notification());
        app.sendBroadcast(new Intent(app, NotificationActionReceiver.class).setAction("com.branetro.zonemanager.NOTIFICATION_IGNORE")
            .putExtra("NOTIFICATION_ID", 4242).putExtra("TODO_ID", requests.get(0).uuid));
        idle();
        assertNull(shadowOf(manager).getNotification(4242));
        // The delete on the backend is asynchronous, so it is awaited before the final assert.
        await(() -> server.backend.notificationsOf(zoneId).isEmpty());
        assertTrue(server.backend.notificationsOf(zoneId).isEmpty());
    }

    /**
     * Counts VerdictCacheInvalidationEvent posts while registered.
     */
    public static class VerdictCacheWatcher {
        final AtomicInteger invalidations = new AtomicInteger();

        @Subscribe
        public void onInvalidation(VerdictCacheInvalidationEvent e) {
            invalidations.incrementAndGet();
        }
    }

    @Test
    public void pushMessagesBecomeToDosOrInvalidateTheVerdictCacheAndTheTokenReachesTheServer() {
        App app = start();
        Backend.User parent = signIn(app, "push@example.com");
        MessagingService messaging = Robolectric.buildService(MessagingService.class).create().get();
        // The new token must reach the signed-in parent's record on the backend; await waits for
        // the list to appear.
        messaging.onNewToken("token-1");
        await(() -> parent.pushTokens);
        assertEquals("[token-1]", parent.pushTokens.toString());

        // A data message whose notification field is to-do JSON; its id, title and description
        // shape the notification.
        messaging.onMessageReceived(new RemoteMessage.Builder("stand-in@fcm.googleapis.com")
            .addData("notification", "{\"id\":\"todo-1\",\"title\":\"Kim asks for play\",\"description\":\"Please\"}").build());
        idle();
        // The id comes from generatePersistentNotificationId applied to the to-do id, which is how
        // the test finds the notification.
        Notification todo = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(MessagingServiceKt.generatePersistentNotificationId("todo-1"));
        assertEquals("Kim asks for play", todo.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ignore", todo.actions[0].title.toString());
        // The Ignore action's intent carries the to-do id for the receiver, and tapping the body
        // must open MainActivityParent.
        Intent ignore = shadowOf(todo.actions[0].actionIntent).getSavedIntent();
        assertEquals("todo-1", ignore.getStringExtra("TODO_ID"));
        assertEquals(MainActivityParent.class.getName(), shadowOf(todo.contentIntent).getSavedIntent().getComponent().getClassName());

        // On an enrolled device a push means its settings changed: the filter drops its cached verdicts
        enrol(app, "push-child@example.com");
        VerdictCacheWatcher watcher = new VerdictCacheWatcher();
        EventBus.getDefault().register(watcher);
        // An empty data message is enough: one push must give exactly one invalidation.
        messaging.onMessageReceived(new RemoteMessage.Builder("stand-in@fcm.googleapis.com").build());
        idle();
        assertEquals(1, watcher.invalidations.get());
        // The VPN service must also be registered on the bus to receive the event.
        assertTrue(EventBus.getDefault().isRegistered(FilterClientVpnService.get()));
        EventBus.getDefault().unregister(watcher);
    }

    /**
     * Strips every non-digit from the title and parses what remains, so the minute count must be
     * the title's only digits; a title holding 39 gives 39, and one with no digits throws
     * NumberFormatException.
     */
    private static int minutesIn(Notification n) {
        assertNotNull(n);
        return Integer.parseInt(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().replaceAll("\\D+", ""));
    }
}
