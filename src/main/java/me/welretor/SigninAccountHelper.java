/*
 * Collects sign-in account candidates and passes them to a listener. On ICE_CREAM_SANDWICH and
 * later, a background task reads the device owner's profile rows (email, structured name,
 * organization, photo) from the contacts provider and merges in the names of com.google accounts.
 * It builds one SigninAccount per distinct email, and all of them share the same name, company,
 * title and photo. On older releases only the account names are passed on, synchronously. Either
 * way the listener's single callback receives the list; on the task path it runs from
 * onPostExecute once the background work is done.
 */
package me.welretor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

public class SigninAccountHelper {

	/**
	 * On the older path the listener is called before this method returns, on the caller's thread;
	 * on the newer path it is called later, from the task.
	 */
	public static void getUserAccounts(final Context context, SigninAccountsListListener listener) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			new GetProfileTask(context, listener).execute();
		} else{
			listener.onAccountsRetrieved(convertAccountToSigninAccount(new ArrayList<Account>(Arrays.asList(AccountManager.get(context).getAccountsByType("com.google")))));
		}
	}

	/**
	 * The annotation allows the Profile constants to be referenced; the class is only created
	 * behind the version check in getUserAccounts.
	 */
	@SuppressLint("NewApi")
	private static class GetProfileTask extends AsyncTask<Void, Void, List<SigninAccount>>{

		private Context context;
		private SigninAccountsListListener listener;


		public GetProfileTask(Context context, SigninAccountsListListener listener) {
			super();
			this.context = context;
			this.listener = listener;
		}

		@Override
		protected List<SigninAccount> doInBackground(Void... params) {

			// Stays null when the provider returns no cursor, and in that case the listener
			// receives null rather than an empty list.
			List<SigninAccount> accounts = null ;

			// The trailing numbers mark positions, but the loop looks columns up by name with
			// getColumnIndex, so reordering this array doesn't change which values are read.
			String[] projection = {
					ContactsContract.CommonDataKinds.Email.ADDRESS,  // 0
					ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, // 1
					ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, // 2
					ContactsContract.Profile.PHOTO_URI, // 3
					ContactsContract.CommonDataKinds.Organization.COMPANY, // 4
					ContactsContract.CommonDataKinds.Organization.TITLE, // 5
					ContactsContract.Contacts.Data.MIMETYPE  // 6
			};

			// Sorting by IS_PRIMARY descending puts primary rows first, and the photo is only
			// taken while picture is still null, so the first row with a non-blank photo URI wins.
			// Name and organization fields are overwritten by every later row of their type, so
			// the last such row is kept.
			Cursor cursor =
					context.getContentResolver().query(
							Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"),
							projection,
							"mimetype=? OR mimetype=? OR mimetype=? OR mimetype=?",
							new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
							ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");

			if ( cursor != null ) {
				try {
					String firstName = null, lastName = null, company = null, title = null, email;
					List<String> emails = new ArrayList<String>();
					List<String> emailsLowerCase = new ArrayList<String>();
					Uri picture = null;
					String mime_type;

					while (cursor.moveToNext()) {
						mime_type = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE));
						if(!StringUtils.isBlank(mime_type)){
							if(mime_type.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)){
								email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
								if(!StringUtils.isBlank(email) && !emailsLowerCase.contains(email.toLowerCase(Locale.getDefault()))){
									emails.add(email);
									emailsLowerCase.add(email.toLowerCase(Locale.getDefault()));
								}
							} else if(mime_type.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)){
								firstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
								lastName  = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
							} else if(mime_type.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)){
								title   = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
								company = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
							}
						}
						// Checked on every row whatever its mime type, so any row carrying a photo
						// URI can supply the picture.
						if(picture == null){
							String uri = cursor.getString(cursor.getColumnIndex(ContactsContract.Profile.PHOTO_URI));
							if(!StringUtils.isBlank(uri)){
								picture = Uri.parse(uri);
							}
						}
					}

					// Account names not already seen among the profile emails, compared in lower
					// case, are appended after them, so profile emails come first in the result.
					List<SigninAccount> normalAccounts = convertAccountToSigninAccount(new ArrayList<Account>(Arrays.asList(AccountManager.get(context).getAccountsByType("com.google"))));

					for(SigninAccount account : normalAccounts){
						if(!emailsLowerCase.contains(account.getEmail().toLowerCase(Locale.getDefault()))){
							emails.add(account.getEmail());
						}
					}

					accounts = new ArrayList<SigninAccount>();

					// Only the email differs between the built accounts. A profile with no emails
					// and no accounts yields an empty list, not null.
					for(String emm:emails){
						SigninAccount account = new SigninAccount();
						account.setFirstName(firstName);
						account.setLastName(lastName);
						account.setEmail(emm);
						account.setCompany(company);
						account.setTitle(title);
						account.setProfilePictureUri(picture);
						accounts.add(account);
					}

				} finally {
					cursor.close();
				}
			}

			return accounts;
		}

		@Override
		protected void onPostExecute(List<SigninAccount> result) {
			super.onPostExecute(result);
			DDLog.d("DD", "on post execute");
			listener.onAccountsRetrieved(result);
		}
	}

	/**
	 * Wraps each account's name as the email of an otherwise empty SigninAccount, keeping input
	 * order.
	 */
	private static List<SigninAccount> convertAccountToSigninAccount(List<Account> accounts){

		List<SigninAccount> signinAccounts = new ArrayList<SigninAccount>();

		for(Account a : accounts){
			SigninAccount sa = new SigninAccount();
			sa.setEmail(a.name);
			signinAccounts.add(sa);
		}
		return signinAccounts;
	}

	public interface SigninAccountsListListener {
		void onAccountsRetrieved(List<SigninAccount> accounts);
	}

}
