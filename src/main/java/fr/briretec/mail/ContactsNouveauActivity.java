/*
 * Collects a new contact's fields from seven text inputs and saves the contact through a web
 * service call. Saving starts from the save menu item, and only when the email field is non-blank
 * after trimming. ajouter runs the network call on a background thread, stores the returned id in
 * the contact, appends it to the shared Variables.aoContacts list and raises
 * Variables.bModifContact. Results are posted back to the UI thread: success shows a dialog that
 * closes the screen, failure shows a retry/cancel dialog whose retry reruns ajouter, and the
 * progress dialog is hidden in both cases.
 */
package fr.briretec.mail;

import ObdaRio.Contact;
import ObdaRio.ExceptionPerso;
import ObdaRio.Fonctions;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

public class ContactsNouveauActivity extends Activity
{
	
	/**
	 * Action code passed to erreurRecuperation so its retry knows which operation to rerun; it is
	 * the only action this screen has.
	 */
	private static final int ACTION_AJOUTER = 0;
	
	private EditText editTextPersonnal;
	private EditText editTextEmail;
	private EditText editTextNom;
	private EditText editTextPrenom;
	private EditText editTextEntreprise;
	private EditText editTextTel1;
	private EditText editTextTel2;

    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_contactsnouveau);
  
        // These lookups must follow setContentView, since findViewById searches the layout just
        // set; all seven fields are read again later by ajouter.
        editTextPersonnal = (EditText)findViewById(R.id.editTextPersonnal);
        editTextEmail = (EditText)findViewById(R.id.editTextEmail);
        editTextNom = (EditText)findViewById(R.id.editTextNom);
        editTextPrenom = (EditText)findViewById(R.id.editTextPrenom);
        editTextEntreprise = (EditText)findViewById(R.id.editTextEntreprise);
        editTextTel1 = (EditText)findViewById(R.id.editTextTel1);
        editTextTel2 = (EditText)findViewById(R.id.editTextTel2);
    }
    

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.contactsnouveau, menu);
		// Shows the up arrow in the action bar; its click arrives in onOptionsItemSelected as
		// android.R.id.home and just closes the screen.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
				
			case R.id.menuEnregistrer:
				// Closes the soft keyboard, using the email field's window token, before any toast
				// or dialog appears.
				Fonctions.fermerClavier(this, editTextEmail.getWindowToken());
				
				String sEmail = editTextEmail.getText().toString().trim();
				// Email is the only required field; a value made only of spaces trims to empty and
				// is refused here, so no request is sent.
				if (sEmail.equals(""))
					Fonctions.afficherToast("Vous devez saisir une adresse email.", this);
				else
					ajouter();
				break;
		}
		// Returns true for every item, so unknown item ids are also reported as handled.
		return true;
	}
	
	private void erreurRecuperation(String sMessage, final int iAction)
	{
		// Retry reruns the whole save, and ajouter rereads the fields, so it uses the values
		// present when the button is pressed.
		final Runnable oRun = new Runnable() {
			@Override
			public void run() {
				if (iAction == ACTION_AJOUTER)
					ajouter();
			}};
			
		// No cancel runnable is passed, so unlike the success path nothing here closes the screen
		// when the user cancels.
		Fonctions.afficherDialogConfirmation(sMessage, oRun, null, "Recommencer", "Annuler", ContactsNouveauActivity.this);
	}
	
	private void ajouter()
	{
		final ProgressDialog oDial = Fonctions.afficherDialogProgression(ContactsNouveauActivity.this, "Ajout du contact...");
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String sPersonnal = editTextPersonnal.getText().toString().trim();
					String sEmail = editTextEmail.getText().toString().trim();
					String sNom = editTextNom.getText().toString().trim();
					String sPrenom = editTextPrenom.getText().toString().trim();
					String sEntreprise = editTextEntreprise.getText().toString().trim();
					String sTel1 = editTextTel1.getText().toString().trim();
					String sTel2 = editTextTel2.getText().toString().trim();
					
					// The id starts as null and is filled from the web service's return value on
					// the next line.
					Contact oContact = new Contact(null, sPersonnal, sNom, sPrenom, sEntreprise, sEmail, sTel1, sTel2);
					oContact.iId = ajouterContact(oContact);
		
					// The shared list changes only after the server call returned, because an
					// ExceptionPerso from ajouterContact skips these lines.
					Variables.aoContacts.add(oContact);
					
					// Raised after every successful add; nothing in this file clears it.
					Variables.bModifContact = true;
				
					runOnUiThread(new Runnable() { @Override public void run() { confirmationAction("Contact ajouté"); } });
				}
				catch (final ExceptionPerso e) {
					runOnUiThread(new Runnable() { @Override public void run() { erreurRecuperation(e.getMessage(), ACTION_AJOUTER); } }); }
					
				// Posted after both the success branch and the error branch, so the progress
				// dialog is hidden whatever the outcome of the call.
				runOnUiThread(new Runnable() { @Override public void run() { Fonctions.cacherDialogProgression(oDial); } });
			}
		}).start();
			
	}
	
	
	private Integer ajouterContact(Contact oContact) throws ExceptionPerso
	{
		// Returns the id given by the server, which becomes the contact's iId; a caught
		// ExceptionPerso is rethrown unchanged.
		try { return WebServices.enregistrerContact(this, Variables.getToken(this), oContact); } catch (ExceptionPerso e) { throw e; }
	}
	
	private void confirmationAction(String sMessage)
	{
		// Closing the screen is deferred to the dialog's runnable, so the confirmation is shown
		// before the user returns.
		Fonctions.afficherDialog(sMessage, this, new Runnable()
		{
			@Override
			public void run()
			{
				finish();
			}
		});
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

}
