/*
 * Focus listener that sets the dialog window's soft input mode to always visible when its view
 * gains focus, so the keyboard shows; losing focus changes nothing.
 */
package com.qualenix.utils;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

class SoftInputFocusListener implements View.OnFocusChangeListener {
    final FileBrowserActivity activity;
    final AlertDialog        dialog;

    SoftInputFocusListener(FileBrowserActivity a, AlertDialog ad){
        activity   = a;
        dialog     = ad;
    }
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus){
            dialog.getWindow()
                    .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
