package me.welretor.api.model.v2.requests;

import java.io.Serializable;
import java.util.List;

/**
 * An answer to one survey question (POST surveys/{surveyId}/questions/{questionId}/responses), and the answer the
 * server kept, as it sends it back. A multiple-choice answer lists the chosen option ids; a free-form answer has a
 * value. The item is the session or exhibitor the survey is answered about, if any.
 */
public class SurveyQuestionRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String surveyId;
    private String questionId;
    /**
     * Set for a multiple-choice answer only; a free-form answer leaves it null and sets value
     * instead.
     */
    private List<String> optionIds;
    private String value;
    /**
     * Null when the answer is about no item, which is what the overloads without an item id pass.
     */
    private String itemId;

    /**
     * The survey and question ids are read back by the service to build the URL path, so path and
     * body always name the same question.
     */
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

    public void setOptionIds(List<String> optionIds) {
        this.optionIds = optionIds;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
