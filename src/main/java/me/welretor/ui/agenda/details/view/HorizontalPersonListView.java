/*
 * Lays out people's faces in one horizontal row sized to the view's width. bindData and
 * setShowOverflow store their inputs and call render, which clears the row and works out how many
 * places fit. countFacesToShow then decides how many faces to draw and whether one place goes to a
 * "+N" count. Before the first layout the width is 0 and everyone is drawn; onSizeChanged renders
 * again once the real width is known. Tapping a face opens either item details or a profile,
 * depending on the person's type.
 */
package me.welretor.ui.agenda.details.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

/**
 * A row of people's faces (attendees who checked in, poll responders, speakers). As many faces as fit are shown;
 * when some don't fit, the last place shows "+N" (unless overflow is turned off). A face opens the person: an
 * attendee's profile or a speaker's details.
 */
public class HorizontalPersonListView extends LinearLayout {

    /**
     * Anyone the row shows; the type decides which screen a tap opens.
     */
    public interface Person {

        enum PersonType {
            USER,
            SPEAKER
        }

        String getId();

        String getName();

        String getImageUrl();

        PersonType getPersonType();
    }

    private final int mFaceSize;
    private final int mFaceMargin;
    private boolean mShowOverflow = true;
    /**
     * Kept so width changes and overflow toggles can redraw without the caller binding again.
     */
    private List<? extends Person> mPersons;
    /**
     * Sent as the "View" metadata of profile metrics.
     */
    private String mTrackerViewSet;

    public HorizontalPersonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mFaceSize = getResources().getDimensionPixelSize(R.dimen.horizontal_person_list_face_size);
        mFaceMargin = getResources().getDimensionPixelSize(R.dimen.horizontal_person_list_face_margin);
    }

    public void setShowOverflow(boolean showOverflow) {
        mShowOverflow = showOverflow;
        if (mPersons != null) {
            // Redraws only when data is bound; otherwise the flag just waits for bindData.
            render(getWidth());
        }
    }

    public void bindData(List<? extends Person> persons, String trackerViewSet) {
        mPersons = persons;
        mTrackerViewSet = trackerViewSet;
        // getWidth is 0 before the first layout, which render treats as room for everyone.
        render(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change alters how many faces fit; the render is posted so it runs after the
        // current layout pass instead of changing children inside it.
        if (mPersons != null && w != oldw) {
            post(new Runnable() {
                @Override
                public void run() {
                    render(getWidth());
                }
            });
        }
    }

    /**
     * How many faces are shown for the given number of people and places, keeping the last place for the
     * "+N" bubble when not everyone fits.
     */
    static int countFacesToShow(int personCount, int places, boolean showOverflow) {
        // Everyone fits, so no bubble.
        if (personCount <= places) {
            return personCount;
        }
        // Example: 10 people and 6 places with overflow give 5 faces and "+5"; without overflow, 6
        // faces and no bubble. With a single place and overflow, no face is shown, only "+10".
        return showOverflow ? Math.max(0, places - 1) : places;
    }

    private void render(int width) {
        removeAllViews();
        if (mPersons == null || mPersons.isEmpty()) {
            return;
        }
        // Each place is a face plus its right margin. Example: 300 px wide, no padding, 40 px
        // faces and 10 px margins give 6 places; a row too narrow for one face still gets 1.
        int places = width > 0 ? Math.max(1, (width - getPaddingLeft() - getPaddingRight()) / (mFaceSize + mFaceMargin)) : mPersons.size();
        int shown = countFacesToShow(mPersons.size(), places, mShowOverflow);
        for (int i = 0; i < shown; i++) {
            addView(createFace(mPersons.get(i)), createFaceParams());
        }
        // The bubble takes the place countFacesToShow kept free and shows how many people were
        // left out.
        if (shown < mPersons.size() && mShowOverflow) {
            TextView overflow = new TextView(getContext());
            overflow.setGravity(Gravity.CENTER);
            overflow.setText(getResources().getString(R.string.plus_x, mPersons.size() - shown));
            overflow.setTextColor(UIUtils.getPrimaryColor(getContext()));
            addView(overflow, createFaceParams());
        }
    }

    private LayoutParams createFaceParams() {
        LayoutParams params = new LayoutParams(mFaceSize, mFaceSize);
        // Right margin only, matching the face-plus-margin width used to count places.
        params.rightMargin = mFaceMargin;
        return params;
    }

    private View createFace(final Person person) {
        CircularPersonView face = new CircularPersonView(getContext());
        face.setGenericData(person.getImageUrl(), person.getName());
        face.setContentDescription(person.getName());
        face.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPerson(person);
            }
        });
        return face;
    }

    private void openPerson(Person person) {
        // A person without an id is not opened.
        if (person.getId() == null) {
            return;
        }
        Intent intent;
        if (person.getPersonType() == Person.PersonType.SPEAKER) {
            // A speaker's id is opened through the item details screen.
            intent = ItemDetailsFragmentActivity.createItemDetailsIntent(person.getId(), getContext());
        } else {
            intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(person.getId(), getContext());
            // Only profile opens are tracked; speaker taps record no metric.
            MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier("profileButton")
                    .addMetadata("View", mTrackerViewSet)
                    .addMetadata("UserId", person.getId())
                    .track();
        }
        getContext().startActivity(intent);
    }
}
