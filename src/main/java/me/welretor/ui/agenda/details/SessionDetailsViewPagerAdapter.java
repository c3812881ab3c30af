/*
 * Supplies the session pager with up to three fixed fragments given by the caller: About at
 * position 0, Activity at 1 and Polls at 2, with matching titles from string resources. getCount
 * drops the Polls page when hasPolls is false, leaving only positions 0 and 1. Fragments that the
 * pager instantiates are kept by position for lookup through getRegisteredFragment, and the scroll
 * listener is passed to the StickyPagerAdapter base.
 */
package me.welretor.ui.agenda.details;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.ui.views.parallexedtabs.StickyPagerAdapter;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;

public class SessionDetailsViewPagerAdapter extends StickyPagerAdapter {

	private final SessionAboutFragment mSessionAboutFragment;
	private final SessionActivityFragment mSessionActivityFragment;
	private final SessionPollListFragment mSessionPollsFragment;
	private final boolean mHasPolls;

	public SessionDetailsViewPagerAdapter(FragmentManager fm, StickyScrollListener scrollListener, SessionAboutFragment sessionAboutFragment, SessionActivityFragment sessionEventsFragment, SessionPollListFragment sessionPollsFragment, boolean hasPolls) {
		super(fm, scrollListener);
		this.mSessionAboutFragment = sessionAboutFragment;
		this.mSessionActivityFragment = sessionEventsFragment;
		this.mSessionPollsFragment = sessionPollsFragment;
		this.mHasPolls = hasPolls;
	}

	/**
	 * Filled as the pager instantiates pages; entries are not removed here, so each position keeps
	 * the last fragment recorded for it.
	 */
	SparseArray<Fragment> registeredFragment = new SparseArray<Fragment>(3);
	private static final int MAX_FRAGMENT_COUNT = 3;// about, activity, polls

	public Fragment getRegisteredFragment( int position ){
		return registeredFragment.get(position);
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
	    Fragment item = (Fragment) super.instantiateItem( container, position);
	    // Records the fragment that the base returns for this position so that
	    // getRegisteredFragment can find it later.
	    registeredFragment.put(position, item);
	    return item;
	}

	@Override
	protected Fragment getPagerFragment(int position) {
		Fragment displayFragment;
		// Any position outside 0 to 2 falls back to the About fragment.
		switch (position) {
			case 0:
				displayFragment = mSessionAboutFragment;
				break;
			case 1:
				displayFragment = mSessionActivityFragment;
				break;
			case 2:
				displayFragment = mSessionPollsFragment;
				break;
			default:
				displayFragment = mSessionAboutFragment;
		}
		return displayFragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String title;
		// Mirrors the position mapping of getPagerFragment so that tab titles match their pages,
		// with the About title as the fallback.
		switch(position){
		case 0:
			title = WelreTorApplication.getInstance().getString(R.string.about);
			break;
		case 1:
			title = WelreTorApplication.getInstance().getString(R.string.activity);
			break;
		case 2:
			title = WelreTorApplication.getInstance().getString(R.string.polls);
			break;
		default:
			title = WelreTorApplication.getInstance().getString(R.string.about);
		}
		return title;
	}

	@Override
	public int getCount() {
		// Gives 3 pages with polls and 2 without; position 2 is then never shown, though its
		// fragment is still held.
		return mHasPolls ? MAX_FRAGMENT_COUNT : MAX_FRAGMENT_COUNT - 1;
	}
}
