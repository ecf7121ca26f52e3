/*
 * Owns the service's app-level broadcast receivers: it builds nine ActionReceiver instances
 * through ReceiverFactory, registers them on the TorribexService with their intent filters, and
 * later unregisters them. Each field keeps the exact instance registered, because unregistering
 * needs that same object. registerAllReceivers comes before unregisterAllReceivers. After
 * unregistering, the fields are set back to null, so the next register call builds fresh
 * receivers.
 */
package cn.torribex.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import cn.torribex.error.log.ErrLog;
import cn.torribex.service.TorribexService;

public class ReceiverCollection {

	private static final String TAG = "ReceiverCollection";

	// ================================================BroadcastReceivers
	// instances==========================================//
	private ActionReceiver smsSendRec = null;
	/**
	 * Each field is null until registerAllReceivers creates it, and null again after
	 * unregisterAllReceivers releases it.
	 */
	private ActionReceiver smsDeliverRec = null;
	private ActionReceiver checkUnSyncRec = null;
	private ActionReceiver smsPackRec = null;
	private ActionReceiver conPackRec = null;
	private ActionReceiver dataPostRec = null;
	private ActionReceiver uiActionRec = null;
	private ActionReceiver sysStatusChangedRec = null;
	private ActionReceiver wipeDataRec = null;

	// ================================================Related
	// instances==========================================//
	private TorribexService service = null;

	/**
	 * Constructor.
	 * 
	 * @param ct
	 *            Context
	 */
	public ReceiverCollection(Context ct) {
		// The context must be a TorribexService. Registration and unregistration go through it.
		service = (TorribexService) ct;
	}

	/**
	 * Register all the Broadcast receivers.
	 */
	public void registerAllReceivers() {
		// One catch covers creation and every registration, so an exception at any step skips all
		// later registrations; fields already created stay set.
		try {
			// Only missing receivers are built, so a second call reuses the existing instances,
			// though the registration calls below run again.
			if (smsSendRec == null) {
				smsSendRec = ReceiverFactory.create(ActionType.SMS_SEND);
			}

			if (smsDeliverRec == null) {
				smsDeliverRec = ReceiverFactory.create(ActionType.SMS_DELIVERED);
			}

			if (checkUnSyncRec == null) {
				checkUnSyncRec = ReceiverFactory.create(ActionType.UNSYNC_SMS_CHECK);
			}

			if (smsPackRec == null) {
				smsPackRec = ReceiverFactory.create(ActionType.SMS_PACK);
			}
			if (conPackRec == null) {
				conPackRec = ReceiverFactory.create(ActionType.CONTACT_PACK);
			}

			if (dataPostRec == null) {
				dataPostRec = ReceiverFactory.create(ActionType.DATA_POST);
			}
			if (uiActionRec == null) {
				uiActionRec = ReceiverFactory.create(ActionType.UI_ACTION);
			}

			if (sysStatusChangedRec == null) {
				sysStatusChangedRec = ReceiverFactory.create(ActionType.SYSTEM_STATUS_CHANGED);
			}

			if (wipeDataRec == null) {
				wipeDataRec = ReceiverFactory.create(ActionType.WIPE_DATA);
			}


			registerAppReceiver(smsSendRec,
					new IntentFilter(ActionType.ACTION_SMS_SENT));
			registerAppReceiver(smsDeliverRec,
					new IntentFilter(ActionType.ACTION_SMS_DELIVERED));

			// One receiver takes both unsync checks; ReceiverFactory maps both check types to the
			// same class.
			IntentFilter checkflt = new IntentFilter(
					ActionType.ACTION_UNSYNC_SMS_CHECK);
			checkflt.addAction(ActionType.ACTION_UNSYNC_CONTACT_CHECK);
			registerAppReceiver(checkUnSyncRec, checkflt);

			registerAppReceiver(smsPackRec, new IntentFilter(
					ActionType.ACTION_SMS_PACK));
			registerAppReceiver(conPackRec, new IntentFilter(
					ActionType.ACTION_CONTACT_PACK));

			registerAppReceiver(dataPostRec, new IntentFilter(
					ActionType.ACTION_DATA_POST));

			registerAppReceiver(wipeDataRec, new IntentFilter(
					ActionType.ACTION_WIPEDATA));
			IntentFilter uiActionIntentFilter = new IntentFilter(
					ActionType.ACTION_UIACTION);
			uiActionIntentFilter.addAction(ActionType.ACTION_CHANGE_USER);

			registerAppReceiver(uiActionRec, uiActionIntentFilter);

			// Airplane mode, battery, wifi, connectivity and screen-off broadcasts all go to the
			// system-status receiver.
			IntentFilter sysflt = new IntentFilter(
					Intent.ACTION_AIRPLANE_MODE_CHANGED);
			sysflt.addAction(Intent.ACTION_BATTERY_CHANGED);
			sysflt.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			sysflt.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			sysflt.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			sysflt.addAction(Intent.ACTION_SCREEN_OFF);
			registerAppReceiver(sysStatusChangedRec, sysflt);
			// Media broadcasts carry the medium's path as a file: Uri, so their filter needs that
			// scheme; the same receiver takes them.
			IntentFilter mediaflt = new IntentFilter(
					Intent.ACTION_MEDIA_REMOVED);
			mediaflt.addAction(Intent.ACTION_MEDIA_SHARED);
			mediaflt.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			mediaflt.addAction(Intent.ACTION_MEDIA_EJECT);
			mediaflt.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			mediaflt.addDataScheme("file");
			// This receiver now holds two filters; the single unregisterReceiver call for it
			// removes both.
			registerAppReceiver(sysStatusChangedRec, mediaflt);

		} catch (Throwable t) {
			ErrLog.getInstance().e(TAG, "registerReceiver", t);
		}
	}

	private void registerAppReceiver(ActionReceiver rec, IntentFilter filter) {
		// From API 33 (TIRAMISU) the flag form exists. RECEIVER_NOT_EXPORTED keeps other apps'
		// broadcasts out, while the platform's system broadcasts still arrive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			service.registerReceiver(rec, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Older releases take no export flag, so the plain two-argument form is used.
			service.registerReceiver(rec, filter);
		}
	}

	/**
	 * Unregister all receivers.
	 */
	public void unregisterAllReceivers() {
		// Each receiver is unregistered, then nulled. If one call throws, as unregisterReceiver
		// does for a receiver that was never registered, the catch stops the sequence and later
		// fields keep their instances.
		try {
			if (smsSendRec != null) {
				service.unregisterReceiver(smsSendRec);
				smsSendRec = null;
			}
			if (smsDeliverRec != null) {
				service.unregisterReceiver(smsDeliverRec);
				smsDeliverRec = null;
			}
			if (checkUnSyncRec != null) {
				service.unregisterReceiver(checkUnSyncRec);
				checkUnSyncRec = null;
			}
			if (smsPackRec != null) {
				service.unregisterReceiver(smsPackRec);
				smsPackRec = null;
			}
			if (conPackRec != null) {
				service.unregisterReceiver(conPackRec);
				conPackRec = null;
			}
			if (dataPostRec != null) {
				service.unregisterReceiver(dataPostRec);
				dataPostRec = null;
			}
			if (uiActionRec != null) {
				service.unregisterReceiver(uiActionRec);
				uiActionRec = null;
			}

			if (sysStatusChangedRec != null) {
				service.unregisterReceiver(sysStatusChangedRec);
				sysStatusChangedRec = null;
			}
			if (wipeDataRec != null) {
				service.unregisterReceiver(wipeDataRec);
				wipeDataRec = null;
			}
		} catch (Throwable t) {
			ErrLog.getInstance().e(TAG, "unregisterReceiver", t);
		}
	}
}
