/*
 * Keeps an ongoing foreground notification that shows the device's current internet access type
 * and the next scheduled change, and runs a per-minute countdown notification before play time
 * ends. onCreate collects the repository's device flow three times: one collector starts or stops
 * the service when enrollment flips, one rebuilds the sticky notification on every emission, and
 * one asks AlarmReceiver to schedule an alarm when play is followed by sleep. The countdown begins
 * when onStartCommand receives the action built by buildUpNextCountdownPendingIntent, which
 * carries the end time. Every coroutine runs in the MainScope the class delegates to, and
 * onDestroy cancels them together. Bound clients use Binder and Connection to force a notification
 * refresh.
 */
package com.branetro.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Typeface
import android.os.IBinder
import android.os.PowerManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import au.com.branetro.R

import com.branetro.helper.Ui
import com.branetro.helper.formatToLocalTimeString
import com.branetro.helper.logger.Logger
import com.branetro.model.AccessType
import com.branetro.model.Device
import com.branetro.network.model.AccessTypeDto
import com.branetro.repository.DeviceRepository
import com.branetro.ui.RequestAccessChangeActivity
import com.branetro.ui.SelectBorrowerActivity
import com.branetro.ui.SplashActivity

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import org.joda.time.DateTime
import org.joda.time.Minutes

class StickyService : Service(), CoroutineScope by MainScope() {
    companion object {
        private val TAG = StickyService::class.java.simpleName
        /**
         * Builds a service PendingIntent that sends the countdown action and the end time in epoch
         * millis back to onStartCommand. Request code 10003 with FLAG_UPDATE_CURRENT makes a later
         * call overwrite the extra on the existing PendingIntent instead of creating a second one.
         */
        fun buildUpNextCountdownPendingIntent(context: Context, playEndTime: Long): PendingIntent {
            val startNotificationIntent = Intent(context, StickyService::class.java)

            startNotificationIntent.action = "action_start_play_ending_countdown"
            startNotificationIntent.putExtra("action_play_end_time", playEndTime)
            return PendingIntent.getService(context,
                10003, startNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // add the actions required by the notification
        private fun addActions(context: Context, builder: NotificationCompat.Builder, device: Device) {
            // Without settings or a current access type there is nothing to offer, so the builder
            // is left with no actions.
            val accessTypeSettings =    device.accessTypeSettings ?: return
            val currentAccessType = device.currentAccessType ?: return

            // show request access change action, but only if there is at least one other choice
            val numberOfRequestableChoices = accessTypeSettings.count {
                it.type != currentAccessType.type
                && !(it.type == AccessType.SCHOOL && it.isManaged)
                && it.type != AccessType.SLEEP
            }
            val oneOrMoreRequestableChoices = numberOfRequestableChoices >= 1
            if (oneOrMoreRequestableChoices) {
                val requestAccessChangeIntent: Intent = Intent(context, RequestAccessChangeActivity::class.java)
                // Request codes 10000 to 10003 differ, so each PendingIntent in this class stays
                // distinct and one does not overwrite another.
                val requestAccessChangePendingIntent: PendingIntent = PendingIntent.getActivity(context, 10002, requestAccessChangeIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                builder.addAction(0, context.getString(R.string.request_change), requestAccessChangePendingIntent)
            }

            // show borrow action if current access filters anything
            val shouldOfferBorrowAction = currentAccessType.isFiltered
            if (shouldOfferBorrowAction) {
                val borrowDeviceIntent: Intent = Intent(context, SelectBorrowerActivity::class.java)
                val borrowDevicePendingIntent: PendingIntent = PendingIntent.getActivity(context, 10001, borrowDeviceIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                builder.addAction(0, context.getString(R.string.borrow_this_device), borrowDevicePendingIntent)
            }
        }
    }

    /**
     * Assigned in onCreate before any collector is launched, and used by the countdown and by
     * updateStickyNotification.
     */
    private lateinit var notificationManager: NotificationManager

    /**
     * Filled by App.injector() in onCreate. Both lateinit fields must be set before anything
     * touches them.
     */
    @Inject
    lateinit var repository: DeviceRepository

    @Inject
    lateinit var logger: Logger

    /**
     * Fills the title and text from the device. It returns without setting a title when
     * currentAccessType is null.
     */
    private fun setCurrentAccessInformation(builder: NotificationCompat.Builder, device: Device, createLargeIcon: Boolean) {
        val currentAccessType = device.currentAccessType ?: return
        val upNextAccessType = device.upNextAccessType

        // get icon
        if (createLargeIcon) {
            val height = resources.getDimension(R.dimen.notification_large_icon_height).toInt()
            val width = resources.getDimension(R.dimen.notification_large_icon_width).toInt()
            val icon = Ui.getBitmapFromVectorDrawable(
                this,
                currentAccessType.circleIconResource,
                width,
                height)
            if (icon != null) {
                builder.setLargeIcon(icon)
            }
        }

        // change title
        val sb: SpannableStringBuilder =
            SpannableStringBuilder()
                .append(getString(R.string.your_internet_access_is))
                .append(" ")
        val bss =
            StyleSpan(Typeface.BOLD) // Span to make text bold
        // start is taken after the prefix and space, so only the access type name is bold. For
        // example, a 24-character prefix plus a 4-character name gives a span over 24..28.
        val start = sb.length
        val end = sb.append(currentAccessType.getDisplayNameCapitalised(this)).length
        sb.setSpan(bss, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setContentTitle(sb)

        // build change text
        if (upNextAccessType != null) {
            // Content text is set only when there is an up-next type. Its name falls back to a
            // generic string when typeDto is null.
            val nextAccessTypeEndTimeStr = upNextAccessType.switchOverTime?.formatToLocalTimeString()
            val contentText = getString(R.string.access_type_starts_at,
                    upNextAccessType.typeDto?.getDisplayNameCapitalised(this) ?: getString(R.string.next_access_time),
                    nextAccessTypeEndTimeStr)
            builder.setContentText(contentText)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Injection has to come first because logger and repository are lateinit.
        App.injector().inject(this)
        logger.i(TAG, "onCreate")
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // distinctUntilChanged makes the service start or stop only when enrollment changes, not
        // on every device update.
        repository.deviceAsFlow
            .map { it.isEnrolled || repository.isLegacyEnrolled }
            .distinctUntilChanged()
            .onEach {
                // show/hide the notification
                when (it) {
                    true -> onEnrolled()
                    false -> onUnenrolled()
                }
            }
            .launchIn(this)

        // Runs on every emission, changed or not. updateStickyNotification itself returns early
        // when nothing is enrolled.
        repository.deviceAsFlow.onEach { updateStickyNotification() }.launchIn(this)

        // Up next impending device notification
        repository.deviceAsFlow
            .mapNotNull { it.device }
            .onEach { device ->
                val switchOverTime = device.upNextAccessType?.switchOverTime

                // Reschedules on every device emission that meets the conditions and has a
                // switch-over time.
                if (shouldSchedulePlayEndingAlarm(device) && switchOverTime != null) {
                    AlarmReceiver.schedulePlayTimeEndingAlarm(applicationContext, switchOverTime)
                }
            }
            .launchIn(this)
    }

    override fun onDestroy() {
        logger.i(TAG, "onDestroy")
        // Cancelling the MainScope stops all three flow collectors and any running countdown.
        cancel()
        super.onDestroy()
    }

    //handles calls to start the alert countdown
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logger.i(TAG, "onStartCommand")
        // The countdown starts only for the countdown action and only while the screen is
        // interactive. -1 marks a missing end-time extra.
        if (intent != null && intent.action == "action_start_play_ending_countdown") {
            val powerManager: PowerManager = getSystemService(POWER_SERVICE) as PowerManager
            if (powerManager.isInteractive) { // only build the notification if the screen is on
                val endTimeLong = intent.getLongExtra("action_play_end_time", -1L)
                if (endTimeLong != -1L) {
                    startUpNextReminderCountdown(DateTime(endTimeLong))
                }
            }
        }

        // Each start command promotes the service with notification id 2. That is the same id
        // updateStickyNotification posts, so the two replace each other. START_STICKY asks the
        // system to restart the service if it is killed.
        startForeground(2, getNotification(true)) // start with a large icon

        return START_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        logger.i(TAG, "onUnbind")
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true
    }

    override fun onRebind(intent: Intent?) {
        logger.i(TAG, "onRebind")
    }

    override fun onBind(intent: Intent): IBinder {
        logger.i(TAG, "onBind")
        return Binder()
    }

    private fun onEnrolled() {
        logger.i(TAG, "onEnrolled")
        // Starting itself as a foreground service leads to onStartCommand, which then calls
        // startForeground.
        ContextCompat.startForegroundService(this, Intent(this, StickyService::class.java))
    }

    private fun onUnenrolled() {
        logger.d(TAG, "onUnenrolled")
        // Removes the sticky notification before stopping, so it does not linger after
        // unenrollment.
        stopForeground(true)
        stopSelf()
    }

    private fun shouldSchedulePlayEndingAlarm(device: Device): Boolean {
        val deviceProvidesFiltering = device.accountProvidesFiltering == true
        val isCurrentAccessTypePlay = device.currentAccessType?.type == AccessType.PLAY
        val upNextAccessTypeIsSleep = device.upNextAccessType?.typeDto == AccessTypeDto.SLEEP
        // True only while the switch-over is more than 15 minutes away. For a 10:00 switch-over
        // checked at 9:40, 9:45 is after now, so it is true. Checked at 9:50, it is false. A null
        // time gives false.
        val upNextAccessTypeFactoredSoon = (device.upNextAccessType?.switchOverTime
            ?.let { switchOverTime -> switchOverTime.minusMinutes(15).isAfterNow }
            ?: false)

        return deviceProvidesFiltering
            && isCurrentAccessTypePlay
            && upNextAccessTypeIsSleep
            && upNextAccessTypeFactoredSoon
    }

    private fun startUpNextReminderCountdown(endTime: DateTime): Job = launch {
        // Rounds up to the whole minute: an end of 10:00:20 becomes 10:01:00. At 9:55:30,
        // minutesBetween then yields 5, since partial minutes are truncated.
        val endingTimeNice: DateTime = endTime.minuteOfHour().roundCeilingCopy() // round up to the next minute

        var minutesRemaining = Minutes.minutesBetween(DateTime.now(), endingTimeNice).minutes
        notificationManager.notify(
            20002,
            buildPlayTimeEndingNotification(minutesRemaining))

        // The first notify posts id 20002, so the loop sees it as active. The loop stops once the
        // end time passes or that notification is no longer posted, for example after it is
        // dismissed.
        while (endTime.isAfterNow && isPlayTimeEndingNotificationActive) {
            minutesRemaining = Minutes.minutesBetween(DateTime.now(), endingTimeNice).minutes
            notificationManager.notify(
                20002,
                buildPlayTimeEndingNotification(minutesRemaining))

            logger.d(TAG, "Up next notification updated with $minutesRemaining minutes remaining")

            // delay suspends instead of blocking, so cancelling the scope in onDestroy ends the
            // loop here.
            delay(TimeUnit.MINUTES.toMillis(1))
        }

        // Removes the countdown once the loop exits without being cancelled.
        notificationManager.cancel(20002)
    }

    /**
     * Scans the notifications currently posted by this app for id 20002. It is true only if one is
     * found.
     */
    val isPlayTimeEndingNotificationActive: Boolean
        get() {
            val notificationManager: NotificationManager =
                this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val activeNotifications = notificationManager.activeNotifications
            var playNotificationIsActive = false
            for (notification in activeNotifications) {
                if (notification.id == 20002) {
                    playNotificationIsActive = true
                    break
                }
            }
            return playNotificationIsActive
        }

    /**
     * The plural title is chosen by minutesLeft, so 1 and 5 pick different quantity forms.
     * setOnlyAlertOnce keeps the per-minute reposts from alerting again. The action broadcasts
     * NOTIFICATION_EXTEND to NotificationActionReceiver.
     */
    fun buildPlayTimeEndingNotification(minutesLeft: Int): Notification {
        val extendTimeIntent = Intent(this, NotificationActionReceiver::class.java)
        extendTimeIntent.action = "com.branetro.zonemanager.NOTIFICATION_EXTEND"
        val pendingIntent: PendingIntent =
            PendingIntent.getBroadcast(this, 20002, extendTimeIntent, 0)

        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, FzNotificationChannels.CHANNEL_PLAY_ENDING)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setSmallIcon(R.drawable.ic_shield_small_notification)
                .setColor(ContextCompat.getColor(this, R.color.app_theme))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(
                    resources.getQuantityString(
                        R.plurals.notification_play_ending_title,
                        minutesLeft,
                        minutesLeft
                    )
                )
                .setContentText(getString(R.string.notification_play_ending_message))
                .addAction(0, getString(R.string.notification_play_ending_button), pendingIntent)
        return builder.build()
    }

    private fun updateStickyNotification() {
        // Does nothing unless the device is enrolled or legacy-enrolled, matching the condition
        // that starts the service.
        if (!repository.isEnrolled() && !repository.isLegacyEnrolled) return
        logger.d(TAG, "updateStickyNotification")

        // Tries the large-icon notification first. On a RuntimeException it logs and posts one
        // without large images. Either result then keeps the service in the foreground under id 2.
        val notification =
            try {
                getNotification(true).also { notification ->
                    notificationManager.notify(2, notification)
                }
            } catch (e: RuntimeException) { // fall back to a notification without large images
                logger.e(TAG, e.message ?: e.toString())
                getNotification(false).also { notification ->
                    notificationManager.notify(2, notification)
                }
            }
        startForeground(2, notification)
    }

    private fun getNotification(withLargeImages: Boolean): Notification {
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, FzNotificationChannels.CHANNEL_STICKY_SERVICE);

        val splashIntent: Intent = Intent(this, SplashActivity::class.java)
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Enrollment is checked through isEnrolled() here. Legacy-enrolled and signed-out states
        // get a prompt title and the outline icon instead of access details.
        val device: Device? = repository.device

        // if signed in and there is a device add details about current access
        if (repository.isEnrolled() && device != null) {
            builder.setSmallIcon(R.drawable.ic_shield_small_notification)
            setCurrentAccessInformation(builder, device, withLargeImages)
            addActions(this, builder, device)
        } else {
            // add a different prompt if migration is necessary
            if (repository.isLegacyEnrolled) {
                builder.setContentTitle(getString(R.string.click_here_to_finish_upgrade))
            } else {
                builder.setContentTitle(getString(R.string.sign_in_prompt))
            }
            builder.setSmallIcon(R.drawable.ic_shield_line_small_notification)
        }

        builder.setColor(resources.getColor(R.color.app_theme_dark, null))
        builder.setOnlyAlertOnce(true)
        builder.setOngoing(true) // cant be dismissed
        // No default sound, vibration or lights for the ongoing notification.
        builder.setDefaults(0)
        val splashPendingIntent: PendingIntent =
            PendingIntent.getActivity(this, 10000, splashIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        builder.setContentIntent(splashPendingIntent)

        return builder.build()
    }

    //binder returned to bound clients, giving the connection access to the service
    inner class Binder : android.os.Binder() {
        /**
         * Returns the enclosing service, so a client holding this binder can call it directly.
         */
        val service: StickyService
            get() = this@StickyService
    }

    //the connection is how clients communicate with the service once they've bound to it, the
    //only communication here is to tell the service to update the notification
    class Connection : ServiceConnection {
        /**
         * Null before connection and after disconnection. updateStickyNotification then does
         * nothing.
         */
        private var stickyService: StickyService? = null
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.d(TAG, "Connection.onServiceConnected")
            // The cast holds only for the Binder returned by this service's onBind in the same
            // process.
            stickyService = (service as Binder).service
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.d(TAG, "Connection.onServiceDisconnected")
            stickyService = null
        }

        fun updateStickyNotification() {
            stickyService?.updateStickyNotification()
        }
    }
}
