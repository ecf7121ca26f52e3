package cn.torribex.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Listener used to get touch info from the onTouch() method of the activity.
 * And then use {@link GestureDetector} to handle the touching info(parameter MotionEvent).
 *
 * @see android.view.GestureDetector
 */
public class MyGestureTouchListener implements View.OnTouchListener
{
	private GestureDetector gesDetector = null;
	
	public MyGestureTouchListener(GestureDetector ges) 
	{
		super();
		gesDetector = ges;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
		// Hands every event to the gesture detector; its result is returned so that only events it
		// consumes stop propagating to the view.
		return gesDetector.onTouchEvent(event);
	}
}
