/*
 * Lists mails and may append an extra "messages suivants" row that shows Variables.iTotalMails.
 * That row appears when the last loaded mail's id differs from Variables.iIdDernierMail. Rows are
 * tagged 0 for a mail and 1 for the extra row, so recycling never reuses the wrong layout. The
 * extra row is disabled through isEnabled and handles its own click, calling
 * MailsActivity.clicListItem unless action mode is on. This relies on the context being a
 * MailsActivity.
 */
package fr.briretec.mail;

import ObdaRio.Mail;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter liste des mails
 */
class MailsAdapter extends BaseAdapter
{
	private ArrayList<MailsAdapterListener> listeListeners;
	private ArrayList<Mail> listeMails;
	private Context oContext;
	private LayoutInflater oInflater;

	public MailsAdapter(Context context, ArrayList<Mail> al)
	{
		this.listeListeners = new ArrayList<MailsAdapterListener>();
		this.oContext = context;
		this.listeMails = al;
		oInflater = LayoutInflater.from(oContext);
	}
	
	@Override
	public int getCount()
	{
        // Example: 20 mails whose last id differs from iIdDernierMail give 21; if the ids match,
        // 20. An empty list gives 0 and no extra row.
        int iSup = 0;

        if (listeMails.size()>0)
        {
            Mail oMail = listeMails.get(listeMails.size()-1);
            if (!oMail.iId.equals(Variables.iIdDernierMail)) iSup = 1; // Affichage de la ligne "messages suivants"
        }

        return listeMails.size()+iSup;
	}

	@Override
	public Object getItem(int position)
	{
        // The extra row's position has no Mail behind it, so null is returned.
        if (position<listeMails.size()) return listeMails.get(position);
        else return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LinearLayout oLinearLayout;

        if (position<listeMails.size())
        {
            // A recycled extra row (tag 1) has the other layout, so a fresh mail row is inflated
            // instead. Views from this adapter always carry a tag because one is set on every
            // path.
            if (convertView==null || convertView.getTag().equals(1))
            {
                oLinearLayout = (LinearLayout) oInflater.inflate(R.layout.listviewitem_mail, parent, false);
            }
            else oLinearLayout = (LinearLayout)convertView;
            // The tag is set on every call, so a reused mail row keeps tag 0.
            oLinearLayout.setTag(0); // Mail

            final ImageView imageViewFleche = (ImageView)oLinearLayout.findViewById(R.id.imageViewFleche);
            final TextView textViewFrom = (TextView)oLinearLayout.findViewById(R.id.textViewFrom);
            final TextView textViewObjet = (TextView)oLinearLayout.findViewById(R.id.textViewObjet);
            final TextView textViewTexte = (TextView)oLinearLayout.findViewById(R.id.textViewTexte);
            final TextView textViewDate = (TextView)oLinearLayout.findViewById(R.id.textViewDate);
            final ImageView imageViewUnread = (ImageView)oLinearLayout.findViewById(R.id.imageViewUnread);
            final ImageView imageViewPJ = (ImageView)oLinearLayout.findViewById(R.id.imageViewPJ);

            final Mail oMail = listeMails.get(position);

            // From
            if (oMail.iType.equals(1)) // Recu
            {
                textViewFrom.setText(oMail.oContactFrom.toString());
                imageViewFleche.setVisibility(View.GONE);
            }
            else
            {
                String sDestinataires = oMail.getDestinataires(0, WebServices.DEST_TO, ",");
                // An empty recipient string is shown as "Inconnu".
                textViewFrom.setText(((sDestinataires.equals("")) ? "Inconnu":sDestinataires));
                imageViewFleche.setVisibility(View.VISIBLE);
            }

            // Objet
            if (oMail.sObjet.equals("")) textViewObjet.setText("<Aucun objet>");
            else textViewObjet.setText(oMail.sObjet);

            // Texte
            textViewTexte.setText(oMail.sApercu);

            // Date
            textViewDate.setText(oMail.getDateFormatee(1));

            // Lu/Non lu
            if (oMail.bLu)
            {
                imageViewUnread.setVisibility(View.INVISIBLE);
                textViewFrom.setTypeface(null, Typeface.NORMAL);
            }
            else
            {
                imageViewUnread.setVisibility(View.VISIBLE);
                textViewFrom.setTypeface(null, Typeface.BOLD);
            }

            // Piece jointe
            if (oMail.iNbPiecesJointes <= 0) imageViewPJ.setVisibility(View.INVISIBLE);
            else imageViewPJ.setVisibility(View.VISIBLE);

        }
        else // Ligne "messages suivants"
        {
            // The extra row is always inflated fresh, never reused. Its tag 1 makes mail rows
            // refuse it when it comes back through convertView.
            oLinearLayout = (LinearLayout)oInflater.inflate(R.layout.listviewitem_mailssuivants, parent, false);
            oLinearLayout.setTag(1); // Messages suivants

            // Total
            TextView textViewTotalMails = (TextView)oLinearLayout.findViewById(R.id.textViewTotalMails);
            // A total of 1 or less takes the singular: 1 gives "1 message au total", 5 gives "5
            // messages au total".
            if (Variables.iTotalMails>1) textViewTotalMails.setText(Variables.iTotalMails+" messages au total");
            else textViewTotalMails.setText(Variables.iTotalMails+" message au total");


            // OnClick
            oLinearLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The cast assumes the adapter was built with a MailsActivity as its context;
                    // bActionMode is read directly from it.
                    MailsActivity oMailsActivity = (MailsActivity)oContext;

                    // The click is handled here because isEnabled returns false for this row, so
                    // the list's own item click listener does not fire for it.
                    if (!oMailsActivity.bActionMode) oMailsActivity.clicListItem(position);
                }
            });
        }

        return oLinearLayout;
	}


    /**
     * Seules les lignes de mails sont activees, pas la ligne "messages suivants"
     * @param position
     * @return
     */
    @Override
    public boolean isEnabled(int position)
    {
        // Only positions backed by a mail are enabled; the extra row at index size() is not.
        return (position<listeMails.size());
    }

	
	/**
	 * Ajout d'un listener
	 * @param listener
	 */
	public void addListener(MailsAdapterListener listener)
	{
		listeListeners.add(listener);
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// Returns false because the extra row can be disabled, which makes the list query
		// isEnabled for each position.
		return false;
	}
	
	
	/**
	 * Interface 
	 */
	public interface MailsAdapterListener
	{
	}
}
