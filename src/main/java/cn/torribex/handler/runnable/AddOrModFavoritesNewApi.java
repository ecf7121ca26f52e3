/*
 * Task that upserts a batch of favorites into weiFavsTable, keyed by weibo id, inside one database
 * transaction. It reads indexed keys such as "UserNick_i" for i from 0 to FavoritesCount minus
 * one. It then queues one avatar upload per entry and broadcasts the names of newly inserted
 * favorites. Only then does it mark the transaction successful. Any throwable is logged, and the
 * transaction ends without that mark, so the batch is rolled back.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.Pair;

import cn.torribex.error.log.ErrLog;
import cn.torribex.table.TableCollection;
import cn.torribex.utils.HanziToPinyin;

import java.util.ArrayList;

public class AddOrModFavoritesNewApi extends AddOrModContacts{
	
	private static final String TAG = "AddOrModFavoritesNewApi";
	
	private ArrayList<Pair<String, String>> mAvatarArray = new ArrayList<Pair<String, String>>();
	
	@Override
	public void run() {
		Log.d(TAG, "Add Or Mod Favorites!");
		try{
		  //fill favorites
		  mService.getAllTables().db.beginTransaction();
		  ContentValues result = mResult;
		  // The value is unboxed, so a missing count throws a NullPointerException. The catch
		  // below logs it, and nothing is committed.
		  int count = result.getAsInteger("FavoritesCount");
		  StringBuffer newFavsName = new StringBuffer("");
		  int insertCount = 0;
		  for(int i = 0; i < count; i++){
			ContentValues cv = new ContentValues();
			long accountId = result.getAsLong("FavoritesId_" + i);
			String gid = result.getAsString("UserGlobalContactId_" + i);
			String nick = result.getAsString("UserNick_" + i);
			String sign = result.getAsString("UserSignature_" + i);
			String avatarid = result.getAsString("UserAvatarId_" + i);
			cv.put("accountid", accountId);
			cv.put("nick", nick);
			cv.put("name", nick);
			// The stored pinyin value is the pinyin of the display name followed by the name
			// itself.
			cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(TableCollection.getContactName(nick, nick, "")) + TableCollection.getContactName(nick, nick, ""));
			cv.put("signature", sign);
			cv.put("avatarurl", avatarid);
			cv.put("friend", 0);
			// Every entry gets an avatar task, whether it is updated or inserted.
			mAvatarArray.add(new Pair<String, String>(gid, avatarid));
			Cursor cur = mService.getAllTables().weiFavsTable.query(new String[] {"weiboid"}, "weiboid=?", new String[] { gid }, null);
			int found = cur.getCount();
			cur.close();
			// On update the key column is not put into cv, because the row already carries it.
			if (found > 0)
			{ // if weibo id already exists, update it
				mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[] { gid });
			}
			else
			{ // else insert into table
				insertCount++;
				// Names are joined with a trailing space each. For example, inserting "A" and "B"
				// gives "A B ".
				newFavsName.append(nick + " ");
				cv.put("weiboid", gid);
				mService.getAllTables().weiFavsTable.insert(cv);
			}
			Log.d(TAG, (found > 0 ? "update" : "insert") + " " + gid + " " + nick + " finish ");
		  }
		  
		  for(Pair<String, String> item : mAvatarArray){
			  //add upload task
			  String weiboId = item.first;
			  String avatarurl = item.second;
			  ContentValues res = new ContentValues();
	 		  res.put("ActionType", 33);
			  res.put("UserWeiboId", weiboId);
			  res.put("UserAvatarId", avatarurl);
			  res.put("priority", 6);
			  mService.getConnectionController().launchUploader(res);
		  }
		  
		  if(insertCount > 0){
			  //add new favs push
			  Intent intent = new Intent("torribexActionNewFavPush");
			  intent.putExtra("StatusNewFavorites", true);
			  intent.putExtra("ContactFullName", newFavsName.toString());
			  // send intent
			  mService.sendBroadcast(intent);	     
		  }
		  
		  //commit the transaction
		  mService.getAllTables().db.setTransactionSuccessful();
		}catch (Throwable t) {
		  ErrLog.getInstance().e(TAG, "run", t);
		}finally{
		  // Runs on success and failure alike; changes are kept only if setTransactionSuccessful
		  // was reached.
		  mService.getAllTables().db.endTransaction();
		}		
	}

}
