// Stand-in for Google Play's billing service and store (a host, not rebuilt). The run stocks its
// catalogue, as the store's console would, and binds it as the billing service. It answers unpaid:
// its purchase screen ends with the user cancelling, unless a test's own call to payNextPurchase()
// makes it pay; a paid purchase is owned, and listed among the owned purchases, until consumed.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBillingStore extends IInAppBillingService.Stub
{
	public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_DEVELOPER_ERROR = 5;
	static final int RESULT_ITEM_ALREADY_OWNED = 7;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final KeyPair mSigningKeys;
	private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();	// sku -> {json, signature, token}
	private String mScreenSku;
	private String mScreenPackage;
	private String mScreenPayload;
	private boolean mPayNext;
	private int mOrders;

	public StandInBillingStore(Context context)
	{
		mContext = context;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// Purchases are signed with a key pair generated for this instance, so their
			// signatures check out only against its public key, not against an app's key from the
			// Play console.
			generator.initialize(1024);
			mSigningKeys = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized void stock(String sku, String title, String description, String price, String currency)
	{
		try {
			mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
					.put("description", description).put("price", price).put("price_currency_code", currency));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** For a test's own call only: the next purchase screen ends paid. */
	public synchronized void payNextPurchase()
	{
		mPayNext = true;
	}

	/** What the purchase screen opened by the last buy intent hands back to the app's activity. */
	public synchronized Instrumentation.ActivityResult answerPurchaseScreen()
	{
		String sku = mScreenSku;
		mScreenSku = null;
		if (sku == null || !mPayNext) {
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
					new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
		}
		mPayNext = false;
		try {
			String token = UUID.randomUUID().toString();
			String json = new JSONObject().put("orderId", "order." + (++mOrders)).put("packageName", mScreenPackage)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", mScreenPayload).put("purchaseToken", token).toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(mSigningKeys.getPrivate());
			signer.update(json.getBytes(StandardCharsets.UTF_8));
			String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
			mOwned.put(sku, new String[] { json, signature, token });
			return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
					.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature));
		} catch (JSONException | GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Bundle answer = new Bundle();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null) {
			answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return answer;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			if (mCatalogue.containsKey(sku)) {
				details.add(mCatalogue.get(sku).toString());
			}
		}
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle answer = new Bundle();
		if (!mCatalogue.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
		} else if (mOwned.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
		} else {
			mScreenSku = sku;
			mScreenPackage = packageName;
			mScreenPayload = developerPayload;
			Intent screen = new Intent(PURCHASE_SCREEN).putExtra("sku", sku);
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			skus.add(owned.getKey());
			data.add(owned.getValue()[0]);
			signatures.add(owned.getValue()[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			if (owned.getValue()[2].equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
