/*
 * Parses one purchase's JSON, keeping orderId and purchaseToken, the token that consumeAsync
 * sends, alongside the unchanged JSON and signature.
 */
package com.brarotra.payments.checkout3v;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String mOrderId;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		// optString yields an empty string for a missing key; JSON that does not parse throws from
		// the constructor.
		mOrderId = o.optString("orderId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = json;
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
