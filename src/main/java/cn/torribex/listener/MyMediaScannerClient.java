/*
 * Scans one file into the media store through a MediaScannerConnection and can then open it in the
 * gallery. The caller hands in the connection; once it connects, the stored path and MIME type are
 * scanned, and on completion the connection is disconnected and, if setCompleteDisplay(true) was
 * called, the gallery opens on the scanned path.
 */
package cn.torribex.listener;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import cn.torribex.utils.UIUtil;

public class MyMediaScannerClient implements 
MediaScannerConnection.MediaScannerConnectionClient
{
	private String mFile = null;
	private String mMimeType = null;
	private boolean ifShow = false;
	private Context mContext = null;
	private MediaScannerConnection msc = null;
	
	public MyMediaScannerClient(String file, String mimeType,
			Context context)
	{
		mFile = file;
		mMimeType = mimeType;
		mContext = context;
	}
	
	/**
	 * Both callbacks read msc, so setMediaScannerConnection must have been called before the
	 * connection reports it is connected.
	 */
	@Override
	public void onMediaScannerConnected() 
	{
		getMediaScannerConnection().scanFile(mFile, mMimeType);
	}

	@Override
	public void onScanCompleted(String path, Uri uri)
	{
		getMediaScannerConnection().disconnect();
		Log.i("ExternalStorage", "Scanned " + path + ":");
		Log.i("ExternalStorage", "-> uri=" + uri);
		
		if (this.ifShow)
			UIUtil.openGalleryView(mContext, path);
	}
	
	public void setMediaScannerConnection(MediaScannerConnection msc)
	{
		this.msc = msc;
	}
	
	public MediaScannerConnection getMediaScannerConnection()
	{
		return this.msc;
	}
	
	public void setCompleteDisplay(boolean ifShow)
	{
		this.ifShow = ifShow;
	}

}
