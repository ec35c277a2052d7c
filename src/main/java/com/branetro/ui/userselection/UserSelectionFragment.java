/*
 * Lets the user pick one user from a list that the hosting activity supplies, and the host must
 * implement UserSelectionDelegate. Views are found in onViewCreated and set up in initViews. Each
 * onResume and each submitted search asks the delegate for users, passing receiver as the
 * callback. receiver either shows the results or, when no query is typed and the result reaches
 * the search limit, empties the list and opens the search bar with the keyboard. Item taps and the
 * add and back buttons go to the delegate.
 */
package com.branetro.ui.userselection;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.branetro.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserSelectionFragment extends Fragment
        implements UserAdapter.OnItemClickListener, SearchView.OnQueryTextListener {

    private static final String BUNDLE_KEY_TITLE = "EXTRA_TITLE";
    private static final String BUNDLE_KEY_DESCRIPTION = "EXTRA_DESCRIPTION";
    private TextView titleBar;
    private Button addButton;
    private ImageButton backButton;
    private ProgressBar progressBar;
    private RecyclerView listView;
    private TextView descriptionView;
    private View notAllResultsShownView;
    private SearchView searchView;
    private View emptyView;

    private UserAdapter adapter;
    private String title;
    private String description;
    /**
     * Set in onAttach; the fragment cannot attach to a host that lacks the interface.
     */
    protected UserSelectionDelegate listener;

    /**
     * May be called after the fragment has left its activity, hence the null check; a null list
     * means the load failed and shows a toast, and the progress bar is hidden in either case.
     */
    private SelectableItemListReceiver receiver = new SelectableItemListReceiver() {
        @Override
        public void onUserListReceived(List<SelectableUser> userList, Integer totalCount, Integer searchLimit) {

            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            progressBar.setVisibility(View.GONE);
            if (userList == null) {
                Toast.makeText(activity, R.string.network_error_msg, Toast.LENGTH_LONG).show();
            } else {

                // Computed before the limit check below, so a full list that gets cleared does not
                // show the empty view.
                emptyView.setVisibility(userList.isEmpty() ? View.VISIBLE : View.GONE);

                List<SelectableUser> filteredUserList = new ArrayList<>();

                if (StringUtils.isBlank(searchView.getQuery().toString())) {
                    //if there is no search input and the user list reaches searchLimit
                    //show the search bar and clear the user list
                    if (searchLimit != null && userList.size() >= searchLimit) {
                        userList.clear();
                        searchView.setVisibility(View.VISIBLE);
                        searchView.requestFocus();
                        showKeyboard();
                    }
                    else {
                        //else show the full list
                        searchView.setVisibility(View.GONE);
                        // With a blank query and fewer users than the limit, the adapter gets a
                        // fresh copy; when a query is typed, the delegate's list is passed on
                        // unchanged.
                        filteredUserList.addAll(userList);
                        userList = filteredUserList;
                    }
                }

                // a list as long as the cap means more results may exist
                boolean notAllResultsShown = (totalCount != null) && userList.size() == totalCount;
                notAllResultsShownView.setVisibility(notAllResultsShown ? View.VISIBLE : View.GONE);
                adapter.setItems(userList);

            }
        }
    };

    public interface SelectableItemListReceiver {
        void onUserListReceived(List<SelectableUser> userList, @Nullable Integer totalCount, @Nullable Integer searchLimit);
    }

    public interface UserSelectionDelegate {
        boolean canGoBack();
        boolean canAddChild();
        void onAddChild();
        void getUserList(String searchText, SelectableItemListReceiver receiver);
        void onSelectionDone(SelectableUser selectedItem);
        void onSelectionCancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A null context also fails this check and throws.
        if  (context instanceof UserSelectionDelegate) {
            listener = (UserSelectionDelegate)context;
        } else {
            throw new IllegalArgumentException("Hosting Activity must implement UserSelectionDelegate interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Missing keys give null; a null description hides the description view in initViews.
            title = getArguments().getString(BUNDLE_KEY_TITLE, null);
            description = getArguments().getString(BUNDLE_KEY_DESCRIPTION, null);
        }
        // Retained instances keep title, description and the adapter across configuration changes,
        // while views are found again in each onViewCreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // init views
        titleBar = view.findViewById(R.id.title_bar);
        addButton = view.findViewById(R.id.add_button);
        backButton = view.findViewById(R.id.back_button);
        progressBar = view.findViewById(R.id.progress);
        listView = view.findViewById(R.id.child_list_view);
        descriptionView = view.findViewById(R.id.description);
        notAllResultsShownView = view.findViewById(R.id.more_results_hint);
        searchView = view.findViewById(R.id.search_bar);
        emptyView = view.findViewById(R.id.empty);

        // setup views
        initViews();
    }

    /**
     * Needs listener from onAttach and the views found in onViewCreated; the progress bar stays
     * visible until receiver gets a result.
     */
    private void initViews() {
        // setup view
        titleBar.setText(title);

        if (description == null) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(description);
        }

        // setup adapter
        adapter = new UserAdapter(getActivity(), this);
        progressBar.setVisibility(View.VISIBLE);

        // setup list
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        listView.setOnTouchListener((v, event) -> {
            // close the keyboard when the list below the search bar is touched
            hideKeyboard();
            // Returning false leaves the touch unconsumed, so the list still scrolls.
            return false;
        });

        // listener hooks
        if (listener.canGoBack()) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(view -> listener.onSelectionCancel());
        }

        // setup add button label and visibility
        addButton.setText(R.string.plus_add);
        addButton.setVisibility(!listener.canAddChild() ? View.GONE : View.VISIBLE);
        addButton.setOnClickListener(view -> onAddButtonClick());

        // setup "more results..." label
        notAllResultsShownView.setVisibility(View.GONE);

        //Add support for search query
        searchView.setOnQueryTextListener(this);
        // Stays hidden until receiver finds a blank-query result at or above the search limit.
        searchView.setVisibility(View.GONE);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads with the current query, so returning to the fragment keeps any search filter; on
        // first display the query is empty.
        refreshUserList(searchView.getQuery().toString());
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        refreshUserList(searchView.getQuery().toString());
        return true;
    }

    /**
     * Typing alone triggers no fetch; only a submit reloads the list.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return true;
    }

    private void onAddButtonClick() {
        if (listener != null) {
            listener.onAddChild();
        }
    }

    private void refreshUserList(String searchQuery) {
        if (listener != null) {
            listener.getUserList(searchQuery, receiver);
        }
    }

    @Override
    public void onItemClick(View view, SelectableUser item, int position) {
        listener.onSelectionDone(item);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput shows the keyboard when it is hidden, but hides it if it is already up.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search bar's window token, so this only works while the search bar is attached
        // to a window.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }
}
