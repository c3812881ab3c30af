/*
 * Lets a signed-in user pick the event to work in, then switches the app over to it. onResume
 * fetches the event list, splits it into upcoming and past, and shows it through the inner
 * adapter; a tap calls selectEvent, and so does a lone event when the screen was not opened from
 * the main activity. Selection runs as an ordered chain of callbacks: clean old data, link the
 * user to the event, reset and re-initialize local state, fetch user settings, and start config
 * download. When the downloader reports success, onConfigDownloadSuccess fetches the data and user
 * dumps and finishes with RESULT_OK.
 */
package me.welretor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.alarm.AgendaAlarmService;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.services.DataDumpFetcher;
import me.welretor.api.model.v2.services.UserDumpFetcher;
import me.welretor.api.model.v2.services.UsersInAppFetcher;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.gcm.GcmUtils;
import me.welretor.ibeacon.BeaconService;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.User;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.ui.dialog.LogoutAlertDialog;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.ConfigAndAssetsDownloader;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;
import me.welretor.util.OldEventPlumber;
import me.welretor.util.SupportAppHelper;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the config download listener so that a successful download continues the
 * selection chain into fetchDataDump.
 */
public class SignInEventPickerActivity extends ActionBarActivity implements ConfigAndAssetsDownloader.ConfigAndAssetsDownloadListener {

    /**
     * Intent extra flag. When true, the Up button is hidden, a single event is not auto-selected,
     * and goBack adds a slide transition.
     */
    public static final String FROM_MAIN_ACTIVITY_KEY = "frommainactivity";

    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String EXTRA_MESSAGE = "message";

    private MetricSessionHandler mMetricSessionHandler;

    @InjectView(R.id.signin_signed_in_as) TextView mSignedInAsTextView;
    @InjectView(R.id.signin_event_list) ListView mEventsList;
    @InjectView(R.id.signin_add_event_layout) LinearLayout mAddEventLayout;
    @InjectView(R.id.signin_add_event_button) ColoredButton mAddEventButton;

    /**
     * The event configured before this screen opened. The adapter compares each row's id with it
     * to show the current-event marker.
     */
    private Admin mCurrentlySelectedEvent;
    private boolean mFromMainActivity;
    /**
     * Progress dialog shown while old event data is cleaned. It is shared by selectEvent, the
     * cleaning callback and onStop, all through dismissDialog.
     */
    private ProgressDialog mCleanOldDataProgressDialog;
    /**
     * Count of event rows only, headers excluded, sent as Count with each selection metric.
     * Example: 3 upcoming and 2 past give 5, while the adapter holds 8 rows: header, 3 events,
     * blank spacer, header, 2 events.
     */
    private int mTotalRows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false so a launch without extras behaves like a fresh sign-in.
        mFromMainActivity = false;
        mMetricSessionHandler = MetricSessionHandler.getInstance(this);
        setContentView(R.layout.signin_event_picker);
        ButterKnife.inject(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getIntent().getExtras() != null) {
            mFromMainActivity = getIntent().getExtras().getBoolean(FROM_MAIN_ACTIVITY_KEY, false);
        }

        // Beacon scanning is stopped while the user chooses; fetchDataDump starts it again only
        // after both dumps load.
        stopService(new Intent(this, BeaconService.class));

        getSupportActionBar().setTitle(R.string.choose_event);
        // Up navigation is offered only when this screen was not opened from the main activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!mFromMainActivity);
        getSupportActionBar().setHomeButtonEnabled(!mFromMainActivity);

        String mUsername = StateManager.getUsername(this);

        mAddEventButton.setData(getString(R.string.add_event), getResources().getColor(R.color.material_color_primary), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackAddEventButton("addevent");
                launchAddEVentScreen();
            }
        });

        if (StateManager.isGuestMode(this)){
            mSignedInAsTextView.setText(getString(R.string.signed_in_as_a_guest));
        }else {
            mSignedInAsTextView.setText(getString(R.string.signed_in_as, mUsername));
        }

        // Read before the first list load so getView can mark the current event.
        mCurrentlySelectedEvent = EventConfigManager.getInstance(this).getEventConfig();
        // Starts the agenda alarm service with the "CANCEL" command; "CREATE" is sent only after a
        // new event's data has downloaded.
        final Intent cancelIntent = AgendaAlarmService.createIntent(getApplicationContext(), "CANCEL");
        getApplicationContext().startService(cancelIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Logout appears only once the user context cache is initialized, and the add item only
        // when an add-event flow URL is configured.
        if(UserContextCacheImpl.getInstance().isInitialized()){
            menuInflater.inflate(R.menu.logout_menu, menu);
        }
        if (hasAddEventOption()){
           menuInflater.inflate(R.menu.add_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
        } else if (item.getItemId() == R.id.menu_logout) {
            MetricBuilder.create().setMetricType("action").setIdentifier("logoutButton").addMetadata("View", "eventPicker").track();
            LogoutAlertDialog logoutAlertDialog = new LogoutAlertDialog(this);
            logoutAlertDialog.show();
        }else if (item.getItemId() == R.id.menu_add){
            trackAddEventButton("plus");
            launchAddEVentScreen();
        }

        // Every branch still reaches super, so unhandled items keep their default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // goBack already sets RESULT_CANCELED and finishes; super then applies the default back
        // handling to the finishing activity.
        goBack();
        super.onBackPressed();
    }

    @Override
    public void onConfigDownloadSuccess() {
        // Next step of the selection chain, reached once a config download triggered in
        // downloadConfig succeeds.
        fetchDataDump();
    }

    @Override
    public void onConfigDownloadError() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is refetched each time the screen returns to the foreground, so a lone event
        // can be auto-selected again on resume.
        getEvents();
        mMetricSessionHandler.onAppReturnedToForeground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissDialog();
        // Reports background only when the whole app has left the foreground, not when another of
        // its screens covers this one.
        if(Utils.isApplicationBroughtToBackground()) {
            mMetricSessionHandler.onAppInBackGround();
        }
    }

    private void goBack() {
        // The result is set before finish so the caller receives the cancel.
        setResult(RESULT_CANCELED);
        finish();

        if (mFromMainActivity) {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    private void getEvents(){
        ServerApi.listApplicationsV2(new NetworkRequestProgressDialogCallback<List<Admin>>(this, R.string.fetching_events_) {
            @Override
            public void onResult(ApiResponse<List<Admin>> apiResponse) {

                List<Admin> allEvents = apiResponse.getValue();
                if (allEvents != null) {
                    // Sorting before the split keeps both sections in start-date order, because
                    // the loop adds events in list order.
                    Admin.sortEventsByStartDate(allEvents);

                    List<Admin> upcomingEvents = new ArrayList<Admin>();
                    List<Admin> pastEvents = new ArrayList<Admin>();
                    for (Admin event : allEvents) {
                        Date endTime = event.getEndDate();
                        // an event only counts as past one day after its end date
                        if ( endTime != null){
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(endTime);
                            // Example: an end date of 10 May 00:00 becomes 11 May 00:00, so the
                            // event stays upcoming until that moment.
                            cal.add(Calendar.DATE, 1);
                            endTime = cal.getTime();
                        }
                        // An event with no end date always lands in the upcoming section.
                        if ((endTime != null) && DateUtils.isInPast(endTime)) {
                            pastEvents.add(event);
                        } else {
                            upcomingEvents.add(event);
                        }
                    }

                    EventListAdapter adapter = new EventListAdapter(SignInEventPickerActivity.this, upcomingEvents, pastEvents);
                    // The sum ignores the header and spacer rows the adapter adds.
                    mTotalRows = upcomingEvents.size() + pastEvents.size();

                    mEventsList.setAdapter(adapter);
                    // Resets to the list view first, so a refreshed non-empty list hides an
                    // add-event layout left over from an earlier empty load.
                    mEventsList.setVisibility(View.VISIBLE);
                    mAddEventLayout.setVisibility(View.GONE);

                    // An empty result shows the add-event layout only when that option exists;
                    // otherwise the empty list stays. A single event is chosen automatically,
                    // which starts the whole selection chain without a tap.
                    if (allEvents.isEmpty() && hasAddEventOption()) {
                        mEventsList.setVisibility(View.GONE);
                        mAddEventLayout.setVisibility(View.VISIBLE);
                    }else if (allEvents.size() == 1 && !mFromMainActivity) {
                        selectEvent(allEvents.get(0));
                    }

                    trackView(allEvents.isEmpty());
                }
            }

            @Override
            public void onError(ResponseException responseException) {

            }
        });
    }

    private void selectEvent(final Admin event) {

        // Indeterminate dialog with an empty title; it stays up until dismissDialog runs from the
        // cleaning callback or onStop.
        mCleanOldDataProgressDialog = ProgressDialog.show(this, "", getString(R.string.login_cleaning_old_data), true);

        OldEventPlumber cleaner = new OldEventPlumber(this, new OldEventPlumber.EventCleanerListener() {

            @Override
            public void onCleaningComplete() {

                // If the activity is already finishing, cleaning ends silently and the user is not
                // linked.
                if (!SignInEventPickerActivity.this.isFinishing()) {
                    // Posted to the UI thread because dismissDialog and linkUser's progress-dialog
                    // callback work with views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog();
                            linkUser(event, new ApiCallerListener() {
                                @Override
                                public void onSuccess() {
                                    // Runs after settings are stored and config download has been
                                    // started. The alarm service receives "CANCEL" again, and
                                    // "CREATE" follows only in fetchDataDump.
                                    final Intent startIntent = AgendaAlarmService.createIntent(SignInEventPickerActivity.this, "CANCEL");
                                    SignInEventPickerActivity.this.startService(startIntent);
                                }
                            });
                        }
                    });
                }
            }
        });
        // Cleaning starts only after the dialog and listener are in place, so completion always
        // has a dialog to dismiss.
        cleaner.clean();
    }

    private void dismissDialog() {
        // Failures while cancelling are logged instead of thrown, since this runs from onStop and
        // from the cleaning callback.
        try {
            if (mCleanOldDataProgressDialog != null && mCleanOldDataProgressDialog.isShowing()) {
                mCleanOldDataProgressDialog.cancel();
                // Cleared so a second call does nothing.
                mCleanOldDataProgressDialog = null;
            }
        } catch (Exception e) {
            DDLog.e(SignInEventPickerActivity.class.getSimpleName(), e.getMessage(), e);
        }
    }

    private void linkUser(final Admin event, final ApiCallerListener listener){
        ServerApi.linkUser(event.getId(), new NetworkRequestProgressDialogCallback<List<User>>(this, R.string.selecting_event_) {
            @Override
            public void onResult(ApiResponse<List<User>> apiResponse) {
                // The metric session of the previous event ends here, before any state changes,
                // and a new one starts at the end of this callback.
                mMetricSessionHandler.endSession(false);
                List<User> userList = apiResponse.getValue();
                // Only the first user of the response is used. The list must be non-empty, because
                // an empty list throws here.
                User user = userList.get(0);
                String token = user.getPasswordToken();

                // Shared preferences are cleared before the new event and token are stored;
                // reversing the order would wipe the values just saved.
                StateManager.clearSharedPref(SignInEventPickerActivity.this, true);
                StateManager.setCurrentEvent(SignInEventPickerActivity.this, event);
                registerForPushNotification();
                StateManager.keepPasswordToken(SignInEventPickerActivity.this, token);
                WelreTorApplication.getInstance().setLoggedIn(SignInEventPickerActivity.this, user, user.getPasswordToken());
                WelreTorApplication welreTorApplication = ((WelreTorApplication) SignInEventPickerActivity.this.getApplication());
                // The event-changed flag is true only around initialize, so initialize sees an
                // event switch and later calls do not.
                welreTorApplication.setEventChnaged(true);
                welreTorApplication.initialize();
                welreTorApplication.setEventChnaged(false);
                // Continues the chain: settings, then config, then the listener.
                getUserSettings(listener);
                WelreTorApplication.getInstance().syncLeads();
                mMetricSessionHandler.startSession();
                new SupportAppHelper(getApplicationContext());
            }

            @Override
            public void onError(ResponseException responseException) {

            }
        });
    }

    private void getUserSettings(final ApiCallerListener listener){
        ServerApi.getCurrentUserSettings(new NetworkRequestProgressDialogCallback<CurrentUserSettings>(this, R.string.selecting_event_) {
            @Override
            public void onResult(ApiResponse<CurrentUserSettings> apiResponse) {
                // Settings are stored before the config step so that step runs with the new user's
                // settings in place.
                StateManager.keepUserSettings(SignInEventPickerActivity.this, apiResponse.getValue());
                downloadConfig(listener);
            }

            @Override
            public void onError(ResponseException responseException) {

            }
        });
    }

    private void downloadConfig(final ApiCallerListener listener) {
        // A download is started only when the downloader says one is needed, with this activity as
        // its listener. The listener's onSuccess is called in either case.
        if (ConfigAndAssetsDownloader.shouldDownloadConfig(this)) {
            ConfigAndAssetsDownloader.downloadConfig(this, this);
        }
        if (listener != null){
            listener.onSuccess();
        }
    }

    /**
     * Fetch the dump of data from the server
     */
    private void fetchDataDump() {
        // Skipped if the activity is finishing, since the dialog would need a live window.
        if (!isFinishing()) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.downloading_data_));
            // Not cancelable, so the user cannot dismiss it while the dumps download.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The user dump is requested only after the data dump succeeds. Either failure
            // dismisses the dialog and shows a toast while the screen stays open, so the user can
            // pick again.
            DataDumpFetcher.fetchDump(new SyncStatusUpdaterFragment.OnFinishedCallback() {
                @Override
                public void onSuccess(Bundle resultData) {
                    UserDumpFetcher.fetchDump(new SyncStatusUpdaterFragment.OnFinishedCallback() {
                        @Override
                        public void onSuccess(Bundle resultData) {
                            try {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e){
                                DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
                            }

                            // RESULT_OK is set before finish so the caller sees a completed
                            // switch. Beacon scanning, the users fetch and the "CREATE" alarm
                            // command all start only at this point.
                            SignInEventPickerActivity.this.setResult(RESULT_OK);
                            startService(new Intent(getApplicationContext(), BeaconService.class));
                            UsersInAppFetcher.fetchDump();

                            final Intent createIntent = AgendaAlarmService.createIntent(SignInEventPickerActivity.this.getApplicationContext(), "CREATE");
                            getApplicationContext().startService(createIntent);
                            finish();
                        }

                        @Override
                        public void onRunning() {
                        }

                        @Override
                        public void onError(Bundle resultData) {
                            dialog.dismiss();
                            Toast.makeText(SignInEventPickerActivity.this, R.string.error_downloading_user_data, Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                @Override
                public void onRunning() {

                }

                @Override
                public void onError(Bundle resultData) {
                    dialog.dismiss();
                    Toast.makeText(SignInEventPickerActivity.this, R.string.error_downloading_data, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void registerForPushNotification() {
        // Registration runs only when Play Services is available and no push registration id is
        // stored yet, so a later event switch reuses the existing id.
        if (GcmUtils.checkPlayServices(this)) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String pushRegistrationId = StateManager.getPushRegistrationId(getApplicationContext());
            if (StringUtils.isEmpty(pushRegistrationId)) {
                GcmUtils.registerInBackground(gcm);
            }
        }
    }

    /**
     * Single callback marking the end of the settings and config step of a selection.
     */
    private interface ApiCallerListener {
        void onSuccess();
    }

    private Map<String, Object> makeActionMetadataMap(){
        Map<String, Object> metadaMap = new HashMap<String, Object>();
        metadaMap.put("View", "eventPicker");
        return metadaMap;
    }
    private boolean hasAddEventOption(){
        // With one argument this is true only when the add_event_flow_url string resource is
        // non-blank.
        return StringUtils.isNoneBlank(getString(R.string.add_event_flow_url));
    }

    private void launchAddEVentScreen(){
        Intent intent = WebOAuthActivity.createIntent(this, 5);
        startActivity(intent);
    }

    private void trackView(boolean isEmptyList){
        // Type metadata is "empty" for an empty list and null otherwise.
        MetricBuilder.create().setMetricType("view").setIdentifier("eventPicker").addMetadata("Type", isEmptyList?"empty":null).track();
    }

    private void trackAddEventButton(String type){
        // The type is "addevent" from the layout button and "plus" from the menu item.
        MetricBuilder.create().setMetricType("action").setIdentifier("addEventButton").addMetadata("Type",type).track();
    }
    /**
     * ArrayAdapter listing events under "upcoming" and "past" section headers.
     */
    private class EventListAdapter extends ArrayAdapter<Admin> {
        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_EVENT = 1;

        /**
         * Flattened rows: header Strings and Admin events together, told apart by instanceof. The
         * "" spacer added after the upcoming section is a String, so it renders as an empty header
         * row.
         */
        private List<Object> mObjects;
        private Context mContext;

        public EventListAdapter(Context context,
                                List<Admin> upcomingEvents,
                                List<Admin> pastEvents) {
            // Resource id 0 and an empty backing list; every row comes from mObjects through the
            // getCount and getView overrides.
            super(context, 0);
            mContext = context;
            mObjects = new ArrayList<Object>();
            createEventList(upcomingEvents, pastEvents);
        }

        @Override
        public int getCount() {
            return mObjects.size();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let the ListView recycle header and event views separately, so
            // convertView always matches the row's type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = mObjects.get(position);
            // Returns the literal values of VIEW_TYPE_HEADER and VIEW_TYPE_EVENT.
            return (obj instanceof String) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int itemViewType = getItemViewType(position);

            if (itemViewType == VIEW_TYPE_HEADER) {
                return getHeaderView(position, convertView);
            } else {
                return getEventView(position, convertView);
            }
        }

        /**
         * Example: 2 upcoming and 1 past give [upcoming header, e1, e2, "", past header, e3],
         * which is 6 rows. With only past events there is no spacer, and empty sections get no
         * header.
         */
        private void createEventList(List<Admin> upcomingEvents,
                                     List<Admin> pastEvents) {

            if (upcomingEvents != null && !upcomingEvents.isEmpty()) {
                String upcomingEventsText = getContext().getString(R.string.upcoming_events);
                mObjects.add(upcomingEventsText);
                mObjects.addAll(upcomingEvents);
                mObjects.add("");
            }

            if (pastEvents != null && !pastEvents.isEmpty()) {
                String pastEventsText = getContext().getString(R.string.past_events);
                mObjects.add(pastEventsText);
                mObjects.addAll(pastEvents);
            }
        }

        private View getHeaderView(int position, View convertView) {

            View v = convertView;

            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(mContext);
                v = vi.inflate(R.layout.signin_event_list_header, null);
            }

            String headerText = (String) mObjects.get(position);
            ((TextView) v).setText(headerText);
            // Consumes every touch, so headers and the spacer cannot be pressed or selected.
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
            return v;
        }

        private View getEventView(final int position, View convertView) {

            View v = convertView;

            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(mContext);
                v = vi.inflate(R.layout.signin_event_listitem, null);
            }

            // The first event after a header gets the top-border background and the rest get the
            // middle/bottom one. Example: header at 0, so position 1 is top and position 2 is
            // middle. The position 0 check avoids reading index -1.
            if (position == 0 || getItemViewType(position - 1) == VIEW_TYPE_HEADER) {
                v.setBackgroundResource(R.drawable.v3_button_with_border_top);
            } else {
                v.setBackgroundResource(R.drawable.v3_button_with_border_middle_bottom);
            }

            final Admin event = (Admin) mObjects.get(position);

            View selectionIndView = v.findViewById(R.id.signin_current_event_indicator_view);
            // Matching uses equals on ids, so the event's id must be non-null.
            if (event.getId().equals(mCurrentlySelectedEvent.getId())) {
                selectionIndView.setVisibility(View.VISIBLE);
                selectionIndView.setBackgroundColor(UIUtils.getPrimaryColor(mContext));
            } else {
                selectionIndView.setVisibility(View.INVISIBLE);
            }

            TextView eventName = ((TextView) v.findViewById(R.id.signin_event_name));
            eventName.setText(event.getName());

            TextView eventTime = (TextView) v.findViewById(R.id.signin_event_time);
            // The period is shown only when both dates exist; otherwise the text is cleared so a
            // recycled view does not keep an old value.
            if (event.getStartDate() != null && event.getEndDate() != null) {
                String time = DateUtils.getEventPeriod(event.getStartDate(), event.getEndDate());
                eventTime.setText(time);
            } else {
                eventTime.setText("");
            }

            TextView eventLocation = (TextView) v.findViewById(R.id.signin_event_location);
            eventLocation.setText(event.getDescription());

            ImageView icon = (ImageView) v.findViewById(R.id.signin_event_image);
            // Falls back to the app icon drawable if the image fails to load.
            Picasso.with(getApplicationContext()).load(event.getIcon()).error(R.drawable.icon).fit().centerInside().into(icon);

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Index is the adapter position, which counts headers, while Count counts only
                    // events. Example: with 3 upcoming and 2 past, the last past event has Index 7
                    // and Count 5.
                    MetricBuilder metricBuilder = MetricBuilder.create().setMetricType("action")
                            .setIdentifier("eventSelectButton")
                            .addMetadata("View", "eventPicker")
                            .addMetadata("Index", position)
                            .addMetadata("Count", mTotalRows);

                    String eventtime = "upcoming";
                    // This uses the raw end date without the extra day from getEvents. An event
                    // that ended less than a day ago sits in the upcoming section but is tracked
                    // as past.
                    if(event.getEndDate() != null && DateUtils.isInPast(event.getEndDate())){
                        eventtime = "past";
                    }
                    metricBuilder.addMetadata("Type", eventtime).track();

                    selectEvent(event);
                }
            });

            return v;
        }
    }
}
