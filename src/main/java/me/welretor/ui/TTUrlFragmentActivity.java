package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Opens the micro app a tt:// or dd:// address names ({@link TTUrlFragment} finds its grid entry).
 */
public class TTUrlFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static final String TT_URL = "ttUrl";

    public static Intent createIntent(Context context, String ttUrl) {
        Intent intent = new Intent(context, TTUrlFragmentActivity.class);
        intent.putExtra(TT_URL, ttUrl);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        return TTUrlFragment.createFragment(getIntent().getStringExtra(TT_URL));
    }
}
