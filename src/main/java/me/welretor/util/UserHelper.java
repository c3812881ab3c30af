package me.welretor.util;

import me.welretor.model.User;

import org.apache.commons.lang3.StringUtils;

/**
 * Names of people as the app shows them.
 */
public final class UserHelper {

    private UserHelper() {
    }

    /**
     * "First Last" from the parts that are set; the fallback when neither is.
     */
    public static String createUserFullName(String firstName, String lastName, String fallback) {
        String first = StringUtils.trimToEmpty(firstName);
        String last = StringUtils.trimToEmpty(lastName);
        // Trimming after the join drops the blank when one part is missing: ("Jane", null) gives
        // "Jane".
        String fullName = (first + " " + last).trim();
        // The fallback is returned as passed, null included.
        return fullName.isEmpty() ? fallback : fullName;
    }

    /**
     * "First Last" of the user, or the user name when the user has no name set; "" for no user.
     */
    public static String createUserFullName(User user) {
        if (user == null) {
            return "";
        }
        // A user with no user name and no name gives "".
        return createUserFullName(user.getFirstName(), user.getLastName(), StringUtils.defaultString(user.getUserName()));
    }

    /**
     * Splits a full name at its first blank: {"Jane", "van Doe"}; a single word is the first name.
     */
    public static String[] firstAndLastFromFullname(String fullName) {
        String name = StringUtils.trimToEmpty(fullName);
        // Splits only at a space, not a tab. Null or blank gives {"", ""}.
        int blank = name.indexOf(' ');
        if (blank < 0) {
            return new String[]{name, ""};
        }
        // Inner blanks after the first split are kept: "Jane  van Doe" gives {"Jane", "van Doe"}.
        return new String[]{name.substring(0, blank), name.substring(blank + 1).trim()};
    }
}
