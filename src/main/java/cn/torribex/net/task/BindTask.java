/*
 * Sends the bind command on the long-poll connection and reacts to its reply. run picks the
 * command from the online state and stores it in mCmd. It marks the connection as binding, sends
 * session, version, connection type and model, and parses the reply only when the send succeeds.
 * parseResponse reads mCmd to decide whether the first contact sync starts. In its finally block
 * run reports login failure for every path that did not succeed, and it always clears the logging
 * flag.
 */
package cn.torribex.net.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.torribex.builder.Xms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.net.connect.PollParameters;
import cn.torribex.net.connect.XmsConn;
import cn.torribex.net.connect.XmsPollConn;
import cn.torribex.service.StateMachine;
import cn.torribex.service.TorribexService;

/**
 * Binds the poll connection: the first bind after login is the initial bind and starts the first
 * sync, a bind while online (after a network change) is a plain one. Success starts the poll loop.
 */
public class BindTask extends AbstractTimerTask {
  private static final String TAG = "BindTask";
  /**
   * Overwritten at the start of every run; parseResponse depends on this value.
   */
  private int mCmd = Xms.CMD_BIND_INITIAL;

  public BindTask(Context ct) {
    super(ct);
  }

  @Override
  public void run() {
    boolean success = false;
    try {
      // When already online a plain bind is sent, otherwise the initial bind.
      mCmd = mService.getConnectionController().isOnLine() ? Xms.CMD_BIND : Xms.CMD_BIND_INITIAL;
      mPollConnection.changeState(XmsConn.STA_BINDING);
      ContentValues values = new ContentValues();
      values.put("CmdNum", mCmd);
      values.put("SessionID", XmsConn.getSessionId());
      values.put("TransID", XmsConn.getTransId());
      values.put("Platform", Xms.PLATFORM);
      values.put("VersMajor", PollParameters.getMajorVersion());
      values.put("VersMinor", PollParameters.getMinorVersion());
      values.put("VersBuild", PollParameters.getBuildVersion());
      values.put("ConnType", mPar.getConnType());
      values.put("Model", mPar.getModel());
      // A failed send skips parsing, and success stays false.
      if (mPollConnection.trySend(mService.biBuilder.build(values)) == XmsConn.SEND_SUCCESS) {
        success = parseResponse(mPollConnection);
      }
    } catch (Throwable t) {
      ErrLog.getInstance().e(TAG, "run", t);
    } finally {
      // This covers a failed send, an unparseable reply, an unknown code and any thrown error.
      if (!success) {
        Log.w(TAG, "bind failed! ");
        mService.getRefresher().sendStatus2TabView(StateMachine.STATUS_LOGIN_FAIL);
      }
      TorribexService.setLogging(false);
    }
  }

  /**
   * Code 0 goes online and starts polling; code 11 hands the new version's address to the updater.
   * Returns false for any other code.
   */
  private boolean parseResponse(XmsPollConn conn) {
    // A reply the parser cannot read counts as a failed bind.
    if ((mResult = mService.biParser.parse(conn.getBinaryResponse())) == null) {
      return false;
    }
    int code = mResult.getAsInteger("RespCode");
    Log.d(TAG, "response code " + code);
    switch (code) {
    case Xms.HRC_OK:
      mService.getConnectionController().setOnLine(true);
      mService.getRefresher().sendStatus2View(StateMachine.STA_LOGIN_SUCCESS);
      // The first contact sync is started only by an initial bind and only once.
      if (mCmd == Xms.CMD_BIND_INITIAL && !mService.isFirstSyncDone()) {
        mService.refreshContacts();
      }
      // Each successful bind also checks for unsynced SMS.
      mService.sendBroadcast(new Intent("torribexCheckUnSyncSms"));
      // Polling starts only after going online and queuing the sync work.
      mPollConnection.mobilePoll();
      return true;
    case Xms.HRC_NEW_VERSION:
      PollParameters.sUpdateURL = "http://" + mResult.getAsString("Host") + ":" + mResult.getAsInteger("Port")
          + mResult.getAsString("PATH");
      PollParameters.sMD5 = mResult.getAsByteArray("MD5");
      Log.d(TAG, "new version at " + PollParameters.sUpdateURL);
      mService.getConnectionController().launchUpdater(PollParameters.sUpdateURL, PollParameters.sMD5);
      // True here keeps run from reporting a login failure, though the service is not set online.
      return true;
    default:
      return false;
    }
  }
}
