package me.welretor.text;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.phone.UsersFragmentActivity;
import me.welretor.ui.util.UIUtils;

/**
 * Clickable span for a group of activities. When the user clicks it,
 * it opens a user list with the users who made the activities.
 */
public class ClickableUserListSpan extends ClickableSpan {
	
	private Context mContext;
	private int 	mLinkTextColor;
	
	// Activities whose source users are listed on click
	private List<ActivityFeedItem> mActivities;
		
	public ClickableUserListSpan(Context context, List<ActivityFeedItem> activities)
	{
		// Keeps the application context so the span does not hold on to an activity.
		mContext = context.getApplicationContext();
		mLinkTextColor = UIUtils.getPrimaryColor(mContext);
		mActivities = activities;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(mLinkTextColor);
		// Not calling super leaves out the underline ClickableSpan would draw.
		ds.setTypeface(Typeface.DEFAULT);
	}

	@Override
	public void onClick(View v) {
		
		List<String> ids = new ArrayList<String>();
		// One id per activity in list order; a user behind several activities appears more than
		// once, and an empty list gives no ids.
		for (ActivityFeedItem af :  mActivities){
			ids.add(af.getSource().getId());
		}
		
		Intent intent = UsersFragmentActivity.createUserListIntent(mContext, ids);
		mContext.startActivity(intent);
		
	}

}
