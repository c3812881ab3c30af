package me.welretor.model;

import java.io.Serializable;

/**
 * A person that can be @mentioned in a comment or check-in, as found by the mention search.
 */
public class Mention implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String firstName;
    private String lastName;
    private String imageUrl;

    /**
     * @return "first last", or whichever of the two is set
     */
    public String getFullName() {
        // Each part is trimmed and blank parts are skipped, so two blank parts give an empty
        // string, never null.
        StringBuilder name = new StringBuilder();
        if (firstName != null && !firstName.trim().isEmpty()) {
            name.append(firstName.trim());
        }
        if (lastName != null && !lastName.trim().isEmpty()) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(lastName.trim());
        }
        return name.toString();
    }

    @Override
    public String toString() {
        // toString is the full name, so anything that prints a mention shows the name.
        return getFullName();
    }
}
