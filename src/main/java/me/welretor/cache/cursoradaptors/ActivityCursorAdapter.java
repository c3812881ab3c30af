/*
 * Adapts a cursor of activity feed groups to list rows, choosing a row layout per group from
 * cursor columns and filling each row with the group's activities. Those activities are read from
 * a second item cursor, set through setItemCursor. Groups that have activities are kept in an LRU
 * cache keyed by group id, so binding the row again skips re-reading its items. The adapter
 * registers itself on the default EventBus when it is built. Group-modified events collect ids,
 * and a later item-cursor-changed event drops either those ids or the whole cache, so a partial
 * refresh works only when the two events arrive in that order.
 */
package me.welretor.cache.cursoradaptors;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.model.activityfeed.ActivityGroupType;
import me.welretor.model.activityfeed.ActivityType;
import me.welretor.util.DDLog;
import me.welretor.views.activityfeed.ActivityGroupModifiedEvent;
import me.welretor.views.activityfeed.ActivityInfoView;
import me.welretor.views.activityfeed.ActivityItemCursorDataChangedEvent;

public class ActivityCursorAdapter extends CursorAdapter {
    /**
     * LruCache counts entries by default, so at most 400 groups stay cached before the least
     * recently used one is evicted.
     */
    private static final int LRU_CACHE_SIZE = 400;
    private LayoutInflater mInflater;
    private Gson mGson;
    private Context mContext;
    /**
     * Cursor over individual activity items, separate from the adapter's own group cursor;
     * bindView passes it to each group's item lookup.
     */
    private Cursor mItemCursor;
    /**
     * Group ids reported as modified since the last item-cursor change; only the
     * item-cursor-changed handler reads and clears it.
     */
    private List<String> changedGroupIdList = new ArrayList<>();
    private final LruCache<String, ActivityFeedGroup> activityGroupCache = new LruCache<String, ActivityFeedGroup>(LRU_CACHE_SIZE);

    public ActivityCursorAdapter(Context context) {
        super(context, null, 0);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Serializes nulls and maps field names to upper camel case, so activityId becomes
        // ActivityId; these are the same settings as the Gson in RemoteContentHandler.
        mGson = new GsonBuilder().serializeNulls().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
        // Registration lets EventBus deliver events to the onEvent methods below.
        EventBus.getDefault().register(this);
    }

    public Cursor getItemCursor() {
        return mItemCursor;
    }

    public void setItemCursor(Cursor itemCursor) {
        mItemCursor = itemCursor;
    }

    /**
     * Only records the id; nothing is evicted until the next item-cursor-changed event.
     */
    public void onEvent(ActivityGroupModifiedEvent event) {
        changedGroupIdList.add(event.getActivityGroupId());
    }

    public void onEvent(ActivityItemCursorDataChangedEvent event) {
        // A null modifiedBefore marks a full reload, so every cached group is dropped; otherwise
        // only the recorded groups are removed, e.g. ids a and b recorded earlier evict just a and
        // b.
        if (event.getModifiedBefore() == null) {
            activityGroupCache.evictAll();
        } else {
            for (String activityGroupId : changedGroupIdList) {
                activityGroupCache.remove(activityGroupId);
            }
        }
        // Clearing in both branches stops ids from one refresh from being evicted again in the
        // next.
        changedGroupIdList.clear();
    }

    @Override
    public int getViewTypeCount() {
        // One view type per ActivityType constant, so every ordinal returned by getItemViewType is
        // inside the range the list requires.
        return ActivityType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor c = getCursor();
        int type;
        // A closed cursor cannot be positioned, so such rows fall back to UNKNOWN.
        if (!c.isClosed()) {
            c.moveToPosition(position);
            // A group whose column 3 holds the TARGET ordinal always shows as a TREND card,
            // whatever column 7 holds.
            if (c.getInt(3) == ActivityGroupType.TARGET.ordinal()) {
                type = ActivityType.TREND.ordinal();
            } else {
                type = c.getInt(7);
                // Out-of-range values from column 7 become UNKNOWN, e.g. -1 or a value equal to
                // the number of types, so values()[viewType] in newView stays in bounds.
                if (type < 0 || type >= ActivityType.values().length) {
                    type = ActivityType.UNKNOWN.ordinal();
                }
            }
        } else {
            type = ActivityType.UNKNOWN.ordinal();
        }

        return type;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        int viewType = getItemViewType(cursor.getPosition());
        if (viewType >= ActivityType.values().length) {
            viewType = ActivityType.UNKNOWN.ordinal();
        }
        // Types without a case, UNKNOWN included, reach default, which logs an error and uses the
        // generic layout.
        switch (ActivityType.values()[viewType]) {
            case ITEM_CHECKEDIN:
                view = mInflater.inflate(R.layout.checkin_list_item, parent, false);
                break;
            case ITEM_FAVORITED:
                view = mInflater.inflate(R.layout.favorite_activity_list_item, parent, false);
                break;
            case USER_FOLLOWED:
                view = mInflater.inflate(R.layout.following_activity_list_item, parent, false);
                break;
            case ITEM_RATED:
                view = mInflater.inflate(R.layout.rating_activity_list_item, parent, false);
                break;
            case USER_GROUP_JOINED:
                view = mInflater.inflate(R.layout.user_group_activity_list_item, parent, false);
                break;
            case SESSION_ADDED_TO_AGENDA:
                view = mInflater.inflate(R.layout.session_added_activity_list_item, parent, false);
                break;
            case PROMOTED_POST:
                view = mInflater.inflate(R.layout.promoted_post_activity_list_item, parent, false);
                break;
            case TREND:
                view=mInflater.inflate(R.layout.trending_activity_list_item, parent, false);
                break;
            case POLL:
                view=mInflater.inflate(R.layout.poll_card_activity_list_item, parent, false);
                break;
            case UPCOMING_SESSIONS:
                view=mInflater.inflate(R.layout.upcoming_session_card_activity_list_item, parent, false);
                break;
            case SURVEYS_TO_COMPLETE:
                view=mInflater.inflate(R.layout.surveys_to_complete_activity_list_item, parent, false);
                break;
            case RATINGS_TO_COMPLETE:
                view=mInflater.inflate(R.layout.ratings_to_complete_card_activity_list_item, parent, false);
                break;
            case SATISFACTION:
                view=mInflater.inflate(R.layout.satisfaction_card_activity_list_item, parent, false);
                break;
            default:
                DDLog.e("Unknown activity card!");
                view=mInflater.inflate(R.layout.activity_list_item, parent, false);
                break;
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ActivityFeedGroup currentGroup = new ActivityFeedGroup(cursor);
        ActivityFeedGroup activityGroup;
        // On a cache miss the group is built from the item cursor; on a hit the cached instance is
        // reused with its activities already attached.
        if (activityGroupCache.get(currentGroup.getActivityGroupId()) == null) {
            List<ActivityFeedItem> activities = currentGroup.getFeedItemList(getItemCursor(), mGson);
            currentGroup.setActivities(activities);
            // Because empty groups are never cached, they are rebuilt from the item cursor every
            // time they are bound.
            if (activities != null && !activities.isEmpty()) {
                //do not add empty activity groups in cache
                activityGroupCache.put(currentGroup.getActivityGroupId(), currentGroup);
            }
            activityGroup = currentGroup;
        } else {
            activityGroup = activityGroupCache.get(currentGroup.getActivityGroupId());
        }

        List<ActivityFeedItem> activities = activityGroup.getActivities();
        // For a group with no activities, setInfo is not called and the view is left as it was.
        if (activities != null && !activities.isEmpty()) {
            ActivityInfoView activityInfoView = (ActivityInfoView) view.findViewById(R.id.activity_list_item_info);
            activityInfoView.setInfo(activityGroup, "statusUpdate");
        }
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
