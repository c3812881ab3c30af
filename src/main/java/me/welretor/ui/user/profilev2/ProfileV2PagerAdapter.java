/*
 * Supplies the three profile tabs (about, activity feed and networking) to a sticky-header pager.
 * Each instantiated fragment gets the shared scroll listener and is recorded by position through a
 * weak reference, so the host can reach its StickyFragmentHelper. updateData swaps the model and
 * calls notifyDataSetChanged. The pager then calls getItemPosition for each live fragment, and
 * fragments that are BaseProfileV2Fragment receive the new model there.
 */
package me.welretor.ui.user.profilev2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import me.welretor.R;
import me.welretor.ui.views.parallexedtabs.StickyFragmentHelper;
import me.welretor.ui.views.parallexedtabs.StickyPagerAdapter;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;

public class ProfileV2PagerAdapter extends StickyPagerAdapter {
    public static final int PROFILE_TAB_COUNT = 3;
    private StickyScrollListener mScrollListener;
    private Context mContext;
    private ProfileV2ViewModel mProfileV2ViewModel;
    /**
     * Weak references keep this map from holding fragments alive. Entries are removed in
     * destroyItem.
     */
    private SparseArray<WeakReference<StickyFragmentHelper>> mRegisteredFragment = new SparseArray<>();

    public ProfileV2PagerAdapter(FragmentManager fm, StickyScrollListener listener, Context context, ProfileV2ViewModel profileV2ViewModel) {
        super(fm, listener);
        mScrollListener = listener;
        mContext = context;
        mProfileV2ViewModel = profileV2ViewModel;
    }

    /**
     * Returns null when no fragment is registered at that position or when the fragment has been
     * collected.
     */
    public StickyFragmentHelper getRegisteredStickyFragmentHelper(int position) {
        return mRegisteredFragment.get(position) != null ? mRegisteredFragment.get(position).get() : null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Every pager fragment must implement StickyFragmentHelper, or the cast throws. The
        // listener is set on each instantiation, including fragments the FragmentManager already
        // holds.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        ((StickyFragmentHelper) fragment).setFragmentScrollListener(mScrollListener);
        mRegisteredFragment.put(position, new WeakReference<>((StickyFragmentHelper) fragment));
        return fragment;
    }

    @Override
    protected Fragment getPagerFragment(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = ProfileV2AboutFragment.createInstance(mProfileV2ViewModel);
                break;
            case 1:
                // This tab is built from the user id alone, not from the model.
                ProfileV2ActivityFeedFragment profileV2ActivityFeedFragment = ProfileV2ActivityFeedFragment.newInstance(mProfileV2ViewModel.userId);
                fragment = profileV2ActivityFeedFragment;
                break;
            case 2:
                ProfileV2NetworkingFragment profileV2NetworkingFragment = ProfileV2NetworkingFragment.createInstance(mProfileV2ViewModel);
                fragment = profileV2NetworkingFragment;
                break;
            default:
                // getCount keeps positions within 0 to 2, so this is reached only when a caller
                // passes any other position.
                throw new IllegalArgumentException("User profile Cannot have more then three tabs");
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return PROFILE_TAB_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String string;
        switch (position) {
            case 0:
                string = mContext.getString(R.string.about);
                break;
            case 1:
                string = mContext.getString(R.string.activity);
                break;
            case 2:
                string = mContext.getString(R.string.Networking);
                break;
            default:
                // Unlike getPagerFragment, an unknown position yields an empty title instead of
                // throwing.
                string = "";
                break;
        }
        return string;
    }

    @Override
    public int getItemPosition(Object object) {
        // Used as the hook that pushes the current model into each live fragment. Whatever super
        // returns decides whether the page is kept.
        if (object instanceof BaseProfileV2Fragment) {
            ((BaseProfileV2Fragment) object).updateData(mProfileV2ViewModel);
        }
        return super.getItemPosition(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mRegisteredFragment.remove(position);
        super.destroyItem(container, position, object);
    }

    void updateData(ProfileV2ViewModel profileV2ViewModel) {
        mProfileV2ViewModel = profileV2ViewModel;
        // Causes getItemPosition to run for each live fragment, which delivers the new model.
        notifyDataSetChanged();
    }
}
