package me.welretor.views;

import android.content.Context;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import me.welretor.image.Utils;

/**
 * The entries of the action bar's navigation list (spinner): each map's values are shown in the views given by id;
 * texts that name a string resource of the app are shown translated.
 */
public class MainNavigationAdapter extends SimpleAdapter {

    /**
     * Kept for the string lookups done in setViewText.
     */
    private final Context mContext;

    public MainNavigationAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mContext = context;
    }

    @Override
    public void setViewText(TextView v, String text) {
        // A null value shows as empty text without reaching the lookup; every other text goes
        // through Utils.getLocalizeString.
        super.setViewText(v, text == null ? "" : Utils.getLocalizeString(mContext, text));
    }
}
