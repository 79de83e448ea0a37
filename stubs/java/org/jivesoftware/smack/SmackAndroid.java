// Stand-in for aSmack's org.jivesoftware.smack.SmackAndroid. Smack 3.2.1 loads its configuration
// and providers from its jars by itself; with Connection.DEBUG_ENABLED it would open its Swing
// debugger, which fails headless, so the console debugger is named instead.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

    public static void init(Context context) {
        System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
    }
}
