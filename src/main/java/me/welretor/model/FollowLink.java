package me.welretor.model;

/**
 * A follow between the current user and another user, as the user sync sends it: for a follower the
 * user is the one following, for a following the one followed.
 */
public class FollowLink extends BaseModel {

    private static final long serialVersionUID = 1L;

    private User user;

    /**
     * Whether this user follows or is followed depends on the list the link came in.
     */
    public User getUser() {
        return user;
    }

    @Override
    public String toString() {
        return "FollowLink{id='" + id + "', user=" + user + '}';
    }
}
