/*
 * Builds a menu of four rows from items, each opening its own activity, and closes itself when the
 * app comes back after too long in the background. The two @Subscribe handlers share
 * appEnteredBackgroundTimestamp: the background event records the elapsed-realtime, and the
 * foreground event compares the time since then against SETTINGS_SCREEN_AUTO_DISMISS_TIMEOUT.
 */
package com.branetro.ui.devicesettings

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.helper.ViewHolder
import com.branetro.model.events.AppEnteredBackground
import com.branetro.model.events.AppEnteredForeground
import com.branetro.ui.BaseActivity
import com.branetro.ui.LogViewerActivity
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.Subscribe

/**
 * The child device's settings menu, opened by MainActivityDevice after the parent PIN is verified.
 */
class DeviceSettingsActivity : BaseActivity() {

    /**
     * Pairs a string resource shown as the row label with the activity class that its row starts.
     */
    private class Item(@StringRes val label: Int, val activity: Class<*>)

    private val items = listOf(
        Item(R.string.permissions, PermissionsActivity::class.java),
        Item(R.string.device_info_and_diagnostics, DeviceDiagnosticsActivity::class.java),
        Item(R.string.safe_networks_title, SafeNetworksActivity::class.java),
        Item(R.string.log_viewer, LogViewerActivity::class.java)
    )

    // Close this screen when the app returns to the foreground after staying in the background longer than the timeout
    private var appEnteredBackgroundTimestamp = Long.MAX_VALUE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_settings)

        findViewById<TextView>(R.id.nav_bar_title).setText(R.string.settings)
        findViewById<ImageButton>(R.id.nav_bar_back).run {
            visibility = View.VISIBLE
            // The nav bar's back button only finishes this screen, returning to whatever started
            // it.
            setOnClickListener { finish() }
        }

        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(context)
            adapter = Adapter()
        }
    }

    @Subscribe
    fun onAppEnteredForegroundEvent(event: AppEnteredForeground) {
        // Until a background event arrives, the timestamp is Long.MAX_VALUE, so the difference is
        // negative and nothing closes. With the background recorded at 100000 ms and the return at
        // 170000 ms, 70000 exceeds the 60000 ms timeout and the screen finishes; a return at
        // 150000 ms keeps it open.
        if (SystemClock.elapsedRealtime() - appEnteredBackgroundTimestamp > SETTINGS_SCREEN_AUTO_DISMISS_TIMEOUT)
            finish()
    }
    @Subscribe
    fun onAppEnteredBackgroundEvent(event: AppEnteredBackground) {
        // elapsedRealtime keeps counting while the device sleeps and ignores wall-clock changes,
        // so time spent asleep counts toward the timeout.
        appEnteredBackgroundTimestamp = SystemClock.elapsedRealtime()
    }

    override fun getAnalyticsScreen(): AnalyticsScreen = AnalyticsScreen.SETTINGS

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(layoutInflater.inflate(R.layout.listview_item_settings_button, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            with(holder.itemView) {
                findViewById<TextView>(R.id.labelView).setText(item.label)
                // Every row uses the same layout, which also has a subtitle and a switch; both are
                // hidden on each bind because a recycled holder can come back at any position.
                findViewById<View>(R.id.subtitleView).visibility = View.GONE
                findViewById<View>(R.id.switchView).visibility = View.GONE
                // The listener is replaced on each bind, and this screen stays open, so going back
                // from the started activity returns to the menu.
                setOnClickListener { startActivity(Intent(this@DeviceSettingsActivity, item.activity)) }
            }
        }
    }

    companion object {
        /** Milliseconds in the background after which the settings screens close on return. */
        val SETTINGS_SCREEN_AUTO_DISMISS_TIMEOUT = TimeUnit.MINUTES.toMillis(1)
    }
}
