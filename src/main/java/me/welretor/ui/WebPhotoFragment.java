/*
 * Shows the photo feed page in the base web fragment, signed with OAuth. It exposes a JavaScript
 * object named AndroidPhotoHandler, which the injected script registers as the page's click
 * handler. A click that carries a check-in id opens the comments screen for the matching activity
 * id. The options menu adds a take-photo action, and view tracking records the unsigned feed URL.
 */
package me.welretor.ui;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import java.util.Locale;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * This fragment shows the photo feed in a web view and opens the comments
 * of the photo the user clicks on
 */
public class WebPhotoFragment extends BaseCustomWebFragment {

	private static final String PHOTO_TEMPLATE = "/photofeed.aspx";

	private PhotoJsi mPhotoJsiImpl = new PhotoJsi() {
		@JavascriptInterface
		public void click(String checkInId, String imageUrl) {
			// Blank ids are ignored. An id that already starts with "chk-" in any case, such as
			// "CHK-12", is used as the activity id; any other id, such as "12", is converted by
			// createActivityIdFromCheckinId.
			if(StringUtils.isNotBlank(checkInId)) {
                String activityId = checkInId;
                if(!checkInId.toLowerCase(Locale.US).startsWith("chk-")) {
                    activityId = ActivityFeedItem.createActivityIdFromCheckinId(checkInId);
                }
				Intent intent = CheckinCommentsFragmentActivity.createIntent(getActivity(), null, activityId, null, false);
				startActivity(intent);
			}
		}
	};

	@Override
	protected String getUrltoLoad() {
		String url = WelreTorApplication.getInstance().getWebviewUrl()
				+ PHOTO_TEMPLATE;
		// log the url before it is signed so the OAuth parameters stay out of the log
		DDLog.e("photofeed", url);
		url = ServerApi.signWithOauth(url);
		return url;
	}

	@Override
	protected String getJavaScriptFunctionToLoad() {
		return "javascript:setClickHandler(function(checkInId,imageUrl) { AndroidPhotoHandler.click(checkInId, imageUrl); });";
	}

	@Override
	protected Object getJavascriptInterFace() {
		return mPhotoJsiImpl;
	}

	@Override
	protected String getJavaScriptInterfaceName() {
		return "AndroidPhotoHandler";
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.photo_feed_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		// The take-photo item starts UpdateFragmentActivity; every other item goes to the base
		// class.
		if (item.getItemId() == R.id.menu_take_photo) {
			Intent intent = new Intent(getActivity(),
					UpdateFragmentActivity.class);
			startActivity(intent);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public String getViewTrackerConstant() {
		return "photofeed";
	}
	
	@Override
	protected void trackFragmentView() {
		// The metric carries the unsigned feed URL, built here again rather than taken from
		// getUrltoLoad, so no OAuth parameters reach tracking.
		if (getViewTrackerConstant() != null)
			MetricBuilder.create().setMetricType("view").addMetadata("Url", WelreTorApplication.getInstance().getWebviewUrl() + PHOTO_TEMPLATE).setIdentifier(getViewTrackerConstant()).track();
	}

	interface PhotoJsi {
		void click(String checkInId, String imageUrl);
	}
}
