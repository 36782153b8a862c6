package jp.co.quavilix.asdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;

import com.android.vending.billing.StandInBillingStore;

import jp.co.quavilix.asdk.Host;
import jp.co.quavilix.asdk.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
	/** The game's activity, noting the child activity that it finishes. */
	public static class Game extends MainActivity {
		/**
		 * Stays -1 until finishActivity is called;
		 * deleteInstanceUnbindsAndFinishesThePurchaseScreen expects it to become 1999, the
		 * purchase screen's request code.
		 */
		int finishedRequestCode = -1;

		@Override
		public void finishActivity(int requestCode) {
			finishedRequestCode = requestCode;
			super.finishActivity(requestCode);
		}
	}

	private StandInBillingStore store;
	private Game game;
	private BillingManager billing;

	/**
	 * Tests compare this exact string with assertEquals, so its key order and lack of spaces must
	 * match the sent message; for example state(4, 3) gives
	 * {"cmd":0,"state":{"state":4,"errorcode":3}}.
	 */
	private static String state(int state, int errorCode) {
		return "{\"cmd\":0,\"state\":{\"state\":" + state + ",\"errorcode\":" + errorCode + "}}";
	}

	/**
	 * Fails with an index error when no message has been sent yet.
	 */
	private static String last() {
		List<String> messages = Host.purchaseMessages();
		return messages.get(messages.size() - 1);
	}

	/**
	 * The unbindable action is declared before the activity and the manager are built, so binding
	 * is refused from the start. start returns only after the first purchase message has arrived,
	 * and tests count later messages from that one.
	 */
	private void start(boolean bindable) throws Exception {
		store = Host.billingStore();
		if (!bindable) {
			shadowOf(Host.app()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		}
		game = Robolectric.buildActivity(Game.class).setup().get();
		BillingManager.SetBillingPublicKey("key");
		billing = BillingManager.CreateInstance();
		billing.Initialize();
		assertTrue(Host.runUntil(() -> !Host.purchaseMessages().isEmpty()));
	}

	private List<String> requestProducts(String... skus) throws Exception {
		// The count is taken first so that the returned view holds only the messages this request
		// caused, and clearing keeps skus from an earlier request out of it. For ("gem10",
		// "gem50", "unknown") the view has three entries: two product messages and the closing
		// state(6, 0), because the store skips the unknown sku.
		int before = Host.purchaseMessages().size();
		billing.ClearProductInfo();
		for (String sku : skus) {
			billing.AddProductInfo(sku);
		}
		billing.RequestProductInfo();
		assertTrue(Host.runUntil(() -> billing.GetState() == 1));
		List<String> messages = Host.purchaseMessages();
		return messages.subList(before, messages.size());
	}

	/**
	 * Hands the store's prepared result straight to the activity's onActivityResult under the
	 * caller's request code, in place of a real purchase screen; passing a code other than 1999
	 * lets a test check that a foreign result is ignored.
	 */
	private void answerPurchaseScreen(int requestCode) {
		Instrumentation.ActivityResult answer = store.answerPurchaseScreen();
		shadowOf(game).callOnActivityResult(requestCode, answer.getResultCode(), answer.getResultData());
	}

	/**
	 * The store is armed first because it otherwise answers the purchase as cancelled; 1999 is the
	 * request code the purchase screen opens with, as theStoresUnpaidAnswerIsCanceled checks.
	 */
	private void buyPaid(String sku) {
		store.payNextPurchase();
		billing.Payment(sku, "ext-1");
		answerPurchaseScreen(1999);
	}

	@Test
	public void initializeReportsInitialized() throws Exception {
		start(true);
		assertEquals(List.of(state(1, 0)), Host.purchaseMessages());
		assertEquals(1, billing.GetServiceState());
	}

	@Test
	public void initializeWithoutABillingServiceFails() throws Exception {
		start(false);
		assertEquals(List.of(state(4, 3)), Host.purchaseMessages());
		assertEquals(-2, billing.GetServiceState());
	}

	@Test
	public void productInfoForStockedSkusThenGotProductList() throws Exception {
		start(true);
		List<String> messages = requestProducts("gem10", "gem50", "unknown");
		assertEquals(3, messages.size());
		JSONObject first = new JSONObject(messages.get(0));
		assertEquals(2, first.getInt("cmd"));
		assertEquals("{\"id\":\"gem10\",\"title\":\"10 gems\",\"desc\":\"A pouch of gems\",\"price\":\"¥120\",\"currency\":\"JPY\"}",
				first.getJSONObject("product").toString());
		assertEquals("gem50", new JSONObject(messages.get(1)).getJSONObject("product").getString("id"));
		assertEquals(state(6, 0), messages.get(2));
		assertEquals(1, billing.GetState());
	}

	@Test
	public void anOwnedPurchaseComesAsAReceiptBeforeGotProductList() throws Exception {
		start(true);
		buyPaid("gem10");
		// buyPaid's receipt was sent before the count was taken, so the receipt counted here is a
		// second one, sent during the product request between the product and the closing state.
		List<String> messages = requestProducts("gem10");
		assertEquals(3, messages.size());
		assertEquals(2, new JSONObject(messages.get(0)).getInt("cmd"));
		assertEquals(1, new JSONObject(messages.get(1)).getInt("cmd"));
		assertEquals(state(6, 0), messages.get(2));
	}

	@Test
	public void theStoresUnpaidAnswerIsCanceled() throws Exception {
		start(true);
		billing.Payment("gem10", "ext-1");
		int requestCode = shadowOf(game).getLastIntentSenderRequest().requestCode;
		assertEquals(1999, requestCode);
		answerPurchaseScreen(requestCode);
		assertEquals(state(9, 0), last());
		assertEquals(3, billing.GetState());
	}

	@Test
	public void aPaidPurchaseSendsTheStoresReceipt() throws Exception {
		start(true);
		buyPaid("gem10");
		JSONObject receipt = new JSONObject(last());
		assertEquals(1, receipt.getInt("cmd"));
		JSONObject purchase = new JSONObject(receipt.getJSONObject("receipt").getString("purchase"));
		assertEquals("gem10", purchase.getString("productId"));
		assertEquals("ext-1", purchase.getString("developerPayload"));
		assertFalse(receipt.getJSONObject("receipt").getString("signature").isEmpty());
		assertEquals(2, billing.GetState());
	}

	@Test
	public void aResultForAnotherRequestCodeIsNotHandedToBilling() throws Exception {
		start(true);
		billing.Payment("gem10", "ext-1");
		answerPurchaseScreen(1234);
		// Only the initialization message is present: the result under 1234 produced nothing, and
		// the state is still 0.
		assertEquals(1, Host.purchaseMessages().size());
		assertEquals(0, billing.GetState());
	}

	@Test
	public void aSkuNotInTheCatalogueCantBeBought() throws Exception {
		start(true);
		billing.Payment("unknown", "ext-1");
		assertTrue(Host.runUntil(() -> billing.GetState() == -1));
		assertEquals(state(4, 6), last());
		assertEquals(-1, billing.GetState());
	}

	@Test
	public void consumeOnlyWhatIsHeld() throws Exception {
		start(true);
		assertFalse(billing.Consume("gem10"));
		buyPaid("gem10");
		assertTrue(billing.Consume("gem10"));
		assertTrue(billing.IsConsuming());
		assertTrue(Host.runUntil(() -> !billing.IsConsuming()));
		assertEquals(1, billing.GetState());
		assertFalse(billing.Consume("gem10"));
		// Two messages, not three: once gem10 is consumed the store no longer lists it as owned,
		// so no receipt comes between the product and the closing state.
		assertEquals(2, requestProducts("gem10").size());
	}

	@Test
	public void deleteInstanceUnbindsAndFinishesThePurchaseScreen() throws Exception {
		start(true);
		billing.Payment("gem10", "ext-1");
		// The purchase screen opened by Payment is still open at this point. The test expects one
		// unbind, the screen finished under 1999, and the same service state -2 that a failed bind
		// gives.
		BillingManager.DeleteInstance();
		assertEquals(1, shadowOf(Host.app()).getUnboundServiceConnections().size());
		assertEquals(1999, game.finishedRequestCode);
		assertEquals(-2, billing.GetServiceState());
	}

	@Test
	public void linkChecksLogTheirArguments() {
		// start is not called, so neither the store nor the activity exists here; only the last
		// five log lines tagged XEEN are read, so earlier log output does not matter.
		BillingManager manager = BillingManager.CreateInstance();
		manager.Test1("one");
		manager.Test2(new String[] { "two" });
		manager.Test2(new Object[] { "obj" });
		manager.Test3("three", new String[] { "a", "b" });
		manager.Test3((Object) "four", new Object[] { "a" });
		List<String> logs = Host.logs("XEEN");
		assertEquals(List.of("BillingManager : Test1 : one", "BillingManager : Test2 string[] : two",
				"BillingManager : Test2 object[] : obj", "BillingManager : Test3 String : a1=three a2.len=2",
				"BillingManager : Test3 Object : a1=four a2.len=1"),
				logs.subList(logs.size() - 5, logs.size()));
		assertTrue(manager.IsBillingCompleted());
	}
}
