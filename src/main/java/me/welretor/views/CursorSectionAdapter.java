/*
 * Turns a cursor into one flat list that mixes headers and rows. buildSections walks the cursor
 * once and adds a header wherever the section text differs from the previous row's. Three lists
 * kept in step describe the result: mPositions gives what each list position holds, mSections the
 * header texts, and mSectionListPositions where each header sits in the list. They are rebuilt
 * when the cursor, the group column, the header mode or the favourite flag changes, and when the
 * cursor reports new data. Only neighbouring rows are compared, so a section that comes back after
 * another one gets a second header. getView, getItem, getItemId and the SectionIndexer methods all
 * read these lists.
 */
package me.welretor.views;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;

/**
 * A cursor adapter that puts a section header row above each group of rows: a new group starts where the value
 * of the group column changes (for names, where the first letter changes). Rows are made by {@link #newView} and
 * {@link #bindView} like a CursorAdapter's; {@link #getItem} gives the cursor moved to the row's record (null for a
 * header). The sections also serve the list's fast scroller.
 */
public abstract class CursorSectionAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * View type ids; both must stay below getViewTypeCount(), which is 2.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    private final Context mContext;
    private final int mSectionLayout;
    /**
     * A negative or out-of-range column index produces no headers.
     */
    private int mGroupColumn;
    private boolean mFullHeaderText = false;
    private boolean mFavorite = false;
    /**
     * Set only in the constructor; when false, the list holds just one entry per cursor row.
     */
    private final boolean mShowSections;
    private final LayoutInflater mInflater;

    private Cursor mCursor;
    /** for each list position: -1 - sectionIndex for a header, the cursor position for a row */
    private final List<Integer> mPositions = new ArrayList<Integer>();
    private final List<String> mSections = new ArrayList<String>();
    /**
     * Ascending list positions of the headers, in step with mSections.
     */
    private final List<Integer> mSectionListPositions = new ArrayList<Integer>();

    /**
     * Registered on the current cursor. A data change rebuilds the lists, and invalidation empties
     * them so getCount() returns 0.
     */
    private final DataSetObserver mCursorObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildSections();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mPositions.clear();
            mSections.clear();
            mSectionListPositions.clear();
            notifyDataSetInvalidated();
        }
    };

    public CursorSectionAdapter(Context context, Cursor cursor, int sectionLayout, int groupColumn, boolean showSections) {
        mContext = context;
        // A layout id of 0 selects the default separator layout.
        mSectionLayout = sectionLayout != 0 ? sectionLayout : R.layout.list_section_separator;
        mGroupColumn = groupColumn;
        mShowSections = showSections;
        mInflater = LayoutInflater.from(context);
        // Goes through swapCursor, so the observer is registered and the sections are built before
        // first use.
        changeCursor(cursor);
    }

    public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

    public abstract void bindView(View view, Context context, Cursor cursor);

    /**
     * @return the text of the section header of a group value; names are grouped by their first letter
     */
    public String getGroupCustomFormat(Object groupValue) {
        // Trims the value first. A null, blank or non-letter start gives "#", e.g. "42 Street"
        // gives "#" and "anna" gives "A".
        String value = groupValue == null ? "" : groupValue.toString().trim();
        if (value.length() == 0) {
            return "#";
        }
        char first = Character.toUpperCase(value.charAt(0));
        return Character.isLetter(first) ? String.valueOf(first) : "#";
    }

    /**
     * @param groupColumn the cursor column whose value groups the rows
     */
    public void setGroupByColumn(int groupColumn) {
        mGroupColumn = groupColumn;
        rebuild();
    }

    /**
     * @param fullHeaderText true for headers with the whole group value (e.g. a list name) rather than its first letter
     */
    public void setIsFullHeaderText(boolean fullHeaderText) {
        mFullHeaderText = fullHeaderText;
        rebuild();
    }

    /**
     * @param favorite true for the bookmarks list: each header also tells how many bookmarks its section holds
     */
    public void setFavorite(boolean favorite) {
        mFavorite = favorite;
        rebuild();
    }

    private void rebuild() {
        buildSections();
        notifyDataSetChanged();
    }

    private String getSectionText(Object groupValue) {
        if (mFullHeaderText) {
            String value = groupValue == null ? "" : groupValue.toString().trim();
            // In full-text mode the trimmed value is used as it stands, and blank still gives "#".
            return value.length() == 0 ? "#" : value;
        }
        return getGroupCustomFormat(groupValue);
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Replaces the cursor, closing the old one.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        // A cursor that is already closed is left alone.
        if (old != null && !old.isClosed()) {
            old.close();
        }
    }

    /**
     * Replaces the cursor and returns the old one without closing it.
     */
    public Cursor swapCursor(Cursor cursor) {
        // For the same cursor it returns null, so changeCursor does not close the cursor still in
        // use.
        if (cursor == mCursor) {
            return null;
        }
        Cursor old = mCursor;
        if (old != null) {
            try {
                // Tolerates an old cursor that has no observer registered.
                old.unregisterDataSetObserver(mCursorObserver);
            } catch (IllegalStateException e) {
                // was not registered
            }
        }
        mCursor = cursor;
        if (mCursor != null) {
            mCursor.registerDataSetObserver(mCursorObserver);
        }
        // This runs even for a null cursor, so the lists empty and getCount() becomes 0.
        buildSections();
        if (mCursor != null) {
            notifyDataSetChanged();
        } else {
            // With no cursor, the list is told its data is invalid rather than changed.
            notifyDataSetInvalidated();
        }
        return old;
    }

    private void buildSections() {
        mPositions.clear();
        mSections.clear();
        mSectionListPositions.clear();
        // A closed cursor leaves the lists empty.
        if (mCursor == null || mCursor.isClosed()) {
            return;
        }
        String previousSection = null;
        // An empty cursor fails moveToFirst and leaves the lists empty.
        if (mCursor.moveToFirst()) {
            do {
                if (mShowSections && mGroupColumn >= 0 && mGroupColumn < mCursor.getColumnCount()) {
                    // Example: rows "Anna", "Alex", "Bob" give mPositions [-1, 0, 1, -2, 2],
                    // mSections [A, B] and mSectionListPositions [0, 3].
                    String section = getSectionText(mCursor.getString(mGroupColumn));
                    if (previousSection == null || !previousSection.equals(section)) {
                        mSectionListPositions.add(mPositions.size());
                        // Stored as -1 - index, so header 0 is -1 and no header can equal a cursor
                        // position, which is 0 or more.
                        mPositions.add(-1 - mSections.size());
                        mSections.add(section);
                        previousSection = section;
                    }
                }
                // Each header is followed at once by the row that started it. The cursor ends past
                // its last row; getItem and getView move it back where they need it.
                mPositions.add(mCursor.getPosition());
            } while (mCursor.moveToNext());
        }
    }

    /**
     * @return the cursor position of the row at the given list position (of the next row for a header)
     */
    public int getPositionInAdaptor(int listPosition) {
        // A position out of range is returned unchanged.
        if (listPosition < 0 || listPosition >= mPositions.size()) {
            return listPosition;
        }
        // Scans forward from a header to its first row; in the example, list position 3 gives
        // cursor position 2.
        for (int i = listPosition; i < mPositions.size(); i++) {
            if (mPositions.get(i) >= 0) {
                return mPositions.get(i);
            }
        }
        return -1;
    }

    public boolean isHeader(int listPosition) {
        return listPosition >= 0 && listPosition < mPositions.size() && mPositions.get(listPosition) < 0;
    }

    @Override
    public int getCount() {
        return mPositions.size();
    }

    @Override
    public Object getItem(int listPosition) {
        // The shared cursor itself is returned, so callers must read it before anything else moves
        // it.
        if (mCursor == null || isHeader(listPosition) || listPosition < 0 || listPosition >= mPositions.size()) {
            return null;
        }
        mCursor.moveToPosition(mPositions.get(listPosition));
        return mCursor;
    }

    @Override
    public long getItemId(int listPosition) {
        if (mCursor == null || isHeader(listPosition) || listPosition < 0 || listPosition >= mPositions.size()) {
            // Headers and out-of-range positions get -1 - listPosition, e.g. header position 3
            // gets -4.
            return -1 - listPosition;
        }
        mCursor.moveToPosition(mPositions.get(listPosition));
        int idColumn = mCursor.getColumnIndex("_id");
        // The row's "_id" value is used if the column exists; otherwise its cursor position is the
        // id.
        return idColumn >= 0 ? mCursor.getLong(idColumn) : mPositions.get(listPosition);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int listPosition) {
        return isHeader(listPosition) ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // True only when there are no headers, which matches isEnabled().
        return mSections.isEmpty();
    }

    @Override
    public boolean isEnabled(int listPosition) {
        return !isHeader(listPosition);
    }

    @Override
    public View getView(int listPosition, View convertView, ViewGroup parent) {
        if (isHeader(listPosition)) {
            View header = convertView;
            if (header == null) {
                header = mInflater.inflate(mSectionLayout, parent, false);
            }
            // The header layout's root may itself be the TextView; otherwise the text view is
            // looked up by id. If neither exists, the header is returned without text.
            TextView textView = header instanceof TextView ? (TextView) header
                    : (TextView) header.findViewById(R.id.list_section_separator_text);
            if (textView != null) {
                int sectionIndex = -1 - mPositions.get(listPosition);
                String text = mSections.get(sectionIndex);
                if (mFavorite) {
                    // Example: header "A" over two rows reads "A (2)".
                    text = text + " (" + getSectionSize(sectionIndex) + ")";
                }
                textView.setText(text);
            }
            return header;
        }
        // Fails if the cursor cannot reach the row, e.g. if it shrank without the lists being
        // rebuilt.
        if (!mCursor.moveToPosition(mPositions.get(listPosition))) {
            throw new IllegalStateException("couldn't move cursor to position " + mPositions.get(listPosition));
        }
        View view = convertView;
        if (view == null) {
            // The list recycles views by getItemViewType, so a header view never reaches this
            // branch.
            view = newView(mContext, mCursor, parent);
        }
        bindView(view, mContext, mCursor);
        return view;
    }

    private int getSectionSize(int sectionIndex) {
        // Counts the entries between this header and the next header or the end of the list. In
        // the example, section 0 runs from 1 to 3 and holds 2 rows; section 1 runs from 4 to 5 and
        // holds 1.
        int start = mSectionListPositions.get(sectionIndex) + 1;
        int end = sectionIndex + 1 < mSectionListPositions.size() ? mSectionListPositions.get(sectionIndex + 1) : mPositions.size();
        return end - start;
    }

    @Override
    public Object[] getSections() {
        return mSections.toArray(new String[mSections.size()]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (mSectionListPositions.isEmpty()) {
            return 0;
        }
        // Clamps the index, so section 7 of 2 uses section 1 and returns list position 3.
        int index = Math.max(0, Math.min(sectionIndex, mSectionListPositions.size() - 1));
        return mSectionListPositions.get(index);
    }

    @Override
    public int getSectionForPosition(int listPosition) {
        // Keeps the last header at or before the position, e.g. position 4 gives 1. With no
        // headers it returns 0.
        int section = 0;
        for (int i = 0; i < mSectionListPositions.size(); i++) {
            if (mSectionListPositions.get(i) <= listPosition) {
                section = i;
            } else {
                break;
            }
        }
        return section;
    }
}
