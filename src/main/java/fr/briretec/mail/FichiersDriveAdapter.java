/*
 * Shows one row per Fichier with its file name and its size as formatted by
 * Fonctions.sizeToString, reusing row views the list hands back. The caller's list is held by
 * reference, so getItem returns the same Fichier objects that the activity later collects from the
 * checked positions.
 */
package fr.briretec.mail;

import ObdaRio.Fichier;
import ObdaRio.Fonctions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter liste des fichiers Drive
 */
class FichiersDriveAdapter extends BaseAdapter
{
	private ArrayList<FichiersDriveAdapterListener> listeListeners;
	private ArrayList<Fichier> listeFichiers;
	private Context oContext;
	private LayoutInflater oInflater;

	
	public FichiersDriveAdapter(Context context, ArrayList<Fichier> al)
	{
		this.listeListeners = new ArrayList<FichiersDriveAdapterListener>();
		this.oContext = context;
		this.listeFichiers = al;
		oInflater = LayoutInflater.from(oContext);
	}
	
	@Override
	public int getCount()
	{
		return listeFichiers.size();
	}

	@Override
	public Object getItem(int position)
	{
		return listeFichiers.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids are tied to the list order.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LinearLayout oLinearLayout;

		// Only inflates when no view is handed back. Both text fields are set again below, so
		// reused rows show current data.
		if (convertView==null)
		{
			oLinearLayout = (LinearLayout) oInflater.inflate(R.layout.listviewitem_fichier, parent, false);
		}
		else
		{
			oLinearLayout = (LinearLayout)convertView;
		}

		final TextView textViewNom = (TextView)oLinearLayout.findViewById(R.id.textViewNom);
        final TextView textViewTaille = (TextView)oLinearLayout.findViewById(R.id.textViewTaille);

		final Fichier oFichier = listeFichiers.get(position);
        textViewNom.setText(oFichier.sFilename);
        textViewTaille.setText(Fonctions.sizeToString(oFichier.iSize));

        return oLinearLayout;
	}
	
	
	/**
	 * Ajout d'un listener
	 * @param listener
	 */
	public void addListener(FichiersDriveAdapterListener listener)
	{
		// Listeners are only collected; the interface declares no methods.
		listeListeners.add(listener);
	}


	/**
	 * Interface 
	 */
	public interface FichiersDriveAdapterListener
	{
	}
}
