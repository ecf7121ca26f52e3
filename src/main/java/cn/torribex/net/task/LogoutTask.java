/*
 * Runs once as a timer task to log out: it shows the logging-out status, queues a logout
 * notification and starts the short-post sender to push it out.
 */
package cn.torribex.net.task;

import android.content.ContentValues;
import android.content.Context;

import cn.torribex.builder.Xms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.receiver.ActionType;
import cn.torribex.service.StateMachine;

public class LogoutTask extends AbstractTimerTask {
  private static String TAG = "LogoutTask";

  public LogoutTask(Context ct) {
    super(ct);
  }

  @Override
  public void run() {
    try {

      mService.getRefresher().sendStatus2View(StateMachine.STA_LOGOUTING);

      ContentValues sdata = new ContentValues();
      sdata.put("CmdNum", Xms.CMD_LOGOUT);
      sdata.put("ActionType", ActionType.NOTIFY_SEND);
      // The logout goes through the short-post priority queue with priority 3, not through the
      // poll connection.
      mService.addToPriorityQueue(sdata, 3);
      mService.getShortPost().startSendData();

    } catch (Throwable t) {
      ErrLog.getInstance().e(TAG, "run", t);
    } finally {
      // cancel() sits in finally, so the task is stopped whether or not the queuing throws.
      cancel();
    }
  }
}
