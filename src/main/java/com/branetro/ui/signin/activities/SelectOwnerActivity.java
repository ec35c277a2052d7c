package com.branetro.ui.signin.activities;

import android.os.Bundle;

import au.com.branetro.R;

import com.branetro.analytics.AnalyticsScreen;
import com.branetro.app.App;
import com.branetro.model.Enrolment;
import com.branetro.network.AuthToken;
import com.branetro.network.CompletionCallback;
import com.branetro.network.FzSession;
import com.branetro.network.model.EnrollableUsers;
import com.branetro.network.model.UserDetailDto;
import com.branetro.network.model.UserManagementRoleDto;
import com.branetro.repository.DeviceRepository;
import com.branetro.ui.BaseActivity;
import com.branetro.ui.signin.fragments.MinimalChildCreationFragment;
import com.branetro.ui.userselection.SelectableUser;
import com.branetro.ui.userselection.UserSelectionFragment;
import com.branetro.ui.userselection.UserType;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity which asks for the main user of the device. The purpose is to:
 * 1.) Ask which child user is the main user of the device.
 * 2.) Allow adding a minimal child profile.
 * 3.) Activate the device for the child user selected.
 * 4.) Finish.
 * <p>
 * At launch time the activity will be supplied with the zone id of the current user
 * to allow adding a new child user.
 */
public class SelectOwnerActivity extends BaseActivity implements UserSelectionFragment.UserSelectionDelegate, MinimalChildCreationFragment.OnMinimalChildCreationFragmentListener {

    /**
     * Rebuilt in every onCreate, including after recreation, from the token in the launch intent.
     */
    private FzSession fzSession;
    private UserSelectionFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ----- Initialize the fragment and create the session ------

        if (savedInstanceState != null) {
            // On recreation the fragment manager restores the fragment itself, so it is looked up
            // by its tag. Adding a new one here would put a second copy on screen.
            fragment = (UserSelectionFragment) getSupportFragmentManager().findFragmentByTag("fragment");
        } else {
            // Create a new fragment and provide it with its title and description.

            fragment = new UserSelectionFragment();

            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putString("EXTRA_TITLE", getString(R.string.select_child));
            fragmentArgs.putString("EXTRA_DESCRIPTION", getString(R.string.who_is_the_main_user_of_this_device));
            fragment.setArguments(fragmentArgs);

            // Put the fragment in the view. Since we're using "fragment" as the tag we'll be able to reuse it with savedInstanceState.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "fragment").commit();
        }

        // Unpack the provided auth token and create a new session to hold it. This is a much more
        // convenient object to work with.

        fzSession = App.get().newSession();

        // The token comes only from the launching intent's AUTH_TOKEN extra and is not kept in the
        // saved instance state.
        AuthToken authToken = (AuthToken) getIntent().getSerializableExtra("AUTH_TOKEN");

        fzSession.resumeSession(authToken, null);
    }

    @Override
    public void onAddChild() {
        AuthToken authToken = fzSession.getAuthToken();
        // Adding a child needs both an auth token and the caller's zone id. If either is missing,
        // the tap does nothing.
        if (authToken == null) return;
        String currentUserZoneId = getIntent().getStringExtra("CURRENT_USER_ZONE_ID");
        if (currentUserZoneId == null) return;

        MinimalChildCreationFragment fragment = new MinimalChildCreationFragment();
        fragment.setArguments(MinimalChildCreationFragment.Mode.FULL_NAME, currentUserZoneId, authToken, R.string.add_child_details, null);
        // Added to the back stack so that onMinimalChildCreated and onMinimalChildCreationSkipped
        // can pop it and return to the selection list.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, "add_child")
                .addToBackStack(null)
                .commit();
    }

    //region MinimalChildCreationFragment.OnMinimalChildCreationFragmentListener
    @Override
    public void onMinimalChildCreated(MinimalChildCreationFragment fragment, UserDetailDto user) {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onMinimalChildCreationSkipped(MinimalChildCreationFragment fragment) {
        getSupportFragmentManager().popBackStack();
    }
    //endregion

    //region Getting the user list

    @Override
    public boolean canGoBack() {
        // Back navigation is allowed unless the launcher passes EXTRA_CAN_GO_BACK as false.
        return getIntent().getBooleanExtra("EXTRA_CAN_GO_BACK", true);
    }

    @Override
    public void getUserList(String query, UserSelectionFragment.SelectableItemListReceiver receiver) {
        Callback<EnrollableUsers> enrollableUserCallback = new Callback<EnrollableUsers>() {
            @Override
            public void onFailure(Call<EnrollableUsers> call, Throwable t) {
                // A failed request and an unsuccessful response both give the receiver a null
                // list, with the same 50 and 10 as a success.
                receiver.onUserListReceived(null, 50, 10);
            }

            @Override
            public void onResponse(Call<EnrollableUsers> call, Response<EnrollableUsers> response) {
                if (response.isSuccessful() && response.body() != null) {

                    List<SelectableUser> userList;
                    List<EnrollableUsers.EnrollableUser> enrollableUsers = response.body().users;
                    userList = new ArrayList<>(enrollableUsers.size());
                    for (EnrollableUsers.EnrollableUser user : enrollableUsers) {
                        // Determine the group and userType to pass to the SelectableUser
                        String group = null;
                        // The group stays null when the user has no org membership or no group.
                        if (user.orgMembership != null && user.orgMembership.group != null) {
                            group = user.orgMembership.group.getName();
                        }
                        // Only USER_MANAGER maps to PARENT. Every other role, null included,
                        // counts as a child. Parents are then skipped, so only children can be
                        // chosen.
                        UserType userType = user.userManagementRole == UserManagementRoleDto.USER_MANAGER
                                ? UserType.PARENT
                                : UserType.CHILD;

                        if (userType == UserType.PARENT) continue;

                        userList.add(new SelectableUser(userType, user.id, user.zoneId, user.name.getDisplayName(), group));

                    }

                    // An empty result for an empty query means the account has no children at all.
                    // In that case the activity ends with result code 20001 instead of showing an
                    // empty list. An empty result for a search is passed through as usual. query
                    // must not be null here.
                    if (userList.isEmpty() && query.isEmpty()) {
                        // No child users at all
                        setResult(20001);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        receiver.onUserListReceived(userList, 50, 10);
                    }

                } else {
                    receiver.onUserListReceived(null, 50, 10);
                }
            }
        };

        // The 50 sent to getEnrollableUsers matches the 50 passed to the receiver.
        fzSession.getAuthApi().getEnrollableUsers(query, 50).enqueue(enrollableUserCallback);
    }
    //endregion

    //region Making Selection

    @Override
    public void onSelectionDone(SelectableUser selectedUser) {
        String userId = selectedUser.getId();
        String zoneId = selectedUser.getZoneId();
        startActivateManagedDevice(userId, zoneId);
    }

    @Override
    public void onSelectionCancel() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public AnalyticsScreen getAnalyticsScreen() {
        return AnalyticsScreen.SELECT_OWNER;
    }

    @Override
    public boolean canAddChild() {
        return true;
    }
    //endregion

    //region Final activation

    private void startActivateManagedDevice(String userId, String zoneId) {
        CompletionCallback<Enrolment> activateCallback = (enrolment, error) -> {
            // The progress dialog shown before the request is dismissed on both outcomes. On error
            // the activity stays open so that another user can be picked.
            dismissProgressDialog();

            if (error != null) {
                error.showAsToast(this);
            } else {
                // Succeeded, so we're now done.
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        };

        showProgressDialog();
        DeviceRepository repo = DeviceRepository.get();
        // The repository from DeviceRepository.get() is given this activity's session before
        // activating, so the request uses the token from the intent.
        repo.setSession(fzSession);
        repo.activateManagedDevice(userId, zoneId, activateCallback);
    }
    //endregion
}
