/*
 * Robolectric tests of the compose screen, MailsNouveauActivity, opened from a mail's detail
 * (reply all, reply, forward) or from the list (new message). Each test drives menus, lists and
 * dialogs through helpers inherited from Banc, and waits on background work with attendre and
 * attendreFin before asserting. Prefilled fields, attachment buttons and the quoted original are
 * checked on screen. The result of sending is checked by reading back, through
 * WebServices.getListeMails, the first mail of the folder of type 2, so every send assertion
 * relies on the message just sent coming first there.
 */
package fr.briretec.mail;

import static fr.briretec.mail.ListeMailsTest.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ObdaRio.Mail;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Reply, reply all, forward, write and send, contacts, Drive attachments */
public class NouveauMailTest extends Banc
{
	/**
	 * Reads the text of an EditText by view id; a missing view throws NullPointerException and a
	 * view of another class throws ClassCastException, and either one fails the test.
	 */
	static String champ(Activity oActivite, int iId)
	{
		return ((EditText) oActivite.findViewById(iId)).getText().toString();
	}

	/**
	 * Clicks the menu item on the source screen and takes the compose activity it starts. It then
	 * waits until the From spinner has an adapter, because the tests read getSelectedItem right
	 * away and that gives null without one. attendreFin then lets the other background work
	 * finish.
	 */
	private static ActivityController<MailsNouveauActivity> ouvrir(Activity oDepuis, int iMenu) throws Exception
	{
		shadowOf(oDepuis).clickMenuItem(iMenu);
		ActivityController<MailsNouveauActivity> oNouveau = suivante(oDepuis, MailsNouveauActivity.class);
		attendre(() -> ((Spinner) oNouveau.get().findViewById(R.id.spinnerFrom)).getAdapter() != null);
		attendreFin();
		return oNouveau;
	}

	@Test
	public void reponseATousEtTransfertPreremplis() throws Exception
	{
		ActivityController<MailsActivity> oListe = ouvrirListe();
		MailsDetailActivity oDetail = lireMail(oListe, 2).get();
		// Reply all on the mail at list position 2: To holds two addresses joined by "; ", Cc
		// holds the two copied ones, the subject gains "Re: " and alice's account is selected as
		// sender.
		ActivityController<MailsNouveauActivity> oControleur = ouvrir(oDetail, R.id.menuRepondreTous);
		MailsNouveauActivity oNouveau = oControleur.get();
		assertEquals("emilie@martin.example; bernard@dupont.example", champ(oNouveau, R.id.editTextTo));
		assertEquals("support@briretec.example; compta@fournisseur.example", champ(oNouveau, R.id.editTextCc));
		assertEquals("Re: Photos du chantier", champ(oNouveau, R.id.editTextObjet));
		assertEquals("alice@briretec.example", ((Spinner) oNouveau.findViewById(R.id.spinnerFrom)).getSelectedItem().toString());
		// The reply brings the original's two attachments as buttons in this layout, with
		// facade.jpg first.
		ViewGroup oPJ = (ViewGroup) oNouveau.findViewById(R.id.linearLayoutPiecesJointes);
		assertEquals("facade.jpg", ((Button) oPJ.getChildAt(0)).getText());
		assertEquals(2, oPJ.getChildCount());
		WebView oOriginal = (WebView) oNouveau.findViewById(R.id.webViewMsgOriginal);
		// The quoted original reaches its web view through loadDataWithBaseURL, with its HTML
		// markup kept.
		assertTrue(shadowOf(oOriginal).getLastLoadDataWithBaseURL().data.contains("Les photos en <b>pièces jointes</b>"));
		((CheckBox) oNouveau.findViewById(R.id.checkBoxMsgOriginal)).setChecked(false);
		// Once its box is unchecked, the original's web view is GONE, so it takes no space, rather
		// than INVISIBLE.
		assertEquals(View.GONE, oOriginal.getVisibility());

		// a Drive file with the id of an attachment, added then taken off: the attachments stay
		shadowOf(oNouveau).clickMenuItem(R.id.menuPJ);
		ActivityController<DossiersDriveActivity> oDrive = suivante(oNouveau, DossiersDriveActivity.class);
		attendreFin();
		((ListView) oDrive.get().findViewById(R.id.listViewDossiers)).performItemClick(null, 1, 1);
		// Clicking folder row 1 opens FichiersDriveActivity; its row 0 is then selected and added
		// with menuAjouter.
		ActivityController<FichiersDriveActivity> oFichiers = suivante(oDrive.get(), FichiersDriveActivity.class);
		attendreFin();
		((ListView) oFichiers.get().findViewById(R.id.listViewFichiers)).performItemClick(null, 0, 0);
		shadowOf(oFichiers.get()).clickMenuItem(R.id.menuAjouter);
		oDrive.pause().resume();
		oControleur.pause().resume();
		// The added file becomes the third button, at index 2, after the two attachments that came
		// with the reply.
		assertEquals("facture-2026.pdf", ((Button) oPJ.getChildAt(2)).getText());
		// Clicking an attachment button asks for confirmation, and the positive button takes the
		// file off.
		oPJ.getChildAt(2).performClick();
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		shadowOf(oNouveau).clickMenuItem(R.id.menuEnvoyer);
		attendre(() -> dernierDialogue().isShowing() && messageDialogue().equals("Message envoyé."));
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		// The read-back mail has exactly the two reply attachments, in their order, and the Drive
		// file is absent.
		ArrayList<ObdaRio.Fichier> aoPJ = WebServices.getListeMails(oNouveau, Variables.getToken(oNouveau), Variables.getDossierByTypeId(2), 0).get(0).aoPJ;
		assertEquals("[facade.jpg, plan.txt]", "[" + aoPJ.get(0).sFilename + ", " + aoPJ.get(1).sFilename + "]");
		assertEquals(2, aoPJ.size());

		MailsNouveauActivity oRepondre = ouvrir(oDetail, R.id.menuRepondre).get();
		assertEquals("emilie@martin.example", champ(oRepondre, R.id.editTextTo));
		// the original message, its box checked, is sent with the reply
		shadowOf(oRepondre).clickMenuItem(R.id.menuEnvoyer);
		attendre(() -> dernierDialogue().isShowing() && messageDialogue().equals("Message envoyé."));
		// The subject and HTML of the first mail read back show that the reply kept "Re: " and
		// embedded the original's markup.
		Mail oReponse = WebServices.getListeMails(oRepondre, Variables.getToken(oRepondre), Variables.getDossierByTypeId(2), 0).get(0);
		assertEquals("Re: Photos du chantier", oReponse.sObjet);
		assertTrue(oReponse.sHtml.contains("Les photos en <b>pièces jointes</b>"));
		MailsNouveauActivity oTransfert = ouvrir(oDetail, R.id.menuTransferer).get();
		// Forward leaves To empty and prefixes the subject with "Fw: ".
		assertEquals("", champ(oTransfert, R.id.editTextTo));
		assertEquals("Fw: Photos du chantier", champ(oTransfert, R.id.editTextObjet));
	}

	@Test
	public void nouveauMailEnvoyeAvecContactsEtFichierDrive() throws Exception
	{
		ActivityController<MailsActivity> oListe = ouvrirListe();
		ActivityController<MailsNouveauActivity> oControleur = ouvrir(oListe.get(), R.id.menuNouveauMessage);
		MailsNouveauActivity oNouveau = oControleur.get();
		// A new message also selects alice's account as sender.
		assertEquals("alice@briretec.example", ((Spinner) oNouveau.findViewById(R.id.spinnerFrom)).getSelectedItem().toString());

		// empty To: nothing is sent
		shadowOf(oNouveau).clickMenuItem(R.id.menuEnvoyer);
		// With To empty, sending stops at this dialog, and the positive button only closes it.
		assertEquals("Vous devez saisir au minimum un destinataire.", messageDialogue());
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);

		// To from the contacts, once each
		((EditText) oNouveau.findViewById(R.id.editTextTo)).setText("bernard@dupont.example");
		// The call passes a null view, so this test works only while clicButtonTo does not use its
		// argument.
		oNouveau.clicButtonTo(null);
		ContactsActivity oContacts = suivante(oNouveau, ContactsActivity.class).get();
		attendreFin();
		// The add menu stays disabled until at least one contact is selected.
		assertFalse(shadowOf(oContacts).getOptionsMenu().findItem(R.id.menuAjouter).isEnabled());
		ListView oVue = (ListView) oContacts.findViewById(R.id.listViewContacts);
		// Rows 0 and 2 are selected.
		oVue.performItemClick(null, 0, 0);
		oVue.performItemClick(null, 2, 2);
		assertTrue(shadowOf(oContacts).getOptionsMenu().findItem(R.id.menuAjouter).isEnabled());
		shadowOf(oContacts).clickMenuItem(R.id.menuAjouter);
		oControleur.pause().resume();
		assertEquals("bernard@dupont.example; emilie@martin.example; ", champ(oNouveau, R.id.editTextTo));

		// menu Cc/Cci, then a Cci typed
		shadowOf(oNouveau).clickMenuItem(R.id.menuCcCci);
		// The Cc/Cci menu reveals the Cci row.
		assertEquals(View.VISIBLE, oNouveau.findViewById(R.id.linearLayoutCci).getVisibility());
		((EditText) oNouveau.findViewById(R.id.editTextCci)).setText("compta@fournisseur.example");
		((EditText) oNouveau.findViewById(R.id.editTextObjet)).setText("Bilan");
		((EditText) oNouveau.findViewById(R.id.editTextMessage)).setText("Le bilan est prêt.");

		// a Drive file, chosen twice, added once; a folder without the download right refused
		for (int i = 0; i < 2; i++)
		{
			shadowOf(oNouveau).clickMenuItem(R.id.menuPJ);
			ActivityController<DossiersDriveActivity> oDrive = suivante(oNouveau, DossiersDriveActivity.class);
			attendreFin();
			ListView oDossiers = (ListView) oDrive.get().findViewById(R.id.listViewDossiers);
			// Folder row 2 has no download right, so it is refused with this dialog and opens no
			// file list.
			oDossiers.performItemClick(null, 2, 2);
			assertEquals("Vous n'avez pas le droit de téléchargement de fichiers pour ce dossier.", messageDialogue());
			cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
			oDossiers.performItemClick(null, 0, 0);
			ActivityController<FichiersDriveActivity> oFichiers = suivante(oDrive.get(), FichiersDriveActivity.class);
			attendreFin();
			ListView oListeFichiers = (ListView) oFichiers.get().findViewById(R.id.listViewFichiers);
			// The row view is built straight from the adapter. The size is the server's byte
			// count, and 14 is under 1024, so the label stays in octets.
			View oLigne = oListeFichiers.getAdapter().getView(0, null, oListeFichiers);
			assertEquals("14 octets", ((android.widget.TextView) oLigne.findViewById(R.id.textViewTaille)).getText().toString());
			// Add stays disabled until a file is selected.
			assertFalse(shadowOf(oFichiers.get()).getOptionsMenu().findItem(R.id.menuAjouter).isEnabled());
			oListeFichiers.performItemClick(null, 0, 0);
			shadowOf(oFichiers.get()).clickMenuItem(R.id.menuAjouter);
			oDrive.pause().resume();
			// After the file is added and the screen resumes, the Drive folder screen is
			// finishing.
			assertTrue(oDrive.get().isFinishing());
			oControleur.pause().resume();
		}
		ViewGroup oPJ = (ViewGroup) oNouveau.findViewById(R.id.linearLayoutPiecesJointes);
		// Both passes add the same file, yet there is one button: the second add of a file already
		// attached is dropped.
		assertEquals(1, oPJ.getChildCount());
		oPJ.getChildAt(0).performClick();
		// Clicking the button names the file in the confirmation, and the negative button keeps
		// it.
		assertEquals("Voulez-vous enlever cette pièce jointe (rapport.pdf) ?", messageDialogue());
		cliquer(dernierDialogue(), DialogInterface.BUTTON_NEGATIVE);

		shadowOf(oNouveau).clickMenuItem(R.id.menuEnvoyer);
		attendre(() -> dernierDialogue().isShowing() && messageDialogue().equals("Message envoyé."));
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		// Confirming the sent dialog closes the compose screen.
		assertTrue(oNouveau.isFinishing());

		ArrayList<Mail> aoEnvoyes = WebServices.getListeMails(oNouveau, Variables.getToken(oNouveau), Variables.getDossierByTypeId(2), 0);
		Mail oEnvoye = aoEnvoyes.get(0);
		assertEquals("Bilan", oEnvoye.sObjet);
		// Mode 2 lists bare addresses, with type 1 for the To entries and type 3 for the Cci one.
		// They are joined by "; " with no trailing separator, unlike the To field.
		assertEquals("bernard@dupont.example; emilie@martin.example", oEnvoye.getDestinataires(2, 1, ";"));
		assertEquals("compta@fournisseur.example", oEnvoye.getDestinataires(2, 3, ";"));
		assertEquals("rapport.pdf", oEnvoye.aoPJ.get(0).sFilename);
		// The sender account is the one selected in the spinner.
		assertEquals("alice@briretec.example", oEnvoye.oCompte.sEmail);
	}
}
