/*
 * Shows the stored user's profile card and offers two buttons, one opening CreateProfileActivity
 * through its LinkedIn intent and one through its plain intent. Whichever screen opens, this
 * activity closes afterwards and passes that screen's result code to its own caller. If no user
 * with a non-blank id is stored, it logs out instead. Field display, account prefill and
 * photo-upload broadcasts are delegated to ProfileDetailsUtils, whose receiver is registered in
 * onResume and removed in onPause. View and button metrics are tracked with MetricBuilder.
 */
package me.welretor.ui.linkedinprofileimporter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.image.Utils;
import me.welretor.model.User;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

public class LinkedInProfileActivity extends Activity {
    @InjectView(R.id.hero_shot_first_name)
    TextView mFirstName;
    @InjectView(R.id.hero_shot_last_name)
    TextView mLastName;
    @InjectView(R.id.linkedin_button)
    Button linkedInbutton;
    @InjectView(R.id.manual_create_textview)
    TextView manualCreate;
    @InjectView(R.id.hero_shot_title)
    TextView mTitle;
    @InjectView(R.id.hero_shot_company)
    TextView mCompany;
    @InjectView(R.id.profile_pic_view)
    CircularPersonView mProfilePhotoImageView;
    private User mUser;
    private MetricSessionHandler mMetricSessionHandler;
    private Context mContext;
    private ProfileDetailsUtils mProfileDetailsUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMetricSessionHandler = MetricSessionHandler.getInstance(this);
        setContentView(R.layout.linkedin_layout);
        // Everything below needs a stored user whose id is non-blank; otherwise the session is
        // ended through Utils.logout and the helper, context and listeners are never set up.
        mUser = StateManager.getUser(this);
        if (mUser != null && !StringUtils.isBlank(mUser.getUserId())) {
            mContext = this;
            mProfileDetailsUtils = new ProfileDetailsUtils(mUser,this);
            // initialize must run before setupUI because it creates the PhotoPicker that the photo
            // click listener relies on.
            mProfileDetailsUtils.initialize();

            // Views must be injected before the listeners and setters below touch them.
            ButterKnife.inject(this);
            linkedInbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = CreateProfileActivity.createProfileActivityLinkedInIntent(mContext);
                    // Request code 3 is never checked; onActivityResult treats every returning
                    // result the same way.
                    startActivityForResult(intent, 3);
                    trackImportAction("linkedin");
                }
            });
            manualCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = CreateProfileActivity.createProfileActivityIntent(mContext);
                    startActivityForResult(intent, 3);
                    trackImportAction("manual");
                }
            });

            // No menu is handed to the helper, so setupUI attaches no text watchers and its
            // done-item updates do nothing here.
            mProfileDetailsUtils.setFirstName(mFirstName);
            mProfileDetailsUtils.setLastName(mLastName);
            mProfileDetailsUtils.setTitle(mTitle);
            mProfileDetailsUtils.setCompany(mCompany);
            mProfileDetailsUtils.setProfilePhotoImageView(mProfilePhotoImageView);
            mProfileDetailsUtils.setupUI();
            trackView();
        } else {
            Utils.logout(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the child screen's result code, for example RESULT_OK or RESULT_CANCELED, to
        // whoever started this activity, then closes this screen.
        setResult(resultCode);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so photo-upload broadcasts are handled only
        // while this screen is in the foreground.
        mProfileDetailsUtils.registerPhotoReceiver();
        mMetricSessionHandler.onAppReturnedToForeground();
    }

    @Override
    public void onPause() {
        super.onPause();
        mProfileDetailsUtils.unRegisterPhotoReceiver();
    }

    @Override
    public void onBackPressed() {
        // Back always reports a cancelled result to the caller.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reports a background transition only when the whole app has left the foreground;
        // onResume reports the return.
        if (Utils.isApplicationBroughtToBackground()) {
            mMetricSessionHandler.onAppInBackGround();
        }
    }
    private void trackView() {
        MetricBuilder.create().setIdentifier("eventProfileChoice").setMetricType("view").track();
    }

    private void trackImportAction(String Type) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("createProfileButton")
                .addMetadata("Type", Type)
                .addMetadata("View", "eventProfileChoice")
                .track();
    }
}
