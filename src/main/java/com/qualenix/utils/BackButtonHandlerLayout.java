package com.qualenix.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * Sends a Back press to backPressListener. When no listener is set, Back finishes activity.
 */
public class BackButtonHandlerLayout extends RelativeLayout {
    public Action   backPressListener = null;
    public Activity activity          = null;
    /**
     * Starting at -2 swallows the next two key events. One press delivers a down and an up event,
     * so that is one press.
     */
    int             backPressCount    = -2;

    public BackButtonHandlerLayout(Context context) {
        super(context);
        resetBackCounter();
    }

    public BackButtonHandlerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetBackCounter();
    }

    public BackButtonHandlerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resetBackCounter();
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // With a listener set, any key counts against the counter, but only the release of Back
        // fires the listener.
        if (backPressListener != null) {
            //swallow key events while the counter is still negative
            if (backPressCount < 0) {
                backPressCount++;
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                backPressListener.execute();
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (activity != null)
                activity.finish();
        }
        // Events still reach normal dispatch after the listener runs or the activity finishes.
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Called from every constructor. The runnable is posted 300 ms later on the constructing
     * thread's looper.
     */
    protected void resetBackCounter() {
        backPressCount = -2;
        new Handler().postDelayed(new ResetBackPressCounterRunnable(this), 300);
    }
}
