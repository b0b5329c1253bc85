/*
 * The app's host for the README's start command: starts the API replacement (stubs/api) on
 * 127.0.0.1, points the app at it, then launches _MailActivity in Robolectric as the launcher
 * does and prints the screen that opened. With -Dlogin and -Dpass it first signs in through the
 * sign-in screen, so the launch finds a saved token, and prints the mail list it shows.
 * Settings: -Dport (0 = any free one), -Ddonnees (seed file), -DtaillePage, -DversionRecente,
 * -DversionMinimale, -Dgroupe (position of the group to pick when the app asks).
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.briretec.mail.R;
import fr.briretec.mail._MailActivity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import serveurapi.ServeurApi;

@RunWith(RobolectricTestRunner.class)
public class Demarrage
{
	@Test
	public void demarrer() throws Exception
	{
		ServeurApi oServeur = new ServeurApi(System.getProperty("donnees", "stubs/donnees-api.json"));
		oServeur.setTaillePage(Integer.getInteger("taillePage", 20));
		oServeur.setVersions(Integer.getInteger("versionRecente", 0), Integer.getInteger("versionMinimale", 0));
		System.setProperty("mail.api.domaine", oServeur.demarrer(Integer.getInteger("port", 0)));
		System.out.println("API : " + System.getProperty("mail.api.domaine") + "api.php");

		if (System.getProperty("login") != null)
		{
			Activity oIdent = ecranSuivant(Robolectric.buildActivity(_MailActivity.class).setup().get());
			((EditText) oIdent.findViewById(R.id.editTextLogin)).setText(System.getProperty("login"));
			((EditText) oIdent.findViewById(R.id.editTextPass)).setText(System.getProperty("pass", ""));
			shadowOf(oIdent).clickMenuItem(R.id.menuConnexion);
			attendre(() -> oIdent.isFinishing() || alerte() != null);
			if (!oIdent.isFinishing())
				System.out.println("Message : " + shadowOf(alerte()).getMessage());
		}

		Activity oEcran = ecranSuivant(Robolectric.buildActivity(_MailActivity.class).setup().get());
		if (oEcran.findViewById(R.id.listViewMails) != null)
		{
			ListView oListe = (ListView) oEcran.findViewById(R.id.listViewMails);
			attendre(() -> oListe.getAdapter() != null || alerte() != null);
			if (oListe.getAdapter() == null)
			{
				AlertDialog oGroupes = alerte();
				System.out.println(shadowOf(oGroupes).getTitle());
				shadowOf(oGroupes).clickOnItem(Integer.getInteger("groupe", 0));
				attendre(() -> oListe.getAdapter() != null);
			}
			System.out.println(((TextView) oEcran.findViewById(R.id.textViewDescription)).getText());
			for (int i = 0; i < oListe.getAdapter().getCount(); i++)
			{
				android.view.View oLigne = oListe.getAdapter().getView(i, null, oListe);
				TextView oDe = (TextView) oLigne.findViewById(R.id.textViewFrom);
				TextView oObjet = (TextView) oLigne.findViewById(R.id.textViewObjet);
				System.out.println("  " + (oDe == null ? "(messages suivants)" : oDe.getText() + " | " + oObjet.getText()));
			}
		}
		oServeur.arreter();
	}

	/** The dialog the app shows, other than its progress dialogs; null when none */
	private static AlertDialog alerte()
	{
		AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
		return (oDialog != null && oDialog.isShowing() && !(oDialog instanceof android.app.ProgressDialog)) ? oDialog : null;
	}

	/** Builds the screen the given one started, and prints its name. */
	private static Activity ecranSuivant(Activity oActivite)
	{
		Intent oIntent = shadowOf(oActivite).getNextStartedActivity();
		System.out.println("Écran ouvert : " + oIntent.getComponent().getShortClassName().replaceFirst("^\\.", ""));
		return (Activity) Robolectric.buildActivity(classe(oIntent), oIntent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classe(Intent oIntent)
	{
		try
		{
			return (Class<? extends Activity>) Class.forName(oIntent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void attendre(BooleanSupplier oCondition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !oCondition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
