/*
 * Catches the Back key before the soft keyboard consumes it, so that a details screen can react
 * while the keyboard is still open. On Back key-down, a registered listener gets this widget and
 * its current text. With no listener, the view instead resets the system UI flags on the hosting
 * window, but only when the context is one of the two details activities. The key then continues
 * through normal dispatch.
 */
package com.fendavio.funnypics.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.fendavio.funnypics.ContentDetailsActivity;
import com.fendavio.funnypics.SingleContentDetailsActivity;

// used to get back button event for edit text so that full screen can be go back from simple to immersive
public class EditTextForContentDetailsBackEvent extends EditText {

    private EditTextForContentDetailsImeBackListener mOnImeBack;
    /**
     * Kept so the fallback can reach the hosting window; this works only when the view is built
     * with an activity context.
     */
    private Context _context;
    /**
     * Only the (Context, boolean) constructor sets this; the two inflation constructors leave it
     * false.
     */
    private boolean _isSingleContent;

    public EditTextForContentDetailsBackEvent(Context context, boolean isSingleContent) {
        super(context);
        _isSingleContent = isSingleContent;
        _context = context;
    }

    public EditTextForContentDetailsBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public EditTextForContentDetailsBackEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only key-down is handled, so one press fires the listener or the reset once, not
            // again on release.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // A registered listener replaces the built-in fallback, and the activity check
                // below is skipped.
                if (mOnImeBack != null) {
                    //this will execute listener method
                    mOnImeBack.onImeBack(this, this.getText().toString());
                } else {
                    // 5894: immersive sticky, fullscreen, hidden navigation, stable layout flags
                    if (_context instanceof ContentDetailsActivity) {
                        ((ContentDetailsActivity) _context).getWindow().getDecorView().setSystemUiVisibility(5894);
                    }else if (_context instanceof SingleContentDetailsActivity) {
                        ((SingleContentDetailsActivity) _context).getWindow().getDecorView().setSystemUiVisibility(5894);
                    }
                }
            }
        }
        // The result comes from normal key dispatch, so Back still proceeds after the hook has
        // run.
        return super.dispatchKeyEvent(event);
    }

    public void setOnEditTextImeBackListener(EditTextForContentDetailsImeBackListener listener) {
        this.mOnImeBack = listener;
    }
}
