/*
 * A named HandlerThread; TorribexService builds its sync and update handlers on its looper.
 */
package cn.torribex.service;

import android.os.HandlerThread;

public class WorkEngine extends HandlerThread {

	public WorkEngine(String name) {
		super(name);
	}
}
