/*
 * Maps an ActionType integer to a new instance of the matching ActionReceiver subclass. Every call
 * builds a fresh object, so per-instance state such as a receiver's timer or cached view is never
 * shared between callers.
 */
package cn.torribex.receiver;

import android.util.Log;

/**
 * Create receivers according to action type.
 * 
 */

public class ReceiverFactory {

	private static final String TAG = "ReceiverFactory";

	/**
	 * @param type
	 *            Action type.
	 * @see cn.torribex.receiver.ActionType
	 * @return Sub class instance of ActionReceiver
	 */
	public static ActionReceiver create(int type) {
		ActionReceiver rec = null;
		switch (type) {
		case ActionType.SMS_SEND:
			rec = new SmsSendReceiver();
			break;
		case ActionType.SMS_DELIVERED:
			rec = new SmsDeliverReceiver();
			break;
		// Two type pairs share a class: both unsync checks give UnSyncCheckReceiver, and both
		// chats-box refresh types give NewChatsBoxRefreshReceiver.
		case ActionType.UNSYNC_CONTACT_CHECK:
		case ActionType.UNSYNC_SMS_CHECK:
			rec = new UnSyncCheckReceiver();
			break;
		case ActionType.SMS_PACK:
			rec = new SmsPackReceiver();
			break;
		case ActionType.CONTACT_PACK:
			rec = new ContactsPackReceiver();
			break;
		case ActionType.DATA_POST:
			rec = new DataPostReceiver();
			break;
		case ActionType.UI_ACTION:
			rec = new UIActionReceiver();
			break;
		case ActionType.VIEW_REFRESH:
			rec = new ViewRefreshReceiver();
			break;
		case ActionType.REFRESH_THREADS:
			rec = new ThreadsShowReceiver();
			break;
		case ActionType.TESTCHATSBOX_REFRESH:
		case ActionType.CHATSBOX_REFRESH:
			rec = new NewChatsBoxRefreshReceiver();
			break;
		case ActionType.REFRESH_FAVORITES:
			rec = new FavsRefreshReceiver();
			break;
		case ActionType.SYSTEM_STATUS_CHANGED:
			rec = new SystemStatusChangedReceiver();
			break;
		case ActionType.WIPE_DATA:
			rec = new WipeDataReceiver();
			break;
		case ActionType.SEARCHRESULTS_SHOW:
			rec = new SearchResultsShowReceiver();
			break;
		case ActionType.REFRESH_USERINFO:
			rec = new UserInfoRefreshReceiver();
			break;
		case ActionType.REFRESH_USER_STATUS:
			rec = new UserStatusRefreshReceiver();
			break;
		case ActionType.REFRESH_SETTING_VIEW:
			rec = new SettingViewRefreshReceiver();
			break;
		case ActionType.REFRESH_SECOND_SETTING:
			rec = new SecondSettingViewRefreshReceiver();
			break;
		default:
			// Any type without a case, such as ACK_SEND (9), logs this error and leaves rec null,
			// so null is returned to the caller.
			Log.e(TAG, "ReceiverFactory - create(): unsolved action type!");
			break;
		}
		return rec;
	}
}
