// Stand-in for Firebase's RemoteMessage: a data payload and an optional notification body, as
// the host hands them to the messaging service.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage
{
	private final Map<String, String> data;
	private final Notification notification;

	public RemoteMessage(Map<String, String> data, String sBody)
	{
		this.data = data;
		this.notification = (sBody == null) ? null : new Notification(sBody);
	}

	public Map<String, String> getData()
	{
		return data;
	}

	public Notification getNotification()
	{
		return notification;
	}

	public static class Notification
	{
		private final String sBody;

		Notification(String sBody)
		{
			this.sBody = sBody;
		}

		public String getBody()
		{
			return sBody;
		}
	}
}
