package me.welretor.ibeacon;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

/**
 * Runs the beacon message queries off the main thread and hands the cursor to a callback, which closes it.
 */
public class BeaconAsyncQueryHandler extends AsyncQueryHandler {

    public interface AsyncQueryCallBack {
        /**
         * @param token  the token given to startQuery
         * @param cookie the cookie given to startQuery
         * @param cursor the result, or null when the query failed
         */
        void onQueryComplete(int token, Object cookie, Cursor cursor);
    }

    private final AsyncQueryCallBack mCallBack;

    public BeaconAsyncQueryHandler(Context context, AsyncQueryCallBack callBack) {
        // AsyncQueryHandler delivers results on the thread that created it, and that thread must
        // have a Looper.
        super(context.getContentResolver());
        mCallBack = callBack;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // The callback owns the cursor. With no callback, the cursor is closed here so it does not
        // leak.
        if (mCallBack != null) {
            mCallBack.onQueryComplete(token, cookie, cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
