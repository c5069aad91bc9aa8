package com.dortanix.sellit.UIUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Input of the confirmation PIN. The keyboard would swallow the back key while the field has
 * focus, so the field hands it to mBackListener.
 */
public class PINField extends EditText {
    public OnBackPressedListener mBackListener;

    public PINField(Context context) {
        super(context);
    }

    public PINField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mBackListener != null) {
            mBackListener.onBackPressed();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
