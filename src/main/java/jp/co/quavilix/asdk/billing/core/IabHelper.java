/*
 * Binds Google Play's billing service, checks in-app support, and then serves four operations:
 * inventory queries, consumes, the purchase screen and its result. startSetup must succeed first,
 * because every later operation reads the bound service from mService and otherwise answers
 * HELPER_NOT_SET_UP. Queries and consumes each run on a new thread and post their result to the
 * main thread through mMainHandler. mAsyncCount counts pending work from the start of that work
 * until the result is delivered. A purchase keeps its request code and listener until
 * handleActivityResult takes the screen's answer. dispose ends it all, and from then on no queued
 * result reaches a listener.
 */
package jp.co.quavilix.asdk.billing.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Talks to Google Play's in-app billing service, version 3: binds to it, checks that in-app billing
 * is supported, queries product details and owned purchases, starts the purchase screen and
 * consumes by purchase token. The service calls of queries and consumes run on a worker thread;
 * every listener is called on the main thread.
 */
public class IabHelper {
	// Google's billing response codes
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;
	public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	// This helper's own codes
	public static final int HELPER_REMOTE_ERROR = -1001;
	/**
	 * These codes are negative so they never collide with the store's codes, which start at 0.
	 * IabResult.isSuccess counts every one of them as a failure.
	 */
	public static final int HELPER_BAD_RESPONSE = -1002;
	public static final int HELPER_SEND_INTENT_FAILED = -1004;
	public static final int HELPER_USER_CANCELLED = -1005;
	public static final int HELPER_NOT_SET_UP = -1009;

	/**
	 * These values go into every service call, so only one-time in-app products are handled here.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * These two values form the explicit intent used for binding. Host.billingStore registers its
	 * store under exactly this action and package, so a change here must be made there too.
	 */
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String VENDING_PACKAGE = "com.android.vending";
	private static final String TAG = "IabHelper";

	/**
	 * This flag is static, so one EnableLog call affects every IabHelper instance, including
	 * instances created later.
	 */
	private static boolean mEnableLog = true;
	public static void EnableLog(boolean flag) {
		mEnableLog = flag;
	}
	private static void Log(String message) {
		if (mEnableLog) {
			Log.d(TAG, message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	/** Kept as given; no signature is checked with it. */
	private final String mPublicKey;
	/**
	 * Worker results and refused purchases are posted here, so listeners run on the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * runAsync and a started purchase screen add one to this count. It drops by one in
	 * finishAsync, in handleActivityResult, or when the screen fails to start.
	 */
	private final AtomicInteger mAsyncCount = new AtomicInteger();
	private ServiceConnection mConnection;
	/**
	 * This field is volatile because worker threads read it. Each operation copies it into a local
	 * once, so a disconnect partway through cannot turn it null between the check and the call.
	 */
	private volatile IInAppBillingService mService;
	private boolean mBound;
	/**
	 * This is true only after isBillingSupported answered RESPONSE_OK. A disconnect or dispose
	 * clears it.
	 */
	private volatile boolean mSetupDone;
	/**
	 * dispose sets this and nothing ever clears it. Once it is set, a late connection and any
	 * pending async results are dropped.
	 */
	private volatile boolean mDisposed;
	/**
	 * These two fields track the pending purchase flow: they are set when the screen starts and
	 * matched in handleActivityResult, and a null listener means no purchase is pending.
	 */
	private int mPurchaseRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Activity activity, String publicKey) {
		// Using the application context means neither the helper nor its binding holds a reference
		// to the activity.
		mContext = activity.getApplicationContext();
		mPublicKey = publicKey;
	}

	/** Binds the billing service; the listener hears whether in-app billing can be used. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Log("startSetup");
		// A new connection is created on every call, and its callbacks arrive on the main thread.
		// The one exception is the bind failure below, which calls the listener directly from
		// startSetup.
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// If dispose ran before the connection arrived, no listener is called and mService
				// stays null.
				if (mDisposed) {
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(binder);
				// This stays HELPER_BAD_RESPONSE when the binder yields no interface. For example,
				// a store answer of 3 leaves mSetupDone false, and the message reads "In-app
				// billing not supported (response 3)".
				int response = HELPER_BAD_RESPONSE;
				if (mService != null) {
					try {
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					} catch (RemoteException e) {
						response = HELPER_REMOTE_ERROR;
					}
				}
				mSetupDone = response == RESPONSE_OK;
				Log("setup finished : response[" + response + "]");
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup done" : "In-app billing not supported"));
			}
			// After a disconnect, later queries and consumes answer HELPER_NOT_SET_UP. No listener
			// is told of the disconnect itself.
			public void onServiceDisconnected(ComponentName name) {
				Log("billing service disconnected");
				mService = null;
				mSetupDone = false;
			}
		};
		Intent bind = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
		// dispose unbinds only when this bind was accepted.
		mBound = mContext.bindService(bind, mConnection, Context.BIND_AUTO_CREATE);
		if (!mBound) {
			Log("billing service can't be bound");
			// This listener call is synchronous, on the caller's thread, before startSetup
			// returns.
			listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	public boolean IsSuccessBindService() {
		return mBound;
	}
	public boolean IsSetupDone() {
		return mSetupDone;
	}
	public boolean IsAsyncInProgress() {
		// This stays true until the main thread has delivered or dropped every result, and a
		// started purchase screen also counts until its answer arrives.
		return mAsyncCount.get() > 0;
	}

	/** Owned purchases, and the details of the given SKUs when querySkuDetails is true. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
			final QueryInventoryFinishedListener listener) {
		Log("queryInventoryAsync : skus" + skus);
		runAsync(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				// The service is read once here, so a disconnect during the query cannot null it
				// partway.
				IInAppBillingService service = mService;
				IabResult result;
				try {
					// Details are requested only after the purchase listing succeeds, and the
					// first failure stops the query.
					result = service == null ? notSetUp() : queryPurchases(service, inventory);
					if (result.isSuccess() && querySkuDetails) {
						result = querySkuDetails(service, inventory, skus);
					}
				} catch (RemoteException e) {
					result = new IabResult(HELPER_REMOTE_ERROR, "Remote exception while querying inventory");
				} catch (JSONException e) {
					result = new IabResult(HELPER_BAD_RESPONSE, "Bad JSON from the store");
				}
				final IabResult done = result;
				finishAsync(new Runnable() {
					public void run() {
						// On failure the listener gets null rather than a partial inventory.
						listener.onQueryInventoryFinished(done, done.isSuccess() ? inventory : null);
					}
				});
			}
		});
	}

	private static IabResult notSetUp() {
		return new IabResult(HELPER_NOT_SET_UP, "Billing service not set up");
	}

	private IabResult queryPurchases(IInAppBillingService service, Inventory inventory) throws RemoteException, JSONException {
		String continuation = null;
		do {
			// The first page is requested with a null token. Each answer's
			// INAPP_CONTINUATION_TOKEN requests the next page, until an answer comes without one.
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuation);
			// A missing RESPONSE_CODE counts as RESPONSE_OK, as it does for every service answer
			// read in this class.
			int response = owned.getInt("RESPONSE_CODE", RESPONSE_OK);
			if (response != RESPONSE_OK) {
				return new IabResult(response, "Owned purchases not listed");
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (data == null || signatures == null) {
				return new IabResult(HELPER_BAD_RESPONSE, "Owned purchases missing from the answer");
			}
			// Data and signatures are paired by index. Purchases are keyed by SKU, so a SKU listed
			// again replaces the earlier entry.
			for (int i = 0; i < data.size(); i++) {
				inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
			}
			continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuation != null);
		return new IabResult(RESPONSE_OK, "Owned purchases listed");
	}

	private IabResult querySkuDetails(IInAppBillingService service, Inventory inventory, List<String> skus) throws RemoteException, JSONException {
		Bundle request = new Bundle();
		// putStringArrayList needs an ArrayList, so the given list is copied into one.
		request.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle answer = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, request);
		int response = answer.getInt("RESPONSE_CODE", RESPONSE_OK);
		ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
		// The response code is checked before the list, so a non-OK code is reported even when
		// DETAILS_LIST is missing.
		if (response != RESPONSE_OK) {
			return new IabResult(response, "Product details not listed");
		}
		if (details == null) {
			return new IabResult(HELPER_BAD_RESPONSE, "Product details missing from the answer");
		}
		for (String json : details) {
			inventory.addSkuDetails(new SkuDetails(json));
		}
		return new IabResult(RESPONSE_OK, "Product details listed");
	}

	/**
	 * Starts the store's purchase screen from the activity under requestCode; its answer comes back
	 * through handleActivityResult. A refused buy intent reaches the listener on the main thread.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		Log("launchPurchaseFlow : sku[" + sku + "] requestCode[" + requestCode + "]");
		// getBuyIntent runs on the caller's thread, not on a worker.
		IInAppBillingService service = mService;
		// The failure stays HELPER_NOT_SET_UP when no service is bound.
		IabResult failure = notSetUp();
		if (service != null) {
			try {
				Bundle buy = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
				int response = buy.getInt("RESPONSE_CODE", RESPONSE_OK);
				PendingIntent screen = buy.getParcelable("BUY_INTENT");
				if (response == RESPONSE_OK && screen != null) {
					// The request code, listener and count are set before the screen starts, so
					// handleActivityResult can match the answer.
					mPurchaseRequestCode = requestCode;
					mPurchaseListener = listener;
					mAsyncCount.incrementAndGet();
					activity.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
				// A non-OK code is passed through unchanged, while RESPONSE_OK without a
				// BUY_INTENT becomes HELPER_BAD_RESPONSE.
				failure = new IabResult(response != RESPONSE_OK ? response : HELPER_BAD_RESPONSE, "No buy intent for " + sku);
			} catch (RemoteException e) {
				failure = new IabResult(HELPER_REMOTE_ERROR, "Remote exception while asking for a buy intent");
			} catch (IntentSender.SendIntentException e) {
				// The screen failed to start after the state was set, so the state is undone.
				// handleActivityResult then ignores this request code, and the count drops back.
				mPurchaseListener = null;
				mAsyncCount.decrementAndGet();
				failure = new IabResult(HELPER_SEND_INTENT_FAILED, "Purchase screen not started");
			}
		}
		final IabResult refused = failure;
		// The result is posted rather than called, so a refusal reaches the listener on the main
		// thread after launchPurchaseFlow has returned.
		mMainHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(refused, null);
			}
		});
	}

	/**
	 * Takes the purchase screen's answer; false when the request code is not that of a purchase
	 * flow in progress.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or a repeat after the answer was taken, returns false so the
		// caller can handle the result itself.
		if (requestCode != mPurchaseRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before it runs, so one purchase flow delivers exactly one
		// answer.
		mPurchaseListener = null;
		mAsyncCount.decrementAndGet();
		// Null data yields HELPER_BAD_RESPONSE, and a missing RESPONSE_CODE extra counts as
		// RESPONSE_OK.
		int response = data == null ? HELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
		Log("handleActivityResult : resultCode[" + resultCode + "] response[" + response + "]");
		IabResult result;
		Purchase purchase = null;
		// Cancellation is checked first, so RESULT_CANCELED wins over any response code. After
		// that, anything other than RESULT_OK with response 0 fails. For example, RESULT_OK with
		// response 7 gives 7, while another result code with response 0 gives HELPER_BAD_RESPONSE.
		if (resultCode == Activity.RESULT_CANCELED || response == RESPONSE_USER_CANCELED) {
			result = new IabResult(HELPER_USER_CANCELLED, "User cancelled");
		} else if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
			result = new IabResult(response != RESPONSE_OK ? response : HELPER_BAD_RESPONSE, "Purchase failed");
		} else {
			try {
				// Missing purchase data takes the same JSONException path as data that will not
				// parse.
				String json = data.getStringExtra("INAPP_PURCHASE_DATA");
				if (json == null) {
					throw new JSONException("No purchase data");
				}
				purchase = new Purchase(json, data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new IabResult(RESPONSE_OK, "Purchased " + purchase.getSku());
			} catch (JSONException e) {
				result = new IabResult(HELPER_BAD_RESPONSE, "Purchase data missing or bad");
			}
		}
		// The listener is called directly, on the thread that delivered the activity result.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// The SKU is read on the caller's thread. The worker sends only the purchase token, and
		// the store's code is passed through unchanged.
		Log("consumeAsync : sku[" + purchase.getSku() + "]");
		runAsync(new Runnable() {
			public void run() {
				IInAppBillingService service = mService;
				IabResult result = notSetUp();
				try {
					if (service != null) {
						int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
						result = new IabResult(response, (response == RESPONSE_OK ? "Consumed " : "Not consumed ") + purchase.getSku());
					}
				} catch (RemoteException e) {
					result = new IabResult(HELPER_REMOTE_ERROR, "Remote exception while consuming");
				}
				final IabResult done = result;
				finishAsync(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, done);
					}
				});
			}
		});
	}

	private void runAsync(Runnable work) {
		// The count rises before the thread starts, so IsAsyncInProgress is already true when the
		// async call returns. Each call gets its own thread, named TAG.
		mAsyncCount.incrementAndGet();
		new Thread(work, TAG).start();
	}

	private void finishAsync(final Runnable callback) {
		mMainHandler.post(new Runnable() {
			public void run() {
				// The count drops before the dispose check, so it drains after dispose too, while
				// the callback itself is dropped.
				mAsyncCount.decrementAndGet();
				if (!mDisposed) {
					callback.run();
				}
			}
		});
	}

	/** Unbinds the billing service; no listener is called after this. */
	public void dispose() {
		Log("dispose");
		// This is set first, so anything already posted, and any connection arriving later, finds
		// the helper disposed.
		mDisposed = true;
		mSetupDone = false;
		mPurchaseListener = null;
		if (mBound) {
			mContext.unbindService(mConnection);
			// mBound is cleared so a second dispose does not unbind again.
			mBound = false;
		}
		mService = null;
	}
}
