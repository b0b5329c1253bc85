/*
 * Lists the Drive folders returned by a web service and lets the user either choose a folder to
 * save an attachment into or open a folder to browse its files. Folder data is cached in
 * Variables.aoDossiersDrive: the first load reuses it when present, while the reload menu item
 * refetches on a background thread and redraws on the UI thread. The iType extra decides what a
 * click does, and the folder's bCreerFichier or bTelechargerFichier flag must allow that action.
 * Choosing a folder hands the result back through Variables fields and finishes, and a set
 * Variables.bAjoutPJ closes the screen on resume.
 */
package fr.briretec.mail;

import ObdaRio.Dossier;
import ObdaRio.ExceptionPerso;
import ObdaRio.Fonctions;
import ObdaRio.Variables;
import ObdaRio.WebServices;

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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class DossiersDriveActivity extends Activity implements DossiersDriveAdapter.DossiersDriveAdapterListener
{
	/**
	 * Action codes used by chargementDonnees, and by erreurRecuperation to choose the retry and
	 * cancel behaviour.
	 */
	private static final int ACTION_LOAD = 0;
	private static final int ACTION_RELOAD = 1;
	
	/**
	 * Modes passed in the iType extra: choose a save folder, or browse a folder to pick a file.
	 */
	public final static int TYPE_CHOIX_DOSSIER = 0;
	public final static int TYPE_CHOIX_FICHIER = 1;
	
	private ListView listViewDossiers;
	private TextView textViewAucunDossier;
	private Integer iType;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_dossiersdrive);
		
		textViewAucunDossier = (TextView)findViewById(R.id.textViewAucunDossier);
		listViewDossiers = (ListView)findViewById(R.id.listViewDossiers);
		listViewDossiers.setItemsCanFocus(false);
		// A missing iType extra reads as 0, which is TYPE_CHOIX_DOSSIER; getExtras() itself must
		// not be null.
		iType = getIntent().getExtras().getInt("iType");
		
		chargementDonnees(ACTION_LOAD);
	
		listViewDossiers.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				clicListItem(position); }
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Closes this screen whenever it resumes with bAjoutPJ set; nothing in this file clears
		// the flag.
		if (Variables.bAjoutPJ == true)
			finish();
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
	
	
	private void chargementDonnees(final Integer iAction)
	{
		// Example: ACTION_LOAD with a cached list redraws at once; ACTION_LOAD with no cache, or
		// ACTION_RELOAD in any case, fetches again.
		boolean bRecharger = (iAction != ACTION_LOAD || Variables.aoDossiersDrive == null);
		
		if (!bRecharger)
			afficherDossiers();
		else
		{
			final ProgressDialog oDial = Fonctions.afficherDialogProgression(DossiersDriveActivity.this, "Chargement des dossiers...");
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						chargerDossiers();						
						runOnUiThread(new Runnable() { @Override public void run() { afficherDossiers(); }});
					}
					catch (final ExceptionPerso e) {
						runOnUiThread(new Runnable() { @Override public void run() { erreurRecuperation(e.getMessage(), iAction); } }); }
					
					// Posted after either outcome, so the progress dialog is hidden whether the
					// fetch succeeded or raised ExceptionPerso.
					runOnUiThread(new Runnable() { @Override public void run() { Fonctions.cacherDialogProgression(oDial); } });
				}
			}).start();
		}	
	}
	
	
	private void erreurRecuperation(String sMessage, final int iAction)
	{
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
				// Only a failed first load closes the screen on cancel, since no list was shown; a
				// failed reload keeps the old list.
				if (iAction == ACTION_LOAD)
					finish();
			}};

		Fonctions.afficherDialogConfirmation(sMessage, oRunReessayer, oRunAnnuler, "Recommencer", "Annuler", DossiersDriveActivity.this);
	}
	
	
	private void chargerDossiers() throws ExceptionPerso
	{
		// The cache is replaced only when the call returns, so a failure keeps the previous list
		// for the next load.
		try { Variables.aoDossiersDrive = WebServices.getListeDossiersDrive(DossiersDriveActivity.this, Variables.getToken(DossiersDriveActivity.this)); }
		catch (ExceptionPerso e) { throw e; }
	}
	
	
	private void afficherDossiers()
	{
		DossiersDriveAdapter oAdapter = new DossiersDriveAdapter(DossiersDriveActivity.this, Variables.aoDossiersDrive, iType);
		oAdapter.addListener(DossiersDriveActivity.this);
		listViewDossiers.setAdapter(oAdapter);
		
		// The empty-state text is toggled after the adapter is set, so it matches the list just
		// installed.
		if (Variables.aoDossiersDrive.size() == 0)
			textViewAucunDossier.setVisibility(View.VISIBLE);
		else
			textViewAucunDossier.setVisibility(View.GONE);
	}
	
	
	private void clicListItem(int position)
	{
		switch (iType)
		{
			case TYPE_CHOIX_DOSSIER:
				// Copied into a final local so the dialog's click listener can capture it.
				final Integer iPosition = position;
				// The click position is used directly as an index into Variables.aoDossiersDrive,
				// the list the adapter was built from.
				if (!Variables.aoDossiersDrive.get(position).bCreerFichier)
					Fonctions.afficherDialog("Vous n'avez pas le droit d'ajout de fichiers dans ce dossier.", this);
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Etes-vous certain de vouloir choisir l'emplacement \"" + Variables.aoDossiersDrive.get(position).sNom + "\" ?")
					.setCancelable(false)
					.setPositiveButton("Oui", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int id) {
							choixDossier(dialog, iPosition); }})
					.setNegativeButton("Non", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel(); }});
					AlertDialog alert = builder.create();
					alert.show();
				}
				break;
				
			case TYPE_CHOIX_FICHIER:
				Dossier oDossier = Variables.aoDossiersDrive.get(position);
					
				if (!oDossier.bTelechargerFichier)
					Fonctions.afficherDialog("Vous n'avez pas le droit de téléchargement de fichiers pour ce dossier.", this);
				else
				{
					Intent oIntent = new Intent(DossiersDriveActivity.this, FichiersDriveActivity.class);
					Bundle oBundle = new Bundle();
					// The folder id is the only data passed to FichiersDriveActivity.
					oBundle.putInt("iIdDossier", oDossier.iId);
					oIntent.putExtras(oBundle);
					startActivity(oIntent);
				}
				break;
		}
	}

	
	private void choixDossier(DialogInterface dialog, Integer iPosition)
	{
		// The chosen folder goes back through shared Variables fields, with bEnregistrerPJ set to
		// mark that a save location was picked; the dialog is cancelled before the screen
		// finishes.
		Variables.oDossierDrivePourPJ = Variables.aoDossiersDrive.get(iPosition);
		Variables.bEnregistrerPJ = true;
		dialog.cancel();
		finish();
	}
	
	
	/**
	 * Public, with a single View parameter, so it can be bound as an onClick handler from a
	 * layout; it only closes the screen.
	 */
	public void clicRetour(View view)
	{
		finish();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

}
