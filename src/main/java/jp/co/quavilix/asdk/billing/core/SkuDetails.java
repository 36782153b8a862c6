/*
 * Parses one product's details JSON from the store into its SKU, title, description, price and
 * currency code.
 */
package jp.co.quavilix.asdk.billing.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them.
 */
public class SkuDetails {
	private final String mSku;
	private final String mTitle;
	private final String mDescription;
	private final String mPrice;
	private final String mCurrency;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// Only productId is required, and the other fields become empty strings when absent. The
		// price is kept as the store's formatted text, such as "¥120", with the currency code
		// stored separately.
		mSku = o.getString("productId");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mPrice = o.optString("price");
		mCurrency = o.optString("price_currency_code");
	}
	public String getSku() {
		return mSku;
	}
	public String getTitle() {
		return mTitle;
	}
	public String getDescription() {
		return mDescription;
	}
	public String getPrice() {
		return mPrice;
	}
	public String getCurrency() {
		return mCurrency;
	}
}
