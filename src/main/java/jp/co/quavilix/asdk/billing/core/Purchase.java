/*
 * Parses one purchase's JSON from the store into its SKU, order id and token, and keeps the raw
 * JSON and signature unchanged beside them.
 */
package jp.co.quavilix.asdk.billing.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its original JSON and signature, kept as given.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mOrderId;
	private final String mToken;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		mOriginalJson = json;
		mSignature = signature;
		// productId is required: without it getString throws JSONException, which IabHelper
		// reports as HELPER_BAD_RESPONSE. orderId and purchaseToken become empty strings when
		// absent.
		mSku = o.getString("productId");
		mOrderId = o.optString("orderId");
		mToken = o.optString("purchaseToken");
	}
	public String getSku() {
		return mSku;
	}
	public String getOrderId() {
		return mOrderId;
	}
	public String getToken() {
		return mToken;
	}
	public String getOriginalJson() {
		return mOriginalJson;
	}
	public String getSignature() {
		return mSignature;
	}
}
