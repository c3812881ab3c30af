/*
 * Stores a downloaded DataDump and updates the local state derived from it. cache writes the dump
 * in one content-provider batch built by DataDumpCacheManager, keeps any map levels, records the
 * newest updated time found in the dump as the sync time, restarts beacon monitoring for the
 * dump's beacon ids, and marks the DATA_DUMP timer. The steps run in that order, and an exception
 * from applyBatch propagates out of cache, so none of the later steps run.
 */
package me.welretor.db.dao;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.model.v2.services.ApiTimer;
import me.welretor.cache.DataDumpCacheManager;
import me.welretor.ibeacon.BeaconService;
import me.welretor.model.BaseModel;
import me.welretor.model.BeaconMessage;
import me.welretor.model.DataDump;
import me.welretor.model.File;
import me.welretor.model.Filter;
import me.welretor.model.FilterGroup;
import me.welretor.model.Item;
import me.welretor.model.ItemFile;
import me.welretor.model.ItemRelationship;
import me.welretor.model.ListConfig;
import me.welretor.model.Poll;
import me.welretor.model.UserGroup;

public class DataDumpDAO extends BaseDao {
	@Override
	public void cache(Context context, BaseModel data, Object... params) throws Exception {
		// The cast assumes the caller passes a DataDump; any other BaseModel throws
		// ClassCastException here, before anything is written.
		DataDump dataDump = (DataDump) data;
		DataDumpCacheManager dm = new DataDumpCacheManager();
		ArrayList<ContentProviderOperation> dumpDump = dm.addTasks(dataDump);
		// The provider authority is read from resources, and all operations built for the dump are
		// applied together in this single applyBatch call.
		context.getContentResolver().applyBatch(context.getResources().getString(R.string.provider_authority), dumpDump);
		// Map levels are kept only when present and non-empty, so a dump without them leaves the
		// previously stored levels untouched.
		if (dataDump.getMapLevels() != null && !dataDump.getMapLevels().isEmpty()) {
			StateManager.keepMapLevels(WelreTorApplication.getInstance(), dataDump.getMapLevels());
		}
		saveRecentlyModifiedTime(dataDump);
		updateBeaconRegion(dataDump, context);
		ApiTimer.mark(ApiTimer.TimedApi.DATA_DUMP);
	}

	@Override
	public String type() {
		return "DataDump";
	}
	
	/**
	 * Does nothing when the application has no beacon manager or the dump has no beacon messages;
	 * in both cases the service is not started with a new region list.
	 */
	private void updateBeaconRegion(DataDump dataDump, Context context){
		if (WelreTorApplication.getInstance().getBeaconManager() != null){
			ArrayList<String> beaconUUIDlist = new ArrayList<String>();
			// The set removes duplicate beacon ids, so messages with ids A, B, A give a list of
			// two. The list order then follows the HashSet, not the order of the messages.
			HashSet<String> beaconUUIDSet = new HashSet<String>();
		    List<BeaconMessage> beaconMessages = dataDump.getBeaconMessages();
		    if (beaconMessages != null && !beaconMessages.isEmpty()) {
		        for (final BeaconMessage beaconMessage : beaconMessages) {
		        	beaconUUIDSet.add(beaconMessage.getBeaconId());
		        }
		        beaconUUIDlist.addAll(beaconUUIDSet);
		        Intent serviceIntent = BeaconService.createIntent(context, beaconUUIDlist, "updateBeaconRegion");
				context.startService(serviceIntent);
		    }		
		}
	}
	
	/**
	 * A null date, meaning every list in the dump was null or empty, leaves the stored
	 * "admin/datasync" time unchanged.
	 */
	private void saveRecentlyModifiedTime(DataDump dataDump) {
		Date date = getTimeForMostRecentlyModifiedObject(dataDump);
		if (date != null) {
			StateManager.setAPISyncTime(WelreTorApplication.getInstance().getApplicationContext(), "admin/datasync", date);
		}
	}

	/**
	 * For each non-empty list, sorts it in place with TimingsComparator and takes the updated date
	 * of its last element. It then sorts these candidate dates in natural Date order and returns
	 * the last one. For example, lists ending at 10:00 and items ending at 12:00 give 12:00. It
	 * returns null when no list has entries.
	 */
	private Date getTimeForMostRecentlyModifiedObject(DataDump dataDump) {
		ArrayList<Date> dates = new ArrayList<Date>();
		Date date = null;
	    List<ListConfig> lists = dataDump.getLists();
	    List<UserGroup> userGroups = dataDump.getUserGroups();
	    List<Item> items = dataDump.getItems();
	    List<ItemRelationship> itemRelationships = dataDump.getItemRelationships();
	    List<ItemFile> itemFiles = dataDump.getItemFiles();
	    List<File> files = dataDump.getFiles();
	    List<Filter> filters = dataDump.getFilters();
	    List<FilterGroup> filterGroups = dataDump.getFilterGroups();
	    List<Poll> polls = dataDump.getPolls();
	    List<BeaconMessage> beaconMessages = dataDump.getBeaconMessages();

		if ((lists != null) && !(lists.isEmpty())) {
			Collections.sort(lists, new BaseModel.TimingsComparator());
			Date maxDateLists = lists.get(lists.size()-1).getUpdated();
			dates.add(maxDateLists);
		}
		
		if ((userGroups != null) && !(userGroups.isEmpty())) {
			Collections.sort(userGroups, new BaseModel.TimingsComparator());
			Date maxDateUserGroups = userGroups.get(userGroups.size()-1).getUpdated();
			dates.add(maxDateUserGroups);
		}
		
		if ((items != null) && !(items.isEmpty())) {
			Collections.sort(items, new BaseModel.TimingsComparator());
			Date maxDateitems = items.get(items.size()-1).getUpdated();
			dates.add(maxDateitems);
		}
		
		if ((itemRelationships != null) && !(itemRelationships.isEmpty())) {
			Collections.sort(itemRelationships, new BaseModel.TimingsComparator());
			Date maxDateitemRelationship = itemRelationships.get(itemRelationships.size()-1).getUpdated();
			dates.add(maxDateitemRelationship);
		}

		
		if ((itemFiles != null) && !(itemFiles.isEmpty())) {
			Collections.sort(itemFiles, new BaseModel.TimingsComparator());
			Date maxDateitemFile = itemFiles.get(itemFiles.size()-1).getUpdated();
			dates.add(maxDateitemFile);
		}
		
		
		if ((files != null) && !(files.isEmpty())) {
			Collections.sort(files, new BaseModel.TimingsComparator());
			Date maxDateFile = files.get(files.size()-1).getUpdated();
			dates.add(maxDateFile);
		}
		
		if ((filters != null) && !(filters.isEmpty())) {
			Collections.sort(filters, new BaseModel.TimingsComparator());
			Date maxDateFilter = filters.get(filters.size()-1).getUpdated();
			dates.add(maxDateFilter);
		}
		
		if ((filterGroups != null) && !(filterGroups.isEmpty())) {
			Collections.sort(filterGroups, new BaseModel.TimingsComparator());
			Date maxDateFilterGroups = filterGroups.get(filterGroups.size()-1).getUpdated();
			dates.add(maxDateFilterGroups);
		}
		
		if ((polls != null) && !(polls.isEmpty())) {
			Collections.sort(polls, new BaseModel.TimingsComparator());
			Date maxDateFilterGroups = polls.get(polls.size()-1).getUpdated();
			dates.add(maxDateFilterGroups);
		}		
		
		if ((beaconMessages != null) && !(beaconMessages.isEmpty())) {
			Collections.sort(beaconMessages, new BaseModel.TimingsComparator());
			Date maxDateFilterGroups = beaconMessages.get(beaconMessages.size()-1).getUpdated();
			dates.add(maxDateFilterGroups);
		}	

		// Natural Date order puts the latest date at the end, so the last element is the newest of
		// the per-list candidates.
		if(!dates.isEmpty()){
			Collections.sort(dates);
			date = dates.get(dates.size()-1);
		}
		return date;
	}	
}
