/*
 * Records that a user showed up for an item and serves that user as a Person for the horizontal
 * person list. It is filled either from a cursor row or through its setters, and getContentValues
 * writes it back as a row with session, user and name columns. Equality and hashing build on
 * BaseModel's versions and add the item and user.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

import me.welretor.ui.agenda.details.view.HorizontalPersonListView;

public class Showup extends BaseModel implements HorizontalPersonListView.Person {

	private static final long serialVersionUID = 1L;

	private Item item;
	private User user;
		
	public Showup(){
		
	}
	
	/**
	 * Reads columns by position: 1 is the item id, 2 the first name, 3 the last name, 4 the user
	 * id and 5 the image URL. Column 0 is not read.
	 */
	public Showup(Cursor cursor){
		Item item = new Item();
		item.setId(cursor.getString(1));
		this.item = item;

		User user = new User();
		user.setId(cursor.getString(4));
		user.setFirstName(cursor.getString(2));
		user.setLastName(cursor.getString(3));
		user.setImageUrl(cursor.getString(5));
		this.user = user;
	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public ContentValues getContentValues(){
		ContentValues cv = new ContentValues();
		// The item's id is stored under the "session_id" column.
		cv.put("session_id", item.getId());
		cv.put("user_id", user.getUserId());
		cv.put("user_first_name", user.getFirstName());
		cv.put("user_last_name", user.getLastName());
		cv.put("user_image_url", user.getImageUrl());
		return cv;
	}
	
	@Override
	public int hashCode(){
		final int prime = 31;
		// Starts from BaseModel's hash and folds in item and user, each counting as 0 when null.
		int result = super.hashCode();
		result = prime * result + ((item == null) ? 0 : item.hashCode());
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Any difference found by BaseModel's equality decides the result before item and user are
		// compared.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		final Showup other = (Showup) obj;
		if (item == null) {
			if (other.item != null)
				return false;
		} else if (!item.equals(other.item))
			return false;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		return true;
	}

	@Override
	public String getName() {
		// Joins first and last name with one space; returns null when no user is set.
		return getUser() != null ? getUser().getFirstName()+" "+getUser().getLastName() : null;
	}

	@Override
	public String getImageUrl() {
		return getUser() != null ? getUser().getImageUrl() : null;
	}

	@Override
	public String getId() {
		// Requires a user; unlike getName, there is no null check here.
		return user.getId();
	}

	@Override
	public HorizontalPersonListView.Person.PersonType getPersonType() {
		return HorizontalPersonListView.Person.PersonType.USER;
	}
}
