/*
 * Streams a response envelope with Gson's JsonReader instead of binding it all at once. Subclasses
 * parse only the contents of the "Value" array and decide whether to keep the result. Envelope
 * keys are matched case-insensitively, unknown keys are skipped, and any unsuccessful envelope
 * becomes a ResponseException.
 */
package me.welretor.api.impl.json.parsers;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Confirmation;
import me.welretor.util.DDLog;

public abstract class BaseJsonStreamParser<T> extends BaseJsonParser<T> {

	protected ApiResponse<T> parseJsonStream(InputStream instream, Object... params) throws ResponseException {

		ApiResponse<T> t = new ApiResponse<T>();
		try {

			// The stream is read as UTF-8, so an encoding failure surfaces as
			// UnsupportedEncodingException and is rethrown as ResponseException below.
			JsonReader reader = new JsonReader(new InputStreamReader(instream, "UTF-8"));

			reader.beginObject();

			while (reader.hasNext()) {
				String name = reader.nextName();
				if ("IsSuccess".equalsIgnoreCase(name)) {
					t.setSuccess(reader.nextBoolean());
				} else if ("Message".equalsIgnoreCase(name) && (reader.peek() != JsonToken.NULL)) {
					t.setMessage(reader.nextString());
				} else if ("ErrorCode".equalsIgnoreCase(name)) {
					t.setErrorCode(reader.nextInt());
				} else if ("Confirmation".equalsIgnoreCase(name)) {

					Confirmation conf = gsonV2.fromJson(reader, new TypeToken<Confirmation>() {
					}.getType());

					t.setConfirmation(conf);

				} else if ("Value".equalsIgnoreCase(name) && (reader.peek() != JsonToken.NULL)) {
					// The reader is positioned inside the array before delegating, and endArray
					// afterwards requires parseValueStream to consume every element; any leftover
					// element makes endArray throw an IOException.
					reader.beginArray();

					T data = parseValueStream(reader, params);

					// When stubbing, the parsed data is still read, so the stream stays in step,
					// but it is discarded and only the stubbed flag is set.
					if (!stubValues()) {
						t.setValue(data);
					} else {
						t.setStubbed(true);
					}

					reader.endArray();
				} else {
					reader.skipValue();
				}
			}

			reader.close();

		} catch (UnsupportedEncodingException e) {
			DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			throw new ResponseException(e.getMessage());
		} catch (IOException e) {
			DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			throw new ResponseException(e.getMessage());
		}

		// Checked after the whole body is read, so a failure envelope carries its Message and
		// ErrorCode into the exception; every response this method returns therefore reports
		// success.
		if (!t.isSuccess()) {
			throw new ResponseException(t.getMessage(), t.getErrorCode());
		}

		return t;

	}

	/**
	 * Override to parse data in stream
	 */
	protected abstract T parseValueStream(JsonReader reader, Object... params) throws ResponseException;

	/**
	 * Return true if the api call is for stubbing data
	 */
	protected abstract boolean stubValues();

}
