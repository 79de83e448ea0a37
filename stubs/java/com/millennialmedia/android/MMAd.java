// Stand-in for Millennial Media's com.millennialmedia.android.MMAd.
package com.millennialmedia.android;

public interface MMAd {
}
