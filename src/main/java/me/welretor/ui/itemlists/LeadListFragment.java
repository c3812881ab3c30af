/*
 * Shows scanned leads as a newest-first list read through a CursorLoader, and binds each row's
 * name, photo, description and sync state from fixed cursor column positions. A tap opens the lead
 * details screen by the lead id, or by a temporary id when the lead id is blank. Each non-empty
 * load keeps its cursor so the Export menu action can check that leads exist before starting
 * LeadExportService. Each non-empty load also reports the row count to the host activity when that
 * activity implements LeadCountListner. Fresh data is requested from the server through
 * ServerApi.getLeads with the parent's receiver.
 */
package me.welretor.ui.itemlists;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.db.tables.LeadsTable;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.LeadDetailsFragmentActivity;
import me.welretor.util.DDLog;
import me.welretor.util.UserHelper;
import me.welretor.util.offline.LeadExportService;

import org.apache.commons.lang3.StringUtils;

public class LeadListFragment extends AbstractListView {
	/**
	 * Returned by getLoaderIndentifier and matched in createCursorLoader; any other id gets no
	 * loader.
	 */
	private static final int LEADS_LOADER_ID = 1000;

	private View mFooterView;
	private LeadCountListner mLeadCountListner;
	/**
	 * Holds the last non-empty cursor delivered to onLoadFinished; only the export action reads
	 * it.
	 */
	private Cursor mLeadsCursor;
	private Context mContext;

	public LeadListFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContext = getActivity();
		super.onCreate(savedInstanceState);
		((BaseNavigationDrawerFragmentActivity) getActivity()).setFlockActionBarTitle(R.string.leads);
	}

	@Override
	protected boolean isSearch() {
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the host activity does not implement LeadCountListner, the listener stays null
			// and onLoadFinished skips the count callback.
			mLeadCountListner = (LeadCountListner) activity;
		} catch (ClassCastException e) {
			DDLog.w("LeadlIstFragment", "Will not support updating lead count");
			DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
		}
	}

	@Override
	protected void onItemSelection(AbsListView listview, View v, int pos, long id) {
		Cursor c = (Cursor) this.getAbstractAdapter().getItem(pos);
		// Column 4 wins over column 14. With both non-blank, column 4 is passed with argType 0;
		// with only column 14 set, it is passed with argType 1. With both blank, a toast shows and
		// nothing opens.
		String leadId = c.getString(4);
		String tempId = c.getString(14);
		String argId;
		int argType;
		if (StringUtils.isNotBlank(leadId)) {
			argId = leadId;
			argType = 0;
		} else if (StringUtils.isNotBlank(tempId)) {
			argId = tempId;
			argType = 1;
		} else {
			Toast.makeText(mContext, mContext.getString(R.string.lead_is_invalid), Toast.LENGTH_SHORT).show();
			return;
		}
		startActivity(LeadDetailsFragmentActivity.createIntent(mContext, argId, argType));
	}

	@Override
	protected CursorLoader createCursorLoader(int id, Bundle args) {
		CursorLoader loader = null;
		if (id == LEADS_LOADER_ID) {
			// Sorting by lead_scanned_at descending puts the most recently scanned lead in the
			// first row.
			loader = new CursorLoader(getActivity(), LeadsTable.buidLeadsListUri(), UtilCursor.ILeadsQuery.PROJECTION, null, null,
					"lead_scanned_at DESC ");
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		super.onLoadFinished(loader, cursor);
		// Both updates sit inside this check, so an empty result leaves mLeadsCursor and the last
		// reported count unchanged.
		if (cursor.moveToFirst()) {
			mLeadsCursor = cursor;
			if (mLeadCountListner != null) {
				mLeadCountListner.onLeadCount(cursor.getCount());
			}
		}
	}

	public interface LeadCountListner {
		public void onLeadCount(int count);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Added before the super call because older ListView versions reject a footer added after
		// an adapter is set. It starts INVISIBLE, so it keeps its layout space but draws nothing.
		mFooterView = inflater.inflate(R.layout.lead_footer_framelayout, null, false);
		mFooterView.setVisibility(View.INVISIBLE);
		((ListView) this.getAbsListView()).addFooterView(mFooterView);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void getViewImpl(View view, Context context, Cursor cursor) {
		TextView descTextView = (TextView) view.findViewById(R.id.lead_list_item_description);
		TextView nameView = (TextView) view.findViewById(R.id.lead_list_item_text);
		ImageView chevron = (ImageView) view.findViewById(R.id.cheveron_list_item_icon);

		// Columns 1 and 2 build the display name; a blank result falls back to the generic
		// scanned-lead label.
		String useFullname = UserHelper.createUserFullName(cursor.getString(1),
				cursor.getString(2), null);
		if (StringUtils.isNotBlank(useFullname)) {
			nameView.setText(useFullname);
		} else {
			nameView.setText(R.string.scanned_lead);
		}

		ImageView leadImage = (ImageView) view.findViewById(R.id.lead_list_item_icon);
		String imageUrl = cursor.getString(7);
		// The same no-user drawable is the placeholder while the column 7 URL loads and the image
		// shown if loading fails. fit() scales the result to the view's measured size.
		Picasso.with(mContext).load(imageUrl).error(R.drawable.no_user_image).placeholder(R.drawable.no_user_image).fit().centerInside()
				.into(leadImage);

		descTextView.setText(constructLeadDescription(cursor));

		// Check if synced and set the icons.
		ImageView syncImage = (ImageView) view.findViewById(R.id.sync_list_item_icon);
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.lead_item_syncing_progress_bar);

		// Exactly one of three indicators shows. A non-zero column 13 shows only the progress bar;
		// otherwise a non-zero column 6 shows the chevron, and zero shows the sync icon.
		int optedInInt = cursor.getInt(6);
		boolean isSynced = optedInInt > 0;

		int isSyncingInt = cursor.getInt(13);
		boolean isSyncing = isSyncingInt > 0;

		if (!isSyncing) {
			progressBar.setVisibility(View.GONE);
			if (isSynced) {
				chevron.setVisibility(View.VISIBLE);
				syncImage.setVisibility(View.GONE);
			} else {
				chevron.setVisibility(View.GONE);
				syncImage.setVisibility(View.VISIBLE);
			}
		} else {
			syncImage.setVisibility(View.GONE);
			// Make progress bar visible here
			progressBar.setVisibility(View.VISIBLE);
			chevron.setVisibility(View.GONE);
		}

	}

	@Override
	protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
		return getActivity().getLayoutInflater().inflate(R.layout.client_list_item, parent, false);
	}

	@Override
	protected void getIntentArgs() {
	}

	@Override
	protected int getLoaderIndentifier() {
		return LEADS_LOADER_ID;
	}

	@Override
	protected void goSearch() {
	}

	@Override
	protected void triggerDataSync() {
		// Sync results go to the receiver supplied by the parent class.
		ServerApi.getLeads(getReceiver());
	}

	@Override
	@SuppressLint("AlwaysShowAction")
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, R.id.export_leads, 1, R.string.export).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == R.id.export_leads) {
			// moveToFirst returns false for a cursor with no rows, so a stored but empty cursor
			// also gives the no-leads toast instead of starting the service.
			if (mLeadsCursor != null && mLeadsCursor.moveToFirst()) {
				// An explicit intent with ACTION_SYNC and no data URI, aimed directly at
				// LeadExportService.
				Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, LeadExportService.class);
				getActivity().startService(intent);
			} else {
				Toast.makeText(mContext, R.string.no_leads_to_export, Toast.LENGTH_SHORT).show();
			}
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected int getGroupColumn() {
		return 2;
	}

	@Override
	protected int getHeaderLayout() {
		return R.layout.list_section_separator;
	}

	@Override
	public boolean isSectionEnabled() {
		return false;
	}

	@Override
	public String getViewTrackerConstant() {
		return "leads";
	}

	private String constructLeadDescription(Cursor cursor) {
		// Joins a non-empty title (column 8) and company (column 20) with ", ", and falls back to
		// column 12 alone only when both are empty. Example: title "Manager" and company "Sales"
		// give "Manager, Sales"; an empty title with company "Sales" gives "Sales". When both are
		// empty, column 12's text is used, and a null there becomes an empty string in the join.
		String title = cursor.getString(8);
		String company = cursor.getString(20);
		String scannedData = cursor.getString(12);

		List<String> descArray = new ArrayList<String>();
		if (StringUtils.isNotEmpty(title)) {
			descArray.add(title);
		}

		if (StringUtils.isNotEmpty(company)) {
			descArray.add(company);
		}

		if (StringUtils.isEmpty(title) && StringUtils.isEmpty(company)) {
			descArray.add(scannedData);
		}

		String desc = StringUtils.join(descArray, ", ");

		return desc;
	}
}
