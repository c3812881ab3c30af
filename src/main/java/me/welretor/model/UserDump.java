package me.welretor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's own data as the server sends it on a user sync (admin/usersync/{id}): likes, follows,
 * ratings, bookmarks, notifications, check-ins, survey and poll answers and groups, changed since the last sync.
 * Each list is empty, never null, when the server sent none.
 */
public class UserDump extends BaseModel {

    private static final long serialVersionUID = 1L;

    private List<LikeCheckIn> likes;
    private List<FollowLink> followers;
    private List<FollowLink> following;
    private List<ItemRating> ratings;
    private List<ItemFavorite> favorites;
    private List<Notification> notifications;
    private List<Showup> showUps;
    private List<SurveyQuestionResponse> surveyQuestionResponses;
    private List<UserGroup> userGroups;
    private List<UserPollResponse> pollResponses;

    /**
     * Null becomes a new empty list. Each getter stores that list back, so later calls return the
     * same list and any additions to it remain.
     */
    private static <T> List<T> orEmpty(List<T> list) {
        return list != null ? list : new ArrayList<T>();
    }

    public List<LikeCheckIn> getLikes() {
        // Calling a getter changes the field from null to an empty list.
        likes = orEmpty(likes);
        return likes;
    }

    public List<FollowLink> getFollowers() {
        followers = orEmpty(followers);
        return followers;
    }

    public List<FollowLink> getFollowing() {
        following = orEmpty(following);
        return following;
    }

    public List<ItemRating> getRatings() {
        ratings = orEmpty(ratings);
        return ratings;
    }

    public List<ItemFavorite> getFavorites() {
        favorites = orEmpty(favorites);
        return favorites;
    }

    public List<Notification> getNotifications() {
        notifications = orEmpty(notifications);
        return notifications;
    }

    public List<Showup> getShowUps() {
        showUps = orEmpty(showUps);
        return showUps;
    }

    public List<SurveyQuestionResponse> getSurveyQuestionResponses() {
        surveyQuestionResponses = orEmpty(surveyQuestionResponses);
        return surveyQuestionResponses;
    }

    public List<UserGroup> getUserGroups() {
        userGroups = orEmpty(userGroups);
        return userGroups;
    }

    public List<UserPollResponse> getPollResponses() {
        pollResponses = orEmpty(pollResponses);
        return pollResponses;
    }
}
