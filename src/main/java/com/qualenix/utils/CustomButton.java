/*
 * Button whose three constructors each run the superclass setup and then apply centered gravity,
 * mixed-case text and the default typeface. Any exception from that styling is reported rather
 * than thrown, so construction still completes.
 */
package com.qualenix.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;

public class CustomButton extends AppCompatButton {

    public CustomButton(Context context) {
        super(context);

        try{applyDefaults();}catch(Exception e){ErrorReporter.report(e);}
    }

    /**
     * Called from every constructor after super, so an override here changes the defaults for all
     * three construction paths.
     */
    protected void applyDefaults(){
        setGravity(Gravity.CENTER);
        setAllCaps(false);
        setTypeface(Typeface.DEFAULT);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        try{applyDefaults();}catch(Exception e){ErrorReporter.report(e);}
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        try{applyDefaults();}catch(Exception e){ErrorReporter.report(e);}
    }
}
