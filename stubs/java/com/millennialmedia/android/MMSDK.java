// Stand-in for Millennial Media's com.millennialmedia.android.MMSDK: nothing to set up, as there
// is no ad network here.
package com.millennialmedia.android;

import android.content.Context;

public class MMSDK {

    public static void initialize(Context context) {
    }

    public static void resetCache(Context context) {
    }
}
