/*
 * Tests push handling. MyFirebaseInstanceIDService stores a refreshed token in the local
 * parameters and sends it to the server. The token is sent again at sign-in, and by a later
 * web-service call while it is marked unsent. MyFirebaseMessagingService turns incoming messages
 * into notifications. Tokens the server received are read through oServeur, inherited from Banc,
 * and cleared between steps with reinitialiser.
 */
package fr.briretec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ObdaRio.SQLManager;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push token refresh, push notifications */
public class PushTest extends Banc
{
	@Test
	public void jetonRafraichiEnregistreEtTransmis() throws Exception
	{
		SQLManager oSQL = Variables.getSQLManager(contexte());
		oSQL.enregistrerParametre(SQLManager.PARAM_PUSH_TOKEN, "ancien");
		Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
		String sJeton = FirebaseInstanceId.getInstance().getToken();
		// The token is sent in the background, so the test polls until the sent flag turns true
		// before reading the parameters.
		attendre(() -> oSQL.getParametreBoolean(SQLManager.PARAM_MAJ_PUSH_TOKEN));
		// The new token replaces the stored one, and the previous value, "ancien", moves to the
		// old-token parameter.
		assertEquals(sJeton, oSQL.getParametre(SQLManager.PARAM_PUSH_TOKEN, SQLManager.TYPE_STRING));
		assertEquals("ancien", oSQL.getParametre(SQLManager.PARAM_PUSH_TOKEN_OLD, SQLManager.TYPE_STRING));
		assertEquals(Collections.singleton(sJeton), oServeur.getJetonsPush());

		// sign-in sends the saved token
		oServeur.reinitialiser();
		// A bare Activity serves only as the context that the web-service calls need.
		Activity oActivite = Robolectric.buildActivity(Activity.class).setup().get();
		connecter("alice");
		assertEquals(Collections.singleton(sJeton), oServeur.getJetonsPush());

		// while not marked sent, the next mail call carries it, then it is marked
		oSQL.enregistrerParametre(SQLManager.PARAM_PUSH_TOKEN, "suivant");
		oSQL.enregistrerParametre(SQLManager.PARAM_PUSH_TOKEN_OLD, sJeton);
		// With the flag false, "suivant" counts as unsent, so the contacts call sends it and sets
		// the flag back to true.
		oSQL.enregistrerParametre(SQLManager.PARAM_MAJ_PUSH_TOKEN, false);
		WebServices.getListeContacts(oActivite, Variables.getToken(oActivite));
		assertEquals(Collections.singleton("suivant"), oServeur.getJetonsPush());
		assertTrue(oSQL.getParametreBoolean(SQLManager.PARAM_MAJ_PUSH_TOKEN));
	}

	@Test
	public void messagesPushNotifies()
	{
		MyFirebaseMessagingService oService = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		NotificationManager oGestionnaire = (NotificationManager) contexte().getSystemService(Context.NOTIFICATION_SERVICE);
		Map<String, String> oData = new HashMap<String, String>();
		oData.put("type", "0");
		oData.put("message", "2 nouveaux messages");
		// Type "0" with a message gives a notification titled "VWeb Mail", with the message as
		// ticker text and an intent that opens _MailActivity.
		oService.onMessageReceived(new RemoteMessage(oData, null));
		Notification oNotification = shadowOf(oGestionnaire).getAllNotifications().get(0);
		assertEquals("VWeb Mail", oNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("2 nouveaux messages", oNotification.tickerText);
		assertEquals(_MailActivity.class.getName(), shadowOf(oNotification.contentIntent).getSavedIntent().getComponent().getClassName());

		// With no data, the text passed as the second argument becomes the ticker text.
		oService.onMessageReceived(new RemoteMessage(new HashMap<String, String>(), "Bonjour"));
		assertEquals("Bonjour", shadowOf(oGestionnaire).getAllNotifications().get(0).tickerText);

		// no usable type: nothing shown
		oService.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "sans type"), null));
		// The first notification still reads "Bonjour", so the message with no type posted nothing
		// in its place.
		assertEquals("Bonjour", shadowOf(oGestionnaire).getAllNotifications().get(0).tickerText);
	}
}
