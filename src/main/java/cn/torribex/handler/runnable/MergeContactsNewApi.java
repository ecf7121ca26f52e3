/*
 * Merges contacts received from the PC with those on the phone, keyed by display name, and writes
 * the merged set back to the contacts provider. run builds an in-memory map from three provider
 * cursors (raw contacts, structured names, all data rows), folds the PC records from mResult into
 * it, then has each ContactNew queue insert operations into ctaOps/ctaArr and fldOps, which are
 * applied in batches. Afterwards the provider's data rows are copied into the local fields table
 * and a merge message is queued. Local table writes run inside transactions on the shared db, and
 * failures report status 16 to the view.
 */
package cn.torribex.handler.runnable;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import cn.torribex.builder.VcardPrimaryType;
import cn.torribex.builder.Xms;
import cn.torribex.contacts.ContactNew;
import cn.torribex.error.log.ErrLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MergeContactsNewApi extends MergeContacts {
	private final static String TAG = "MergeContactsNewApi";
	
	/**
	 * Upper bound on operations per applyBatch call; both operation lists are cut into slices of
	 * this size.
	 */
	public static int MAX_OPS = 400;
	
	private Cursor ctaCur = null;
	private Cursor nameCur = null;
	private Cursor fldCur = null;
	/**
	 * Merged contacts keyed by trimmed display name; phone raw contacts and PC records with the
	 * same name share one entry.
	 */
	private HashMap<String, ContactNew> mContactMap=new HashMap<String, ContactNew>();
	//Raw contactid --> full name key
	private HashMap<Long, String> mIdMap = new HashMap<Long, String>();
	//Raw contactid --> account name
	private HashMap<Long, String> mAccountMap = new HashMap<Long, String>();
	/**
	 * Snapshot of the map values taken in flushContacts2Mobile so both flush passes walk the
	 * contacts in the same order.
	 */
	private ContactNew[] mAllContacts = null;
	
	/**
	 * Filled by ContactNew.flushPeople; ctaArr must hold the contact for each operation at the
	 * same index, since batch results are mapped back to contacts by position.
	 */
	public ArrayList<ContentProviderOperation> ctaOps = new ArrayList<ContentProviderOperation>();
	public ArrayList<ContactNew> ctaArr = new ArrayList<ContactNew>();
	/**
	 * Operations queued by ContactNew.flushTables; applied only after every ctaOps batch has run.
	 */
	public ArrayList<ContentProviderOperation> fldOps = new ArrayList<ContentProviderOperation>();
	
	
	@Override
	public void run() {
		mService.getAllTables().resetAllTables(true);
		try {
			long time = System.currentTimeMillis();
			nameCur = mService.getContentResolver().query(Data.CONTENT_URI, null, ContactsContract.Data.MIMETYPE+"=?", new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
			ctaCur = mService.getContentResolver().query(RawContacts.CONTENT_URI, null, null, null, null);
			fldCur = mService.getContentResolver().query(Data.CONTENT_URI, null, null, null, null);
			// The transaction covers buildHashMap's inserts into lastSyncContactsTable;
			// endTransaction in finally commits them only if setTransactionSuccessful was reached.
			mService.getAllTables().db.beginTransaction();
			buildHashMap();
			mService.getAllTables().db.setTransactionSuccessful();
			Log.d(TAG, "buildHashMap: " + (double)(System.currentTimeMillis()-time)/1000+" seconds");
		} catch (Exception e) {
			Log.e(TAG, "Error building hashmap: "+e.getMessage());
			mService.getRefresher().sendStatus2View(16);
			return;
		}
		finally{
			mService.getAllTables().db.endTransaction();
			if (nameCur != null)
				nameCur.close();
			if (ctaCur != null)
				ctaCur.close();
			if (fldCur != null)
				fldCur.close();
		}
		
		// A failed map build ends the run above, so the merge runs only on a complete map.
		try{
			long time = System.currentTimeMillis();
			mergeContactsFromPC();
			Log.d(TAG, "mergeContactsFromPC: " + (double)(System.currentTimeMillis()-time)/1000+" seconds");
			
			time = System.currentTimeMillis();
			// Flush and field copy share one transaction; an exception skips
			// setTransactionSuccessful, so the local writes are not committed and the outer catch
			// reports status 16.
			try{
				mService.getAllTables().db.beginTransaction();
				flushContacts2Mobile();
				Log.d(TAG, "flushContacts2Moblie: " + (double)(System.currentTimeMillis()-time)/1000+" seconds");
				time = System.currentTimeMillis();
				copyFieldsTable();
				Log.d(TAG, "copyFieldsTable: " + (double)(System.currentTimeMillis()-time)/1000+" seconds");
				time = System.currentTimeMillis();
				mService.getAllTables().db.setTransactionSuccessful();
			}finally{
				mService.getAllTables().db.endTransaction();
			}
			
			sendMergeMsg();
			mService.getConnectionController().reset1stFullSyncFlag();
			// With unsynced items left, packing is handed off by broadcast carrying the
			// PC-supplied packet size; otherwise the view gets status 15 followed by 11.
			if(mService.getAllTables().unsyncItemExist()){
			    Intent i=new Intent("torribexPackContacts");
			    i.putExtra("packetSize",mResult.getAsInteger("packetSize"));
			    mService.sendBroadcast(i);
			    mService.getRefresher().sendStatus2View(15);
			} 
			else{
			    mService.getRefresher().sendStatus2View(15);
			    mService.getRefresher().sendStatus2View(11); 
			}
			
			Log.d(TAG, "Total Time: " + (double)(System.currentTimeMillis()-time)/1000+" seconds");
			mService.clearSmsNotifications(true);
		}catch(Throwable e){
			mService.getRefresher().sendStatus2View(16);
        	ErrLog.getInstance().e(TAG, "run", e);
		}
	}

	private void copyFieldsTable() {
		// Data rows are copied in ascending _ID order, each through fieldsTable.copyRow.
		Cursor cur = mService.getContentResolver().query(Data.CONTENT_URI, null, 
				null, null, ContactsContract.Data._ID+" ASC ");
		int countImport = 0;
		int max = cur.getCount();
		// Field copying fills the progress range from 80 to 100, after the 20 to 80 range used by
		// flushContacts2Mobile.
		double percentage = 20.0;
		
		// An empty result skips the loop and leaves progress unchanged.
		if(cur.moveToFirst()){
			do{
				mService.getAllTables().fieldsTable.copyRow(cur);
				countImport++;
				refreshImportProgress(countImport, max, percentage, 80.0);
			}while(cur.moveToNext());
		}
		cur.close();
	}

	private void flushContacts2Mobile() {
		mAllContacts = new ContactNew[mContactMap.size()];
		double countImport = 0;
		double percentage = 60.0;
		// Each contact advances the counter twice, once per pass, so max is twice the map size;
		// with 150 contacts max is 300 and the counter reaches 150 after flushPeople.
		double max = mContactMap.size()*2.0;
		for(ContactNew cn : mContactMap.values().toArray(mAllContacts)){
			cn.flushPeople(this);
			countImport++;
			refreshImportProgress(countImport, max, percentage, 20.0);
		}
		try{
			ArrayList<ContentProviderOperation> ops;
			//insert all people
			for(int i = 0; i*MAX_OPS<ctaOps.size(); i++){
				int end = (i+1)*MAX_OPS;
				if(end>ctaOps.size()){
					end=ctaOps.size();
				}
				List<ContentProviderOperation>subL = ctaOps.subList(i*MAX_OPS, end);
				ops = new ArrayList<ContentProviderOperation>();
				// Copied into a fresh ArrayList because applyBatch takes an ArrayList, not a
				// sublist view.
				ops.addAll(subL);
				ContentProviderResult[]results = mService.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				// Result j of batch i belongs to ctaArr index i*MAX_OPS+j; the numeric last path
				// segment of the insert URI becomes that contact's local id.
				for(int j = 0; j < results.length; j++){
					Uri uri = results[j].uri;
					if(uri!=null){
						long localId = Long.parseLong(uri.getLastPathSegment());
						if(localId>0)
							ctaArr.get(i*MAX_OPS+j).setLocalId(localId);
						else
							Log.e(TAG, "localId is 0");
					}
				}
			}
			
			Log.d(TAG, "flushContacts2Mobile - begin to flush tables");

			// Runs only after all people inserts, so each contact's local id is set before its
			// field operations are built.
			for(ContactNew cn : mAllContacts){
				cn.flushTables(this);
				countImport++;
				refreshImportProgress(countImport, max, percentage, 20.0);
			}

			Log.d(TAG, "fldOps size: " + fldOps.size());
			for(int i = 0; i*MAX_OPS<fldOps.size(); i++){
				int end = (i+1)*MAX_OPS;
				if(end>fldOps.size()){
					end=fldOps.size();
				}
				List<ContentProviderOperation>subL = fldOps.subList(i*MAX_OPS, end);
				ops = new ArrayList<ContentProviderOperation>();
				ops.addAll(subL);
				mService.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops); 
			}

			Log.d(TAG, "flushContacts2Mobile - After flash table!");

		} catch(Exception e){
			Log.e(TAG, "flushContacts2Mobile", e);
			throw new IllegalStateException(e);
		}
	}

	private void mergeContactsFromPC() {
		// PC records are read from mResult under keys prefixed with the record index, such as
		// "0-familyname"; field keys add the field index k.
		int contactsCount = mResult.getAsInteger("Count");
		for(int i=0;i<contactsCount;i++){
			String fname=mResult.getAsString(i+"-"+"familyname");
			String name=mResult.getAsString(i+"-"+"firstname");
			String nkey;

			byte[] fbyte;
			nkey = fname + name;
			fbyte = nkey.getBytes();
			// Equal byte and char lengths mean every character takes one byte in the default
			// charset; such names become "first family" ("Anna", "Smith" gives "Anna Smith"),
			// while others keep family name then first name with no space.
			if(fbyte.length == nkey.length())
			{
				if(fname.length()==0)
				{
					nkey=name;
				} else {
					nkey=name+" "+fname;
				}
			}
			nkey = nkey.trim();
			ContentValues cv = new ContentValues();
			cv.put("ContactsId", mResult.getAsLong(i+"-"+"GlobalId").longValue());
			cv.put("display_name", nkey);

			ContactNew itemCon = null;
			// A PC record whose key matches a phone display name merges into that contact instead
			// of creating a duplicate.
			if(mContactMap.containsKey(nkey)){
				itemCon=mContactMap.get(nkey);
				itemCon.merge(cv);
			} else {
				itemCon=new ContactNew(cv, mService);
				mContactMap.put(nkey, itemCon);
			}
			
			int cFldCount = mResult.getAsInteger(i+"-"+"FieldCount");
			for(int k = 0;k<cFldCount;k++){
				String fldConTxt = mResult.getAsString(i+"-"+"FldContent"+""+k);
				int fldTypeCount = mResult.getAsInteger(i+"-"+"FldTypeCount"+""+k);
				int[] fldType = new int[fldTypeCount];
				for(int j = 0; j<fldTypeCount;j++){
					fldType[j] = mResult.getAsInteger(i+"-"+k+"FldTypeVal"+""+j);
				}
				// The first type value picks the primary type by ordinal, so each field needs at
				// least one type value; types other than phone, email and note are dropped.
				switch(VcardPrimaryType.values()[fldType[0]]){
				case VPT_TEL:
					ContentValues cv1 = new ContentValues();
					cv1.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
					cv1.put(Phone.NUMBER, fldConTxt);
					cv1.put(Phone.TYPE, ContactNew.getPhoneType(fldType));
					itemCon.mergeField(cv1);
					break;
				case VPT_EMAIL:
					cv1 = new ContentValues();
					cv1.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
					cv1.put(Email.DATA, fldConTxt);
					cv1.put(Email.TYPE, ContactNew.getEmailType(fldType));
					itemCon.mergeField(cv1);
					break;
				case VPT_NOTE:
					cv1 = new ContentValues();
					cv1.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
					cv1.put(Note.NOTE, fldConTxt);
					itemCon.mergeField(cv1);
				// The note case falls through to here, which only breaks.
				default:
					break;
				}
			}
		}
	}
	
	private void buildHashMap(){
		long t = System.currentTimeMillis();
		// Account names are loaded first so the name pass can attach each raw contact's account.
		if (ctaCur.moveToFirst()) {
			do {
				mAccountMap.put(ctaCur.getLong(ctaCur.getColumnIndex(RawContacts._ID)), ctaCur.getString(ctaCur.getColumnIndex(RawContacts.ACCOUNT_NAME)));
			} while(ctaCur.moveToNext());
		}
		Log.d(TAG, "account map: " + (System.currentTimeMillis()-t));
		
		t = System.currentTimeMillis();
		if (nameCur.moveToFirst()) {
			do {
				long cid = nameCur.getLong(nameCur.getColumnIndex(Data.RAW_CONTACT_ID));
				String nkey = nameCur.getString(nameCur.getColumnIndex(StructuredName.DISPLAY_NAME));
				// Raw contacts with no display name are recorded in lastSyncContactsTable and kept
				// out of mIdMap, so their data rows are skipped below.
				if(nkey==null||nkey.length()==0){
					mService.getAllTables().lastSyncContactsTable.insertContact(cid, 6, 0, "");
				} else {
					mIdMap.put(cid, nkey);
					String accountName = mAccountMap.get(cid);
					// Raw contacts sharing a display name merge into one ContactNew.
					if(mContactMap.containsKey(nkey)){
						mContactMap.get(nkey).merge(nameCur, accountName);
					} else {
						mContactMap.put(nkey, new ContactNew(nameCur, accountName, mService));
					}
				}
			} while(nameCur.moveToNext());
		}
		Log.d(TAG, "contact map: " + (System.currentTimeMillis()-t));
		
		t = System.currentTimeMillis();
		// Depends on mIdMap from the name pass to route each data row to its contact by raw
		// contact id.
		if (fldCur.moveToFirst()) {
			do {
				long cid = fldCur.getLong(fldCur.getColumnIndex(Data.RAW_CONTACT_ID));
				String nkey = mIdMap.get(cid);
				if (nkey != null) {
					mContactMap.get(nkey).mergeField(fldCur);
				}
			}while(fldCur.moveToNext());
		}
		Log.d(TAG, "field map: " + (System.currentTimeMillis()-t));
	}
	
	/**
	 * Queues the merged-contacts command with the row count of unSyncContactsTable at priority 3,
	 * then starts sending.
	 */
	private void sendMergeMsg(){
		ContentValues sdata = new ContentValues();
		sdata.put("CmdNum", Xms.CMD_CONTACT_MERGED);
		sdata.put("ActionType", 10);

		sdata.put("ContactsNum", mService.getAllTables().unSyncContactsTable.getRowCount());
		mService.addToPriorityQueue(sdata, 3);
		mService.getShortPost().startSendData();
	}
}
