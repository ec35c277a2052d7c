/*
 * Registers the app's notification channels with the system NotificationManager, split into a
 * parent set and a child set. Callers choose setupParentChannels or setupChildChannels. Each
 * private setup method builds a Channel holder from string resources, turns it into a
 * NotificationChannel with its own importance and alert settings, and submits it. The IDs in the
 * companion object are the keys that notifications use to target these channels.
 */
package com.branetro.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.app.NotificationManager.IMPORTANCE_MIN
import android.content.Context
import android.graphics.Color
import au.com.branetro.R

/**
 * Contains the logic to set up all the notification channels
 */
class FzNotificationChannels(private val context: Context) {

    /**
     * Holds only the ID and the localized texts, while importance and alert behavior are set in
     * each setup method.
     */
    private data class Channel(
        val id: String,
        val name: String,
        val description: String
    )

    /**
     * A getter, so the service is looked up on every access; if the lookup does not yield a
     * NotificationManager the result is null and the createNotificationChannel calls are skipped
     * without error.
     */
    private val notificationManager get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    fun setupParentChannels() {
        setupFamilyDeviceUpdates()
    }

    fun setupChildChannels() {
        setupStickyService()
        setupPlayTimeEndingReminder()
        setupMiscAlerts()
    }

    private fun setupStickyService() {
        val ch = Channel(
            CHANNEL_STICKY_SERVICE,
            context.getString(R.string.notification_channel_sticky_service_name),
            context.getString(R.string.notification_channel_sticky_service_description)
        )
        // IMPORTANCE_MIN keeps these notifications silent and out of the status bar, which suits a
        // notification that is always present.
        val notificationChannel = NotificationChannel(ch.id, ch.name, IMPORTANCE_MIN).apply {
            this.description = ch.description
            // The sticky channel stays silent: no vibration, lights, sound or badge.
            enableVibration(false)
            enableLights(false)
            setSound(null, null)
            setShowBadge(false)
        }
        notificationManager?.createNotificationChannel(notificationChannel)
    }

    private fun setupPlayTimeEndingReminder() {
        val ch = Channel(
            CHANNEL_PLAY_ENDING,
            context.getString(R.string.notification_channel_play_ending_reminder_name),
            context.getString(R.string.notification_channel_play_ending_reminder_description)
        )

        val notificationChannel = NotificationChannel(ch.id, ch.name, IMPORTANCE_HIGH).apply {
            this.description = ch.description
            // Values alternate between waiting and vibrating, in milliseconds: start at once,
            // vibrate 1000, pause 500, vibrate 1000.
            this.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            this.enableLights(false)
            this.lightColor = Color.BLUE
            this.enableVibration(true)
            // With sound removed, this high-importance reminder alerts through vibration and
            // heads-up display only.
            this.setSound(null, null)
        }
        notificationManager?.createNotificationChannel(notificationChannel)
    }

    private fun setupMiscAlerts() {
        val ch = Channel(
            CHANNEL_MISC,
            context.getString(R.string.notification_channel_misc_name),
            context.getString(R.string.notification_channel_misc_description)
        )
        val notificationChannel = NotificationChannel(ch.id, ch.name, IMPORTANCE_HIGH).apply {
            this.description = ch.description
            // Unlike the sticky channel, sound and lights keep the system defaults here.
            this.enableVibration(true)
        }
        notificationManager?.createNotificationChannel(notificationChannel)
    }

    private fun setupFamilyDeviceUpdates() {
        val ch = Channel(
            CHANNEL_FAMILY_DEVICE_UPDATES,
            context.getString(R.string.notification_channel_family_device_updates_name),
            context.getString(R.string.notification_channel_family_device_updates_description)
        )
        val notificationChannel = NotificationChannel(ch.id, ch.name, IMPORTANCE_DEFAULT).apply {
            this.description = ch.description
            this.enableVibration(true)
        }
        notificationManager?.createNotificationChannel(notificationChannel)
    }

    /**
     * The system keeps channels between runs, and creating a channel whose ID already exists does
     * not reset settings such as importance or sound. So changed behavior only reaches existing
     * installs under a new ID.
     */
    companion object {
        val CHANNEL_STICKY_SERVICE = "Sticky_notification_channel"
        val CHANNEL_PLAY_ENDING = "channel_play_ending"
        val CHANNEL_MISC = "channel_access_change"
        val CHANNEL_FAMILY_DEVICE_UPDATES = "channel_family_device_updates"
    }
}
