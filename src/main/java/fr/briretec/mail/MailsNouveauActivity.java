/*
 * Drives the screen for writing a new mail, a reply, a reply-to-all or a forward, chosen from the
 * "sType" intent extra. onCreate prefills the recipients, subject and attachments from the mail
 * left in Variables.oMail. A background thread then fetches the sender accounts and the original
 * message text, and these are put into the spinner and the WebView on the UI thread. The contact
 * and drive-file pickers are separate activities that hand back their picks through shared
 * Variables lists and flags, which onResume reads. Sending builds a Mail from the fields and posts
 * it from a background thread, with a retry dialog on failure.
 */
package fr.briretec.mail;

import ObdaRio.Compte;
import ObdaRio.Contact;
import ObdaRio.ExceptionPerso;
import ObdaRio.Fichier;
import ObdaRio.Fonctions;
import ObdaRio.Mail;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Map;

public class MailsNouveauActivity extends Activity
{
	/**
	 * Tells erreurRecuperation which operation to run again when the user picks retry.
	 */
	private static final int ACTION_LOAD = 0;
	private static final int ACTION_ENVOYER = 1;
	
	/**
	 * Compose modes. An sType extra that matches none of the four strings leaves iType at its
	 * default 0, which is TYPE_NOUVEAU.
	 */
	private static final int TYPE_NOUVEAU = 0;
	private static final int TYPE_REPONDRE = 1;
	private static final int TYPE_REPONDRETOUS = 2;
	private static final int TYPE_TRANSFERER = 3;
	
	/**
	 * Which recipient field a contact pick fills. It is kept in iTypeAjoutContacts while the
	 * contacts screen is open.
	 */
	private static final int TO = 0;
	private static final int CC = 1;
	private static final int CCI = 2;
	
	private String sMessage;
	private String sMsgOriginal;
	/**
	 * Attachments of the mail being written. Each attachment button added in ajouterPJ carries the
	 * matching Fichier as its tag.
	 */
	private ArrayList<Fichier> aoPJ;
	private Mail oMailOrigine;
	private int iIdCompte;
	private Integer iWebViewHeight = null;
	private int iType, iTypeAjoutContacts;
	
	/**
	 * Id of the div that wraps the original message in remplirWebView.
	 */
	private static final String CONTENEUR_ID = "conteneur_4gdvf54gsd23fg4deb2sdgvzsd2fgd24bh4dzhjkf24";
	
	private ScrollView scrollView;
	private Spinner spinnerFrom;
	private EditText editTextTo, editTextCc, editTextCci, editTextObjet, editTextMessage;
	private LinearLayout linearLayoutMsgOriginal, linearLayoutPiecesJointes;
	private CheckBox checkBoxMsgOriginal;
	private WebView webViewMsgOriginal;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_mailsnouveau);
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		spinnerFrom = (Spinner) findViewById(R.id.spinnerFrom);
		editTextTo = (EditText) findViewById(R.id.editTextTo);
		editTextCc = (EditText) findViewById(R.id.editTextCc);
		editTextCci = (EditText) findViewById(R.id.editTextCci);
		editTextObjet = (EditText) findViewById(R.id.editTextObjet);
		editTextMessage = (EditText) findViewById(R.id.editTextMessage);
		linearLayoutMsgOriginal = (LinearLayout) findViewById(R.id.linearLayoutMsgOriginal);
		checkBoxMsgOriginal = (CheckBox) findViewById(R.id.checkBoxMsgOriginal);
		webViewMsgOriginal = (WebView) findViewById(R.id.webViewMsgOriginal);
		linearLayoutPiecesJointes = (LinearLayout) findViewById(R.id.linearLayoutPiecesJointes);
		
		// Shows or hides the original message under the draft. At send time, envoyerMail also
		// reads this checkbox to decide whether the original is included.
		checkBoxMsgOriginal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					webViewMsgOriginal.setVisibility(View.VISIBLE);
				}
				else
				{
					webViewMsgOriginal.setVisibility(View.GONE);
				}
			}
		});
		
		// Assumes the launching intent carries an sType extra. The ifs are independent, so at most
		// one of them matches.
		String sType = getIntent().getExtras().getString("sType");
		
		if (sType.equals("nouveau"))
			this.iType = TYPE_NOUVEAU;
		if (sType.equals("repondre"))
			this.iType = TYPE_REPONDRE;
		if (sType.equals("repondretous"))
			this.iType = TYPE_REPONDRETOUS;
		if (sType.equals("transferer"))
			this.iType = TYPE_TRANSFERER;
		
		// aoPJ must exist before the switch, because ajouterPJ adds to it in the reply and forward
		// cases.
		this.aoPJ = new ArrayList<Fichier>();
		this.oMailOrigine = null;
		
		switch (this.iType)
		{
			case TYPE_NOUVEAU:
				linearLayoutMsgOriginal.setVisibility(View.GONE);
				webViewMsgOriginal.setVisibility(View.GONE);
				break;
			case TYPE_REPONDRE:
				// The mail to answer is handed over through the shared Variables.oMail, which is
				// set back to null once it has been copied here.
				oMailOrigine = Variables.oMail;
				editTextTo.setText(oMailOrigine.sReplyTo);
				editTextObjet.setText("Re: " + oMailOrigine.sObjet);
				iIdCompte = oMailOrigine.oCompte.iId;
				
				if (oMailOrigine.aoPJ.size() > 0)
				{
					// copie des PJ -> pour modifier les PJ du mail avec les PJ à joindre au futur mail, sans tout perdre
					Variables.aoFichiersSelectionnes = new ArrayList<Fichier>();
					Variables.aoFichiersSelectionnes.addAll(oMailOrigine.aoPJ);
					ajouterPJ();
				}
				
				Variables.oMail = null;
				break;
			case TYPE_REPONDRETOUS:
				oMailOrigine = Variables.oMail;
				// Example: with sReplyTo "a@x" the field becomes "a@x; " followed by the original
				// To list. An empty reply-to address drops the separator, so the field does not
				// start with "; ".
				String sTo = oMailOrigine.sReplyTo;
				if (!sTo.equals("")) sTo += "; ";
				sTo += oMailOrigine.getDestinataires(2, WebServices.DEST_TO, ";", true);
				editTextTo.setText(sTo);
				editTextCc.setText(oMailOrigine.getDestinataires(2, WebServices.DEST_CC, ";", true));
				editTextObjet.setText("Re: " + oMailOrigine.sObjet);
				iIdCompte = oMailOrigine.oCompte.iId;
				
				if (oMailOrigine.aoPJ.size() > 0)
				{
					// copie des PJ -> pour modifier les PJ du mail avec les PJ à joindre au futur mail, sans tout perdre
					Variables.aoFichiersSelectionnes = new ArrayList<Fichier>();
					Variables.aoFichiersSelectionnes.addAll(oMailOrigine.aoPJ);
					ajouterPJ();
				}
				
				Variables.oMail = null;
				break;
			case TYPE_TRANSFERER:
				oMailOrigine = Variables.oMail;
				// A forward leaves To empty and takes only the subject, the account and the
				// attachments.
				editTextObjet.setText("Fw: " + oMailOrigine.sObjet);
				iIdCompte = oMailOrigine.oCompte.iId;
				
				if (oMailOrigine.aoPJ.size() > 0)
				{
					// copie des PJ -> pour modifier les PJ du mail avec les PJ à joindre au futur mail, sans tout perdre
					Variables.aoFichiersSelectionnes = new ArrayList<Fichier>();
					Variables.aoFichiersSelectionnes.addAll(oMailOrigine.aoPJ);
					ajouterPJ();
				}
				
				Variables.oMail = null;
				break;
		}
		
		// chargement des données
		chargementDonnees();
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Both flags are set while another activity is in front. iTypeAjoutContacts, saved in
		// afficherContacts, says which field the picked contacts go to.
		if (Variables.bAjoutContacts)
		{
			Variables.bAjoutContacts = false;
			remplirChampDestinataire(iTypeAjoutContacts);
		}
		
		// ajouterPJ reads Variables.aoFichiersSelectionnes and empties it before the flag is
		// reset.
		if (Variables.bAjoutPJ)
		{
			ajouterPJ();
			Variables.bAjoutPJ = false;
		}
	}
	
	/**
	 * chargerInfos runs off the UI thread because it calls the web service. The spinner and
	 * WebView are filled only on success. The progress dialog is hidden after the try/catch, so it
	 * goes away on success and on ExceptionPerso alike.
	 */
	private void chargementDonnees()
	{
		final ProgressDialog oDial = Fonctions.afficherDialogProgression(this, "Chargement des comptes...");
		
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					chargerInfos();
					
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// remplissage du spinner
							remplirSpinner();
							// remplissage du webview
							remplirWebView();
						}
					});
				}
				catch (final ExceptionPerso e)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							erreurRecuperation(e.getMessage(), ACTION_LOAD);
						}
					});
				}
				
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// on cache la popup
						Fonctions.cacherDialogProgression(oDial);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Retry runs the failed action again. Cancel closes the screen only after a failed load, so
	 * after a failed send the draft stays open for editing.
	 */
	private void erreurRecuperation(String sErrMsg, final int iAction)
	{
		Fonctions.afficherDialogConfirmation(sErrMsg, new Runnable()
		{
			public void run()
			{
				switch (iAction)
				{
					case ACTION_LOAD:
						chargementDonnees();
						break;
					case ACTION_ENVOYER:
						envoyerMail();
						break;
				}
			}
		}, new Runnable()
		{
			public void run()
			{
				// on ferme l'activité uniquement si l'action est ACTION_LOAD
				if (iAction == ACTION_LOAD)
					finish();
			}
		}, "Recommencer", "Annuler", this);
	}
	
	/**
	 * Runs on the worker thread. iMailOrigineId is null for a new mail. A missing "aoComptes" key
	 * leaves Variables.aoComptes null, and a missing "sMsgOriginal" key gives an empty original
	 * text.
	 */
	private void chargerInfos() throws ExceptionPerso
	{
		try
		{
			Integer iMailOrigineId = (oMailOrigine == null ? null : oMailOrigine.iId);
			
			// on reçoit les infos
			Map<String, Object> data = WebServices.getNewMsgInfo(this, Variables.getToken(this), iMailOrigineId);
			
			Variables.aoComptes = data.containsKey("aoComptes") ? (ArrayList<Compte>) data.get("aoComptes") : null;
			sMsgOriginal = data.containsKey("sMsgOriginal") ? (String) data.get("sMsgOriginal") : "";
		}
		catch (ExceptionPerso e)
		{
			throw e;
		}
	}
	
	/**
	 * The adapter is backed by Variables.aoComptes, so a spinner position is also an index into
	 * that list; envoyerMail relies on this.
	 */
	private void remplirSpinner()
	{
		// remplissage du spinner
		ArrayAdapter<Compte> oAdapterSpinnerFrom = new ArrayAdapter<Compte>(this, android.R.layout.simple_spinner_item, Variables.aoComptes);
		oAdapterSpinnerFrom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFrom.setAdapter(oAdapterSpinnerFrom);
		
		// définit le compte par défaut
		Compte oCompteSel = null;
		
		switch (iType)
		{
			case TYPE_NOUVEAU:
				// trouve le compte par défaut
				for (Compte oCompte : Variables.aoComptes)
				{
					// The first account flagged bDefaut is chosen. With none flagged, no selection
					// is made and the spinner keeps its first item.
					if (oCompte.bDefaut)
					{
						oCompteSel = oCompte;
						break;
					}
				}
				break;
			case TYPE_REPONDRE:
			case TYPE_REPONDRETOUS:
			case TYPE_TRANSFERER:
				// compte du mail sélectionné
				oCompteSel = Variables.getCompteById(iIdCompte);
				break;
		}
		
		if (oCompteSel != null)
		{
			// sélectionne l'élément
			for (int i = 0; i < oAdapterSpinnerFrom.getCount(); i++)
			{
				// Compares the account's sEmail with the text each item gives through toString, so
				// the preselection happens only when those strings are equal.
				if (oCompteSel.sEmail.equals(oAdapterSpinnerFrom.getItem(i).toString()))
				{
					spinnerFrom.setSelection(i);
					break;
				}
			}
		}
	}
	
	private void remplirWebView()
	{
		String sContenu = "<div id=\"" + CONTENEUR_ID + "\">" + sMsgOriginal + "</div>";
		
		// JavaScript is turned off before the received HTML is loaded.
		webViewMsgOriginal.getSettings().setJavaScriptEnabled(false);
		
		webViewMsgOriginal.loadDataWithBaseURL("https://api.mailservice.example/", sContenu, "text/html", "UTF-8", "");
	}
	
	public void clicButtonTo(View v)
	{
		afficherContacts(TO);
	}
	public void clicButtonCc(View v)
	{
		afficherContacts(CC);
	}
	public void clicButtonCci(View v)
	{
		afficherContacts(CCI);
	}
	
	private void afficherContacts(int iType)
	{
		// The chosen field is stored before the contacts screen starts, because the picks come
		// back only later, through onResume.
		iTypeAjoutContacts = iType;
		
		Intent intent = new Intent(this, ContactsActivity.class);
		
		// mode ajout multiple de contacts
		Bundle b = new Bundle();
		b.putInt("iType", ContactsActivity.TYPE_AJOUTER);
		intent.putExtras(b);
		
		startActivity(intent);
	}
	
	/**
	 * Merges Variables.aoContactsSelectionnes into the chosen field without repeating addresses;
	 * the default branch falls back to To. Example: a field holding "a@x" with picks a@x and b@y
	 * ends up with a@x and b@y. A pick repeated within the selection is also kept once, because
	 * each added contact joins aoContacts before the next check.
	 */
	private void remplirChampDestinataire(int iType)
	{
		// détermine le champ en fonction du TYPE
		EditText editText = null;
		switch (iType)
		{
			case TO:
				editText = editTextTo;
				break;
			case CC:
				editText = editTextCc;
				break;
			case CCI:
				editText = editTextCci;
				break;
			default:
				editText = editTextTo;
				break;
		}
		
		// récupération des adresses du champ
		ArrayList<Contact> aoContacts = Fonctions.getTableauContacts(editText.getText().toString(), ";");
		// ajout des autres
		boolean bTrouve;
		for (Contact oAjout : Variables.aoContactsSelectionnes)
		{
			bTrouve = false;
			for (Contact oContact : aoContacts)
			{
				if (oContact.sEmail.equals(oAjout.sEmail))
					bTrouve = true;
			}
			if (!bTrouve)
				aoContacts.add(oAjout);
		}
		
		editText.setText(Fonctions.getStringContacts(aoContacts, ";"));
	}
	
	/**
	 * Reads the fields on the worker thread, builds the Mail and posts it. Success shows a dialog
	 * whose OK closes the screen; an ExceptionPerso offers a retry through erreurRecuperation.
	 */
	private void envoyerMail()
	{
		final ProgressDialog oDial = Fonctions.afficherDialogProgression(this, "Envoi de l'email...");
		
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Integer iPosFrom = spinnerFrom.getSelectedItemPosition();
					String sTo = editTextTo.getText().toString();
					String sCc = editTextCc.getText().toString();
					String sCci = editTextCci.getText().toString();
					String sObjet = editTextObjet.getText().toString();
					sMessage = editTextMessage.getText().toString();
					Integer iMailOrigineId = (oMailOrigine != null ? oMailOrigine.iId : null);
					// For a new mail the original is never included, whatever the checkbox shows.
					boolean bAfficherMsgOrigine = (oMailOrigine == null ? false : checkBoxMsgOriginal.isChecked());
					
					// The spinner position indexes Variables.aoComptes directly, since that list
					// backs the spinner adapter.
					Compte oCompte = Variables.aoComptes.get(iPosFrom);
					ArrayList<Contact> aoTo = Fonctions.getTableauContacts(sTo, ";");
					ArrayList<Contact> aoCc = Fonctions.getTableauContacts(sCc, ";");
					ArrayList<Contact> aoCci = Fonctions.getTableauContacts(sCci, ";");
					
					Mail oMail = new Mail(oCompte, aoTo, aoCc, aoCci, sObjet, sMessage, aoPJ, iMailOrigineId, bAfficherMsgOrigine);
					
					// envoi de l'email
					WebServices.envoyerMail(MailsNouveauActivity.this, Variables.getToken(MailsNouveauActivity.this), oMail);
					
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							confirmationAction("Message envoyé.");
						}
					});
				}
				catch (final ExceptionPerso e)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							erreurRecuperation(e.getMessage(), ACTION_ENVOYER);
						}
					});
				}
				
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// on cache la popup
						Fonctions.cacherDialogProgression(oDial);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Adds each file picked in Variables.aoFichiersSelectionnes. A file is skipped only when an
	 * already attached file of drive origin has the same id; attachments of other origins are not
	 * compared. The shared list is emptied at the end, which is why onCreate puts a copy of the
	 * original attachments there rather than the original mail's own list.
	 */
	private void ajouterPJ()
	{
		boolean bTrouve;
		// parcours des fichiers du drive sélectionnés
		for (Fichier oFichier : Variables.aoFichiersSelectionnes)
		{
			bTrouve = false;
			// parcours des fichiers déjà ajoutés
			for (Fichier oFichierSel : aoPJ)
			{
				if (oFichierSel.iOrigine.equals(Fichier.ORIGINE_DRIVE))
				{
					if (oFichier.iId.equals(oFichierSel.iId))
					{
						bTrouve = true;
						break;
					}
				}
			}
			
			if (!bTrouve)
			{
				aoPJ.add(oFichier);
				
				// ajout des boutons PJ
				Button oButton = (Button) getLayoutInflater().inflate(R.layout.button_pj, null);
				oButton.setText(oFichier.sFilename);
				// The button's tag holds the file, and clicPJ uses its id and origin to find the
				// attachment to remove.
				oButton.setTag(oFichier);
				oButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						clicPJ(v);
					}
				});
				linearLayoutPiecesJointes.addView(oButton);
			}
		}
		
		// on vide la liste de sélection
		Variables.aoFichiersSelectionnes.clear();
	}
	
	private void clicPJ(final View v)
	{
		// The lookup matches on the id and the origin, since an attachment of the original mail
		// and a drive file may share an id.
		final Fichier oFichierBouton = (Fichier) v.getTag();
		
		Fichier oPJTrouve = null;
		for (Fichier oPJ : aoPJ)
		{
			if (oPJ.iId.equals(oFichierBouton.iId) && oPJ.iOrigine.equals(oFichierBouton.iOrigine))
			{
				oPJTrouve = oPJ;
				break;
			}
		}
		
		final Fichier oPJSuppr = oPJTrouve;
		
		// Removal happens only if the user confirms. The list entry and its button are dropped
		// together, so aoPJ and the buttons stay in step.
		Fonctions.afficherDialogConfirmation("Voulez-vous enlever cette pièce jointe (" + oPJSuppr.sFilename + ") ?",
			new Runnable()
			{
				public void run()
				{
					aoPJ.remove(oPJSuppr);
					linearLayoutPiecesJointes.removeView(v);
				}
			}, null, this);
	}
	
	private void confirmationAction(String sMsg)
	{
		// affichage dialog
		Fonctions.afficherDialog(sMsg, MailsNouveauActivity.this, new Runnable()
		{
			public void run()
			{
				// fermeture de l'activité
				finish();
			}
		});
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mailsnouveau, menu);
		
		// affiche automatiquement la flèche à côté de l'icône de l'application
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				return true;
			
			// The Cc and Cci rows stay hidden until this menu item shows them.
			case R.id.menuCcCci:
				((LinearLayout) findViewById(R.id.linearLayoutCc)).setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.linearLayoutCci)).setVisibility(View.VISIBLE);
				return true;
			
			// The chosen files come back through Variables.aoFichiersSelectionnes and the bAjoutPJ
			// flag, which onResume handles.
			case R.id.menuPJ:
				// vue drive, en mode sélection de fichier
				Intent intent = new Intent(this, DossiersDriveActivity.class);
				
				Bundle b = new Bundle();
				b.putInt("iType", DossiersDriveActivity.TYPE_CHOIX_FICHIER);
				intent.putExtras(b);
				
				startActivity(intent);
				
				return true;
			
			case R.id.menuEnvoyer:
				// on ferme le clavier
				Fonctions.fermerClavier(this, webViewMsgOriginal.getWindowToken());
				
				// Only the To field is required, so a mail with only Cc or Cci recipients is
				// refused here.
				if (editTextTo.getText().toString().trim().equals(""))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					
					builder.setMessage("Vous devez saisir au minimum un destinataire.")
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					
					alert.show();
				}
				else
				{
					envoyerMail();
				}
				
				return true;
			
			default:
				// action non reconnue
				return true;
		}
	}
}
