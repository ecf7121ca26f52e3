package cn.torribex.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

/*
 * Keep the input to digits only.
 */

public class MyOnlyNumberTextWatcher implements TextWatcher {
	private Context mContext;

	// Toast shown when a character other than a digit is typed
	private Toast mToast;

	public MyOnlyNumberTextWatcher(Context context, CharSequence toastText) {
		mContext = context;
		mToast = Toast.makeText(mContext, toastText, Toast.LENGTH_SHORT);
	}

	@Override
	public void afterTextChanged(Editable content) {
		for (int i = content.length() - 1; i >= 0; i--) {
			char c = content.charAt(i);
			if (c < '0' || c > '9') {
				mToast.show();
				// The delete fires this watcher again, which removes the next one.
				content.delete(i, i + 1);
				return;
			}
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
