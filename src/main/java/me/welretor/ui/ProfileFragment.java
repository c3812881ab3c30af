/*
 * Shows one user's profile as a header above the activity feed list inherited from
 * ActivityFeedFragment. onCreate picks the user from the host activity's data URI, then the ARGS
 * argument, then the logged-in user. It shows a cancelable progress dialog and asks the server for
 * that user and both follow lists. Three cursor loaders, restarted on every resume, read the
 * stored results. Their rows fill the header's name, title, bio, image, follow and mail actions,
 * social links and follower/following counts. Follow and mail requests go through the injected job
 * manager, and mail job status comes back as toasts.
 */
package me.welretor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.ProfileFillerActivity;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.TextCollector;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.UserTable;
import me.welretor.image.Utils;
import me.welretor.job.ApiJobManager;
import me.welretor.job.FollowerJob;
import me.welretor.job.JobStatusEvent;
import me.welretor.job.MailUserJob;
import me.welretor.model.User;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.BadgesFragmentActivity;
import me.welretor.ui.phone.ConnectionsFragmentActivity;
import me.welretor.ui.phone.WebsiteFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.UserHelper;
import me.welretor.views.SubtitleTextConfig;
import me.welretor.views.SubtitleWithTextViews;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Claims three loader ids of its own and hands every other loader id to the inherited feed, so the
 * feed list keeps working under the profile header.
 */
public class ProfileFragment extends ActivityFeedFragment {
  /**
   * Key of the argument bundle that stores the activity ID.
   */
  public static final String ACTIVITY_ID = "ACTIVITY_ID";
  /**
   * Key for a URI string. createProfileFragmentInstance stores a user-by-id content URI under it,
   * and the social link buttons reuse it to pass a web address to WebsiteFragmentActivity.
   */
  public static final String ARGS = "ARGS";
  /**
   * Loader ids kept distinct from each other. onCreateLoader, onLoadFinished and onLoaderReset
   * handle exactly these three and delegate any other id to the parent.
   */
  private static final int USER_DETAILS_LOADER = 400;
  private static final int FOLLOWERS_COUNT_LOADER = 700;
  private static final int FOLLOWING_COUNT_LOADER = 600;
  private Activity mActivity;
  private ProgressDialog mDialog;
  /**
   * Arguments converted to an Intent in onCreate. When its data URI is set, that URI replaces the
   * query URI of all three loaders.
   */
  private Intent intent;
  /**
   * Seeded from the user context cache in onCreate and flipped locally on each follow click. It
   * chooses the follow button's label and icon.
   */
  private boolean isFollowing = false;
  private String userId;
  /**
   * Set by updateUser on each user-details load, or directly in onCreate when no URI names a user.
   * getUser returns it.
   */
  private User user;
  private String mActivityId;
  private View headerView;
  private ImageView profileImage;
  /**
   * Headless fragment whose receiver is handed to ServerApi.getUserById. Its callback closes the
   * progress dialog.
   */
  private SyncStatusUpdaterFragment mSyncStatusUpdaterFragment;
  private LinearLayout mProfileTextViewsHolderLayout;
  @Inject
  ApiJobManager mApiJobManager;
  /**
   * Found in onActivityCreated. The follower and following loaders write their row counts into
   * these views.
   */
  private View mFollowersMultilineCountView;
  private View mFollowingMultilineCountView;
  /**
   * Expand and collapse are shown one at a time, and they toggle mExpandableView in the header.
   */
  private View mExpandButton;
  private View mCollapseButton;
  private ViewGroup mExpandableView;

  /**
   * String.valueOf turns a null id into the text "null" instead of throwing. ACTIVITY_ID is not
   * set here, so mActivityId reads as null for fragments made this way.
   */
  public static Fragment createProfileFragmentInstance(String userId) {
    final ProfileFragment fragment = new ProfileFragment();
    final Bundle bundle = new Bundle();
    final String idStr = String.valueOf(userId);
    bundle.putString(ARGS, UserTable.buildGetByUserId(idStr).toString());
    fragment.setArguments(bundle);
    return fragment;
  }

  public User getUser() {
    return user;
  }

  /**
   * Only MailUserJob events for the shown user, compared case-insensitively, produce a toast.
   * SYNCING, ERROR and SYNC_COMPLETE each get their own message, and any other status shows
   * nothing.
   */
  public void onEventMainThread(JobStatusEvent jobStatusEvent) {
    if (jobStatusEvent.mJob instanceof MailUserJob) {
      final MailUserJob job = (MailUserJob) jobStatusEvent.mJob;
      if (job.mUserId.equalsIgnoreCase(getUser().getId())) {
        switch (jobStatusEvent.mApiSyncStatus) {
          case SYNCING:
            Toast.makeText(getActivity(), R.string.profile_mail, Toast.LENGTH_SHORT).show();
            break;
          case ERROR:
            Toast.makeText(getActivity(), R.string.generic_error_message, Toast.LENGTH_SHORT).show();
            break;
          case SYNC_COMPLETE:
            Toast.makeText(getActivity(), R.string.profile_mail_sent, Toast.LENGTH_SHORT).show();
            break;
        }
      }
    }
  }

  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mActivity = getActivity();
    mActivityId = getArguments().getString(ACTIVITY_ID);
    // Injection fills mApiJobManager before any follow or mail click can queue a job.
    WelreTorApplication.getInstance().inject(this);
    // Wrapping the arguments in an Intent lets the ARGS extra and data URI be read as they would
    // be from an activity.
    intent = BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(getArguments());

    setHasOptionsMenu(true);
    // The host activity's data URI takes priority over the ARGS extra. For a URI whose last
    // segment is 42, userId becomes "42".
    Uri uri = mActivity.getIntent().getData();
    if (uri == null) {
      final String args = intent.getStringExtra(ARGS);
      if (args != null) {
        uri = Uri.parse(args);
      }
    }

    // With no URI from either source, the logged-in user is shown, and user is known before any
    // load finishes.
    if (uri == null) {
      user = StateManager.getUser(mActivity);
      userId = user.getId();
    } else {
      userId = uri.getLastPathSegment();
    }
    // The follow state is read here so the action buttons built later show the right label.
    isFollowing = UserContextCacheImpl.getInstance().isFollowing(userId);

    // The dialog is shown before the sync starts, so the sync callbacks and the first user load
    // have something to dismiss.
    showProgressDialog();

    // When no updater exists yet, one is created, given a callback and added without a view under
    // an empty tag. In both branches the sync request then uses its receiver.
    if (mSyncStatusUpdaterFragment == null) {
      mSyncStatusUpdaterFragment = new SyncStatusUpdaterFragment();
      mSyncStatusUpdaterFragment.setCallback(new SyncStatusUpdaterFragment.OnFinishedCallback() {

        @Override
        public void onSuccess(Bundle resultData) {
          // Success dismisses only a dialog still on screen. onLoadFinished may already have
          // closed it.
          if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
          }
        }

        @Override
        public void onRunning() {
        }

        @Override
        public void onError(Bundle resultData) {
          if (mDialog != null) {
            mDialog.dismiss();
          }
        }
      });
      // The updater fragment is committed before the sync request reads its receiver.
      getFragmentManager().beginTransaction().add(mSyncStatusUpdaterFragment, "").commit();
      triggerUserDataSync();
    } else {
      triggerUserDataSync();
    }

    // Rebuilding the menu lets onPrepareOptionsMenu compare against the userId resolved above.
    getActivity().supportInvalidateOptionsMenu();
  }

  @Override
  public void onResume() {
    super.onResume();
    // restartLoader rather than initLoader, so every resume queries the user and both follow lists
    // again.
    getLoaderManager().restartLoader(USER_DETAILS_LOADER, null, this);
    getLoaderManager().restartLoader(FOLLOWERS_COUNT_LOADER, null, this);
    getLoaderManager().restartLoader(FOLLOWING_COUNT_LOADER, null, this);

    MetricBuilder
        .create()
        .setMetricType("view")
        .setIdentifier("profile")
        .addMetadata("UserId", userId)
        .track();
  }

  /**
   * Adds listview header
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // The header is inflated without a parent and gets its list layout params when added to the
    // ListView below.
    headerView = mActivity.getLayoutInflater().inflate(R.layout.profile_details_listview_header, null);
    // The app's primary color tints the activity separator and the activity label.
    int linkColor = UIUtils.getPrimaryColor(mActivity);
    headerView.findViewById(R.id.activity_seperator).setBackgroundDrawable(new ColorDrawable(linkColor));
    ((TextView) headerView.findViewById(R.id.activity_text)).setTextColor(linkColor);
    mExpandableView = (ViewGroup) headerView.findViewById(R.id.expandable_view_profile_details_linearLayout);
    mExpandButton = headerView.findViewById(R.id.expand_button_profile_details_textView);
    mCollapseButton = headerView.findViewById(R.id.collapse_button_profile_details_textView);

    mFollowersMultilineCountView = headerView.findViewById(R.id.followers_profile_multiline_count_view);
    mFollowingMultilineCountView = headerView.findViewById(R.id.following_profile_multiline_count_view);
    // Page ids 0 and 1 are passed to the connections screen so a tap opens it on the followers or
    // the following page.
    initMultilineCountView(mFollowersMultilineCountView, mActivity.getString(R.string.followers), 0);
    initMultilineCountView(mFollowingMultilineCountView, mActivity.getString(R.string.following), 1);

    // INVISIBLE keeps the hidden button's space, so the expand and collapse buttons swap in place.
    // Collapsing uses GONE so the content gives up its space.
    mExpandButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mExpandButton.setVisibility(View.INVISIBLE);
        mCollapseButton.setVisibility(View.VISIBLE);
        mExpandableView.setVisibility(View.VISIBLE);
      }
    });

    mCollapseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mCollapseButton.setVisibility(View.INVISIBLE);
        mExpandButton.setVisibility(View.VISIBLE);
        mExpandableView.setVisibility(View.GONE);
      }
    });

    profileImage = (ImageView) headerView.findViewById(R.id.profile_details_imageView);
    // The badges entry appears only when the cloud setting is on. LinkedHashMap keeps insertion
    // order, so badges comes before friends.
    boolean btnBadgesVisible = CloudConfigFileManager.isSettingEnabled(mActivity, CloudConfigSetting.SHOW_USER_BADGES);
    mProfileTextViewsHolderLayout =
        (LinearLayout)headerView.findViewById(R.id.profile_textViewsHolder_linearLayout);
    SubtitleWithTextViews sb = new SubtitleWithTextViews(mActivity);
    sb.setTitle(getString(R.string.info));
    Map<SubtitleTextConfig, View.OnClickListener> infoMap = new LinkedHashMap<>();
    if (btnBadgesVisible) {
      SubtitleTextConfig sbTextConfig = new SubtitleTextConfig(mActivity.getString(R.string.badges), R.drawable.badge, mActivity);
      View.OnClickListener badgesClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          launchBadgesActivity();
        }
      };
      infoMap.put(sbTextConfig,  badgesClickListner);
    }
    SubtitleTextConfig sbConnections = new SubtitleTextConfig(mActivity.getString(R.string.friends), R.drawable.connection, mActivity);
    View.OnClickListener friendsClickListner = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        launchConnectionsActivity();
      }
    };
    infoMap.put(sbConnections,  friendsClickListner);

    sb.configureTextViews(infoMap);
    mProfileTextViewsHolderLayout.addView(sb);

    ((ListView) getAbsListView()).addHeaderView(headerView, null, false);
    super.onActivityCreated(savedInstanceState);
    // List padding is set to zero after the parent setup has run.
    getAbsListView().setPadding(0, 0, 0, 0);
  }

  /**
   * The loaders for ProfileFragment are:
   * USER_DETAILS_LOADER: for loading the user's data
   * FOLLOWING_COUNT_LOADER: for loading the users this user follows
   * FOLLOWERS_COUNT_LOADER: for loading the users following this user
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Each of the three ids uses the intent's data URI when one is set, otherwise a URI for this
    // user. All three share one projection and sort by last name with localized collation, then
    // user_id.
    Loader<Cursor> loader = null;
    switch (id) {
      case USER_DETAILS_LOADER:
        Uri userUri = intent.getData();
        if (userUri == null) {
          userUri = UserTable.buildGetByUserId(String.valueOf(userId));
        }
        CursorLoader mCursorLoader =
            new CursorLoader(mActivity, userUri, UtilCursor.IUserDetailsQuery.PROJECTION, null, null, "last_name COLLATE LOCALIZED, user_id");
        loader = mCursorLoader;
        break;

      case FOLLOWING_COUNT_LOADER:
        Uri followingUri = intent.getData();
        if (followingUri == null) {
          followingUri = UserTable.buildUserFollowingUri(String.valueOf(userId));
        }
        CursorLoader followingCursorLoader =
            new CursorLoader(mActivity, followingUri, UtilCursor.IUserDetailsQuery.PROJECTION, null, null, "last_name COLLATE LOCALIZED, user_id");
        loader = followingCursorLoader;
        break;

      case FOLLOWERS_COUNT_LOADER:
        Uri followersUri = intent.getData();
        if (followersUri == null) {
          followersUri = UserTable.buildUserFollowedByUri(String.valueOf(userId));
        }
        CursorLoader followersCursorLoader =
            new CursorLoader(mActivity, followersUri, UtilCursor.IUserDetailsQuery.PROJECTION, null, null, "last_name COLLATE LOCALIZED, user_id");
        loader = followersCursorLoader;
        break;

      default:
        // Any other id is a feed loader and is built by the parent.
        loader = super.onCreateLoader(id, args);
    }
    return loader;
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // These three cursors are never stored in fields, so a reset needs no cleanup here. Other ids
    // go to the parent.
    switch (loader.getId()) {
      case USER_DETAILS_LOADER:
      case FOLLOWING_COUNT_LOADER:
      case FOLLOWERS_COUNT_LOADER:
        break;
      default:
        super.onLoaderReset(loader);
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor dataCursor) {
    switch (loader.getId()) {
      case USER_DETAILS_LOADER:
        // moveToFirst is false on an empty cursor. Nothing is rendered then, and the dialog stays
        // until the sync callback or a cancel closes it.
        if (dataCursor != null && dataCursor.moveToFirst()) {
          final User user = User.createUserFromCursor(dataCursor);
          initializeUserInfo(user);
          if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
          }
        }
        break;

      // The count shown is the cursor's row count, so 5 rows display "5". A null cursor leaves the
      // previous text.
      case FOLLOWING_COUNT_LOADER:
        if (dataCursor != null) {
          ((TextView) mFollowingMultilineCountView.findViewById(R.id.count_multiline_count_view_textView))
              .setText(String.valueOf(dataCursor.getCount()));
        }
        break;

      case FOLLOWERS_COUNT_LOADER:
        if (dataCursor != null) {
          ((TextView) mFollowersMultilineCountView.findViewById(R.id.count_multiline_count_view_textView))
              .setText(String.valueOf(dataCursor.getCount()));
        }
        break;

      default:
        super.onLoadFinished(loader, dataCursor);
        break;
    }
  }

  /**
   * Left empty, so the inherited feed shows no custom empty view on this screen.
   */
  @Override
  public void updateCustomEmptyView(boolean isLoading) {
  }

  /**
   * Sets the activity options menu.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.profile_menu_items, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    final MenuItem menuItem = menu.findItem(R.id.menu_edit_profile);
    if (menuItem != null) {
      // Edit Profile is shown only when the logged-in id equals userId exactly. String.equals is
      // case-sensitive.
      if (StateManager.getUserId(getActivity()).equals(userId)) {
        menuItem.setVisible(true);
      } else {
        menuItem.setVisible(false);
      }
    }
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Edit starts the profile filler activity. The result still comes from the parent's handler.
    if (item.getItemId() == R.id.menu_edit_profile) {
      final Intent editProfileIntent = ProfileFillerActivity.createIntent(mActivity);
      startActivity(editProfileIntent);
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public String getViewTrackerConstant() {
    // This value also fills the View metadata of every action metric below.
    return "profile";
  }

  /**
   * Requests for the user's data to be synced/retrieved.
   */
  private void triggerUserDataSync() {
    // User details report back to the updater's receiver. The follow-list requests pass a null
    // receiver, so their results reach the screen only through the count loaders.
    ServerApi.getUserById(userId, mSyncStatusUpdaterFragment.getReceiver());
    updateFollowCounts();
  }

  private void updateFollowCounts() {
    ServerApi.getUserFollowing(userId, null);
    ServerApi.getUserFollowedBy(userId, null);
  }

  /**
   * Makes the whole count view a button with the shared selector background, and sets its title.
   */
  private void initMultilineCountView(final View v, final String title, final int pageId) {
    final TextView titleView = (TextView) v.findViewById(R.id.title_multiline_count_view_textView);
    v.setClickable(true);
    v.setBackgroundResource(R.drawable.v3_transparent_button_background_selector);
    titleView.setText(title);
    v.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        launchConnectionsActivity(pageId);
      }
    });
  }

  /**
   * Initialize all the views with user information.
   */
  protected void initializeUserInfo(User user) {
    // The actions section is added only for other users. The links section is removed and rebuilt
    // on each load, so repeated loader deliveries do not stack copies. LinkedIn needs both the
    // OAuth flag and an id: a user with a Twitter name and a LinkedIn id but no OAuth connection
    // gets only a Twitter link.
    final String currentUserId = user.getId();
    final String loggedInUserId = StateManager.getUserId(mActivity);
    setFlockActionBarTitle(user.createUserViewName());
    if (!currentUserId.equals(loggedInUserId)) {
      initializeWithDifferentUser(user);
    }
    updateUser(user);
    boolean isSocial = false;
    View view = mProfileTextViewsHolderLayout.findViewWithTag(R.string.links);
    if (view != null) {
      mProfileTextViewsHolderLayout.removeView(view);
    }
    Map<SubtitleTextConfig, View.OnClickListener> socialConfigMap = new LinkedHashMap<>();
    if (!StringUtils.isEmpty(user.getTwitterUserName())) {
      initializeTwitterButton(user, socialConfigMap);
      isSocial = true;
    }
    if (!StringUtils.isEmpty(user.getFacebookUserId())) {
      initaializeFaceBookButton(user, socialConfigMap);
      isSocial = true;
    }

    if (user.isOAuthConnectedToLinkedIn() && !StringUtils.isEmpty(user.getLinkedInId())) {
      initaializeLinkedInButton(user, socialConfigMap);
      isSocial = true;
    }

    // Social button
    if (isSocial) {
      SubtitleWithTextViews socialLinksView = new SubtitleWithTextViews(mActivity);
      // The string resource id serves as the view tag, which is how the next load finds and
      // removes this section.
      socialLinksView.setTag(R.string.links);
      socialLinksView.setTitle(mActivity.getString(R.string.links));
      socialLinksView.configureTextViews(socialConfigMap);
      mProfileTextViewsHolderLayout.addView(socialLinksView);
    }
  }

  /**
   * Fills the header views with the user's details.
   */
  protected void updateUser(User user) {
    // Builds the title line from two parts. A title T and company C give "T", the localized _at_
    // word and "C". Either one alone is shown as is. When both are empty the view turns INVISIBLE
    // and keeps its space.
    final StringBuilder titleBuilder = new StringBuilder();
    this.user = user;
    final TextView txtName = (TextView) headerView.findViewById(R.id.name_profile_details_textView);
    final TextView txtTitle = (TextView) headerView.findViewById(R.id.job_title_profile_details_textView);
    txtName.setText(UserHelper.createUserFullName(user));
    if (!StringUtils.isEmpty(user.getTitle())) {
      titleBuilder.append(user.getTitle());
    }
    if (!StringUtils.isEmpty(user.getCompany())) {
      if (!StringUtils.isEmpty(user.getTitle())) {
        titleBuilder.append(" " + getString(R.string._at_) + " ");
      }
      titleBuilder.append(user.getCompany());
    }

    if (StringUtils.isEmpty(titleBuilder.toString())) {
      txtTitle.setVisibility(View.INVISIBLE);
    } else {
      txtTitle.setText(titleBuilder.toString());
    }
    final WebView  bioWebView = (WebView) headerView.findViewById(R.id.bio_profile_details_webText);
    // The bio is skipped when empty or exactly "<br/>", in any case. Otherwise HTML entities are
    // unescaped and the result is loaded as UTF-8 text/html with no base URL, and the divider is
    // shown too.
    bioWebView.setWebViewClient(new ItemDetailsWebViewClient(mContext));
    if (!StringUtils.isEmpty(user.getBio()) && !"<br/>".equalsIgnoreCase(user.getBio())) {
      bioWebView.setVisibility(View.VISIBLE);
      bioWebView.loadDataWithBaseURL(null,
          StringEscapeUtils.unescapeHtml4(user.getBio()), "text/html", "UTF-8", null);
      headerView.findViewById(R.id.bio_divider_profile_details_view).setVisibility(View.VISIBLE);
    }

    // An empty image URL shows the error drawable. The full-scale URL is used only when it starts
    // with "http"; otherwise the raw URL is loaded. The image is fitted and centered inside the
    // view.
    if (StringUtils.isEmpty(user.getImageUrl())) {
      profileImage.setImageResource(R.drawable.spinner_error);
    } else {
      String imageUrl = Utils.formatFullScaleImageSizeUrl(user.getImageUrl(), mActivity);
      if(!imageUrl.startsWith("http")){
        imageUrl = user.getImageUrl();
      }
      Picasso.with(mContext).load(imageUrl).fit().centerInside().into(profileImage);
    }

  }


  /**
   * Initialize all the views with user information when the user is not the
   * current logged-in user.
   */
  protected void initializeWithDifferentUser(User user) {
    // Called on each load for another user and after each follow toggle. The old actions section
    // is removed, and the new one goes back at the same child index when that index is nonzero.
    // Follow always comes first. Mail follows only when messaging is enabled in cloud config and
    // the user allows it.
    SubtitleWithTextViews actionView =
        (SubtitleWithTextViews) mProfileTextViewsHolderLayout.findViewWithTag(R.string.actions);
    int index = 0;
    Map<SubtitleTextConfig, View.OnClickListener> actionConfig = new LinkedHashMap<>();
    initializeConnectionButton(user, actionConfig);
    if (CloudConfigFileManager.isSettingEnabled(mActivity, CloudConfigSetting.MESSAGING_ENABLED)
        && user.isAllowMessaging()) {
      initializeMailBtn(user, actionConfig);
    }
    if (actionView != null){
      index = mProfileTextViewsHolderLayout.indexOfChild(actionView);
      mProfileTextViewsHolderLayout.removeView(actionView);
    }
    actionView = new SubtitleWithTextViews(mActivity);
    actionView.setTag(R.string.actions);
    if (index != 0) {
      mProfileTextViewsHolderLayout.addView(actionView, index);
    } else {
      mProfileTextViewsHolderLayout.addView(actionView);
    }

    actionView.setTitle(mActivity.getString(R.string.actions));
    actionView.configureTextViews(actionConfig);

  }

  protected void launchBadgesActivity() {
    final Intent badgesIntent = BadgesFragmentActivity.createBadgesFragmentIntent(userId, mActivity);
    startActivity(badgesIntent);
  }

  protected void launchConnectionsActivity() {
    final Intent connectionsActivityIntent = ConnectionsFragmentActivity.createConnectionsActivityIntent(String.valueOf(userId), mActivity);
    startActivity(connectionsActivityIntent);
  }

  /**
   * Opens the connections screen on a given page: 0 for followers and 1 for following, as set in
   * onActivityCreated.
   */
  protected void launchConnectionsActivity(int pageId) {
    final Intent connectionsActivityIntent = ConnectionsFragmentActivity.createConnectionsActivityIntent(String.valueOf(userId), mActivity, pageId);
    startActivity(connectionsActivityIntent);
  }

  /**
   * Send a mail to the user.
   */
  private void mailUser(String mailMessage) {
    // Queues the mail job in the background. MailUserJob status events are what onEventMainThread
    // turns into toasts.
    mApiJobManager.addJobInBackground(new MailUserJob(getUser().getUserId(), mailMessage));
  }

  /*
   * Initializes the private message (mail) button.
   */
  private void initializeMailBtn(final User result, Map<SubtitleTextConfig, View.OnClickListener> actionConfig) {
    // The start metric is recorded before the text dialog opens. On submit, the send metric is
    // recorded and then the mail is queued with the entered text.
    SubtitleTextConfig privateMessageConfig = new SubtitleTextConfig(R.string.send_private_message, R.drawable.message, mActivity);
    actionConfig.put(privateMessageConfig, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final TextCollector textCollector = new TextCollector(mActivity) {
          @Override
          protected void onTextCollected(final String shoutMessage) {
            super.onTextCollected(shoutMessage);
            trackSendPrivateMessage();
            mailUser(shoutMessage);
          }
        };
        trackStartSendPrivateMessage();
        textCollector.show(R.string.profile_mail_shouter_title,
            R.string.profile_mail_shouter_done, R.string.profile_mail_shouter_cancel);
      }
    });
  }

  /*
   * Initializes the follow/unfollow button.
   */
  private void initializeConnectionButton(final User user, Map<SubtitleTextConfig, View.OnClickListener> actionConfig) {
    int drawable;
    int message;
    // The label and icon describe the action a tap will take: Unfollow while following, Follow
    // otherwise.
    if (isFollowing) {
      drawable = R.drawable.remove;
      message = R.string.unfollow;
    } else {
      drawable = R.drawable.follow;
      message = R.string.follow;
    }
    SubtitleTextConfig connectionConfig = new SubtitleTextConfig(message, drawable, mActivity);
    actionConfig.put(connectionConfig, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The flag flips first and the section is rebuilt, so the new label shows before the job
        // is queued. The metric receives the new state.
        isFollowing = !isFollowing;
        initializeWithDifferentUser(user);
        trackFollowUserAction(user.getUserId(), isFollowing);
        mApiJobManager.addJobInBackground(new FollowerJob(user.getUserId()));
      }
    });
  }

  private void initializeTwitterButton(User user, Map<SubtitleTextConfig, View.OnClickListener> socialTextViewsConfigMap) {
    // The Twitter name is captured when the button is built, so a tap opens the profile as it was
    // when last loaded.
    final String twitterUserName = user.getTwitterUserName();
    SubtitleTextConfig privateMessageConfig = new SubtitleTextConfig(R.string.view_twitter_profile, R.drawable.twitter, mActivity);
    socialTextViewsConfigMap.put(privateMessageConfig, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (twitterUserName != null) {
          final String url = "https://twitter.com/" + twitterUserName;
          Intent mTwitterIntent = new Intent(mActivity, WebsiteFragmentActivity.class);
          mTwitterIntent.putExtra(ARGS, url);
          startActivity(mTwitterIntent);
        }
      }
    });
  }

  private void initaializeFaceBookButton(User user, Map<SubtitleTextConfig, View.OnClickListener> socialTextViewsConfigMap) {
    final String facebookId = user.getFacebookUserId();
    SubtitleTextConfig privateMessageConfig = new SubtitleTextConfig(R.string.view_facebook_profile, R.drawable.facebook, mActivity);
    socialTextViewsConfigMap.put(privateMessageConfig, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (facebookId != null) {
          String url = "https://facebook.com/" + facebookId;
          Intent mFbIntent = new Intent(mActivity, WebsiteFragmentActivity.class);
          mFbIntent.putExtra(ARGS, url);
          startActivity(mFbIntent);
        }
      }
    });
  }

  private void initaializeLinkedInButton(User user, Map<SubtitleTextConfig, View.OnClickListener> socialTextViewsConfigMap) {
    final String linkedInId = user.getLinkedInId();
    // The LinkedIn address embeds both the app id and the member id, in that order, in the path.
    final String linkedInAppId = WelreTorApplication.getInstance().getLinkedInAppId();
    SubtitleTextConfig privateMessageConfig = new SubtitleTextConfig(R.string.view_linkedin_profile, R.drawable.linkedin, mActivity);
    socialTextViewsConfigMap.put(privateMessageConfig, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (linkedInId != null) {
          final String url = String.format("https://www.linkedin.com/x/profile/%s/%s", linkedInAppId, linkedInId);
          Intent intent = new Intent(mActivity, WebsiteFragmentActivity.class);
          intent.putExtra(ARGS, url);
          startActivity(intent);
        }
      }
    });
  }

  /**
   * Back cancels the dialog but a touch outside does not. A cancel finishes the whole host
   * activity, not just this fragment.
   */
  private void showProgressDialog() {
    mDialog = ProgressDialog.show(
        mActivity,
        getActivity().getString(R.string.loading_),
        mActivity.getString(R.string.loading_));
    mDialog.setCancelable(true);
    mDialog.setCanceledOnTouchOutside(false);
    mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        if (mActivity != null) {
          mActivity.finish();
        }
      }
    });
  }

  private void trackStartSendPrivateMessage() {
    MetricBuilder
        .create()
        .setMetricType("action")
        .setIdentifier("startSendMessage")
        .addMetadata("UserId", getUser().getId())
        .addMetadata("View", getViewTrackerConstant())
        .track();
  }

  private void trackSendPrivateMessage() {
    MetricBuilder
        .create()
        .setMetricType("action")
        .setIdentifier("submitSendMessage")
        .addMetadata("UserId", getUser().getId())
        .addMetadata("View", getViewTrackerConstant())
        .track();
  }

  /**
   * ToggledTo is "off" when userAction is true and "on" when it is false.
   */
  private void trackFollowUserAction(String userId, boolean userAction) {
    MetricBuilder
        .create()
        .setMetricType("action")
        .setIdentifier("followButton")
        .addMetadata("UserId", userId)
        .addMetadata("ToggledTo", userAction ? "off" : "on")
        .addMetadata("View", getViewTrackerConstant())
        .track();
  }
}
