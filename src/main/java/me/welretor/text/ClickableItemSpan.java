/*
 * Link-styled span that draws in the app's primary colour with the default typeface and, when
 * clicked, opens the item details screen for its item and activity ids.
 */
package me.welretor.text;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.util.UIUtils;

public class ClickableItemSpan extends ClickableSpan {
	
	private Context mContext;
	private String mItemId;
	private String mActivityId;
	private int mLinkTextColor;
	
	public ClickableItemSpan(Context context, String itemId, String activityId)
	{
		mContext = context;
		mItemId = itemId;
		mActivityId = activityId;
		// The colour is resolved once here, not on every redraw.
		mLinkTextColor = UIUtils.getPrimaryColor(mContext);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(mLinkTextColor);
		ds.setTypeface(Typeface.DEFAULT);
	}

	@Override
	public void onClick(View widget) {
		Intent intent =ItemDetailsFragmentActivity.createItemDetailsIntent(mItemId, mContext, mActivityId);
		// Starting an activity from a context that is not an activity requires this flag.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

}
