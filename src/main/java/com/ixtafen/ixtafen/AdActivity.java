/*
 * Shows an ad screen over a background bitmap that is placed in the static field before launch.
 * onCreate loads a Google Mobile Ads banner from the layout, then fetches an MMSDK interstitial.
 * The interstitial is displayed only once its request completes, so the full-screen ad appears
 * only after a successful fetch.
 */
package com.ixtafen.ixtafen;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;

public class AdActivity extends BaseActivity {

    /**
     * Static so it can be handed over without the Intent; it is read once in onCreate, and a null
     * value leaves the background view empty.
     */
    static public Bitmap backgroundImage;

    public ImageView backgroundImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ads);
        overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);

        backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
        backgroundImageView.setImageBitmap(backgroundImage);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Clears the MMSDK cache before a new interstitial is built and fetched.
        MMSDK.resetCache(this);
        final MMInterstitial interstitial = new MMInterstitial(this);
        MMRequest request = new MMRequest();
        interstitial.setMMRequest(request);
        interstitial.setApid("MILLENNIAL_APID_PLACEHOLDER");
        interstitial.setListener(new RequestListener.RequestListenerImpl() {
            @Override
            public void requestFailed(MMAd mmAd, MMException e) {
                super.requestFailed(mmAd, e);
            }

            @Override
            public void requestCompleted(MMAd mmAd) {
                // display is called from the completion callback because the interstitial has
                // content only after fetch succeeds; a failed request shows nothing.
                interstitial.display();
            }

        });
        interstitial.fetch();
    }

}
