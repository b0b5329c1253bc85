/*
 * Shows the contacts held in Variables.aoContacts in one of two modes, chosen by the caller's
 * iType extra. In LISTER mode, tapping a row opens the editor and a multi-select action bar
 * deletes contacts. In AJOUTER mode, checked contacts are handed back through Variables when
 * Ajouter is pressed. Loading and deletion run on worker threads behind a progress dialog and post
 * their results back with runOnUiThread; failures go to erreurRecuperation, which offers to retry
 * the same action. The flag bCreate and Variables.bModifContact together decide whether onResume
 * rebuilds the list after another screen has changed it.
 */
package fr.briretec.mail;

import ObdaRio.Contact;
import ObdaRio.ExceptionPerso;
import ObdaRio.Fonctions;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactsActivity extends VWebActivity implements ContactsAdapter.ContactsAdapterListener {

	/**
	 * Values of the iType extra: LISTER browses, edits and deletes contacts, while AJOUTER picks
	 * contacts to hand back to the caller.
	 */
	public static final int TYPE_LISTER = 0;
	public static final int TYPE_AJOUTER = 1;

	private ListView	listViewContacts;
	private TextView	textViewAucunContact;

	/**
	 * Mode read from the launching Intent; it is compared with equals against the int constants,
	 * which autobox to Integer.
	 */
	private Integer		iType;

	/**
	 * Contextual action bar of the multi-select mode, kept so a finished deletion can close it; it
	 * stays null until that bar has been opened once in LISTER mode.
	 */
	private ActionMode	oActionMode;
	/**
	 * Options menu saved by onCreateOptionsMenu so that clicListItem can enable or disable Ajouter
	 * later.
	 */
	private Menu		oMenu;

	/**
	 * True from onCreate until the user leaves for the editor or the creation screen; while it is
	 * true, onResume does not rebuild the list that onCreate just displayed.
	 */
	private boolean		bCreate				= false;
	/**
	 * Action codes passed to erreurRecuperation so that its Recommencer button repeats the
	 * operation that failed.
	 */
	private static final int ACTION_LOAD		= 0;
	private static final int ACTION_SUPPRIMER	= 1;
	private static final int ACTION_RELOAD		= 2;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.view_contacts );

		textViewAucunContact = (TextView) findViewById( R.id.textViewAucunContact );
		listViewContacts = (ListView) findViewById( R.id.listViewContacts );

		// Récupération des paramètres
		Intent oIntent = getIntent();
		Bundle oBundle = oIntent.getExtras();
		// getExtras is assumed non-null, so callers must put iType in the Intent or this line
		// throws.
		iType = oBundle.getInt( "iType" );

		bCreate = true;

		// When contacts are already cached from an earlier visit, ACTION_LOAD shows them at once
		// without a network call.
		chargementDonnees( ACTION_LOAD );

		// Désactivation du focus sur les vues des items de la liste (boutons qui prennent la main sur la liste)
		listViewContacts.setItemsCanFocus( false );
		listViewContacts.setFastScrollEnabled( true );

		// Only LISTER gets the modal multi-choice mode whose action bar carries Supprimer.
		if ( iType.equals( TYPE_LISTER ) ) {
			listViewContacts.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE_MODAL );
			listViewContacts.setMultiChoiceModeListener( new AbsListView.MultiChoiceModeListener() {

				@Override
				public void onItemCheckedStateChanged( ActionMode mode, int position, long id, boolean checked ) {
					// The bar title is the number of checked rows, e.g. "3" after three contacts
					// are checked.
					mode.setTitle( Integer.toString( listViewContacts.getCheckedItemCount() ) );
				}

				@Override
				public boolean onActionItemClicked( ActionMode mode, MenuItem item ) {
					boolean bRetour = false;

					switch ( item.getItemId() ) {
					case R.id.menuSupprimer:
						ContactsActivity.this.clicSupprimer();
						bRetour = true;
						break;
					}

					return bRetour;
				}

				@Override
				public boolean onCreateActionMode( ActionMode mode, Menu menu ) {
					mode.getMenuInflater().inflate( R.menu.contacts_actions, menu );
					// Kept so that supprimer can close the bar once the deletion succeeds.
					oActionMode = mode;
					return true;
				}

				@Override
				public void onDestroyActionMode( ActionMode mode ) {
				}

				@Override
				public boolean onPrepareActionMode( ActionMode mode, Menu menu ) {
					return false;
				}

			} );
		}

		listViewContacts.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				clicListItem( position, view );
			}

		} );
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes only when returning from a screen this activity opened (bCreate false) and
		// that screen changed the shared list; the flag is cleared first so one change causes one
		// refresh.
		if ( Variables.bModifContact && ( ! bCreate ) ) {
			Variables.bModifContact = false;
			afficherContacts();
		}
	}

	/**
	 * Lancement du traitement de chargement des données.
	 * 
	 * @param iAction
	 *            Action à réceptionner à en cas d'erreur
	 */
	private void chargementDonnees( final Integer iAction ) {
		boolean bAfficherDialog = true;
		// Only the first load may use the cache; ACTION_RELOAD always goes to the server.
		if ( iAction.equals( ACTION_LOAD ) && Variables.aoContacts != null ) {
			bAfficherDialog = false;
		}

		if ( ! bAfficherDialog ) {
			afficherContacts();
		}
		else {
			// The dialog is created on the UI thread before the worker starts, and it is hidden by
			// the last runnable the worker posts.
			final ProgressDialog oDial = Fonctions.afficherDialogProgression( ContactsActivity.this, "Chargement des contacts..." );

			Thread oThreadRecup = new Thread( new Runnable() {

				public void run() {
					try {
						// Runs on the worker thread; on success Variables.aoContacts is replaced
						// before the posted UI runnable reads it.
						chargerContacts();
						runOnUiThread( new Runnable() {

							@Override
							public void run() {
								// Rebuilds the options menu, which runs onCreateOptionsMenu again
								// for the current mode.
								invalidateOptionsMenu();
								afficherContacts();
							}

						} );
					}
					catch ( final ExceptionPerso oE ) {
						runOnUiThread( new Runnable() {

							@Override
							public void run() {
								erreurRecuperation( oE.getMessage(), iAction );
							}

						} );
					}
					// Posted on both paths after the success or error runnable, and runOnUiThread
					// keeps posting order, so the progress dialog is always hidden once the worker
					// ends.
					runOnUiThread( new Runnable() {

						@Override
						public void run() {
							Fonctions.cacherDialogProgression( oDial );
						}

					} );
				}
			} );
			oThreadRecup.start();
		}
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
		Runnable oRunnablePositiv = new Runnable() {

			@Override
			public void run() {
				// Retry repeats the same action: a load or reload restarts chargementDonnees with
				// the same code, and a deletion calls supprimer again, which rereads the rows
				// still checked.
				switch ( iAction ) {
				case ACTION_LOAD:
				case ACTION_RELOAD:
					chargementDonnees( iAction );
					break;
				case ACTION_SUPPRIMER:
					supprimer();
					break;
				default:
					break;
				}
			}

		};

		Runnable oRunnableNegativ = new Runnable() {

			@Override
			public void run() {
				// Abandon du chargement initial : on quitte l'écran
				if ( iAction == ACTION_LOAD ) {
					finish();
				}
			}

		};

		Fonctions.afficherDialogConfirmation( sMessage, oRunnablePositiv, oRunnableNegativ, "Recommencer", "Annuler", this );
	}

	/*
	 ********************************************
	 * CHARGEMENT ET AFFICHAGE DES INFORMATIONS *
	 ********************************************
	 */

	/**
	 * Charger la liste des contacts depuis le serveur.
	 * 
	 * @throws ExceptionPerso
	 *             Exception
	 */
	private void chargerContacts() throws ExceptionPerso {
		// Replaces the shared Variables.aoContacts with the server's list using the stored token;
		// an ExceptionPerso propagates to chargementDonnees.
		try {
			// Chargment des contacts
			Variables.aoContacts = WebServices.getListeContacts( ContactsActivity.this, Variables.getToken( ContactsActivity.this ) );
		}
		catch ( ExceptionPerso oE ) {
			throw oE;
		}
	}

	/**
	 * Affichage des contacts dans la liste.
	 */
	private void afficherContacts() {
		// A new adapter is built on every call so its section index matches the current shared
		// list; Variables.aoContacts must have been loaded at least once, since it is read without
		// a null check.
		ContactsAdapter oAdapter = new ContactsAdapter( ContactsActivity.this, Variables.aoContacts, iType );
		oAdapter.addListener( this );
		listViewContacts.setAdapter( oAdapter );

		// Ajout du texte : "Aucun contact"
		if ( Variables.aoContacts.size() == 0 ) {
			textViewAucunContact.setVisibility( View.VISIBLE );
		}
		else {
			textViewAucunContact.setVisibility( View.GONE );
		}
	}

	/**
	 * Clic sur un item de la liste : ouverture de la modification du contact (LISTER)
	 * ou mise à jour du menu "Ajouter" (AJOUTER).
	 * 
	 * @param position
	 *            Position de l'item dans la liste
	 * @param pView
	 *            View sur laquelle le clic est effectué
	 */
	private void clicListItem( int position, View pView ) {
		// Activité modification d'un contact (LISTER)
		if ( iType.equals( TYPE_LISTER ) ) {
			// On charge l'activité de modification du contact
			Intent oIntent = new Intent( ContactsActivity.this, ContactsModificationActivity.class );
			Bundle oBundle = new Bundle();
			// Passes the contact's iId rather than its position; the editor looks the contact up
			// again in Variables.
			oBundle.putInt( "id", Variables.aoContacts.get( position ).iId );
			oIntent.putExtras( oBundle );
			// Lets onResume refresh the list on return if the edit changed or removed the contact.
			bCreate = false;
			startActivity( oIntent );
		}

		// Activité ajouter des contacts (AJOUTER)
		else if ( iType.equals( TYPE_AJOUTER ) ) {
			// On active le menu ajouter au besoin
			int _iCheckedItemCount = listViewContacts.getCheckedItemCount();
			// Ajouter is enabled while at least one row is checked; oMenu must already have been
			// set by onCreateOptionsMenu.
			Fonctions.setEnableMenuItem( oMenu.findItem( R.id.menuAjouter ), _iCheckedItemCount > 0 );
		}
	}

	/*
	 **********
	 * ACTION *
	 **********
	 */

	/**
	 * Clic sur le bouton "Supprimer".
	 */
	public void clicSupprimer() {
		// Only a confirmed dialog starts the deletion; no cancel action is supplied.
		Fonctions.afficherDialogConfirmation( "Etes-vous certain de vouloir supprimer ces contacts ?", new Runnable() {

			@Override
			public void run() {
				supprimer();
			}

		}, null, this );
	}

	/**
	 * Supprimer les contacts
	 */
	private void supprimer() {
		final ProgressDialog oDial = Fonctions.afficherDialogProgression( ContactsActivity.this, "Suppression des contacts..." );

		// Checked rows are read on the UI thread before the worker starts, so the server receives
		// the selection as it was at confirmation.
		final ArrayList<Contact> aoCheckedItems = getCheckedItems( listViewContacts );

		Thread oThreadContact = new Thread( new Runnable() {

			public void run() {
				try {
					// Local removal happens on the UI thread, only after the server call returns
					// without ExceptionPerso; on failure the shared list is left unchanged.
					WebServices.supprimerContacts( ContactsActivity.this, Variables.getToken( ContactsActivity.this ), aoCheckedItems );

					runOnUiThread( new Runnable() {

						@Override
						public void run() {
							for ( Contact oContact : aoCheckedItems ) {
								Variables.aoContacts.remove( oContact );
							}
							closeActionMode();
							afficherContacts();
							confirmationAction( "Suppressions enregistrées" );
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
	 * Appuyer sur le bouton "Ajouter".
	 */
	public void clicAjouter() {
		// With nothing checked, the previous Variables selection and flag are left as they were,
		// but the screen still closes.
		ArrayList<Contact> aoCheckedItems = getCheckedItems( listViewContacts );
		if ( aoCheckedItems.size() > 0 ) {
			// The selection and the bAjoutContacts flag are how the calling screen learns which
			// contacts were picked.
			Variables.aoContactsSelectionnes = aoCheckedItems;
			Variables.bAjoutContacts = true;
		}

		finish();
	}

	private void confirmationAction( String pMessage ) {
		Fonctions.afficherDialog( pMessage, this, null );
	}

	/*
	 **********************************
	 * ACTIONS BARRE DE MENU / ACTION *
	 **********************************
	 */

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.contacts, menu );
		getActionBar().setDisplayHomeAsUpEnabled( true );

		oMenu = menu;

		// Gestion du menu
		if ( this.iType.equals( TYPE_LISTER ) ) {
			// Each mode drops the item that belongs to the other: LISTER has no Ajouter, and
			// AJOUTER has no Nouveau and starts with Ajouter disabled until a row is checked.
			oMenu.removeItem( R.id.menuAjouter );
		}
		else if ( this.iType.equals( TYPE_AJOUTER ) ) {
			oMenu.removeItem( R.id.menuNouveau );
			Fonctions.setEnableMenuItem( oMenu.findItem( R.id.menuAjouter ), false );
		}

		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menuAjouter:
			clicAjouter();
			break;
		case R.id.menuNouveau:
			// As when opening the editor, clearing bCreate lets onResume refresh the list if the
			// creation screen sets Variables.bModifContact.
			this.bCreate = false;
			Intent oIntent = new Intent( ContactsActivity.this, ContactsNouveauActivity.class );
			startActivity( oIntent );
			break;
		case R.id.menuReload:
			chargementDonnees( ACTION_RELOAD );
			break;
		}

		// Every item, including unknown ids, is reported as handled.
		return true;
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
	}

	/**
	 * Ferme la Contextual Action Bar.
	 */
	private void closeActionMode() {
		// oActionMode is null until the contextual bar has been created once.
		if ( oActionMode != null ) {
			oActionMode.finish();
		}
	}

	/**
	 * Récupération des items cochés d'une liste
	 * 
	 * @param pListView
	 *            Liste
	 * @return ArrayList d'items
	 */
	protected ArrayList<Contact> getCheckedItems( ListView pListView ) {
		ArrayList<Contact> aoContacts = new ArrayList<Contact>();
		// getCheckedPositions is inherited; each checked position is mapped to the Contact that
		// the adapter holds at that index.
		for ( Integer iPos : getCheckedPositions( pListView ) ) {
			aoContacts.add( (Contact) pListView.getAdapter().getItem( iPos ) );
		}
		return aoContacts;
	}

}
