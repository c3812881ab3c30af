package me.welretor.api.model.v2.responses;

import java.io.Serializable;
import java.util.List;

import me.welretor.model.Showup;

/**
 * The Supplement of the activity feed of an item (GET items/{itemId}/activitygroups): who checked in to it,
 * {@code "Supplement":{"ShowUps":[...]}}.
 */
public class ShowupSupplementResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Showup> showUps;

    /**
     * Null when the Supplement has no ShowUps member; there is no setter, so only the parser fills
     * it.
     */
    public List<Showup> getShowUps() {
        return showUps;
    }
}
