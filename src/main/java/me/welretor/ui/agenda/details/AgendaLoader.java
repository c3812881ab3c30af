package me.welretor.ui.agenda.details;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.db.tables.ItemFileTable;
import me.welretor.db.tables.ItemRelationshipTable;
import me.welretor.db.tables.PollTable;
import me.welretor.db.tables.SurveyTable;
import me.welretor.model.Item;
import me.welretor.model.ItemFile;
import me.welretor.model.Survey;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.poll.PollViewModelList;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

/**
 * Loads one agenda item with its speakers, exhibitors, files, poll flag and surveys from the
 * content provider. It reloads on changes to the item's URI or any URI below it, but only while
 * the last result has status 1.
 */
public class AgendaLoader extends Loader<AgendaDTO>{
	private final Uri mRequestedUri;
	private AgendaDTO mAgendaDTO;
	private Loader<AgendaDTO>.ForceLoadContentObserver mObserver;
	private boolean mIsDestroyed;

	public AgendaLoader(Context context, Uri lookupUri){
		super(context);
		mRequestedUri = lookupUri;
	}

	/**
	 * Starts an asynchronous load of the agenda data. When the result is ready the callbacks
	 * will be called on the UI thread. If a previous load has been completed and is still valid
	 * the result may be passed to the callbacks immediately.
	 * <p/>
	 * Must be called from the UI thread
	 */
	@Override
	protected void onStartLoading(){
		// A cached result is handed over at once. A reload still follows if content changed while
		// stopped or if nothing is cached yet.
		if(mAgendaDTO != null){
			deliverResult(mAgendaDTO);
		}
		if(takeContentChanged() || mAgendaDTO == null){
			forceLoad();
		}
	}

	/**
	 * Must be called from the UI thread
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onForceLoad(){
		super.onForceLoad();
		LoadAgendaTask lat = new LoadAgendaTask();
		// The serial executor runs loads one at a time in start order, so the last load started is
		// the one whose result stays in mAgendaDTO.
		lat.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
	}

	@Override
	protected void onReset(){
		unRegisterObserver();
		mAgendaDTO = null;
		// An in-flight task checks this flag in onPostExecute and drops its result once the loader
		// has been reset.
		mIsDestroyed = true;
	}

	private void unRegisterObserver(){
		if(mObserver != null){
			getContext().getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
	}


	private final class LoadAgendaTask extends AsyncTask<Void, Void, AgendaDTO>{
		@Override
		protected AgendaDTO doInBackground(Void... params){
			AgendaDTO agenda = null;
			try{
				agenda = loadAgendaEntity(getContext().getContentResolver());
			}catch(Exception e){
				// Any failure yields null, which onPostExecute ignores, leaving the previous
				// result in place.
				DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			}
			return agenda;
		}

		@Override
		protected void onPostExecute(AgendaDTO agenda){
			// Dropping the previous registration first keeps at most one observer registered per
			// loader.
			unRegisterObserver();
			if(mIsDestroyed){
				return;
			}
			if(agenda != null){
				mAgendaDTO = agenda;
				// Only status 1 results are watched. Results built with status 3 or 2 are
				// delivered, but later changes no longer trigger a reload.
				if(mAgendaDTO.getQueryStatus() == 1){
					if(mObserver == null){
						mObserver = new ForceLoadContentObserver();
					}
					// notifyForDescendants is true, so changes to URIs below mRequestedUri also
					// force a reload.
					getContext().getContentResolver().registerContentObserver(mRequestedUri, true, mObserver);
				}
				deliverResult(mAgendaDTO);
			}
		}

		@Override
		protected void onCancelled(){
			super.onCancelled();
			unRegisterObserver();
			this.cancel(true);
		}

		private AgendaDTO loadAgendaEntity(ContentResolver contentResolver){
			Cursor cursor = contentResolver.query(mRequestedUri, UtilCursor.IItemsQuery.PROJECTION, null, null, null);
			AgendaDTO agenda;
			// A null or empty cursor yields status 3. An exception while filling the item falls
			// through to status 2 after the cursor is closed.
			if(cursor == null){
				DDLog.e("DD", "cursor is null");
				agenda = new AgendaDTO(3, mRequestedUri);
				return agenda;
			}
			try{
				if(!cursor.moveToFirst()){
					DDLog.e("DD", "cursor is empty");
					agenda = new AgendaDTO(3, mRequestedUri);
					return agenda;
				}

				// Only the first row is read. The item must be set before the sub-loads, because
				// they all key their queries on its id.
				agenda = new AgendaDTO();
				agenda.setItem(new Item(cursor, false));
				loadAgendaRelationships(agenda, contentResolver);
				loadAgendaFiles(agenda, contentResolver);
				loadPollExists(agenda, contentResolver);
				loadSurveys(agenda, contentResolver);

				return agenda;

			}catch(Exception e){
				DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			}finally{
				cursor.close();
			}
			agenda = new AgendaDTO(2, mRequestedUri);
			return agenda;
		}

		/**
		 * For a given AgendaDTO, gets the related Speakers and Exhibitors
		 * and saves it to the AgendaDTO object
		 *
		 * @param agendaDto
		 *            An AgendaDTO that has been loaded including all Make sure that the
		 *            AgendaDTO.item member is loaded
		 * @param contentResolver
		 *            contentResolver to make extra queries
		 */
		private void loadAgendaRelationships(AgendaDTO agendaDto, ContentResolver contentResolver){
			Uri lookupUri = ItemRelationshipTable.createByItemRelationshipSource(agendaDto.getItem().getId());
			Cursor cursor = contentResolver.query(lookupUri, UtilCursor.IItemRelationshipQuery.PROJECTION, null, null, null);

			// A null cursor leaves speakers and exhibitors as they were in the AgendaDTO.
			if(cursor == null){
				//overall status stays loaded
				return;
			}

			try {
				List<AgendaDTO.ItemLink> speakers = new ArrayList<>();
				List<AgendaDTO.ItemLink> exhibitors = new ArrayList<>();

				while (cursor.moveToNext()) {
					AgendaDTO.ItemLink related = new AgendaDTO.ItemLink(cursor);
					// Types match case-insensitively, and any other relationship type is skipped.
					if (related.itemRelationshipType.equalsIgnoreCase("SessionToExhibitor")) {
						exhibitors.add(related);
					} else if (related.itemRelationshipType.equalsIgnoreCase("SessionToSpeaker")) {
						speakers.add(related);
					}
				}

				// Both lists are set only after the whole cursor is read, so a failure mid-loop
				// leaves them unset rather than partial.
				agendaDto.setExhibitors(exhibitors);
				agendaDto.setSpeakers(speakers);

			} catch (Exception e) {
				DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			} finally {
				cursor.close();
			}
		}

		/**
		 * For a given AgendaDTO, gets the related Files
		 * and saves it to the AgendaDTO object
		 *
		 * @param agendaDto
		 *            An AgendaDTO that has been loaded including all Make sure that the
		 *            AgendaDTO.item member is loaded
		 * @param contentResolver
		 *            contentResolver to make extra queries
		 */
		private void loadAgendaFiles(AgendaDTO agendaDto, ContentResolver contentResolver){
			Uri lookupUri = ItemFileTable.buildByItemId(agendaDto.getItem().getId());
			Cursor cursor = contentResolver.query(lookupUri, UtilCursor.IItemFileQuery.PROJECTION, null, null, null);


			if(cursor == null){
				//overall status stays loaded
				return;
			}

			try {
				List<ItemFile> itemFiles = new ArrayList<>();

				while (cursor.moveToNext()) {
					ItemFile itemFile = new ItemFile(cursor);
					itemFiles.add(itemFile);
				}

				// Set only after every row is read, so a failure mid-loop leaves the files unset
				// rather than partial.
				agendaDto.setItemFiles(itemFiles);

			} catch (Exception e) {
				DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			} finally {
				cursor.close();
			}
		}

		private void loadPollExists(AgendaDTO agendaDTO, ContentResolver contentResolver){
			String itemId = agendaDTO.getItem().getId();
			Uri pollUri = PollTable.buildPollForItemIdUri(itemId);
			Cursor pollCursor = contentResolver.query(pollUri, PollViewModelList.PollQuery.PROJECTION, null, null, null);

			try {
				if (pollCursor == null) {
					agendaDTO.setHasPolls(false);
				} else {
					// Only the row count matters, and a null cursor counts as no polls.
					boolean hasPolls = pollCursor.getCount() > 0;
					agendaDTO.setHasPolls(hasPolls);
				}
			} catch (Exception e) {
				DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			} finally {
				if (pollCursor != null) {
					pollCursor.close();
				}
			}
		}

		private void loadSurveys(AgendaDTO agendaDTO, ContentResolver contentResolver){
			String itemId = agendaDTO.getItem().getId();
			Uri surveyUri = SurveyTable.buildSurveysForItemIdUri(itemId);
			Cursor surveyCursor = contentResolver.query(surveyUri, UtilCursor.ISurveysQuery.PROJECTION, null, null, null);

			// A null cursor leaves surveys unset. setupContextualButton treats a null list as no
			// survey to take.
			if(surveyCursor == null){
				DDLog.e(LogUtils.getTag(AgendaLoader.class), "surveys cursor is null");
				return;
			}

			try {
				List<Survey> surveys = new ArrayList<>();

				while (surveyCursor.moveToNext()) {
					Survey survey = new Survey(surveyCursor);
					surveys.add(survey);
				}

				agendaDTO.setSurveys(surveys);

			} catch (Exception e) {
				DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
			} finally {
				surveyCursor.close();
			}
		}


	}
}
