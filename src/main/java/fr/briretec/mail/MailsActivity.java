/*
 * Shows the mail list of the selected folder and runs the batch actions on checked mails. On first
 * creation it loads groups, the last used group, the folder tree and the mails on a background
 * thread. Each network call runs off the UI thread behind a progress dialog, then goes back to the
 * UI thread to redraw or to show a retry dialog keyed by an ACTION_ constant. State is shared with
 * other screens through static Variables fields: other screens set flags such as
 * bChangementDossier, bRefreshMails or bDeplacerMails, and onResume acts on them. The mail list in
 * Variables.aoMails is what the adapter shows and what every batch action edits.
 */
package fr.briretec.mail;

import ObdaRio.Compte;
import ObdaRio.Dossier;
import ObdaRio.ExceptionPerso;
import ObdaRio.Fonctions;
import ObdaRio.Groupe;
import ObdaRio.Mail;
import ObdaRio.SQLManager;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class MailsActivity extends VWebActivity implements MailsAdapter.MailsAdapterListener {
    
	// Actions gérant les erreurs de chargement
	private static final int ACTION_LOAD = 0;
	private static final int ACTION_RELOAD = 1;
	private static final int ACTION_DECONNEXION = 2;
	private static final int ACTION_SELECT_GROUPE = 3;
	private static final int ACTION_MARQUER_LU = 4;
	private static final int ACTION_MARQUER_NONLU = 5;
	private static final int ACTION_SUPPRIMER = 6;
	private static final int ACTION_DEPLACER = 7;
	private static final int ACTION_CHARGER_SUIVANTS = 8;
	private static final int ACTION_CHANGER_DOSSIER = 9;
    private static final int ACTION_RESTAURER = 10;

	private TextView textViewDescription;
	private TextView textViewAucunMessage;
	private ListView listViewMails;
	/**
	 * Set when the multi-choice action mode is created, so that closeActionMode can end it once a
	 * batch action has finished.
	 */
	private ActionMode oActionMode;
	
	/**
	 * Built by createMenuGroupes once the first load ends, and stays null before then; onResume,
	 * the options menu and erreurRecuperation all reopen this same instance.
	 */
	private AlertDialog oAlertDialogGroupes;
	
	// Variable retenant, lors de l'appel de onResume, si c'est
	// la première fois ou pas que l'activité est créée
	private boolean bCreate = false;
	
	// Identifie si l'action mode est activé ou pas
	public boolean bActionMode = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout is set before the early return, so a closing activity still has a view while
		// onResume sends it to the identification screen.
		setContentView(R.layout.view_mails);
		
		// Les activités sont en cours de fermeture : ne rien initialiser
		if (Variables.bCloseAllActivities){
			// Returning here leaves the view fields null; this is not a problem because onResume
			// always follows onCreate and, with the same flag set, it redirects and finishes
			// before using any view.
			return;
		}

		this.textViewDescription = (TextView)findViewById(R.id.textViewDescription);
		this.textViewAucunMessage = (TextView)findViewById(R.id.textViewAucunMessage);
		this.listViewMails = (ListView)findViewById(R.id.listViewMails);
		// Marks this resume as the one that follows creation, so onResume skips the folder change
		// and refresh that chargementDonnees(ACTION_LOAD) already covers.
		this.bCreate = true;
		chargementDonnees(ACTION_LOAD);
		
		this.listViewMails.setItemsCanFocus(false);
		this.listViewMails.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
		   
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

				// The title counts the currently checked rows; for example, checking a third row
				// shows "3".
				mode.setTitle(Integer.toString(listViewMails.getCheckedItemCount()));
			}
		   
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		      switch (item.getItemId()) {
		         case R.id.menuMarquer:
		        	 clicMarquer();
		            break;
		         case R.id.menuSupprimer:
		        	 clicSupprimer();
		            break;
		         case R.id.menuDeplacer:
		        	 clicDeplacer();
		            break;
                 case R.id.menuRestaurer:
                     clicRestaurer();
                     break;
		         default:
		            return false;
		      }
		      return true;
		   }
		   
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		      MenuInflater inflater = mode.getMenuInflater();
		      inflater.inflate(R.menu.mails_actions, menu);
		      // Kept so that batch actions can close the palette later, from their UI-thread
		      // callbacks.
		      oActionMode = mode;
		      
		      // The menu is rebuilt each time the action mode starts, so the items removed below
		      // always match the folder selected at that moment.
		      Dossier oDossierSelected = Variables.oDossierSelected;
		      if (!oDossierSelected.bCorbeille) {
                  // Le menu restaurer n'est proposé que dans la corbeille
                  menu.removeItem(R.id.menuRestaurer);
              }

		      if (!oDossierSelected.bRecus && !oDossierSelected.bDossierPerso && !oDossierSelected.bEnvoyes) {
                  // Le déplacement n'est possible que depuis les reçus, les envoyés ou les dossiers perso
                  menu.removeItem(R.id.menuDeplacer);
              }

              if (!oDossierSelected.bRecus && !oDossierSelected.bDossierPerso) {
                  // Le marquage n'est possible que depuis les reçus ou les dossiers perso
                  menu.removeItem(R.id.menuMarquer);
              }
		      return true;
		   }
		   
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		      // Returning false means the menu pruned in onCreateActionMode is never updated while
		      // the mode stays open.
		      return false;
		   }
		   
			public void onDestroyActionMode(ActionMode mode) {
		   }
		});
		
		this.listViewMails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clicListItem(position);
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		if (Variables.bCloseAllActivities){
			// The flag is cleared before redirecting, so only this activity answers it and the new
			// identification screen is not closed again.
			Variables.bCloseAllActivities = false;
			// Afficher la page d'identification
			Intent oIntent = new Intent(this, IdentificationActivity.class);
			
			Bundle oParams = getIntent().getExtras();
			// A message passed to this activity, such as a reason for the forced logout, is
			// forwarded to the identification screen.
			if (oParams != null && oParams.containsKey("sMessage")){
				// Envoyer le message à l'activité de l'identification
				String sMessage = oParams.getString("sMessage");
				Bundle oBundle = new Bundle();
				oBundle.putString("sMessage", sMessage);
				oIntent.putExtras(oBundle);
			}

			startActivity(oIntent);
			this.finish();
			return;
		}
		
		// bCreate is only false after this activity has launched the folders or detail screen, so
		// these refreshes happen only when coming back from them.
		if (    Variables.bChangementDossier // Changement du dossier par code
				&& !this.bCreate             // Le resume n'est pas effectué à l'ouverture de la vue
		){
			Variables.bChangementDossier = false;
			chargementDonnees(ACTION_CHANGER_DOSSIER);
		}
		
		if (    Variables.bRefreshMails // Refresh dans dossiers
				&& !this.bCreate        // Le resume n'est pas effectué à l'ouverture de la vue
		){
			Variables.bRefreshMails = false;
			afficherMails(true);
		}
		
		// Unlike the two checks above, this one ignores bCreate; clicDeplacer opens the folder
		// picker without resetting it, and the move must still run on return.
		if (Variables.bDeplacerMails){
			Variables.bDeplacerMails = false;
			deplacer();
		}
		
		// Redraws only the title, for example after another screen has changed the unread count.
		if (Variables.bMAJNbMailsNonLus) {
			Variables.bMAJNbMailsNonLus = false;
			afficherNomDossier();
		}
	}
	
	private void chargementDonnees(final Integer iAction){
		
		// The dialog is hidden by the last runOnUiThread of the worker, which runs after success
		// and after an ExceptionPerso alike.
		final ProgressDialog oDial = Fonctions.afficherDialogProgression(this, "Chargement...");
		Thread oThread = new Thread(new Runnable() { 
            public void run() {
            	try{
            		Date dateDebut = new Date();
	            	// The full load runs in this order: groups, then the stored group checked
	            	// against them, then the folder tree, then the folder choice that needs that
	            	// tree.
	            	if (iAction == ACTION_LOAD) {	            	
		            	chargerGroupes();
		            	
		            	// Charger le dernier groupe utilisé en récupérant dans la base sqlite locale
		    			getDernierGroupe();
		            	
		    			chargerDossiers();
		            	definirDossier();
		    		}
	            	// On the first load, mails are fetched only when a valid group was restored;
	            	// otherwise the group dialog opened below must be answered first.
	            	if (   iAction == ACTION_RELOAD
	            		|| iAction == ACTION_CHANGER_DOSSIER
	            		|| (
	            			iAction == ACTION_LOAD
	            			&& Variables.getGroupeSelected(MailsActivity.this) != null
	            		)
	            	){
		            	// Charger les mails du dossier
	            		if (iAction == ACTION_CHANGER_DOSSIER){
	            			// Charger les mails du nouveau dossier, retenu dans une variable temporaire
	            			chargerMails(true);
	            		}
	            		else{
	            			chargerMails(false);
	            		}
	            		
	            		// Dans un autre thread enregistrer en local les éléments de la liste courante
		            	new Thread(new Runnable() {
	    		            public void run() {
	    		            	try{
	    		            		Date dateDebut = new Date();
	    		            		SQLManager oSQLManager = Variables.getSQLManager(MailsActivity.this);
	    		            		// Writes the list just assigned by chargerMails into the local
	    		            		// SQLite store, on its own thread so the display does not wait
	    		            		// for it.
	    		            		oSQLManager.ajouterMails(Variables.aoMails);
	    		            		Fonctions.logBenchmark(Fonctions.getDureeBenchmark(dateDebut, new Date()), "SaveMailsBDD");
	    			    	    }
	    			            catch(Exception ex){
	    			            }
	    		            }
	    		        }).start();
			    	    
		            	runOnUiThread(new Runnable() {
                            public void run() {
                            	// The swap happens on the UI thread right before the redraw, so
                            	// the title and the list change together to the new folder.
                            	if (iAction == ACTION_CHANGER_DOSSIER){
                            		// Le dossier temporaire devient le dossier sélectionné
                            		// puis le dossier temporaire est réinitialisé
                            		Variables.oDossierSelected = Variables.oDossierSelectedTemp;
                            		Variables.oDossierSelectedTemp = null;
                            	}
                            	afficherMails();
                            }
                        });
	    			}
		    		// Log de performance
					Fonctions.logBenchmark(Fonctions.getDureeBenchmark(dateDebut, new Date()), "LoadReloadMails");
					
					if(iAction == ACTION_LOAD){
						runOnUiThread(new Runnable() {
				            public void run() {
				    			// The group dialog is built only after a first load, because its
				    			// items come from the groups fetched there.
				    			createMenuGroupes();
				    			if (Variables.getGroupeSelected(MailsActivity.this) == null){
				    		    	// With no valid stored group the user must pick one;
				    		    	// selectGroupe then runs this first load again to fetch the mails.
				    		    	oAlertDialogGroupes.show();
				    		    }
				            }
						});
					}
				}
				catch(final ExceptionPerso ex){
            		runOnUiThread(new Runnable() {
			            public void run() {
			            	erreurRecuperation(ex.getMessage(), iAction);
			            }
	        		});
	    	    }
            	
            	runOnUiThread(new Runnable() {
		            public void run() {
		            	Fonctions.cacherDialogProgression(oDial);
		            }
        		});
            }
        });
    	oThread.start();
	}
	
	private void erreurRecuperation(String sMessage, final Integer iAction){
		
		String sLibelleAnnuler = "Annuler";
		// On the first load cancelling leaves the screen empty, so the button offers to quit
		// instead.
		if (iAction == ACTION_LOAD){
			sLibelleAnnuler = "Quitter";
		}
		
		Fonctions.afficherDialogConfirmation(
			sMessage,
			new Runnable() {public void run(){
				// Retry maps each action back to the method that failed; ACTION_SELECT_GROUPE
				// reopens the group dialog instead of repeating the same choice.
				switch(iAction){
					case ACTION_DECONNEXION:{
						deconnexion();
					}
					break;
					case ACTION_LOAD:
					case ACTION_CHANGER_DOSSIER:
					case ACTION_RELOAD:{
						chargementDonnees(iAction);
					}
					break;
					case ACTION_SELECT_GROUPE:{
						oAlertDialogGroupes.show();
					}
					break;
					case ACTION_SUPPRIMER:{
						supprimer();
					}
					break;
                    case ACTION_RESTAURER:{
                        restaurer();
                    }
                    break;
					case ACTION_MARQUER_LU:{
						marquerLu(true);
					}
					break;
					case ACTION_MARQUER_NONLU:{
						marquerLu(false);
					}
					break;
					case ACTION_DEPLACER:{
						deplacer();
					}
					break;
					case ACTION_CHARGER_SUIVANTS:{
						chargerMailsSuivants();
					}
					break;
				}
			}},
			new Runnable() {public void run(){
				// Cancelling a failed first load finishes the activity; for any other action it
				// only closes the dialog and keeps the current list.
				if (iAction == ACTION_LOAD){
					MailsActivity.this.finish();
				}
			}},
			"Recommencer",
			sLibelleAnnuler,
			this		
		);
	}
	
	private void chargerGroupes() throws ExceptionPerso{
	
		try{
			// Récupérer les groupes depuis le WS
			Variables.aoGroupes = WebServices.getListeGroupes(this, Variables.getToken(this));
		}
		catch(ExceptionPerso ex){
			// The exception is passed on to chargementDonnees, which turns it into the retry
			// dialog; Variables.aoGroupes is replaced only when the call succeeds.
			throw ex;
		}
	}
	
	private void getDernierGroupe(){
		SQLManager oSQLManager = Variables.getSQLManager(MailsActivity.this);
    	// Reads the group id saved by selectGroupe under the key "groupe".
    	Integer iIdGroupeLocal = (Integer)oSQLManager.getParametre("groupe", SQLManager.TYPE_INTEGER);	
    	boolean bEstDernierGroupeSelected = false;
    	// The stored id is kept only if it is still among the groups just fetched; for example, a
    	// stored 12 against groups 5 and 9 clears the selection, which makes the group dialog
    	// appear.
    	if (iIdGroupeLocal != null){
    		for(Groupe oGroupe : Variables.aoGroupes){
    			if (iIdGroupeLocal.equals(oGroupe.iId)){
    				bEstDernierGroupeSelected = true;
    			}
    		}
    	}
    	if (bEstDernierGroupeSelected){
    		Variables.setGroupeSelected(iIdGroupeLocal);
    	}
    	else{
    		Variables.setGroupeSelected(null);
    		oSQLManager.enregistrerParametre("groupe", null);
    	}
	}
	
	private void createMenuGroupes(){
		
		// The dialog lists Variables.aoGroupes directly, so each row shows the string form of a
		// Groupe.
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice, Variables.aoGroupes);
		// -1 leaves no row checked when no group is selected or the selected id is not in the
		// list.
		int iIndex = -1;
		
		if (Variables.getGroupeSelected(this) != null){
		    for(int i = 0;i < Variables.aoGroupes.size();i++){
				if (Variables.aoGroupes.get(i).iId.equals(Variables.getGroupeSelected(this))){
					iIndex = i;
				}
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Sélectionnez votre groupe");
		builder.setIcon(R.drawable.ic_menu_groupes);
		
		builder.setSingleChoiceItems(adapter, iIndex, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int index) {
		        selectGroupe(dialog, index);
		    }
		});
		
		this.oAlertDialogGroupes = builder.create();
		
		oAlertDialogGroupes.setOnCancelListener(new DialogInterface.OnCancelListener() { 
		    public void onCancel(DialogInterface arg0) {
		        // Cancelling reopens the dialog as long as no group is selected, so it cannot be
		        // dismissed without a choice.
		        if (Variables.getGroupeSelected(MailsActivity.this) == null){
		        	oAlertDialogGroupes.show();
		        }
		    }
		});
	}
	
	private void chargerDossiers() throws ExceptionPerso{
		
		try{
			// Récupération de l'arborescence depuis le WS
			Variables.aoArbos = WebServices.getListeDossiers(this, Variables.getToken(this));
		}
		catch(ExceptionPerso ex){
			throw ex;
		}
	}
	
	private void definirDossier(){
		
		// Falls back to the first system folder when no folder is selected, when neither its type
		// id nor its id matches a known folder, or when the folder is not in the fetched trees
		// (the Compte with id 0 stands for all of them).
		if(   Variables.oDossierSelected == null
		   || (   Variables.getDossierByTypeId(Variables.oDossierSelected.iTypeId) == null
		       && Variables.getDossierById(Variables.oDossierSelected.iId) == null
		   )
		   || !Variables.isDossierPresentDansArbo(Variables.oDossierSelected, new Compte(0, "", false, false))
		){
		   	// Dossier par défaut
			Variables.oDossierSelected = Variables.getDossiersSystemes().get(0);
		}
	}
	
	private void afficherNomDossier(){
		String sNom = Variables.oDossierSelected.sNom;
		
		String sTexte;
		// A null or zero count shows the folder name alone; 3 unread mails give the name followed
		// by " (3)".
		if (Variables.iNbMailsNonLus != null && Variables.iNbMailsNonLus > 0){
			sTexte = sNom + " (" + Variables.iNbMailsNonLus + ")";
		}
		else{
			sTexte = sNom;
		}
		
		this.textViewDescription.setText(sTexte);
	}

	// Ajoute l'incrément au nombre de mails non lus, sans descendre sous zéro
	private void incrementerNbMailsNonLus(Integer iIncrement) {
		if (Variables.iNbMailsNonLus != null){
			// For example, a count of 2 with an increment of -5 gives -3, which is clamped to 0; a
			// null count is left null.
			Variables.iNbMailsNonLus += iIncrement;
			Variables.iNbMailsNonLus = Variables.iNbMailsNonLus < 0 ? 0 : Variables.iNbMailsNonLus;
		}
	}
	
	private void chargerMails(boolean bDossierTemporaire) throws ExceptionPerso{
		
		try{
			// Récupérer les mails du dossier depuis le WS
			Dossier oDossier = bDossierTemporaire ? Variables.oDossierSelectedTemp : Variables.oDossierSelected;
			// The last argument is 0 for the first page; chargerMailsSuivants passes the id of the
			// last loaded mail to get the following ones.
			Variables.aoMails = WebServices.getListeMails(this, Variables.getToken(this), oDossier, 0);
		}
		catch(ExceptionPerso ex){
			throw ex;
		}
	}
	
	private void chargerMailsSuivants(){
		
		final ProgressDialog oDial = Fonctions.afficherDialogProgression(this, "Chargement des messages suivants...");
		Thread oThread = new Thread(new Runnable() { 
            public void run() {
            	try{
            		ArrayList<Mail> aoMails = Variables.aoMails;
            		// With an empty list 0 is sent, the same value as a first load.
            		Integer iIdDernier = 0;
            		if (aoMails.size() > 0){
            			iIdDernier = aoMails.get(aoMails.size() - 1).iId;
            		}
            		// The new page is appended, on the UI thread, to the same list the adapter
            		// holds, so notifyDataSetChanged is enough and the scroll position is kept.
            		final ArrayList<Mail> aoMailsSuivants = WebServices.getListeMails(MailsActivity.this, Variables.getToken(MailsActivity.this), Variables.oDossierSelected, iIdDernier);
            		runOnUiThread(new Runnable() {
		            	public void run() {
		            		Variables.aoMails.addAll(aoMailsSuivants);
		            		((MailsAdapter)listViewMails.getAdapter()).notifyDataSetChanged();
		            	}
            		});
				}
				catch(final ExceptionPerso ex){
            		runOnUiThread(new Runnable() {
			            public void run() {
			            	erreurRecuperation(ex.getMessage(), ACTION_CHARGER_SUIVANTS);
			            }
            		});
	    	    }
            	
            	runOnUiThread(new Runnable() {
		            public void run() {
		            	Fonctions.cacherDialogProgression(oDial);
		            }
        		});
            }
        });
    	oThread.start();
	}
	
	private void afficherMails(){
		// Plain loads and folder changes start at the top of the list.
		afficherMails(false);
	}
	
	private void afficherMails(boolean bRestaurerPosition){
		
		// The scroll state is saved before setAdapter, which resets the list to the top, so that
		// it can be restored afterwards.
		Parcelable state = listViewMails.onSaveInstanceState();
	    // A new adapter is built each time and this activity is registered as its listener.
	    MailsAdapter oAdapter = new MailsAdapter(this, Variables.aoMails);
	    oAdapter.addListener(this);
		this.listViewMails.setAdapter(oAdapter);
		
		if (Variables.aoMails.size() == 0){
			this.textViewAucunMessage.setVisibility(View.VISIBLE);
		}
		else{
			this.textViewAucunMessage.setVisibility(View.GONE);
		}
		afficherNomDossier();
		
		// Restaurer la position de scroll si demandé
		if (bRestaurerPosition && state != null){
			listViewMails.onRestoreInstanceState(state);
		}
	}
	
	public void selectGroupe(final DialogInterface dialog, final int index){
		
		// The dialog is hidden rather than dismissed, so the same instance can be shown again by
		// the menu or by a retry.
		this.oAlertDialogGroupes.hide();
		final ProgressDialog oDial = Fonctions.afficherDialogProgression(this, "Sélection du groupe...");
		Thread oThread = new Thread(new Runnable() { 
            public void run() {
            	
            	// The index comes from the single-choice list, whose rows are in
            	// Variables.aoGroupes order.
            	final Groupe oGroupe = Variables.aoGroupes.get(index);
            	try{
            		// The server choice is made first; the local selection, the saved parameter
            		// and the cached drive folders and contacts change only after it succeeds.
            		WebServices.selectGroupe(
            			MailsActivity.this,
						Variables.getToken(MailsActivity.this),
						oGroupe
					);
            		
            		// Mettre à jour le groupe courant
            		Variables.setGroupeSelected(oGroupe.iId);
            		
            		// Enregistrer le dernier groupe sélectionné dans la base en local
            		SQLManager oSQLManager = Variables.getSQLManager(MailsActivity.this);
            		oSQLManager.enregistrerParametre("groupe", oGroupe.iId);
            		    		
    		    	// Rafraîchir les éléments comme les dossiers du drive et les contacts
    		    	Variables.aoDossiersDrive = null;
    		    	Variables.aoContacts = null;
	    		    
	            	runOnUiThread(new Runnable() {
			            public void run() {
			            	// Reload runs on the UI thread because chargementDonnees opens a
			            	// progress dialog and starts its own thread. As a first load, it
			            	// fetches the group's folders and falls back to Reçus when the
			            	// folder shown is not among them.
			            	chargementDonnees(ACTION_LOAD);
			            }
        			});
				}
				catch(final ExceptionPerso ex){
            		runOnUiThread(new Runnable() {
			            public void run() {
            				erreurRecuperation(ex.getMessage(), ACTION_SELECT_GROUPE);
			            }
            		});
	    	    }
            	
            	runOnUiThread(new Runnable() {
		            public void run() {
		            	Fonctions.cacherDialogProgression(oDial);
		            }
        		});
            }
        });
    	oThread.start();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.mails, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case R.id.menuContacts:{
				
				Intent oIntent = new Intent(this, ContactsActivity.class);
				Bundle oBundle = new Bundle();
				oBundle.putInt("iType", ContactsActivity.TYPE_LISTER);
				oIntent.putExtras(oBundle);
				startActivity(oIntent);
				return true;
			}
			case R.id.menuDeconnexion:{
				
				deconnexion();
				return true;
			}
			case R.id.menuDossiers:{
				
				Intent oIntent = new Intent(this, DossiersActivity.class);
				Bundle oBundle = new Bundle();
				oBundle.putInt("iType", DossiersActivity.TYPE_CHOIX_DOSSIER);
				oIntent.putExtras(oBundle);
				// Clearing bCreate lets onResume apply a folder change made in that screen.
				this.bCreate = false;
				startActivity(oIntent);
				return true;
			}
			case R.id.menuGroupes:{
				
				this.oAlertDialogGroupes.show();
				return true;
			}
			case R.id.menuNouveauMessage:{
				
				Intent oIntent = new Intent(this, MailsNouveauActivity.class);
				Bundle oBundle = new Bundle();
				oBundle.putString("sType", "nouveau");
				oIntent.putExtras(oBundle);
				startActivity(oIntent);
				return true;
			}
			case R.id.menuReload:{
				chargementDonnees(ACTION_RELOAD);
				return true;
			}
		}
		// Every item, including unknown ones, is reported as handled.
		return true;
	}
	
	public void clicListItem(int index){
		// Un élément au-delà des mails chargés déclenche le chargement des suivants
		if (index < Variables.aoMails.size()){			
			Intent oIntent = new Intent(this, MailsDetailActivity.class);
			Bundle oBundle = new Bundle();
			oBundle.putInt("index", index);
			oIntent.putExtras(oBundle);
			// Coming back from the detail screen lets onResume honour bRefreshMails and the
			// unread-count flag.
			this.bCreate = false;
			startActivity(oIntent);
		}
		else{
			chargerMailsSuivants();
		}
	}
	
	private void deconnexion(){
		
		final ProgressDialog oDial = Fonctions.afficherDialogProgression(this, "Déconnexion en cours...");
		Thread oThread = new Thread(new Runnable() { 
            public void run() {	
            	try{
	            	// The token is read before reinitialisationVariables resets the shared state.
	            	String sToken = Variables.getToken(MailsActivity.this);
	            	
	            	WebServices.deconnect(MailsActivity.this, sToken);
	            	
	            	Variables.reinitialisationVariables(MailsActivity.this);
	    			
	    			// Afficher la page d'identification
	    			Intent oIntent = new Intent(MailsActivity.this, IdentificationActivity.class);
	    			startActivity(oIntent);
	    			// The progress dialog is still hidden afterwards by the last runOnUiThread
	    			// call.
	    			MailsActivity.this.finish();
				}
				catch(final ExceptionPerso ex){
            		runOnUiThread(new Runnable() {
			            public void run() {
	            			erreurRecuperation(ex.getMessage(), ACTION_DECONNEXION);
			            }
            		});
	    	    }
            	
            	runOnUiThread(new Runnable() {
		            public void run() {
		            	Fonctions.cacherDialogProgression(oDial);
		            }
        		});
            }
        });
    	oThread.start();
	}
	
	public void clicDeplacer(){
		Intent oIntent = new Intent(this, DossiersActivity.class);
		Bundle oBundle = new Bundle();
		oBundle.putInt("iType", DossiersActivity.TYPE_DEPLACER_MAILS);
		oIntent.putExtras(oBundle);
		// The move itself runs later, from onResume, when the picker has set
		// Variables.bDeplacerMails and Variables.oDossierPourDeplacement.
		startActivity(oIntent);
	}
	
	/**
	 * Bookkeeping after a move, delete or restore has succeeded on the server, run on the UI
	 * thread: the mails leave the shared list, which the adapter reads, so a failure leaves the
	 * list as it was for the retry.
	 */
	private void retirerMails(ArrayList<Mail> aoMailsRetires){
		boolean bRemonterDernier = false;
		Integer iNbChanges = 0;
		// For example, moving 4 mails of which 1 is unread lowers the unread count by 1.
		for(Mail oMail : aoMailsRetires){
			if (oMail.iId.equals(Variables.iIdDernierMail)){
				bRemonterDernier = true;
			}
			if (!oMail.bLu){
				iNbChanges++;
			}
			Variables.aoMails.remove(oMail);
	    }
		// Mettre à jour le nombre de mails non lus
		incrementerNbMailsNonLus(-iNbChanges);

		if (bRemonterDernier){
			// Runs only when the mail whose id is in Variables.iIdDernierMail was removed, so
			// that the stored id is computed again.
			Variables.majIdDernierMail();
		}
		
		// Fermer la palette comprenant les actions
		closeActionMode();
		
		// Restoring the scroll position keeps the user near the place where the removed rows
		// were.
		afficherMails(true);
	}
	
	private void deplacer(){
		
		final ProgressDialog oDial = Fonctions.afficherDialogProgression(this, "Déplacement en cours...");
		// The checked mails are read on the UI thread before the worker starts, because
		// getCheckedItems walks the ListView and its adapter.
		final ArrayList<Mail> aoCheckedItems = getCheckedItems(this.listViewMails);
		Thread oThread = new Thread(new Runnable() { 
            public void run() {
            	try{
            		WebServices.deplacerMails(MailsActivity.this, Variables.getToken(MailsActivity.this), aoCheckedItems, Variables.oDossierPourDeplacement.iId);
            		
            		runOnUiThread(new Runnable() {
		            	public void run() {
		            		retirerMails(aoCheckedItems);
		            	}
            		});
				}
				catch(final ExceptionPerso ex){
            		runOnUiThread(new Runnable() {
			            public void run() {
	            			erreurRecuperation(ex.getMessage(), ACTION_DEPLACER);
			            }
            		});
	    	    }

            	runOnUiThread(new Runnable() {
		            public void run() {
		            	Fonctions.cacherDialogProgression(oDial);
		            }
        		});
            }
        });
    	oThread.start();
	}
	
	public void clicSupprimer(){

		// The text matches what supprimer does: in the trash the mails are deleted for good,
		// elsewhere they are moved to the trash.
		Fonctions.afficherDialogConfirmation(
			Variables.oDossierSelected.bCorbeille
				? "Etes-vous certain de vouloir supprimer définitivement ces messages ?"
				: "Etes-vous certain de vouloir déplacer ces messages dans la corbeille ?",
			new Runnable() {public void run(){
				supprimer();
			}},
			null,
			this
		);		
	}
	
	private void supprimer(){
		
		final ProgressDialog oDial = Fonctions.afficherDialogProgression(this, "Suppression en cours...");
		final ArrayList<Mail> aoCheckedItems = getCheckedItems(this.listViewMails);
		Thread oThread = new Thread(new Runnable() { 
            public void run() {
            	try{
            		// Read on the worker when it starts, from the folder still selected, and sent
            		// to the server as the flag for permanent deletion.
            		boolean bSupprimer = Variables.oDossierSelected.bCorbeille;
            		
            		WebServices.supprimerMails(MailsActivity.this, Variables.getToken(MailsActivity.this), aoCheckedItems, bSupprimer);
            		
            		runOnUiThread(new Runnable() {
		            	public void run() {
		            		retirerMails(aoCheckedItems);
		            	}
            		});
				}
				catch(final ExceptionPerso ex){
            		runOnUiThread(new Runnable() {
			            public void run() {
	            			erreurRecuperation(ex.getMessage(), ACTION_SUPPRIMER);
			            }
            		});
	    	    }

            	runOnUiThread(new Runnable() {
		            public void run() {
		            	Fonctions.cacherDialogProgression(oDial);
		            }
        		});
            }
        });
    	oThread.start();
	}

    public void clicRestaurer(){

        Fonctions.afficherDialogConfirmation(
                "Etes-vous certain de vouloir restaurer ces messages ?",
                new Runnable() {public void run(){
                    restaurer();
                }},
                null,
                this
        );
    }

    private void restaurer(){

        final ProgressDialog oDial = Fonctions.afficherDialogProgression(this, "Restauration en cours...");
        final ArrayList<Mail> aoCheckedItems = getCheckedItems(this.listViewMails);
        Thread oThread = new Thread(new Runnable() {
            public void run() {
                try{
                    // Restored mails leave the trash listing, so they are removed from the list
                    // as in deplacer and supprimer.
                    WebServices.restaurerMails(MailsActivity.this, Variables.getToken(MailsActivity.this), aoCheckedItems);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            retirerMails(aoCheckedItems);
                        }
                    });
                }
                catch(final ExceptionPerso ex){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            erreurRecuperation(ex.getMessage(), ACTION_RESTAURER);
                        }
                    });
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        Fonctions.cacherDialogProgression(oDial);
                    }
                });
            }
        });
        oThread.start();
    }
	
	public void clicMarquer(){
		
		final CharSequence[] items = {"Marquer comme lu", "Marquer comme non lu"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// The choice is found by comparing the row label, so the labels here and in the
		    	// two tests must stay the same.
		    	if (items[item].equals("Marquer comme lu")){
		    		marquerLu(true);
		    	}
		    	else if (items[item].equals("Marquer comme non lu")){
		    		marquerLu(false);
		    	}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void marquerLu(final boolean bLu){
		
		final ProgressDialog oDial = Fonctions.afficherDialogProgression(this, "Enregistrement en cours...");
		final ArrayList<Mail> aoCheckedItems = getCheckedItems(this.listViewMails);
		Thread oThread = new Thread(new Runnable() { 
            public void run() {
            	try{
            		WebServices.setMailsLus(MailsActivity.this, Variables.getToken(MailsActivity.this), aoCheckedItems, bLu);
	            
            		Integer iNbChanges = 0;
            		// Only mails whose state really changes are counted; marking 3 mails read when
            		// 2 of them were unread lowers the unread count by 2.
            		for(Mail oMail : aoCheckedItems){
            			if (bLu){
            				if (!oMail.bLu){
            					iNbChanges++;
            				}
            			}
            			else{
            				if (oMail.bLu){
            					iNbChanges++;
            				}
            			}
            			// The flag is set on the objects shared with Variables.aoMails, so the
            			// redraw shows the new state without a reload.
            			oMail.bLu = bLu;
            	    }
            		if (bLu){
            			incrementerNbMailsNonLus(-iNbChanges);
            		}
            		else{
            			incrementerNbMailsNonLus(iNbChanges);
            		}
            		
            		runOnUiThread(new Runnable() {
		            	public void run() {
		            		// Fermer la palette comprenant les actions
		            		closeActionMode();
		            		
		            		afficherMails(true);
		            	}
            		});
				}
				catch(final ExceptionPerso ex){
            		runOnUiThread(new Runnable() {
			            public void run() {
			            	// The retry repeats the same direction that failed.
			            	if (bLu){
			            		erreurRecuperation(ex.getMessage(), ACTION_MARQUER_LU);
			            	}
			            	else{
			            		erreurRecuperation(ex.getMessage(), ACTION_MARQUER_NONLU);
			            	}
			            }
            		});
	    	    }
            	
            	runOnUiThread(new Runnable() {
		            public void run() {
		            	Fonctions.cacherDialogProgression(oDial);
		            }
        		});
            }
        });
    	oThread.start();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onActionModeStarted(ActionMode mode){
		// The public flag follows the action mode state, so code outside this class can tell
		// whether a selection is in progress.
		this.bActionMode = true;
	}
	
	@Override
	public void onActionModeFinished(ActionMode mode) {
		this.bActionMode = false;
	}
	
	private void closeActionMode(){
		// Null until the action mode has been started once.
		if (this.oActionMode != null){
			this.oActionMode.finish();
		}
	}
	
	protected ArrayList<Mail> getCheckedItems(ListView oListView) {
	    ArrayList<Mail> aList = new ArrayList<Mail>();
		// Each checked position is turned into the Mail the adapter holds at that position, in the
		// order getCheckedPositions returns them.
		for(Integer position : getCheckedPositions(oListView)){
			aList.add((Mail)oListView.getAdapter().getItem(position));
		}
		
	    return aList;
	}
	
}
