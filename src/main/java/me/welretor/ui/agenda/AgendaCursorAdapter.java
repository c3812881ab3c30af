/*
 * Turns rows of an agenda query into session rows, and lends the same drawing to callers that hold
 * an Item instead of a cursor. The cursor overrides wrap the row in an Item and hand it to the
 * static bindView, along with the row's joined track colours. That method formats times through
 * createTimeFormat, draws one bar per colour from parseTrackColors and reads bookmark state from
 * UserContextCacheImpl. A bookmark tap records a metric, queues a BookMarkerJob on the injected
 * job manager and redraws the list. findCurrentSessionPosition scans a cursor for the day list's
 * "Now" scrolling.
 */
package me.welretor.ui.agenda;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;

import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.model.Admin;
import me.welretor.model.Item;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * The rows of the agenda (a cursor of {@link UtilCursor.IAgendaQuery}): start and end time in the event's time
 * zone, the session's name and location, one colour bar per track, and a bookmark toggle. The static
 * {@link #newView(Context, ViewGroup)} and {@link #bindView(Context, View, Item, boolean, String)} draw the same
 * row for the agenda cards of the feed.
 */
public class AgendaCursorAdapter extends CursorAdapter {

    /**
     * Filled by the inject call in the constructor; the bookmark click handler relies on it being
     * set.
     */
    @Inject
    ApiJobManager mApiJobManager;

    /**
     * Sent as the "View" metadata of bookmark metrics, so the metric tells which screen the tap
     * came from.
     */
    private final String mViewTrackerConstant;

    public AgendaCursorAdapter(Context context, String viewTrackerConstant) {
        // Starts with no cursor and flags 0, so the adapter neither requeries nor observes the
        // data itself; the owning fragment supplies cursors from its loader through swapCursor.
        super(context, null, 0);
        mViewTrackerConstant = viewTrackerConstant;
        WelreTorApplication.getInstance().inject(this);
    }

    public static View newView(Context context, ViewGroup parent) {
        // Passing the parent with attachToRoot false resolves the row's root layout params against
        // the list without adding the row, which the list does itself.
        return LayoutInflater.from(context).inflate(R.layout.agenda_list_item, parent, false);
    }

    /**
     * @param isCard      true when drawn in a feed card: no bookmark toggle
     * @param trackColors the session's track colours, comma separated ("#RRGGBB"), or null
     */
    public static void bindView(Context context, View view, Item item, boolean isCard, String trackColors) {
        TextView startTime = (TextView) view.findViewById(R.id.agenda_list_item_start_time);
        TextView endTime = (TextView) view.findViewById(R.id.agenda_list_item_end_time);
        TextView name = (TextView) view.findViewById(R.id.agenda_list_item_name);
        TextView location = (TextView) view.findViewById(R.id.agenda_list_item_location);
        ImageView bookmark = (ImageView) view.findViewById(R.id.agenda_list_item_bookmark);
        LinearLayout tracks = (LinearLayout) view.findViewById(R.id.agenda_list_item_tracks);

        // A new formatter per row, since each call rereads the event's time zone from the config.
        DateFormat format = createTimeFormat(context);
        // A missing start or end leaves the field empty instead of being passed to format.
        startTime.setText(item.getStartDate() != null ? format.format(item.getStartDate()) : "");
        endTime.setText(item.getEndDate() != null ? format.format(item.getEndDate()) : "");
        name.setText(item.getName());
        if (StringUtils.isNotBlank(item.getLocation())) {
            location.setVisibility(View.VISIBLE);
            location.setText(item.getLocation());
        } else {
            location.setVisibility(View.GONE);
        }

        // Rows are recycled, so the bars of the row's previous session must go before this
        // session's are added, or they would pile up.
        tracks.removeAllViews();
        // Example: "#FF0000,#00FF00" gives two bars, each as wide as the track bar dimension and
        // as tall as the row.
        for (int color : parseTrackColors(trackColors)) {
            View bar = new View(context);
            bar.setBackgroundColor(color);
            tracks.addView(bar, new LinearLayout.LayoutParams(
                    context.getResources().getDimensionPixelSize(R.dimen.agenda_track_bar_width), ViewGroup.LayoutParams.MATCH_PARENT));
        }

        if (isCard) {
            bookmark.setVisibility(View.GONE);
        } else {
            bookmark.setVisibility(View.VISIBLE);
            // Read at bind time, so the notifyDataSetChanged after a tap is what redraws the icon.
            boolean isFavorite = UserContextCacheImpl.getInstance().isFavorite(item.getId());
            bookmark.setImageDrawable(isFavorite
                    ? UIUtils.colorImageDrawablesAndMutate(R.drawable.bookmarked, context, UIUtils.getPrimaryColor(context))
                    : context.getResources().getDrawable(R.drawable.bookmark));
        }
    }

    /**
     * The colours of a "group_concat(filter.color)" value; blank or unreadable colours are skipped.
     */
    static int[] parseTrackColors(String trackColors) {
        // A null or blank value (no tracks) gives an empty array, so the caller's loop draws no
        // bars.
        if (StringUtils.isBlank(trackColors)) {
            return new int[0];
        }
        String[] parts = trackColors.split(",");
        // Sized for the case where every part is valid; the loop fills only the first count slots
        // and the copy below trims the rest.
        int[] colors = new int[parts.length];
        int count = 0;
        for (String part : parts) {
            String color = part.trim();
            if (color.isEmpty()) {
                continue;
            }
            try {
                // A missing "#" is added before parsing. Example: "#FF0000, 00FF00,,zz" splits
                // into four parts: the first parses, the second becomes "#00FF00", the empty third
                // is skipped, and "#zz" throws and is logged, so the result holds two colours.
                colors[count++] = Color.parseColor(color.startsWith("#") ? color : "#" + color);
            } catch (IllegalArgumentException e) {
                DDLog.e(DDLog.DEFAULT_TAG, "bad track colour " + color, e);
            }
        }
        int[] result = new int[count];
        System.arraycopy(colors, 0, result, 0, count);
        return result;
    }

    /**
     * The position of the first session of the cursor that has not ended at the given time, or -1.
     */
    public static int findCurrentSessionPosition(Cursor cursor, long now) {
        // A null, closed or empty cursor gives -1. The scan moves the cursor, leaving it on the
        // found row or past the end.
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
            return -1;
        }
        do {
            long end = cursor.getLong(UtilCursor.IAgendaQuery.ITEM_END_TIME);
            // Strictly later, so a session whose end equals now counts as over. Example: ends at
            // 9:00, 10:00 and 11:00 with now at 9:30 give position 1; if all have ended the result
            // is -1.
            if (end > now) {
                return cursor.getPosition();
            }
        } while (cursor.moveToNext());
        return -1;
    }

    private static DateFormat createTimeFormat(Context context) {
        // Twelve-hour clock with AM/PM, in the device locale.
        DateFormat format = new SimpleDateFormat("h:mm a", Locale.getDefault());
        Admin admin = CloudConfigFileManager.getEventConfig(context);
        // Without a config or a zone id the formatter keeps the device's zone;
        // TimeZone.getTimeZone gives GMT for an id it does not know.
        if (admin != null && StringUtils.isNotBlank(admin.getTimeZone())) {
            format.setTimeZone(TimeZone.getTimeZone(admin.getTimeZone()));
        }
        return format;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return newView(context, parent);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final Item item = new Item(cursor, true);
        bindView(context, view, item, false, cursor.getString(UtilCursor.IAgendaQuery.COLORS));
        // A new listener on each bind replaces the one from the view's previous row, so a recycled
        // view always bookmarks the item it now shows.
        view.findViewById(R.id.agenda_list_item_bookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("bookmarkButton")
                        .addMetadata("ItemId", item.getId())
                        .addMetadata("View", mViewTrackerConstant)
                        .track();
                // The bookmark change runs in the background; notifyDataSetChanged then rebinds
                // the visible rows, each rereading its state from the cache.
                mApiJobManager.addJobInBackground(new BookMarkerJob(item));
                notifyDataSetChanged();
            }
        });
    }
}
