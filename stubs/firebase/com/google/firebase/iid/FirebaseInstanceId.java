// Stand-in for Firebase's instance id: one per process, holding a push token made at random on
// first use, as the push service would hand one out.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
	private static FirebaseInstanceId oInstance;
	private String sToken;

	public static synchronized FirebaseInstanceId getInstance()
	{
		if (oInstance == null)
			oInstance = new FirebaseInstanceId();
		return oInstance;
	}

	public synchronized String getToken()
	{
		if (sToken == null)
			sToken = UUID.randomUUID().toString();
		return sToken;
	}
}
