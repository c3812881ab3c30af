package me.welretor.model;

/**
 * The current user's answer to a survey question, as the user sync sends it.
 */
public class SurveyQuestionResponse extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * surveyId and itemId have no getters and appear only in toString. id comes from BaseModel.
     */
    private String surveyId;
    private String questionId;
    private String itemId;

    public String getQuestionId() {
        return questionId;
    }

    @Override
    public String toString() {
        return "SurveyQuestionResponse{id='" + id + "', surveyId='" + surveyId + "', questionId='" + questionId
                + "', itemId='" + itemId + "'}";
    }
}
