/*
 * Shows a full-screen dialog that collects a guest's first name, last name and an age-group
 * profile, then sends a member-creation request. Every edit to the three fields runs validate,
 * which enables the action button only when all three are non-blank. The profile comes from a
 * popup built from parentRepository.groupProfiles; picking one stores it in groupProfile and
 * writes its name into the filter field. createGuest builds the request and calls createMember,
 * then deleteUser on the returned user id; the onGuestCreate callback and dismissal follow only if
 * both calls succeed, and any error is shown as an alert dialog.
 */
package com.branetro.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import au.com.branetro.R

import com.branetro.app.App
import com.branetro.helper.Ui
import com.branetro.network.Result
import com.branetro.network.model.CreateUserRequest
import com.branetro.network.model.ZoneAgeGroupProfileDto
import com.branetro.repository.ParentRepository
import com.google.android.material.textfield.TextInputEditText

import javax.inject.Inject

import kotlinx.coroutines.launch

import org.joda.time.LocalDate

class CreateGuestFragment: DialogFragment() {

    /**
     * Set only by newInstance and kept as a plain field rather than in the arguments bundle, so a
     * fragment recreated through its no-argument constructor has a null callback and createGuest
     * then skips it.
     */
    private var onGuestCreate: (() -> Unit)? = null

    @Inject
    lateinit var parentRepository: ParentRepository

    /**
     * Null until a profile is picked from the popup; its id is what createGuest sends, not the
     * filter field's text.
     */
    private var groupProfile: ZoneAgeGroupProfileDto? = null

    override fun getTheme(): Int {
        return R.style.DialogThemeFullscreen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before showFilters or createGuest touch parentRepository, which is lateinit and
        // would throw if left unset.
        App.injector().inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_create_guest, container, false)

        view.findViewById<View>(R.id.layout_nav_bar).run {
            findViewById<Button>(R.id.nav_bar_action).visibility = View.VISIBLE
            findViewById<Button>(R.id.nav_bar_cancel).visibility = View.VISIBLE
            findViewById<Button>(R.id.nav_bar_action).run {
                setOnClickListener { createGuest() }
            }
            findViewById<ImageButton>(R.id.nav_bar_back).visibility = View.GONE
            findViewById<TextView>(R.id.nav_bar_title).text = getString(R.string.new_guest)
            findViewById<Button>(R.id.nav_bar_cancel).run {
                setOnClickListener { dismiss() }
            }
        }

        view.findViewById<LinearLayout>(R.id.layout_first_name).setOnClickListener {
            Ui.displayKeyboard(view.findViewById<TextInputEditText>(R.id.edit_text_first_name), requireContext());
        }
        view.findViewById<LinearLayout>(R.id.layout_last_name).setOnClickListener {
            Ui.displayKeyboard(view.findViewById<TextInputEditText>(R.id.edit_text_last_name), requireContext());
        }
        // Tapping the filter row opens the profile popup instead of the keyboard.
        view.findViewById<LinearLayout>(R.id.layout_filter).setOnClickListener { showFilters() }

        view.findViewById<TextInputEditText>(R.id.edit_text_first_name).apply {
            addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    validate()
                }

                override fun afterTextChanged(s: Editable?) { }
            })
        }

        view.findViewById<TextInputEditText>(R.id.edit_text_last_name).apply {
            addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    validate()
                }

                override fun afterTextChanged(s: Editable?) { }
            })
        }

        // The filter field also changes through onFilterSet's setText, and that change runs
        // validate through this watcher.
        view.findViewById<TextInputEditText>(R.id.edit_text_filter).apply {
            addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    validate()
                }

                override fun afterTextChanged(s: Editable?) { }
            })
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs here rather than in onCreateView because validate uses requireView(), which throws
        // until onCreateView has returned the view. With all fields empty at first, the action
        // button starts disabled.
        validate()
    }

    private fun showFilters() {
        val groupProfiles = parentRepository.groupProfiles
        val popup = PopupMenu(activity as AppCompatActivity, requireView().findViewById(R.id.layout_filter), Gravity.END)

        // Each menu item's id and order are its index in groupProfiles, so the third profile gets
        // id 2. The click handler maps the id back through the same captured list.
        groupProfiles.forEachIndexed { index, element ->
            popup.menu.add(Menu.NONE, index, index, element.name)
        }

        popup.setOnMenuItemClickListener { item ->
            val groupProfile = groupProfiles.get(item.itemId)
            onFilterSet(groupProfile)
            true
        }
        popup.show()
    }

    private fun onFilterSet(groupProfile: ZoneAgeGroupProfileDto) {
        this.groupProfile = groupProfile
        requireView().findViewById<TextInputEditText>(R.id.edit_text_filter).setText(groupProfile.name)
    }

    /**
     * Whitespace-only text counts as empty, so a first name of "  " keeps the form invalid.
     */
    private fun isValid(): Boolean {
        val firstNameInput = requireView().findViewById<TextInputEditText>(R.id.edit_text_first_name).text
        val firstNameEmpty = firstNameInput == null || firstNameInput.isBlank()

        val lastNameInput = requireView().findViewById<TextInputEditText>(R.id.edit_text_last_name).text
        val lastNameEmpty = lastNameInput == null || lastNameInput.isBlank()

        val filterInput = requireView().findViewById<TextInputEditText>(R.id.edit_text_filter).text
        val filterNameEmpty = filterInput == null || filterInput.isBlank()

        return !firstNameEmpty && !lastNameEmpty && !filterNameEmpty
    }

    private fun validate() {
        if (isValid()) {
            requireView().findViewById<View>(R.id.layout_nav_bar).apply {
                findViewById<Button>(R.id.nav_bar_action).isEnabled = true
                findViewById<Button>(R.id.nav_bar_action).alpha = 1.0f
            }
        } else {
            requireView().findViewById<View>(R.id.layout_nav_bar).apply {
                findViewById<Button>(R.id.nav_bar_action).isEnabled = false
                // Lowered alpha makes the disabled button look dimmed; the enabled branch restores
                // it to full opacity.
                findViewById<Button>(R.id.nav_bar_action).alpha = 0.38f
            }
        }
    }

    private fun createGuest() {
        // The raw text is sent without trimming, so leading or trailing spaces stay in the names.
        val firstName = requireView().findViewById<TextInputEditText>(R.id.edit_text_first_name).text.toString()
        val lastName = requireView().findViewById<TextInputEditText>(R.id.edit_text_last_name).text.toString()
        val groupProfileId = groupProfile?.id

        // The date argument is the day before the current date from Joda's default-zone
        // LocalDate().
        val user = CreateUserRequest(false, firstName, lastName, null, null, LocalDate().minusDays(1), false, null, groupProfileId, null, null)

        // Casts without a check, so hosting this dialog in an activity that is not a BaseActivity
        // throws ClassCastException.
        val parentActivity = activity as BaseActivity

        // lifecycleScope cancels this coroutine when the fragment is destroyed, so a dialog closed
        // mid-request never reaches the callback or dismiss.
        lifecycleScope.launch {
            parentActivity.showProgressDialog()

            when (val responseCreateMember = parentRepository.proxy.createMember(parentRepository.zoneId, user)) {
                is Result.Success -> {
                    // The progress dialog stays up across both createMember and deleteUser, and is
                    // only dismissed once deleteUser returns.
                    val userId = responseCreateMember.value.user.id
                    val delete = parentRepository.api.deleteUser(userId)
                    parentActivity.dismissProgressDialog()
                    when (delete) {
                        is Result.Error -> {
                            delete.error.showAsAlertDialog(parentActivity)
                        }
                        is Result.Success -> {
                            // Reached only when both calls succeed; the callback runs before the
                            // dialog closes.
                            onGuestCreate?.invoke()
                            dismiss()
                        }
                    }
                }
                is Result.Error -> {
                    // The progress dialog is closed first so the error alert is not hidden behind
                    // it.
                    parentActivity.dismissProgressDialog()
                    responseCreateMember.error.showAsAlertDialog(parentActivity)
                }
            }
        }
    }

    companion object {

        /**
         * The simple class name, usable as the tag when showing this dialog.
         */
        val TAG: String = CreateGuestFragment::class.java.simpleName

        /**
         * The only place onGuestCreate is assigned.
         */
        fun newInstance(onGuestCreate: () -> Unit): CreateGuestFragment {
            val fragment = CreateGuestFragment()
            fragment.onGuestCreate = onGuestCreate
            return fragment
        }
    }

}
