package me.welretor.ui.user.profilev2;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.image.Utils;
import me.welretor.model.User;

import org.apache.commons.lang3.StringUtils;

/**
 * A social network button of the profile's hero shot. On the signed-in user's own profile it shows whether the
 * network is connected and a tap connects or disconnects it; on another attendee's profile it is shown only when
 * that attendee connected the network, and a tap opens the attendee's page on the network.
 */
public abstract class BaseSocialButton extends ImageView implements View.OnClickListener {

    /**
     * Alpha of the not-connected look.
     */
    private static final float DISABLED_ALPHA = 0.4f;

    protected User mUser;
    protected Context mContext;
    protected String mViewTrackerConstant;
    /**
     * Follows the look last set, not isConnected(): a tap on the own profile disconnects only when
     * the button looks connected.
     */
    private boolean mConnectedLook;

    public BaseSocialButton(Context context) {
        this(context, null);
    }

    public BaseSocialButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseSocialButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // The button is its own click listener; another listener set later replaces onClick.
        setOnClickListener(this);
    }

    /**
     * @return the user's id or name on the network, if known
     */
    public abstract String getUserId();

    /**
     * @return whether the user connected the network
     */
    public abstract boolean isConnected();

    public abstract int getDrawableRes();

    public abstract void disconnectAccount();

    public abstract void connectAccount();

    public abstract void viewProfile();

    /**
     * @return the network's name for tracking
     */
    public abstract String getNetworkTrackerConstant();

    /**
     * @param user                the user whose profile shows the button
     * @param viewTrackerConstant the screen, for tracking
     */
    public void setup(User user, String viewTrackerConstant) {
        mUser = user;
        mViewTrackerConstant = viewTrackerConstant;
        updateView();
    }

    /**
     * Shows the button as connected.
     */
    public void setEnabled() {
        // Not View.setEnabled: the button stays clickable either way, only alpha and the connected
        // flag change.
        mConnectedLook = true;
        setAlpha(1f);
    }

    /**
     * Shows the button as not connected.
     */
    public void setDisabled() {
        mConnectedLook = false;
        setAlpha(DISABLED_ALPHA);
    }

    public void updateView() {
        // With no user the button is hidden and taps do nothing.
        if (mUser == null) {
            setVisibility(GONE);
            return;
        }
        setImageResource(getDrawableRes());
        // The own profile always shows the button, faded when not connected; another attendee's
        // shows it only when connected with a known id on the network.
        if (isOwnProfile()) {
            setVisibility(VISIBLE);
            if (isConnected()) {
                setEnabled();
            } else {
                setDisabled();
            }
        } else if (isConnected() && StringUtils.isNotBlank(getUserId())) {
            setVisibility(VISIBLE);
            setEnabled();
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Called with the result of an activity the button started; the own user may have changed, so the button is
     * drawn again from the stored user.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result redraws the button, whatever its codes. Only the own user is reloaded, and
        // a missing stored user keeps the current one.
        if (isOwnProfile()) {
            User storedUser = StateManager.getUser(mContext);
            if (storedUser != null) {
                mUser = storedUser;
            }
        }
        updateView();
    }

    @Override
    public void onClick(View v) {
        if (mUser == null) {
            return;
        }
        // Tracked as "connect", "disconnect" or "view", after the action has been started.
        String action;
        if (isOwnProfile()) {
            if (mConnectedLook) {
                action = "disconnect";
                disconnectAccount();
            } else {
                action = "connect";
                connectAccount();
            }
        } else {
            action = "view";
            viewProfile();
        }
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("socialNetworkButton")
                .addMetadata("Network", getNetworkTrackerConstant())
                .addMetadata("Action", action)
                .addMetadata("View", mViewTrackerConstant)
                .addMetadata("UserId", mUser.getUserId())
                .track();
    }

    protected boolean isOwnProfile() {
        return mUser != null && Utils.isCurrentUser(mUser, mContext);
    }
}
