// Stand-in for Firebase Cloud Messaging's service (the real SDK can't be had here): a plain
// Service that the host creates; the host then hands it a RemoteMessage through onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
