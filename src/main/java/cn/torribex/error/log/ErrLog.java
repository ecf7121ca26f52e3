/*
 * Singleton that writes timestamped error, debug and warning entries to errlog.txt under a
 * "torribex" folder on external storage, and shows short toasts. openLogFile must run first: it
 * stores the service and builds the reused toast. The e, d and w methods reopen the file on demand
 * when the stream is null. A failed write clears the stream so that a later call reopens it. Every
 * file operation is gated by isErrLogOpen. The stream and the service are static, so all callers
 * share them.
 */
package cn.torribex.error.log;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import cn.torribex.service.TorribexService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ErrLog{

	private static final String TAG = "ErrLog";
	private static ErrLog errLog = null;
	private Toast mToast = null;
	private static FileOutputStream fos = null;
	private static TorribexService service = null;
	
	private boolean isErrLogOpen = false;
	
	public void showToast(String res) {
		if (mToast != null) {
			mToast.setText(res);
			mToast.show();			
		}
	}
	
	public void showToast(int res) {
		if (mToast != null) {
			mToast.setText(res);
			mToast.show();			
		}		
	}	
	
	private ErrLog(){
		
	}
	
	public void openLogFile(TorribexService serv){
		service  = serv;
		// The toast is built once with empty text, and showToast only swaps its text, so until
		// this runs both showToast overloads do nothing.
		mToast = Toast.makeText(serv, "", Toast.LENGTH_SHORT);
		if(isErrLogOpen){
		  try{
			File path = new File(Environment.getExternalStorageDirectory(), "torribex");
			path.mkdirs();
			File f = new File(path, "errlog.txt");
			if(!f.exists()) f.createNewFile();
			// Opened in append mode, so entries from earlier runs stay in the file.
			fos = new FileOutputStream(f, true);
		  }catch (IOException e) {
			// A null stream makes the next e, d or w call try to open the file again.
			fos = null;
			Log.e(TAG, "Errlog - openLogFile(): you wouldn't see me!");
			e.printStackTrace();
		   }
		}
	}
	
	/**
	 * Created lazily on the first call; every later call returns the same object.
	 */
	public static ErrLog getInstance(){
		if(errLog == null)
			errLog = new ErrLog();
		return errLog;
	}
	
	public void closeLogFile(){
		if(isErrLogOpen){
		  try {
			if(fos != null){
				fos.flush();
				fos.close();
			}
		  }
		  catch (IOException e) {
		    Log.e(TAG, "ErrLog - closeLogFile(): close log file failed!");
		    Toast.makeText(service, "Close log file failed!", Toast.LENGTH_SHORT).show();
		    e.printStackTrace();
		  }
		}
	}
	
	public void e(String TAG, String function, Throwable t){
		if(isErrLogOpen){
	      try{
		    // Reopens with the stored service. If that fails, fos stays null and the write throws
		    // a NullPointerException, which the outer catch logs.
		    if(fos == null)
			  this.openLogFile(service);		
		    String msg = t.getMessage();
		    String line = DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date()).toString() + " " + TAG + "-" + function + "(): " + msg + "\r\n";
		    // Each stack frame gets its own line with the same timestamp, tag and function prefix.
		    // For example, a throwable with two frames gives three lines, then a blank line.
		    for(int i = 0; i < t.getStackTrace().length; i++){ 
			  line += DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date()).toString() + " " + TAG + "-" + function + "(): " + t.getStackTrace()[i].toString() + "\r\n";
		    }
		    line += "\r\n";
		    try{
		      fos.write(line.getBytes());
		      fos.flush();
		    }catch (IOException e){
			  e.printStackTrace();
			  fos = null;
		    }
		   t.printStackTrace();
		  }catch(Throwable tt) {
		     tt.printStackTrace();
		  } 
	    }
	}

	public void d(String TAG, String msg){
		if(isErrLogOpen){
		   // The entry is a 12-hour timestamp with an AM/PM marker, the tag, the message and a
		   // trailing blank line; w builds the same format.
		   String line = DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date()).toString() + " " + TAG + " " +  msg + "\r\n" + "\r\n";
	       try{
		     if(fos == null)
		       this.openLogFile(service);		
		     fos.write(line.getBytes());
		     fos.flush();
	       }catch (Exception e) {
			 e.printStackTrace();
			 fos = null;
		   }
		}
	}
	
	public void w(String TAG, String msg){
		if(isErrLogOpen){
		   String line = DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date()).toString() + " " + TAG + " " +  msg + "\r\n" + "\r\n";
	       try{
		     if(fos == null)
		       this.openLogFile(service);		
		     fos.write(line.getBytes());
		     fos.flush();
	       }catch (Exception e) {
			 fos = null;
			 e.printStackTrace();
		   }
		}
	}


}
