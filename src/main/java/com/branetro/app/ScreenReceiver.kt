package com.branetro.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.branetro.helper.logger.Logger
import com.branetro.model.events.ScreenEvent
import org.greenrobot.eventbus.EventBus

/**
 * Posts a ScreenEvent when the screen turns on or off. Screen broadcasts reach only receivers
 * registered at run time, so App registers it with [intentFilter].
 */
class ScreenReceiver(
    private val logger: Logger,
    private val eventBus: EventBus
) : BroadcastReceiver() {

    private val tag = ScreenReceiver::class.java.simpleName

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> post(true)
            Intent.ACTION_SCREEN_OFF -> post(false)
        }
    }

    private fun post(on: Boolean) {
        logger.d(tag, "Screen ${if (on) "on" else "off"}")
        eventBus.post(ScreenEvent(on))
    }

    companion object {
        fun intentFilter() = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
    }
}
