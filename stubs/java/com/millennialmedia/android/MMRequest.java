// Stand-in for Millennial Media's com.millennialmedia.android.MMRequest.
package com.millennialmedia.android;

public class MMRequest {
}
