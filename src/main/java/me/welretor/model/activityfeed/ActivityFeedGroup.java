/*
 * Holds one feed group and its list of activities, built either from a group table row or from a
 * row that carries the activities as JSON. Rows from the group table carry only metadata, so the
 * activities stay null until initFeedItemList filters a feed cursor by this group's id.
 * getContentValues turns the group back into a row, taking the count and activity type from the
 * current list. prioritizeFeedList reorders the activities so that items whose source image is a
 * real face come first, and marks the group as sorted.
 */
package me.welretor.model.activityfeed;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.welretor.model.BaseModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Model object for Activity Feed Group <br>
 * It contains list of {@link ActivityFeedItem}
 */
public class ActivityFeedGroup extends BaseModel {

	private static final long serialVersionUID = 1L;
	/**
	 * Substring looked for in lower-cased source image URLs; a URL that contains it counts as
	 * having no face.
	 */
	private static String NOFACE_IMAGE = "noface";
	
	private String verb;
	/**
	 * Transient, so Java serialization and Gson (by default) skip it; only the group-cursor
	 * constructor fills it, while getContentValues writes the list size instead.
	 */
	private transient int numberGroupedAcivity;
	private ActivityGroupType type;
	private transient ActivityType activityType;
	private List<ActivityFeedItem> activities;
	/**
	 * Set to true by prioritizeFeedList; setActivities does not clear it, so it can outlive a
	 * replaced list.
	 */
	private boolean isFeedSorted = false;
	
    public ActivityFeedGroup() {
    }

    /**
     * List is not initialized<br>
     * Needs to call initFeedItemList() to retrieve the activities
     * @param activityGroupCursor
     */
    public ActivityFeedGroup(Cursor activityGroupCursor) {
    	
    	// Group row layout used here: 1 id, 3 group type ordinal, 4 verb, 5 updated millis, 6
    	// grouped count, 7 activity type ordinal.
    	this.id = activityGroupCursor.getString(1);
        this.verb = activityGroupCursor.getString(4);
        this.updated = new Date(activityGroupCursor.getLong(5));
        
        int type = activityGroupCursor.getInt(3);
        // An ordinal past the end of the enum maps to NONE instead of throwing, e.g. a stored 9
        // with fewer values gives NONE.
        this.type = type < ActivityGroupType.values().length ? ActivityGroupType.values()[type] : ActivityGroupType.NONE;
        this.setNumberGroupedAcivity(activityGroupCursor.getInt(6));
        
        type = activityGroupCursor.getInt(7);
        this.activityType = type < ActivityType.values().length ? ActivityType.values()[type] : ActivityType.UNKNOWN;
    }

    /**
     * Reads the activities from JSON in column 2 but leaves activityType and the grouped count
     * unset.
     */
    public ActivityFeedGroup(Cursor activityFeedCursor, Gson gson) {
        this.id = activityFeedCursor.getString(1);
        this.activities = gson.fromJson(activityFeedCursor.getString(2), 
                new TypeToken<List<ActivityFeedItem>>(){}.getType());
        this.verb = activityFeedCursor.getString(4);
        this.updated = new Date(activityFeedCursor.getLong(5));
        
        int type = activityFeedCursor.getInt(3);
        this.type = type < ActivityGroupType.values().length ? ActivityGroupType.values()[type] : ActivityGroupType.NONE;
        
        if(activities != null)
        {
        	// Stamps this group's id on every parsed item, whatever group id the JSON held.
        	for (ActivityFeedItem activity : activities) {
        		activity.setActivityGroupId(id);
			}
        }
    }
    
    /**
     * This return the list of Activity in this feed group.
     * @param activityFeedCursor
     * @param gson
     * @return never null, empty if there is no activity
     */
    public List<ActivityFeedItem> getFeedItemList(Cursor activityFeedCursor, Gson gson){
    	
    	List<ActivityFeedItem> activities = new ArrayList<ActivityFeedItem>();
    	if(activityFeedCursor != null && activityFeedCursor.moveToFirst())
    	{
	    	// Walks every row and keeps those whose column 22 equals this group's id; the loop
	    	// also stops if moveToPosition fails.
	    	for(int i = 0 ; i < activityFeedCursor.getCount() && activityFeedCursor.moveToPosition(i) ; i++)
	    	{
	    		if(activityFeedCursor.getString(22).equals(id))
	    		{
	    			activities.add(new ActivityFeedItem(activityFeedCursor, gson));
	    		}
	    	}
    	}
    	return activities;
    }
    
    /**
     * Must be called after the group-cursor constructor before getActivities, which otherwise
     * returns null.
     */
    public void initFeedItemList(Cursor activityFeedCursor, Gson gson){
    	setActivities(getFeedItemList(activityFeedCursor, gson));
    }
    
    public String getActivityGroupId() {
		return id;
	}
    
    public void setActivityGroupId(String activityGroupId) {
		this.id = activityGroupId;
	}
    

    public List<ActivityFeedItem> getActivities() {
        return activities;
    }

    public void setActivities(List<ActivityFeedItem> activities) {
        this.activities = activities;
    }

	public ActivityGroupType getType() {
		return type;
	}

	public void setType(ActivityGroupType type) {
		this.type = type;
	}

	public String getVerb() {
		return verb;
	}

	public void setVerb(String verb) {
		this.verb = verb;
	}

	public ContentValues getContentValues(String groupingId) {
		
        ContentValues cv = new ContentValues();
        String activityGroupId = getActivityGroupId();
        // A blank own id falls back to groupingId, e.g. id "" and groupingId "g1" store
        // activity_group_id "g1".
        if(StringUtils.isBlank(activityGroupId))
        {
        	activityGroupId = groupingId;
        }
        cv.put("activity_group_id", activityGroupId);
        cv.put("type", getType().ordinal());
        cv.put("verb", getVerb());
        // Requires a non-null activities list, since the stored count is its size.
        cv.put("number_activity_grouped", getActivities().size());
        if(StringUtils.isNotBlank(groupingId))
        	cv.put("grouping_id", groupingId);
        
        if(!getActivities().isEmpty())
        {
            // The activity type comes from the first item only and is left out when the list is
            // empty.
            cv.put("activity_type", getActivities().get(0).getType().ordinal());        	
        }
        
        cv.put("updated", updated.getTime());
        return cv;
    }

	public int getNumberGroupedAcivity() {
		return numberGroupedAcivity;
	}

	public void setNumberGroupedAcivity(int numberGroupedAcivity) {
		this.numberGroupedAcivity = numberGroupedAcivity;
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	public void setActivityType(ActivityType activityType) {
		this.activityType = activityType;
	}

	public boolean isFeedSorted() {
		return isFeedSorted;
	}

	public void setFeedSorted(boolean isFeedSorted) {
		this.isFeedSorted = isFeedSorted;
	}
	
	public void prioritizeFeedList()
	{
		// Collections.sort is stable, so items that compare equal keep their previous relative
		// order.
		Collections.sort(activities, new ProfileImagePrioritizer());
		isFeedSorted = true;
	}
	
	
	/**
	 * Ranks items with a face before items without; two faces or two non-faces compare 0. Example:
	 * item1 URL "a.jpg" and item2 URL ".../NoFace.png" give -1, so item1 sorts first.
	 */
	private class ProfileImagePrioritizer implements Comparator<ActivityFeedItem>{
		@Override
		public int compare(ActivityFeedItem item1, ActivityFeedItem item2) {
			
			String item1ImageUrl = null;
			String item2ImageUrl = null;
			
			if(item1 != null && item1.getSource() != null){
				item1ImageUrl = item1.getSource().getImageUrl();
			}
			
			if(item2 != null && item2.getSource() != null){
				item2ImageUrl = item2.getSource().getImageUrl();
			}
			
			// A null item, a null source or a blank URL also counts as having no face.
			boolean item2HasFace = !StringUtils.isBlank(item2ImageUrl)
					&& !item2ImageUrl.toLowerCase(Locale.US).contains(NOFACE_IMAGE);
			
			if(!StringUtils.isBlank(item1ImageUrl)
					&& !item1ImageUrl.toLowerCase(Locale.US).contains(NOFACE_IMAGE)){
				return item2HasFace ? 0 : -1;
			}
			
			return item2HasFace ? 1 : 0;
		}
		
	}

}
