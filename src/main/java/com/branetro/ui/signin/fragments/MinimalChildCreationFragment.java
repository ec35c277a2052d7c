/*
 * Screen that collects a child's name, either as one field or as first and last names, plus a date
 * of birth, and creates the child through the API. onCreate decodes the mode, zone and session
 * token packed by setArguments and resumes a session with that token. onCreateView binds the views
 * and builds one validator per shown field, so it relies on mode already being set. Each validator
 * and the date picker report through onUpdateCallback to updateUi, which enables Next only while
 * every validator's last known result is valid. onNextClick copies the fields into a ChildDetails,
 * calls createMember, and reports the created user, or a cancel, to the host activity.
 */
package com.branetro.ui.signin.fragments;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.view.ContextThemeWrapper;

import au.com.branetro.R;

import com.branetro.analytics.AnalyticsScreen;
import com.branetro.app.App;
import com.branetro.helper.Ui;
import com.branetro.helper.Validations;
import com.branetro.helper.Validations.FieldValidator;
import com.branetro.network.AuthToken;
import com.branetro.network.FzApiProxy;
import com.branetro.network.FzSession;
import com.branetro.network.model.CreateUserRequest;
import com.branetro.network.model.UserDetailDto;
import com.branetro.ui.BaseFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class MinimalChildCreationFragment extends BaseFragment {

    /**
     * The host activity must implement this, because onAttach casts the context to it; any other
     * context throws ClassCastException there.
     */
    public interface OnMinimalChildCreationFragmentListener {
        void onMinimalChildCreated(MinimalChildCreationFragment fragment, UserDetailDto newChild);

        void onMinimalChildCreationSkipped(MinimalChildCreationFragment fragment);
    }

    /**
     * Chooses which name fields are shown and validated. It is stored in the arguments by ordinal,
     * so reordering the constants changes how existing arguments decode.
     */
    public enum Mode {
        SINGLE_NAME,
        FULL_NAME
    }

    /**
     * Hidden view that takes focus when the date picker opens, so no text field keeps focus behind
     * the dialog.
     */
    protected @Nullable View focusableContainer;

    protected @Nullable EditText firstName;
    protected @Nullable TextView firstNameError;
    protected @Nullable View firstNameContainer;

    protected @Nullable EditText lastName;
    protected @Nullable TextView lastNameError;
    protected @Nullable View lastNameContainer;

    protected @Nullable EditText name;
    protected @Nullable TextView nameError;
    protected @Nullable View nameContainer;

    protected @Nullable View dateOfBirthContainer;

    protected @Nullable TextView dateOfBirth;
    protected @Nullable TextView dateOfBirthError;

    protected @Nullable Button skip;

    protected @Nullable Button cancel;

    protected @Nullable TextView title;
    protected @Nullable TextView description;

    protected @Nullable Button next;

    private FirebaseAnalytics analytics;

    /**
     * Checked in order by allFieldsAreValid; holds a non-empty check for each visible name field
     * plus the date check.
     */
    private final List<Validations.FieldValidator> validators = new ArrayList<>();
    private FieldValidator dateOfBirthValidator;
    private OnMinimalChildCreationFragmentListener listener;
    private Mode mode;
    /**
     * Shared by every validator and by the date listener, so any field change re-evaluates whether
     * Next is enabled.
     */
    private final Runnable onUpdateCallback = () -> updateUi();

    /**
     * Collects the values sent to createMember: the zone is set in onCreate, the date by the
     * picker, and the names when Next is pressed.
     */
    private final ChildDetails member = new ChildDetails();
    private FzSession session;

    public static class ChildDetails {
        public String zoneId;
        public String firstName;
        public String lastName;
        public LocalDate dateOfBirth;
    }

    public MinimalChildCreationFragment() {
    }

    /**
     * Packs everything onCreate and bindViews read back. The description is optional: when it is
     * null the key is omitted, later reads default to 0, and the description view is hidden.
     */
    public void setArguments(Mode mode, String zoneId, AuthToken token, @StringRes int titleRes, @Nullable @StringRes Integer descriptionRes) {
        Bundle args = new Bundle();
        args.putInt("MODE", mode.ordinal());
        args.putString("ZONE_ID", zoneId);
        args.putSerializable("SESSION_TOKEN", token);
        args.putInt("EXTRA_TITLE", titleRes);
        if (descriptionRes != null) {
            args.putInt("EXTRA_SUBTITLE", descriptionRes);
        }
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getActivity());

        // Needs setArguments to have been called before creation; otherwise getArguments() is null
        // and this line throws.
        mode = Mode.values()[getArguments().getInt("MODE")];
        member.zoneId = getArguments().getString("ZONE_ID", null);

        AuthToken token = (AuthToken) getArguments().getSerializable("SESSION_TOKEN");

        // This private session, resumed with the passed token, is the one onNextClick uses for its
        // API proxy.
        session = App.get().newSession();
        session.resumeSession(token, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnMinimalChildCreationFragmentListener) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.setCurrentScreen(getActivity(), AnalyticsScreen.CHILD_CREATION.getName(), null);
    }

    @Override
    public AnalyticsScreen getAnalyticsScreen() {
        return AnalyticsScreen.CHILD_CREATION;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_child_creation, container, false);
        bindViews(view);
        initFieldsAndValidators();
        return view;
    }

    /**
     * Looks up every view and wires its handlers, then shows the name fields that the current mode
     * needs. It runs before initFieldsAndValidators, which uses these views.
     */
    protected void bindViews(View v) {
        focusableContainer = v.findViewById(R.id.invisible_view);
        name = v.findViewById(R.id.name);
        nameError = v.findViewById(R.id.name_error);
        dateOfBirthContainer = v.findViewById(R.id.date_of_birth_container);
        dateOfBirth = v.findViewById(R.id.date_of_birth);
        dateOfBirthError = v.findViewById(R.id.date_of_birth_error);
        next = v.findViewById(R.id.next);

        title = v.findViewById(R.id.description);
        skip = v.findViewById(R.id.skip);
        cancel = v.findViewById(R.id.cancel);
        description = v.findViewById(R.id.child_filters_onboarding_text);

        nameContainer = v.findViewById(R.id.name_container);
        firstNameContainer = v.findViewById(R.id.first_name_container);
        lastNameContainer = v.findViewById(R.id.last_name_container);

        firstName = v.findViewById(R.id.first_name);
        lastName = v.findViewById(R.id.last_name);
        firstNameError = v.findViewById(R.id.first_name_error);
        lastNameError = v.findViewById(R.id.last_name_error);

        dateOfBirthContainer.setOnClickListener(this::onDateOfBirthClick);
        next.setOnClickListener(this::onNextClick);
        cancel.setVisibility(View.VISIBLE);
        // Cancel does not create anything; it reports a skip to the host.
        cancel.setOnClickListener(v2 -> listener.onMinimalChildCreationSkipped(this));

        name.setHint(R.string.enter_child_name);
        dateOfBirth.setHint(R.string.enter_child_date_of_birth);

        //noinspection ConstantConditions
        title.setText(getString(getArguments().getInt("EXTRA_TITLE")));
        // A zero value here means no description resource was passed.
        if (getArguments().getInt("EXTRA_SUBTITLE", 0) != 0) {
            description.setText(getString(getArguments().getInt("EXTRA_SUBTITLE")));
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }

        // Must match the switch in initFieldsAndValidators, so that each visible name field has
        // its own validator.
        switch (mode) {
            case SINGLE_NAME:
                nameContainer.setVisibility(View.VISIBLE);
                firstNameContainer.setVisibility(View.GONE);
                lastNameContainer.setVisibility(View.GONE);
                break;
            case FULL_NAME:
                nameContainer.setVisibility(View.GONE);
                firstNameContainer.setVisibility(View.VISIBLE);
                lastNameContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are dropped with the view; updateUi checks next for null before using it, because
        // validator callbacks can still arrive after this point.
        focusableContainer = null;
        name = null;
        nameError = null;
        dateOfBirthContainer = null;
        dateOfBirth = null;
        dateOfBirthError = null;
        next = null;
    }

    /**
     * Adds a non-empty validator for each name field shown in this mode, then the date validator.
     * Next starts disabled until onUpdateCallback finds that all of them are valid.
     */
    private void initFieldsAndValidators() {
        switch (mode) {
            case SINGLE_NAME:
                validators.add(Validations.createNonEmptyValidator(name, nameError, onUpdateCallback));
                break;
            case FULL_NAME:
                validators.add(Validations.createNonEmptyValidator(firstName, firstNameError, onUpdateCallback));
                validators.add(Validations.createNonEmptyValidator(lastName, lastNameError, onUpdateCallback));
                break;
        }

        dateOfBirthValidator = createDateOfBirthValidator();
        validators.add(dateOfBirthValidator);
        next.setEnabled(false);
    }

    /**
     * Checks that member.dateOfBirth is not null and shows any error in dateOfBirthError. The
     * supplier reads the field each time, so a date picked later is seen on the next validate.
     */
    protected FieldValidator createDateOfBirthValidator() {
        return new Validations.UpdatingErrorUiFieldValidator<>(
                Validations.createNonNullValidationFunc(getActivity()),
                () -> member.dateOfBirth,
                Validations.createErrorUiUpdater(dateOfBirthError, null),
                false
        );
    }

    protected OnDateSetListener createDateSetListener(@StringRes int placeHolderId, FieldValidator dateOfBirthValidator, Runnable onUpdateCallback) {
        return new OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months run from 0 to 11, while Joda's LocalDate uses 1 to 12. For
                // example, March arrives as 2 and is stored as 3.
                month = month + 1;

                LocalDate selected = new LocalDate(year, month, dayOfMonth);
                member.dateOfBirth = selected;

                // Uses Joda's locale-dependent medium date style for display only; the stored
                // value stays the LocalDate.
                String formatted = selected.toString(DateTimeFormat.mediumDate());

                dateOfBirth.setText(formatted);
                dateOfBirth.setHint(placeHolderId);

                // Validates first, so that the validator's last known result is current before the
                // callback runs updateUi.
                dateOfBirthValidator.validate();
                if (onUpdateCallback != null) {
                    onUpdateCallback.run();
                }
            }
        };
    }

    private void updateUi() {
        if (next == null) {
            // The views are released in onDestroyView.
            return;
        }

        // Next is enabled only while every validator reports valid.
        boolean moduleValid = allFieldsAreValid();
        next.setEnabled(moduleValid);
    }

    private boolean allFieldsAreValid() {
        boolean allFieldsValid = true;
        for (Validations.FieldValidator validator: validators) {
            // Stops at the first validator whose last result was invalid; a field that has never
            // been validated counts according to its initial state.
            if (!validator.getLastKnownValidity()) {
                allFieldsValid = false;
                break;
            }
        }
        return allFieldsValid;
    }

    protected void onDateOfBirthClick(final View view) {
        Ui.dismissKeyboard(getActivity());
        focusableContainer.requestFocus();

        // With no date chosen yet, the picker opens on 1 January ten years before the current
        // year, for example year Y minus 10, month 0, day 1.
        int year = new LocalDate().getYear() - 10;
        int month = 0;
        int dayOfMonth = 1;

        if (member.dateOfBirth != null) {
            LocalDate selected = member.dateOfBirth;
            year = selected.getYear();
            // Converts back to the picker's 0-based months, for example stored month 3 becomes 2.
            month = selected.getMonthOfYear() - 1;
            dayOfMonth = selected.getDayOfMonth();
        }

        OnDateSetListener listener = createDateSetListener(R.string.enter_child_date_of_birth, dateOfBirthValidator, onUpdateCallback);
        Context wrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_MinWidth);
        DatePickerDialog dialog = new DatePickerDialog(wrapper, listener, year, month, dayOfMonth);
        // Limits the picker to yesterday or earlier, so today and future dates cannot be chosen.
        // The limit is yesterday's date converted to midnight in the default time zone.
        long endOfYesterday = new LocalDate().withFieldAdded(DurationFieldType.days(), -1).toDate().getTime();
        dialog.getDatePicker().setMaxDate(endOfYesterday);

        dialog.show();
    }

    protected void onNextClick(final View view) {
        Ui.dismissKeyboard(getActivity());

        switch (mode) {
            case SINGLE_NAME:
                member.firstName = name.getText().toString();
                // In single-name mode the request is sent with a one-space last name next to the
                // entered name.
                member.lastName = " ";
                break;
            case FULL_NAME:
                member.firstName = firstName.getText().toString();
                member.lastName = lastName.getText().toString();
                break;
        }

        // The progress dialog stays up until the createMember callback dismisses it, whatever the
        // outcome.
        showProgressDialog();
        FzApiProxy proxy = new FzApiProxy(session);
        proxy.createMember(member.zoneId, new CreateUserRequest(
                false, member.firstName, member.lastName,  null, null, member.dateOfBirth, false, null, null, null, null
        ), result -> {
            dismissProgressDialog();
            result.ifError(error -> {
                error.showAsAlertDialog(getActivity());
                return null;
            });
            result.ifSuccess(user -> {
                listener.onMinimalChildCreated(this, user);
                return null;
            });
            return null;
        });
    }
}
