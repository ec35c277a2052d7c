package com.branetro.ui.biometricauth;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import au.com.branetro.R;

import com.branetro.app.App;
import com.branetro.repository.Preferences;

import javax.inject.Inject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Unlocks the parent app with the device's biometrics. Whether it is switched on is the stored
 * biometrics preference; a success counts for AUTH_VALIDITY_MS within this process.
 */
public class BiometricAuth {

	private static final long AUTH_VALIDITY_MS = 5 * 60 * 1000L;

	// Elapsed-realtime of the last success, 0 when none yet in this process.
	private static long lastAuthTime = 0L;

	@Inject
	Preferences preferences;

	private final FragmentActivity activity;
	private final Function0<Unit> onSuccess;
	private final Function0<Unit> onUsePassword;
	private final Function1<String, Unit> onError;

	public BiometricAuth(FragmentActivity activity) {
		this(activity, () -> Unit.INSTANCE, () -> Unit.INSTANCE, message -> Unit.INSTANCE);
	}

	public BiometricAuth(FragmentActivity activity, Function0<Unit> onSuccess, Function0<Unit> onUsePassword,
						 Function1<String, Unit> onError) {
		this.activity = activity;
		this.onSuccess = onSuccess;
		this.onUsePassword = onUsePassword;
		this.onError = onError;
		App.injector().inject(this);
	}

	public boolean getCanAuthenticate() {
		return BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
				== BiometricManager.BIOMETRIC_SUCCESS;
	}

	public boolean isEnabled() {
		return preferences.getBiometricsEnabled();
	}

	public void setEnabled(boolean enabled) {
		preferences.setBiometricsEnabled(enabled);
	}

	public boolean isAuthenticated() {
		return lastAuthTime > 0 && SystemClock.elapsedRealtime() - lastAuthTime < AUTH_VALIDITY_MS;
	}

	public void updateLastAuthTime() {
		lastAuthTime = SystemClock.elapsedRealtime();
	}

	/**
	 * Shows the system biometric prompt. Its negative button, or the user dismissing it, asks for
	 * the password instead; a cancellation by the system reports nothing.
	 */
	public void show() {
		BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
				.setTitle(activity.getString(R.string.app_name))
				.setNegativeButtonText(activity.getString(R.string.use_password_instead))
				.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
				.build();

		BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
				new BiometricPrompt.AuthenticationCallback() {
					@Override
					public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
						onSuccess.invoke();
					}

					@Override
					public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
						switch (errorCode) {
							case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
							case BiometricPrompt.ERROR_USER_CANCELED:
								onUsePassword.invoke();
								break;
							case BiometricPrompt.ERROR_CANCELED:
								break;
							default:
								onError.invoke(errString.toString());
						}
					}
				});
		prompt.authenticate(promptInfo);
	}
}
