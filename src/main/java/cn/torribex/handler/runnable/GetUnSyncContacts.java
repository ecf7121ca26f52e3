/*
 * Base for runnables that gather contacts not yet synced, made through getInstance. It picks the
 * subclass name from SDKChecker.AboveDonut(), loads it by reflection from this same package and
 * builds it with its no-argument constructor. It then calls init so the service, priority and
 * bind-check flag are set before run is called.
 */
package cn.torribex.handler.runnable;

import android.content.Context;
import android.text.format.Time;

import cn.torribex.contacts.SDKChecker;
import cn.torribex.service.TorribexService;

public abstract class GetUnSyncContacts implements Runnable {
	protected int mPriority = 0;
	protected boolean mIsBindCheck = false;
	protected TorribexService mService = null;
	protected Time mTime = new Time("Z");

	public static GetUnSyncContacts getInstance(int action, Context ct,
			boolean bindCheck) {
		String className;
		if (SDKChecker.AboveDonut())
			className = "GetUnSyncContactsNewApi";
		else
			className = "GetUnSyncContactsOldApi";
		// Missing classes, a class that is not a GetUnSyncContacts, a failed constructor and a
		// failed cast in init are all caught here and rethrown as an unchecked
		// IllegalStateException.
		try {
			Class<? extends GetUnSyncContacts> runnableClass = Class.forName(
					GetUnSyncContacts.class.getPackage().getName() + "."
							+ className).asSubclass(GetUnSyncContacts.class);
			GetUnSyncContacts ins = runnableClass.newInstance();
			ins.init(action, ct, bindCheck);
			return ins;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void init(int action, Context ct, boolean bindCheck) {
		// ct must be a TorribexService, or this cast throws ClassCastException.
		mService = (TorribexService) ct;
		if (!bindCheck && mService.getConnectionController().isOnLine()) {
		}
		// The priority is always 6 whatever action or bindCheck is passed.
		mPriority = 6;
		mIsBindCheck = bindCheck;
	}

	public abstract void run();
}
