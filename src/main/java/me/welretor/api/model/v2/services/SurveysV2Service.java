/*
 * Sends one survey answer per call. The four public methods differ in two ways: the answer is
 * either a list of chosen option ids or a free-form value, and it either names an item or not. The
 * shorter overloads pass a null item id. Each method fills a SurveyQuestionRequest and hands it to
 * sendAnswer. sendAnswer builds the path from the request's own survey and question ids, adds the
 * optional activity id, posts the serialized request, and parses the server's list answer into a
 * single SurveyQuestionRequest for the callback.
 */
package me.welretor.api.model.v2.services;

import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.List;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.v2.requests.SurveyQuestionRequest;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;

/**
 * Answers to survey questions. An answer may be about an item (the session or exhibitor surveyed) and may come
 * from an activity card ({@code &activityid=}).
 */
public class SurveysV2Service extends BaseService {

    /**
     * The two placeholders are filled in order: first the encoded survey id, then the encoded
     * question id.
     */
    public static final String QUESTION_RESPONSES_URL = "surveys/%s/questions/%s/responses";

    /** POST surveys/{surveyId}/questions/{questionId}/responses {"SurveyId","QuestionId","OptionIds"} -> [SurveyQuestionRequest] */
    public void answerMultipleChoiceQuestion(String surveyId, String questionId, List<String> optionIds, String activityId,
                                             NetworkRequestCallBack<SurveyQuestionRequest> networkRequestCallBack) {
        // Passing null as the item id leaves the request's ItemId unset for a multiple-choice
        // answer that is not about an item.
        answerMultipleChoiceQuestion(surveyId, questionId, optionIds, null, activityId, networkRequestCallBack);
    }

    /** As above, about an item: {"ItemId"} */
    public void answerMultipleChoiceQuestion(String surveyId, String questionId, List<String> optionIds, String profileItemId,
                                             String activityId, NetworkRequestCallBack<SurveyQuestionRequest> networkRequestCallBack) {
        // Only the option ids are set here, so Value stays null. A multiple-choice answer and a
        // free-form one differ only in which of these two fields is filled.
        SurveyQuestionRequest answer = new SurveyQuestionRequest();
        answer.setSurveyId(surveyId);
        answer.setQuestionId(questionId);
        answer.setOptionIds(optionIds);
        answer.setItemId(profileItemId);
        sendAnswer(answer, activityId, networkRequestCallBack);
    }

    /** POST surveys/{surveyId}/questions/{questionId}/responses {"SurveyId","QuestionId","Value"} -> [SurveyQuestionRequest] */
    public void answerFreeFormQuestion(String surveyId, String questionId, String value, String activityId,
                                       NetworkRequestCallBack<SurveyQuestionRequest> networkRequestCallBack) {
        // The free-form counterpart of the overload above also fills the item id with null.
        answerFreeFormQuestion(surveyId, questionId, value, null, activityId, networkRequestCallBack);
    }

    /** As above, about an item: {"ItemId"} */
    public void answerFreeFormQuestion(String surveyId, String questionId, String value, String profileItemId,
                                       String activityId, NetworkRequestCallBack<SurveyQuestionRequest> networkRequestCallBack) {
        SurveyQuestionRequest answer = new SurveyQuestionRequest();
        answer.setSurveyId(surveyId);
        answer.setQuestionId(questionId);
        // Only Value is set, so OptionIds stays null in this request.
        answer.setValue(value);
        answer.setItemId(profileItemId);
        sendAnswer(answer, activityId, networkRequestCallBack);
    }

    private void sendAnswer(SurveyQuestionRequest answer, String activityId,
                            NetworkRequestCallBack<SurveyQuestionRequest> networkRequestCallBack) {
        // The path takes its ids from the request object rather than from separate arguments, so
        // the URL and the body always carry the same survey and question ids. encode turns a null
        // id into an empty path segment.
        String url = createApiV2Url(QUESTION_RESPONSES_URL, UserV2Service.encode(answer.getSurveyId()),
                UserV2Service.encode(answer.getQuestionId()));
        // The activity id is handed to appendActivityId as given, null included.
        url = appendActivityId(url, activityId);
        new ApiRequestBuilder<SurveyQuestionRequest>()
                .setMethod(ApiRequestBuilder.METHOD_POST)
                .setUrl(url)
                .setBody(getV2JsonSerializer().toJson(answer))
                .setParser(new BaseJsonParser<SurveyQuestionRequest>() {
                    @Override
                    public ApiResponse<SurveyQuestionRequest> parse(InputStream response) throws ResponseException {
                        // The server answers with a list. parseJSONFirstV2 reads that list type
                        // and yields one SurveyQuestionRequest, which is the type the callback
                        // expects.
                        return parseJSONFirstV2(response, new TypeToken<ApiResponse<List<SurveyQuestionRequest>>>() {
                        }.getType());
                    }
                })
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }
}
