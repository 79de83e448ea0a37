/*
 * Runs one in-app purchase against the billing service through API version 3. purchaseItem stores
 * the product id and contact jid, then binds the service. Once it connects, the connection
 * callback starts this task. The task first consumes any owned purchases, then looks up the
 * requested product and opens the purchase screen on the activity with request code 1001. The host
 * activity must pass its result to onActivityResult, which consumes the new purchase. Both paths
 * carry the contact jid as developer payload, report through listener on the handler's thread, and
 * should be followed by unbindService.
 */
package com.ixtafen.ixtafen.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.ixtafen.ixtafen.db.DatabaseAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class InAppPurchasingHelper extends AsyncTask<Void, Void, Void>{
		
	public static String INAPP_BADGE_OF_HONESTY = "credibility_badge_of_honesty";
	public static String INAPP_BADGE_OF_SUPREMER_LOVE = "credibility_supreme_badge_love";
	public static String INAPP_SMS_CREDITS_099 = "sms_credits_0.99";
	
	public static String INAPP_REDEMPTION_CREDIT_099 = "redemption_credit_0.99";
	public static String INAPP_REDEMPTION_CREDIT_199 = "redemption_credit_1.99";
	public static String INAPP_REDEMPTION_CREDIT_299 = "redemption_credit_2.99";
	public static String INAPP_REDEMPTION_CREDIT_499 = "redemption_credit_4.99";
	public static String INAPP_REDEMPTION_CREDIT_799 = "redemption_credit_7.99";
	
	public Context cxt;
	public Activity activity;
	public String itemName;
	public String contact_jid;
	public IInAppBillingService billingService;
	/**
	 * Stays null unless set from outside; while it is null, finished purchases are still consumed
	 * but neither unlock a contact nor get reported.
	 */
	public inAppPurchaseListener listener;

	/**
	 * Created with the looper of the thread that constructs the helper, so posted callbacks run
	 * there rather than on the doInBackground thread.
	 */
	public Handler handle = new Handler();
	
    public interface inAppPurchaseListener {
        public void onPurchaseCompleted(String productIdentifier, String contactJid);
    }

	
	public InAppPurchasingHelper(Context cxt, Activity activity) {
		this.cxt = cxt;
		this.activity = activity;
	}


    /**
     * Only stores the request and binds; the actual work starts from onServiceConnected, so
     * itemName and contact_jid must be set before the bind completes.
     */
    public void purchaseItem(String item, String contact_jid) {
    	this.itemName = item;
    	this.contact_jid = contact_jid;
		cxt.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), billingServiceConn, Context.BIND_AUTO_CREATE);
    }
        
    /**
     * Holds the billing interface while bound; on disconnect billingService goes back to null,
     * which also makes unbindService skip the unbind.
     */
    ServiceConnection billingServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
           billingService = null;
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
    		// Starts doInBackground only after billingService is set, since every step there calls
    		// it.
    		execute();    
        }};
        
    @Override
	protected Void doInBackground(Void... params) {
	        try {
	        
	            // Lists purchases already owned in the inapp type; consuming them first lets a
	            // product be bought again and also reports purchases left unconsumed earlier.
	            Bundle outStandingPurchases = billingService.getPurchases(3, cxt.getPackageName(), "inapp", null);
	            
	            int response = outStandingPurchases.getInt("RESPONSE_CODE");
	            if (response == 0) {
	            	
	               ArrayList<String> responseList = outStandingPurchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	               for (String thisResponse : responseList) {
	                           JSONObject object = new JSONObject(thisResponse);
	                           
	                           // A response of 0 is success; each owned purchase is consumed by
	                           // its token, and only a consumed one is reported.
	                           int pRes = billingService.consumePurchase(3, cxt.getPackageName(), object.getString("purchaseToken"));
	                           if (pRes == 0) {
	                        	   // The payload is the contact_jid given to getBuyIntent for that
	                        	   // purchase; an empty payload skips the unlock but is still
	                        	   // reported.
	                        	   final String jid = object.getString("developerPayload");	   
	                        	   final String productId = object.getString("productId");
	                           
	                        		   handle.post(new Runnable(){
		                    				@Override
		                    		        public void run() {	
		                    					if (listener != null) {
		                                			if (!jid.equalsIgnoreCase("")) {
		                                				DatabaseAdapter.unlockContactId(jid);
		                                			}
		                    						listener.onPurchaseCompleted(productId, jid);
		                    					}
		                    				}
		                    			});
	                           
	                           }
	                           
	               }                 	
	            }
	            
	            // Asks for details of itemName only; the loop below leaves sku as the productId of
	            // the last entry returned, or empty when the list is empty.
	            ArrayList <String> skuList = new ArrayList <String> ();   
	            skuList.add(itemName);
	            Bundle querySkus = new Bundle();
	            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
	            Bundle skuDetails = billingService.getSkuDetails(3, 
                        cxt.getPackageName(), "inapp", querySkus);
	            
	            int bRet = skuDetails.getInt("RESPONSE_CODE");
	            if (bRet == 0) {
	            	ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

	                String sku = "";

	                for (String thisResponse : responseList) {
	                    JSONObject object = new JSONObject(thisResponse);
	                     sku = object.getString("productId");
	                }
	                	                
		        	// contact_jid goes in as developer payload so it comes back in the purchase
		        	// data, and request code 1001 is what onActivityResult checks for.
		        	Bundle buyIntentBundle = billingService.getBuyIntent(3, cxt.getPackageName(), sku, "inapp", contact_jid);
		        	PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		        	activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));                    	
	            	
	            }                
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        
	return null;
   }
	
	
	/**
	 * Must be called from the activity's own onActivityResult. A missing RESPONSE_CODE extra reads
	 * as 0, so the result code alone then decides success. The consume call runs on the calling
	 * thread.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            
            if (resultCode == Activity.RESULT_OK && responseCode == 0) {
	            try {
	               // Null purchase data makes this throw, which the catch below swallows.
	               final JSONObject jo = new JSONObject(purchaseData);
	               final String jid = jo.getString("developerPayload");	   
	               final String productId = jo.getString("productId");
	               String token = jo.getString("purchaseToken");
	               
	               int response = billingService.consumePurchase(3,
	                         cxt.getPackageName(), token);
	               
	               if (response == 0) {
	            	   
	            		   handle.post(new Runnable(){
		    				@Override
		    		        public void run() {	
		    					if (listener != null) {
		                			if (!jid.equalsIgnoreCase("")) {
		                				DatabaseAdapter.unlockContactId(jid);
		                			}
		    						listener.onPurchaseCompleted(productId, jid);
		    					}
		    				}
		    			});
	            	   
	               }
	               
	            }
	            catch (Exception e) {
	               e.printStackTrace();
	            }
            }
		}
	}
	
	/**
	 * Skips the unbind when the service never connected or has since disconnected.
	 */
	public void unbindService() {
		if(billingService != null) 
		cxt.unbindService(billingServiceConn);
	}

}
