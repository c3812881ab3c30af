/*
 * Holds an average rating value and a comment count, filled from a whitespace-separated string by
 * parse through the two setters. equals, hashCode and toString all work from the same two fields.
 */
package me.welretor.model;

import java.io.Serializable;
import java.util.StringTokenizer;

public class AverageRating implements Serializable {


    private float averageRatingRate;

    private int averageRatingComments;

    /**
     * Splits on whitespace and reads the first token as the rate and the fourth as the comment
     * count; the second and third tokens are skipped. For example "4.5 a b 12" gives rate 4.5 and
     * 12 comments. Fewer than four tokens throws NoSuchElementException, and a non-numeric rate or
     * count throws NumberFormatException.
     */
    public static AverageRating parse(final String averageRatingString) {
        final StringTokenizer tokenizer = new StringTokenizer(averageRatingString);

        final String strRate = tokenizer.nextToken();
        // These two calls only advance the tokenizer so that the next read lands on the fourth
        // token.
        tokenizer.nextToken();
        tokenizer.nextToken();
        final String strComments = tokenizer.nextToken();

        AverageRating averageRating = new AverageRating();
        averageRating.setAverageRatingRate(Float.parseFloat(strRate));
        averageRating.setAverageRatingComments(Integer.parseInt(strComments));
        return averageRating;

    }

    public float getAverageRatingRate() {
        return averageRatingRate;
    }

    public void setAverageRatingRate(float averageRatingRate) {
        this.averageRatingRate = averageRatingRate;
    }

    public int getAverageRatingComments() {
        return averageRatingComments;
    }

    public void setAverageRatingComments(int averageRatingComments) {
        this.averageRatingComments = averageRatingComments;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        // Object.equals here is identity, so the same instance is equal without comparing fields.
        if (super.equals(obj)) {
            isEqual = true;
        } else if (obj instanceof AverageRating) {
            AverageRating other = (AverageRating) obj;



            if (ObjectUtils.isEqual(averageRatingRate, other.averageRatingRate)
                    && ObjectUtils.isEqual(averageRatingComments, other.averageRatingComments)) {

                isEqual = true;
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // A rate of zero contributes 0, so rate 0 with 5 comments hashes to 5; otherwise the
        // float's bit pattern is multiplied by 31 and the count is added.
        return (averageRatingRate != 0 ? Float.floatToIntBits(averageRatingRate) : 0)
                * 31 + averageRatingComments;
    }

    @Override
    public String toString() {

        final StringBuilder builder = new StringBuilder();

        builder.append("AverageRating").append(" [");
        builder.append(" averageRating='").append(averageRatingRate).append("'");
        builder.append(" averageRatingComments='").append(averageRatingComments).append("'");


        return builder.toString();
    }
}
