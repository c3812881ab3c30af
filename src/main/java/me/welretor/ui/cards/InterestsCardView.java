/*
 * Shows user groups as simple text rows in a list card and logs an impression listing the shown
 * group ids. The tracker constant is stored so that impression can tag where the card was
 * displayed.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.UserGroup;

public class InterestsCardView extends ListCardView<UserGroup> {

    private String mViewTrackerConstant;

    public InterestsCardView(Context context) {
        this(context, null, 0);
    }

    public InterestsCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InterestsCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setup(@NonNull List<UserGroup> userGroups, String viewTrackerConstant) {
        // The constant is stored before setData because setData may call trackCardImpression,
        // which reads it.
        mViewTrackerConstant = viewTrackerConstant;
        setData(userGroups, viewTrackerConstant);
    }

    @Override
    public View createRowView(UserGroup obj, int i) {
        View view = inflate(mContext, R.layout.list_card_simple_item, null);
        TextView text = (TextView) ButterKnife.findById(view, R.id.list_card_simple_item_text);

        text.setText(obj.getName());
        return view;
    }

    @Override
    public void trackCardImpression() {
        List<Integer> groupsToTrack = new ArrayList<>();
        for (int i = 0; i < mNumRows; i++) {
            // Only the first mNumRows groups, the ones actually rendered, are reported, each
            // converted to an Integer id.
            groupsToTrack.add(Integer.valueOf(mData.get(i).getId()));
        }

        MetricBuilder.create()
                .setMetricType("impression")
                .setIdentifier("interestCard")
                .addMetadata("Groups", groupsToTrack)
                .addMetadata("Count", mNumRows)
                .addMetadata("View", mViewTrackerConstant)
                .track();
    }
}
