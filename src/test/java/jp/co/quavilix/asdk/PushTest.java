/*
 * Checks push registration and delivery. RegisterGCM gets its token in the background and
 * UnregisterGCM clears it, while an empty sender id fails. Without Play services, a resolution
 * dialog shows instead. An incoming push is handed to GcmIntentService under a wake lock, and the
 * service logs the message, releases the lock and posts a notification.
 */
package jp.co.quavilix.asdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Test
	public void registerGivesATokenThatUnregisterClears() throws Exception {
		Host.installPlayServices();
		MainActivity game = Host.startGame();
		game.RegisterGCM("1234");
		// Both token changes happen off the main thread, so each is awaited with runUntil.
		assertTrue(Host.runUntil(() -> !MainActivity.GetGcmDeviceToken().isEmpty()));
		game.UnregisterGCM();
		assertTrue(Host.runUntil(() -> MainActivity.GetGcmDeviceToken().isEmpty()));

		// An empty sender id ends in the INVALID_SENDER error, and the token stays empty.
		game.RegisterGCM("");
		assertTrue(Host.runUntil(() -> Host.logs("XEEN").contains("Error :INVALID_SENDER")));
		assertEquals("", MainActivity.GetGcmDeviceToken());
	}

	@Test
	public void withoutPlayServicesTheResolutionDialogShowsAndNothingRegisters() throws Exception {
		MainActivity game = Host.startGame();
		game.RegisterGCM("1234");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The short sleep leaves time for any background registration, and none happens.
		Thread.sleep(100);
		assertEquals("", MainActivity.GetGcmDeviceToken());
		assertFalse(game.isFinishing());
	}

	@Test
	public void pushReachesTheServiceAndPostsTheMessage() {
		Host.push("Hello");
		// The receiver only hands the push to the service and holds a wake lock until the service
		// finishes.
		Intent handed = shadowOf(Host.app()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// onHandleIntent is called directly, on the test thread.
		Robolectric.setupService(GcmIntentService.class).onHandleIntent(handed);
		assertTrue(Host.logs("XEEN").stream().anyMatch(log -> log.startsWith("messageType: gcm,")));
		// The service releases the receiver's wake lock when it finishes.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
		Notification posted = shadowOf(nm).getNotification(GcmBroadcastReceiver.NOTIFICATION_ID);
		assertNotNull(posted);
		assertEquals("MajiGirl", shadowOf(posted).getContentTitle().toString());
		assertEquals("Hello", shadowOf(posted).getContentText().toString());
	}
}
