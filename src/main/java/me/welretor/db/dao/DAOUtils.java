package me.welretor.db.dao;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Small helpers for building the SQL of the DAOs
 */
public final class DAOUtils {

    /**
     * Ids come from uri path segments and are put into SQL: only letters, digits, '-' and '_' are let through.
     */
    private static final Pattern VALID_ID = Pattern.compile("[A-Za-z0-9_\\-]+");

    private DAOUtils() {
    }

    /**
     * @return true if the id can be used in a query
     */
    public static boolean isValidId(String id) {
        // The blank check also keeps null away from the matcher. An empty or whitespace id fails.
        return StringUtils.isNotBlank(id) && VALID_ID.matcher(id).matches();
    }

    /**
     * @return "?,?,?" with the given number of placeholders
     */
    public static String makePlaceholders(int count) {
        // A count of 0 would give a negative capacity below (0 * 2 - 1 = -1).
        if (count < 1) {
            throw new IllegalArgumentException("No placeholders for " + count + " values");
        }
        // Each value needs "?" plus a "," between values, e.g. 3 gives "?,?,?", which is 5
        // characters.
        StringBuilder sb = new StringBuilder(count * 2 - 1);
        sb.append("?");
        for (int i = 1; i < count; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * @return the projection as the column list of a SELECT, "*" when there is none
     */
    public static String getColumsfromProj(String[] projection) {
        if (projection == null || projection.length == 0) {
            return "*";
        }
        // Column names are joined as given, without quoting, e.g. {"a", "b"} gives "a, b".
        return StringUtils.join(projection, ", ");
    }
}
