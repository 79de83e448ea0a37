// Stand-in for Millennial Media's com.millennialmedia.android.MMException.
package com.millennialmedia.android;

public class MMException extends Exception {

    public MMException(String message) {
        super(message);
    }
}
