package com.branetro.app

import android.content.Context
import android.content.Intent
import com.branetro.helper.logger.Logger
import com.branetro.model.events.CurrentActivity
import com.branetro.ui.BlockAllAppsActivity
import com.branetro.ui.MainActivityDevice

/**
 * Takes the user away from a blocked app. Called from a service, so every activity is started in
 * a new task.
 */
class AppBlockingUtils(
    private val logger: Logger,
    private val context: Context
) {
    private val tag = AppBlockingUtils::class.java.simpleName

    /**
     * Leaves the Play Store for the home screen.
     */
    fun redirectPlayStore() {
        logger.i(tag, "Redirecting away from the Play Store")
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    fun showBlockAllAppsActivity() {
        val intent = Intent(context, BlockAllAppsActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }

    /**
     * Covers the blocked screen with the app's main screen and says why.
     */
    fun showBlockDialog(currentActivity: CurrentActivity) {
        logger.w(tag, "Blocking ${currentActivity.className}")
        val intent = Intent(context, MainActivityDevice::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra(MainActivityDevice.EXTRA_TOAST_MESSAGE, "This screen is blocked on this device")
        context.startActivity(intent)
    }

    fun showWelcomeScreen() {
        val intent = Intent(context, MainActivityDevice::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }
}
