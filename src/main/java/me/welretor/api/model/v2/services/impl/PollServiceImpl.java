/*
 * Sends poll requests: answering a poll with one option, fetching a poll by id, fetching the polls
 * of an item, and fetching global polls. Each method builds a URL from the path templates, picks a
 * method code, attaches one of the protected parser factories and executes the request, with
 * results delivered through the callback. Answers are sent as a JSON object built from the private
 * ResponseOptions holder. The parser factories are protected, so a subclass can replace how
 * responses are read.
 */
package me.welretor.api.model.v2.services.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;

import me.welretor.api.impl.base.ApiRequest;
import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.v2.services.PollService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Poll;
import me.welretor.model.SinglePollResponse;

/**
 * Implementation of the {@link PollService}
 */
public class PollServiceImpl extends BaseService implements PollService {
    private static final String BASE_POLL_URL = "polls/";
    private static final String POLL_BY_ITEM_ID = "items/%s/polls";
    /**
     * Unlike the other templates this one is public, so code outside the class can build the same
     * poll path.
     */
    public static final String POLL_BY_ID = "polls/%s";
    private static final String POLL_RESPONSES_URL = "polls/%s/responses";

    @Override
    public void answerPoll(String optionId, String pollId,
            NetworkRequestCallBack<SinglePollResponse> networkRequestCallBack) {
        String url = createApiV2Url(POLL_RESPONSES_URL, pollId);
        ResponseOptions responseOptions = new ResponseOptions();
        // The option id arrives as text but is sent as an int; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException before any request is built, e.g. "7"
        // becomes 7 while "a7" fails.
        responseOptions.setOptionId(Integer.parseInt(optionId));
        // createPostGson from BaseService serializes the holder, so its single optionId field
        // decides the body's content.
        Gson serializer = createPostGson();
        String data = serializer.toJson(responseOptions);
    	ApiRequest<SinglePollResponse> apiActionRequest = new ApiRequestBuilder<SinglePollResponse>()
            .setUrl(url)
            .setBody(data)
            .setMethod(1)
            .setNetworkRequestCallBack(networkRequestCallBack)
            .setParser(createSingleResponseParser())
            .build();
        
        apiActionRequest.execute();
    }
    
    /**
     * Holder whose only job is to shape the answer body; Gson reads its field, so renaming
     * optionId changes the JSON sent.
     */
    private static class ResponseOptions {
        private int optionId;
        
        public int getOptionId() {
            return optionId;
        }
        
        public void setOptionId(int optionId) {
            this.optionId = optionId;
        }
    }
    @Override
    public void getPollByPollId(String pollId, NetworkRequestCallBack<Poll> networkRequestCallBack) {
        String url = createApiV2Url(POLL_BY_ID,pollId);
        ApiRequest<Poll> apiActionRequest = new ApiRequestBuilder<Poll>()
            .setUrl(url)
            .setMethod(0)
            .setNetworkRequestCallBack(networkRequestCallBack)
            .setParser(createPollParser())
            .build();
        
        apiActionRequest.execute();
    }
    
    @Override
    public void getPollsByItemId(String itemId, NetworkRequestCallBack<List<Poll>> networkRequestCallBack) {
        String url = createApiV2Url(POLL_BY_ITEM_ID,itemId);
        ApiRequest<List<Poll>> apiActionRequest = new ApiRequestBuilder<List<Poll>>()
            .setUrl(url)
            .setMethod(0)
            .setNetworkRequestCallBack(networkRequestCallBack)
            .setParser(createPollListParser())
            .build();
        
        apiActionRequest.execute();
    }

    @Override
    public void getGlobalPolls(NetworkRequestCallBack<List<Poll>> networkRequestCallBack) {
        // The type=global filter is joined to the path before URL building, so createApiV2Url
        // receives "polls/?type=global" as one template.
        String url = createApiV2Url(BASE_POLL_URL + "?type=global");
        ApiRequest<List<Poll>> apiActionRequest = new ApiRequestBuilder<List<Poll>>()
            .setUrl(url)
            .setMethod(0)
            .setNetworkRequestCallBack(networkRequestCallBack)
            .setParser(createPollListParser())
            .build();
    
        apiActionRequest.execute();
    }

    /**
     * The response is a list, but parseJSONFirstV2 yields the single Poll the callback expects.
     */
    protected BaseJsonParser<Poll> createPollParser() {
        return new BaseJsonParser<Poll>() {
            @Override
            public ApiResponse<Poll> parse(InputStream stream)
                    throws ResponseException {
                Type singlePoll = new TypeToken<ApiResponse<List<Poll>>>() {}.getType();
                return parseJSONFirstV2(stream, singlePoll);
            }
        };
    }

    /**
     * Used by both list queries; parseJSONv2 returns the whole list of polls.
     */
    protected BaseJsonParser<List<Poll>> createPollListParser() {
        return new BaseJsonParser<List<Poll>>() {
            @Override
            public ApiResponse<List<Poll>> parse(InputStream stream)
                    throws ResponseException {
                Type listType = new TypeToken<ApiResponse<List<Poll>>>() {
                }.getType();
                return parseJSONv2(stream, listType);
            }
        };
    }
    
    /**
     * The answer response is list-shaped; only its first SinglePollResponse is handed on.
     */
    protected BaseJsonParser<SinglePollResponse> createSingleResponseParser() {
        return new BaseJsonParser<SinglePollResponse>() {
            @Override
            public ApiResponse<SinglePollResponse> parse(InputStream stream)
                    throws ResponseException {
                Type listType = new TypeToken<ApiResponse<List<SinglePollResponse>>>() {
                }.getType();
                return parseJSONFirstV2(stream, listType);
            }
        };
    }
}
