/*
 * Fills the email field from the signed-in parent's cached member record and checks it with an
 * email validator on submit. It then calls ParentRepository.updateMember with the trimmed new
 * email and the member's current name, birth date, phone and time zone. A progress dialog covers
 * the request; success shows a toast and closes the screen, while an error shows an alert and
 * leaves the screen open.
 */
package com.branetro.ui

import android.os.Bundle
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
import kotlinx.coroutines.launch

/**
 * Changes the signed-in parent's email address. The API has no email endpoint, so the parent's
 * member record is updated with the new email and its other details unchanged.
 */
class EmailEditActivity : BaseActivity() {

    /**
     * All validators in this list are checked together by validateAll on submit.
     */
    private val validators: MutableList<Validations.UpdatingErrorUiFieldValidator<*>> = ArrayList()

    override fun getAnalyticsScreen(): AnalyticsScreen? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_edit)

        findViewById<Button>(R.id.nav_bar_back).visibility = View.GONE
        findViewById<TextView>(R.id.nav_bar_title).setText(R.string.change_email)
        findViewById<Button>(R.id.nav_bar_cancel).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.button_submit).setOnClickListener { onDoneClick() }

        // The field starts empty when the signed-in member is not cached or has no email.
        findViewById<EditText>(R.id.email_address).setText(parentRepository.findMember(parentRepository.loggedInUserId)?.email)

        // The validator links the email field to its error text view, where validateAll shows
        // problems.
        validators.add(
            Validations.createEmailValidator(
                false,
                findViewById<EditText>(R.id.email_address),
                findViewById<TextView>(R.id.email_address_error)
            )
        )
    }

    private fun onDoneClick() {
        val focusableView: View = findViewById<FrameLayout>(R.id.focusable_container)
        // The keyboard is dismissed before validation so error text is not hidden behind it.
        Ui.dismissKeyboard(this, focusableView)
        if (!Validations.validateAll(validators)) {
            return
        }
        val member = parentRepository.findMember(parentRepository.loggedInUserId)
        // If the member is missing from the cache, a generic error dialog is shown and no request
        // is sent.
        if (member == null) {
            Result.error(this).error.showAsAlertDialog(this)
            return
        }
        // Leading and trailing spaces are trimmed before sending.
        val email = findViewById<EditText>(R.id.email_address).text.toString().trim()
        // lifecycleScope cancels the request coroutine if the activity is destroyed while it runs.
        lifecycleScope.launch {
            showProgressDialog(R.string.changing_email, R.string.please_wait)
            val response = parentRepository.updateMember(
                member,
                member.firstName,
                member.lastName,
                member.dateOfBirth,
                email,
                member.phoneNumber,
                member.timeZone
            )
            // The progress dialog is dismissed before either outcome is handled.
            dismissProgressDialog()
            if (response is Result.Success) {
                with(Ui) { this@EmailEditActivity.toast(getString(R.string.change_email_success_message)) }
                finish()
            }
            if (response is Result.Error) {
                response.error.showAsAlertDialog(this@EmailEditActivity)
            }
        }
    }
}
