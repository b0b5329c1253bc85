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

/** Jobs 2, 7, 8: sign in, logout, forced logout */
public class IdentificationTest extends Banc
{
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
		assertEquals(32, sJeton.length());
		assertEquals(sJeton, Variables.getToken(oIdent));
		assertEquals(MailsActivity.class.getName(), shadowOf(oIdent).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mauvaisMotDePasseProposeDeRecommencer() throws Exception
	{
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
		assertTrue(oIntent.getDataString().startsWith("http"));
	}
}
