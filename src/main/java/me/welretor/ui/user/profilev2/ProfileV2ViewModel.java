package me.welretor.ui.user.profilev2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import me.welretor.model.Badge;
import me.welretor.model.User;
import me.welretor.model.UserGroup;

/**
 * Everything the profile screen shows of one user, as {@link ProfileV2Loader} reads it. Handed to the tabs as an
 * argument, so it is serializable.
 */
public class ProfileV2ViewModel implements Serializable {

    /**
     * Kept fixed so that serialized copies still read back after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    public static final int STATUS_LOADED = 0;

    public String userId;
    public User user;
    /**
     * The lists start empty, so they are never null unless set to null, unlike acquiredBadges.
     */
    public List<User> followers = new ArrayList<User>();
    public List<User> following = new ArrayList<User>();
    public List<UserGroup> userGroupList = new ArrayList<UserGroup>();
    public List<Badge> allBadges = new ArrayList<Badge>();
    /**
     * The badges the user earned; null until the server answered.
     */
    public List<Badge> acquiredBadges;
    public int status = STATUS_LOADED;
}
