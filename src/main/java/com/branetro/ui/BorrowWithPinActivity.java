/*
 * Lets a named user borrow the device after entering a PIN. onCreate needs the user's id and first
 * name from the intent extras; it shows a secure PinEntryFragment and defaults the result to
 * cancelled. onPinEntryDone then checks the network and asks the device repository for a 60-minute
 * borrow while a progress dialog shows. On success the activity sets RESULT_OK and finishes; on
 * failure it shows the error and clears the PIN so the user can try again.
 */
package com.branetro.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;


import au.com.branetro.R;

import com.branetro.analytics.AnalyticsScreen;
import com.branetro.helper.Ui;
import com.branetro.network.CompletionCallback;
import com.branetro.network.CompletionError;
import com.branetro.ui.pin.PinEntryFragment;

public class BorrowWithPinActivity extends BaseActivity implements PinEntryFragment.PinEntryDelegate {
    private String TAG = BorrowWithPinActivity.class.getSimpleName();
    private PinEntryFragment fragment;
    private String borrowingUserId = null;
    private String borrowingUserFirstName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_pin);

        findViewById(R.id.straightToCalendar).setVisibility(View.GONE);

        // Both extras are required; if either is missing or empty, the activity finishes before
        // any fragment or toolbar is set up.
        borrowingUserId = getIntent().getStringExtra("BORROWING_USER_ID");
        borrowingUserFirstName = getIntent().getStringExtra("BORROWING_USER_FIRST_NAME");

        if (TextUtils.isEmpty(borrowingUserId) || TextUtils.isEmpty(borrowingUserFirstName)) {
            getLog().e(TAG, "EXTRA_BORROWING_USER_ID and EXTRA_BORROWING_USER_FIRST_NAME must be set");
            finish();
            return;
        }

        // On first creation the fragment is added here. After recreation the fragment manager
        // restores it, so only the reference is found again by its tag.
        if (savedInstanceState == null)
            showPinFragment();
        else
            fragment = (PinEntryFragment) getSupportFragmentManager().findFragmentByTag("fragment");

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Leaving by the back or up button therefore reports RESULT_CANCELED; only the success
        // branch of the borrow callback overrides it.
        setResult(RESULT_CANCELED);
    }

    private void showPinFragment() {
        fragment = new PinEntryFragment();
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_IS_SECURE", true);
        args.putString("EXTRA_TITLE", getString(R.string.enter_user_pin, borrowingUserFirstName));
        fragment.setArguments(args);

        // The tag "fragment" must match the lookup that onCreate does after recreation.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "fragment").commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPinEntryDone(PinEntryFragment fragment, String pin) {
        if (getNetworkUtils().isConnected()) {
            // The duration from here is always 60 minutes; performBorrowDevice also accepts -1 to
            // borrow for the rest of the day.
            performBorrowDevice(fragment, pin, 60);
        } else {
            getLog().i(TAG, getString(R.string.borrow_unavailable_offline));
            Ui.showMessageDialog(this, R.string.borrow_unavailable, R.string.borrow_unavailable_offline);
            fragment.clearPin();
        }
    }

    private void performBorrowDevice(PinEntryFragment fragment, String pin, int minutes) {
        showProgressDialog();

        // Both branches close the progress dialog first. On error the activity stays open with the
        // PIN cleared; on success RESULT_OK is set before finish, so the caller sees it.
        CompletionCallback<Void> callback = (success, error) -> {
            dismissProgressDialog();
            if (error != null) {
                error.showAsAlertDialog(this);
                fragment.clearPin();
            } else {
                Toast.makeText(getApplicationContext(), R.string.device_was_borrowed, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            }
        };

        // -1 means borrowing for the rest of the day
        if (minutes == -1)
            getDeviceRepository().borrowDeviceForRestOfDay(pin, borrowingUserId, callback);
        else
            getDeviceRepository().borrowDevice(pin, borrowingUserId, minutes, callback);
    }

    @Override
    public AnalyticsScreen getAnalyticsScreen() {
        return AnalyticsScreen.PIN_ENTRY;
    }
}
