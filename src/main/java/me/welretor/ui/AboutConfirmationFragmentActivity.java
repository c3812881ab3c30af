package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Shows the event's About page ({@link AboutFragment}); opened by the about route.
 */
public class AboutConfirmationFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, AboutConfirmationFragmentActivity.class);
    }

    @Override
    protected Fragment onCreatePane() {
        // Takes no arguments. The page address comes from the application's web view URL.
        return new AboutFragment();
    }
}
