/*
 * Shows one zone device's details as a list of typed cells, and routes taps on those cells to
 * navigation, confirmation prompts and view-model calls. In onCreate the fragment gets a
 * DeviceDetailViewModel from the app injector and hands it the ZoneDevice passed under the
 * "device" argument. onViewCreated then wires swipe-to-refresh and observes the view model's
 * LiveData for the title, the edit action, the cell list, the refresh spinner and the please-wait
 * dialog. The inner Adapter binds each DeviceCellType variant to its row and leaves other types to
 * DevicesAdaptor. Removing the device, removing protection and ending a borrow run as lifecycle
 * coroutines that show a message dialog on Result.Error.
 */
package com.branetro.ui.devices

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.app.App
import com.branetro.helper.Ui
import com.branetro.helper.ViewHolder
import com.branetro.model.ZoneDevice
import com.branetro.network.Result
import com.branetro.ui.SetUpChildDeviceActivity
import com.branetro.view.ChildFragment

class DeviceDetailFragment : ChildFragment(R.layout.fragment_devices_list) {

    /**
     * Title last emitted by the view model; while it is null, getTitle falls back to the generic
     * device name string.
     */
    private var screenTitle: String? = null
    private lateinit var viewModel: DeviceDetailViewModel
    /**
     * Holds the edit label only while showEditButton last emitted true, otherwise the empty
     * string; getActionName reads it back for the navigation layout.
     */
    private var actionTitle: String = ""

    override fun getAnalyticsScreen(): AnalyticsScreen = AnalyticsScreen.DEVICE_DETAILS

    override fun getTitle(context: Context): String = screenTitle ?: context.getString(R.string.device_name)

    override fun getActionName(context: Context): String = actionTitle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, so it outlives configuration changes and
        // setDevice runs again with the same argument on each onCreate.
        viewModel = ViewModelProvider(this, App.injector().deviceDetailViewModelFactory).get(DeviceDetailViewModel::class.java)
        (arguments?.getSerializable("device") as? ZoneDevice)?.let {
            // If the argument is missing or is not a ZoneDevice, the safe cast yields null and
            // setDevice is not called.
            viewModel.setDevice(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A pull only asks for a reload; the spinner's on/off state comes back through the
        // loadingSpinner observer below.
        requireView().findViewById<SwipeRefreshLayout>(R.id.devices_swipe_refresh).setOnRefreshListener {
            viewModel.refreshData()
        }

        // All observers use viewLifecycleOwner, so they stop when the view is destroyed and are
        // registered fresh, with a new adapter, when it is recreated.
        val adapter = Adapter()
        requireView().findViewById<RecyclerView>(R.id.devices_recyclerview).apply {
            layoutManager = LinearLayoutManager(context)
            setAdapter(adapter)
        }

        viewModel.screenTitle.observe(viewLifecycleOwner, Observer {
            // The title is cached before updateTitle runs, because the navigation layout reads it
            // back through getTitle; the safe call skips the update when navigationLayout is null.
            screenTitle = it
            navigationLayout?.updateTitle()
        })

        viewModel.showEditButton.observe(viewLifecycleOwner, Observer {
            // Mapped to a label rather than stored as a boolean, because getActionName must return
            // a string.
            actionTitle = if (it) getString(R.string.edit) else ""
            navigationLayout?.updateActionButton()
        })

        viewModel.cellsToShow.observe(viewLifecycleOwner, Observer {
            // Each emission replaces the whole list the adapter binds from.
            adapter.submitList(it)
        })

        viewModel.loadingSpinner.observe(viewLifecycleOwner, Observer {
            // Comparing with true treats a null emission as not refreshing.
            requireView().findViewById<SwipeRefreshLayout>(R.id.devices_swipe_refresh).isRefreshing = it == true
        })

        viewModel.showPleaseWait.observe(viewLifecycleOwner, Observer {
            // A null emission dismisses the dialog, as false does.
            if (it == true) showProgressDialog() else dismissProgressDialog()
        })
    }

    override fun onActionClick() {
        val intent = Intent(requireContext(), EditDeviceActivity::class.java)
        // EditDeviceActivity receives the view model's zoneDeviceId under the "EXTRA_DEVICE_ID"
        // key.
        intent.putExtra("EXTRA_DEVICE_ID", viewModel.zoneDeviceId)
        startActivity(intent)
    }

    override fun onPromote() {
        super.onPromote()
        // Every time onPromote runs, the device data is reloaded after the parent's handling.
        viewModel.refreshData()
    }

    /**
     * An inner class, so that click handlers can reach viewModel and the fragment's prompt and
     * navigation helpers.
     */
    private inner class Adapter : DevicesAdaptor() {
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val cell = holder.containerView
            // Rows are recycled, so a view that a branch does not set keeps whatever an earlier
            // bind left in it.
            when (val deviceCellType = currentList[position]) {
                is DeviceCellType.BannerWarning -> {
                    cell.findViewById<TextView>(R.id.banner_title).text = deviceCellType.title
                    // The colour is resolved with a null theme, so only the resource's plain value
                    // is used.
                    cell.findViewById<TextView>(R.id.banner_title).setTextColor(ResourcesCompat.getColor(cell.resources, R.color.danger_button, null))
                    cell.findViewById<TextView>(R.id.banner_subtitle).isVisible = true
                    cell.findViewById<TextView>(R.id.banner_subtitle).text = deviceCellType.subtitle
                    cell.findViewById<ImageView>(R.id.banner_icon).setImageResource(deviceCellType.icon)
                    // The whole cell is clickable; the tap is logged as WARNING_BANNER before
                    // device setup opens.
                    cell.setOnClickListener {
                        viewModel.logClickEvent(DeviceClickId.WARNING_BANNER)
                        showInstallDeviceProtection()
                    }
                }
                is DeviceCellType.Entry -> {
                    cell.findViewById<ImageView>(R.id.image).isGone = true
                    cell.findViewById<TextView>(R.id.text).text = cell.context.getString(deviceCellType.titleResId)
                    cell.findViewById<TextView>(R.id.details_text1).text = deviceCellType.subTitle
                    cell.findViewById<View>(R.id.divider).isGone = !deviceCellType.showDivider
                }
                is DeviceCellType.ButtonWithIcon -> {
                    // Resource id 0 is not a valid resource, so it marks a button with no icon and
                    // the icon view is hidden.
                    if (deviceCellType.iconResId == 0) {
                        cell.findViewById<ImageView>(R.id.iconView).isGone = true
                    } else {
                        cell.findViewById<ImageView>(R.id.iconView).isVisible = true
                        cell.findViewById<ImageView>(R.id.iconView).setImageResource(deviceCellType.iconResId)
                    }
                    if (deviceCellType.subtitle != null) {
                        cell.findViewById<TextView>(R.id.subtitleView).isVisible = true
                        cell.findViewById<TextView>(R.id.subtitleView).text = deviceCellType.subtitle
                    } else {
                        // Recycled cells may still show a previous subtitle
                        cell.findViewById<TextView>(R.id.subtitleView).isGone = true
                    }

                    // For this type the switch, the chevron and the bottom divider are always
                    // hidden, and only the top divider follows showDivider.
                    cell.findViewById<SwitchCompat>(R.id.switchView).isGone = true
                    cell.findViewById<TextView>(R.id.labelView).text = cell.context.getString(deviceCellType.titleResId)
                    cell.findViewById<View>(R.id.divider).isGone = true
                    cell.findViewById<View>(R.id.top_divider).isGone = !deviceCellType.showDivider
                    cell.findViewById<ImageView>(R.id.chevron).isGone = true
                    cell.setOnClickListener {
                        // Every tap is logged with the cell's own clickId, but only REMOVE_DEVICE
                        // and ACTIVATE_PROTECTION act; any other click id only logs.
                        viewModel.logClickEvent(deviceCellType.clickId)

                        if (deviceCellType.clickId == DeviceClickId.REMOVE_DEVICE) {
                            // The prompt title is formatted with the cell's promptData, and
                            // removeDevice is in the block passed alongside the Remove confirm
                            // label.
                            showPrompt(
                                title = getString(R.string.dialog_remove_device_with_name_title, deviceCellType.promptData),
                                message = getString(R.string.dialog_remove_device_description),
                                confirmButtonLabel = R.string.remove
                            ) {
                                removeDevice()
                            }
                        } else if (deviceCellType.clickId == DeviceClickId.ACTIVATE_PROTECTION) {
                            showInstallDeviceProtection()
                        }
                    }
                }
                is DeviceCellType.TroubleShooting -> {
                    cell.findViewById<ImageView>(R.id.iconView).isGone = true
                    cell.findViewById<SwitchCompat>(R.id.switchView).isGone = true
                    // The label is always the fixed troubleshooting string, and the chevron is
                    // shown, unlike ButtonWithIcon rows.
                    cell.findViewById<TextView>(R.id.labelView).text = cell.context.getString(R.string.troubleshooting_capitalized)
                    cell.findViewById<View>(R.id.divider).isGone = true
                    cell.findViewById<View>(R.id.top_divider).isGone = !deviceCellType.showDivider
                    cell.findViewById<ImageView>(R.id.chevron).isGone = false
                    cell.setOnClickListener {
                        viewModel.logClickEvent(DeviceClickId.SHOW_TROUBLESHOOTING)
                        // The cell passes its own ZoneDevice rather than one read from the view
                        // model.
                        showTroubleShooting(deviceCellType.device)
                    }
                }
                is DeviceCellType.RedButton -> {
                    cell.findViewById<Button>(R.id.item_button).text = deviceCellType.title
                    // Here the listener sits on the inner button, not on the whole cell.
                    cell.findViewById<Button>(R.id.item_button).setOnClickListener {
                        viewModel.logClickEvent(DeviceClickId.DEACTIVATE_PROTECTION)
                        // The title format gets two arguments, a fixed name literal and the cell's
                        // userName.
                        showPrompt(
                            title = getString(R.string.dialog_remove_monitoring_title, "Harborview Guard", deviceCellType.userName),
                            message = getString(R.string.dialog_remove_monitoring_description),
                            confirmButtonLabel = R.string.continue_capitalized
                        ) {
                            removeDeviceProtection()
                        }
                    }
                }
                is DeviceCellType.BorrowInfo -> {
                    cell.findViewById<TextView>(R.id.borrow_title).text = deviceCellType.text
                    // The prompt message is formatted with deviceOwner, and endBorrowing is in the
                    // block passed with the prompt's positive label.
                    cell.findViewById<Button>(R.id.end_borrow_button).setOnClickListener {
                        viewModel.logClickEvent(DeviceClickId.CANCEL_BORROW)
                        showPrompt(
                            title = getString(R.string.end_borrow_prompt_title),
                            message = getString(R.string.end_borrow_prompt_message, deviceCellType.deviceOwner),
                            confirmButtonLabel = R.string.end_borrow_prompt_positive
                        ) {
                            endBorrowing()
                        }
                    }
                }
                else -> {
                    // Cell types not matched above are bound by DevicesAdaptor's own
                    // implementation.
                    super.onBindViewHolder(holder, position)
                }
            }
        }
    }


    private fun showInstallDeviceProtection() {
        // The setup activity is started with no extras, so it gets no information about this
        // device.
        val intent = Intent(activity, SetUpChildDeviceActivity::class.java)
        requireActivity().startActivity(intent)
    }

    private fun showTroubleShooting(device: ZoneDevice) {
        val fragment = DeviceDetailTroubleshootingFragment()
        val bundle = Bundle().apply {
            // The troubleshooting fragment receives the device under the "device_state" key.
            putSerializable("device_state", device)
        }
        fragment.arguments = bundle
        pushFragment(fragment)
    }

    private fun removeDevice() {
        // launchWhenResumed holds the block until the fragment is resumed and suspends it while
        // the fragment is not, so the dialog and popFragment only run on a resumed fragment.
        lifecycleScope.launchWhenResumed {
            val result = viewModel.removeDevice()
            // A null result shows nothing; on success the fragment pops itself, because the device
            // it shows has been removed.
            if (result != null) {
                when (result) {
                    is Result.Success -> popFragment()
                    is Result.Error -> {
                        val error = result.error
                        Ui.showMessageDialog(requireActivity(), error.title, error.message)
                    }
                }
            }
        }
    }

    private fun removeDeviceProtection() {
        lifecycleScope.launchWhenResumed {
            val result = viewModel.removeDeviceProtection()
            // Only errors are surfaced; a success or a null result leaves the screen as it is.
            if (result != null) {
                when (result) {
                    is Result.Error -> {
                        val error = result.error
                        Ui.showMessageDialog(requireActivity(), error.title, error.message)
                    }
                    else -> {}
                }
            }
        }
    }

    private fun endBorrowing() {
        lifecycleScope.launchWhenResumed {
            // Same handling as removeDeviceProtection: only a Result.Error shows a dialog.
            val result = viewModel.endBorrowing()
            if (result != null) {
                when (result) {
                    is Result.Error -> {
                        val error = result.error
                        Ui.showMessageDialog(requireActivity(), error.title, error.message)
                    }
                    else -> {}
                }
            }
        }
    }

    companion object
}
