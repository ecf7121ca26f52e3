package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;

import cn.torribex.contacts.SDKChecker;
import cn.torribex.service.TorribexService;

public abstract class AddOrModContacts implements Runnable{

	protected int mCmd = 0;
	protected TorribexService mService = null;
	protected ContentValues mResult = null;
	
	/**
	 * Picks the implementation by platform level through reflection, so both class names must
	 * exist in this package with public no-argument constructors. The context must be a
	 * TorribexService, or the cast fails.
	 */
	public static AddOrModContacts getInstance(int Cmd, ContentValues res, Context ct){
		String className = null;
		if (SDKChecker.AboveDonut())
			className = "AddOrModFavoritesNewApi";
		else 
			className = "AddOrModContactsOldApi";
		try {
			Class<? extends AddOrModContacts> clazz = Class.forName(AddOrModContacts.class.getPackage().getName() + "." + className)
					.asSubclass(AddOrModContacts.class);
			AddOrModContacts ins = clazz.newInstance();
			ins.setCmd(Cmd);
			ins.setService((TorribexService)ct);
			ins.setResult(res);
			return ins;
		} catch (Exception e) {	
			// Unlike DeleteContacts, a lookup failure here throws instead of returning null.
			throw new IllegalStateException(e);
		}		
	}
	
	public void setService(TorribexService wService){
		mService = wService;
	}
	
	public TorribexService getService(){
		return mService;
	}
	
	public void setCmd(int mCmd) {
		this.mCmd = mCmd;
	}

	public int getCmd() {
		return mCmd;
	}

	public void setResult(ContentValues mResult) {
		this.mResult = mResult;
	}
	
	public abstract void run();
}
