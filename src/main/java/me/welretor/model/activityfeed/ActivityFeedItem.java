/*
 * Models one feed activity that can be read from a feed-table cursor row and written back as
 * ContentValues. Scalar fields come from fixed column indexes, while call-to-action, comments,
 * likes, images, associations, context and metadata tags are stored as JSON text. On writing, the
 * activity's own id stands in for a blank group id, and empty lists are left out. save converts
 * the item into a batch of provider operations, applies it, then notifies observers of the
 * activity's URI. The display helpers build a likes-and-comments summary from the list sizes.
 */
package me.welretor.model.activityfeed;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.db.tables.ActivityTable;
import me.welretor.model.BaseModel;
import me.welretor.model.CheckInAssociation;
import me.welretor.model.CheckInAssociations;
import me.welretor.model.CheckinComment;
import me.welretor.model.Image;
import me.welretor.model.LikeCheckIn;
import me.welretor.model.User;
import me.welretor.util.MetadataTagListHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Model for Activity
 */
public class ActivityFeedItem extends BaseModel {

    private static final long serialVersionUID = 1L;
    
    /**
     * Id of the owning ActivityFeedGroup; ActivityFeedGroup sets it when it parses its JSON
     * activity list.
     */
    private String activityGroupId;
    private String mappingId;
    private User source;
    private ActivityType type;
    private ActivityTarget target;
    private String verb;
    private List<CallToAction> callToAction;
    private List<CheckinComment> comments;
    private List<LikeCheckIn> likes;
    private List<Image> images;
    private List<CheckInAssociation> associations;
    private ActivityContext activityContext;
    private List<MetadataTag> metadataTags;
    private Date created;
    private String notes;
    private boolean isPromoted;
    
    
    public ActivityFeedItem() {
    }

    /**
     * Populates fields from a row in the feed table.
     */
    public ActivityFeedItem(Cursor activityFeedCursor, Gson gson) {
        // Feed row layout: 1 id, 8 mapping id, 22 group id, 25–28 source user, 18 type ordinal, 19
        // verb, 2–7 JSON lists and created, 20 context, 21 notes, 24 promoted flag, 31 metadata
        // tags.
        this.id = activityFeedCursor.getString(1);
        this.mappingId = activityFeedCursor.getString(8);
        this.activityGroupId = activityFeedCursor.getString(22);
        

        // Create a Source User record.
        User user = new User();
        // The image URL is read from column 27 and the last name from 28, so the source user
        // columns are not in name order.
        user.setId(activityFeedCursor.getString(25));
        user.setFirstName(activityFeedCursor.getString(26));
        user.setLastName(activityFeedCursor.getString(28));
        user.setImageUrl(activityFeedCursor.getString(27));
        this.source = user;
        
        int type = activityFeedCursor.getInt(18);
        // An ordinal past the end of ActivityType maps to UNKNOWN instead of throwing.
        this.type = type < ActivityType.values().length ? ActivityType.values()[type] : ActivityType.UNKNOWN;
        // The target is built only when the target_id column, looked up by name rather than index,
        // is non-blank; otherwise target stays null.
        if (StringUtils.isNotBlank(activityFeedCursor.getString(activityFeedCursor.getColumnIndex("target_id")))){
        	this.target = new ActivityTarget(activityFeedCursor);
        }

        this.verb = activityFeedCursor.getString(19);
        
        String callTOActionDb = activityFeedCursor.getString(2);
        // Null or empty JSON leaves the list null rather than empty, so callers must null-check,
        // as hasCommentsOrLikes does.
        if(!StringUtils.isEmpty(callTOActionDb))
        	this.callToAction = gson.fromJson(callTOActionDb, new TypeToken<List<CallToAction>>(){}.getType());
        
        String commentsDb = activityFeedCursor.getString(4);
        if(!StringUtils.isEmpty(commentsDb))
        	this.comments = CheckinComment.createCommentList(commentsDb, gson);
        
        String likesDb = activityFeedCursor.getString(7);
        if(!StringUtils.isEmpty(likesDb))
        	this.likes = LikeCheckIn.createLikeList(likesDb, gson);
        
        String imagesDb = activityFeedCursor.getString(6);
        if(!StringUtils.isEmpty(imagesDb))
        	this.images = Image.createImageList(imagesDb, gson);
        
        String associationDb = activityFeedCursor.getString(3);
        if(!StringUtils.isEmpty(associationDb))
        	this.associations = CheckInAssociations.createLikeList(associationDb, gson);
       
        String activityContextDb = activityFeedCursor.getString(20);
        if(!StringUtils.isEmpty(activityContextDb))
        	this.activityContext = gson.fromJson(activityContextDb, new TypeToken<ActivityContext>(){}.getType());
        
        String metadataTagsDb = activityFeedCursor.getString(31);
        if(!StringUtils.isEmpty(metadataTagsDb))
        	this.metadataTags = MetadataTagListHelper.createMetadataTagList(metadataTagsDb, gson);
        
        this.created = new Date(activityFeedCursor.getLong(5));
        this.notes = activityFeedCursor.getString(21);
        
        // Promoted only when the column holds exactly 1; any other value gives false.
        this.isPromoted = activityFeedCursor.getInt(24) == 1;
    }
    
    public static String createActivityIdFromCheckinId(String checkinId){
    	// Prefixes the check-in id, e.g. "42" becomes "CHK-42".
    	return "CHK-" + checkinId;
    }

    public List<CheckInAssociation> getAssociations() {
        return associations;
    }

    public void setAssociations(List<CheckInAssociation> associations) {
        this.associations = associations;
    }

    public String getActivityId() {
        return id;
    }

    public void setActivityId(String activityId) {
        this.id = activityId;
    }
    
    public String getMappingId() {
        return mappingId;
    }

    public void setMappingId(String mappingId) {
        this.mappingId = mappingId;
    }

    public User getSource() {
        return source;
    }

    public void setSource(User source) {
        this.source = source;
    }

    public ActivityType getType() {
        return type;
    }

    public void setType(ActivityType type) {
        this.type = type;
    }

    public ActivityTarget getTarget() {
        return target;
    }

    public void setTarget(ActivityTarget target) {
        this.target = target;
    }

    public String getVerb() {
        return verb;
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    public List<CallToAction> getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(List<CallToAction> callToAction) {
        this.callToAction = callToAction;
    }

    public List<CheckinComment> getComments() {
        return comments;
    }

    public void setComments(List<CheckinComment> comments) {
        this.comments = comments;
    }

    public List<LikeCheckIn> getLikes() {
        return likes;
    }

    public void setLikes(List<LikeCheckIn> likes) {
        this.likes = likes;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public ActivityContext getActivityContext() {
		return activityContext;
	}

	public void setActivityContext(ActivityContext activityContext) {
		this.activityContext = activityContext;
	}

    public String getActivityGroupId() {
		return activityGroupId;
	}

	public void setActivityGroupId(String activityGroupId) {
		this.activityGroupId = activityGroupId;
	}

	public List<MetadataTag> getMetadataTags() {
		return metadataTags;
	}

	public void setMetadataTags(List<MetadataTag> metadataTags) {
		this.metadataTags = metadataTags;
	}
	
    public boolean isCheckinAssociationsVisible(){
        return (associations != null && !associations.isEmpty()); 
    }

    public boolean hasCommentsOrLikes(){
    	return (likes != null && !likes.isEmpty()) || (comments != null && !comments.isEmpty()); 
    }
    
    public boolean isLikesAndCommentPanelVisible() {
    	// The panel is shown whenever the summary text is non-empty, that is, with at least one
    	// like or three comments.
    	return getLikesandCommentDisplayText().length() > 0;
    }
    
    private String getCommentNumberDisplay(){
        String comment = null;      
        if(comments != null && !comments.isEmpty() ){
                  // One or two comments give no text, three give the single "1 more comment"
                  // string, and more give size minus two, e.g. 5 comments give "3 " plus the
                  // more_comments string.
                  if(comments.size() <= 2){
                       comment = null;
                  }else if(comments.size() == 3){
                        comment = " " + WelreTorApplication.getInstance().getString(R.string._1_more_comment) + " ";
                  }
                  else if(comments.size() > 3){
                        comment = comments.size() - 2 + " "+WelreTorApplication.getInstance().getString(R.string.more_comments);
                  }
        }
        return comment;
  }
  
  private String getLikesNumberDisplay(){
        String like = null;     
        if(likes != null && !likes.isEmpty()){          
                // One like gives a leading space plus the _1_like string; otherwise the count is
                // used, e.g. 4 likes give "4 " plus the likes string.
                if(likes.size() == 1){
                	like = " " + WelreTorApplication.getInstance().getString(R.string._1_like);
                }
                else{
                        like = likes.size() + " "+ WelreTorApplication.getInstance().getString(R.string.likes);
                }
        }
        return like;
  }
  
    public String getLikesandCommentDisplayText(){
        StringBuilder likeAndCommentTextBuilder = new StringBuilder();
        
        String likeNumberDisplay = getLikesNumberDisplay();
        String commentNumberDisplay = getCommentNumberDisplay();
        
        boolean hasLikes = false;
        if(likeNumberDisplay != null){
        	hasLikes = true;
        	likeAndCommentTextBuilder.append(likeNumberDisplay);
        }
        
        if(commentNumberDisplay != null){
        	// The "and" string is added only when both parts are present; with neither part the
        	// result is "".
        	if(hasLikes){
        		likeAndCommentTextBuilder.append(" ").append(WelreTorApplication.getInstance().getString(R.string.and)).append(" ");
        	}
        	likeAndCommentTextBuilder.append(commentNumberDisplay );
        }
        
        return likeAndCommentTextBuilder.toString();
  }

	/**
	 * Synchronized on this item; getCreated() and getType() must be non-null or the calls below
	 * throw.
	 */
	public synchronized ContentValues getContentValues(Gson gson) {
        ContentValues cv = new ContentValues();
        cv.put("activity_id", getActivityId());
         
        // A blank group id falls back to the activity id, so every row gets some group id.
        if(StringUtils.isNotBlank(getActivityGroupId()))
        	cv.put("activity_group_id", getActivityGroupId());
        else
        	cv.put("activity_group_id", getActivityId());
        
        cv.put("call_to_action", gson.toJson(getCallToAction()));
        cv.put("created", getCreated().getTime());
        cv.put("mapping_id", getMappingId());
        
        if(getTarget() != null)
        {
	        cv.put("target_description", getTarget().getDescription());
	        cv.put("target_id", getTarget().getId());
	        cv.put("target_image_url", getTarget().getImageUrl());
	        cv.put("target_name", getTarget().getName());
	        cv.put("target_data_type", getTarget().getDataType());
	        cv.put("target_fact", getTarget().getFact());
	        cv.put("target_fact_type", getTarget().getFactType());
	        cv.put("target_item_type", getTarget().getItemType());
        }
        
        cv.put("type", getType().ordinal());
        cv.put("verb", getVerb());
        cv.put("activity_context", gson.toJson(getActivityContext()));
        
        cv.put("notes", getNotes());
        // Stored as a boolean value, unlike the cursor read, which compares the column with 1.
        cv.put("is_promoted", isPromoted());

        // Only the first call-to-action decides the flag; an empty list or a null first entry
        // stores 0.
        int hasCurrentUserPerformedAction = 0;
		if (getCallToAction() != null && !getCallToAction().isEmpty()) {
			CallToAction cta = getCallToAction().get(0);
			if (cta != null) {
				hasCurrentUserPerformedAction = cta
						.isHasCurrentUserPerformedAction() ? 1 : 0;
			}
		}
		cv.put("has_user_performed_current_action",
				hasCurrentUserPerformedAction);
        
        // Empty or null lists add no key at all, so the row keeps whatever the provider holds or
        // defaults for that column.
        if(getImages() != null && !getImages().isEmpty())
        {
        	cv.put("images", Image.createImageListJson(getImages(), gson));
        }
        
        if(getComments() != null && !getComments().isEmpty())
        {
        	cv.put("comments", CheckinComment.createCommentListJson(getComments(), gson));
        }
        
        if(getLikes() != null && !getLikes().isEmpty())
        {
        	cv.put("likes", LikeCheckIn.createLikeListJson(getLikes(), gson));
        }
        
        if(getAssociations() != null && !getAssociations().isEmpty())
        {
        	cv.put("checkin_associations", CheckInAssociations.createCheckinAssociationListJson(getAssociations(), gson));
        }
        
        if(getSource() != null){
        	cv.put("source_user_id", getSource().getId());
        }
        
        if(getMetadataTags() != null && !getMetadataTags().isEmpty())
        {
        	cv.put("metadatatags", MetadataTagListHelper.createMetadataTagListJson(getMetadataTags(), gson));
        }
        
        return cv;
    }

	public boolean isPromoted() {
		return isPromoted;
	}

	public void setPromoted(boolean isPromoted) {
		this.isPromoted = isPromoted;
	}
	
	public boolean isTargetedAd(){
		// A targeted ad is a promoted item with a non-blank id that does not start with "PRM".
		return (isPromoted && StringUtils.isNotBlank(id) ) 	&& !id.startsWith("PRM");
	}
	
	public boolean hasPhotoComment(){
		// A photo comment needs at least one image and non-blank notes.
		return (getImages() != null && !getImages().isEmpty()) && StringUtils.isNotBlank(getNotes());
	}
	
	public void save(Context applicationContext) throws IOException, RemoteException, OperationApplicationException{
		final ContentResolver resolver = applicationContext.getContentResolver();
		
		final RemoteContentHandler handler = new RemoteContentHandler();
	    String mAuthority = applicationContext.getResources().getString(R.string.provider_authority);

		// The cast below requires the handler to return an ArrayList; any other List type throws
		// ClassCastException.
		List<ContentProviderOperation> updateOperation = handler.parseActivityFeedItem(this);
		
		resolver.applyBatch(mAuthority, (ArrayList<ContentProviderOperation>) updateOperation);
		// Notifies after the batch commits, so observers of this activity's URI reload the updated
		// row.
		resolver.notifyChange(ActivityTable.buildbyActivityId(getActivityId()), null);
	}

}
