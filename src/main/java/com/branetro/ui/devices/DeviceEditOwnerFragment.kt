/*
 * Shows the possible device owners as a list and lets the user pick one. The view model comes from
 * the injector's factory in onCreate. Once the view exists, its cell list is observed and passed
 * to a RecyclerView adapter. A tap on an owner row reports the owner to the view model before
 * popFragment is called, so the choice is stored before the screen is left.
 */
package com.branetro.ui.devices

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.app.App
import com.branetro.helper.ViewHolder
import com.branetro.view.ChildFragment

class DeviceEditOwnerFragment : ChildFragment(R.layout.fragment_devices_list_without_swipe) {
    lateinit var viewModel: DeviceEditOwnerViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = App.injector().deviceEditOwnerViewModelFactory
        // ViewModelProvider keyed on this fragment returns the same view model across
        // configuration changes, so the owner list is not loaded again on rotation.
        viewModel = ViewModelProvider(this, factory).get(DeviceEditOwnerViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Adapter
        val adaptor = Adapter()

        // Recyclerview
        val recyclerview = requireView().findViewById<RecyclerView>(R.id.devices_recyclerview)
        recyclerview.layoutManager = LinearLayoutManager(recyclerview.context)
        recyclerview.adapter = adaptor

        // Create cells
        viewModel.cellsToShow.observe(viewLifecycleOwner) { adaptor.submitList(it) }
    }

    private inner class Adapter : DevicesAdaptor() {
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val view = holder.containerView
            // Only owner selector cells are bound here; every other cell type falls through to
            // DevicesAdaptor's own binding.
            when (val cell = currentList[position]) {
                is DeviceCellType.DeviceOwnerSelector -> {
                    val name = view.findViewById<TextView>(R.id.group_profile_name)
                    name.text = cell.deviceOwner.displayName
                    val selected = view.findViewById<ImageView>(R.id.group_profile_tick)
                    // The tick shows only on the cell built as the current owner, and GONE takes
                    // it out of the layout instead of just hiding it.
                    selected.visibility = if (cell.selected) View.VISIBLE else View.GONE
                    view.setOnClickListener {
                        viewModel.ownerClicked(cell.deviceOwner)
                        popFragment()
                    }
                }
                else -> super.onBindViewHolder(holder, position)
            }
        }
    }

    override fun getAnalyticsScreen(): AnalyticsScreen {
        return AnalyticsScreen.DEVICE_DETAILS_EDIT_OWNER
    }

    override fun getTitle(context: Context): String {
        return context.getString(R.string.device_owner)
    }
}
