/*
 * Shows the files of one Drive folder as a checkable list and, when the user confirms, hands the
 * checked files back through static state before closing. onCreate resolves the folder from the
 * iIdDossier extra. chargementDonnees then either reuses the folder's cached aoFichiers or fetches
 * them on a worker thread, posting the display, any error dialog and the progress-dialog dismissal
 * back to the UI thread. Each item click re-reads the checked count to enable or disable the add
 * menu item. clicAjouter stores the selection in Variables.aoFichiersSelectionnes, sets
 * Variables.bAjoutPJ and finishes.
 */
package fr.briretec.mail;

import ObdaRio.Dossier;
import ObdaRio.ExceptionPerso;
import ObdaRio.Fichier;
import ObdaRio.Fonctions;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Activity Fichiers
 */
public class FichiersDriveActivity extends VWebActivity implements FichiersDriveAdapter.FichiersDriveAdapterListener
{
    private ListView listViewFichiers;
    private Menu oMenu;
    /**
     * Looked up once in onCreate. Its aoFichiers field is the cache filled by chargerFichiers,
     * shared with anything else that holds the same Dossier.
     */
    private Dossier oDossierDrive;
    private TextView textViewAucunFichier;

    /**
     * ACTION_LOAD may reuse the cached files and closes the screen if the user cancels after an
     * error. ACTION_RELOAD always fetches and keeps the screen open on cancel.
     */
    private static final int ACTION_LOAD = 0;
    private static final int ACTION_RELOAD= 1;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_fichiers);

        textViewAucunFichier = (TextView)findViewById(R.id.textViewAucunFichier);
        listViewFichiers = (ListView)findViewById(R.id.listViewFichiers);

        // The extras must be present; getInt returns 0 when iIdDossier is missing.
        oDossierDrive = Variables.getDossierDriveById(getIntent().getExtras().getInt("iIdDossier"));

        chargementDonnees(ACTION_LOAD);

        // Rows are made non-focusable so that taps reach the list's item click listener.
        listViewFichiers.setItemsCanFocus(false);
        listViewFichiers.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                clicListItem(view, position);
            }
        });
    }


    /**
     * Menu
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.fichiersdrive, menu);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        oMenu = menu;
        // The add item starts disabled and is enabled by clicListItem once at least one row is
        // checked.
        Fonctions.setEnableMenuItem(menu.findItem(R.id.menuAjouter), false);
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
        switch (item.getItemId())
        {
            case R.id.menuReload:
                chargementDonnees(ACTION_RELOAD);
                break;
            case R.id.menuAjouter:
                clicAjouter();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }


    /**
     * Chargement des donnees
     */
    private void chargementDonnees(final Integer iAction)
    {
        // A fetch is needed unless this is the first load and the folder already has a list. LOAD
        // with cached files gives false; RELOAD always gives true.
        Boolean bLoad = (!(iAction ==ACTION_LOAD && oDossierDrive.aoFichiers !=null));

        if (!bLoad)
        {
            // The selection is reset on the cached path too, so an earlier pick is never carried
            // into this screen.
            Variables.aoFichiersSelectionnes = new ArrayList<>();
            afficherFichiers();
        }
        else
        {
            final ProgressDialog oDial = Fonctions.afficherDialogProgression(FichiersDriveActivity.this, "Chargement des fichiers...");

            // Mise a jour dans un thread separe
            new Thread(new Runnable() {
                public void run()
                {
                    try
                    {
                        // Runs on the worker thread, keeping the blocking web service call off the
                        // UI thread.
                        chargerFichiers();

                        Variables.aoFichiersSelectionnes = new ArrayList<>();

                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                afficherFichiers();
                                // invalidateOptionsMenu rebuilds the menu through
                                // onCreateOptionsMenu, which replaces oMenu and disables the add
                                // item again.
                                invalidateOptionsMenu();
                            }
                        });
                    }
                    catch (final ExceptionPerso e)
                    {
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                erreurRecuperation(e.getMessage(), iAction);
                            }
                        });
                    }

                    // Posted after both the success path and the error path, so the progress
                    // dialog is dismissed either way.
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
    }


    /**
     * Erreur de recuperation, propose a l'utilisateur de recommencer ou d'annuler
     */
    private void erreurRecuperation(final String sMessage, final int iAction)
    {
        // Retry runs the same action again. Cancel closes the screen only for the initial load;
        // after a failed reload the list already shown stays.
        Fonctions.afficherDialogConfirmation(sMessage, new Runnable()
        {
            public void run()
            {
                switch (iAction)
                {
                    case ACTION_LOAD:
                    case ACTION_RELOAD:
                        chargementDonnees(iAction);
                        break;
                }
            }
        }, new Runnable()
        {
            public void run()
            {
                if (iAction ==ACTION_LOAD) finish();
            }
        }, "Recommencer", "Annuler", this);
    }


    /**
     * Chargement des fichiers
     * @throws ExceptionPerso
     */
    private void chargerFichiers() throws ExceptionPerso
    {
        try
        {
            // Overwrites the folder's cached list with the fresh one; runs on the worker thread.
            oDossierDrive.aoFichiers = WebServices.getListeFichiersDrive(this, Variables.getToken(this), oDossierDrive);
        }
        catch (ExceptionPerso e)
        {
            throw e;
        }
    }


    /**
     * aoFichiers must be non-null here. Both callers reach this only after the list is cached or
     * freshly loaded.
     */
    private void afficherFichiers()
    {
        // Adapter
        FichiersDriveAdapter oFichiersDriveAdapter = new FichiersDriveAdapter(FichiersDriveActivity.this, oDossierDrive.aoFichiers);
        oFichiersDriveAdapter.addListener(this);


        listViewFichiers.setAdapter(oFichiersDriveAdapter);

        // An empty folder shows the "no file" text in place of the list.
        if (oDossierDrive.aoFichiers.size() == 0) textViewAucunFichier.setVisibility(View.VISIBLE);
        else textViewAucunFichier.setVisibility(View.GONE);
    }


    /**
     * Clic sur la liste
     * @param v
     * @param position
     */
    private void clicListItem(View v, int position)
    {
        // Counts the rows checked after this click has changed the check state, so unchecking the
        // last row disables the add item again.
        Integer iNbItems = listViewFichiers.getCheckedItemCount();
        Fonctions.setEnableMenuItem(oMenu.findItem(R.id.menuAjouter), iNbItems>0);
    }


    /**
     * Ajouter
     */
    public void clicAjouter()
    {
        // Fichiers selectionnes
        Variables.aoFichiersSelectionnes = getCheckedItems(listViewFichiers);
        // The selection and the flag stay in Variables for whichever screen resumes after
        // finish().
        Variables.bAjoutPJ = true;

        finish();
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


    /**
     * Retourne la liste des fichiers coches
     * @param listView
     * @return
     */
    protected ArrayList<Fichier> getCheckedItems(ListView listView)
    {
        ArrayList<Fichier> aoFichiersChek = new ArrayList<Fichier>();

        Fichier oFichiers;
        // Each checked position is mapped through the adapter to its Fichier, keeping the order of
        // the positions.
        for (Integer iPosition : getCheckedPositions(listView))
        {
            oFichiers = (Fichier)listView.getAdapter().getItem(iPosition);
            aoFichiersChek.add(oFichiers);
        }

        return aoFichiersChek;
    }
}
