/*
 * Stores one user's reported status and status text in the favorites table and announces the
 * change. run reads FavoritesNumber, UserStatus and UserStatusText from the result, inserts or
 * updates the row for that number, then broadcasts torribexFavoriteStatusChange with the same
 * three values.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import cn.torribex.error.log.ErrLog;

public class KeepOnLine extends UpdateRunnable {

    private static final String TAG = "KeepOnLine" ;

    /**
     * cmd is not used; only the context and result reach the superclass.
     */
    public KeepOnLine(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {
        try {
            final String number = mResult
                    .getAsString("FavoritesNumber") ;
            // getAsInteger is unboxed to int, so a missing UserStatus throws, and the catch only
            // logs it, with nothing stored or sent.
            final int status = mResult
                    .getAsInteger("UserStatus");
            final String statustext = mResult
                    .getAsString("UserStatusText") ;

            if (number == null || number.length() == 0) {
                return;
            }
            ContentValues cv = new ContentValues() ;
            cv.put("status", status) ;
            cv.put("statustext", statustext) ;
            Cursor cur = mService.getAllTables().weiFavsTable.query(
                    new String[]{"nick"},
                    "weiboid=?",
                    new String[]{number}, null);
            // With no row for this number yet, one is inserted with friend set to 0; otherwise
            // only status and statustext are updated.
            if (cur.getCount() == 0) {
                cv.put("friend", 0) ;
                cv.put("weiboid", number) ;
                mService.getAllTables().weiFavsTable.insert(cv);
                Log.d(TAG,
                        "Insert Status notify number " + number + " status " + status) ;
            } else {
                mService.getAllTables().weiFavsTable.update(cv,
                        "weiboid=?",
                        new String[]{number});
                Log.d(TAG,
                        "Update Status notify number " + number + " status " + status) ;
            }
            cur.close();

            final Intent intent = new Intent(
                    "torribexFavoriteStatusChange");
            intent.putExtra("UserWeiboId", number) ;
            intent.putExtra("UserStatus", status) ;
            intent.putExtra("UserStatusText", statustext) ;
            mService.sendBroadcast(intent);
        } catch (Throwable t) {
            ErrLog.getInstance().e(TAG, "run", t);
            return ;
        }
    }
}
