/*
 * Holds one exhibitor's details, built either from a cursor row laid out as in
 * ExhibitorDetailsColumn or as an empty model. The empty model carries only a loader status and
 * the item id. The loader sets categoryList after construction, and the views read the public
 * fields directly.
 */
package me.welretor.ui.exhibitor.details;

import android.database.Cursor;
import android.support.annotation.IntDef;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class ExhibitorDetailsViewModel implements Serializable {

    /**
     * Holds one of the LoaderStatus values; only the cursor constructor sets LOADED.
     */
    public int loaderStatus;

    public String itemId;
    public String name;
    public String imageUrl;
    public String description;
    public String boothIdentifier;
    public String location;
    public String facebook;
    public String twitter;
    public String linkedIn;
    public String email;
    public String phoneNumber;
    public String website;
    public String listId;

    public boolean canRequestInformation;
    public boolean hasRequestedInformation;
    public boolean canMessage;
    

    /**
     * Set by the loader after a row is read; models from the status constructor leave it null.
     */
    public List<Category> categoryList;

    public static final int LOADED = 1;
    public static final int ERROR = 2;
    public static final int NOT_FOUND = 3;

    /**
     * Reads the current row by fixed index, so the cursor must come from a query with
     * ExhibitorDetailsColumn.PROJECTION and be positioned on a row. The integer flags become true
     * for any value above zero, so 0 and negative values read as false.
     */
    ExhibitorDetailsViewModel(Cursor cursor) {
        this.loaderStatus = LOADED;
        this.itemId = cursor.getString(ExhibitorDetailsColumn.ITEM_ID);
        this.name = cursor.getString(ExhibitorDetailsColumn.NAME);
        this.imageUrl = cursor.getString(ExhibitorDetailsColumn.IMAGE_URL);
        this.description = cursor.getString(ExhibitorDetailsColumn.DESCRIPTION);
        this.canRequestInformation = cursor.getInt(ExhibitorDetailsColumn.CAN_REQUEST_INFORMATION) > 0;
        this.hasRequestedInformation = cursor.getInt(ExhibitorDetailsColumn.HAS_REQUESTED_INFORMATION) > 0;
        this.canMessage = cursor.getInt(ExhibitorDetailsColumn.CAN_MESSAGE) > 0;
        this.boothIdentifier = cursor.getString(ExhibitorDetailsColumn.BOOTH_IDENTIFIER);
        this.facebook = cursor.getString(ExhibitorDetailsColumn.FACEBOOK);
        this.twitter = cursor.getString(ExhibitorDetailsColumn.TWITTER);
        this.linkedIn = cursor.getString(ExhibitorDetailsColumn.LINKEDIN);
        this.phoneNumber = cursor.getString(ExhibitorDetailsColumn.PHONE_NUMBER);
        this.email = cursor.getString(ExhibitorDetailsColumn.EMAIL);
        this.website = cursor.getString(ExhibitorDetailsColumn.WEBSITE);
        this.location = cursor.getString(ExhibitorDetailsColumn.LOCATION);
        this.listId = cursor.getString(ExhibitorDetailsColumn.LIST_ID);
    }

    /**
     * Every other field stays null or false.
     */
    ExhibitorDetailsViewModel(@LoaderStatus int loaderStatus, String itemId) {
        this.loaderStatus = loaderStatus;
        this.itemId = itemId;
    }

    /**
     * True when the booth identifier has any non-whitespace character; null, "" and "  " all give
     * false.
     */
    public boolean isLinkedToBooth() {
        return StringUtils.isNotBlank(boothIdentifier);
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LOADED, NOT_FOUND, ERROR})
    public @interface LoaderStatus {}

    public static class Category {

        String categoryId;
        String categoryName;

        /**
         * Reads a row laid out by CategoryColumn.PROJECTION.
         */
        public Category(Cursor cursor) {
            this.categoryId = cursor.getString(CategoryColumn.CATEGORY_ID);
            this.categoryName = cursor.getString(CategoryColumn.CATEGORY_NAME);
        }
    }

    public interface ExhibitorDetailsColumn {

        /**
         * The index comments and the constants below must stay in step; moving a column here
         * without changing its constant makes the constructor read the wrong value into a field.
         */
        String[] PROJECTION = new String[]{
                "items._id",                            /* 0 */
                "items.id",                             /* 1 */
                "items.name",                           /* 2 */
                "items.image_url",                      /* 3 */
                "items.description",                    /* 4 */
                "items.booth_identifier",               /* 5 */
                "items.location",                       /* 6 */
                "items.can_request_information",        /* 7 */
                "items.has_requested_information",      /* 8 */
                "items.item_facebook",                  /* 9 */
                "items.item_twitter",                   /* 10 */
                "items.item_website",                   /* 11 */
                "items.item_linkedIn",                  /* 12 */
                "items.item_email",                     /* 13 */
                "items.item_phone_number",              /* 14 */
                "items.can_message",                    /* 15 */
                "items.list_id",                        /* 16 */
        };

        int _ID = 0;
        int ITEM_ID = 1;
        int NAME = 2;
        int IMAGE_URL = 3;
        int DESCRIPTION = 4;
        int BOOTH_IDENTIFIER = 5;
        int LOCATION = 6;
        int CAN_REQUEST_INFORMATION = 7;
        int HAS_REQUESTED_INFORMATION = 8;
        int FACEBOOK = 9;
        int TWITTER = 10;
        /**
         * WEBSITE is 11 and LINKEDIN is 12, following the projection order rather than the order
         * of the fields in the class.
         */
        int WEBSITE = 11;
        int LINKEDIN = 12;
        int EMAIL = 13;
        int PHONE_NUMBER = 14;
        int CAN_MESSAGE = 15;
        int LIST_ID = 16;

    }

    public interface CategoryColumn {

        /**
         * The order must match CATEGORY_ID and CATEGORY_NAME. The loader sorts these rows by
         * filter_name.
         */
        String[] PROJECTION = new String[]{
                "filter._id",
                "filter.filter_id",
                "filter.filter_name",
        };

        int _ID = 0;

        int CATEGORY_ID = 1;
        int CATEGORY_NAME = 2;

    }
}
