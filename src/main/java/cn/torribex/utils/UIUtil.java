/*
 * Static Android helpers that convert dp to pixels and dim or gray out avatar images. They decode
 * and downscale bitmaps, write images, thumbnails and audio attachments into the fixed folders
 * "torribex/torribex image" and "torribex/torribex audio" under external storage, launch camera,
 * gallery and picker intents, play a notification sound, vibrate and send status broadcasts. Files
 * are passed between methods by those shared folder paths. For example, takeCamera writes
 * cap_tmp.jpg, which alreadyExistInQxinDirButNotTmpFile excludes, and saveImageToSDCard calls
 * searchCompressQuality and then scanFile. Two static MediaPlayer fields are created lazily and
 * reused by every sound and duration call.
 */
package cn.torribex.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import cn.torribex.R;
import cn.torribex.contacts.Sms;
import cn.torribex.listener.MyMediaScannerClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class UIUtil
{
	private final static String TAG = "UIUtil";
	/**
	 * Request codes passed to startActivityForResult so the caller's onActivityResult can tell the
	 * results apart; selectPictureFromAlbum sends PICK_IMAGE and takeCamera sends TAKE_PICTURE.
	 */
	public final static int PICK_IMAGE = 1;
	public final static int PICK_FAVORITE = 2;
	public final static int TAKE_PICTURE = 3;
	public final static int GET_AVATAR = 4;
	public final static float FIXED_IMAGE_WIDTH = 600;
	public final static float FIXED_IMAGE_HEIGHT = 800;
	public final static float IMAGE_HEIGHT_IN_INPUTBOX = 50;
	public final static float IMAGE_WIDTH_IN_INPUTBOX = 50;
	/**
	 * Unlike the constants above, this is a mutable static, so any code can change the width for
	 * every later reader.
	 */
	public static int AVATAR_WIDTH = 120;
	/**
	 * Upper and lower bounds, in bytes, of the JPEG size window that searchCompressQuality aims
	 * for (30 KB and 20 KB).
	 */
	private static final int MAX_SIZE = 30*1024;
	private static final int MIN_SIZE = 20*1024;
	/**
	 * Created on the first performSound call and reset for each later sound, so one player
	 * instance serves every notification.
	 */
	private static MediaPlayer mediaPlayer = null;
    /**
     * Kept apart from mediaPlayer so measuring a file's duration never resets a notification sound
     * that is playing.
     */
    private static MediaPlayer measureMediaPlayer = null;
	
    /**
     * 实际数值乘以屏幕密度等于所需求的像素点
     * @param dp
     * @return
     */
	public static int getPixel(float dp, Context mContext) 
    {
        // 拿到屏幕分辨率的密度
        final float scale = mContext.getResources().getDisplayMetrics().density;  
        //加0.5f是为了四舍五入
        return (int)(dp * scale + 0.5f);
    }
	
	/**
	 * Returns the absolute value of the velocity, so a fling of -800 and one of 800 both give 800.
	 */
	public static float estimateFlingDistance(float vy)
	{
		if (vy < 0)
			return -vy;
		
		return vy;
	}
	
	/**为每个图片设置颜色
	 * 该方法通过为ColorMatrix类设置饱和度，来控制ImageView显示图片的颜色。*/
	public static void setGrayColorFilter(ImageView image_icon, float saturation, long avatarid)
	{
		// Passes the saturation through unchanged (0 is full gray, 1 is original color), unlike
		// the two overloads below, which snap it to 0.1 or 1.
		ColorMatrix cMatrix = new ColorMatrix();
		cMatrix.setSaturation(saturation);
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cMatrix);
		image_icon.setColorFilter(colorFilter);
	}
	
	/**
	 * Any saturation below 1 gives near-gray (0.1) at alpha 200, and 1 or more gives full color at
	 * alpha 255. The filter and alpha change how the drawable draws; the returned bitmap is the
	 * drawable's own bitmap object.
	 */
	public static Bitmap setGrayColorFilter(BitmapDrawable bd, float saturation)
	{
		ColorMatrix cMatrix = new ColorMatrix();
		cMatrix.setSaturation(saturation < 1.0f ? 0.1f : 1.0f);
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cMatrix);
		bd.setColorFilter(colorFilter);
		bd.setAlpha(saturation < 1.0f ? 200 : 255);
		
		return bd.getBitmap();
	}
	
	/**
	 * Same snapping as the BitmapDrawable overload, applied to the view instead: below 1 gives
	 * saturation 0.1 and alpha 200, otherwise 1 and 255.
	 */
	public static void setGrayColorFilter(ImageView image_icon, float saturation, String avatarfile)
	{
		ColorMatrix cMatrix = new ColorMatrix();
		cMatrix.setSaturation(saturation < 1.0f ? 0.1f : 1.0f);
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cMatrix);
		image_icon.setColorFilter(colorFilter);
		image_icon.setAlpha(saturation < 1.0f ? 200 : 255);
	}
	
	/**
	 * A first pass with inJustDecodeBounds reads only the dimensions; if they are unreadable (not
	 * positive), null is returned without decoding pixels.
	 */
	public static Bitmap loadResizedBitmap(String filename, int width, int height, boolean exact)
	{
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		if (options.outHeight > 0 && options.outWidth > 0)
		{
			options.inJustDecodeBounds = false;
			// The loop raises the sample size while both sampled dimensions still exceed the
			// target, then steps back one. For a 2400x3200 file and a 600x800 target, size 3 gives
			// 800x1066 (both larger), size 4 gives 600, which is not greater than 600, so the loop
			// stops and the decode uses size 3. If size 2 already fails the test, the decode uses
			// 1, the full size.
			options.inSampleSize = 2;
			while (true)
			{
				if ((options.outWidth / options.inSampleSize) > width
						&& (options.outHeight / options.inSampleSize) > height)
				{
					++options.inSampleSize;
				}
				else
				{
					options.inSampleSize--;
					break;
				}
			}
			bitmap = BitmapFactory.decodeFile(filename, options);
		}
		return bitmap;
	}
	
	/*
	 * Scale image down to fit within maxW x maxH
	 * */
	 public static Bitmap scaleImage(String filePath, float maxW, float maxH)
	{
		Bitmap scaleImage;
		 
		// The sampled decode is only a coarse reduction; the ratio step below fits the result
		// exactly inside maxW x maxH.
		Bitmap image = loadResizedBitmap(filePath, (int)maxW, (int)maxH, true);
		if (image == null)
			return null;
		
		Log.d(TAG, "image height " + image.getHeight() + " width " + image.getWidth());	
		float rateH = image.getHeight()/ maxH;
		float rateW = image.getWidth() / maxW;
		// Takes the larger of the two ratios so both sides fit. A 1200x900 image in a 600x800 box
		// gives rateW 2 and rateH 1.125, so rate 2 produces 600x450 with the aspect ratio kept.
		float rate = (rateH  < rateW ? rateW :rateH);	
		if (rate > 1.0f) 
		{		
			float scaleH = image.getHeight() / rate;
			float scaleW = image.getWidth() / rate;
			scaleImage = Bitmap.createScaledBitmap(image, (int) scaleW, (int) scaleH, true);
			Log.d(TAG, "scale height " + scaleImage.getHeight() + " scale width " + scaleImage.getWidth());
		} 
		else
			 scaleImage = image;

		return scaleImage;
	 }
	 
	 /**
	  * Same fit-inside computation as the path overload but on a bitmap already in memory; when no
	  * scaling is needed, the same bitmap object is returned.
	  */
	 public static Bitmap scaleImage(Bitmap image, float maxW, float maxH)
     {
             Bitmap scaleImage;
             if (image == null)
            	 return null;
             
		     Log.d(TAG, "image height " + image.getHeight() + " width " + image.getWidth());
             float rateH = image.getHeight()/ maxH;
             float rateW = image.getWidth() / maxW;
             float rate = (rateH  < rateW ? rateW :rateH);   
             if (rate > 1.0f) 
             {              
                     float scaleH = image.getHeight() / rate;
                     float scaleW = image.getWidth() / rate;
                     scaleImage = Bitmap.createScaledBitmap(image, (int) scaleW, (int) scaleH, true);
                     Log.d(TAG, "scale height " + scaleImage.getHeight() + " scale width " + scaleImage.getWidth());
             } 
             else
                      scaleImage = image;

             return scaleImage;
      }
	 
	public static String saveThumbToSDCard(byte[] thumb, String type)
	{
		try
		{
			// The name is the MD5 of the bytes, so identical thumbnails map to the same file and a
			// repeat save overwrites it rather than adding a copy.
			String name = StringUtil.getByteArrayMD5String(thumb);			
			File path = new File(Environment.getExternalStorageDirectory(), 
					"torribex/torribex image");
			path.mkdirs();
			File imagefile = new File(path, name + "." + type);		
			Log.d(TAG, "Receive thumb name " + imagefile.getName());
			FileOutputStream fout = new FileOutputStream(imagefile);
			try {
				fout.write(thumb);
				fout.flush();
			} finally {
				fout.close();
			}
			return imagefile.getAbsolutePath();
		}
		catch (Throwable e)
		{
			Log.w("ExternalStorage", "Error writing image ", e);
		}
		return null;
	}
	
	/**
	 * The caller chooses the file name; with append true the bytes are added to the end of an
	 * existing file, so a file can be built from successive chunks.
	 */
	public static String saveBytesToSDCard(byte[] thumb, String filename, boolean append)
	{
		try
		{		
			File path = new File(Environment.getExternalStorageDirectory(), 
					"torribex/torribex image");
			path.mkdirs();
			File imagefile = new File(path, filename);		
			Log.d(TAG, (append ? "Append" : "Receive") + " to file " + imagefile.getName());
			FileOutputStream fout = new FileOutputStream(imagefile, append);
			try {
				fout.write(thumb);
				fout.flush();
			} finally {
				fout.close();
			}
			return imagefile.getAbsolutePath();
		}
		catch (Throwable e)
		{
			Log.w("ExternalStorage", "Error writing image ", e);
		}
		return null;
	}
	 
	public static String saveImageToSDCard(Bitmap image, Context context, boolean open) 
	{
		if (image == null)
			return null;
		
		try
		{		    
		    //search appropriate quality		    
		    final int quality = searchCompressQuality(image);
		    
		    ByteArrayOutputStream bout = new ByteArrayOutputStream();
		    // The first compression goes to memory only to compute the MD5 name. The second, at
		    // the same quality, writes the file, so equal bitmaps map to the same name.
		    image.compress(Bitmap.CompressFormat.JPEG, quality, bout);
		    String name = StringUtil.getByteArrayMD5String(bout.toByteArray()) + ".jpg";
		    bout.close();
			
			File path = new File(Environment.getExternalStorageDirectory(), 
					"torribex/torribex image");
			path.mkdirs();
			File imagefile = new File(path, name);			
			FileOutputStream fout = new FileOutputStream(imagefile);
			image.compress(Bitmap.CompressFormat.JPEG, quality, fout);
			fout.flush();
			fout.close();
			
		    //update media store
			scanFile(context, imagefile.getAbsolutePath(), open);
			
			return imagefile.getAbsolutePath();
		}
		catch (Throwable e)
		{
			Log.e(TAG, "Error writing image ", e);
		}
		return null;
	}
	
	public static void scanFile(Context context, String path, boolean ifShowAfterComplete)
	{
	    // The client receives the connection before connect() so its callbacks can reach it; the
	    // scan runs asynchronously after this method returns.
	    MyMediaScannerClient client = new MyMediaScannerClient(path, "image/*", context);
	    MediaScannerConnection msc = new MediaScannerConnection(context, client);
	    client.setMediaScannerConnection(msc);
	    client.setCompleteDisplay(ifShowAfterComplete);
	    msc.connect();
	}
	
	/**
	 * Binary search over JPEG quality until the compressed size lands between MIN_SIZE (20 KB) and
	 * MAX_SIZE (30 KB). A scratch file named temp in the image folder measures each size. Returns
	 * 100 when even full quality is under 30 KB; if the range never holds a hit it stops at the
	 * highest quality found under 20 KB, or at 0.
	 */
	public static int searchCompressQuality(Bitmap image) throws IOException {
        int begin = 0;
        int end = 100;
        int middle = end;

        File imagefile = new File(Environment.getExternalStorageDirectory(), 
                "torribex/torribex image/temp");
        imagefile.getParentFile().mkdirs();
        // Every measurement reuses the single scratch file temp, so two searches running at once
        // would overwrite each other's sizes.
        FileOutputStream fout = new FileOutputStream(imagefile);
        image.compress(Bitmap.CompressFormat.JPEG, middle, fout);

        if (imagefile.length() < MAX_SIZE) {// if 100% compress size too small
            // just use 100
            imagefile.delete();
            fout.close();
        } else {
            fout.close();
            while (true) {
                // Each pass moves whichever bound the last size crossed: too large lowers end, too
                // small raises begin. For example, 80 KB at quality 100 sets end to 100 and tries
                // 50; if 50 gives 25 KB, that is inside the window and 50 is returned.
                if (imagefile.length() > MAX_SIZE) {
                    end = middle;
                }

                if (imagefile.length() < MIN_SIZE) {
                    begin = middle;
                }

                // Integer midpoint. With begin 25 and end 50 it is 37, and the bounds close in
                // until they are one apart.
                middle = (begin + end) / 2;

                imagefile = new File(Environment.getExternalStorageDirectory(),
                        "torribex/torribex image/temp");
                fout = new FileOutputStream(imagefile);
                image.compress(Bitmap.CompressFormat.JPEG, middle, fout);
                Log.d(TAG, "middle " + middle + " image size " + imagefile.length());
                fout.close();

                // Integer halving reaches begin once the bounds are one apart: the highest quality
                // found under the floor, or 0 when every quality stays too large.
                if (middle == begin) // break if middle cannot move
                    break;

                if (imagefile.length() <= MAX_SIZE && imagefile.length() >= MIN_SIZE)
                    break;
            }
            imagefile.delete();
        }

        return middle;
    }
	
	public static boolean checkNeedDownload(String body)
	{
		final String head = "http://";
		if (body.length() < head.length())
			return false;
		String subStr = body.substring(0, head.length());
		if (subStr.equals(head))
			return true;
		return false;
	}
	
	/**
	 * 用于查看下载下来的图片
	 * @param mContext
	 * @param path
	 */
	public static void openGalleryView(Context mContext, String path)
	{
		Log.d(TAG, "openGalleryView path " + path);
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)),"image/*");
		mContext.startActivity(intent);
	}
	
	public static void selectPictureFromAlbum(Activity activity)
	{
		// Opens a picker over the media store's internal image collection; the chosen image comes
		// back to the activity under PICK_IMAGE.
		Intent intent = new Intent(Intent.ACTION_PICK, 
				MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		intent.setType("image/*");
		activity.startActivityForResult(intent, PICK_IMAGE);
	}
	
	public static Uri getThumbUri() 
	{
		// Returns a Uri for the placeholder file that getThumbFile creates.
		return Uri.fromFile(UIUtil.getThumbFile());
	}
	
	/**
	 * Creates the audio folder if needed and returns a path in it; the file itself is not created.
	 */
	public static String getAudioFilePathFromName(String name)
	{
		File path = new File(Environment.getExternalStorageDirectory(), 
				"torribex/torribex audio");
		path.mkdirs();
		
		File file = new File(path, name);
		return file.getAbsolutePath();
	}
	
	public static String getAudioTempFilePath()
    {
        File path = new File(Environment.getExternalStorageDirectory(), 
                "torribex/torribex audio");
        path.mkdirs();
        
        // A fixed name, so every call returns the same path and each new capture replaces the
        // previous one.
        File file = new File(path, "cap_tmp.jpg.amr");
        return file.getAbsolutePath();
    }
	
	/**
	 * Unlike getAudioTempFilePath, this one points into the image folder, again under a fixed
	 * name.
	 */
	public static String getAudioTempFilePath222()
    {
        File path = new File(Environment.getExternalStorageDirectory(), 
                "torribex/torribex image");
        path.mkdirs();
        
        File file = new File(path, "temp222.amr");
        return file.getAbsolutePath();
    }
	
	public static File getThumbFile() 
	{
		File file = null;
		try
		{
			File path = new File(Environment.getExternalStorageDirectory(), 
					"torribex/torribex image");
			path.mkdirs();
			file = new File(path, "cap_tmp.jpg.jpg");
			// createNewFile leaves an existing file untouched, so repeat calls keep the same file;
			// any IOException makes the method return null.
			file.createNewFile();
		}
		catch (IOException e)
		{
			file = null;
		}
		return file;
	}
	
	/**
	 * 获取已存储在提交界面的图片
	 * @param lid 存储时文件命名方式为 lid.jpg
	 * @return
	 */
	public static File getSavedThumbFileInImageDir(long lid) 
    {
        // Builds the expected path lid.jpg without checking that it exists; callers test existence
        // themselves.
        File path = new File(Environment.getExternalStorageDirectory(), 
                "torribex/torribex image");
        path.mkdirs();
        final String fname = Long.toString(lid);
        return new File(path, fname + ".jpg");
    }
	
	public static void takeCamera(Activity activity) 
	{
		File path = new File(Environment.getExternalStorageDirectory(), 
				"torribex/torribex image");
		path.mkdirs();
		// The camera app writes its photo to this fixed file, which
		// alreadyExistInQxinDirButNotTmpFile treats specially, and the result returns under
		// TAKE_PICTURE.
		File file = new File(path, "cap_tmp.jpg");
		Uri outputFileUri = Uri.fromFile(file);	
		Log.d(TAG, "Camera save uri " + outputFileUri.toString());
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		activity.startActivityForResult(intent, TAKE_PICTURE);
	}
	
	/**
     * 从文件中获取大头像图片
     * @param avatarid 文件命名方式为 avatarid.jpg
     * @param context
     * @return
     */
    public static Bitmap getBigAvatarBitmap(long avatarid, final Context context)
    {
        File path = new File(Environment.getExternalStorageDirectory(), 
                "torribex/torribex image");
        path.mkdirs();
        final String fname = Long.toString(avatarid);
        File file = new File(path, fname + ".jpg");
        
        // Falls back to the large default avatar only when the file is missing. If the file exists
        // but BitmapFactory cannot decode it, that null is returned.
        if (file.exists())
        {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        else
        {
            return BitmapFactory.decodeResource(context.getResources(), 
                    R.drawable.avatar_default_big);
        }
    }
	
	public static Bitmap getAvatarBitmap(long avatarid, final Context context)
	{
		File path = new File(Environment.getExternalStorageDirectory(), 
				"torribex/torribex image");
		path.mkdirs();
		final String fname = Long.toString(avatarid);
		File file = new File(path, fname + ".jpg");
		Bitmap bitMap;
		// Unlike getBigAvatarBitmap, a file that exists but fails to decode also falls back to the
		// default boy image, so this never returns the decode failure's null.
		if (file.exists())
		{
	        bitMap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (null != bitMap)
                return bitMap;
		}
		
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.boy);
	}
	
	/**
	 * 获取头像图片
	 * @param avatarfile
	 * @param context
	 * @return
	 */
	public static Bitmap getAvatarBitmap(String avatarfile, final Context context)
    {
        // A one-character value is a built-in avatar code: "1" selects the girl image, and any
        // other single character falls through to the boy default. Longer strings are treated as
        // file paths, and an empty string also gets the boy default.
        if (avatarfile.length() == 1 )
        {
            if (avatarfile.equals(Integer.toString(1)))
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.girl);
        }
        else if ( avatarfile.length() > 0)
        {
            final File file = new File(avatarfile);
            if (file.exists())
            {
                Bitmap bitMap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (null != bitMap)
                    return bitMap;
            }                
        }
        
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.boy);
    }
	
	/**
     * 获取头像图片，无图片时按性别返回默认头像
     * @param avatarfile
     * @param context
     * @param gender
     * @return
     */
    public static Bitmap getAvatarBitmap(String avatarfile, final Context context, int gender)
    {
        // Codes "1" and "2" pick the girl and boy images directly. Other single characters, empty
        // strings, missing files or undecodable files fall back by gender: 1 gives girl, any other
        // value gives boy.
        if (avatarfile.length() == 1 )
        {
            if (avatarfile.equals(Integer.toString(1)))
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.girl);
            else if (avatarfile.equals(Integer.toString(2)))
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.boy);
        }
        else if ( avatarfile.length() > 0)
        {
            final File file = new File(avatarfile);
            if (file.exists())
            {
                Bitmap bitMap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (null != bitMap)
                    return bitMap;
            }                
        }
        
        return BitmapFactory.decodeResource(context.getResources(),
                gender == 1 ? R.drawable.girl : R.drawable.boy);
    }
	
	/**
	 * Unlike the loaders above, this check does not create the image folder; it only tests for
	 * avatarid.jpg.
	 */
	public static boolean avatarBitmapExists(long avatarid)
	{
		File path = new File(Environment.getExternalStorageDirectory(), 
				"torribex/torribex image");
		final String fname = Long.toString(avatarid);
		File file = new File(path, fname + ".jpg");
		if (file.exists())
			return true;
		else
			return false;
	}
	public static boolean avatarBitmapExists(String avatarfile)
    {
        if (avatarfile.length() == 1 )
        {
            // The built-in codes "1" and "2" count as existing images; any other value is checked
            // as a file path.
            if (avatarfile.equals(Integer.toString(1)) || avatarfile.equals(Integer.toString(2)))
                return true;
        }
        
        File file = new File(avatarfile);
        if (file.exists())
            return true;
        else
            return false;
    }
	
	public static boolean isFileExists(String filePath)
	{
		final File file = new File(filePath);
		if (file.exists())
			return true;
		else
			return false;
	}
	
	public static void sendStatus2TabView(Context mContext, int status)
	{		
        // Broadcasts the status under action torribexViewRefresh, with a fixed DataType of 2
        // alongside ParStatus, to any registered receiver.
        Intent viewIntent = new Intent("torribexViewRefresh");
        viewIntent.putExtra("ParStatus", status);
        viewIntent.putExtra("DataType", 2);
        mContext.sendBroadcast(viewIntent);
	}
	
	public static void performSound(Context context)
	{
		try
        {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();
            // reset() returns the reused player to its idle state, which setDataSource requires
            // after an earlier sound.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, alert);
            
            //check the notification volume
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            Log.d(TAG, "volumn " + volume);
            
            // With the notification volume at 0, the player is left loaded but never prepared or
            // started, so no sound is made.
            if (volume != 0) 
            {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mediaPlayer.prepare();
                // Playback starts from the prepared callback, which rewinds to 0 before starting.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer player)
                    {
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                    }
                });
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
	}
	
	public static void performVibrate(Context context)
	{
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates once for 200 milliseconds.
		vibrator.vibrate(200);
	}
	
	public static boolean alreadyExistInQxinDirButNotTmpFile(String filePath)
	{
		File path = new File(Environment.getExternalStorageDirectory(), 
				"torribex/torribex image");
		path.mkdirs();
		File tmpFile = new File(path, "cap_tmp.jpg");
		// True for a path inside the image folder other than the camera's cap_tmp.jpg, so a fresh
		// capture is not treated as an already stored image.
		if (filePath.startsWith(path.getAbsolutePath())
				&& !tmpFile.getAbsolutePath().equals(filePath))
		{
			return true;
		}
		return false;
	}
	
	/**
     * 得到该录音文件的时长
     * @param protocol
     * @param path
     * @return
     */
    public static int getFileDuration(int protocol, String path)
    {
        int fileDuration = 0;
        
        try
        {
            // Only PROTOCOL_AUDIO is measured; any other protocol leaves the duration at 0.
            switch (protocol)
            {
                case Sms.PROTOCOL_AUDIO: // audio
                    if (measureMediaPlayer == null)
                        measureMediaPlayer = new MediaPlayer();
                    measureMediaPlayer.reset();
                    measureMediaPlayer.setDataSource(path);
                    measureMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    measureMediaPlayer.prepare();
                    int value = measureMediaPlayer.getDuration();
                    // Converts milliseconds to whole seconds and adds 1, so 2500 ms gives 3 and
                    // 3000 ms gives 4. Any failure returns 0.
                    fileDuration = value / 1000 + 1;
                    break;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "getAudioDuration failed!", e);
            e.printStackTrace();
        }
        
        return fileDuration;
    }
    
    public static String saveAttachmentToSDCard(Context context, String filePath, int protocol)
    {
    	try
    	{
    		File tmpfile = new File(filePath);
    		if (!tmpfile.exists())
    		{
    			Log.w(TAG, "attachment file doesn't exist!");
    			return null;
    		}
    		
    		File path = new File(Environment.getExternalStorageDirectory(), 
    				"torribex/torribex audio");
    		path.mkdirs();
    		
    		//generate the new name
    		String newname = StringUtil.getByteArrayMD5String(filePath);
    		switch (protocol)
    		{
    		case Sms.PROTOCOL_AUDIO: // audio
    			// Only audio gets the .amr extension; other protocols keep a bare hash name.
    			newname += ".amr";
    			break;			
    		}
    		
    		File newFile = new File(path, newname);
    		// Moves the file rather than copying it; if the rename fails, null is returned and the
    		// source stays in place.
    		final boolean result = tmpfile.renameTo(newFile);
    		if (result)
    			return newFile.getAbsolutePath();
    	}
        catch (Exception e)
        {
            e.printStackTrace();
        }
    	return null;
    }
    
    /**
     * Returns -1 when the file is missing or the lookup throws, so -1 is distinct from an existing
     * empty file's 0.
     */
    public static long getFileSize(String path)
    {
        try
        {
            final File file = new File(path);
            if (file.exists())
            {
                return file.length();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "getFileSize()", e);
        }
        return -1;
    }
    
    public static void deleteFile(String path)
    {
        // Null or empty paths are ignored; the result of delete() is not checked before the log
        // line.
        if (path == null || path.length() == 0)
            return;
        
        final File file = new File(path);
        if (file.exists()) 
        {
            file.delete();
            Log.d(TAG, "delete " + path + " success");
        }
        else
        {
            Log.d(TAG, "delete " + path + " not exist! ");
        }
    }
    
    /**
     * Maps a gender code to a string resource id: 1 gives female, 2 gives male, and any other
     * value gives unknown.
     */
    public static int getGender(int gender)
	{
	    switch (gender)
	    {
	    case 1:
	        return R.string.gender_female;
	    case 2:
	        return R.string.gender_male;
	    default:
	        return R.string.gender_unknow;
	    }
	}
    
    public static void notifyServerFrontBackStatus(Context context, int status)
    {
        // Sends the status as RespCode under action torribexUserLogInAndOut with a fixed
        // ActionType.
        final Intent logIntent = new Intent("torribexUserLogInAndOut");
        logIntent.putExtra("ActionType", 49);
        logIntent.putExtra("RespCode", status);
        context.sendBroadcast(logIntent);
    }
    
    public static boolean sdcardIsAbsent()
    {
        String state = Environment.getExternalStorageState();
        // Only the shared, removed and unmounted states count as absent; any other state, such as
        // checking, reports the card as present.
        return state.equals(Environment.MEDIA_SHARED) 
                || state.equals(Environment.MEDIA_REMOVED)
                || state.equals(Environment.MEDIA_UNMOUNTED);
    }
    
    /**
     * Returns the measured duration, or an estimate from the byte length
     * when the measured duration is too long for the number of bytes.
     * @param protocol
     * @param storePath
     * @param byteLen
     * @return
     */
    public static int getEstimatedFileDuration(int protocol, String storePath, int byteLen)
    {
        final int duration = UIUtil.getFileDuration(protocol, storePath);
        Log.d(TAG, "Duration " + duration + " byteLen " + byteLen);
        // The estimate replaces the measured duration when the file has fewer than 3000 bytes per
        // measured second and the measured duration exceeds 20 seconds. For example, 30 s with
        // 60000 bytes gives 60000/1500 = 40, while 15 s is always returned as measured.
        if (byteLen < duration  * 1000 * 3 && duration > 20)
        {
            return byteLen / 1500;
        }
        return duration;
    }
    
    /**
	 * Judged whether current running activity is Switch to Background.
	 * 
	 * @return
	 */
	public static boolean isTaskSwitch2Background(final Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks only for the single most recent task, whose top activity is compared with the app's
		// package name.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

		ComponentName componentInfo = taskInfo.get(0).topActivity;
		
		Log.d(TAG, "TopTask package name " + componentInfo.getPackageName());
		// True when the top activity belongs to another package, meaning the app is no longer in
		// the foreground.
		if (!componentInfo.getPackageName().equals("cn.torribex"))
			return true;
		return false;
	}
}
