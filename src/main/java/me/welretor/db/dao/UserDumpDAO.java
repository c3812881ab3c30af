/*
 * Caches a downloaded UserDump. cache() turns its likes, follows, ratings, favorites, show-ups and
 * survey responses into user-sync rows, adds notification, source-user and show-up rows, and
 * applies all of them as one ContentProvider batch. Building that batch also writes the selected
 * user groups to StateManager and the poll answers to the UserContextCache. Those writes happen
 * before the batch is applied, and nothing here undoes them if applying it fails. After the batch,
 * the newest updated time in the dump is stored as the user's sync time, survey state is corrected
 * and the USER_DUMP timer is marked.
 */
package me.welretor.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.model.v2.services.ApiTimer;
import me.welretor.cache.SurveyDataFixer;
import me.welretor.cache.UserContextCache;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.db.tables.UserSyncTable;
import me.welretor.db.tables.UserTable;
import me.welretor.image.Utils;
import me.welretor.model.BaseModel;
import me.welretor.model.FollowLink;
import me.welretor.model.ItemFavorite;
import me.welretor.model.ItemRating;
import me.welretor.model.LikeCheckIn;
import me.welretor.model.Notification;
import me.welretor.model.Showup;
import me.welretor.model.SurveyQuestionResponse;
import me.welretor.model.User;
import me.welretor.model.UserAction;
import me.welretor.model.UserDump;
import me.welretor.model.UserGroup;
import me.welretor.model.UserPollResponse;

public class UserDumpDAO extends BaseDao {


    /**
     * Shared parser from Utils.createGsonParser; it is used only to serialize each ItemRating into
     * the metadata column of its user-sync row.
     */
    private static Gson gson = Utils.createGsonParser();

    /**
     * The model must be a UserDump, or the cast throws ClassCastException; args is ignored.
     * applyBatch runs every operation from getInsertBatch against the authority read from
     * resources. If applyBatch throws, the method exits before the sync time is saved, the surveys
     * are fixed or the timer is marked.
     */
    @Override
    public void cache(Context context,
                      BaseModel model,
                      Object... args) throws Exception {
        final UserDump data = (UserDump) model;
        final ArrayList<ContentProviderOperation> insertBatch = getInsertBatch(data);
        context.getContentResolver().applyBatch(context.getString(R.string.provider_authority),
                insertBatch);
        saveRecentlyModifiedTime(StateManager.getUserId(context), data);
        // Survey fixing is skipped when the dump has no survey response list. Because it runs
        // after applyBatch, the batch has already been applied when SurveyDataFixer runs.
        if (data.getSurveyQuestionResponses() != null) {
            fixSurveys(context, data);
        }
        // Reached only when the batch and every earlier step finished without throwing.
        ApiTimer.mark(ApiTimer.TimedApi.USER_DUMP);
    }

    /**
     * Returns the fixed key UserDump for this DAO.
     */
    @Override
    public String type() {
        return "UserDump";
    }

    /**
     * Builds one SurveyDataFixer from the whole dump and runs its two updates in this order:
     * started and completed surveys first, then the per-question answered marks.
     */
    @SuppressWarnings("ConstantConditions")
    private void fixSurveys(Context context,
                            UserDump data) {
        SurveyDataFixer fixer = new SurveyDataFixer(data);
        fixer.updateCompletedAndStartedSurveys(context);
        fixer.markUserQuestionResponsesAsAnswered();
    }

    /**
     * Walks the dump's collections in a fixed order and appends operations in that same order, so
     * a list handled earlier here is applied earlier in the batch. Each like, follow, rating,
     * favorite, show-up and survey response becomes one user-sync insert, or one delete when
     * disabled, through buildContentProviderOperations. Entries without the key they are mapped by
     * are dropped: ratings and show-ups without an item, and survey responses without an id. Group
     * and poll data do not go into the batch; they are written straight to state.
     */
    private ArrayList<ContentProviderOperation> getInsertBatch(UserDump data) {
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for (final LikeCheckIn l : data.getLikes()) {
            final ContentProviderOperation op = buildContentProviderOperations(l.getId(),
                    UserAction.LIKE,
                    l.getCheckInId(),
                    null,
                    l.isDisabled(),
                    null);
            batch.add(op);
        }
        // Followers and following use the same builder and the linked user's id as the mapping id;
        // only the UserAction differs. Each FollowLink must carry a non-null user, because a null
        // one throws NullPointerException and aborts the whole cache() call.
        for (final FollowLink f : data.getFollowers()) {
            final ContentProviderOperation op = buildContentProviderOperations(f.getId(),
                    UserAction.FOLLOWER,
                    f.getUser()
                            .getId(),
                    null,
                    f.isDisabled(),
                    null);
            batch.add(op);
        }
        for (final FollowLink f : data.getFollowing()) {
            final ContentProviderOperation op = buildContentProviderOperations(f.getId(),
                    UserAction.FOLLOWING,
                    f.getUser()
                            .getId(),
                    null,
                    f.isDisabled(),
                    null);
            batch.add(op);
        }

        // The rating's full JSON goes into metadata next to the item id. The delete path ignores
        // metadata, so a disabled rating needs only its item.
        for (final ItemRating r : data.getRatings()) {
            if (r.getItem() != null) {
                final ContentProviderOperation op = buildContentProviderOperations(r.getId(),
                        UserAction.RATING,
                        r.getItem()
                                .getId(),
                        gson.toJson(r),
                        r.isDisabled(),
                        null);
                batch.add(op);
            }
        }
        // Favorites are the only action that passes isWaitlisted. Every other action passes null,
        // which is stored as a null is_waitlisted value.
        for (final ItemFavorite f : data.getFavorites()) {
            final ContentProviderOperation op = buildContentProviderOperations(f.getId(),
                    UserAction.FAVORITE,
                    f.getItem()
                            .getId(),
                    null,
                    f.isDisabled(),
                    f.isWaitlisted());
            batch.add(op);
        }
        // Every notification is inserted, whether disabled or not. When it has a source user, that
        // user is also inserted through the UserTable URI for the user's id, with false as the
        // second argument of getContentValuesForUser.
        for (final Notification n : data.getNotifications()) {
            final ContentProviderOperation op = ContentProviderOperation
                    .newInsert(NotificationsTable.CONTENT_URI)
                    .withValues(Notification.getContentValuesForNotification(n))
                    .build();
            batch.add(op);
            if (n.getSource() != null) {
                final ContentProviderOperation userCacheOp = ContentProviderOperation
                        .newInsert(UserTable.buildGetByUserId(n.getSource()
                                .getId()))
                        .withValues(User.getContentValuesForUser(n.getSource(),
                                false))
                        .build();
                batch.add(userCacheOp);
            }
        }
        // A show-up with an item always gets a user-sync operation. Only an enabled show-up that
        // has a user also gets a full row in the show-up table, so a disabled show-up removes its
        // sync row but inserts nothing into that table.
        for (final Showup s : data.getShowUps()) {
            if (s.getItem() != null) {
                final ContentProviderOperation op = buildContentProviderOperations(s.getId(),
                        UserAction.SHOWUP,
                        s.getItem()
                                .getId(),
                        null,
                        s.isDisabled(),
                        null);
                batch.add(op);
                if (!s.isDisabled() && s.getUser() != null) {
                    final ContentProviderOperation showupOp = ContentProviderOperation
                            .newInsert(ShowupTable.CONTENT_URI)
                            .withValues(s.getContentValues())
                            .build();
                    batch.add(showupOp);
                }
            }
        }

        // The mapping id is the question id, so the delete path removes the sync row by question,
        // not by response id.
        for (final SurveyQuestionResponse s : data.getSurveyQuestionResponses()) {
            if (s.getId() != null) {
                final ContentProviderOperation op = buildContentProviderOperations(s.getId(),
                        UserAction.SURVEY_RESPONSE,
                        s.getQuestionId(),
                        null,
                        s.isDisabled(),
                        null);
                batch.add(op);
            }
        }

        // Remember the groups the user has already selected
        if (!data.getUserGroups().isEmpty()) {
            StateManager.setHasUserSelectedGroup(WelreTorApplication.getInstance(), true);
            List<Integer> selectedGroups = new ArrayList<>();
            for (final UserGroup userGroup : data.getUserGroups()) {
                selectedGroups.add(Integer.valueOf(userGroup.getId()));
            }
            StateManager.keepUserSelectedGroups(WelreTorApplication.getInstance(), selectedGroups);
        }
        // Each poll response stores its chosen option for its poll in the shared
        // UserContextCacheImpl instance. The isEmpty check only skips the loop.
        if (!data.getPollResponses().isEmpty()){
            for(final UserPollResponse pollResponse: data.getPollResponses()){
                UserContextCache userContextCache = UserContextCacheImpl.getInstance();
                userContextCache.storePollAnswer(pollResponse.getPollId(),pollResponse.getOptionId());
            }
        }
        return batch;
    }


    /**
     * A non-deleted action becomes an insert into the user-sync table with the five columns below.
     * A deleted action becomes a delete whose URI is built from the action type and mapping id
     * alone, so id, metadata and isWaitlisted are unused on that path. For example, a disabled
     * like on check-in 7 yields a delete for (LIKE, 7), whatever its like id is.
     */
    private ContentProviderOperation buildContentProviderOperations(String id,
                                                                    UserAction type,
                                                                    String mappingId,
                                                                    String metadata,
                                                                    boolean delete,
                                                                    Boolean isWaitlisted) {
        ContentProviderOperation operation;

        if (!delete) {
            final ContentValues cv = new ContentValues();
            cv.put("action_id",
                    id);
            cv.put("type",
                    type.ordinal());
            cv.put("mapping_id",
                    mappingId);
            cv.put("metadata",
                    metadata);
            cv.put("is_waitlisted",
                    isWaitlisted);
            operation = ContentProviderOperation
                    .newInsert(UserSyncTable.CONTENT_URI)
                    .withValues(cv)
                    .build();
        } else {
            operation = ContentProviderOperation
                    .newDelete(UserSyncTable.createDeleteUri(type,
                            mappingId))
                    .build();
        }
        return operation;
    }

    /**
     * Nothing is written when no entry in the dump has an updated date, so the previous sync time
     * is kept. For user 42 the key is admin/usersync/42.
     */
    private void saveRecentlyModifiedTime(String userId, UserDump userDump) {
        Date date = getTimeForMostRecentlyModifiedObject(userDump);
        if (date != null) {
            StateManager.setAPISyncTime(WelreTorApplication.getInstance()
                            .getApplicationContext(),
                    String.format("admin/usersync/%s", userId),
                    date);
        }
    }

    /**
     * Sorts each non-empty list in place with BaseModel.TimingsComparator and takes the updated
     * date of its last element, skipping it when that date is null. Only the last element is
     * checked, so a list whose last entry has no date contributes nothing even if other entries
     * have one. Every list must be non-null, since isEmpty is called on it. The collected dates
     * are then sorted chronologically and the last one is returned, or null when none were found.
     * Example: likes ending at 10:00, ratings ending at 12:00 and every other list empty gives
     * 12:00.
     */
    private Date getTimeForMostRecentlyModifiedObject(UserDump userDump) {
        List<Date> dates = new ArrayList<>();
        List<LikeCheckIn> likes = userDump.getLikes();
        List<FollowLink> followers = userDump.getFollowers();
        List<FollowLink> following = userDump.getFollowing();
        List<ItemRating> ratings = userDump.getRatings();
        List<ItemFavorite> favorites = userDump.getFavorites();
        List<Notification> notifications = userDump.getNotifications();
        List<Showup> showUps = userDump.getShowUps();
        List<UserPollResponse> pollResponses = userDump.getPollResponses();
        List<UserGroup> userGroups = userDump.getUserGroups();
        List<SurveyQuestionResponse> surveyQuestionResponses = userDump.getSurveyQuestionResponses();

        if (!likes.isEmpty()) {
            Collections.sort(likes, new BaseModel.TimingsComparator());
            Date maxDateLikes = likes.get(likes.size() - 1)
                    .getUpdated();
            if (maxDateLikes != null) {
                dates.add(maxDateLikes);
            }
        }
        if (!followers.isEmpty()) {
            Collections.sort(followers, new BaseModel.TimingsComparator());
            Date maxDateFollowers = followers.get(followers.size() - 1)
                    .getUpdated();
            if (maxDateFollowers != null) {
                dates.add(maxDateFollowers);
            }
        }
        if (!following.isEmpty()) {
            Collections.sort(following, new BaseModel.TimingsComparator());
            Date maxDateFollowing = following.get(following.size() - 1)
                    .getUpdated();
            if (maxDateFollowing != null) {
                dates.add(maxDateFollowing);
            }
        }
        if (!ratings.isEmpty()) {
            Collections.sort(ratings, new BaseModel.TimingsComparator());
            Date maxDateRatings = ratings.get(ratings.size() - 1)
                    .getUpdated();
            if (maxDateRatings != null) {
                dates.add(maxDateRatings);
            }
        }
        if (!favorites.isEmpty()) {
            Collections.sort(favorites, new BaseModel.TimingsComparator());
            Date maxDateFav = favorites.get(favorites.size() - 1)
                    .getUpdated();
            if (maxDateFav != null) {
                dates.add(maxDateFav);
            }
        }
        if (!notifications.isEmpty()) {
            Collections.sort(notifications, new BaseModel.TimingsComparator());
            Date maxDateNotification = notifications.get(notifications.size() - 1)
                    .getUpdated();
            if (maxDateNotification != null) {
                dates.add(maxDateNotification);
            }
        }
        if (!showUps.isEmpty()) {
            Collections.sort(showUps, new BaseModel.TimingsComparator());
            Date maxDateShowups = showUps.get(showUps.size() - 1)
                    .getUpdated();
            if (maxDateShowups != null) {
                dates.add(maxDateShowups);
            }
        }

        if (!surveyQuestionResponses.isEmpty()) {
            Collections.sort(surveyQuestionResponses, new BaseModel.TimingsComparator());
            Date maxDateSurveys = surveyQuestionResponses.get(surveyQuestionResponses.size() - 1)
                    .getUpdated();
            if (maxDateSurveys != null) {
                dates.add(maxDateSurveys);
            }
        }
        if (!userGroups.isEmpty()) {
            Collections.sort(userGroups, new BaseModel.TimingsComparator());
            Date maxDateSurveys = userGroups.get(userGroups.size() - 1)
                    .getUpdated();
            if (maxDateSurveys != null) {
                dates.add(maxDateSurveys);
            }
        }

        if (!pollResponses.isEmpty()){
            Collections.sort(pollResponses, new BaseModel.TimingsComparator());
            Date maxDateSurveys = pollResponses.get(pollResponses.size() - 1)
                    .getUpdated();
            if (maxDateSurveys != null) {
                dates.add(maxDateSurveys);
            }
        }
        Date date = null;
        if (!dates.isEmpty()) {
            Collections.sort(dates);
            date = dates.get(dates.size() - 1);
        }
        return date;
    }

}
