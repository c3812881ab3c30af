package me.welretor.model.activityfeed;

import java.io.Serializable;

/**
 * The button of a promoted post: its title and the app route (dd://...) or web address it opens
 */
public class CallToAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String route;
    private boolean hasCurrentUserPerformedAction;

    public CallToAction() {
    }

    public CallToAction(String title, String route) {
        this.title = title;
        this.route = route;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public boolean isHasCurrentUserPerformedAction() {
        return hasCurrentUserPerformedAction;
    }

    public void setHasCurrentUserPerformedAction(boolean hasCurrentUserPerformedAction) {
        this.hasCurrentUserPerformedAction = hasCurrentUserPerformedAction;
    }

    @Override
    public String toString() {
        return "CallToAction{title=" + title + ", route=" + route + "}";
    }
}
