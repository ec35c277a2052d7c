/*
 * Shows zone devices in a swipe-to-refresh RecyclerView driven by DeviceListViewModel. onCreate
 * configures the view model from the fragment arguments (member id, guest-only flag) and requests
 * the first load. onViewCreated then observes the title, cell list, spinner and error streams and
 * pushes them into the UI. Tapping a device opens a detail fragment. Tapping the guest row pushes
 * another instance of this fragment in guest-only mode. The action button starts child-device
 * setup.
 */
package com.branetro.ui.devices

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.app.App
import com.branetro.helper.Ui
import com.branetro.helper.ViewHolder
import com.branetro.model.ZoneDevice
import com.branetro.ui.SetUpChildDeviceActivity
import com.branetro.view.ChildFragment

class DeviceListFragment : ChildFragment(R.layout.fragment_devices_list) {

    private lateinit var viewModel: DeviceListViewModel
    /**
     * Cached from the view model's title stream so getTitle can answer synchronously; it stays
     * null until the first emission.
     */
    private var screenTitle: String? = null

    companion object {
        /**
         * onGuestItemClick writes the guest-only key, and onCreate reads both keys back.
         */
        private const val EXTRA_GUEST_ONLY = "EXTRA_GUEST_ONLY"
        private const val EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the fragment rather than its view, so the same view model and its loaded data
        // outlive view recreation.
        viewModel = ViewModelProvider(this, App.injector().deviceListViewModelFactory).get(DeviceListViewModel::class.java)
        // With no arguments Bundle, the member id is null and guest-only mode is false. Both
        // setters run before the initial refresh is requested.
        viewModel.setMemberFilterId(arguments?.getString(EXTRA_MEMBER_ID, null))
        viewModel.setGuestOnlyMode(arguments?.getBoolean(EXTRA_GUEST_ONLY) ?: false)
        viewModel.refreshDevices()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A pull gesture requests a reload; the spinner is turned off again only through the
        // loadingSpinner observer below.
        requireView().findViewById<SwipeRefreshLayout>(R.id.devices_swipe_refresh)
            .setOnRefreshListener { viewModel.refreshDevices() }

        val adapter = Adapter()
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.devices_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter

        viewModel.screenTitle.observe(viewLifecycleOwner) { title ->
            screenTitle = title
            // navigationLayout may be null, in which case the title change is not shown until
            // getTitle is asked again.
            navigationLayout?.updateTitle()
        }
        viewModel.cellsToShow.observe(viewLifecycleOwner) { adapter.submitList(it) }
        viewModel.loadingSpinner.observe(viewLifecycleOwner) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.devices_swipe_refresh).isRefreshing = it
        }
        // Null values are ignored, and clearError is called right after the dialog is shown, so
        // each reported error is handled once here.
        viewModel.showError.observe(viewLifecycleOwner) {
            if (it != null) {
                Ui.showMessageDialog(requireActivity(), it.title, it.message)
                viewModel.clearError()
            }
        }
    }

    /**
     * Binds the two device cell types itself and hands every other cell type to DevicesAdaptor.
     */
    private inner class Adapter: DevicesAdaptor() {
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val view = holder.containerView
            val cell = currentList[position]
            // Rows are recycled, so each branch sets the badge visibility, divider and click
            // listener again instead of relying on previous state.
            when(cell) {
                is DeviceCellType.Device -> {
                    with(view) {
                        findViewById<ImageView>(R.id.image).setImageResource(cell.icon)
                        findViewById<TextView>(R.id.device_name).text = cell.title

                        val badgeLayout = findViewById<LinearLayout>(R.id.protection_badge)
                        // MONITORED shows a tick on the primary background, NOT_MONITORED shows a
                        // warning on the danger background, and HIDDEN removes the badge from
                        // layout.
                        when(cell.status) {
                            DeviceListViewModel.DeviceStatus.MONITORED -> {
                                badgeLayout.setBackgroundResource(R.drawable.primary_button_background)
                                findViewById<ImageView>(R.id.protection_badge_icon).setImageResource(R.drawable.icon_protected_tick)
                                badgeLayout.visibility = View.VISIBLE
                                val status = getString(R.string.monitored_by, "Family Zone Connect")
                                findViewById<TextView>(R.id.protection_badge_label).text = status
                            }
                            DeviceListViewModel.DeviceStatus.NOT_MONITORED -> {
                                badgeLayout.setBackgroundResource(R.drawable.danger_button_background)
                                findViewById<ImageView>(R.id.protection_badge_icon).setImageResource(R.drawable.icon_warning_white)
                                badgeLayout.visibility = View.VISIBLE
                                findViewById<TextView>(R.id.protection_badge_label).text = getString(R.string.device_not_monitored)
                            }
                            DeviceListViewModel.DeviceStatus.HIDDEN -> {
                                badgeLayout.visibility = View.GONE
                            }
                        }

                        findViewById<View>(R.id.divider).visibility = if (cell.showDivider) View.VISIBLE else View.GONE
                        // The listener captures this cell's device; a later bind of the same view
                        // replaces it.
                        setOnClickListener { onDeviceItemClick(cell.device) }
                    }
                }
                is DeviceCellType.GuestDevice -> {
                    with(view) {
                        findViewById<ImageView>(R.id.image).setImageResource(cell.icon)
                        findViewById<TextView>(R.id.device_name).text = cell.title
                        // Guest rows never show a badge, so it is hidden explicitly in case the
                        // view last showed a monitored device.
                        findViewById<LinearLayout>(R.id.protection_badge).visibility = View.GONE
                        findViewById<View>(R.id.divider).visibility = if (cell.showDivider) View.VISIBLE else View.GONE
                        setOnClickListener { onGuestItemClick() }
                    }
                }
                else -> super.onBindViewHolder(holder, position)
            }
        }
    }

    /**
     * Falls back to the generic devices label until the view model has emitted a title.
     */
    override fun getTitle(context: Context) = screenTitle ?: context.getString(R.string.devices)
    override fun getActionName(context: Context) : String {
        return context.getString(R.string.plus_device)
    }

    private fun onDeviceItemClick(device: ZoneDevice) {
        val deviceFragment = DeviceDetailFragment()
        val deviceView = Bundle()
        // The selected ZoneDevice travels to the detail fragment as a Serializable under the key
        // "device".
        deviceView.putSerializable("device", device)
        deviceFragment.arguments = deviceView
        pushFragment(deviceFragment)
    }

    private fun onGuestItemClick() {
        // Only the guest-only flag is passed, so the new screen's member filter id is null.
        val deviceFragment = DeviceListFragment()
        val deviceView = Bundle()
        deviceView.putBoolean(EXTRA_GUEST_ONLY, true)
        deviceFragment.arguments = deviceView
        pushFragment(deviceFragment)
    }

    override fun onActionClick() {
        startActivity(Intent(activity, SetUpChildDeviceActivity::class.java))
    }

    override fun onPromote() {
        // Reloads each time ChildFragment calls onPromote, in addition to the load started in
        // onCreate.
        viewModel.refreshDevices()
    }

    override fun getAnalyticsScreen() = AnalyticsScreen.DEVICES
}
