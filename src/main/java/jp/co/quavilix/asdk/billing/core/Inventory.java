/*
 * Holds what one inventory query found, product details and owned purchases, in two maps keyed by
 * SKU for lookup afterwards.
 */
package jp.co.quavilix.asdk.billing.core;

import java.util.HashMap;
import java.util.Map;

/**
 * What one inventory query found: product details and owned purchases, by SKU.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	/** Null when the store listed no details for the SKU. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}
	/** Null when the SKU is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
	/**
	 * These methods are package-private, so only code in this package fills an inventory, and a
	 * second entry for the same SKU replaces the first.
	 */
	void addSkuDetails(SkuDetails details) {
		mSkuDetails.put(details.getSku(), details);
	}
	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
