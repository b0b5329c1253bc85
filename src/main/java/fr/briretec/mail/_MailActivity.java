/*
 * Acts as a launch router: it shows the main layout and forces the action-bar overflow menu on,
 * then opens the login screen if Variables.getToken returns null, or the mail list otherwise, and
 * finishes itself.
 */
package fr.briretec.mail;

import ObdaRio.Variables;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

/**
 * Activité principale
 */
public class _MailActivity extends Activity {
	private static final String DEBUG_TAG = "_MailActivity";

	@Override
	public void onCreate (Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

	    try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        // Reflection sets the platform's cached permanent-menu-key flag to false so the
	        // overflow button appears even on devices with a menu key; any failure is ignored and
	        // the default stays.
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if (menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    }
	    catch (Exception ex) {}

		Intent intent;

		if (Variables.getToken(this) == null)
			intent = new Intent(this, IdentificationActivity.class);
		else {
			intent = new Intent(this, MailsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		startActivity(intent);
		// Finishing takes this router off the back stack, so Back from the next screen does not
		// return here.
		finish();
	}
}
