/*
 * Drives GoogleBridge through its static calls against StandInBillingService and checks the exact
 * messages it hands to Unity, which the stub player prints and setUp captures in mOut. Each
 * message reads object.method followed by JSON with act and err, plus ext for payloads. sent()
 * waits for the billing threads and drains the buffer, so each assertion sees only the output
 * since the previous read. The tests expect err -100 when billing is not set up and -200 when a
 * payment is refused.
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;

@RunWith(RobolectricTestRunner.class)
public class GoogleBridgeTest {
	/**
	 * Expected products message for gems_10,gems_50,nothing: only the two SKUs the service sells
	 * appear, each as sku, pri and cur inside the ext string.
	 */
	static final String PRODUCTS = "Shop.OnBilling: {\"act\":100,\"err\":1,\"ext\":\"[{\\\"sku\\\":\\\"gems_10\\\",\\\"pri\\\":\\\"$0.99\\\",\\\"cur\\\":\\\"USD\\\"},"
			+ "{\\\"sku\\\":\\\"gems_50\\\",\\\"pri\\\":\\\"$3.99\\\",\\\"cur\\\":\\\"USD\\\"}]\"}\n";
	/**
	 * Only a prefix, because the ext text of a failure is not checked.
	 */
	static final String FAILED = "Shop.OnBilling: {\"act\":4,\"err\":-200,\"ext\":\"";

	ByteArrayOutputStream mOut = new ByteArrayOutputStream();
	StandInBillingService mPlay;

	@Before
	public void setUp() {
		mPlay = UnityHostExample.startHost();
		// Resets any bridge state left from an earlier test; it runs before stdout is captured, so
		// whatever it sends stays out of mOut.
		GoogleBridge.quit();
		System.setOut(new PrintStream(mOut, true));
		GoogleBridge.initSDK("Shop", "OnBilling");
	}

	// What the game received since the last call, once the billing threads are done.
	String sent() throws InterruptedException {
		UnityHostExample.settle();
		String sent = mOut.toString();
		mOut.reset();
		return sent;
	}

	void start() throws InterruptedException {
		GoogleBridge.initProductList("gems_10");
		// Drops the initSDK and product-list messages so a test sees only its own output.
		sent();
	}

	static String json(String orderId) {
		// The token is t plus the order ID, so order-1 gives torder-1, the key paid() uses in
		// mOwned, which lets consumePurchase find it.
		return "{\"orderId\":\"" + orderId + "\",\"purchaseToken\":\"t" + orderId + "\"}";
	}

	// A paid purchase, which only a test makes: Play owns it, and the purchase screen answers with it.
	Intent paid(String orderId) {
		mPlay.mOwned.put("t" + orderId, new String[] {json(orderId), "sig" + orderId});
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json(orderId)).putExtra("INAPP_DATA_SIGNATURE", "sig" + orderId);
	}

	String buy(String orderId) throws InterruptedException {
		GoogleBridge.pay(orderId, "gems_10");
		// Must be the request code pay used, since IabHelper answers false for any other code.
		GoogleBridge.handleActivityResult(GoogleBridge.Checkout_request, Activity.RESULT_OK, paid(orderId));
		return sent();
	}

	static String receipt(String orderId) throws Exception {
		// ext holds the raw purchase JSON and signature as d_rep and d_sig, itself encoded as a
		// string inside the outer message.
		JSONObject ext = new JSONObject().put("d_rep", json(orderId)).put("d_sig", "sig" + orderId);
		return "Shop.OnBilling: " + new JSONObject().put("act", 4).put("err", 1).put("ext", ext.toString()) + "\n";
	}

	@Test
	public void initSdkAnswersAndChangeUnityListenerRedirects() throws Exception {
		assertEquals("Shop.OnBilling: {\"act\":1,\"err\":1}\n", sent());
		GoogleBridge.changeUnityListener("Store", "OnPay");
		GoogleBridge.pay("order-1", "gems_10");
		assertEquals("Store.OnPay: {\"act\":4,\"err\":-100}\n", sent());
	}

	@Test
	public void initProductListSendsSoldProductsAndOwnedPurchases() throws Exception {
		paid("order-1");
		sent();
		GoogleBridge.initProductList("gems_10,gems_50,nothing");
		// A purchase owned before the list was requested arrives as a receipt after the products;
		// the second call sends only the receipt, because the purchase is still unconsumed.
		assertEquals(PRODUCTS + receipt("order-1"), sent());
		GoogleBridge.initProductList("gems_10");
		assertEquals(receipt("order-1"), sent());
	}

	@Test
	public void refusedBindSendsNothing() throws Exception {
		// Robolectric now makes bindService return false, so IabHelper reports 3 at once and the
		// bridge is expected to send nothing.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		sent();
		GoogleBridge.initProductList("gems_10");
		assertEquals("", sent());
	}

	@Test
	public void payStartsPlayScreenOnceAndRefusesUnsoldSku() throws Exception {
		start();
		GoogleBridge.pay("order-1", "nothing");
		assertTrue(sent().startsWith(FAILED));
		GoogleBridge.pay("order-1", "gems_10");
		var screen = shadowOf(UnityPlayer.currentActivity).getLastIntentSenderRequest();
		assertEquals(2222, screen.requestCode);
		// The order ID travels as the developer payload and is read back from the saved intent
		// behind the purchase screen's PendingIntent.
		assertEquals("order-1", shadowOf(((RoboIntentSender) screen.intentSender).getPendingIntent()).getSavedIntent().getStringExtra("developerPayload"));
		GoogleBridge.pay("order-2", "gems_10");
		// A second pay while the first screen is open is refused with -200.
		assertEquals("Shop.OnBilling: {\"act\":4,\"err\":-200}\n", sent());
	}

	@Test
	public void handleActivityResultSendsPaidPurchaseOrError() throws Exception {
		start();
		GoogleBridge.pay("order-1", "gems_10");
		GoogleBridge.handleActivityResult(GoogleBridge.Checkout_request, Activity.RESULT_CANCELED, null);
		// Cancelling sends nothing and ends the pending purchase, so the next pay is accepted.
		assertEquals("", sent());
		GoogleBridge.pay("order-1", "gems_10");
		GoogleBridge.handleActivityResult(GoogleBridge.Checkout_request, Activity.RESULT_OK, null);
		assertTrue(sent().startsWith(FAILED));
		assertEquals(receipt("order-1"), buy("order-1"));
	}

	@Test
	public void confirmBuyConsumesOnlyItsOrder() throws Exception {
		start();
		buy("order-1");
		GoogleBridge.ConfirmBuy("unknown");
		GoogleBridge.initProductList("gems_10");
		// An unknown order ID consumes nothing, so the purchase is reported again.
		assertEquals(receipt("order-1"), sent());
		GoogleBridge.ConfirmBuy("order-1");
		sent();
		assertTrue(mPlay.mOwned.isEmpty());
		GoogleBridge.initProductList("gems_10");
		assertEquals("", sent());
	}

	@Test
	public void cleanAllConsumesEveryPendingPurchase() throws Exception {
		start();
		buy("order-1");
		buy("order-2");
		GoogleBridge.CleanAll();
		sent();
		assertTrue(mPlay.mOwned.isEmpty());
	}

	@Test
	public void quitClosesBillingUntilSetUpAgain() throws Exception {
		start();
		GoogleBridge.quit();
		GoogleBridge.pay("order-1", "gems_10");
		assertEquals("Shop.OnBilling: {\"act\":4,\"err\":-100}\n", sent());
		start();
		GoogleBridge.pay("order-1", "gems_10");
		// After setting up again, the screen opens and nothing is sent.
		assertEquals("", sent());
	}
}
