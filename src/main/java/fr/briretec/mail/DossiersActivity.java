/*
 * Shows the folder tree in a list and lets the user pick a folder, either to switch to it or as
 * the target for moving messages. Folder data lives in Variables.aoArbos: the first load reuses it
 * if present, otherwise it is fetched from a web service on a background thread, and the reload
 * menu item always fetches again. afficherDossiers builds a new DossiersAdapter from the shared
 * data on every call. A click acts only on folder rows and writes the choice into Variables fields
 * before finishing. The iType extra decides which system folders are prepended and what a click
 * does.
 */
package fr.briretec.mail;

import ObdaRio.Arbo;
import ObdaRio.Compte;
import ObdaRio.Dossier;
import ObdaRio.ExceptionPerso;
import ObdaRio.Fonctions;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class DossiersActivity extends Activity implements DossiersAdapter.DossiersAdapterListener
{
	//////////////////////////////////////////////////////////
	// PROPRIETES
	//////////////////////////////////////////////////////////

	private static final int ACTION_LOAD = 0;
	/**
	 * Unlike ACTION_LOAD, this code always fetches from the server, and cancelling after a failure
	 * leaves the screen open.
	 */
	private static final int ACTION_RELOAD = 1;

	/**
	 * Modes read from the iType extra; only TYPE_CHOIX_DOSSIER and TYPE_DEPLACER_MAILS do anything
	 * on click.
	 */
	public final static int TYPE_CHOIX_DOSSIER = 0;
	public final static int TYPE_EDITER_DOSSIER = 1;
	public final static int TYPE_DEPLACER_MAILS = 2;
	public final static int TYPE_DEPLACER_DOSSIER = 3;
	
	private ListView listViewDossiers;
	private TextView textViewAucunDossier;
	private Integer iType;
	private boolean bCreate = false;
	/**
	 * Arbo list given to the current adapter, replaced on each afficherDossiers call.
	 */
	private ArrayList<Arbo> aoArbos;
	
	
	
	//////////////////////////////////////////////////////////
	// EVENTS
	//////////////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_dossiers);
		
		// getExtras() must be non-null; a missing iType key reads as 0, which is
		// TYPE_CHOIX_DOSSIER.
		iType = getIntent().getExtras().getInt("iType");
		textViewAucunDossier = (TextView)findViewById(R.id.textViewAucunDossier);
		listViewDossiers = (ListView)findViewById(R.id.listViewDossiers);
		listViewDossiers.setItemsCanFocus(false);
		bCreate = true;
		
		// With cached folders the list is filled synchronously here; otherwise a fetch starts and
		// the list is filled when it returns.
		chargementDonnees(ACTION_LOAD);
	
		listViewDossiers.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				clicListItem(position);
			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Rebuilds the list from shared data when Variables.bModifDossier is set, clearing the
		// flag first so the refresh runs once per change. The resume that follows creation is
		// skipped, the later ones are not.
		if (Variables.bModifDossier == true && !bCreate)
		{
			Variables.bModifDossier = false;
			afficherDossiers();
		}
		bCreate = false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.dossiersdrive, menu);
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
				
			case R.id.menuReload:
				chargementDonnees(ACTION_RELOAD);
				break;
		}
		return true;
	}
	
	
	
	//////////////////////////////////////////////////////////
	// METHODES PRIVEES
	//////////////////////////////////////////////////////////

	private void chargementDonnees(final Integer iAction)
	{
		// Example: ACTION_LOAD with aoArbos already filled skips the network and redraws;
		// ACTION_LOAD with aoArbos null, or any ACTION_RELOAD, fetches.
		boolean bRecharger = (iAction != ACTION_LOAD || Variables.aoArbos == null);
		
		if (!bRecharger)
			afficherDossiers();
		else
		{
			final ProgressDialog oDial = Fonctions.afficherDialogProgression(DossiersActivity.this, "Chargement des dossiers...");
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						chargerDossiers();						
						// Drawing is posted to the UI thread because views may only be touched
						// there; it runs only if chargerDossiers did not throw.
						runOnUiThread(new Runnable() { @Override public void run() { afficherDossiers(); }});
					}
					catch (final ExceptionPerso e) {
						runOnUiThread(new Runnable() { @Override public void run() { erreurRecuperation(e.getMessage(), iAction); } }); }
					
					// Reached after both outcomes, so the progress dialog is hidden whether the
					// fetch worked or not.
					runOnUiThread(new Runnable() { @Override public void run() { Fonctions.cacherDialogProgression(oDial); } });
				}
			}).start();
		}	
	}
	
	
	private void erreurRecuperation(String sMessage, final int iAction)
	{
		// Retry repeats the same action code; after a failed load aoArbos was never assigned, so
		// it is still null and the load fetches again.
		final Runnable oRunReessayer = new Runnable() {
			@Override
			public void run() {
				switch (iAction)
				{
					case ACTION_LOAD:
					case ACTION_RELOAD:
						chargementDonnees(iAction);
						break;
				}
			}};
		
		final Runnable oRunAnnuler = new Runnable() {
			@Override
			public void run() {
				// Cancelling a failed first load closes the screen because no list was shown;
				// cancelling a failed reload keeps the list already displayed.
				if (iAction == ACTION_LOAD)
					finish();
			}};

		Fonctions.afficherDialogConfirmation(sMessage, oRunReessayer, oRunAnnuler, "Recommencer", "Annuler", DossiersActivity.this);
	}
	
	
	private void chargerDossiers() throws ExceptionPerso
	{
		try
		{
			// Replaces the shared cache only when the call returns; on ExceptionPerso the previous
			// value is kept.
			Variables.aoArbos = WebServices.getListeDossiers(DossiersActivity.this, Variables.getToken(DossiersActivity.this));
		}
		catch (ExceptionPerso e) { throw e; }
	}
	
	
	private void afficherDossiers()
	{
		ArrayList<Dossier> aoDossiersSupp = new ArrayList<Dossier>();
		
		// In choice mode the system folders from Variables.getDossiersSystemes are listed first,
		// ahead of every account header; other modes add none.
		if (iType == TYPE_CHOIX_DOSSIER)
			aoDossiersSupp = Variables.getDossiersSystemes();
	
		// The tree shown is read through Variables.getArbos with a Compte built from 0, empty text
		// and two false flags, not taken directly from Variables.aoArbos.
		aoArbos = Variables.getArbos(new Compte(0, "", false, false));
		
		DossiersAdapter oAdapter = new DossiersAdapter(DossiersActivity.this, aoArbos, aoDossiersSupp, iType);
		oAdapter.addListener(DossiersActivity.this);
		listViewDossiers.setAdapter(oAdapter);
	}
	
	
	private void clicListItem(int position)
	{
		DossiersAdapter oAdapter = (DossiersAdapter)listViewDossiers.getAdapter();
		Pair<Integer, Object> oPair = oAdapter.getItem(position);
		
		// Header rows are ignored; only TYPE_CONTENT rows carry a Dossier.
		if (oPair.first == DossiersAdapter.TYPE_CONTENT)
		{
			final Dossier oDossierSelected = (Dossier)oPair.second;
			
			switch (iType)
			{
				case TYPE_CHOIX_DOSSIER:
					// The choice is handed back through shared Variables fields, with
					// bChangementDossier marking that a new folder was picked.
					Variables.oDossierSelectedTemp = oDossierSelected;
					Variables.bChangementDossier = true;
					finish();
					break;
					
				case TYPE_DEPLACER_MAILS:
					// Ids are compared with equals because they are Integer objects; when the
					// current folder's id is null, the move is always offered.
					if (Variables.oDossierSelected.iId != null && Variables.oDossierSelected.iId.equals(oDossierSelected.iId))
						Fonctions.afficherToast("Les messages sont déjà dans ce dossier", this);
					else
						Fonctions.afficherDialogConfirmation("Etes-vous certain de vouloir déplacer les messages dans le dossier \"" + oDossierSelected.sNom + "\" ?", new Runnable() {
							@Override
							public void run() {
								Variables.bDeplacerMails = true;
								Variables.oDossierPourDeplacement = oDossierSelected;
								finish();
							}}, null, this);
					break;
					
				// Clicks do nothing in these two modes.
				case TYPE_EDITER_DOSSIER:
					break;

				case TYPE_DEPLACER_DOSSIER:
					break;
			}
		}
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

}
