/*
 * Shows a device's editable fields as a recycler list driven by DeviceEditViewModel: the view
 * model emits the cells to show and a please-wait flag, and the fragment renders them and forwards
 * edits and taps back. The device id comes from the EXTRA_DEVICE_ID argument and is handed over
 * only on first creation, since the view model outlives configuration changes. Tapping the owner
 * or type rows pushes their own edit screens, and each promotion back to the top refreshes the
 * data. Done hands off to the view model before popping, while back asks for confirmation only
 * when the view model reports changes.
 */
package com.branetro.ui.devices

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.app.App
import com.branetro.helper.ViewHolder
import com.branetro.view.ChildFragment

class DeviceDetailEditFragment :
        ChildFragment(R.layout.fragment_devices_list_without_swipe) {
    /**
     * Obtained in onCreate from the injector's factory; being lateinit, touching it before
     * onCreate throws.
     */
    lateinit var viewModel: DeviceEditViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel =
            ViewModelProvider(this, App.injector().deviceEditViewModelFactory)
                .get(DeviceEditViewModel::class.java)
        // A non-null saved state means the view model already holds the id from an earlier
        // creation, so setting it again is skipped.
        if (savedInstanceState == null) {
            arguments?.getString("EXTRA_DEVICE_ID")?.let { viewModel.setDeviceId(it) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adaptor = Adapter()
        requireView().findViewById<RecyclerView>(R.id.devices_recyclerview).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = adaptor
        }
        // Observers are tied to viewLifecycleOwner so they stop when the view is destroyed while
        // the fragment stays on the stack.
        viewModel.cellsToShow.observe(viewLifecycleOwner, Observer {
            adaptor.submitList(it)
        })
        viewModel.showPleaseWait.observe(viewLifecycleOwner, Observer {
            // Comparing with true treats a null value the same as false and dismisses the dialog.
            if (it == true) {
                showProgressDialog()
            } else {
                dismissProgressDialog()
            }
        })
    }

    /**
     * Each promotion reloads data through the view model, so the list is rebuilt from its current
     * state rather than kept from the earlier bind.
     */
    override fun onPromote() {
        super.onPromote()
        viewModel.refreshData()
    }

    override fun getAnalyticsScreen() = AnalyticsScreen.DEVICE_DETAILS_EDIT_DEVICE

    override fun getTitle(context: Context) = context.getString(R.string.edit_device)

    override fun getActionName(context: Context): String = context.getString(R.string.done)

    override fun onActionClick() {
        super.onActionClick()
        // The pop waits for doneClicked to return, so the screen closes only after the view model
        // has finished handling done.
        lifecycleScope.launchWhenResumed {
            viewModel.doneClicked()
            popFragment()
        }
    }

    override fun onBackClick() {
        // With no changes the back press pops at once; otherwise the dialog pops only on yes, and
        // no leaves the screen as it is.
        if (viewModel.getDataHasChanged()) {
            // prompt
            AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.cancel_question)
                .setMessage(R.string.are_you_sure_cancel_task)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes) { _, _ -> popFragment() }
                .create()
                .show()
        } else {
            popFragment()
        }
    }

    private fun hideKeyboard() {
        val activity = requireActivity()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the window's root view token so the keyboard hides whichever view in the activity
        // has focus.
        imm.hideSoftInputFromWindow(activity.window.decorView.rootView.windowToken, 0)
    }

    private fun showChangeOwnerScreen() {
        pushFragment(DeviceEditOwnerFragment())
    }

    private fun showChangeDeviceTypeScreen() {
        pushFragment(DeviceEditTypeFragment())
    }

    /**
     * Hides the keyboard as this screen leaves, so it does not stay open over the screen below.
     */
    override fun onPop() {
        super.onPop()
        hideKeyboard()
    }

    /**
     * Binds the edit-specific cell types itself and leaves every other type to DevicesAdaptor's
     * own binding.
     */
    inner class Adapter : DevicesAdaptor() {

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val view = holder.containerView
            val data = currentList[position]
            when (data) {
                is DeviceCellType.EditEntry -> {
                    view.findViewById<TextView>(R.id.editLabelView).text = view.context.getString(data.titleResId)
                    val editText = view.findViewById<AppCompatEditText>(R.id.editTextView).apply {
                        setText(data.editText, TextView.BufferType.EDITABLE)
                    }
                    editText.addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        // Each change passes the whole current text, not just the edited span, to
                        // nameTextChanged.
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            viewModel.nameTextChanged(s)
                        }
                    })
                }

                is DeviceCellType.Button -> {
                    // Every view is set to a fixed state on each bind because holders are reused
                    // across positions.
                    view.findViewById<ImageView>(R.id.iconView).visibility = View.GONE
                    view.findViewById<TextView>(R.id.subtitleView).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.subtitleView).text = data.subtitle
                    view.findViewById<SwitchCompat>(R.id.switchView).visibility = View.GONE
                    view.findViewById<TextView>(R.id.labelView).text = view.context.getString(data.titleResId)
                    view.findViewById<View>(R.id.top_divider).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.chevron).visibility = View.VISIBLE

                    // Other click ids are only logged; just the owner and type ids open a further
                    // screen.
                    view.setOnClickListener {
                        hideKeyboard()
                        viewModel.logClickEvent(data.clickId)
                        if (data.clickId == DeviceClickId.DEVICE_EDIT_OWNER) {
                            showChangeOwnerScreen()
                        } else if (data.clickId == DeviceClickId.DEVICE_EDIT_TYPE) {
                            showChangeDeviceTypeScreen()
                        }
                    }
                }

                is DeviceCellType.ButtonDisabled -> {
                    view.findViewById<ImageView>(R.id.iconView).visibility = View.GONE
                    view.findViewById<TextView>(R.id.subtitleView).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.subtitleView).text = data.subtitle
                    view.findViewById<SwitchCompat>(R.id.switchView).visibility = View.GONE
                    view.findViewById<TextView>(R.id.labelView).text = view.context.getString(data.titleResId)
                    view.findViewById<View>(R.id.top_divider).visibility = View.VISIBLE
                    // A disabled row hides the chevron and sets no click listener, showing its
                    // banner title and icon instead.
                    view.findViewById<ImageView>(R.id.chevron).visibility = View.GONE

                    view.findViewById<TextView>(R.id.banner_title).text = data.title
                    view.findViewById<ImageView>(R.id.banner_icon).setImageResource(data.icon)
                }

                else -> {
                    super.onBindViewHolder(holder, position)
                }
            }
        }
    }
}
