/*
 * Tests where the launch activity sends the user: to sign-in when no token is saved, and otherwise
 * to the mail list with FLAG_ACTIVITY_CLEAR_TOP.
 */
package fr.briretec.mail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ObdaRio.SQLManager;
import ObdaRio.Variables;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Launch */
public class LancementTest extends Banc
{
	@Test
	public void sansJetonIdentificationSinonListeDesMails()
	{
		_MailActivity oActivite = Robolectric.buildActivity(_MailActivity.class).setup().get();
		Intent oSuivante = shadowOf(oActivite).getNextStartedActivity();
		assertEquals(IdentificationActivity.class.getName(), oSuivante.getComponent().getClassName());

		Variables.getSQLManager(oActivite).enregistrerParametre(SQLManager.PARAM_TOKEN, "jeton");
		// The in-memory token is cleared, so the second launch can only find the token saved in
		// the parameters table.
		Variables.setToken(null);
		oActivite = Robolectric.buildActivity(_MailActivity.class).setup().get();
		oSuivante = shadowOf(oActivite).getNextStartedActivity();
		assertEquals(MailsActivity.class.getName(), oSuivante.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, oSuivante.getFlags());
	}
}
