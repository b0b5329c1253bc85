/*
 * Supplies one row per Dossier to a list view, showing its name, its file count and a folder icon.
 * The icon's colour and left indent depend on whether the folder has a parent. The constructor
 * inflates a throwaway row once, only to read the default padding of its info block. getView then
 * applies those four values to the icon of every row, so each row starts from the layout's own
 * padding. The list passed in is held by reference, so changes to it must be followed by
 * notifyDataSetChanged.
 */
package fr.briretec.mail;

import ObdaRio.Dossier;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter liste des dossiers Drive
 */
class DossiersDriveAdapter extends BaseAdapter
{
	private ArrayList<DossiersDriveAdapterListener> listeListeners;
	private ArrayList<Dossier> listeDossiers;
	private Context oContext;
	private LayoutInflater oInflater;
    private Integer iType;

    /**
     * Padding read from linearLayoutInfos in the constructor. getView sets it on every icon
     * because a recycled row still carries whatever padding an earlier, deeper folder gave it.
     */
    private Integer iPaddingLeft;
    private Integer iPaddingTop;
    private Integer iPaddingRight;
    private Integer iPaddingBottom;


	public DossiersDriveAdapter(Context context, ArrayList<Dossier> al, Integer iType)
	{
		this.listeListeners = new ArrayList<>();
		this.oContext = context;
		this.listeDossiers = al;
        this.iType = iType;
		oInflater = LayoutInflater.from(oContext);

        // Inflated with a null parent only so the padding can be read; the view is never attached
        // or kept.
        LinearLayout oLinearLayout = (LinearLayout) oInflater.inflate(R.layout.listviewitem_dossierdrive, null, false);

        LinearLayout oLinearLayoutInfos = (LinearLayout)oLinearLayout.findViewById(R.id.linearLayoutInfos);
        iPaddingLeft = oLinearLayoutInfos.getPaddingLeft();
        iPaddingTop = oLinearLayoutInfos.getPaddingTop();
        iPaddingRight = oLinearLayoutInfos.getPaddingRight();
        iPaddingBottom = oLinearLayoutInfos.getPaddingBottom();
	}
	
	@Override
	public int getCount()
	{
		return listeDossiers.size();
	}

	@Override
	public Object getItem(int position)
	{
		return listeDossiers.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids shift whenever the list is reordered or changed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LinearLayout oLinearLayout;

		// Reuses the view the list hands back when there is one. Every field below is set again on
		// each call, so nothing from the previous row remains.
		if (convertView==null)
		{
			oLinearLayout = (LinearLayout) oInflater.inflate(R.layout.listviewitem_dossierdrive, parent, false);
		}
		else
		{
			oLinearLayout = (LinearLayout)convertView;
		}

        final ImageView imageViewLogo = (ImageView)oLinearLayout.findViewById(R.id.imageViewLogo);
        final TextView textViewNom = (TextView)oLinearLayout.findViewById(R.id.textViewNom);
        final TextView textViewTotal = (TextView)oLinearLayout.findViewById(R.id.textViewTotal);

		final Dossier oDrive = listeDossiers.get(position);
		textViewNom.setText(oDrive.sNom);
        // A count of 0 or 1 takes the singular: 0 gives "0 document", 1 gives "1 document", 2
        // gives "2 documents".
        if (oDrive.iTotalFichiers <= 1) textViewTotal.setText(oDrive.iTotalFichiers+" document"); else textViewTotal.setText(oDrive.iTotalFichiers+" documents");

        // A null parent id marks a top-level folder, which gets the blue icon and the layout's own
        // padding.
        if (oDrive.iIdParent ==null) // Dossier principal
        {
            imageViewLogo.setPadding(iPaddingLeft, iPaddingTop, iPaddingRight, iPaddingBottom);
            imageViewLogo.setImageDrawable(oContext.getResources().getDrawable(R.drawable.ic_folder_blue_24dp));
            textViewNom.setTextColor(oContext.getResources().getColor(R.color.dossier));
        }
        else
        {
            // The indent grows with the nesting level. At iNiveau 2 the factor is 20, so a left
            // padding of 4 becomes 80. It multiplies the left padding, so a layout left padding of
            // 0 gives no indent at any level.
            Integer iDecalage = 10 * oDrive.iNiveau;
            imageViewLogo.setPadding(iPaddingLeft * iDecalage, iPaddingTop, iPaddingRight, iPaddingBottom);
            imageViewLogo.setImageDrawable(oContext.getResources().getDrawable(R.drawable.ic_folder_yellow_24dp));
            textViewNom.setTextColor(oContext.getResources().getColor(R.color.sousDossier));
        }

        return oLinearLayout;
	}
	
	
	/**
	 * Ajout d'un listener
	 * @param listener
	 */
	public void addListener(DossiersDriveAdapterListener listener)
	{
		// Listeners are only collected; the interface declares no methods.
		listeListeners.add(listener);
	}


	/**
	 * Interface 
	 */
	public interface DossiersDriveAdapterListener
	{
	}
}
