/*
 * Unity player activity that exposes platform services to the game. These are a progress
 * indicator, alert dialogs, battery state, device info, GCM registration, and local notifications
 * scheduled through AlarmManager to XeenBroadcastReceiver. onCreate runs Initialize, which sets
 * the static currentActivity, creates the Handler that calls from other threads post UI work to,
 * records whether this is the first launch, builds the dialogs, and reads the app version and a
 * device id. The static getters only return real values after Initialize; before that, version is
 * "1.0", the device id is null and GetLocale has no activity. Purchase results go to
 * BillingManager.
 */
package jp.co.quavilix.asdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.IOException;
import java.util.Calendar;

import jp.co.quavilix.asdk.billing.BillingManager;
import jp.co.quavilix.asdk.billing.core.IabHelper;

public class MainActivity extends UnityPlayerNativeActivity
{
	// for Preference
    static final String		PREF_FILE = "XeenApp";
    /**
     * Preference flag that stays true until the first Initialize writes false.
     */
    static final String 	PREF_KEY_PLAY_1ST = "Play1st";
    static final String 	PREF_KEY_ONPAUSE = "OnPause";
    
	// Device info
    private static String	mAppVersion = "1.0";
	
	/**
	 * Set in Initialize; the static GetLocale reads resources through it.
	 */
	public static Activity currentActivity = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        // Must run before Unity calls ShowAlertDialog, because that method posts to mUIHandler
        // without a null check.
        Initialize();
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the purchase request code is routed; any other code, including the Play services
		// resolution code 9000, is dropped without reaching super.
		switch (requestCode)
		{
		// BillingManager returns false when it did not consume the result, and only then does
		// super handle it.
		case Const.ACTIVITY_RESULT_REQUEST_CODE_PURCHASE:
			{
				// Pass on the activity result to the helper for handling
				if (!BillingManager.GetInstance().onActivityResult(requestCode, resultCode, data)){
					// not handled, so handle it ourselves (here's where you'd
					// perform any handling of activity results not related to in-app
					// billing...
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
    }
	
	private void Initialize()
	{
		currentActivity = this;
		
		// Create Handler for using from non-Unity Thread.
		mUIHandler = new Handler();
		
        // Play first
        SharedPreferences sp = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        // The default true applies only when the key is absent, and it is written false right
        // away. So mIs1stPlay is true only on the first launch after install or after the app's
        // data is cleared. commit writes synchronously.
        mIs1stPlay = sp.getBoolean(PREF_KEY_PLAY_1ST, true);
        SharedPreferences.Editor spEdit = sp.edit();
        spEdit.putBoolean(PREF_KEY_PLAY_1ST, false);
        spEdit.commit();
        
        // OnPause count
        mOnPauseCount = 0;
        
        // Initialize for alert dialog
        InitializeAlert();
        
        // Initialize for indicator
        InitializeIndicator();
        
        // Get application version
        try
        {
	    	// If the package lookup fails, the exception is printed and mAppVersion keeps its
	    	// default "1.0".
	    	String packageName = getPackageName();
	    	PackageInfo pi = getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	    	mAppVersion = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
			e.printStackTrace();
		}

        // Setting for Unique ID.
        mUid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is null or empty, the id falls back to the telephony device id. That
        // call needs the phone-state permission.
        if (mUid == null || mUid.equals(""))
        {
        	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        	mUid= tm.getDeviceId();
        }
        // Converts a still-missing id to "", so GetDeviceUniqueId returns "" rather than null
        // after Initialize.
        if (mUid == null || mUid.equals(""))
        {
        	mUid = "";
        }        
	}
	
	//
	// for indicator
	//
	private boolean		mIndicatorShowing;
	private Dialog		mIndicatorDialog;

	private void InitializeIndicator()
	{
		// Tracks the requested state. The show/hide methods flip it on the calling thread, while
		// the dialog itself changes later on the UI thread.
		mIndicatorShowing = false;
		
		// Indicator View
		LinearLayout ll = new LinearLayout(this);
		ProgressBar pb = new ProgressBar( this, null, android.R.attr.progressBarStyle );
		ll.addView(pb, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Indicator Dialog
		mIndicatorDialog = new Dialog(this);
		// A window feature must be requested before content is set, so this call has to stay ahead
		// of setContentView.
		mIndicatorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so the back key cannot close the spinner; only HideIndicator can.
		mIndicatorDialog.setCancelable( false );
		mIndicatorDialog.setContentView( ll );
	}
	
	/**
	 * Callable from any thread. It does nothing before InitializeIndicator has run. The flag is
	 * set before posting, so a second call logs a warning instead of queueing another show.
	 */
	public void ShowIndicator()
	{
		if( mIndicatorDialog != null )
		{
			if( mIndicatorShowing )
			{
				Debug.LogWarning("ShowIndicator : Already show");
			}
			else
			{
				mIndicatorShowing = true;
				mUIHandler.post(new Runnable()
				{
					public void run()
					{
						Debug.LogInfo("ShowIndicator");
						mIndicatorDialog.show();
					}
				});
			}
		}
	}
	
	/**
	 * Mirror of ShowIndicator. hide() keeps the dialog object so it can be shown again later.
	 */
	public void HideIndicator()
	{
		if( mIndicatorDialog != null )
		{
			if( !mIndicatorShowing )
			{
				Debug.LogWarning("HideIndicator : Already hide");
			}
			else
			{
				mIndicatorShowing = false;
				mUIHandler.post(new Runnable()
				{
					public void run()
					{
						Debug.LogInfo("HideIndicator");
						mIndicatorDialog.hide();
					}
				});
			}
		}
	}
	
	//
	// for platform dialog
	//	
	private Handler		mUIHandler;
	/**
	 * Built once. Each run reads the three text fields at that moment, so it shows whatever
	 * ShowAlertDialog stored last.
	 */
	private Runnable	mAlertRunner;
    private String		mAlertTitle;
    private String		mAlertBody;
    private String		mAlertOk;
    
    private void InitializeAlert()
    {
		mAlertRunner = new Runnable()
		{
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder( MainActivity.this );
				builder.setTitle(mAlertTitle);
				builder.setMessage(mAlertBody);
				// The listener does nothing. AlertDialog still closes itself when the button is
				// pressed.
				builder.setPositiveButton(mAlertOk, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        // no action.
				    }
				 });
				// With cancel disabled, only the OK button can close the alert.
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		};
    }
    
    public void ShowAlertDialog( final String title, final String body, final String ok )
    {
    	// The texts are set on the UI thread just before mAlertRunner, so each call shows its own.
    	mUIHandler.post( new Runnable() {	// use for Post to UI thread.
    		@Override
    		public void run() {
    			mAlertTitle = title;
    			mAlertBody = body;
    			mAlertOk = ok;
    			mAlertRunner.run();
    		}
    	});
    }
    
    //
	// Battery status
	//
    private class UnityBatteryStatus
    {
    	/**
    	 * Codes returned by GetBatteryStatus. They are independent of BatteryManager's own
    	 * constant values.
    	 */
    	public final static int UNKNOWN = 0;
    	public final static int FULL = 1;
    	public final static int CHARGING = 2;
    	public final static int NOT_CHARGNING = 3;
    }

	public float GetBatteryLevel()
	{
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing; it only returns the last sticky battery
        // broadcast.
        Intent batteryStatus = registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // The float cast makes this real division: level 45 and scale 100 give 0.45, where int
        // division would give 0. If both extras are missing, -1/-1 gives 1.0.
        return (float)level/scale;
	}
	
	public int GetBatteryStatus()
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = registerReceiver(null, ifilter);
		int bsc = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// Any status not listed stays UNKNOWN. For example, BATTERY_STATUS_DISCHARGING or a
		// missing extra (-1) returns 0.
		int status = UnityBatteryStatus.UNKNOWN;
		
		switch( bsc )
		{
		case BatteryManager.BATTERY_STATUS_CHARGING:
			status = UnityBatteryStatus.CHARGING;
			break;
		case BatteryManager.BATTERY_STATUS_FULL:
			status = UnityBatteryStatus.FULL;
			break;
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			status = UnityBatteryStatus.NOT_CHARGNING;
			break;
		case BatteryManager.BATTERY_STATUS_UNKNOWN:
			status = UnityBatteryStatus.UNKNOWN;
			break;
		}
		return status;
	}
	
	//
	// Device information
	//
	private static String	mUid;
	public static String GetApplicationVersion()
	{
		return mAppVersion;
	}
	public static String GetOsVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}
	public static String GetDeviceName()
	{
		return android.os.Build.MODEL;
	}
	public static String GetDeviceUniqueId()
	{
		return mUid;
	}
	public static String GetLocale()
	{
		// Gives Locale.toString, for example "ja_JP". It needs currentActivity to have been set by
		// Initialize.
		return currentActivity.getResources().getConfiguration().locale.toString();
	}

	//
	// debug option
	//
	public static void EnableLog( boolean enable )
	{
		// Turns the three logging switches on or off together.
		Debug.EnableLog( enable );
		IabHelper.EnableLog( enable );
		BillingManager.EnableLog( enable );
	}


	//
	// GCM
	//
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Written on the background register and unregister threads and read by GetGcmDeviceToken from
	 * other threads. volatile makes the latest write visible to readers.
	 */
	private		static volatile String	mGcmDeviceToken = "";
	private GoogleCloudMessaging mGcm;
	private String	mGcmSenderId;
	
	/**
	 * The sender id is kept for UnregisterGCM. Registration runs asynchronously, so
	 * GetGcmDeviceToken returns "" until it succeeds, and stays "" if it fails.
	 */
	public void RegisterGCM(String senderId)
	{
		Debug.LogInfo("RegisterGCM : " + senderId);
		mGcmSenderId = senderId;
		if (checkPlayServices()) {
			registerInBackground( getApplicationContext(), senderId );
		}
	}
	
	public void UnregisterGCM()
	{
		Debug.LogInfo("UnregisterGCM");
		unregisterInBackground( getApplicationContext(), mGcmSenderId );
	}
	
	public static String GetGcmDeviceToken()
	{
		return mGcmDeviceToken;
	}
	
	private void registerInBackground(final Context context, final String senderID )
	{
		// Cleared before the thread starts, so a token from an earlier registration is never
		// returned while a new one is pending.
		mGcmDeviceToken = "";
		(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String msg = "";
					       				       
				try
				{
					// Created lazily on whichever worker thread reaches this first; the register
					// and unregister threads share it.
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(context);
					}
					// get device token
					// WARNING ! To use this method from the main thread is illegal !
					mGcmDeviceToken = mGcm.register( senderID );
					msg = "Device registered, registration ID =" + mGcmDeviceToken;
				}
				catch (IOException ex)
				{
					// On failure the token stays at the "" set before the thread started.
					msg = "Error :" + ex.getMessage();
				}
				Debug.LogInfo( msg );
			}
		})).start();
    }
	
	private void unregisterInBackground(final Context context, final String senderID )
	{
		(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String msg = "";
				
				try
				{
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(context);
					}
					// WARNING ! To use this method from the main thread is illegal !
					mGcm.unregister();
					// The message is built before the token is cleared, so the log shows the id
					// being dropped.
					msg = "Device registered, registration ID=" + mGcmDeviceToken;
					mGcmDeviceToken = "";
				}
				catch (IOException ex)
				{
					msg = "Error :" + ex.getMessage();
				}
				Debug.LogDebug( msg );
			}
		})).start();
    }
	
	private boolean checkPlayServices()
	{
        // SUCCESS returns true. A user-recoverable error shows Play services' fix dialog with
        // request code 9000 and returns false. Any other error logs, finishes this activity and
        // returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean isReady = false;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Debug.LogError("This device is not supported.");
                finish();
            }
            isReady = false;
        }
        else
        {
        	isReady = true;
        }
        return isReady;
	}    
	
	//
	// First play
	//
	private boolean		mIs1stPlay = false;
	private int			mOnPauseCount = 0;
	
	//
	// Broadcast test by AlarmManager
	//
	public void TestBroadcast()
	{
		// Schedules a test broadcast for 3 seconds from now. XeenBroadcastReceiver shows it as a
		// toast of the "test" extra.
		Intent i = new Intent(this.getApplicationContext(), XeenBroadcastReceiver.class);
		i.putExtra("type", Const.BCAST_TYPE_TEST);
		i.putExtra("test", "TEST VALUE");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 3);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);		
	}
	
	//
	// Test notification
	//
	public void TestLocalNotify( final String title, final String body )
	{
		// Posts a fixed test notification immediately, with no alarm involved.
		Debug.LogInfo("TestLocalNotify title:" + title + " body:" + body);
		NotificationManager man = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// create notification		
		Notification notify = new Notification(
				R.drawable.ic_launcher,
				"通知情報が届きました", 
				System.currentTimeMillis());
		
		Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_CANCEL_CURRENT discards any existing PendingIntent that matches this one and
		// creates a fresh one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		notify.flags = Notification.FLAG_AUTO_CANCEL;
		notify.setLatestEventInfo(getApplicationContext(), "TestTitle", "TestContext", contentIntent);
		// The id R.string.app_name is the same value LocalNotify sends as primary_key, so this
		// notification and a delivered local notification replace each other.
		man.notify(R.string.app_name, notify);		
		Debug.LogInfo("TestLocalNotify End");
	}
	
	//
	// for Local Notification
	//
	public void LocalNotify(
			final String statusText,
			final String mainText,
			final String subText,
			final int seconds )
	{
		// Fires XeenBroadcastReceiver after the given number of seconds, for example 3600 means
		// one hour from now. Zero or a negative number gives a time already past, which
		// AlarmManager delivers at once.
		Debug.LogInfo("LocalNotify Begin");
		Intent i = new Intent(this.getApplicationContext(), XeenBroadcastReceiver.class);
		i.putExtra("type", Const.BCAST_TYPE_LOCAL_NOTIFICATION);
		// The integer resource id of app_name serves as the notification id in the receiver, so
		// every local notification uses the same id.
		i.putExtra("primary_key", R.string.app_name);
		i.putExtra("app_id", R.string.app_name);
		i.putExtra("status", statusText);
		i.putExtra("main", mainText);
		i.putExtra("sub", subText );		
		// Resolved here by drawable name and sent as an int; it is 0 if the drawable is missing.
		i.putExtra("icon", getResources().getIdentifier("app_icon", "drawable", getPackageName()));
		// PendingIntent identity ignores extras, so this matches TestBroadcast's PendingIntent
		// (same receiver, request code 0); FLAG_UPDATE_CURRENT puts this call's extras in it.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, seconds);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		// Every call passes the same PendingIntent, so AlarmManager replaces any alarm still
		// pending from an earlier LocalNotify or TestBroadcast. Only the last one scheduled fires.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);		
		Debug.LogInfo("LocalNotify End");
		
	}
	
	//
	// StorageState
	//
	public String GetExternalStoragePath()
	{
		// Returns the primary external storage root path without checking whether it is mounted.
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	
	//
	// Test method
	//
	public String TestString()
	{
		return Environment.getExternalStorageDirectory().getPath();
	}
	
}
