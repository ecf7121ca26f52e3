package cn.torribex.handler.runnable;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import cn.torribex.R;
import cn.torribex.contacts.Sms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.service.TorribexService;
import cn.torribex.table.DBConst;
import cn.torribex.utils.StringUtil;
import cn.torribex.utils.UIUtil;
import cn.torribex.view.NewChatsBox;
import cn.torribex.view.TabMainFrame;

import java.io.File;
import java.util.ArrayList;

/**
 * Handles one incoming message from the server: drops duplicates by global id, stores text
 * messages, and assembles attachments that arrive in chunks, then updates the thread and alerts
 * the user or the open chat.
 */
public class ReceiveSms extends UpdateRunnable {
	private static final String TAG = "ReceiveSms";
	/**
	 * Shared by every instance; notifyUINewSmsArrive only increments these and
	 * decreaseUnreadNumbersByOne lowers them, and neither does any locking.
	 */
	public static int sUNREAD_SMS_COUNT = 0;
	public static ArrayList<String> sUNREAD_THREADS_ARRAY = new ArrayList<String>(); 
	
	public ReceiveSms(int cmdNum, ContentValues res, Context ct) {
		super(ct, res);
	}
	
	public void run() {
		try {
			long rawId  = mResult.getAsLong("SmsRawId");
			String body = mResult.getAsString("SmsBody");
			String number = mResult.getAsString("SmsAddress"); 
			int protocol = mResult.getAsInteger("SmsProtocol");
			Long date = mResult.getAsLong("SmsDate");
			Long contentSize = mResult.getAsLong("ContentSize");
			long gid = StringUtil.parseNull(mResult.getAsLong("GlobalId"));
			String mid = mResult.getAsString("MID");
			String subject = null;
			Long first = mResult.getAsLong("OffsetFirst");
			Long last = mResult.getAsLong("OffsetLast");
			String favName = getService().getAllTables().getFavoriteName(number);
			
			// True only when the open chat belongs to this sender, taking a "StatusChatsViewOn"
			// value of 10 to mean the chat view is showing.
			boolean isChatsBoxAliveAndRight = (getService().mPrefs.getString("phoneno", "").equals(number))
					&& (getService().mPrefs.getInt("StatusChatsViewOn", 0) == 10);
			boolean isChatsAlive = 
					(getService().mPrefs.getInt("StatusChatsViewOn", 0) == 10);
			boolean isSoundOn = decideWhetherSoundIsOn();
			boolean isVibrateOn = getService().mPrefs.getBoolean("NotificationVibrate", false);
			
			Log.d(TAG, "Receive sms from "+number+" rawid " + rawId 
					+ " gid " + gid + " mid " +mid);
			ErrLog.getInstance().d(TAG, "Receive sms from "+number+" rawid " + rawId 
					+ " gid " + gid + " mid " +mid);
			
			// A message whose global id is already stored is a resend; at most its rawId is
			// refreshed and nothing is inserted. A gid of 0 or less never counts as a duplicate.
			Cursor cFlag = getService().getAllTables().weiSmsTable.query(
					new String[]{"rawId", "date"}, "global_id=?", new String[]{Long.toString(gid)}, null);
			if(cFlag.getCount() > 0 && gid > 0 && cFlag.moveToFirst()){
				int updateCount = 0;
				if(rawId > 0){
					ContentValues cv = new ContentValues();
					cv.put("rawId", rawId);
					updateCount = getService().getAllTables().weiSmsTable.update(cv, "global_id=?", new String[]{Long.toString(gid)});
				}
				Log.e(TAG, "Receive duplicated sms "+body + " updateCount " + updateCount);
				ErrLog.getInstance().w(TAG, "Receive duplicated sms "+body);
				cFlag.close();
				return;
			}
			cFlag.close();
			
			ContentValues cv = new ContentValues();
			cv.put("body",	body);
			cv.put("address", number);
			cv.put("rawId", rawId);
			cv.put("type", Sms.MESSAGE_TYPE_INBOX);
			// Audio (protocol 2) is always stored unread, even when its chat is open.
			cv.put("read", (isChatsBoxAliveAndRight && protocol != Sms.PROTOCOL_AUDIO)? 1: 0);
			cv.put("date", date);
			cv.put("protocol", protocol);
			cv.put("global_id", gid);
			cv.put("mid", mid);
			
			if(Sms.isAttachmentProtocol(protocol)){
				subject = mResult.getAsString("SmsSubject");
				String filename = new File(mResult.getAsString("SmsFileName") + ".tmp").getName();
				int duration = mResult.getAsInteger("Duration");
				byte[] checksum = mResult.getAsByteArray("CheckSum");
				byte[] data = mResult.getAsByteArray("SmsBody");
				
				Log.d(TAG, "Attachment First " + first + " Last " + last + " ContentSize " + contentSize);
				// Without storage the chunk is dropped; the toast appears only for the first chunk
				// (offset 0), so one message raises at most one toast.
				if(UIUtil.sdcardIsAbsent()){
					if(first == 0){
						ErrLog.getInstance().showToast(R.string.sdcard_failed_receive);
					}
					return;
				}
				
				Cursor c = getService().getAllTables().weiSmsTable.query(null, 
						"address=? AND rawId=?", new String[]{number, Long.toString(rawId)}, null);
				// A follow-up chunk is appended only if the stored "status" (end offset so far)
				// equals this chunk's start. For example, status 4096 accepts first=4096 and
				// rejects first=2048 as out of order.
				if(first != 0){
					if(c.moveToFirst()){
						Long oldStatus = c.getLong(c.getColumnIndex("status"));
						Log.d(TAG, "oldStatus  " + oldStatus + " first " +first);
						if(oldStatus.equals(first)){
							filename = UIUtil.saveBytesToSDCard(data, filename, true);
							Log.d(TAG, "ContentSize " + contentSize + 
									" CurrentSize " + UIUtil.getFileSize(filename)+
									"last filename " + filename);
							// From here cv holds only the columns that change on the existing row,
							// not the fields of a new message.
							cv.clear();
							// The last chunk ends at the content size; the ".tmp" suffix is then
							// removed so the file name marks a finished download.
							if(last.equals(contentSize)){
								String newname = filename.substring(0, filename.lastIndexOf('.'));
								File tempfile = new File(filename);
								tempfile.renameTo(new File(newname));
								Log.d(TAG, "NewFileSize " + UIUtil.getFileSize(newname)+" Old file name "+filename + " new file name " + newname);
								filename = newname;
								cv.put("body", newname);
								cv.put("flag", 0);
								if(isChatsBoxAliveAndRight && protocol != Sms.PROTOCOL_AUDIO){
									cv.put("read", 1);
									sendReadFlagToServer(number, rawId);
								}
								performSoundOrVibrate(isSoundOn, isVibrateOn);
								if(protocol == Sms.PROTOCOL_AUDIO){
									cv.put("read", 0);
									cv.put("size", contentSize);
									cv.put("duration", duration);
								}
							}
							cv.put("status", last);
							int updateresult = getService().getAllTables().weiSmsTable.update(cv, 
									"address=? AND rawId=?", new String[]{number, Long.toString(rawId)});
							Log.d(TAG, "updateResult " + updateresult + " isRead " + cv.get("read"));
							
							if(last.equals(contentSize)){
								if(isChatsBoxAliveAndRight){
									sendProgressToUI(c.getLong(c.getColumnIndex("_id")), number, 
											filename, last, contentSize, protocol, last.equals(contentSize));
								}else{
									notifyUINewSmsArrive(number, favName, date, protocol, body, isChatsAlive);
								}
							}
						}else{
							Log.w(TAG, "Wrong offset end "+oldStatus + " new begin "+ first + " last " + last);
						}
					}
					c.close();
					return;
				}
				// A first chunk for an address and rawId that already exist is a repeat. For
				// audio, a duration of 65535 means the sender cancelled, so the stored row and its
				// file are removed.
				if(c.getCount() != 0){
					if(c.moveToFirst() && protocol == Sms.PROTOCOL_AUDIO){
						String oldfilename = c.getString(c.getColumnIndex("body"));
						long lid = c.getLong(c.getColumnIndex("_id"));
						if(duration == Sms.DURATION_CANCEL){
							int deleteCount = getService().getAllTables().deleteOneSms(lid, number);
							Log.d(TAG, "Delete canceled sms result "+deleteCount);
							UIUtil.deleteFile(oldfilename);
							getService().sendBroadcast(new Intent("torribexActionSenderCancelAudio"));
						}
					}else{
						Log.w(TAG, "Duplicated Packets with protocol "+protocol);
					}
					c.close();
					return;
				}
				
				// Start of a new attachment: flag 16 and the ".tmp" name last until the final
				// chunk clears the flag and renames the file.
				filename = UIUtil.saveBytesToSDCard(data, filename, false);
				cv.put("subject",  subject);
				cv.put("status", last);
				cv.put("size", contentSize);
				cv.put("duration", duration);
				cv.put("checksum", checksum);
				cv.put("body", filename);
				cv.put("flag", DBConst.FLAG_NOFINISH_INVISIBLE);
				// A positive duration other than 65535 on a first packet is treated as a complete
				// one-packet audio message, stored finished and returned right away without
				// updating the thread table.
				if(duration > 0 && duration != Sms.DURATION_CANCEL){
					String oldfilename = filename;
					String newname = oldfilename.substring(0, oldfilename.lastIndexOf('.'));
					Log.d(TAG, "Old file name "+oldfilename + " new file name " + newname);
					filename = newname;
					
					File tempfile = new File(oldfilename);
					tempfile.renameTo(new File(newname));
					cv.put("size", contentSize);
					cv.put("duration", duration);
					cv.put("checksum", checksum);
					cv.put("body", filename);
					cv.put("flag", 0);
					cv.put("address", number);
					cv.put("rawId", rawId);
					long lid = getService().getAllTables().weiSmsTable.insert(cv);
					
					performSoundOrVibrate(isSoundOn, isVibrateOn);
					
					Log.d(TAG, "Receive One-pkt Audio finish! size "+contentSize + " last " +last);
					if(isChatsBoxAliveAndRight){
						sendProgressToUI(lid, number,filename,last,contentSize,protocol,true);
					}else{
						notifyUINewSmsArrive(number, favName, date, protocol, body, isChatsAlive);
					}	
					c.close();
					return;
				}
				c.close();
			}
			 
			// Plain messages and first chunks of multi-chunk attachments reach this point and
			// become the thread's last message.
			long newid = getService().getAllTables().weiSmsTable.insert(cv);
			Log.d(TAG, "receive new id "+newid);
			ErrLog.getInstance().d(TAG, "receive new id "+newid + " body " + ((protocol == Sms.PROTOCOL_SMS) ? body : subject));
			cv.clear();
			cv.put("last_sms_id", newid);
			Cursor cur = getService().getAllTables().weiThreadsTable.query(null, "phoneno=?", 
					new String[]{number}, null);
			if(cur.getCount() > 0) {
				getService().getAllTables().weiThreadsTable.update(cv, "phoneno=?", new String[]{number});
			} else {
				cv.put("phoneno", number);
				getService().getAllTables().weiThreadsTable.insert(cv);
			}
			cur.close();
			
			// An attachment with no content gives no alert and no chat refresh.
			if(Sms.isAttachmentProtocol(protocol) && contentSize == 0){
				return;
			}
			
			// No alert until the first sync finishes, so messages loaded during that sync stay
			// silent.
			if(!getService().isFirstSyncDone()){
				return;
			}
			
			if(Sms.isAbsoluteTextProtocol(protocol)){
				performSoundOrVibrate(isSoundOn, isVibrateOn);
			}
			if(!isChatsAlive){
				getService().getRefresher().sendStatus2TabView(23);
			}
			//实时更新聊天窗口
			if(isChatsBoxAliveAndRight){
				Intent intent = new Intent("torribexChatsBoxRefresh");
				intent.putExtra("torribexParActionCategory", 2);
				intent.putExtra("SmsBody", body);
				intent.putExtra("SmsId", newid);
				intent.putExtra("SmsType", 1);
				intent.putExtra("SmsDate", date);
				intent.putExtra("SmsRead", 1);
				intent.putExtra("SmsProtocol", protocol);
				intent.putExtra("SmsSubject", subject);
				intent.putExtra("ContentSize", contentSize);
				getService().sendBroadcast(intent);
				Log.d(TAG, "send intent to chatsbox refresh receiver!");
				
				// The read flag goes back to the server only once the message is complete, and
				// never for audio.
				if(Sms.isSendingFinish(protocol, last, contentSize)){
					if(protocol != Sms.PROTOCOL_AUDIO){
						sendReadFlagToServer(number, rawId);
					}
				}
			}else{
				if(Sms.isSendingFinish(protocol, last, contentSize)){
					notifyUINewSmsArrive(number, favName, date, protocol, body, isChatsAlive);
				}
			}
		}catch (Throwable t) {
			Log.e(TAG, "run ", t);
			t.printStackTrace();
			ErrLog.getInstance().e(TAG, "run ", t);
		}
	}
	
	/**
	 * The counters go up before the notification is built, because its title and target activity
	 * depend on them.
	 */
	private void notifyUINewSmsArrive(String number, String favName, long date, int protocol, String body, boolean isChatsAlive){
		refreshUnreadNumbers();
		refreshUnreadNumbers(number);
		
		int status = getService().mPrefs.getInt("StatusUIInFront", 0);
		// A "StatusUIInFront" of 3 refreshes the thread list and 2 refreshes the tab view; any
		// other value posts a system notification.
		if(status == 3){
			Intent intent = new Intent("torribexThreadsShow");
			getService().sendBroadcast(intent);
			Log.d(TAG, "send to Threads refresh receiver!");
		}else if(status == 2){
			Log.d(TAG, "just display activity threads!");
			getService().getRefresher().sendStatus2TabView(23);
		}else{
			Notification notification = new Notification(R.drawable.status_new_msg_icon, favName, date);
			Intent notificationIntent = new Intent();
			notificationIntent.putExtra("phoneno", number);
			notificationIntent.putExtra("name", favName);
			notificationIntent = chooseIntent(notificationIntent, isChatsAlive);
			
			PendingIntent contentIntent = PendingIntent.getActivity(getService().getApplicationContext(),
					0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(getService().getApplicationContext(), 
					getNotificationTitle(favName),
					(Sms.isTextLikeProtocol(protocol)) ? body : getService().getString(Sms.getProtocolName(protocol)), contentIntent);
			notification.defaults = Notification.DEFAULT_LIGHTS;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// Id 1 is always used, so each new message replaces the one notification;
			// decreaseUnreadNumbersByOne cancels the same id.
			getService().nm.notify(1, notification);
		}
	}
	
	/**
	 * "SoundOpenTime" works as a mute-until timestamp: a negative value or a time still in the
	 * future means silent.
	 */
	private boolean decideWhetherSoundIsOn(){
		long time = getService().mPrefs.getLong("SoundOpenTime", 0);
		if(time < 0){
			return false;
		}else if(time < System.currentTimeMillis()){
			return true;
		}else{
			return false;
		}
	}
	
	private void sendProgressToUI(long smsid, String number, String filename, 
			long last, long contentSize, int protocol, boolean isFinish){
		//更新聊天窗口声音图标旁边的进度
		Intent intent = new Intent("torribexChatsBoxRefresh");
		intent.putExtra("torribexParActionCategory", 4);
		intent.putExtra("SmsId", smsid);
		intent.putExtra("SmsAddress", number);
		intent.putExtra("SmsBody", filename);
		intent.putExtra("SmsProgress", last);
		intent.putExtra("ContentSize", contentSize);
		intent.putExtra("SmsProtocol", protocol);
		intent.putExtra("IsFinish", isFinish);
		getService().sendBroadcast(intent);
	}
	
	/**
	 * Queues a read receipt for one message (Count 1) and broadcasts so the data poster sends it.
	 */
	private void sendReadFlagToServer(String number, Long rawId){
		ContentValues dataCV = new ContentValues();
		dataCV.put("SmsAddress", number);
		dataCV.put("Count", 1);
		dataCV.put("SmsRawId_0", rawId);
		dataCV.put("SmsProgress", 3);
		dataCV.put("ActionType", 25);			
		getService().addToPriorityQueue(dataCV, 6);
		getService().sendBroadcast(new Intent("torribexDataPost"));
		Log.d(TAG, "notify server sms is read with raw id "+rawId);
	}
	
	private void refreshUnreadNumbers(){
	}
	
	public void refreshUnreadNumbers(String number){
		// Each number is listed only once, while the message count increases on every call.
		if(sUNREAD_THREADS_ARRAY.indexOf(number) == -1) {
			sUNREAD_THREADS_ARRAY.add(number);
		}
		sUNREAD_SMS_COUNT ++;
		Log.d(TAG,"unread threads "+sUNREAD_THREADS_ARRAY.size());
	}
	
	/**
	 * The whole unread count for a thread is subtracted; once no thread remains unread the count
	 * is reset to 0, so drift cannot build up, and the notification is cleared.
	 */
	public static void decreaseUnreadNumbersByOne(String number, int unreadCount, Context context){
		sUNREAD_SMS_COUNT-=unreadCount;
		sUNREAD_THREADS_ARRAY.remove(number);
		if(sUNREAD_THREADS_ARRAY.isEmpty()){
			sUNREAD_SMS_COUNT = 0;
			((NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE)))
				.cancel(1);
		}
		Log.d(TAG, "decrease Unread Numbers By "+number+" unread-threads "
				+sUNREAD_THREADS_ARRAY.size() + " unread-sms " + sUNREAD_SMS_COUNT);
    }
	
	private CharSequence getNotificationTitle(String favName){
		String title = favName;
		// Example: two unread threads and 3 messages give the name plus the fav_more string
		// followed by " (3)".
		if(sUNREAD_THREADS_ARRAY.size() > 1){
			title += getService().getString(R.string.fav_more);
		}
		if(sUNREAD_SMS_COUNT > 1){
			title+= " ("+sUNREAD_SMS_COUNT+")";
		}
		return title;
	}
	
	public void setService(TorribexService wService) { mService = wService; }
	public TorribexService getService() { return mService; }
	
	private Intent chooseIntent(Intent dataIntent, boolean isChatsAlive) {
		Intent intent;
		intent = showNewActivity();
		intent.putExtras(dataIntent);
		return intent;
	}
	
	private Intent showNewActivity() {
		Log.d(TAG, "show New Activity()");
		Intent intent ;
		int status = getService().mPrefs.getInt("StatusUIInFront", 0);
		intent = new Intent(getService().getApplication().getBaseContext(),
				(sUNREAD_THREADS_ARRAY.size() == 1) ? NewChatsBox.class : TabMainFrame.class);
		if(status == 1){
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("StatusUIInFront", status);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	
	private void performSoundOrVibrate(boolean isSoundOn, boolean isVibrateOn){
		if(isSoundOn){
			UIUtil.performSound(getService());
		}
		if(isVibrateOn){
			UIUtil.performVibrate(getService());
		}
	}
}
