/*
 * Holds SQL foreign-key clauses that are appended after a column's type inside CREATE TABLE
 * strings. The HARD variants add ON DELETE CASCADE and the others do not. Some constants start
 * with a space and some do not, so each caller supplies its own spacing.
 */
package me.welretor.db.tables;

public interface References {
	
	String GROUP_ID = " REFERENCES " + Tables.GROUP + "(" + "group_id" + ")";

    String ITEM_ID = "REFERENCES " + Tables.ITEMS + "(" + "id" + ")";
    String USER_ID_HARD_REFERENCE = "REFERENCES " + Tables.USER + "(" + UserTable.UserColumns.USER_ID + ") ON DELETE CASCADE";

    String USER_ID_SOFT_REFERENCE = "REFERENCES " + Tables.USER + "(" + UserTable.UserColumns.USER_ID + ")";
    /**
     * Deleting a poll row removes rows that reference it, when SQLite foreign keys are enabled.
     */
    String POLL_ID_HARD_REFERENCE = "REFERENCES " + Tables.POLL  + "(" + PollTable.PollColumns.POLL_ID + ") ON DELETE CASCADE";

    String SURVEY_QUESTION_ID = " REFERENCES " + Tables.SURVEY_QUESTIONS +"(" + "question_id" + ")";
    String SURVEY_ID = " REFERENCES " + Tables.SURVEYS + "(" + "survey_id" + ")";
    String FILTER_ID = " REFERENCES " + Tables.FILTER_REFERENCE + "(" + "filter_id" + ")";
    String LIST_ID = "REFERENCES " + Tables.LIST + "(" + "list_id" + ")";
}
