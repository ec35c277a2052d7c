/*
 * Runs a flow for claiming students: it lists children to select, then asks for each selected
 * child's date of birth. `newInstance` stores four arguments in the bundle, and the lazily built
 * view model reads them back through its factory. `onStart` calls `viewModel.start()`, and two
 * collectors started in `onViewCreated` feed view states to `render` and one-off events to the
 * hosting activity's listener. `render` swaps the submit button's action and the adapter's list
 * between the selection and birth-date steps. The adapter's date rows open a `MaterialDatePicker`,
 * which reports the picked day back to the view model as a `yyyy-MM-dd` string.
 */
package com.branetro.ui.claimstudents

import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import au.com.branetro.R
import au.com.branetro.databinding.FragmentClaimStudentsBinding
import au.com.branetro.databinding.ItemLinkChildBinding
import au.com.branetro.databinding.ItemLinkChildDateOfBirthBinding
import com.branetro.helper.DiffUtilCallback
import com.branetro.helper.setNavigationBarColor
import com.branetro.helper.setStatusBarColor
import com.branetro.network.AuthToken
import com.branetro.ui.BaseFragment
import com.branetro.ui.claimstudents.ClaimStudentsViewModel.ViewState
import com.branetro.view.BottomSheetTransitionDelegate
import com.branetro.view.ProfileLetterDrawable
import com.branetro.view.viewBinding
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import kotlinx.coroutines.flow.collect
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class ClaimStudentsFragment : BaseFragment(R.layout.fragment_claim_students) {
    private val binding by viewBinding(FragmentClaimStudentsBinding::bind)
    private var bottomSheetLayout: ViewGroup by BottomSheetTransitionDelegate(this)
    /**
     * Stays null when the hosting activity does not implement `ClaimStudentsListener`; the claimed
     * and dismiss events are then silently dropped.
     */
    private var listener: ClaimStudentsListener? = null

    /**
     * Built lazily on first access, so the bundle is read only then; the factory needs all four
     * values, which `newInstance` always supplies.
     */
    private val viewModel: ClaimStudentsViewModel by viewModels {
        // Every argument is required; a missing one fails with the argument's name
        val exception = { arg: String -> throw IllegalArgumentException("Missing argument in bundle: $arg") }
        ClaimStudentsViewModelFactory(
            arguments?.getSerializable(ARG_AUTH_TOKEN) as? AuthToken ?: exception("AuthToken"),
            arguments?.getString(ARG_ZONE_ID) ?: exception("ZoneId"),
            arguments?.getString(ARG_EMAIL) ?: exception("Email"),
            arguments?.getString(ARG_COUNTRY) ?: exception("Country")
        )
    }

    /**
     * Assigned in `onViewCreated` before either collector is launched, so `render` can use it
     * safely.
     */
    private lateinit var adapter: Adapter

    override fun onAttach(context: Context) {
        super.onAttach(context)

        listener = activity as? ClaimStudentsListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setStatusBarColor(R.color.white, true)
        setNavigationBarColor(R.color.view_background, true)

        bottomSheetLayout = binding.layoutBottomSheet

        adapter = Adapter()
        // Works together with `getItemId` below, which derives each row's id from its `userId`.
        adapter.setHasStableIds(true)
        binding.recyclerViewChildren.adapter = adapter

        // Tied to the view's lifecycle, so collection pauses below STARTED and ends when the view
        // is destroyed; this keeps `render` away from a dead binding.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.viewState.collect {
                Log.d(TAG, it.toString())
                render(it)
            }
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.viewEvent.collect {
                Log.d(TAG, it.toString())

                when (it) {
                    is ClaimStudentsViewModel.ViewEvent.ShowMessage -> showMessage(it.text)
                    is ClaimStudentsViewModel.ViewEvent.StudentsClaimed -> {
                        listener?.onStudentsClaimed()
                    }
                    is ClaimStudentsViewModel.ViewEvent.Dismiss -> {
                        listener?.onNoStudentFound()
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Called on every start, including each return to the foreground, not just once.
        viewModel.start()
    }

    private fun render(state: ClaimStudentsViewModel.ViewState) {
        when (state) {
            is ClaimStudentsViewModel.ViewState.Loading -> {
                // Clears the list, shows progress and blocks submission until the data arrives.
                adapter.submitList(emptyList())
                binding.layoutProgress.isVisible = true
                binding.buttonSubmit.isEnabled = false
            }
            is ClaimStudentsViewModel.ViewState.Select -> {
                binding.layoutProgress.isVisible = false
                // The click listener is replaced on each render, so the same button finishes
                // selection here and submits birth dates in the `BirthInput` state.
                binding.buttonSubmit.setOnClickListener {
                    viewModel.onSelectionFinished()
                }

                binding.buttonSubmit.isEnabled = state.canSubmit

                adapter.submitList(state.items)
            }
            is ClaimStudentsViewModel.ViewState.BirthInput -> {
                binding.layoutProgress.isVisible = false
                binding.buttonSubmit.setOnClickListener {
                    viewModel.onSubmit()
                }

                binding.buttonSubmit.isEnabled = state.canSubmit

                binding.textTitle.text = getString(R.string.add_children_details)

                // The callback runs once the new list is committed, so the description and info
                // panel change only after the rows have switched.
                adapter.submitList(state.items) {
                    binding.textDescription.setText(R.string.link_student_description_2)
                    binding.layoutInfo.isVisible = false
                }
            }
        }
    }

    private fun showDatePicker(userId: String, firstName: String, dateOfBirth: String?) {
        // With no stored birth date, the picker opens on 2010-01-02. `withZoneRetainFields` keeps
        // the same year, month and day but moves the value to UTC midnight, which is the form
        // `MaterialDatePicker` expects.
        val initialSelection = (dateOfBirth?.let { DateTime.parse(it) } ?: DateTime.parse("2010-01-02"))
            .withZoneRetainFields(DateTimeZone.UTC)
        val datePicker = MaterialDatePicker.Builder.datePicker()
            .setCalendarConstraints(
                CalendarConstraints.Builder()
                    .setOpenAt(initialSelection.millis)
                    .setEnd(MaterialDatePicker.todayInUtcMilliseconds())
                    .build()
            )
            .setTitleText(getString(R.string.child_date_of_birth, firstName))
            .setSelection(initialSelection.millis)
            .build()

        datePicker.addOnPositiveButtonClickListener {
            // The selection is UTC-midnight millis, so formatting it in UTC keeps the picked day;
            // for example, the millis for 2012-05-03T00:00Z give "2012-05-03". Formatting in a
            // zone west of UTC would give the day before.
            val date = DateTime(it, DateTimeZone.UTC).toString("yyyy-MM-dd")
            viewModel.onBirthDateSelected(userId, date)
        }

        datePicker.show(parentFragmentManager, null)
    }

    private fun showMessage(text: String) {
        // If the fragment has no view at this point, the message is dropped.
        view?.let { view ->
            val snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG)
            snackbar.setTextColor(ContextCompat.getColor(snackbar.context, R.color.text_primary_light))
            // Set fixed background colour
            snackbar.view.setBackgroundColor(ContextCompat.getColor(snackbar.context, R.color.brand_primary))
            snackbar.show()
        }
    }

    interface ClaimStudentsListener {
        fun onStudentsClaimed()
        fun onNoStudentFound()
    }

    /**
     * An inner class, so the date-of-birth rows can call the fragment's `showDatePicker`.
     */
    inner class Adapter : ListAdapter<ViewState.ListItem, ViewHolder>(DiffUtilCallback()) {
        /**
         * Ids come only from `userId`, so a `Child` row and a `BirthDate` row for the same user
         * share an id.
         */
        override fun getItemId(position: Int): Long = getItem(position).userId.hashCode().toLong()

        /**
         * Maps each list item subtype to the view type constant that `onCreateViewHolder` switches
         * on.
         */
        override fun getItemViewType(position: Int): Int = when (getItem(position)) {
            is ViewState.ListItem.Child -> ChildViewHolder.VIEW_TYPE
            is ViewState.ListItem.BirthDate -> ChildDateOfBirthViewHolder.VIEW_TYPE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = when (viewType) {
            ChildViewHolder.VIEW_TYPE -> ChildViewHolder.from(parent)
            ChildDateOfBirthViewHolder.VIEW_TYPE -> ChildDateOfBirthViewHolder.from(parent) { userId, firstName, dateOfBirth ->
                showDatePicker(userId, firstName, dateOfBirth)
            }
            else -> throw ClassCastException("Unknown viewType: $viewType")
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }
    }

    abstract class ViewHolder constructor(binding: ViewBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Taken from the row's root view and used for drawables, strings and date formatting in
         * `bind`.
         */
        val context: Context = binding.root.context

        abstract fun bind(data: ViewState.ListItem)
    }

    private class ChildViewHolder(
        private val binding: ItemLinkChildBinding
    ) : ViewHolder(binding) {
        lateinit var data: ViewState.ListItem.Child

        override fun bind(data: ViewState.ListItem) {
            // A holder given the wrong item type leaves its row unchanged.
            if (data !is ViewState.ListItem.Child) return
            this.data = data

            binding.textPrimary.text = "${data.firstName} ${data.lastName}"
            binding.textSecondary.text = data.school

            // A blank first name falls back to the placeholder image; otherwise the first letter
            // is drawn, e.g. "Ava" gives "A".
            val profile = if (data.firstName.isNotBlank()) {
                ProfileLetterDrawable(context, data.firstName.first().toString())
            } else {
                AppCompatResources.getDrawable(context, R.drawable.circle_button_photo_placeholder)
            }
            binding.imageProfile.setImageDrawable(profile)
        }

        companion object {
            /**
             * Must differ from `ChildDateOfBirthViewHolder.VIEW_TYPE`, since both are matched in
             * `onCreateViewHolder`.
             */
            val VIEW_TYPE = 0

            fun from(parent: ViewGroup): ChildViewHolder {
                val binding = ItemLinkChildBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                return ChildViewHolder(binding)
            }
        }
    }

    private class ChildDateOfBirthViewHolder(
        private val binding: ItemLinkChildDateOfBirthBinding,
        val onClick: (userId: String, firstName: String, dateOfBirth: String?) -> Unit
    ) : ViewHolder(binding) {
        override fun bind(data: ViewState.ListItem) {
            if (data !is ViewState.ListItem.BirthDate) return

            binding.layoutInputBirthDate.hint = context.getString(R.string.child_date_of_birth, data.firstName)

            // Set again on each bind, so a recycled row opens the picker for the item it now
            // shows, with that item's current birth date.
            binding.editTextBirthDate.setOnClickListener {
                onClick(data.userId, data.firstName, data.dateOfBirth)
            }

            // The stored value uses the same `yyyy-MM-dd` form the picker writes, and it is shown
            // in the device's locale date format; a null date clears the field.
            binding.editTextBirthDate.setText(
                data.dateOfBirth?.let {
                    DateFormat.getDateFormat(context).format(
                        SimpleDateFormat("yyyy-MM-dd").parse(
                            it
                        )
                    )
                }
            )
        }

        companion object {
            val VIEW_TYPE = 1

            fun from(parent: ViewGroup, onClick: (userId: String, firstName: String, dateOfBirth: String?) -> Unit): ChildDateOfBirthViewHolder {
                val binding =
                    ItemLinkChildDateOfBirthBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                return ChildDateOfBirthViewHolder(binding, onClick)
            }
        }
    }

    companion object {
        /**
         * Used as the log tag for every state and event the collectors receive.
         */
        val TAG = ClaimStudentsFragment::class.java.simpleName

        /**
         * These keys are shared by `newInstance` and the view model factory, which reads the same
         * keys back.
         */
        private val ARG_AUTH_TOKEN = "arg_auth_token"
        private val ARG_ZONE_ID = "arg_zone_id"
        private val ARG_EMAIL = "arg_email"
        private val ARG_COUNTRY = "arg_country"

        fun newInstance(
            authToken: AuthToken,
            zoneId: String,
            email: String,
            country: String
        ): ClaimStudentsFragment {
            // The arguments bundle is kept when the fragment is recreated, so the factory can
            // rebuild the view model from it.
            return ClaimStudentsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_AUTH_TOKEN, authToken)
                    putString(ARG_ZONE_ID, zoneId)
                    putString(ARG_EMAIL, email)
                    putString(ARG_COUNTRY, country)
                }
            }
        }
    }
}
