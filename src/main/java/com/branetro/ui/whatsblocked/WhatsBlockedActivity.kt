/*
 * Shows the current device's features in a two-column grid, each labelled allowed or blocked. The
 * activity observes the device live data. Each update sorts the features by type, swaps in the new
 * list, and hands the old and new lists to applyDiff with a same-type test. The inner adapter and
 * the span lookup both read the shared features field, so the field must be replaced before the
 * diff runs.
 */
package com.branetro.ui.whatsblocked

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.helper.applyDiff
import com.branetro.helper.ViewHolder
import com.branetro.model.DeviceFeature
import com.branetro.ui.BaseActivity

class WhatsBlockedActivity : BaseActivity() {
    private var features: List<DeviceFeature> = emptyList()
    /**
     * Example: with 5 features, positions 0 to 3 take one column each and position 4 spans both,
     * so the last row is not half empty.
     */
    private val sizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // The last item of an odd-sized list spans both columns
            return if (features.size % 2 == 1 && position == features.size - 1) 2 else 1
        }
    }

    public override fun getAnalyticsScreen(): AnalyticsScreen {
        return AnalyticsScreen.WHATS_BLOCKED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_whats_blocked)
        findViewById<TextView>(R.id.nav_bar_title).text = getString(R.string.whats_blocked)
        val backButton = findViewById<ImageButton>(R.id.nav_bar_back)
        backButton.visibility = View.VISIBLE
        backButton.setOnClickListener { finish() }

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val layoutManager = GridLayoutManager(
                recyclerView.context, 2, RecyclerView.VERTICAL, false
        )
        layoutManager.spanSizeLookup = sizeLookup
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = Adapter()

        // When there is no device yet, or the device has no features, the empty list clears the
        // grid.
        deviceRepository.deviceLiveData.observe(this) { model ->
            onFeaturesUpdate(model.device?.deviceFeatures?.values ?: emptyList())
        }
    }

    private fun onFeaturesUpdate(features: Collection<DeviceFeature>) {
        // The old list must be captured before the field is replaced, because the adapter reads
        // the field directly.
        val oldFeatures: List<DeviceFeature> = this.features
        this.features = features.sortedBy { it.type }
        val adapter: RecyclerView.Adapter<*>? = findViewById<RecyclerView>(R.id.recycler_view).adapter
        // The lambda treats two features of the same type as the same item, even if their allowed
        // state differs.
        adapter?.applyDiff(oldFeatures, this.features) { a: DeviceFeature, b: DeviceFeature -> a.type == b.type }
    }

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(
                    R.layout.grid_item_device_feature, parent, false
            )
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val feature = features[position]
            val view = holder.itemView
            // Blue marks an allowed feature and red a blocked one, and the same colour tints the
            // status text.
            val accentColor = view.context.resources.getColor(if (feature.isAllowed) R.color.blue_2 else R.color.red_1)

            with(view.findViewById<TextView>(R.id.label)) {
                text = feature.type.getName(context)
            }
            with(view.findViewById<TextView>(R.id.status)) {
                setText(if (feature.isAllowed) R.string.allowed else R.string.blocked)
                setTextColor(accentColor)
            }
            with(view.findViewById<ImageView>(R.id.icon)) {
                setImageDrawable(feature.type.getDrawable(context))
                // isSelected mirrors the allowed flag in the icon's drawable state.
                isSelected = feature.isAllowed
            }
        }

        override fun getItemCount(): Int {
            return features.size
        }
    }
}
