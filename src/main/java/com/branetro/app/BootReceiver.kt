/*
 * Restores work after a reboot: re-arms the trial expiry alarms from the stored expiry date and,
 * for enrolled devices, refreshes device info two seconds later.
 */
package com.branetro.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import com.branetro.helper.SharedPrefsHelper
import com.branetro.helper.UpdateDeviceInfoAsync
import com.branetro.helper.logger.Logger
import com.branetro.repository.DeviceRepository
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.joda.time.Days

class BootReceiver : BroadcastReceiver() {

    private val tag = BootReceiver::class.java.simpleName

    private val handler: Handler = Handler()

    override fun onReceive(context: Context, intent: Intent) {
        val logger = Logger.get()
        logger.i(tag, "BootReceiver received ${intent.action}")
        // AlarmManager alarms are cleared on reboot, so the boot action is where they are set
        // again.
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            val trialPlanExpiry =
                    SharedPrefsHelper.getTrialPlanExpiry(context)
            if (trialPlanExpiry != null) {
                // Counts whole days from now, truncated: an expiry 3.5 days away gives 3, and a
                // past expiry gives a negative count that cancels every trial alarm.
                val daysBetween = Days.daysBetween(DateTime(), trialPlanExpiry)
                AlarmReceiver.resetFreeTrialExpiryNotificationAlarm(
                        context, daysBetween.days)
            }
            if (DeviceRepository.get().isEnrolled()) {
                // Refresh the device info shortly after boot.
                handler.postDelayed({
                    // Runs the update on the thread pool executor rather than on the handler's
                    // thread.
                    UpdateDeviceInfoAsync(App.get()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }, TimeUnit.SECONDS.toMillis(2))
            }
        }
    }
}
