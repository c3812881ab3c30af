package me.welretor.model;

import java.io.Serializable;

/**
 * An item (session) the activity feed asks the current user to rate, with its ratings so far.
 */
public class RatingsToComplete implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private String itemTitle;
    /**
     * With nothing deserialized, both averageRating and ratingReviews read as 0.
     */
    private double averageRating;
    private int ratingReviews;

    public String getItemId() {
        return itemId;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public double getAverageRating() {
        return averageRating;
    }

    /**
     * @return how many ratings the item has
     */
    public int getRatingReviews() {
        return ratingReviews;
    }

    @Override
    public String toString() {
        return "RatingsToComplete{itemId='" + itemId + "', itemTitle='" + itemTitle + "', averageRating="
                + averageRating + ", ratingReviews=" + ratingReviews + '}';
    }
}
