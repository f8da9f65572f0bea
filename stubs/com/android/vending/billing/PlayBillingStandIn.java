// Stand-in for Google Play's billing service (another app on the device, not rebuilt here).
// In-app and subscription billing are supported, and it answers unpaid: it owns no purchase, its buy
// screen never pays, and consuming an item that is not owned fails. Only a test's own call to
// addOwnedPurchase gives it a purchase record, whose signature IabHelper still verifies.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final ArrayList<String> mPurchaseData = new ArrayList<String>();
    private final ArrayList<String> mSignatures = new ArrayList<String>();

    public PlayBillingStandIn(Context context) {
        mContext = context;
    }

    /** An in-app purchase record that the store holds: its JSON data and signature. */
    public void addOwnedPurchase(String purchaseData, String signature) {
        mPurchaseData.add(purchaseData);
        mSignatures.add(signature);
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean supported = apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type));
        return supported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0,
                new Intent(mContext, BuyScreen.class), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        boolean inapp = "inapp".equals(type);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(inapp ? mPurchaseData : new ArrayList<String>()));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(inapp ? mSignatures : new ArrayList<String>()));
        return bundle;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < mPurchaseData.size(); i++) {
            try {
                if (new JSONObject(mPurchaseData.get(i)).optString("purchaseToken").equals(purchaseToken)) {
                    mPurchaseData.remove(i);
                    mSignatures.remove(i);
                    return RESULT_OK;
                }
            } catch (JSONException e) {
                // not a record of this token
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /** The buy screen: it never pays, and comes back cancelled by the user. */
    public static class BuyScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
            finish();
        }
    }
}
