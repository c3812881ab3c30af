/*
 * Converts model objects received from the server into lists of ContentProviderOperation inserts
 * and deletes against the app's tables; nothing is applied here, the lists go back to the caller.
 * Activity groups expand into a group insert followed by per-item inserts, each one preceded by
 * the item's source user. Users expand into group memberships, the user row and an optional follow
 * link. Where old rows are replaced, as in a full activity reload or a rating reload, the deletes
 * are placed ahead of the inserts in the same list.
 */
package me.welretor.cache.service;

import android.content.ContentProviderOperation;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.db.tables.ItemRatingsTable;
import me.welretor.db.tables.LeadsTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.db.tables.UserGroupsTable;
import me.welretor.db.tables.UserTable;
import me.welretor.model.BeaconMessage;
import me.welretor.model.Booth;
import me.welretor.model.ItemRating;
import me.welretor.model.Lead;
import me.welretor.model.LeadUser;
import me.welretor.model.Poll;
import me.welretor.model.Showup;
import me.welretor.model.User;
import me.welretor.model.UserGroup;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.model.activityfeed.ActivityType;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.StringUtils;

public class RemoteContentHandler {
    private static final String TAG = LogUtils.getTag(RemoteContentHandler.class);
    /**
     * Same naming settings as the adapter's Gson; used to serialize each activity's content
     * values.
     */
    private static Gson gson = new GsonBuilder().serializeNulls().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

    /**
     * Parses a single activity feed item into insert operations.
     */
    public List<ContentProviderOperation> parseActivityFeedItem(ActivityFeedItem activityFeedItem) throws IOException {
        List<ContentProviderOperation> operations = new ArrayList<>();
        try {
            // The source user row is added before the activity row.
            if (activityFeedItem.getSource() != null) {
                operations.add(ContentProviderOperation.newInsert(UserTable.buildGetByUserId(activityFeedItem.getSource().getId()))
                        .withValues(User.getContentValuesForUser(activityFeedItem.getSource(), false)).build());
            }
            // An item without a group id forms its own group, using its activity id.
            if (activityFeedItem.getActivityGroupId() == null) {
                activityFeedItem.setActivityGroupId(activityFeedItem.getActivityId());
            }
            operations.add(ContentProviderOperation.newInsert(ActivityTable.CONTENT_URI)
                    .withValues(activityFeedItem.getContentValues(gson)).build());
        } catch (Exception ex) {
            CrashReportUtils.reportException(ex);
            DDLog.e(TAG, ex.getMessage(), ex);
        }
        return operations;
    }

    public List<ContentProviderOperation> parseActivityFeed(List<ActivityFeedItem> activityFeed, String activityGroupId) throws IOException {
        List<ContentProviderOperation> operations = new ArrayList<>();
        for(ActivityFeedItem activity : activityFeed){
            // Every item's group id is overwritten with the given one, so the fallback in
            // parseActivityFeedItem applies only when activityGroupId is null.
            activity.setActivityGroupId(activityGroupId);
            List<ContentProviderOperation> list = parseActivityFeedItem(activity);
            operations.addAll(list);
        }
        return operations;
    }

    public List<ContentProviderOperation> parseActivityFeedGroup(List<ActivityFeedGroup> activityFeedGroups, Date modifiedBefore, String activityGroupId) throws IOException {

        List<ContentProviderOperation> operations = new ArrayList<>();
        // A blank group id with no modifiedBefore means a full reload: all groups and activities
        // are deleted first, ahead of every insert in the list.
        if (StringUtils.isBlank(activityGroupId) && modifiedBefore == null) {
            operations.add(ContentProviderOperation.newDelete(ActivityGroupTable.CONTENT_URI).build());
            operations.add(ContentProviderOperation.newDelete(ActivityTable.CONTENT_URI).build());
        }
        for (ActivityFeedGroup group : activityFeedGroups) {
            // A group is stored only when it has activities, its first activity is not disabled,
            // and that first activity's type is not UNKNOWN.
            if (!group.getActivities().isEmpty() && !group.getActivities().get(0).isDisabled() && !shouldSkipActivityGroup(group)) {
                String activityGroupID = group.getActivityGroupId();
                // The group row's values are built from the activityGroupId argument, while its
                // URI uses the group's own id.
                operations.add(ContentProviderOperation.newInsert(ActivityGroupTable.buildbyActivityGroupId(group.getActivityGroupId())).withValues(group.getContentValues(activityGroupId)).build());
                // Items take the group's own id and fall back to the argument when that is blank;
                // e.g. a group with no id, fetched for argument g1, stores its items under g1.
                if (StringUtils.isBlank(activityGroupID)) {
                    activityGroupID=activityGroupId;
                }
                operations.addAll(parseActivityFeed(group.getActivities(),activityGroupID));
            }
        }
        return operations;
    }


    public List<ContentProviderOperation> parseUser(List<User> mUsers,String userGroupId,boolean isUserFollowedBy,boolean isUserFollowing,String sourceUserId) throws IOException {
        List<ContentProviderOperation> operations = new ArrayList<>();
        for (User u : mUsers) {
            // Disabled users are deleted rather than stored, and they get no follow link.
            if (u.isDisabled()) {
                operations.add(ContentProviderOperation.newDelete(UserTable.buildGetByUserId(u.getId())).build());
            } else {
                operations.addAll(parseSingleUser(u,userGroupId));
                // At most one link is added, and isUserFollowedBy wins if both flags are set; the
                // two branches pass the ids in opposite order, sourceUserId first for followed-by
                // and the user's id first for following.
                if (isUserFollowedBy){
                    operations.add(ContentProviderOperation.newInsert(UserTable.buildUserFollowedByUri(String.valueOf(sourceUserId))).withValues(User.getContentValuesForConnection(sourceUserId,u.getId())).build());
                }else if (isUserFollowing){
                    operations.add(ContentProviderOperation.newInsert(UserTable.buildUserFollowingUri(String.valueOf(sourceUserId))).withValues(User.getContentValuesForConnection(u.getId(),sourceUserId)).build());
                }
            }

        }
        return operations;
    }

    public List<ContentProviderOperation> parseSingleUser(User u,String userGroupId){
        List<ContentProviderOperation> operations=new ArrayList<>();
        // Each numeric group id on the user becomes a membership row, ahead of the user row and
        // the membership for the passed userGroupId.
        if (u.getUserGroups() != null) {
            for (int ug : u.getUserGroups()) {
                operations.add(ContentProviderOperation.newInsert(UserGroupsTable.CONTENT_URI).withValues(UserGroup.getContentValues(u.getId(), String.valueOf(ug))).build());
            }
        }
        operations.add(ContentProviderOperation.newInsert(UserTable.CONTENT_URI).withValues(User.getContentValuesForUser(u)).build());

        operations.add(ContentProviderOperation.newInsert(UserGroupsTable.CONTENT_URI).withValues(UserGroup.getContentValues(u.getId(), userGroupId)).build());
        return operations;
    }

    public List<ContentProviderOperation> parseLeads(List<Lead> lead) throws IOException {
        List<ContentProviderOperation> operations = new ArrayList<>();
        for (Lead l : lead) {
            // The lead's user is inserted only when it exists and has a non-blank id.
            if (l.getLeadUser() != null && StringUtils.isNotBlank(l.getLeadUser().getId())) {
                operations.add(ContentProviderOperation.newInsert(UserTable.CONTENT_URI).withValues(LeadUser.getContentValuesFoLeadrUser(l.getLeadUser())).build());
            }
            // The lead is marked synced and not syncing before its content values are built, so
            // the stored row carries those flags.
            l.setSynced(true);
            l.setSyncing(false);
            operations.add(ContentProviderOperation.newInsert(LeadsTable.CONTENT_URI).withValues(Lead.getContentValuesForLead(l)).build());
        }
        return operations;
    }

    public List<ContentProviderOperation> parseItemRatings(List<ItemRating> mItemRatings) throws IOException {
        List<ContentProviderOperation> operations = new ArrayList<>();
        // Null or empty input returns null rather than an empty list, so callers must check for
        // null.
        if (mItemRatings != null && !mItemRatings.isEmpty()) {
            //delete all the ratings for given item
            String itemId = mItemRatings.get(0).getItem().getId();
            // Only the ratings of the first rating's item are cleared, and that delete comes
            // before every re-insert; each rating is followed by its source user.
            operations.add(ContentProviderOperation.newDelete(ItemRatingsTable.buildRatingsForItemUri(itemId)).build());

            for (ItemRating r : mItemRatings) {

                operations.add(ContentProviderOperation.newInsert(ItemRatingsTable.CONTENT_URI).withValues(r.getContentValues()).build());
                //insert the rating's user
                operations.add(ContentProviderOperation.newInsert(UserTable.CONTENT_URI).withValues(User.getContentValuesForUser(r.getSource())).build());
            }
        } else {
            operations = null;
        }
        return operations;
    }

    public List<ContentProviderOperation> parseShowups(List<Showup> list) throws IOException {
        List<ContentProviderOperation> operations = new ArrayList<>();
        for (Showup s : list) {
            operations.add(ContentProviderOperation.newInsert(ShowupTable.CONTENT_URI).withValues(s.getContentValues()).build());
        }
        return operations;
    }

    public List<ContentProviderOperation> parseBooths(List<Booth> list) throws IOException {
        List<ContentProviderOperation> operations = new ArrayList<>();
        for (Booth b : list) {
            // Booths and polls build their own operations, which are joined in input order.
            operations.addAll(b.getContentProviderOperation());
        }
        return operations;
    }

    public List<ContentProviderOperation> parsePolls(List<Poll> list) throws IOException {
        List<ContentProviderOperation> operations = new ArrayList<>();
        for (Poll b : list) {
            operations.addAll(parseSinglePoll(b));
        }
        return operations;
    }

    public List<ContentProviderOperation> parseSinglePoll(Poll b) throws IOException {
        List<ContentProviderOperation> operations = new ArrayList<>();
        operations.addAll(b.getContentProviderOperation());
        return operations;
    }

    public List<ContentProviderOperation> parseSingleBeaconMessage(BeaconMessage message) throws IOException {
        List<ContentProviderOperation> operations = new ArrayList<>();
        operations.addAll(message.getContentProviderOperation());
        return operations;
    }

    /**
     * True only when the first activity's type is UNKNOWN; a null or empty list gives false and
     * leaves the emptiness check to the caller.
     */
    protected boolean shouldSkipActivityGroup(ActivityFeedGroup group) {
        ActivityFeedItem singleFeedItem;
        if(group.getActivities() != null && !group.getActivities().isEmpty()) {
            singleFeedItem = group.getActivities().get(0);
            if(singleFeedItem.getType() == ActivityType.UNKNOWN) {
                return  true;
            }
        }
        return false;
    }
}
