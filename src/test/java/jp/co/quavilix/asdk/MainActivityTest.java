/*
 * Checks MainActivity's entry points for scripts: the first-play flag and unique id, device info,
 * battery values, the dialog and indicator, log switching and the storage path. Logs are cleared
 * before each test. Log switches and the billing tag are static, so tearDown restores them for
 * later tests that read the "XEEN" tag.
 */
package jp.co.quavilix.asdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import jp.co.quavilix.asdk.billing.BillingManager;
import jp.co.quavilix.asdk.billing.core.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() {
		ShadowLog.clear();
	}

	@After
	public void tearDown() {
		// These switches are static and would otherwise carry over into later tests.
		MainActivity.EnableLog(true);
		BillingManager.SetLogTag("XEEN");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean firstPlay(MainActivity game) throws Exception {
		// mIs1stPlay is private, so it is read through reflection.
		Field field = MainActivity.class.getDeclaredField("mIs1stPlay");
		field.setAccessible(true);
		return field.getBoolean(game);
	}

	@Test
	public void startReadsFirstPlayOnceAndTakesTheUniqueIdFromAndroidIdThenTheDeviceId() throws Exception {
		// On the first start there is neither an ANDROID_ID nor a device id, so the unique id is
		// empty.
		assertTrue(firstPlay(Host.startGame()));
		assertEquals("", MainActivity.GetDeviceUniqueId());

		TelephonyManager tm = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("358240051111110");
		// The second start reads false, so the first start stored the flag. The device id now
		// supplies the unique id.
		assertFalse(firstPlay(Host.startGame()));
		assertEquals("358240051111110", MainActivity.GetDeviceUniqueId());

		Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		MainActivity game = Host.startGame();
		// Once ANDROID_ID is set, it wins over the device id, and currentActivity follows the most
		// recently started activity.
		assertEquals("9774d56d682e549c", MainActivity.GetDeviceUniqueId());
		assertTrue(MainActivity.currentActivity == game);
	}

	@Test
	public void deviceInfo() {
		Host.startGame();
		assertEquals("1.0.0", MainActivity.GetApplicationVersion());
		assertEquals(Build.VERSION.RELEASE, MainActivity.GetOsVersion());
		assertEquals(Build.MODEL, MainActivity.GetDeviceName());
		assertEquals("en_US", MainActivity.GetLocale());
	}

	@Test
	public void batteryLevelIsAFractionAndStatusUsesThePluginsCodes() {
		MainActivity game = Host.startGame();
		Host.battery(45, 100, BatteryManager.BATTERY_STATUS_CHARGING);
		// The level is level / scale: 45 / 100 = 0.45.
		assertEquals(0.45f, game.GetBatteryLevel(), 1e-6);
		// The plug-in's status codes are: charging 2, full 1, not charging 3, and unknown or
		// discharging 0.
		assertEquals(2, game.GetBatteryStatus());
		Host.battery(100, 100, BatteryManager.BATTERY_STATUS_FULL);
		assertEquals(1, game.GetBatteryStatus());
		Host.battery(90, 100, BatteryManager.BATTERY_STATUS_NOT_CHARGING);
		assertEquals(3, game.GetBatteryStatus());
		Host.battery(90, 100, BatteryManager.BATTERY_STATUS_UNKNOWN);
		assertEquals(0, game.GetBatteryStatus());
		Host.battery(90, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(0, game.GetBatteryStatus());
	}

	@Test
	public void alertDialogShowsOnTheUiThread() {
		MainActivity game = Host.startGame();
		game.ShowAlertDialog("Title", "Body", "OK");
		// The dialog is posted to the UI thread, so it exists only after idle().
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Body", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertFalse(shadowOf(dialog).isCancelable());
	}

	@Test
	public void indicatorShowsOnceAndHides() {
		MainActivity game = Host.startGame();
		game.ShowIndicator();
		// The second call finds the indicator already showing and only logs this.
		game.ShowIndicator();
		idle();
		Dialog indicator = ShadowDialog.getLatestDialog();
		assertTrue(indicator.isShowing());
		assertTrue(Host.logs("XEEN").contains("ShowIndicator : Already show"));
		game.HideIndicator();
		idle();
		assertFalse(indicator.isShowing());
	}

	@Test
	public void enableLogSwitchesAllThreeLoggersAndSetLogTagRenamesBilling() {
		MainActivity game = Host.startGame();
		ShadowLog.clear();
		// One switch on MainActivity silences Debug, IabHelper and BillingManager alike.
		MainActivity.EnableLog(false);
		Debug.LogError("debug");
		new IabHelper(game, "key").dispose();
		BillingManager.CreateInstance().Test1("billing");
		// With logging off, not one log line is written.
		assertTrue(ShadowLog.getLogs().isEmpty());

		MainActivity.EnableLog(true);
		// SetLogTag renames only BillingManager's tag, and IabHelper keeps its own.
		BillingManager.SetLogTag("GAME");
		new IabHelper(game, "key").dispose();
		BillingManager.GetInstance().Test1("billing");
		// Only the second dispose logs, because the first ran with logging off.
		assertEquals("[dispose]", Host.logs("IabHelper").toString());
		assertEquals("[BillingManager : Test1 : billing]", Host.logs("GAME").toString());
	}

	@Test
	public void storagePath() {
		MainActivity game = Host.startGame();
		String path = Environment.getExternalStorageDirectory().getPath();
		assertEquals(path, game.GetExternalStoragePath());
		// TestString answers the same external storage path.
		assertEquals(path, game.TestString());
	}
}
