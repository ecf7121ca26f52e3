package cn.torribex.net.resprocesser;

import android.content.ContentValues;

import cn.torribex.service.TorribexService;

/**
 * Handles the reply to the request at the head of the service's priority queue; a processor must
 * take that request off the queue, or the post loop sends it again.
 */
public abstract class ResponseProcesser {
	protected TorribexService mService;

	public abstract void process(ContentValues result);
}
