/*
 * Lets the user pick another user on the device and then opens RequestBorrowActivity for that
 * person. It hosts a UserSelectionFragment and acts as its delegate: getUserList supplies the
 * items, and onSelectionDone starts the borrow screen with request code 10005. A RESULT_OK from
 * that screen closes this activity as well. Adding a child is turned off, and going back is
 * allowed.
 */
package com.branetro.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import au.com.branetro.R;

import com.branetro.analytics.AnalyticsScreen;
import com.branetro.model.User;
import com.branetro.ui.userselection.SelectableUser;
import com.branetro.ui.userselection.UserSelectionFragment;
import com.branetro.ui.userselection.UserType;

import java.util.ArrayList;
import java.util.List;

public class SelectBorrowerActivity extends BaseActivity implements UserSelectionFragment.UserSelectionDelegate {

    private static final String TAG = SelectBorrowerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unenrolled devices are sent to the splash screen before any fragment is created.
        if (!getDeviceRepository().isEnrolled()) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new UserSelectionFragment();
            Bundle args = new Bundle();
            args.putString("EXTRA_TITLE", getString(R.string.select_users));
            fragment.setArguments(args);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, fragment, null)
                    .commit();
        }
    }

    // UserSelectionFragment.UserSelectionDelegate
    @Override
    public void getUserList(final String query, @NonNull final UserSelectionFragment.SelectableItemListReceiver callback) {

        // Cached users, if present, are delivered at once, and the refresh then delivers a second
        // list, so the callback can fire twice. A failed refresh sends null, so a cached list can
        // be followed by null.
        List<User> cachedUsers = getDeviceRepository().getUsers();
        if(cachedUsers != null) {
            callback.onUserListReceived(getItems(cachedUsers), null, null);
        }

        // async call to cause a refresh
        getDeviceRepository().retrieveUsers((users, error) -> {
            if(error != null) {
                callback.onUserListReceived(null, null, null);
            }
            else {
                callback.onUserListReceived(getItems(users), null, null);
            }
        });
    }

    private List<SelectableUser> getItems(List<User> users) {
        List<SelectableUser> items = new ArrayList<>();
        // Every user whose id equals the current user's id is left out, so the current user never
        // appears in the list.
        String currentId = getDeviceRepository().getDevice().getCurrentUser().id;

        for (User user : users) {
            if (user.id.equals(currentId)) {
                continue;
            }
            // Every item is typed CHILD, and the User is kept as the tag so that onSelectionDone
            // can read its id and first name.
            SelectableUser item = new SelectableUser(
                    UserType.CHILD, user.id, null, user.getDisplayName(), null);
            item.setTag(user);
            items.add(item);
        }

        return items;
    }

    // UserSelectionFragment.UserSelectionDelegate
    @Override
    public void onSelectionCancel() {
        finish();
    }

    // UserSelectionFragment.UserSelectionDelegate
    @Override
    public void onSelectionDone(SelectableUser item) {
        User user = (User)item.getTag();
        // A null tag means the item did not come from getItems; this is logged and nothing is
        // opened.
        if (user != null) {
            Intent intent = new Intent(this, RequestBorrowActivity.class);
            intent.putExtra("BORROWING_USER_ID", user.id);
            intent.putExtra("BORROWING_USER_FIRST_NAME", user.firstName);
            startActivityForResult(intent, 10005);
        }
        else {
            getLog().e(TAG, "Selected user is of an unsupported type.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RequestBorrowActivity returns RESULT_OK after a sent request or a successful PIN entry.
        // A cancelled borrow leaves the list open for another choice.
        if (requestCode == 10005 && resultCode == RESULT_OK) {
            // When the request has been submitted, shut down
            finish();
        }
    }

    @Override
    public AnalyticsScreen getAnalyticsScreen() {
        return AnalyticsScreen.SELECT_BORROWER;
    }

    // UserSelectionFragment.UserSelectionDelegate
    @Override
    public void onAddChild() {

    }

    // UserSelectionFragment.UserSelectionDelegate
    @Override
    public boolean canAddChild() {
        // Adding a child is not offered here, which is why onAddChild is empty.
        return false;
    }

    // UserSelectionFragment.UserSelectionDelegate
    @Override
    public boolean canGoBack() {
        return true;
    }



}
