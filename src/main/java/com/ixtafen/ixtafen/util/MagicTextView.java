/*
 * A plain TextView that adds only the two standard constructors used by layouts and code.
 */
package com.ixtafen.ixtafen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView used for titles and labels in layouts and code.
 */
public class MagicTextView extends TextView {

    public MagicTextView(Context context) {
        super(context);
    }

    public MagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
