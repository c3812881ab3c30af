/*
 * Builds and sends HTTP requests for an activity feed: listing activity groups (all, by hashtag,
 * by user, by item), reading, creating, deleting and flagging a check-in, adding and removing
 * likes and comments, and uploading an image to a check-in. Each public request method follows the
 * same path: it fills a path template with ids through the inherited URL helpers, picks a method
 * code and an optional body, attaches one of the parser factories below, and executes the built
 * ApiRequest. Results reach the caller only through the supplied NetworkRequestCallBack. The four
 * list queries share appendCountAndModifiedBefore for paging.
 */
package me.welretor.api.model.v2.services.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.welretor.api.impl.base.ApiRequest;
import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.base.SupplementalApiResponse;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.impl.json.parsers.BaseSupplementalJsonParser;
import me.welretor.api.model.v2.requests.CheckinPost;
import me.welretor.api.model.v2.responses.ShowupSupplementResponse;
import me.welretor.api.model.v2.services.ActivityFeedV2Service;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.CheckinComment;
import me.welretor.model.Image;
import me.welretor.model.LikeCheckIn;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.util.ISO8601;

/**
 * Implementation of the {@link ActivityFeedV2Service}
 */
public class ActivityFeedV2ServiceImpl extends BaseService implements ActivityFeedV2Service {
    /**
     * Path templates; each %s is filled, in order, by the extra arguments given to createApiV2Url,
     * so ACTIVITY_COMMENT_DELETE_URL takes the activity id first and the comment id second.
     */
    private static final String ACTIVITY_FLAG_URL = "activities/%s/flag";
    private static final String ACTIVITY_COMMENT_URL = "activities/%s/comments";
    private static final String ACTIVITY_COMMENT_DELETE_URL = "activities/%s/comments/%s";
    private static final String ACTIVITY_ITEM_URL = "activities/%s";
    private static final String ACTIVITY_IMAGE_URL = "activities/%s/images";
    private static final String ACTIVITY_LIKE_URL = "activities/%s/likes";
    private static final String ACTIVITY_BASE_URL = "activities/";
    private static final String ACTIVITY_GROUPS_URL = "activitygroups/";
    private static final String ACTIVITIES_FOR_ITEM_URL = "items/%s/activitygroups";
    private static final String ACTIVITIES_FOR_USER_URL = "users/%s/activitygroups";
    
    /**
     * Returns a fresh parser for a list of activity groups; parseJSONv2 hands back the whole list
     * as the response value, unlike the single-item parsers below.
     */
    public BaseJsonParser<List<ActivityFeedGroup>> createActivityFeedGroupParser() {
    	return new BaseJsonParser<List<ActivityFeedGroup>>() {
            @Override
            public ApiResponse<List<ActivityFeedGroup>> parse(InputStream stream)
                    throws ResponseException {
                // The anonymous TypeToken subclass keeps the full generic type at runtime, so Gson
                // can build ActivityFeedGroup elements instead of untyped maps.
                Type listType = new TypeToken<ApiResponse<List<ActivityFeedGroup>>>() {
                }.getType();
                return parseJSONv2(stream, listType);
            }
        };
    }

    /**
     * Parser for item feeds, whose response carries a ShowupSupplementResponse next to the groups;
     * it goes through parseJson with a SupplementalApiResponse type rather than parseJSONv2.
     */
    public BaseSupplementalJsonParser<List<ActivityFeedGroup>, ShowupSupplementResponse> createActivityFeedForItemParser() {
        return new BaseSupplementalJsonParser<List<ActivityFeedGroup>, ShowupSupplementResponse>() {
            @Override
            public SupplementalApiResponse<List<ActivityFeedGroup>, ShowupSupplementResponse> parse(InputStream stream)
                    throws ResponseException {
                Type returnType = new TypeToken<SupplementalApiResponse<List<ActivityFeedGroup>, ShowupSupplementResponse>>(){}.getType();
                return parseJson(stream, returnType);
            }
        };
    }
    
    /**
     * The declared type is a list of items but the parser yields one ActivityFeedItem, so
     * parseJSONFirstV2 reduces the list payload to a single element; the like and comment parsers
     * below work the same way.
     */
    public BaseJsonParser<ActivityFeedItem> createActivityFeedItemParser() {
    	return new BaseJsonParser<ActivityFeedItem>() {
            @Override
            public ApiResponse<ActivityFeedItem> parse(InputStream stream)
                    throws ResponseException {
                Type listType = new TypeToken<ApiResponse<List<ActivityFeedItem>>>() {
                }.getType();
                return parseJSONFirstV2(stream, listType);
            }
        };
    }
    
    /**
     * The flag response is read as a single Boolean, not a list, so parseJSONv2 is used directly.
     */
    public BaseJsonParser<Boolean> createFlagParser() {
    	return new BaseJsonParser<Boolean>() {
            @Override
            public ApiResponse<Boolean> parse(InputStream stream)
                    throws ResponseException {
                Type booleanType = new TypeToken<ApiResponse<Boolean>>() {}.getType();
                return parseJSONv2(stream, booleanType);
            }
        };
    }
    
    public BaseJsonParser<LikeCheckIn> createLikeParser() {
    	return new BaseJsonParser<LikeCheckIn>() {
            @Override
            public ApiResponse<LikeCheckIn> parse(InputStream stream)
                    throws ResponseException {
                Type listType = new TypeToken<ApiResponse<List<LikeCheckIn>>>() {
                }.getType();
                return parseJSONFirstV2(stream, listType);
            }
        };
    }
    
    /**
     * The response value type is Void, so a successful parse gives the callback no data; only
     * success or failure is reported.
     */
    public BaseJsonParser<Void> createDeleteLikeParser() {
    	return new BaseJsonParser<Void>() {
            @Override
            public ApiResponse<Void> parse(InputStream stream)
                    throws ResponseException {
                Type listType = new TypeToken<ApiResponse<List<Void>>>() {
                }.getType();
                return parseJSONFirstV2(stream, listType);
            }
        };
    }
    
    public BaseJsonParser<CheckinComment> createCommentParser() {
    	return new BaseJsonParser<CheckinComment>() {
            @Override
            public ApiResponse<CheckinComment> parse(InputStream stream)
                    throws ResponseException {
                Type listType = new TypeToken<ApiResponse<List<CheckinComment>>>() {
                }.getType();
                return parseJSONFirstV2(stream, listType);
            }
        };
    }
    
    public BaseJsonParser<Void> createDeleteCommentParser() {
    	return new BaseJsonParser<Void>() {
            @Override
            public ApiResponse<Void> parse(InputStream stream)
                    throws ResponseException {
                Type listType = new TypeToken<ApiResponse<List<Void>>>() {
                }.getType();
                return parseJSONFirstV2(stream, listType);
            }
        };
    }
    
    /**
     * Only this query builds its URL with createApplicationV2Url instead of createApiV2Url; paging
     * parameters are added the same way as in the other group queries.
     */
    @Override
    public void getActivityGroups(Date modifiedBefore,
            NetworkRequestCallBack<List<ActivityFeedGroup>> networkRequestCallBack) {
        String url = createApplicationV2Url(ACTIVITY_GROUPS_URL);
        url = appendCountAndModifiedBefore(url, modifiedBefore);
    	ApiRequest<List<ActivityFeedGroup>> apiRequest = new ApiRequestBuilder<List<ActivityFeedGroup>>()
            .setUrl(url)
            .setParser(createActivityFeedGroupParser())
            .setNetworkRequestCallBack(networkRequestCallBack)
            .setMethod(0)
            .build();
        
        apiRequest.execute();
    }
    
    @Override
    public void getActivitiesForHashtag(String hashtag, Date modifiedBefore,
            NetworkRequestCallBack<List<ActivityFeedGroup>> networkRequestCallBack) {
    	// The hashtag is passed to createApiV2Url and then also appended as a hashtag parameter,
    	// before the count and date are added.
    	String url = createApiV2Url(ACTIVITY_GROUPS_URL, hashtag);
        // Locale.US keeps the formatting independent of the device locale; the hashtag text is
        // inserted as given.
        url = String.format(Locale.US, "%s&hashtag=%s", url, hashtag);
        url = appendCountAndModifiedBefore(url, modifiedBefore);
    	ApiRequest<List<ActivityFeedGroup>> apiRequest = new ApiRequestBuilder<List<ActivityFeedGroup>>()
            .setUrl(url)
            .setParser(createActivityFeedGroupParser())
            .setNetworkRequestCallBack(networkRequestCallBack)
            .setMethod(0)
            .build();
        
        apiRequest.execute();
    }
    
    @Override
    public void getActivitiesForUser(String userId, Date modifiedBefore,
            NetworkRequestCallBack<List<ActivityFeedGroup>> networkRequestCallBack) {
        String url = createApiV2Url(ACTIVITIES_FOR_USER_URL, userId);
        url = appendCountAndModifiedBefore(url, modifiedBefore);
    	// Uses the same group parser and method code 0 as the other list queries; only the path
    	// differs.
    	ApiRequest<List<ActivityFeedGroup>> apiRequest = new ApiRequestBuilder<List<ActivityFeedGroup>>()
            .setUrl(url)
            .setParser(createActivityFeedGroupParser())
            .setNetworkRequestCallBack(networkRequestCallBack)
            .setMethod(0)
            .build();
        
        apiRequest.execute();
    }
    
    @Override
    public void getActivitiesForItem(String itemId, Date modifiedBefore,
            NetworkRequestCallBack<List<ActivityFeedGroup>> networkRequestCallBack) {
    	String url = createApiV2Url(ACTIVITIES_FOR_ITEM_URL, itemId);
        url = appendCountAndModifiedBefore(url, modifiedBefore);
        // The request is typed on the group list, while the parser also reads the supplemental
        // part of the response.
        ApiRequest<List<ActivityFeedGroup>> apiRequest = new ApiRequestBuilder<List<ActivityFeedGroup>>()
            .setUrl(url)
            .setParser(createActivityFeedForItemParser())
            .setNetworkRequestCallBack(networkRequestCallBack)
            .setMethod(0)
            .build();
        
        apiRequest.execute();
    }
    
    @Override
    public void getActivity(String itemId, NetworkRequestCallBack<ActivityFeedItem> networkRequestCallBack) {
        String url = createApiV2Url(ACTIVITY_ITEM_URL, itemId);
        // Reads one activity by id; parseJSONFirstV2 turns the list-shaped response into that
        // single item.
        ApiRequest<ActivityFeedItem> apiRequest = new ApiRequestBuilder<ActivityFeedItem>()
            .setUrl(url)
            .setParser(createActivityFeedItemParser())
            .setNetworkRequestCallBack(networkRequestCallBack)
            .setMethod(0)
            .build();
        
        apiRequest.execute();
    }
    
    @Override
    public void createLike(String activityId, NetworkRequestCallBack<LikeCheckIn> networkRequestCallBack) {
        String url = createApiV2Url(ACTIVITY_LIKE_URL, activityId);
        // A like carries no payload of its own, so an empty JSON object is sent as the body with
        // method code 1.
        ApiRequest<LikeCheckIn> apiRequest = new ApiRequestBuilder<LikeCheckIn>()
            .setUrl(url)
            .setMethod(1)
            .setBody("{}")
            .setParser(createLikeParser())
            .setNetworkRequestCallBack(networkRequestCallBack)
            .build();
        
        apiRequest.execute();
    }
    
    @Override
    public void deleteLike(String activityId, NetworkRequestCallBack<Void> networkRequestCallBack) {
        // Same path as createLike; only method code 3 and the Void parser tell the two requests
        // apart.
        String url = createApiV2Url(ACTIVITY_LIKE_URL, activityId);
        ApiRequest<Void> apiActionRequest = new ApiRequestBuilder<Void>()
            .setUrl(url)
            .setMethod(3)
            .setNetworkRequestCallBack(networkRequestCallBack)
            .setParser(createDeleteLikeParser())
            .build();
        
        apiActionRequest.execute();
    }
    
    @Override
    public void createComment(String activityId, CheckinComment comment,
            NetworkRequestCallBack<CheckinComment> networkRequestCallBack) {
        String url = createApiV2Url(ACTIVITY_COMMENT_URL, activityId);
        // The comment is serialized with the V2 serializer from BaseService, so its JSON field
        // names follow that serializer's settings.
        Gson gson = getV2JsonSerializer();
        String data = gson.toJson(comment);
    	ApiRequest<CheckinComment> apiActionRequest = new ApiRequestBuilder<CheckinComment>()
            .setUrl(url)
            .setBody(data)
            .setMethod(1)
            .setNetworkRequestCallBack(networkRequestCallBack)
            .setParser(createCommentParser())
            .build();
        
        apiActionRequest.execute();
    }
    
    @Override
    public void deleteComment(String activityId, String commentId, NetworkRequestCallBack<Void> networkRequestCallBack) {
        // Both ids go into the path; swapping them would address a different comment or activity.
        String url = createApiV2Url(ACTIVITY_COMMENT_DELETE_URL, activityId, commentId);
        ApiRequest<Void> apiActionRequest = new ApiRequestBuilder<Void>()
            .setUrl(url)
            .setMethod(3)
            .setNetworkRequestCallBack(networkRequestCallBack)
            .setParser(createDeleteCommentParser())
            .build();
        
        apiActionRequest.execute();
    }
    
    @Override
    public void deleteCheckin(String activityId, NetworkRequestCallBack<ActivityFeedItem> networkRequestCallBack) {
        // Shares the path and item parser with getActivity, so on success the callback receives
        // the ActivityFeedItem parsed from the delete response.
        String url = createApiV2Url(ACTIVITY_ITEM_URL, activityId);
    	ApiRequest<ActivityFeedItem> apiActionRequest = new ApiRequestBuilder<ActivityFeedItem>()
            .setUrl(url)
            .setMethod(3)
            .setNetworkRequestCallBack(networkRequestCallBack)
            .setParser(createActivityFeedItemParser())
            .build();
        
        apiActionRequest.execute();
    }
    
    @Override
    public void flagCheckin(String activityId, NetworkRequestCallBack<Boolean> networkRequestCallBack) {
        String url = createApiV2Url(ACTIVITY_FLAG_URL, activityId);
        // Flagging sends an empty JSON object with method code 1 and reads the response as a
        // Boolean.
        ApiRequest<Boolean> apiActionRequest = new ApiRequestBuilder<Boolean>()
            .setUrl(url)
            .setMethod(1)
            .setBody("{}")
            .setNetworkRequestCallBack(networkRequestCallBack)
            .setParser(createFlagParser())
            .build();
        
        apiActionRequest.execute();
    }
    
    @Override
    public void createCheckin(CheckinPost checkinPost, NetworkRequestCallBack<ActivityFeedItem> networkRequestCallBack) {
        // New check-ins are posted to the bare activities path; the response is parsed as one
        // ActivityFeedItem.
        String url = createApiV2Url(ACTIVITY_BASE_URL);
        Gson gson = getV2JsonSerializer();
        String data = gson.toJson(checkinPost);
    	ApiRequest<ActivityFeedItem> apiActionRequest = new ApiRequestBuilder<ActivityFeedItem>()
            .setUrl(url)
            .setMethod(1)
            .setBody(data)
            .setNetworkRequestCallBack(networkRequestCallBack)
            .setParser(createActivityFeedItemParser())
            .build();
        
        apiActionRequest.execute();
    }
    
    @Override
    public void uploadImage(String checkinId, byte[] image, NetworkRequestCallBack<Image> networkRequestCallBack) {
        String url = createApiV2Url(ACTIVITY_IMAGE_URL, checkinId);
        // The image bytes are sent unchanged as the body, always labelled image/jpeg, and the
        // response is read by the inherited createImageParser.
        ApiRequest<Image> apiActionRequest = new ApiRequestBuilder<Image>()
            .setUrl(url)
            .setMethod(1)
            .setBody(image)
            .setContentType("image/jpeg")
            .setNetworkRequestCallBack(networkRequestCallBack)
            .setParser(createImageParser())
            .build();
        
        apiActionRequest.execute();
    }
    
    /**
     * Adds the fixed page size of 20 and, when given, a modifiedBefore date in ISO 8601 form. It
     * joins with '&', so the incoming URL must already carry a query part for the result to be a
     * valid query.
     */
    private String appendCountAndModifiedBefore(String url, Date modifiedBefore) {
        if (modifiedBefore != null) {
            // Example: for url "U" and a non-null date the result is "U&count=20&modifiedBefore="
            // followed by ISO8601.fromDate of that date.
            return String.format(Locale.US, "%s&count=%d&modifiedBefore=%s", url, 20, ISO8601.fromDate(modifiedBefore));
        } else {
            // With a null date no modifiedBefore parameter is sent at all, giving "U&count=20".
            return String.format(Locale.US, "%s&count=%d", url, 20);
        }
    }
}
