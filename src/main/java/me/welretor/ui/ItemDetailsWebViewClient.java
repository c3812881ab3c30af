package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

import me.welretor.R;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.image.Utils;
import me.welretor.ui.phone.WebsiteFragmentActivity;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens the links tapped in an item's HTML description: the app's own tt:// and dd:// routes open their screen,
 * web links open in the app's web screen, and mailto:, tel: and other schemes go to the app that handles them.
 */
public class ItemDetailsWebViewClient extends WebViewClient {

    private final Context mContext;

    public ItemDetailsWebViewClient(Context context) {
        mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (StringUtils.isBlank(url)) {
            // Returning false leaves a blank url to the WebView's own handling.
            return false;
        }
        Intent intent = createIntentForUrl(mContext, url);
        if (intent != null && Utils.canIntentBeHandled(mContext, intent)) {
            mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.action_cannot_be_handled), Toast.LENGTH_SHORT).show();
        }
        // Every non-blank link is consumed here, even one no app can open, so the description's
        // WebView itself never navigates away.
        return true;
    }

    static Intent createIntentForUrl(Context context, String url) {
        String lowerUrl = url.trim().toLowerCase(Locale.US);
        if (lowerUrl.startsWith("tt://") || lowerUrl.startsWith("dd://")) {
            return RouteHelper.getIntentFromRoute(url.trim(), context, null);
        } else if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
            return WebsiteFragmentActivity.createIntent(context, url.trim());
        } else if (lowerUrl.startsWith("tel:")) {
            return new Intent(Intent.ACTION_DIAL, Uri.parse(url.trim()));
        } else if (lowerUrl.startsWith("mailto:")) {
            return new Intent(Intent.ACTION_SENDTO, Uri.parse(url.trim()));
        }
        // Any other scheme becomes a plain VIEW intent; the caller checks whether an app handles
        // it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
    }
}
