/*
 * Runs a worker loop that downloads an update package over HTTP, checks its MD5 digest against an
 * expected value, and opens the system package installer when the two match. A caller passes the
 * URL and expected digest to setAddress and then has to wake the thread by notifying this object.
 * Each wake-up rebuilds the request in initial, applies the current proxy, and streams the body
 * into both a private app file and an in-memory buffer. download reports progress after each chunk
 * and checks the cancel flag between reads. Failures are broadcast, or sent to the view as a
 * download-failure state.
 */
package cn.torribex.net.connect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.Uri;
import android.util.Log;

import cn.torribex.error.log.ErrLog;
import cn.torribex.service.StateMachine;
import cn.torribex.service.TorribexService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

public class UpdateConn extends HttpConn {
	private static final String TAG = "UpdaterConn";
	private String updUrl = "";
	/**
	 * Expected digest bytes from setAddress, compared in checkMD5Value against the digest of
	 * byteOut.
	 */
	private byte[] md5 = null;
	/**
	 * Holds the whole downloaded body in memory so the digest can be computed once the file is
	 * written; initial resets it before every download.
	 */
	private ByteArrayOutputStream byteOut = null;
	private HttpGet httpget = null;
	private HttpResponse response = null;
	private HttpEntity entity = null;
	public BufferedInputStream bufIn = null;
	private boolean mIsCanceled = false;

	/**
	 * Set by setAddress and cleared under the lock in run; if it is already true when run checks
	 * it, no wait happens, so a request made before the thread reached wait still gets served.
	 */
	private boolean mHasData = false;

	public UpdateConn(TorribexService ser) {
		super(ser);
	}

	@Override
	public void run() {
		try {
			Log.d(TAG, "UpdateConn - run()!");
			while (true) {
				synchronized (this) {
					if (!mHasData) {
						this.wait();
					}
					// Cleared inside the lock so that one setAddress leads to exactly one download
					// round.
					mHasData = false;
				}
				initial();
				setProxy();
				if (!download()) {
					// A user cancel makes download return false too, so this check keeps
					// cancellation from being reported as a failure.
					if (!isConnectionCanceled()) {
						Log.e(TAG, "Update package download fails");
						mService.sendBroadcast(new Intent("torribexActionDownloadFails"));
					} else
						Log.d(TAG, "Connection is cancelled!");
				} else {
					Log.d(TAG, "Download update succeeds!");
					if (!checkMD5Value()) {
						Log.e(TAG, "Update package MD5 value is wrong!");
						mService.getRefresher().sendStatus2View(StateMachine.STA_DOWNLOAD_FAILS);
					} else {
						Log.d(TAG, "Download update package succeed!");
						installUpdate();
					}
				}
			}
		} catch (Throwable t) {
			// Any throwable, including an InterruptedException from wait or an error thrown by
			// initial or checkMD5Value, leaves the loop, and the thread then stops serving
			// requests.
			ErrLog.getInstance().e(TAG, "run", t);
		}
	}

	private boolean checkMD5Value() throws NoSuchAlgorithmException, IOException {
		StringBuffer strB = new StringBuffer("");
		// Each byte of both digests is appended as a signed decimal number and the two strings are
		// compared; for example, bytes {-1, 16} become "-116".
		byte[] myMD5 = MessageDigest.getInstance("MD5").digest(byteOut.toByteArray());
		byteOut.close();
		for (int i = 0; i < myMD5.length; i++) {
			strB.append(myMD5[i]);
		}
		StringBuffer strA = new StringBuffer("");
		for (int i = 0; i < md5.length; i++) {
			strA.append(md5[i]);
		}
		Log.d(TAG, "md5 values is: " + strA.toString());
		Log.d(TAG, "I compute is: " + strB.toString());
		if (strB.toString().equals(strA.toString())) {
			return true;
		} else
			return false;
	}

	private void installUpdate() {
		// Opens the file that download wrote, using the package-archive MIME type;
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(mService.getFileStreamPath("qxin.apk")),
				"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mService.startActivity(intent);
	}

	private void refreshDownloadProgress(int countImport, int maxImport) {
		// Progress goes out two ways: a broadcast with Count and Total extras, and the same values
		// handed to the refresher under STATE_DOWNLOADING.
		ContentValues cv = new ContentValues();
		cv.put("Count", countImport);
		cv.put("Total", maxImport);
		Intent intent = new Intent("torribexActionDownloadProgress");
		intent.putExtra("Count", cv.getAsInteger("Count"));
		intent.putExtra("Total", cv.getAsInteger("Total"));
		mService.sendBroadcast(intent);
		mService.getRefresher().sendData2TabView(StateMachine.STATE_DOWNLOADING, cv);
	}

	private boolean download() {
		FileOutputStream fOut = null;
		try {
			Log.d(TAG, "begin to download!");
			setProxy();
			response = mHttpclient.execute(httpget);
			// If no Content-Length header arrives, byteLen stays 0, the loop reads nothing, and
			// offset equals byteLen, so the method returns true; a non-numeric value throws and is
			// caught below.
			HeaderIterator hit = response.headerIterator(HTTP.CONTENT_LEN);
			int byteLen = 0;
			int offset = 0;
			if (hit.hasNext()) {
				byteLen = Integer.valueOf(hit.nextHeader().getValue());
			}
			entity = response.getEntity();
			if (entity != null) {
				fOut = mService.openFileOutput("qxin.apk", Context.MODE_WORLD_READABLE);
				byte[] bytes = new byte[2048];
				bufIn = new BufferedInputStream(response.getEntity().getContent());
				// Clears the flag just before reading, so a cancel left over from an earlier round
				// does not stop this one.
				setConnectionCanceled(false);
				// offset only advances by numRead inside the body; for example, byteLen 5000 takes
				// reads of 2048, 2048 and 904 bytes, ending with offset at 5000.
				for (offset = 0; offset < byteLen; offset += 0) {
					int numRead = bufIn.read(bytes);
					if ((numRead <= 0) || (isConnectionCanceled()))
						break;
					offset += numRead;
					refreshDownloadProgress(offset, byteLen);
					fOut.write(bytes, 0, numRead);
					// Second copy of each chunk, kept for the digest check.
					byteOut.write(bytes, 0, numRead);
				}
				if (isConnectionCanceled()) {
					// Aborting the request releases the connection, so bufIn is dropped without
					// being closed.
					httpget.abort();
					bufIn = null;
					fOut.close();
					Log.d(TAG, "return false because connection is cancelled!");
					return false;
				}
				bufIn.close();
				bufIn = null;
				fOut.flush();
				fOut.close();
			}
			entity.consumeContent();
			// Only a body whose read length matches the declared length counts as success; an
			// early end of stream returns false.
			if (offset == byteLen) {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "download()", e);
			e.printStackTrace();
			// Aborting the request closes the response stream, as on cancel.
			httpget.abort();
			try {
				if (fOut != null)
					fOut.close();
			} catch (IOException ioe) {
				Log.e(TAG, "download()", ioe);
			}
		}
		bufIn = null;
		return false;
	}

	private void initial() throws NoSuchAlgorithmException, IOException {
		// A new HttpGet is built every round because the previous one may have been aborted; both
		// the read and connect timeouts are 30000 ms.
		this.httpget = new HttpGet(updUrl);
		httpget.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000).setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
		if (byteOut == null) {
			byteOut = new ByteArrayOutputStream();
		}
		byteOut.reset();
	}

	/**
	 * Only stores the values and sets the flag; the waiting thread still has to be notified on
	 * this object.
	 */
	public void setAddress(String Url, byte[] md5) {
		Log.d(TAG, "Update Url is " + Url);
		this.updUrl = Url;
		this.md5 = md5;
		mHasData = true;
	}

	@Override
	public void setProxy() {
		// Routes through the system default proxy when the controller reports one; otherwise the
		// route parameter is removed so the client connects directly.
		if (mService.getConnectionController().isProxyExist()) {
			Log.d(TAG, "Network Has Proxy " + Proxy.getDefaultHost() + " " + Proxy.getDefaultPort());
			mProxy = new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort());
			mHttpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, mProxy);
		} else {
			mProxy = null;
			mHttpclient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
	}

	@Override
	public void removeProxy() {
		// Clears the proxy route only when the system reports a default proxy host.
		if (Proxy.getDefaultHost() != null) {
			mProxy = null;
			mHttpclient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
	}

	/**
	 * Only sets the flag; download notices it between reads, so a read that is blocked continues
	 * until data arrives or the 30 s socket timeout expires.
	 */
	public void cancelDownloading() {
		try {
			Log.d(TAG, "Begin to cancel Downloading!");
			setConnectionCanceled(true);
		} catch (Exception e) {
			Log.e(TAG, "cancelDownloading()", e);
			e.printStackTrace();
		}
	}

	public void setConnectionCanceled(boolean isCanceled) {
		mIsCanceled = isCanceled;
	}

	public boolean isConnectionCanceled() {
		return mIsCanceled;
	}
}
