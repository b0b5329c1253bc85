/*
 * Edits or deletes one contact of the shared list, identified by the id extra sent by the list
 * screen. The fields are filled from the cached contact. Enregistrer sends a rebuilt contact to
 * the server and Supprimer deletes the contact there, each on a worker thread behind a progress
 * dialog. Only after the server accepts does the code update the cached contact or remove it from
 * Variables.aoContacts, then set Variables.bModifContact so the list screen redraws on resume.
 * Failures offer a retry through erreurRecuperation, and successes end with a dialog that closes
 * the screen.
 */
package fr.briretec.mail;

import ObdaRio.Contact;
import ObdaRio.ExceptionPerso;
import ObdaRio.Fonctions;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactsModificationActivity extends Activity {

	/**
	 * Action codes that tell erreurRecuperation which operation its retry button repeats.
	 */
	private static final int ACTION_MODIFIER	= 0;
	private static final int ACTION_SUPPRIMER	= 1;

	private TextView		textViewEmail;
	private EditText		editTextPersonnal;
	private EditText		editTextNom;
	private EditText		editTextPrenom;
	private EditText		editTextEntreprise;
	private EditText		editTextTel1;
	private EditText		editTextTel2;

	/**
	 * Contact found by id in Variables; modifier updates its fields and supprimer removes it from
	 * the shared list.
	 */
	private Contact			oContact;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.view_contactsmodification );

		textViewEmail = (TextView) findViewById( R.id.textViewEmail );
		editTextPersonnal = (EditText) findViewById( R.id.editTextPersonnal );
		editTextNom = (EditText) findViewById( R.id.editTextNom );
		editTextPrenom = (EditText) findViewById( R.id.editTextPrenom );
		editTextEntreprise = (EditText) findViewById( R.id.editTextEntreprise );
		editTextTel1 = (EditText) findViewById( R.id.editTextTel1 );
		editTextTel2 = (EditText) findViewById( R.id.editTextTel2 );

		// Récupération des paramètres
		Intent oIntent = getIntent();
		Bundle oBundle = oIntent.getExtras();
		// The extras must carry id; a missing Bundle throws here.
		int iId = oBundle.getInt( "id" );

		// On récupère le contact par son id
		oContact = Variables.getContactById( iId );

		// Remplissage des champs
		textViewEmail.setText( oContact.sEmail );
		// The email is only displayed, never edited, and modifier always resends the stored
		// address.
		editTextPersonnal.setText( oContact.sPersonnal );
		editTextNom.setText( oContact.sNom );
		editTextPrenom.setText( oContact.sPrenom );
		editTextEntreprise.setText( oContact.sEntreprise );
		editTextTel1.setText( oContact.sTel1 );
		editTextTel2.setText( oContact.sTel2 );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.contactsmodification, menu );
		getActionBar().setDisplayHomeAsUpEnabled( true );

		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
		// Supprimer
		case R.id.menuSupprimer:
			// The keyboard is hidden first so it does not stay over the confirmation dialog.
			Fonctions.fermerClavier( this, editTextNom.getWindowToken() );
			Fonctions.afficherDialogConfirmation( "Etes-vous certain de vouloir supprimer ce contact ?", new Runnable() {
				public void run() {
					supprimer();
				}
			}, null, this );
			break;
		// Enregistrer
		case R.id.menuEnregistrer:
			Fonctions.fermerClavier( this, editTextNom.getWindowToken() );
			modifier();
			break;
		// Retour
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Erreur de récupération des données.
	 * 
	 * @param sMessage
	 *            Message d'erreur
	 * @param iAction
	 *            Action à réceptionner
	 */
	private void erreurRecuperation( final String sMessage, final int iAction ) {
		Runnable oRunnablePositiv = null;
		if ( iAction == ACTION_MODIFIER ) {
			oRunnablePositiv = new Runnable() {

				@Override
				public void run() {
					modifier();
				}

			};
		}
		else if ( iAction == ACTION_SUPPRIMER ) {
			oRunnablePositiv = new Runnable() {

				@Override
				public void run() {
					supprimer();
				}

			};
		}

		// Retry repeats the failed action; Annuler has no action, so the screen stays open with
		// the user's entries.
		Fonctions.afficherDialogConfirmation( sMessage, oRunnablePositiv, null, "Recommencer", "Annuler", this );
	}

	/*
	 ***************************
	 * GESTION MAJ DU CONTACT  *
	 ***************************
	 */

	/**
	 * Modifier les données du contact sur le serveur.
	 */
	private void modifier() {
		final ProgressDialog oDial = Fonctions.afficherDialogProgression( this, "Modification du contact..." );

		Thread oThreadContact = new Thread( new Runnable() {
			public void run() {
				try {
					// Récupération des informations
					String sPersonnal = editTextPersonnal.getText().toString().trim();
					String sNom = editTextNom.getText().toString().trim();
					String sPrenom = editTextPrenom.getText().toString().trim();
					String sEntreprise = editTextEntreprise.getText().toString().trim();
					String sTel1 = editTextTel1.getText().toString().trim();
					String sTel2 = editTextTel2.getText().toString().trim();

					// The new Contact keeps the original iId and email and uses the trimmed form
					// values, e.g. "  abc " is sent as "abc".
					Contact oContactModifier = new Contact( oContact.iId, sPersonnal, sNom, sPrenom, sEntreprise, oContact.sEmail, sTel1, sTel2 );

					modifierContact( oContactModifier );
					// Cached fields change only after enregistrerContact returns without
					// ExceptionPerso, so a failed save leaves the list data as it was.
					oContact.sPersonnal = sPersonnal;
					oContact.sNom = sNom;
					oContact.sPrenom = sPrenom;
					oContact.sEntreprise = sEntreprise;
					oContact.sTel1 = sTel1;
					oContact.sTel2 = sTel2;
					// Tells the list screen's onResume to rebuild its rows.
					Variables.bModifContact = true;

					runOnUiThread( new Runnable() {

						@Override
						public void run() {
							confirmationAction( "Modification enregistrée" );
						}

					} );

				}
				catch ( final ExceptionPerso oE ) {
					runOnUiThread( new Runnable() {

						@Override
						public void run() {
							erreurRecuperation( oE.getMessage(), ACTION_MODIFIER );
						}

					} );
				}

				// Posted on both paths after the result runnable, so the progress dialog is always
				// hidden.
				runOnUiThread( new Runnable() {

					@Override
					public void run() {
						Fonctions.cacherDialogProgression( oDial );
					}

				} );

			}
		} );
		oThreadContact.start();
	}

	/**
	 * Modifier un contact sur le serveur.
	 * 
	 * @param pContact
	 *            Contact
	 * @throws ExceptionPerso
	 *             Exception
	 */
	private void modifierContact( Contact pContact ) throws ExceptionPerso {
		// Sends the whole contact with the stored token; any ExceptionPerso reaches the catch in
		// modifier.
		try {
			WebServices.enregistrerContact( this, Variables.getToken( this ), pContact );
		}
		catch ( ExceptionPerso oE ) {
			throw oE;
		}
	}

	/**
	 * Supprimer le contact
	 */
	private void supprimer() {
		final ProgressDialog oDial = Fonctions.afficherDialogProgression( ContactsModificationActivity.this, "Suppression du contact..." );

		Thread oThreadContact = new Thread( new Runnable() {
			public void run() {
				try {
					supprimerContact();

					// On supprime le contact de la liste en mémoire
					Variables.aoContacts.remove( oContact );
					// Set only after the server deletion succeeded; the list screen redraws from
					// Variables.aoContacts when it resumes.
					Variables.bModifContact = true;

					runOnUiThread( new Runnable() {

						@Override
						public void run() {
							confirmationAction( "Suppression enregistrée" );
						}

					} );
				}
				catch ( final ExceptionPerso oE ) {
					runOnUiThread( new Runnable() {

						@Override
						public void run() {
							erreurRecuperation( oE.getMessage(), ACTION_SUPPRIMER );
						}

					} );
				}
				runOnUiThread( new Runnable() {

					@Override
					public void run() {
						Fonctions.cacherDialogProgression( oDial );
					}

				} );
			}
		} );
		oThreadContact.start();
	}

	/**
	 * Supprimer le contact sur le serveur.
	 * 
	 * @throws ExceptionPerso
	 *             Exception
	 */
	private void supprimerContact() throws ExceptionPerso {
		// supprimerContacts takes a list, so the single contact is wrapped in one.
		try {
			// On prépare le contact a supprimer
			ArrayList<Contact> aoArrayContact = new ArrayList<Contact>();
			aoArrayContact.add( oContact );

			WebServices.supprimerContacts( this, Variables.getToken( this ), aoArrayContact );
		}
		catch ( ExceptionPerso oE ) {
			throw oE;
		}
	}

	private void confirmationAction( String pMessage ) {
		// The runnable given to the dialog finishes the activity and returns to the list after a
		// save or a deletion.
		Fonctions.afficherDialog( pMessage, this, new Runnable() {

			@Override
			public void run() {
				finish();
			}

		} );
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
	}

}
