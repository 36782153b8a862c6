/*
 * Receives GCM push intents and passes each one to GcmIntentService under a wake lock, which the
 * service releases when it finishes. For an ordinary message push it also builds and posts a
 * notification itself, using the payload's "message" extra as the text and the app name as the
 * title; tapping the notification opens MainActivity. Icons are looked up by drawable name at run
 * time. sendOldNotification builds the same kind of notification with the older Notification
 * constructor API under a different notification id.
 */
package jp.co.quavilix.asdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	
	// for GCM
	public static final int NOTIFICATION_ID = 1;
	
    /**
     * Hands the push intent to GcmIntentService under a wake lock, then posts a message push's
     * notification directly from this receiver; deleted-messages and send-error events post none.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Points the received intent at GcmIntentService in this app's own package, so the same
        // push intent is what the service later reads.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName())	;
        // Holds a wake lock until GcmIntentService calls completeWakefulIntent on this intent.
        startWakefulService(context, intent.setComponent(comp));
        // For ordered broadcasts this reports the push as handled.
        setResultCode(Activity.RESULT_OK);
        // Read from the same intent even after setComponent, because the GCM message type comes
        // from its extras, not its component.
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(
                GoogleCloudMessaging.getInstance(context).getMessageType(intent))) {
            sendNotification(context, intent);
        }
    }

    /**
     * Builds a notification with the pre-builder API: the icon is the "notify" drawable, it
     * auto-cancels, and it is posted with id 0.
     */
    private void sendOldNotification(Context context, Intent intent)
    {
        Resources res = context.getResources();
    	// Bundle.getString returns null when the payload has no "message" key.
    	String message = intent.getExtras().getString("message");
		String title = res.getString(R.string.app_name);
		// getIdentifier returns 0 when no drawable with this name exists.
		int icon = res.getIdentifier("notify", "drawable", context.getPackageName());
		Debug.LogInfo("GcmBroadcastReceiver.sendOldNotification : title[" + title + "] message[" + message + "] icon[" + icon + "] package[" + context.getPackageName() + "]");
		long when = System.currentTimeMillis();
		NotificationManager notificationManager =
		  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// set intent so it does not start a new activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT lets this call's intent extras replace those in an existing matching
		// PendingIntent. The SINGLE_TOP flag brings an existing top MainActivity forward instead
		// of starting another one.
		PendingIntent contentIntent =
		    PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, message, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Id 0 differs from NOTIFICATION_ID, so this notification and the builder-made one never
		// replace each other.
		notificationManager.notify(0, notification);
    }
    private void sendNotification(Context context, Intent intent)
    {
    	// get resources
        Resources res = context.getResources();
    	
        // get message from intent. in payload
    	String message = intent.getExtras().getString("message");
		
    	// get a title
    	String title = res.getString(R.string.app_name);
    	
    	// get notification icon
		int bigIcon = res.getIdentifier("app_icon", "drawable", context.getPackageName());
		// Both icons are looked up by name, so a missing "app_icon" or "notify" drawable yields id
		// 0 instead of a compile error.
		int smallIcon = res.getIdentifier("notify", "drawable", context.getPackageName());

		Debug.LogInfo("GcmBroadcastReceiver.sendNotification : title[" + title + "] message[" + message + "] bigIcon[" + bigIcon + "] smallIcon[" + smallIcon + "] package[" + context.getPackageName() + "]");
    	
		// setup intent for tap at title bar
    	Intent notificationIntent = new Intent(context, MainActivity.class);
				
		// create PendingIntent
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, 0, notificationIntent, 0);
				
		// build notification
		Notification.Builder bld = new Notification.Builder(context);
		// The message text is used both as the ticker and as the body, under the app-name title.
		bld.setTicker(message);
		bld.setContentTitle(title);
		bld.setContentText(message);
		bld.setDefaults(Notification.DEFAULT_ALL);
		bld.setWhen(System.currentTimeMillis());
		bld.setContentIntent(pendingIntent);
		bld.setSmallIcon(smallIcon);
		bld.setLargeIcon(BitmapFactory.decodeResource(res, bigIcon));
		
		// send notification
		Notification nf = bld.build();
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This assignment overwrites the builder's flags, leaving auto-cancel as the only flag, so
		// a tap removes the notification.
		nf.flags = Notification.FLAG_AUTO_CANCEL;
		
		// With the fixed id 1, each new push replaces the previous push notification instead of
		// stacking a new one.
		nm.notify(NOTIFICATION_ID, nf);
    }
}
