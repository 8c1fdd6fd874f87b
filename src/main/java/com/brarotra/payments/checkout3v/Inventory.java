/*
 * Holds an inventory query's owned purchases and its SKU details keyed by product ID, which
 * IabHelper fills directly; getAllPurchases returns the live list.
 */
package com.brarotra.payments.checkout3v;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Inventory {
	HashMap<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	List<Purchase> mPurchases = new ArrayList<Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return mPurchases;
	}
}
