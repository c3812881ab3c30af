/*
 * Wraps a list of CheckInAssociation items and converts such lists to and from JSON with a
 * caller-supplied Gson. equals, hashCode and toString all work from the same list.
 */
package me.welretor.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class CheckInAssociations implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<CheckInAssociation> identifiers;


    /**
     * A TypeToken is needed because a plain List.class would lose the element type, and Gson would
     * not know to build CheckInAssociation items.
     */
    public static List<CheckInAssociation> createLikeList(final String likeJsonString, final Gson gson) {

        Type likeListType = new TypeToken<List<CheckInAssociation>>() {
        }.getType();

        final List<CheckInAssociation> likesList = gson.fromJson(likeJsonString, likeListType);

        return likesList;
    }

    /**
     * The inverse of createLikeList; a list written here can be read back through it with the same
     * Gson configuration.
     */
    public static String createCheckinAssociationListJson(final List<CheckInAssociation> checkinAssociations, final Gson gson) {

        final String likeJson = gson.toJson(checkinAssociations);

        return likeJson;
    }

    public List<CheckInAssociation> getIdentifiers() {
        return identifiers;
    }

    public void setIdentifiers(List<CheckInAssociation> identifiers) {
        this.identifiers = identifiers;
    }

    @Override
    public String toString() {
        return identifiers.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        CheckInAssociations checkInAssociations = (CheckInAssociations) obj;
        // Uses ObjectUtils.isEqual on the two lists, and hashCode uses the same list, so the two
        // methods stay consistent.
        return ObjectUtils.isEqual(identifiers, checkInAssociations.identifiers);
    }

    @Override
    public int hashCode() {
        return identifiers.hashCode();
    }
}
