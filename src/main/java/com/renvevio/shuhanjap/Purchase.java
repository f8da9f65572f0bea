/*
 * Parses Google Play's JSON purchase data into SKU, order id, developer payload and purchase
 * token, and keeps the raw JSON and signature alongside.
 */
package com.renvevio.shuhanjap;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, parsed from the purchase data (JSON) that Google Play signs. */
public class Purchase {
    private final String mSku;
    private final String mOrderId;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // Throws JSONException when the text is not a JSON object; IabHelper turns that into a
        // bad-response result.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string for a missing key, so these four fields are never null.
        mSku = o.optString("productId");
        mOrderId = o.optString("orderId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getSku() { return mSku; }
    public String getOrderId() { return mOrderId; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}
