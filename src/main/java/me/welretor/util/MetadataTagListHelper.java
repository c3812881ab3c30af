package me.welretor.util;

import android.content.Context;
import android.text.SpannableString;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import me.welretor.image.Utils;
import me.welretor.model.activityfeed.MetadataTag;

/**
 * The mentions and hashtags of a text: stored as JSON with the activity, and turned into links in the text.
 */
public class MetadataTagListHelper {

    private static final String TAG = Utils.getLoggerTag(MetadataTagListHelper.class);

    private final List<MetadataTag> mMetadataTags;

    public MetadataTagListHelper(List<MetadataTag> metadataTags) {
        mMetadataTags = metadataTags;
    }

    /**
     * @return the text with each tag made a link (see {@link MetadataTagHelper})
     */
    public SpannableString createMetadataTagListSpannableString(Context context, SpannableString text, int color) {
        SpannableString result = text;
        // A null list returns the text unchanged.
        if (mMetadataTags != null) {
            for (MetadataTag metadataTag : mMetadataTags) {
                // Every tag sets its span on the same text. Tags that don't fit are skipped
                // without affecting the others.
                result = new MetadataTagHelper(metadataTag).createMetadataTagSpannableString(context, result, color);
            }
        }
        return result;
    }

    /**
     * @return the tags stored as JSON, an empty list when the JSON can't be read
     */
    public static List<MetadataTag> createMetadataTagList(String json, Gson gson) {
        try {
            // The TypeToken carries the element type, so Gson builds MetadataTags rather than
            // maps. A null or empty string gives null, which becomes an empty list below.
            List<MetadataTag> tags = gson.fromJson(json, new TypeToken<List<MetadataTag>>() { }.getType());
            return tags != null ? tags : new ArrayList<MetadataTag>();
        } catch (JsonSyntaxException e) {
            DDLog.e(TAG, "Cannot read the metadata tags " + json, e);
            return new ArrayList<MetadataTag>();
        }
    }

    public static String createMetadataTagListJson(List<MetadataTag> metadataTags, Gson gson) {
        // A null list is written as the JSON "null".
        return gson.toJson(metadataTags, new TypeToken<List<MetadataTag>>() { }.getType());
    }
}
