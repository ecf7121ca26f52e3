/*
 * Base for contact-deletion tasks. getInstance loads the New or Old API subclass by reflection,
 * according to the platform level. It then calls init, which reads ItemCount, sizes the scratch
 * argument array and casts the context to TorribexService. Any failure is logged and null is
 * returned, so callers must check for null.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;

import cn.torribex.contacts.SDKChecker;
import cn.torribex.error.log.ErrLog;
import cn.torribex.service.TorribexService;

public abstract class DeleteContacts implements Runnable{
	private static final String TAG = "DeleteContacts";
	
	protected String mWhere = "";
	protected String[] mSelectionArgs = null;
	protected String[] mTmpArgs = null;
	protected int mItemCount = 0;
	protected int mRmCount = 0;	
	protected TorribexService mService = null;
	protected ContentValues mResult = null;
	
	public static DeleteContacts getInstance(int Cmd, ContentValues res, Context ct){
		String className = null;
		if (SDKChecker.AboveDonut())
			className = "DeleteContactsNewApi";
		else 
			className = "DeleteContactsOldApi";
		DeleteContacts ins = null;
		try {
			Class<? extends DeleteContacts> clazz = Class.forName(DeleteContacts.class.getPackage().getName() + "." + className)
					.asSubclass(DeleteContacts.class);
			ins = clazz.newInstance();
			ins.init(Cmd, res, ct);
		} catch (Exception e) {	
			ErrLog.getInstance().e(TAG, "getInstance", e);
			ins = null;
		}	
		return ins;
	}	
	
	public void init(int cmd, ContentValues res, Context ct){
		// Unboxed, so a missing ItemCount throws; getInstance catches this and returns null.
		mItemCount = res.getAsInteger("ItemCount");
		// Sized for the case where every item maps to a local contact.
		mTmpArgs = new String[mItemCount];
		mService = (TorribexService)ct;
		mResult = res;
	}
	
	public void setService(TorribexService wService){
		mService = wService;
	}
	
	public TorribexService getService(){
		return mService;
	}	
	
	public abstract void run();
}
