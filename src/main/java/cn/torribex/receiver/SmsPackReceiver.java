package cn.torribex.receiver;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import cn.torribex.error.log.ErrLog;
import cn.torribex.service.TorribexService;

public class SmsPackReceiver extends ActionReceiver	{
	private static final String TAG = "SmsPackReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		{
			try {
				// The context must be a TorribexService, and any failure, including a bad cast or a
				// null action, is logged and swallowed.
				mService = (TorribexService)context;
				if (intent.getAction().equals("torribexPackSms"))
				{
					ContentValues res = new ContentValues();
					// Priority defaults to 6 and packetSize to -1 when the sender omits them.
					res.put("priority",intent.getIntExtra("priority", 6));
					res.put("packetSize", intent.getIntExtra("packetSize",-1));
					mService.muhandler.handleUpdate(24,mService,res);
				}
			} catch (Throwable t) 
			{
				ErrLog.getInstance().e(TAG, "onReceive",t);
				return;
			}
		}	
	}
}
