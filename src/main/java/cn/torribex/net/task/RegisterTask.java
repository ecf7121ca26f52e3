/*
 * Registers a new account. It empties all local tables, reads IMSI, IMEI and a model string into
 * mPar, and sends a registration command over the poll connection. On an OK response,
 * parseResponse stores the session id, login token, account id, nick and number, and queues an
 * avatar download. run() then marks the account activated, starts the first full sync, goes
 * online, refreshes contacts and binds. A failed send or any non-OK code makes run() post the
 * register-fails status; some codes also post their own status first.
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
import cn.torribex.receiver.ActionType;
import cn.torribex.service.StateMachine;
import cn.torribex.utils.UIUtil;

public class RegisterTask extends AbstractTimerTask {
  private static final String TAG = "RegisterTask";
  /**
   * Constructor arguments, sent as-is in the registration request.
   */
  private String mUser = null;
  private String mPass = null;
  private String mNick = null;
  private String mShaStr = null;

  private TelephonyManager mTelManager = null;

  public RegisterTask(Context ct, String user, String pass, String nick, String shastr) {
    super(ct);
    mUser = user;
    mPass = pass;
    mNick = nick;
    mShaStr = shastr;
    // The telephony manager comes from the service and is read only in run().
    mTelManager = (TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE);
  }

  @Override
  public void run() {
    try {
      // The tables are emptied before anything is sent, so they stay empty even if registration
      // then fails.
      mService.getAllTables().resetAllTables(true);
      mPar.setImsi(mTelManager.getSubscriberId());
      mPar.setImei(mTelManager.getDeviceId());
      // Fields are joined with "/", but the release and SDK are concatenated directly; for example
      // "9" and "28" end as ".../928".
      mPar.setModel(Build.MANUFACTURER + "/" + Build.DEVICE + "/" + Build.MODEL + "/" + Build.BRAND + "/" + Build.VERSION.RELEASE
          + Build.VERSION.SDK);
      ContentValues values = new ContentValues();
      values.put("CmdNum", Xms.CMD_REGISTRATION);
      values.put("SessionID", XmsConn.getSessionId());
      values.put("TransID", XmsConn.getTransId());
      values.put("UserText", mUser);
      values.put("PassText", mPass);
      values.put("Imsi", mPar.getImsi());
      values.put("Imei", mPar.getImei());
      values.put("Model", mPar.getModel());
      values.put("UserNick", mNick);
      values.put("SHA", mShaStr);
      values.put("LoginType", Xms.LOGINTYPE);
      // A failed send and a rejected response lead to the same register-fails status.
      if (mPollConnection.trySend(mService.biBuilder.build(values)) == XmsConn.SEND_SUCCESS) {
        if (parseResponse(mPollConnection)) {
          // commit() writes the preference synchronously, before the sync and online steps run.
          mService.mPrefs.edit().putInt("Activate", 1).commit();
          mService.getConnectionController().setFirstFullSyncing(true);
          mService.getConnectionController().setOnLine(true);
          mService.refreshContacts();
          mPollConnection.mobileBind();
        } else {
          Log.w(TAG, "registration failed! ");
          mService.getRefresher().sendStatus2TabView(StateMachine.STATE_REGISTER_FAILS);
        }
      } else {
        Log.w(TAG, "registration failed! ");
        mService.getRefresher().sendStatus2TabView(StateMachine.STATE_REGISTER_FAILS);
      }
    } catch (Throwable t) {
      ErrLog.getInstance().e(TAG, "run", t);
    }
  }

  /**
   * Returns true only for HRC_OK. A null parse returns false with no status posted. Username and
   * password errors post their own status, and a phone error is only logged.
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
      // This one id is stored as FavoritesId and also used as the avatar id.
      long accountid = mResult.getAsLong("FavoritesId");
      Log.d(TAG, "session id " + sId + " accountid " + accountid);
      XmsConn.setSessionId(sId);
      mPar.setLoginPass(token);
      mService.mPrefs.edit().putString("Password", token).commit();
      mService.mUserInfo.edit().putLong("FavoritesId", accountid).commit();
      mService.mUserInfo.edit().putString("UserNick", mNick).commit();
      mService.mUserInfo.edit().putString("FavoritesNumber", mUser).commit();
      getOwnAvatar(mUser,accountid);
      success = true;
      break;
    case Xms.HRC_USERNAME_EXIST:
      mService.getRefresher().sendStatus2View(StateMachine.STA_DUP_USERNAME);
      break;
    case Xms.HRC_BAD_USERNAME:
      mService.getRefresher().sendStatus2View(StateMachine.STA_BAD_USERNAME);
      break;
    case Xms.HRC_BAD_PASS:
      mService.getRefresher().sendStatus2View(StateMachine.STA_BAD_PASS);
      break;
    case Xms.HRC_PHONE_ERROR:
      Log.w(TAG, "wrong phone sha number !");
      break;
    default:
      break;
    }
    return success;
  }

  /**
   * Launches the avatar download at priority 6. It then records the path where UIUtil keeps the
   * thumbnail for that id, without waiting for the download.
   */
  private void getOwnAvatar(String number,Long avatarid) {
    ContentValues values = new ContentValues();
    values.put("ActionType", ActionType.DOWNLOAD_AVATAR);
    values.put("FavoritesNumber", number);
    values.put("UserAvatarId", avatarid);
    values.put("priority", 6);
    mService.getConnectionController().launchAvatarDownloader(values);
    mService.mUserInfo.edit().putString("UserAvatarPath", UIUtil.getSavedThumbFileInImageDir(avatarid).getAbsolutePath()).commit();
  }

}
