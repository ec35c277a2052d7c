/*
 * Sign-in screen that collects an email and password inside a bottom-sheet layout and passes every
 * navigation action to the host activity through SignInListener. Each edit to either field clears
 * the email error and enables submit only when the email passes Validations.emailIsValid and the
 * password is not blank. When the email field loses focus, a flow tied to the view lifecycle asks
 * the auth API about the username. An available name means no account exists, so an error and the
 * create-account link appear. A pending name sends the user to account completion.
 */
package com.branetro.ui.signin.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope

import au.com.branetro.R
import au.com.branetro.databinding.FragmentSignInBinding

import com.branetro.app.App
import com.branetro.helper.Ui
import com.branetro.helper.Validations
import com.branetro.helper.doOnSubmit
import com.branetro.helper.setNavigationBarColor
import com.branetro.helper.setStatusBarColor
import com.branetro.network.model.UsernameAvailabilityRequestDto
import com.branetro.network.model.UsernameAvailabilityResponseDto
import com.branetro.ui.BaseFragment
import com.branetro.view.BottomSheetTransitionDelegate
import com.branetro.view.viewBinding

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.channels.awaitClose

class SignInFragment : BaseFragment(R.layout.fragment_sign_in) {

    private val binding by viewBinding(FragmentSignInBinding::bind)

    private var bottomSheetLayout: ViewGroup by BottomSheetTransitionDelegate(this)

    private lateinit var listener: SignInListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException unless the host activity implements SignInListener,
        // so this fragment only works inside such an activity.
        listener = activity as SignInListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setStatusBarColor(R.color.neutral_sky_blue, lightStatusBar = true)
        setNavigationBarColor(R.color.white, lightNavigationBar = true)
        bottomSheetLayout = binding.layoutBottomSheet

        // Configure the sign up link in the no account text
        val signUpPrompt = getString(R.string.no_account_sign_up)
        val signUpLinkComponent = getString(R.string.no_account_sign_up_link_component)
        val signUpLinkColor = requireContext().getColor(R.color.action_primary)
        // Only the link component of the prompt is clickable, and it forwards whatever email is
        // typed so sign-up can start prefilled.
        Ui.linkify(
            t = binding.textSignUp,
            raw = signUpPrompt,
            span = signUpLinkComponent,
            isBold = false,
            underline = true,
            linkColor = signUpLinkColor,
            listener = {
                val email = binding.editTextEmail.text?.toString() ?: ""
                listener.onSignUpClicked(email)
            }
        )

        binding.buttonBack.setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // This prefill runs before the text watchers are attached, so it does not call
        // refreshSignInButtonState. The submit button keeps its layout state until the user edits
        // a field.
        binding.editTextEmail.setText(arguments?.getString(ARG_USERNAME))

        binding.editTextEmail.doOnSubmit { binding.editTextPassword.requestFocus() }
        binding.editTextEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                refreshSignInButtonState()
            }
        })
        // distinctUntilChanged followed by filter lets through only the change from focused to
        // unfocused. mapLatest cancels a check still in flight if focus is lost again. launchIn on
        // the view lifecycle scope stops collection when the view is destroyed.
        binding.editTextEmail.observeTextFocus()
            .distinctUntilChanged()
            .filter { !it }
            .mapLatest {
                // Email field lost focus, check email address
                val username = binding.editTextEmail.text?.toString() ?: ""
                checkUsernameAvailability(username)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.editTextPassword.doOnSubmit { onSignInClicked() }
        binding.editTextPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                refreshSignInButtonState()
            }
        })

        binding.textForgotPassword.setOnClickListener {
            val email = binding.editTextEmail.text?.toString() ?: ""
            listener.onForgotPasswordClicked(email)
        }

        binding.textCreateAccount.setOnClickListener {
            val email = binding.editTextEmail.text?.toString() ?: ""
            listener.onSignUpClicked(email)
        }

        binding.buttonSubmit.setOnClickListener { onSignInClicked() }
    }

    private fun refreshSignInButtonState() {
        // Clearing here means a stale "not registered" error or create-account link never stays on
        // text the user has since changed.
        clearUsernameError()
        // For example, a valid email with a password of only spaces leaves the button disabled,
        // because isNullOrBlank treats whitespace as blank.
        binding.buttonSubmit.isEnabled =
            Validations.emailIsValid(binding.editTextEmail.text?.toString() ?: "") &&
                    !binding.editTextPassword.text.isNullOrBlank()
    }

    // region Button State
    private fun onSignInClicked() {
        val username = binding.editTextEmail.text?.toString()?.trim()
            ?: throw IllegalStateException("Username is null")
        val password = binding.editTextPassword.text?.toString()
            ?: throw IllegalStateException("Password is null")
        // The keyboard is dismissed on both outcomes, so an invalid email still shows its error
        // with the keyboard hidden.
        Ui.dismissKeyboard(requireActivity())
        if (Validations.emailIsValid(binding.editTextEmail.text?.toString() ?: "")) {
            // The trimmed username is sent, while the check above validates the untrimmed text.
            listener.onSignInClicked(username, password)
        } else {
            setUsernameError(getString(R.string.email_address) + " " + getString(R.string.is_invalid))
        }
    }
    // endregion

    // region Validation
    private fun setUsernameError(error: String) {
        binding.inputLayoutEmail.apply {
            this.error = error
            isErrorEnabled = true
            // The tinted box background pairs with the error text, and clearUsernameError resets
            // it to transparent.
            setBoxBackgroundColor(ContextCompat.getColor(this@SignInFragment.requireContext(), R.color.error_background))
        }
    }

    private fun clearUsernameError() {
        binding.inputLayoutEmail.apply {
            error = null
            isErrorEnabled = false
            setBoxBackgroundColor(Color.TRANSPARENT)
            // This also hides the create-account link, which only the AVAILABLE branch of
            // checkUsernameAvailability makes visible.
            binding.textCreateAccount.visibility = View.GONE
        }
    }

    private suspend fun checkUsernameAvailability(username: String) {
        if (!Validations.emailIsValid(username)) {
            setUsernameError(getString(R.string.email_address) + " " + getString(R.string.is_invalid))
            return
        }
        // A new session is requested on each check. A failed call yields null from getOrNull and
        // returns quietly, leaving no error on the field.
        val response = App.get()
            .newSession()
            .authApi
            .checkUsernameAvailability(UsernameAvailabilityRequestDto(username))
            .getOrNull()
            ?: return
        when (response.status) {
            UsernameAvailabilityResponseDto.UsernameAvailabilityStatus.AVAILABLE -> {
                setUsernameError(getString(R.string.account_not_registered))
                binding.textCreateAccount.visibility = View.VISIBLE
            }
            UsernameAvailabilityResponseDto.UsernameAvailabilityStatus.PENDING -> {
                // Send user to complete their account
                listener.onAccountCompletionRequired(username)
            }
            else -> Unit
        }
    }
    // endregion

    private fun View.observeTextFocus(): Flow<Boolean> {
        return callbackFlow {
            // This replaces any focus listener already on the view. Each focus change is offered
            // without suspending, and awaitClose removes the listener when collection is
            // cancelled.
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus -> trySend(hasFocus) }
            awaitClose { onFocusChangeListener = null }
        }
    }

    companion object {

        private val TAG = SignInFragment::class.java.simpleName

        /**
         * The username is stored under ARG_USERNAME and read back in onViewCreated to prefill the
         * email field.
         */
        fun newInstance(username: String) = SignInFragment().apply {
            arguments = bundleOf(ARG_USERNAME to username)
        }

        private const val ARG_USERNAME = "arg_username"

    }
}
