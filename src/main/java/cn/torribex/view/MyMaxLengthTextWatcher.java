package cn.torribex.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import cn.torribex.utils.StringUtil;

/*
 * Enforce the max length of input.
 */

public class MyMaxLengthTextWatcher implements TextWatcher {
	// Customized parameters
	private Context mContext;
	private int mMaxLength = 0;
	private String mToastText = "";
	private boolean mNoDiff = false;

	// Toast shown when the input exceeds the maximum
	private Toast mToast;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            : current looking activity, to which this watcher is belong.
	 * @param max
	 *            : the set maximum of characters
	 * @param toastText
	 *            : text to show if words exceed max
	 */
	public MyMaxLengthTextWatcher(Context context, int max, String toastText) {
		mContext = context;
		mMaxLength = max;
		mToastText = toastText;

		// One toast is built up front and reused, so repeated overflows update and reshow it
		// instead of stacking new ones.
		mToast = Toast.makeText(mContext, mToastText, Toast.LENGTH_SHORT);
	}

	/**
	 * Alternative constructor.
	 * 
	 * @param context
	 *            : current looking activity, to which this watcher is belong.
	 * @param max
	 *            : the set maximum of characters
	 * @param toastText
	 *            : text to show if words exceed max
	 * @param noDiffBetweenEnglishAndChinese
	 *            : true if there is no different between an English character
	 *            and a Chinese character, i.e., both treated as 1.
	 */
	public MyMaxLengthTextWatcher(Context context, int max, String toastText,
			boolean noDiffBetweenEnglishAndChinese) {
		mContext = context;
		mMaxLength = max;
		mToastText = toastText;
		mNoDiff = noDiffBetweenEnglishAndChinese;

		mToast = Toast.makeText(mContext, mToastText, Toast.LENGTH_SHORT);
	}

	/**
	 * Change parameters.
	 */
	public void changeParameters(int max, String toastText, boolean noDiff) {
		mMaxLength = max;
		// Only the toast text changes; mToastText keeps the value given to the constructor.
		mToast.setText(toastText);
		mNoDiff = noDiff;
	}

	// //////////////////////////
	// TextWatcher Interface //
	// //////////////////////////
	@Override
	public void afterTextChanged(Editable content) {
		int exceed;
		// A positive result is used as the cut position, so everything from that offset to the end
		// is deleted; zero or less leaves the text untouched.
		if ((exceed = StringUtil.isEditableTextExceedsMax(content,
				mMaxLength, mNoDiff)) > 0) {
			mToast.show();
			// Deleting inside afterTextChanged fires this watcher again. The shortened text no
			// longer exceeds the limit, so the second pass stops.
			content.delete(exceed, content.length());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
