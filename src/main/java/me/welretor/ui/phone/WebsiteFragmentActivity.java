package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.WebSiteFragment;

/**
 * Shows a web page ({@link WebSiteFragment}) given by the extra "ARGS" (its address) and, optionally, "TITLE" (a
 * title text or a string resource id).
 */
public class WebsiteFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static final String ARGS = "ARGS";
    public static final String TITLE = "TITLE";
    private static final String REAL_URL = "realurl";

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, WebsiteFragmentActivity.class);
        intent.putExtra(ARGS, url);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        Intent intent = getIntent();
        String url = intent.getStringExtra(ARGS);
        String title = readTitle(intent);

        // the fragment reads its arguments as strings: keep the intent in that form too
        if (title != null) {
            // A resource id in TITLE is overwritten with its text here.
            intent.putExtra(TITLE, title);
        }
        // A realurl already in the intent wins; it is filled from ARGS only when missing.
        if (!intent.hasExtra(REAL_URL)) {
            intent.putExtra(REAL_URL, url);
        }

        Fragment fragment = WebSiteFragment.createFragment(url);
        Bundle args = fragment.getArguments();
        // The title is added to the bundle the fragment was created with.
        if (title != null) {
            args.putString(TITLE, title);
        }
        return fragment;
    }

    private String readTitle(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(TITLE)) {
            return null;
        }
        Object title = extras.get(TITLE);
        // TITLE may hold a string resource id; it is resolved to its text.
        if (title instanceof Integer) {
            return getString((Integer) title);
        }
        // Any other value becomes text through toString; a null value gives no title.
        return title != null ? title.toString() : null;
    }
}
