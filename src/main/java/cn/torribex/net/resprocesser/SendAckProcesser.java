/*
 * Handles server replies for the service: each reply is paired with the request popped from the
 * head of the service's priority queue, and that request's CmdNum picks a handler. Handlers write
 * the favorites, group, SMS and attachment tables or the mUserInfo preferences. They report
 * results to views through the refresher and through broadcast intents. Chunked message sends are
 * driven from here: each acknowledged chunk updates progress, its attachment row is removed, and
 * the next chunk is queued. Favorites handlers collect avatars to fetch in mAvatarArray and launch
 * the downloads once the rows are written.
 */
package cn.torribex.net.resprocesser;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Pair;

import cn.torribex.R;
import cn.torribex.builder.Xms;
import cn.torribex.contacts.Sms;
import cn.torribex.net.connect.PollParameters;
import cn.torribex.receiver.ActionType;
import cn.torribex.service.StateMachine;
import cn.torribex.service.TorribexService;
import cn.torribex.table.TableCollection;
import cn.torribex.utils.HanziToPinyin;
import cn.torribex.utils.StringUtil;
import cn.torribex.utils.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SendAckProcesser extends ResponseProcesser {

	private static final String TAG = "SendAckProcesser";
	
	private HashMap<String, String> mDisplayNameMap = new HashMap<String, String>();
	/**
	 * Maps accountid to (avatarurl, avatarlocalfile) as stored in weiFavsTable. queryAllAvatarInfo
	 * fills it before the favorites rows are rewritten, so each incoming avatar id can be compared
	 * with the stored one.
	 */
	private HashMap<Long, Pair<String, String> > mAvatarMap = new HashMap<Long, Pair<String, String> >();
	/**
	 * Avatars waiting to be fetched, as (weiboid, avatarurl). Entries are never removed, but each
	 * reply gets a new processor, so the list holds only that reply's avatars.
	 */
	private ArrayList<Pair<String, String> > mAvatarArray = new ArrayList<Pair<String, String> >();

	public SendAckProcesser(Context c) {
		// The context must be the TorribexService itself; any other Context throws ClassCastException
		// here.
		mService = (TorribexService)c;
	}

	@Override
	public void process(ContentValues result) {
		try {
			ContentValues cv = mService.pollFromPriorityQueue();
			switch (cv.getAsInteger("CmdNum")) {
			case Xms.CMD_CHECK_UPDATE:
				processCheckUpdate(result);
				break;
			case Xms.CMD_LOGOUT:
				// stop the long poll supervision and its pending tasks
				mService.getLongPoll().cancelSupervisorTimer();
				mService.getLongPoll().mobileCancelTasks();
				break;
			case Xms.CMD_FEEDBACK:
				processFeedback(result);
				break;
			case Xms.CMD_REFRESH:
				processInitialSyncContacts(result);
				break;
			case Xms.CMD_USERINFO_UPLOAD:
				processUploadResult(result);
				break;
			case Xms.CMD_PRESENCE:
				processUploadStatus(result);
				break;
			case Xms.CMD_SET_SIGNATURE:
				processSignatureUploadResult(result);
				break;
			case Xms.CMD_MSG_SEND:
			// Plain and chunked sends share one handler, which switches again on the request's
			// CmdNum.
			case Xms.CMD_BIGMSG_SEND:
				processSendSmsResult(result, cv);
				break;
			case Xms.CMD_GET_FAVORITES:
				processFavoritesUpdate(result, cv);
				break;
			// Rebuilds groups and relations first, then runs the plain favorites update inside the
			// same outer transaction.
			case Xms.CMD_GET_BUDDIES_WITH_GROUP2:
				processFavoritesWithGroupUpdate(result, cv);
				break;
			case Xms.CMD_GET_RECENT_BUDDIES:
				processRecentBuddies(result, cv);
				break;
			case Xms.CMD_GET_PROFILE:
				processProfile(result);
				break;
			default:
				// Unknown commands are only logged; the request has still been removed from the
				// queue.
				Log.d(TAG, "Resp code " + result.getAsInteger("RespCode"));
				break;
			}
		} finally {
			mService.getShortPost().releaseSyncContactsLock();
		}
	}
	
	/**
	 * Upserts each recent buddy into weiFavsTable keyed by weiboid and adds a thread message for
	 * the first ten. It then notifies views and launches downloads for the queued avatars. Reply
	 * fields are indexed by position: with FavoritesCount 3 it reads FavoritesId_0 to
	 * FavoritesId_2, and the weiboid comes from UserGlobalContactId_i.
	 */
	private void processRecentBuddies(ContentValues result, ContentValues request) {
		long before = System.currentTimeMillis();

		try {
            mService.getAllTables().db.beginTransaction();
			int cnt = result.getAsInteger("FavoritesCount");
			for (int i = 0; i < cnt; ++i) {
				ContentValues cv = new ContentValues();
				long buddyid = result.getAsLong("FavoritesId_" + i);
				
				String display_name = result.getAsString("UserNick_" + i);
				String avatarurl = StringUtil.parseNull(result.getAsString("UserAvatarId_" + i));
				String weiboid = result.getAsString("UserGlobalContactId_" + i);
				String sign = result.getAsString("UserSignature_" + i);
				// An avatar id of exactly "1" or "2" is stored as avatarlocalfile, and any other
				// single character sets nothing. Every id whose length is not one is queued for
				// download without comparing it with the stored avatar, unlike
				// processFavoritesUpdate.
				if (avatarurl.length() == 1) {
					if (avatarurl.equals(Integer.toString(1))) {
						cv.put("avatarlocalfile", 1);
					} else if (avatarurl.equals(Integer.toString(2))) {
						cv.put("avatarlocalfile", 2);
					}
				} else {
					mAvatarArray.add(new Pair<String, String>(weiboid, avatarurl));
				}
				cv.put("nick", display_name);
				cv.put("accountid", buddyid);
				cv.put("signature", sign);
				
				String nickname = display_name;
				if (nickname != null) {
					cv.put("name", nickname);
				} else {
					cv.put("name", "");
				}
				// The sort key is the pinyin of the contact name followed by the name itself; no
				// number is passed here.
				cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(TableCollection.getContactName(display_name, nickname, "")) + TableCollection.getContactName(display_name, nickname, ""));
				cv.put("avatarurl", avatarurl);
                cv.put("friend", 0);

				// An existing row with the same weiboid decides between insert and update. weiboid
				// is put only on insert, because on update it is already the match key.
				Cursor acur = mService.getAllTables().weiFavsTable.query(new String[] {"accountid"}, "weiboid=?", new String[] {weiboid}, null);

				if (acur.getCount() == 0) {
					cv.put("weiboid", weiboid);
					mService.getAllTables().weiFavsTable.insert(cv);
				} else {
					mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[] {weiboid});
				}

				acur.close();
				
				// Only the first ten buddies in reply order get a thread entry, each inserted with
				// type value 2.
				if (i < 10) {
					//Insert chat
					mService.getAllTables().insertOneSmsForThread(weiboid, display_name + mService.getString(R.string.recent_buddy_sms), 2);
				}
			}

		    // Marking the transaction successful does not commit it; the commit happens in
		    // endTransaction in the finally block, after the broadcasts and launches below.
		    mService.getAllTables().db.setTransactionSuccessful();
            
			Log.d(TAG, "Get Recent favorites list: " + (System.currentTimeMillis() - before)/1000.0 + " seconds" + " count " + cnt);

			Intent intent = new Intent("torribexActionChangeFavorites");
			mService.sendBroadcast(intent);
			
            // During import the tab view is moved to the threads state; otherwise listeners are
            // told to show threads.
            if (mService.sm.getViewState() == StateMachine.STATE_IMPORTING) {
                mService.getRefresher().sendStatus2TabView(StateMachine.STATE_THREADS);
            } else {
                mService.sendBroadcast(new Intent("torribexThreadsShow"));
            }
            
            mService.getRefresher().sendStatus2TabView(StateMachine.STATE_REFRESH_UNREAD_SMS);
			
			// Each queued avatar becomes a DOWNLOAD_AVATAR action at priority 6 passed to
			// launchUploader.
			for (Pair<String, String> p : mAvatarArray) {
                String weiboid = p.first;
                String avatarurl = p.second;
				ContentValues res = new ContentValues();
				
				res.put("ActionType", ActionType.DOWNLOAD_AVATAR);
				res.put("UserWeiboId", weiboid);
				res.put("UserAvatarId", avatarurl);
				res.put("priority", 6);

				mService.getConnectionController().launchUploader(res);
			}
		    
		} finally {
			mService.getAllTables().db.endTransaction();
		}
		
	}

	/**
	 * Replaces every group and buddy-group relation with the reply's contents, then updates
	 * favorites, all inside one transaction. If anything throws before setTransactionSuccessful,
	 * endTransaction rolls back the deletes and inserts.
	 */
	private void processFavoritesWithGroupUpdate(ContentValues result, ContentValues cv) {

		try {
			mService.getAllTables().db.beginTransaction();
			
			// Deleting all groups first means groups missing from the reply disappear.
			mService.getAllTables().weiGroupsTable.delete(null, null);
			int cnt = result.getAsInteger("GroupCount");
			for (int i = 0; i < cnt; ++i) {
				ContentValues gv = new ContentValues();
				long groupid = result.getAsLong("GroupId_" + i);
				
				gv.put("_id", groupid);
				String groupname = result.getAsString("GroupName_" + i);
				gv.put("groupname", groupname);
				
				mService.getAllTables().weiGroupsTable.insert(gv);
				Log.d(TAG, "groupid " + groupid + " groupname " + groupname);
			}

            // User null group id
			ContentValues gv0 = new ContentValues();
			// The two fixed groups, with ids 1 and Long.MAX_VALUE, are inserted after the server
			// groups. The logged row id shows whether each insert went in, for example when the
			// reply already used one of these ids.
			gv0.put("_id", Long.valueOf(1L));
			gv0.put("groupname", "我的好友");
			long rowid = mService.getAllTables().weiGroupsTable.insert(gv0);
			Log.d(TAG, "insert null group result " + rowid);

			ContentValues gv1 = new ContentValues();
			gv1.put("_id", Long.valueOf(Long.MAX_VALUE));
			gv1.put("groupname", "我关注的人");
			rowid = mService.getAllTables().weiGroupsTable.insert(gv1);
			Log.d(TAG, "insert follow group result " + rowid);

			// Relations are wiped the same way and rebuilt from the RelationGroup_i and
			// RelationBuddy_i pairs.
			mService.getAllTables().weiBuddyGroupRelationTable.delete(null, null);
			int relationCnt = result.getAsInteger("RelationCount");
			Log.d(TAG, "relationCount " + relationCnt);
			for (int i = 0; i < relationCnt; ++i) {
				ContentValues rcv = new ContentValues();
				rcv.put("groupid", result.getAsLong("RelationGroup_" + i).longValue());
				rcv.put("buddyid", result.getAsLong("RelationBuddy_" + i).longValue());
				mService.getAllTables().weiBuddyGroupRelationTable.insert(rcv);
			}

			processFavoritesUpdate(result, cv);			

			mService.getAllTables().db.setTransactionSuccessful();

		} finally {
			mService.getAllTables().db.endTransaction();
		}
	}

	
	/**
	 * On RespCode 0 it stores the profile fields in mUserInfo. It requests the profile avatar when
	 * the id changed or the saved file is gone. Any other code is only logged.
	 */
	private void processProfile(ContentValues result) {
		int code = result.getAsInteger("RespCode");
		Log.d(TAG, "Achieve User's profile " + (code == 0 ? "success" : "fail"));
		if (code == 0) {

			String nick = result.getAsString("UserNick");
			String sign = result.getAsString("UserSignature");
			String city = result.getAsString("UserCity");
			String desc = result.getAsString("UserNote");
			int gender = result.getAsInteger("UserGender");
			String avatarurl = result.getAsString("UserAvatarId");

			Log.d(TAG, "Get Profile nick  " + nick + " sign " + sign + " gender " + gender + " avatarurl " + avatarurl);
			
			// The old values must be read before the fields below overwrite them, because the
			// avatar check compares against them.
			String oldavatarurl = mService.mUserInfo.getString("UserAvatarId", "");
			String oldavatarfile = mService.mUserInfo.getString("UserAvatarPath", "");
			
			// Each field is committed through its own editor, so each write completes
			// synchronously before the next begins.
			mService.mUserInfo.edit().putString("UserNick", nick).commit();
			mService.mUserInfo.edit().putString("UserSignature", sign).commit();
			mService.mUserInfo.edit().putString("UserCity", city).commit();
			mService.mUserInfo.edit().putString("UserNote", desc).commit();
			mService.mUserInfo.edit().putString("UserAvatarId", avatarurl).commit();
			mService.mUserInfo.edit().putInt("UserGender", gender).commit();
			// If the id "abc" is unchanged but the saved file was deleted, the avatar is fetched
			// again. A new id is fetched even when the old file exists.
			if (!oldavatarurl.equals(avatarurl) || !UIUtil.isFileExists(oldavatarfile)) {
				ContentValues res = new ContentValues();

				res.put("ActionType", ActionType.GET_PROFILE_AVATAR);
				res.put("UserWeiboId", mService.mRunnings.getString("UserWeiboId", ""));
				res.put("UserAvatarId", avatarurl);
				res.put("priority", 6);
				
				mService.getConnectionController().launchUploader(res);
			}
		}
		
	}

	private void processFeedback(ContentValues result) {
		mService.getRefresher().sendData2TabView(StateMachine.STATE_FEEDBACK_RESULT, result);
	}

	/**
	 * Stores the update details in static PollParameters fields; the broadcast carries only
	 * RespCode, so the details are available only through those statics.
	 */
	private void processCheckUpdate(ContentValues result) {
		PollParameters.sUpdateURL = result.getAsString("URL");
		PollParameters.sMD5 = result.getAsByteArray("MD5");
		PollParameters.sLatestSize = result.getAsLong("ContentSize");
		
		PollParameters.sLatestMajorVersion = result.getAsInteger("VersMajor");
		PollParameters.sLatestMinorVersion = result.getAsInteger("VersMinor");
		PollParameters.sLatestBuildVersion = result.getAsInteger("VersBuild");

		Intent intent = new Intent("torribexActionUpdateVersion");
		intent.putExtra("RespCode", result.getAsInteger("RespCode"));
		mService.sendBroadcast(intent);
	}

	/**
	 * Reports a presence result both to the tab view and by broadcast. It uses the same broadcast
	 * action as processUploadResult, so that action alone does not tell the two apart.
	 */
	private void processUploadStatus(ContentValues result) {
		int code = result.getAsInteger("RespCode");
		Log.d(TAG, "upload status code " + code);
        mService.getRefresher().sendStatus2TabView(code == 0 ? StateMachine.STATE_UPLOADSTATUS_SUCCESS : StateMachine.STATE_UPLOADSTATUS_FAIL);
        Intent intent = new Intent("torribexActionUserInfoUpload");
        intent.putExtra("RespCode", code);
        mService.sendBroadcast(intent);
	}
	
	/**
	 * Always broadcasts that all contacts are synced; RespCode is only logged.
	 */
	private void processInitialSyncContacts(ContentValues result) {
	    Log.d(TAG, "Refresh Resp code " + result.getAsInteger("RespCode"));
        Intent intent = new Intent("torribexCheckUnSyncContacts");
        intent.putExtra("ContactsAllSync", true);
        mService.sendBroadcast(intent);
	}
	
	/**
	 * Uses the same tab-view states as the user-info upload, but its own broadcast action.
	 */
	private void processSignatureUploadResult(ContentValues result) {
		int code = result.getAsInteger("RespCode");
		Log.d(TAG, "upload user code " + code);
        mService.getRefresher().sendStatus2TabView(code == 0 ? StateMachine.STATE_UPLOADUSERINFO_SUCCESS : StateMachine.STATE_UPLOADUSERINFO_FAIL);
        Intent intent = new Intent("torribexActionSignatureUpload");
        intent.putExtra("RespCode", code);
        mService.sendBroadcast(intent);
	}
	

	private void processUploadResult(ContentValues result) {
		int code = result.getAsInteger("RespCode");
		Log.d(TAG, "upload user code " + code);
        mService.getRefresher().sendStatus2TabView(code == 0 ? StateMachine.STATE_UPLOADUSERINFO_SUCCESS : StateMachine.STATE_UPLOADUSERINFO_FAIL);
        Intent intent = new Intent("torribexActionUserInfoUpload");
        intent.putExtra("RespCode", code);
        mService.sendBroadcast(intent);
	}

	/**
	 * A plain send gets one final status update. A chunked send updates progress for the
	 * acknowledged chunk and queues the next one, or marks the message failed. The SMS id, address
	 * and chunk offsets come from the request, while the code, source and date come from the
	 * reply.
	 */
	private void processSendSmsResult(ContentValues result, ContentValues request) {
		int code = result.getAsInteger("RespCode");
		int source = StringUtil.parseNull(result.getAsInteger("SmsSource"));
		String address = request.getAsString("SmsAddress");
		long id = request.getAsLong("SmsId");
		int cmd = request.getAsInteger("CmdNum");
		long sendDate = StringUtil.parseNull(result.getAsLong("SmsDate"));
		Log.d(TAG, "sms response code " + code + " cmd " + cmd + " source " + source + " date " + sendDate + " sms id " + id);
		switch (cmd) {
		case Xms.CMD_MSG_SEND:
			ContentValues cv = new ContentValues();
			cv.put("type", (code == 0) ? Sms.MESSAGE_TYPE_SENT : Sms.MESSAGE_TYPE_FAILED);
			cv.put("source", source);
			// The stored date is replaced only when the server returned a positive date.
			if (sendDate > 0)
			    cv.put("date", sendDate);
			mService.getAllTables().weiSmsTable.update(cv, "_id=?", new String[] {Long.toString(id)});

			Intent intent = new Intent("torribexUpdateSmsStatus");
			intent.putExtra("SmsProgress", code);
			intent.putExtra("SmsAddress", address);
			intent.putExtra("SmsSource", source);
			// SmsId is sent as a one-element array here, whereas the progress broadcast below
			// sends a single long.
			intent.putExtra("SmsId", new long[] {id});
			mService.sendBroadcast(intent);
			break;
		case Xms.CMD_BIGMSG_SEND:
			// The request describes the chunk just acknowledged: OffsetLast is where it ends and
			// ContentSize is the total length.
			int last_offset = request.getAsInteger("OffsetLast");
			int size = request.getAsInteger("ContentSize");
			int smstype = request.getAsInteger("SmsProtocol");
		    Integer duration = StringUtil.parseNull(request.getAsInteger("Duration"));
			if (code == 0) {
                // The stored status column holds the highest offset acknowledged so far; it is 0
                // if the row is missing.
                Cursor oldCur = mService.getAllTables().weiSmsTable.query(new String[]{"status", "body"}, "_id=?", new String[]{Long.toString(id)}, null);
				int progress = 0;
				if(oldCur.moveToFirst()) {
			            progress = oldCur.getInt(0);
				} 
				oldCur.close();
				
				cv = new ContentValues();
				cv.put("source", source);
				// A send is finished when the acknowledged chunk ends at the total, for example
				// OffsetLast 4096 of size 4096. For audio it is also finished as soon as the
				// request carries a positive Duration.
				boolean audioFinished = (smstype == Sms.PROTOCOL_AUDIO && duration > 0);
				boolean bigMsgFinished = (last_offset == size || audioFinished);
				if (bigMsgFinished) {
					cv.put("type", Sms.MESSAGE_TYPE_SENT);
					if (sendDate > 0)
						cv.put("date", sendDate);
				}

				if (audioFinished) {
				    Log.d(TAG, "update sms id " + id + " duration " + duration + " content_size " + request.getAsInteger("ContentSize"));
					cv.put("duration", duration);				    
					cv.put("size", request.getAsInteger("ContentSize"));
				}
				// Status only moves forward: a late ack ending at 4096 when status is already 8192
				// leaves it unchanged.
				if (progress < last_offset)
				    cv.put("status", last_offset);
                // A failed update is logged and swallowed, so the progress broadcast and the next
                // chunk still go out.
                try {
                    mService.getAllTables().weiSmsTable.update(cv, "_id=?", new String[] {Long.toString(id)});
                } catch (Exception e) {
                    Log.e(TAG, "processSendSmsResult()", e);
                    e.printStackTrace();
                }

				intent = new Intent("torribexActionBigMsgProgress");
				intent.putExtra("SmsId", id);
				intent.putExtra("SmsAddress", address);
				intent.putExtra("SmsProgress", last_offset);
				intent.putExtra("ContentSize", size);
				intent.putExtra("SmsProtocol", smstype);
				intent.putExtra("Duration", duration);
				intent.putExtra("SmsSource", source);
				mService.sendBroadcast(intent);

				// Removes the acknowledged chunk's attachment row, matched by message id and end
				// offset, so only unsent chunks remain.
				int d = mService.getAllTables().weiAttTable.delete("attachment_id=? AND offset_last=?", new String[] {Long.toString(id), Integer.toString(last_offset)});
				
				Log.d(TAG, "lastOffset " + last_offset + " size " + size + " progress " + progress + " audioFinish " + audioFinished + " delete count " + d);

				// For audio, the total is re-read from the size column, which was written above
				// once the audio finished.
				if (smstype == Sms.PROTOCOL_AUDIO) {
                    Cursor cur1 = mService.getAllTables().weiSmsTable.query(new String[] {"size"}, "_id=?", new String[] {Long.toString(id)}, null);
				    if (cur1.moveToFirst() && cur1.getCount() > 0) {
				        size = cur1.getInt(0);
				    }
				    cur1.close();
				}
				// A chunk ending at the total resets the offset to 0. For example, size 4096 and
				// OffsetLast 4096 give 0, and the lookup below then seeks a row starting at 0.
				if (last_offset == size)
				    last_offset = 0;

				// A total of 0 also enters the lookup.
				if  (last_offset < size || size == 0)
				{

                    // The next chunk is the row whose offset_first equals the end of the
                    // acknowledged chunk, so an ack ending at 4096 looks for offset_first 4096.
                    Cursor cur = mService.getAllTables().weiAttTable.query(null, "attachment_id=? AND offset_first=?", 
                            new String[] {Long.toString(id), Integer.toString(last_offset)}, null);

				    if(cur.moveToFirst()) {

				        ContentValues res = new ContentValues();

				        // A full send request is rebuilt from the stored row, with PATH derived
				        // from file_name. It is queued at priority 6, and torribexDataPost is
				        // broadcast.
				        res.put("CmdNum", Xms.CMD_BIGMSG_SEND);
				        res.put("ActionType", ActionType.SMS_SEND);
				        res.put("SmsId", id);
				        res.put("SmsProtocol", cur.getInt(cur.getColumnIndex("protocol")));
				        res.put("SmsAddress", address);
				        res.put("SmsSubject", StringUtil.parseNull(cur.getString(cur.getColumnIndex("subject"))));
				        res.put("SmsFileName", cur.getString(cur.getColumnIndex("file_name")));
				        long contentSize = cur.getLong(cur.getColumnIndex("total"));
				        String name = cur.getString(cur.getColumnIndex("file_name"));
				        String newpath = UIUtil.getAudioFilePathFromName(name);
				        int first = cur.getInt(cur.getColumnIndex("offset_first"));
						Log.d(TAG, "Next pkt size " + contentSize + " first " + first + " " + name + " " + newpath);
						
				        res.put("PATH", newpath);
				        res.put("ContentSize", contentSize);
				        res.put("Duration", cur.getInt(cur.getColumnIndex("duration")));
				        res.put("CheckSum", cur.getBlob(cur.getColumnIndex("checksum")));
				        res.put("OffsetFirst", cur.getInt(cur.getColumnIndex("offset_first")));
				        res.put("OffsetLast", cur.getInt(cur.getColumnIndex("offset_last")));
				        res.put("SmsBody", (cur.getBlob(cur.getColumnIndex("body"))));
				        mService.addToPriorityQueue(res, 6);
		                mService.sendBroadcast(new Intent("torribexDataPost"));
				    } else {
				        Log.d(TAG, "Can't find next pkt for offset " + last_offset);
				    }
				    cur.close();
				}
			} else {
				// On failure the message is marked failed and no further chunk is queued; the
				// remaining attachment rows are left in place.
				cv = new ContentValues();
				cv.put("type", Sms.MESSAGE_TYPE_FAILED);				
				mService.getAllTables().weiSmsTable.update(cv, "_id=?", new String[] {Long.toString(id)});

				intent = new Intent("torribexUpdateSmsStatus");
				intent.putExtra("SmsProgress", code);
				intent.putExtra("SmsAddress", address);
				intent.putExtra("SmsId", new long[] {id});
				mService.sendBroadcast(intent);
				
				Log.w(TAG, "send big msg pkt failed: offset last " + last_offset);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets every favorites row to friend 2, then upserts each buddy in the reply with friend 0, so
	 * rows absent from the reply stay at 2. Avatars are queued only when they are new, changed or
	 * missing locally, or when the request asked to clear favorites.
	 */
	private void processFavoritesUpdate(ContentValues result, ContentValues cv) {
	    long before = System.currentTimeMillis();

	    try {
	        // A request without ClearFavorites is treated as false. When it is true, every avatar
	        // id whose length is not one is queued again.
	        Boolean isFavClear = cv.getAsBoolean("ClearFavorites");
	        if (isFavClear == null)
	            isFavClear = false;
            mService.getAllTables().db.beginTransaction();
            
	        // The stored avatars are snapshotted before any row is rewritten, so comparisons use
	        // the values from before this reply.
	        queryAllAvatarInfo();

	        ContentValues cvup = new ContentValues();
	        cvup.put("friend", 2);
	        mService.getAllTables().weiFavsTable.update(cvup, null, null);

            int cnt = result.getAsInteger("FavoritesCount");
            for (int i = 0; i < cnt; ++i) {
                ContentValues favs_cv = new ContentValues();
                long buddyid = result.getAsLong("FavoritesId_" + i);
                
                String display_name = result.getAsString("UserNick_" + i);
                String number = result.getAsString("FavoritesNumber_" + i);
                String sign = result.getAsString("UserSignature_" + i);
                String avatarurl = StringUtil.parseNull(result.getAsString("UserAvatarId_" + i));
                String weiboid = result.getAsString("UserWeiboId_" + i);
                int verifiedtype = result.getAsInteger("UserVerifiedType_" + i);
                String oldAvatarUrl = "";
                String oldAvatarFile = "";
                // A buddy with no stored row leaves both old values empty, so any non-empty avatar
                // id is queued.
                Pair<String, String> p = mAvatarMap.get(buddyid);
                if (p != null) {
                    oldAvatarUrl = StringUtil.parseNull(p.first);
                    oldAvatarFile = StringUtil.parseNull(p.second);
                }
                
				if (avatarurl.length() == 1) {
					if (avatarurl.equals(Integer.toString(1))) {
						favs_cv.put("avatarlocalfile", 1);
					} else if (avatarurl.equals(Integer.toString(2))) {
						favs_cv.put("avatarlocalfile", 2);
					} 
				} else if ((avatarurl.length() > 0 && (oldAvatarFile.length() == 0 || !oldAvatarUrl.equals(avatarurl))) || isFavClear) {
					mAvatarArray.add(new Pair<String, String>(weiboid, avatarurl));
				}
				favs_cv.put("nick", display_name);
                    
				favs_cv.put("accountid", buddyid);
				favs_cv.put("phoneno", number);
				favs_cv.put("verifiedtype", verifiedtype);
				// verified is 0 only when verifiedtype is 65535, and 1 for any other value.
				favs_cv.put("verified", (verifiedtype != 65535) ? 1 : 0);
				favs_cv.put("verifiedreason", "");
				String nickname = display_name;
				if (nickname != null) {
					favs_cv.put("name", nickname);
					} else {
					favs_cv.put("name", "");
				}
				// The number feeds the name lookup for the pinyin part only; the appended name
				// part gets an empty number.
				favs_cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(TableCollection.getContactName(display_name, nickname, number)) + TableCollection.getContactName(display_name, nickname, ""));

				favs_cv.put("signature", sign);
				favs_cv.put("status", result.getAsInteger("UserStatus_" + i));
				favs_cv.put("statustext", result.getAsString("UserStatusText_" + i));

				favs_cv.put("avatarurl", avatarurl);

				favs_cv.put("friend", 0);

                Cursor acur = mService.getAllTables().weiFavsTable.query(new String[] {"accountid"}, "weiboid=?", new String[] {weiboid}, null);

                if (acur.getCount() == 0) {
                    favs_cv.put("weiboid", weiboid);
                    mService.getAllTables().weiFavsTable.insert(favs_cv);
                } else {
                    mService.getAllTables().weiFavsTable.update(favs_cv, "weiboid=?", new String[] {weiboid});
                }

                acur.close();
            }

            mService.getAllTables().db.setTransactionSuccessful();
            
            Log.d(TAG, "update favorites list: " + (System.currentTimeMillis() - before)/1000.0 + " seconds" + " count " + cnt);

            Intent intent = new Intent("torribexActionChangeFavorites");
            mService.sendBroadcast(intent);

            if (mService.sm.getViewState() == StateMachine.STATE_IMPORTING) {
                mService.getRefresher().sendStatus2TabView(StateMachine.STATE_THREADS);
                } else {
                mService.sendBroadcast(new Intent("torribexFavoritesRefresh"));
            }
            
            mService.getRefresher().sendStatus2TabView(StateMachine.STATE_REFRESH_UNREAD_SMS);
            
            for (Pair<String, String> p : mAvatarArray) {
                String weiboId = p.first;
                String avatarUrl = p.second;
                ContentValues res = new ContentValues();
                
                res.put("ActionType", ActionType.DOWNLOAD_AVATAR);
                res.put("UserWeiboId", weiboId);
                res.put("UserAvatarId", avatarUrl);
                res.put("priority", 6);
                
                // Favorites avatars go through launchAvatarDownloader, while recent buddies use
                // launchUploader.
                mService.getConnectionController().launchAvatarDownloader(res);
            }
            
	    } finally {
	        mService.getAllTables().db.endTransaction();
	    }
	}

	/**
	 * Loads the accountid, avatarurl and avatarlocalfile of every favorites row into mAvatarMap,
	 * and a later row with the same accountid replaces an earlier one. On an empty table
	 * moveToFirst leaves the cursor after the last row, so the loop body never runs.
	 */
	private void queryAllAvatarInfo() {
	    Cursor cur = mService.getAllTables().weiFavsTable.query(new String[] {"accountid", "avatarurl", "avatarlocalfile"}, null, null, null);
	    cur.moveToFirst();
	    while (!cur.isAfterLast()) {
	        Long id = cur.getLong(0);
	        String url = cur.getString(1);
	        String localFile = cur.getString(2);
	        mAvatarMap.put(id, new Pair<String, String>(url, localFile));
	        cur.moveToNext();
	    }
        cur.close();
    }

    private void queryAllContactsName(ContentValues result) {
		int cnt = result.getAsInteger("FavoritesCount");
		for (int i = 0; i < cnt; ++i) {
			String number = result.getAsString("FavoritesNumber_" + i);
			Log.d(TAG, "queryAllContatcsName number " + number);
			String displayname = this.getContactName(number);
			mDisplayNameMap.put(number, displayname);
		}
	}

	private String getContactName(String phoneNumber)  {
		String displayName = "";
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cur = mService.getContentResolver().query(uri, new String[] {"display_name"}, null, null, null);
		if (cur.moveToFirst()) {
			displayName = cur.getString(0);
		}
		cur.close();
		return displayName;
	}

}
