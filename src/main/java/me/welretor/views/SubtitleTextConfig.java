/*
 * Holds the text and icon of one entry, resolving the icon resource to a drawable once, at
 * construction.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One entry of a {@link SubtitleWithTextViews}: its text and its icon.
 */
public class SubtitleTextConfig {

    private final String mText;
    private final Drawable mIcon;

    public SubtitleTextConfig(String text, int iconRes, Context context) {
        mText = text;
        // An icon resource of 0 means no icon: the drawable stays null and the entry shows no left
        // image.
        mIcon = iconRes != 0 ? context.getResources().getDrawable(iconRes) : null;
    }

    public SubtitleTextConfig(int textRes, int iconRes, Context context) {
        this(context.getString(textRes), iconRes, context);
    }

    public String getText() {
        return mText;
    }

    public Drawable getIcon() {
        return mIcon;
    }
}
