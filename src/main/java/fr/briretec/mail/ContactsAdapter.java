/*
 * Feeds the contact list view: each row shows a contact's name, or "<Sans nom>" when that name is
 * empty, together with its email. A letter index built from the first character of sPersonnal
 * drives the list's fast-scroll sections. indexerItems maps every letter to the first position
 * where it appears and keeps in sSections only the letters that occur. It must therefore run again
 * whenever the list changes, which the constructor and notifyDataSetChanged both do.
 */
package fr.briretec.mail;

import ObdaRio.Contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ContactsAdapter extends BaseAdapter implements SectionIndexer {

	private ArrayList<ContactsAdapterListener>	listeListeners		= new ArrayList<ContactsAdapterListener>();

	/**
	 * Every possible section; # collects names that are empty or that start with anything other
	 * than an unaccented letter from A to Z.
	 */
	private static String						sSectionsBase		= "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Letters of sSectionsBase that occur in the current list, in base order; it is static, so it
	 * reflects whichever adapter indexed last.
	 */
	private static String						sSections;

	private Integer								iType;
	/**
	 * Maps a section letter to the first list position that has that letter.
	 */
	private Map<String, Integer>				oMapIndexation;
	private ArrayList<Contact>					listeContacts;

	private Context								oContext;
	private LayoutInflater						oInflater;

	public interface ContactsAdapterListener {

	}

	/**
	 * Constructeur de la classe.
	 * 
	 * @param pContext
	 *            Context
	 * @param plisteContacts
	 *            Liste de contacts
	 * @param pType
	 *            Type
	 */
	public ContactsAdapter( Context pContext, ArrayList<Contact> plisteContacts, Integer pType ) {
		oContext = pContext;
		listeContacts = plisteContacts;
		iType = pType;

		oInflater = LayoutInflater.from( oContext );

		indexerItems();
	}

	/**
	 * Supprimer toutes les sections vide d'indexation des contacts
	 */
	private void indexerItems() {
		oMapIndexation = new HashMap<String, Integer>();

		// Quelles sont les items présentes dans "sections"
		for ( int i = 0; i < listeContacts.size(); i++ ) {
			Contact oContact = listeContacts.get( i );

			// For "émile", the uppercased first character É is not in sSectionsBase, so that
			// contact goes under #.
			String identifiant = oContact.sPersonnal.length() == 0 ? null : String.valueOf( oContact.sPersonnal.toUpperCase().charAt( 0 ) );
			if ( identifiant == null || ! sSectionsBase.contains( identifiant ) ) {
				identifiant = "#";
			}

			// Only the first occurrence is stored, so each section points at the first matching
			// row.
			if ( oMapIndexation.get( identifiant ) == null ) {
				oMapIndexation.put( identifiant, i );
			}
		}

		// On supprimer tous les items de "sections" correspondant à une position null dans mapIndexation
		StringBuilder oStringBuilder = new StringBuilder( sSectionsBase );
		// Example: contacts under A and # only leave sSections as "#A"; indexOf on the builder is
		// used because earlier deletions have shifted the positions.
		for ( int i = 0; i < sSectionsBase.length(); i++ ) {
			String s = String.valueOf( sSectionsBase.charAt( i ) );
			if ( oMapIndexation.get( s ) == null ) {
				int index = oStringBuilder.indexOf( s );
				oStringBuilder.deleteCharAt( index );
			}
		}
		sSections = oStringBuilder.toString();
	}

	@Override
	public void notifyDataSetChanged() {
		// Reindexes before the list redraws so that section lookups match the changed data.
		indexerItems();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listeContacts.size();
	}

	@Override
	public Object getItem( int position ) {
		return listeContacts.get( position );
	}

	@Override
	public long getItemId( int position ) {
		// The id is simply the row position.
		return position;
	}

	@Override
	public View getView( int position, View vi, ViewGroup parent ) {
		View viRetour = vi;

		if ( viRetour == null ) {
			// Rows are recycled; a new view is inflated only when the list has none to reuse.
			viRetour = oInflater.inflate( R.layout.listviewitem_contact, parent, false );
		}
		LinearLayout oLinearLayout = (LinearLayout) viRetour;

		TextView textViewNom = (TextView) oLinearLayout.findViewById( R.id.textViewNom );
		TextView textViewEmail = (TextView) oLinearLayout.findViewById( R.id.textViewEmail );

		Contact oContact = listeContacts.get( position );
		if ( oContact.sPersonnal.equals( "" ) ) {
			textViewNom.setText( "<Sans nom>" );
		}
		else {
			textViewNom.setText( oContact.sPersonnal );
		}
		textViewEmail.setText( oContact.sEmail );

		return viRetour;
	}

	public void addListener( ContactsAdapterListener pListener ) {
		listeListeners.add( pListener );
	}

	public int getPositionForSection( int section ) {
		if ( section >= sSections.length() ) {
			return sSections.length() - 1;
		}
		// Every letter in sSections came from the map, so the 0 fallback is only a guard.
		Integer i = oMapIndexation.get( String.valueOf( sSections.charAt( section ) ) );
		return i == null ? 0 : i;
	}

	public int getSectionForPosition( int position ) {
		if ( position >= listeContacts.size() ) {
			return listeContacts.size() - 1;
		}

		Contact oContact = listeContacts.get( position );
		String identifiant = oContact.sPersonnal.length() == 0 ? null : String.valueOf( oContact.sPersonnal.toUpperCase().charAt( 0 ) );
		// Letters absent from sSections, such as digits, resolve to #; e.g. with sections "#AB", a
		// name starting with b gives section 2.
		String result = ( identifiant == null || ! sSections.contains( identifiant ) ) ? "#" : identifiant;

		return sSections.indexOf( result );
	}

	public Object[] getSections() {
		String[] arr = new String[ sSections.length() ];
		for ( int i = 0; i < sSections.length(); i++ ) {
			arr[i] = "" + sSections.charAt( i );
		}
		return arr;
	}

}
