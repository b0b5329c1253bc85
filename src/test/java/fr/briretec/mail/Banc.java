package fr.briretec.mail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ObdaRio.Fonctions;
import ObdaRio.SQLManager;
import ObdaRio.Variables;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import serveurapi.ServeurApi;

/**
 * Test bench: the API replacement on 127.0.0.1 (the app pointed at it through the setting
 * mail.api.domaine), the app's shared state reset before each test, and ways to wait for the
 * app's worker threads as a user waits for the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Banc
{
	static ServeurApi oServeur;

	@Before
	public void preparer() throws Exception
	{
		if (oServeur == null)
		{
			oServeur = new ServeurApi("stubs/donnees-api.json");
			System.setProperty("mail.api.domaine", oServeur.demarrer(0));
		}
		oServeur.reinitialiser();
		oServeur.setTaillePage(20);
		oServeur.setVersions(0, 0);
		for (Class<?> oClasse : new Class<?>[] {Variables.class, Fonctions.class})
			for (Field oChamp : oClasse.getDeclaredFields())
				if (Modifier.isStatic(oChamp.getModifiers()) && !Modifier.isFinal(oChamp.getModifiers()) && !oChamp.getType().isPrimitive())
				{
					oChamp.setAccessible(true);
					oChamp.set(null, null);
				}
				else if (oChamp.getType() == boolean.class && !Modifier.isFinal(oChamp.getModifiers()))
				{
					oChamp.setAccessible(true);
					oChamp.setBoolean(null, oChamp.getName().equals("bActiverLogs"));
				}
	}

	/** Runs the UI thread's posted work until the condition holds (10 s at most). */
	static void attendre(BooleanSupplier oCondition) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (oCondition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		StringBuilder oJournal = new StringBuilder("délai dépassé");
		for (org.robolectric.shadows.ShadowLog.LogItem oLigne : org.robolectric.shadows.ShadowLog.getLogs())
			if (oLigne.tag.equals("VWeb"))
				oJournal.append("\n").append(oLigne.msg);
		throw new AssertionError(oJournal.toString());
	}

	/** Waits until the activity has no progress dialog left open. */
	static void attendreFin() throws InterruptedException
	{
		attendre(() -> {
			for (android.app.Dialog oDialog : ShadowAlertDialog.getShownDialogs())
				if (oDialog instanceof android.app.ProgressDialog && oDialog.isShowing())
					return false;
			return true;
		});
	}

	/**
	 * Lets the workers run for a while without running what they post to the UI thread, then
	 * checks that the list view still counts what its adapter holds: a change it was not told of
	 * breaks its next layout.
	 */
	static void verifierListeAvertie(android.widget.ListView oVue) throws InterruptedException
	{
		Thread.sleep(500);
		org.junit.Assert.assertEquals(oVue.getAdapter().getCount(), oVue.getCount());
	}

	static AlertDialog dernierDialogue()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String messageDialogue()
	{
		return shadowOf(dernierDialogue()).getMessage().toString();
	}

	static void cliquer(AlertDialog oDialog, int iBouton)
	{
		Button oBouton = oDialog.getButton(iBouton);
		oBouton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String dernierToast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	/** Signs in as a user does: the token saved through SQLManager, as sign-in saves it. */
	static String connecter(String sLogin) throws Exception
	{
		IdentificationActivity oIdent = Robolectric.buildActivity(IdentificationActivity.class).setup().get();
		((android.widget.EditText) oIdent.findViewById(R.id.editTextLogin)).setText(sLogin);
		((android.widget.EditText) oIdent.findViewById(R.id.editTextPass)).setText("alice".equals(sLogin) ? "secret" : "motdepasse");
		shadowOf(oIdent).clickMenuItem(R.id.menuConnexion);
		attendre(() -> oIdent.isFinishing());
		return Variables.getToken(oIdent);
	}

	/** The mail list of a signed-in user with group 1 saved, its first load done. */
	static ActivityController<MailsActivity> ouvrirListe() throws Exception
	{
		connecter("alice");
		Variables.getSQLManager(contexte()).enregistrerParametre(SQLManager.PARAM_GROUPE_SELECTED, 1);
		ActivityController<MailsActivity> oListe = Robolectric.buildActivity(MailsActivity.class).setup();
		attendre(() -> Variables.aoMails != null && ((android.widget.ListView) oListe.get().findViewById(R.id.listViewMails)).getAdapter() != null);
		attendreFin();
		return oListe;
	}

	/** Taps the row of the mail list at that position and waits for the mail it opens. */
	static ActivityController<MailsDetailActivity> lireMail(ActivityController<MailsActivity> oListe, int iPosition) throws Exception
	{
		oListe.get().clicListItem(iPosition);
		ActivityController<MailsDetailActivity> oDetail = suivante(oListe.get(), MailsDetailActivity.class);
		attendre(() -> ((android.widget.TextView) oDetail.get().findViewById(R.id.textViewObjet)).getText().length() > 0);
		attendreFin();
		return oDetail;
	}

	/** Starts the activity the given one asked for, as the system would. */
	static <T extends Activity> ActivityController<T> suivante(Activity oActivite, Class<T> oClasse)
	{
		Intent oIntent = shadowOf(oActivite).getNextStartedActivity();
		assertTrue("attendu : " + oClasse.getSimpleName() + ", vu : " + oIntent, oIntent != null && oIntent.getComponent().getClassName().equals(oClasse.getName()));
		return Robolectric.buildActivity(oClasse, oIntent).setup();
	}

	static android.content.Context contexte()
	{
		return RuntimeEnvironment.getApplication();
	}
}
