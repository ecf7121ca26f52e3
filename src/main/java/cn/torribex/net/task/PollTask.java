/*
 * Runs the long-poll loop. The first request is a client status request. Each later request is
 * rebuilt as a poll command that carries the acknowledged transaction id, the read position,
 * battery and signal data. Responses are parsed and handed to the update handler. Ranged responses
 * are collected chunk by chunk in baos across loop rounds, then re-parsed as one message. The loop
 * ends when stop() sets mStop, or returns early once upper-layer retries pass the connection's
 * limit.
 */
package cn.torribex.net.task;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import cn.torribex.builder.Xms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.net.connect.XmsConn;
import cn.torribex.service.StateMachine;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PollTask extends AbstractTimerTask {
  /**
   * Results of writeRangeFile that decide whether a ranged payload is dropped, still incomplete,
   * or complete and ready to re-parse.
   */
  private static final int RANGE_ERROR = -1;
  private static final int RANGE_CONTINUE = 1;
  private static final int RANGE_END = 2;
  private static final String TAG = "PollTask";

  /**
   * Holds the chunks of a ranged response received so far. It is created lazily by the first chunk
   * at position 0 and kept across loop rounds.
   */
  private ByteArrayOutputStream baos = null;
  /**
   * Counts upper-layer retries since the last successful send.
   */
  private int reSendTimes = 0;
  /**
   * Written by stop() from another thread and read by the loop, so it is volatile for the loop to
   * see the change.
   */
  private volatile boolean mStop = false;

  public PollTask(Context ct) {
    super(ct);
  }

  @Override
  public void run() {
    // Marks the long poll as polling before the first request goes out.
    mService.getLongPoll().changeState(XmsConn.STA_POLLING);
    ContentValues values = new ContentValues();
    values.put("CmdNum", Xms.CMD_CLIENT_STATUS_REQ);
    values.put("SessionID", XmsConn.getSessionId());
    values.put("TransID", XmsConn.getTransId());
    while (!mStop) {
      try {
        // The client timeout is scaled by 1000 and set again each round, so a changed value
        // applies from the next send.
        mPollConnection.setSocketTimeOut(mPar.getClientTimeOut() * 1000);
        int ret = mPollConnection.trySend(mService.biBuilder.build(values));
        switch (ret) {
        case XmsConn.SEND_SUCCESS:
          // A success while importing leaves the view alone. While retrying, the state first
          // returns to online, then the view is refreshed.
          switch (mService.sm.getState()) {
          case StateMachine.STA_IMPORTING:
            break;
          case StateMachine.STA_RETRYING:
            mService.sm.changeState(StateMachine.STA_ONLINE);
            mService.refreshStatusView();
            break;
          default:
            mService.refreshStatusView();
            break;
          }
          break;
        // Each retry rebuilds the request and counts up. With MAX_RETRY_TIMES of 3, the fourth
        // retry cancels the long-poll tasks and leaves run() directly.
        case XmsConn.UPPER_LAYER_RETRY:
          refreshCarriedPollData(values);
          reSendTimes++;
          if (reSendTimes > mPollConnection.MAX_RETRY_TIMES) {
            Log.d(TAG, "Poll Task retry finish! Directly cancel tasks");
            mService.getLongPoll().mobileCancelTasks();
            return;
          }
          break;
        default:
          break;
        }
        if (ret == XmsConn.SEND_SUCCESS) {
          reSendTimes = 0;
          // The response length becomes the position carried by the next poll.
          mPar.setPos(mPollConnection.getRespLen());
          if ((mResult = mService.biParser.parse(mPollConnection.getBinaryResponse())) != null) {
            final int recvCmd = mResult.getAsInteger("CmdNum");
            Log.d(TAG,
                "Recv: cmd: "
                    + String.format("%1$#04x transid %2$d pos %3$d len %4$d", recvCmd, mResult.getAsLong("TransID"),
                        mPar.getPos(), mPar.getLen()));
            if (recvCmd != Xms.CMD_RANGE) {
              mService.muhandler.handleUpdate(recvCmd, mService, mResult);
            } else {
              // ranged response: collect the chunks until the whole payload has arrived
              switch (writeRangeFile(mPollConnection)) {
              case RANGE_ERROR:
                if (baos != null)
                  baos.close();
                break;
              // writeRangeFile has swapped the connection's response stream for the assembled
              // bytes, so this second parse reads the whole message.
              case RANGE_END:
                mResult = mService.biParser.parse(mPollConnection.getBinaryResponse());
                mService.muhandler.handleUpdate(mResult.getAsInteger("CmdNum"), mService, mResult);
                break;
              case RANGE_CONTINUE:
                break;
              }
            }
          }
          // Acknowledges the last parsed transaction, then rebuilds the request, so the next poll
          // carries that ack and the current position.
          mPar.setLonAckTransId(mResult.getAsLong("TransID"));
          refreshCarriedPollData(values);
        }
      } catch (Throwable t) {
        ErrLog.getInstance().d(TAG, "PollTask - throwable is catched!");
        mService.getLongPoll().mobileCancelTasks();
        ErrLog.getInstance().e(TAG, "run", t);
      }
    }
    cancel();
  }

  /**
   * Appends one chunk and sets the next position to pos + len. Example: total 3000 in chunks of
   * 1000 at pos 0, 1000 and 2000 gives CONTINUE, CONTINUE, then END when 2000 + 1000 equals 3000.
   * Returns RANGE_ERROR when no buffer exists or a write throws.
   */
  private int writeRangeFile(XmsConn conn) {
    int ret = RANGE_ERROR;
    final long pos = mResult.getAsLong("POS");
    final long total = mResult.getAsLong("Total");
    final int len = mResult.getAsInteger("Len");
    mPar.setPos(pos + len);
    // A chunk at pos 0 starts a new payload and discards any partial one.
    if (pos == 0) {
      if (baos == null) {
        baos = new ByteArrayOutputStream();
      }
      baos.reset();
    }
    // A chunk at a nonzero pos before any chunk at pos 0 has lost its start and is dropped.
    if (baos == null) {
      return ret;
    }
    try {
      baos.write(mResult.getAsByteArray("Binary"));
      if (pos + len == total) {
        conn.setBinaryRespStream(new BufferedInputStream(new ByteArrayInputStream(baos.toByteArray())));
        baos.close();
        ret = RANGE_END;
      } else {
        ret = RANGE_CONTINUE;
      }
    } catch (IOException e) {
      Log.d(TAG, "writeRangeFile(): " + e.getMessage());
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * Overwrites every key on each call. This turns the first status request into a poll command
   * with the current session, transaction and position values.
   */
  private void refreshCarriedPollData(ContentValues values) {
    values.put("CmdNum", Xms.CMD_POLL);
    values.put("SessionID", XmsConn.getSessionId());
    values.put("TransID", XmsConn.getTransId());
    values.put("AckTransId", mPar.getLonAckTransId());
    values.put("BatteryInfo", mPar.getBatteryLevel());
    values.put("SignalInfo", mPar.getSignalStrength());
    values.put("POS", mPar.getPos());
    values.put("Len", mPar.getLen());
    values.put("TimeOut", mPar.getServerTimeOut());
  }

  /**
   * Only sets the flag. The loop sees it at its next check, after any send in progress returns.
   */
  public void stop() {
    mStop = true;
  }
}
