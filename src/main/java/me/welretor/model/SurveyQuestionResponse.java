package me.welretor.model;

/**
 * The current user's answer to a survey question, as the user sync sends it.
 */
public class SurveyQuestionResponse extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String surveyId;
    private String questionId;
    private String itemId;

    public String getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public String toString() {
        return "SurveyQuestionResponse{id='" + id + "', surveyId='" + surveyId + "', questionId='" + questionId
                + "', itemId='" + itemId + "'}";
    }
}
