/*
 * Shows a user's profile screen, taking the user id from the last path segment of the "ARGS" URI
 * argument. onCreate fires server sync requests, and onActivityCreated then starts a loader whose
 * ProfileV2ViewModel result builds a tabbed pager under a hero header sized to a share of the
 * screen height. Scrolling in a tab moves a sticky tab indicator, aligns the other tabs to it, and
 * slides a small toolbar avatar in or out depending on whether the hero image is still visible.
 * The options menu depends on whose profile it is: a follow toggle for other users, a notification
 * counter for the current user. Between onCreate and onDestroy the fragment is registered on the
 * default EventBus to receive notification counts and social network state.
 */
package me.welretor.ui.user.profilev2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.events.NotificationCountUpdateEvent;
import me.welretor.events.SocialNetworkStateUpdatedEvent;
import me.welretor.image.Utils;
import me.welretor.job.ApiJobManager;
import me.welretor.job.FollowerJob;
import me.welretor.model.User;
import me.welretor.notifications.NotificationsManager;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.PagerSlidingTabStrip;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.ui.views.parallexedtabs.StickyFragmentHelper;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;
import me.welretor.ui.views.parallexedtabs.StickyTabsIndicator;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the scroll listener for its sticky tab pages and as the loader callbacks for the profile
 * data.
 */
public class ProfileV2Fragment extends BaseFragment implements StickyScrollListener, LoaderManager.LoaderCallbacks<ProfileV2ViewModel> {
	/**
	 * Id passed to restartLoader in loadUserData, so any earlier loader under this id is replaced.
	 */
	private static final int USER_PROFILE_LOADER = 202;
	/**
	 * Share of the screen height given to the hero header; a 1920 px screen gives (int) (1920 *
	 * 0.65) = 1248 px.
	 */
	public static final double SCREEN_PROPORTION = 0.65;

	@Inject
	ApiJobManager mApiJobManager;

	/**
	 * Stays null on the current user's own profile and until the menu is created, which is why
	 * updateFollowMenuItem checks it.
	 */
	private MenuItem mFollowMenuItem;
	/**
	 * Read from the cache only for other users, then flipped on each tap right after the follow
	 * job is queued, without waiting for the job's result.
	 */
	private boolean mIsFollowing;
	private Context mContext;
	private String mUserId;
	private ProfileV2PagerAdapter mUserPagerAdapter;
	private Animation mSlideOutBottomAnimation;
	private Animation mSlidingUpAnimation;
	@InjectView(R.id.dockable_indicator) StickyTabsIndicator mStickyTabsIndicator;
	@InjectView(R.id.profile_v2_hero_layout) ProfileHeroShotView mHeroShotContainer;
	@InjectView(R.id.user_profile_v2_view_pager) ViewPager mUserViewPager;
	@InjectView(R.id.user_profile_v2_pager_indicator) PagerSlidingTabStrip mPagerSlidingTabStrip;
	/**
	 * Created along with the fragment, and used to post loader results as a separate task.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Built in initToolbarUserImg when the options menu is created, so it is null before that and
	 * callers check it.
	 */
	CircularPersonView mToolbarUserImg;
	private float mCurrentScrollPosition;
	/**
	 * Computed in onCreate and applied in onCreateView, which runs later in the lifecycle.
	 */
	public int heroViewHeight;
	private User mUser;
	/**
	 * Makes sure the first tab is tracked only once, when the pager adapter is first built.
	 */
	private boolean shouldTrackInitialTab = true;
	private MenuItem mNotificationCount;
	private NotificationCountButton mNotificationCountButton;
	private MenuItem mUserImageMenuItem;

	/**
	 * EventBus calls onEventMainThread methods on the main thread; isAdded skips events that
	 * arrive while the fragment is detached.
	 */
	public void onEventMainThread(NotificationCountUpdateEvent notificationCountUpdateEvent) {
		if(isAdded())
			updateNotificationMenuItem(notificationCountUpdateEvent.getCount());
	}

	public void onEventMainThread(SocialNetworkStateUpdatedEvent socialNetworkStateUpdatedEvent) {
		User user = socialNetworkStateUpdatedEvent.getUser();

		// Social buttons are updated only when the event's user is the signed-in user.
		if (Utils.isCurrentUser(user.getUserId(), mContext)) {
			if (user.isOAuthConnectedToFacebook())
				mHeroShotContainer.setFacebookButtonEnabled(true);
			else mHeroShotContainer.setFacebookButtonEnabled(false);
			if (user.isOAuthConnectedToTwitter())
				mHeroShotContainer.setTwitterButtonEnabled(true);
			if (user.isOAuthConnectedToLinkedIn())
				mHeroShotContainer.setLinkedinButtonEnabled(true);
		}
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with unregister in onDestroy.
		EventBus.getDefault().register(this);

		// Fills the @Inject field mApiJobManager.
		WelreTorApplication.getInstance().inject(this);

		setHasOptionsMenu(true);

		heroViewHeight = (int) (UIUtils.getScreenHeightInPx(getActivity()) * SCREEN_PROPORTION);

		if (getArguments() != null && StringUtils.isNotBlank(getArguments().getString("ARGS")))
			mUserId = Uri.parse(getArguments().getString("ARGS")).getLastPathSegment();

		// Without an id the screen shows an error and finishes, and none of the later setup,
		// animations included, runs.
		if (StringUtils.isEmpty(mUserId)) {
			Toast.makeText(getActivity(), R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
			getActivity().finish();
		} else {
			// Sync requests are sent before the loader starts in onActivityCreated.
			triggerDataSync();

			// On the user's own profile the follow state is not looked up and stays false.
			if (!Utils.isCurrentUser(mUserId, getActivity()))
				mIsFollowing = UserContextCacheImpl.getInstance().isFollowing(mUserId);

			mSlidingUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_bottom);
			mSlidingUpAnimation.setDuration(getResources().getInteger(R.integer.v3_animation_duration_fast));
			mSlidingUpAnimation.setInterpolator(mContext, android.R.anim.accelerate_decelerate_interpolator);
			mSlideOutBottomAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_bottom);
			mSlideOutBottomAnimation.setDuration(getResources().getInteger(R.integer.v3_animation_duration_fast));
			mSlideOutBottomAnimation.setInterpolator(mContext, android.R.anim.accelerate_decelerate_interpolator);
			// The slide-out only animates; the avatar becomes invisible at its end, and
			// onPrepareOptionsMenu then hides the menu item.
			mSlideOutBottomAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					mToolbarUserImg.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
		}

	}
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loader starts here, once the activity exists, and it reads mUserId, which onCreate
		// has already set.
		loadUserData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		mHeroShotContainer.unRegisterFBCallback();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.profile_v2_fragment_view, container, false);

		ButterKnife.inject(this, view);

		// ButterKnife must inject the views first, because setHeroViewHeight uses
		// mHeroShotContainer.
		setHeroViewHeight();

		return view;

	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.user_img_menu_item, menu);
		// The avatar must exist before it is set as the action view; the item starts hidden and is
		// shown only by scrolling.
		initToolbarUserImg();
		mUserImageMenuItem = menu.findItem(R.id.menu_user_img);
		mUserImageMenuItem.setActionView(mToolbarUserImg);
		mUserImageMenuItem.setVisible(false);
		// Only one of these two branches runs, so the menu gets either the follow item or the
		// notification item.
		if (!Utils.isCurrentUser(mUserId, getActivity())) {
			inflater.inflate(R.menu.follow_menu_item, menu);
			mFollowMenuItem = menu.findItem(R.id.menu_follow);
			updateFollowMenuItem();
		}
		if (Utils.isCurrentUser(mUserId, getActivity())) {
			inflater.inflate(R.menu.notification_menu_item, menu);
			mNotificationCount = menu.findItem(R.id.menu_notification_count);
			// Kept in a field so that later NotificationCountUpdateEvents can update it through
			// updateNotificationMenuItem.
			mNotificationCountButton = new NotificationCountButton(mContext);
			mNotificationCount.setActionView(mNotificationCountButton);
			NotificationsManager notificationManager = new NotificationsManager(getActivity());
			notificationManager.getNotificationCount();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Once the slide-out has made the avatar invisible, its menu item is hidden on the next
		// menu preparation.
		if (mToolbarUserImg != null && mToolbarUserImg.getVisibility() == View.INVISIBLE)
			mUserImageMenuItem.setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item falls through to the superclass; the return value always comes from
		// super.
		if (item.getItemId() == R.id.menu_follow) {
			mApiJobManager.addJobInBackground(new FollowerJob(mUserId));
			mIsFollowing = !mIsFollowing;
			updateFollowMenuItem();

			// Tracker
			trackFollowButtonTap();

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onScrollChanged(float offsetY) {
		// Passing true skips the page being scrolled, because it already sits at this offset.
		updateScrollPosition(offsetY, true);
	}

	@Override
	public int getCurrentPageIndex() {
		// Returns 0 until ButterKnife has injected the pager.
		return mUserViewPager == null ? 0 : mUserViewPager.getCurrentItem();
	}

	@Override
	public Loader<ProfileV2ViewModel> onCreateLoader(int id, Bundle args) {
		// The loader is given the id parsed in onCreate.
		return new ProfileV2Loader(mContext, mUserId);
	}

	@Override
	public void onLoadFinished(Loader<ProfileV2ViewModel> loader, final ProfileV2ViewModel data) {
		if (isAdded()) {
			// Posting runs the UI work as a separate main-thread task instead of inside the loader
			// callback.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// status 3 marks a failed load
					if (data == null || data.status == 3) {
						// Missing data while offline shows a toast and closes the screen; while
						// online the screen is left as it is.
						if (!Utils.isNetworkConnected(getActivity())) {
							Toast.makeText(getActivity(), R.string.unable_to_get_data, Toast.LENGTH_SHORT).show();
							getActivity().finish();
						}
					} else {
						// Stored so that a toolbar avatar built later, when the menu is recreated,
						// gets the loaded user.
						mUser=data.user;
						initProfile(data);
						mHeroShotContainer.setUser(data.user);
						// The avatar is null if the options menu has not been created yet.
						if(mToolbarUserImg!=null) {
							mToolbarUserImg.setUserData(data.user, 1, getViewTrackerConstant());
						}
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed on to the hero view as well.
		mHeroShotContainer.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLoaderReset(Loader<ProfileV2ViewModel> loader) {}

	@Override
	protected void trackFragmentView() {
		// IsFollowing is sent as null on the user's own profile, where no follow state applies.
		MetricBuilder.create()
				.setMetricType("view")
				.setIdentifier("profile")
				.addMetadata("UserId", mUserId)
				.addMetadata("IsFollowing", (Utils.isCurrentUser(mUserId,mContext)) ? null : Boolean.valueOf(mIsFollowing))
				.track();
	}

	private void triggerDataSync() {
		// Only the getUserById request reports through this receiver; the follower and following
		// requests pass null.
		SyncStatusUpdaterFragment mSyncStatusUpdaterFragment = new SyncStatusUpdaterFragment();
		mSyncStatusUpdaterFragment.setCallback(new UserApiCallback());

		ServerApi.getUserById(mUserId, mSyncStatusUpdaterFragment.getReceiver());
		ServerApi.getUserFollowedBy(mUserId, null);
		ServerApi.getUserFollowing(mUserId, null);
	}

	private void loadUserData() {
		getLoaderManager().restartLoader(USER_PROFILE_LOADER, null, this);
	}

	/**
	 * All three callbacks are empty; being static, the class keeps no reference to the fragment.
	 */
	private static class UserApiCallback implements SyncStatusUpdaterFragment.OnFinishedCallback {

		@Override
		public void onSuccess(Bundle resultData) {}

		@Override
		public void onError(Bundle resultData) {}

		@Override
		public void onRunning() {}

	}

	/**
	 * Sets the icon to match mIsFollowing and does nothing while the follow item is absent.
	 */
	private void updateFollowMenuItem() {
		if (mFollowMenuItem != null) {
			if (mIsFollowing) {
				mFollowMenuItem.setIcon(R.drawable.ic_following);
			} else {
				mFollowMenuItem.setIcon(R.drawable.ic_follow);
			}
		}
	}

	private void updateNotificationMenuItem(int notificationCount)
	{
		// Counts are shown only on the current user's own profile, and only once the menu has
		// created the button.
		if(Utils.isCurrentUser(mUserId,mContext) && mNotificationCountButton != null) {
			mNotificationCountButton.setup(notificationCount,"profile");
		}
	}

	private void initToolbarUserImg() {
		// Inflated with no parent; it gets its layout when it is set as the menu item's action
		// view.
		mToolbarUserImg = (CircularPersonView) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.user_image_toolbar, null);
		mToolbarUserImg.setContainerMinDimen((int) getResources().getDimension(R.dimen.actionbar_compat_button_width));
		mToolbarUserImg.setUserData(mUser, 1,getViewTrackerConstant());
		mToolbarUserImg.shouldHandleClicks(false);
		// A tap scrolls every page to the top, including the current one because ignoreCurrentPage
		// is false, then selects the first tab and hides the avatar.
		mToolbarUserImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scroll back to the top manually
				updateScrollPosition(0, false);
				mUserViewPager.setCurrentItem(0);
				hideToolbarUserImg();
			}
		});
		mToolbarUserImg.updateTextCircleBackgroundColor(UIUtils.getDarkerPrimaryColorWithHSB(mContext, 0.7f));
	}

	private void showToolbarUserImg() {
		// The check on visibility keeps repeated scroll events from restarting the slide-in.
		if (mUserImageMenuItem != null && mToolbarUserImg.getVisibility() != View.VISIBLE) {
			mUserImageMenuItem.setVisible(true);
			mToolbarUserImg.setVisibility(View.VISIBLE);
			mToolbarUserImg.clearAnimation();
			mToolbarUserImg.startAnimation(mSlidingUpAnimation);
		}
	}

	private void hideToolbarUserImg() {
		// Only starts the slide-out; the listener set in onCreate makes the avatar invisible when
		// it ends.
		if (mUserImageMenuItem != null && mToolbarUserImg.getVisibility() == View.VISIBLE) {
			mToolbarUserImg.clearAnimation();
			mToolbarUserImg.startAnimation(mSlideOutBottomAnimation);
		}
	}

	@SuppressWarnings("deprecation")
	private void setHeroViewHeight() {
		// The cast requires the hero view's parent to be a LinearLayout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeroShotContainer.getLayoutParams();
		lp.height = heroViewHeight;
		mHeroShotContainer.setLayoutParams(lp);
		mHeroShotContainer.setBackgroundColor(UIUtils.getPrimaryColor(getActivity()));
	}

	private void initProfile(ProfileV2ViewModel data) {
		// The first load builds the adapter and wires the tab strip; later loads only pass the new
		// data to the existing adapter.
		if (mUserPagerAdapter == null) {
			// Keeps up to two pages on each side of the current one alive, so their sticky helpers
			// stay registered for scroll syncing.
			mUserViewPager.setOffscreenPageLimit(2);
			mUserPagerAdapter = new ProfileV2PagerAdapter(getChildFragmentManager(), this, getActivity(), data);
			mUserViewPager.setAdapter(mUserPagerAdapter);
			mPagerSlidingTabStrip.setViewPager(mUserViewPager);
			mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

				@Override
				public void onPageSelected(int position) {
					trackTab(position);
				}

				@Override
				public void onPageScrollStateChanged(int state) {}
			});

			if (shouldTrackInitialTab) {
				trackTab(0);
				shouldTrackInitialTab = false;
			}

		} else {
			mUserPagerAdapter.updateData(data);
		}

	}

	/**
	 * Each tab is attached to a fragment.  Similar to how onResume works when stacking Activities we need to track this its screen
	 * @param pos the position of the tab currently visible
	 */
	private void trackTab(int pos){
		// The helper is null when no fragment has registered for that position.
		StickyFragmentHelper stickyHelper = mUserPagerAdapter.getRegisteredStickyFragmentHelper(pos);
		if(stickyHelper != null){
			stickyHelper.trackStickyTabFragment(mUserId);
		}
	}

	private void updateScrollPosition(float offsetY, boolean ignoreCurrentPage) {
		mStickyTabsIndicator.moveToYCoordinate(offsetY);
		mCurrentScrollPosition = offsetY;

		// Before the first load there is no adapter, so only the indicator moves.
		if (mUserPagerAdapter != null && mUserViewPager != null) {
			// Get all the registered fragments and sync Y up
			int pages = mUserPagerAdapter.getCount();
			for (int i = 0; i < pages; i++)
			{
				// Skip the page we're on only if flag is true
				if (i != mUserViewPager.getCurrentItem() || !ignoreCurrentPage) {
					StickyFragmentHelper stickyHelper = mUserPagerAdapter.getRegisteredStickyFragmentHelper(i);
					if (stickyHelper != null) {
						// Every page is aligned to the indicator's own scroll value rather than to
						// the raw offsetY.
						stickyHelper.syncScroll(mStickyTabsIndicator.getCurrentIndicatorScroll());
					}
				}
			}
		}

		// Avatar visibility is checked again after every scroll.
		updateToolbarImageVisibility();
	}

	private void updateToolbarImageVisibility(){
		if(mHeroShotContainer.isHeroShotImageVisible())
		{
			hideToolbarUserImg();
		} else{
			showToolbarUserImg();
		}

	}

	// Tracker
	private void trackFollowButtonTap() {
		// Runs after mIsFollowing has been flipped, so ToggledTo reports the new state.
		MetricBuilder.create()
				.setMetricType("action")
				.addMetadata("View", "profile")
				.addMetadata("UserId", mUserId)
				.addMetadata("ToggledTo", mIsFollowing ? "on" : "off")
				.setIdentifier("followButton")
				.track();
	}
}
