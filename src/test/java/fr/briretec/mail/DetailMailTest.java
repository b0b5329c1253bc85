/*
 * Tests the mail reading screen. Each test opens the mail list, taps a row with lireMail, then
 * drives the menus, attachment buttons and dialogs. It checks the screen, the shared
 * Variables.aoMails list, the local database and the server's data fetched directly through
 * WebServices. The list controller is kept in a field so a test can return to it, read other mails
 * from it or change its folder. The folder and drive pickers are started through suivante, and the
 * detail screen is paused and resumed after them before the result dialog is awaited.
 */
package fr.briretec.mail;

import static fr.briretec.mail.ListeMailsTest.ids;
import static fr.briretec.mail.ListeMailsTest.texte;
import static fr.briretec.mail.ListeMailsTest.titre;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ObdaRio.Fichier;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Reading a mail, its actions, its attachments */
public class DetailMailTest extends Banc
{
	/**
	 * Set by lire and reused by the later steps of the same test. JUnit builds a new instance for
	 * each test, so it never carries over between tests.
	 */
	private ActivityController<MailsActivity> oListe;

	/** Opens the mail list, then the mail at that position. */
	private ActivityController<MailsDetailActivity> lire(int iPosition) throws Exception
	{
		oListe = ouvrirListe();
		return lireMail(oListe, iPosition);
	}

	/**
	 * Looks the view up from the window's decor view, so any TextView of the screen's layout can
	 * be read.
	 */
	private static String champ(MailsDetailActivity oDetail, int iId)
	{
		return texte(oDetail.getWindow().getDecorView(), iId);
	}

	@Test
	public void mailAfficheMarqueLuPuisSuivant() throws Exception
	{
		// Position 2 is mail 103, as the checks below show. It has two attachments and a Cc line.
		ActivityController<MailsDetailActivity> oDetail = lire(2);
		MailsDetailActivity oActivite = oDetail.get();
		assertEquals("Émilie Martin <emilie@martin.example>", champ(oActivite, R.id.textViewFrom));
		assertEquals("Alice <alice@briretec.example>, Bernard Dupont <bernard@dupont.example>", champ(oActivite, R.id.textViewTo));
		assertEquals("support@briretec.example, compta@fournisseur.example", champ(oActivite, R.id.textViewCc));
		assertEquals("Photos du chantier", champ(oActivite, R.id.textViewObjet));
		// The body reaches the WebView unchanged, as HTML passed to loadDataWithBaseURL.
		assertEquals("<p>Les photos en <b>pièces jointes</b>.</p>", shadowOf((WebView) oActivite.findViewById(R.id.webViewTexte)).getLastLoadDataWithBaseURL().data);
		assertEquals("2 pièces jointes", champ(oActivite, R.id.textViewNbPJ));
		ViewGroup oBoutons = (ViewGroup) oActivite.findViewById(R.id.linearLayoutPJListe);
		// The attachment buttons start folded. Once unfolded there is one button to save them all
		// plus one per attachment: 3 for 2 attachments.
		assertEquals(View.GONE, oBoutons.getVisibility());
		oActivite.findViewById(R.id.buttonDeplierPJ).performClick();
		assertEquals(View.VISIBLE, oBoutons.getVisibility());
		assertEquals("Enregistrer toutes les pièces jointes", ((android.widget.Button) oBoutons.getChildAt(0)).getText());
		assertEquals(3, oBoutons.getChildCount());

		// marked read on the server and in the local database, and the list's count follows
		attendre(() -> Variables.getSQLManager(oActivite).getMailById(103).bLu);
		assertTrue(WebServices.getMailById(oActivite, Variables.getToken(oActivite), 103).bLu);
		// Going back to the list lowers the title's unread count from 3 to 2, following the read
		// flag set on mail 103.
		oDetail.pause();
		oListe.pause().resume();
		assertEquals("Reçus (2)", titre(oListe.get()));

		// Suivant loads the next mail into the same activity, so the test waits for the subject to
		// change. That mail has no subject and no Cc, so the Cc row is hidden.
		shadowOf(oActivite).clickMenuItem(R.id.menuSuivant);
		attendre(() -> champ(oActivite, R.id.textViewObjet).equals("<Aucun objet>"));
		assertEquals("compta@fournisseur.example", champ(oActivite, R.id.textViewFrom));
		assertEquals(View.GONE, oActivite.findViewById(R.id.linearLayoutCc).getVisibility());
	}

	@Test
	public void nonLuSupprimeDeplaceRestaure() throws Exception
	{
		// Marquer non lu: 104 unread again, back to the list
		ActivityController<MailsDetailActivity> oDetail = lire(1);
		// Marking the mail unread closes the detail screen, and the server then reports mail 104
		// unread.
		shadowOf(oDetail.get()).clickMenuItem(R.id.menuMarquerNonLu);
		attendre(() -> oDetail.get().isFinishing());
		// The token is taken once and reused to query the server directly in the later steps.
		String sJeton = Variables.getToken(oDetail.get());
		assertFalse(WebServices.getMailById(oDetail.get(), sJeton, 104).bLu);

		// Supprimer: 105 to Corbeille
		ActivityController<MailsDetailActivity> oDetail2 = lireMail(oListe, 0);
		// Delete asks for confirmation, then a second dialog reports the result. Closing that one
		// finishes the screen.
		shadowOf(oDetail2.get()).clickMenuItem(R.id.menuSupprimer);
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		attendre(() -> dernierDialogue().isShowing() && messageDialogue().equals("Suppression enregistrée"));
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(oDetail2.get().isFinishing());

		// Déplacer: 104 (now first) to Projets
		ActivityController<MailsDetailActivity> oDetail3 = lireMail(oListe, 0);
		// Moving goes through the folder picker, and choosing a folder asks for confirmation. The
		// success dialog is awaited only after the detail screen is resumed.
		shadowOf(oDetail3.get()).clickMenuItem(R.id.menuDeplacer);
		ActivityController<DossiersActivity> oDossiers = suivante(oDetail3.get(), DossiersActivity.class);
		ListeMailsTest.choisir((ListView) oDossiers.get().findViewById(R.id.listViewDossiers), "Projets");
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		oDetail3.pause().resume();
		attendre(() -> dernierDialogue().isShowing() && messageDialogue().equals("Le message a été déplacé avec succès."));
		// Folder 12 now holds only 104 on the server. The shared list of received mails has lost
		// both 105, deleted earlier, and 104, just moved.
		assertEquals("[104]", ids(WebServices.getListeMails(oDetail3.get(), sJeton, Variables.getDossierById(12), 0)));
		assertEquals("[103, 102, 101]", ids(Variables.aoMails));

		// Restaurer, from Corbeille: 105 back in Reçus
		ListeMailsTest.changerDossier(oListe, "Corbeille");
		// In the trash, row 1 is 105. Once it is restored, 108 stays alone there and 105 heads the
		// received mails again on the server.
		ActivityController<MailsDetailActivity> oDetail4 = lireMail(oListe, 1);
		shadowOf(oDetail4.get()).clickMenuItem(R.id.menuRestaurer);
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		attendre(() -> dernierDialogue().isShowing() && messageDialogue().equals("Restauration enregistrée"));
		assertEquals("[108]", ids(Variables.aoMails));
		assertEquals("[105, 103, 102, 101]", ids(WebServices.getListeMails(oDetail4.get(), sJeton, Variables.getDossierByTypeId(1), 0)));
	}

	@Test
	public void piecesJointesEnregistreesDansDrive() throws Exception
	{
		// Button 0 is the save-all button. Item 0 of its choice dialog leads to the drive folder
		// picker.
		ActivityController<MailsDetailActivity> oControleur = lire(2);
		MailsDetailActivity oDetail = oControleur.get();
		ViewGroup oBoutons = (ViewGroup) oDetail.findViewById(R.id.linearLayoutPJListe);
		oBoutons.getChildAt(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ActivityController<DossiersDriveActivity> oDrive = suivante(oDetail, DossiersDriveActivity.class);
		attendreFin();
		ListView oDossiers = (ListView) oDrive.get().findViewById(R.id.listViewDossiers);
		// The drive shows 4 folders. Folder 2 lacks the right to add files, so tapping it only
		// shows a refusal. Folder 0 asks for confirmation and then closes the picker.
		assertEquals(4, oDossiers.getAdapter().getCount());
		oDossiers.performItemClick(null, 2, 2);
		assertEquals("Vous n'avez pas le droit d'ajout de fichiers dans ce dossier.", messageDialogue());
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		oDossiers.performItemClick(null, 0, 0);
		cliquer(dernierDialogue(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(oDrive.get().isFinishing());
		// The success dialog is awaited after the detail screen resumes. The first drive folder
		// then holds 4 files on the server.
		oControleur.pause().resume();
		attendre(() -> dernierDialogue().isShowing() && messageDialogue().equals("Les pièces jointes ont été enregistrées avec succès."));
		assertEquals(4, WebServices.getListeFichiersDrive(oDetail, Variables.getToken(oDetail), Variables.aoDossiersDrive.get(0)).size());
	}

	@Test
	public void pieceJointeTelechargeeRangeeEtOuverte() throws Exception
	{
		// External storage must read as mounted for downloads to be written to the public
		// Downloads folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Position 4 is a mail whose first attachment is a PDF. In that attachment's choice
		// dialog, item 2 downloads the file and then opens it, and item 1 downloads it.
		MailsDetailActivity oDetail = lire(4).get();
		View oDevis = ((ViewGroup) oDetail.findViewById(R.id.linearLayoutPJListe)).getChildAt(0);
		File oTelechargements = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// A second download of the same file does not overwrite the first: it is saved as
		// devis(2).pdf.
		for (String sNom : new String[] {"devis.pdf", "devis(2).pdf"})
		{
			oDevis.performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			attendre(() -> new File(oTelechargements, sNom).exists());
			attendreFin();
		}
		assertEquals("Devis n°12 : 1 200 euros HT", new String(Files.readAllBytes(new File(oTelechargements, "devis(2).pdf").toPath()), "UTF-8"));
		// Opening the file starts an ACTION_VIEW intent typed as PDF.
		Intent oVue = shadowOf(oDetail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, oVue.getAction());
		assertEquals("application/pdf", oVue.getType());

		// no app opens it
		shadowOf(oDetail.getApplication()).checkActivities(true);
		oDevis.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		attendre(() -> dernierDialogue().isShowing() && messageDialogue().equals("Aucune application n'a été trouvée pour ouvrir ce type de fichier."));
		attendreFin();

		// a URL that fails
		Variables.aoMails.get(4).aoPJ.get(0).sFullpath = oServeur.getAdresse() + "fichiers/pj/0";
		// The first attachment's URL is pointed at a path the local server fails on, so
		// downloading it through item 1 shows the failure message.
		oDevis.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		attendre(() -> dernierDialogue().isShowing() && messageDialogue().equals("Echec du téléchargement du fichier"));
	}
}
