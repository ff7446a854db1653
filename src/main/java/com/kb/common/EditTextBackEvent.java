package com.kb.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Text field that tells its listener when the soft keyboard is closed with Back, which a plain
 * EditText keeps to itself.
 */
public class EditTextBackEvent extends EditText {

    /**
     * The listener gets the field and its text as it stood when Back was released.
     */
    public interface EditTextImeBackListener {
        void onImeBack(EditTextBackEvent ctrl, String text);
    }

    private EditTextImeBackListener mOnImeBack;

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back reaches the field before the keyboard closes; only the release counts, so one
        // press tells the listener once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mOnImeBack != null)
                mOnImeBack.onImeBack(this, getText().toString());
        }
        // The event is passed on, not consumed, so the keyboard still closes.
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Passing null stops the reports.
     */
    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }
}
