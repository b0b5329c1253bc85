/*
 * Flattens folder data into a single list of rows for a ListView, where each row pairs a row type
 * with either a header title or a Dossier. The constructor builds the flat list once through
 * createList, so the adapter does not follow later changes to the lists it was given, and a caller
 * refreshes by creating a new adapter. The constructor also inflates a folder row once to read the
 * name view's default padding, which getView reuses to indent subfolders. Header rows are
 * disabled, so only folder rows can be clicked.
 */
package fr.briretec.mail;

import ObdaRio.Arbo;
import ObdaRio.Dossier;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class DossiersAdapter extends BaseAdapter
{
    //////////////////////////////////////////////////////////
	// PROPRIETES
	//////////////////////////////////////////////////////////

    public static interface DossiersAdapterListener
    {}
    
    /**
     * Row kinds stored as the first element of each pair; isEnabled and getView branch on them.
     */
    public final static int TYPE_HEADER = 0;
    public final static int TYPE_CONTENT = 1;

    private Context oContext; 
    private LayoutInflater oInflater;
    
    /**
     * Filled by addListener; the listener interface declares no methods.
     */
    private ArrayList<DossiersAdapterListener> listeListeners = new ArrayList<DossiersAdapterListener>();
    private ArrayList<Arbo> aoArbos;
    private Integer iType;
    /**
     * Flat row list: ListView position i maps to element i here.
     */
    private ArrayList<Pair<Integer, Object>> aoElements;
    
	/**
	 * Default padding of the folder name view, read once in the constructor and applied to the
	 * folder icon in getView.
	 */
	private Integer iPaddingLeft;
	private Integer iPaddingTop;
	private Integer iPaddingRight;
	private Integer iPaddingBottom;
		
	
    
    //////////////////////////////////////////////////////////
	// EVENTS
	//////////////////////////////////////////////////////////

	public DossiersAdapter(Context oContext, ArrayList<Arbo> aoArbos, ArrayList<Dossier> aoDossiersSupp, Integer iType)
	{
		this.oContext = oContext;
		this.aoArbos = aoArbos;
		this.iType = iType;
	
		oInflater = LayoutInflater.from(this.oContext);
		createList(aoArbos, aoDossiersSupp);
		
		// Inflated with no parent only to read the layout's default padding; this view is never
		// shown.
		LinearLayout oLinearlayoutItem = (LinearLayout)oInflater.inflate(R.layout.listviewitem_dossier, null, false);
		TextView oTextViewNom = (TextView)oLinearlayoutItem.findViewById(R.id.textViewNom);
		iPaddingLeft = oTextViewNom.getPaddingLeft();
		iPaddingTop = oTextViewNom.getPaddingTop();
		iPaddingRight = oTextViewNom.getPaddingRight();
		iPaddingBottom = oTextViewNom.getPaddingBottom();
	}

	
	
	//////////////////////////////////////////////////////////
	// OVERRIDE
	//////////////////////////////////////////////////////////

    @Override
	public int getCount() { return aoElements.size(); }
    
    @Override
	public Pair<Integer, Object> getItem(int position) { return aoElements.get(position); }
    
	/**
	 * Ids are simply positions, so they change whenever the row list changes.
	 */
	@Override
	public long getItemId(int position) { return position; }
	
    /**
     * Returning false makes the ListView ask isEnabled for each row, which is how header rows
     * become unclickable.
     */
    @Override
	public boolean areAllItemsEnabled() { return false; }

    @Override 
    public boolean isEnabled(int position)
    {
	    // first is an Integer compared with an int constant, so it is unboxed and compared by
	    // value.
	    return (getItem(position).first == TYPE_CONTENT);
    }
	
    @Override 
	public View getView(int position, View convertView, ViewGroup parent)
    {
    	LinearLayout oLayoutItem;
		Pair<Integer, Object> oPair = getItem(position);
    	
		if (oPair.first == TYPE_HEADER)
		{
			// convertView is not reused: every call inflates a fresh row, so header and folder
			// layouts never get mixed up.
			oLayoutItem = (LinearLayout)oInflater.inflate(R.layout.listviewitem_dossier_header, parent, false);
			TextView oTextViewTitle = (TextView)oLayoutItem.findViewById(R.id.textViewTitle);
			oTextViewTitle.setText((String)oPair.second);
		}
		else
		{
			oLayoutItem = (LinearLayout)oInflater.inflate(R.layout.listviewitem_dossier, parent, false);
			
			Dossier oDossier = (Dossier)oPair.second;
		
			TextView oTextViewNom = (TextView)oLayoutItem.findViewById(R.id.textViewNom);
			ImageView oImageViewLogo = (ImageView)oLayoutItem.findViewById(R.id.imageViewLogo);
			
			oImageViewLogo.setVisibility(View.VISIBLE);
			oTextViewNom.setTypeface(null, Typeface.NORMAL);
			oTextViewNom.setText(oDossier.sNom);
			
			// Icons are tested in this fixed order, so a folder with several system flags shows
			// the first match; other folders get the generic icon.
			if (oDossier.bRecus)
				oImageViewLogo.setImageDrawable(oContext.getResources().getDrawable(R.drawable.ic_recus));
			else if (oDossier.bEnvoyes)
				oImageViewLogo.setImageDrawable(oContext.getResources().getDrawable(R.drawable.ic_envoyes));
			else if (oDossier.bBrouillons)
				oImageViewLogo.setImageDrawable(oContext.getResources().getDrawable(R.drawable.ic_brouillons));
			else if (oDossier.bCorbeille)
				oImageViewLogo.setImageDrawable(oContext.getResources().getDrawable(R.drawable.ic_corbeille));
			else
				oImageViewLogo.setImageDrawable(oContext.getResources().getDrawable(R.drawable.ic_dossiers));
				
	    	// Top-level folders keep the default padding; subfolders are indented through left
	    	// padding on the icon, which is hidden but still takes space because it is INVISIBLE,
	    	// not GONE.
	    	if (oDossier.iIdParent == null)
			{
				oImageViewLogo.setPadding(iPaddingLeft, iPaddingTop, iPaddingRight, iPaddingBottom);
				oTextViewNom.setTextColor(oContext.getResources().getColor(R.color.dossier));
			}
			else
			{
				Integer iMultiplicateur = 10;
				// Example: with a default left padding of 2 and iNiveau 1, the icon gets 2*1*10 =
				// 20 pixels of left padding; level 2 gives 40.
				Integer iPadding = iPaddingLeft * oDossier.iNiveau * iMultiplicateur;
				oImageViewLogo.setPadding(iPadding, iPaddingTop, iPaddingRight, iPaddingBottom);
				oImageViewLogo.setVisibility(View.INVISIBLE);
				oTextViewNom.setTextColor(oContext.getResources().getColor(R.color.sousDossier));
			} 
		}  
			
		return oLayoutItem;
	}

	
	
	//////////////////////////////////////////////////////////
	// METHODES PRIVEES
	//////////////////////////////////////////////////////////
	
	private void createList(ArrayList<Arbo> aoArbos, ArrayList<Dossier> aoDossiersSupp)
	{
		aoElements = new ArrayList<Pair<Integer, Object>>();
		Pair<Integer, Object> oPair;
		
		// Extra folders come before any header, so they appear without a title.
		for (Dossier oDossier : aoDossiersSupp)
		{
			oPair = new Pair<Integer, Object>(TYPE_CONTENT, oDossier);
			aoElements.add(oPair);
		}

		for (Arbo oArbo : aoArbos)
		{
			// Account id 0 gets the fixed heading; every other tree is titled with its account's
			// email.
			String sTitle = (oArbo.iCompteId == 0) ? "Mes dossiers" : oArbo.sCompteEmail;
			ArrayList<Dossier> aoDossiers = oArbo.aoDossiers;
			
			// A header is added for each tree even when it holds no folders.
			oPair = new Pair<Integer, Object>(TYPE_HEADER, sTitle);
			aoElements.add(oPair);
			
			for (Dossier oDossier : aoDossiers)
			{
				oPair = new Pair<Integer, Object>(TYPE_CONTENT, oDossier);
				aoElements.add(oPair);
			}
		}	
	}
	
	public void addListener(DossiersAdapterListener oListener)
	{
		listeListeners.add(oListener);
	}
}
