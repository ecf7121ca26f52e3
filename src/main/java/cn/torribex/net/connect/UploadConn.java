package cn.torribex.net.connect;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import cn.torribex.contacts.Sms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.receiver.ActionType;
import cn.torribex.service.StateMachine;
import cn.torribex.service.TorribexService;
import cn.torribex.table.PriorityComparator;
import cn.torribex.utils.UIUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.PriorityQueue;

/**
 * Transfer thread with its own priority queue: uploads, downloads and the HTTP requests of the
 * chat, favourites and settings screens, dispatched by ActionType.
 */
public class UploadConn extends Thread {
	private static final String TAG = "UploadConn";

	/** A file's download link is this prefix followed by the file's id. */
	public static String DM_GET_FILE_URL = "";

	private TorribexService mService = null;
	private PriorityQueue<ContentValues> mPrioQueue = new PriorityQueue<ContentValues>(20, new PriorityComparator());

	public UploadConn(TorribexService service) {
		mService = service;
		DM_GET_FILE_URL = base() + "/file/";
	}

	/** The transfers go to the Xms server's host and port, as plain HTTP. */
	private static String base() {
		return "http://" + XmsConn.XMS_HOST + ":" + XmsConn.XMS_PORT;
	}

	/**
	 * Sends one transfer: a GET of /api/<ActionType> with the given keys as its query, or a POST
	 * of upload when it is not null. Returns the answer's bytes, or null when it failed.
	 */
	private byte[] request(int actionType, ContentValues keys, byte[] upload) throws IOException {
		StringBuilder url = new StringBuilder(base()).append("/api/").append(actionType).append('?');
		for (String key : keys.keySet()) {
			url.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(keys.get(key)), "UTF-8")).append('&');
		}
		return fetch(url.toString(), upload);
	}

	/** Reads the whole answer of one HTTP request; null for a status other than 200. */
	private static byte[] fetch(String url, byte[] upload) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(XmsConn.CONNECT_TIME_OUT);
			if (upload != null) {
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(upload.length);
				conn.getOutputStream().write(upload);
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	public synchronized boolean addToPriorityQueue(ContentValues cv, int prio) {
		cv.put("priority", prio);
		cv.put("IsProcessing", 0);
		cv.put("EnqueueTimeStamp", System.currentTimeMillis());
		return mPrioQueue.offer(cv);
	}

	/**
	 * A new thread is started; one that is waiting on the queue is woken. The run loop checks the
	 * queue under the same lock before it waits, so no entry is missed.
	 */
	public void startSendData() {
		synchronized (this) {
			switch (getState()) {
			case NEW:
				start();
				break;
			case WAITING:
				notify();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				ContentValues cv;
				synchronized (this) {
					while (mPrioQueue.isEmpty())
						wait();
					cv = mPrioQueue.poll();
				}
				int actionType = cv.getAsInteger("ActionType");
				switch (actionType) {
				case ActionType.SEARCH_FAV_NUMBER:
					searchFav(cv);
					break;
				case ActionType.DOWNLOAD_AVATAR:
				case ActionType.GET_PROFILE_AVATAR:
					downloadAvatar(cv, actionType == ActionType.GET_PROFILE_AVATAR);
					break;
				case ActionType.UPLOAD_AVATAR:
					uploadAvatar(cv);
					break;
				case ActionType.GET_DM_LIST:
				case ActionType.GET_DM_CONVERSATION:
					directMessages(cv, actionType);
					break;
				case ActionType.DOWNLOAD_ATTACHMENT:
					downloadAttachment(cv);
					break;
				case ActionType.DOWNLOAD_THUMBNAIL:
					downloadThumbnail(cv);
					break;
				default:
					Log.w(TAG, "run(): unsolved action type " + actionType + ", dropped");
					break;
				}
			} catch (Throwable t) {
				ErrLog.getInstance().e(TAG, "run", t);
			}
		}
	}

	/**
	 * Transfers 41 (the threads list's recent chats) and 43 (a chat's earlier messages): the server's
	 * JSON goes to GetDmUserList as user_list (update 42), or to GetDmMessageList as direct_messages
	 * with the chat's SmsAddress and ismore (update 41). A failed 43 still reaches GetDmMessageList,
	 * which then tells the chat that nothing came.
	 */
	private void directMessages(ContentValues cv, int actionType) {
		byte[] json = null;
		try {
			json = request(actionType, cv, null);
		} catch (IOException e) {
			Log.w(TAG, "transfer " + actionType + " failed", e);
		}
		ContentValues res = new ContentValues();
		if (actionType == ActionType.GET_DM_LIST) {
			if (json != null) {
				res.put("user_list", new String(json, StandardCharsets.UTF_8));
				mService.muhandler.handleUpdate(42, mService, res);
			}
		} else {
			res.put("direct_messages", json == null ? null : new String(json, StandardCharsets.UTF_8));
			res.put("SmsAddress", cv.getAsString("SmsAddress"));
			res.put("ismore", cv.getAsBoolean("ismore"));
			mService.muhandler.handleUpdate(41, mService, res);
		}
	}

	/**
	 * Transfer 44: the file AttchId (DM_GET_FILE_URL + id) of a message that came with the recent
	 * chats or earlier messages is kept in the image folder and becomes the message's body; the chat
	 * hears the end (torribexChatsBoxRefresh, category 4), without a body when it failed.
	 */
	private void downloadAttachment(ContentValues cv) {
		String lid = cv.getAsString("SmsId");
		Cursor c = mService.getAllTables().weiSmsTable.query(new String[] { "protocol" }, "_id=?", new String[] { lid }, null);
		int protocol = c.moveToFirst() ? c.getInt(0) : 1;
		c.close();
		byte[] data = null;
		try {
			data = fetch(DM_GET_FILE_URL + cv.getAsString("AttchId"), null);
		} catch (IOException e) {
			Log.w(TAG, "download " + cv.getAsString("AttchId") + " failed", e);
		}
		String path = data == null ? null
				: UIUtil.saveBytesToSDCard(data, cv.getAsString("AttchId") + Sms.getProtocolSuffix(protocol), false);
		Intent intent = new Intent("torribexChatsBoxRefresh");
		intent.putExtra("torribexParActionCategory", 4);
		intent.putExtra("SmsId", cv.getAsLong("SmsId"));
		intent.putExtra("SmsAddress", cv.getAsString("SmsAddress"));
		intent.putExtra("SmsBody", path);
		intent.putExtra("IsFinish", true);
		if (path != null) {
			ContentValues values = new ContentValues();
			values.put("body", path);
			values.put("status", data.length);
			mService.getAllTables().weiSmsTable.update(values, "_id=?", new String[] { lid });
			intent.putExtra("SmsProgress", (long) data.length);
			intent.putExtra("ContentSize", (long) data.length);
		}
		mService.sendBroadcast(intent);
	}

	/**
	 * Transfer 46: the thumbnail (a link, or a file id after DM_GET_FILE_URL) of a picture that came
	 * with the recent chats or earlier messages is kept as the file that the message's thumbnail
	 * names; torribexActionThumnailDownloadFinish tells the chat to redraw it.
	 */
	private void downloadThumbnail(ContentValues cv) throws IOException {
		String thumb = cv.getAsString("thumb");
		byte[] data = fetch(thumb.startsWith("http") ? thumb : DM_GET_FILE_URL + thumb, null);
		if (data == null) {
			Log.w(TAG, "no thumbnail " + thumb);
			return;
		}
		ContentValues values = new ContentValues();
		values.put("thumbnail", UIUtil.saveThumbToSDCard(data, "jpg"));
		mService.getAllTables().weiSmsTable.update(values, "_id=?", new String[] { cv.getAsString("SmsId") });
		Intent intent = new Intent("torribexActionThumnailDownloadFinish");
		intent.putExtra("SmsId", cv.getAsLong("SmsId"));
		intent.putExtra("SmsAddress", cv.getAsString("SmsAddress"));
		mService.sendBroadcast(intent);
	}

	/**
	 * Transfer 29: the person with the id UserGlobalContactId, answered as the JSON user that
	 * GetSearchFavInfo reads. No such person (404) is shown as a failed search.
	 */
	private void searchFav(ContentValues cv) {
		byte[] user;
		try {
			user = request(ActionType.SEARCH_FAV_NUMBER, cv, null);
		} catch (IOException e) {
			mService.sendBroadcast(new Intent("torribexActionNetworkFail"));
			return;
		}
		if (user == null) {
			Intent intent = new Intent("torribexActionSearchResultsShow");
			intent.putExtra("RespCode", 1);
			mService.sendBroadcast(intent);
		} else {
			ContentValues res = new ContentValues();
			res.put("user", new String(user, StandardCharsets.UTF_8));
			mService.muhandler.handleUpdate(29, mService, res);
		}
	}

	/**
	 * Transfer 32: uploads the cropped picture at UserAvatarPath as the own avatar. The server
	 * answers the avatar's new id; the picture is kept as the own avatar file and the profile
	 * screens are told by torribexChangeMyselfAvatar and torribexActionProfileAvatarChange. The
	 * main screen's uploading dialog is closed by status 16, or 17 when the upload failed.
	 */
	private void uploadAvatar(ContentValues cv) throws IOException {
		File picture = new File(cv.getAsString("UserAvatarPath"));
		byte[] data = new byte[(int) picture.length()];
		InputStream in = new FileInputStream(picture);
		try {
			new DataInputStream(in).readFully(data);
		} finally {
			in.close();
		}
		ContentValues keys = new ContentValues();
		keys.put("SessionID", XmsConn.getSessionId());
		byte[] id = null;
		try {
			id = request(ActionType.UPLOAD_AVATAR, keys, data);
		} catch (IOException e) {
			Log.w(TAG, "transfer 32 failed", e);
		}
		if (id == null) {
			mService.sendBroadcast(new Intent("torribexActionNetworkFail"));
			mService.getRefresher().sendStatus2TabView(StateMachine.STATE_UPLOADUSERINFO_FAIL);
			return;
		}
		File file = UIUtil.getSavedThumbFileInImageDir(Long.parseLong(XmsConn.getWeiboId()));
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		mService.mUserInfo.edit().putString("UserAvatarId", new String(id, StandardCharsets.UTF_8))
				.putString("UserAvatarPath", file.getAbsolutePath()).commit();
		mService.sendBroadcast(new Intent("torribexChangeMyselfAvatar"));
		mService.sendBroadcast(new Intent("torribexActionProfileAvatarChange"));
		mService.getRefresher().sendStatus2TabView(StateMachine.STATE_UPLOADUSERINFO_SUCCESS);
	}

	/**
	 * Transfers 33 (a favourite's avatar) and 38 (the account's own): fetches UserAvatarId, a link
	 * or a file id, keeps it as <weibo id>.jpg and tells the screens by torribexChangeAvatar.
	 */
	private void downloadAvatar(ContentValues cv, boolean own) throws IOException {
		String weiboid = cv.getAsString("UserWeiboId");
		String avatar = cv.getAsString("UserAvatarId");
		byte[] data = fetch(avatar.startsWith("http") ? avatar : DM_GET_FILE_URL + avatar, null);
		if (data == null) {
			Log.w(TAG, "no avatar " + avatar + " for " + weiboid);
			return;
		}
		File file = UIUtil.getSavedThumbFileInImageDir(Long.parseLong(weiboid));
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		String path = file.getAbsolutePath();
		if (own) {
			mService.mUserInfo.edit().putString("UserAvatarPath", path).commit();
		} else {
			ContentValues values = new ContentValues();
			values.put("avatarlocalfile", path);
			mService.getAllTables().weiFavsTable.update(values, "weiboid=?", new String[] { weiboid });
		}
		Intent intent = new Intent("torribexChangeAvatar");
		intent.putExtra("UserWeiboId", weiboid);
		intent.putExtra("UserAvatarId", path);
		mService.sendBroadcast(intent);
	}
}
