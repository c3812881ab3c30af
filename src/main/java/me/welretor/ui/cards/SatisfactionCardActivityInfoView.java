/*
 * Shows a satisfaction-survey card with a row of smiley ratings and a line of text that fades
 * between prompts. The constructor injects dependencies and views, sets up the text switcher and
 * its fades, and registers with the shared user-context cache; onDetachedFromWindow unregisters
 * it. renderSingleItem logs an impression. If the cache holds an answer for the survey, it shows
 * that answer with the submitted text; otherwise it waits for a pick, which queues a background
 * SatisfactionJob and logs an action metric. Each cache update re-initialises the smileys from
 * whether the survey has been answered.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;
import butterknife.InjectView;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCache;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cache.UserContextCacheListener;
import me.welretor.job.ApiJobManager;
import me.welretor.job.SatisfactionJob;
import me.welretor.model.Satisfaction;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.util.LogUtils;
import me.welretor.views.DDSmileyBar;
import me.welretor.views.activityfeed.ActivityInfoView;

/**
 * This view is used to capture satisfaction survey
 */
public class SatisfactionCardActivityInfoView extends ActivityInfoView implements UserContextCacheListener {
    private static final String TAG = LogUtils.getTag(SatisfactionCardActivityInfoView.class);
    private Context mContext;

    @InjectView(R.id.satisfaction_card_text)
    TextSwitcher mSatisfactionCardText;

    @InjectView(R.id.satisfaction_card_user_rating)
    DDSmileyBar mUserRating;

    /**
     * Filled by the application's inject call in the constructor and used to queue the survey
     * answer.
     */
    @Inject
    ApiJobManager apiJobManager;

    private UserContextCache mUserContextCache;
    private Animation mFadeInAnim;
    private Animation mFadeOutAnim;
    /**
     * The survey from the last valid render; it stays null until then, which
     * userContextCacheUpdated checks.
     */
    private Satisfaction satisfactionCard;
    /**
     * The last smiley the user picked; sendActionMetrics reads it, so it must be set before that
     * call.
     */
    private int mUserChosenRating;

    public SatisfactionCardActivityInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WelreTorApplication.getInstance().inject(this);
        // Views are bound right after super, so the layout must be in place by then; the switcher
        // setup below uses the bound fields.
        ButterKnife.inject(this);
        mContext = context;
        mFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        mFadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        // The factory must be set before any setText, since TextSwitcher switches between views
        // that this factory creates.
        setupTextSwitcherViewFactory();
        mSatisfactionCardText.setInAnimation(mFadeInAnim);
        mSatisfactionCardText.setOutAnimation(mFadeOutAnim);

        mUserContextCache = UserContextCacheImpl.getInstance();
        // The listener stays registered for as long as the view is attached.
        mUserContextCache.addListener(this);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.satisfaction_card;
    }

    @Override
    protected void renderSingleItem(ActivityFeedItem feedItem) {
        if (feedItem == null || feedItem.getActivityContext() == null) {
            return;
        }
        satisfactionCard = feedItem.getActivityContext().getSatisfaction();
        sendImpressionMetrics(satisfactionCard);
        if (mUserContextCache.hasRatedSatisfaction(satisfactionCard.getItemId())) {
            // The stored answer is text and is parsed here, so a non-numeric stored value throws
            // NumberFormatException.
            int rating = Integer.parseInt(UserContextCacheImpl.getInstance().getSatisfactionResponse(satisfactionCard.getItemId()));
            mSatisfactionCardText.setText(getResources().getString(R.string.satisfaction_card_submitted_text));
            mUserRating.setUserSelectedRating(rating);
        } else {
            // Passes true, the same value userContextCacheUpdated passes while the survey is still
            // unanswered.
            mUserRating.initViews(mContext, true);
            mSatisfactionCardText.setText(getResources().getString(R.string.satisfaction_card_how_text));
            mUserRating.setOnRatingChangeListener(new DDSmileyBar.OnRatingChangeListener() {
                @Override
                public void onRatingChanged(int rating) {
                    // Stored first so that sendActionMetrics reports this pick.
                    mUserChosenRating = rating;
                    mSatisfactionCardText.setText(getResources().getString(R.string.satisfaction_card_submitted_text));
                    // The answer is only queued as a background job; the submitted text is already
                    // shown before the job runs.
                    sendSatisfactionResponse(satisfactionCard.getItemId(), mUserChosenRating);
                    sendActionMetrics(satisfactionCard);
                }
            });
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mUserContextCache.removeListener(this);
    }

    @Override
    public void userContextCacheUpdated() {
        // Redraws and re-lays out the card before re-initialising the smileys for the new cache
        // state.
        invalidate();
        requestLayout();
        if (satisfactionCard != null) {
            mUserRating.initViews(getContext(), !mUserContextCache.hasRatedSatisfaction(satisfactionCard.getItemId()));
        } else {
            mUserRating.initViews(getContext(), true);
        }
    }

    /**
     * Used to setup mSatisfactionCardText TextSwitcher's viewFactory.
     */
    private void setupTextSwitcherViewFactory() {
        // TextSwitcher asks this factory for its two child views and fades between them on each
        // setText, so both share these text settings.
        mSatisfactionCardText.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView t = new TextView(mContext);
                // The plain-float setTextSize uses scaled pixels, so this is 18sp.
                t.setTextSize(18);
                t.setTextColor(Color.BLACK);
                t.setGravity(Gravity.CENTER_HORIZONTAL);
                t.setTypeface(null, Typeface.NORMAL);
                return t;
            }
        });
    }

    private void sendActionMetrics(Satisfaction satisfactionCard) {
        // The rating comes from the mUserChosenRating field, not from a parameter.
        MetricBuilder.create().setMetricType("action").setIdentifier("satisfactionButton").addMetadata("Rating", mUserChosenRating)
                .addMetadata("SatisfactionId", satisfactionCard.getItemId()).track();

    }

    private void sendImpressionMetrics(Satisfaction satisfactionCard) {
        MetricBuilder.create().setMetricType("impression").setIdentifier("satisfactionCard").addMetadata("SatisfactionId", satisfactionCard.getItemId()).track();
    }

    private void sendSatisfactionResponse(long satisfactionId, int rating) {
        // The job is queued through the job manager rather than run here, so this returns before
        // the answer is sent.
        apiJobManager.addJobInBackground(new SatisfactionJob(satisfactionId, rating));
    }
}
