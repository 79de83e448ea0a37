/*
 * Sells the two credibility badges through InAppPurchasingHelper and reports the bought one back
 * to ChatInitiationActivity. Each buy button unbinds the current helper, creates a new one with
 * this activity as its listener and starts the purchase. The store's answer reaches the helper
 * through onActivityResult, and the helper calls onPurchaseCompleted. That method adds SMS
 * credits, saves them on the phone and sends the new total with the user's JID through
 * WebServiceSocket. It then finishes with RESULT_OK and a "type" of "1" or "2".
 */
package com.ixtafen.ixtafen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.InAppPurchasingHelper;
import com.ixtafen.ixtafen.util.IxtaFenSoundHelper;
import com.ixtafen.ixtafen.util.WebServiceSocket;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChatInitiationCredibilityBoost extends BaseActivity implements InAppPurchasingHelper.inAppPurchaseListener {

    /**
     * Static so it can be set before launch; it is read once in onCreate, and a null value leaves
     * the background blank.
     */
    static public Bitmap backgroundImage;

    public ImageView backgroundImageView;

    public Button purchaseBadgeOfHonesty;
    public Button purchaseBadgeOfSupreme;

    public TextView credibilityBoostTypeText;

    public int activityResult;

    public InAppPurchasingHelper inAppHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
        setContentView(R.layout.activity_chat_initiation_credibility);

        backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
        backgroundImageView.setImageBitmap(backgroundImage);

        purchaseBadgeOfHonesty = (Button) findViewById(R.id.purchase_honesty);
        purchaseBadgeOfSupreme = (Button) findViewById(R.id.purchase_supreme);

        credibilityBoostTypeText = (TextView) findViewById(R.id.credibility_type_text);
        credibilityBoostTypeText.setText(getIntent().getStringExtra("selected"));

        // A helper is bound as soon as the screen opens. Each tap replaces it instead of reusing
        // it, and the old one is unbound first so only one helper's service is bound at a time.
        inAppHelper = new InAppPurchasingHelper(this, this);
        inAppHelper.listener = this;

        purchaseBadgeOfHonesty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IxtaFenSoundHelper.playButtonSound(ChatInitiationCredibilityBoost.this);
                inAppHelper.unbindService();
                inAppHelper = new InAppPurchasingHelper(ChatInitiationCredibilityBoost.this, ChatInitiationCredibilityBoost.this);
                inAppHelper.listener = ChatInitiationCredibilityBoost.this;
                inAppHelper.purchaseItem(InAppPurchasingHelper.INAPP_BADGE_OF_HONESTY, "");
            }
        });
        purchaseBadgeOfSupreme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IxtaFenSoundHelper.playButtonSound(ChatInitiationCredibilityBoost.this);
                inAppHelper.unbindService();
                inAppHelper = new InAppPurchasingHelper(ChatInitiationCredibilityBoost.this, ChatInitiationCredibilityBoost.this);
                inAppHelper.listener = ChatInitiationCredibilityBoost.this;
                inAppHelper.purchaseItem(InAppPurchasingHelper.INAPP_BADGE_OF_SUPREMER_LOVE, "");
            }
        });
    }

    @Override
    public void onPurchaseCompleted(String sku, String token) {
        if (sku.equalsIgnoreCase(InAppPurchasingHelper.INAPP_BADGE_OF_HONESTY)) {
            // Honesty adds 10 credits, so 5 becomes 15, and the supreme badge below adds 20. The
            // sum is saved locally first, and then the new total, not the increment, is sent to
            // the server so both hold the same figure.
            AppState.getAppState().sms_credits += 10;
            AppState.getAppState().synchronizeSettingsToPhone(this);
            credibilityBoostTypeText.setText("Badge of Honesty");
            WebServiceSocket connectionz = new WebServiceSocket();
            List<NameValuePair> dataz = new ArrayList<NameValuePair>();
            dataz.add(new BasicNameValuePair("sms_credit", AppState.getAppState().sms_credits + ""));
            dataz.add(new BasicNameValuePair("user_jid", AppState.getAppState().user_jid));
            // The code 11 and the two pairs go to WebServiceSocket.fetch, and the screen finishes
            // right after the call returns.
            connectionz.fetch(11, dataz);
            Intent output = new Intent();
            // ChatInitiationActivity maps "1" to the Badge of Honesty label and credibilityTypeInt
            // 1.
            output.putExtra("type", "1");
            setResult(RESULT_OK, output);
            finish();
        }
        else if (sku.equalsIgnoreCase(InAppPurchasingHelper.INAPP_BADGE_OF_SUPREMER_LOVE)) {
            AppState.getAppState().sms_credits += 20;
            AppState.getAppState().synchronizeSettingsToPhone(this);
            credibilityBoostTypeText.setText("Supreme Badge of Golden Heart");
            WebServiceSocket connectionz = new WebServiceSocket();
            List<NameValuePair> dataz = new ArrayList<NameValuePair>();
            dataz.add(new BasicNameValuePair("sms_credit", AppState.getAppState().sms_credits + ""));
            dataz.add(new BasicNameValuePair("user_jid", AppState.getAppState().user_jid));
            connectionz.fetch(11, dataz);
            Intent output = new Intent();
            // ChatInitiationActivity maps "2" to the supreme badge label and credibilityTypeInt 2.
            output.putExtra("type", "2");
            setResult(RESULT_OK, output);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the current helper, so it can handle the purchase flow's
        // answer and call onPurchaseCompleted.
        inAppHelper.onActivityResult(requestCode, resultCode, data);
    }

}
