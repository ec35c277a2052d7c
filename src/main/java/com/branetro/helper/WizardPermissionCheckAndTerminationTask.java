package com.branetro.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.branetro.app.PermissionsService;
import com.branetro.model.Permission;
import com.branetro.repository.DeviceRepository;
import com.branetro.ui.DeviceInitialisationWizardActivity;
import com.branetro.ui.SplashActivity;

/**
 * Checks, off the main thread, whether this device's part of the vendor's device initialisation
 * wizard is done: the device is enrolled and no required permission is missing. If so, the wizard
 * ends: it is marked inactive and the activity returns RESULT_OK, so the phone's setup can go on;
 * the wizard activity itself also switches its component off so it never runs again. If not, the
 * wizard activity starts the app's own set-up flow (sign-in and enrolment) from SplashActivity,
 * unless the user skipped it there (the wizard switched off): the wizard then ends as when done;
 * any other activity is left as it is.
 */
public class WizardPermissionCheckAndTerminationTask extends AsyncTask<Void, Void, Boolean> {

    private final Activity activity;
    private final boolean isWizardActivity;

    public WizardPermissionCheckAndTerminationTask(Activity activity, boolean isWizardActivity) {
        this.activity = activity;
        this.isWizardActivity = isWizardActivity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (!DeviceRepository.get().isEnrolled()) {
            return false;
        }
        for (Permission permission : PermissionsService.get().getPermissions()) {
            if (permission.isRequired() && permission.isMissing()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean setupComplete) {
        boolean skipped = isWizardActivity && activity.getPackageManager().getComponentEnabledSetting(
                new ComponentName(activity, DeviceInitialisationWizardActivity.class)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        if (setupComplete || skipped) {
            DeviceInitialisationWizardActivity.setWizardActive(false);
            if (isWizardActivity) {
                VendorDeviceHelper.disableDeviceInitialisationWizard(activity);
            }
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else if (isWizardActivity) {
            activity.startActivity(new Intent(activity, SplashActivity.class));
        }
    }
}
