/*
 * Lets the user choose a new password with the current-password row hidden, using a list of
 * validators whose combined result enables the submit button after every edit. Typing in the
 * new-password field empties the confirmation field, so the two must be entered again together. On
 * submit the keyboard closes, the validators run again, and the request goes through the
 * repository's API while a progress dialog is shown. Success shows a toast and closes the screen,
 * and an error is shown as an alert.
 */
package com.branetro.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.helper.Ui
import com.branetro.helper.Validations
import com.branetro.network.Result
import com.branetro.network.model.UpdatePasswordRequest
import kotlinx.coroutines.launch

class PasswordEditActivity : BaseActivity() {

    /**
     * Filled once by initFieldsAndValidators; list order matters because allFieldsAreValid stops
     * at the first validator that fails.
     */
    private val validators: MutableList<Validations.UpdatingErrorUiFieldValidator<*>> = ArrayList()

    override fun getAnalyticsScreen(): AnalyticsScreen = AnalyticsScreen.CHANGE_PASSWORD

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_edit)

        findViewById<Button>(R.id.nav_bar_back).visibility = View.GONE
        findViewById<TextView>(R.id.nav_bar_title).setText(R.string.change_password)
        findViewById<Button>(R.id.nav_bar_cancel).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.button_submit).setOnClickListener { onDoneClick() }

        // Only the new password is sent in the request, so the current-password row is hidden
        // instead of being filled in.
        listOf(
            findViewById<TextView>(R.id.current_password_label),
            findViewById<TextView>(R.id.current_password_error),
            findViewById<EditText>(R.id.current_password),
            findViewById<View>(R.id.current_password_divider)
        ).forEach { view -> view.visibility = View.GONE }

        // Starts disabled and is turned on only by the text watchers below, once every validator
        // passes.
        findViewById<Button>(R.id.button_submit)!!.isEnabled = false

        findViewById<EditText>(R.id.new_password)!!
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // A changed password invalidates any confirmation already typed
                    val newPasswordConfirmation = findViewById<EditText>(R.id.new_password_confirmation)
                    // Checking for text first skips a needless setText, which would itself fire
                    // the confirmation field's watcher.
                    if (newPasswordConfirmation.text.isNotEmpty()) {
                        findViewById<EditText>(R.id.new_password_confirmation).setText("")
                    }
                    // At this point the confirmation is empty, so the match check passes only when
                    // the new password is empty too.
                    findViewById<Button>(R.id.button_submit).isEnabled = allFieldsAreValid()
                }
            })
        findViewById<EditText>(R.id.new_password_confirmation)!!
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    findViewById<Button>(R.id.button_submit).isEnabled = allFieldsAreValid()
                }
            })
        // Runs after the watchers are attached; if the list were still empty, allFieldsAreValid
        // would return true and could enable the button.
        initFieldsAndValidators()
    }

    private fun initFieldsAndValidators() {
        val minLength = config.minPasswordLength
        validators.add(
            Validations.createMinLengthValidator(
                minLength,
                findViewById<EditText>(R.id.new_password),
                findViewById<TextView>(R.id.new_password_error)
            )
        )
        val confirmPasswordValidator: Validations.ValidationFunction<String> = object : Validations.ValidationFunction<String> {
            // The new password is read each time this runs, so a confirmation of "abc" fails once
            // the new password has become "abcd".
            override fun validate(value: String) = if (value == findViewById<EditText>(R.id.new_password).text.toString()) {
                ""
            } else {
                getString(R.string.does_not_match)
            }
        }
        validators.add(
            Validations.createValidator(confirmPasswordValidator,
                false,
                findViewById<EditText>(R.id.new_password_confirmation),
                findViewById<TextView>(R.id.new_password_confirmation_error)
            )
        )
    }

    /**
     * Runs validators in list order and returns false at the first that fails, so when the length
     * check fails the confirmation check does not run.
     */
    private fun allFieldsAreValid(): Boolean {
        return validators.all { it.validate() }
    }

    private fun onDoneClick() {
        val focusableView: View = findViewById<FrameLayout>(R.id.focusable_container)
        Ui.dismissKeyboard(this, focusableView)
        // Checked again at click time because the button's enabled state changes only when text
        // changes.
        if (!allFieldsAreValid()) {
            return
        }
        // lifecycleScope cancels this coroutine if the activity is destroyed, and the dialog
        // dismissal and result handling below then do not run.
        lifecycleScope.launch {
            showProgressDialog(R.string.changing_password, R.string.please_wait)
            val api = parentRepository.api
            val request = UpdatePasswordRequest(findViewById<EditText>(R.id.new_password).text.toString())
            // The new password is sent exactly as typed, with no trimming.
            val response = api.updatePassword(request)
            dismissProgressDialog()
            // Success and Error are checked separately, so any other Result leaves the screen open
            // with no message.
            if (response is Result.Success) {
                with(Ui) { this@PasswordEditActivity.toast(getString(R.string.change_password_success_message)) }
                finish()
            }
            if (response is Result.Error) {
                // The screen stays open with the fields as typed, so the user can correct them and
                // submit again.
                response.error.showAsAlertDialog(this@PasswordEditActivity)
            }
        }
    }
}
