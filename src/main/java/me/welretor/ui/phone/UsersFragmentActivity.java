package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.List;

import me.welretor.db.tables.UserTable;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.itemlists.CUsersListFragment;

/**
 * A list of attendees ({@link CUsersListFragment}): all of them (route users) or the given ones (the users who
 * liked a check-in, ...).
 */
public class UsersFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createUserListIntent(Context context) {
        // With no data set, the list shows all attendees.
        return new Intent(context, UsersFragmentActivity.class);
    }

    /**
     * @param userIds the users to list
     */
    public static Intent createUserListIntent(Context context, List<String> userIds) {
        Intent intent = createUserListIntent(context);
        // The ids travel as the intent's data, a user-list address built from them.
        intent.setData(UserTable.buildUserListApi(userIds));
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        Fragment fragment = CUsersListFragment.createFragment();
        // The fragment gets the intent's data and extras as its arguments.
        fragment.setArguments(intentToFragmentArguments(getIntent()));
        return fragment;
    }
}
