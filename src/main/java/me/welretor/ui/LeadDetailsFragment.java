/*
 * Shows one lead: a header (either the linked user or a scanned-data placeholder), a notes card
 * and a three-way qualification picker. The arguments supply the lead id and say whether it is a
 * server id or a temporary id. onActivityCreated starts a CursorLoader on the matching LeadsTable
 * URI. onLoadFinished builds mLead from the first row, then refreshViews fills the views and
 * trackView records the view metric. Choosing a qualification marks the lead unsynced and writes
 * it back through LeadContentProviderAction. The note dialog's callback only updates mLead and
 * refreshes the views. Every metric gets its lead metadata from addTargetIdAndMetadataToMetric.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import butterknife.ButterKnife;
import butterknife.InjectView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.LeadsTable;
import me.welretor.model.Lead;
import me.welretor.model.LeadUser;
import me.welretor.model.User;
import me.welretor.ui.dialog.NoteDialogFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.offline.LeadContentProviderAction;
import me.welretor.views.CircularPersonView;
import me.welretor.views.ColoredButton;
import me.welretor.views.RoundedButton;

import org.apache.commons.lang3.StringUtils;

public class LeadDetailsFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String ARG_LEAD_ID = "leadId";
	private static final String ARG_TYPE_ID = "idType";
	/**
	 * Selects which LeadsTable URI createUriByIdAndType builds. Any value other than these two
	 * gives a null URI.
	 */
	public static final int TYPE_LEAD_ID = 0;
	public static final int TYPE_TEMP_ID = 1;
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({TYPE_LEAD_ID, TYPE_TEMP_ID})
	public @interface IdType {}
	@Nullable
	private String mLeadId;
	private int mIdType;
	@InjectView(R.id.card_view) CardView mCardView;
	@InjectView(R.id.activity_info_userImg) CircularPersonView mUserImg;
	@InjectView(R.id.lead_details_header_layout) RelativeLayout mDetailsHeader;
	@InjectView(R.id.user_name) TextView mUserName;
	@InjectView(R.id.user_position) TextView mUserPosition;
	@InjectView(R.id.user_company) TextView mUserCompany;
	@InjectView(R.id.lead_notes_label) TextView mNotesLabel;
	@InjectView(R.id.note_textview) TextView mNoteTextView;
	@InjectView(R.id.lead_details_add_note_button) ColoredButton mAddNote;
	@InjectView(R.id.lead_qualification_label) TextView mQualLabel;
	@InjectView(R.id.lead_qualification_bad_button) RoundedButton mQualBadButton;
	@InjectView(R.id.lead_qualification_neutral_button) RoundedButton mQualNeutralButton;
	@InjectView(R.id.lead_qualification_good_button) RoundedButton mQualGoodButton;
	@InjectView(R.id.syncing_image_view) ImageView mSyncingImageView;
	@Nullable
	private Lead mLead;
	/**
	 * Set in onAttach, which runs before onCreate, so the toasts in onCreate can use it.
	 */
	@NonNull
	private Context mContext;
	private static final int LEADS_LOADER_ID = 1001;
	private int mPrimaryColor;

	public static LeadDetailsFragment newInstance(@NonNull final String leadId,@IdType final int type) {
		LeadDetailsFragment fragment = new LeadDetailsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_LEAD_ID, leadId);
		args.putInt(ARG_TYPE_ID, type);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * UserId is added when a user is linked, and UniqueId when the lead user has a non-blank
	 * identifier. These can combine: a linked user with a blank identifier and scanned data gets
	 * both UserId and ScannedData.
	 */
	@NonNull
	public static MetricBuilder addTargetIdAndMetadataToMetric(@NonNull MetricBuilder metricBuilder,@NonNull Lead lead) {
		if(lead.hasLinkedUser()) {
			metricBuilder.addMetadata("UserId", lead.getLeadUser().getId());
		}
		if(lead.getLeadUser() != null && StringUtils.isNotBlank(lead.getLeadUser().getIdentifier())) {
			metricBuilder.addMetadata("UniqueId", lead.getLeadUser().getIdentifier());
		}
		// Fall back to the raw scanned data when the lead cannot be identified otherwise
		if((lead.getLeadUser() == null || !lead.hasLinkedUser() || StringUtils.isBlank(lead.getLeadUser().getIdentifier())) && lead.hasScannedData()) {
			metricBuilder.addMetadata("ScannedData", lead.getScannedData());
		}
		return metricBuilder;

	}



	/**
	 * True only when the scanning user's id is non-null and equals currentUserId. It decides
	 * whether notes can be edited.
	 */
	public boolean isUserLeadScanner(@NonNull Lead lead,@NonNull String currentUserId){
		return lead.getUser() != null && null != lead.getUser().getId() && StringUtils.equals(lead.getUser().getId(), currentUserId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both keys are required. A missing key or a null id shows a toast and finishes the host
		// activity instead of loading.
		if(getArguments() != null && getArguments().containsKey(ARG_LEAD_ID) && getArguments().containsKey(ARG_TYPE_ID)) {
			mLeadId = getArguments().getString(ARG_LEAD_ID);
			mIdType = getArguments().getInt(ARG_TYPE_ID);
			if(mLeadId == null) {
				Toast.makeText(mContext,mContext.getString(R.string.no_lead_provided), Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
		}
		else {
			Toast.makeText(mContext,mContext.getString(R.string.no_lead_provided), Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getFlockActionBar().setTitle("");
		// restartLoader discards any earlier result, so coming back to this screen queries the
		// lead again.
		getLoaderManager().restartLoader(LEADS_LOADER_ID, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		mPrimaryColor = UIUtils.getPrimaryColor(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_lead_details, container, false);
		ButterKnife.inject(this, view);
		// The button and the note card open the same dialog but log different metrics.
		mAddNote.setData(mContext.getString(R.string.add_note), mPrimaryColor, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showNotesDialogFragment();
				trackAddEditNoteButtonClick();
			}
		});
		mCardView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				showNotesDialogFragment();
				trackEditLeadNoteCardButton();
			}
		});

		mNotesLabel.setText(getResources().getString(R.string.lead_notes_label));
		// Qualification buttons are wired once here; their selected state is set later from the
		// loaded lead.
		setupLeadQualificationCard();
		return view;
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Rows come newest scan first, and onLoadFinished reads only the first row.
		return (id == LEADS_LOADER_ID ? new CursorLoader(getActivity(),createUriByIdAndType(mLeadId,mIdType),
				UtilCursor.ILeadsQuery.PROJECTION,
				null,null, "lead_scanned_at DESC ") : null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// An empty cursor leaves mLead null, so the views keep their layout defaults and no view
		// metric is sent.
		if(data != null && data.moveToFirst()) {
			mLead = new Lead(data);
			refreshViews();
			trackView();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	protected void trackFragmentView() {
		//Intentionally empty: the view can only be tracked once the lead has loaded,
		//so it is tracked from trackView() instead.
	}

	@Override
	public String getViewTrackerConstant() {
		return "leadTimeline";
	}

	/**
	 * Returns null for an id type that matches neither constant.
	 */
	@Nullable
	private Uri createUriByIdAndType(@NonNull String leadId, @IdType int type) {
		Uri uri = null;
		if(type == TYPE_LEAD_ID) {
			uri = LeadsTable.buildLeadForId(leadId);
		}
		else if(type == TYPE_TEMP_ID) {
			uri = LeadsTable.buildLeadFortempId(leadId);
		}
		return uri;
	}

	private void showNotesDialogFragment() {

		// Also refuses while the lead has not loaded, showing the same own-leads toast.
		if(mLead != null && isUserLeadScanner(mLead, StateManager.getUserId(mContext))) {
			FragmentActivity activity = (FragmentActivity) mContext;
			NoteDialogFragment noteDialog = NoteDialogFragment.createInstance(mLead);
			noteDialog.setCallback(new NoteDialogFragment.NoteDialogCallback() {
				@Override
				public void onDialogClosed() {

				}

				@Override
				public void noteSubmitted(String note) {
					// An empty submission leaves the existing note unchanged.
					if (StringUtils.isNotEmpty(note)) {
						mLead.setNotes(note);
						refreshViews();
					}
				}
			});
			noteDialog.show(activity.getSupportFragmentManager(), "NoteDialogFragment");
		}
		else{
			Toast.makeText(mContext,mContext.getString(R.string.you_can_only_add_notes_to_your_own_leads),Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Rebuilds the header, notes and qualification from mLead, so callers must make sure mLead is
	 * non-null.
	 */
	private void refreshViews() {
		if(mLead.hasLinkedUser()) {
			setupLinkedUserHeaderView(mLead.getLeadUser());
		}
		else {
			setupNoLinkedUserHeaderView(mLead);
		}

		if(StringUtils.isNotEmpty(mLead.getNotes())) {
			setupNotesView();
		}
		else {
			setupNoNotesView();
			setupEmptyNoteTextView(mLead);
		}

		// The picker reflects a stored value only when exactly one value is stored and it is a
		// valid ordinal. For example, {2} selects NEUTRAL, while {} or {1,3} leave the buttons as
		// they are.
		if(mLead.getQualificationValues() != null && mLead.getQualificationValues().length == 1 &&
				mLead.getQualificationValues()[0] < LeadQualificationValue.values().length) {
			updateLeadQualificationView(LeadQualificationValue.values()[mLead.getQualificationValues()[0]]);
		}
	}

	private void setupNotesView(){
		// The note card is made visible only when there is a note.
		mCardView.setVisibility(View.VISIBLE);
		mNoteTextView.setText(mLead.getNotes());
		mAddNote.setText(getString(R.string.edit_note));
	}

	private void setupNoNotesView(){
		mAddNote.setText(getString(R.string.add_note));
	}

	private void setupEmptyNoteTextView(@NonNull Lead lead){
		if(isUserLeadScanner(lead, StateManager.getUserId(mContext))){
			getString(R.string.once_you_add_a_lead_it_will_show_up_here);
		}
		else{
			getString(R.string.someone_else_scanned_this_lead);
		}
	}

	private void setupLinkedUserHeaderView(@NonNull final LeadUser leadUser){
		String fullName = leadUser.getFirstName() + " " + leadUser.getLastName();
		// Builds a User only for the avatar view, from the lead user's id, names and image URL.
		User cPVUser = User.createUserForCircularPersonView(leadUser.getId(),leadUser.getFirstName(),leadUser.getLastName(),
			leadUser.getImageUrl(),null);
		mUserImg.setUserData(cPVUser, 1,getViewTrackerConstant());
		mUserImg.setCustomMetric(createProfilePicMetricBuilder());
		mUserName.setText(fullName);
		// A blank title hides the position line instead of leaving an empty row.
		if(StringUtils.isNotBlank(leadUser.getTitle())) {
			mUserPosition.setText(leadUser.getTitle());
		}
		else{
			mUserPosition.setVisibility(View.GONE);
		}
		mUserCompany.setText(leadUser.getCompany());
		// Linked leads hide the syncing indicator, which scanned-only leads show.
		mSyncingImageView.setVisibility(View.GONE);
		mDetailsHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				trackViewProfileButtonClick();
				Intent profileIntent = ProfileDisplayFragmentActivity.createProfileActivityIntent(leadUser.getId(),mContext);
				mContext.startActivity(profileIntent);
			}
		});
	}

	private void updateLeadQualificationView(LeadQualificationValue qualValue){
		// BAD, NEUTRAL and GOOD each leave exactly one button selected. NONE falls to default and
		// clears all three.
		switch(qualValue){
			case BAD:
				mQualBadButton.setSelected();
				mQualNeutralButton.setUnselected();
				mQualGoodButton.setUnselected();
				break;

			case NEUTRAL:
				mQualBadButton.setUnselected();
				mQualGoodButton.setUnselected();
				mQualNeutralButton.setSelected();
				break;

			case GOOD:
				mQualGoodButton.setSelected();
				mQualNeutralButton.setUnselected();
				mQualBadButton.setUnselected();
				break;

			default:
				mQualGoodButton.setUnselected();
				mQualNeutralButton.setUnselected();
				mQualBadButton.setUnselected();
				break;
		}
	}

	/**
	 * code is the value saved in the lead's qualification array. It equals the ordinal, which
	 * refreshViews relies on when it maps values back through values().
	 */
	public enum LeadQualificationValue {
		NONE(0), BAD(1), NEUTRAL(2), GOOD(3);

		private int code;

		private LeadQualificationValue(int c) {
			code = c;
		}
	}

	private void saveLeadQualificationValue(LeadQualificationValue value){
		if(mLead != null) {
			// Saves a single-element array, the only shape refreshViews turns back into a
			// selection.
			int[] qualVal = {value.code};
			mLead.setQualificationValues(qualVal);
			// The lead is flagged unsynced before the whole lead is passed to the UPDATE action.
			mLead.setSynced(false);
			LeadContentProviderAction leadContentProviderAction = new LeadContentProviderAction(getActivity(), LeadContentProviderAction.LeadContentProviderActionOperations.UPDATE);
			leadContentProviderAction.execute(mLead);
		}
	}

	private void setupLeadQualificationCard(){
		mQualBadButton.setText(getResources().getString(R.string.lead_qualification_bad));
		mQualGoodButton.setText(getResources().getString(R.string.lead_qualification_good));
		mQualNeutralButton.setText(getResources().getString(R.string.lead_qualification_neutral));
		mQualLabel.setText(getResources().getString(R.string.lead_qualification_label));

		mQualBadButton.handleClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before the lead loads, saving is skipped but the button still shows as selected.
				saveLeadQualificationValue(LeadQualificationValue.BAD);
				updateLeadQualificationView(LeadQualificationValue.BAD);
			}
		});

		mQualGoodButton.handleClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveLeadQualificationValue(LeadQualificationValue.GOOD);
				updateLeadQualificationView(LeadQualificationValue.GOOD);
			}
		});

		mQualNeutralButton.handleClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveLeadQualificationValue(LeadQualificationValue.NEUTRAL);
				updateLeadQualificationView(LeadQualificationValue.NEUTRAL);
			}
		});
	}


	/**
	 * Shows placeholder text in grey, shows the syncing indicator and hides the company line. The
	 * scanned data fills the position line when present.
	 */
	private void setupNoLinkedUserHeaderView(@NonNull Lead lead) {
		mUserName.setText(getString(R.string.scanned_lead));
		mUserName.setTextColor(getResources().getColor(R.color.scanned_lead_gray_color));
		mSyncingImageView.setVisibility(View.VISIBLE);

		if(lead.hasScannedData()) {
			mUserPosition.setText(lead.getScannedData());
			mUserPosition.setTextColor(getResources().getColor(R.color.scanned_lead_gray_color));
		}
		mUserCompany.setVisibility(View.GONE);
	}


	private void trackView(){
		MetricBuilder metricBuilder = MetricBuilder.create().setMetricType("view")
				.setIdentifier(getViewTrackerConstant());
		// Only called from onLoadFinished after mLead is set, so the lead metadata is available.
		addTargetIdAndMetadataToMetric(metricBuilder, mLead).track();

	}

	/**
	 * Built when the header is set up, so its metadata reflects the lead as it was at that moment.
	 */
	private MetricBuilder createProfilePicMetricBuilder(){
		MetricBuilder metricBuilder = MetricBuilder.create()
				.setMetricType("action")
				.setIdentifier("leadProfilePicButton");
		metricBuilder = addTargetIdAndMetadataToMetric(metricBuilder, mLead);
		metricBuilder.addMetadata("View", getViewTrackerConstant());
		return metricBuilder;
	}

	private void trackEditLeadNoteCardButton(){
		MetricBuilder metricBuilder = MetricBuilder.create().setMetricType("action")
				.addMetadata("View",getViewTrackerConstant())
				.setIdentifier("editLeadNoteCardButton");

		addTargetIdAndMetadataToMetric(metricBuilder, mLead).track();
	}

	private void trackViewProfileButtonClick(){
		MetricBuilder metricBuilder = MetricBuilder.create()
				.setMetricType("action")
				.setIdentifier("leadProfileButton");

		metricBuilder = addTargetIdAndMetadataToMetric(metricBuilder,mLead);
		metricBuilder.addMetadata("View", getViewTrackerConstant());
		metricBuilder.track();
	}

	private void trackAddEditNoteButtonClick(){
		// Returns early when no lead has loaded, because the metadata step needs one.
		if(mLead == null) {
			return;
		}

		MetricBuilder metricBuilder = MetricBuilder.create().setMetricType("action");
		if(mLead.hasNotes()){
			metricBuilder.setIdentifier("addLeadNoteButton");
		}
		else {
			metricBuilder.setIdentifier("editlLeadNotebButton");
		}
		metricBuilder.addMetadata("View",getViewTrackerConstant());
		addTargetIdAndMetadataToMetric(metricBuilder,mLead).track();
	}


}
