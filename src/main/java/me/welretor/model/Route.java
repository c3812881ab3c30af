/*
 * Holds the route object from a push notification: an item id, an optional survey id, and a
 * RouteType that tells the app where to navigate. The string form of the type is resolved through
 * a fixed lookup table built once in a static block. Matching is case-insensitive because the
 * input is lower-cased before lookup. Until a type is set, a route reports ERROR.
 */
package me.welretor.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class deserializes the route object received from Push notification
 *
 *
 */
public class Route {

    /**
     * The key for web routes is "http", so a type string of "http" maps to RouteType.WEB.
     */
    private static final String WEB = "http";
    private static final String SURVEY = "survey";
    private static final String ITEM = "item";
    private static final String ERROR = "error";
    private static final String CHECKIN = "checkin";
    private static final String PROFILE = "profile";
    private static final String AGENDA = "agenda";
    private static final String ACTIVITY_FEED = "activityfeed";
    private static final String ACTIVITY = "activity";
    private static final String TOPICINFO = "topicinfo";
    private static final String UPDATE = "update";
    private static final String SHOWUP = "showup";
    private static final String ABOUT = "about";
    private static final String MAP = "map";
    private static final String LEADERBOARD = "leaderboard";
    private static final String FRIENDS = "friends";
    private static final String QRCODESCANNER = "qrcodescanner";
    private static final String USERS = "users";
    private static final String TOPIC = "topic";
    private static final String LEADS = "leads";
    private static final String FAVORITES = "favorites";
    private static final String PHOTOFEED = "photofeed";
    private static final String HASHTAG = "hashtag";
    private static final String POLL = "poll";

    private String itemId = null;
    /**
     * Stays ERROR unless one of the setType overloads replaces it.
     */
    private RouteType type = RouteType.ERROR;
    private String surveyId = null;

    /**
     * Lower-case key to RouteType, filled once when the class loads.
     */
    private static final Map<String, RouteType> routeTypeMap;

    static {
        Map<String, RouteType> map = new HashMap<>();
        map.put(ITEM, RouteType.ITEM);
        map.put(SURVEY, RouteType.SURVEY);
        map.put(ERROR, RouteType.ERROR);
        map.put(WEB, RouteType.WEB);
        map.put(CHECKIN, RouteType.CHECKIN);
        map.put(PROFILE, RouteType.PROFILE);
        map.put(AGENDA, RouteType.AGENDA);
        map.put(ACTIVITY_FEED, RouteType.ACTIVITY_FEED);
        map.put(ACTIVITY, RouteType.ACTIVITY);
        map.put(TOPICINFO, RouteType.TOPICINFO);
        map.put(UPDATE, RouteType.UPDATE);
        map.put(SHOWUP, RouteType.SHOWUP);
        map.put(ABOUT, RouteType.ABOUT);
        map.put(MAP, RouteType.MAP);
        map.put(LEADERBOARD, RouteType.LEADERBOARD);
        map.put(FRIENDS, RouteType.FRIENDS);
        map.put(QRCODESCANNER, RouteType.QRCODESCANNER);
        map.put(USERS, RouteType.USERS);
        map.put(TOPIC, RouteType.TOPIC);
        map.put(LEADS, RouteType.LEADS);
        map.put(FAVORITES, RouteType.FAVORITES);
        map.put(PHOTOFEED, RouteType.PHOTOFEED);
        map.put(HASHTAG, RouteType.HASHTAG);
        map.put(POLL, RouteType.POLL);

        // Wrapped as unmodifiable so the table cannot change after class initialization.
        routeTypeMap = Collections.unmodifiableMap(map);
    }


    /**
     * Different route types we have.
     */
    public enum RouteType {WEB, SURVEY, ITEM, ERROR, CHECKIN, PROFILE, AGENDA, ACTIVITY_FEED, ACTIVITY, TOPICINFO, SHOWUP, UPDATE, ABOUT, LEADERBOARD, MAP, FRIENDS, LEADS, QRCODESCANNER, USERS, TOPIC, FAVORITES, PHOTOFEED, HASHTAG, POLL}

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public RouteType getType() {
        return type;
    }

    public void setType(String type) {
        // Lower-cases before lookup, so "Agenda" and "AGENDA" both resolve to AGENDA. A string
        // with no entry sets the type to null, not to ERROR, and a null argument throws
        // NullPointerException.
        this.type = routeTypeMap.get(type.toLowerCase());
    }

    /**
     * Sets the enum directly, skipping the string lookup.
     */
    public void setType(RouteType type) {
        this.type = type;
    }

    public String getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
    }

}
