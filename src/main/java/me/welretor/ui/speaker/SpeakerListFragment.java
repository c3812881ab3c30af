/*
 * Lists a topic's speakers. The item loader queries the items of this list's id in speaker sort
 * order, the section adapter groups the rows by last name, and getViewImpl fills each row with a
 * name, a photo and a description line built by buildTitleAtCompany.
 */
package me.welretor.ui.speaker;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.ListType;
import me.welretor.ui.itemlists.BaseItemsListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.views.CircularPersonView;
import me.welretor.views.CursorSectionAdapter;

import org.apache.commons.lang3.StringUtils;

/**
 * A list of type SPEAKERS: the speakers sorted and sectioned by last name, each with a photo and
 * "title, company" under the name. A tap opens the speaker's details (through the item details host).
 */
public class SpeakerListFragment extends BaseItemsListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListType(ListType.SPEAKERS);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Only the item list loader is replaced here; any other loader id falls through to the
        // base class.
        if (loaderId == ITEM_LIST_FRAGMENT_IDENTIFIER) {
            return new CursorLoader(getActivity(), ItemTable.buildGetByTopicUri(getListId()), UtilCursor.IItemsQuery.PROJECTION,
                    null, null, ItemTable.SPEAKER_SORT_ORDER);
        }
        return super.onCreateLoader(loaderId, bundle);
    }

    @Override
    protected CursorSectionAdapter createCursorAdapter() {
        // Starts with no cursor; rows are grouped into sections by the last-name column, using the
        // section separator layout.
        return new CustomCursorAdapter(getActivity(), null, R.layout.list_section_separator, UtilCursor.IItemsQuery.LAST_NAME);
    }

    @Override
    public void getViewImpl(View view, Context context, Cursor cursor) {
        String name = cursor.getString(UtilCursor.IItemsQuery.NAME);
        ((TextView) view.findViewById(R.id.generic_list_item_text)).setText(name);

        TextView descriptionView = (TextView) view.findViewById(R.id.generic_list_item_description);
        String description = buildTitleAtCompany(cursor.getString(UtilCursor.IItemsQuery.TITLE),
                cursor.getString(UtilCursor.IItemsQuery.COMPANY));
        // A speaker with neither a title nor a company gets no description line, and GONE keeps
        // the row from leaving an empty gap.
        if (StringUtils.isNotBlank(description)) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        CircularPersonView imageView = (CircularPersonView) view.findViewById(R.id.generic_list_item_icon);
        // The image URL and the name both go to the person view.
        imageView.setGenericData(cursor.getString(UtilCursor.IItemsQuery.IMAGE_URL), name);
    }

    @Override
    public String getViewTrackerConstant() {
        return "speakers";
    }

    /**
     * "title, company", or whichever of the two is set.
     */
    static String buildTitleAtCompany(String title, String company) {
        // Blank parts are dropped and the rest are trimmed, so a comma appears only between two
        // parts: (" Editor ", "Press") gives "Editor, Press", (null, "Press") gives "Press", and
        // two blank parts give an empty string.
        List<String> parts = new ArrayList<>();
        if (StringUtils.isNotBlank(title)) {
            parts.add(title.trim());
        }
        if (StringUtils.isNotBlank(company)) {
            parts.add(company.trim());
        }
        return StringUtils.join(parts, ", ");
    }
}
