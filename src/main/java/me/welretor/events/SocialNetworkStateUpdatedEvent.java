package me.welretor.events;

import me.welretor.model.User;

/**
 * Posted on the EventBus when a social network (Facebook, Twitter, LinkedIn) was connected to or disconnected
 * from the user's account; carries the user as the server now has it.
 */
public class SocialNetworkStateUpdatedEvent {

    private final User mUser;

    public SocialNetworkStateUpdatedEvent(User user) {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }
}
