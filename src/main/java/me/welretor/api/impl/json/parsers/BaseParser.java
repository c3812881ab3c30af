/*
 * Holds the two Gson configurations shared by all parsers and the custom adapters they register.
 * Both configurations use upper camel case field names, serialize nulls, and share the activity
 * and rating adapters. They differ in the Date adapter, and v2 also adds list type and sort order
 * deserializers. Subclasses pick a configuration and implement parse.
 */
package me.welretor.api.impl.json.parsers;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;
import me.welretor.model.AverageRating;
import me.welretor.model.ListSortOrder;
import me.welretor.model.ListSortOrderDeserializer;
import me.welretor.model.ListType;
import me.welretor.model.ListTypeDeserializer;
import me.welretor.model.activityfeed.ActivityGroupType;
import me.welretor.model.activityfeed.ActivityGroupTypeDeserializer;
import me.welretor.model.activityfeed.ActivityType;
import me.welretor.model.activityfeed.ActivityTypeDeserializer;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;

import org.apache.commons.lang3.time.FastDateFormat;
import org.xml.sax.SAXException;

public abstract class BaseParser implements Serializable {

	/**
	 * Marked transient, so the Gson instances are left out of Java serialization of a parser.
	 */
	protected transient Gson gson = null;
	protected transient Gson gsonV2 = null;

	/**
	 * Both factories are overridable and run during construction, before any subclass constructor
	 * body, so an override cannot rely on subclass fields.
	 */
	public BaseParser() {
		gson = createGson();
		gsonV2 = createV2Gson();
	}

	protected Gson createGson() {
		return new GsonBuilder().serializeNulls().registerTypeAdapter(Date.class, new DateTimeSerializer())
				.registerTypeAdapter(ActivityType.class, new ActivityTypeDeserializer())
				.registerTypeAdapter(ActivityGroupType.class, new ActivityGroupTypeDeserializer())
				.registerTypeAdapter(AverageRating.class, new AverageRatingSerializer())
				.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
				.create();
	}

	protected Gson createV2Gson() {
		return createV2GsonBuilder().create();
	}
	
	/**
	 * Returns the unbuilt builder so a subclass can register extra adapters before createV2Gson
	 * calls create.
	 */
	protected GsonBuilder createV2GsonBuilder() {
		return new GsonBuilder().serializeNulls()
				.registerTypeAdapter(Date.class, new DateTimeSerializerV2())
				.registerTypeAdapter(ActivityType.class, new ActivityTypeDeserializer())
				.registerTypeAdapter(ActivityGroupType.class, new ActivityGroupTypeDeserializer())
				.registerTypeAdapter(AverageRating.class, new AverageRatingSerializer())
				.registerTypeAdapter(ListType.class, new ListTypeDeserializer())
				.registerTypeAdapter(ListSortOrder.class, new ListSortOrderDeserializer())
				.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
	}

	/**
	 * Raw ApiResponse return; implementations choose the payload type.
	 */
	public abstract ApiResponse parse(InputStream instream) throws ResponseException;

	/**
	 * Reads dates as seconds-precision GMT timestamps and adds milliseconds from an optional
	 * fraction.
	 */
	private static class DateTimeSerializerV2 implements JsonSerializer<Date>, JsonDeserializer<Date> {

		private static FastDateFormat fmt = FastDateFormat.getInstance(
				"yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("GMT"),
				Locale.US);

		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {

			try {
				String jsonDate = json.getAsString();
				
				// Only the pattern's prefix is parsed, so any fraction after the seconds does not
				// cause a ParseException here.
				Date d=fmt.parse(jsonDate);
				
				int milliseconCorrection=0;
				
				try{
				// milliseconds from the fractional seconds, if present
				int dotIndex=jsonDate.indexOf(".");
				if(dotIndex>=0){
				// Exactly three digits after the dot are taken: "12:30:45.678" adds 678 ms, while
				// "12:30:45.5Z" yields "5Z", which fails to parse, is logged, and leaves the
				// correction at 0; fewer than three characters after the dot throws inside
				// substring and is handled the same way.
				milliseconCorrection=Integer.parseInt(jsonDate.substring(dotIndex+1,  dotIndex + 4));
				}
				}catch(Exception e){
					DDLog.e(DDLog.DEFAULT_TAG,e.getMessage(),e);
				}
				
				return new Date(d.getTime()+milliseconCorrection);
				
			} catch (ParseException e) {
				DDLog.e(DDLog.DEFAULT_TAG,e.getMessage(),e);
				// A timestamp that does not match the pattern is logged and rethrown as
				// JsonParseException, which aborts the surrounding Gson parse.
				throw new JsonParseException(e);
			}
		}

		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			// Output uses Date.toString, not the pattern used for reading.
			return new JsonPrimitive(src.toString());
		}
	}

	/**
	 * Converts ratings through their string form in both directions, delegating the parsing to
	 * AverageRating.parse.
	 */
	private static class AverageRatingSerializer implements JsonSerializer<AverageRating>,
			JsonDeserializer<AverageRating> {

		@Override
		public AverageRating deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			// getAsJsonPrimitive throws if the rating arrives as an object or array rather than a
			// single value.
			return AverageRating.parse(json.getAsJsonPrimitive().getAsString());
		}

		@Override
		public JsonElement serialize(AverageRating src, Type typeOfSrc, JsonSerializationContext context) {
			return new JsonPrimitive(src.toString());
		}

	}

	/**
	 * v1 date handling, with parsing delegated to DateUtils.parseDateJSON.
	 */
	private static class DateTimeSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			try {
				return DateUtils.parseDateJSON(json.getAsJsonPrimitive()
						.getAsString());
			} catch (SAXException e) {
				DDLog.e(DDLog.DEFAULT_TAG,e.getMessage(),e);
				// A SAXException from that helper is logged and converted, so Gson callers see
				// only JsonParseException.
				throw new JsonParseException(e);
			}
		}

		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			return new JsonPrimitive(src.toString());
		}

	}

}
