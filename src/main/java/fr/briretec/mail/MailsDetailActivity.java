/*
 * Shows one message from the shared list Variables.aoMails, picked by the "index" extra, and runs
 * the actions on it: mark unread, move, delete, restore, reply, forward, and save attachments to
 * the device or to Drive. Each network action follows one pattern: a progress dialog opens on the
 * UI thread, a worker thread calls WebServices and updates the shared state in Variables (mail
 * list, unread count, refresh flags), and results, errors and closing the dialog go back through
 * runOnUiThread. Failures go to erreurRecuperation, which offers a retry keyed by an ACTION_ code.
 * Moving and saving to Drive take two steps: a folder picker activity sets a flag in Variables,
 * and onResume then runs the pending action.
 */
package fr.briretec.mail;

import ObdaRio.Dossier;
import ObdaRio.ExceptionPerso;
import ObdaRio.Fichier;
import ObdaRio.Fonctions;
import ObdaRio.Mail;
import ObdaRio.SQLManager;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class MailsDetailActivity extends Activity {

	/**
	 * Codes passed to erreurRecuperation so that its "Recommencer" button can rerun the action
	 * that failed; each value must have a case in its switch.
	 */
	private final int ACTION_LOAD = 0;
	private final int ACTION_SUPPRIMER = 1;
	private final int ACTION_MARQUER_NONLU = 2;
	private final int ACTION_DEPLACER = 3;
	private final int ACTION_ENREGISTRERPJDRIVE = 4;
	private final int ACTION_RESTAURER = 5;
	
	/**
	 * Full version of the displayed mail, set by chargementDonnees or chargerMail and read by
	 * every action and by afficherMail.
	 */
	private Mail oMail;
	/**
	 * Position of oMail in Variables.aoMails; updated only after a load succeeds, and used for
	 * previous/next and to remove the mail from the list.
	 */
	private Integer iMailIndex;
	/**
	 * Whether a mail exists at iMailIndex-1 and iMailIndex+1; afficherMail computes them and
	 * onPrepareOptionsMenu applies them to the menu.
	 */
	private boolean bPrecedent = false;
	private boolean bSuivant = false;
	
	private LinearLayout linearLayoutCc;
	private LinearLayout linearLayoutCci;
	private TextView textViewFrom;
	private TextView textViewTo;
	private TextView textViewCc;
	private TextView textViewCci;
	private TextView textViewObjet;
	private TextView textViewDate;
	private TextView textViewNbPJ;
	private WebView webViewTexte;
	private LinearLayout linearLayoutPJ;
	private LinearLayout linearLayoutPJListe;
	
	private ImageButton buttonDeplierPJ;
	private ImageButton buttonReplierPJ;
	
	/**
	 * Kept so that enregistrerPiecesJointes can dismiss the destination chooser once a choice is
	 * made.
	 */
	private AlertDialog oAlertDialogPiecesJointes;
	/**
	 * Attachments chosen in clicPJ; this must stay set until the download or the Drive save reads
	 * it, including the save started later from onResume.
	 */
	private ArrayList<Fichier> aoPJForDl;  //PJ à download
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_mailsdetail);
        
        linearLayoutCc = (LinearLayout) findViewById(R.id.linearLayoutCc);
        linearLayoutCci = (LinearLayout) findViewById(R.id.linearLayoutCci);
        textViewFrom = (TextView) findViewById(R.id.textViewFrom);
        textViewTo = (TextView) findViewById(R.id.textViewTo);
        textViewCc = (TextView) findViewById(R.id.textViewCc);
        textViewCci = (TextView) findViewById(R.id.textViewCci);
        textViewObjet = (TextView) findViewById(R.id.textViewObjet);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        textViewNbPJ = (TextView) findViewById(R.id.textViewNbPJ);
        webViewTexte = (WebView) findViewById(R.id.webViewTexte);
        linearLayoutPJ = (LinearLayout) findViewById(R.id.linearLayoutPJ);
        linearLayoutPJListe = (LinearLayout) findViewById(R.id.linearLayoutPJListe);
        buttonDeplierPJ = (ImageButton) findViewById(R.id.buttonDeplierPJ);
        buttonReplierPJ = (ImageButton) findViewById(R.id.buttonReplierPJ);
        
        // getExtras() is read with no null check, so the launching intent must carry an int
        // "index".
        iMailIndex = getIntent().getExtras().getInt("index");
        chargementDonnees(iMailIndex);
	}
    
    @Override
    public void onResume(){
    	super.onResume();
    	
    	// Each flag is cleared before its action starts, so the action runs once per return from
    	// the picker and not again on a later resume.
    	if(Variables.bDeplacerMails){
    		Variables.bDeplacerMails = false;
    		deplacer();
    	}
    	if(Variables.bEnregistrerPJ){
    		Variables.bEnregistrerPJ = false;
    		enregistrerPJDrive();
    	}
    }
    
	/*
	 * Récupération des données
	 */
    private void chargementDonnees(final Integer iIndex) {
    	// Appel dans un thread :
		final ProgressDialog oDial = Fonctions.afficherDialogProgression(MailsDetailActivity.this, "Chargement...");
    	
    	// Loading runs off the UI thread. The list entry is used as it is when already complete;
    	// otherwise the local database copy is tried, and the web service is called only when no
    	// local copy exists.
    	new Thread(new Runnable() {
    		public void run() {
    			
    			try{
    				// Récupération du mail sélectionné :
    				SQLManager oSQLManager = Variables.getSQLManager(MailsDetailActivity.this);
    				// An index outside Variables.aoMails throws an unchecked exception here; only
    				// ExceptionPerso is caught below.
    				Mail oMailItem = Variables.aoMails.get(iIndex);
					
					if(oMailItem.bVersionComplete){
						oMail = oMailItem;
					}
					else{
						Mail oMailComplet = oSQLManager.getMailById(oMailItem.iId);  // Récup. version complète du mail :
						if(oMailComplet == null){
							// chargerMail assigns oMail itself; if it fails, it throws
							// ExceptionPerso and the retry dialog appears.
							chargerMail(iIndex);  // Contact du WS :
						}
						else{
							oMail = oMailComplet;
						}
					}
					
					// Marquage du message comme 'Lu' :
					if(!oMail.bLu){
						// Read marking runs in its own thread so the display does not wait for the
						// web call; its ExceptionPerso is ignored, which leaves the mail marked
						// unread.
						Thread threadMAJ = new Thread(new Runnable() {
				    		public void run() {
								try
								{
									// Set before the call, so the list is asked to reload even
									// when marking fails.
									Variables.bRefreshMails = true;
									marquerLu(iIndex, true);
								}
								catch(ExceptionPerso e0)
								{
									// Rien à faire
								}
							}
						});
						threadMAJ.start();
					}
					
					// Set only after a successful load, so when loading a neighbour fails,
					// iMailIndex still points to the mail on screen.
					iMailIndex = iIndex;
					
					// Affichage du mail :
					runOnUiThread(new Runnable() {
				         public void run() {				        	 
				        	 afficherMail();				        	}
				    });
				}
				catch(final ExceptionPerso e){
					// The index is passed along so that a retry loads the same mail.
					runOnUiThread(new Runnable() {
				         public void run() {
				        	 erreurRecuperation(e.getMessage(), ACTION_LOAD, iIndex);
				         	}
					});
				}
								
				// Arrêt dialogue :
				runOnUiThread(new Runnable() {
			         // Reached after both the success path and the ExceptionPerso path, so the
			         // progress dialog is closed in either case.
			         public void run() {
			        	 Fonctions.cacherDialogProgression(oDial);
			         	}
				});
    		}
    	}).start();
    }
    
    /*
     * Erreur reccupération
     */
    private void erreurRecuperation(String sMessage, final int iAction) {
    	// Only ACTION_LOAD uses an index, so the other actions pass null.
    	erreurRecuperation(sMessage, iAction, null);
    }
    
    private void erreurRecuperation(String sMessage, final int iAction, final Integer iIndex) {
    	
    	Fonctions.afficherDialogConfirmation(sMessage, 
        		new Runnable(){// Action sur "Oui"
        	        public void run() {
        	        	// Reruns the action named by iAction; for ACTION_LOAD the same index is
        	        	// retried.
        	        	switch(iAction){
        	        		case ACTION_LOAD : chargementDonnees(iIndex); break;
        	        		case ACTION_SUPPRIMER : supprimer(); break;
        	        		case ACTION_MARQUER_NONLU : marquerNonLu(); break;
        	        		case ACTION_DEPLACER : deplacer(); break;
        	        		case ACTION_ENREGISTRERPJDRIVE : enregistrerPJDrive(); break;
        	        		case ACTION_RESTAURER : restaurer(); break;
        	        	}
        	        }
        		},
        		new Runnable(){// Action sur "Non"
        	        public void run() {
        	        	// Cancelling a failed load closes the activity only when the failed index
        	        	// is the one held in iMailIndex, as on the first load from onCreate; a
        	        	// failed previous/next load leaves the current mail on screen.
        	        	if(iAction==ACTION_LOAD && iIndex==iMailIndex){//si le problème intervient lors du chargement, on revient à la liste
        	        		finish();
        	        	}
        	        }
        		}, 
        		"Recommencer", "Annuler", 
        		MailsDetailActivity.this
        );
    }
    
   
    /*
     * Récupération d'un mail complet
     */
    private void chargerMail(Integer iIndex) throws ExceptionPerso {
    	try{
    		Mail oMailItem = Variables.aoMails.get(iIndex);
			// Assigns oMail directly instead of returning the mail; the caller reads oMail
			// afterwards.
			oMail = WebServices.getMailById(MailsDetailActivity.this, Variables.getToken(MailsDetailActivity.this), oMailItem.iId);
		}
    	catch(ExceptionPerso e){
			// ExceptionPerso is passed on unchanged so that chargementDonnees can offer a retry.
			throw e;
		}
    }
   
    /*
     * Affichage du mail en cours
     */
    private void afficherMail(){
    	// Déplier/replier PJ :
    	clicReplierPJ(null);
    	
    	// Header :
    	textViewFrom.setText(oMail.getExpediteur(2));
    	
    	String sTo = oMail.getDestinataires(1, WebServices.DEST_TO, ",");
    	if(sTo.equals("")){
    		sTo = "Inconnu";
    	}
    	textViewTo.setText(sTo);
    	
    	if(oMail.aoCc.size()>0){
    		linearLayoutCc.setVisibility(View.VISIBLE);
    		textViewCc.setText(oMail.getDestinataires(1, WebServices.DEST_CC, ","));
    	}
    	else{
    		linearLayoutCc.setVisibility(View.GONE);
    	}
    	
    	// The BCC row appears only when iType is 2 and aoCci is not empty; for any other type it
    	// stays hidden even if aoCci has entries.
    	if(oMail.iType==2 && oMail.aoCci.size()>0){
    		linearLayoutCci.setVisibility(View.VISIBLE);
    		textViewCci.setText(oMail.getDestinataires(1, WebServices.DEST_CCI, ","));
    	}
    	else{
    		linearLayoutCci.setVisibility(View.GONE);
    	}
    	
    	if(oMail.sObjet.equals("")){
    		textViewObjet.setText("<Aucun objet>");
    	}
    	else{
    		textViewObjet.setText(oMail.sObjet);
    	}
        
    	textViewDate.setText(oMail.getDateFormatee(0));
    	
    	// Corps du mail :
    	webViewTexte.loadDataWithBaseURL(null, oMail.sHtml, "text/html", "utf-8", "about:blank");
    	
    	// Pièces jointes :
        if(oMail.iNbPiecesJointes > 0){
        	linearLayoutPJ.setVisibility(View.VISIBLE);
        	
        	// Libellé :
            String sLibelle = oMail.iNbPiecesJointes.toString();
            // Example: 3 attachments gives "3 pièces jointes"; 1 gives "1 pièce jointe".
            sLibelle+=(oMail.iNbPiecesJointes>1)?" pièces jointes":" pièce jointe"; 
            textViewNbPJ.setText(sLibelle);          
           
            // Liste des PJ :
            linearLayoutPJListe.removeAllViews();
            
            // The buttons are built from a separate list so that the synthetic "save all" entry is
            // never added to oMail.aoPJ.
            ArrayList<Fichier> oFichiers = new ArrayList<Fichier>();
            
            // Bouton 'Télécharger tout' :
            if(oMail.iNbPiecesJointes>1){
	            // Synthetic entry with id -1: it gets the button_all_pj layout, and clicPJ treats
	            // a negative id as "all attachments". Example: 3 attachments produce 4 buttons,
	            // the first one saving all three.
	            oFichiers.add(new Fichier(-1, null, "Enregistrer toutes les pièces jointes", null, null, "", Fichier.ORIGINE_PJ));
            }
            
            oFichiers.addAll(oMail.aoPJ);
            
            // Traitement :
        	for(Fichier oFichier : oFichiers){
        		int iRessourceId = (oFichier.iId<0)?R.layout.button_all_pj:R.layout.button_pj;
        		Button button = (Button) getLayoutInflater().inflate(iRessourceId, null);
        		button.setText(oFichier.sFilename);
        		// The file id is stored as the tag; clicPJ reads it back as an Integer to find the
        		// attachment.
        		button.setTag(oFichier.iId);
        		button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) { 
                    	clicPJ(view);
                    }
                });
        		linearLayoutPJListe.addView(button);
        	}
        }
        else{
        	linearLayoutPJ.setVisibility(View.GONE);
        }
        
        // Récupérations précédent/suivant potentiels :
        bPrecedent = Variables.getMailByIndex(iMailIndex-1)!=null;
        bSuivant = Variables.getMailByIndex(iMailIndex+1)!=null;
        
        // Makes the system call onPrepareOptionsMenu again, so the enabled state of
        // Précédent/Suivant follows the new bPrecedent and bSuivant.
        invalidateOptionsMenu();//refresh menu
    }
    
    /*
     * Marquage 'Lu'
     */
    private void marquerLu(Integer iIndex, boolean bLu) throws ExceptionPerso {
    	// The web call, the unread counter and the local flags all follow bLu.
    	try{
    		// Marquage back-end :
        	ArrayList<Mail> oMails = new ArrayList<Mail>();
        	oMails.add(oMail);
            // The server is updated first; if it throws, the unread count and the local flags keep
            // their old values.
            WebServices.setMailsLus(MailsDetailActivity.this, Variables.getToken(MailsDetailActivity.this), oMails, bLu);

            // Compares the old oMail.bLu with the target before it is overwritten below, so the
            // count changes only when the state changes. Example: marking an unread mail read
            // lowers iNbMailsNonLus by one; marking a read mail read leaves it unchanged.
            if(!oMail.bLu && bLu){
            	Variables.bMAJNbMailsNonLus = true;
            	Variables.iNbMailsNonLus--;
            }
            else if(oMail.bLu && !bLu){
            	Variables.bMAJNbMailsNonLus = true;
            	Variables.iNbMailsNonLus++;
            }
            
            // Both the list entry and oMail are updated because they can be separate objects when
            // the full version came from the database or the web service.
            Mail oMailItem = Variables.aoMails.get(iIndex);
        	oMailItem.bLu = bLu;
        	oMail.bLu = bLu;
        	
        	// MAJ DB locale :
        	Variables.getSQLManager(MailsDetailActivity.this).setMailLu(oMail);
    	}
    	catch(ExceptionPerso e){
    		throw e;
    	}
    }
    
    private void marquerNonLu(){
    	// Appel dans un thread :
		final ProgressDialog oDial = Fonctions.afficherDialogProgression(MailsDetailActivity.this, "Chargement...");
    	
    	new Thread(new Runnable() {
    		public void run() {				
    			try{
    				// Uses the mail on screen; on success the activity closes and returns to the
    				// list.
    				marquerLu(iMailIndex, false);
    				finish();  // Retour à la liste
    			}
				catch(final ExceptionPerso e){
					runOnUiThread(new Runnable() {
				         public void run() {
				        	 erreurRecuperation(e.getMessage(), ACTION_MARQUER_NONLU);
				         	}
					});
				}
								
				// Arrêt dialogue :
				runOnUiThread(new Runnable() {
			         public void run() {
			        	 Fonctions.cacherDialogProgression(oDial);
			         	}
				});
    		}
    	}).start();
    }
    
    /*
     * Déplacer
     */
    private void deplacer(){
    	// Appel dans un thread :
		final ProgressDialog oDial = Fonctions.afficherDialogProgression(MailsDetailActivity.this, "Déplacement en cours...");
    	
    	new Thread(new Runnable() {
    		public void run() {
				try{
					ArrayList<Mail> aoMails = new ArrayList<Mail>();
					aoMails.add(oMail);
					// The destination is the folder stored in Variables.oDossierPourDeplacement by
					// the picker, so it must be set when onResume calls deplacer.
					WebServices.deplacerMails(MailsDetailActivity.this, Variables.getToken(MailsDetailActivity.this), aoMails, Variables.oDossierPourDeplacement.iId);
					
					// An unread mail that leaves the current folder lowers the unread count by
					// one.
					if(!oMail.bLu){
						Variables.iNbMailsNonLus--;
						Variables.bMAJNbMailsNonLus = true;
					}
					// Checked against oMail before the removal; when this mail is the one recorded
					// in Variables.iIdDernierMail, majIdDernierMail is called once the mail is
					// gone from the list.
					boolean bDernierMail = oMail.iId.equals(Variables.iIdDernierMail);
		        	// The cast selects List.remove(int index); passing the Integer would call
		        	// remove(Object) and look for an equal element instead.
		        	Variables.aoMails.remove((int) iMailIndex);
					if(bDernierMail){
						Variables.majIdDernierMail();
					}
					Variables.bRefreshMails = true;
					
					// Confirmation :
					runOnUiThread(new Runnable() {
				         public void run() {				        	 
				        	 // The one-argument confirmationAction closes the activity when its
				        	 // dialog ends.
				        	 confirmationAction("Le message a été déplacé avec succès.");
				         	}
					});
					
				}
				catch(final ExceptionPerso e){
					runOnUiThread(new Runnable() {
				         public void run() {
				        	 erreurRecuperation(e.getMessage(), ACTION_DEPLACER);
				         	}
					});
				}
				
				// Arrêt dialogue :
				runOnUiThread(new Runnable() {
			         public void run() {
			        	 Fonctions.cacherDialogProgression(oDial);
			         	}
				});
    		}
    	}).start();
    }
    
    /*
     * Menu
     */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mailsdetail, menu);
        
        // Masquage de certains boutons :
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Items are removed according to the folder the list is showing, so the available actions
        // depend on that folder's flags.
        Dossier oDossier = Variables.oDossierSelected;
        
        if(oDossier.bBrouillons){
        	// Pas de réponse / transférer dans le dossier brouillons !
        	menu.removeItem(R.id.menuRepondre);
        	menu.removeItem(R.id.menuRepondreTous);
        	menu.removeItem(R.id.menuTransferer);
        }
        
        if(!oDossier.bCorbeille){
        	// Option restaurer si et seulement si le mail est actuellement dans la corbeille
        	menu.removeItem(R.id.menuRestaurer);
        }
        
        if(!oDossier.bRecus && !oDossier.bDossierPerso && !oDossier.bEnvoyes){
        	// Option déplacer si et seulement si le mail est actuellement dans les reçus, dossier perso ou envoyés
        	menu.removeItem(R.id.menuDeplacer);
        }
        
        if(!oDossier.bRecus && !oDossier.bDossierPerso){
        	// Option 'marquer non lu' si et seulement si le mail est actuellement dans les reçus ou dossier perso
        	menu.removeItem(R.id.menuMarquerNonLu);
        }
        
        return true;
    }
	
	// Activation/désactivation Précédent/Suivant :
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Neither item is removed in onCreateOptionsMenu, so both are found whatever the folder.
	    MenuItem menuItemPrecedent = menu.findItem(R.id.menuPrecedent);
	    MenuItem menuItemSuivant = menu.findItem(R.id.menuSuivant);

	    Fonctions.setEnableMenuItem(menuItemPrecedent, bPrecedent);	    
	    Fonctions.setEnableMenuItem(menuItemSuivant, bSuivant);
	    
	    return true;
	}
	
    
   	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	   
	   switch (item.getItemId()) {
			case android.R.id.home:
				// app icon in action bar clicked; goto parent activity.
		    	this.finish();//revient à la liste
				return true;
			case R.id.menuRepondre:		
				Intent intentRepondre = new Intent(this, MailsNouveauActivity.class);
				// The composer receives the mail through the shared Variables.oMail and the mode
				// through the "sType" extra.
				Variables.oMail = oMail;
				Bundle oBundle1 = new Bundle();
				oBundle1.putString("sType", "repondre");
				intentRepondre.putExtras(oBundle1);
				this.startActivity(intentRepondre);
				return true;
			case R.id.menuRepondreTous:		
				Intent intentRepondreTous = new Intent(this, MailsNouveauActivity.class);
				Variables.oMail = oMail;
				Bundle oBundle2 = new Bundle();
				oBundle2.putString("sType", "repondretous");
				intentRepondreTous.putExtras(oBundle2);
				this.startActivity(intentRepondreTous);
				return true;
			case R.id.menuTransferer:		
				Intent intentTransferer = new Intent(this, MailsNouveauActivity.class);
				Variables.oMail = oMail;
				Bundle oBundle3 = new Bundle();
				oBundle3.putString("sType", "transferer");
				intentTransferer.putExtras(oBundle3);
				this.startActivity(intentTransferer);
				return true;
			case R.id.menuRestaurer:
				// No action is given for refusal; restaurer starts only after confirmation.
				Fonctions.afficherDialogConfirmation("Etes-vous certain de vouloir restaurer ce message ?", 
						new Runnable(){// Action sur "Oui"
				        	public void run() {
				        		restaurer();
				        	}
						},
						null,
						MailsDetailActivity.this
				);
				return true;
			case R.id.menuSupprimer:		
				// In the trash, deletion is permanent; elsewhere the mail moves to the trash.
				// supprimer reads the same bCorbeille flag.
				Fonctions.afficherDialogConfirmation((Variables.oDossierSelected.bCorbeille)?"Etes-vous certain de vouloir supprimer définitivement ce message ?":"Etes-vous certain de vouloir déplacer ce message dans la corbeille ?", 
						new Runnable(){// Action sur "Oui"
				        	public void run() {
				        		supprimer();
				        	}
						},
						null,
						MailsDetailActivity.this
				);
				return true;
			case R.id.menuMarquerNonLu : 
				marquerNonLu();
				return true;
			case R.id.menuDeplacer : 
				// Sélection des dossiers pour déplacer
				Intent intent = new Intent(this, DossiersActivity.class);
				Bundle oBundle4 = new Bundle();
				// The move itself runs when this activity resumes with Variables.bDeplacerMails
				// set.
				oBundle4.putInt("iType", DossiersActivity.TYPE_DEPLACER_MAILS);
				intent.putExtras(oBundle4);		
				startActivity(intent);
				return true;
			case R.id.menuPrecedent : 
				// The neighbour loads only if getMailByIndex finds one; iMailIndex changes only
				// once that load succeeds.
				Integer iMailIndexPrecedent = iMailIndex - 1;
				if(Variables.getMailByIndex(iMailIndexPrecedent) != null){
					chargementDonnees(iMailIndexPrecedent);
				}
				return true;
		   case R.id.menuSuivant : 
			   Integer iMailIndexSuivant = iMailIndex + 1;
			   if(Variables.getMailByIndex(iMailIndexSuivant) != null){
				   chargementDonnees(iMailIndexSuivant);
			   }
			   return true;
		}
	   	// Items not handled above also return true.
	   	return true;
	} 
   	
   	private void supprimer(){
    	// Appel dans un thread :
		final ProgressDialog oDial = Fonctions.afficherDialogProgression(MailsDetailActivity.this, "Suppression en cours...");
    	
    	new Thread(new Runnable() {
    		public void run() {
				try{
					// Read from the selected folder at the moment of the call, matching the text
					// of the confirmation dialog.
					boolean bDefinitif = Variables.oDossierSelected.bCorbeille;
					ArrayList<Mail> aoMails = new ArrayList<Mail>();
					aoMails.add(oMail);
					WebServices.supprimerMails(MailsDetailActivity.this, Variables.getToken(MailsDetailActivity.this), aoMails, bDefinitif);
					
					if(!oMail.bLu){
						Variables.iNbMailsNonLus--;
						Variables.bMAJNbMailsNonLus = true;
					}
					boolean bDernierMail = oMail.iId.equals(Variables.iIdDernierMail);
		        	Variables.aoMails.remove((int) iMailIndex);
					if(bDernierMail){
						Variables.majIdDernierMail();
					}
					
					// Confirmation :
					runOnUiThread(new Runnable() {
				         public void run() {				        	 
				        	 confirmationAction("Suppression enregistrée");
				         	}
					});
					
				}
				catch(final ExceptionPerso e){
					runOnUiThread(new Runnable() {
				         public void run() {
				        	 erreurRecuperation(e.getMessage(), ACTION_SUPPRIMER);
				         	}
					});
				}
				
				// Arrêt dialogue :
				runOnUiThread(new Runnable() {
			         public void run() {
			        	 Fonctions.cacherDialogProgression(oDial);
			         	}
				});
    		}
    	}).start();
    }
   	
   	/*
     * Restauration
     */
    private void restaurer(){
    	// Appel dans un thread :
		final ProgressDialog oDial = Fonctions.afficherDialogProgression(MailsDetailActivity.this, "Restauration en cours...");
    	
    	new Thread(new Runnable() {
    		public void run() {
				try{
					ArrayList<Mail> aoMails = new ArrayList<Mail>();
					aoMails.add(oMail);
					// Restoring removes the mail from the current list as deletion does, with the
					// same unread-count and last-id updates.
					WebServices.restaurerMails(MailsDetailActivity.this, Variables.getToken(MailsDetailActivity.this), aoMails);
					
					if(!oMail.bLu){
						Variables.iNbMailsNonLus--;
						Variables.bMAJNbMailsNonLus = true;
					}
					boolean bDernierMail = oMail.iId.equals(Variables.iIdDernierMail);
		        	Variables.aoMails.remove((int) iMailIndex);
					if(bDernierMail){
						Variables.majIdDernierMail();
					}
									
					// Confirmation :
					runOnUiThread(new Runnable() {
				         public void run() {				        	 
				        	 confirmationAction("Restauration enregistrée");
				         	}
					});
					
				}
				catch(final ExceptionPerso e){
					runOnUiThread(new Runnable() {
				         public void run() {
				        	 erreurRecuperation(e.getMessage(), ACTION_RESTAURER);
				         	}
					});
				}
				
				// Arrêt dialogue :
				runOnUiThread(new Runnable() {
			         public void run() {
			        	 Fonctions.cacherDialogProgression(oDial);
			         	}
				});
    		}
    	}).start();
    }
    
    /*
     * Pièces jointes
     */
    
    public void clicDeplierPJ(View view){
    	// clicDeplierPJ and clicReplierPJ only toggle visibility and never read view, so
    	// afficherMail can call clicReplierPJ(null) to start with the list collapsed.
    	buttonDeplierPJ.setVisibility(View.GONE);
    	buttonReplierPJ.setVisibility(View.VISIBLE);
    	linearLayoutPJListe.setVisibility(View.VISIBLE);
    }
    
    public void clicReplierPJ(View view){
    	buttonDeplierPJ.setVisibility(View.VISIBLE);
    	buttonReplierPJ.setVisibility(View.GONE);
    	linearLayoutPJListe.setVisibility(View.GONE);
    }
    
    public void clicPJ(View view){
    	// Tag set in afficherMail; -1 marks the "save all" button.
    	Integer iIdFichier = (Integer) view.getTag();
    	
    	String sTitre = "";
    	Fichier oFichier = null;
    	
    	if(iIdFichier<0){ // Téléchargement global
    		sTitre = "Où voulez-vous enregistrer les pièces jointes ?";
    		// This is the mail's own aoPJ list, not a copy.
    		aoPJForDl = oMail.aoPJ;
    	}
    	else{ // PJ individuelle
    		oFichier = oMail.getPJById(iIdFichier);
    		sTitre = "Où voulez-vous enregistrer le fichier '"+oFichier.sFilename+"' ?";
    		aoPJForDl = new ArrayList<Fichier>();
    		aoPJForDl.add(oFichier);
    	}
    	
    	// Visionnage d'un popup pour savoir où enregistrer :
    	CharSequence[] listeBoutons = null;
    	
    	// The third choice is offered only for a single file that is an APK or can be opened; with
    	// "save all", oFichier stays null and only two choices appear.
    	if(oFichier!=null && oFichier.isAPK()) { // APK
    		listeBoutons = new CharSequence[3];
    		listeBoutons[2] = "Sur l'appareil (puis installer)";
    	}
    	else if(oFichier!=null && oFichier.isOuvrable()) {
    		listeBoutons = new CharSequence[3];
    		listeBoutons[2] = "Sur l'appareil (puis ouvrir)";
    	}
    	else{ // fichier standard
    		listeBoutons = new CharSequence[2];
    	}
    	// The order matters: enregistrerPiecesJointes maps 0 to Drive, 1 to the device, and 2 to
    	// the device and then open.
    	listeBoutons[0] = "Dans Drive";
    	listeBoutons[1] = "Sur l'appareil";
    	
    	AlertDialog.Builder oAlertDialog = new AlertDialog.Builder(this);
    	oAlertDialog.setTitle(sTitre);
    	oAlertDialog.setItems(listeBoutons, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	        enregistrerPiecesJointes(dialog, item);
    	    }
    	});
    	oAlertDialogPiecesJointes = oAlertDialog.create();
    	oAlertDialogPiecesJointes.show();
    }
        
    public void enregistrerPiecesJointes(DialogInterface dialog, final int item){
    	oAlertDialogPiecesJointes.dismiss();
    	
    	// Choosing Drive opens a folder picker; the save itself runs in onResume once
    	// Variables.bEnregistrerPJ is set.
    	if(item==0){ // Drive
    		Intent intent = new Intent(this, DossiersDriveActivity.class);
    		Bundle oBundle1 = new Bundle();
    		// Saving happens when this activity resumes with Variables.bEnregistrerPJ set.
    		oBundle1.putInt("iType", DossiersDriveActivity.TYPE_CHOIX_DOSSIER);
    		intent.putExtras(oBundle1);
    		startActivity(intent);
    	}
    	
    	if(item==1 || item==2){ // appareil (et ouverture/installation auto)
    		final ProgressDialog oProgressDialog = new ProgressDialog(MailsDetailActivity.this);
            oProgressDialog.setMessage("Téléchargement...");
            oProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		// Back cannot dismiss the dialog; only its "Annuler" button acts, by setting the
    		// shared stop flag.
    		oProgressDialog.setCancelable(false); // Non annulable
    		
    		oProgressDialog.setButton("Annuler", new DialogInterface.OnClickListener() { 
    		    public void onClick(DialogInterface dialog, int which) { 
    		    	// Sets the shared flag Fonctions.bStopperThreadDl; it is reset to false below
    		    	// before the thread starts, so an earlier cancel does not affect a new
    		    	// download.
    		    	Fonctions.bStopperThreadDl = true;
    		    } 
    		});
    		
    		oProgressDialog.show();
    		// The dialog is shared through Fonctions.oProgressDialog while downloading and cleared
    		// at the end.
    		Fonctions.oProgressDialog = oProgressDialog;
    		Fonctions.bStopperThreadDl = false;
    		
    		Thread dlThread = new Thread(new Runnable() {
      			public void run() {
                	try {
      				
      					// Files download one after another; an ExceptionPerso ends the loop and
      					// skips the remaining files.
      					for(Fichier oFichier : aoPJForDl){
      						// Copied to a final local so that the UI runnable can show the name.
      						final String sNom = oFichier.sFilename;
      						
      						runOnUiThread(new Runnable() {
      					         public void run() {
      					        	 oProgressDialog.setMessage("Téléchargement : "+sNom);
      					         }
      						});
      						
      						File file = Fonctions.downloadPJ(oFichier, MailsDetailActivity.this);
      						
      						// With choice 2, each downloaded file is opened through ACTION_VIEW
      						// with its MIME type; ActivityNotFoundException means no installed app
      						// handles that type.
      						if(item==2){
	      						Intent intent = new Intent(); 
	      						intent.setAction(android.content.Intent.ACTION_VIEW); 
	      						intent.setDataAndType(Uri.fromFile(file), oFichier.getMimeType());
	      						try{
	      							startActivity(intent);
	      						}
	      						catch (ActivityNotFoundException oException) { 
	      							runOnUiThread(new Runnable() {
	      						         public void run() {
	      						        	 Fonctions.afficherDialog("Aucune application n'a été trouvée pour ouvrir ce type de fichier.", MailsDetailActivity.this);
	      						         }
	      							});
	      						}
      						}
      					}
                    } 
                    catch (final ExceptionPerso e) {
                    	// Only exceptions without a code are shown; those with iCode set end with
                    	// no message.
                    	if(e.iCode==null){
	                    	runOnUiThread(new Runnable() {
	    				         public void run() {
	    				        	 Fonctions.afficherDialog(e.getMessage(), MailsDetailActivity.this);
	    				         }
	    					});
                    	}
                    }
          			
      				// Runs after success or ExceptionPerso, closing the dialog and clearing the
      				// shared reference.
      				runOnUiThread(new Runnable() {
      			         public void run() {
      			        	 Fonctions.cacherDialogProgression(oProgressDialog);
      			        	 Fonctions.oProgressDialog = null;
      			         }
      				});
      			}
      		});
            dlThread.start();
    	}    	
    }
    
    private void enregistrerPJDrive(){
    	// Appel dans un thread :
		final ProgressDialog oDial = Fonctions.afficherDialogProgression(MailsDetailActivity.this, "Enregistrement en cours...");
    	
    	new Thread(new Runnable() {
    		public void run() {
				try{
					// Uses aoPJForDl from clicPJ and the folder left in
					// Variables.oDossierDrivePourPJ by the picker; both must be set when onResume
					// gets here.
					WebServices.enregistrerPJ(MailsDetailActivity.this, Variables.getToken(MailsDetailActivity.this), aoPJForDl, Variables.oDossierDrivePourPJ.iId);
					// Worked out before aoPJForDl is cleared. Example: 1 file gives the singular
					// message; 2 give the plural one.
					String sMessage = (aoPJForDl.size()<=1)?"La pièce jointe a été enregistrée avec succès.":"Les pièces jointes ont été enregistrées avec succès.";
					
					// Cleared only on success; after a failure both remain, so "Recommencer" sends
					// the same selection to the same folder.
					aoPJForDl = null;
					Variables.oDossierDrivePourPJ = null;
					
					// Confirmation :
					final String sMessageFinal = sMessage;
					runOnUiThread(new Runnable() {
				         public void run() {				        	 
				        	 // false keeps the mail on screen after the save.
				        	 confirmationAction(sMessageFinal, false);
				         	}
					});
					
				}
				catch(final ExceptionPerso e){
					runOnUiThread(new Runnable() {
				         public void run() {
				        	 erreurRecuperation(e.getMessage(), ACTION_ENREGISTRERPJDRIVE);
				         	}
					});
				}
				
				// Arrêt dialogue :
				runOnUiThread(new Runnable() {
			         public void run() {
			        	 Fonctions.cacherDialogProgression(oDial);
			         	}
				});
    		}
    	}).start();
    }
		
	private void confirmationAction(String sMessage){
		confirmationAction(sMessage, true);
	}
    
    /**
     * The dialog's callback closes the activity only when bFinish is true; the one-argument
     * overload passes true.
     */
    private void confirmationAction(String sMessage, final boolean bFinish){
		Fonctions.afficherDialog(sMessage, MailsDetailActivity.this,
			new Runnable() {
	      		public void run() {
	      			if(bFinish){
	      				finish();//retour à la liste des mails
	      			}                
	      		}
	      	}
		);
    }

	@Override
	public void onPause() {
		// Every exit from the detail view asks the list to reload, including after deletion and
		// restoring, which do not set this flag themselves.
		Variables.bRefreshMails = true;
	    super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
