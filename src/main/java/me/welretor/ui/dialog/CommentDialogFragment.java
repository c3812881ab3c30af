/*
 * Shows a list of actions for one check-in comment and carries out the one the user taps.
 * newInstance packs the comment, the activity id and the feed item into the fragment arguments.
 * onCreateDialog reads them back into fields, decides whether the delete entry is offered, and
 * sends each tapped position to one of four handlers: open the author's profile, broadcast a reply
 * request, copy the text, or queue a background delete job. If any argument is missing, the
 * fragment removes itself and shows a toast instead of the dialog.
 */
package me.welretor.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.events.ApiSyncStatus;
import me.welretor.job.ApiJobManager;
import me.welretor.job.CheckinCommentJob;
import me.welretor.model.CheckinComment;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;

import org.apache.commons.lang3.StringUtils;

public class CommentDialogFragment extends DialogFragment{

    public static final String CHECKIN_COMMENT_KEY = "checkinCommentKey";
    public static final String ACTIVITY_ID_KEY = "activityIdKey";
    public static final String ACTIVITY_FEED_ITEM_KEY = "activityFeedItemKey";

    /**
     * These positions must match the entry order of both item arrays chosen in onCreateDialog.
     * DELETE_POS is only delivered when the chosen array has a fourth entry.
     */
    private static final int VIEW_PROFILE_POS = 0;
    private static final int REPLY_POS = 1;
    private static final int COPY_POS = 2;
    private static final int DELETE_POS = 3;

    private CheckinComment mCheckinComment;
    private String mActivityId;
    private ActivityFeedItem mActivityFeedItem;

    /**
     * Set by the application injector in onCreateDialog, not at construction, so deleteComment
     * relies on the dialog having been built first.
     */
    @Inject ApiJobManager mApiJobManager;

    /**
     * All three values must be non-null, or onCreateDialog takes its failure branch. Storing them
     * in the arguments Bundle lets the framework restore them when it recreates the fragment.
     */
    public static CommentDialogFragment newInstance(CheckinComment checkinComment, String activityId, ActivityFeedItem activityFeedItem){
        CommentDialogFragment commentDialogFragment = new CommentDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(CHECKIN_COMMENT_KEY, checkinComment);
        bundle.putSerializable(ACTIVITY_FEED_ITEM_KEY, activityFeedItem);
        bundle.putString(ACTIVITY_ID_KEY, activityId);
        commentDialogFragment.setArguments(bundle);
        return commentDialogFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Injection happens here, so mApiJobManager is filled only once a dialog is being created.
        WelreTorApplication.getInstance().inject(this);
        Dialog dialog = null;

        // A null from any one of the three keys sends control to the else branch below.
        if(getArguments() != null && getArguments().getSerializable(CommentDialogFragment.CHECKIN_COMMENT_KEY) != null
                && getArguments().getString(CommentDialogFragment.ACTIVITY_ID_KEY) != null
                && getArguments().getSerializable(CommentDialogFragment.ACTIVITY_FEED_ITEM_KEY) != null) {

            mCheckinComment = (CheckinComment) getArguments().getSerializable(CHECKIN_COMMENT_KEY);
            mActivityId = getArguments().getString(ACTIVITY_ID_KEY);
            mActivityFeedItem = (ActivityFeedItem)getArguments().getSerializable(ACTIVITY_FEED_ITEM_KEY);
            String currentUserId = StateManager.getUserId(getActivity());
            // The author starts out allowed to delete only when the comment user's getId equals
            // the stored current user id; StringUtils.equals also counts two nulls as equal.
            boolean mCanDeleteComment = StringUtils.equals(mCheckinComment.getUser().getId(),currentUserId);

            // Even the author loses the delete entry for a comment that completed syncing with no
            // updated value, or one that has not synced at all.
            if (mCheckinComment.getUpdated() == null && mCheckinComment.getSyncState() == ApiSyncStatus.SYNC_COMPLETE){
                mCanDeleteComment = false;
            }
            if (mCheckinComment.getSyncState() == ApiSyncStatus.NOT_SYNCED){
                mCanDeleteComment = false;
            }
            // pick the items array, with or without the delete option
            int items = mCanDeleteComment ? R.array.comment_dialog_items_for_user : R.array.comment_dialog_items_not_user;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.comment_options))
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped row index; a value outside 0 to 3 matches no
                            // case and nothing happens.
                            switch (which) {
                                case VIEW_PROFILE_POS:
                                    viewProfileClick();
                                    break;
                                case REPLY_POS:
                                    replyToCommentClick();
                                    break;
                                case COPY_POS:
                                    copyCommentClick();
                                    break;
                                case DELETE_POS:
                                    deleteComment();
                                    break;

                            }
                        }
                    });

            // Set other dialog properties
            builder.setCancelable(true);
            dialog = builder.create();

        } else {
            // On missing arguments the fragment takes itself out, tells the user through the
            // application context, and still returns the base Dialog so the framework gets a
            // value.
            this.getActivity().getFragmentManager().beginTransaction().remove(this).commit();
            Toast.makeText(WelreTorApplication.getInstance(), getString(R.string.comment_dialog_open_failed), Toast.LENGTH_SHORT).show();
            return super.onCreateDialog(savedInstanceState);
        }
        return dialog;
    }

    private void viewProfileClick(){

        // The profile intent is built from the author's getUserId together with the activity id
        // and started from the host activity.
        Intent i = ProfileDisplayFragmentActivity.createProfileActivityIntent(mCheckinComment.getUser().getUserId(), getActivity(), mActivityId);
        getActivity().startActivity(i);

    }

    private void replyToCommentClick(){

        // The comment travels as an extra under CHECKIN_COMMENT_KEY in a local broadcast with
        // action INTENT_FILTER_REPLY, so only receivers registered with LocalBroadcastManager for
        // that action get it.
        Intent intent = new Intent("INTENT_FILTER_REPLY");
        intent.putExtra(CHECKIN_COMMENT_KEY, mCheckinComment);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void copyCommentClick(){

        // Puts the comment text on the clipboard as plain text labelled Comment, replacing the
        // current primary clip.
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Comment",mCheckinComment.getComments());
        clipboard.setPrimaryClip(clip);

    }

    private void deleteComment(){
        // The delete runs as a CheckinCommentJob with false as its third argument. It is queued in
        // the background, so the dialog does not wait for its outcome.
        mApiJobManager.addJobInBackground(new CheckinCommentJob(mActivityId, mCheckinComment, false, mActivityFeedItem));
    }
}
