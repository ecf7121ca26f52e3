/*
 * Lets the user keep or drop a crop of one picture and hands the result back to the caller.
 * onCreate reads the extras, decodes the picture at a reduced size and shows it, or cancels at
 * once when nothing could be decoded. The discard button cancels; the save button cuts the centred
 * rectangle, draws it into a new bitmap, writes it out and returns the output Uri. The decoded
 * bitmap is shared by these steps and recycled in onDestroy.
 */
package cn.torribex.view.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import cn.torribex.R;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Shows the picture of "image-path" and saves its centred crop of aspectX:aspectY (a square by
 * default), scaled to outputX x outputY when "scale" is set, as a JPEG to MediaStore.EXTRA_OUTPUT.
 */
public class CropImage extends Activity {
	private static final String TAG = "CropImage";
	private static final int MAX_SIDE = 1024;

	private Bitmap mBitmap;
	private Uri mSaveUri;
	private int mOutputX;
	private int mOutputY;
	private int mAspectX;
	private int mAspectY;
	private boolean mScale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mSaveUri = (Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT);
			// Missing keys read as 0, and scale as true, which later counts as no output size and
			// a square aspect.
			mOutputX = extras.getInt("outputX");
			mOutputY = extras.getInt("outputY");
			mAspectX = extras.getInt("aspectX");
			mAspectY = extras.getInt("aspectY");
			mScale = extras.getBoolean("scale", true);
			String path = extras.getString("image-path");
			if (path != null)
				mBitmap = decodeFile(path);
		}
		// Also reached with no extras, no path, or a file BitmapFactory cannot decode, since
		// decodeFile then returns null.
		if (mBitmap == null) {
			Log.w(TAG, "No image to crop!");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		((ImageView) findViewById(R.id.image)).setImageBitmap(mBitmap);
		((Button) findViewById(R.id.discard)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		((Button) findViewById(R.id.save)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onSaveClicked();
			}
		});
	}

	private void onSaveClicked() {
		Rect src = getCenteredCrop(mBitmap.getWidth(), mBitmap.getHeight());
		int outW = src.width();
		int outH = src.height();
		// Both sizes must be positive; otherwise the crop keeps its own size, so a 600 x 600 crop
		// is saved as 600 x 600.
		if (mScale && mOutputX > 0 && mOutputY > 0) {
			outW = mOutputX;
			outH = mOutputY;
		}
		// RGB_565 has no alpha channel, which JPEG can't hold anyway; the filtering paint smooths
		// the scaling from src to the output rectangle.
		Bitmap cropped = Bitmap.createBitmap(outW, outH, Bitmap.Config.RGB_565);
		new Canvas(cropped).drawBitmap(mBitmap, src, new Rect(0, 0, outW, outH), new Paint(Paint.FILTER_BITMAP_FLAG));

		// With no output Uri nothing is written, yet the result is still RESULT_OK with null data.
		if (mSaveUri != null) {
			OutputStream out = null;
			try {
				out = getContentResolver().openOutputStream(mSaveUri);
				cropped.compress(Bitmap.CompressFormat.JPEG, 75, out);
			} catch (IOException e) {
				Log.e(TAG, "Cannot save the cropped image to " + mSaveUri, e);
				setResult(RESULT_CANCELED);
				finish();
				return;
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
				}
			}
		}
		setResult(RESULT_OK, new Intent().setData(mSaveUri));
		finish();
	}

	/**
	 * Decodes the picture halved as often as needed to keep its sides within MAX_SIDE pixels.
	 */
	private static Bitmap decodeFile(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample until the longer side fits: 3000 x 2000 gives 3000 > 1024, then 1500
		// > 1024, then 750, so sample 4 and a 750 x 500 bitmap.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE)
			sample *= 2;
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * The largest rectangle of aspectX:aspectY in the middle of the picture.
	 */
	private Rect getCenteredCrop(int width, int height) {
		// A zero or negative aspect part counts as 1.
		int ax = mAspectX > 0 ? mAspectX : 1;
		int ay = mAspectY > 0 ? mAspectY : 1;
		int w = width;
		int h = width * ay / ax;
		// Starts from the full width and falls back to the full height when too tall: 800 x 600 at
		// 1:1 gives h 800 > 600, so 600 x 600 at left 100, top 0.
		if (h > height) {
			h = height;
			w = height * ax / ay;
		}
		int left = (width - w) / 2;
		int top = (height - h) / 2;
		return new Rect(left, top, left + w, top + h);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when onCreate cancelled before any picture was decoded.
		if (mBitmap != null)
			mBitmap.recycle();
	}
}
