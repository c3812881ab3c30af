/*
 * Fetches the exhibitors' booths for the venue map. getBooths builds a GET URL on booths/, adds
 * the modifiedSince parameter kept under that same path, and hands the request to
 * ApiRequestBuilder. Its parser turns the JSON envelope into a list of Booth, and the result
 * reaches only the caller's callback.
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
import me.welretor.model.Booth;

/**
 * The exhibitors' booths on the venue map.
 */
public class BoothV2Service extends BaseService {

    /** Also the key of the booths' last sync time. */
    public static final String BOOTHS_URL = "booths/";

    /** GET booths/[&modifiedSince=] -> [Booth] changed since the last sync */
    public void getBooths(NetworkRequestCallBack<List<Booth>> networkRequestCallBack) {
        // BOOTHS_URL is used twice here: as the request path and as the key of the booths' last
        // sync time. Renaming the path therefore also changes which stored time is read.
        String url = appendModifiedSince(createApiV2Url(BOOTHS_URL), BOOTHS_URL);
        new ApiRequestBuilder<List<Booth>>()
                .setMethod(ApiRequestBuilder.METHOD_GET)
                .setUrl(url)
                .setParser(new BaseJsonParser<List<Booth>>() {
                    @Override
                    public ApiResponse<List<Booth>> parse(InputStream response) throws ResponseException {
                        // The TypeToken keeps the generic list type at run time so that every
                        // element is read as a Booth.
                        return parseJSONv2(response, new TypeToken<ApiResponse<List<Booth>>>() {
                        }.getType());
                    }
                })
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }
}
