package au.com.branetro

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import com.branetro.helper.logger.Logger

/**
 * The app's device administrator, which lets it disable the camera (res/xml/device_admin.xml).
 */
class DevicePolicyReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        Logger.get().i(TAG, "Device administrator enabled")
    }

    override fun onDisabled(context: Context, intent: Intent) {
        Logger.get().i(TAG, "Device administrator disabled")
    }

    companion object {
        private val TAG = DevicePolicyReceiver::class.java.simpleName
    }
}
