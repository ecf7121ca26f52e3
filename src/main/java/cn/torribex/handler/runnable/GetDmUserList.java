/*
 * Stores the direct-message user list, where each entry pairs a user object with that user's
 * direct_messages. In one transaction, entries are walked from last to first. Each user is
 * inserted into or updated in the favorites table by weiboid, and its messages are stored with the
 * same per-message rules as GetDmMessageList: global_id deduplication and a thumbnail download for
 * new image rows. An avatar download with action type 33 is then queued for the user. The finally
 * block ends the transaction and either updates the tab view when the view state is 12 or
 * broadcasts torribexThreadsShow.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import cn.torribex.contacts.Sms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.net.connect.UploadConn;
import cn.torribex.net.connect.XmsConn;
import cn.torribex.parser.Unpack;
import cn.torribex.table.DBConst;
import cn.torribex.table.TableCollection;
import cn.torribex.utils.HanziToPinyin;
import cn.torribex.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDmUserList extends UpdateRunnable implements Runnable {
	private static final String TAG = "GetDmUserList";
	public GetDmUserList(int cmd, ContentValues res, Context ct) {
		super(ct,res);
	}

	@Override
	public void run() {
		try{
			mService.getAllTables().db.beginTransaction();
			String jsonStr = mResult.getAsString("user_list");
			JSONObject jsobject=new JSONObject(jsonStr);
	    	JSONArray jarray = jsobject.getJSONArray("user_list");
			int usercount = jarray.length();
			Log.d(TAG,"user list size "+usercount);

			JSONObject jso,jsuser,message;
			JSONArray attrinfos,messageslist;
			for(int i=usercount-1;i>=0;--i){
				jso = jarray.getJSONObject(i);
		    	jsuser = jso.getJSONObject("user");
		    	
		    	String weiboid = jsuser.getString("id");
		    	String name = StringUtil.parseNull(jsuser.getString("name"));
		    	// Province and city are joined with one space before parseNull is applied to the
		    	// joined string.
		    	String location = StringUtil.parseNull(jsuser.getString("province")+" "+jsuser.getString("city"));
		    	String intro = StringUtil.parseNull(jsuser.getString("description"));
		    	String gender = jsuser.getString("gender");
		    	String avatar = jsuser.getString("avatar_large");
		    	boolean following =  jsuser.getBoolean("following");
		    	boolean follow_me = jsuser.getBoolean("follow_me");
		    	boolean verified = jsuser.getBoolean("verified");
		    	int verifiedtype = jsuser.getInt("verified_type");
		    	String verifiedReason = jsuser.getString("verified_reason");
		    	int online = jsuser.getInt("online_status");
		    	ContentValues cv = new ContentValues();
		    	cv.put("name", name);
		    	cv.put("nick", name);
		    	cv.put("address", location);
		    	cv.put("intro", intro);
		    	cv.put("verified",verified?1:0);
		    	cv.put("verifiedtype",verifiedtype);
		    	cv.put("verifiedreason",verifiedReason);
		    	// Same pinyin form as the favorites refresh: the getPinyin output followed by the
		    	// contact name.
		    	cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(TableCollection.getContactName(name, name, ""))+TableCollection.getContactName(name, name, ""));
		    	cv.put("gender", Unpack.getGender(gender));
		    	cv.put("avatarurl", avatar);
		    	cv.put("status", online);
		    	
		    	Log.d(TAG,"name "+name+" location "+location+" intro "+intro+" gender "+gender+" avatar "+avatar);
		    	
		    	Log.d(TAG,"weiboid "+weiboid+" following "+following+" follow_me "+follow_me);
		    	Cursor cur = mService.getAllTables().weiFavsTable.query(null, "weiboid=?", new String[]{weiboid}, null);
		    	// weiboid and the friend relation are written only on insert; an existing row
		    	// keeps its stored relation and gets only the profile columns updated.
		    	if(cur.getCount()==0){
		    		cv.put("weiboid", weiboid);
		    		cv.put("friend", Unpack.getRelation(following, follow_me));
		    		mService.getAllTables().weiFavsTable.insert(cv);
		    	}
		    	else{
		    		mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[]{weiboid});
		    	}
		    	cur.close();

		    	// This reads the same entry already held in jso.
		    	messageslist = jarray.getJSONObject(i).getJSONArray("direct_messages");
				for(int j=messageslist.length()-1;j>=0;--j){
			    	message = messageslist.getJSONObject(j);
			    	long gid = message.getLong("id");
			    	// Seconds to milliseconds, so 1000 becomes 1000000.
			    	long timestamp = message.getLong("created_at")*1000;
			    	String body = message.getString("text");
			    	String mid = message.getString("mid");
			    	String number = message.getString("sender_id");
			    	String protocol = message.getString("type");
			    	int proto = Sms.getProtocol(protocol);
			    	String thumbnail = "";
			    	int type = Sms.MESSAGE_TYPE_INBOX;
			    	// Sent messages take the recipient as address, so every row is keyed by the
			    	// other party's id.
			    	if(number.equals(XmsConn.getWeiboId()))
			    		type = Sms.MESSAGE_TYPE_SENT;
			    	if(number.equals(XmsConn.getWeiboId()))
			    		number = message.getString("recipient_id");
			    	attrinfos = message.getJSONArray("att_infos");
			    	// cv still holds the user's profile columns; clearing it keeps them out of the
			    	// message row.
			    	cv.clear();
			    	// Attachment handling matches GetDmMessageList: text only, a single file with
			    	// subject, size and thumbnail, or several files joined as PROTOCOL_OTHERS
			    	// download links.
			    	switch(attrinfos.length()){
			    	case 0:
			    		cv.put("body", body);
			    		break;
			    	case 1:
			    		JSONObject attr = attrinfos.getJSONObject(0);
			    		String fid =  attr.getString("fid");
			        	long size =  attr.getLong("size");
			        	name = attr.getString("name");
			        	thumbnail = attr.getString("thumbnail");
			        	cv.put("flag", DBConst.FLAG_NOT_DOWNLOAD);
			        	
			        	// As in GetDmMessageList, the link shows the attachment's name.
			        	cv.put("body", proto==Sms.PROTOCOL_OTHERS?Sms.getDownloadHtml(UploadConn.DM_GET_FILE_URL+fid, name,size):fid);
			        	cv.put("subject", body);
			        	cv.put("size",size);
			        	cv.put("thumbnail",thumbnail);
			    		break;
			    	default:
			    		proto = Sms.PROTOCOL_OTHERS;
			    		StringBuilder strBuilder= new StringBuilder("");
			    		JSONObject tmpattr;
			    		for(int k=0;k<attrinfos.length();++k){
			    			tmpattr = attrinfos.getJSONObject(k);
			    			name = tmpattr.getString("name");
			    			String fid1 =  tmpattr.getString("fid");
				        	long size1 =  tmpattr.getLong("size");
				        	if(k>0) strBuilder.append("<br/>");
				        	strBuilder.append(Sms.getDownloadHtml(UploadConn.DM_GET_FILE_URL+fid1, name,size1));
			    		}
			    		cv.put("body", strBuilder.toString());
			    		break;
			    	}

	    	    	cv.put("address", number);
	    	    	cv.put("global_id", gid);
	    	    	cv.put("mid", mid);
	    	    	cv.put("date", timestamp);
	    	    	cv.put("type", type);
	    	    	cv.put("read",1);
	    	    	cv.put("protocol",proto);
	    	    	Log.d(TAG,"gid "+gid+" timestamp "+timestamp+" body "+body+" mid "+mid+" protocol "+protocol+" proto "+proto);
	    	    	long smsid = 0;
	    	    	// A message already stored under this global_id is skipped, leaving smsid at
	    	    	// 0.
	    	    	Cursor mcur = mService.getAllTables().weiSmsTable.query(null, "global_id=?", new String[]{Long.toString(gid)}, null);
	    	    	if(mcur.getCount()==0){
	    	    		smsid = mService.getAllTables().insertOneSmsForThread(cv);
	    	    	}
	    	    	mcur.close();
	    	    	Log.d(TAG,"download thumbnail "+thumbnail+" smsid "+smsid);
	    	    	// Only a newly inserted image row queues a thumbnail download, at priority 6
	    	    	// with the current session id.
	    	    	if(proto==Sms.PROTOCOL_IMAGE && smsid>0){
	    	    		Log.d(TAG,"download thumbnail "+thumbnail+" smsid "+smsid);
	    	    		ContentValues packet = new ContentValues();
	    				packet.put("ActionType", 46);
	    				packet.put("thumb", thumbnail);
	    				packet.put("SmsId", smsid);
	    				packet.put("SmsAddress", number);
	    				packet.put("SessionID", XmsConn.getSessionId());
	    				packet.put("priority", 6);
	    				mService.getConnectionController().launchDownloader(packet);
	    	    	}
				}
				// Queued for every user entry, whether or not the avatar changed, and only after
				// all of that user's messages are handled.
				ContentValues res = new ContentValues();
				res.put("ActionType", 33);
				res.put("UserWeiboId", weiboid);
				res.put("UserAvatarId", avatar);
				res.put("priority", 6);
				mService.getConnectionController().launchAvatarDownloader(res);
			}
			// One failing entry skips this, so endTransaction rolls back all users and messages of
			// the list. Downloads already handed to the connection controller are not withdrawn.
			mService.getAllTables().db.setTransactionSuccessful();
		}catch(Throwable t){
			ErrLog.getInstance().e(TAG, "run", t);
		}
		finally{
			mService.getAllTables().db.endTransaction();
			// This runs even after a failure. View state 12 asks the refresher for a tab-view
			// status, and any other state gets the threads broadcast.
			if(mService.sm.getViewState()==12){
				mService.getRefresher().sendStatus2TabView(0);
			}
		    else mService.sendBroadcast(new Intent("torribexThreadsShow"));
		}
	}

}
