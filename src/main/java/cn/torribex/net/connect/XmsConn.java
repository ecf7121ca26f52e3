/*
 * Abstract base for a request/response exchange over a raw socket to one server. Subclasses build
 * the header text and implement trySend, while send writes header and body on a socket that is
 * kept open and reused, then parses the response header. The target host, port and URL are static,
 * so setProxy switches them between the direct server and the system proxy for every instance at
 * once. The transaction, session and other id values are static as well, and the transaction id is
 * incremented after each successful send. When there is no network and a phone call is active, the
 * sending thread waits on this object in STA_WAIT_FOR_CALL until another thread notifies it, then
 * restores its previous state.
 */
package cn.torribex.net.connect;

import android.content.ContentValues;
import android.net.Proxy;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.torribex.error.log.ErrLog;
import cn.torribex.service.TorribexService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public abstract class XmsConn extends HttpConn {
	/**
	 * send writes the returned string's bytes immediately before the body, with body.length passed
	 * as trailerLen.
	 */
	public abstract String buildHttpHeader(int trailerLen);

	public abstract int trySend(ByteArrayOutputStream byteOut);

	public static boolean isTest = false;

	public static String XMS_HOST = "203.0.113.10";
	public static int XMS_PORT = 8082;
	public static String XMS_URL = "/";
	/**
	 * Built once when the class initializes, so later changes to XMS_HOST or XMS_PORT do not
	 * change it.
	 */
	public static String PROXY_XMS_URL = "http://" + XMS_HOST + ":" + XMS_PORT;

	public static String SEARCH_SMS_URL = "http://search.example/youbei/confirm/%1$s?ssid=%2$s&client=youbei_android";

	/**
	 * These hold the current connection target and are rewritten by setProxy and removeProxy.
	 */
	public static String HOST = XMS_HOST;
	public static int PORT = XMS_PORT;
	public static String SERVER_URL = XMS_URL;

	public static final int SEND_SUCCESS = 1;
	public static final int SEND_FAILED = 2;
	public static final int SOCKET_CANCELLED = 4;
	public static final int CONNECT_FAILED = 5;
	public static final int BUILD_FAILED = 6;
	public static final int SOCKET_CLOSED = 7;
	public static final int BAD_STATUS_CODE = 8;

	public static final int ACTIVE_QUERY = 9;

	public static final int UPPER_LAYER_RETRY = 3;

	/**
	 * Seconds; mSocketTimeOut starts at MIN_TIMEOUT * 1000 = 30000 ms.
	 */
	public static final int MIN_TIMEOUT = 30;// second
	public static final int CONNECT_TIME_OUT = 15000;// msecond

	public static final int STA_NOT_CONNECT = 0;
	public static final int STA_ONLINE = 1;
	public static final int STA_WAIT_FOR_CALL = 2;
	public static final int STA_RESUME = 3;
	public static final int STA_BINDING = 4;
	public static final int STA_POLLING = 5;
	public static final int STA_LOGGING = 6;

	// record message transation id
	private static String sWeiboId;
	private static String sSessionId = "00000000-0000-0000-0000-000000000000";
	/**
	 * Starts at 1 and is incremented by send after each successful exchange.
	 */
	private static long sTransId = 1;

	protected String TAG = "XmsConn";

	public int INITIAL_SLEEP_TIME = 1;
	public int SLEEP_TIME_INC_FACTOR = 2;
	public double TIMEOUT_INC_FACTOR = 1.1;
	public double TIMEOUT_DEC_FACTOR = 0.5;

	public static String getCallStack() {
		String s = "";
		StackTraceElement[] stackTraceElements = Thread.currentThread()
				.getStackTrace();
		for (StackTraceElement ste : stackTraceElements) {
			String classname = ste.getClassName();
			String methodName = ste.getMethodName();
			int lineNumber = ste.getLineNumber();
			s += (classname + "." + methodName + ": " + lineNumber + "\n");
		}
		return s;
	}

	/**
	 * WAIT_FOR_CALL saves the current state before replacing it, and RESUME restores the saved
	 * one; for example, POLLING (5) becomes 2 with 5 saved, then returns to 5.
	 */
	public synchronized void changeState(int sta) {
		switch (sta) {
		case STA_WAIT_FOR_CALL:
			setLastState(getSocketState());
			setSocketState(sta);
			break;
		case STA_RESUME:
			setSocketState(getLastState());
			break;
		default:
			setSocketState(sta);
			break;
		}
	}

	public int send(byte[] body) {
		try {
			if (!mService.isNetworkConnected()
					&& mService.tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				synchronized (this) {
					changeState(STA_WAIT_FOR_CALL);
					// wait releases the monitor until another thread notifies this object; an
					// InterruptedException falls to the generic catch below.
					wait();
					changeState(STA_RESUME);
				}
			}
			if (mSock == null) {
				if (isSocketCancelled()) {
					setSocketCancelled(false);
					return SOCKET_CANCELLED;
				} else
					mSock = new Socket();
			}
			// Reconnects when the socket is new or closed; setProxy runs first, so the address
			// uses the current static target, with a 15000 ms connect timeout.
			if (!mSock.isConnected() || mSock.isClosed()) {
				setProxy();
				SocketAddress remoteAddr = new InetSocketAddress(HOST, PORT);
				mSock.connect(remoteAddr, CONNECT_TIME_OUT);
				if (!mSock.isConnected())
					return CONNECT_FAILED;
				// The streams are only replaced on reconnect; otherwise every send reuses them on
				// the same connection.
				mBufin = new BufferedInputStream(mSock.getInputStream());
				mBufout = new BufferedOutputStream(mSock.getOutputStream());
			}
			mSock.setSoTimeout(getSocketTimeOut());
			mBufout.write(buildHttpHeader(body.length).getBytes());
			mBufout.write(body);
			mBufout.flush();

			ContentValues res = mService.biParser.parseHttpHeader(mBufin, TAG);
			// A null status leads to SOCKET_CLOSED and 502 to BAD_STATUS_CODE; every other status
			// code, including other errors, is treated as SEND_SUCCESS.
			mRespStatusCode = res.getAsInteger("StatusCode");
			if (mRespStatusCode == null) {
				Log.d(TAG, "respStatusCode is null");
				return SOCKET_CLOSED;
			} else if (mRespStatusCode == 502) {
				Log.d(TAG, "Status Code: " + mRespStatusCode);
				return BAD_STATUS_CODE;
			}
			setRespLen(res.getAsInteger("ContentLength"));
			// The body is left unread on mBufin; callers read getRespLen bytes through
			// getBinaryResponse, and the same stream also carries the next response.
			setBinaryRespStream(mBufin);
			setTransId(getTransId() + 1);
			return SEND_SUCCESS;
		} catch (UnknownHostException ue) {
			ErrLog.getInstance().e(TAG, "send", ue);
			closeSocket();
		} catch (SocketException se) {
			Log.e(TAG, "send", se);
			closeSocket();
		} catch (Exception e) {
			ErrLog.getInstance().e(TAG, "send", e);
			// Every failure closes the socket, so the next send creates and connects a new one.
			closeSocket();
		}
		ErrLog.getInstance().d(TAG,
				"dataState: " + mService.tm.getDataState() + "callState: "
						+ mService.tm.getCallState());
		Log.d(TAG, "CallStack: \n" + getCallStack());
		return blockForCall(body);
	}

	/**
	 * Retries only while the device is offline and in a call; otherwise it returns SEND_FAILED.
	 * Since send can fail again and call back here, waiting repeats for as long as the call lasts.
	 */
	private int blockForCall(byte[] body) {
		int count = SEND_FAILED;
		if (!mService.isNetworkConnected()
				&& mService.tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			try {
				synchronized (this) {
					changeState(STA_WAIT_FOR_CALL);
					wait();
					changeState(STA_RESUME);
				}
				count = send(body);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return count;
	}

	private void setSocketState(int state) {
		mState = state;
	}

	public int getSocketState() {
		return mState;
	}

	public void setLastState(int lastState) {
		mLastState = lastState;
	}

	public int getLastState() {
		return mLastState;
	}

	public static void setTransId(long transId) {
		sTransId = transId;
	}

	public static long getTransId() {
		return sTransId;
	}

	public static void setSessionId(String sessionId) {
		sSessionId = sessionId;
	}

	public static String getSessionId() {
		return sSessionId;
	}

	public static void setWeiboId(String weiboId) {
		sWeiboId = weiboId;
	}

	public static String getWeiboId() {
		return sWeiboId;
	}

	public void setBinaryRespStream(BufferedInputStream bufin) {
		mBinaryResp = bufin;
	}

	public BufferedInputStream getBinaryResponse() {
		return mBinaryResp;
	}

	public int getRespLen() {
		return mRespLen;
	}

	public void setRespLen(int respLen) {
		mRespLen = respLen;
	}

	public void setSocketCancelled(boolean isCancelled) {
		String s = "set Socket Cancelled: " + isCancelled + "\n";
		int timeout = -1;
		if (mSock != null)
			try {
				timeout = mSock.getSoTimeout();
			} catch (SocketException e) {
			}
		s += ("timeout: " + timeout + "\nstate: " + getSocketState() + "\n");
		s += ("CallStack: \n" + getCallStack());
		mSocketCancelled = isCancelled;
	}

	public boolean isSocketCancelled() {
		return false;
	}

	public void setSocketTimeOut(int currTimeOut) {
		mSocketTimeOut = currTimeOut;
	}

	public int getSocketTimeOut() {
		return mSocketTimeOut;
	}

	/**
	 * Setting mSock to null makes the next send create and connect a new socket, which also
	 * replaces mBufin and mBufout.
	 */
	public void closeSocket() {
		try {
			synchronized (this) {
				if (mSock != null) {
					mSock.close();
					mSock = null;
				}
			}
		} catch (IOException e) {
			ErrLog.getInstance().e(TAG, "closeSocket", e);
		}
	}

	public void cancelSocket() {
		try {
			setSocketCancelled(true);
			synchronized (this) {
				if (mSock != null) {
					// Input and output are shut down only on a socket that is connected and open;
					// the socket is closed and dropped in either case.
					if (!(mSock.isConnected() && !mSock.isClosed())) {
					} else {
						mSock.shutdownInput();
						mSock.shutdownOutput();
					}
					mSock.close();
					mSock = null;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setProxy() {
		// The targets are static, so this switch affects every XmsConn; through a proxy,
		// SERVER_URL becomes the absolute server URL.
		if (mService.getConnectionController().isProxyExist()) {
			XmsConn.HOST = Proxy.getDefaultHost();
			XmsConn.PORT = Proxy.getDefaultPort();
			XmsConn.SERVER_URL = XmsConn.PROXY_XMS_URL;
		} else {
			XmsConn.HOST = XmsConn.XMS_HOST;
			XmsConn.PORT = XmsConn.XMS_PORT;
			XmsConn.SERVER_URL = XmsConn.XMS_URL;
		}
	}

	@Override
	public void removeProxy() {
		XmsConn.HOST = XmsConn.XMS_HOST;
		XmsConn.PORT = XmsConn.XMS_PORT;
		XmsConn.SERVER_URL = XmsConn.XMS_URL;
	}

	public void setSleepTime(int sleepTime) {
		mSleepTime = sleepTime;
	}

	public int getSleepTime() {
		return mSleepTime;
	}

	protected XmsConn(TorribexService ct) {
		super(ct);
	}

	private BufferedInputStream mBinaryResp = null;
	private int mRespLen = 0;

	private Integer mRespStatusCode = 0;
	private boolean mSocketCancelled = false;

	private int mState = STA_NOT_CONNECT;
	private int mLastState = STA_NOT_CONNECT;

	private int mSleepTime = INITIAL_SLEEP_TIME;

	private Socket mSock = null;
	private BufferedInputStream mBufin = null;
	private BufferedOutputStream mBufout = null;
	private int mSocketTimeOut = MIN_TIMEOUT * 1000;

}
