/*
 * Turns UI broadcasts into local database changes, commands queued for the server, or direct
 * uploader launches. onReceive takes its context as the running TorribexService. It handles a
 * user-change broadcast directly, and for the user-action broadcast it switches on the integer
 * ActionType extra. Most server requests are packed into ContentValues, added to the service's
 * priority queue at priority 6, and followed by a "torribexDataPost" broadcast; others go straight
 * to launchUploader. Private helpers delete thread data, report offline failures back to the UI,
 * and tell the server about foreground/background changes through a delayed timer; any Throwable
 * from a request is logged, not rethrown.
 */
package cn.torribex.receiver;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import cn.torribex.builder.Xms;
import cn.torribex.contacts.Sms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.net.connect.PollParameters;
import cn.torribex.net.connect.XmsConn;
import cn.torribex.service.StateMachine;
import cn.torribex.service.TorribexService;
import cn.torribex.utils.StringUtil;
import cn.torribex.utils.UIUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Receiver for accounts operations(sign in, register, sign out, etc). These
 * operations are initiated by user's actions.
 */
public class UIActionReceiver extends ActionReceiver {
	private static final String TAG = "UIActionReceiver";
	/**
	 * Key of the int extra that picks the request in onReceive; the same key is also written into
	 * outgoing ContentValues packets to tell the sender which ActionType the packet carries.
	 */
	public static final String ACTION_TYPE = "ActionType";
	/**
	 * Positional extra keys that each case reuses for its own values: TYPE_REMOVE_SMS reads a row
	 * id from PAR1, TYPE_THREAD_REMOVE an address, TYPE_SEND_BIG_MSG a row id with a file path in
	 * PAR3.
	 */
	public static final String PAR1 = "email";
	public static final String PAR2 = "password";
	public static final String PAR3 = "confirm";
	public static final String PAR4 = "par4";

	/**
	 * Request codes carried in the ActionType extra; they are not in declaration order, so a new
	 * code must differ from every value listed here to avoid being dispatched as another request.
	 */
	public static final int TYPE_LOGIN = 0;
	public static final int TYPE_LOGOUT = 1;
	public static final int TYPE_REGISTER = 3;
	public static final int TYPE_SIGN_IN = 2;
	public static final int TYPE_SIGN_OUT = 11;
	public static final int TYPE_CANCEL = 4;
	public static final int TYPE_RETRY_CANCEL = 5;
	public static final int TYPE_RETRY_NOW = 6;
	public static final int TYPE_RUNNING_RETRY_CANCEL = 7;
	/**
	 * Marks a pending confirmation: TYPE_BIND_SMS goes on to registration only while it is
	 * non-null, and both TYPE_BIND_SMS and TYPE_CONFIRM_CANCEL cancel and null it, so one
	 * confirmation can finish registration at most once.
	 */
	private TimerTask mTask;
	public static final int TYPE_UPDATE_STATE = 9;
	public static final int TYPE_FAVS_REFRESH = 16;
	public static final int TYPE_MARKET_UPDATING = 12;
	public static final int TYPE_DIRECT_UPDATING = 13;
	public static final int TYPE_THREADS_SHOW = 14;
	public static final int TYPE_REMOVE_SMS = 22;
	public static final int TYPE_THREAD_REMOVE = 23;
	public static final int TYPE_SEARCH_SMS = 8;
	public static final int TYPE_SEND_SMS = 15;
	public static final int TYPE_USERINFO_UPLOAD = 17;
	public static final int TYPE_USERAVATAR_UPLOAD = 36;
	public static final int TYPE_SEND_IMAGE = 25;
	public static final int TYPE_UPDATE_STATUS = 24;
	public static final int TYPE_MARK_READ = 18;
	public static final int TYPE_SEARCH_FAVS_BY_ID = 19;
	public static final int TYPE_SEARCH_FAVS_BY_WEIBOID = 42;
	public static final int TYPE_SEARCH_FAVS_BY_GID = 20;	
	public static final int TYPE_ADD_FAV = 21;
	public static final int TYPE_DOWNLOAD_IMAGE = 26;
	public static final int TYPE_LOGOUT_ACCOUNT = 27;
	public static final int TYPE_BIND_SMS = 28;
	public static final int TYPE_CHECK_UPDATE = 30;
	public static final int TYPE_DOWNLOAD_UPDATE = 31;
	public static final int TYPE_CANCEL_DOWNLOAD = 32;
	public static final int TYPE_SEND_FEEDBACK = 34;
	public static final int TYPE_CONFIRM_CANCEL = 35;
	public static final int TYPE_CHANGE_VIEW_STATE = 37;
	public static final int TYPE_RECORD_IMPORT_PROGRESS = 38;
	public static final int TYPE_SEND_BIG_MSG = 39;
	public static final int TYPE_CLEAR_HISTORY = 43;
	public static final int TYPE_CANCEL_AUDIO = 44;
	public static final int TYPE_RESEND_BIG_MSG = 40;
	public static final int TYPE_SEND_PIECES = 41;
	public static final int TYPE_SIGNATURE_UPLOAD = 45;
	public static final int TYPE_FORCE_EXIT = 46;
	public static final int TYPE_LOAD_MORE_SMS = 47;
	public static final int TYPE_DOWNLOAD_ATTACHMENT = 48;
	public static final int TYPE_FRONT_BACK_SWITCH = 49;
	public static final int TYPE_EXIT = 50;
	
	/**
	 * Packet being built for the current request; each case assigns a fresh ContentValues before
	 * filling it, so a packet already handed to the queue or uploader is not changed by a later
	 * request.
	 */
	private ContentValues res;
	/**
	 * Reloaded from the service on every onReceive and read for stored profile values such as
	 * nick, gender, age and status.
	 */
	private SharedPreferences mUserInfo;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The receiver only works when its context is the TorribexService; any other context
			// throws ClassCastException here, which the catch at the bottom only logs.
			mService = ((TorribexService) context);
			mUserInfo = mService.mUserInfo;
			String action = intent.getAction();

			// A broadcast with no action throws NullPointerException on this call and is dropped
			// by the catch below.
			if (action.equals("torribexChangeUser")) {
				/* reset tables */
				mService.getAllTables().resetAllTables(true);
				Log.w(TAG, "Clear all the settings and status!");
				// commit() writes synchronously, so both preference files are already empty when
				// the tab view is switched to the register state.
				mService.mPrefs.edit().clear().commit();
				mService.mDraft.edit().clear().commit();
				mService.getRefresher().sendStatus2TabView(StateMachine.STATE_REGISTER);
			} else if (action.equals("torribexUserLogInAndOut")) {
				/* user actions, such as login, sign in */
				int actionType = intent.getIntExtra(ACTION_TYPE, -1);

				// A missing ActionType extra gives -1, which reaches the default branch and is
				// only logged.
				switch (actionType) {
				case TYPE_LOGIN: {
					// Clears the flag that TYPE_FORCE_EXIT sets, so it does not carry into this
					// login.
					mService.getConnectionController().setForceExitFlag(false);
					mService.getLongPoll().mobileLogin();
				}
					break;
				case TYPE_REGISTER: {
					// The PAR1 extra is stored as "UserPassword" and the PAR2 extra as
					// "UserAccountName"; both are committed synchronously before mobileLogin is
					// called.
					String password = intent.getStringExtra(PAR1);
					String account = intent.getStringExtra(PAR2);
					Log.d(TAG, "sign in with " + account);

					mService.mRunnings.edit()
							.putString("UserAccountName", account).commit();
					mService.mRunnings.edit()
							.putString("UserPassword", password)
							.commit();
					// login
					mService.getLongPoll().mobileLogin();
				}
					break;
				case TYPE_REMOVE_SMS: {
					long lid = intent.getLongExtra(PAR1, -1);
					String number = intent.getStringExtra(PAR2);
					String body = intent.getStringExtra(PAR3);
					String subject = intent.getStringExtra(PAR4);
					// When this extra is false, the attachment-table rows for the message are
					// removed along with its files; a missing extra counts as true.
					boolean isProgressEqualSize = intent.getBooleanExtra(
							"SmsProgress", true);
					if (body != null) {
						Cursor cur = mService
								.getAllTables()
								.weiSmsTable
								.query(new String[] { "body" },
										"body=?",
										new String[] { body }, null);
						// Files are deleted only when exactly one row has this body, the row being
						// removed; if two messages share the same body path, the count is 2 and
						// the file stays for the other one.
						if (cur.getCount() == 1) {
							/* Only delete file when there is no duplicate */
							UIUtil.deleteFile(body);
							UIUtil.deleteFile(subject);
							if (!isProgressEqualSize) {
								/**
								 * If we are at downloading status, we need to
								 * delete the data in the attachment table
								 */
								deleteAttachmentFile(lid);
							}
						}
						cur.close();
					}
					Log.d(TAG, "remove sms lid " + lid + " number " + number);
					// The message row goes first, so the query below sees only the messages that
					// remain at this address, newest (highest _id) first.
					mService.getAllTables().weiSmsTable.delete(
							"_id=?",
							new String[] { Long.toString(lid) });
					Cursor cur = mService.getAllTables().weiSmsTable.query(
							new String[] { "_id" }, "address=?",
							new String[] { number },
							"_id DESC ");
					// No messages left removes the thread whose last message was lid; otherwise
					// that thread points at the newest remaining row. Example: rows 10, 12 and 15
					// at one address, removing 15 leaves last_sms_id 12. If lid was not the
					// thread's last message, neither statement matches a row.
					if (cur.getCount() == 0) {
						mService.getAllTables().weiThreadsTable
								.delete("last_sms_id=?",
										new String[] { Long.toString(lid) });
					} else if (cur.moveToFirst()) {
						ContentValues cv = new ContentValues();
						cv.put("last_sms_id", cur.getLong(0));
						mService.getAllTables().weiThreadsTable.update(cv,
								"last_sms_id=?",
								new String[] { Long.toString(lid) });
					}
					cur.close();
					// Sent only after all table changes, so listeners that re-query see the final
					// state.
					mService.sendBroadcast(new Intent(
							"torribexActionRemoveSmsFinish"));
				}
					break;
				case TYPE_THREAD_REMOVE: {
					String number = intent.getStringExtra(PAR1);
					Log.d(TAG, "remove thread number " + number);
					/* first of all delete the big or photo file */
					deleteWholeThread(number);
					// File and row deletion in deleteWholeThread finishes before this broadcast
					// and the unread-count refresh.
					mService.sendBroadcast(new Intent(
							"torribexActionRemoveThreadFinished"));
					mService.getRefresher().sendStatus2TabView(StateMachine.STATE_REFRESH_UNREAD_SMS);
				}
					break;
				case TYPE_SEND_SMS: {
					long newid = intent.getLongExtra(PAR1, -1);
					String number = intent.getStringExtra(PAR2);
					String msgBody = intent.getStringExtra(PAR3);
					Log.d(TAG, "Send SMS " + newid + ": " + msgBody + " to "
							+ number);
					// Offline, nothing is queued: the row is marked failed at once and the UI gets
					// the address, progress 1 and a one-element id array to redraw it.
					if (!mService.getConnectionController().isOnLine()) {
						ContentValues cv = new ContentValues();
						cv.put("type", Sms.MESSAGE_TYPE_FAILED);
						mService.getAllTables().weiSmsTable.update(
								cv,
								"_id=?",
								new String[] { Long.toString(newid) });
						Intent intent1 = new Intent(
								"torribexUpdateSmsStatus");
						intent1.putExtra("SmsAddress", number);
						intent1.putExtra("SmsProgress", 1);
						intent1.putExtra("SmsId", new long[] { newid });
						mService.sendBroadcast(intent1);
					} else {
						// Online, the message is queued at priority 6, the same priority every
						// queued request in this receiver uses, and the data-post broadcast
						// follows the enqueue.
						res = new ContentValues();
						res.put("SmsId", newid);
						res.put("SmsBody", msgBody);
						res.put("SmsAddress", number);
						res.put("CmdNum", Xms.CMD_MSG_SEND);
						res.put(ACTION_TYPE, ActionType.SMS_SEND);

						mService.addToPriorityQueue(res, 6);
						Intent dataIntent = new Intent(
								"torribexDataPost");
						mService.sendBroadcast(dataIntent);
					}
				}
					break;
				case TYPE_FAVS_REFRESH:
					mService.refreshContacts();
					break;
				case TYPE_USERINFO_UPLOAD: {
					// The guard returns true after broadcasting a network-fail notice when
					// offline, so the whole upload is skipped.
					if (!isOfflineSendNetworkFailIntentBack(Xms.CMD_USERINFO_UPLOAD)) {
						Log.d(TAG, "UserInfo upload");
						res = new ContentValues();
						String nick = intent.getStringExtra("UserNick");
						String signature = intent
								.getStringExtra("UserSignature");
						// Only nick and signature come from the intent; the other profile fields
						// come from stored user info with defaults (gender 0, age 20, avatar "0"),
						// so the packet carries a full profile.
						res.put("UserEmail",
								mUserInfo.getString("UserEmail", ""));
						res.put("UserNick", nick);
						res.put("UserSignature", signature);
						res.put("UserGender",
								mUserInfo.getInt("UserGender", 0));
						res.put("UserAge",
								mUserInfo.getInt("UserAge", 20));
						res.put("UserCity",
								mUserInfo.getString("UserCity", ""));
						res.put("UserNote",
								mUserInfo.getString("UserNote", ""));
						res.put("UserAvatarId",
								mUserInfo.getString("UserAvatarId",
										"0"));
						res.put(ACTION_TYPE, ActionType.USERINFO_UPLOAD);

						mService.addToPriorityQueue(res, 6);
						Intent dataIntent = new Intent(
								"torribexDataPost");
						mService.sendBroadcast(dataIntent);
						mService.getRefresher().sendStatus2TabView(StateMachine.STATE_UPLOADING);
					}
				}
					break;
				case TYPE_MARK_READ: {
					String number = intent.getStringExtra(PAR1);
					long[] rawid = intent.getLongArrayExtra(PAR2);
					res = new ContentValues();
					res.put(ACTION_TYPE, ActionType.MARK_SMS_READ);
					res.put("SmsAddress", number);
					res.put("SmsProgress", 3);
					// The packet lists ids as "SmsRawId_0" to "SmsRawId_{Count-1}"; a null id
					// array throws on length and the request is dropped by the catch.
					res.put("Count", rawid.length);
					String output = "";
					/* match the thread address and any of the given raw ids */
					String whereClause = "address=? AND ( ";
					String[] whereArgs = new String[rawid.length + 1];
					whereArgs[0] = number;
					for (int i = 0; i < rawid.length; i++) {
						res.put("SmsRawId_" + i, rawid[i]);
						output = output + rawid[i] + " ";
						whereClause = whereClause + (i == 0 ? "" : " OR ");
						whereClause = whereClause + "rawId=?";
						whereArgs[i + 1] = Long.toString(rawid[i]);
					}
					whereClause = whereClause + ")";
					// The server request is queued before the local update and does not depend on
					// how many rows that update changes.
					mService.addToPriorityQueue(res, 6);
					mService.sendBroadcast(new Intent("torribexDataPost"));
					ContentValues cv = new ContentValues();
					cv.put("read", 1);
					int updateResult = mService.getAllTables().weiSmsTable
							.update(cv, whereClause, whereArgs);
					Log.d(TAG, "update  rawidCount " + rawid.length
							+ " update result " + updateResult
							+ " rawid list " + output);
				}
					break;
				case TYPE_SEARCH_FAVS_BY_ID: {
					// Queued without the offline check used by the global-id search, and tagged
					// with CMD_SEARCH_ACCOUNT_INFO.
					long id = intent.getLongExtra("FavoritesId", -1);
					String weiboid = intent.getStringExtra("UserWeiboId");
					Log.d(TAG, "Search Fav By Id " + id);
					res = new ContentValues();
					res.put(ACTION_TYPE, ActionType.SEARCH_FAV_ID);
					res.put("FavoritesId", id);
					res.put("UserWeiboId", weiboid);
					res.put("CmdNum", Xms.CMD_SEARCH_ACCOUNT_INFO);
					mService.addToPriorityQueue(res, 6);
					mService.sendBroadcast(new Intent("torribexDataPost"));
				}
					break;
				case TYPE_SEARCH_FAVS_BY_GID:
					if (!isOfflineSendNetworkFailIntentBack(Xms.CMD_SEARCH_ACCOUNT_INFO_BY_GID)) {
						// The global id is read from the "UserWeiboId" extra but sent as
						// "UserGlobalContactId", together with the current session id, straight to
						// the uploader rather than the queue.
						String number = intent.getStringExtra("UserWeiboId");
						Log.d(TAG, "search fav global id " + number);
						res = new ContentValues();
						res.put(ACTION_TYPE, ActionType.SEARCH_FAV_NUMBER);
						res.put("UserGlobalContactId", number);
						res.put("SessionID", XmsConn.getSessionId());
						mService.getConnectionController().launchUploader(res);
					}
					break;
				case TYPE_ADD_FAV:
					// insertFav is given the whole intent and reads its own extras.
					mService.getAllTables().insertFav(intent);
					break;
				case TYPE_UPDATE_STATUS:
					if (!isOfflineSendNetworkFailIntentBack(Xms.CMD_PRESENCE)) {
					// The status code comes from stored user info (default 1); only the text comes
					// from the intent.
					int status = mUserInfo.getInt("UserStatus", 1);
					String statusText = intent.getStringExtra("UserStatusText");
					Log.d(TAG, "update status " + statusText);
					res = new ContentValues();
					res.put(ACTION_TYPE, ActionType.NOTIFY_SEND);
					res.put("CmdNum", Xms.CMD_PRESENCE);
					res.put("UserStatus", status);
					res.put("UserStatusText", statusText);

					mService.addToPriorityQueue(res, 6);
					mService.sendBroadcast(new Intent("torribexDataPost"));
					mService.getRefresher().sendStatus2TabView(StateMachine.STATE_UPLOADING);
					}
					break;
				case TYPE_SEND_IMAGE: {
					long rawidS = intent.getLongExtra(PAR1, -1); 
					String number = intent.getStringExtra(PAR2);
					String savePath = intent.getStringExtra(PAR3);
					res = new ContentValues();
					res.put(ACTION_TYPE, ActionType.SEND_IMAGE);
					res.put("SmsId", rawidS);
					res.put("SmsAddress", number);
					res.put("SmsBody", savePath);

					// Requests sent through launchUploader carry their priority inside the packet,
					// since they do not pass through addToPriorityQueue.
					res.put("priority", 6);
					
					mService.getConnectionController().launchUploader(res);
				}
					break;
				case TYPE_DOWNLOAD_IMAGE: 
					res = new ContentValues();
					res.put(ACTION_TYPE, ActionType.DOWNLOAD_IMAGE);
					res.put("SmsId", intent.getLongExtra(PAR1, -1));
					res.put("ContentType", intent.getStringExtra(PAR2));
					res.put("SmsBody", intent.getStringExtra(PAR3));
					res.put("priority", 6);
					mService.getConnectionController().launchUploader(res);					
					break;
				case TYPE_LOGOUT_ACCOUNT: {
					// The view switches to the register state first; activation and merge flags
					// are removed, the force-exit flag cleared and notification 1 cancelled before
					// mobileWillLogOut starts the logout.
					mService.sm.changeViewState(StateMachine.STATE_REGISTER);

					mService.mPrefs.edit().remove("Activate").commit();
					mService.mPrefs.edit().remove("MergeFinished")
							.commit();
					mService.getConnectionController().setForceExitFlag(false);
					NotificationManager nm = (NotificationManager) mService
							.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancel(1);
					Log.d(TAG, "Log out and cancel tasks!");
					mService.getLongPoll().mobileWillLogOut(0);
				}
					break;
				case TYPE_BIND_SMS: {
					String smsbody = intent.getStringExtra(PAR1);
					String sha = mService.mPrefs.getString("SHA", "");
					// Only an exact match with the stored SHA proceeds; any other body is ignored
					// with no UI update.
					if (sha.equals(smsbody)) {
						Log.d(TAG, "sha is " + sha);
						// A pending mTask means the code arrived in time: the task is cancelled
						// and registration runs with the stored number, nick and SHA. With no
						// task, the UI is told the confirmation was cancelled.
						if (mTask != null) {
							mTask.cancel();
							mTask = null;
							mService.getRefresher().sendStatus2TabView(StateMachine.STATE_CONFIRM_FINISH);
							mService.getLongPoll().mobileRegister(
									mService.mUserInfo.getString(
											"FavoritesNumber", ""),
									mService.mUserInfo.getString(
											"UserNick", ""),
									mService.mPrefs.getString("SHA",
											""));

						} else {
							/* time out */
							mService.getRefresher().sendStatus2TabView(StateMachine.STATE_CONFIRM_CANCEL);
						}
					}
				}
					break;
				case TYPE_CHECK_UPDATE:
					if (!isOfflineSendNetworkFailIntentBack(Xms.CMD_CHECK_UPDATE)) {
						res = new ContentValues();
						res.put(ACTION_TYPE, ActionType.NOTIFY_SEND);
						// The version check sends the platform and the major, minor and build
						// numbers held in PollParameters.
						res.put("Platform", Xms.PLATFORM);
						res.put("VersMajor", PollParameters.sMajorVersion);
						res.put("VersMinor", PollParameters.sMinorVersion);
						res.put("VersBuild", PollParameters.sBuildVersion);
						res.put("CmdNum", Xms.CMD_CHECK_UPDATE);
						
						mService.addToPriorityQueue(res, 6);
						mService.sendBroadcast(new Intent("torribexDataPost"));
					}
					break;
				case TYPE_DOWNLOAD_UPDATE: 
						// Uses the update URL and MD5 already held in PollParameters; there is no
						// offline check here.
						mService.getConnectionController().launchUpdater(PollParameters.sUpdateURL,PollParameters.sMD5);
						break;
				case TYPE_CANCEL_DOWNLOAD: 
						mService.getConnectionController().cancelUpdateDownloading();
						break;
				case TYPE_SEND_FEEDBACK:
					if (!isOfflineSendNetworkFailIntentBack(Xms.CMD_FEEDBACK)) {
						mService.getRefresher().sendStatus2TabView(StateMachine.STATE_UPLOADING);
						res = new ContentValues();
						res.put("CmdNum", Xms.CMD_FEEDBACK);				
						res.put("SmsBody", intent.getStringExtra(PAR1));
						res.put(ACTION_TYPE, ActionType.NOTIFY_SEND);
						
						mService.addToPriorityQueue(res, 6);
						mService.sendBroadcast(new Intent("torribexDataPost"));
					}
					break;
				case TYPE_CONFIRM_CANCEL: {
					// Cancels silently; a later matching bind SMS then finds mTask null and
					// reports STATE_CONFIRM_CANCEL.
					if (mTask != null) {
						mTask.cancel();
						mTask = null;
					}
				}
					break;
				case TYPE_USERAVATAR_UPLOAD:
					// The offline notice reports CMD_USERINFO_UPLOAD, the same command as the
					// profile upload.
					if (!isOfflineSendNetworkFailIntentBack(Xms.CMD_USERINFO_UPLOAD)) {
						String savePath = intent.getStringExtra(PAR1);
						res = new ContentValues();
						res.put(ACTION_TYPE, ActionType.UPLOAD_AVATAR);
						res.put("UserAvatarPath", savePath);

						res.put("priority", 6);
						
						mService.getConnectionController().launchUploader(res);	
					}
					break;
				case TYPE_CHANGE_VIEW_STATE:{
					int state = intent.getIntExtra(PAR1, 0);
					mService.sm.setViewState(state);
					}
					break;
				case TYPE_RECORD_IMPORT_PROGRESS:{
					// Missing extras record 0 for both current and target progress.
					mService.sm.currentImportProgress = intent.getIntExtra("Count", 0);
					mService.sm.targetImportProgress = intent.getIntExtra("Target", 0);
					Log.d(TAG, "Record import progress " + mService.sm.currentImportProgress + " target " + mService.sm.targetImportProgress);
					}
					break;
				case TYPE_SEND_BIG_MSG:{
					long rawidS = intent.getLongExtra(PAR1, -1); 
					String number = intent.getStringExtra(PAR2);
					String filepath = intent.getStringExtra(PAR3);
					int protocol = intent.getIntExtra("SmsProtocol", 0);
					String  subject = StringUtil.parseNull(intent.getStringExtra("SmsSubject"));/*For big msg memo*/
					int duration = UIUtil.getFileDuration(protocol, filepath);
					// The whole file is read into memory; its MD5 is both the checksum and, as hex
					// plus the protocol suffix, the file name sent to the server.
					byte[] content = StringUtil.readByteArrayFromFile(filepath);
					byte[] checksum = StringUtil.getByteArrayMD5(content);
					String fname = StringUtil.getByteArrayMD5String(content) + Sms.getProtocolSuffix(protocol);

					res = new ContentValues();
					res.put("CmdNum", Xms.CMD_BIGMSG_SEND);
					res.put(ACTION_TYPE, ActionType.SMS_SEND);
					res.put("SmsId", rawidS);
					res.put("SmsProtocol", protocol);
					res.put("SmsAddress", number);
					res.put("SmsSubject", subject);
					res.put("SmsFileName", fname);
					res.put("ContentSize", content.length);
					res.put("CheckSum", checksum);

					// Pieces are 4096 bytes with a shorter last piece. Example: 10000 bytes gives
					// 10000/4096 = 2 plus 1 for the remainder, 3 pieces covering [0,4096),
					// [4096,8192) and [8192,10000). 8192 bytes gives exactly 2.
					int blocksize = 4096;
					int last = content.length > blocksize ? blocksize
							: content.length;
					int rest = content.length;
					int pieces = rest / blocksize
							+ (rest % blocksize == 0 ? 0 : 1);

					// The queued packet carries only the first piece; its duration is set only
					// when that piece is also the last.
					res.put("OffsetFirst", 0);
					res.put("OffsetLast", last);
					res.put("SmsBody",
							StringUtil.copyOfRange(content, 0, last));
					res.put("Duration", pieces == 1 ? duration : 0);
					int offset_last = 0;
					// Every piece, the first included, is stored in the attachment table under
					// attachment_id rawidS with its offsets, so TYPE_RESEND_BIG_MSG can find it by
					// attachment id, offset_first and address.
					for (int i = 0; i < pieces; i++) {
						int offset_first = offset_last;
						if (offset_first + blocksize < content.length) {
							offset_last = offset_first + blocksize;
						} else {
							offset_last = content.length;
						}
						ContentValues pkt = new ContentValues();
						pkt.put("offset_first", offset_first);
						pkt.put("offset_last", offset_last);
						pkt.put("body",
								StringUtil.copyOfRange(content, offset_first,
										offset_last));
						// Subject goes on the first and last pieces only; duration goes on the
						// last piece only.
						pkt.put("subject",  (i==0 || i==pieces -1) ?  subject: "");//For big msg memo , only set in last and first
						pkt.put("address", number);
						pkt.put("attachment_id", rawidS);/*System row id*/
						pkt.put("total", content.length);
						pkt.put("checksum", checksum);
						pkt.put("duration", (i == pieces - 1) ? duration : 0);
						pkt.put("file_name", fname);
						pkt.put("protocol", protocol);
						mService.getAllTables().weiAttTable.insert(pkt);
					}
					mService.addToPriorityQueue(res, 6);
					mService.sendBroadcast(new Intent("torribexDataPost"));
					}
					break;
				case TYPE_RESEND_BIG_MSG:{
					long lid = intent.getLongExtra(PAR1, 0);
					String number = intent.getStringExtra(PAR2);
					long progress = intent.getLongExtra(PAR3, 0);
					// Finds the stored piece that starts at the given offset for this attachment
					// and address; with no match nothing is queued.
					Cursor cur = mService
							.getAllTables()
							.weiAttTable
							.query(null,
									"attachment_id=? AND offset_first=? AND address=?",
									new String[] { Long.toString(lid),
											Long.toString(progress),
											number }, null);
					Log.d(TAG," lid " + lid + " number " + number + " " + progress);
					Log.d(TAG, "Begin to resend big msg " + cur.getCount());
					if (cur.moveToFirst()) {
						// Local packet built entirely from the stored row; it shadows the res
						// field, which stays as it was.
						ContentValues res = new ContentValues();
						res.put("CmdNum", Xms.CMD_BIGMSG_SEND);
						res.put(ACTION_TYPE, ActionType.SMS_SEND);
						res.put("SmsId", lid);/*SYSTEM ROW ID*/
						res.put("SmsProtocol",cur.getInt(cur.getColumnIndex("protocol")));
						res.put("SmsAddress", number);
						res.put("SmsSubject", cur.getString(cur.getColumnIndex("subject")));
						res.put("SmsFileName", cur.getString(cur.getColumnIndex("file_name")));
						res.put("ContentSize",cur.getInt(cur.getColumnIndex("total")));
						res.put("Duration",cur.getInt(cur.getColumnIndex("duration")));
						res.put("CheckSum", cur.getBlob(cur.getColumnIndex("checksum")));
						res.put("OffsetFirst", cur.getInt(cur.getColumnIndex("offset_first")));
						res.put("OffsetLast", cur.getInt(cur.getColumnIndex("offset_last")));
						res.put("SmsBody", cur.getBlob(cur.getColumnIndex("body")));
						
						mService.addToPriorityQueue(res, 6);
						mService.sendBroadcast(new Intent("torribexDataPost"));		
					}	
					
					cur.close();
					}
					break;
				case TYPE_SEND_PIECES:{
					long rawidS = intent.getLongExtra(PAR1, -1); 
					String number = intent.getStringExtra(PAR2);
					String filepath = intent.getStringExtra(PAR3);
					int protocol = intent.getIntExtra("SmsProtocol", 0);
					String  subject = StringUtil.parseNull(intent.getStringExtra("SmsSubject"));
					long contentSize = intent.getLongExtra("ContentSize", 0);
					long progress = intent.getLongExtra("OffsetFirst", 0);
					byte[] content = intent
							.getByteArrayExtra("SmsBody");
					int duration = 0;

					// Every stored piece gets this name, the intent's file path plus ".amr", in
					// file_name.
					String name = filepath + ".amr";
					/* file name and checksum */
					byte[] checksum = null;
					// A positive ContentSize marks the last piece: its checksum is the MD5 of the
					// new file name string, its duration comes from that file, total is written
					// into every earlier piece row and the message row gets size, duration and the
					// new name as body.
					if (contentSize > 0) {
						/* The last one */
						String newFileName = intent.getStringExtra("SmsFileName");
						checksum = StringUtil.getByteArrayMD5(newFileName);
						duration = UIUtil.getFileDuration(protocol, newFileName);

						ContentValues pkt = new ContentValues();
						pkt.put("total", contentSize);
						mService.getAllTables().weiAttTable.update(
								pkt,
								"attachment_id=? AND address=?",
								new String[] { Long.toString(rawidS),
										number });
						pkt.clear();
						pkt.put("size", contentSize);
						pkt.put("duration", duration);
						mService.getAllTables().weiSmsTable.update(pkt,
								"_id=?", new String[]{Long.toString(rawidS)});
						pkt.clear();
						pkt.put("size", contentSize);
						pkt.put("body", newFileName);
						mService.getAllTables().weiSmsTable.update(pkt,
								"_id=?", new String[]{Long.toString(rawidS)});
						filepath = newFileName;		
						Log.d(TAG, "Save New File Name " + newFileName + " duration " + duration + " rawidS " +rawidS);
					} else {
						// Earlier pieces get a 16-byte array left at zero as checksum and keep
						// total 0 until the last piece arrives.
						checksum = new byte[16];
						Log.d(TAG, "Save Name " + name);
					}
					ContentValues pkt = new ContentValues();
					pkt.put("offset_first", progress);
					pkt.put("offset_last", content.length
							+ progress);
					pkt.put("body", content);
					// Subject is kept on the first piece (offset 0) and on the last piece, and
					// blanked on the ones between.
					pkt.put("subject", ((progress != 0) && (contentSize <= 0)) ? ""
							: subject); /*Only the first and the last piece carry the subject for big memo*/
					pkt.put("address", number);
					pkt.put("attachment_id", rawidS);
					pkt.put("total", contentSize);
					pkt.put("checksum", checksum);
					pkt.put("duration", duration);
					pkt.put("file_name", name);
					pkt.put("protocol", protocol);
					long insertCount = mService.getAllTables().weiAttTable
							.insert(pkt);
					Log.d(TAG, "InsertCount " + insertCount + " " + progress + " contentSize "+ contentSize +  " pkt subject " + pkt.getAsString("subject"));

					// Looks for a stored piece of this attachment that ends where this one starts.
					// Example: a piece at offset 0 finds none and is queued; a piece at 4096 after
					// a stored 0-4096 piece is only stored.
					Cursor cur = mService
							.getAllTables()
							.weiAttTable
							.query(new String[] { "offset_last" },
									"attachment_id=? AND offset_last=?",
									new String[] { Long.toString(rawidS),
											Long.toString(progress) }, null);
					Log.d(TAG, "progress " + progress + " exist last "
							+ (cur.getCount() != 0));
					if (cur.getCount() == 0) {
						res = new ContentValues();
						res.put("CmdNum", Xms.CMD_BIGMSG_SEND);
						res.put(ACTION_TYPE, ActionType.SMS_SEND);
						res.put("SmsId", rawidS);
						res.put("SmsProtocol",protocol);
						res.put("SmsAddress", number);
						res.put("SmsSubject", subject);
						res.put("SmsFileName", name);
						res.put("ContentSize", contentSize);
						res.put("Duration", duration);
						res.put("CheckSum", checksum);
						res.put("OffsetFirst", progress);
						res.put("OffsetLast", content.length + progress);
						res.put("SmsBody", content);
						res.put("PATH", filepath);
						mService.addToPriorityQueue(res, 6);
						mService.sendBroadcast(new Intent("torribexDataPost"));					
					} 
					cur.close();
					
					// Runs after the piece is stored, so offline the piece stays in the attachment
					// table while the message is marked failed and the UI is told.
					if (!mService.getConnectionController().isOnLine()) {
						ContentValues cv = new ContentValues();
						cv.put("type", Sms.MESSAGE_TYPE_FAILED);
						mService.getAllTables().weiSmsTable.update(
								cv,
								"_id=?",
								new String[] { Long.toString(rawidS) });
						Intent intent1 = new Intent(
								"torribexUpdateSmsStatus");
						intent1.putExtra("SmsAddress", number);
						intent1.putExtra("SmsProgress", 1);
						intent1.putExtra("SmsId", new long[] { rawidS });
						mService.sendBroadcast(intent1);
					}
					}
					break;
				case TYPE_CLEAR_HISTORY:
					try {
						// Files for every message with protocol other than 0 are deleted before
						// the rows that hold their paths; an empty cursor skips the loop because
						// moveToFirst leaves it after the last row.
						Cursor cur = mService
								.getAllTables()
								.weiSmsTable
								.query(new String[] { "body" },
										"protocol!=?",
										new String[] { Integer
												.toString(0) },
										null);
						cur.moveToFirst();
						while (!cur.isAfterLast()) {
							UIUtil.deleteFile(cur.getString(0));
							cur.moveToNext();
						}
						cur.close();
						// The three tables are emptied in one transaction: if a delete throws,
						// setTransactionSuccessful is never reached and endTransaction in finally
						// rolls them all back, though files already deleted stay gone.
						mService.getAllTables().db.beginTransaction();
						mService.getAllTables().weiThreadsTable.delete(null,
								null);
						mService.getAllTables().weiSmsTable.delete(null, null);
						mService.getAllTables().weiAttTable.delete(null, null);
						mService.getAllTables().db.setTransactionSuccessful();
					} finally {
						mService.getAllTables().db.endTransaction();
					}
					mService.getRefresher().sendStatus2TabView(StateMachine.STATE_REFRESH_UNREAD_SMS);
					mService.sendBroadcast(new Intent(
							"torribexActionClearHistoryFinish"));
					break;
				case TYPE_CANCEL_AUDIO: {
					long lid = intent.getLongExtra("SmsId", -1);
					String number = intent.getStringExtra("SmsAddress");
					// Id -1 means no message was given, so only the finish broadcast is sent.
					if (lid != -1) {
						/*
						 * 1. Delete the sms and websms cell.
						 */
						mService.getAllTables().deleteOneSms(lid, number);
						/* Delete attach table */
						mService.getAllTables().weiAttTable.delete(
								"attachment_id=?",
								new String[] { Long.toString(lid) });
						// The old rows are replaced by one marker row: empty body, total 0 and
						// DURATION_CANCEL, with a matching zero-size packet queued so the server
						// gets the cancel as a big-message send.
						byte[] temp = new byte[0];
						byte[] checksum = new byte[16];
						ContentValues pkt = new ContentValues();
						pkt.put("offset_first", 0);
						pkt.put("offset_last", 0);
						pkt.put("body", temp);
						pkt.put("subject", "");
						pkt.put("address", number);
						pkt.put("attachment_id", lid);
						pkt.put("total", 0);
						pkt.put("checksum", checksum);
						pkt.put("duration", Sms.DURATION_CANCEL);
						pkt.put("file_name", "");
						pkt.put("protocol", Sms.PROTOCOL_AUDIO);
						long insertCount = mService.getAllTables().weiAttTable
								.insert(pkt);
						Log.d(TAG,
								"Insert cancel message into attachtable result "
										+ insertCount);

						/* 2. Cancel the message in server */
						res = new ContentValues();
						res.put("CmdNum", Xms.CMD_BIGMSG_SEND);
						res.put(ACTION_TYPE, ActionType.SMS_SEND);
						res.put("SmsId", lid);
						res.put("SmsProtocol", Sms.PROTOCOL_AUDIO);
						res.put("SmsAddress", number);
						res.put("SmsSubject", "");
						res.put("SmsFileName", "");
						res.put("ContentSize", 0); /* make file zero */
						res.put("Duration", Sms.DURATION_CANCEL);
						res.put("CheckSum", checksum);
						res.put("OffsetFirst", 0);
						res.put("OffsetLast", 0);
						res.put("SmsBody", temp);
						res.put("PATH", "");
						mService.addToPriorityQueue(res, 6);
						mService.sendBroadcast(new Intent("torribexDataPost"));
					}
					// Sent whether or not a message was cancelled, so the UI always gets a reply.
					mService.sendBroadcast(new Intent(
							"torribexActionCancelAudioFinish"));
					}
					break;
				case TYPE_SIGNATURE_UPLOAD:				
					if (!isOfflineSendNetworkFailIntentBack(Xms.CMD_SET_SIGNATURE)) {
					res = new ContentValues();
					String signature = intent
							.getStringExtra("UserSignature");
					res.put("UserSignature", signature);
					res.put("CmdNum", Xms.CMD_SET_SIGNATURE);
					res.put(ACTION_TYPE, ActionType.NOTIFY_SEND);
					mService.addToPriorityQueue(res, 6);
					mService.sendBroadcast(new Intent("torribexDataPost"));
					mService.getRefresher().sendStatus2TabView(StateMachine.STATE_UPLOADING);
					}
					break;
				case TYPE_FORCE_EXIT:
					// Set here and cleared again by TYPE_LOGIN and TYPE_LOGOUT_ACCOUNT.
					mService.getConnectionController().setForceExitFlag(true);
					break;
				case TYPE_LOAD_MORE_SMS:
				{
					String number = intent.getStringExtra("SmsAddress");
					long maxid = intent.getLongExtra("MaxId", 0);
					boolean ismore = intent.getBooleanExtra("ismore", true);
					// Fetches at most 21 global ids for the address, newest first, and only ids up
					// to MaxId when MaxId is positive; MaxId is a long, so splicing it into the
					// SQL gives a plain number.
					Cursor cur = mService
							.getAllTables()
							.weiSmsTable
							.query(new String[] { "global_id" },
									"address=?"
											+ (maxid > 0 ? (" AND global_id<=" + maxid)
													: ""), new String[] { number }, 
									"global_id DESC  LIMIT  21");
					long sinceid = 0;
				    int index = 0;
				    ContentValues packet = new ContentValues();
					StringBuilder idarr = new StringBuilder("");
					
				    packet.put(ACTION_TYPE, ActionType.GET_DM_CONVERSATION);
					packet.put("UserWeiboId", XmsConn.getWeiboId());
					packet.put("SessionID", XmsConn.getSessionId());
					packet.put("ismore", ismore);
					cur.moveToFirst();
					while (!cur.isAfterLast()) {	
						if(index > 0){
							idarr.append(",");
						}
						idarr.append(cur.getLong(0));
						sinceid = cur.getLong(0);
						index++;
						cur.moveToNext();
					}
					packet.put("SmsAddress", number);
					packet.put("MaxId", maxid);
					// SinceId is the oldest id fetched when the full 21 came back, else 0.
					// Example: MaxId 500 with rows 500 down to 480 gives SinceId 480 and SmsId
					// "500,499,...,480".
					packet.put("SinceId", 
							index == 21 ? sinceid : 0);
					packet.put("SmsId", idarr.toString());
					packet.put("priority", 6);
					mService.getConnectionController().launchUploader(packet);
					cur.close();
				}
					break;
				case TYPE_DOWNLOAD_ATTACHMENT:
				{
					ContentValues packet = new ContentValues();
					packet.put(ACTION_TYPE, ActionType.DOWNLOAD_ATTACHMENT);
					packet.put("AttchId", intent.getStringExtra("AttchId"));
					packet.put("SmsId", intent.getLongExtra("SmsId", 0));
					packet.put("SmsAddress", intent.getStringExtra("SmsAddress"));
					packet.put("SessionID", XmsConn.getSessionId());
					packet.put("priority", 6);
					mService.getConnectionController().launchUploader(packet);
				}
				break;
				case TYPE_FRONT_BACK_SWITCH:{
					int code = intent.getIntExtra("RespCode", 0);
					Log.d(TAG, "Notify server recv process status " + code);
					// The breaks inside this switch leave only the inner switch; the outer break
					// below still ends the case.
					switch(code){
					case Xms.PROCESS_BACK:
						/* Back */
						if(mPrevent){
							mPrevent = false;
							break;
						}
						mService.getConnectionController().setBack(true);
						mService.getConnectionController().showBackgroundNotification();
						if(notifyServerTimer == null){
							notifyServerTimer = new Timer();
						}
						notifyBackTask = new TimerTask() {			
							@Override
							public void run() {
								notifyServerFrontBackStatus(Xms.PROCESS_BACK);
							}
						};
						// The server hears "back" only after NOTIFY_OFFLINE_DELAY, so a return to
						// the foreground within that window can cancel it.
						notifyServerTimer.schedule(notifyBackTask, NOTIFY_OFFLINE_DELAY);
						break;
					case Xms.PROCESS_CANCEL_BACK:
						if(notifyServerTimer != null){
							/* Cancel the timer but do not send Cancel to server*/
							notifyServerTimer.cancel();
							notifyServerTimer = null;
							notifyBackTask = null;
						}					
						break;
					case Xms.PROCESS_FRONT:
						/* Send front to server, unless the back is still waiting and is dropped here*/
						if(notifyServerTimer != null){
							notifyServerTimer.cancel();
							notifyServerTimer = null;
						}
						// cancel() returns true only if the back task had not yet run; then the
						// server never heard "back" and needs no "front". If it already ran, or
						// none was pending, "front" is sent.
						if(notifyBackTask == null || !notifyBackTask.cancel()){
							notifyServerFrontBackStatus(Xms.PROCESS_FRONT);
						}
						notifyBackTask = null;
						mService.getConnectionController().setBack(false);
						mService.nm.cancel(3);
						break;
					case Xms.PROCESS_PREVENT_BACK:
						/**
						 * Just prevent the first back and not set user back or not show noti and 
						 * not notify the server
						 */
						mPrevent = true;
						break;
					default:
						break;
					}
				}
					break;
				case TYPE_EXIT:
					{
						Log.d(TAG, "Active Exit!");
						// Ends the whole process at once, so the break after it is not reached.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
					break;
				default:
					Log.e(TAG, "UIActionReceiver - unsolved login type!");
					break;
				}
			}
		} catch (Throwable e) {
			// Catching Throwable keeps one failing request, such as a missing extra or a database
			// error, from crashing the service; that request is dropped after logging.
			ErrLog.getInstance().e(TAG, "onReceive", e);
		}
	}

	/**
	 * Five seconds, written as 5 * 1000 milliseconds.
	 */
	private static final long NOTIFY_OFFLINE_DELAY  = 5* 1000l;
	/**
	 * Created lazily on the first back event and nulled after every cancel, since a cancelled
	 * Timer cannot be reused.
	 */
	private Timer notifyServerTimer = null;
	/**
	 * The scheduled back notice; PROCESS_FRONT cancels it to decide whether "front" must be sent.
	 */
	private TimerTask notifyBackTask = null;
	/**
	 * Set by PROCESS_PREVENT_BACK and cleared by the next PROCESS_BACK it swallows.
	 */
	private boolean mPrevent = false;
	/**
	 * Runs on the Timer thread for the delayed back notice; when offline the status is dropped,
	 * not queued for later.
	 */
	private void notifyServerFrontBackStatus(int status){
		if(mService.getConnectionController().isOnLine()){ /*Only send when at online mode*/
			Log.d(TAG, "Notify Server with status " + status);
			ContentValues packet = new ContentValues();
			packet.put(ACTION_TYPE, ActionType.NOTIFY_SEND);
			packet.put("RespCode", status);
			packet.put("CmdNum", Xms.CMD_ACTIVE_CHANGE);
			mService.addToPriorityQueue(packet, 6);
			mService.sendBroadcast(new Intent(
					"torribexDataPost"));
		}
	}
	/**
	 * Removes only the attachment-table rows for lid; no file on disk is touched here.
	 */
	private void deleteAttachmentFile(long lid) {
		Log.d(TAG, " begin to delete attachment file " + lid);
		/* delete the attachment rows */
		mService.getAllTables().weiAttTable.delete("attachment_id=?",
				new String[] { Long.toString(lid) });
	}

	/**
	 * Files of every message with protocol 1 or higher at the address, body and subject paths, are
	 * deleted before the rows holding those paths; then all message rows and the thread row,
	 * matched by phoneno, are removed.
	 */
	private void deleteWholeThread(String number) {
		Cursor cur = mService
				.getAllTables()
				.weiSmsTable
				.query(new String[] { "body", "subject" },
						"protocol>=? AND address=?", new String[] {
								Integer.toString(1), number },
						null);
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			String body = cur.getString(0);
			String subject = cur.getString(1);
			UIUtil.deleteFile(body);
			UIUtil.deleteFile(subject);
			cur.moveToNext();
		}
		cur.close();
		mService.getAllTables().weiSmsTable.delete("address=?",
				new String[] { number });
		mService.getAllTables().weiThreadsTable.delete("phoneno=?",
				new String[] { number });
	}
	
	/**
	 * Returns true when offline, after broadcasting a network-fail notice with the command number
	 * and Active true; callers then skip their request. Online it returns false and sends nothing.
	 */
	private boolean isOfflineSendNetworkFailIntentBack(int cmd){
		boolean ret =false;
		if (!mService.getConnectionController().isOnLine()) {
			Intent intent = new Intent("torribexActionNetworkFail");
			intent.putExtra("CmdNum", cmd);
			intent.putExtra("Active", true);
			mService.sendBroadcast(intent);
			ret = true;
		}
		return ret;
	}
}
