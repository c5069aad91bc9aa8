package com.dortanix.sellit.UIUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Row container of the conversation list: it scrolls by touch only while scrolling is enabled,
 * and snaps open or closed on release while auto scroll is on. Code can always scroll it.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {
    private boolean mEnableScrolling = true;
    private boolean mAutoScroll = true;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEnableScrolling(boolean enableScrolling) {
        mEnableScrolling = enableScrolling;
    }

    public void setAutoScroll(boolean autoScroll) {
        mAutoScroll = autoScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mEnableScrolling && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mEnableScrolling)
            return false;
        boolean handled = super.onTouchEvent(ev);
        if (mAutoScroll && ev.getAction() == MotionEvent.ACTION_UP) {
            int half = (getChildCount() > 0 ? getChildAt(0).getWidth() - getWidth() : 0) / 2;
            fullScroll(getScrollX() > half ? FOCUS_RIGHT : FOCUS_LEFT);
        }
        return handled;
    }
}
