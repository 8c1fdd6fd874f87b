// Stand-in for Google Play's billing service: sells the products it is given, never takes a payment; only a
// test puts a paid purchase into mOwned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
	Context mContext;
	HashMap<String, String> mDetails = new HashMap<String, String>();
	// purchase token -> purchase JSON and signature
	public final Map<String, String[]> mOwned = new ConcurrentHashMap<String, String[]>();

	public StandInBillingService(Context context, String... products) {
		mContext = context;
		for (int i = 0; i < products.length; i += 3) {
			// Each product's JSON holds only productId, price and price_currency_code, where
			// Play's details also carry fields such as title and type.
			mDetails.put(products[i], new JSONObject(Map.of("productId", products[i], "price", products[i + 1], "price_currency_code", products[i + 2])).toString());
		}
	}

	static Bundle answer(int response) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", response);
		return bundle;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mDetails.containsKey(sku)) {
				details.add(mDetails.get(sku));
			}
		}
		Bundle bundle = answer(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : mOwned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = answer(0);
		// Never adds INAPP_PURCHASE_ITEM_LIST or a continuation token, both of which Play's
		// getPurchases answer can carry.
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mDetails.containsKey(sku)) {
			return answer(4);
		}
		// Stands for Play's purchase screen.
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle bundle = answer(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? 0 : 8;
	}
}
