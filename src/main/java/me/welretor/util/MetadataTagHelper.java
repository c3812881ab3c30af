package me.welretor.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import me.welretor.model.activityfeed.MetadataTag;
import me.welretor.ui.activityfeed.HashtagFeedFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns one mention (@user) or hashtag (#tag) of a text into a link: a mention opens the user's profile, a hashtag
 * the feed of the hashtag.
 */
public class MetadataTagHelper {

    /**
     * Types are compared ignoring case, so "user" and "USER" match too.
     */
    public static final String TYPE_USER = "User";
    public static final String TYPE_HASHTAG = "Hashtag";

    private final MetadataTag mMetadataTag;

    public MetadataTagHelper(MetadataTag metadataTag) {
        mMetadataTag = metadataTag;
    }

    /**
     * @param text  the text the tag's position refers to
     * @param color the colour of the link
     * @return the text with the tag's run made a link (the text unchanged when the tag doesn't fit in it)
     */
    public SpannableString createMetadataTagSpannableString(Context context, SpannableString text, int color) {
        if (text == null || mMetadataTag == null) {
            return text;
        }
        int start = mMetadataTag.getStartIndex();
        // end is exclusive: start 4 and length 6 link characters 4 to 9, and end is 10.
        int end = start + mMetadataTag.getLength();
        // A tag that starts before the text, is empty, or runs past the end leaves the text
        // unchanged. setSpan would throw for an end beyond the text.
        if (start < 0 || mMetadataTag.getLength() <= 0 || end > text.length()) {
            return text;
        }
        ClickableSpan span = createSpan(context, color);
        if (span != null) {
            // The span is set on the given text itself, and that same object is returned. With
            // EXCLUSIVE_EXCLUSIVE, text typed at either edge is not linked.
            text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    private ClickableSpan createSpan(Context context, final int color) {
        // Only the application context is kept by the span. That is why the intent needs
        // FLAG_ACTIVITY_NEW_TASK when it starts from outside an activity.
        final Context appContext = context.getApplicationContext();
        final String type = mMetadataTag.getType();
        final String id = mMetadataTag.getId();
        // A tag with a blank id, or of any type other than user or hashtag, gets no link.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        if (!TYPE_USER.equalsIgnoreCase(type) && !TYPE_HASHTAG.equalsIgnoreCase(type)) {
            return null;
        }
        return new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setTypeface(Typeface.DEFAULT_BOLD);
                // The link is bold and in the given colour, without the default underline.
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                Intent intent;
                if (TYPE_USER.equalsIgnoreCase(type)) {
                    intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(id, appContext);
                } else {
                    // The tag's name is preferred; the id is used when the name is blank.
                    String hashtag = StringUtils.isNotBlank(mMetadataTag.getName()) ? mMetadataTag.getName() : id;
                    intent = HashtagFeedFragmentActivity.createIntent(appContext, hashtag);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            }
        };
    }
}
