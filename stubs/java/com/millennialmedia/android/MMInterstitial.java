// Stand-in for Millennial Media's com.millennialmedia.android.MMInterstitial: there is no ad
// network here, so fetch() reports the failure to the listener and nothing is displayed.
package com.millennialmedia.android;

import android.content.Context;

public class MMInterstitial implements MMAd {

    private RequestListener listener;

    public MMInterstitial(Context context) {
    }

    public void setMMRequest(MMRequest request) {
    }

    public void setApid(String apid) {
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public void fetch() {
        if (listener != null) {
            listener.requestFailed(this, new MMException("No ad network available"));
        }
    }

    public boolean display() {
        return false;
    }
}
