package me.welretor.events;

import me.welretor.social.FacebookSessionManager;

/**
 * Posted by PublishToFacebookService each time the Facebook publishing changes state (posting, posted, error).
 */
public class FacebookPublishStatusEvent {

    private final FacebookSessionManager.FacebookState mState;

    public FacebookPublishStatusEvent(FacebookSessionManager.FacebookState state) {
        mState = state;
    }
}
