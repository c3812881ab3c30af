/*
 * Queries the non-hardcoded groups into a cursor that backs a multiple-choice list. Done collects
 * the checked rows' group ids and sends them with ServerApi.createUserGroup. On success, it stores
 * the flag and the returned user, asks for matches, then finishes the activity or swaps in the
 * continue fragment. A server error re-enables Done so the user can retry.
 */
package me.welretor.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.db.tables.GroupTable;
import me.welretor.model.User;
import me.welretor.ui.itemlists.UtilCursor;

/**
 * People matching: the user picks the groups (interests) that describe him; they are sent to the server, which
 * then matches the user with the attendees of the same groups. Afterwards the screen closes, or gives way to the
 * people list.
 */
public class PeopleMatchingFragment extends BaseFragment {

    private static final String ARG_FINISH_WHEN_DONE = "finishWhenDone";

    /**
     * Held only in this field, not in the arguments. When it is null and the screen is not set to
     * finish, the screen stays after a successful send.
     */
    private Fragment mContinueToFragment;
    private ListView mGroupList;
    private Button mDoneButton;
    /**
     * Owned by this fragment: opened in onCreateView and closed in onDestroyView. Both the adapter
     * and getSelectedGroupIds move its position.
     */
    private Cursor mGroups;

    /**
     * @param finishWhenDone whether the screen closes once the groups are sent (otherwise the fragment set with
     *                       {@link #setContinueToFragment(Fragment)} takes its place)
     */
    public static PeopleMatchingFragment createFragment(boolean finishWhenDone) {
        PeopleMatchingFragment fragment = new PeopleMatchingFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FINISH_WHEN_DONE, finishWhenDone);
        fragment.setArguments(args);
        return fragment;
    }

    public void setContinueToFragment(Fragment continueToFragment) {
        mContinueToFragment = continueToFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.people_matching, container, false);
        mGroupList = (ListView) view.findViewById(R.id.people_matching_list);
        mDoneButton = (Button) view.findViewById(R.id.people_matching_done);

        mGroups = getActivity().getContentResolver().query(GroupTable.buildGroupsNotHardcodedUri(),
                UtilCursor.IGroupsQuery.PROJECTION, null, null, GroupTable.DEFAULT_SORT);
        // Shows the "group_name" column in each row's text1, using the platform's multiple-choice
        // row layout.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, mGroups,
                new String[]{"group_name"}, new int[]{android.R.id.text1}, 0);
        mGroupList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mGroupList.setAdapter(adapter);

        mDoneButton.setText(R.string.continue_text);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSelectedGroups();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set to null after closing so that a later destroy does not close it twice.
        if (mGroups != null) {
            mGroups.close();
            mGroups = null;
        }
    }

    @Override
    public String getViewTrackerConstant() {
        return "peopleMatching";
    }

    /**
     * @return the ids of the checked groups
     */
    List<Integer> getSelectedGroupIds() {
        List<Integer> groupIds = new ArrayList<Integer>();
        // The array can keep unchecked positions with the value false, hence the valueAt check.
        // For example, checking rows 0 and 2 and then unchecking 0 gives {0:false, 2:true}, which
        // yields only row 2's id.
        SparseBooleanArray checked = mGroupList.getCheckedItemPositions();
        for (int i = 0; checked != null && i < checked.size(); i++) {
            if (checked.valueAt(i) && mGroups.moveToPosition(checked.keyAt(i))) {
                // List positions map straight to cursor rows because the list has no header views.
                // Integer.valueOf throws NumberFormatException if a GROUP_ID is not a decimal
                // integer.
                groupIds.add(Integer.valueOf(mGroups.getString(UtilCursor.IGroupsQuery.GROUP_ID)));
            }
        }
        return groupIds;
    }

    private void sendSelectedGroups() {
        List<Integer> groupIds = getSelectedGroupIds();
        // Disabled so the groups can't be sent twice; only a server error enables it again.
        mDoneButton.setEnabled(false);
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("peopleMatchingDoneButton")
                .addMetadata("GroupIds", groupIds)
                .track();
        // An empty selection is sent as well.
        ServerApi.createUserGroup(groupIds, new NetworkRequestCallBack<User>() {
            @Override
            protected void handleResponse(ApiResponse<User> response) {
                // A response arriving after the fragment has left its activity is ignored.
                if (getActivity() == null) {
                    return;
                }
                StateManager.setHasUserSelectedGroup(getActivity(), true);
                if (response.getValue() != null) {
                    // The returned user replaces the stored one, keeping the existing password
                    // token.
                    StateManager.updateUser(getActivity(), response.getValue(), StateManager.getPasswordToken(getActivity()));
                }
                // The matches request is started without waiting for it before continuing.
                ServerApi.getUserMatches();
                continueAfterMatching();
            }

            @Override
            protected void handleServerError(ResponseException ex) {
                super.handleServerError(ex);
                if (getActivity() != null) {
                    mDoneButton.setEnabled(true);
                    Toast.makeText(getActivity(), R.string.generic_error_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void continueAfterMatching() {
        // Finishing takes precedence over the continue fragment.
        if (getArguments() != null && getArguments().getBoolean(ARG_FINISH_WHEN_DONE)) {
            getActivity().finish();
        } else if (mContinueToFragment != null && isAdded()) {
            // The continue fragment replaces this one in the same container, using this fragment's
            // id.
            getFragmentManager().beginTransaction().replace(getId(), mContinueToFragment).commit();
        }
    }
}
