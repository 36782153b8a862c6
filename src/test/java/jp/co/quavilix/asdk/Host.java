/*
 * Plays the engine's and the device's part under Robolectric for the tests and the example. It
 * starts the activity, sets battery and package state, registers the billing store, delivers
 * pushes and fires alarms. Each step that posts work to the main looper runs that looper with
 * idle(), so results are visible when the method returns. runUntil covers work that finishes on
 * other threads.
 */
package jp.co.quavilix.asdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.android.vending.billing.StandInBillingStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Under Robolectric, starts MainActivity as the Unity engine does and plays the device's part, for
 * the tests and the example.
 */
public final class Host {
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static MainActivity startGame() {
		// setup() drives the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	public static void battery(int level, int scale, int status) {
		// The broadcast is sticky, so code that reads the battery state later still gets these
		// values.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	public static void installPlayServices() {
		// Installing this package is what makes the Play services check pass; PushTest shows the
		// resolution dialog without it.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/** The stand-in store, stocked with two products, as the service that billing binds. */
	public static StandInBillingStore billingStore() {
		StandInBillingStore store = new StandInBillingStore(app());
		store.stock("gem10", "10 gems", "A pouch of gems", "¥120", "JPY");
		store.stock("gem50", "50 gems", "A chest of gems", "¥480", "JPY");
		// This intent must match IabHelper's bind action and package exactly, or bindService finds
		// no service.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		return store;
	}

	/** Runs the main thread's queue until the condition holds while worker threads finish; 5 s at most. */
	public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
		// The loop makes at most 500 rounds of 10 ms, about 5 s in all. Each round first runs the
		// posted main-thread tasks, so worker results delivered through a Handler get their turn.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	/** Delivers a push message to the app, as Google's push server does. */
	public static void push(String message) {
		// The category must match the app's receiver filter for the broadcast to be delivered, and
		// idle() then runs the receiver.
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory("jp.co.quavilix.majigirl").putExtra("message", message));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fires the alarm due next, as the device does when its time comes. */
	public static ShadowAlarmManager.ScheduledAlarm fireNextAlarm() {
		ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
		// The alarm is peeked at and then fired, and idle() runs whatever the fired intent queued
		// on the main thread.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		return alarm;
	}

	/** What the game's scripts received through UnitySendMessage("Purchase", "Send", ...). */
	public static List<String> purchaseMessages() {
		// The length of "Purchase.Send " is 8 + 1 + 4 + 1 = 14, so substring(14) leaves only the
		// message sent to the scripts.
		return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg)
				.filter(msg -> msg.startsWith("Purchase.Send ")).map(msg -> msg.substring(14))
				.collect(Collectors.toList());
	}

	public static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
	}
}
