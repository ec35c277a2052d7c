/*
 * Routes each launch by the device's state. An enrolled device ends any parent session, sets up
 * the child analytics and notification channels, and opens MainActivityDevice. Otherwise, a
 * signed-in parent gets the parent setup and opens MainActivityParent. With neither, the splash
 * layout is shown and either a legacy enrolment is migrated, or dynamic shortcuts are cleared and
 * the user is sent to sign-in, directly or through a landing screen on vendor phones and FZONE
 * builds.
 */
package com.branetro.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import au.com.branetro.BuildConfig;
import au.com.branetro.R;

import com.branetro.analytics.AnalyticsProperties;
import com.branetro.analytics.AnalyticsScreen;
import com.branetro.app.App;
import com.branetro.helper.Ui;
import com.branetro.helper.VendorDeviceHelper;
import com.branetro.ui.signin.SignInActivity;

public class SplashActivity extends BaseActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The sign-in theme is set before setContentView, so the splash layout is inflated with
        // it.
        setTheme(R.style.AppTheme_SignIn);

        VendorDeviceHelper.attemptSelfGrantPermissions(this);

        // Enrolment is checked first, so when a device is both enrolled and signed in as a parent,
        // the parent session is ended and the child path wins.
        if (getDeviceRepository().isEnrolled()) {

            if (getParentRepository().isLoggedIn()) {
                // End the parent session first
                getParentRepository().onSessionEnded();
            }

            AnalyticsProperties.setChildUser(getApplicationContext(), getDeviceRepository());
            getLog().i(TAG, "Device is enrolled. Starting WelcomeActivity.");
            App.injector().getFzNotificationChannels().setupChildChannels();

            Intent intent = new Intent(this, MainActivityDevice.class);
            // CLEAR_TOP removes any instances already above MainActivityDevice in the task, and
            // finish drops the splash from the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
            return;


        } else if (getParentRepository().isLoggedIn()) {
            // Disenroll this device if enrolled
            if (getDeviceRepository().isEnrolled()) {
                getDeviceRepository().destroySession();
            }

            AnalyticsProperties.setParentUser(getApplicationContext(), getParentRepository());
            getLog().i(TAG, "Device is logged in as parent. Starting MainActivity.");
            App.injector().getFzNotificationChannels().setupParentChannels();

            Intent intent = new Intent(this, MainActivityParent.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("FIRST_LAUNCH", false);
            startActivity(intent);
            finish();
            return;
        }

        // Neither enrolled as a child nor signed in as a parent.
        setContentView(R.layout.activity_splash);

        // A legacy enrolment takes priority over sign-in, and migration is attempted with its MDM
        // device id.
        if(getDeviceRepository().getLegacyEnrolment() != null) {
            attendedMigrationFromMdmDeviceId(getDeviceRepository().getLegacyEnrolment().getMdmDeviceId());
        } else {

            // DynamicShortcuts offer app Shortcuts quick access from a menu activated by long pressing the icon.
            // The shortcuts are removed while neither a child nor a parent is signed in
            ShortcutManager shortcutManager = (ShortcutManager) getSystemService(SHORTCUT_SERVICE);
            if (shortcutManager != null) {
                shortcutManager.removeAllDynamicShortcuts();
            }

            // Vendor phones and FZONE builds wait on a landing screen for the user. All other
            // builds go straight to sign-in and finish the splash.
            if (VendorDeviceHelper.isBraneTroPhone() || BuildConfig.IS_FZONE_APK) {
                setupFZONELandingScreen();
            } else {
                startSignInActivity(true);
            }
        }
    }

    /// Inform user of initial setup wizard and require them to press continue before running the sign in flow.
    protected void setupFZONELandingScreen() {
        // Continue starts sign-in without finishing, so the splash stays beneath it. The linked
        // text instead asks for confirmation, then disables the device initialisation wizard and
        // finishes.
        final View container = findViewById(R.id.landing_container);
        final TextView landingText = findViewById(R.id.landing_text);
        final Button button = findViewById(R.id.button_continue);

        // products_name fills both placeholders in the welcome template.
        final String messageText = getString(R.string.fz_one_welcome_text, getString(R.string.products_name), getString(R.string.products_name));
        final String clickableText = getString(R.string.fz_one_welcome_text_clickable);

        button.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> startSignInActivity(false));

        Ui.linkify(landingText, messageText, clickableText, v -> {
            new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                        .setTitle(R.string.skip_setup_are_you_sure)
                        .setMessage(getString(R.string.skip_setup_phone_not_protected, "Family Zone Connect"))
                        .setCancelable(true)
                        .setPositiveButton(R.string.yes_im_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                VendorDeviceHelper.disableDeviceInitialisationWizard(SplashActivity.this);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
        });
    }

    @Override
    public void onBackPressed() {
        // Don't allow pressing back while running the FZ One first initialisation wizard
        if(!VendorDeviceHelper.isRunningDeviceInitialisationWizard()) {
            super.onBackPressed();
        }
    }

    /**
     * Shows the progress bar while the MDM device id is exchanged for a device token. Only the
     * result c decides the outcome: non-null opens MainActivityDevice, and anything else opens
     * MigrationInformationActivity with the id. Both branches clear the top and finish.
     */
    protected void attendedMigrationFromMdmDeviceId(final int mdmDeviceId) {

        getLog().i(TAG, "Found MZ 1.3.9 enrolment for MDM device id " + mdmDeviceId);
        getLog().i(TAG, "Attempting attended but silent upgrade");
        final View progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        deviceRepository.migrateFromMdmDeviceIdToDeviceToken(mdmDeviceId, (c, e) -> {

            progressBar.setVisibility(View.INVISIBLE);

            if(c != null) {
                Intent intent = new Intent(this, MainActivityDevice.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

            } else {
                Intent intent = new Intent(this, MigrationInformationActivity.class);
                intent.putExtra("EXTRA_MDM_DEVICEID", mdmDeviceId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Passing true removes the splash at once, as on the direct path; passing false keeps it in
     * the back stack under sign-in, as on the landing screen.
     */
    protected void startSignInActivity(boolean immediateFinish) {

        // Start the login activity. Wrap startActivity() with ActivityOptions.makeCustomAnimation() to be
        // able to specify the transition animation's Resource Id; otherwise,
        // by default the animations are based on the current theme.
        Intent intent = new Intent(SplashActivity.this, SignInActivity.class);
        // The fade animations replace the theme's default transition into sign-in.
        ContextCompat.startActivity(SplashActivity.this, intent, ActivityOptionsCompat.makeCustomAnimation(SplashActivity.this,android.R.anim.fade_in,android.R.anim.fade_out).toBundle());

        // Finish this activity
        if(immediateFinish) {
            finish();
        }
    }

    @Override
    public AnalyticsScreen getAnalyticsScreen() {
        return AnalyticsScreen.SPLASH;
    }
}
