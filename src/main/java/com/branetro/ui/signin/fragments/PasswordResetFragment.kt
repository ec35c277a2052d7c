/*
 * Lets a user request a password reset by entering an email address or, when the config says
 * usernames are phone numbers, a mobile number. onCreate binds the hosting activity as listener
 * and creates a fresh session. onViewCreated wires validation so the button is enabled only for
 * valid input. A click sends the reset request in lifecycleScope; on success the button becomes an
 * OK that hands the prepared username back to the activity.
 */
package com.branetro.ui.signin.fragments

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import au.com.branetro.R
import com.branetro.app.App
import com.branetro.helper.Ui
import com.branetro.helper.Validations
import com.branetro.network.FzApiProxy
import com.branetro.network.FzSession
import com.branetro.network.Result
import com.branetro.network.model.ResetPasswordRequest
import com.branetro.ui.BaseFragment
import kotlinx.android.synthetic.main.fragment_password_reset.*
import kotlinx.coroutines.launch
import org.apache.commons.lang3.StringUtils

class PasswordResetFragment : BaseFragment() {

    interface OnPasswordResetListener {
        fun onPasswordReset(username: String)
    }

    private var defaultUsername: String? = null
    private lateinit var session: FzSession
    private lateinit var proxy: FzApiProxy
    private var listener: OnPasswordResetListener? = null
    private var phoneNumberPrefix: String? = null
    private var usernameIsPhoneNumber: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails in onCreate when the host activity doesn't implement the listener, so a wrong host
        // breaks at creation rather than after a successful reset.
        listener = when {
            activity is OnPasswordResetListener -> activity as OnPasswordResetListener
            else -> throw IllegalArgumentException("Hosting Activity must implement PasswordResetDelegate interface")
        }

        // Optional prefill; stays null when the fragment has no arguments.
        defaultUsername = arguments?.getString("USERNAME", null)

        session = App.get().newSession()
        proxy = FzApiProxy(session)
        phoneNumberPrefix = config.phoneNumberPrefix
        usernameIsPhoneNumber = config.usernameIsPhoneNumber
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_password_reset, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        username.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(cs: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(cs: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                updateUi()
            }
        })

        button.setText(R.string.reset)

        button.setOnClickListener {
            Ui.dismissKeyboard(requireActivity())
            performRequestPasswordReset()
        }

        // Prefills only when the argument passes the current mode's validation, so an email passed
        // while phone mode is on is dropped.
        if (!StringUtils.isBlank(defaultUsername) && inputIsValid(defaultUsername)) {
            username.setText(defaultUsername)
        }

        if (usernameIsPhoneNumber) {
            username.inputType = InputType.TYPE_CLASS_PHONE
            username_container.hint = getString(R.string.enter_mobile_number)
        }

        // Sets the initial button state, because the text watcher only fires when the text
        // changes.
        updateUi()
    }

    private fun updateUi() {
        button.isEnabled = inputIsValid()
    }

    private fun inputIsValid(s: String? = username.text.toString()): Boolean {
        val value = StringUtils.deleteWhitespace(s)
        return if (usernameIsPhoneNumber) {
            Validations.phoneNumberIsValid(value)
        } else {
            Validations.emailIsValid(value)
        }
    }

    private fun performRequestPasswordReset() {

        // Rechecks validity in case the text changed after the button state was last set.
        if (!inputIsValid()) {
            return
        }

        // Locks the input and shows progress while the request runs, so a second request can't be
        // started.
        button.isEnabled = false
        progress_circular.visibility = View.VISIBLE
        username.isEnabled = false
        username.clearFocus()
        TransitionManager.beginDelayedTransition(view as ViewGroup?)

        // Normalise the entered username (e.g. apply the phone number prefix) before sending it
        val preppedUsername = Validations.prepareUsername(username.text.toString(), phoneNumberPrefix)

        lifecycleScope.launch {
            // Suspends until the response arrives, and the fragment's view may be destroyed
            // meanwhile.
            val result = session.basicAuthApi.resetPassword(ResetPasswordRequest(preppedUsername))
            // lifecycleScope follows the fragment, not its view, so the view may be gone by now
            // and the widgets can't be touched.
            if (view == null)
                return@launch
            TransitionManager.beginDelayedTransition(view as ViewGroup?)
            progress_circular.visibility = View.INVISIBLE
            username.isEnabled = true
            button.isEnabled = true
            // requireContext would throw once the fragment is detached, so this check comes first.
            if (activity == null)
                return@launch

            val context = requireContext()
            if (result is Result.Error)
                result.error.showAsAlertDialog(context)

            // On success the input is replaced by the message, and OK reports the prepared
            // username rather than the raw text.
            if (result is Result.Success) {
                username_container.visibility = View.GONE
                success_message.visibility = View.VISIBLE
                button.setText(R.string.ok)
                button.setOnClickListener { listener?.onPasswordReset(preppedUsername) }
            }
        }
    }

    companion object
}
