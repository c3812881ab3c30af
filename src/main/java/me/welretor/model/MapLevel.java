package me.welretor.model;

/**
 * A level (floor) of the venue map; booths belong to a level.
 */
public class MapLevel extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * The level's display name; it is read-only here, with no setter.
     */
    private String name;

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "MapLevel{id='" + id + "', name='" + name + "'}";
    }
}
