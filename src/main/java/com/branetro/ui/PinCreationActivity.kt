/*
 * Collects a PIN through a hosted PinEntryFragment and returns it to the caller as the activity
 * result. The optional member id extra chooses the mode. Without it, the entered PIN is returned
 * directly. With it, the PIN is first sent to parentRepository.updatePin and returned only on
 * success. The caller screen name extra only selects which analytics screen is reported.
 */
package com.branetro.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.network.Result
import com.branetro.ui.pin.PinEntryFragment
import kotlinx.coroutines.launch

class PinCreationActivity : BaseActivity(), PinEntryFragment.PinEntryDelegate {

    /**
     * Read from the intent and used only by getAnalyticsScreen.
     */
    private var callerScreenName: String? = null
    /**
     * Non-null means an existing member's PIN is being changed, which affects both the title and
     * onPinEntryDone.
     */
    private var memberId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_entry)

        callerScreenName = intent.getStringExtra("CALLER_SCREEN_NAME")
        memberId = intent.getStringExtra("EXTRA_MEMBER_ID")

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = PinEntryFragment()

            val isChangingPin = memberId != null

            fragment.arguments = Bundle().apply {
                putString(
                    "EXTRA_TITLE",
                    getString(
                        if (isChangingPin) R.string.enter_new_pin else R.string.pin_creation_instruction,
                        // PIN length
                        4
                    )
                )
                putBoolean("EXTRA_IS_SECURE", false)
            }

            supportFragmentManager
                .beginTransaction()
                .add(android.R.id.content, fragment, null)
                .commit()
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Closing here sets no result, so the caller receives the default RESULT_CANCELED.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Matches enum names, so an extra of "SETTINGS" yields PIN_ENTRY_SETTINGS, while a missing or
     * unmatched name yields UNKNOWN.
     */
    override fun getAnalyticsScreen(): AnalyticsScreen = when (callerScreenName) {
        AnalyticsScreen.SETTINGS.name -> AnalyticsScreen.PIN_ENTRY_SETTINGS
        AnalyticsScreen.USER_DETAILS.name -> AnalyticsScreen.PIN_ENTRY_USER_DETAILS
        AnalyticsScreen.ADD_USER_CHILD.name -> AnalyticsScreen.PIN_ENTRY_ADD_USER_CHILD
        AnalyticsScreen.ADD_USER_PARENT.name -> AnalyticsScreen.PIN_ENTRY_ADD_USER_PARENT
        else -> AnalyticsScreen.UNKNOWN
    }

    override fun onPinEntryDone(fragment: PinEntryFragment, pin: String) {
        // The local copy lets the null check smart-cast for use inside the coroutine.
        val memberId = this.memberId
        if (memberId == null) {
            finishWithResult(pin)
        } else {
            // lifecycleScope cancels the update if the activity is destroyed.
            lifecycleScope.launch { updatePin(memberId, pin) }
        }
    }

    private suspend fun updatePin(memberId: String, newPin: String) {
        showProgressDialog(R.string.changing_pin, R.string.please_wait)
        val result = parentRepository.updatePin(memberId, newPin)
        // Dismissed before branching so the dialog closes on both outcomes.
        dismissProgressDialog()
        // On error, the activity stays open and no result is set.
        if (result is Result.Error) {
            result.error.showAsAlertDialog(this)
        }
        if (result is Result.Success) {
            Toast.makeText(this@PinCreationActivity, R.string.pin_change_success, Toast.LENGTH_SHORT).show()
            finishWithResult(newPin)
        }
    }

    private fun finishWithResult(pin: String) {
        val intent = Intent()
        intent.putExtra("EXTRA_PIN", pin)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    companion object

}
