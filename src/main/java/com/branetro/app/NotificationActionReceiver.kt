package com.branetro.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import au.com.branetro.R
import com.branetro.helper.logger.Logger
import com.branetro.network.model.AccessTypeDto
import com.branetro.repository.DeviceRepository
import com.branetro.repository.TodoItemManager
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NotificationActionReceiver : BroadcastReceiver() {

    private val logger = Logger.get()

    lateinit var todoItemManager : TodoItemManager

    lateinit var gson: Gson

    lateinit var deviceRepository: DeviceRepository

    override fun onReceive(context: Context, intent: Intent?) {
        // Injection has to run first because the lateinit fields are only assigned here, and
        // reading them earlier would throw.
        App.injector().inject(this)
        if (intent == null) return

        logger.d("NotificationActionReceiver", "onReceive ${intent.action}")
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        // An action that matches neither string falls through and nothing happens.
        when (intent.action) {
            "com.branetro.zonemanager.NOTIFICATION_IGNORE" -> {
                // A missing id defaults to 0, which fails the check below, so nothing is
                // cancelled.
                val id = intent.getIntExtra("NOTIFICATION_ID", 0)
                val todoId = intent.getStringExtra("TODO_ID") ?: return
                if (id > 0) {
                    notificationManager.cancel(id)
                    // GlobalScope does not tie this coroutine to the receiver, so the work
                    // continues after onReceive returns.
                    GlobalScope.launch(Dispatchers.Main) {
                        todoItemManager.ignoreTodoItem(todoId)
                    }
                }
            }
            "com.branetro.zonemanager.NOTIFICATION_EXTEND" -> {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // This branch cancels a fixed id rather than one read from the intent.
                notificationManager.cancel(20002)
                Toast.makeText(context, "Sending request", Toast.LENGTH_SHORT).show()
                deviceRepository.sendAccessRequest(AccessTypeDto.PLAY, context.getString(R.string.extend_play_qtc_message)) { _, it ->
                    if (it == null) {
                        Toast.makeText(context, "Request sent", Toast.LENGTH_SHORT).show()
                    }

                }
            }
        }
    }
}
