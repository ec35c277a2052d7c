/*
 * Offers two ways to borrow for the user named by the BORROWING_USER_ID and
 * BORROWING_USER_FIRST_NAME extras: entering a PIN in BorrowWithPinActivity, or sending a borrow
 * request with a comment. onCreate checks enrolment and both extras before it wires the toolbar,
 * label and buttons. Both paths set RESULT_OK and finish when they succeed, so the caller learns
 * of success through its own onActivityResult.
 */
package com.branetro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import au.com.branetro.R;

import com.branetro.analytics.AnalyticsScreen;
import com.branetro.helper.Ui;

public class RequestBorrowActivity extends BaseActivity {

    private static final String TAG = RequestBorrowActivity.class.getSimpleName();

    private String borrowingUserId = null;
    private String borrowingUserFirstName = null;
    private EditText commentText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_borrow_request);

        if (!getDeviceRepository().isEnrolled()) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        // Both extras must be non-empty. If either is missing, an error is logged and the screen
        // closes before any click listener is attached.
        borrowingUserId = getIntent().getStringExtra("BORROWING_USER_ID");
        borrowingUserFirstName = getIntent().getStringExtra("BORROWING_USER_FIRST_NAME");

        if (TextUtils.isEmpty(borrowingUserId) || TextUtils.isEmpty(borrowingUserFirstName)) {
            getLog().e(TAG, "EXTRA_BORROWING_USER_ID and EXTRA_BORROWING_USER_FIRST_NAME must be set");
            finish();
            return;
        }

        TextView titleView = findViewById(R.id.toolbar_title);
        ImageButton closeButton = findViewById(R.id.left_icon);
        Button pinButton = findViewById(R.id.button_enter_pin);
        Button submitButton = findViewById(R.id.button_submit_request);

        TextView borrowLabel = findViewById(R.id.text_borrow_label);
        // The label is filled with the borrowing user's first name.
        borrowLabel.setText(getString(R.string.borrow_immediately_with_pin, borrowingUserFirstName));

        commentText = findViewById(R.id.request_borrow_edit_text);

        titleView.setText(R.string.text_borrow);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(v -> finish());
        pinButton.setOnClickListener(v -> onEnterPinClick());
        submitButton.setOnClickListener(v -> onSendRequestClick());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10005 is the request code that onEnterPinClick uses to start BorrowWithPinActivity. Any
        // other result, such as a cancelled PIN entry, leaves this screen open.
        if (requestCode == 10005 && resultCode == RESULT_OK) {
            // If the PIN flow succeeded, report success back up the chain and shut down
            setResult(RESULT_OK);
            finish();
        }
    }


    @Override
    public AnalyticsScreen getAnalyticsScreen() {
        return null;
    }

    private void onEnterPinClick() {
        hideKeyboard();

        Intent intent = new Intent(this, BorrowWithPinActivity.class);
        intent.putExtra("BORROWING_USER_ID", borrowingUserId);
        intent.putExtra("BORROWING_USER_FIRST_NAME", borrowingUserFirstName);
        // The same two extras are passed on, so the PIN screen targets the same user.
        startActivityForResult(intent, 10005);
    }

    private void onSendRequestClick() {
        hideKeyboard();

        // When offline, nothing is sent; the reason is logged and shown in a dialog. An empty
        // comment is still sent, as an empty string.
        if (getNetworkUtils().isConnected()) {
            showProgressDialog();
            // The progress dialog stays up until the callback, which dismisses it before either
            // branch. After an error the screen stays open so the request can be sent again.
            getDeviceRepository().sendBorrowRequest(borrowingUserId, commentText.getText().toString(), (r, e) -> {
                dismissProgressDialog();
                if (e != null) {
                    e.showAsAlertDialog(this);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.borrow_request_successful, Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish();
                }
            });

        } else {
            getLog().i(TAG, getString(R.string.borrow_unavailable_offline));
            Ui.showMessageDialog(this, R.string.borrow_unavailable, R.string.borrow_unavailable_offline);
        }
    }

    /**
     * Uses the comment field's window token to close the soft keyboard before leaving the screen
     * or showing a dialog.
     */
    private void hideKeyboard() {
        if (commentText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
        }
    }
}
