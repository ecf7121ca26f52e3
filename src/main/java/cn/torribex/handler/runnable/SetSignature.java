/*
 * Applies a signature change pushed by the server. It stores UserSignature on the favorites row
 * whose weiboid equals UserWeiboId, then broadcasts both values so listeners can refresh.
 */
package cn.torribex.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SetSignature extends UpdateRunnable implements Runnable
{
	public SetSignature(int cmd, ContentValues res, Context ct) 
	{
		super(ct, res);
	}

	@Override
	public void run() 
	{
		try
		{
			final String weiboid = mResult.getAsString("UserWeiboId");
			final String sign = mResult.getAsString("UserSignature");
			
			ContentValues cv = new ContentValues();
			cv.put("signature", sign);
			mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", 
					new String[]{weiboid});
			
			Intent intent = new Intent("torribexActionFavSignatureChange");
			intent.putExtra("UserWeiboId", weiboid);
			intent.putExtra("UserSignature", sign);
			mService.sendBroadcast(intent);
		}
		catch(Throwable t)
		{
			// Any failure here, such as a failed table update, is only logged, and the broadcast
			// above is skipped.
			t.printStackTrace();
			Log.e("SetSignature", "run()",t);
		}
	}
}
