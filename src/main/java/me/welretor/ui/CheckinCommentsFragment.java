/*
 * Shows one activity-feed post with its comments and lets the user comment, reply, like, flag or,
 * for their own post, delete it. Arguments supply the activity id and optionally a ready item; the
 * view is filled from that item at once, then a cursor loader reads the local activity table and a
 * server fetch is started through SyncStatusUpdaterFragment. Each loader result rebuilds
 * mActivityFeedItem and goes through a main-looper Handler that swaps in a new adapter and
 * refreshes the like icon. Comments and likes are queued as background jobs, and EventBus
 * job-status events refresh the like icon. The reply receiver and the EventBus registration are
 * made in onCreate and undone in onDestroy.
 */
package me.welretor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.tables.ActivityTable;
import me.welretor.image.Utils;
import me.welretor.job.ApiJobManager;
import me.welretor.job.CheckinCommentJob;
import me.welretor.job.CheckinLikerJob;
import me.welretor.job.JobStatusEvent;
import me.welretor.model.CheckinComment;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.tasks.DeleteActivityFeedItemAndGroupTask;
import me.welretor.ui.dialog.CommentDialogFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.offline.NetworkConnectivityManager;
import me.welretor.views.SocialAutoCompleteTextView;
import me.welretor.views.activityfeed.UpdateActivityFeedItemTask;

public class CheckinCommentsFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Argument keys read in onCreate and onResume; createIntent writes the same keys as string
     * literals, so a changed value here must be changed there too.
     */
    public static final String INTENT_ARG_ACTVIVTY_FEED_ITEM_OBJECT = "ACTIVITY_FEED_ITEM_OBJECT";

    public static final String INTENT_ARG_ACTIVITY_GROUP_ID = "ACTIVITY_GROUP_ID";

    public static final String INTENT_ARG_ACTIVITY_ID = "ACTIVITY_ID";

    public static final String INTENT_ARG_GO_TO_COMMENT = "GO_TO_COMMENT";

    public static final String INTENT_ARG_NOTIFICATION_ID = "NOTIFICATION_ID";

    public static final String INTENT_ARG_SCROLL_TO_BOTTOM = "SCROLL_TO_BOTTOM";

    public static final String INTENT_ARG_SHOW_KEYBOARD = "SHOW_KEYBOARD";

    /**
     * Local broadcast action that mOnDialogReplyClickMessageReceiver listens for.
     */
    public static final String INTENT_FILTER_REPLY = "INTENT_FILTER_REPLY";

    /**
     * Used both as the loader id and as the Handler message code, so the two must stay equal.
     */
    private static final int ACTIVITY_DETAILS_LOADER_IDENTIFIER = 703;

    /**
     * Comes from the arguments and is replaced by each non-empty loader result; while null, the
     * like item is disabled.
     */
    private ActivityFeedItem mActivityFeedItem;

    private String mActivityGroupId;

    private String mActivityId;

    private CheckinDetailsAdapter mAdapter;

    @Inject
    ApiJobManager mApiJobManager;

    /**
     * Set only from a flag response and held in memory, so it starts false again whenever the
     * fragment is re-created.
     */
    private boolean isFlagged = false;

    private MenuItem mFlagMenuItem;

    private Gson mGson;

    private MenuItem mLikeMenuItem;

    private ListView mListView;

    private View mLoading;

    private View mRootView;

    private ImageButton mSendButton;

    private View mSendLoading;

    private SocialAutoCompleteTextView mSocialAutoCompleteTextView;

    public static Intent createIntent(Context c, String activityId, ActivityFeedItem activityFeedItem) {
        // Passes -1 as the notification id, which onCreate skips because only positive ids cancel
        // a notification.
        return createIntent(c, activityId, activityFeedItem, false, -1);
    }

    public static Intent createIntent(Context c, String activityId, ActivityFeedItem activityFeedItem, boolean goToCommentDirectly, int notificationId) {
        // No ACTIVITY_GROUP_ID extra is put here, so mActivityGroupId is only set if the arguments
        // carry it some other way.
        Intent intent = new Intent(c, CheckinCommentsFragmentActivity.class);
        intent.putExtra("ACTIVITY_ID", activityId);
        intent.putExtra("ACTIVITY_FEED_ITEM_OBJECT", activityFeedItem);
        intent.putExtra("GO_TO_COMMENT", goToCommentDirectly);
        intent.putExtra("NOTIFICATION_ID", notificationId);
        return intent;
    }

    public void showNoticeDialog(CheckinComment checkinComment) {
        // Shown on the framework fragment manager because CommentDialogFragment is used as an
        // android.app.DialogFragment.
        DialogFragment dialog = CommentDialogFragment.newInstance(checkinComment, mActivityId, mActivityFeedItem);
        dialog.show(getActivity().getFragmentManager(), "CommmentDialogFragment");
    }

    /**
     * EventBus delivers every JobStatusEvent here on the main thread; only like jobs matter, and
     * isAdded keeps a detached fragment from touching the menu.
     */
    public void onEventMainThread(JobStatusEvent jse) {
        if (isAdded() && (jse.mJob instanceof CheckinLikerJob)) {
            updateLikeIconState();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before anything uses mApiJobManager, such as performLike or
        // performComment.
        WelreTorApplication.getInstance().inject(this);
        mGson = Utils.createGsonParser();
        Bundle bundle = getArguments();
        mActivityFeedItem = (ActivityFeedItem) bundle.getSerializable("ACTIVITY_FEED_ITEM_OBJECT");
        mActivityId = bundle.getString("ACTIVITY_ID");
        mActivityGroupId = bundle.getString("ACTIVITY_GROUP_ID");
        // Cancels the notification that opened this screen; the default -1 and zero are ignored.
        if (bundle.getInt("NOTIFICATION_ID", -1) > 0) {
            ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(bundle.getInt("NOTIFICATION_ID"));
        }
        setHasOptionsMenu(true);
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        // Registered here and unregistered in onDestroy, so replies are received for the whole
        // fragment lifetime, not only while it is visible.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOnDialogReplyClickMessageReceiver, new IntentFilter(INTENT_FILTER_REPLY));
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        String loggedInUserId = StateManager.getUserId(getActivity());
        // The post's author gets checkin_comments_menu; everyone else gets the flag menu, so
        // mFlagMenuItem stays null for the author.
        if (mActivityFeedItem != null && mActivityFeedItem.getSource() != null && mActivityFeedItem.getSource().getId().equals(loggedInUserId)) {
            inflater.inflate(R.menu.checkin_comments_menu, menu);
        } else {
            inflater.inflate(R.menu.flag_menu, menu);
            mFlagMenuItem = menu.findItem(R.id.menu_flag);
        }
        inflater.inflate(R.menu.like_menu, menu);
        mLikeMenuItem = menu.findItem(R.id.menu_like);
        // The menu can be created after the loader has already delivered the item, so the icon
        // state is set here as well.
        updateLikeIconState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.do_you_want_to_delete_this_post).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    deleteCheckin();
                }
            }).setNegativeButton(R.string.no, null).show();
        } else if (item.getItemId() == R.id.menu_like) {
            // Swaps the icon for a progress view; updateLikeIconState clears the action view again
            // whenever an item is loaded.
            mLikeMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            performLike();
        } else if (item.getItemId() == R.id.menu_flag) {
            // Tapping flag again after a successful flag only shows a toast.
            if (!this.isFlagged) {
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.flag_status_update)).setMessage(getString(R.string.are_you_sure_you_want_to_flay_as_inapprorpraite)).setPositiveButton(getString(R.string.flag), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        flagMessage();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.already_flagged), Toast.LENGTH_SHORT).show();
            }
        }
        // Always defers to the base class, even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.comments_details, container, false);
        mSendButton = (ImageButton) mRootView.findViewById(R.id.comments_send_button);
        mLoading = mRootView.findViewById(R.id.empty_progress_bar);
        mSendLoading = mRootView.findViewById(R.id.comments_send_loading);
        mSocialAutoCompleteTextView = (SocialAutoCompleteTextView) mRootView.findViewById(R.id.comments_editText);
        mSocialAutoCompleteTextView = (SocialAutoCompleteTextView) mRootView.findViewById(R.id.comments_editText);
        // finish() only closes the activity later; the setup below still runs with the null id.
        if (mActivityId == null) {
            Toast.makeText(getActivity(), R.string.bad_configuration_of_view_id_expected, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
        mSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performComment(mActivityId);
            }
        });
        // Send starts disabled, and the watcher enables it only when the trimmed text is
        // non-empty, so "  " keeps it off while " a" turns it on.
        mSendButton.setEnabled(false);
        mSocialAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                mSendButton.setEnabled(editable.toString().trim().length() > 0);
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });
        mListView = ((ListView) mRootView.findViewById(R.id.checkin_details_listview));
        mListView.setOnItemClickListener(this);
        // With an item from the arguments the post shows at once and the spinner is hidden without
        // waiting for the loader.
        if (mActivityFeedItem != null) {
            mAdapter = new CheckinDetailsAdapter(getActivity(), mActivityFeedItem, getViewTrackerConstant());
            mListView.setAdapter(mAdapter);
            hideLoadingViews();
        }
        // restartLoader runs a fresh query every time the view is created rather than reusing an
        // earlier result.
        getLoaderManager().restartLoader(ACTIVITY_DETAILS_LOADER_IDENTIFIER, null, this);
        // Its callback only reacts to errors; content reaches the screen through the loader.
        triggerDataSync(mActivityId);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle arguments = getArguments();
        if (arguments != null) {
            // These flags stay in the arguments, so each resume reopens the keyboard and adds the
            // layout listener again.
            if (arguments.getBoolean("SHOW_KEYBOARD", false)) {
                showCommentTextInput();
            }
            if (arguments.getBoolean("SCROLL_TO_BOTTOM", false)) {
                // After this, onGlobalLayout runs on every layout pass of the root view.
                mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
            if (arguments.getBoolean("GO_TO_COMMENT", false)) {
            }
        }
    }

    @Override
    public String getViewTrackerConstant() {
        return "statusUpdate";
    }

    /**
     * Records a view metric tagged with the current activity id.
     */
    protected void trackFragmentView() {
        MetricBuilder.create().setMetricType("view")

                .setIdentifier(getViewTrackerConstant())

                .addMetadata("ActivityId",
                        this.mActivityId)
                .track();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen leaves the foreground.
        UIUtils.hideKeyboard(getActivity());
    }

    /**
     * Bound to the main looper so the adapter and views are always changed on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == ACTIVITY_DETAILS_LOADER_IDENTIFIER) {
                if (mActivityFeedItem != null) {
                    mAdapter = new CheckinDetailsAdapter(getActivity(), mActivityFeedItem, getViewTrackerConstant());
                    mListView.setAdapter(mAdapter);
                    updateLikeIconState();
                }
                // Input is re-enabled even when no item is present.
                mSocialAutoCompleteTextView.setEnabled(true);
                hideLoadingViews();
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
        if (loaderID == ACTIVITY_DETAILS_LOADER_IDENTIFIER) {
            // Queries the local rows for this activity id, newest first by "created".
            Uri uriForAllActivityFeedItems = ActivityTable.buildbyActivityId(mActivityId);
            return new CursorLoader(getActivity(), uriForAllActivityFeedItems, UtilCursor.IActivityQuery.PROJECTION, null, null, "created DESC");
        }
        // Any other loader id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case ACTIVITY_DETAILS_LOADER_IDENTIFIER:
                // Only the first row, the newest, becomes the item; an empty cursor leaves the old
                // item and the loading view unchanged.
                if (cursor.moveToFirst()) {
                    mActivityFeedItem = new ActivityFeedItem(cursor, mGson);
                    handler.sendEmptyMessage(ACTIVITY_DETAILS_LOADER_IDENTIFIER);
                }
            default:
                break;
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the id that comment, delete, flag and sync calls use.
        mActivityId = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // The clicked position is turned into a comment through the adapter, and that comment
        // opens the dialog.
        CheckinComment checkinComment = this.mAdapter.getItem(pos);
        showNoticeDialog(checkinComment);
    }

    @Override
    public void onGlobalLayout() {
        // The window height minus this fragment's height estimates the keyboard; with a 1920
        // window and an 1100 fragment the diff is 820, above 100 and the previous maximum 0, so
        // 820 is stored and the list scrolls.
        int heightDiff = this.mRootView.getRootView().getHeight() - this.mRootView.getHeight();
        if (heightDiff > 100 && heightDiff > this.maxDiffHeightForKeyboard) {
            this.maxDiffHeightForKeyboard = heightDiff;
            // Scrolls only with more than one row, and posts the scroll so it runs after the
            // current layout pass.
            if (this.mListView != null && this.mListView.getCount() > 1) {
                this.mListView.post(new Runnable() {
                    public void run() {
                        mListView.smoothScrollToPosition(mListView.getCount() - 1);
                    }
                });
            }
        }
    }

    /**
     * Largest height difference seen; a later layout scrolls only if the keyboard area grows
     * beyond it.
     */
    private int maxDiffHeightForKeyboard = 0;

    public void onDestroy() {
        // Undoes both registrations from onCreate so neither the broadcast manager nor EventBus
        // keeps a reference to this fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.mOnDialogReplyClickMessageReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Receives broadcasts from the CommentDialogFragment when a reply button is clicked
     */

    private BroadcastReceiver mOnDialogReplyClickMessageReceiver = new BroadcastReceiver() {
        // Expects a CheckinComment under "checkinCommentKey"; broadcasts without extras or without
        // that value are ignored.
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if ((data == null) || (intent.getSerializableExtra("checkinCommentKey") == null)) {
                return;
            }
            CheckinComment checkinComment = (CheckinComment) intent.getSerializableExtra("checkinCommentKey");
            replyToComment(checkinComment);
        }
    };

    /**
     * With no menu yet nothing happens; with no item the like item is disabled; otherwise it is
     * enabled, the progress view removed, and the icon taken from the cached liked state.
     */
    private void updateLikeIconState() {
        if (mLikeMenuItem != null) {
            if (mActivityFeedItem != null) {
                mLikeMenuItem.setEnabled(true);
                mLikeMenuItem.setActionView(null);
                if (UserContextCacheImpl.getInstance().isLiked(mActivityFeedItem)) {
                    mLikeMenuItem.setIcon(R.drawable.liked_actionbar);
                } else {
                    mLikeMenuItem.setIcon(R.drawable.like_actionbar);
                }
            } else {
                mLikeMenuItem.setEnabled(false);
            }
        }
    }

    private void deleteCheckin() {
        // On a response the local rows for this id and group are removed by a task, and the
        // activity is closed if it is still open.
        ServerApi.deleteCheckin(mActivityId, new NetworkRequestCallBack<ActivityFeedItem>() {

            protected void handleResponse(ApiResponse<ActivityFeedItem> response) {
                new DeleteActivityFeedItemAndGroupTask(mActivityId, mActivityGroupId).execute();
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
        });
    }

    private void flagMessage() {
        ServerApi.flagCheckin(mActivityId, new NetworkRequestCallBack<Boolean>() {

            protected void handleResponse(ApiResponse<Boolean> apiResponse) {
                // The response can arrive after the fragment is detached, so getString and the
                // toast run only while it is added.
                if (isAdded()) {
                    String message;
                    if (apiResponse.getValue()) {
                        message = getString(R.string.flagging_statusupdate_complete);
                    } else {
                        message = getString(R.string.flagging_statusupdate_failed);
                    }
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    // A true result marks the post as flagged so the menu shows the "already
                    // flagged" toast next time.
                    isFlagged = apiResponse.getValue();
                }
            }
        });
    }

    /**
     * Triggers a soft keyboard to appear where the commenting area is for the status update details screen.
     */

    private void showCommentTextInput() {
        if (mSocialAutoCompleteTextView != null) {
            mSocialAutoCompleteTextView.requestFocus();
            UIUtils.showKeyboard(getActivity(), mSocialAutoCompleteTextView);
        }
    }

    protected void performLike() {
        // The job takes the item as it is now; the icon is refreshed again when the job's status
        // event arrives.
        updateLikeIconState();
        this.mApiJobManager.addJobInBackground(new CheckinLikerJob(this.mActivityFeedItem));
    }

    private void updateCheckin(final ActivityFeedItem item, final Context context) {
        new UpdateActivityFeedItemTask(context, item).execute();
    }

    private void performComment(String checkinId) {
        // The text is not trimmed here; the send button is only enabled when trimmed text is
        // non-empty, and the length check guards any other caller.
        String content = mSocialAutoCompleteTextView.getText().toString();
        CheckinComment suCom = new CheckinComment();
        suCom.setComments(content);
        // Metadata tags come from the text view together with the text, so mentions added by
        // replyToComment go with the comment.
        suCom.setMetadataTags(mSocialAutoCompleteTextView.getMetadataTags());
        if (content.length() > 0) {
            // The job uses mActivityId while the metric uses the checkinId argument; the send
            // button passes mActivityId, so both match.
            mApiJobManager.addJobInBackground(new CheckinCommentJob(mActivityId, suCom, true, mActivityFeedItem));
            trackPostCommentMetric(checkinId);
            // Clearing, unfocusing and hiding the keyboard happen only after the job is queued, so
            // an empty input changes nothing.
            mSocialAutoCompleteTextView.setText(null);
            mSocialAutoCompleteTextView.clearFocus();
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSocialAutoCompleteTextView.getWindowToken(), 0);
        }
    }

    private void triggerDataSync(String checkinId) {
        // The sync fragment is looked up under this class's simple name in the fragment manager
        // and gets a new callback on each call.
        SyncStatusUpdaterFragment fm = SyncStatusUpdaterFragment.getInstance(CheckinCommentsFragment.class.getSimpleName(), getFragmentManager());
        fm.setCallback(new SyncStatusUpdaterFragment.OnFinishedCallback() {
            @Override
            public void onSuccess(Bundle resultData) {
                // no op
            }

            @Override
            public void onError(Bundle resultData) {
                NetworkConnectivityManager networkConnectivityManager = WelreTorApplication.getInstance().getConnectivityManager();
                // Errors show the not-found dialog only while connected, so a failed fetch while
                // offline stays silent.
                if (networkConnectivityManager.getNetworkState() == NetworkConnectivityManager.State.CONNECTED) {
                    displayNoCheckinFoundDialog();
                }
            }

            @Override
            public void onRunning() {
                //no op
            }
        });
        // The fetch reports through the sync fragment's receiver, which calls the callback set
        // above.
        ServerApi.getActivityFeedItem(checkinId, fm.getReceiver());
    }

    private void displayNoCheckinFoundDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setMessage(R.string.cant_find_checkin);
        ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing the activity is the only way out of this dialog.
                getActivity().finish();
            }
        });
        ab.show();
    }

    private void replyToComment(CheckinComment comment) {
        // Replaces any typed text with "@" and the user's name, so a user named jo gives "@jo",
        // then registers that user as a mention on the view.
        String username = comment.getUser().getName();
        mSocialAutoCompleteTextView.setText(String.format(Locale.getDefault(), "@%s", username));
        mSocialAutoCompleteTextView.addReplyUserMention(comment.getUser());
        UIUtils.showKeyboard(getActivity(), mSocialAutoCompleteTextView);
    }

    private void hideLoadingViews() {
        // Hides the spinner and enables typing; mSendLoading is enabled, not hidden.
        mLoading.setVisibility(View.GONE);
        mSocialAutoCompleteTextView.setEnabled(true);
        mSendLoading.setEnabled(true);
    }

    private void trackPostCommentMetric(String checkinId) {
        // Records a submit action with the activity id and this view's tracker name.
        MetricBuilder.create().setMetricType("action")

                .setIdentifier("submitCommentButton")

                .addMetadata("ActivityId", checkinId)
                .addMetadata("View", getViewTrackerConstant())
                .track();
    }
}
