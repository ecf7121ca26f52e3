/*
 * Refreshes one favorites row from a result holding a favorites number, a user nick and an avatar
 * url. It reads the stored name and avatar url for that weiboid and compares each with the new
 * value. A changed name rewrites the nick, name and pinyin columns and broadcasts
 * torribexActionFavNickUpdate. A changed url queues an avatar download through the connection
 * controller. When no row matches, nothing is written, and any throwable is logged through ErrLog.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cn.torribex.error.log.ErrLog;
import cn.torribex.net.connect.XmsConn;
import cn.torribex.table.TableCollection;
import cn.torribex.utils.HanziToPinyin;

public class FavAvatarRefresh extends UpdateRunnable implements Runnable {
	private static final String TAG = "FavAvatarRefresh";
	public FavAvatarRefresh(int cmd, ContentValues res, Context ct) {
		super(ct,res);

	}

	@Override
	public void run() {
		try{
			String weiboid = mResult.getAsString("FavoritesNumber");
			String avatarurl = mResult.getAsString("UserAvatarId");
			String nick = mResult.getAsString("UserNick");
			Log.d(TAG,"Favorites Avatar Refresh weiboid "+weiboid+" avatarurl "+avatarurl);
			// The projection order name, avatarurl is what lets the reads below use indices 0 and
			// 1.
			Cursor cur= mService.getAllTables().weiFavsTable.query(new String[]{"name","avatarurl"}, "weiboid=?", new String[]{weiboid}, null);
			if(cur.moveToFirst()){
				String oldname = cur.getString(0);
				String oldavatarurl = cur.getString(1);
				// A stored name or avatar url may be null, so both are compared null-safely.
				if(!TextUtils.equals(oldname, nick)){
					ContentValues cv = new ContentValues();
					cv.put("nick", nick);
					cv.put("name", nick);
					// The pinyin column is the getPinyin form of the contact name with the contact
					// name itself appended after it.
					cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(TableCollection.getContactName(nick, nick, "")) + TableCollection.getContactName(nick, nick, ""));
					// Nick, name and pinyin all take the new value so the columns stay in step.
					int updateCount = mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[]{weiboid});
					Log.d(TAG,"Fav Nick Refresh "+nick+" updateCount "+updateCount);
					mService.sendBroadcast(new Intent("torribexActionFavNickUpdate"));
				}
				if(!TextUtils.equals(oldavatarurl, avatarurl)){
					Log.d(TAG,"Fav Avatar Refresh url "+avatarurl);
			    	ContentValues res = new ContentValues();
					// Action type is 38 when the favorite is the account's own id from
					// XmsConn.getWeiboId(), otherwise 33.
					res.put("ActionType", weiboid.equals(XmsConn.getWeiboId())?38:33);
					res.put("UserWeiboId", weiboid);
					res.put("UserAvatarId", avatarurl);
					res.put("priority", 6);
					mService.getConnectionController().launchAvatarDownloader(res);
				}
				
			}
			cur.close();
		}catch(Throwable t){
			ErrLog.getInstance().e(TAG, "run", t);
		}
	}
}
