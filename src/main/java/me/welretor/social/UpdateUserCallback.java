package me.welretor.social;

import me.welretor.model.User;

/**
 * Told when a social network change of the user's account was stored on the server.
 */
public interface UpdateUserCallback {

    /**
     * @param user the user as the server now has it, or null when the update failed
     */
    void userUpdated(User user);
}
