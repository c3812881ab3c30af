/*
 * Compound LinearLayout that draws the header of a user profile: photo, name, title, company, one
 * action button and three social buttons. Each constructor goes through init, which inflates the
 * layout into this view, binds the children and sets a top padding. setUser stores the user and
 * calls updateViews, which fills every child from that user, chooses what the action button does
 * and records analytics impressions. The host has to forward onActivityResult and
 * unRegisterFBCallback so that the Facebook button can finish and release its login callback.
 */
package me.welretor.ui.user.profilev2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.action.TextCollector;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.Utils;
import me.welretor.job.ApiJobManager;
import me.welretor.job.MailUserJob;
import me.welretor.model.User;
import me.welretor.ui.linkedinprofileimporter.CreateProfileActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.views.CircularPersonView;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.StringUtils;

public class ProfileHeroShotView extends LinearLayout {

    /**
     * Value in dp; init converts it to pixels for the top padding, and isHeroShotImageVisible
     * reads that padding back.
     */
    public static final int PADDING_TOP = 24;
    /**
     * Filled by the application's inject call in init; mailUser uses it to queue message jobs.
     */
    @Inject ApiJobManager mApiJobManager;

    protected View mRootView;
    private Context mContext;
    private User mUser;

    /**
     * Package-private so that the view injector can assign these fields directly.
     */
    @InjectView(R.id.hero_shot_img) CircularPersonView mUserImg;
    @InjectView(R.id.hero_shot_button) ColoredButton mButton;
    @InjectView(R.id.hero_shot_name) TextView mName;
    @InjectView(R.id.hero_shot_title) TextView mTitle;
    @InjectView(R.id.hero_shot_company) TextView mCompany;
    @InjectView(R.id.hero_shot_linkedin) LinkedinSocialButton mLinkedin;
    @InjectView(R.id.hero_shot_twitter) TwitterSocialButton mTwitter;
    @InjectView(R.id.hero_shot_facebook) FacebookSocialButton mFacebook;

    public ProfileHeroShotView(Context context) {
        this(context, null);
    }

    public ProfileHeroShotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors delegate here, so init runs exactly once for any way the view is
     * built.
     */
    public ProfileHeroShotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * There is no null check; updateViews reads the user immediately, and the click listeners read
     * it again later.
     */
    public void setUser(User user){
        mUser = user;
        updateViews();
    }

    public void setTwitterButtonEnabled(boolean set) {
        if (set) {
            mTwitter.setEnabled();
        } else {
            mTwitter.setDisabled();
        }
    }

    public void setLinkedinButtonEnabled(boolean set) {
        if (set) {
            mLinkedin.setEnabled();
        } else {
            mLinkedin.setDisabled();
        }
    }

    public void setFacebookButtonEnabled(boolean set) {
        if (set) {
            mFacebook.setEnabled();
        } else {
            mFacebook.setDisabled();
        }
    }

    /**
     * True while the photo has no measured height yet, or while this view's Y is above the photo
     * height plus the top padding. For example, with a 200px photo and 72px padding (24dp at
     * density 3), a Y of 250 gives true because 250 < 272, and a Y of 300 gives false.
     */
    public boolean isHeroShotImageVisible() {
        return (mUserImg.getHeight() == 0) || getY() < mUserImg.getHeight() + getPaddingTop();
    }

    public void unRegisterFBCallback() {
        mFacebook.unRegisterFBCallback();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFacebook.onActivityResult(requestCode, resultCode, data);
    }

    private void init(Context context) {
        WelreTorApplication.getInstance().inject(this);
        mContext = context;

        // Because this view is passed as root, the inflated children are attached to it and the
        // call returns this view, so mRootView is the layout itself.
        mRootView = inflate(mContext, R.layout.profile_view_hero_shot, this);
        // Must come after inflate, because the ids are looked up among the children that were just
        // attached.
        ButterKnife.inject(this);
        setOrientation(VERTICAL);
        setPadding(0, UIUtils.convertDPtoPX(PADDING_TOP, mContext), 0, 0);
    }

    protected void updateViews() {
        mRootView.setBackgroundColor(UIUtils.getPrimaryColor(mContext));

        // The same darker shade at factor .7f is used for the initials circle here and for the
        // action button.
        mUserImg.setUserData(mUser, 1, "profile");
        setupActionButton();
        mUserImg.updateTextCircleBackgroundColor(UIUtils.getDarkerPrimaryColorWithHSB(mContext, .7f));

        // Each update replaces the listener. The tap is ignored when the image URL is blank or
        // points to a no-face image.
        mUserImg.setOnClickListener(new OnClickListener() {
            @Override
            @TargetApi(21)
            public void onClick(View v) {
                if (StringUtils.isNotBlank(mUser.getImageUrl()) && !Utils.isUrlNoFaceImage(mUser.getImageUrl())) {
                    Intent intent = FullProfileImageFragmentActivity.createIntent(mContext, mUser.getImageUrl());

                    if (Utils.isLollipopOrHigher()) {
                        // The shared-element transition casts the context, so on Lollipop or later
                        // this view must live inside an Activity.
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((Activity) mContext,
                                mUserImg,
                                mContext.getString(R.string.profile_image_transition));
                        mContext.startActivity(intent, options.toBundle());
                    } else {
                        mContext.startActivity(intent);
                    }
                    trackProfileImageAction();
                }
            }
        });
        // An impression is recorded on every updateViews call where the user has an image URL,
        // including repeated setUser calls.
        if (StringUtils.isNotBlank(mUser.getImageUrl())) {
            trackUserImageImpression();
        }

        mName.setText(mUser.getName());

        // Blank title and blank company are set to GONE, not hidden, so they take up no space in
        // the vertical layout.
        if (StringUtils.isNotBlank(mUser.getTitle())) {
            mTitle.setVisibility(VISIBLE);
            mTitle.setText(mUser.getTitle());
        } else {
            mTitle.setVisibility(GONE);
        }

        if (StringUtils.isNotBlank(mUser.getCompany())) {
            mCompany.setVisibility(VISIBLE);
            mCompany.setText(mUser.getCompany());
        } else {
            mCompany.setVisibility(GONE);
        }

        mTwitter.setup(mUser, "profile");
        mLinkedin.setup(mUser, "profile");
        mFacebook.setup(mUser, "profile");

        // Social button impressions are counted only when someone views another user's profile.
        if (!Utils.isCurrentUser(mUser, mContext)) {
            trackSocialButtonImpression();
        }
    }

    private void trackSocialButtonImpression() {
        // Networks are added in the fixed order facebook, twitter, linkedIn. The list may be
        // empty, and the impression is tracked anyway.
        List<String> networkArray = new ArrayList<>();

        if(mUser.isOAuthConnectedToFacebook()) {
            networkArray.add("facebook");
        }
        if(mUser.isOAuthConnectedToTwitter()) {
            networkArray.add("twitter");
        }
        if(mUser.isOAuthConnectedToLinkedIn()) {
            networkArray.add("linkedIn");
        }
        MetricBuilder.create()
            .setMetricType("impression")
            .addMetadata("View", "profile")
            .addMetadata("Networks", networkArray)
            .setIdentifier("profileSocialNetworkButton")
            .track();
    }

    private void setupActionButton() {
        // The button is made visible first because a previous update may have left it GONE in the
        // last branch.
        mButton.setVisibility(VISIBLE);
        mButton.setFontFamily("sans-serif-light");
        mButton.setTextSize(16f);

        // The signed-in user's own profile always shows Edit Profile, whatever the messaging
        // settings are.
        if (Utils.isCurrentUser(mUser, mContext)) {
            mButton.setData(mContext.getString(R.string.edit_profile), UIUtils.getDarkerPrimaryColorWithHSB(mContext,.7f), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent editProfileIntent = CreateProfileActivity.createProfileActivityIntent(mContext);
                    mContext.startActivity(editProfileIntent);
                    trackEditProfileAction();
                }
            });
            mButton.setDrawableLeft(R.drawable.ic_edit_profile);

        } else if (CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.MESSAGING_ENABLED) && mUser.isAllowMessaging()) {
            // Reached only for another user's profile when the cloud setting enables messaging and
            // that user allows messages; in any other case the button is hidden.
            mButton.setData(mContext.getString(R.string.send_message), UIUtils.getDarkerPrimaryColorWithHSB(mContext,.7f), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the text is confirmed, the submit metric is tracked before the message
                    // job is queued. The super call keeps the base handling of the collected text.
                    TextCollector textCollector = new TextCollector(mContext) {
                        @Override
                        protected void onTextCollected(String shoutMessage) {
                            super.onTextCollected(shoutMessage);
                            trackSendPrivateMessage();
                            mailUser(shoutMessage);
                        }
                    };
                    textCollector.show(R.string.profile_mail_shouter_title, R.string.profile_mail_shouter_done, R.string.profile_mail_shouter_cancel);
                    // Recorded as soon as the dialog opens, before any text exists;
                    // trackSendPrivateMessage records the actual submit.
                    trackSendMessageAction();
                }
            });
            mButton.setDrawableLeft(R.drawable.ic_send_message);
        } else {
            mButton.setVisibility(GONE);
        }
    }

    /**
     * Queues the job in the background and returns at once; this view does not see the job's
     * result.
     */
    private void mailUser(String mailMessage) {
        mApiJobManager.addJobInBackground(new MailUserJob(mUser.getUserId(),mailMessage));
    }

    private void trackUserImageImpression() {
        MetricBuilder.create()
            .setMetricType("impression")
            .setIdentifier("profilePicture")
            .addMetadata("UserId", mUser.getUserId())
            .track();
    }

    private void trackProfileImageAction() {
        MetricBuilder.create()
            .setMetricType("action")
            .setIdentifier("profilePictureButton")
            .addMetadata("UserId", mUser.getUserId())
            .addMetadata("View", "profile")
            .track();
    }

    private void trackEditProfileAction() {
        MetricBuilder.create()
            .setMetricType("action")
            .setIdentifier("editProfileButton")
            .addMetadata("View", "profile")
            .track();
    }

    private void trackSendMessageAction() {
        MetricBuilder.create()
            .setMetricType("action")
            .setIdentifier("startSendMessage")
            .addMetadata("UserId", mUser.getUserId())
            .addMetadata("View", "profile")
            .track();
    }

    private void trackSendPrivateMessage() {
        MetricBuilder.create()
            .setMetricType("action")
            .setIdentifier("submitSendMessage")
            .addMetadata("UserId", mUser.getUserId())
            .addMetadata("View", "profile")
            .track();
    }
}
