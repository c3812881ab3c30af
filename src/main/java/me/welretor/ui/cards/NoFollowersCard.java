package me.welretor.ui.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.ui.phone.UsersFragmentActivity;

/**
 * Shown on the networking tab of the user's own profile while the user neither follows anyone nor is followed:
 * its button opens the attendee list, where the user can follow people.
 */
public class NoFollowersCard extends BaseCardView {

    /**
     * Inflates no_followers_card into this view; the layout must contain the find-people button,
     * since its listener is set without a null check.
     */
    public NoFollowersCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoFollowersCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.no_followers_card, this);
        Button findPeopleButton = (Button) findViewById(R.id.no_followers_find_people_button);
        findPeopleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The attendee list is opened before the metric is tracked; the metric records the
                // tap as made on the profile view.
                getContext().startActivity(UsersFragmentActivity.createUserListIntent(getContext()));
                MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("noFollowersFindPeopleButton")
                        .addMetadata("View", "profile")
                        .track();
            }
        });
    }
}
