/*
 * Builds the badge grid in two passes. Right after inflation it shows every cached badge from the
 * badges table, all marked unearned. It then asks the server for the user's earned badges and,
 * when they arrive while the fragment is attached, rebuilds the list with those first. mBadges is
 * the single list that the adapter and the click listener read, so each rebuild clears and refills
 * it in place before notifying the adapter.
 */
package me.welretor.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.db.tables.BadgesTable;
import me.welretor.model.Badge;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.BadgeFragmentActivity;
import me.welretor.util.DDLog;
import me.welretor.views.BadgesAdapter;

/**
 * The event's badges as a grid (BADGES micro app, or a user's badges from the profile). The badges the user earned
 * (asked from the server) come first and in color; the others are shown greyed out. A tap opens the badge.
 */
public class BadgesFragment extends BaseFragment {

    private static final String ARG_USER_ID = "userId";
    private static final String ARG_SET_TITLE = "setTitle";

    private String mUserId;
    private GridView mGridView;
    /**
     * Grid positions index straight into this list, so it is only ever cleared and refilled, never
     * replaced.
     */
    private final List<Badge> mBadges = new ArrayList<Badge>();
    private BadgesAdapter mAdapter;

    /**
     * @param userId   the user whose badges are shown
     * @param setTitle whether the fragment titles its screen "Badges" (when it has a screen of its own)
     */
    public static BadgesFragment createFragment(String userId, boolean setTitle) {
        BadgesFragment fragment = new BadgesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putBoolean(ARG_SET_TITLE, setTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, there is no user and no title, so only the cached badges are shown.
        mUserId = getArguments() != null ? getArguments().getString(ARG_USER_ID) : null;
        if (getArguments() != null && getArguments().getBoolean(ARG_SET_TITLE)) {
            setFlockActionBarTitle(R.string.badges);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.badges_fragment, container, false);
        mGridView = (GridView) view.findViewById(R.id.badges_grid);
        mGridView.setEmptyView(view.findViewById(android.R.id.empty));
        mAdapter = new BadgesAdapter(getActivity(), mBadges);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Badge badge = mBadges.get(position);
                // The earned flag goes along, so the badge screen knows whether the user has it.
                startActivity(BadgeFragmentActivity.createIntent(getActivity(), badge, badge.isAcquired));
                MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("badgeButton")
                        .addMetadata("BadgeId", badge.getId())
                        .addMetadata("View", getViewTrackerConstant())
                        .track();
            }
        });

        // First pass with no earned list, so every badge stays greyed out until the server
        // answers.
        showBadges(readAllBadges(), null);
        loadAcquiredBadges();
        return view;
    }

    @Override
    public String getViewTrackerConstant() {
        return "badges";
    }

    private List<Badge> readAllBadges() {
        List<Badge> badges = new ArrayList<Badge>();
        // Runs on the calling thread; in onCreateView that is the main thread.
        Cursor cursor = getActivity().getContentResolver().query(BadgesTable.CONTENT_URI,
                UtilCursor.IBadgesQuery.PROJECTION, null, null, BadgesTable.DEFAULT_SORT);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    badges.add(new Badge(cursor));
                }
            } catch (RuntimeException e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            } finally {
                cursor.close();
            }
        }
        return badges;
    }

    private void loadAcquiredBadges() {
        // Without a user id, the grid keeps showing all badges as unearned.
        if (mUserId == null) {
            return;
        }
        ServerApi.getStickers(mUserId, new NetworkRequestCallBack<List<Badge>>() {
            @Override
            protected void handleResponse(ApiResponse<List<Badge>> response) {
                // isAdded guards against an answer arriving after the fragment has left its
                // activity, when getActivity would be null in readAllBadges. A null value leaves
                // the first pass on screen.
                if (isAdded() && response.getValue() != null) {
                    showBadges(readAllBadges(), response.getValue());
                }
            }
        });
    }

    /**
     * Shows all badges, the acquired ones first (in their display order), then the others.
     */
    void showBadges(List<Badge> allBadges, List<Badge> acquiredBadges) {
        List<Badge> badges = new ArrayList<Badge>();
        // Server badges are used as they come and marked earned. Cached badges with the same id
        // are skipped below, so a cached id appears once unless the server list repeats it.
        if (acquiredBadges != null) {
            for (Badge acquired : acquiredBadges) {
                acquired.isAcquired = true;
                badges.add(acquired);
            }
        }
        for (Badge badge : allBadges) {
            if (!containsBadge(badges, badge.getId())) {
                // Set explicitly rather than relying on whatever the cursor constructor left.
                badge.isAcquired = false;
                badges.add(badge);
            }
        }
        Collections.sort(badges, new Comparator<Badge>() {
            @Override
            public int compare(Badge lhs, Badge rhs) {
                // Earned badges come before unearned ones, then badges sort by ascending display
                // order. E.g. earned (5), unearned (1), earned (2) sorts as 2, 5, 1.
                if (lhs.isAcquired != rhs.isAcquired) {
                    return lhs.isAcquired ? -1 : 1;
                }
                return lhs.getDisplayOrder() - rhs.getDisplayOrder();
            }
        });
        mBadges.clear();
        mBadges.addAll(badges);
        mAdapter.notifyDataSetChanged();
    }

    private static boolean containsBadge(List<Badge> badges, String badgeId) {
        for (Badge badge : badges) {
            // A null id never matches, so a cached badge without an id is always added.
            if (badge.getId() != null && badge.getId().equals(badgeId)) {
                return true;
            }
        }
        return false;
    }
}
