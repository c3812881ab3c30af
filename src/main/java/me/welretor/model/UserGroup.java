/*
 * Models a named group with a checked flag, built from a cursor row and written back either as
 * content values or as a content-provider operation keyed by the group id.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import me.welretor.db.tables.GroupTable;

public class UserGroup extends BaseModel {
	private static final long serialVersionUID = 1L;

	private String name;
	private boolean checked;

	public UserGroup() {}

	/**
	 * Reads the id from column 1 and the name from column 2, so the cursor's projection must
	 * follow that order.
	 */
	public UserGroup(Cursor cursor) {
		setName(cursor.getString(2));
		setId(cursor.getString(1));
	}

	/**
	 * Builds a membership row linking one user to one group, separate from the group's own row
	 * built below.
	 */
	public static ContentValues getContentValues(String userId, String groupId) {
		ContentValues cv = new ContentValues();
		cv.put("group_id", groupId);
		cv.put("group_user_id", userId);
		return cv;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("group_id", getId());
		cv.put("group_name", name);
		return cv;
	}

	@Override
	public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... params) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// A disabled group becomes a delete on its id URI; any other group becomes an insert of
		// group_id and group_name on that same URI. The params are not read.
		if (isDisabled()) {
			operations.add(ContentProviderOperation.newDelete(GroupTable.buildGroupByIdURI(getId())).build());
		} else {
			operations.add(ContentProviderOperation.newInsert(GroupTable.buildGroupByIdURI(getId()))
					.withValues(getContentValues()).build());
		}
		return operations;
	}

}
