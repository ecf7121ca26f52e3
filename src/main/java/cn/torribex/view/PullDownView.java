/*
 * Adds a pull-to-refresh bar above the list child and tracks a drag through four states: idle,
 * pulling, release-ready and updating. onInterceptTouchEvent takes over a downward drag past the
 * touch slop when the list is at its top. onTouchEvent then moves the bar by changing its top
 * margin. Lifting the finger in the release-ready state pins the bar and calls the handle;
 * otherwise the bar is hidden again. While updating, touches are left to the list until endUpdate
 * resets the state. setState keeps the bar's title and arrow animation in step with each state.
 */
package cn.torribex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torribex.R;

/**
 * Pull-to-refresh holder of a list: the update bar (vw_update_bar) sits hidden above the list.
 * Dragging down while the list is at its top pulls the bar in; released once the whole bar
 * shows, it stays and UpdateHandle.onUpdate runs until endUpdate hides it again.
 */
public class PullDownView extends LinearLayout {
	public interface UpdateHandle {
		void onUpdate();
	}

	private static final int STATE_IDLE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_UPDATING = 3;

	private View mBar;
	private ImageView mArrow;
	private TextView mTitle;
	private TextView mDate;
	private int mBarHeight;
	private int mTouchSlop;
	/**
	 * Reset when a pull begins, so the bar's offset is measured from that point, not from the
	 * first touch.
	 */
	private float mDownY;
	private int mState = STATE_IDLE;
	private UpdateHandle mUpdateHandle;

	public PullDownView(Context context) {
		super(context);
		init(context);
	}

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mBarHeight = getResources().getDimensionPixelSize(R.dimen.updatebar_height);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBar = LayoutInflater.from(context).inflate(R.layout.vw_update_bar, this, false);
		mArrow = (ImageView) mBar.findViewById(R.id.iv_content);
		mTitle = (TextView) mBar.findViewById(R.id.tv_title);
		mDate = (TextView) mBar.findViewById(R.id.tv_date);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mBarHeight);
		// A negative margin equal to the bar's height hides the bar above the top edge.
		lp.topMargin = -mBarHeight;
		// Added at index 0 in the constructor, so children added later, such as those from XML,
		// follow it; isListAtTop reads the list at index 1.
		addView(mBar, 0, lp);
		setState(STATE_IDLE);
	}

	public void setUpdateHandle(UpdateHandle handle) {
		mUpdateHandle = handle;
	}

	public void setUpdateDate(String date) {
		mDate.setText(date);
	}

	/**
	 * Ends an update that onUpdate started: shows the new date and hides the bar.
	 */
	public void endUpdate(String date) {
		setUpdateDate(date);
		// setState always handles STATE_IDLE, so the title and arrow are reset even if the state
		// was already idle.
		setState(STATE_IDLE);
		setBarOffset(-mBarHeight);
	}

	private boolean isListAtTop() {
		if (getChildCount() < 2)
			return true;
		View list = getChildAt(1);
		if (list instanceof AbsListView) {
			AbsListView lv = (AbsListView) list;
			// An empty list counts as at its top. Otherwise position 0 must be visible with its
			// top not above the list's top padding.
			return lv.getChildCount() == 0
					|| (lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop());
		}
		return list.getScrollY() == 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While updating, the view neither intercepts nor handles touches, so the list keeps
		// scrolling.
		if (mState == STATE_UPDATING)
			return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getY() - mDownY > mTouchSlop && isListAtTop()) {
				mDownY = ev.getY();
				setState(STATE_PULL);
				// Returning true takes the gesture from the list; the following events reach
				// onTouchEvent.
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mState == STATE_UPDATING)
			return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Half the finger's way, so the bar follows with some resistance.
			int offset = Math.max(-mBarHeight, (int) ((ev.getY() - mDownY) / 2) - mBarHeight);
			setBarOffset(offset);
			setState(offset >= 0 ? STATE_RELEASE : STATE_PULL);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture in the release-ready state also starts the update.
			if (mState == STATE_RELEASE) {
				setBarOffset(0);
				setState(STATE_UPDATING);
				if (mUpdateHandle != null)
					mUpdateHandle.onUpdate();
			} else {
				setBarOffset(-mBarHeight);
				setState(STATE_IDLE);
			}
			return true;
		}
		return false;
	}

	private void setBarOffset(int topMargin) {
		LayoutParams lp = (LayoutParams) mBar.getLayoutParams();
		lp.topMargin = topMargin;
		mBar.setLayoutParams(lp);
	}

	private void setState(int state) {
		// Skipping a repeated pull or release-ready state keeps each move event from restarting
		// the arrow animation.
		if (state == mState && state != STATE_IDLE)
			return;
		int from = mState;
		mState = state;
		mArrow.clearAnimation();
		switch (state) {
		case STATE_IDLE:
		case STATE_PULL:
			mTitle.setText(R.string.drop_dowm);
			mArrow.setImageResource(R.drawable.z_arrow_down);
			// The arrow rotates back only when returning from release-ready.
			if (from == STATE_RELEASE)
				startArrowAnimation(R.anim.rotate_down, false);
			break;
		case STATE_RELEASE:
			mTitle.setText(R.string.release_update);
			mArrow.setImageResource(R.drawable.z_arrow_up);
			startArrowAnimation(R.anim.rotate_up, false);
			break;
		case STATE_UPDATING:
			mTitle.setText(R.string.doing_update);
			startArrowAnimation(R.anim.rotate, true);
			break;
		}
	}

	private void startArrowAnimation(int animId, boolean repeat) {
		Animation anim = AnimationUtils.loadAnimation(getContext(), animId);
		anim.setFillAfter(false);
		if (repeat)
			anim.setRepeatCount(Animation.INFINITE);
		mArrow.startAnimation(anim);
	}
}
