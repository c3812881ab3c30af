package me.welretor.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.welretor.model.User;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.model.activityfeed.ActivityTarget;
import me.welretor.text.ClickableUserListSpan;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the texts of the activity feed and the notifications: user and item names as coloured links (to the
 * profile or the item), plain black or coloured runs, and whole sentences from a string resource whose
 * placeholders are filled with such links.
 */
public class SpannableUtils {

    private static final String TARGET_TYPE_ITEM = "item";
    /**
     * Matches only %s, %d (either case), positional forms like %2$s, and %%. Other specifiers,
     * such as %f or %5s, are not matched and stay in the text as written.
     */
    private static final Pattern FORMAT_SPECIFIER = Pattern.compile("%(?:(\\d+)\\$)?([sdSD])|%%");

    private SpannableUtils() {
    }

    /**
     * A link that draws in the given colour and opens the intent it is given.
     */
    private abstract static class ColoredLinkSpan extends ClickableSpan {
        private final Context mContext;
        private final int mColor;

        ColoredLinkSpan(Context context, int color) {
            // Keeps the application context so the span does not hold an activity. This is why
            // onClick must add FLAG_ACTIVITY_NEW_TASK.
            mContext = context.getApplicationContext();
            mColor = color;
        }

        abstract Intent createIntent(Context context);

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(mColor);
            ds.setTypeface(Typeface.DEFAULT_BOLD);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            Intent intent = createIntent(mContext);
            // An activity started from a non-activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * @return the name, in the colour, as a link to the user's profile
     */
    public static SpannableString createSpannableUsernameString(Context context, String name, final String userId,
                                                                final String activityId, int color) {
        // A null name gives an empty span, which nothing can tap.
        SpannableString span = new SpannableString(name == null ? "" : name);
        // With a blank id the name is only coloured, not a link.
        if (StringUtils.isNotBlank(userId)) {
            span.setSpan(new ColoredLinkSpan(context, color) {
                @Override
                Intent createIntent(Context c) {
                    return ProfileDisplayFragmentActivity.createProfileActivityIntent(userId, c, activityId);
                }
            }, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            span.setSpan(new ForegroundColorSpan(color), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * @return the user's full name, in the colour, as a link to the user's profile
     */
    public static SpannableString createSpannableUsernameString(Context context, User user, String activityId, int color) {
        if (user == null) {
            return new SpannableString("");
        }
        // getId is preferred; getUserId is used only when getId is blank.
        String userId = StringUtils.isNotBlank(user.getId()) ? user.getId() : user.getUserId();
        return createSpannableUsernameString(context, user.createFullUserNameString(), userId, activityId, color);
    }

    /**
     * @return the item's name, in the colour, as a link to the item's screen
     */
    public static SpannableString createSpannableItemString(Context context, String name, final String itemId,
                                                            final String activityId, int color) {
        SpannableString span = new SpannableString(name == null ? "" : name);
        if (StringUtils.isNotBlank(itemId)) {
            span.setSpan(new ColoredLinkSpan(context, color) {
                @Override
                Intent createIntent(Context c) {
                    return ItemDetailsFragmentActivity.createItemDetailsIntent(itemId, c, activityId);
                }
            }, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            span.setSpan(new ForegroundColorSpan(color), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    public static SpannableString createBlackSpannableString(String text) {
        return createColoredSpannableString(text, Color.BLACK);
    }

    /**
     * @param bold whether the text is bold
     */
    public static SpannableString createBlackSpannableString(String text, boolean bold) {
        // Bold is added on top of the black colour span.
        SpannableString span = createBlackSpannableString(text);
        if (bold) {
            span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    public static SpannableString createColoredSpannableString(String text, int color) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        span.setSpan(new ForegroundColorSpan(color), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Fills the placeholders (%s, %d, %1$s ...) of a string resource: a user becomes a link to the profile, a target a
     * link to the item or user, a list of activities the number of their users as a link to the list of them, a
     * number its digits; the rest of the sentence is black.
     *
     * @param feedItem the activity the sentence tells about
     * @param formatRes the string resource of the sentence
     * @param args the values of the placeholders, in order
     */
    public static SpannableString createActivityFeedSpan(Context context, ActivityFeedItem feedItem, int formatRes, Object... args) {
        String format = context.getString(formatRes);
        // Without a feed item the links carry a null activity id.
        String activityId = feedItem != null ? feedItem.getActivityId() : null;
        int linkColor = UIUtils.getPrimaryColor(context);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        Matcher matcher = FORMAT_SPECIFIER.matcher(format);
        int last = 0;
        int nextSequential = 0;
        while (matcher.find()) {
            // The text between placeholders is black.
            builder.append(createBlackSpannableString(format.substring(last, matcher.start())));
            last = matcher.end();
            if ("%%".equals(matcher.group())) {
                builder.append(createBlackSpannableString("%"));
                continue;
            }
            // Positional indexes are 1-based, so %2$s takes args[1]. The sequential count moves
            // only for unnumbered placeholders: "%2$s %s" takes args[1], then args[0].
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : nextSequential++;
            // A missing or out-of-range argument, including %0$s, becomes empty text.
            Object arg = index >= 0 && index < args.length ? args[index] : null;
            builder.append(createArgumentSpan(context, arg, activityId, linkColor));
        }
        builder.append(createBlackSpannableString(format.substring(last)));
        // Copied into an immutable SpannableString.
        return new SpannableString(builder);
    }

    @SuppressWarnings("unchecked")
    private static CharSequence createArgumentSpan(Context context, Object arg, String activityId, int linkColor) {
        if (arg instanceof User) {
            return createSpannableUsernameString(context, (User) arg, activityId, linkColor);
        }
        if (arg instanceof ActivityTarget) {
            ActivityTarget target = (ActivityTarget) arg;
            // The type is compared ignoring case. Any other type, null included, becomes a user
            // link.
            if (TARGET_TYPE_ITEM.equalsIgnoreCase(target.getDataType())) {
                return createSpannableItemString(context, target.getName(), target.getId(), activityId, linkColor);
            }
            return createSpannableUsernameString(context, target.getName(), target.getId(), activityId, linkColor);
        }
        // Any list is taken as a list of ActivityFeedItem, since its elements are not checked. It
        // shows as a count: 3 activities give "3".
        if (arg instanceof List) {
            List<ActivityFeedItem> activities = (List<ActivityFeedItem>) arg;
            SpannableString span = new SpannableString(String.valueOf(activities.size()));
            span.setSpan(new ClickableUserListSpan(context, activities), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return span;
        }
        // Numbers get plain String.valueOf digits with no locale grouping, so 1200 stays "1200".
        return createBlackSpannableString(arg == null ? "" : String.valueOf(arg));
    }
}
