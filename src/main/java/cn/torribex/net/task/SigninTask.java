/*
 * Signs in with a phone number. It reads IMSI, IMEI and a model string into mPar, and sends a
 * sign-in command with an empty password over the poll connection. On an OK response,
 * parseResponse stores the session id and login token, and run() saves the number. Any failure is
 * only logged, apart from the bad-auth status posted for an auth error.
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

public class SigninTask extends AbstractTimerTask {
  private static final String TAG = "SignupTask";
  private String mTelNo = null;
  private TelephonyManager mTelManager = null;

  public SigninTask(Context ct, String telno) {
    super(ct);
    mTelNo = telno;
    mTelManager = (TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE);
  }

  @Override
  public void run() {
    try {
      // Device identifiers are read again on each run, so mPar holds current values before the
      // request is built.
      mPar.setImsi(mTelManager.getSubscriberId());
      mPar.setImei(mTelManager.getDeviceId());
      mPar.setModel(Build.MANUFACTURER + "/" + Build.DEVICE + "/" + Build.MODEL + "/" + Build.BRAND + "/" + Build.VERSION.RELEASE
          + Build.VERSION.SDK);
      ContentValues values = new ContentValues();
      values.put("CmdNum", Xms.CMD_SIGNIN);
      values.put("SessionID", XmsConn.getSessionId());
      values.put("TransID", XmsConn.getTransId());
      values.put("UserText", mTelNo);
      // PassText is sent empty; the number and device identifiers are the only credentials in the
      // request.
      values.put("PassText", "");
      values.put("Imsi", mPar.getImsi());
      values.put("Imei", mPar.getImei());
      values.put("Model", mPar.getModel());
      if (mPollConnection.trySend(mService.biBuilder.build(values)) == XmsConn.SEND_SUCCESS) {
        if (parseResponse(mPollConnection)) {
          // The number is saved only after the server answers OK.
          mService.mPrefs.edit().putString("TelNumber", mTelNo).commit();
        } else {
          Log.e(TAG, "Signin failed!");
        }
      } else {
        Log.e(TAG, "Signin failed!");
      }
    } catch (Throwable t) {
      ErrLog.getInstance().e(TAG, "run", t);
    }
  }

  /**
   * Returns true only for HRC_OK. HRC_ERR_AUTH posts the bad-auth status, and other codes or a
   * null parse return false silently.
   */
  private boolean parseResponse(XmsPollConn conn) {
    boolean success = false;
    if ((mResult = mService.biParser.parse(conn.getBinaryResponse())) == null) {
      return success;
    }
    int code = mResult.getAsInteger("RespCode");
    Log.d(TAG, "response code " + code);
    switch (code) {
    case Xms.HRC_OK:
      String sId = mResult.getAsString("RespSessId");
      String token = mResult.getAsString("RespToken");
      Log.d(TAG, "session id " + sId);
      XmsConn.setSessionId(sId);
      mPar.setLoginPass(token);
      mService.mPrefs.edit().putString("Password", token).commit();
      success = true;
      break;
    case Xms.HRC_ERR_AUTH:
      mService.getRefresher().sendStatus2View(StateMachine.STA_BAD_AUTH);
    default:
      break;
    }
    return success;
  }
}
