/*
 * Loads the profile view model for one user id in the background. Each load reads the user,
 * followers, following, interests and the full badge list from the content resolver. The first
 * load for a user who is found also asks the server for that user's acquired badges and forces
 * another load when they arrive. The last delivered model is cached in mProfileV2ViewModel: it is
 * redelivered when loading starts, and later loads copy its acquired badges. Content observers on
 * the user, following and followed-by URIs cause reloads, and reset drops the cache and
 * unregisters the observer.
 */
package me.welretor.ui.user.profilev2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.db.tables.BadgesTable;
import me.welretor.db.tables.GroupTable;
import me.welretor.db.tables.UserTable;
import me.welretor.model.Badge;
import me.welretor.model.User;
import me.welretor.model.UserGroup;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;

public class ProfileV2Loader extends AsyncTaskLoader<ProfileV2ViewModel> {
    private String mUserId;
    private ProfileV2ViewModel mProfileV2ViewModel;
    private ForceLoadContentObserver mObserver;
    /**
     * Set once the server badge request has been made, so that later loads reuse the cached badges
     * instead of asking again. No code here sets it back to false, not even onReset.
     */
    private boolean hasRetrievedAchievement;

    public ProfileV2Loader(Context context, @NonNull String userId) {
        super(context);
        mUserId = userId;
    }

    @Override
    public ProfileV2ViewModel loadInBackground() {
        ContentResolver contentResolver = getContext().getContentResolver();
        final ProfileV2ViewModel profileV2ViewModel = new ProfileV2ViewModel();
        profileV2ViewModel.userId = mUserId;

        profileV2ViewModel.user = getUser(contentResolver);

        // When no user row exists, only userId and status are set, and the follower, following,
        // interest and badge fields keep their defaults.
        if (profileV2ViewModel.user == null) {
            // user not found
            profileV2ViewModel.status = 3;
        } else {
            profileV2ViewModel.followers = getFollowers(contentResolver);
            profileV2ViewModel.following = getFollowing(contentResolver);
            profileV2ViewModel.userGroupList = getUserInterests(contentResolver);
            profileV2ViewModel.allBadges = getAllBadges(contentResolver);
            if (!hasRetrievedAchievement) {
                hasRetrievedAchievement = true;
                // The callback writes into the model that this load returns. Once that object has
                // become the cached mProfileV2ViewModel, the forced reload takes this branch's
                // else path and copies the badges from it.
                ServerApi.getStickers(mUserId, new NetworkRequestCallBack<List<Badge>>() {
                    @Override
                    protected void handleResponse(ApiResponse<List<Badge>> response) {
                        profileV2ViewModel.acquiredBadges = response.getValue();
                        forceLoad();
                    }
                });
            } else if (mProfileV2ViewModel != null) {
                profileV2ViewModel.acquiredBadges = mProfileV2ViewModel.acquiredBadges;
            }

        }
        return profileV2ViewModel;
    }

    @Override
    public void deliverResult(ProfileV2ViewModel data) {
        // A result is dropped only when the loader is reset and a model is still cached. Otherwise
        // it is cached, and it is passed on only while the loader is started.
        if (isReset() && mProfileV2ViewModel != null) {
            return;
        }
        mProfileV2ViewModel = data;

        if (isStarted()) {
            super.deliverResult(mProfileV2ViewModel);
        }
    }

    @Override
    protected void onStartLoading() {
        // Hands back the cached model at once, so the UI has data before any new load finishes.
        if (mProfileV2ViewModel != null) {
            deliverResult(mProfileV2ViewModel);
        }

        // One observer is created and reused. It is registered again on every start and
        // unregistered only in onReset. Passing true also reports changes to URIs below each given
        // URI.
        if (mObserver == null) {
            mObserver = new Loader.ForceLoadContentObserver();
        }

        getContext().getContentResolver().registerContentObserver(UserTable.buildGetByUserId(mUserId), true, mObserver);
        getContext().getContentResolver().registerContentObserver(UserTable.buildUserFollowingUri(mUserId), true, mObserver);
        getContext().getContentResolver().registerContentObserver(UserTable.buildUserFollowedByUri(mUserId), true, mObserver);

        // takeContentChanged reports an observer change that arrived while the loader was stopped.
        // A load also runs when nothing is cached yet, as on the first start.
        if(takeContentChanged() || mProfileV2ViewModel == null){
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        //Cancel load.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancels any running load before the cache is cleared, then stops change notifications.
        onStopLoading();
        if (mProfileV2ViewModel != null) {
            mProfileV2ViewModel = null;
        }
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Reads the first row only. It returns null for a null cursor, an empty result or any
     * exception, which is logged. The cursor is closed in every case.
     */
    private User getUser(ContentResolver contentResolver) {
        Cursor cursor = contentResolver.query(
                UserTable.buildGetByUserId(mUserId),
                UtilCursor.IUserDetailsQuery.PROJECTION, null, null, null);
        User user = null;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    user = User.createUserFromCursor(cursor);
                }
            }
        } catch (Exception ex) {
            DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return user;
    }

    private List<User> getFollowing(ContentResolver contentResolver) {
        // Rows are sorted by last name with localized collation, then by user_id. A null cursor
        // gives an empty list, and after an exception the users read so far are still returned.
        Cursor cursor = contentResolver.query(UserTable.buildUserFollowingUri(mUserId), UtilCursor.IUserDetailsQuery.PROJECTION, null, null, "last_name COLLATE LOCALIZED, user_id");
        List<User> allUsers = new ArrayList<>();
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    User user = User.createUserFromCursor(cursor);
                    allUsers.add(user);

                }
            }
        } catch (Exception ex) {
            DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return allUsers;
    }

    private List<User> getFollowers(ContentResolver contentResolver) {
        // Same as getFollowing, but for the followed-by URI, so it lists the users who follow
        // mUserId.
        Cursor cursor = contentResolver.query(UserTable.buildUserFollowedByUri(mUserId), UtilCursor.IUserDetailsQuery.PROJECTION, null, null, "last_name COLLATE LOCALIZED, user_id");
        List<User> allUsers = new ArrayList<>();
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    User user = User.createUserFromCursor(cursor);
                    allUsers.add(user);
                }
            }
        } catch (Exception ex) {
            DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return allUsers;
    }

    private List<UserGroup> getUserInterests(ContentResolver contentResolver) {
        // Interest groups are sorted by name with localized collation. Columns are read by the
        // index constants in UserInterestsQuery.
        Cursor cursor = contentResolver.query(GroupTable.buildUserInterests(mUserId), UserInterestsQuery.PROJECTION, null, null, "group_name COLLATE LOCALIZED ");
        List<UserGroup> userGroups = new ArrayList<>();
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    UserGroup userGroup = new UserGroup();
                    userGroup.setId(cursor.getString(UserInterestsQuery.GROUP_ID));
                    userGroup.setName(cursor.getString(UserInterestsQuery.GROUP_NAME));
                    userGroups.add(userGroup);

                }
            }
        } catch (Exception ex) {
            DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userGroups;
    }

    private List<Badge> getAllBadges(ContentResolver contentResolver) {
        // Fetches the whole badge table with no selection or sort order, so every badge is listed,
        // not only the user's.
        Cursor cursor = contentResolver.query(BadgesTable.CONTENT_URI, UtilCursor.IBadgesQuery.PROJECTION, null, null, null);
        List<Badge> allBadges = new ArrayList<>();
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Badge badge = new Badge(cursor);
                    allBadges.add(badge);
                }
            }
        } catch (Exception ex) {
            DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return allBadges;
    }

    /**
     * GROUP_ID and GROUP_NAME are positions in PROJECTION and must stay in step with its order.
     */
    public interface UserInterestsQuery {

        final String[] PROJECTION = {
                "group_app.group_id",
                "group_app.group_name"
        };

        final int GROUP_ID = 0;
        final int GROUP_NAME = 1;

    }
}
