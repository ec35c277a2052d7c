/*
 * Shows a list of device diagnostics that the view model fills in. The activity observes `cells`
 * from the view model and keeps the latest list in its own `cells` field, which the adapter reads.
 * It then passes the old and new lists to `applyDiff`, so the `RecyclerView` updates only the rows
 * that changed. Each `CellType` carries its own layout, which is used both as the view type and as
 * the layout to inflate. Two EventBus handlers record when the app goes to the background and
 * close the screen if it comes back after the timeout.
 */
package com.branetro.ui.devicesettings

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.app.App
import com.branetro.helper.ViewHolder
import com.branetro.helper.applyDiff
import com.branetro.model.events.AppEnteredBackground
import com.branetro.model.events.AppEnteredForeground
import com.branetro.ui.BaseActivity

import org.greenrobot.eventbus.Subscribe

class DeviceDiagnosticsActivity : BaseActivity() {

    /**
     * Each subtype fixes its layout here, so a new cell kind needs only a layout and a branch in
     * `onBindViewHolder`.
     */
    sealed class CellType(@LayoutRes val layoutRes: Int) {
        data class SectionTitle(val label: String) : CellType(R.layout.list_item_separator)
        data class Item(val label: String, val value: String?, val topDivider: Boolean) : CellType(R.layout.list_item_device_diagnostics_label_value)
        object Spinner : CellType(R.layout.list_item_progress_bar)
    }

    // Close this screen when the app returns to the foreground after staying in the background longer than the settings timeout
    private var appEnteredBackgroundTimestamp = Long.MAX_VALUE

    /**
     * The adapter reads only this field, so it must always hold the list the adapter was last told
     * about.
     */
    private var cells: List<CellType> = emptyList()

    private val viewModel: DeviceDiagnosticsViewModel by lazy {
        ViewModelProvider(this, App.injector().deviceDiagnosticsViewModel)[DeviceDiagnosticsViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_diagnostics)

        findViewById<TextView>(R.id.nav_bar_title).setText(R.string.device_info_and_diagnostics)
        findViewById<ImageButton>(R.id.nav_bar_back).run {
            visibility = View.VISIBLE
            setOnClickListener { finish() }
        }

        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(context)
            adapter = Adapter()
        }

        viewModel.cells.observe(this) { newCells ->
            val oldCells = cells
            // The field is swapped before `applyDiff` runs, so any bind the diff triggers already
            // sees the new items.
            cells = newCells
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.applyDiff(oldCells, newCells)
        }
    }

    @Subscribe
    fun onAppEnteredForegroundEvent(event: AppEnteredForeground) {
        // The field starts at `Long.MAX_VALUE`, so a foreground event before any background event
        // gives a negative difference and never closes the screen. For example, backgrounded at
        // 10000 ms and foregrounded at 10000 + timeout + 1 ms, the screen closes, but at exactly
        // the timeout it stays open.
        if (SystemClock.elapsedRealtime() - appEnteredBackgroundTimestamp > DeviceSettingsActivity.SETTINGS_SCREEN_AUTO_DISMISS_TIMEOUT)
            finish()
    }
    @Subscribe
    fun onAppEnteredBackgroundEvent(event: AppEnteredBackground) {
        appEnteredBackgroundTimestamp = SystemClock.elapsedRealtime()
    }

    override fun getAnalyticsScreen(): AnalyticsScreen = AnalyticsScreen.DEVICE_DIAGNOSTICS

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // `viewType` is a layout resource id taken from `getItemViewType`, so it is inflated
            // directly.
            val view = layoutInflater.inflate(viewType, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when(val item = cells[position]) {
                is CellType.SectionTitle -> holder.containerView.findViewById<TextView>(R.id.title).text = item.label
                is CellType.Item -> {
                    with(holder.containerView) {
                        findViewById<TextView>(R.id.label).text = item.label
                        // The value may be null, and the `TextView` then shows no text.
                        findViewById<TextView>(R.id.value).text = item.value
                        // Visibility is set in both directions because recycled holders keep the
                        // state from their last bind.
                        findViewById<View>(R.id.divider).visibility = if (item.topDivider) View.VISIBLE else View.GONE
                    }
                }
                // The progress layout needs no data, so nothing is bound.
                CellType.Spinner -> {}
            }
        }

        override fun getItemCount() = cells.size
        override fun getItemViewType(position: Int) = cells[position].layoutRes
    }
}
