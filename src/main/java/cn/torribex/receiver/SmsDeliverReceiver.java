/*
 * Receives SMS delivery reports and takes no action: the switch on getResultCode has only a
 * default branch, which returns for any code.
 */
package cn.torribex.receiver;

import android.content.Context;
import android.content.Intent;

public class SmsDeliverReceiver extends ActionReceiver	{

private final String TAG = "DeliverReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		
		switch (getResultCode())
		{
			default:
				return;
		}
	}	
}
