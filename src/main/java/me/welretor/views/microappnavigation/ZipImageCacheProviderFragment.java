package me.welretor.views.microappnavigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * A retained fragment without a view that keeps an object (the cache of the icons decoded from the assets zip)
 * across configuration changes of its activity.
 */
public class ZipImageCacheProviderFragment extends Fragment {

    private static final String TAG = "ZipImageCacheProviderFragment";

    private Object mObject;

    /**
     * @return the cache fragment of the given fragment manager, added to it the first time
     */
    public static ZipImageCacheProviderFragment findOrCreateCacheProviderFragment(FragmentManager fm) {
        ZipImageCacheProviderFragment fragment = (ZipImageCacheProviderFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new ZipImageCacheProviderFragment();
            // The fragment carries no saved state, so adding it after the activity saved its own
            // loses nothing.
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            try {
                // so that the next loader of the same activity finds this one
                fm.executePendingTransactions();
            } catch (IllegalStateException e) {
                // called while the fragment manager runs its transactions: the fragment is added with them
            }
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the fragment and its object survive the activity being recreated; a process
        // restart still loses the object.
        setRetainInstance(true);
    }

    public Object getObject() {
        return mObject;
    }

    public void setObject(Object object) {
        mObject = object;
    }
}
