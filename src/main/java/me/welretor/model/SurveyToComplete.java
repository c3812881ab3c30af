package me.welretor.model;

import java.io.Serializable;

import me.welretor.analytics.TrackerHelper;

/**
 * A survey the current user has yet to answer, as an activity feed card lists it: the survey and the item
 * (session) it is about, if any.
 */
public class SurveyToComplete implements Serializable {

    private static final long serialVersionUID = 1L;

    private String surveyId;
    private String surveyName;
    private String itemId;
    private String itemName;

    public String getSurveyId() {
        return surveyId;
    }

    public String getSurveyName() {
        return surveyName;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    /**
     * @return what the analytics report of this survey, or null when it has no survey id
     */
    public TrackerHelper.TrackedSurvey getTrackedSurvey() {
        // Without a survey id there is nothing to track. itemId is passed even when null, which is
        // the case for a survey not tied to an item.
        if (surveyId == null) {
            return null;
        }
        return new TrackerHelper.TrackedSurvey(surveyId, itemId);
    }

    @Override
    public String toString() {
        return "SurveyToComplete{surveyId='" + surveyId + "', surveyName='" + surveyName + "', itemId='" + itemId
                + "', itemName='" + itemName + "'}";
    }
}
