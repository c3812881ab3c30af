package me.welretor.views;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.MergeCursor;

import me.welretor.R;
import me.welretor.WelreTorApplication;

/**
 * The rows of the user group filter of the people lists: "All" and, when people matching is on, "Your matches"
 * above the event's groups. Its columns are those of the groups cursor (_id, group_id, group_name); the added rows
 * have the group ids {@link #ALL_GROUP_ID} and {@link #YOUR_MATCHES_GROUP_ID}.
 */
public class UserGroupsNavigationCursor extends CursorWrapper {

    public static final long ALL_GROUP_ID = 1;
    public static final long YOUR_MATCHES_GROUP_ID = 0;

    private static final String[] COLUMNS = {"_id", "group_id", "group_name"};

    /**
     * @param groups     the event's groups (_id, group_id, group_name)
     * @param addAll     whether to add the "All" row
     * @param addMatches whether to add the "Your matches" row
     */
    public UserGroupsNavigationCursor(Cursor groups, boolean addAll, boolean addMatches) {
        // The added rows come first, "All" before "Your matches", then the groups. The groups
        // cursor needs the same columns, in the same order, for the merged rows to line up.
        super(new MergeCursor(new Cursor[]{createExtraRows(addAll, addMatches), groups}));
    }

    private static Cursor createExtraRows(boolean addAll, boolean addMatches) {
        MatrixCursor extraRows = new MatrixCursor(COLUMNS);
        if (addAll) {
            // _id is -1 minus the group id, which gives -2 for "All" and -1 for "Your matches".
            extraRows.addRow(new Object[]{-1 - ALL_GROUP_ID, ALL_GROUP_ID,
                    WelreTorApplication.getInstance().getString(R.string.all_groups)});
        }
        if (addMatches) {
            extraRows.addRow(new Object[]{-1 - YOUR_MATCHES_GROUP_ID, YOUR_MATCHES_GROUP_ID,
                    WelreTorApplication.getInstance().getString(R.string.your_matches)});
        }
        return extraRows;
    }
}
