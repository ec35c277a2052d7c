package com.branetro.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import au.com.branetro.R
import com.branetro.helper.logger.Logger
import com.branetro.model.events.VerdictCacheInvalidationEvent
import com.branetro.network.mdmapi.MdmApi
import com.branetro.repository.DeviceRepository
import com.branetro.repository.ParentRepository
import com.branetro.repository.Preferences
import com.branetro.repository.TodoItemManager
import com.branetro.ui.MainActivityParent
import com.branetro.ui.SplashActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * A notification id that stays the same for the same key (such as a to-do id), so the
 * notification can be replaced or cancelled later. Always positive and above the fixed ids the
 * app uses.
 */
fun generatePersistentNotificationId(key: String): Int = (key.hashCode() and 0x3fffffff) + 100000

/**
 * Handles push messages. A signed-in parent gets to-dos (ZoneManagerPushMessageDto) and plain
 * messages (SimpleNotificationDto) as notifications. On an enrolled child device a push means the
 * device's settings changed, so it refreshes them and clears the filter's verdict cache.
 */
class MessagingService : FirebaseMessagingService() {

    lateinit var gson: Gson

    lateinit var parentRepository: ParentRepository

    lateinit var todoItemManager: TodoItemManager

    lateinit var deviceRepository: DeviceRepository

    lateinit var logger: Logger

    lateinit var preferences: Preferences

    lateinit var eventBus: EventBus

    lateinit var installedAppsReportingService: InstalledAppsReportingService

    lateinit var mdmApi: MdmApi

    override fun onCreate() {
        super.onCreate()
        App.injector().inject(this)
    }

    override fun onNewToken(token: String) {
        logger.i(TAG, "Push token refreshed")
        preferences.setPushToken(token)
        if (parentRepository.isLoggedIn()) {
            val model = parentRepository.model
            if (model.pushToken != null && model.pushToken != token) {
                model.expiredPushTokenPendingToBeSent = model.pushToken
            }
            model.pushToken = token
            model.pushTokenIsPendingToBeSent = true
            parentRepository.sendPendingPushToken()
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        logger.i(TAG, "Push message received, keys: ${message.data.keys}")

        if (deviceRepository.isEnrolled()) {
            eventBus.post(VerdictCacheInvalidationEvent())
            deviceRepository.retrieveDeviceDetails(null)
            return
        }

        if (!parentRepository.isLoggedIn()) {
            return
        }

        val payload = payloadOf(message.data)
        val notificationJson = payload.get("notification")
        if (notificationJson != null && notificationJson.isJsonObject && notificationJson.asJsonObject.has("id")) {
            val pushMessage = parse(payload, ZoneManagerPushMessageDto::class.java) ?: return
            showTodoNotification(pushMessage)
            GlobalScope.launch(Dispatchers.Main) {
                todoItemManager.retrieveTodoItems()
            }
        } else if (notificationJson != null && notificationJson.isJsonObject) {
            val simpleMessage = parse(payload, SimpleNotificationDto::class.java) ?: return
            showSimpleNotification(simpleMessage.notification.title, simpleMessage.notification.description)
        } else {
            val notification = message.notification ?: return
            showSimpleNotification(notification.title, notification.body)
        }
    }

    /**
     * Data values arrive as strings; those holding JSON are read as JSON.
     */
    private fun payloadOf(data: Map<String, String>): JsonObject {
        val payload = JsonObject()
        data.forEach { (key, value) ->
            val element: JsonElement = try {
                JsonParser.parseString(value)
            } catch (e: JsonSyntaxException) {
                JsonPrimitive(value)
            }
            payload.add(key, element)
        }
        return payload
    }

    private fun <T> parse(payload: JsonObject, type: Class<T>): T? =
        try {
            gson.fromJson(payload, type)
        } catch (e: JsonSyntaxException) {
            logger.e(e, TAG, "Malformed push message")
            null
        }

    private fun showTodoNotification(pushMessage: ZoneManagerPushMessageDto) {
        val todo = pushMessage.notification ?: return
        val todoId = todo.id ?: return
        val notificationId = generatePersistentNotificationId(todoId)

        val openIntent = Intent(this, MainActivityParent::class.java)
        openIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        openIntent.putExtra("INTENT_SOURCE", "Notification")
        openIntent.putExtra("INTENT_SOURCE_ID", todoId)
        openIntent.putExtra("INTENT_NOTIFICATION_ID", notificationId)
        val openPendingIntent = PendingIntent.getActivity(this, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val ignoreIntent = Intent(this, NotificationActionReceiver::class.java)
        ignoreIntent.action = "com.branetro.zonemanager.NOTIFICATION_IGNORE"
        ignoreIntent.putExtra("NOTIFICATION_ID", notificationId)
        ignoreIntent.putExtra("TODO_ID", todoId)
        val ignorePendingIntent = PendingIntent.getBroadcast(this, notificationId, ignoreIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(this, FzNotificationChannels.CHANNEL_FAMILY_DEVICE_UPDATES)
            .setSmallIcon(R.drawable.ic_stat_white_no_border)
            .setContentTitle(todo.shortTitle ?: todo.title)
            .setContentText(todo.description)
            .setStyle(NotificationCompat.BigTextStyle().bigText(todo.description))
            .setContentIntent(openPendingIntent)
            .setAutoCancel(true)
            .addAction(0, "Ignore", ignorePendingIntent)

        notificationManager().notify(notificationId, builder.build())
    }

    private fun showSimpleNotification(title: String?, description: String?) {
        if (title == null && description == null) {
            return
        }
        val notificationId = generatePersistentNotificationId("${title}\n${description}")
        val openIntent = Intent(this, SplashActivity::class.java)
        openIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val openPendingIntent = PendingIntent.getActivity(this, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(this, FzNotificationChannels.CHANNEL_MISC)
            .setSmallIcon(R.drawable.ic_stat_white_no_border)
            .setContentTitle(title)
            .setContentText(description)
            .setStyle(NotificationCompat.BigTextStyle().bigText(description))
            .setContentIntent(openPendingIntent)
            .setAutoCancel(true)

        notificationManager().notify(notificationId, builder.build())
    }

    private fun notificationManager() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        private val TAG = MessagingService::class.java.simpleName
    }
}
