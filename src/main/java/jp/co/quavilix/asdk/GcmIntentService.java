/*
 * Runs on an IntentService worker thread for each push intent that GcmBroadcastReceiver forwards.
 * It logs the GCM message type (send error, deleted, or message) with the extras. It always
 * releases the receiver's wake lock at the end, whether or not anything was logged. It does not
 * display a notification; the receiver does that.
 */
package jp.co.quavilix.asdk;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService
{
	public GcmIntentService(){
		// The name given to super is used to name the worker thread.
		super("XeenAsdkIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		
		// A push with no extras skips logging but still reaches completeWakefulIntent, so the wake
		// lock is released either way.
		if (!extras.isEmpty())
		{
			if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
				Debug.LogDebug("messageType: " + messageType + ",body:" + extras.toString());
			}
			else if( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
				Debug.LogDebug("messageType: " + messageType + ",body:" + extras.toString());
			}
			else if( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				Debug.LogDebug("messageType: " + messageType + ",body:" + extras.toString());
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
