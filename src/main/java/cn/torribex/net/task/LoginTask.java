/*
 * Logs in over the poll connection with the stored account name and password, plus the device IMEI
 * and a model string built from Build fields. The login request goes out only after the connection
 * is switched to STA_LOGGING. Only when the send succeeds and the parsed response code equals
 * Xms.HRC_OK does it keep the session and weibo ids, open the account's database, set the Activate
 * preference and bind. Any other outcome, including a thrown error, sends STATUS_LOGIN_FAIL to the
 * tab view. The service's logging flag is set for the whole run and cleared in the finally block.
 */
package cn.torribex.net.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.torribex.builder.Xms;
import cn.torribex.error.log.ErrLog;
import cn.torribex.net.connect.XmsConn;
import cn.torribex.net.connect.XmsPollConn;
import cn.torribex.service.StateMachine;
import cn.torribex.service.TorribexService;

/**
 * Logs in with the stored account and password, then on success opens the account's database and
 * binds the poll connection.
 */
public class LoginTask extends AbstractTimerTask {
  private static final String TAG = "LoginTask";
  private TelephonyManager mTelManager = null;

  /**
   * Reads mService right after super(ct), so it relies on the superclass constructor having set
   * it.
   */
  public LoginTask(Context ct) {
    super(ct);
    mTelManager = (TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE);
  }

  @Override
  public void run() {
    TorribexService.setLogging(true);
    // Set only after the database is opened and Activate is stored. A throw from mobileBind
    // therefore does not report a login failure.
    boolean success = false;
    try {
      mPollConnection.changeState(XmsConn.STA_LOGGING);
      mPar.setImei(mTelManager.getDeviceId());
      mPar.setModel(Build.MANUFACTURER + "/" + Build.DEVICE + "/" + Build.MODEL + "/" + Build.BRAND + "/" + Build.VERSION.RELEASE
          + Build.VERSION.SDK);
      ContentValues values = new ContentValues();
      values.put("CmdNum", Xms.CMD_LOGIN);
      values.put("SessionID", XmsConn.getSessionId());
      values.put("TransID", XmsConn.getTransId());
      values.put("LoginType", Xms.LOGINTYPE);
      values.put("Imei", mPar.getImei());
      values.put("UserText", mService.mRunnings.getString("UserAccountName", ""));
      values.put("PassText", mService.mRunnings.getString("UserPassword", ""));
      // Short-circuit: parseResponse reads a response only when trySend reported SEND_SUCCESS.
      if (mPollConnection.trySend(mService.biBuilder.build(values)) == XmsConn.SEND_SUCCESS && parseResponse(mPollConnection)) {
        mService.openDatabaseAndTable();
        mService.mPrefs.edit().putInt("Activate", 1).commit();
        success = true;
        mPollConnection.mobileBind();
      }
    } catch (Throwable t) {
      // success is still false here, so the finally block reports the failure.
      ErrLog.getInstance().e(TAG, "run", t);
    } finally {
      if (!success) {
        Log.w(TAG, "login failed! ");
        mService.getRefresher().sendStatus2TabView(StateMachine.STATUS_LOGIN_FAIL);
      }
      TorribexService.setLogging(false);
    }
  }

  /**
   * Returns true only for response code 0, after the session id, the weibo id and the account's
   * stored weibo id are set.
   */
  private boolean parseResponse(XmsPollConn conn) {
    // A response the parser cannot read (null) counts as a failed login.
    if ((mResult = mService.biParser.parse(conn.getBinaryResponse())) == null) {
      return false;
    }
    int code = mResult.getAsInteger("RespCode");
    Log.d(TAG, "response code " + code);
    if (code != Xms.HRC_OK) {
      return false;
    }
    String sId = mResult.getAsString("RespTxt");
    String weiboId = mResult.getAsString("UserWeiboId");
    Log.d(TAG, "session id " + sId + " weiboid " + weiboId);
    // The session id is stored before the account's weibo id is committed, so later requests carry
    // the new session.
    XmsConn.setSessionId(sId);
    XmsConn.setWeiboId(weiboId);
    mService.mRunnings.edit().putString("UserWeiboId", weiboId).commit();
    return true;
  }
}
