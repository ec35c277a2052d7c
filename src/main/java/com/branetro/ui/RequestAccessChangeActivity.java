/*
 * Lets an enrolled device request a change to an access type other than its current one, with an
 * optional comment. onCreate sends unenrolled devices to SplashActivity; otherwise initViews wires
 * the toolbar, the three check views, the comment field and the send button, and then calls
 * setupAccessTypes to show only the alternatives in the device settings. onAccessClick makes the
 * check views behave as a single-choice group, and getSelectedAccessType maps the checked view to
 * a DTO. onSendClick swaps the button for a progress bar and locks the form while
 * sendAccessRequest runs. handleAccessRequestResponse then either unlocks the form after an error
 * or finishes on success.
 */
package com.branetro.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.transition.TransitionManager;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import au.com.branetro.R;

import com.branetro.analytics.AnalyticsScreen;
import com.branetro.model.AccessTypeSettings;
import com.branetro.model.Device;
import com.branetro.network.CompletionError;
import com.branetro.network.model.AccessTypeDto;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Set;

public class RequestAccessChangeActivity extends BaseActivity {

    /**
     * Each of the three views is hidden unless setupAccessTypes finds a matching setting, which it
     * then stores as the view's tag.
     */
    private CheckedTextView accessPlay;
    private CheckedTextView accessSchool;
    private CheckedTextView accessStudy;
    private EditText comment;
    private TextInputLayout textInputComment;
    private Button sendButton;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check runs before setContentView, so an unenrolled device never inflates the layout,
        // and the return keeps initViews from running on a finishing activity.
        if (!getDeviceRepository().isEnrolled()) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_access_change_request);

        initViews();
    }

    private void initViews() {
        ImageView imageView = findViewById(R.id.left_icon);
        imageView.setOnClickListener(v -> finish());
        imageView.setImageResource(R.drawable.ic_close_black_24dp);
        imageView.setVisibility(View.VISIBLE);
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(R.string.request_change);

        accessPlay = findViewById(R.id.check_play);
        accessSchool = findViewById(R.id.check_school);
        accessStudy = findViewById(R.id.check_study);
        comment = findViewById(R.id.comment);
        comment.requestFocus();
        textInputComment = findViewById(R.id.text_input_comment);

        sendButton = findViewById(R.id.send_button);
        sendButton.setOnClickListener(v ->  onSendClick(v));
        // Send starts disabled and becomes enabled only when an option is checked, either by
        // onAccessClick or by setupAccessTypes pre-checking play.
        sendButton.setEnabled(false);

        progress = findViewById(R.id.progress);

        accessPlay.setOnClickListener((View v) -> onAccessClick(v));
        accessSchool.setOnClickListener((View v) -> onAccessClick(v));
        accessStudy.setOnClickListener((View v) -> onAccessClick(v));

        setCharacterLimit();

        Device device = getDeviceRepository().getDevice();
        // This must run after sendButton is found, because setupAccessTypes may enable it.
        setupAccessTypes(device);
    }

    private void setupAccessTypes(Device device) {

        // All three views are hidden first. If the current type or the settings set is null,
        // nothing is shown and send stays disabled.
        accessPlay.setVisibility(View.GONE);
        accessStudy.setVisibility(View.GONE);
        accessSchool.setVisibility(View.GONE);

        AccessTypeSettings currentAccessType = device.getCurrentAccessType();
        Set<AccessTypeSettings> typeSettings = device.getAccessTypeSettings();
        if (currentAccessType == null)
            return;
        if (typeSettings == null)
            return;

        for (AccessTypeSettings typeSetting : typeSettings) {
            // The device's own type is never offered; for example, current STUDY with settings
            // PLAY, STUDY and SCHOOL shows only the play and school views.
            if (typeSetting.getType() == currentAccessType.getType()) {
                continue;
            }

            CheckedTextView targetView = null;

            switch (typeSetting.getType()) {
                // PLAY and MONITORED share the play view, which is pre-checked with send enabled,
                // so it is the default choice when offered.
                case PLAY:
                case MONITORED:
                    targetView = accessPlay;
                    accessPlay.setChecked(true);
                    sendButton.setEnabled(true);
                    break;
                case STUDY:
                    targetView = accessStudy;
                    break;
                case SCHOOL:
                    // Managed school access is not offered
                    if (typeSetting.isManaged()) {
                        // A managed SCHOOL setting leaves targetView null, so the school view
                        // stays hidden.
                        break;
                    }
                    targetView = accessSchool;
                    break;
            }

            if (targetView != null) {
                targetView.setVisibility(View.VISIBLE);
                targetView.setTag(typeSetting);
                targetView.setText(typeSetting.getDisplayNameCapitalised(this));

                Drawable icon = typeSetting.getCircleIconVector(this);
                targetView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            }
        }
    }

    @Override
    public AnalyticsScreen getAnalyticsScreen() {
        return AnalyticsScreen.ACCESS_REQUEST;
    }

    /**
     * Clicking the view that is already checked does nothing, so the last choice can't be cleared.
     * Otherwise all three views are unchecked before the clicked one is checked, as in a radio
     * group.
     */
    private void onAccessClick(View v) {
        Checkable cv = (Checkable)v;

        if (cv.isChecked())
            return;

        accessPlay.setChecked(false);
        accessSchool.setChecked(false);
        accessStudy.setChecked(false);
        sendButton.setEnabled(true);
        cv.setChecked(true);
    }

    /**
     * Called with false while a request is in flight and with true after it fails; true also
     * re-enables send, which is only reached after a send that already had a selection.
     */
    private void enableControls(boolean enabled) {
        comment.setEnabled(enabled);
        accessPlay.setEnabled(enabled);
        accessStudy.setEnabled(enabled);
        accessSchool.setEnabled(enabled);
        sendButton.setEnabled(enabled);
    }

    private void setCharacterLimit() {
        final int max = 250;
        final int start = 200;

        textInputComment.setCounterMaxLength(max);
        //input is capped one character above the counter limit
        comment.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max + 1) });
        TextWatcher mTextEditorWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Here start is the 200 from setCharacterLimit, because afterTextChanged has no
                // parameter of that name. At 201 characters the counter appears, and at 200 or
                // fewer it is hidden again.
                if (s.length() > start) {
                    textInputComment.setCounterEnabled(true);
                } else {
                    textInputComment.setCounterEnabled(false);
                }
            }
        };

        comment.addTextChangedListener(mTextEditorWatcher);
    }

    /**
     * Returns silently when nothing is checked. When offline, only a toast is shown and the form
     * stays editable.
     */
    private void onSendClick(View v) {

        final AccessTypeDto selectedAccessType = getSelectedAccessType();
        if (selectedAccessType == null)
            return;

        if (getNetworkUtils().isConnected()) {

            // Animates the swap of the send button for the progress bar inside the container.
            TransitionManager.beginDelayedTransition(findViewById(R.id.container));
            sendButton.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
            enableControls(false);

            // The template is filled with the device's effective access type name, the chosen type
            // name and the raw comment text, in that order.
            final String message = getString(R.string.request_access_change_message_template,
                    getDeviceRepository().getDevice().getEffectiveAccessType().getDisplayNameCapitalised(this),
                    selectedAccessType.getDisplayNameCapitalised(this),
                    comment.getText().toString());

            getDeviceRepository().sendAccessRequest(selectedAccessType, message,
                    (data, error) -> handleAccessRequestResponse(data, error));
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    private void handleAccessRequestResponse(Void data, CompletionError error) {

        // The response may arrive after the user has closed the screen, and isFinishing skips the
        // UI updates then.
        if (isFinishing())
            return;

        if (error != null) {

            TransitionManager.beginDelayedTransition(findViewById(R.id.container));
            // On error the button and controls are restored, so the user can retry after
            // dismissing the dialog.
            sendButton.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            enableControls(true);

            error.showAsAlertDialog(this);
        } else {
            Toast.makeText(this, getString(R.string.request_has_been_sent), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Nullable
    private AccessTypeDto getSelectedAccessType() {
        // The play view maps to PLAY even when its tag holds MONITORED settings. The check order
        // matters only if several views were checked, which onAccessClick prevents.
        if (accessPlay.isChecked())
            return AccessTypeDto.PLAY;
        else if (accessSchool.isChecked())
            return AccessTypeDto.SCHOOL;
        else if (accessStudy.isChecked())
            return AccessTypeDto.STUDY;
        return null;
    }
}
