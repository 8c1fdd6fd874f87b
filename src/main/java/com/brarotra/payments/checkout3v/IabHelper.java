/*
 * Connects to Play's billing service and runs its calls. startSetup binds and checks in-app
 * support. Inventory queries and consumption run on new threads and post their answers to the main
 * thread through mHandler. A purchase opens Play's screen, and the host must pass that screen's
 * result to handleActivityResult. Every call after setup uses mService, which exists only once the
 * connection has arrived, so startSetup must have reported success first.
 */
package com.brarotra.payments.checkout3v;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

// Google Play's in-app billing, API version 3. Own failures: -1001 Play failed, -1002 a bad answer, -1005 cancelled.
public class IabHelper {
	Context mContext;
	/**
	 * Bound to the main looper, so listeners called through it run on the UI thread even when the
	 * answer came from a worker thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * True only when isBillingSupported answered 0; dispose sets it back to false.
	 */
	boolean mSetupDone;
	/**
	 * Set by queryInventoryAsync and launchPurchaseFlow and cleared when their answer is
	 * delivered; consumeAsync leaves it alone.
	 */
	boolean mAsyncInProgress;
	/**
	 * Together with mPurchaseListener, this remembers the pending purchase so handleActivityResult
	 * can tell its result from other activities' results.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx) {
		mContext = ctx;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Asks with API version 3 for type inapp; only 0 counts as supported.
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				}
				catch (Exception e) {
					// Any failure of the call still reaches the listener, as -1001.
					response = -1001;
				}
				mSetupDone = response == 0;
				listener.onIabSetupFinished(new IabResult(response, "Billing setup: " + response));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// False means nothing answered the bind: the listener gets 3 at once and
		// onServiceConnected never runs.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable"));
		}
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	public boolean asyncInProgress() {
		return mAsyncInProgress;
	}

	public void dispose() {
		mSetupDone = false;
		if (mServiceConn != null) {
			// Unbinds only if startSetup ran; nulling the connection afterwards keeps a second
			// dispose from unbinding again.
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		mAsyncInProgress = true;
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				int response;
				try {
					// A null continuation token asks for the first page, and no later page is
					// requested.
					Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
					response = owned.getInt("RESPONSE_CODE");
					if (response == 0) {
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The two lists are parallel: index i pairs a purchase's JSON with its
						// signature.
						for (int i = 0; i < data.size(); i++) {
							inventory.mPurchases.add(new Purchase(data.get(i), signatures.get(i)));
						}
					}
					// Details are requested only after the purchase query succeeded, so a failed
					// purchase query leaves mSkuMap empty and puts its code in the result.
					if (response == 0 && querySkuDetails) {
						Bundle query = new Bundle();
						// A null moreSkus throws here and ends as -1001.
						query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
						Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", query);
						response = details.getInt("RESPONSE_CODE");
						if (response == 0) {
							// SKUs Play does not know are simply absent, so
							// Inventory.getSkuDetails returns null for them.
							for (String json : details.getStringArrayList("DETAILS_LIST")) {
								SkuDetails sku = new SkuDetails(json);
								inventory.mSkuMap.put(sku.getSku(), sku);
							}
						}
					}
				}
				catch (Exception e) {
					// This also catches a JSON error from Purchase or SkuDetails; the inventory
					// may then hold the entries parsed before the error.
					response = -1001;
				}
				final IabResult result = new IabResult(response, "Inventory: " + response);
				mHandler.post(new Runnable() {
					public void run() {
						mAsyncInProgress = false;
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws RemoteException, SendIntentException {
		Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
		int response = buy.getInt("RESPONSE_CODE");
		if (response != 0) {
			// A refusal is reported on the caller's thread with no purchase, and no pending state
			// is recorded.
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku + ": " + response), null);
			return;
		}
		PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
		act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		// Recorded only after the screen has started; if startIntentSenderForResult throws,
		// nothing is pending.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		mAsyncInProgress = true;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the host pass other requests on; it also covers a result that
		// arrives with no purchase pending.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the callback, so a repeated result for the same code returns false.
		mPurchaseListener = null;
		mAsyncInProgress = false;
		IabResult result = new IabResult(-1005, "User cancelled");
		Purchase purchase = null;
		// RESULT_CANCELED keeps -1005; RESULT_OK with RESPONSE_CODE 0 and parseable JSON gives 0;
		// everything else gives -1002. For example, RESULT_OK with null data throws on getIntExtra
		// and stays -1002.
		if (resultCode != Activity.RESULT_CANCELED) {
			result = new IabResult(-1002, "Bad purchase answer: result " + resultCode);
			try {
				if (resultCode == Activity.RESULT_OK && data.getIntExtra("RESPONSE_CODE", -1) == 0) {
					purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
					result = new IabResult(0, "Purchase successful");
				}
			}
			// no data, or data that is not JSON
			catch (Exception e) {
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		if (!mSetupDone) {
			throw new IllegalStateException("Billing is not set up");
		}
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					// Sends the purchaseToken read from the purchase JSON; Play's answer code goes
					// to the listener unchanged.
					response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
				}
				catch (Exception e) {
					response = -1001;
				}
				final IabResult result = new IabResult(response, "Consume: " + response);
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}
}
