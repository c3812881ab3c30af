/*
 * Base for Gson-driven parsers that read a whole response body into an ApiResponse, using either
 * the v1 or the v2 Gson instance built by BaseParser. Plain calls return whatever Gson produces
 * for the given Type. The "First" variants expect a list payload and narrow it to a single item.
 */
package me.welretor.api.impl.json.parsers;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;

import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.IResponseParser;
import me.welretor.api.services.ResponseException;

/**
 * Abstract class that should be extended by all JSON based API response/ resultValue parsers
 */
public abstract class BaseJsonParser<T> extends BaseParser implements IResponseParser<T> {

	protected ApiResponse<T> parseJSON(InputStream instream, Type type) {
		return gson.fromJson(new InputStreamReader(instream), type);
	}

	protected ApiResponse<T> parseJSONv2(InputStream instream, Type type) {
		return gsonV2.fromJson(new InputStreamReader(instream), type);
	}

	/**
	 * Both wrappers share the three-argument method below and differ only in which Gson
	 * configuration, and so which date format, applies.
	 */
	protected ApiResponse<T> parseJSONFirst(InputStream instream, Type type) throws ResponseException {
		return parseJSONFirst(instream, type, this.gson);
	}
	
	protected ApiResponse<T> parseJSONFirstV2(InputStream instream, Type type) throws ResponseException {
		return parseJSONFirst(instream, type, this.gsonV2);
	}
	
	/**
	 * @param type
	 *            type of array i.e. Type listType = new TypeToken<List<T>>( ) {}.getType();
	 */
	protected ApiResponse<T> parseJSONFirst(InputStream instream, Type type, Gson gson) throws ResponseException {

		// The Type must describe ApiResponse<List<T>>; the envelope fields are then copied one by
		// one into a fresh single-value response.
		ApiResponse<List<T>> apiResponseList = gson.fromJson(new InputStreamReader(instream), type);
		ApiResponse<T> apiResponse = new ApiResponse<T>();
		apiResponse.setSuccess(apiResponseList.isSuccess());
		apiResponse.setErrorCode(apiResponseList.getErrorCode());
		apiResponse.setMessage(apiResponseList.getMessage());
		apiResponse.setConfirmation(apiResponseList.getConfirmation());

		if (apiResponseList.isSuccess()) {
			List<T> list = apiResponseList.getValue();
			// A null or empty list leaves the value unset, so callers get a response with no value
			// rather than an exception; with several items, only index 0 is kept.
			if (list != null && !list.isEmpty()) {
				apiResponse.setValue(apiResponseList.getValue().get(0));
			}
		}

		return apiResponse;
	}

}
