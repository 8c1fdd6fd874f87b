/*
 * Parses one product's details JSON into product ID, display price and currency code; IabHelper
 * keys the inventory by that product ID.
 */
package com.brarotra.payments.checkout3v;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String mSku;
	String mPrice;
	String mCurrency;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// Missing keys give empty strings, not null.
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mCurrency = o.optString("price_currency_code");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getCurrency() {
		return mCurrency;
	}
}
