/*
 * Runs a sign-up form. Each of the five text fields copies its text into a MutableStateFlow, and
 * those flows are combined into a validity flag that enables the submit button while the fragment
 * is resumed. When the email or password fields lose focus, separate flows run a server username
 * check and password checks, and they show errors through setCustomError. The country comes from a
 * supported list, with a default picked in onCreate. Submitting sends the field values through
 * FzApiProxy and reports success to the hosting activity, which must implement SignUpListener.
 */
package com.branetro.ui.signin.fragments

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import au.com.branetro.R
import au.com.branetro.databinding.FragmentSignUpBinding
import com.branetro.app.App
import com.branetro.helper.Ui
import com.branetro.helper.Validations
import com.branetro.helper.setNavigationBarColor
import com.branetro.helper.setStatusBarColor
import com.branetro.network.FzApiProxy
import com.branetro.network.Result
import com.branetro.network.model.UsernameAvailabilityRequestDto
import com.branetro.network.model.UsernameAvailabilityResponseDto
import com.branetro.ui.BaseFragment
import com.branetro.view.BottomSheetTransitionDelegate
import com.branetro.view.viewBinding
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach

class SignUpFragment : BaseFragment(R.layout.fragment_sign_up) {

    private val binding by viewBinding(FragmentSignUpBinding::bind)
    private var bottomSheetLayout: ViewGroup by BottomSheetTransitionDelegate(this)
    /**
     * Created when the fragment is constructed, and shared by the username availability check and
     * account creation.
     */
    private val session = App.get().newSession()
    private val username = MutableStateFlow("")
    private val password = MutableStateFlow("")
    private val passwordConfirm = MutableStateFlow("")
    private val firstName = MutableStateFlow("")
    private val lastName = MutableStateFlow("")
    /**
     * Has side effects on binding, so it may only be collected while the view exists, which the
     * launchWhenResumed collector guarantees. Every StateFlow starts at "", so the first emission
     * is false because an empty password is shorter than 8. With password and confirm both
     * "abcdefgh", passwordsMatch is true.
     */
    private val formIsValid = combine(username, password, passwordConfirm, firstName, lastName) { username, password, passwordConfirm, firstName, lastName ->
        val emailIsValid = Validations.emailIsValid(username)
        val passwordsMatch = password.length >= 8 && password == passwordConfirm
        val namesFilled = firstName.isNotBlank() && lastName.isNotBlank()

        // Only clears errors; the errors themselves are set by the focus-loss checks. A corrected
        // email therefore loses its error while typing, but a wrong one is flagged only on blur.
        if (emailIsValid) {
            setCustomError(binding.inputLayoutEmail, null)
            binding.textEmailSignIn.visibility = View.GONE
        }
        if (passwordsMatch) setCustomError(binding.inputLayoutPasswordConfirm, null)

        emailIsValid && passwordsMatch && namesFilled
    }

    /**
     * Assigned in onAttach by casting the activity, so a host activity that does not implement
     * SignUpListener throws there.
     */
    private lateinit var listener: SignUpListener
    private lateinit var countries: List<Country>
    private lateinit var country: Country

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = activity as SignUpListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded before the view exists, so onViewCreated can build the adapter and show the
        // default country.
        countries = Country.getSupportedCountries(requireContext())
        country = Country.findMostSuitableCountry(countries, deviceInfo)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.neutral_sky_blue, true)
        setNavigationBarColor(R.color.white, true)

        bottomSheetLayout = binding.layoutBottomSheet

        Ui.linkify(
            binding.textSignIn,
            getString(R.string.existing_account_sign_in),
            getString(R.string.existing_account_sign_in_component),
            false,
            true,
            requireContext().getColor(R.color.action_primary),
        ) {
            // Hands the currently typed email, or "" when there is none, to the sign-in flow.
            listener.onSignInClicked(binding.editTextEmail.text?.toString() ?: "")
        }

        // setup country chooser
        binding.autoCompleteTextViewCountry.setAdapter(ArrayAdapter(
                requireContext(),
                android.R.layout.simple_list_item_1,
                countries.map { it.displayName },
        ))
        // The position maps into countries because the adapter was built from countries.map in the
        // same order.
        binding.autoCompleteTextViewCountry.setOnItemClickListener { _, _, position, _ ->
            country = countries[position]
        }
        // Passing false sets the text without filtering the dropdown; disabling the soft keyboard
        // makes the field act as a picker rather than a text input.
        binding.autoCompleteTextViewCountry.setText(country.displayName, false)
        binding.autoCompleteTextViewCountry.showSoftInputOnFocus = false

        // Must run before the email is prefilled below, so the watcher sees the argument text and
        // pushes it into username.
        initValidators()

        binding.buttonBack.setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        binding.buttonSubmit.setOnClickListener {
            onSubmit()
        }
        // Prefills from newInstance; with no arguments setText gets null and the field stays
        // empty.
        binding.editTextEmail.setText(arguments?.getString(ARG_USERNAME))
        binding.textEmailSignIn.setOnClickListener {
            listener.onSignInClicked(binding.editTextEmail.text?.toString() ?: "")
        }
        // Animates size changes when error text or the sign-in hint appears or disappears.
        binding.layoutContent.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)

    }

    private fun initValidators() {
        // Initialize observers on text changes
        binding.editTextEmail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // StateFlow ignores a value equal to the current one, so edits that leave the text
                // unchanged trigger no re-validation.
                username.value = s?.toString() ?: ""
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        binding.editTextPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                password.value = s?.toString() ?: ""
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        binding.editTextPasswordConfirm.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                passwordConfirm.value = s?.toString() ?: ""
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        binding.editTextFirstName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                firstName.value = s?.toString() ?: ""
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        binding.editTextLastName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                lastName.value = s?.toString() ?: ""
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Collection pauses while the fragment is not resumed, so the button state updates only
        // when it is visible.
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            formIsValid.collect { formIsValid ->
                binding.buttonSubmit.isEnabled = formIsValid
            }
        }

        // check email availability on lost focus
        observeTextFocus(binding.editTextEmail)
                .distinctUntilChanged()
                .filterNot { hasFocus -> hasFocus }
                .mapLatest {
                    // Reads the field directly, because the focus event carries only a Boolean.
                    // mapLatest cancels a check still in flight if focus is lost again.
                    val enteredUsername = binding.editTextEmail.text?.toString() ?: ""
                    checkUsernameAvailability(enteredUsername)
                }
                .launchIn(viewLifecycleOwner.lifecycleScope)

        // check password match on lost focus
        combine(
                observeTextFocus(binding.editTextPassword).distinctUntilChanged().filterNot { hasFocus -> hasFocus },
                observeTextFocus(binding.editTextPasswordConfirm).distinctUntilChanged().filterNot { hasFocus -> hasFocus },
        ) { _, _ ->
            val password = binding.editTextPassword.text.toString()
            // combine waits until both fields have lost focus at least once, so no password error
            // appears until then. After that, losing focus on either field re-checks both. For
            // example, "abc" gives the length error, and "abcdefgh" against "abcdefgx" gives the
            // mismatch error.
            val passwordConfirm = binding.editTextPasswordConfirm.text.toString()

            @Suppress("KotlinConstantConditions")
            when {
                password.length < 8 -> {
                    getString(R.string.password_length_error, 8)
                }
                password != passwordConfirm -> {
                    getString(R.string.passwords_do_not_match)
                }
                else -> null
            }
        }
                .onEach { error ->
                    setCustomError(binding.inputLayoutPasswordConfirm, error)
                }
                .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * An invalid email sets an error locally and makes no network call.
     */
    private suspend fun checkUsernameAvailability(enteredUsername: String) {
        if (!Validations.emailIsValid(enteredUsername)) {
            setCustomError(binding.inputLayoutEmail, "${getString(R.string.email_address)} ${getString(R.string.is_invalid)}")
            return
        }

        // Only an IN_USE status changes the UI. A failed request or any other status leaves the
        // email field as it is, including any existing error.
        session.authApi
                .checkUsernameAvailability(UsernameAvailabilityRequestDto(enteredUsername))
                .let { result ->
                    when (result.getOrNull()?.status) {
                        UsernameAvailabilityResponseDto.UsernameAvailabilityStatus.IN_USE -> {
                            setCustomError(binding.inputLayoutEmail, getString(R.string.you_already_have_an_account))
                            // Reveals the shortcut to sign in with the entered email. The validity
                            // combine hides it again once the email is valid.
                            binding.textEmailSignIn.visibility = View.VISIBLE
                        }
                        else -> {
                            // fall through
                        }
                    }
                }
    }

    private fun onSubmit() {
        showProgressDialog(R.string.creating_new_account, R.string.please_wait)

        // Sends the current flow values, the chosen country's name and the source argument, which
        // defaults to "" when missing.
        FzApiProxy(session).createAccount(
                firstName.value,
                lastName.value,
                username.value,
                username.value,
                null,
                password.value,
                null,
                country.name,
                arguments?.getString(ARG_SOURCE) ?: "",
                null,
                null,
                null,
        ) { result ->
            if (!isAdded) return@createAccount

            // The isAdded guard above keeps a callback that arrives after detach from touching the
            // dialog, listener or context.
            dismissProgressDialog()
            if (result is Result.Success) {
                // Passes along the credentials just used and the country code, so the listener can
                // continue without asking again.
                listener.onAccountCreated(username.value, password.value, country.code, result.value)
            }
            if (result is Result.Error) {
                // The context may be null by now, in which case no dialog is shown.
                context?.let { result.error.showAsAlertDialog(it) }
            }
        }
    }

    /**
     * A null error clears the message and restores a transparent box; a non-null error enables the
     * error state and tints the box.
     */
    private fun setCustomError(inputLayout: TextInputLayout, error: String?) {
        inputLayout.error = error
        if (error != null) {
            inputLayout.isErrorEnabled = true
            inputLayout.setBoxBackgroundColor(ContextCompat.getColor(requireContext(), R.color.error_background))
        } else {
            inputLayout.isErrorEnabled = false
            inputLayout.setBoxBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Each call replaces the EditText's single focus listener, so only one collector per field
     * works at a time. awaitClose removes the listener when the collecting scope is cancelled.
     * trySend result is ignored, so an event that cannot be buffered is dropped.
     */
    private fun observeTextFocus(text: EditText): Flow<Boolean> = callbackFlow {
        text.setOnFocusChangeListener { _, hasFocus ->
            trySend(hasFocus)
        }
        awaitClose { text.onFocusChangeListener = null }
    }

    companion object {
        private val TAG = SignUpFragment::class.java.simpleName

        private const val ARG_USERNAME = "arg_username"
        private const val ARG_SOURCE = "arg_source"

        /**
         * Stores the prefill email and the account source in the arguments, which onViewCreated
         * and onSubmit read back.
         */
        fun newInstance(username: String, source: String): SignUpFragment {
            return SignUpFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_USERNAME, username)
                    putString(ARG_SOURCE, source)
                }
            }
        }
    }

}
