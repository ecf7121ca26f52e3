/*
 * Handles the sent-status callback for outgoing SMS broadcast as torribexSMS_SENT. On RESULT_OK it
 * copies the message details from the intent into an acknowledgement record, queues it on the
 * service at priority 3 and broadcasts torribexDataPost. Any other result code is only logged.
 */
package cn.torribex.receiver;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.torribex.service.TorribexService;

public class SmsSendReceiver extends ActionReceiver	{
	private static final String TAG = "SendReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("torribexSMS_SENT"))
		{
			// The cast requires the receiver to be registered on TorribexService; there is no
			// catch here, so a wrong context throws out of onReceive.
			mService = (TorribexService) context;
			switch (getResultCode())
			{
			case Activity.RESULT_OK:
			{
				ContentValues ackData = new ContentValues();
				ackData.put("SmsBody", intent.getStringExtra("SmsBody"));
				// Missing extras fall back to defaults: AckFrom 2, ActionType 0, TimeStamp and
				// GlobalId 0, while SmsBody and SmsAddress become null.
				ackData.put("AckFrom", intent.getIntExtra("AckFrom", 2));
				ackData.put("ActionType", intent.getIntExtra("ActionType", 0));
				ackData.put("TimeStamp", intent.getLongExtra("TimeStamp", 0));
				ackData.put("SmsAddress", intent.getStringExtra("SmsAddress"));
				ackData.put("GlobalId", intent.getLongExtra("GlobalId",0));
				// The ack is queued first and the torribexDataPost broadcast follows, so the posting
				// side finds the queued data.
				mService.addToPriorityQueue(ackData, 3);
				mService.sendBroadcast(new Intent("torribexDataPost"));

				break;
			}
			default:
			{
			    Log.e(TAG,"SendReceiver - onReceive(): Unhandled Result Code!");
			    break;
			}
			}
		}	
	}
}
