/*
 * Handles login. An optional message passed by the launching intent is shown in a dialog, and the
 * connect menu item closes the keyboard and runs connexion. connexion reads the device id and the
 * stored push token on the UI thread, then a worker thread calls WebServices.connect. On success
 * the token is saved in the SQL parameters and in Variables, MailsActivity is started and this
 * screen finishes. On failure a retry/cancel dialog is posted to the UI thread, and the progress
 * dialog is dismissed in both cases.
 */
package fr.briretec.mail;

import ObdaRio.ExceptionPerso;
import ObdaRio.Fonctions;
import ObdaRio.SQLManager;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

/**
 * Activity Identification
 */
public class IdentificationActivity extends Activity
{
    private EditText editTextLogin;
    private EditText editTextPass;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.view_identification);

        getActionBar().setDisplayShowHomeEnabled(false);

        // Extras can be absent when the screen is opened without them; only the sMessage key is
        // read.
        Bundle oBundle = getIntent().getExtras();
        if (oBundle!=null)
        {
            if (oBundle.containsKey("sMessage"))
            {
                String sMessage = oBundle.getString("sMessage");
                Fonctions.afficherDialog(sMessage, this);
            }
        }

        // Champs de connexion
        editTextLogin = (EditText) findViewById(R.id.editTextLogin);
        editTextPass = (EditText) findViewById(R.id.editTextPass);
	}


	/**
	 * Menu
	 * @param menu
	 * @return
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        getMenuInflater().inflate(R.menu.identification, menu);
        return super.onCreateOptionsMenu(menu);
    }
	

	/**
	 * Clic sur une option du menu
	 * @param item
	 * @return
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		if (item.getItemId()==R.id.menuConnexion)
		{
            // The keyboard is closed first, using the password field's window token.
            Fonctions.fermerClavier(this, editTextPass.getWindowToken());
			connexion();
		}

        return true;
    }


    /**
     * Clic sur le lien inscription
     * @param v
     */
    public void clicInscription(View v)
    {
        // Opens the sign-up page in whatever app handles a VIEW intent for that address.
        Intent i = new Intent("android.intent.action.VIEW", Uri.parse("http://www.messagerie-exemple.example/inscription_p4300.htm"));
        startActivity(i);
    }


    private void connexion()
    {
        final ProgressDialog oDial = Fonctions.afficherDialogProgression(this, "Connexion en cours...");

        SQLManager oSQLManager = Variables.getSQLManager(this);
        final String sDeviceUid = Fonctions.getDeviceUid(this);
        // The device id and push token are read before the thread starts, so the worker only uses
        // final locals.
        final String sPushToken = (String)oSQLManager.getParametre("push_token", SQLManager.TYPE_STRING);

        new Thread(new Runnable()
        {
            public void run()
            {
                // The field text is read on the worker thread, at the moment the connection
                // starts.
                final String sLogin = editTextLogin.getText().toString();
                final String sPass = editTextPass.getText().toString();

                try
                {
                    // Connexion
                    String sToken = WebServices.connect(IdentificationActivity.this, sLogin, sPass, sDeviceUid, sPushToken);

                    // Stockage du token pour une utilisation ulterieure
                    SQLManager oSQLManager = Variables.getSQLManager(IdentificationActivity.this);
                    // The token is kept both in the parameter table and in memory through
                    // Variables.setToken.
                    oSQLManager.enregistrerParametre("token", sToken);
                    Variables.setToken(sToken);

                    // Activity Mails
                    Intent i = new Intent(IdentificationActivity.this, MailsActivity.class);
                    // startActivity and finish are called directly from the worker thread here,
                    // not through runOnUiThread.
                    startActivity(i);
                    finish();
                }
                catch (final ExceptionPerso e)
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            erreurRecuperation(e.getMessage());
                        }
                    });
                }

                // Also runs after success, so the dialog is dismissed even after finish has been
                // requested.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        Fonctions.cacherDialogProgression(oDial);
                    }
                });
            }
        }).start();
    }


    /**
     * Erreur de connexion, propose a l'utilisateur de recommencer ou d'annuler
     */
    private void erreurRecuperation(String sMessage)
    {
        // Retry calls connexion again with whatever the fields hold now. Cancel does nothing and
        // leaves the user on the form.
        Fonctions.afficherDialogConfirmation(sMessage, new Runnable()
        {
            public void run()
            {
                connexion();
            }
        }, new Runnable()
        {
            public void run()
            {
            }
        }, "Recommencer", "Annuler", this);
	}


	/**
	 * Orientation
	 * @param newConfig
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
}
