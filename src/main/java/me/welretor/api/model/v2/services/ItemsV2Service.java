/*
 * Builds and runs v2 item requests: reading an item or its ratings, and posting a rating, a
 * message or a showup. Each public method fills an item URL template, picks a parser from the
 * factory methods below, builds an ApiRequest and calls execute, and most hand the result to the
 * caller's callback. Calls that send data first turn their body into JSON with Gson. Every parser
 * here declares the response body as an ApiResponse wrapping a list type.
 */
package me.welretor.api.model.v2.services;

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
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.model.Item;
import me.welretor.model.ItemMessage;
import me.welretor.model.ItemRating;
import me.welretor.model.Showup;

public class ItemsV2Service extends BaseService {
    /**
     * Public so other code can build item paths; the other templates extend it, so for example
     * RATINGS_FOR_ITEM_URL is items/%s/ratings, with %s as the place for the id given to
     * createApiV2Url.
     */
    public static final String BASE_ITEMS_URL = "items/";
    private static final String ITEM_BY_ID_URL = BASE_ITEMS_URL + "%s";
    private static final String RATINGS_FOR_ITEM_URL = ITEM_BY_ID_URL + "/ratings";
    private static final String SEND_MESSAGE_URL = ITEM_BY_ID_URL + "/messages";
    private static final String SHOWUPS_URL = ITEM_BY_ID_URL + "/showups";

    /**
     * Reads use method code 0, as getRatingsForItem does, while every call here that sends a body
     * uses 1.
     */
    public void getItemById(String itemId, NetworkRequestCallBack<Item> networkRequestCallBack){
        String url = createApiV2Url(ITEM_BY_ID_URL,itemId);
        BaseJsonParser<Item> parser = createItemParser();
        ApiRequest<Item> apiRequest = new ApiRequestBuilder<Item>()
                .setUrl(url)
                .setParser(parser)
                .setNetworkRequestCallBack(networkRequestCallBack)
                .setMethod(0)
                .build();
        apiRequest.execute();
    }

    public void getRatingsForItem(String itemId, NetworkRequestCallBack<List<ItemRating>> networkRequestCallBack) {
        String url = createApiV2Url(RATINGS_FOR_ITEM_URL, itemId);
        BaseJsonParser<List<ItemRating>> parser = createRatingsParser();

        ApiRequest<List<ItemRating>> apiRequest = new ApiRequestBuilder<List<ItemRating>>()
                .setParser(parser).setUrl(url).setMethod(0)
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build();
        apiRequest.execute();
    }

    /**
     * The item id goes in the path and appendActivityId adds the activity id to the URL; only the
     * comments and the score go into the JSON body. The score is not range-checked here, so a
     * value outside 0 to 5 is sent as given.
     */
    @SuppressWarnings("unused")
    public void createRating(String itemId, int ratingFrom0to5, String comments, String activityId, NetworkRequestCallBack<ItemRating> networkRequestCallBack) {
        String url = createApiV2Url(RATINGS_FOR_ITEM_URL, itemId);
        url = appendActivityId(url,activityId);

        ItemRating itemRating = new ItemRating();
        itemRating.setComments(comments);
        itemRating.setRating(ratingFrom0to5);

        Gson gson = getV2JsonSerializer();
        String data = gson.toJson(itemRating);

        ApiRequest<ItemRating> apiRequest = new ApiRequestBuilder<ItemRating>().setMethod(1)
                .setUrl(url).setBody(data)
                .setParser(createSingleRatingParser())
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build();
        apiRequest.execute();
    }

    /**
     * Posts an empty JSON object, so the client sets no showup fields; the reply is parsed into a
     * single Showup for the callback.
     */
    public void createShowup(String id, NetworkRequestCallBack<Showup> networkRequestCallBack){
        String url = createApiV2Url(SHOWUPS_URL, id);

        ApiRequest<Showup> apiRequest = new ApiRequestBuilder<Showup>().setMethod(1)
                .setUrl(url).setBody("{}")
                .setParser(createSingleShowupParser())
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build();
        apiRequest.execute();
    }

    /**
     * Unlike createShowup, no callback is set, so the caller receives neither the result nor an
     * error. The body is a SoftShowup serialized with the Gson from Utils rather than the v2
     * serializer, so it carries the flag that the SoftShowup constructor sets to true.
     */
    public void createSoftShowup(String id){
        String url = createApiV2Url(SHOWUPS_URL, id);
        Gson gson = Utils.createGsonParser();
        String data = gson.toJson(new SoftShowup());

        ApiRequest<Showup> apiRequest = new ApiRequestBuilder<Showup>().setMethod(1)
                .setUrl(url).setBody(data)
                .setParser(createSingleShowupParser()).build();
        apiRequest.execute();

    }

    /**
     * The text becomes the body field of an ItemMessage, serialized with the same v2 serializer
     * that createRating uses.
     */
    public void sendMessage(String id, String message, NetworkRequestCallBack<ItemMessage> networkRequestCallBack){
        String url = createApiV2Url(SEND_MESSAGE_URL,id);
        ItemMessage msg = new ItemMessage();
        msg.setBody(message);

        Gson gson = getV2JsonSerializer();
        String data = gson.toJson(msg);

        ApiRequest<ItemMessage> apiRequest = new ApiRequestBuilder<ItemMessage>()
                .setUrl(url)
                .setBody(data)
                .setMethod(1)
                .setNetworkRequestCallBack(networkRequestCallBack)
                .setParser(createMessageParser())
                .build();
        apiRequest.execute();

    }


    /**
     * Overrides the base service's factory, so any BaseService code that asks for an item parser
     * also gets this list-typed v2 handling.
     */
    @Override
    protected BaseJsonParser<Item> createItemParser() {
        return new BaseJsonParser<Item>() {
            @Override
            public ApiResponse<Item> parse(InputStream inputStream) throws ResponseException {
                // The anonymous TypeToken subclass keeps the full generic type past erasure, so
                // Gson knows the element class. The body is read as a list of items, and
                // parseJSONFirstV2 turns it into the single Item the callback expects.
                Type type = new TypeToken<ApiResponse<List<Item>>>() {
                }.getType();
                return parseJSONFirstV2(inputStream,type);
            }
        };
    }

    protected BaseJsonParser<List<ItemRating>> createRatingsParser() {
        return new BaseJsonParser<List<ItemRating>>() {
            @Override
            public ApiResponse<List<ItemRating>> parse(InputStream inputStream) throws ResponseException {
                Type type = new TypeToken<ApiResponse<List<ItemRating>>>() {
                }.getType();
                // Unlike the single-value parsers, this one uses parseJSONv2 and returns the whole
                // list, matching the List<ItemRating> callback.
                return parseJSONv2(inputStream, type);
            }

        };
    }

    protected BaseJsonParser<ItemRating> createSingleRatingParser(){
        return new BaseJsonParser<ItemRating>() {
            @Override
            public ApiResponse<ItemRating> parse(InputStream inputStream) throws ResponseException {
                // The reply to a new rating is described as a list, just as for ratings reads, but
                // a single ItemRating is returned.
                Type type = new TypeToken<ApiResponse<List<ItemRating>>>(){}.getType();
                return parseJSONFirstV2(inputStream,type);
            }
        };
    }

    protected BaseJsonParser<Showup> createSingleShowupParser(){
        return new BaseJsonParser<Showup>() {
            @Override
            public ApiResponse<Showup> parse(InputStream inputStream) throws ResponseException {
                Type type = new TypeToken<ApiResponse<List<Showup>>>(){}.getType();
                return parseJSONFirstV2(inputStream,type);
            }
        };
    }

    protected BaseJsonParser<ItemMessage> createMessageParser(){
        return new BaseJsonParser<ItemMessage>() {
            @Override
            public ApiResponse<ItemMessage> parse(InputStream inputStream) throws ResponseException {
                Type type = new TypeToken<ApiResponse<List<ItemMessage>>>(){}.getType();
                return parseJSONFirstV2(inputStream,type);
            }
        };
    }

    /**
     * Exists only to be serialized as the soft showup body. Gson reads the private field by
     * reflection, so the getter and setter are not needed to produce the JSON.
     */
    private class SoftShowup{
        @SuppressWarnings("unused")
        private boolean isTransient;

        public SoftShowup(){
            isTransient = true;
        }

        public boolean isTransient(){
            return isTransient;
        }

        public void setTransient(boolean isTransient){
            this.isTransient = isTransient;
        }

    }


}
