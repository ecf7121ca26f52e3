/*
 * Holds one user's SQLite database and the table wrappers loaded from it, and runs the queries for
 * friends, groups, conversation threads and messages. openDatabase must run first: it opens
 * data.db in a directory named after the stored user id, and loadMapAndTable then builds each
 * wrapper over that database, so until then the table fields are null. Sending, inserting and
 * deleting a message also keep the threads table's last_sms_id pointing at that thread's newest
 * message. Cursor-returning methods leave the cursor open for the caller to close, while the
 * counting methods close their own. insertFav and getRecentChatsFromWeibo also pass requests to
 * the service for upload.
 */
package cn.torribex.table;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.torribex.builder.Xms;
import cn.torribex.contacts.SDKChecker;
import cn.torribex.contacts.Sms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.net.connect.XmsConn;
import cn.torribex.service.TorribexService;
import cn.torribex.utils.HanziToPinyin;
import cn.torribex.utils.StringUtil;

import java.io.File;
import java.io.IOException;

//本地数据库中各个表的集合。
public class TableCollection {
	private static final String TAG = "TableCollection";
	
	/**
	 * Stays null until openDatabase succeeds and again after closeDataBase, so every query method
	 * here needs a successful openDatabase first.
	 */
	public  SQLiteDatabase db = null; //数据库。
	
	//联系人，短信和全局id的映射表
	public LocalIdGlobalMap smsIdMap = null;  //短信的id
	public LocalIdGlobalMap contactsIdMap = null; //联系人的ID
	
	public SmsTable unSyncSmsTable = null;   //还没有上传的短信
	
	public SmsTable  lastSyncSmsTable = null; //已经同步的短信表
	public ContactsTable lastSyncContactsTable = null;   //上次同步的联系人表
	public ContactsTable unSyncContactsTable = null; //还没有同步的联系人表格。
	
	public FieldsTable fieldsTable = null;  //字段表
	
	public SmsTable weiSmsTable = null;  //微邮短信表
	public ThreadsTable weiThreadsTable = null; //微邮的会话表
	public FavoritesTable weiFavsTable = null; //微邮的好友列表
	public GroupsTable weiGroupsTable = null;    //微邮的组。
	public AttachmentTable weiAttTable = null;    //微邮中的附件部分。
	public BuddyGroupRelationTable weiBuddyGroupRelationTable = null; 
	
	/**
	 * Set by createAndOpenDbFile to the id whose directory holds the open database; it keeps the
	 * old value if no id is stored.
	 */
	public String mCurrentWeiboid = ""; //当前的微博id
	
	/**
	 * The context is cast to TorribexService, so passing any other Context throws
	 * ClassCastException here.
	 */
	public TableCollection(Context ct){
		mService =  (TorribexService)ct;
	}
	/**
	 * Returns null when no user id is stored or when creating or opening the file fails, and
	 * openDatabase then skips loading the tables.
	 */
	private SQLiteDatabase createAndOpenDbFile() {
		String weiboId = "";
		//先从本地得到用户的微博id
		weiboId = mService.mRunnings.getString("UserWeiboId", weiboId);
		if(weiboId.length() == 0) {
			return null;
		}
		// Recorded before the file is created, so it changes even if opening later fails.
		mCurrentWeiboid = weiboId;
		
		// Each user id gets its own directory, so switching ids opens a separate data.db rather
		// than sharing one.
		File dbhandle = new File("/data/data/cn.torribex/databases/" + weiboId);
		//得到数据库的路径。
		File dbfileHandle = new File(dbhandle, "data.db"); 
		try {
			//如果数据文件夹没有，创建
			if (!dbhandle.exists()) { 
				if (!dbhandle.mkdirs()) {
					throw new IOException("database directory create failes!");
				} else {
					Log.d(TAG, "Create Directory " + dbhandle.getAbsolutePath() + " success!");
				}
			}
			//如果数据文件没有，创建
			if (!dbfileHandle.exists()) {
				if (!dbfileHandle.createNewFile()) {
					throw new IOException("database file create failes!");
				} else {
					Log.d(TAG, "Create File " + dbfileHandle.getAbsolutePath() + " success!");
				}
			}
			//打开或创建数据文件
			return SQLiteDatabase.openOrCreateDatabase(dbfileHandle.getAbsolutePath(), null/*CursorFactory*/);
		} catch (IOException ioe) {
			Log.e(TAG, "TableCollection - createDbFile(): " + ioe);
			ioe.printStackTrace();
			return null;
		} catch (Throwable t) { 
			ErrLog.getInstance().e(TAG, "createDbFile", t);
			return null;
		}
	}

	//打开数据库并加载各个表
	public void openDatabase() {
		// Table wrappers are rebuilt only when a database was actually opened; otherwise they keep
		// whatever they held before.
		db = createAndOpenDbFile();
		if(db != null) {
			loadMapAndTable();
		}
	}
	
	public void closeDataBase() {
		if(db != null) {
			db.close();
			// Nulling the field lets a later openDatabase open the file again.
			db = null;
		}
	}
	
	//目前不做任何处理
	public void resetUnsyncItems() {
	}
	
	
	/**
	 * Needs loadMapAndTable to have run, because both tables are dereferenced without a null
	 * check.
	 */
	public boolean unsyncItemExist(){
		return (getUnsyncContactCount() != 0 || unSyncSmsTable.getRowCount() != 0);
	}
	
	
	//清空所有的表，smsRemain为true时保留短信和会话
	public void resetAllTables(boolean smsRemain){
		try {
			// The deletes share one transaction; if any throws, setTransactionSuccessful is
			// skipped and endTransaction in the finally block ends it without marking it
			// successful.
			db.beginTransaction();			
				weiFavsTable.delete(null, null);
				if(!smsRemain) {
					weiSmsTable.delete(null, null);
					weiThreadsTable.delete(null, null);
				}
				weiGroupsTable.delete(null, null);
				contactsIdMap.delete(null, null);
				unSyncContactsTable.delete(null, null);
				lastSyncContactsTable.delete(null, null);
				fieldsTable.delete(null, null);
				Log.d(TAG, "resetAllTables(): clean all tables succeed!");
			db.setTransactionSuccessful(); 
		} finally {
			db.endTransaction(); 
		}
	}
	
	//把发送中的短信重置为发送失败状态
	public void resetSendingMsg() {
		ContentValues cv = new ContentValues();
		cv.put("type", Sms.MESSAGE_TYPE_FAILED);
		weiSmsTable.update(cv, "type=?", new String[] {Integer.toString(Sms.MESSAGE_TYPE_OUTBOX)});
	}
	
	/**
	 * Order matters: resetSendingMsg and the flag update need weiSmsTable already loaded. A
	 * Throwable anywhere is logged and stops the method, so every wrapper after the failing step
	 * stays null or keeps its old value.
	 */
	public void loadMapAndTable(){
		try {
			contactsIdMap = new LocalIdGlobalMap(mService);
			contactsIdMap.loadTable(db, "contactsIdMap");
			
			smsIdMap = new LocalIdGlobalMap(mService);
			smsIdMap.loadTable(db, DBConst.TABLE_SMS_ID_MAP);
			
			unSyncSmsTable = new SmsTable(mService);
			unSyncSmsTable.loadTable(db, DBConst.TABLE_UNSYNC_SMS);
			
			lastSyncSmsTable = new SmsTable(mService);
			lastSyncSmsTable.loadTable(db, DBConst.TABLE_LAST_SYNC_SMS);
			
			weiSmsTable = new SmsTable(mService);
			weiSmsTable.loadTable(db, "sms");
			// Runs on each load, so rows marked outbox never survive a reload.
			resetSendingMsg();
			
			weiThreadsTable = new ThreadsTable(mService);
			weiThreadsTable.loadTable(db, "threads");
			//把为空的flag置为0
			ContentValues cv = new ContentValues();
			cv.put("flag", 0);
			// Queries here filter with flag != some value; in SQL a NULL flag makes that test NULL
			// and drops the row, so NULLs are turned into 0 to keep those messages visible.
			int updatecount = weiSmsTable.update(cv, "flag isnull ", null);
			Log.d(TAG, "updateCount sms flag " + updatecount);
			
			weiGroupsTable = new GroupsTable(mService);
			weiGroupsTable.loadTable(db, "groups");
			
			weiBuddyGroupRelationTable = new BuddyGroupRelationTable(mService);
			weiBuddyGroupRelationTable.loadTable(db, "buddygrouprelation");

			weiFavsTable = new FavoritesTable(mService);
			weiFavsTable.loadTable(db, "favorites");
			//打印friend为2的好友信息
			Cursor c = weiFavsTable.query(null, "friend=?", new String[] {Integer.toString(2)}, null);
			c.moveToFirst();
			while(!c.isAfterLast()) {
				Log.d(TAG, "Weibo id " + c.getString(c.getColumnIndex("weiboid")) + " nick " 
						+ c.getString(c.getColumnIndex("nick")));
				c.moveToNext();
			}
			c.close();
			cv = new ContentValues();
			cv.put("_id", 0);
			weiFavsTable.update(cv, null, null);
			
			weiGroupsTable = new GroupsTable(mService);
			weiGroupsTable.loadTable(db, "groups");	
			
			lastSyncContactsTable  = new ContactsTable(mService);
			lastSyncContactsTable.loadTable(db, "lastsynccontacts");
			
			unSyncContactsTable = new ContactsTable(mService);
			unSyncContactsTable.loadTable(db, "unsynccontacts");
			
			fieldsTable = new FieldsTable(mService);
			fieldsTable.loadTable(db, "fields");
			
			weiAttTable = new AttachmentTable(mService);
			weiAttTable.loadTable(db, "attachment");

			// The stored version string is only logged; nothing here compares it.
			String oldversion = mService.mPrefs.getString("VersionString", "");
			Log.d(TAG, "oldversion " + oldversion);
			
		} catch (Throwable t) {		
			ErrLog.getInstance().e(TAG, "loadMapAndTable", t);
		}
	}
	
	/**
	 * Inserts the two group names only when the groups table is empty. The same ContentValues is
	 * reused, and the second put replaces name before the second insert.
	 */
	private void makeFakeGroups() {
		Cursor c = weiGroupsTable.query(null, null, null, null);
		Log.d(TAG, "Group number " + c.getCount());
		if(c.getCount() == 0) {
			ContentValues cv = new ContentValues();
			cv.clear();
			cv.put("name", "新浪");
			weiGroupsTable.insert(cv);
			cv.put("name", "联通");
			weiGroupsTable.insert(cv);
		}
		c.close();
	}
	/**
	 * Writes five favorites, four sms rows and three threads rows. The ContentValues is reused
	 * without clearing between rows of the same table, which works because every row sets the same
	 * keys. The threads rows use fixed last_sms_id values rather than the ids returned by the sms
	 * inserts.
	 */
	public void makeFakeData() {
		ContentValues cv = new ContentValues();
			cv.put("_id", 234561);
			cv.put("name", "马可波罗的马");
			cv.put("phoneno", "13800000001");
			cv.put("friend", 1);
			cv.put("status", 1);
			weiFavsTable.insert(cv);
			cv.put("_id", 110063);
			cv.put("name", "测试甲");
			cv.put("phoneno", "13800000002");
			cv.put("friend", 1);
			cv.put("status", 0);
			weiFavsTable.insert(cv);
			cv.put("_id", 443653);
			cv.put("name", "tester");
			cv.put("phoneno", "13800000003");
			cv.put("friend", 2);
			cv.put("status", 1);
			weiFavsTable.insert(cv);
			cv.put("_id", 443253);
			cv.put("name", "测试乙");
			cv.put("phoneno", "13800000004");
			cv.put("friend", 2);
			cv.put("status", 0);
			weiFavsTable.insert(cv);
			cv.put("_id", 903456);
			cv.put("name", "大马士革");
			cv.put("phoneno", "13800000005");
			cv.put("friend", 3);
			cv.put("status", 1);
			weiFavsTable.insert(cv);
			
			cv.clear();
			cv.put("address", "13800000001");
			cv.put("date", System.currentTimeMillis());
			cv.put("body", "春节好");
			cv.put("type", 1);
			weiSmsTable.insert(cv);
			
			cv.put("address", "13800000002");
			cv.put("date", System.currentTimeMillis());
			cv.put("body", "新年快乐，最近过得怎么样了");
			cv.put("type", 1);
			weiSmsTable.insert(cv);
			
			cv.put("address", "13800000003");
			cv.put("date", System.currentTimeMillis());
			cv.put("body", "明天的测试怎么样了");
			cv.put("type", 1);
			weiSmsTable.insert(cv);
			
			cv.put("address", "13800000003");
			cv.put("date", System.currentTimeMillis());
			cv.put("body", "可能还有一些问题没有显示出来");
			cv.put("type", 2);
			weiSmsTable.insert(cv);
			
			cv.clear();
			cv.put("phoneno", "13800000001");
			cv.put("last_sms_id", 1);
			weiThreadsTable.insert(cv);
			cv.put("phoneno", "13800000002");
			cv.put("last_sms_id", 2);
			weiThreadsTable.insert(cv);
			cv.put("phoneno", "13800000003");
			cv.put("last_sms_id", 4);
			weiThreadsTable.insert(cv);
	}
	
	private TorribexService mService; //主服务。

	//得到要同步的联系人个数.
	public int getUnsyncContactCount() { 
		// Counts rows in the unsynced contacts table; this throws if the tables were never loaded.
		return unSyncContactsTable.getRowCount();
	}
	
	//在2.0以上系统中删除指定联系人的待同步记录
	public void clearUnsyncTable(long rawId) {
				// Below that SDK level the call does nothing and the pending row stays.
				if(SDKChecker.AboveDonut()) {
					unSyncContactsTable.deleteContact(rawId);
				}
	}
	//得到好友的分组列表
	public Cursor getGroupsList() {
		// Three SELECTs joined by UNION, each giving five columns: id, label, sum of status, row
		// count and a favorites _id. The first row has id 0 and covers every friend=0 favorite.
		// The middle rows come one per group through buddygrouprelation, with favorites that have
		// no group put under id 1. The last row has id Long.MAX_VALUE and covers favorites with
		// friend not 0 and a non-null nick.
		String sql = "select 0 as _id, \"在线好友\", sum(status),count(*), _id from favorites where friend=0 "
				+ "union select COALESCE(c._id,1) as _id, COALESCE(c.groupname,\"我的好友\"),sum(a.status),count(*), a._id from " 
				+ "favorites a  left outer join buddygrouprelation b on a.accountid= b.buddyid left outer join groups c on b.groupid=c._id "
				+ "where a.friend=? group by c._id union select 9223372036854775807 as _id,\"陌生人\", sum(d.status),count(*), d._id"  
				+ " from favorites d where d.friend!=? AND nick NotNull ";
		// Both placeholders are bound to 0, the friend value that the group rows match and the
		// last row excludes.
		return db.rawQuery(sql, new String[] {Integer.toString(0), 
				Integer.toString(0)});
	}
	
	/**
	 * The gid values match the ids getGroupsList produces. Every branch lists only favorites with
	 * a non-null nick, ordered by status descending and then by pinyin.
	 */
	public Cursor getFavoritesInOneGroup(long  gid) {
		Cursor c;
		if(gid  == DBConst.GROUP_ID_NOFRIENDS) {	//陌生人
			c = db.rawQuery("select accountid,name,phoneno,"
					+ "status,statustext,nick,signature,avatarlocalfile,"  
					+ "weiboid,gender,address,intro," + 
					"friend,verified,verifiedtype,a._id" +
					" from favorites a where friend!=? AND nick NotNull  order by status DESC ,pinyin ASC ", 
					new String[] {Integer.toString(0)});
		} else	 if(gid  == DBConst.GROUP_ID_ONLINE) {	//在线好友
			c = db.rawQuery("select accountid,name,phoneno,"
					+ "status,statustext,nick,signature,avatarlocalfile," 
					+ "weiboid,gender,address,intro" + 
					",friend,verified,verifiedtype,a._id" +
					" from favorites a where friend=? AND nick NotNull  AND status=? order by status DESC ,pinyin ASC ", 
					new String[] {Integer.toString(0), Integer.toString(1)});
		} else {
			String selection = "", query = "";
			String[] selectionArgs = null;
			// gid is a long, so it is joined into the SQL as digits and no selection arguments are
			// needed.
			selection += "p=" + gid + " AND " +
					"friend" + "=" +  0;  			  			 
			//查询结果中p代表当前联系人所属组id
			query = "select accountid,name,phoneno,"
			+ "status,statustext,nick,signature,avatarlocalfile," 
			+ "weiboid,gender,address,intro" + 
			",friend,verified,verifiedtype,a._id" + 
			", COALESCE(b.groupid,1) AS p "+
			" from favorites a left outer join buddygrouprelation b on a.accountid= b.buddyid where " +
					selection + " AND nick NotNull  order by status DESC ,pinyin ASC ";

			c = db.rawQuery(query, selectionArgs);
		}
		return c;
	}
	
	public Cursor getThreadsList() { 
		// Joins each thread to its last_sms_id message and to the favorite whose weiboid equals
		// the thread's phoneno. It also adds a per-address count of unread inbox messages that are
		// not hidden by the invisible flag, and COALESCE turns a missing count into 0. Threads are
		// sorted by that message's date and then by last_sms_id, both newest first.
		String query = "select a.phoneno,name,b.body,b.date" + 
		     ",b.type,b.read, c.avatarlocalfile,nick," +
		     "coalesce(sub.total,0), b.protocol, c.status, c." +
		     "accountid, c.statustext, a.last_sms_id" +
		     ", c.weiboid, b.source,c.gender,b.flag," +
		     "verified,verifiedtype ," + "b._id" +
		     " from threads a left outer join sms b on a.last_sms_id=b._id left outer join favorites c" +
		     " on c.weiboid=a.phoneno" + 
		" left outer join (select address" + 
		",count(*) as total from sms where read=0 and type=" +
		Sms.MESSAGE_TYPE_INBOX + " AND flag!=" + DBConst.FLAG_NOFINISH_INVISIBLE + " group by address) sub on " +
		"sub.address=a.phoneno order by b.date DESC , a.last_sms_id DESC ";
		return db.rawQuery(query, null);
	}
	
	/**
	 * Gives one page of favorites of the given friend type; LIMIT and OFFSET are bound as strings,
	 * and SQLite reads them as integers.
	 */
	public Cursor getFavoritesList(int type, int limit, int offset) {
		return db.rawQuery("select favorites.accountid,name,phoneno,status,statustext,nick,signature,avatarurl from favorites where friend=? " +
				"order by status DESC  LIMIT ? OFFSET ?", 
				new String[]{Integer.toString(type), Integer.toString(limit), Integer.toString(offset)});
	}
	//获得指定类型的好友列表
	public Cursor getFavoritesList(int type) {
		// Leaves out rows with a null nick and sorts online status first and then by pinyin, as
		// getFavoritesInOneGroup does.
		return db.rawQuery("select favorites.accountid,"
				+ "name,"
				+ "phoneno,"
				+ "status"
				+ ",statustext,"
				+ "nick,"
				+ "signature,"
				+ "avatarlocalfile,"
				+ "weiboid,"
				+ "gender,"
				+ "address,"
				+ "intro,"
				+ "_id"
				+ " from favorites where friend=? " + 
				"AND nick NotNull " +
				" order by status DESC ,pinyin ASC ",
				new String[]{Integer.toString(type)});	
	}
	//按号码得到整个会话
	public Cursor getWholeThreadByAsc(String address) {
		// Returns every column of every message at the address, hidden ones included, oldest _id
		// first.
		return db.query("sms", null, "address=?", new String[] {address}, null, null, "_id ASC ");
	}
	public Cursor getWholeThreadByAscWithLimit(String address,int limit,int offset) {
		// Unlike the other two, this one hides messages with the invisible flag and sorts by date
		// rather than _id. For example, limit 20 and offset 40 return the third page of 20.
		return db.query("sms", null, "address=?" + " AND ( flag != ?)", new String[] {address,Integer.toString(DBConst.FLAG_NOFINISH_INVISIBLE)}, null, null, "date ASC  LIMIT " + Integer.toString(limit) + " OFFSET " + Integer.toString(offset));
	}
	public Cursor getWholeThread(String address) {
		// Same rows as getWholeThreadByAsc but with the newest _id first.
		return db.query("sms", null, "address=?", new String[] {address}, null, null, "_id DESC ");
	}
	
	
	//把要发送的短信写入本地表，日期不早于最后一条短信的日期
	public long sendSms(String number, String content, String subject, int protocol) {
		// Finds the date of the row with the highest global_id, so the new message can be dated
		// after it even if the device clock lags behind.
		Cursor c = mService.getAllTables().weiSmsTable.query(
				new String[] { "date" }, null, null,
				"global_id DESC " + " limit 1");
		ContentValues values = new ContentValues();
		values.put("body", content);
		values.put("address", number);		 
		values.put("type", Sms.MESSAGE_TYPE_OUTBOX);		 
		long date = System.currentTimeMillis();
		if (c.moveToFirst()) {
			long lastdate = c.getLong(0);
			// For example, with now = 5000 and a last date of 7000 the message is dated 8000; with
			// a last date of 4000 it keeps 5000.
			if (lastdate > date) {
				date = lastdate +1000;
			}
		}
		values.put("date", date);	 
		c.close();
		values.put("protocol", protocol);
		values.put("subject", subject);
		//附件类协议时记录文件大小
		if(Sms.isAttachmentProtocol(protocol)) {
			File newFile = new File(content);
			values.put("size", protocol == Sms.PROTOCOL_AUDIO?0:newFile.length() );
		}
		long lid = weiSmsTable.insert(values);
		values.clear();
		// The new row's id becomes the thread's last message: an existing thread for this number
		// is updated, and otherwise a thread row is created.
		values.put("last_sms_id", lid); //id匹配
		c = weiThreadsTable.query(null, "phoneno=?", new String[] {number}, null);
		if(c.getCount() > 0) {
			weiThreadsTable.update(values, "phoneno=?", new String[] {number});
		} else {
			values.put("phoneno", number);
			weiThreadsTable.insert(values);
		}
		c.close();
		return lid;
	}
	
	//把最近短信的global_id发送到服务器，请求最近的聊天记录
	public void getRecentChatsFromWeibo() {
		// Takes the 200 highest global_ids, newest first.
		Cursor c = mService.getAllTables().weiSmsTable.query(new String[]{"global_id"},
				null, null, "global_id DESC  LIMIT  200");
		 ContentValues v = new ContentValues();
		 v.put("ActionType", 41);
		 v.put("UserWeiboId", XmsConn.getWeiboId());
		 v.put("SessionID", XmsConn.getSessionId());
		 int index = 0;
		 long sinceid = 0;
		 StringBuilder idarr = new StringBuilder("");
		 c.moveToFirst();
			while (!c.isAfterLast()) {
				if(index > 0) {idarr.append(","); }
				idarr.append(c.getLong(0));
				// Because rows come in descending order, sinceid ends as the smallest id read. For
				// example, ids 30, 20, 10 give SmsId "30,20,10" and SinceId 10; an empty table
				// gives SinceId 0 and an empty SmsId.
				sinceid = c.getLong(0);
				index++;
				c.moveToNext();
			}
		 v.put("SinceId", sinceid);
		 v.put("SmsId", idarr.toString());
		 v.put("priority", 6);
		 mService.getConnectionController().launchUploader(v);
		 c.close();
	} 
	
	//获得一个好友的备注名称
	public String getFavoriteName(String number) {
		String nick = null;
		String address = null;
		Cursor c = weiFavsTable.query(new String[]{"name", "nick"},
				"weiboid=?",new String[]{number }, null);
		if(c.moveToFirst()) {
			 address = c.getString(0);
			nick= c.getString(1);
		}
		c.close();
		return getContactName(nick, address, number);  
	}
	
	/**
	 * Lists unread inbox messages for one address and skips rows with the invisible flag, the same
	 * filter the unread subquery in getThreadsList uses.
	 */
	public Cursor getUnReadSms(String chatNumber) {
		return db.query("sms",
				new String[] { "rawId", "size","status","protocol" }, 
				"address=? AND read=? AND type=? AND flag!=?",
				new String[] { chatNumber, "0",Integer.toString(Sms.MESSAGE_TYPE_INBOX),Integer.toString(DBConst.FLAG_NOFINISH_INVISIBLE) }, null, null,
				 null);
	}
	
	/**
	 * 统计未读的短信数目
	 * @return 未读短信数目
	 */
	public int getUnReadCount() {
		// Uses the same unread filter as getUnReadSms but across all addresses, counting rows
		// without reading them.
		Cursor c= db.query("sms",
				new String[] { "rawId" }, 
				"read=? AND type=? AND flag!=?",
				new String[] { "0",Integer.toString(Sms.MESSAGE_TYPE_INBOX),Integer.toString(DBConst.FLAG_NOFINISH_INVISIBLE) }, null, null,
				 null);
		int count = c.getCount();
		c.close();
		return count;
	}
	
	//添加一个好友到本地表，并请求服务器添加
	public void insertFav(Intent intent) {
        long aid =  intent.getLongExtra("FavoritesId",-1);
        long gid =  intent.getLongExtra("UserGlobalContactId",-1);
        String nick= intent.getStringExtra("UserNick");
        String signature = intent.getStringExtra("UserSignature");
        String email= intent.getStringExtra("UserEmail");
        int gender= intent.getIntExtra("UserGender",0);
        int age= intent.getIntExtra("UserAge",0);
        String city= intent.getStringExtra("UserCity");
        long avatarId = intent.getLongExtra("UserAvatarId", 0);
        String number = intent.getStringExtra("FavoritesNumber");
        String weiboid = intent.getStringExtra("UserWeiboId");
        Cursor c = weiFavsTable.query(null, "weiboid=? AND friend=0", new String[] {weiboid}, null);
        int count = c.getCount();c.close();
            Intent rIntent = null;
            if(count > 0) {
                rIntent = new Intent("torribexActionSearchResultsShow");
                rIntent.putExtra("TYPE", 0);
                mService.sendBroadcast(rIntent);
            } else {
                Log.d(TAG, "exist fav count "+count);
                // An empty or missing nick falls back to the number, and that value is also used
                // as name.
                if(nick == null) nick = "";
                if(nick.length() == 0) {
                    nick = number;
                }
                try {
                    Log.d(TAG, "begin to add new fav!");
                    ContentValues values = new ContentValues();
                    values.put("accountid", aid);
                    values.put("_id", -1);
                    values.put("nick",nick);
                    // nick is non-empty at this point, so getContactName returns it unless it is
                    // only spaces, in which case the pinyin is built from the number.
                    values.put("pinyin",HanziToPinyin.getInstance().getPinyin(getContactName(nick, null, number)));
                    values.put("signature", signature);
                    values.put("phoneno", number);
                    values.put("avatarurl", avatarId);
                    values.put("name", nick);
                    values.put("weiboid", weiboid);
                    values.put("friend", 0);
                    // Updating by weiboid first turns an existing non-friend row into a friend; a
                    // new row is inserted only when nothing matched.
                    if (weiFavsTable.update(values, "weiboid=?", new String[] {weiboid}) == 0)
                        weiFavsTable.insert(values);
                } catch(Exception e) {
                    // A failed write is only printed, and the broadcast and upload request below
                    // still go out.
                    e.printStackTrace();
                }
                rIntent = new Intent("torribexActionSearchResultsShow");
                rIntent .putExtra("TYPE", 1);
                rIntent .putExtra("UserNick", nick);
                mService.sendBroadcast(rIntent);
                ContentValues addvalues = new ContentValues();
                addvalues.put("ActionType", 10);
                addvalues.put("CmdNum", Xms.CMD_ADD_FAVORITES);
                addvalues.put("FavoritesId", aid);
                
                mService.addToPriorityQueue(addvalues,6);
                mService.sendBroadcast(new Intent("torribexDataPost"));
            }
        
	}
	
	/**
	 * Picks name, or nick when name is empty, or else the number. For example, name null and nick
	 * "Bob" give "Bob"; name "  " and nick "Bob" give the number, because name is non-empty and
	 * the nick fallback is skipped, but it trims to nothing.
	 */
	public static String getContactName(String nick,String name, String number) {
		if (name == null) {
			name = "";
		}
		if (nick == null) {
			nick = "";
		}
		 if(name.length() == 0 && nick.length() > 0) {
			 name = nick;
		 }
		
		if(name.trim().length() > 0) {
			return name;
		} else { 
			return number;
		} 
	}
	//优先使用昵称作为展示的联系人名称
	public static String getNickName(String nick, String name, String number) {
		if (name == null) {
			name = "";
		}
		if (nick == null) {
			nick = "";
		}
		 if(nick.length() == 0 && name.length() > 0) {
			 nick = name;
		 }
		
		if(nick.trim().length() > 0) {
			return nick;
		} else { 
			return number;
		} 
	}
	
	public int getFavsOnlineCount() {
		// Counts every favorite with a positive status, whatever its friend value.
		Cursor c = weiFavsTable.query(new String[] {"status"}, 
				"status>0",	
				null, null);
		int count = c.getCount();c.close();
		return count;
	}
	
	public int getFavsCount() {
		// Counts every favorite row, friends and others alike.
		Cursor c  = weiFavsTable.query(new String[]{"status"}, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
	
	//重新发送一个短信．
	public void resendSms(Long gid) {
		ContentValues values = new ContentValues();
		values.put("type", Sms.MESSAGE_TYPE_OUTBOX);
		weiSmsTable.update(values, "_id=?", new String[] {Long.toString(gid)});
	}
	
	/**
	 * Returns the local avatar file for the weiboid; if that is empty, the gender column's text is
	 * returned instead, and "" is returned when no favorite matches.
	 */
	public String getAvatarid(String number) {
		Cursor c  = weiFavsTable.query(new String[] {"avatarlocalfile", "gender"}, 
				"weiboid=?", new String[] {number	}, null);
		String avatar = "";
		if(c.moveToFirst()) {
			avatar = StringUtil.parseNull(c.getString(0));
			if(avatar.length() == 0) {
				avatar = StringUtil.parseNull(c.getString(1));
			}
		}
		c.close();
		return avatar;
	}
	public int getWholeThreadCount(String number) {
		// Counts all messages at the address, including those hidden by the invisible flag that
		// getWholeThreadByAscWithLimit leaves out.
		Cursor c = db.query("sms", new String[]{"_id"}, "address=?", new String[] {number}, null, null, "_id DESC ");
		int count = c.getCount();
		c.close();
		return count;
	} 
 
	/**
	 * filterName is used as the LIKE pattern as given, so any wildcards must already be in it.
	 */
	public Cursor getFavoritesList(String  filterName) {
		//按拼音查询的好友列表
		return db.rawQuery("select favorites.accountid,name,phoneno,"
				+ "status,statustext,nick,signature,avatarlocalfile,"
				+ "weiboid,gender,address,intro"
				+ ",friend,verified,verifiedtype,_id" +
				" from favorites where pinyin LIKE ? order by status DESC ,pinyin ASC ", 
				new String[] {filterName}); 
	}
	//搜索结果的分组
	public Cursor getSearchGroup(String requestKey){
		// Gives one row in the same five-column layout as getGroupsList, with id -1, covering
		// favorites whose pinyin matches the pattern.
		return db.rawQuery("select -1, \"搜索结果\", sum(status),count(*)," + "_id" +
				" from favorites where "
				+ "pinyin LIKE ?",
				new String[] { requestKey });		
	}
	
	public Cursor getFavoritesGroups() {				
		// Gives one row per friend value, with the sum of status and the row count of favorites
		// that have a nick.
		return db.rawQuery(
				"select friend,_id," + "sum(status)," + 
					"count(*)" + " from favorites where nick NotNull " 
						+" group by " 
				+ "friend",
				null);
	}

	
	public Cursor getAlphabetFavoritesList(int type) {
		// Sorted by pinyin only and skipping rows whose pinyin is null; the pinyin column is
		// returned, unlike the other list queries.
		return db.rawQuery("select " 
				+ "favorites.accountid,"  
				+ "name,"
				+ "phoneno," 
				+ "status,"
				+ "statustext,"
				+ "nick,"    
				+ "signature," 
				+ "avatarlocalfile,"
				+ "weiboid," 
				+ "gender," 
				+ "address," 
				+ "intro" 
				+ ",friend," 
				+ "verified," 
				+ "verifiedtype," 
				+ "pinyin,"
				+ "_id"
				+ " from favorites where friend=? AND pinyin NotNull " +
				" order by pinyin ASC ",
				new String[]{Integer.toString(type)});	
	}
	
	
	//删除一条短信，如果它是会话的最后一条短信，则更新或删除对应的会话。
	public int deleteOneSms(long smsid, String number) {
		// The remaining messages for the number are read after the delete, so the deleted row is
		// never picked as the new last message.
		int count =weiSmsTable.delete("_id=?",new String[]{Long.toString(smsid)});
		Cursor c = weiSmsTable.query(new String[]{"_id"}, "address=?", new String[] {number}, "_id DESC ");
		if(c.getCount() == 0) {
			// With no messages left, the thread that pointed at the deleted message is removed.
			weiThreadsTable.delete("last_sms_id=?", new String[] {Long.toString(smsid)});
		} else {
			if(c.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("last_sms_id", c.getLong(0));
				// Only a thread whose last_sms_id was the deleted message moves, to the highest
				// remaining _id; threads pointing elsewhere are unchanged.
				weiThreadsTable.update(values, "last_sms_id=?", new String[] {Long.toString(smsid)});
			}
		}
		c.close();
		return count;
	}
	//插入一条短信并更新对应的会话
	public long insertOneSmsForThread(ContentValues cv) {
		// address and date are read before clear because the same ContentValues is then reused for
		// the threads row; cv must contain date, or unboxing the null Long throws.
		String address = cv.getAsString("address");
		long lid = weiSmsTable.insert(cv);
		long date = cv.getAsLong("date");
		cv.clear();
		cv.put("last_sms_id", lid); //id匹配
		//此处应该判断已经存在的短信的会话情况，如果新的短信的时间要大于当前的Thread，那么就可以进行一次更新。
		Cursor c  =  mService.getAllTables().weiThreadsTable.query(new String[]{"last_sms_id"}, "phoneno=?", new String[] {address}, null);
		if(c.getCount() > 0) {
			if(c.moveToFirst())  {
				Cursor mCur = mService.getAllTables().weiSmsTable.query(new String[]{"date"}, "_id=?", new String[] {c.getString(0)}, null);
				if(mCur.moveToFirst()) {
					long lastdate = mCur.getLong(0);
					// The thread moves to the new message only if it is newer than the current
					// last one. For example, a current date of 1000 and a new date of 900 leave
					// the pointer alone, and if the current last message row is gone nothing is
					// updated.
					if(lastdate < date) {
						mService.getAllTables().weiThreadsTable.update(cv, "phoneno=?" , new String[] {address});
					}
				}
				mCur.close();
			}
		} else {
			cv.put("phoneno", address);
			mService.getAllTables().weiThreadsTable.insert(cv);
		}
		c.close();
		return lid;
	}
	//使用默认的值来插入一条已读的收到短信。
	
	public long insertOneSmsForThread(String number, String body, int flag) {
		ContentValues cv = new ContentValues();
		cv.put("body", body);
		cv.put("type", Sms.MESSAGE_TYPE_INBOX);
		cv.put("read", Sms.IS_READ);
		cv.put("protocol", Sms.PROTOCOL_SMS);
		cv.put("address", number);
		cv.put("date", System.currentTimeMillis());
		cv.put("flag", flag);
		return insertOneSmsForThread(cv);
	}

	//重置所有会话的flag
	public void resetThreadUpdateFlag() {
		ContentValues cv = new ContentValues();
		cv.put("flag", 0);
		// A null selection updates every thread row; the count is only logged.
		int updateCount = weiThreadsTable.update(cv, null, null);
		Log.d(TAG, "Reset flag for " + updateCount + " threads!");
	}
}
