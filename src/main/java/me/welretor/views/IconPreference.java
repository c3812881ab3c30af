package me.welretor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A settings entry with an icon left of its title (e.g. support).
 */
public class IconPreference extends Preference {

    public IconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only forwards to Preference.setIcon, so the icon is drawn left of the title.
     */
    public void setPrefIcon(Drawable icon) {
        setIcon(icon);
    }
}
