/*
 * Receives the alarm broadcasts that MainActivity schedules and dispatches them on the integer
 * "type" extra. A local-notification broadcast is turned into a status-bar notification built from
 * its status, main, sub and icon extras, and is posted under its primary_key id. A test broadcast
 * shows a toast with its "test" text. Any other type is ignored.
 */
package jp.co.quavilix.asdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class XeenBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Debug.LogInfo("XeenBroadcastReceiver.onReceive");
		Bundle bundle = intent.getExtras();
		// getInt returns 0 when "type" is missing, which equals BCAST_TYPE_LOCAL_NOTIFICATION, so
		// an untyped broadcast takes the notification path.
		int type = bundle.getInt("type");
		
		switch (type)
		{
		
		case Const.BCAST_TYPE_LOCAL_NOTIFICATION:
			// Local Notification
			ReceiveLocalNotification(context, intent);
			break;
			
		case Const.BCAST_TYPE_TEST:
			// Test
			ReceiveTest(context, bundle);
			break;
			
		default: break;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void ReceiveLocalNotification( Context context, Intent intent )
	{
		Debug.LogInfo("XeenBroadcastReceiver.ReceiveLocalNotification Begin");
		String statusText = intent.getStringExtra("status");
		String mainText = intent.getStringExtra("main");
		String subText = intent.getStringExtra("sub");
		int icon = intent.getIntExtra("icon", 0);
		// Missing icon or key extras default to 0.
		int primaryKey = intent.getIntExtra("primary_key", 0);

		Debug.LogInfo("  primaryKey:" + primaryKey + " status:" + statusText + " main:" + mainText + " sub:" + subText + " icon:" + icon);

		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT keeps the earlier PendingIntent for request code 0, so notifications
		// already shown still open the game when tapped.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		
		// NotificationCompat builds the same notification on older and newer platform versions.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setContentIntent(pendingIntent);
		builder.setTicker(statusText);
		builder.setSmallIcon(icon);
		builder.setContentTitle(mainText);
		builder.setContentText(subText);
		builder.setWhen(System.currentTimeMillis());
		// Sound, vibration and lights together equal DEFAULT_ALL.
		builder.setDefaults(Notification.DEFAULT_SOUND		// Sound
				| Notification.DEFAULT_VIBRATE	// Vibration
				| Notification.DEFAULT_LIGHTS);	// LED
		// Tapping the notification removes it as well as opening MainActivity.
		builder.setAutoCancel(true);

		NotificationManager nm = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Posting under the same primaryKey replaces an earlier notification with that id instead
		// of adding a new one.
		nm.notify(primaryKey, builder.build());
		Debug.LogInfo("XeenBroadcastReceiver.ReceiveLocalNotification End");
	}


	private void ReceiveTest( Context context, Bundle bundle )
	{
	
		// getString returns null when "test" is absent, and the toast then shows the text "null".
		String test = bundle.getString("test");
		Toast.makeText(context, "onReceive : BCAST_TYPE_TEST : " + test, Toast.LENGTH_LONG).show();		
		
	}
	

}
