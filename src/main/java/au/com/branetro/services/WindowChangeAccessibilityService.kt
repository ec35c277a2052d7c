package au.com.branetro.services

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.text.TextUtils
import android.view.accessibility.AccessibilityEvent
import com.branetro.app.App
import com.branetro.helper.logger.Logger
import com.branetro.model.events.CurrentActivity
import com.branetro.model.events.CurrentActivityChangeEvent
import org.greenrobot.eventbus.EventBus

/**
 * Reports each window the user brings to the front as a CurrentActivityChangeEvent, which
 * AppBlockingService acts on.
 */
class WindowChangeAccessibilityService : AccessibilityService() {

    lateinit var eventBus: EventBus

    override fun onServiceConnected() {
        super.onServiceConnected()
        App.injector().inject(this)
        running = true
        Logger.get().i(TAG, "Accessibility service connected")
        onServiceEnabled?.invoke()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            return
        }
        val packageName = event.packageName?.toString() ?: return
        val className = event.className?.toString() ?: return
        val firstText = event.text.firstOrNull()?.toString()

        eventBus.post(CurrentActivityChangeEvent(CurrentActivity(packageName, className, firstText)))
    }

    override fun onInterrupt() {
    }

    override fun onUnbind(intent: Intent?): Boolean {
        running = false
        Logger.get().i(TAG, "Accessibility service unbound")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        private val TAG = WindowChangeAccessibilityService::class.java.simpleName

        @Volatile
        private var running = false

        private var onServiceEnabled: (() -> Unit)? = null

        @JvmStatic
        fun isRunning() = running

        /**
         * True when the user has turned this service on in the accessibility settings.
         */
        @JvmStatic
        fun isPermitted(context: Context): Boolean {
            val enabledServices = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            val component = ComponentName(context, WindowChangeAccessibilityService::class.java)
            val splitter = TextUtils.SimpleStringSplitter(':')
            splitter.setString(enabledServices)
            return splitter.any { ComponentName.unflattenFromString(it) == component }
        }

        /**
         * The callback runs each time the service connects; null removes it.
         */
        @JvmStatic
        fun setOnServiceEnabled(callback: (() -> Unit)?) {
            onServiceEnabled = callback
        }
    }
}
