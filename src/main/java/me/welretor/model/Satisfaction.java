package me.welretor.model;

import java.io.Serializable;

/**
 * A satisfaction prompt of the activity feed ("How is the event so far?"). Its id is the prompt id the
 * answer is sent for.
 */
public class Satisfaction implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike the String ids of the other models, this id is a long, and it is 0 when unset.
     */
    private long itemId;

    public long getItemId() {
        return itemId;
    }

    @Override
    public String toString() {
        return "Satisfaction{itemId=" + itemId + '}';
    }
}
