/*
 * Asks the user to prove parent access, either with a PIN verified by the device repository or
 * with an email and password checked in a fresh session, and returns the outcome to the caller.
 * Both fragments are added at once and swapped by detaching one and attaching the other. The
 * chosen mode is kept in preferences and in instance state. Success ends in onParentPinVerified,
 * which sets RESULT_OK with the caller's extras plus an AuthToken that may be null, then closes
 * the screen. Leaving any other way keeps the RESULT_CANCELED set in onCreate.
 */
package com.branetro.ui.pin;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import au.com.branetro.R;

import com.branetro.analytics.AnalyticsScreen;
import com.branetro.app.App;
import com.branetro.helper.DeviceInfo;
import com.branetro.model.Device;
import com.branetro.network.ApiError;
import com.branetro.network.AuthToken;
import com.branetro.network.CompletionError;
import com.branetro.network.FzApiHelper;
import com.branetro.network.FzSession;
import com.branetro.network.model.CurrentUser;
import com.branetro.network.model.CurrentUserZone;
import com.branetro.ui.BaseActivity;
import com.branetro.ui.NoParentPinHelpActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerifyParentPinActivity extends BaseActivity implements
        PinEntryFragment.PinEntryDelegate,
        ParentPasswordFragment.Delegate
{
    private static final String tag = VerifyParentPinActivity.class.getSimpleName();

    public enum Mode {PIN, PASSWORD}

    /**
     * Records which fragment is attached; it also drives updateUI and is restored from saved state
     * on recreation.
     */
    private Mode mode;

    private PinEntryFragment pinFragment;
    private ParentPasswordFragment passwordFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_pin);

        if (savedInstanceState == null)
        {
            // Mode.PIN is passed as the default for the stored choice.
            mode = getPreferences().getLastUsedVerifyParentMode(Mode.PIN);

            pinFragment = new PinEntryFragment();
            Bundle args = new Bundle();
            // The PIN is masked and the prompt is replaced with the parent-PIN title; no EXTRA_PIN
            // is passed, so entry starts empty.
            args.putBoolean("EXTRA_IS_SECURE",true);
            args.putString("EXTRA_TITLE",getString(R.string.enter_parent_pin));
            pinFragment.setArguments(args);
            passwordFragment = new ParentPasswordFragment();

            // Both fragments are added; the one not matching the current mode is detached
            Fragment hiddenFragment = mode == Mode.PIN ? passwordFragment : pinFragment;
            // The tags are how the recreated activity finds these same fragments again, and
            // detaching rather than removing keeps the hidden fragment's instance in the manager
            // for later attach calls.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.coordinator,pinFragment,"pin_fragment")
                    .add(R.id.coordinator,passwordFragment,"password_fragment")
                    .detach(hiddenFragment)
                    .commit();
        } else
        {
            // On recreation the fragment manager has already restored both fragments, so they are
            // found by tag; creating new ones here would add duplicates.
            mode = (Mode)savedInstanceState.getSerializable("mode");
            pinFragment = (PinEntryFragment)getSupportFragmentManager().findFragmentByTag("pin_fragment");
            passwordFragment = (ParentPasswordFragment)getSupportFragmentManager().findFragmentByTag("password_fragment");
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Associated layout has its own title, so disable this.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.toggleMode).setOnClickListener(v -> onToggleModeClick(v));
        findViewById(R.id.noParentPin).setOnClickListener(v -> onNoParentPinClick(v));

        updateUI(mode);

        // Cancelled is the default result, and only onParentPinVerified replaces it with
        // RESULT_OK, so closing with the close icon or back reports cancellation.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mode",mode);
    }

    @Override
    public void finish()
    {
        super.finish();
        // Every finish plays the slide-down exit; onParentPinVerified calls
        // overridePendingTransition again afterwards to use a fade instead.
        overridePendingTransition(android.R.anim.fade_in,R.anim.slide_out_down);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////////////////
    // region Internal
    ///////////////////////////////////////////////////////////////////////////

    private void updateUI(Mode mode)
    {
        Button toggleButton = findViewById(R.id.toggleMode);

        // The no-PIN help link is shown only in PIN mode, and the toggle button is labelled with
        // the mode it would switch to.
        switch (mode)
        {
            case PIN:
            {
                findViewById(R.id.noParentPin).setVisibility(View.VISIBLE);
                toggleButton.setText(R.string.use_password_instead);
                break;
            }

            case PASSWORD:
            {
                findViewById(R.id.noParentPin).setVisibility(View.GONE);
                toggleButton.setText(R.string.use_pin_instead);
                break;
            }
        }
    }

    private void onToggleModeClick(View v)
    {
        switch (mode)
        {
            case PIN:
            {
                mode = Mode.PASSWORD;
                getSupportFragmentManager().beginTransaction()
                        .detach(this.pinFragment)
                        .attach(this.passwordFragment)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
                break;
            }

            case PASSWORD:
            {
                mode = Mode.PIN;
                getSupportFragmentManager().beginTransaction()
                        .detach(this.passwordFragment)
                        .attach(this.pinFragment)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
                break;
            }
        }

        updateUI(mode);

        // The new mode is stored so the next launch opens in the same mode.
        getPreferences().setLastUsedVerifyParentMode(mode);
    }

    private void onNoParentPinClick(View v)
    {
        Intent intent = new Intent(this,NoParentPinHelpActivity.class);
        startActivity(intent);
    }

    // endregion

    ///////////////////////////////////////////////////////////////////////////
    // region PinEntryFragment.PinEntryDelegate
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onPinEntryDone(PinEntryFragment fragment,
                               String pin)
    {
        //
        // Verification normally returns an AuthToken. If the request fails with error code 0 and the
        //   PIN matches a cached zone admin PIN, the PIN is accepted without a token.
        //

        showProgressDialog();

        // The callback gets either a token or an error, and every branch first dismisses the
        // progress dialog.
        getDeviceRepository().verifyZoneAdminPin(pin, (token,error) -> {

            dismissProgressDialog();

            if (token != null)
            {
                onParentPinVerified(token);
            }

            else if ( (error instanceof ApiError) && (((ApiError)error).code == 0) && getPreferences().getZoneAdminPins().contains(pin) )
            {
                getLog().w(tag,"Parent PIN verified via cached PIN; no token");
                onParentPinVerified(null);
            }
            
            else
            {
                // The request may complete after the activity is destroyed, so no alert is shown
                // then; the PIN is cleared in either case so the user can retry.
                if (!isDestroyed())
                {
                    error.showAsAlertDialog(this);
                }

                // Clearing also fires the fragment's text watcher, which redraws the empty digit
                // views.
                fragment.clearPin();
            }
        });
    }

    // endregion

    ///////////////////////////////////////////////////////////////////////////
    // region ParentPasswordFragment.Delegate
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onPasswordEntryDone(ParentPasswordFragment fragment,
                                    String email,
                                    String password)
    {
        showProgressDialog();

        // Authenticate into a new session that we create
        DeviceInfo deviceInfo = new DeviceInfo(this);
        // Only this session's token leaves the method, through onParentPinVerified.
        FzSession session = App.get().newSession();

        session.authenticate(email, password, deviceInfo.getDeviceName(), null, (user,apiError) -> {
            dismissProgressDialog();

            // Login errors stop here, so the zone check runs only after a successful login.
            if (apiError != null)
            {
                apiError.showAsAlertDialog(this);
                return;
            }

            // Fetch zone information for user and make sure it matches our zone
            session.getAuthApi().getCurrentUser().enqueue(new Callback<CurrentUser>() {
                @Override
                public void onResponse(Call<CurrentUser> call, Response<CurrentUser> response) {
                    // Both checks must pass: an HTTP success and the user being an admin of the
                    // device's active zone. Short-circuiting means the body is read only for a
                    // successful response. Either failure shows an error from createApiError,
                    // which is given the incorrect-details string. The progress dialog is already
                    // dismissed at this point, so this request shows no progress.
                    if (!response.isSuccessful() || !verifyZoneMembership(response.body(), getDeviceRepository().getDevice())) {
                        CompletionError error = FzApiHelper.createApiError(response, App.get().getGson(), getString(R.string.error_details_incorrect));
                        error.showAsAlertDialog(VerifyParentPinActivity.this);
                        return;
                    }

                    onParentPinVerified(session.getAuthToken());
                }

                @Override
                public void onFailure(Call<CurrentUser> call, Throwable t) {
                    // Transport failures, as opposed to error responses, are reported as network
                    // errors.
                    CompletionError error = FzApiHelper.createNetworkError(VerifyParentPinActivity.this, t);
                    error.showAsAlertDialog(VerifyParentPinActivity.this);
                }
            });
        });
    }

    // endregion

    ///////////////////////////////////////////////////////////////////////////
    // region Internal
    ///////////////////////////////////////////////////////////////////////////

    private boolean verifyZoneMembership(CurrentUser user,
                                         Device device)
    {
        // Returns true as soon as one zone is admin-flagged and has the device's active zone id,
        // and false for an empty list. Example: zones A (admin false) and B (admin true) with
        // active zone A give false. Each zone id must be non-null, since equals is called on it.
        for (CurrentUserZone zone : user.zones)
        {
            if (zone.zoneAdmin && zone.id.equals(device.getActiveZone()))
            {
                return true;
            }
        }

        return false;
    }

    protected void onParentPinVerified(final AuthToken token)
    {
        Intent result = new Intent();
        // The launching intent's extras are copied into the result, so the caller gets them back
        // together with the token.
        result.replaceExtras(getIntent());
        // The value is null on the cached-PIN path, so code reading this extra must handle a
        // missing token.
        result.putExtra("EXTRA_ACCESS_TOKENs",token);
        setResult(RESULT_OK,result);
        finish();
        // Called after finish so this fade replaces the slide-down animation that finish sets.
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    // endregion

    @Override
    public AnalyticsScreen getAnalyticsScreen()
    {
        return AnalyticsScreen.PIN_ENTRY;
    }
}
