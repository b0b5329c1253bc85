package fr.briretec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ObdaRio.Mail;
import ObdaRio.SQLManager;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3 to 6: groups, mail list, folders, next page, checked mails */
public class ListeMailsTest extends Banc
{
	static ListView liste(Activity oActivite)
	{
		return (ListView) oActivite.findViewById(R.id.listViewMails);
	}

	static String texte(View oLigne, int iId)
	{
		return ((TextView) oLigne.findViewById(iId)).getText().toString();
	}

	static String titre(Activity oActivite)
	{
		return texte(oActivite.getWindow().getDecorView(), R.id.textViewDescription);
	}

	/** Menu Dossiers, then the folder of that name, then back to the list. */
	static void changerDossier(ActivityController<MailsActivity> oListe, String sNom) throws Exception
	{
		shadowOf(oListe.get()).clickMenuItem(R.id.menuDossiers);
		ActivityController<DossiersActivity> oDossiers = suivante(oListe.get(), DossiersActivity.class);
		attendreFin();
		choisir((ListView) oDossiers.get().findViewById(R.id.listViewDossiers), sNom);
		oListe.pause().resume();
		attendre(() -> titre(oListe.get()).startsWith(sNom));
		attendreFin();
	}

	static void choisir(ListView oListe, String sNom)
	{
		for (int i = 0; i < oListe.getAdapter().getCount(); i++)
		{
			Pair<?, ?> oPaire = (Pair<?, ?>) oListe.getAdapter().getItem(i);
			if (oPaire.second instanceof ObdaRio.Dossier && ((ObdaRio.Dossier) oPaire.second).sNom.equals(sNom))
			{
				oListe.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("dossier absent : " + sNom);
	}

	@Test
	public void groupeChoisiPuisRecusAffichesEtGardes() throws Exception
	{
		Activity oContexte = Robolectric.buildActivity(Activity.class).setup().get();
		connecter(oContexte, "alice");
		MailsActivity oListe = Robolectric.buildActivity(MailsActivity.class).setup().get();
		attendre(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog oGroupes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sélectionnez votre groupe", shadowOf(oGroupes).getTitle());
		shadowOf(oGroupes).clickOnItem(0);
		attendre(() -> liste(oListe).getAdapter() != null);
		attendreFin();

		assertEquals(1, Variables.getSQLManager(oListe).getParametre(SQLManager.PARAM_GROUPE_SELECTED, SQLManager.TYPE_INTEGER));
		assertEquals("Reçus (3)", titre(oListe));
		View oLigne = liste(oListe).getAdapter().getView(0, null, liste(oListe));
		assertEquals("Émilie Martin", texte(oLigne, R.id.textViewFrom));
		assertEquals("Application mobile", texte(oLigne, R.id.textViewObjet));
		assertEquals("La nouvelle version.", texte(oLigne, R.id.textViewTexte));
		assertEquals(View.VISIBLE, oLigne.findViewById(R.id.imageViewUnread).getVisibility());
		assertEquals(View.VISIBLE, oLigne.findViewById(R.id.imageViewPJ).getVisibility());
		oLigne = liste(oListe).getAdapter().getView(3, null, liste(oListe));
		assertEquals("compta@fournisseur.example", texte(oLigne, R.id.textViewFrom));
		assertEquals("<Aucun objet>", texte(oLigne, R.id.textViewObjet));
		assertEquals(View.INVISIBLE, oLigne.findViewById(R.id.imageViewPJ).getVisibility());
		attendre(() -> Variables.getSQLManager(oListe).getMailById(101) != null);
		assertEquals("Devis", Variables.getSQLManager(oListe).getMailById(101).sObjet);

		// Groupes switches group
		shadowOf(oListe).clickMenuItem(R.id.menuGroupes);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		attendre(() -> Variables.aoMails.size() == 1);
		attendreFin();
		assertEquals("Assemblée générale", Variables.aoMails.get(0).sObjet);
		assertEquals(2, Variables.getSQLManager(oListe).getParametre(SQLManager.PARAM_GROUPE_SELECTED, SQLManager.TYPE_INTEGER));
	}
}
