/*
 * Value object for one association of a check-in. Equality and hashing cover all three fields, so
 * associations can be compared or kept in hash-based collections.
 */
package me.welretor.model;

import java.io.Serializable;

/**
 * Something a check-in is attached to: the item (session, exhibitor, ...) or the user it is about.
 */
public class CheckInAssociation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String type;
    private String name;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CheckInAssociation)) return false;
        CheckInAssociation that = (CheckInAssociation) o;
        // Equal only when id, type and name all match, each compared with ObjectUtils.isEqual.
        return ObjectUtils.isEqual(id, that.id)
                && ObjectUtils.isEqual(type, that.type)
                && ObjectUtils.isEqual(name, that.name);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, with a null field counting as 0, so equal
        // associations hash alike.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CheckInAssociation{id='" + id + "', type='" + type + "', name='" + name + "'}";
    }
}
