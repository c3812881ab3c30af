/*
 * Base activity that hosts fragments under a themed toolbar and gives its subclasses shared
 * plumbing. On create it does one of two things. A drawer activity with no valid session is logged
 * out. Otherwise it inflates the layout from getLayoutToInflate, colors the toolbar and subscribes
 * to the event bus, where a purge-all-data event triggers logout. Lifecycle callbacks report
 * foreground and background transitions to the metrics session handler. While paused, the activity
 * listens for a suicide broadcast that finishes it, and back presses are offered to the fragment
 * in the root container first.
 */
package me.welretor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.events.PurgeAllDataEvent;
import me.welretor.image.Utils;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.NoNetworkConnectionFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CrashReportUtils;

public class BaseFragmentActivity extends AppCompatActivity {

    public static final String SUICIDE_ACTION = "me.welretor.suicide";

    /**
     * Packs an intent into fragment arguments. The data URI goes under the "_uri" key and every
     * extra is copied after it, so an extra that is itself named "_uri" overwrites the URI. A null
     * intent yields an empty bundle.
     */
    public static Bundle intentToFragmentArguments(Intent i) {
        Bundle arguments = new Bundle();
        if (i == null)
            return arguments;
        final Uri data = i.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }
        final Bundle extras = i.getExtras();
        if (extras != null) {
            arguments.putAll(i.getExtras());
        }
        return arguments;
    }

    /**
     * Reverses intentToFragmentArguments: "_uri" becomes the intent data and is then removed from
     * the extras, so only the other arguments remain as extras. A null bundle gives an empty
     * intent.
     */
    public static Intent fragmentArgumentsToIntent(
            Bundle arguments) {
        Intent intent = new Intent();
        if (arguments == null)
            return intent;
        final Uri data = arguments.getParcelable("_uri");
        if (data != null) {
            intent.setData(data);
        }
        intent.putExtras(arguments);
        intent.removeExtra("_uri");
        return intent;
    }

    /**
     * Captured in onCreateOptionsMenu and null until the options menu is first created.
     */
    protected Menu mOptionsMenu;
    /**
     * Non-null only between onPause and the next onResume or onDestroy, which unregister it and
     * clear the field.
     */
    protected android.content.BroadcastReceiver mSuicideReceiver;
    private MetricSessionHandler mMetricSessionHandler;

    public void setFlockActionBarTitle(int resId) {
        getSupportActionBar().setTitle(resId);
    }

    public void setFlockActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void setFlockActionBarDrawable(Drawable drawable) {
        getSupportActionBar().setBackgroundDrawable(drawable);
    }

    /**
     * Swaps the refresh item's action view for an indeterminate progress layout while refreshing
     * and clears it afterwards. Does nothing before the options menu exists or when the menu has
     * no refresh item.
     */
    public void updateRefreshStatus(boolean refreshing) {
        if (mOptionsMenu == null) {
            return;
        }

        final MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
        if (refreshItem != null) {
            if (refreshing) {
                refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            } else {
                refreshItem.setActionView(null);
            }
        }
    }

    /**
     * Event bus callback, delivered on the main thread once onCreate has registered the activity;
     * any purge of all data logs the user out.
     */
    public void onEventMainThread(PurgeAllDataEvent event) {
        Utils.logout(this);
    }

    /**
     * Only acts when the current layout contains the no-network fragment; the message is applied
     * after the frame is shown, and a null message is passed on unchanged.
     */
    public void showNetworkErrorFrame(@Nullable String err) {
        NoNetworkConnectionFragment networkErrorFrame = (NoNetworkConnectionFragment) getSupportFragmentManager()
                .findFragmentById(R.id.no_network_connection_fragment);

        if (networkErrorFrame != null) {
            networkErrorFrame.showNoNetworkErrorFrame();
            networkErrorFrame.setErrorMessageText(err);
        }
    }

    public void showNetworkErrorFrame() {
        showNetworkErrorFrame(null);
    }

    public void hideNetworkErrorFrame() {
        NoNetworkConnectionFragment networkErrorFrame = (NoNetworkConnectionFragment) getSupportFragmentManager()
                .findFragmentById(R.id.no_network_connection_fragment);

        if (networkErrorFrame != null) {
            networkErrorFrame.hideNoNetworkErrorFrame();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMetricSessionHandler = MetricSessionHandler.getInstance(this);

        // Drawer activities need both the logged-in flag and a stored user. Without either, the
        // activity logs out and skips the layout, toolbar and event bus setup below.
        if (this instanceof BaseNavigationDrawerFragmentActivity && (!StateManager.isLoggedIn(this) || StateManager.getUser(this) == null)) {
            // No valid session for a drawer activity: log out.
            Utils.logout(this);
        } else {
            setContentView(getLayoutToInflate());

            //setup the toolbar
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            String primaryTextColor = StateManager.getPrimaryColor(this);
            // The background color is resolved by UIUtils from the stored primary color and the
            // action bar background color resource.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(UIUtils.getCustomColor(primaryTextColor,R.color.action_bar_background,this)) );
            // The event bus rejects a second registration of the same subscriber, so registration
            // only happens when it is not already in place.
            if(!EventBus.getDefault().isRegistered(this)){
                EventBus.getDefault().register(this);
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating without a parent drops the layout root's own layout params; the View overload
        // below then makes the view fill the window.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The suicide receiver only listens while the activity is paused, so returning to the
        // foreground removes it before the metrics handler is told the app is visible again.
        if (mSuicideReceiver != null) {
            unregisterReceiver(mSuicideReceiver);
            mSuicideReceiver = null;
        }
        mMetricSessionHandler.onAppReturnedToForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A fresh receiver is registered on every pause. A broadcast with SUICIDE_ACTION finishes
        // this activity even though it is not in the foreground.
        mSuicideReceiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(SUICIDE_ACTION)) {
                    BaseFragmentActivity.this.finish();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(SUICIDE_ACTION);
        registerReceiver(mSuicideReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Covers an activity destroyed while still paused, so the receiver registered in onPause
        // does not stay registered.
        if (mSuicideReceiver != null) {
            unregisterReceiver(mSuicideReceiver);
            mSuicideReceiver = null;
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Background is only reported when the whole application, not just this activity, has left
        // the foreground.
        if(Utils.isApplicationBroughtToBackground()){
            mMetricSessionHandler.onAppInBackGround();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mOptionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is offered first to the fragment in the root container; if it returns true,
        // the key is consumed here. A fragment that throws is sent to crash reporting and treated
        // as not having handled the key.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.root_container);
        boolean fragmentHandledEventFirst=false;
        if(currentFragment!=null && keyCode == KeyEvent.KEYCODE_BACK){
            try {
                if(currentFragment instanceof BaseFragment){
                    fragmentHandledEventFirst = ((BaseFragment)currentFragment).onBackButtonPressed(keyCode);
                }else if(currentFragment instanceof BaseListFragment){
                    fragmentHandledEventFirst = ((BaseListFragment)currentFragment).onBackButtonPressed(keyCode);
                }
            }catch (Exception e){
                CrashReportUtils.reportException(e);
            }
        }

        if (fragmentHandledEventFirst) {
            return true;
        } else {
            // Unhandled keys fall through to the default handling, which may finish the activity.
            // The background check is done first so the metrics handler sees the transition.
            if(keyCode==KeyEvent.KEYCODE_BACK && Utils.isApplicationBroughtToBackground()){
                mMetricSessionHandler.onAppInBackGround();
            }
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Derived classes can override this to supply a different layout to inflate
     *
     * @return The layout to inflate
     */
    protected int getLayoutToInflate() {
        return R.layout.base_fragment_container;
    }

}
