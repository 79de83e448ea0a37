/*
 * Button that loads its typeface from an asset file in both constructors.
 */
package com.ixtafen.ixtafen.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button in the app's font.
 */
public class RobotoFontButton extends Button {

    public RobotoFontButton(Context context) {
        super(context);
        // Each new button loads the typeface file again.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "ProximaNovaCond-Regular.ttf"));
    }

    public RobotoFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "ProximaNovaCond-Regular.ttf"));
    }
}
