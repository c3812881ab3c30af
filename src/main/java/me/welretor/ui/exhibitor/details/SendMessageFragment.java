/*
 * Lets the user type a message to an exhibitor and send it from the toolbar. The exhibitor id
 * travels in the arguments from newInstance and is read in onCreate, together with the job manager
 * injection. The text field is bound in onCreateView. Sending queues the job, records a metric,
 * hides the keyboard and finishes the host activity, so the text field and the injected manager
 * must both exist by then.
 */
package me.welretor.ui.exhibitor.details;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import javax.inject.Inject;

import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.analytics.MetricBuilder;
import me.welretor.job.ApiJobManager;
import me.welretor.job.RequestMeetingJob;
import me.welretor.ui.BaseFragment;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes a message to an exhibitor. The send menu queues a {@link RequestMeetingJob} (sent when the network
 * allows) and closes the screen; an empty message is refused and nothing is sent.
 */
public class SendMessageFragment extends BaseFragment {

    /**
     * Key under which newInstance stores the exhibitor id and onCreate reads it back.
     */
    private static final String ARG_ITEM_ID = "itemId";

    /**
     * Filled by the application's injection in onCreate and null before that, so sendMessage must
     * not run earlier.
     */
    @Inject
    ApiJobManager mApiJobManager;

    private Context mContext;
    private String mItemId;
    private EditText mMessageText;

    public static SendMessageFragment newInstance(String itemId) {
        SendMessageFragment fragment = new SendMessageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ITEM_ID, itemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept as the context for the toasts and for looking up the input method
        // service.
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to happen before anything touches mApiJobManager.
        WelreTorApplication.getInstance().inject(this);
        // The arguments are only set by newInstance; a fragment made with the plain constructor
        // gets null here and throws.
        mItemId = getArguments().getString(ARG_ITEM_ID);
        // Without this the send item inflated in onCreateOptionsMenu is never shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.send_message_fragment, container, false);
        mMessageText = (EditText) view.findViewById(R.id.send_message_text);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setFlockActionBarTitle(getString(R.string.send_message));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.send_message_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the send item is handled here; every other item goes to the base class.
        if (item.getItemId() == R.id.menu_send) {
            sendMessage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Queues the message; returns false (and shows why) when there is nothing to send.
     */
    boolean sendMessage() {
        // Trimmed so that a message of only spaces counts as empty; the trimmed text is also what
        // gets sent.
        String message = mMessageText.getText().toString().trim();
        // For example "  \n" trims to "", shows the empty-message toast and leaves the screen open
        // with nothing queued.
        if (StringUtils.isBlank(message)) {
            Toast.makeText(mContext, R.string.message_empty_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        // The job is only queued; the screen closes right after without waiting for any result.
        mApiJobManager.addJobInBackground(new RequestMeetingJob(mItemId, message));
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("sendExhibitorMessage")
                .addMetadata("ItemId", mItemId)
                .track();
        // Done before finish so the keyboard of the text field's window does not linger.
        hideKeyboard();
        Toast.makeText(mContext, R.string.message_sent, Toast.LENGTH_SHORT).show();
        // Closes the whole host activity, not just this fragment.
        getActivity().finish();
        return true;
    }

    @Override
    public String getViewTrackerConstant() {
        return "exhibitorMessage";
    }

    @Override
    protected void trackFragmentView() {
        // Adds the exhibitor id to the view metric, so mItemId must already be set by onCreate.
        MetricBuilder.create().setMetricType("view").setIdentifier(getViewTrackerConstant()).addMetadata("ItemId", mItemId).track();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null; the keyboard is then left as it is.
        if (imm != null) {
            imm.hideSoftInputFromWindow(mMessageText.getWindowToken(), 0);
        }
    }
}
