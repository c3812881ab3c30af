/*
 * Serves autocomplete while a comment is typed. Each search method appends the typed query to its
 * path with appendSearchQuery, sends a GET, and parses the JSON envelope into a list of Mention or
 * Hashtag. The two methods have the same shape and differ only in path and element type. Results
 * go straight to the caller's callback, and nothing is cached here.
 */
package me.welretor.api.model.v2.services;

import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.List;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Hashtag;
import me.welretor.model.Mention;

/**
 * Suggestions while the user types a comment: people and things to @mention, and #hashtags in use.
 */
public class MetadataTagsV2Service extends BaseService {

    /**
     * These paths are relative to the v2 API root, which createApiV2Url prefixes, and the query is
     * added after the path.
     */
    public static final String MENTIONS_URL = "metadatatags/mentions";
    public static final String HASHTAGS_URL = "metadatatags/hashtags";

    /** GET metadatatags/mentions?q= -> [Mention] whose name starts with (or has a word starting with) the query */
    public void searchMentions(String query, NetworkRequestCallBack<List<Mention>> networkRequestCallBack) {
        new ApiRequestBuilder<List<Mention>>()
                .setMethod(ApiRequestBuilder.METHOD_GET)
                .setUrl(appendSearchQuery(createApiV2Url(MENTIONS_URL), query))
                .setParser(new BaseJsonParser<List<Mention>>() {
                    @Override
                    public ApiResponse<List<Mention>> parse(InputStream response) throws ResponseException {
                        // parseJSONv2 returns the whole list. Services that want one object from
                        // such a list use parseJSONFirstV2 instead.
                        return parseJSONv2(response, new TypeToken<ApiResponse<List<Mention>>>() {
                        }.getType());
                    }
                })
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }

    /** GET metadatatags/hashtags?q= -> [Hashtag] starting with the query, most used first */
    public void searchHashtags(String query, NetworkRequestCallBack<List<Hashtag>> networkRequestCallBack) {
        new ApiRequestBuilder<List<Hashtag>>()
                .setMethod(ApiRequestBuilder.METHOD_GET)
                .setUrl(appendSearchQuery(createApiV2Url(HASHTAGS_URL), query))
                .setParser(new BaseJsonParser<List<Hashtag>>() {
                    @Override
                    public ApiResponse<List<Hashtag>> parse(InputStream response) throws ResponseException {
                        // The TypeToken subclass keeps the generic element type, so each element
                        // is built as a Hashtag and not as a plain map.
                        return parseJSONv2(response, new TypeToken<ApiResponse<List<Hashtag>>>() {
                        }.getType());
                    }
                })
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }
}
