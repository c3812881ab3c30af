/*
 * Turns a cursor of agenda items into Item objects and shows them as a list card. Rows are built
 * with AgendaCursorAdapter's static inflate and bind methods so they match the agenda list. No
 * impression is logged.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.welretor.model.Item;
import me.welretor.ui.agenda.AgendaCursorAdapter;

public class AgendaCardView extends ListCardView<Item> {

    public AgendaCardView(Context context) {
        this(context, null, 0);
    }

    public AgendaCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AgendaCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setup(@NonNull Cursor agendaItemsCursor, String viewTrackerConstant) {
        List<Item> sessions = new ArrayList<Item>();
        // Reading starts at the first row whatever the cursor's position. An empty cursor gives an
        // empty list, and setData then hides the card. The cursor is not closed here.
        if (agendaItemsCursor.moveToFirst()) {
            do {
                sessions.add(new Item(agendaItemsCursor, true));
            }
            while (agendaItemsCursor.moveToNext());
        }

        setData(sessions, viewTrackerConstant);
    }

    @Override
    public View createRowView(Item obj, int i) {
        // The row is inflated without a parent and then bound to the Item built in setup rather
        // than to a cursor.
        final View view = AgendaCursorAdapter.newView(mContext, null);
        AgendaCursorAdapter.bindView(mContext, view, obj, true, null);
        return view;
    }

    @Override
    public void trackCardImpression() {
    }
}
