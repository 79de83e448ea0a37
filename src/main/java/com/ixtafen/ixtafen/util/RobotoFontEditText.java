/*
 * EditText that loads its typeface from an asset file in both constructors.
 */
package com.ixtafen.ixtafen.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText in the app's font.
 */
public class RobotoFontEditText extends EditText {

    public RobotoFontEditText(Context context) {
        super(context);
        // Each new field loads the typeface file again.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "ProximaNovaCond-Regular.ttf"));
    }

    public RobotoFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "ProximaNovaCond-Regular.ttf"));
    }
}
