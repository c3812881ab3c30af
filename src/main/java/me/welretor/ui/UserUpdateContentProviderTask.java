package me.welretor.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import me.welretor.db.tables.UserTable;
import me.welretor.image.Utils;
import me.welretor.model.User;
import me.welretor.util.DDLog;

/**
 * Stores an edited profile (the user's complete record) in the user table
 */
public class UserUpdateContentProviderTask extends AsyncTask<User, Void, Void> {

    private static final String TAG = Utils.getLoggerTag(UserUpdateContentProviderTask.class);

    private final Context mContext;

    public UserUpdateContentProviderTask(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    protected Void doInBackground(User... users) {
        ContentResolver resolver = mContext.getContentResolver();
        for (User user : users) {
            if (user == null || user.getId() == null) {
                continue;
            }
            try {
                resolver.insert(UserTable.CONTENT_URI, User.getContentValuesForUser(user, true));
                resolver.notifyChange(UserTable.buildGetByUserId(user.getId()), null);
            } catch (Exception e) {
                DDLog.e(TAG, e.getMessage(), e);
            }
        }
        resolver.notifyChange(UserTable.CONTENT_URI, null);
        return null;
    }
}
