/*
 * Maps GlobalId0 to GlobalId(n-1) to local raw contact ids and builds one OR clause with matching
 * arguments. It deletes those raw contacts through the content resolver. It then removes the same
 * ids from the snapshot table, the fields table (matched by raw_contact_id) and the id map.
 */
package cn.torribex.handler.runnable;

import android.provider.ContactsContract;

import cn.torribex.error.log.ErrLog;

public class DeleteContactsNewApi extends DeleteContacts{

	private static final String TAG = "DeleteContactsNewApi";
	private String mColumn = "_id=?";
	private String mFldWhere = "";
	private String mFldColumn = "raw_contact_id=?";
	
	@Override
	public void run() {
		try{

			// Ids without a local mapping return -1 and are skipped. For example, with three ids
			// where the second is unmapped, mRmCount ends at 2 and mWhere becomes "_id=? OR
			// _id=?".
			for(int i = 0; i < mItemCount; i++){
				long globalId = mResult.getAsLong("GlobalId" + i);
				long localId = getService().getAllTables().contactsIdMap.getLocalId(globalId);
				if(localId != -1){
					insertIntoDeleteClause(mRmCount, localId);
					mRmCount++;
				}
			}
			// Nothing mapped, so nothing is deleted anywhere.
			if(mRmCount == 0)
				return;
			mSelectionArgs = new String[mRmCount];
			for (int i = 0; i < mRmCount; i++)
				mSelectionArgs[i] = mTmpArgs[i];
			// mFldWhere gets one placeholder per argument, so the same args work for both clauses.
			mFldWhere += mFldColumn;
			for (int i = 1; i < mRmCount; i++)
				mFldWhere += (" OR " + mFldColumn);
			// The counter is raised before the delete and lowered again when the delete removes
			// nothing or throws.
			mService.addContactsShieldNum(1);
			try{
			  // the delete can fail when access to contacts is denied
			  if (getService().getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, mWhere, mSelectionArgs) <= 0)
				mService.addContactsShieldNum(-1);
			}catch (Exception e){
				mService.addContactsShieldNum(-1);
				ErrLog.getInstance().e(TAG, "delete raw contacts", e);
			}
			// The local tables are cleaned even when the provider delete failed.
			getService().getAllTables().lastSyncContactsTable.deleteContact(mWhere, mSelectionArgs);
			getService().getAllTables().fieldsTable.delete(mFldWhere, mSelectionArgs);
			getService().getAllTables().contactsIdMap.delete(mWhere, mSelectionArgs);
		}catch(Throwable t){
			ErrLog.getInstance().e(TAG, "run", t);
		}
	}
	
	
	/**
	 * Must be called before mRmCount is incremented, because mRmCount decides whether an " OR " is
	 * added.
	 */
	private void insertIntoDeleteClause(int index, long localId) {
		if (mRmCount == 0)
			mWhere += mColumn;
		else
			mWhere += (" OR " + mColumn);
		mTmpArgs[index] = Long.toString(localId);
	}
}
