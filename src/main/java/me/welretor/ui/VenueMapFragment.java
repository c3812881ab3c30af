/*
 * Loads an OAuth-signed venue map page in the base web fragment and exposes a JavaScript object
 * named AndroidMapHandler. The injected script sets the page's click handler to call this object
 * with an item id. The click becomes a view intent for that item's URI, which the hosting
 * navigation activity opens.
 */
package me.welretor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.db.tables.ItemTable;

import org.apache.commons.lang3.StringUtils;

/**
 * This fragment shows the venue map in a web view and opens the item
 * the user clicks on
 */
public class VenueMapFragment extends BaseCustomWebFragment {

	private static final String MAP_TEMPLATE = "/map.aspx";
	private static final boolean OAUTH_SIGN = true;

	private MapJsi mMapJsiImpl = new MapJsi() {
		// The annotation is what exposes click to page scripts. The host must be a
		// BaseNavigationDrawerFragmentActivity, or the cast fails.
		@JavascriptInterface
		public void click(int itemId) {
			Uri uri = ItemTable.buildItemUri(String.valueOf(itemId));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			((BaseNavigationDrawerFragmentActivity)getActivity()).openActivityOrFragment(intent);
		}
	};

	@Override
	public String getViewTrackerConstant() {
		return "map";
	}

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected String getUrltoLoad() {
		// A non-blank "ARGS" extra becomes the itemid query: "17" yields the base URL plus
		// "/map.aspx?itemid=17" before signing. A null, empty or whitespace value adds no query.
		String url = WelreTorApplication.getInstance().getWebviewUrl() + MAP_TEMPLATE;
		Intent mIntent = BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(getArguments());
		if (!StringUtils.isBlank(mIntent.getStringExtra("ARGS"))){
			url += "?itemid=" + mIntent.getStringExtra("ARGS");
		}
		return ServerApi.signWithOauth(url);
	}

	@Override
	protected String getJavaScriptFunctionToLoad() {
		return "javascript:setClickHandler(function(itemId) { AndroidMapHandler.click(itemId); });";
	}

	@Override
	@JavascriptInterface
	protected Object getJavascriptInterFace() {
		return mMapJsiImpl;
	}

	@Override
	@JavascriptInterface
	protected String getJavaScriptInterfaceName() {
		return "AndroidMapHandler";
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	interface MapJsi {
		void click(int itemId);
	}
}
