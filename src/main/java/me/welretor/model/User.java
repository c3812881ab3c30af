/*
 * Holds a person's profile fields and moves them to and from local database rows:
 * createUserFromCursor reads a row by fixed column positions, and getContentValuesForUser writes
 * the matching named columns. Static helpers find a user in a list by email or id, filter a list
 * by search text and sort it by login name. Display helpers build short names, full names and
 * initials, falling back from first name to last name to login name. The class also acts as a
 * HorizontalPersonListView.Person, reporting PersonType.USER with its full name and image URL.
 * Identity comes from the inherited id with userId as a second source, and the two getters choose
 * between them in opposite orders.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import me.welretor.ui.agenda.details.view.HorizontalPersonListView;
import me.welretor.util.UserHelper;

import org.apache.commons.lang3.StringUtils;

public class User extends BaseModel implements Cloneable, HorizontalPersonListView.Person {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Kept alongside the inherited id; getId() and getUserId() each pick one of the two, in
	 * opposite orders.
	 */
	private String userId;
	private String userName;
	private String firstName;
	private String lastName;
	private String imageUrl;
	private String emailAddress;
	private boolean allowMessaging;
	private String title;
	private String company;
	private String phone;
	private String city;
	private String facebookUserId;
	private String twitterUserName;
	private String linkedInId;
	private boolean isOAuthConnectedToLinkedIn;;
	private boolean isOAuthConnectedToTwitter;
	private String registrationId;
	private String bio;
	private String points;
	private String rank;
	private String passwordToken;
	private boolean isExhibitor;
	private boolean isGuest;
	private int score;
	private List<Integer> userGroups;
	
	private String userIdentifierId;
	
	private boolean isProfileSetup = true; //Defaults to true
	
	/**
	 * Marked transient, so Java serialization leaves it out; isOAuthConnectedToFacebook() does not
	 * read it and derives its answer from facebookUserId instead, while equals, hashCode and
	 * toString use this field.
	 */
	private transient boolean isOAuthConnectedToFacebook;

	/**
	 * Use this for the circular user view
	 */
	public static User createUserForCircularPersonView(@Nullable String userId, @Nullable String firstName, @Nullable String lastName, @Nullable String imageUrl, @Nullable String fullName) {
		User user = new User();
		user.setUserId(userId);
		user.setFirstName(firstName);
		user.setLastName(lastName);
		user.setImageUrl(imageUrl);

		// The full name is split only when both first and last names are blank, so a partial name
		// passed in is kept as given; UserHelper decides the split, with index 0 taken as first
		// name and 1 as last name.
		if (StringUtils.isBlank(user.getFirstName()) && StringUtils.isBlank(user.getLastName()) && StringUtils.isNotBlank(fullName)) {
			String[] firstAndLast = UserHelper.firstAndLastFromFullname(fullName);
			user.setFirstName(firstAndLast[0]);
			user.setLastName(firstAndLast[1]);
		}
		return user;
	}

	public static User getByEmail(List<User> list, User user) {
		for (User toCheck : list) {
			String emailToCheck = user.getEmailAddress();
			String listEmail = toCheck.getEmailAddress();
			if (emailToCheck != null && listEmail != null)
				if (emailToCheck.compareToIgnoreCase(listEmail) == 0) {
					return toCheck;
				}
		}
		return null;
	}

	public static User getByUserId(List<User> list, String userId) {
		for (User toCheck : list) {
			// Compares against getId(), which prefers the inherited id and falls back to userId;
			// the first match is returned, or null when none is found.
			if (toCheck.getId().equals(userId)) {
				return toCheck;
			}
		}
		return null;
	}

	/**
	 * Checks to see if the name param is contained in any of the users in the list
	 */
	public static List<User> filterListByName(List<User> list, String name) {
		// A null or empty search, or a null or empty list, returns the very list passed in rather
		// than a new one.
		if (name == null || "".compareTo(name) == 0 || list == null || list.isEmpty()) {
			return list;
		}
		// A name of only spaces passes the check above and trims to "", which every non-null
		// string contains, so each user with at least one of the four fields set is kept.
		name = name.trim().toLowerCase(Locale.getDefault());
		List<User> newList = new ArrayList<User>(list.size());
		for (User toCheck : list) {
			// A user is kept when the lowercased search text appears anywhere in login name, first
			// name, last name or company; for example "ann" matches a company "Annex Ltd".
			if ((toCheck.getUserName() != null && toCheck.getUserName().toLowerCase(Locale.getDefault()).contains(name)) ||
					(toCheck.getFirstName() != null && toCheck.getFirstName().toLowerCase(Locale.getDefault()).contains(name)) ||
					(toCheck.getLastName() != null && toCheck.getLastName().toLowerCase(Locale.getDefault()).contains(name)) ||
					(toCheck.getCompany() != null && toCheck.getCompany().toLowerCase(Locale.getDefault()).contains(name))) {
				newList.add(toCheck);
			}
		}
		return newList;
	}

	public static void orderList(List<User> listToOrder) {
		Collections.sort(listToOrder, new Comparator<User>() {
			@Override
			public int compare(User lhs, User rhs) {
				String lhsName = lhs.getUserName();
				String rhsName = rhs.getUserName();
				if (lhsName == null || rhsName == null) {
					// A null name sorts before any non-null name and two nulls compare equal; for
					// example [null, "bob", "Alice"] becomes [null, "Alice", "bob"], since the
					// others compare ignoring case. The list is sorted in place.
					return lhsName == null ? (rhsName == null ? 0 : -1) : 1;
				}
				return lhsName.compareToIgnoreCase(rhsName);
			}
		});
	}

	/**
	 * Columns are read by position, not by name, so the cursor's projection must put each field at
	 * the index used here; positions 0, 9, 20 and 21 are not read, and userId is left unset, so
	 * getUserId() falls back to the id from position 1.
	 */
	public static User createUserFromCursor(Cursor cursor) {
		User user = new User();
		user.setBio(cursor.getString(3));
		user.setCity(cursor.getString(2));
		user.setCompany(cursor.getString(4));
		// Integer flag columns become booleans by testing greater than zero, so any positive value
		// reads as true.
		user.setDisabled(cursor.getInt(12) > 0);
		user.setEmailAddress(cursor.getString(5));
		user.setFacebookUserId(cursor.getString(6));
		user.setLinkedInId(cursor.getString(22));
		user.setFirstName(cursor.getString(7));
		user.setImageUrl(cursor.getString(8));
		user.setLastName(cursor.getString(13));
		user.setOAuthConnectedToTwitter(cursor.getInt(10) > 0);
		user.setOAuthConnectedToLinkedIn(cursor.getInt(11) > 0);
		user.setPhone(cursor.getString(14));
		user.setRegistrationId(cursor.getString(15));
		user.setTitle(cursor.getString(16));
		user.setTwitterUserName(cursor.getString(17));
		user.setId(cursor.getString(1));
		user.setUserName(cursor.getString(18));
		user.setAllowMessaging(cursor.getInt(19) > 0);
		user.setScore(cursor.getInt(23));
		return user;
	}

	public static ContentValues getContentValuesForUser(User user, boolean saveCompleteUserProfile) {
		// Adds the is_complete flag on top of the common column set built by the overload below.
		ContentValues cv = getContentValuesForUser(user);
		cv.put("is_complete", saveCompleteUserProfile);
		return cv;
	}

	public static ContentValues getContentValuesForUser(User user) {
		ContentValues cv = new ContentValues();
		// Writes getId(), so a user whose inherited id is blank stores its userId in this column.
		cv.put("user_id", user.getId());
		cv.put("user_name", user.getUserName());
		// First name, last name, title and company are stripped of surrounding whitespace here,
		// while the other text fields are written as held.
		cv.put("first_name", StringUtils.strip(user.getFirstName()));
		cv.put("last_name", StringUtils.strip(user.getLastName()));
		cv.put("is_disabled", user.isDisabled());
		cv.put("image_url", user.getImageUrl());
		cv.put("email_address", user.getEmailAddress());
		cv.put("wants_message", user.isAllowMessaging());
		cv.put("title", StringUtils.strip(user.getTitle()));
		cv.put("company", StringUtils.strip(user.getCompany()));
		cv.put("phone", user.getPhone());
		cv.put("city", user.getCity());
		cv.put("facebook_user_id", user.getFacebookUserId());
		cv.put("twitter_user_name", user.getTwitterUserName());
		cv.put("linked_in_id", user.getLinkedInId());
		// Derived from facebookUserId through the getter, not from the transient field.
		cv.put("is_oauth_connected_to_facebook", user.isOAuthConnectedToFacebook());
		cv.put("is_oauth_connected_to_twitter", user.isOAuthConnectedToTwitter());
		cv.put("is_oauth_connected_to_linkedin", user.isOAuthConnectedToLinkedIn());
		cv.put("bio", user.getBio());
		cv.put("registration_id", user.getRegistrationId());
		cv.put("score", user.getScore());
		return cv;
	}

	/**
	 * Builds a row pairing two user ids, one per column, with no other fields.
	 */
	public static ContentValues getContentValuesForConnection(String connectionUserId, String followingUserId) {
		ContentValues cv = new ContentValues();
		cv.put("connection_user_id", connectionUserId);
		cv.put("following_user_id", followingUserId);
		return cv;
	}

	public static void saveUserList(Context context, List<User> userList, String connectionsCriteria,
	                                boolean followedByMe, boolean isFollowing, String myUserId) throws IOException,
			RemoteException, OperationApplicationException {
	}

	/**
	 * Prefers the explicit userId and falls back to the inherited id, the reverse of getId()'s
	 * order, so a user with both set reports different values from the two getters.
	 */
	public String getUserId() {
		if(StringUtils.isNotBlank(userId)) {
			return userId;
		}
		else {
			return id;
		}
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFirstName() {
		// Trims only non-blank names; a null or whitespace-only name is returned unchanged, so
		// callers still need an isBlank test.
		String trimmedFirstName = firstName;
		if(StringUtils.isNotBlank(trimmedFirstName)) {
			trimmedFirstName = trimmedFirstName.trim();
		}
		return trimmedFirstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		String trimmedLastName = lastName;
		if(StringUtils.isNotBlank(trimmedLastName)) {
			trimmedLastName = trimmedLastName.trim();
		}
		return trimmedLastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFacebookUserId() {
		return facebookUserId;
	}

	public void setFacebookUserId(String facebookUserId) {
		this.facebookUserId = facebookUserId;
	}

	public String getTwitterUserName() {
		return twitterUserName;
	}

	public void setTwitterUserName(String twitterUserName) {
		this.twitterUserName = twitterUserName;
	}

	public String getLinkedInId() {
		return linkedInId;
	}

	public void setLinkedInId(String linkedInId) {
		this.linkedInId = linkedInId;
	}

	public boolean isOAuthConnectedToFacebook() {
		// Counts as connected when facebookUserId is present and is not the string "0".
		return (facebookUserId != null && !facebookUserId.equals("0"));
	}

	public boolean isOAuthConnectedToTwitter() {
		return isOAuthConnectedToTwitter;
	}

	public void setOAuthConnectedToTwitter(boolean isOAuthConnectedToTwitter) {
		this.isOAuthConnectedToTwitter = isOAuthConnectedToTwitter;
	}

	public boolean isOAuthConnectedToLinkedIn() {
		return isOAuthConnectedToLinkedIn;
	}

	public void setOAuthConnectedToLinkedIn(boolean isOAuthConnectedToLinkedIn) {
		this.isOAuthConnectedToLinkedIn = isOAuthConnectedToLinkedIn;
	}

	public boolean isAllowMessaging() {
		return allowMessaging;
	}

	public void setAllowMessaging(boolean allowMessaging) {
		this.allowMessaging = allowMessaging;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}

	public String getBio() {
		return bio;
	}

	public void setBio(String bio) {
		this.bio = bio;
	}

	public boolean isProfileSetup() {
		return isProfileSetup;
	}

	public void setProfileSetup(boolean isProfileSetup) {
		this.isProfileSetup = isProfileSetup;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getUserIdentifierId() {
		return userIdentifierId;
	}

	public void setUserIdentifierId(String userIdentifierId) {
		this.userIdentifierId = userIdentifierId;
	}

	public String createUserViewName() {
		return createUserViewName(true);
	}

	/**
	 * Builds a compact label: first name plus the first letter of the last name, or whichever
	 * single name exists, or the login name; a result over 12 characters is cut to 12 and given
	 * "..", and a missing result becomes "".
	 */
	public String createUserViewName(boolean addPeriod) {
		String returnValue = null;
		String majorName = getFirstName();
		String minorName = getLastName();
		String loginName = getUserName();
		if (StringUtils.isBlank(majorName)) {
			//If there's no first name, check to see if
			//the last name is empty. If it is, return the login name.
			//otherwise return the last name
			if (StringUtils.isBlank(minorName)) {
				returnValue = loginName;
			} else {
				returnValue = minorName;
			}
		} else {
			//if there's a first name, check if there's a last name.
			//if there is, return the first name plus the
			//abbreviation for the last name.
			//if there isn't a last name return the first name
			if (StringUtils.isNotBlank(minorName)) {
				if (addPeriod) {
					// With first name "Alexandra" and last name "Stone" this gives "Alexandra S.",
					// exactly 12 characters, so it is not truncated; with addPeriod false it gives
					// "Alexandra S".
					returnValue = String.format("%s %s.", majorName, minorName.substring(0, 1));
				} else {
					returnValue = String.format("%s %s", majorName, minorName.substring(0, 1));
				}
			} else {
				returnValue = majorName;
			}
		}
		// Truncation runs after the period is added, so "Christopher J." (14 characters) becomes
		// "Christopher .." and loses the initial and period.
		if(returnValue != null && returnValue.length() > 12) {
			returnValue = returnValue.substring(0, 12) + "..";
		}
		if(returnValue == null) {
			returnValue = "";
		}
		return returnValue;
	}

	/**
	 * Uses the same fallback order as createUserViewName but joins the whole first and last names
	 * with a space and never truncates; getName() returns this for the person list view.
	 */
	public String createFullUserNameString() {
		String returnValue = null;
		String majorName = getFirstName();
		String minorName = getLastName();
		String loginName = getUserName();
		if (StringUtils.isBlank(majorName)) {
			if (StringUtils.isBlank(minorName)) {
				returnValue = loginName;
			} else {
				returnValue = minorName;
			}
		} else {
			if (StringUtils.isNotBlank(minorName)) {
				returnValue = String.format("%s %s", majorName, minorName);
			} else {
				returnValue = majorName;
			}
		}
		if (returnValue == null) {
			returnValue = "";
		}
		return returnValue;
	}

	public String getPasswordToken() {
		return passwordToken;
	}

	public void setPasswordToken(String passwordToken) {
		this.passwordToken = passwordToken;
	}

	public boolean isExhibitor() {
		return isExhibitor;
	}

	public void setExhibitor(boolean isExhibitor) {
		this.isExhibitor = isExhibitor;
	}

	public boolean isGuest() {
		return this.isGuest;
	}

	public void setGuest(boolean isGuest) {
		this.isGuest = isGuest;
	}
	
	public String getInitials() {
		// Reads the raw fields rather than the trimming getters and takes the first character of
		// each non-blank name.
		String initials = "";
		if (StringUtils.isNotBlank(firstName))
			initials = initials.concat(firstName.charAt(0) + "");

		if (StringUtils.isNotBlank(lastName))
			initials = initials.concat(lastName.charAt(0) + "");

		// The login name is used only when neither name gave a character, taking its first two
		// characters, so "jdoe" gives "JD"; a one-character login name leaves the result empty.
		if (StringUtils.isBlank(initials) && StringUtils.isNotBlank(userName) && userName.length() >= 2) {
			initials = initials.concat(userName.substring(0, 2) + "");
		}
		return initials.toUpperCase(Locale.getDefault());
	}
	
	public int getScore() {
		return score;
	}
	
	public void setScore(int score) {
		this.score = score;
	}
	
	public List<Integer> getUserGroups() {
		return userGroups;
	}
	
	public void setUserGroups(List<Integer> userGroups) {
		this.userGroups = userGroups;
	}

	@Override
	public String getId() {
		// The inherited id wins when non-blank, otherwise userId; list lookup, the content-values
		// writer and the person view all go through this.
		return StringUtils.isNotBlank(id) ? id : userId;
	}

	@Override
	public String getName() {
		return createFullUserNameString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Delegates to the superclass; implementing Cloneable is what lets that call proceed
		// without throwing.
		return super.clone();
	}

	@Override
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	@Override
	public PersonType getPersonType() {
		return PersonType.USER;
	}
	@Override
	public int hashCode() {
		// Starts from the superclass hash and mixes in the same fields that equals compares, with
		// userIdentifierId left out of both, so users that are equal hash alike.
		int result = super.hashCode();
		result = 31 * result + (userId != null ? userId.hashCode() : 0);
		result = 31 * result + (userName != null ? userName.hashCode() : 0);
		result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
		result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
		result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
		result = 31 * result + (emailAddress != null ? emailAddress.hashCode() : 0);
		result = 31 * result + (allowMessaging ? 1 : 0);
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (company != null ? company.hashCode() : 0);
		result = 31 * result + (phone != null ? phone.hashCode() : 0);
		result = 31 * result + (city != null ? city.hashCode() : 0);
		result = 31 * result + (facebookUserId != null ? facebookUserId.hashCode() : 0);
		result = 31 * result + (twitterUserName != null ? twitterUserName.hashCode() : 0);
		result = 31 * result + (linkedInId != null ? linkedInId.hashCode() : 0);
		result = 31 * result + (isOAuthConnectedToFacebook ? 1 : 0);
		result = 31 * result + (isOAuthConnectedToTwitter ? 1 : 0);
		result = 31 * result + (isOAuthConnectedToLinkedIn ? 1 : 0);
		result = 31 * result + (bio != null ? bio.hashCode() : 0);
		result = 31 * result + (registrationId != null ? registrationId.hashCode() : 0);
		result = 31 * result + (points != null ? points.hashCode() : 0);
		result = 31 * result + (rank != null ? rank.hashCode() : 0);
		result = 31 * result + (isProfileSetup ? 1 : 0);
		result = 31 * result + (passwordToken != null ? passwordToken.hashCode() : 0);
		result = 31 * result + (isExhibitor ? 1 : 0);
		result = 31 * result + (isGuest ? 1 : 0);
		result = 31 * result + score;
		result = 31 * result + (userGroups != null ? userGroups.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof User)) return false;
		// Both objects must first be equal by the superclass's rules; fields are then compared as
		// raw values, so names differing only in surrounding spaces are unequal even though the
		// getters trim them.
		if (!super.equals(o)) return false;

		User user = (User) o;

		if (allowMessaging != user.allowMessaging) return false;
		if (isExhibitor != user.isExhibitor) return false;
		if (isGuest != user.isGuest) return false;
		if (isOAuthConnectedToFacebook != user.isOAuthConnectedToFacebook) return false;
		if (isOAuthConnectedToLinkedIn != user.isOAuthConnectedToLinkedIn) return false;
		if (isOAuthConnectedToTwitter != user.isOAuthConnectedToTwitter) return false;
		if (isProfileSetup != user.isProfileSetup) return false;
		if (score != user.score) return false;
		if (bio != null ? !bio.equals(user.bio) : user.bio != null) return false;
		if (city != null ? !city.equals(user.city) : user.city != null) return false;
		if (company != null ? !company.equals(user.company) : user.company != null) return false;
		if (emailAddress != null ? !emailAddress.equals(user.emailAddress) : user.emailAddress != null)
			return false;
		if (facebookUserId != null ? !facebookUserId.equals(user.facebookUserId) : user.facebookUserId != null)
			return false;
		if (firstName != null ? !firstName.equals(user.firstName) : user.firstName != null) return false;
		if (imageUrl != null ? !imageUrl.equals(user.imageUrl) : user.imageUrl != null) return false;
		if (lastName != null ? !lastName.equals(user.lastName) : user.lastName != null) return false;
		if (linkedInId != null ? !linkedInId.equals(user.linkedInId) : user.linkedInId != null) return false;
		if (passwordToken != null ? !passwordToken.equals(user.passwordToken) : user.passwordToken != null)
			return false;
		if (phone != null ? !phone.equals(user.phone) : user.phone != null) return false;
		if (points != null ? !points.equals(user.points) : user.points != null) return false;
		if (rank != null ? !rank.equals(user.rank) : user.rank != null) return false;
		if (registrationId != null ? !registrationId.equals(user.registrationId) : user.registrationId != null)
			return false;
		if (title != null ? !title.equals(user.title) : user.title != null) return false;
		if (twitterUserName != null ? !twitterUserName.equals(user.twitterUserName) : user.twitterUserName != null)
			return false;
		if (userGroups != null ? !userGroups.equals(user.userGroups) : user.userGroups != null) return false;
		if (userId != null ? !userId.equals(user.userId) : user.userId != null) return false;
		if (userName != null ? !userName.equals(user.userName) : user.userName != null) return false;

		return true;
	}

	@Override
	public String toString() {
		StringBuilder returnValue = new StringBuilder();
		returnValue.append("User [");
		// Prints the inherited id under the label userId; the separate userId field, score, groups
		// and ranking fields are not printed.
		returnValue.append(" userId='" + id + "'");
		returnValue.append(" userName='" + userName + "'");
		returnValue.append(" firstName='" + firstName + "'");
		returnValue.append(" lastName='" + lastName + "'");
		returnValue.append(" isDisabled='" + isDisabled() + "'");
		returnValue.append(" imageUrl='" + imageUrl + "'");
		returnValue.append(" emailAddress='" + emailAddress + "'");
		returnValue.append(" title='" + title + "'");
		returnValue.append(" company='" + company + "'");
		returnValue.append(" phone='" + phone + "'");
		returnValue.append(" city='" + city + "'");
		returnValue.append(" facebookUserId='" + facebookUserId + "'");
		returnValue.append(" twitterUserName='" + twitterUserName + "'");
		returnValue.append(" linkedInId='" + linkedInId + "'");
		returnValue.append(" wantsMessage='" + allowMessaging + "'");
		returnValue.append(" isOAuthConnectedToFacebook='" + isOAuthConnectedToFacebook + "'");
		returnValue.append(" isOAuthConnectedToTwitter='" + isOAuthConnectedToTwitter + "'");
		returnValue.append(" isOAuthConnectedToLinkedIn='" + isOAuthConnectedToLinkedIn + "'");
		returnValue.append(" bio='" + bio + "'");
		returnValue.append(" passwordToken='" + passwordToken + "'");
		returnValue.append(" isExhibitor='" + isExhibitor + "'");
		returnValue.append(" ]");
		return returnValue.toString();
	}
}
