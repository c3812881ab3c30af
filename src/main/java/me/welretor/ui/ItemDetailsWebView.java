/*
 * WebView for item detail HTML. Construction installs an ItemDetailsWebViewClient and UTF-8 as the
 * default text encoding. Callers then load HTML fragments, which are unescaped and wrapped in a
 * body with no margin or padding.
 */
package me.welretor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import me.welretor.R;

import org.apache.commons.lang3.StringEscapeUtils;

public class ItemDetailsWebView extends WebView{

	private Context mContext;
	
	public ItemDetailsWebView(Context context) {
		this(context, null);
    }

    public ItemDetailsWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemDetailsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public void loadCardBackgroundColor() {
    	setBackgroundColor(0x00000000); // for transparency
        // The transparent color set just before is replaced here by the card background resource,
        // so the view takes on the card's light color.
        setBackgroundResource(R.color.cardview_light_background);
    }
	
    public void loadDataWithoutDefaultPadding (String data){
    	// Entities are unescaped before wrapping, so stored text such as &lt;p&gt; renders as a
    	// real paragraph tag instead of showing literally.
    	loadDataWithBaseURL(null, "<body style='margin:0;padding:0;'>" + StringEscapeUtils.unescapeHtml4(data) + "</body>", "text/html", "UTF-8", null);
    }
    
    private void init(Context c) {
    	mContext = c;
    	this.setWebViewClient(new ItemDetailsWebViewClient(mContext));
    	this.getSettings().setDefaultTextEncodingName("utf-8");
    }
}
