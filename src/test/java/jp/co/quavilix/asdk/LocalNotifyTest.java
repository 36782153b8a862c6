/*
 * Checks local notifications and test broadcasts. LocalNotify schedules an RTC_WAKEUP alarm, and
 * only firing that alarm posts the notification. TestBroadcast schedules a toast 3 s ahead.
 * TestLocalNotify posts immediately. A receiver type without a handler does nothing visible.
 */
package jp.co.quavilix.asdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalNotifyTest {
	/**
	 * The notification posted under the given id, or null.
	 */
	private static Notification posted(int id) {
		return shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(id);
	}

	private static void assertDueIn(ShadowAlarmManager.ScheduledAlarm alarm, long seconds) {
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The trigger time may differ by up to 2000 ms from now plus the delay. For 60 s, that
		// means now + 60000 ± 2000 ms.
		assertEquals(System.currentTimeMillis() + seconds * 1000, alarm.triggerAtTime, 2000);
	}

	@Test
	public void localNotifyPostsWhenTheAlarmFires() {
		MainActivity game = Host.startGame();
		game.LocalNotify("Status", "Main", "Sub", 60);
		// Nothing is posted until the alarm fires.
		assertNull(posted(R.string.app_name));
		assertDueIn(Host.fireNextAlarm(), 60);
		Notification n = posted(R.string.app_name);
		assertEquals("Status", n.tickerText.toString());
		assertEquals("Main", shadowOf(n).getContentTitle().toString());
		assertEquals("Sub", shadowOf(n).getContentText().toString());
		assertEquals(R.drawable.app_icon, n.icon);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, n.defaults);
	}

	@Test
	public void theLatestCallsTextsArePosted() {
		MainActivity game = Host.startGame();
		game.TestBroadcast();
		// Of two calls with the same delay, the second call's texts are the ones that get posted.
		game.LocalNotify("Status", "First", "Sub", 60);
		game.LocalNotify("Status", "Second", "Sub", 60);
		Host.fireNextAlarm();
		assertEquals("Second", shadowOf(posted(R.string.app_name)).getContentTitle().toString());
	}

	@Test
	public void aLocalNotificationLeavesAnEarlierNotificationsTapWorking() {
		MainActivity game = Host.startGame();
		Host.push("Hello");
		game.LocalNotify("Status", "Main", "Sub", 60);
		Host.fireNextAlarm();
		// The push notification's tap intent must still be live after the local notification
		// fires.
		assertFalse(shadowOf(posted(GcmBroadcastReceiver.NOTIFICATION_ID).contentIntent).isCanceled());
	}

	@Test
	public void testBroadcastShowsAToastThreeSecondsLater() {
		Host.startGame().TestBroadcast();
		// The toast text shows the broadcast type and the value the alarm carried.
		assertDueIn(Host.fireNextAlarm(), 3);
		assertEquals("onReceive : BCAST_TYPE_TEST : TEST VALUE", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void testLocalNotifyPostsAtOnce() {
		Host.startGame().TestLocalNotify("t", "b");
		Notification n = posted(R.string.app_name);
		assertEquals(R.drawable.ic_launcher, n.icon);
		assertEquals("通知情報が届きました", n.tickerText.toString());
		assertEquals("TestTitle", shadowOf(n).getContentTitle().toString());
		assertEquals("TestContext", shadowOf(n).getContentText().toString());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
	}

	@Test
	public void aTypeWithoutACasePostsAndShowsNothing() {
		// Type 5 reaches the receiver, as its log line shows, but posts no notification and shows
		// no toast.
		Host.app().sendBroadcast(new Intent(Host.app(), XeenBroadcastReceiver.class).putExtra("type", 5));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Host.logs("XEEN").contains("XeenBroadcastReceiver.onReceive"));
		assertTrue(shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
		assertNull(ShadowToast.getLatestToast());
	}
}
