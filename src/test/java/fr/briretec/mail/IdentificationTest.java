/*
 * Tests sign-in, sign-up, logout, a session the server has dropped, and update notices, all
 * against the local API replacement. Sign-in goes through the real screen: saisir fills in the
 * login and password and taps the connect menu. The tests then wait for the screen to finish or
 * for a dialog. State is read back from the SQLManager parameters, the static Variables, and
 * Robolectric's record of started activities and shown dialogs.
 */
package fr.briretec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ObdaRio.SQLManager;
import ObdaRio.Variables;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Sign in, logout, forced logout */
public class IdentificationTest extends Banc
{
	/**
	 * Returns right after the tap, while the request runs on a worker, so callers wait with
	 * attendre.
	 */
	private IdentificationActivity saisir(String sLogin, String sPass)
	{
		IdentificationActivity oIdent = Robolectric.buildActivity(IdentificationActivity.class).setup().get();
		((EditText) oIdent.findViewById(R.id.editTextLogin)).setText(sLogin);
		((EditText) oIdent.findViewById(R.id.editTextPass)).setText(sPass);
		shadowOf(oIdent).clickMenuItem(R.id.menuConnexion);
		return oIdent;
	}

	@Test
	public void connexionEnregistreLeJetonEtOuvreLaListe() throws Exception
	{
		IdentificationActivity oIdent = saisir("alice", "secret");
		attendre(() -> oIdent.isFinishing());
		String sJeton = (String) Variables.getSQLManager(oIdent).getParametre(SQLManager.PARAM_TOKEN, SQLManager.TYPE_STRING);
		// The token saved in the parameters table is 32 characters long and equals the one
		// Variables returns.
		assertEquals(32, sJeton.length());
		assertEquals(sJeton, Variables.getToken(oIdent));
		assertEquals(MailsActivity.class.getName(), shadowOf(oIdent).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mauvaisMotDePasseProposeDeRecommencer() throws Exception
	{
		// A wrong password keeps the screen open, and dismissing with the negative button leaves
		// no token.
		IdentificationActivity oIdent = saisir("alice", "faux");
		attendre(() -> dernierDialogue() != null && messageDialogue().equals("Mauvais login ou mot de passe."));
		assertEquals("Recommencer", dernierDialogue().getButton(DialogInterface.BUTTON_POSITIVE).getText());
		cliquer(dernierDialogue(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(oIdent.isFinishing());
		assertNull(Variables.getToken(oIdent));
	}

	@Test
	public void inscriptionOuvreLaPage()
	{
		IdentificationActivity oIdent = Robolectric.buildActivity(IdentificationActivity.class).setup().get();
		oIdent.findViewById(R.id.buttonInscription).performClick();
		Intent oIntent = shadowOf(oIdent).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, oIntent.getAction());
		// The sign-up button opens a web page through a view intent rather than a screen of the
		// app.
		assertTrue(oIntent.getDataString().startsWith("http"));
	}

	@Test
	public void deconnexionEffaceJetonEtGroupe() throws Exception
	{
		ActivityController<MailsActivity> oListe = ouvrirListe();
		String sJeton = Variables.getToken(oListe.get());
		shadowOf(oListe.get()).clickMenuItem(R.id.menuDeconnexion);
		attendre(() -> oListe.get().isFinishing());
		attendreFin();
		assertEquals(IdentificationActivity.class.getName(), shadowOf(oListe.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(Variables.getSQLManager(oListe.get()).getParametre(SQLManager.PARAM_TOKEN, SQLManager.TYPE_STRING));
		assertNull(Variables.getSQLManager(oListe.get()).getParametre(SQLManager.PARAM_GROUPE_SELECTED, SQLManager.TYPE_INTEGER));
		// the session is over on the server, and a new launch asks to sign in
		boolean bRefusee = false;
		// A request with the old token must raise ExceptionPerso, showing that logout also ended
		// the session on the server.
		try
		{
			ObdaRio.WebServices.getListeGroupes(oListe.get(), sJeton);
		}
		catch (ObdaRio.ExceptionPerso e)
		{
			bRefusee = true;
		}
		assertTrue(bRefusee);
		// With the token gone, a new launch goes to the sign-in screen.
		_MailActivity oLancement = Robolectric.buildActivity(_MailActivity.class).setup().get();
		assertEquals(IdentificationActivity.class.getName(), shadowOf(oLancement).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sessionRefuseeRameneALIdentificationAvecLeMessage() throws Exception
	{
		ActivityController<MailsActivity> oListe = ouvrirListe();
		// Resetting the server drops its sessions, so the reload is refused. The token is cleared
		// and a new mail list is started, which in turn starts sign-in with the session message.
		oServeur.reinitialiser();
		shadowOf(oListe.get()).clickMenuItem(R.id.menuReload);
		attendre(() -> Variables.getToken(oListe.get()) == null);
		attendreFin();
		ActivityController<MailsActivity> oNouvelle = suivante(oListe.get(), MailsActivity.class);
		ActivityController<IdentificationActivity> oIdent = suivante(oNouvelle.get(), IdentificationActivity.class);
		assertEquals("Session invalide, veuillez vous identifier de nouveau.", messageDialogue());
		assertTrue(oNouvelle.get().isFinishing());
	}

	@Test
	public void miseAJourAnnonceeTous50RetoursOuImposee() throws Exception
	{
		// With versions (2, 0) an update is only announced, by a toast and bMAJDispo, and the
		// request counter starts at 1. Setting the counter to 49 makes the next request bring it
		// back to 0.
		oServeur.setVersions(2, 0);
		IdentificationActivity oIdent = saisir("alice", "secret");
		attendre(() -> oIdent.isFinishing());
		attendreFin();
		assertEquals("Une mise à jour de l'application est disponible en téléchargement.", dernierToast());
		assertTrue(Variables.bMAJDispo);
		assertEquals(1, Variables.getSQLManager(oIdent).getParametre(SQLManager.PARAM_NB_REQUETES_MAJ, SQLManager.TYPE_INTEGER));
		Variables.getSQLManager(oIdent).enregistrerParametre(SQLManager.PARAM_NB_REQUETES_MAJ, 49);
		ObdaRio.WebServices.getListeGroupes(oIdent, Variables.getToken(oIdent));
		attendreFin();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(0, Variables.getSQLManager(oIdent).getParametre(SQLManager.PARAM_NB_REQUETES_MAJ, SQLManager.TYPE_INTEGER));

		// With versions (2, 2), sign-in shows a dialog demanding the update instead of a toast.
		oServeur.setVersions(2, 2);
		saisir("alice", "secret");
		attendre(() -> dernierDialogue() != null && messageDialogue().startsWith("Une nouvelle version"));
		assertEquals("Une nouvelle version de l'application est disponible. Vous devez obligatoirement faire la mise à jour.", messageDialogue());
	}
}
