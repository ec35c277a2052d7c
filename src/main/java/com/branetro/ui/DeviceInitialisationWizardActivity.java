/*
 * Starts the device setup wizard. onCreate raises a static active flag, records in preferences
 * that the wizard has begun and tries to self-grant permissions. Every onResume then launches a
 * WizardPermissionCheckAndTerminationTask on the shared thread pool.
 */
package com.branetro.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import au.com.branetro.R;

import com.branetro.analytics.AnalyticsScreen;
import com.branetro.helper.VendorDeviceHelper;
import com.branetro.helper.WizardPermissionCheckAndTerminationTask;

public class DeviceInitialisationWizardActivity extends BaseActivity {

    private static final String TAG = DeviceInitialisationWizardActivity.class.getSimpleName();

    /**
     * The flag is static, so it outlives this activity; only onCreate and setWizardActive change
     * it, and onCreate only ever sets it to true.
     */
    private static boolean isWizardActive = false;

    public static boolean isWizardActive() {
        return isWizardActive;
    }
    public static void setWizardActive(boolean isActive){
        DeviceInitialisationWizardActivity.isWizardActive = isActive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isWizardActive = true;

        // If the flag is already set from an earlier start, the restart-required toast is shown
        // instead of the flag being written again.
        if (getPreferences().getHasDeviceWizardStarted()) {
            Toast.makeText(this, getString(R.string.update_required_restart), Toast.LENGTH_LONG).show();
        } else {
            getPreferences().setHasDeviceWizardStarted(true);
        }

        VendorDeviceHelper.attemptSelfGrantPermissions(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        new WizardPermissionCheckAndTerminationTask(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public AnalyticsScreen getAnalyticsScreen() {
        return AnalyticsScreen.DEVICE_INITIALISATION_WIZARD;
    }
}
