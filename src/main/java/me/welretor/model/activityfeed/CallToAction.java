package me.welretor.model.activityfeed;

import java.io.Serializable;

/**
 * The button of a promoted post: its title and the app route (dd://...) or web address it opens
 */
public class CallToAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String route;
    /**
     * false unless deserialization set it; there is no setter.
     */
    private boolean hasCurrentUserPerformedAction;

    public CallToAction() {
    }

    public String getTitle() {
        return title;
    }

    public String getRoute() {
        return route;
    }

    public boolean isHasCurrentUserPerformedAction() {
        return hasCurrentUserPerformedAction;
    }

    @Override
    public String toString() {
        // The text leaves out whether the user already acted.
        return "CallToAction{title=" + title + ", route=" + route + "}";
    }
}
