/*
 * Keeps the user on this screen until a biometric prompt or a password succeeds, then closes it.
 * The authenticate button uses the biometric prompt while the password field is blank and the
 * password otherwise, and the prompt shows again on every resume. On success, BiometricAuth
 * records the last authentication time before the activity finishes, and back presses are ignored.
 */
package com.branetro.ui.biometricauth

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import au.com.branetro.R
import au.com.branetro.databinding.ActivityBiometricAuthBinding
import com.branetro.app.App
import com.branetro.helper.DeviceInfo
import com.branetro.helper.setNavigationBarColor
import com.branetro.helper.setStatusBarColor
import com.branetro.helper.Ui
import com.branetro.repository.ParentRepository
import com.branetro.repository.Preferences
import javax.inject.Inject
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BiometricAuthActivity : AppCompatActivity() {

    /**
     * Inflated on first access, which is setContentView in onCreate.
     */
    private val binding: ActivityBiometricAuthBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityBiometricAuthBinding.inflate(layoutInflater)
    }

    @Inject lateinit var preferences: Preferences
    @Inject lateinit var repository: ParentRepository
    @Inject lateinit var deviceInfo: DeviceInfo
    lateinit var biometricAuth: BiometricAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.apply {
            // These flags let content draw behind the status bar, which is made transparent next.
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        setStatusBarColor(this, R.color.transparent, false)
        setNavigationBarColor(this, R.color.white, true)
        setContentView(binding.root)

        // Injection must happen before any click or onResume uses preferences, repository or
        // deviceInfo.
        App.injector().inject(this)

        biometricAuth = BiometricAuth(this, ::onSuccess, ::onUsePassword, ::onError)
        binding.buttonAuthenticate.setOnClickListener {
            // A field that is empty or only whitespace sends the user back to the biometric
            // prompt.
            if (binding.inputPassword.text.isNullOrBlank()) {
                biometricAuth.show()
            } else {
                authenticateWithPassword()
            }
        }
        binding.inputPassword.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    authenticateWithPassword()
                    true
                }
                else -> {
                    // Returning true consumes every editor action, not only DONE.
                    true
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and on each return to the foreground, so the prompt shows again.
        biometricAuth.show()
    }

    override fun onBackPressed() {
        // Prevent back
    }

    private fun onSuccess() {
        biometricAuth.updateLastAuthTime()
        finish()
    }

    private fun onUsePassword() {
        // Views are touched inside runOnUiThread, so this handler can be called from any thread.
        runOnUiThread {
            binding.layoutInputPassword.visibility = View.VISIBLE
            binding.inputPassword.requestFocus()

            lifecycleScope.launch {
                // The 500 ms wait gives the field time to show and take focus before the keyboard
                // is requested.
                delay(500)
                (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.showSoftInput(binding.inputPassword, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    private fun onError(message: String) {
        Ui.showMessageDialog(this, message = message)
    }

    private fun authenticateWithPassword() {
        // Returns without doing anything if no parent username is stored or the text is null; an
        // empty string still goes on to authenticate.
        val parentUsername = preferences.getParentUsername() ?: return
        val password = binding.inputPassword.text?.toString() ?: return

        repository.session.authenticate(
            parentUsername, password, deviceInfo.deviceName, null
        ) { user, error ->
            binding.buttonAuthenticate.isEnabled = false
            binding.inputPassword.isEnabled = false
            // An error is shown as an alert dialog; success goes through onSuccess and finishes
            // the activity.
            if (error != null) {
                error.showAsAlertDialog(this)
            } else {
                onSuccess()
            }
            binding.buttonAuthenticate.isEnabled = true
            binding.inputPassword.isEnabled = true
        }
    }
}
