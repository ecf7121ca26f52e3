/*
 * Marks messages as read in the SMS provider for a list of server ids. The constructor sizes a
 * scratch array from ItemCount. run maps each GlobalId entry to a local id, builds an OR-joined
 * _id=? clause with matching arguments, sends one update that sets read, then clears SMS
 * notifications.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;

import cn.torribex.contacts.Sms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.table.DBConst;

public class MarkSmsRead extends UpdateRunnable {

    private static final String TAG = "MarkSmsRead" ;

    /**
     * mWhere and mMarkCount grow with each run, so running one instance twice would extend the
     * earlier clause.
     */
    private String mWhere = "" ;
    private String[] mTmpArgs = null ;
    private String[] mSelectionArgs = null ;
    private String mColumn = "_id=?" ;
    private int mItemCount = 0 ;
    private int mMarkCount = 0 ;

    public MarkSmsRead(int cmd, ContentValues res, Context ct) {
        super(ct, res);
        mItemCount = res
                .getAsInteger("ItemCount") ;
        mTmpArgs = new String[mItemCount] ;
    }

    @Override
    public void run() {
        try {
            // Example: ItemCount 3 with ids mapping to 10, -1 and 12 gives "_id=? OR _id=?" with
            // arguments "10" and "12"; unmapped ids are skipped.
            for (int i = 0; i < mItemCount; i++) {
                long gId = mResult.getAsLong("GlobalId" + i);
                long lId = mService.getAllTables().smsIdMap.getLocalId(gId);
                if (lId != -1) {
                    // Called before the count is raised, since a count of 0 tells it to leave out
                    // the leading OR.
                    insertIntoUpdateClause(mMarkCount, lId);
                    mMarkCount++;
                }
            }
            if (mMarkCount == 0)
                return ;
            mSelectionArgs = new String[mMarkCount] ;
            for (int i = 0; i < mMarkCount; i++) {
                mSelectionArgs[i] = mTmpArgs[i];
            }

            int smsInc = 0 ;
            try {
                // The shield count is raised before the update and lowered again by the returned
                // amount if no row changes or the update throws.
                smsInc = mService.addSmsShieldNum(1) ;
                ContentValues updCV = new ContentValues() ;
                updCV.put("read", DBConst.READ) ;
                if(mService.getContentResolver().update(
                        Sms.CONTENT_URI,
                        updCV,
                        mWhere, mSelectionArgs) < 1) {
                    mService.addSmsShieldNum(-smsInc) ;
                }
            } catch (Throwable t) {
                mService.addSmsShieldNum(-smsInc) ;
                throw t ;
            }
            mService.clearSmsNotifications(true) ;
        } catch (Throwable t) {
            ErrLog.getInstance().e(TAG, "run", t);
            return ;
        }
    }

    /*
     * Appends a local id to the WHERE clause of the
     * update statement that marks messages as read.
     */
    private void insertIntoUpdateClause(int index, long localId) {
        if (mMarkCount == 0)
            mWhere += mColumn ;
        else
            mWhere += " OR " + mColumn ;
        mTmpArgs[index] = Long.toString(localId) ;
    }
}
