/*
 * Connects a Unity game to Google Play in-app billing through an IabHelper, with every result
 * going back to Unity as a JSON string sent to the object and method registered by initSDK or
 * changeUnityListener. Each message carries an action code under "act", a status under "err" and,
 * when there is one, a payload under "ext". initProductList sets up the helper, then queries SKU
 * details and owned purchases. Purchases are kept in a map keyed by order id and sent to Unity for
 * verification until Unity calls ConfirmBuy, whose consume callback removes them. The entry points
 * that touch billing run their work on the UI thread, and handleActivityResult hands the activity
 * result of a purchase flow to the helper.
 */
package com.brarotra;

import android.content.Intent;
import android.util.Log;

import com.brarotra.payments.checkout3v.IabHelper;
import com.brarotra.payments.checkout3v.IabResult;
import com.brarotra.payments.checkout3v.Inventory;
import com.brarotra.payments.checkout3v.Purchase;
import com.brarotra.payments.checkout3v.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBridge {
	private static final String action = "act";
	private static final String error = "err";
	
	private static final String extData = "ext";
	
	/**
	 * Action codes sent under "act": 1 answers initSDK, 100 carries the product list and 4 covers
	 * every payment outcome.
	 */
	private static final int Action_init = 1;
	private static final int Action_product = 100;
	private static final int Action_pay = 4;
	
	private static final String receipt = "d_rep";
	private static final String signature = "d_sig";
	
	/**
	 * Status codes sent under "err"; ERROR_NOT_SUPPORT is only sent by pay when setup did not
	 * succeed.
	 */
	private static final int ERROR_NOT_SUPPORT = -100;
	private static final int ERROR_UNKNOWN = -200;
	private static final int ERROR_SUCCESS = 1;
	
	/**
	 * Request code given to launchPurchaseFlow; it returns through handleActivityResult.
	 */
	public static final int Checkout_request = 2222;
	// Unity Methods
    static private String U3DNotifyClass;
    /**
     * Both targets stay null until initSDK or changeUnityListener is called, and every message is
     * sent to whatever they hold.
     */
    static private String U3DNotifyMethod;
    
    
	private static final String productSKU = "sku";
    private static final String productPrice = "pri";
    private static final String productCurrency = "cur";
    
    /**
     * Created lazily in initProductList and disposed and set to null in quit.
     */
    static IabHelper mHelper;
    
	/**
	 * Holds the last setup result, so pay answers ERROR_NOT_SUPPORT before setup has finished as
	 * well as after it fails.
	 */
	static boolean billingSupported;
	
	/**
	 * Only a successful consume drops the purchase from the map, so a failed one is sent to Unity
	 * again on the next consumeAll.
	 */
	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
	        //a purchase is accepted, and successfully consumed
	    	if (result.isSuccess()) {
	    		removePurchase(purchase);
	    	}
	    }
	};
	
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					// Adds the new purchase, then resends every pending purchase, including older
					// unconsumed ones.
					if (result.isSuccess()) {
						addPurchase(info);
						consumeAll();
					}
					// -1005: the user cancelled the purchase
					else if (result.getResponse() != -1005) {
						JSONObject jo = new JSONObject();
						try {
							jo.put(action, Action_pay);
							jo.put(error, ERROR_UNKNOWN);
							jo.put(extData, result.getMessage());
							unity3dSendMessage(jo.toString());
						}
						catch (JSONException e) {
						}
					}
				}
            };
            
    /**
     * Only registers the target and reports success; billing setup happens later in
     * initProductList.
     */
    public static void initSDK(String unity3dClass, String unity3dMethod) {
    	changeUnityListener(unity3dClass, unity3dMethod);
    	JSONObject jo = new JSONObject();
		try {
			jo.put(action, Action_init);
			jo.put(error, ERROR_SUCCESS);
			unity3dSendMessage(jo.toString());
		}
		catch (JSONException e) {
		}
    }
    
    public static void changeUnityListener(String unity3dClass, String unity3dMethod) {
    	U3DNotifyClass = unity3dClass;
        U3DNotifyMethod = unity3dMethod;
    }
    
    /**
     * productlist is comma-separated with no trimming, so "a, b" queries "a" and " b"; null
     * queries no SKUs. Once setup is done, a later call skips the query and only resends pending
     * purchases.
     */
    public static void initProductList(final String productlist) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if(mHelper == null) {
		            mHelper = new IabHelper(UnityPlayer.currentActivity);
		        }
				try {
					if (!mHelper.isSetupDone()) {
						mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				            @Override
				            public void onIabSetupFinished(IabResult result) {
				            	billingSupported = result.isSuccess();
				                // If the helper is busy with another async call, nothing is
				                // queried and Unity gets no product message.
				                if (billingSupported && mHelper != null && !mHelper.asyncInProgress()) {
				                	final List<String> moreSkus = new LinkedList<String>();
				                	if (productlist != null) {
				                		for (String sku : productlist.split(",")) {
				                			moreSkus.add(sku);
				                		}
				                	}
				                	mHelper.queryInventoryAsync(
				                			true, 
				                			moreSkus, 
				                			new IabHelper.QueryInventoryFinishedListener() {
				                				@Override
				                				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				                					// A failed query sends nothing to Unity and leaves
				                					// owned purchases unrecorded.
				                					if(result.isFailure() || inventory == null) {
				                						return;
				                					}
				                					JSONArray jarr = new JSONArray();
				                					try {
				                						// Keeps the requested order and skips SKUs the
				                						// inventory lacks; an exception stops the loop but
				                						// entries already added are still sent.
				                						for (String sku : moreSkus) {
				                							SkuDetails product = inventory.getSkuDetails(sku);
				                							if (product != null) {
				                								JSONObject jo = new JSONObject();
						                						jo.put(productSKU, product.getSku());
						                						jo.put(productPrice, product.getPrice());
						                						jo.put(productCurrency, product.getCurrency());
				                								jarr.put(jo);
				                							}
				                						}
				                						}
				                					catch (Exception e) {
				                					}
				                					// When no SKU is found, no product message is sent
				                					// at all.
				                					if (jarr.length() > 0) {
				                						JSONObject jo = new JSONObject();
				                						try {
				                							jo.put(action, Action_product);
				                							jo.put(error, ERROR_SUCCESS);
				                							jo.put(extData, jarr.toString());
				                							unity3dSendMessage(jo.toString());
				                						}
				                						catch (JSONException e) {}
				                					}
				                					// Owned purchases left unconsumed earlier are picked
				                					// up here and resent for verification.
				                					List<Purchase> purchases = inventory.getAllPurchases();
				                					for (Purchase purchase : purchases) {
				                						addPurchase(purchase);
				                					}
				                					consumeAll();
				                				}
				                			});
				                }
				            }
				        });
					}
					else {
						consumeAll();
					}
				}
				catch(Exception e) {
				}
			}
		});
    }
    
    /**
     * Pending purchases are resent first, whatever the outcome; orderId goes to launchPurchaseFlow
     * as its last, extra-data argument.
     */
    public static void pay(final String orderId, final String packId) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				consumeAll();
				if(!billingSupported) {
					JSONObject jo = new JSONObject();
					try {
						jo.put(action, Action_pay);
						jo.put(error, ERROR_NOT_SUPPORT);
						unity3dSendMessage(jo.toString());
					}
					catch (JSONException e) {
					}
				}
				else if (mHelper != null && mHelper.isSetupDone() && !mHelper.asyncInProgress()) {
					try {
						mHelper.launchPurchaseFlow(
								UnityPlayer.currentActivity,
                        		packId,
                        		Checkout_request,
                        		mPurchaseFinishedListener,
                        		orderId);
					}
					catch (Exception e) {
						JSONObject jo = new JSONObject();
						try {
							jo.put(action, Action_pay);
							jo.put(error, ERROR_UNKNOWN);
							unity3dSendMessage(jo.toString());
						}
						catch (JSONException jsonE) {
						}
					}
				}
				else {
					JSONObject jo = new JSONObject();
					try {
						jo.put(action, Action_pay);
						jo.put(error, ERROR_UNKNOWN);
						unity3dSendMessage(jo.toString());
					}
					catch (JSONException e) {
					}
				}
			}
    	});
    }
    
    /**
     * After this, billingSupported is false, so pay reports ERROR_NOT_SUPPORT until
     * initProductList builds a new helper.
     */
    public static void quit() {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (mHelper != null) {
						mHelper.dispose();
						mHelper = null;
					}
				}
				catch (Exception e) {}
				billingSupported = false;
				purchases.clear();
			}
    	});
    }
    
    /**
     * orderid must equal the getOrderId of a stored purchase; an unknown id is ignored with no
     * reply.
     */
    public static void ConfirmBuy(final String orderid) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mHelper != null && mHelper.isSetupDone()) {
					Purchase purchase = purchases.get(orderid);
					if (purchase != null) {
						try {
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						}
						catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				}
			}
    	});
    }
    
    /**
     * Copying the values to an array first keeps the loop apart from removePurchase changing the
     * map.
     */
    public static void CleanAll() {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mHelper != null && mHelper.isSetupDone() && !purchases.isEmpty()) {
					Purchase[] items = new Purchase[purchases.size()];
					purchases.values().toArray(items);
					for (Purchase item : items) {
						try {
							mHelper.consumeAsync(item, mConsumeFinishedListener);
						}
						catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				}
			}
    	});
    }
    
    /**
     * The result is dropped when the helper is missing, not set up or billing is unsupported.
     */
    public static void handleActivityResult (int requestCode, int resultCode, Intent data) {
        if(mHelper!=null && mHelper.isSetupDone() && billingSupported)
        {
                mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }
	
    /**
     * A purchase with an order id already present replaces the earlier entry, so duplicates
     * collapse into one.
     */
    static void addPurchase(Purchase purchase) {
    	if (purchase != null) {
    		purchases.put(purchase.getOrderId(), purchase);
    	}
    }
    
    private static void removePurchase(Purchase purchase) {
    	if (purchase != null) {
    		purchases.remove(purchase.getOrderId());
    	}
    }
    
    /**
     * Sending does not remove anything, so each purchase is resent on every call until its consume
     * succeeds.
     */
    static void consumeAll() {
		if (!purchases.isEmpty()) {
			Purchase[] items = new Purchase[purchases.size()];
			purchases.values().toArray(items);
			for (Purchase item : items) {
				sendToVerify(item);
			}
		}
    }
    
    /**
     * The "ext" value is itself a serialized JSON object holding the purchase JSON and its
     * signature, so Unity has to parse it twice.
     */
    private static void sendToVerify(Purchase purchase) {
		JSONObject jo = new JSONObject();
		try {
			jo.put(action, Action_pay);
			jo.put(error, ERROR_SUCCESS);
			
			JSONObject obj = new JSONObject();
			obj.put(receipt, purchase.getOriginalJson());
			obj.put(signature, purchase.getSignature());
			jo.put(extData, obj.toString());
			Log.e("checkout", "send to unity layer to verify " + purchase.getOrderId());
			unity3dSendMessage(jo.toString());
		}
		catch(JSONException e) {}
    }
    
    /**
     * Pending purchases keyed by order id.
     */
    private static HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();
    
    static void unity3dSendMessage(String json) {
    	UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, json);
    }
}
