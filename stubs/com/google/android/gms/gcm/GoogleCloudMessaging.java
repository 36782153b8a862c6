// Stand-in for Google Play services' GoogleCloudMessaging and its push server (a host not served
// here): the stand-in server makes a registration id from the app's package and the sender id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final String mPackageName;
	private String mRegistrationId;

	private GoogleCloudMessaging(Context context)
	{
		mPackageName = context.getPackageName();
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * The id is a digest of the package and the sender ids, made without the network, so equal
	 * arguments always give the same id; the real call asks the push server.
	 */
	public synchronized String register(String... senderIds) throws IOException
	{
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					(mPackageName + "/" + String.join(",", senderIds)).getBytes(StandardCharsets.UTF_8));
			mRegistrationId = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		return mRegistrationId;
	}

	public synchronized void unregister() throws IOException
	{
		mRegistrationId = null;
	}

	public String getMessageType(Intent intent)
	{
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
