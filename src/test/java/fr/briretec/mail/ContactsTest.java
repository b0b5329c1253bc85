/*
 * Tests the contacts screens against the local API replacement. Each test signs in and opens the
 * mail list through ouvrirListe, then reaches contacts from that list's menu. It drives the menus,
 * rows and dialogs, then checks the adapter's rows and also the list the server returns directly.
 * Child screens change data that the contacts list shows, so the tests pause and resume its
 * controller before counting rows.
 */
package fr.briretec.mail;

import static fr.briretec.mail.ListeMailsTest.texte;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ObdaRio.Contact;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Contacts list, new, edit, delete */
public class ContactsTest extends Banc
{
	/**
	 * ouvrirListe leaves a signed-in user with group 1 saved. attendreFin then waits until no
	 * progress dialog of the contacts screen is left open.
	 */
	private ActivityController<ContactsActivity> ouvrirContacts() throws Exception
	{
		ActivityController<MailsActivity> oListe = ouvrirListe();
		shadowOf(oListe.get()).clickMenuItem(R.id.menuContacts);
		ActivityController<ContactsActivity> oContacts = suivante(oListe.get(), ContactsActivity.class);
		attendreFin();
		return oContacts;
	}

	/**
	 * Builds each row with the adapter's getView(i, null, list) instead of reading laid-out
	 * children, so the result follows the adapter's data at once. An empty adapter gives "[]".
	 */
	private static String lignes(Activity oActivite)
	{
		ListView oVue = (ListView) oActivite.findViewById(R.id.listViewContacts);
		ArrayList<String> asLignes = new ArrayList<String>();
		for (int i = 0; i < oVue.getAdapter().getCount(); i++)
		{
			View oLigne = oVue.getAdapter().getView(i, null, oVue);
			asLignes.add(texte(oLigne, R.id.textViewNom) + " " + texte(oLigne, R.id.textViewEmail));
		}
		return asLignes.toString();
	}

	private static void saisir(Activity oActivite, int iId, String sTexte)
	{
		((EditText) oActivite.findViewById(iId)).setText(sTexte);
	}

	/**
	 * Goes straight to the server with the session's token, bypassing the screens, so a test can
	 * prove that an edit reached the server and not only the local list.
	 */
	private static String serveur(Activity oActivite) throws Exception
	{
		return WebServices.getListeContacts(oActivite, Variables.getToken(oActivite)).toString();
	}

	@Test
	public void listeAvecSectionsPuisAucunContact() throws Exception
	{
		ContactsActivity oContacts = ouvrirContacts().get();
		assertEquals("[Bernard Dupont bernard@dupont.example, <Sans nom> compta@fournisseur.example, Émilie Martin emilie@martin.example]", lignes(oContacts));
		ContactsAdapter oAdapter = (ContactsAdapter) ((ListView) oContacts.findViewById(R.id.listViewContacts)).getAdapter();
		assertArrayEquals(new Object[] {"#", "B"}, oAdapter.getSections());

		// Group 2 has no contacts in the stub data, so after the reload the empty-list text must
		// be visible.
		Variables.setGroupeSelected(2);
		shadowOf(oContacts).clickMenuItem(R.id.menuReload);
		attendreFin();
		assertEquals(View.VISIBLE, oContacts.findViewById(R.id.textViewAucunContact).getVisibility());
	}

	@Test
	public void nouveauContactEnregistre() throws Exception
	{
		ActivityController<ContactsActivity> oContacts = ouvrirContacts();
		shadowOf(oContacts.get()).clickMenuItem(R.id.menuNouveau);
		ContactsNouveauActivity oNouveau = suivante(oContacts.get(), ContactsNouveauActivity.class).get();
		// An email made only of spaces is refused before any request is made, so idling the main
		// looper is enough for the toast to appear, with no worker to wait for.
		saisir(oNouveau, R.id.editTextEmail, "   ");
		shadowOf(oNouveau).clickMenuItem(R.id.menuEnregistrer);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Vous devez saisir une adresse email.", dernierToast());

		// The spaces around this address are trimmed before saving: the fourth stored contact, at
		// index 3, holds it without them.
		saisir(oNouveau, R.id.editTextEmail, " zoe@exemple.example ");
		saisir(oNouveau, R.id.editTextPersonnal, "Zoé");
		shadowOf(oNouveau).clickMenuItem(R.id.menuEnregistrer);
		attendre(() -> dernierDialogue() != null && dernierDialogue().isShowing() && messageDialogue().equals("Contact ajouté"));
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		// After the contacts screen resumes, it counts 4 rows: the 3 stub contacts plus the new
		// one.
		oContacts.pause().resume();
		assertEquals(4, ((ListView) oContacts.get().findViewById(R.id.listViewContacts)).getAdapter().getCount());
		assertEquals(true, serveur(oNouveau).contains("Zoé"));
		assertEquals("zoe@exemple.example", Variables.aoContacts.get(3).sEmail);
	}

	@Test
	public void contactModifieSupprimeEtSuppressionsCochees() throws Exception
	{
		ActivityController<ContactsActivity> oContacts = ouvrirContacts();
		ListView oVue = (ListView) oContacts.get().findViewById(R.id.listViewContacts);
		// Tapping row 0 opens the edit screen for the first contact shown, filled with its email
		// and last name.
		oVue.performItemClick(null, 0, 0);
		ActivityController<ContactsModificationActivity> oModif = suivante(oContacts.get(), ContactsModificationActivity.class);
		assertEquals("bernard@dupont.example", texte(oModif.get().getWindow().getDecorView(), R.id.textViewEmail));
		assertEquals("Dupont", ((EditText) oModif.get().findViewById(R.id.editTextNom)).getText().toString());
		// The typed name has spaces on both sides, and the list row afterwards starts with it
		// trimmed.
		saisir(oModif.get(), R.id.editTextPersonnal, "  Bernard D. ");
		shadowOf(oModif.get()).clickMenuItem(R.id.menuEnregistrer);
		attendre(() -> dernierDialogue().isShowing() && messageDialogue().equals("Modification enregistrée"));
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		oContacts.pause().resume();
		assertEquals(true, lignes(oContacts.get()).startsWith("[Bernard D. bernard@dupont.example"));
		assertEquals(true, serveur(oContacts.get()).contains("Bernard D."));

		// Row 1 is deleted from its edit screen. The first dialog confirms and the second reports
		// the result, leaving 2 of the 3 contacts.
		oVue.performItemClick(null, 1, 1);
		oModif = suivante(oContacts.get(), ContactsModificationActivity.class);
		shadowOf(oModif.get()).clickMenuItem(R.id.menuSupprimer);
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		attendre(() -> dernierDialogue().isShowing() && messageDialogue().equals("Suppression enregistrée"));
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		oContacts.pause().resume();
		assertEquals(2, oVue.getAdapter().getCount());

		// Both remaining rows are checked and deleted in one action, so the list and the server
		// both end with no contacts.
		oVue.setItemChecked(0, true);
		oVue.setItemChecked(1, true);
		oContacts.get().clicSupprimer();
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		attendre(() -> dernierDialogue().isShowing() && messageDialogue().equals("Suppressions enregistrées"));
		assertEquals(0, oVue.getAdapter().getCount());
		assertEquals("[]", serveur(oContacts.get()));
	}
}
