/*
 * Holds the current user's progress on a survey as serializable data, either survey-wide or tied
 * to one item. The survey id, item id and the two progress flags can be changed through setters.
 */
package me.welretor.model;

import java.io.Serializable;

/**
 * Where the current user stands with a survey, globally or for one item: started and/or completed.
 * Kept in the survey_reference table.
 */
public class SurveyReference implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This field has a getter but no setter, and toString leaves it out.
     */
    private String itemMappingId;
    private String surveyId;
    private String itemId;
    /**
     * Started and completed are independent flags, and nothing here makes completed imply started;
     * both default to false.
     */
    private boolean started;
    private boolean completed;

    public String getItemMappingId() {
        return itemMappingId;
    }

    public String getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    @Override
    public String toString() {
        return "SurveyReference{surveyId='" + surveyId + "', itemId='" + itemId + "', started=" + started
                + ", completed=" + completed + '}';
    }
}
