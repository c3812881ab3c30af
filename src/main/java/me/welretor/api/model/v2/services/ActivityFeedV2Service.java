/*
 * Declares the asynchronous calls for the activity feed. They fetch feed groups, either overall or
 * filtered by user, item or hashtag, or fetch one activity. Others create or remove likes,
 * check-ins and comments, upload an image or flag a check-in. Every method returns void and
 * delivers its typed result through the NetworkRequestCallBack it is given.
 */
package me.welretor.api.model.v2.services;

import java.util.Date;
import java.util.List;

import me.welretor.api.impl.base.IBaseService;
import me.welretor.api.model.v2.requests.CheckinPost;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.CheckinComment;
import me.welretor.model.Image;
import me.welretor.model.LikeCheckIn;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;

public interface ActivityFeedV2Service extends IBaseService {

    /**
     * The four feed queries share a Date argument and return grouped items; they differ only in
     * their filter.
     */
    void getActivityGroups(Date date, NetworkRequestCallBack<List<ActivityFeedGroup>> callback);

    void getActivitiesForUser(String userId, Date date, NetworkRequestCallBack<List<ActivityFeedGroup>> callback);

    void getActivitiesForItem(String itemId, Date date, NetworkRequestCallBack<List<ActivityFeedGroup>> callback);

    void getActivitiesForHashtag(String hashtag, Date date, NetworkRequestCallBack<List<ActivityFeedGroup>> callback);

    void getActivity(String activityId, NetworkRequestCallBack<ActivityFeedItem> callback);

    void createLike(String checkinId, NetworkRequestCallBack<LikeCheckIn> callback);

    /**
     * Removing a like yields no data, unlike deleteCheckin, which returns an ActivityFeedItem.
     */
    void deleteLike(String checkinId, NetworkRequestCallBack<Void> callback);

    void createCheckin(CheckinPost post, NetworkRequestCallBack<ActivityFeedItem> callback);

    void createComment(String checkIdnId, CheckinComment comment, NetworkRequestCallBack<CheckinComment> callback);

    void deleteCheckin(String checkinId, NetworkRequestCallBack<ActivityFeedItem> callback);

    void deleteComment(String checkinId, String commentId, NetworkRequestCallBack<Void> callback);

    /**
     * The image is passed as raw bytes along with a user id, and the callback receives the
     * resulting Image model.
     */
    void uploadImage(String userId, byte[] image, NetworkRequestCallBack<Image> callback);

    void flagCheckin(String checkinId, NetworkRequestCallBack<Boolean> callback);
}
