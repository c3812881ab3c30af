package me.welretor.model.activityfeed;

import java.io.Serializable;

/**
 * A mention (@user) or a hashtag in a text: its type, the id of the user or hashtag, its name,
 * and where it sits in the text (start index and length, the '@' or '#' included)
 */
public class MetadataTag implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String id;
    private String name;
    /**
     * The tag ends just before startIndex + length. In "Hello #java", the hashtag has startIndex 6
     * and length 5, so it ends before index 11.
     */
    private int startIndex;
    private int length;

    public MetadataTag() {
    }

    /**
     * The values are stored as given; nothing checks that the range fits inside the text.
     */
    public MetadataTag(String type, String id, String name, int startIndex, int length) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.startIndex = startIndex;
        this.length = length;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "MetadataTag{type=" + type + ", id=" + id + ", name=" + name + ", startIndex=" + startIndex
                + ", length=" + length + "}";
    }
}
