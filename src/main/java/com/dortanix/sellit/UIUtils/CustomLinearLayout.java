package com.dortanix.sellit.UIUtils;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {
	public CustomLinearLayout(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = MotionEventCompat.getActionMasked(ev);

		// Uses the masked action, so a second finger's ACTION_POINTER_DOWN or ACTION_POINTER_UP
		// matches no case and falls through to false.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			return false; // TRUE here would take the whole gesture from the children
		case MotionEvent.ACTION_MOVE:
			return false; // This is important, if we return TRUE here the child
							// view won't get move events
		}
		return false;
	}
}
