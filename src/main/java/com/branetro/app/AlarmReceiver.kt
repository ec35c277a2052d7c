/*
 * Schedules and delivers two kinds of alarm-driven notices. resetFreeTrialExpiryNotificationAlarm
 * builds trial-expiry notifications up front, parcels each into a broadcast Intent aimed back at
 * this receiver and sets an exact wake-up alarm for it. schedulePlayTimeEndingAlarm sets one alarm
 * 15 minutes before play time ends. When an alarm fires, onReceive first creates the notification
 * channel, then either posts the carried notification or passes the end time to StickyService's
 * countdown PendingIntent. The action constants link scheduling to dispatch, so both sides must
 * keep using the same values.
 */
package com.branetro.app

import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import au.com.branetro.R
import com.branetro.ui.MainActivityParent
import java.util.Calendar
import org.joda.time.DateTime

class AlarmReceiver : BroadcastReceiver() {

    /**
     * Runs on every alarm broadcast, so the channel exists before any notification is posted;
     * creating a channel whose ID already exists does not reset settings the user has changed.
     */
    override fun onReceive(context: Context, intent: Intent) {
        createNotificationChannels(context)

        when (intent.action) {
            ALARM_ACTION_NOTIFICATION_SUBSCRIPTION -> {
                val notification: Notification? =
                    intent.getParcelableExtra(EXTRA_NOTIFICATION_SUBSCRIPTION)
                val notificationManager = context
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (notification != null) {
                    // The fixed ID means a later trial notice replaces one still on screen instead
                    // of stacking beside it.
                    notificationManager.notify(NOTIFICATION_ID_SUBSCRIPTION, notification)
                }
            }
            ALARM_ACTION_NOTIFICATION_PLAY_ENDING -> {
                // Defaults to -1 when the extra is absent, and that value is passed on unchanged.
                val endPlayTimeMillis = intent.getLongExtra(
                    EXTRA_NOTIFICATION_PLAY_END_TIME, -1)
                StickyService.buildUpNextCountdownPendingIntent(
                    context, endPlayTimeMillis)
                    .send()
            }
        }
    }

    companion object {
        @TargetApi(Build.VERSION_CODES.O)
        private fun createNotificationChannels(context: Context) {
            val notificationManager = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Uses CHANNEL_ID_SCHEDULED_ALERTS, the same ID buildNotification posts to, so the two
            // must stay equal.
            val screenTimeChannel = NotificationChannel(
                CHANNEL_ID_SCHEDULED_ALERTS,
                context.getString(R.string.notification_channel_subscription_name),
                NotificationManager.IMPORTANCE_HIGH
            )

            screenTimeChannel.description = context
                .getString(R.string.notification_channel_subscription_description)
            screenTimeChannel.setShowBadge(true)
            screenTimeChannel.enableLights(true)
            screenTimeChannel.lightColor = Color.BLUE
            screenTimeChannel.enableVibration(true)
            // Vibration pattern in milliseconds, alternating off and on: start at once, vibrate
            // 1000, pause 500, vibrate 1000.
            screenTimeChannel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)

            notificationManager.createNotificationChannel(screenTimeChannel)
        }

        /**
         * Cancels and re-arms one alarm per threshold in daysToNotifyingSince, each keyed by the
         * threshold as request code. Example with daysLeftIfUserchoseTrial = 5: threshold 0 fires
         * in 5 days and threshold 2 in 3 days, both at 11:00, while threshold 10 is only cancelled
         * because 5 < 10. A negative day count cancels all three alarms and schedules none.
         */
        fun resetFreeTrialExpiryNotificationAlarm(context: Context, daysLeftIfUserchoseTrial: Int) {
            // Notify when 10, 2 and 0 days of the trial are left.
            val daysToNotifyingSince = intArrayOf(0, 2, 10)
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            val now = DateTime()
            // Only activate the alarms for the days not greater than daysLeftIfUserchoseTrial.
            for (daysToNotifyingSinceElement in daysToNotifyingSince) {
                var contentTitle: String =
                    context.getString(R.string.trial_will_expire_title_indeterminite)

                val contentText: String = when {
                    (daysToNotifyingSinceElement <= 0) ->
                        context.getString(R.string.trial_will_expire_title_today)
                    (daysToNotifyingSinceElement == 1) ->
                        context.getString(R.string.trial_will_expire_title_tomorrow)
                    else ->
                        context.getString(R.string.trial_will_expire_title, daysToNotifyingSinceElement)
                }
                // The notification is built now, at scheduling time, and travels as a Parcelable
                // extra, so its text is fixed to this threshold.
                val resultNotification: Notification = buildNotification(context, contentTitle, contentText)
                val resultIntent = Intent(context, AlarmReceiver::class.java).apply {
                    action = ALARM_ACTION_NOTIFICATION_SUBSCRIPTION
                    putExtra(EXTRA_NOTIFICATION_SUBSCRIPTION, resultNotification)
                }

                // Using the threshold as request code keeps the three PendingIntents distinct, so
                // cancel removes only this threshold's alarm.
                val pending = PendingIntent.getBroadcast(
                    context, daysToNotifyingSinceElement, resultIntent, 0)
                // Cancelling first clears an alarm left by an earlier call, so a shrinking day
                // count leaves no stale reminder.
                alarmManager?.cancel(pending)
                if (daysLeftIfUserchoseTrial >= daysToNotifyingSinceElement) {
                    // Set to 11 AM on the required day.
                    val cal = Calendar.getInstance()
                    // Days from today until the threshold is reached; for example, 5 days left and
                    // threshold 2 gives today + 3.
                    cal.add(Calendar.DAY_OF_MONTH, daysLeftIfUserchoseTrial - daysToNotifyingSinceElement)
                    cal.set(Calendar.HOUR_OF_DAY, 11)
                    cal.set(Calendar.MINUTE, 0)
                    cal.set(Calendar.SECOND, 0)
                    cal.set(Calendar.MILLISECOND, 0)
                    // Make sure we never schedule messages in the past.
                    if (cal.timeInMillis > now.toDateTime().millis) {
                        alarmManager?.setExact(
                            AlarmManager.RTC_WAKEUP,
                            cal.timeInMillis,
                            pending
                        )
                    }
                }
            }
        }

        private fun buildNotification(
                context: Context, contentTitle: String, contentText: String)
                : Notification {
            // Tapping the notification opens MainActivityParent; a fixed request code with
            // FLAG_UPDATE_CURRENT means every notice reuses one PendingIntent.
            val intent = Intent(context, MainActivityParent::class.java)
            val pendingIntent = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID_SUBSCRIPTION,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notificationBuilder = NotificationCompat.Builder(
                context, CHANNEL_ID_SCHEDULED_ALERTS)
            notificationBuilder
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setSmallIcon(R.drawable.ic_stat_white_no_border)
                .setColor(ContextCompat.getColor(context, R.color.app_theme))
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
            return notificationBuilder.build()
        }

        /**
         * Fires 15 minutes before endPlayTime and carries the full end time so the receiver can
         * start the countdown. The fixed request code with FLAG_UPDATE_CURRENT makes each call
         * replace the previous play-ending alarm. If less than 15 minutes remain, the trigger time
         * is already past and AlarmManager delivers the alarm right away.
         */
        fun schedulePlayTimeEndingAlarm(context: Context, endPlayTime: DateTime) {
            Log.d("StickyService",
                "Scheduling play time ending notification for ${endPlayTime.minusMinutes(15)}")
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as
                    AlarmManager
            val intent = Intent(context, AlarmReceiver::class.java)
                .apply {
                    action = ALARM_ACTION_NOTIFICATION_PLAY_ENDING
                    putExtra(EXTRA_NOTIFICATION_PLAY_END_TIME, endPlayTime.millis)
                }
            val pendingIntent =
                PendingIntent.getBroadcast(context, REQUEST_CODE_PLAY_ENDING, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT)
            alarmManager.cancel(pendingIntent)
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                endPlayTime.minusMinutes(15).millis,
                pendingIntent)
        }

        // Alarm
        const val ALARM_ACTION_NOTIFICATION_SUBSCRIPTION =
            "extra_notification_subscription"
        const val EXTRA_NOTIFICATION_SUBSCRIPTION = "extra_notification_subscription"
        //  Scheduled playtime ending alerts
        const val ALARM_ACTION_NOTIFICATION_PLAY_ENDING =
            "action_notification_play_ending"
        const val EXTRA_NOTIFICATION_PLAY_END_TIME =
            "extra_notification_play_end_time"

        // Notifications
        const val CHANNEL_ID_SCHEDULED_ALERTS =
            "channel_scheduled_alerts"
        const val NOTIFICATION_ID_SUBSCRIPTION = 10001

        // PendingIntent Request code.
        private const val REQUEST_CODE_PLAY_ENDING = 20002
    }
}
