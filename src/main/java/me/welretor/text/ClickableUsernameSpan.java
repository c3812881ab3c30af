/*
 * Link-styled span that draws in the app's primary colour with the default typeface and, when
 * clicked, opens the profile screen for its user and activity ids.
 */
package me.welretor.text;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;

public class ClickableUsernameSpan extends ClickableSpan {

	private Context mContext;
	private String 	mUserId;
	private String 	mActivityId;
	private int 	mLinkTextColor;
	
	public ClickableUsernameSpan(Context context, String userId, String activityId)
	{
		// Keeping only the application context means the span does not retain the context it was
		// given.
		mContext = context.getApplicationContext();
		mUserId = userId;
		mActivityId = activityId;
		mLinkTextColor = UIUtils.getPrimaryColor(mContext);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(mLinkTextColor);
		ds.setTypeface(Typeface.DEFAULT);
	}

	@Override
	public void onClick(View widget) {
		// Both stored ids go to the profile intent; the activity id may link the profile to a feed
		// entry.
		Intent profileIntent = ProfileDisplayFragmentActivity.createProfileActivityIntent(mUserId, mContext, mActivityId);
		mContext.startActivity(profileIntent);
	}
}
