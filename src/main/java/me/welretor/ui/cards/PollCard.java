/*
 * Shows one poll as a card whose text, buttons and response summary depend on where the current
 * time falls relative to the poll's start and end dates and on whether the current user has
 * answered it. The constructor inflates the layout, binds the views with ButterKnife and applies
 * the app's primary colour once. setPoll can then be called with a poll to update the card's views
 * for it. Tapping the action button records an analytics action and opens the poll screen, and
 * moveNameLayoutToBottom optionally rearranges the layout.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.Date;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.model.Poll;
import me.welretor.ui.agenda.details.view.HorizontalPersonListView;
import me.welretor.ui.poll.PollFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DateUtils;
import me.welretor.views.CircularPersonView;

public class PollCard extends BaseCardView{

    private Context mContext;
    private int mPrimaryColor;
    /**
     * Analytics view name sent with the action metric and given to the person views; it starts as
     * item. setup reads it during construction, so a later setTrackerViewSet only affects setPoll
     * calls and clicks that follow.
     */
    private String mTrackerViewSet = "item";

    @InjectView(R.id.poll_card_poll_name)
    TextView mPollName;

    @InjectView(R.id.poll_card_polling_countdown_text)
    TextView mCountdownText;

    @InjectView(R.id.poll_card_action_button)
    TextView mActionButton;

    @InjectView(R.id.poll_card_action_button_divider)
    View mActionButtonDivider;

    @InjectView(R.id.poll_card_completed_poll_text)
    TextView mCompletedPollText;

    @InjectView(R.id.poll_card_completed_poll_user)
    CircularPersonView mCompletedPollUser;

    @InjectView(R.id.poll_card_responders)
    HorizontalPersonListView mResponders;

    @InjectView(R.id.poll_card_complete_checkmark)
    ImageView mCompleteCheckmark;

    @InjectView(R.id.poll_card_completed_layout)
    RelativeLayout mCompletedLayout;

    @InjectView(R.id.poll_card_name_layout)
    RelativeLayout mNameLayout;

    public PollCard(Context context) {
        this(context,null);
    }

    /**
     * Both constructors end in setup, so the injected views exist before any other method can run.
     */
    public PollCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    public int getLayoutIdToInflate() {
        return R.layout.poll_card;
    }

    public void setTrackerViewSet(String viewSet) {
        mTrackerViewSet = viewSet;
    }

    /**
     * Needs non-null start and end dates; the branches here compare them against one snapshot of
     * the current time.
     */
    public void setPoll(final Poll poll) {
        mPollName.setText(poll.getName());
        Date current = new Date();
        // Before the start date the action button is hidden and the countdown text is filled with
        // DateUtils' display of the start time; no click listener is attached in this branch.
        if (poll.getStartDate().after(current)) {
            mActionButton.setVisibility(View.GONE);
            mActionButtonDivider.setVisibility(View.GONE);
            mCountdownText.setVisibility(View.VISIBLE);
            mCountdownText.setText(getResources().getString(R.string.polling_will_begin_in_x, DateUtils.getFutureDisplayTime(poll.getStartDate())));
        } else {
            mActionButton.setVisibility(View.VISIBLE);
            mActionButtonDivider.setVisibility(View.VISIBLE);

            setActionButtonText(poll);

            // Once polling has started, the countdown line appears again only to say that polling
            // is closed, after the end date.
            if (poll.getEndDate().before(current)) {
                mCountdownText.setVisibility(View.VISIBLE);
                mCountdownText.setText(R.string.polling_closed);
            } else {
                mCountdownText.setVisibility(View.GONE);
            }

            mActionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String actionType = "startPollButton";
                    // The metric identifier comes from comparing the button's current text with
                    // the view_results string, so it follows whatever setActionButtonText last
                    // wrote.
                    if (mActionButton.getText().equals(mContext.getString(R.string.view_results))) {
                        actionType = "viewPollResultsButton";
                    }
                    MetricBuilder metricBuilder = MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier(actionType)
                        .addMetadata("View", mTrackerViewSet)
                        .addMetadata("PollId", poll.getId());
                    metricBuilder.track();
                    startPollActivity(poll);
                }
            });
        }

        // The response summary needs a responses object with a positive count; otherwise all four
        // summary views are hidden.
        if (poll.getResponses() != null && poll.getResponses().getCount() > 0) {

            boolean hasUserResponded = UserContextCacheImpl.getInstance().hasAnsweredPoll(poll.getId());

            mCompletedPollText.setVisibility(View.VISIBLE);
            // Recent responders are listed only when the current user has not answered and the
            // recent-user list is non-null and non-empty.
            if (poll.getResponses().getRecentUsers() != null && !(poll.getResponses().getRecentUsers().isEmpty()) && !hasUserResponded) {
                mResponders.bindData(poll.getResponses().getRecentUsers(), mTrackerViewSet);
                mResponders.setVisibility(View.VISIBLE);
            }
            else {
                mResponders.setVisibility(View.GONE);
            }

            if(hasUserResponded) {
                mCompletedPollUser.setVisibility(View.VISIBLE);
                mCompleteCheckmark.setVisibility(View.VISIBLE);
                int numResponses = poll.getResponses().getCount();

                // The count includes the current user, so the others number numResponses minus
                // one: with 4 responses the text uses the plural for 3 people.
                if (numResponses == 1) {
                    mCompletedPollText.setText(getResources().getString(R.string.you_completed_this_poll));
                } else {
                    mCompletedPollText.setText(getResources().getString(R.string.you_and_x_people_completed_this_poll,getResources().getQuantityString(R.plurals.people,numResponses-1,numResponses-1)));
                }

                mPollName.setTypeface(null, Typeface.ITALIC);
                mPollName.setTextColor(mPrimaryColor);
            }
            else {
                mCompletedPollUser.setVisibility(View.GONE);
                mCompleteCheckmark.setVisibility(View.GONE);
                // A user who has not answered sees the x_people_just_took_this_poll message while
                // the poll is still open and the x_people_completed_this_poll message after the
                // end date.
                if(poll.getEndDate().after(current)) {
                    mCompletedPollText.setText(getResources().getString(R.string.x_people_just_took_this_poll, getResources().getQuantityString(R.plurals.people,poll.getResponses().getCount(),poll.getResponses().getCount())));
                }
                else {
                    mCompletedPollText.setText(getResources().getString(R.string.x_people_completed_this_poll, getResources().getQuantityString(R.plurals.people,poll.getResponses().getCount(),poll.getResponses().getCount())));
                }

                // Typeface and colour are reset here because an earlier setPoll call on this card
                // may have made the name italic and primary-coloured.
                mPollName.setTypeface(null, Typeface.NORMAL);
                mPollName.setTextColor(getResources().getColor(R.color.text_color));
            }
        } else {
            mCompletedPollText.setVisibility(View.GONE);
            mCompletedPollUser.setVisibility(View.GONE);
            mCompleteCheckmark.setVisibility(View.GONE);
            mResponders.setVisibility(View.GONE);
        }
    }


    public void moveNameLayoutToBottom() {
        // RelativeLayout.LayoutParams.removeRule exists only from API 17, so on older devices the
        // layout is left as inflated.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            RelativeLayout.LayoutParams nameLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            nameLayoutParams.removeRule(RelativeLayout.BELOW);
            mCompletedLayout.setLayoutParams(nameLayoutParams);

            RelativeLayout.LayoutParams completedLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Each step builds fresh params, so rules from the inflated layout are replaced rather
            // than edited.
            completedLayoutParams.addRule(RelativeLayout.BELOW,mCountdownText.getId());
            mCompletedLayout.setLayoutParams(completedLayoutParams);

            RelativeLayout.LayoutParams textPaddingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textPaddingParams.addRule(RelativeLayout.BELOW,mResponders.getId());
            mNameLayout.setLayoutParams(textPaddingParams);
        }
    }


    /**
     * Order matters: ButterKnife.inject binds the annotated fields from the view added just
     * before, and every later line here dereferences those fields.
     */
    private void setup() {
        addView(inflate(mContext, getLayoutIdToInflate(), null));
        ButterKnife.inject(this);

        // Kept in a field because setPoll reuses it for the name of a poll the user has answered.
        mPrimaryColor = UIUtils.getPrimaryColor(mContext);
        mActionButton.setTextColor(mPrimaryColor);
        mActionButtonDivider.setBackgroundColor(mPrimaryColor);
        mCompleteCheckmark.setImageDrawable(UIUtils.colorImageDrawables(R.drawable.session_added,mContext,mPrimaryColor));

        // The current user's avatar is bound once here; setPoll only toggles its visibility.
        mCompletedPollUser.setUserData(StateManager.getUser(mContext), 1, mTrackerViewSet);
        mResponders.setShowOverflow(false);
    }

    private void startPollActivity(Poll poll) {
        Intent pollIntent = PollFragmentActivity.createIntent(mContext, poll);
        mContext.startActivity(pollIntent);
    }

    /**
     * After the end date the button offers view_results; while the poll is open it shows
     * poll_card_open_no_responses when there are no responses, view_results if the current user
     * has answered, and poll_card_open_some_responses otherwise.
     */
    private void setActionButtonText(Poll poll) {
        if(poll.getEndDate().before(new Date())) {
            mActionButton.setText(R.string.view_results);
        } else {
            if(poll.getResponses() == null || poll.getResponses().getCount() == 0) {
                mActionButton.setText(R.string.poll_card_open_no_responses);
            } else {
                boolean hasUserResponded = UserContextCacheImpl.getInstance().hasAnsweredPoll(poll.getId());
                if(hasUserResponded) {
                    mActionButton.setText(R.string.view_results);
                } else {
                    mActionButton.setText(R.string.poll_card_open_some_responses);
                }
            }
        }
    }
}
