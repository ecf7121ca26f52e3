/*
 * Works out which device contacts must be sent to the server by walking id-ordered cursors side by
 * side: the raw contacts, the pending (unsync) table and the last-sync table. run opens every
 * cursor, including the shared data-row cursors mFldCur and mLastFldCur. It then lets unsyncDiff
 * prune pending entries and syncDiff record inserts, deletions and field changes, or it seeds the
 * tables on a first bind check. fieldsEqual, compareData and the two positioning helpers compare
 * one contact's phone and name rows with the stored copy. Finally run either releases the sync
 * lock or broadcasts that contacts are ready to pack.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import cn.torribex.builder.Xms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.utils.StringUtil;

import java.util.Date;

public class GetUnSyncContactsNewApi extends GetUnSyncContacts {

    private static final String TAG = "GetUnSyncContactsNewApi" ;

    public static String ACCOUNT_NAME = "pcsc" ;

    /**
     * Phone and structured-name data rows from the provider, ordered by raw contact id then row
     * id; opened in run, moved by the diff helpers and closed in run's finally block.
     */
    private Cursor mFldCur = null;
    /**
     * Stored copy of those rows from the fields table, sorted the same way so both can be walked
     * in step.
     */
    private Cursor mLastFldCur = null;

    /**
     * Every exit path releases the sync-contacts lock, except when changes are handed on through
     * the "torribexPackContacts" broadcast.
     */
    @Override
    public void run() {
        // Declared outside the try so the finally block can close whichever cursors were opened.
        Cursor ctaCur = null, lastCur = null, unSyncCur = null;
        try {
            long time1 = new Date().getTime();

            // All three contact-id cursors are sorted ascending by id, which the walks in
            // unsyncDiff and syncDiff rely on to tell new, removed and shared ids apart.
            String ctaOrderBy = RawContacts._ID + " ASC" ;
            ctaCur = mService.getContentResolver().query(
                    RawContacts.CONTENT_URI, null, null, null,
                    ctaOrderBy);

            String lastOrderBy = "_id ASC" ;
            lastCur = mService.getAllTables().lastSyncContactsTable.query(null, null, null, lastOrderBy);

            String unSyncOrderBy = "_id ASC" ;
            unSyncCur = mService.getAllTables().unSyncContactsTable.query(null, null, null, unSyncOrderBy) ;

            // Ordering by raw contact id then row id keeps each contact's rows together; the same
            // order is reused for the fields table so compareData meets matching rows in step.
            String fldOrderBy = Data.RAW_CONTACT_ID + " ASC ," + Data._ID + " ASC ";
            // Only phone and structured-name rows are fetched, so these are the only field kinds
            // compared or copied.
            mFldCur = mService.getContentResolver().query(
                    Data.CONTENT_URI, null,
                    Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?",
                    new String[]{
                            Phone.CONTENT_ITEM_TYPE,
                            StructuredName.CONTENT_ITEM_TYPE
                    },
                    fldOrderBy);

            mLastFldCur = mService.getAllTables().fieldsTable.query(
                    null, null, null,
                    fldOrderBy) ;

            // Both field cursors start on their first row; moveToContactPosition scans forward
            // from the current row and rewinds only when it is past the wanted id.
            mFldCur.moveToFirst() ;
            mLastFldCur.moveToFirst() ;

            Log.d(TAG, "catCur count " + ctaCur.getCount()) ;

            // With no raw contacts, deleteContact(null, null) is applied to the pending table, and
            // each last-sync row becomes a deletion entry and is removed from the last-sync table.
            if (ctaCur.getCount() == 0) {
                mService.getAllTables().unSyncContactsTable.deleteContact(null, null) ;
                if ((lastCur.getCount() != 0) && (lastCur.moveToFirst())) {
                    do {
                        mService.getAllTables().unSyncContactsTable.insertDeletedContact(lastCur, mPriority);
                        mService.getAllTables().lastSyncContactsTable.deleteContact(lastCur);
                    } while (lastCur.moveToNext());
                }
            } else {
                // Pending entries are reconciled before syncDiff runs; ctaCur is rewound again
                // afterwards because this walk moves it.
                if (unSyncCur.getCount() != 0) {
                    if (ctaCur.moveToFirst() && unSyncCur.moveToFirst()) {
                        unsyncDiff(ctaCur, unSyncCur);
                    }
                }
                // An empty last-sync table means nothing has been synced yet. Every contact not
                // marked deleted, and every field row, is copied, but only during a bind check.
                if (lastCur.getCount() == 0) {
                    if (ctaCur.moveToFirst()) {
                        Log.d(TAG, "enter in the case lastCur is null");
                        if (mIsBindCheck) {
                            try	{
                                // One transaction covers the contact copies and the fields-table
                                // rewrite, so a failure part way leaves endTransaction without
                                // setTransactionSuccessful and rolls all of them back.
                                mService.getAllTables().db.beginTransaction();
                                do {
                                    long lid = ctaCur.getLong(ctaCur.getColumnIndex(RawContacts._ID));
                                    if (ctaCur.getInt(ctaCur.getColumnIndex(RawContacts.DELETED)) == 0) {
                                        mService.getAllTables().unSyncContactsTable.insertContact(lid, mPriority, 0, "");
                                        mService.getAllTables().lastSyncContactsTable.insertContact(lid, mPriority, 0, "");
                                    }
                                } while (ctaCur.moveToNext());
                                Log.d(TAG, "copy fields!") ;
                                // The fields table is cleared and refilled row by row from
                                // mFldCur, which is still on its first row.
                                mService.getAllTables().fieldsTable.delete(null, null);
                                do {
                                    mService.getAllTables().fieldsTable.copyRow(mFldCur);
                                } while (mFldCur.moveToNext());
                                Log.d(TAG, "leave the loop") ;
                                mService.getAllTables().db.setTransactionSuccessful();
                            }	finally {
                                mService.getAllTables().db.endTransaction();
                            }
                        }
                    }
                } else {
                    // Both cursors are rewound before the walk, and the walk is skipped if either
                    // is empty.
                    if (ctaCur.moveToFirst() && lastCur.moveToFirst()) {
                        syncDiff(ctaCur, lastCur);
                    }
                }
            }

            Log.d(TAG, "Time cost for geting unsync contacts is: "
                    + ((new Date().getTime() - time1) / 1000.0));

            // The tables have already been updated even when offline; only the hand-off is
            // skipped.
            if (!mService.getConnectionController().isOnLine()) {
                Log.w(TAG,
                        "Client is off line!");
                mService.getShortPost().releaseSyncContactsLock() ;
                return;
            }

            // Nothing pending: the lock is released here, and on a bind check the first-full-sync
            // flag is reset and a favorites request is queued instead.
            if (mService.getAllTables().unSyncContactsTable.getRowCount() == 0) {
                Log.w(TAG, "no contacts need to be synchronized!");
                mService.getShortPost().releaseSyncContactsLock() ;
                if (mIsBindCheck) {
                    mService.getConnectionController().reset1stFullSyncFlag() ;

                    // Request packet with ClearFavorites set, queued at priority 6 and then
                    // signalled through the torribexDataPost broadcast.
                    final ContentValues packet = new ContentValues() ;
                    packet.put("CmdNum", Xms.CMD_GET_FAVORITES) ;
                    packet.put("ClearFavorites", true) ;
                    packet.put("ActionType", 10) ;
                    Log.d(TAG, "AchieveFavorites packet " + (packet != null)) ;
                    mService.addToPriorityQueue(packet, 6) ;
                    mService.sendBroadcast(new Intent("torribexDataPost")) ;
                }
            } else {
                // Pending rows exist, so a torribexPackContacts broadcast carrying this run's
                // priority hands them on.
                Intent packIntent = new Intent(
                        "torribexPackContacts");
                packIntent.putExtra("priority", mPriority);
                mService.sendBroadcast(packIntent);
            }
        } catch (Throwable t) {
            // Any failure, errors included, releases the lock and is logged; the finally block
            // still closes the cursors.
            mService.getShortPost().releaseSyncContactsLock() ;
            ErrLog.getInstance().e(TAG, "run", t);
            return ;
        } finally {
            if (ctaCur != null)
                ctaCur.close();
            if (lastCur != null)
                lastCur.close();
            if (unSyncCur != null)
                unSyncCur.close();
            if (mFldCur != null)
                mFldCur.close();
            if (mLastFldCur != null)
                mLastFldCur.close();
        }
    }

    /**
     * Walks contacts and pending rows together in ascending id order, both already on their first
     * rows. Pending rows with a non-zero flag whose contact no longer exists are removed from the
     * pending, last-sync and fields tables. Example: contacts 1,3 and pending 2,3: 1<2 advances
     * contacts; 3>2 drops pending row 2 if its flag is non-zero; 3=3 checks the deleted mark, then
     * both cursors end and the loop stops.
     */
    private void unsyncDiff(Cursor aCur, Cursor unSyncCur) {
        boolean aExist = true;
        boolean bExist = true;
        int aId;
        int bId;
        int deleted;
        int flag;

        for (;;) {
            if (aExist || bExist) {
                // Contacts ran out first, so none of the remaining pending rows has a contact
                // behind it.
                if ((!aExist) && bExist) {
                    do {
                        if (unSyncCur.getInt(unSyncCur
                                .getColumnIndex("flag")) != 0) {
                            long lid = unSyncCur.getLong(unSyncCur
                                    .getColumnIndex("_id")) ;
                            mService.getAllTables().unSyncContactsTable.deleteContact(lid);
                            mService.getAllTables().lastSyncContactsTable.deleteContact(lid);
                            mService.getAllTables().fieldsTable.deleteFieldsFromContactsId(lid) ;
                        }
                    } while (unSyncCur.moveToNext());
                    break;
                } else if (aExist && (!bExist)) {
                    break;
                } else {
                    aId = aCur.getInt(aCur
                            .getColumnIndex(RawContacts._ID));
                    bId = unSyncCur.getInt(unSyncCur
                            .getColumnIndex("_id"));
                    deleted = aCur.getInt(aCur
                            .getColumnIndex(RawContacts.DELETED));
                    flag = unSyncCur.getInt(unSyncCur
                            .getColumnIndex("flag"));

                    // The pending id is below the current contact id, so no contact with that id
                    // is left in the ascending walk.
                    if (aId > bId) {
                        if (flag != 0) {
                            mService.getAllTables().unSyncContactsTable.deleteContact(bId);
                            mService.getAllTables().lastSyncContactsTable.deleteContact(bId);
                                mService.getAllTables().fieldsTable.deleteFieldsFromContactsId(bId) ;
                        }
                        bExist = unSyncCur.moveToNext();
                    } else if (aId < bId) {
                        aExist = aCur.moveToNext();
                    } else {
                        // A contact the provider marks deleted turns its pending row into a
                        // deletion entry unless the flag is 0 or 4; its last-sync row and fields
                        // are dropped as well.
                        if ((deleted == 1)
                                && (flag != 0)
                                && (flag != 4)) {
                            mService.getAllTables().unSyncContactsTable.changeRowFlagToDel(bId);
                            mService.getAllTables().lastSyncContactsTable.deleteContact(bId);
                            mService.getAllTables().fieldsTable.deleteFieldsFromContactsId(bId) ;
                        }
                        aExist = aCur.moveToNext();
                        bExist = unSyncCur.moveToNext();
                    }
                    if (!aExist && !bExist) {
                        break;
                    }
                }
            } else {
                break;
            }
        }
    }

    // calculate difference of two list, using goal cursor deleted contacts
    private void syncDiff(Cursor ctaCur, Cursor lastCur) {
        Log.d(TAG,
                "GetUnSyncContacts - syncDiff(ctaCur, lastCur)");
        // Provider contacts against the last-sync table, both ascending: an id only on the device
        // is new, an id only in last-sync was removed, and a shared id is checked. Example:
        // contacts 1,2,4 and last-sync 2,3,4: 1 is inserted, 2 is compared, 3 is deleted, 4 is
        // compared.
        boolean aExist = true;
        boolean bExist = true;
        long aId;
        long bId;
        int deleted;

        for (;;) {
            if (aExist || bExist) {
                // Device contacts ran out, so each remaining last-sync row is treated as deleted.
                if ((!aExist) && bExist) {
                    do {
                        syncDeletedContact(lastCur.getLong(lastCur
                                .getColumnIndex("_id")));
                    } while (lastCur.moveToNext());
                    break;
                } else if (aExist && (!bExist)) {
                    // Last-sync rows ran out, so each remaining contact not marked deleted is new.
                    do {
                        long lid = ctaCur.getLong(ctaCur
                                .getColumnIndex(RawContacts._ID)) ;
                        deleted = ctaCur.getInt(ctaCur
                                .getColumnIndex(RawContacts.DELETED));
                        if (deleted == 0) {
                            syncInsertedContact(lid);
                        }
                    } while (ctaCur.moveToNext());
                    break;
                } else {
                    aId = ctaCur.getLong(ctaCur
                            .getColumnIndex(RawContacts._ID)) ;
                    bId = lastCur.getLong(lastCur
                            .getColumnIndex("_id"));
                    deleted = ctaCur.getInt(ctaCur
                            .getColumnIndex(RawContacts.DELETED));

                    if (aId < bId) {
                        if (deleted == 0) {
                            syncInsertedContact(aId);
                        }
                        aExist = ctaCur.moveToNext();
                    } else if (aId > bId) {
                        syncDeletedContact(bId);
                        bExist = lastCur.moveToNext();
                    } else {
                        // A contact the provider marks deleted is handled as removed; otherwise
                        // its phone and name rows are compared with the stored copy.
                        if (deleted == 1) {
                            syncDeletedContact(aId);
                        } else if (!fieldsEqual(aId, mFldCur, mLastFldCur)) {
                            // On a change the stored fields are replaced and the contact is queued
                            // as updated. fieldsEqual leaves mFldCur inside or past this contact,
                            // so it is rewound to the contact's first row before insertFields
                            // reads it.
                            mService.getAllTables().fieldsTable.deleteFieldsFromContactsId(aId) ;
                            moveToFirst(aId, mFldCur) ;
                            if (checkNameNotNull(aId, mFldCur)) {
                                mService.getAllTables().unSyncContactsTable.insertUpdatedContact(
                                        "", aId,
                                        mPriority, 0);
                            }
                            moveToFirst(aId, mFldCur) ;
                            mService.getAllTables().fieldsTable.insertFields(aId, mFldCur);
                        }
                        aExist = ctaCur.moveToNext();
                        bExist = lastCur.moveToNext();
                    }
                    if (!aExist && !bExist) {
                        break;
                    }
                }
            } else {
                break;
            }
        }
    }

    /**
     * Records a new contact in the last-sync table, then queues it and stores its rows.
     * moveToFirst follows moveToContactPosition because the latter returns at once when the cursor
     * is already somewhere inside the contact.
     */
    private void syncInsertedContact(long lid) {
        mService.getAllTables().lastSyncContactsTable.insertContact(lid, mPriority, 0, "");
        moveToContactPosition(lid, mFldCur) ;
        if(checkNameNotNull(lid, mFldCur)) {
            mService.getAllTables().unSyncContactsTable.insertContact(lid, mPriority, 0, "");
            moveToFirst(lid, mFldCur) ;
            mService.getAllTables().fieldsTable.insertFields(lid, mFldCur) ;
        }
    }

    private boolean checkNameNotNull(long lid, Cursor fCur) {
        return true ;
    }

    /**
     * A deletion is queued only when contactsIdMap holds a global id for the contact; the
     * last-sync row and stored fields are removed either way.
     */
    private void syncDeletedContact(long bId) {
        if (mService.getAllTables().contactsIdMap.getGlobalId(bId) != -1)	{
            mService.getAllTables().unSyncContactsTable.insertDeletedContact(
                    bId, mPriority);
        }
        mService.getAllTables().lastSyncContactsTable.deleteContact(bId);
        mService.getAllTables().fieldsTable.deleteFieldsFromContactsId(bId) ;
    }

    /**
     * Compares one contact's rows in mFldCur (aCur) and mLastFldCur (bCur) in lockstep, leaving
     * both cursors where the walk stopped; equal means the same number of rows, each passing
     * compareData.
     */
    private boolean fieldsEqual(long aId, Cursor aCur, Cursor bCur) {
        if (aCur.isAfterLast() && bCur.isAfterLast()) {
            // both have no fields
            Log.d(TAG,
                    "both have no fields");
            return true ;
        }
        // Either cursor failing to reach a row with an id at or above aId, as when it has no later
        // rows, counts as a difference.
        if (!moveToContactPosition(aId, aCur)) {
            Log.d(TAG,
                    "return false 383 with cid " + aId);
            return false ;
        }
        if (!moveToContactPosition(aId, bCur)) {
            Log.d(TAG,
                    "return false 383 with cid " + aId);
            return false ;
        }

        // moveToContactPosition can stop on a later contact's row when aId has none, so each side
        // checks the id it landed on; if neither side has rows the loop is skipped and the result
        // is true.
        boolean aExist = aId == aCur.getLong(aCur.getColumnIndex("raw_contact_id")) ;
        boolean bExist = aId == bCur.getLong(bCur.getColumnIndex("raw_contact_id")) ;

        // Ends normally only when both sides leave the contact on the same step; if one leaves
        // earlier the row counts differ and the result is false.
        while (aExist || bExist) {
            if (aExist && bExist) {
                if (!compareData(aCur, bCur)) {
                    Log.d(TAG,
                            "return false 292 with cid " + aId);
                    return false;
                }
                aExist = aCur.moveToNext() ;
                bExist = bCur.moveToNext() ;
                if (aExist) {
                    aExist = aId == aCur.getLong(aCur.getColumnIndex("raw_contact_id")) ;
                }
                if (bExist) {
                    bExist = aId == bCur.getLong(bCur.getColumnIndex("raw_contact_id")) ;
                }
            } else if (!aExist || !bExist) {
                Log.d(TAG, "return false 311") ;
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Rows match when row id, mimetype and data1 to data3 agree; other kinds also compare data4 to
     * data9, and kinds other than names go on to data14. Of the two kinds run fetches, phone rows
     * stop after data3 and structured names after data9.
     */
    private boolean compareData(Cursor aCur, Cursor bCur) {
        // The mimetype that chooses which columns to compare is taken from aCur, the provider row
        // in fieldsEqual's call.
        final String mimeType = aCur.getString(aCur.getColumnIndex("mimetype")) ;
        if (aCur.getInt(aCur.getColumnIndex("_id")) != bCur
                .getInt(bCur.getColumnIndex("_id"))) {
            Log.d(TAG, "return false 316") ;
            return false ;
        }
        if (!StringUtil.equalsIgnoreWS(mimeType, 
                bCur.getString(bCur.getColumnIndex("mimetype")))) {
            Log.d(TAG, "return false 320") ;
            return false ;
        }
        if (!StringUtil.equalsIgnoreWS(aCur.getString(aCur
                .getColumnIndex("data1")), bCur.getString(bCur
                .getColumnIndex("data1")))) {
            return false;
        }
        if (!StringUtil.equalsIgnoreWS(aCur.getString(aCur
                .getColumnIndex("data2")), bCur.getString(bCur
                .getColumnIndex("data2")))) {
            return false;
        }
        if (!StringUtil.equalsIgnoreWS(aCur.getString(aCur
                .getColumnIndex("data3")), bCur.getString(bCur
                .getColumnIndex("data3")))) {
            return false;
        }
        
        if (!mimeType.equals(Phone.CONTENT_ITEM_TYPE)
                && !mimeType.equals(Email.CONTENT_ITEM_TYPE)
                && !mimeType.equals(Note.CONTENT_ITEM_TYPE)
                && !mimeType.equals(Event.CONTENT_ITEM_TYPE)
                && !mimeType.equals(Relation.CONTENT_ITEM_TYPE))
        {
            if (!StringUtil.equalsIgnoreWS(aCur.getString(aCur
                    .getColumnIndex("data4")), bCur.getString(bCur
                    .getColumnIndex("data4")))) {
                return false;
            }
            if (!StringUtil.equalsIgnoreWS(aCur.getString(aCur
                    .getColumnIndex("data5")), bCur.getString(bCur
                    .getColumnIndex("data5")))) {
                return false;
            }
            if (!StringUtil.equalsIgnoreWS(aCur.getString(aCur
                    .getColumnIndex("data6")), bCur.getString(bCur
                    .getColumnIndex("data6")))) {
                return false;
            }
            if (!StringUtil.equalsIgnoreWS(aCur.getString(aCur
                    .getColumnIndex("data7")), bCur.getString(bCur
                    .getColumnIndex("data7")))) {
                return false;
            }
            if (!StringUtil.equalsIgnoreWS(aCur.getString(aCur
                    .getColumnIndex("data8")), bCur.getString(bCur
                    .getColumnIndex("data8")))) {
                return false;
            }
            if (!StringUtil.equalsIgnoreWS(aCur.getString(aCur
                    .getColumnIndex("data9")), bCur.getString(bCur
                    .getColumnIndex("data9")))) {
                return false;
            }

            // Names are fully compared once data1 to data9 match
            if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                return true ;
            }

            if (!StringUtil.equalsIgnoreWS(aCur.getString(aCur
                    .getColumnIndex("data10")), bCur.getString(bCur
                    .getColumnIndex("data10")))) {
                return false;
            }

            if (!StringUtil.equalsIgnoreWS(aCur.getString(aCur
                    .getColumnIndex("data11")), bCur.getString(bCur
                    .getColumnIndex("data11")))) {
                return false;
            }
            if (!StringUtil.equalsIgnoreWS(aCur.getString(aCur
                    .getColumnIndex("data12")), bCur.getString(bCur
                    .getColumnIndex("data12")))) {
                return false;
            }
            if (!StringUtil.equalsIgnoreWS(aCur.getString(aCur
                    .getColumnIndex("data13")), bCur.getString(bCur
                    .getColumnIndex("data13")))) {
                return false;
            }
            if (!StringUtil.equalsIgnoreWS(aCur.getString(aCur
                    .getColumnIndex("data14")), bCur.getString(bCur
                    .getColumnIndex("data14")))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves cur to the first row whose raw_contact_id is at least aId and returns true, or false
     * when no such row follows or reading fails, as on an empty cursor. Example: ids 2,2,5,7 on
     * the 7 row with aId 5: 7 is above 5, so it rewinds and scans to the first 5; with aId 4 it
     * stops on that same 5 and still returns true.
     */
    private boolean moveToContactPosition(long aId, Cursor cur) {
        try {
            // A cursor past its end is stepped back onto its last row so an id can be read.
            if (cur.isAfterLast()) {
                cur.moveToPrevious() ;
            }
            long id = cur.getLong(cur.getColumnIndex("raw_contact_id")) ;
            if (id == aId) {
                return true;
            }

            if (id > aId) {	// move cursor to first
                cur.moveToFirst() ;
                do {
                    id = cur.getLong(cur.getColumnIndex("raw_contact_id")) ;
                    if (id >= aId) {
                        break;
                    }
                } while (cur.moveToNext()) ;
            }

            // Running off the end means neither aId nor any later id remains.
            if (id < aId) {
                for (;;) {
                    if (cur.moveToNext()) {
                        id = cur.getLong(cur.getColumnIndex("raw_contact_id")) ;
                        if (id >= aId) {
                            break;
                        }
                    } else {
                        Log.e(TAG, "Move cursor to contact position error!") ;
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace() ;
            return false;
        }
        return true;
    }

    /**
     * Steps cur back until a row with a smaller id, or the top, then forward one, leaving it on
     * the contact's first row when it started inside the contact. Example: ids 2,5,5,5 on the
     * third row with aId 5: it backs to the 2 row, then lands on the second row. If the current id
     * is already below aId, it only advances one row.
     */
    private void moveToFirst(long aId, Cursor cur) {
        try {
            if (cur.isAfterLast()) {
                cur.moveToPrevious() ;
            }
            long id = cur.getLong(cur.getColumnIndex("raw_contact_id")) ;
            do {
                if (id < aId)
                    break;
                if (cur.moveToPrevious()) {
                    id = cur.getLong(cur.getColumnIndex("raw_contact_id")) ;
                } else {
                    // Reaching the top means no earlier contact exists, so the first row is the
                    // contact's first row.
                    cur.moveToFirst() ;
                    Log.e(TAG, "Move cursor already to first error!") ;
                    return ;
                }
            } while (true) ;

            cur.moveToNext() ;
        } catch (Exception e) {
            e.printStackTrace() ;
        }
    }
}
