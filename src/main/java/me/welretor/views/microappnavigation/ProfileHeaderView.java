/*
 * A navigation drawer header that shows the current user's picture and name and a notification
 * count badge, with setters for its two click targets. The picture and name are filled only in the
 * constructor, from StateManager's user. The count is pushed in later through
 * setNotificationAmount.
 */
package me.welretor.views.microappnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.model.User;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

public class ProfileHeaderView  extends FrameLayout{
    
    private Context mContext;
    private TextView mNotificationCount;
    private int mNumberOfNotifications;
    private View mProfileHeader;

    public ProfileHeaderView(Context context) {
        this(context, null);
    }
    
    /**
     * Requires a current user, because getUser's result is dereferenced without a null check.
     */
    public ProfileHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(getContext()).inflate(R.layout.profile_header_layout, this, true);
        setBackgroundResource(R.drawable.global_nav_profile_background_selector);
        mProfileHeader=this.findViewById(R.id.global_nav_profile_container);
        CircularPersonView mCircularPersonView=(CircularPersonView) this.findViewById(R.id.global_nav_profile_picture);
        TextView mProfileTextView=(TextView)this.findViewById(R.id.global_nav_profile_name);
        mNotificationCount=(TextView)this.findViewById(R.id.global_nav_notification_count);
        // The badge background is the colored button drawable tinted with the app's primary color.
        mNotificationCount.setBackgroundDrawable(UIUtils.colorImageDrawablesAndMutate(R.drawable.button_colored_state, context, UIUtils.getPrimaryColor(context)));
        
        User user = StateManager.getUser(mContext);
        mCircularPersonView.setUserData(user, 1, null);
        
        // First and last names are joined with a space only when the last name is present, so a
        // user with only a last name gets a leading space.
        String profileName = StringUtils.EMPTY;
        if (StringUtils.isNotBlank(user.getFirstName())) {
            profileName += user.getFirstName();
        }
        if (StringUtils.isNotBlank(user.getLastName())) {
            profileName += " " + user.getLastName();
        }
        
        mProfileTextView.setText(profileName);
        
    }
    
    public void setNotificationOnClickListener(View.OnClickListener onClickListener){
        mNotificationCount.setOnClickListener(onClickListener);
    }
    
    /**
     * Stores the raw count for the getter but shows at most two digits: 150 displays as "99+" and
     * 42 as "42", while negative counts are shown as they are.
     */
    public void setNotificationAmount(int numberOfNotifications){
        mNumberOfNotifications=numberOfNotifications;
        if(numberOfNotifications>99)
            mNotificationCount.setText("99+");
        else
            mNotificationCount.setText(""+numberOfNotifications);
    }

    public void setProfileContainerOnClickListener(android.view.View.OnClickListener onClickListener) {
        mProfileHeader.setOnClickListener(onClickListener);
        
    }

    public int getmNumberOfNotifications() {
        return mNumberOfNotifications;
    }

}
