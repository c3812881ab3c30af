/*
 * Shows a compound row with an exhibitor name, booth level and booth location, plus a bookmark
 * toggle button. The constructor injects dependencies, inflates the layout and prepares two tinted
 * icons. setData then binds a row and wires the button. A click queues a BookMarkerJob for the
 * current item, refreshes the icon from UserContextCacheImpl's favorite state and records an
 * analytics event. Because setData replaces mItemId and the listener, one instance can be rebound
 * for any number of items.
 */
package me.welretor.ui.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.ui.util.UIUtils;

public class MapsBoothHeaderView extends RelativeLayout
{
	
	@Inject ApiJobManager mApiJobManager;
	
	private String mItemId;
	private Context mContext;
	private TextView mName, mLevel, mLocation;
	private ImageButton mBookmarkButton;

	private Drawable mAddToBookmarksDrawable;
	private Drawable mRemoveFromBookmarksDrawable;
	
	public MapsBoothHeaderView(Context context) {
	    this(context, null);
	}
	
	public MapsBoothHeaderView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    mContext = context;
	    // Injection fills mApiJobManager, which the bookmark click handler uses later.
	    WelreTorApplication.getInstance().getObjectGraph().inject(this);
	    // The layout is attached to this view, so the findViewById lookups below only work after
	    // this call.
	    LayoutInflater.from(getContext()).inflate(R.layout.maps_booth_header, this, true);	    
	    
	    mName = (TextView) findViewById(R.id.maps_booth_header_name);
	    mLevel = (TextView)findViewById(R.id.maps_booth_header_level);
	    mLocation = (TextView)findViewById(R.id.maps_booth_header_location);
	    mBookmarkButton = (ImageButton) findViewById(R.id.maps_booth_header_bookmark_button);
	    
	    this.setBackgroundColor(getResources().getColor(R.color.white));
	    this.setClickable(true);
	    
	    int primaryColor = UIUtils.getPrimaryColor(context);
	    
	    // Both icons are tinted once here, so each later icon update is just a setImageDrawable
	    // swap.
	    mAddToBookmarksDrawable = UIUtils.colorImageDrawables(R.drawable.map_bookmark_off, context, primaryColor);
	    mRemoveFromBookmarksDrawable = UIUtils.colorImageDrawables(R.drawable.map_bookmark_on, context, primaryColor);	    
	}
	
	public void setData(String exhibitorName, String boothLevel, String boothLocation, final String itemId){	
		mItemId = itemId;
		
		mName.setText(exhibitorName);
		mLevel.setText(boothLevel);
		mLocation.setText(getResources().getString(R.string.booth_x, boothLocation));
		updateBookmarkIcon();
	
		mBookmarkButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The job is queued in the background, and the icon is then redrawn from whatever
				// the cache reports at that moment.
				mApiJobManager.addJobInBackground(new BookMarkerJob(mItemId));
				updateBookmarkIcon();
				
				trackBookmarkAction();
			}
		});
	}

	public void updateBookmarkIcon() {
		// Before the first setData call, mItemId is null, so this does nothing.
		if(mItemId != null && mBookmarkButton != null){
			if(UserContextCacheImpl.getInstance().isFavorite(mItemId)){
				mBookmarkButton.setImageDrawable(mRemoveFromBookmarksDrawable);
			}
			else{			
				mBookmarkButton.setImageDrawable(mAddToBookmarksDrawable);
			}
		}
	}

		private void trackBookmarkAction(){
			// ToggledTo is "off" when the cache reports the item as a favorite and "on" otherwise;
			// it is read after the job has been queued.
			MetricBuilder.create()
			.setMetricType("action")
			.setIdentifier("bookmarkButton")
			.addMetadata("View", "map")
			.addMetadata("ItemId", mItemId)
			.addMetadata("Type", "item")
			.addMetadata("ToggledTo", UserContextCacheImpl.getInstance().isFavorite(mItemId) ? "off" : "on")
			.track();
		}

	
}
