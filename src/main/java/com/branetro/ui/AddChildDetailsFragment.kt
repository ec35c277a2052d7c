/*
 * Shows a bottom-sheet form that collects a child's first name, last name and optional date of
 * birth, then creates that child through ParentRepository. The date of birth lives in the private
 * ChildDetails state as yyyy-MM-dd text written by the date picker, while names are read from the
 * edit texts only at submit time. Both save buttons run createChild with different success
 * callbacks: one clears the form for another entry, the other hands the created UserDetailDto to
 * the host's AddChildDetailsListener. onAttach must run before any click, because it injects the
 * repository and sets the listener.
 */
package com.branetro.ui

import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import au.com.branetro.R
import au.com.branetro.databinding.FragmentAddChildDetailsBinding
import com.branetro.app.App
import com.branetro.helper.Ui
import com.branetro.helper.setNavigationBarColor
import com.branetro.helper.setStatusBarColor
import com.branetro.network.Result
import com.branetro.network.model.CreateUserRequest
import com.branetro.network.model.UserDetailDto
import com.branetro.repository.ParentRepository
import com.branetro.view.BottomSheetTransitionDelegate
import com.branetro.view.viewBinding
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

class AddChildDetailsFragment : BaseFragment(R.layout.fragment_add_child_details) {

    @Inject
    lateinit var repository: ParentRepository

    lateinit var listener: AddChildDetailsListener

    private val binding by viewBinding(FragmentAddChildDetailsBinding::bind)

    private var bottomSheetLayout: ViewGroup by BottomSheetTransitionDelegate(this)

    /**
     * Only dateOfBirth is ever written in this class; the names are taken straight from the edit
     * texts when saving.
     */
    private var childDetails = ChildDetails()

    private data class ChildDetails(
        val firstName: String? = null,
        val lastName: String? = null,
        val dateOfBirth: String? = null, // yyyy-MM-dd
    )

    override fun onAttach(context: Context) {
        super.onAttach(context)
        App.injector().inject(this)
        // Throws unless the host activity implements AddChildDetailsListener.
        listener = activity as AddChildDetailsListener
    }

    override fun onViewCreated(
        view: View,
        bundle: Bundle?
    ) {
        super.onViewCreated(view, bundle)

        setStatusBarColor(R.color.neutral_sky_blue, true)
        setNavigationBarColor(R.color.white, true)

        bottomSheetLayout = binding.layoutBottomSheet

        binding.editTextDateOfBirth.setOnClickListener { showDatePicker(childDetails.dateOfBirth) }

        binding.buttonSaveAndAddAnotherChild.setOnClickListener {
            createChild { clearData() }
        }

        binding.buttonSaveAndContinue.setOnClickListener {
            createChild {
                listener.onAddChildComplete(it)
            }
        }

        binding.textSkip.setOnClickListener {
            listener.onSkipAddingChild()
        }
    }

    private fun showDatePicker(currentDob: String?) {
        // Parsing gives local midnight, and withZoneRetainFields keeps those fields as UTC
        // midnight, the form the picker uses for selections. For example, "2015-03-04" becomes
        // 2015-03-04T00:00Z. A fixed default date is used when none has been picked yet.
        val currentMillis = (currentDob?.let { DateTime.parse(it) } ?: DateTime.parse("2010-01-02"))
            .withZoneRetainFields(DateTimeZone.UTC).millis
        // The calendar opens at the current or default date and ends at today in UTC, so it cannot
        // move past today.
        val dateValidator = CalendarConstraints.Builder()
            .setOpenAt(currentMillis)
            .setEnd(MaterialDatePicker.todayInUtcMilliseconds())
            .build()
        val picker = MaterialDatePicker.Builder.datePicker()
            .setCalendarConstraints(dateValidator)
            .setSelection(currentMillis)
            .build()

        // The selection is a UTC-midnight instant, so converting it in UTC keeps the chosen day.
        // The stored text reopens the picker on that date and feeds createChild. The field shows
        // the device's locale date format.
        picker.addOnPositiveButtonClickListener { dateInMillis ->
            childDetails = childDetails.copy(dateOfBirth = DateTime(dateInMillis, DateTimeZone.UTC).toString("yyyy-MM-dd"))
            binding.editTextDateOfBirth.setText(
                DateFormat.getDateFormat(context).format(DateTime(dateInMillis, DateTimeZone.UTC).toLocalDate().toDate())
            )
        }
        picker.show(parentFragmentManager, null)
    }

    /**
     * Used after "save and add another". Resetting childDetails as well as the fields means the
     * next child starts with no date of birth.
     */
    fun clearData() {
        binding.editTextFirstName.setText("")
        binding.editTextLastName.setText("")
        binding.editTextDateOfBirth.setText("")
        childDetails = ChildDetails()
    }

    private fun createChild(onSuccess: (UserDetailDto) -> Unit) {
        val firstName = binding.editTextFirstName.text.toString()
        val lastName = binding.editTextLastName.text.toString()
        // Null when no date was picked. Otherwise this is the same calendar day as the stored
        // yyyy-MM-dd text.
        val dateOfBirth: LocalDate? = childDetails.dateOfBirth?.let { DateTime.parse(it).toLocalDate() }
        val createMemberParams = CreateUserRequest(
            false,
            firstName,
            lastName,
            null,
            null,
            dateOfBirth,
            false,
            null,
            null,
            null,
            null
        )

        repository.api.createUser(
            repository.zoneId,
            createMemberParams
        )

        // Tied to the view lifecycle, so the request coroutine is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {

            showProgressDialog()

            val serverResponse: Result<UserDetailDto> =
                repository.proxy.createMember(repository.zoneId, createMemberParams)

            if (serverResponse is Result.Success) {
                val newChild = serverResponse.value
                with(Ui) { this@AddChildDetailsFragment.toast(
                    "Child added"
                ) }
                // Once any child has been created, the skip option becomes visible.
                binding.textSkip.visibility = View.VISIBLE
                onSuccess(newChild)
            }

            if (serverResponse is Result.Error) {
                val error = serverResponse.error
                error.showAsAlertDialog(context ?: return@launch)
            }

            dismissProgressDialog()
        }
    }
}
