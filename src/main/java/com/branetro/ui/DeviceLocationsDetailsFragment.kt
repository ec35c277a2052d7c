/*
 * Reads the devices already held in parentRepository.deviceLocationCache and, when EXTRA_MEMBER_ID
 * is given, keeps only that owner's devices. It then sorts them by name and shows them in a
 * RecyclerView. Nothing is fetched here; the list is taken once in onViewCreated and does not
 * follow later cache changes. Tapping a row pops this fragment, and if the fragment then on top of
 * the navigation layout is a DeviceLocationsFragment, asks it to select that device's id.
 */
package com.branetro.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.helper.ViewHolder
import com.branetro.ui.location.Device
import com.branetro.ui.location.DeviceLocationsFragment
import com.branetro.view.ChildFragment

/**
 * Lists the devices on the location map, of one member (EXTRA_MEMBER_ID) or of everyone. Tapping
 * a device goes back to the map and selects it there.
 */
class DeviceLocationsDetailsFragment : ChildFragment(R.layout.fragment_devices_list_without_swipe) {

    /**
     * Null when no member id was passed; the list then shows the devices of every owner.
     */
    private var ownerId: String? = null

    /**
     * The navigation layout asks for the title as soon as this is pushed, before onCreate has
     * injected the repository, so the member's name is looked up in onCreate.
     */
    private var title: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ownerId = arguments?.getString("EXTRA_MEMBER_ID", null)
        // Stays null when there is no member id or the member is not cached, and getTitle then
        // falls back to the generic devices string.
        title = parentRepository.findMember(ownerId)?.let { getString(R.string.members_devices, it.firstName) }
        // Asks the bar to read the title again, now that the member's name has been looked up.
        navigationLayout?.updateTitle()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With ownerId null the filter keeps every device; the name sort orders the rows.
        val devices = parentRepository.deviceLocationCache.devices
            .filter { ownerId == null || it.ownerId == ownerId }
            .sortedBy { it.name }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.devices_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = Adapter(devices)
    }

    override fun getTitle(context: Context): String = title ?: context.getString(R.string.devices)

    override fun getAnalyticsScreen() = AnalyticsScreen.DEVICE_LOCATIONS_UNTRACKED

    private fun onDeviceClick(device: Device) {
        // The layout is read before popping; if this fragment is no longer in one, the tap does
        // nothing.
        val layout = navigationLayout ?: return
        // After the pop, the selection is made only if the map screen is the top fragment;
        // otherwise the tap just goes back.
        popFragment()
        (layout.topMostFragment as? DeviceLocationsFragment)?.selectDevice(device.id)
    }

    private inner class Adapter(private val devices: List<Device>) : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false))
        }

        override fun getItemCount() = devices.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val device = devices[position]
            with(holder.containerView) {
                findViewById<ImageView>(R.id.image).setImageResource(device.type.getIcon())
                findViewById<TextView>(R.id.device_name).text = device.name
                // The protection badge in the shared row layout is hidden on every row of this
                // list.
                findViewById<LinearLayout>(R.id.protection_badge).visibility = View.GONE
                // The divider is hidden only on the last row; with 3 devices, rows 0 and 1 show it
                // and row 2 does not.
                findViewById<View>(R.id.divider).visibility = if (position < devices.size - 1) View.VISIBLE else View.GONE
                // The listener is set again on each bind, so a recycled row always opens the
                // device it currently shows.
                setOnClickListener { onDeviceClick(device) }
            }
        }
    }
}
