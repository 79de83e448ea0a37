// Stand-in for the Play Store's billing service: answers the BIND intent with a local
// IInAppBillingService. It answers unpaid: the buy intent goes to nothing that pays, so no purchase
// goes through unless a test calls completePurchaseForTest (the app never does).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StoreStandInService extends Service {

    /** Purchases made and not yet consumed: purchase token to purchase data JSON. */
    private static final Map<String, String> owned = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Last developer payload asked for, by SKU. */
    private static final Map<String, String> payloads = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * For tests only: makes a purchase of sku go through (with the payload of the last buy intent
     * for it) and returns the result data the store would hand to onActivityResult.
     */
    public static Intent completePurchaseForTest(String sku) {
        Map<String, String> purchase = new HashMap<>();
        String token = UUID.randomUUID().toString();
        purchase.put("productId", sku);
        purchase.put("purchaseToken", token);
        purchase.put("developerPayload", payloads.containsKey(sku) ? payloads.get(sku) : "");
        String data = new JSONObject(purchase).toString();
        owned.put(token, data);
        // This result has no INAPP_DATA_SIGNATURE, which the Play Store sends alongside the
        // purchase data.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                Map<String, String> detail = new HashMap<>();
                detail.put("productId", sku);
                detail.put("type", type);
                // Each entry carries only productId and type, while the Play Store's entries also
                // give price, title and description.
                details.add(new JSONObject(detail).toString());
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        /** The buy intent is a broadcast nobody receives: nothing is paid, no result comes back. */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            payloads.put(sku, developerPayload);
            Intent unpaid = new Intent("com.android.vending.billing.PURCHASE_NOT_MADE").setPackage(getPackageName());
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getBroadcast(StoreStandInService.this, 0, unpaid, 0));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            synchronized (owned) {
                // Only the data list is returned, and type and continuationToken are ignored; the
                // Play Store also returns INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST.
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
            }
            return result;
        }

        /** 0 for a purchase that was made and not yet consumed, else 8 (item not owned). */
        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return owned.remove(purchaseToken) != null ? 0 : 8;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
