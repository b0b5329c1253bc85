/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. A data payload
 * supplies the text and a numeric type, while a notification payload supplies only the body; both
 * paths end in displayNotification. Every notification is posted under the same id, so a new one
 * replaces the one shown before.
 */
package fr.briretec.mail;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	private static final String DEBUG_TAG = "MyFirebaseMessagingService";
	
	private static final int NOTIF_NOUVEAUX_MAILS = 0;
	private static final int NOTIF_MESSAGE = 1;
	
	/**
	 * A message that carries both a data payload and a notification payload is shown twice in a
	 * row, and the second notification replaces the first.
	 */
	public void onMessageReceived (RemoteMessage message)
	{
		// data notification
		if (message.getData().size() > 0)
			handleDataNotification(message.getData());
		
		// callback notification
		if (message.getNotification() != null)
			handleMessageNotification(message.getNotification().getBody());
	}
	
	
	/**
	 * **************************************************************
	 * data notification
	 */
	protected void handleDataNotification(Map<String, String> data)
	{
		// texte notification
		String sMsg;
		// Without a "message" key, a generic text is shown.
		if (data.containsKey("message"))
			sMsg = data.get("message");
		else
			sMsg = "Nouveau(x) message(s)";
		
		Integer iTypeNotification = null;
		try
		{
			// A missing or non-numeric "type" makes parseInt throw, which leaves the type null.
			iTypeNotification = Integer.parseInt(data.get("type"));
		}
		catch (Exception e)
		{
			// error do nothing
		}
		
		displayNotification(iTypeNotification, sMsg);
	}
	
	
	/**
	 * **************************************************************
	 * FCM notification
	 */
	protected void handleMessageNotification(String sMsg)
	{
		displayNotification(NOTIF_MESSAGE, sMsg);
	}
	
	
	/**
	 * **************************************************************
	 * Affichage de la notification
	 */
	@SuppressWarnings("deprecation")
	protected void displayNotification(Integer iTypeNotification, String sMsg)
	{
		// With a null type, the equals check below throws, and the catch leaves no notification
		// shown.
		try
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			int iIcon = R.drawable.ic_launcher_vwebmail;
			long lWhen = System.currentTimeMillis();
			// The deprecated constructor sets the icon, ticker text and time; vibration and sound
			// use the system defaults.
			Notification notification = new Notification(iIcon, sMsg, lWhen);
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_SOUND;
			
			// gestion des notifications
			if (iTypeNotification.equals(NOTIF_NOUVEAUX_MAILS))
			{
				// Only the new-mails type gets a tap action, which opens _MailActivity and
				// dismisses the notification on tap.
				Context context = getApplicationContext();
				CharSequence contentTitle = "VWeb Mail";
				CharSequence contentText = sMsg;
				Intent notificationIntent = new Intent(context, _MailActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, notificationIntent, 0);
				notification.setLatestEventInfo(MyFirebaseMessagingService.this, contentTitle, contentText, contentIntent);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notificationManager.notify(NOTIF_MESSAGE, notification);
			}
			else
			{
				// Other types post the notification without a tap action.
				notificationManager.notify(NOTIF_MESSAGE, notification);
			}
		}
		catch (Exception e)
		{
			// notification non affichée
		}
	}
}
