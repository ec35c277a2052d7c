/*
 * Base list adapter for device screen rows. Each DeviceCellType supplies its own layout resource,
 * which also serves as the view type, so onCreateViewHolder just inflates that layout and
 * onBindViewHolder fills in the row by its type. List updates go through ListAdapter's diffing
 * with DiffUtilCallback.
 */
package com.branetro.ui.devices

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import au.com.branetro.R
import com.branetro.helper.DiffUtilCallback
import com.branetro.helper.ViewHolder

abstract class DevicesAdaptor : ListAdapter<DeviceCellType, ViewHolder>(DiffUtilCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
                .inflate(viewType, parent, false))
    }

    override fun getItemViewType(position: Int): Int {
        // Because the layout id is the view type, cell types that share a layout also share
        // recycled holders.
        return currentList[position].layoutResId
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        with(viewHolder.containerView) {
            // Header rows expect the inflated root to be a TextView and stay blank otherwise;
            // Device and GuestDevice rows reach the empty else branch and are not filled here.
            when (val item = currentList[position]) {
                is DeviceCellType.Header -> {
                    (this as? TextView)?.text = context.getString(item.titleResId)
                }
                is DeviceCellType.HeaderWithStringTitle -> {
                    (this as? TextView)?.text = item.titleText
                }
                is DeviceCellType.NoDevices -> {
                    // The NoDevices layout must contain all five of these ids, since each lookup
                    // is used without a null check.
                    findViewById<ImageView>(R.id.image).setImageResource(R.drawable.circle_icon_device_phone_off)
                    findViewById<TextView>(R.id.device_name).text = context.getString(R.string.no_devices)
                    findViewById<LinearLayout>(R.id.protection_badge).visibility = View.GONE
                    findViewById<View>(R.id.divider).visibility = View.GONE
                    findViewById<ImageView>(R.id.device_disclosure).visibility = View.GONE
                }
                is DeviceCellType.Banner -> {
                    findViewById<TextView>(R.id.banner_title).apply {
                        text = item.title
                    }
                    findViewById<ImageView>(R.id.banner_icon).apply {
                        setImageResource(item.icon)
                    }
                }
                else -> {}
            }
        }
    }
}
