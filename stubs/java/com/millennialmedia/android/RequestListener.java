// Stand-in for Millennial Media's com.millennialmedia.android.RequestListener and its
// do-nothing RequestListenerImpl.
package com.millennialmedia.android;

public interface RequestListener {

    void requestCompleted(MMAd mmAd);

    void requestFailed(MMAd mmAd, MMException e);

    class RequestListenerImpl implements RequestListener {

        @Override
        public void requestCompleted(MMAd mmAd) {
        }

        @Override
        public void requestFailed(MMAd mmAd, MMException e) {
        }
    }
}
