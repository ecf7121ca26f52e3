/*
 * Applies a delivery or read status from the server to a batch of messages. It first selects the
 * listed message rows, then rebuilds the id list from the rows found while masking attachments
 * that have not finished sending. It updates those rows and broadcasts the address, ids and
 * status. Each log line goes to both Log and ErrLog.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import cn.torribex.contacts.Sms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.utils.StringUtil;

public class UpdateMsgStatus extends UpdateRunnable 
{
	private static final String TAG = "UpdateMsgStatus";
	private String column = "_id=?";
	
	public UpdateMsgStatus(int cmd, ContentValues res, Context ct) 
	{
		super(ct, res);
	}

	@Override
	public void run() 
	{
		try
		{
			final String number = mResult.getAsString("SmsAddress");
			final int status = mResult.getAsInteger("SmsProgress");
			final int count = mResult.getAsInteger("Count");
		
			ContentValues cv = new ContentValues();
			// Status 2 marks the rows as delivered and status 3 sets read; any other status adds
			// no column.
			if (status == 2)
			{
				cv.put("type", Sms.MESSAGE_TYPE_DELIVERY);
			}
			else if (status == 3)
			{
				cv.put("read", 1);
			}

			String whereClause = "";
			String[] whereArgs = new String[count];
			long[] idArr = new long[count];
			
			for (int i=0; i < count; i++)
			{
				Log.d(TAG, "update id " + mResult.getAsString("SmsId_" + i) + " with status "
						+ status);
				ErrLog.getInstance().d(TAG, "update id " + mResult.getAsString("SmsId_" + i) + " with status "
						+ status);
				
				// The first pass joins one term per listed id. For Count 2 the clause is "_id=? OR
				// _id=?" with the arguments SmsId_0 and SmsId_1.
				whereClause += column + (i<count-1 ? " OR " : "");
				
				whereArgs[i] = mResult.getAsString("SmsId_" + i);
				idArr[i] = mResult.getAsLong("SmsId_" + i);
			}
		
			Cursor cur = mService.getAllTables().weiSmsTable.query( 
					new String[]{
							"protocol", 
							"status",
							"size",
							"_id"},
					whereClause, whereArgs, null);

			int index = 0;
			whereClause = "";
			// The second pass rebuilds the clause and arguments from the rows actually returned,
			// so ids missing from the table drop out. idArr keeps length Count, and any slots past
			// the last found row stay 0.
			whereArgs = new String[cur.getCount()];
			idArr = new long[count];
			
			for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
			{
				final long idEle =  cur.getLong(3);	
				// The separator goes before every term but the first, so the clause holds one
				// term per row found.
				whereClause += (index > 0 ? " OR " : "") + column;
				whereArgs[index] = Long.toString(StringUtil.parseNull(idEle));
				idArr[index] = idEle;
					
				final int protocol = cur.getInt(0);
				// attachments still being sent are excluded from the update
				if (Sms.isAttachmentProtocol(protocol))
				{
					final long progress = cur.getLong(1);
					final long contentSize = cur.getLong(2);
					if (!Sms.isSendingFinish(protocol, progress, contentSize))
					{
						// The -1 replaces the id but keeps the term, so the clause terms and the
						// arguments stay equal in number.
						whereArgs[index] = Long.toString(-1);
						idArr[index] = -1;
					}
				}
				
			    Log.d(TAG, "Id " + idEle + " update id " + idArr[index] 
			           + " with status " + status);
			    ErrLog.getInstance().d(TAG, "Id " + idEle + " update id " + idArr[index] 
				           + " with status " + status);

			    index ++;
			}
			
			cur.close();
			
			// index counts the rows found; when there are none, no update runs and no broadcast is
			// sent.
			if (index > 0)
			{
				final int successcount = mService.getAllTables().weiSmsTable.update(cv, whereClause, whereArgs);
				Log.d(TAG, "Receive sms update status " + status + " number " + number
						+ " update success count " + successcount + " sms count " + count);
				ErrLog.getInstance().d(TAG, "Receive sms update status " + status + " number " + number
						+ " update success count " + successcount + " sms count " + count);
				
				Intent intent = new Intent("torribexUpdateSmsStatus");
				intent.putExtra("SmsAddress", number);
				// Receivers get idArr with -1 in place of each masked attachment.
				intent.putExtra("SmsId", idArr);
				intent.putExtra("SmsProgress", status);
				mService.sendBroadcast(intent);
			}
			else
			{
				Log.w(TAG, "Update empty status !");
				ErrLog.getInstance().w(TAG, "Update empty status !");
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			Log.e(TAG, "run", t);
			ErrLog.getInstance().e(TAG, "run", t);
		}
	}
}
