/*
 * startHost hands UnityPlayer a Robolectric activity and makes Robolectric answer Play's bind
 * intent with a StandInBillingService in the same process. settle lets the answers that worker
 * threads posted run, and run walks one cancelled purchase from setup to quit.
 */
package com.brarotra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The host's part: Unity's activity, and Play's billing stand-in selling two products.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	static StandInBillingService startHost() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Products come as triples of SKU, price and currency.
		StandInBillingService play = new StandInBillingService(UnityPlayer.currentActivity, "gems_10", "$0.99", "USD", "gems_50", "$3.99", "USD");
		// The intent must match IabHelper's bind intent in action and package for this service to
		// be returned.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), play);
		return play;
	}

	// Runs the main looper until the billing threads' answers are in.
	static void settle() throws InterruptedException {
		// Thirty rounds of 10 ms bound the wait to about 300 ms; an answer that comes later is
		// missed by the next read.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void run() throws Exception {
		startHost();
		GoogleBridge.initSDK("Shop", "OnBilling");
		GoogleBridge.initProductList("gems_10,gems_50,nothing");
		settle();
		GoogleBridge.pay("order-1", "gems_10");
		// The buyer leaves Play's purchase screen without paying.
		GoogleBridge.handleActivityResult(GoogleBridge.Checkout_request, Activity.RESULT_CANCELED, null);
		GoogleBridge.quit();
		settle();
	}
}
