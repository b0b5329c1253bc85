package fr.briretec.mail;

import ObdaRio.ExceptionPerso;
import ObdaRio.Fonctions;
import ObdaRio.SQLManager;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService
{
	private static final String DEBUG_TAG = "MyFirebaseInstanceIDService";
	
	@Override
	public void onTokenRefresh()
	{
		// Called by Firebase when the instance token changes. The new token is stored locally,
		// then sent to the server.
		super.onTokenRefresh();
		
		// récupération du token FCM
		String sPushToken = FirebaseInstanceId.getInstance().getToken();
		
		// enregistrement
		saveToken(sPushToken);
	}
	
	private void saveToken(final String sPushToken)
	{
		Fonctions.log("i", "FCM token reçu", DEBUG_TAG);
		
		// enregistrement du token en paramètre
		final SQLManager oSQLManager = Variables.getSQLManager(this);
		
		// récupération du précédent push_token
		final String sPushTokenOld = (String) oSQLManager.getParametre("push_token", SQLManager.TYPE_STRING);
		// sauvegarde dans un autre paramètre
		oSQLManager.enregistrerParametre("fcm_push_old", sPushTokenOld);
		
		// prépa pour sauvegarde du nouveau push_token
		oSQLManager.enregistrerParametre("push_token", sPushToken);
		// This stays false until the server accepts the token. A failed send leaves it false and
		// is otherwise ignored.
		oSQLManager.enregistrerParametre("maj_push_token", false);
		
		// envoi du token au serveur
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					WebServices.setPushToken(MyFirebaseInstanceIDService.this, sPushToken, sPushTokenOld);
					
					oSQLManager.enregistrerParametre("maj_push_token", true);
					
					Fonctions.log("i", "Token push enregistré sur le serveur", DEBUG_TAG);
				}
				catch (ExceptionPerso e)
				{
					// do nothing
				}
			}
		}).start();
	}
}
