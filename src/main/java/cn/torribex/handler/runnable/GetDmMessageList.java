/*
 * Stores one page of direct messages for a conversation inside a single database transaction. On a
 * first page (not ismore), it flags the thread for the chat address as updated. It then parses the
 * direct_messages JSON and inserts each message whose global_id is not yet stored, through
 * insertOneSmsForThread. Each newly stored image message also gets a thumbnail download. The
 * finally block always ends the transaction and, when a chat address was given, broadcasts
 * torribexActionLoadMoreConversation with the message count and the ismore flag.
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
import cn.torribex.table.DBConst;
import cn.torribex.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDmMessageList extends UpdateRunnable implements Runnable {
	private static final String TAG = "GetDmMessgeLis";
	public GetDmMessageList(int cmd, ContentValues res, Context ct) {
		super(ct,res);
	}

	@Override
	public void run() {
		String chatnumber = StringUtil.parseNull(this.mResult.getAsString("SmsAddress"));
		// It stays -1 when a throwable occurs before the array length is read, so the load-more
		// broadcast then reports -1 instead of a count.
		int messagecount = -1;
		Boolean isMore = this.mResult.getAsBoolean("ismore");
		try{
			mService.getAllTables().db.beginTransaction();
			Log.d(TAG,"chatnumber "+chatnumber+" "+isMore);
			// Only a first load marks the thread FLAG_UPDATED; loading more older messages leaves
			// the flag alone.
			if(chatnumber.length()>0 && !isMore){
				ContentValues cv = new ContentValues();
				cv.put("flag", DBConst.FLAG_UPDATED);
				int updateCount = mService.getAllTables().weiThreadsTable.update(cv, "phoneno=?", new String[]{chatnumber});
				Log.d(TAG,"update result "+updateCount);
			}
			String jsonStr = mResult.getAsString("direct_messages");
			JSONObject jsobject=new JSONObject(jsonStr);
	    	JSONArray jarray = jsobject.getJSONArray("direct_messages");
			messagecount = jarray.length();
			Log.d(TAG,"messagecount "+messagecount);
			// Elements are stored from the last array entry to the first.
			for(int i=messagecount-1;i>=0;--i){
				JSONObject message = jarray.getJSONObject(i);
		    	long gid = message.getLong("id");
		    	// created_at is in seconds and date is stored in milliseconds, so 1000 becomes
		    	// 1000000.
		    	long timestamp = message.getLong("created_at")*1000;
		    	String body = message.getString("text");
		    	String mid = message.getString("mid");
		    	String number = message.getString("sender_id");
		    	String protocol = message.getString("type");
		    	String thumbnail="";
		    	String name="";
		    	int type = Sms.MESSAGE_TYPE_INBOX;
		    	// When the sender is the logged-in id the row is a sent message, and the swap
		    	// below sets number to recipient_id so address always holds the other party.
		    	if(number.equals(XmsConn.getWeiboId()))
		    		type = Sms.MESSAGE_TYPE_SENT;
		    	int proto = Sms.getProtocol(protocol);
		    	if(number.equals(XmsConn.getWeiboId()))
		    		number = message.getString("recipient_id");
		    	
		    	JSONArray attrinfos = message.getJSONArray("att_infos");
		    	// This top-level name only reaches the log line; the attachment branches overwrite
		    	// it with file names.
		    	if(!message.isNull("name"))
		    		name = message.getString("name");
		    	ContentValues cv = new ContentValues();
		    	// With no attachment the text is the body. With one, the row is flagged not
		    	// downloaded, the text moves to subject, and size and thumbnail are kept. With two
		    	// or more, the protocol is forced to PROTOCOL_OTHERS and each file becomes a
		    	// download link in the body.
		    	switch(attrinfos.length()){
		    	case 0:
		    		cv.put("body", body);
		    		break;
		    	case 1:
		    		JSONObject attr = attrinfos.getJSONObject(0);
		    		String fid =  attr.getString("fid");
		        	long size =  attr.getLong("size");
		        	name = attr.getString("name");
		        	thumbnail =  attr.getString("thumbnail");
		        	cv.put("flag", DBConst.FLAG_NOT_DOWNLOAD);
		        	
		        	// PROTOCOL_OTHERS stores an HTML download link built from DM_GET_FILE_URL plus
		        	// the fid, and any other protocol stores only the fid.
		        	cv.put("body", proto==Sms.PROTOCOL_OTHERS?Sms.getDownloadHtml(UploadConn.DM_GET_FILE_URL+fid, name,size):fid);
		        	cv.put("subject", body);
		        	cv.put("size",size);
		        	cv.put("thumbnail",thumbnail);
		    		break;
		    	default:
		    		proto = Sms.PROTOCOL_OTHERS;
		    		StringBuilder strBuilder= new StringBuilder("");
		    		JSONObject tmpattr;
		    		// For example, two attachments give a body of link one, then <br/>, then link
		    		// two.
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
    	    	Log.d(TAG,"gid "+gid+" body "+body+" protocol "+protocol+" proto "+proto+" name "+name);
		        long smsid = 0;
		        // Deduplication is by global_id: an existing row is skipped and smsid stays 0.
		        Cursor cur = mService.getAllTables().weiSmsTable.query(null, "global_id=?", new String[]{Long.toString(gid)}, null);
	        	if(cur.getCount()==0){
	        		smsid = mService.getAllTables().insertOneSmsForThread(cv);
	        	}
	        	cur.close();
	        	// Only a row inserted in this pass can have smsid above 0, so duplicates never
	        	// trigger a download. Image rows come only from the zero- or one-attachment cases,
	        	// and thumbnail is empty in the first of these.
	        	if(proto==Sms.PROTOCOL_IMAGE && smsid>0){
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
			mService.sendBroadcast(new Intent("torribexThreadsShow"));
			// Success is marked only after every message parsed and stored; any throwable skips
			// it, so endTransaction rolls back the whole page.
			mService.getAllTables().db.setTransactionSuccessful();
		}catch(Throwable t){
			ErrLog.getInstance().e(TAG, "run", t);
		}finally{
			mService.getAllTables().db.endTransaction();
			if(chatnumber.length()>0){
				Intent intent = new Intent("torribexActionLoadMoreConversation");
				intent.putExtra("Count", messagecount);
				intent.putExtra("ismore",isMore);
				mService.sendBroadcast(intent);
			}
		}
	}
}
