/*
 * Turns one user profile, stored as JSON text under "user" in mResult, into local state. If the
 * profile's id matches XmsConn.getWeiboId(), the fields go into the mUserInfo preferences and an
 * avatar upload may be queued. Otherwise the profile is inserted or updated in weiFavsTable by
 * weiboid, an avatar download may be queued, and a "torribexActionSearchResultsShow" broadcast
 * carries the fields. The whole run sits inside one catch, so any missing key or parse failure is
 * logged and the run ends early.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import cn.torribex.error.log.ErrLog;
import cn.torribex.net.connect.XmsConn;
import cn.torribex.parser.Unpack;
import cn.torribex.table.TableCollection;
import cn.torribex.utils.HanziToPinyin;
import cn.torribex.utils.StringUtil;
import cn.torribex.utils.UIUtil;

import org.json.JSONObject;

public class GetSearchFavInfo extends UpdateRunnable implements Runnable {
	private static final String TAG = "GetSearchFavInfo";

	public GetSearchFavInfo(int cmd, ContentValues res, Context ct) {
		super(ct,res);
	}

	public void run() {
		try{
		//get profile data if it is wrong that favid just ignore it and do nothing.
			String jsonstr = mResult.getAsString("user");
			JSONObject user = new JSONObject(jsonstr);
			String jid = user.getString("id");
			String name = user.getString("name");
			String location = StringUtil.parseNull(user.getString("province")
					+ " " + user.getString("city"));
			String intro = StringUtil
					.parseNull(user.getString("description"));
			int gender = Unpack
					.getGender(user.getString("gender"));
			String avatar = user.getString("avatar_large");
			boolean following = user.getBoolean("following");
			boolean follow_me = user.getBoolean("follow_me");
			int online = user.getInt("online_status");

			boolean verifiedbl = user.getBoolean("verified");
			// Stored as 1 or 0 because the preferences and table columns hold an int, not a
			// boolean.
			int verified = (verifiedbl) ? 1 : 0;
			int verifiedtype = user.getInt("verified_type");
			String verifiedReason = user.getString("verified_reason");

			int relation = Unpack.getRelation(
					following, follow_me);
			// torribex_id and sign may be JSON null, so they are read only when present, falling back
			// to 0 and "".
			long vliaoid = 0;
			if (!user.isNull("torribex_id"))
				vliaoid = user.getLong("torribex_id");
			String sign = "";
			if (!user.isNull("sign"))
				sign = user.getString("sign");
			if (jid.equals(XmsConn.getWeiboId())) {
				//deal with the information about me
				Log.d(TAG, "Get Profile nick  " + name + " sign " + sign
						+ " gender " + gender + " avatarurl " + avatar);
				
				String oldavatarurl = mService.mUserInfo.getString(
						"UserAvatarId", "");
				String oldavatarfile = mService.mUserInfo.getString("UserAvatarPath",
						"");

				// Each field gets its own editor and synchronous commit, so earlier fields stay
				// saved even if a later put fails.
				mService.mUserInfo.edit().putString("UserNick", name)
						.commit();
				mService.mUserInfo.edit()
						.putString("UserSignature", sign).commit();
				mService.mUserInfo.edit().putString("UserCity", location)
						.commit();
				mService.mUserInfo.edit().putString("UserNote", intro)
						.commit();
				mService.mUserInfo.edit()
						.putString("UserAvatarId", avatar).commit();
				mService.mUserInfo.edit().putInt("UserGender", gender)
						.commit();
				mService.mUserInfo.edit()
						.putInt("UserVerified", verified).commit();
				mService.mUserInfo.edit()
						.putString("UserVerifiedReason", verifiedReason).commit();
				mService.mUserInfo.edit()
						.putInt("UserVerifiedType", verifiedtype).commit();
				// refresh my avatar when it changed or the local file is gone
				if(!oldavatarurl.equals(avatar) || !UIUtil.isFileExists(oldavatarfile)){
					ContentValues res = new ContentValues();
					res.put("ActionType", 38);
					// The upload request names the account from mRunnings, not jid, although the
					// two matched above.
					res.put("UserWeiboId", mService.mRunnings.getString("UserWeiboId", ""));
					res.put("UserAvatarId", avatar);
					res.put("priority", 6);
					mService.getConnectionController().launchUploader(res);
				}

			} else {
				Intent intent = new Intent(
						"torribexActionSearchResultsShow");
				intent.putExtra("RespCode", 0);
				ContentValues cv = new ContentValues();
				cv.put("name", name);
				cv.put("nick", name);
				cv.put("address", location);
				cv.put("intro", intro);
				cv.put("pinyin", HanziToPinyin.getInstance()
						.getPinyin(TableCollection.getContactName(name, name, ""))
						+ TableCollection.getContactName(name, name, ""));
				cv.put("gender", gender);
				cv.put("avatarurl", avatar);
				cv.put("friend", relation);
				cv.put("status", online);
				cv.put("signature", sign);
				cv.put("accountid", vliaoid);
				cv.put("verified", verified);
				cv.put("verifiedtype", verifiedtype);
				cv.put("verifiedreason", verifiedReason);

				Log.d(TAG, "name " + name + " location " + location
						+ " intro " + intro + " gender " + gender + " avatar "
						+ avatar);
				Log.d(TAG, "weiboid " + jid + " following " + following
						+ " follow_me " + follow_me);

				// Lookup by weiboid decides between insert and update; weiboid is only added to cv
				// for the insert because the update's where clause already fixes it.
				Cursor cur = mService.getAllTables().weiFavsTable.query(null, "weiboid"
						+ "=?", new String[]{jid},
								null);
				// These stay "" for a new row, so a new contact counts as having no local avatar
				// file.
				String oldavatarurl = "";
				String oldavatarfile = "";
				if(cur.getCount() == 0){
					cv.put("weiboid", jid);
					mService.getAllTables().weiFavsTable.insert(cv);
				}else {
					// Only the first matching row supplies the old avatar values, while the update
					// below changes every matching row.
					if(cur.moveToFirst()){
						oldavatarurl = cur.getString(cur.getColumnIndex("avatarurl"));
						oldavatarfile = cur.getString(cur.getColumnIndex("avatarlocalfile"));
					}
					mService.getAllTables().weiFavsTable.update(cv, "weiboid"
								+ "=?",new String[]{jid});
				}
				cur.close();
				
				intent.putExtra("FavoritesId", vliaoid);
				intent.putExtra("UserNick", name);
				intent.putExtra("UserSignature", sign);
				intent.putExtra("UserGender", gender);
				intent.putExtra("UserCity", location);
				intent.putExtra("UserNote", intro);
				// This is the path stored before this run and may be "", since any download queued
				// below has not finished yet.
				intent.putExtra("UserAvatarPath", oldavatarfile);
				intent.putExtra("UserWeiboId", jid);
				intent.putExtra("UserRelation", relation);
				intent.putExtra("UserVerified", verified);
				intent.putExtra("UserVerifiedType", verifiedtype);
				intent.putExtra("UserVerifiedReason", verifiedReason);
				intent.putExtra("ContactFullName", name);
				// A non-numeric id throws NumberFormatException here, after the table write but
				// before the broadcast, so the row is saved and no intent is sent.
				intent.putExtra("UserAvatarId", Long.parseLong(jid));
				intent.putExtra("FavoritesNumber", jid);
				intent.putExtra("UserStatus", online);
				intent.putExtra("IsFavoriteAlready", relation == 0);
				// Example: avatar "u2", stored url "u1", stored file "a.jpg" gives a download
				// because the URL changed. Avatar "u1" with the same url and file gives none. An
				// empty avatar never triggers a download.
				if (avatar.length()>0&&(oldavatarfile.length() == 0 || !oldavatarurl.equals(avatar))) {
					ContentValues res = new ContentValues();
					res.put("ActionType", 33);
					res.put("UserWeiboId", jid);
					res.put("UserAvatarId", avatar);
					res.put("priority", 6);
					mService.getConnectionController().launchAvatarDownloader(res);
				}
				mService.sendBroadcast(intent);
				
			}
		}catch (Throwable t){
			ErrLog.getInstance().e(TAG, "run", t);
		}
	}
}
