/*
 * Tests the mail list screen: group choice, received mails, the folder tree, paging, and actions
 * on checked rows, against the stub server data. The static helpers here are shared with the other
 * test classes. They read rows through the adapter's getView, read the title from the window, pick
 * a folder by name in the picker and print mail ids. Most steps act, then wait with attendre for
 * Variables.aoMails or the title to reach a state, and with attendreFin for progress dialogs to
 * close. They then compare with what the server returns directly through WebServices.
 */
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

/** Groups, mail list, folders, next page, checked mails */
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

	/**
	 * The title is the folder name, with the unread count in parentheses for received mails, as in
	 * "Reçus (3)", while other folders show the bare name.
	 */
	static String titre(Activity oActivite)
	{
		return texte(oActivite.getWindow().getDecorView(), R.id.textViewDescription);
	}

	/** Menu Dossiers, then the folder of that name, then back to the list. */
	static void changerDossier(ActivityController<MailsActivity> oListe, String sNom) throws Exception
	{
		// After the pick, the list controller is paused and resumed, and the title is awaited
		// until it starts with the folder's name.
		shadowOf(oListe.get()).clickMenuItem(R.id.menuDossiers);
		ActivityController<DossiersActivity> oDossiers = suivante(oListe.get(), DossiersActivity.class);
		attendreFin();
		choisir((ListView) oDossiers.get().findViewById(R.id.listViewDossiers), sNom);
		oListe.pause().resume();
		attendre(() -> titre(oListe.get()).startsWith(sNom));
		attendreFin();
	}

	/**
	 * Folder rows print as their name followed by their level, so "Archives1" is at level 1. Other
	 * rows print their second value in brackets, as in "[Mes dossiers]".
	 */
	static String lignesDossiers(ListView oVue)
	{
		ArrayList<String> asLignes = new ArrayList<String>();
		for (int i = 0; i < oVue.getAdapter().getCount(); i++)
		{
			Pair<?, ?> oPaire = (Pair<?, ?>) oVue.getAdapter().getItem(i);
			asLignes.add(oPaire.second instanceof ObdaRio.Dossier ? ((ObdaRio.Dossier) oPaire.second).sNom + ((ObdaRio.Dossier) oPaire.second).iNiveau : "[" + oPaire.second + "]");
		}
		return asLignes.toString();
	}

	/**
	 * Taps the first folder row whose name matches exactly, skipping heading rows. It fails the
	 * test when no folder has that name.
	 */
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
		// With no group saved, the list asks for one. The wait skips progress dialogs and stops at
		// the choice dialog.
		connecter("alice");
		MailsActivity oListe = Robolectric.buildActivity(MailsActivity.class).setup().get();
		attendre(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
			&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		AlertDialog oGroupes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sélectionnez votre groupe", shadowOf(oGroupes).getTitle());
		// Item 0 is saved as group 1, and that group's received mails load with 3 unread in the
		// title.
		shadowOf(oGroupes).clickOnItem(0);
		attendre(() -> liste(oListe).getAdapter() != null);
		attendreFin();

		assertEquals(1, Variables.getSQLManager(oListe).getParametre(SQLManager.PARAM_GROUPE_SELECTED, SQLManager.TYPE_INTEGER));
		assertEquals("Reçus (3)", titre(oListe));
		View oLigne = liste(oListe).getAdapter().getView(0, null, liste(oListe));
		assertEquals("Émilie Martin", texte(oLigne, R.id.textViewFrom));
		assertEquals("Application mobile", texte(oLigne, R.id.textViewObjet));
		assertEquals("La nouvelle version.", texte(oLigne, R.id.textViewTexte));
		// Row 0 is unread and has an attachment. Row 3 has no subject and shows the placeholder
		// instead, and its attachment icon is INVISIBLE, so it keeps its space in the row.
		assertEquals(View.VISIBLE, oLigne.findViewById(R.id.imageViewUnread).getVisibility());
		assertEquals(View.VISIBLE, oLigne.findViewById(R.id.imageViewPJ).getVisibility());
		oLigne = liste(oListe).getAdapter().getView(3, null, liste(oListe));
		assertEquals("compta@fournisseur.example", texte(oLigne, R.id.textViewFrom));
		assertEquals("<Aucun objet>", texte(oLigne, R.id.textViewObjet));
		assertEquals(View.INVISIBLE, oLigne.findViewById(R.id.imageViewPJ).getVisibility());
		// The mails are written to the local database on a worker, hence the wait before reading
		// mail 101.
		attendre(() -> Variables.getSQLManager(oListe).getMailById(101) != null);
		assertEquals("Devis", Variables.getSQLManager(oListe).getMailById(101).sObjet);
	}

	@Test
	public void changementDeGroupeRechargeDossiersEtContacts() throws Exception
	{
		ActivityController<MailsActivity> oListe = ouvrirListe();
		// Group 1's folders and contacts are loaded first, so the checks after the switch prove
		// that group 2's replaced them.
		changerDossier(oListe, "Clients");
		shadowOf(oListe.get()).clickMenuItem(R.id.menuContacts);
		suivante(oListe.get(), ContactsActivity.class);
		attendreFin();

		// Groupes switches group
		shadowOf(oListe.get()).clickMenuItem(R.id.menuGroupes);
		// Item 1 is group 2, which has one received mail, only the system folders and no contacts.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		attendre(() -> titre(oListe.get()).equals("Reçus (1)"));
		attendreFin();
		assertEquals("Assemblée générale", Variables.aoMails.get(0).sObjet);
		assertEquals(2, Variables.getSQLManager(oListe.get()).getParametre(SQLManager.PARAM_GROUPE_SELECTED, SQLManager.TYPE_INTEGER));
		shadowOf(oListe.get()).clickMenuItem(R.id.menuDossiers);
		ListView oDossiers = (ListView) suivante(oListe.get(), DossiersActivity.class).get().findViewById(R.id.listViewDossiers);
		attendreFin();
		assertEquals("[Reçus0, Envoyés0, Brouillons0, Corbeille0, [Mes dossiers]]", lignesDossiers(oDossiers));
		shadowOf(oListe.get()).clickMenuItem(R.id.menuContacts);
		ContactsActivity oContacts = suivante(oListe.get(), ContactsActivity.class).get();
		attendreFin();
		assertEquals(View.VISIBLE, oContacts.findViewById(R.id.textViewAucunContact).getVisibility());
	}

	@Test
	public void groupeEnregistreQuitteDemandeUnGroupe() throws Exception
	{
		// This login does not keep the saved group 1: the list asks for a group anyway, and item 0
		// of that dialog is saved as group 2.
		connecter("bruno");
		Variables.getSQLManager(contexte()).enregistrerParametre(SQLManager.PARAM_GROUPE_SELECTED, 1);
		MailsActivity oListe = Robolectric.buildActivity(MailsActivity.class).setup().get();
		attendre(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Sélectionnez votre groupe".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		attendre(() -> titre(oListe).equals("Reçus (1)"));
		assertEquals(2, Variables.getSQLManager(oListe).getParametre(SQLManager.PARAM_GROUPE_SELECTED, SQLManager.TYPE_INTEGER));
	}

	@Test
	public void dossiersSystemeMesDossiersEtComptesPartages() throws Exception
	{
		ActivityController<MailsActivity> oListe = ouvrirListe();
		shadowOf(oListe.get()).clickMenuItem(R.id.menuDossiers);
		ActivityController<DossiersActivity> oDossiers = suivante(oListe.get(), DossiersActivity.class);
		ListView oVue = (ListView) oDossiers.get().findViewById(R.id.listViewDossiers);
		// Group 1's tree shows four system folders, then the user's folders under a heading, then
		// a shared account's folders under its address.
		assertEquals("[Reçus0, Envoyés0, Brouillons0, Corbeille0, [Mes dossiers], Clients0, Archives1, Projets0, [support@briretec.example], Tickets0]", lignesDossiers(oVue));
		choisir(oVue, "Clients");
		oListe.pause().resume();
		attendre(() -> titre(oListe.get()).equals("Clients"));
		attendreFin();
		assertEquals(1, Variables.aoMails.size());
		assertEquals("Contrat", Variables.aoMails.get(0).sObjet);

		// a first load keeps the folder shown while the tree still holds it
		MailsActivity oRelance = Robolectric.buildActivity(MailsActivity.class).setup().get();
		attendre(() -> liste(oRelance).getAdapter() != null);
		attendreFin();
		assertEquals("Clients", titre(oRelance));
	}

	@Test
	public void messagesSuivantsAjoutesJusquauDernier() throws Exception
	{
		// With pages of 2, the first load shows 2 mails plus a footer row. Tapping the footer
		// loads the next page, giving 4 mails, then all 5, with the oldest, 101, last.
		oServeur.setTaillePage(2);
		ActivityController<MailsActivity> oListe = ouvrirListe();
		ListView oVue = liste(oListe.get());
		assertEquals(3, oVue.getAdapter().getCount());
		for (int iAttendu : new int[] {4, 5})
		{
			View oLigne = oVue.getAdapter().getView(oVue.getAdapter().getCount() - 1, null, oVue);
			assertEquals("5 messages au total", texte(oLigne, R.id.textViewTotalMails));
			oLigne.performClick();
			// The check runs between the tap and the wait, while the worker's posted work is held
			// back.
			verifierListeAvertie(oVue);
			attendre(() -> Variables.aoMails.size() == iAttendu);
			attendreFin();
		}
		assertEquals(5, oVue.getAdapter().getCount());
		assertEquals(Integer.valueOf(101), Variables.aoMails.get(4).iId);
	}

	@Test
	public void mailsCochesMarquesSupprimesDeplacesRestaures() throws Exception
	{
		ActivityController<MailsActivity> oListe = ouvrirListe();
		MailsActivity oActivite = oListe.get();
		ListView oVue = liste(oActivite);
		String sJeton = Variables.getToken(oActivite);

		// Marquer comme lu : 105 and 104 checked, one of them unread
		oVue.setItemChecked(0, true);
		// Checking rows turns action mode on. Item 0 of the mark dialog marks them read, the
		// unread count goes from 3 to 2 and action mode ends.
		oVue.setItemChecked(1, true);
		assertTrue(oActivite.bActionMode);
		oActivite.clicMarquer();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		attendre(() -> titre(oActivite).equals("Reçus (2)"));
		attendreFin();
		assertTrue(!oActivite.bActionMode);

		// Supprimer : 104 to Corbeille
		oVue.setItemChecked(1, true);
		// Row 1, mail 104, is checked again because the previous action cleared the checks.
		// Deleting it leaves 4 mails.
		oActivite.clicSupprimer();
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		verifierListeAvertie(oVue);
		attendre(() -> Variables.aoMails.size() == 4);
		attendreFin();

		// Déplacer : 101 to Clients
		oVue.setItemChecked(3, true);
		// After the deletion, row 3 is 101. The move is confirmed in the picker and the list is
		// resumed, leaving 3 mails.
		oActivite.clicDeplacer();
		ActivityController<DossiersActivity> oDossiers = suivante(oActivite, DossiersActivity.class);
		choisir((ListView) oDossiers.get().findViewById(R.id.listViewDossiers), "Clients");
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		oListe.pause().resume();
		verifierListeAvertie(oVue);
		attendre(() -> Variables.aoMails.size() == 3);
		attendreFin();

		// the server's data followed
		ArrayList<Mail> aoRecus = WebServices.getListeMails(oActivite, sJeton, Variables.getDossierByTypeId(1), 0);
		assertEquals("[105, 103, 102]", ids(aoRecus));
		assertTrue(aoRecus.get(0).bLu);
		// The unread count in Variables matches the title's 2 after the first mark.
		assertEquals(Integer.valueOf(2), Variables.iNbMailsNonLus);
		assertEquals("[107, 101]", ids(WebServices.getListeMails(oActivite, sJeton, Variables.getDossierById(10), 0)));

		// Restaurer, from Corbeille ; the move there says it is already in the folder
		changerDossier(oListe, "Clients");
		// Moving a mail into the folder it is already in stops at a toast with no confirmation.
		// The check is cleared by hand before leaving the folder.
		oVue.setItemChecked(0, true);
		oActivite.clicDeplacer();
		oDossiers = suivante(oActivite, DossiersActivity.class);
		choisir((ListView) oDossiers.get().findViewById(R.id.listViewDossiers), "Clients");
		assertEquals("Les messages sont déjà dans ce dossier", dernierToast());
		oVue.setItemChecked(0, false);
		changerDossier(oListe, "Corbeille");
		// The trash holds 108 and the deleted 104. Restoring row 1 puts 104 back in received mails
		// on the server and leaves 108 alone in the trash.
		assertEquals("[108, 104]", ids(Variables.aoMails));
		oVue.setItemChecked(1, true);
		oActivite.clicRestaurer();
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		verifierListeAvertie(oVue);
		attendre(() -> Variables.aoMails.size() == 1);
		attendreFin();
		assertEquals("[105, 104, 103, 102]", ids(WebServices.getListeMails(oActivite, sJeton, Variables.getDossierByTypeId(1), 0)));
	}

	/**
	 * Mail ids in list order, as a string such as "[105, 103, 102]", for one-line comparisons.
	 */
	static String ids(ArrayList<Mail> aoMails)
	{
		ArrayList<Integer> aiIds = new ArrayList<Integer>();
		for (Mail oMail : aoMails)
			aiIds.add(oMail.iId);
		return aiIds.toString();
	}
}
