package me.welretor.views.activityfeed;

import me.welretor.model.activityfeed.ActivityFeedGroup;

/**
 * Told when the user taps an activity group's card (its body, not one of its buttons or links).
 */
public interface ActivityInfoClickListener {

    /**
     * Receives the whole group behind the tapped card.
     */
    void onActivityItemClicked(ActivityFeedGroup activity);
}
