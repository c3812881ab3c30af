package me.welretor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import java.util.Locale;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.ui.phone.WebsiteFragmentActivity;

import org.apache.commons.lang3.StringUtils;

/**
 * The ABOUT micro app: the event's About page of its web site ({webviewUrl}/about.aspx, signed like the other event
 * pages). A link the page hands to AndroidAboutHandler.open opens in the app: a dd:// or tt:// route opens its
 * screen, a web address opens in the web page screen.
 */
public class AboutFragment extends BaseCustomWebFragment {

    private static final String ABOUT_TEMPLATE = "/about.aspx";

    private final AboutJsi mAboutJsiImpl = new AboutJsi() {
        @Override
        @JavascriptInterface
        public void open(String link) {
            // getActivity() is null while the fragment is detached. The link is dropped then.
            if (StringUtils.isBlank(link) || getActivity() == null) {
                return;
            }
            String lowerLink = link.trim().toLowerCase(Locale.US);
            Intent intent;
            if (lowerLink.startsWith("dd://") || lowerLink.startsWith("tt://")) {
                intent = RouteHelper.getIntentFromRoute(link.trim(), getActivity(), null);
            } else {
                intent = WebsiteFragmentActivity.createIntent(getActivity(), link.trim());
            }
            // The route helper can yield no intent, for example for an unknown route. Nothing
            // opens then.
            if (intent != null) {
                startActivity(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFlockActionBarTitle(R.string.about);
    }

    @Override
    public String getViewTrackerConstant() {
        return "about";
    }

    @Override
    protected String getUrltoLoad() {
        // Signed like the other event pages.
        return ServerApi.signWithOauth(WelreTorApplication.getInstance().getWebviewUrl() + ABOUT_TEMPLATE);
    }

    @Override
    protected String getJavaScriptFunctionToLoad() {
        // The page must define setLinkHandler. The object name in this script must equal
        // getJavaScriptInterfaceName().
        return "javascript:setLinkHandler(function(link) { AndroidAboutHandler.open(link); });";
    }

    @Override
    protected Object getJavascriptInterFace() {
        return mAboutJsiImpl;
    }

    @Override
    protected String getJavaScriptInterfaceName() {
        // Must match the name used in getJavaScriptFunctionToLoad().
        return "AndroidAboutHandler";
    }

    interface AboutJsi {
        void open(String link);
    }
}
