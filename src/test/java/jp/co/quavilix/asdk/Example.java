/*
 * Runs the plug-in end to end under Robolectric. It sets up the battery and Play services, starts
 * MainActivity, reads device info, registers for push and fires a local-notification alarm. It
 * then drives billing through setup, a product query and a purchase. Push and billing answer on
 * other threads, so each step waits with Host.runUntil before reading state. The purchase screen's
 * answer is fed back by hand through the activity's result.
 */
package jp.co.quavilix.asdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.BatteryManager;

import com.android.vending.billing.StandInBillingStore;

import jp.co.quavilix.asdk.billing.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Unity's part and no more. Starts MainActivity as the engine does, plays the
 * device's part that the called methods need, calls the plug-in as the game's scripts do and prints
 * what comes back and what UnitySendMessage received. Run: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private static void print(String call, Object answer) {
		System.out.println(call + " -> " + answer);
	}

	@Test
	public void run() throws Exception {
		// the device's part
		Host.battery(80, 100, BatteryManager.BATTERY_STATUS_CHARGING);
		Host.installPlayServices();
		// The store must be registered before Initialize, so that the billing bind finds it.
		StandInBillingStore store = Host.billingStore();

		// the engine starts the plug-in's activity
		MainActivity game = Host.startGame();
		print("GetApplicationVersion", MainActivity.GetApplicationVersion());
		print("GetOsVersion", MainActivity.GetOsVersion());
		print("GetDeviceName", MainActivity.GetDeviceName());
		print("GetLocale", MainActivity.GetLocale());
		print("GetBatteryLevel", game.GetBatteryLevel());
		print("GetBatteryStatus", game.GetBatteryStatus());
		print("GetExternalStoragePath", game.GetExternalStoragePath());

		// push registration
		game.RegisterGCM("1234");
		// RegisterGCM gets its token in the background, so the example waits until the token is
		// non-empty, for up to 5 s.
		Host.runUntil(() -> !MainActivity.GetGcmDeviceToken().isEmpty());
		print("GetGcmDeviceToken", MainActivity.GetGcmDeviceToken());

		// local notification: the device fires the alarm when its time comes
		game.LocalNotify("Status", "Main", "Sub", 60);
		// The 60 s alarm is fired at once rather than waited for, and its notification is then
		// looked up under the id R.string.app_name.
		Host.fireNextAlarm();
		NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
		Notification posted = shadowOf(nm).getNotification(R.string.app_name);
		print("notification posted by the alarm", posted.tickerText + " / " + shadowOf(posted).getContentTitle()
				+ " / " + shadowOf(posted).getContentText());

		// billing
		BillingManager.SetBillingPublicKey("example-public-key");
		BillingManager billing = BillingManager.CreateInstance();
		billing.Initialize();
		// Setup completes asynchronously after the bind, so the example waits for
		// GetServiceState() to reach 1.
		Host.runUntil(() -> billing.GetServiceState() == 1);
		billing.ClearProductInfo();
		billing.AddProductInfo("gem10");
		billing.AddProductInfo("gem50");
		billing.RequestProductInfo();
		// The product query runs on a worker thread, so the example waits for GetState() to reach
		// 1 before paying.
		Host.runUntil(() -> billing.GetState() == 1);
		billing.Payment("gem10", "ext-1");
		// Payment starts the purchase screen with startIntentSenderForResult. The activity shadow
		// records that call, and the answer must carry its request code back.
		int requestCode = shadowOf(game).getLastIntentSenderRequest().requestCode;
		Instrumentation.ActivityResult answer = store.answerPurchaseScreen();
		// The store's answer is delivered as the activity result, as the system would do when the
		// purchase screen closes.
		shadowOf(game).callOnActivityResult(requestCode, answer.getResultCode(), answer.getResultData());
		print("GetState after Payment", billing.GetState());
		BillingManager.DeleteInstance();
		// The purchase results are read back from the "Unity" log tag.
		for (String message : Host.purchaseMessages()) {
			print("UnitySendMessage(\"Purchase\", \"Send\")", message);
		}
	}
}
