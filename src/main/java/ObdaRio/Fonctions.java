/*
 * Static helpers used across the app for dialogs, toasts, logging, folder and contact list
 * shaping, attachment download, size and date formatting, and a hashed device identifier. The
 * download path starts in downloadPJ, which checks external storage with checkCarteMemoireDispo,
 * picks a public media folder and a free file name, then hands off to downloadFromUrl. Download
 * state is shared through static fields: a progress dialog that downloadFromUrl updates when it is
 * set, and the bStopperThreadDl flag that the Annuler button of afficherDialogProgression raises
 * and the copy loop polls. The dialog helpers build and show dialogs directly, so they must run on
 * the UI thread, while afficherToast posts itself to that thread.
 */
package ObdaRio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Fonctions
{
    private static final String DEBUG_TAG = "Fonctions";
    /**
     * Gates every call to log; while false, log writes nothing at any level.
     */
    public static boolean bActiverLogs = true;
    /**
     * Shared dialog that downloadFromUrl pushes progress to. afficherDialogProgression returns a
     * new dialog without storing it here, so a caller must assign it to this field for progress to
     * show.
     */
    public static ProgressDialog oProgressDialog;
    /**
     * Raised by the Annuler button of afficherDialogProgression and read by downloadFromUrl, which
     * then stops copying, deletes the partial file and throws.
     */
    public static boolean bStopperThreadDl = false;

    /**
     * Returns the installed versionCode of this package, or null if the package lookup throws for
     * any reason.
     */
    public static Integer getAppVersion(Context oContext)
    {
        try
        {
            return oContext.getPackageManager().getPackageInfo(oContext.getPackageName(), 0).versionCode;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Only raises the shared Variables.bMAJDispo flag; oActivity is not used.
     */
    public static void setMAJDispo(Activity oActivity)
    {
        Variables.bMAJDispo = true;
    }

    /**
     * Shows a progress dialog without a cancel button.
     */
    public static ProgressDialog afficherDialogProgression(Activity oActivity, String sMessage)
    {
        return Fonctions.afficherDialogProgression(oActivity, sMessage, false);
    }

    /**
     * Builds a non-cancelable progress dialog, so back presses and outside taps do not close it.
     * With bAnnuler it gets an Annuler button whose only action is raising bStopperThreadDl. The
     * dialog is shown before it is returned, so call this from the UI thread.
     */
    public static ProgressDialog afficherDialogProgression(Activity oActivity, String sMessage, boolean bAnnuler)
    {
        // This local hides the static field of the same name, which stays unchanged here.
        ProgressDialog oProgressDialog = new ProgressDialog(oActivity);
        oProgressDialog.setCancelable(false);
        oProgressDialog.setMessage(sMessage);

        if (bAnnuler)
        {
            log("d", "Activer le bouton annuler");
            oProgressDialog.setCancelable(false);
            oProgressDialog.setButton("Annuler", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Fonctions.bStopperThreadDl = true;
                }
            });
        }

        oProgressDialog.show();

        return oProgressDialog;
    }

    /**
     * Cancelling closes the dialog; the argument must not be null.
     */
    public static void cacherDialogProgression(ProgressDialog oProgressDialog)
    {
        oProgressDialog.cancel();
    }

    /**
     * Posts the toast to the activity's UI thread, so it can be called from a download or other
     * background thread.
     */
    public static void afficherToast(final String sTexte, final Activity oActivity)
    {
        oActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast oToast = Toast.makeText(oActivity, sTexte, Toast.LENGTH_LONG);
                oToast.show();
            }
        });
    }

    public static void afficherDialog(String sMessage, Activity activite)
    {
        Fonctions.afficherDialog(sMessage, activite, null);
    }

    /**
     * Shows a non-cancelable message box that only Ok can close. If oRunnable is not null, it runs
     * after the dialog is cancelled, on the UI thread where the click arrives.
     */
    public static void afficherDialog(String sMessage, Activity activity, final Runnable oRunnable)
    {
        // Instanciation d'un constructeur d'alerte
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Définition du message
        builder.setMessage(sMessage)
               .setCancelable(false)
               .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();

                        if (oRunnable != null)
                        {
                            oRunnable.run();
                        }
                    }
                });

        // Instanciation de l'alerte et affichage à l'écran
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Yes/no confirmation with the fixed labels Oui and Non.
     */
    public static void afficherDialogConfirmation(String sMessage, final Runnable oRunnableOui, final Runnable oRunnableNon, final Activity activity)
    {
        Fonctions.afficherDialogConfirmation(sMessage, oRunnableOui, oRunnableNon, "Oui", "Non", activity);
    }

    /**
     * Shows a non-cancelable two-button box; each button cancels the dialog and then runs its own
     * runnable if that runnable is not null. A null sMessage shows nothing and runs neither
     * runnable.
     */
    public static void afficherDialogConfirmation(String sMessage, final Runnable oRunnableOui, final Runnable oRunnableNon, String sTexteOui, String sTexteNon, final Activity activity)
    {
        if (sMessage != null)
        {
            // Instanciation d'un constructeur d'alerte
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // Définition du message
            builder.setMessage(sMessage)
                   .setCancelable(false)
                   .setPositiveButton(sTexteOui, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();

                            if (oRunnableOui != null)
                            {
                                oRunnableOui.run();
                            }
                        }
                    })
                   .setNegativeButton(sTexteNon, new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int id)
                       {
                           dialog.cancel();

                            if (oRunnableNon != null)
                            {
                                oRunnableNon.run();
                            }
                       }
                   });

            // Instanciation de l'alerte et affichage à l'écran
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Flattens a folder tree depth-first, each folder before its sub-folders, appending to
     * aoNouvelleListe and returning that same list. Each Dossier's iNiveau is overwritten with its
     * depth: called with 0, a root gets 0, its children 1 and grandchildren 2. aoSousDossiers must
     * not be null.
     */
    public static ArrayList<Dossier> classerDossiers(ArrayList<Dossier> aoListeDossiers, Integer iNiveau, ArrayList<Dossier> aoNouvelleListe)
    {
        for (Dossier oDossier : aoListeDossiers)
        {
            oDossier.iNiveau = iNiveau;
            aoNouvelleListe.add(oDossier);

            if (oDossier.aoSousDossiers.size() > 0)
            {
                classerDossiers(oDossier.aoSousDossiers, iNiveau + 1, aoNouvelleListe);
            }
        }

        return aoNouvelleListe;
    }

    /**
     * Removes oDossier and all its descendants: each excluded entry's id joins the exclusion list,
     * so the list must hold parents before their children, as classerDossiers orders it.
     */
    public static ArrayList<Dossier> filtrerDossiers(ArrayList<Dossier> aoListeDossiers, Dossier oDossier)
    {
        ArrayList<Dossier> aoListeDossiersConserves = new ArrayList<Dossier>();
        ArrayList<Integer> aoListeIdDossiersAExclure = new ArrayList<Integer>();

        aoListeIdDossiersAExclure.add(oDossier.iId);

        for (Dossier oDossierForeach : aoListeDossiers)
        {
            boolean bConserver = true;

            if (aoListeIdDossiersAExclure.contains(oDossierForeach.iId) || aoListeIdDossiersAExclure.contains(oDossierForeach.iIdParent))
            {
                bConserver = false;
                aoListeIdDossiersAExclure.add(oDossierForeach.iId);
            }

            if (bConserver)
            {
                aoListeDossiersConserves.add(oDossierForeach);
            }
        }

        return aoListeDossiersConserves;
    }

    /**
     * Splits sListeEmails, which must not be null, on separateur read as a regular expression,
     * trims each piece and drops empty ones. For example "a; ;b" with ";" gives two contacts, each
     * with only the email set.
     */
    public static ArrayList<Contact> getTableauContacts(String sListeEmails, String separateur)
    {
        ArrayList<Contact> aoContacts = new ArrayList<Contact>();
        sListeEmails = sListeEmails.trim();

        if (!sListeEmails.equals(""))
        {
            String[] tabEmails = sListeEmails.split(separateur);

            for (int i = 0; i < tabEmails.length; i++)
            {
                tabEmails[i] = tabEmails[i].trim();

                if (!tabEmails[i].equals(""))
                {
                    aoContacts.add(new Contact(null, null, tabEmails[i]));
                }
            }
        }

        return aoContacts;
    }

    /**
     * Appends each email followed by the separator and a space, the last one included: emails a
     * and b with "," give "a, b, ". An empty list gives an empty result.
     */
    public static String getStringContacts(ArrayList<Contact> aoContacts, String separateur)
    {
        String sRetour = "";

        for (Contact oContact : aoContacts)
        {
            sRetour += oContact.sEmail + separateur + " ";
        }

        return sRetour;
    }

    /**
     * Saves an attachment in the public Pictures, Movies, Music or Downloads folder according to
     * its media type, keeping only the last path segment of sFilename. Throws ExceptionPerso if
     * external storage is missing or read-only, or if the download fails or is cancelled.
     */
    public static File downloadPJ(Fichier oFichier, Activity oActivity) throws ExceptionPerso
    {
        File oFichierRetour = null;

        try
        {
            Fonctions.checkCarteMemoireDispo();

            File oDossierDestination = null;
            String sNomFichierBase = new File(oFichier.sFilename).getName();
            String sNomFichier = sNomFichierBase;

            if (oFichier.isImage())
            {
                oDossierDestination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            }
            else if (oFichier.isVideo())
            {
                oDossierDestination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            }
            else if (oFichier.isMusic())
            {
                oDossierDestination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            }
            else
            {
                oDossierDestination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }

            File oFichierDestination = new File(oDossierDestination, sNomFichier);
            Integer iIncrement = 2;

            // Each try rebuilds the name from the base name, so suffixes do not pile up: photo.jpg
            // becomes photo(2).jpg, then photo(3).jpg. A name without a dot, notes, becomes
            // notes2. With several dots only the part before the last one changes, so a.tar.gz
            // gives a.tar(2).gz.
            while (oFichierDestination.exists())
            {
                // Le fichier existe déjà à cet emplacement, on trouve le bon nom
                String[] sMorceaux = sNomFichierBase.split("\\.");

                if (sMorceaux.length == 1)
                {
                    sMorceaux[0] = sMorceaux[0] + String.valueOf(iIncrement);
                }
                else
                {
                    sMorceaux[sMorceaux.length - 2] = sMorceaux[sMorceaux.length - 2] + "(" + String.valueOf(iIncrement) + ")";
                }

                sNomFichier = "";

                for (int i = 0; i < sMorceaux.length; i++)
                {
                    if (i > 0)
                    {
                        sNomFichier += ".";
                    }

                    sNomFichier += sMorceaux[i];
                }

                oFichierDestination = new File(oDossierDestination, sNomFichier);
                iIncrement++;
            }

            // iSize is passed as the expected total that the progress percentage is computed
            // against.
            oFichierRetour = Fonctions.downloadFromUrl(oFichier.sFullpath, oDossierDestination, sNomFichier, oFichier.iSize, oActivity);
        }
        catch (ExceptionPerso e)
        {
            throw e;
        }

        return oFichierRetour;
    }

    /**
     * Streams the URL into dossierDestination/sNomFichier in 1024-byte chunks, creating the folder
     * first. Progress goes to the shared oProgressDialog through the UI thread, and the shared
     * bStopperThreadDl flag is checked after each read. On success the file is handed to the media
     * scanner, and any IOException becomes ExceptionPerso. It blocks on the network, so it must
     * run off the UI thread.
     */
    public static File downloadFromUrl(String imageURL, File dossierDestination, String sNomFichier, Integer iTailleFichier, final Activity activity) throws ExceptionPerso
    {
        File fichierSortie = null;

        try
        {
            URL url = new URL(imageURL);
            long startTime = System.currentTimeMillis();
            dossierDestination.mkdirs();
            fichierSortie = new File(dossierDestination, sNomFichier);

            // Refuses a name that resolves outside the destination folder, for example one
            // containing "..", before anything is opened.
            if (!fichierSortie.getCanonicalPath().startsWith(dossierDestination.getCanonicalPath() + File.separator))
            {
                throw new ExceptionPerso("Echec du téléchargement du fichier");
            }

            InputStream is = new BufferedInputStream(url.openStream());
            OutputStream os = new FileOutputStream(fichierSortie);
            byte data[] = new byte[1024];
            int total = 0;
            int count;

            while ((count = is.read(data)) != -1)
            {
                // The chunk just read is dropped and the loop ends; the partial file is removed
                // below.
                if (bStopperThreadDl)
                {
                    break;
                }

                os.write(data, 0, count);
                total += count;

                // Progress is pushed each time the running total passes a multiple of 10240
                // bytes. For example, 20480 of 102400 bytes gives 20.
                if (total / 10240 != (total - count) / 10240)
                {
                    if (oProgressDialog != null)
                    {
                        // Captured in a final local because the Runnable runs later on the UI
                        // thread while total keeps changing.
                        final int iPourcentage = (int)((((float)total) / ((float)iTailleFichier)) * 100f);

                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                oProgressDialog.setProgress(iPourcentage);
                            }
                        });
                    }
                }
            }

            // Both streams are closed before the file is deleted or scanned.
            is.close();
            os.flush();
            os.close();

            if (bStopperThreadDl)
            {
                //on supprime le fichier incomplet
                fichierSortie.delete();
                // Cancellation throws an ExceptionPerso built with an empty message and code 1,
                // unlike the failure message thrown on IOException.
                throw new ExceptionPerso("", 1);
            }
            else
            {
                // Asks the media scanner to index the new file so that media apps can list it; the
                // completion callback does nothing.
                MediaScannerConnection.scanFile(activity, new String[] { fichierSortie.toString() }, null, new MediaScannerConnection.OnScanCompletedListener()
                {
                    @Override
                    public void onScanCompleted(String sChemin, Uri uri)
                    {
                    }
                });
            }

            long endTime = System.currentTimeMillis();
            // Elapsed time is logged in whole seconds, truncated: 2500 ms logs 0 remainder as 2.
            log("i", "Téléchargement fini en " + ((endTime - startTime) / 1000) + " sec", DEBUG_TAG);
        }
        catch (IOException e)
        {
            throw new ExceptionPerso("Echec du téléchargement du fichier");
        }

        return fichierSortie;
    }

    /**
     * Throws ExceptionPerso with one message when external storage is not mounted and with another
     * when it is mounted read-only. It returns normally only in the MEDIA_MOUNTED state.
     */
    public static void checkCarteMemoireDispo() throws ExceptionPerso
    {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // On peut lire mais pas écrire
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        else
        {
            // Ni lire ni écrire
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if (!mExternalStorageAvailable)
        {
            throw new ExceptionPerso("Aucune carte mémoire disponible.");
        }
        else
        {
            if (!mExternalStorageWriteable)
            {
                throw new ExceptionPerso("Carte mémoire non autorisée en écriture.");
            }
        }
    }

    /**
     * Formats a byte count. Up to 1024 bytes it shows octets, singular for values of 1 or less. Up
     * to 1048576 it shows Ko rounded up, and above that Mo with two decimals in the default
     * locale. Examples: 1024 gives 1024 octets, 1500 gives 2 Ko, and 3145728 gives 3.00 Mo or 3,00
     * Mo depending on the locale.
     */
    public static String sizeToString(long iSize)
    {
        String sRetour = "";
        double valeurOctets = iSize;

        if (valeurOctets <= Math.pow(2, 10))
        {
            sRetour = String.valueOf(iSize);

            if (iSize > 1)
            {
                sRetour += " octets";
            }
            else
            {
                sRetour += " octet";
            }
        }
        else
        {
            if (valeurOctets <= Math.pow(2, 20))
            {
                Integer iTailleKo = (int)Math.ceil((iSize / 1024f));
                sRetour = iTailleKo + " Ko";
            }
            else
            {
                Float iTailleMo = ((float)iSize / 1048576f);

                DecimalFormat df = new DecimalFormat("0.00");
                sRetour = df.format(iTailleMo) + " Mo";
            }
        }

        return sRetour;
    }

    /**
     * Hides the soft keyboard shown for the window identified by the token fenetre.
     */
    public static void fermerClavier(Context oContext, IBinder fenetre)
    {
        InputMethodManager imm = (InputMethodManager)oContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fenetre, 0);
    }

    // Méthode utilisée pour lire le contenue d'un fichier situé dans les assets
    public static String getFileContentFromAssets(String sNomFichier, Context oContext)
    {
        // Each line is re-appended with \n, so a non-empty result ends with a newline. Any
        // failure, such as a missing asset, leaves the result empty.
        String sRetour = "";

        try
        {
            StringBuilder buf = new StringBuilder();
            InputStream json = oContext.getAssets().open(sNomFichier);
            BufferedReader in = new BufferedReader(new InputStreamReader(json));
            String str;

            while ((str = in.readLine()) != null)
            {
                buf.append(str + "\n");
            }

            in.close();
            sRetour = buf.toString();
        }
        catch (Exception e)
        {
            // Erreur ouverture fichier
        }

        return sRetour;
    }

    /**
     * Inputs are the telephony device id, a digit string built from Build fields, ANDROID_ID, the
     * Wi-Fi MAC text and the Bluetooth address. Absent values are replaced by empty text before
     * concatenation.
     */
    public static String getDeviceUid(Context oContext)
    {
        // Concaténation d'informations propres à chaque appareil.
        // Permet de générer un identifiant unique.
        TelephonyManager telephonyManager = (TelephonyManager)oContext.getSystemService(Context.TELEPHONY_SERVICE);
        String sImei = telephonyManager.getDeviceId();

        if (sImei == null)
        {
            sImei = "";
        }

        // Each Build field adds one digit, its length modulo 10: a 12-character MODEL adds 2. This
        // part is therefore the fixed two-character prefix followed by 13 digits.
        String sInfosAppareil =
            "35" +
            (Build.BOARD.length() % 10) +
            (Build.BRAND.length() % 10) +
            (Build.CPU_ABI.length() % 10) +
            (Build.DEVICE.length() % 10) +
            (Build.DISPLAY.length() % 10) +
            (Build.HOST.length() % 10) +
            (Build.ID.length() % 10) +
            (Build.MANUFACTURER.length() % 10) +
            (Build.MODEL.length() % 10) +
            (Build.PRODUCT.length() % 10) +
            (Build.TAGS.length() % 10) +
            (Build.TYPE.length() % 10) +
            (Build.USER.length() % 10);

        String sAndroidId = Settings.Secure.getString(oContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (sAndroidId == null)
        {
            sAndroidId = "";
        }

        WifiManager oWIFI = (WifiManager)oContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo oWIFIInfos = oWIFI.getConnectionInfo() ;

        String sMac = "" + oWIFIInfos.getMacAddress();

        if (sMac == null)
        {
            sMac = "";
        }

        BluetoothAdapter oBluetooth = BluetoothAdapter.getDefaultAdapter();
        String m_szBTMAC = "";

        // Stays empty when the device has no Bluetooth adapter.
        if (oBluetooth != null)
        {
            m_szBTMAC = oBluetooth.getAddress();
        }

        String sIdAppareil = sImei + sInfosAppareil + sAndroidId + sMac + m_szBTMAC;

        // Conversion de la concaténation en MD5
        MessageDigest sha1 = null;

        try
        {
            // The concatenation is hashed with MD5, whose 16-byte digest becomes 32 hex characters
            // below.
            sha1 = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        byte[] sha1hash = sIdAppareil.getBytes();

        sha1.update(sha1hash, 0, sIdAppareil.length());
        sha1hash = sha1.digest();

        String sPasswordHashe = new String();

        // Hex-encodes each digest byte with two digits, padding values up to 0x0F with a leading
        // zero: 0x0A gives 0a, which is then upper-cased to 0A.
        for (int i=0; i<sha1hash.length; i++)
        {
            int iVal = (int)sha1hash[i] & 0xff;

            if (iVal <= 0x000F)
            {
                sPasswordHashe = sPasswordHashe + "0";
            }

            sPasswordHashe += Integer.toHexString(iVal);
        }

        return sPasswordHashe.toUpperCase();
    }

    /**
     * Enables or disables the button and shows it fully opaque (255) or half transparent (128).
     */
    public static void setEnableImageButton(ImageButton oBouton, boolean bActif)
    {
        oBouton.setEnabled(bActif);

        if (bActif)
        {
            oBouton.setAlpha(255);
        }
        else
        {
            oBouton.setAlpha(128);
        }
    }

    /**
     * Applies the same dimming to a menu item. A null item is ignored, and an item without an icon
     * only changes its enabled state.
     */
    public static void setEnableMenuItem(MenuItem oMenuItem, boolean bActif)
    {
        if (oMenuItem == null)
        {
            return;
        }

        Drawable oIcone = oMenuItem.getIcon();

        if (oIcone != null)
        {
            if (bActif)
            {
                // mutate gives this icon its own state, so the alpha change does not spread to
                // other users of the same drawable resource.
                oIcone.mutate().setAlpha(255);
            }
            else
            {
                oIcone.mutate().setAlpha(128);
            }
        }

        oMenuItem.setEnabled(bActif);
    }

    public static void log(String nivelLog, String message)
    {
        Fonctions.log(nivelLog, message, null);
    }

    /**
     * Writes under the fixed tag VWeb, prefixing "(origine) " when origine is given. Only the
     * levels e, d and i are written and any other value is dropped. nivelLog must not be null.
     */
    public static void log(String nivelLog, String message, String origine)
    {
        if (bActiverLogs)
        {
            if (origine != null)
            {
                message = "("+origine+") "+message;
            }

            if (nivelLog.equals("e"))
            {
                Log.e("VWeb", message);
            }
            else if (nivelLog.equals("d"))
            {
                Log.d("VWeb", message);
            }
            else if (nivelLog.equals("i"))
            {
                Log.i("VWeb", message);
            }
        }
    }

    // format = 1 -> date relative
    public static String getDateFromTimestamp(long lDate, Integer format)
    {
        // lDate is in seconds since the epoch, hence the factor 1000.
        Date oDateMysql = new Date(lDate * 1000);
        DateFormat oDF = null;

        // format must not be null. Any value other than 1 gives full date and time, and the single
        // y prints the year untruncated.
        if (format != 1)
        {
            oDF = new SimpleDateFormat("dd/MM/y HH:mm");
        }
        else
        {
            Date oDateCourante = new Date();

            DateFormat oDFjour = new SimpleDateFormat("dd/MM/yy");
            String sDateCourante = oDFjour.format(oDateCourante);
            String sDateMysql = oDFjour.format(oDateMysql);

            // The day is compared as text in the default time zone. The same day as now shows only
            // HH:mm, and other days show dd/MM/yy without a time.
            if (sDateMysql.equals(sDateCourante))
            {
                oDF = new SimpleDateFormat("HH:mm");
            }
            else
            {
                oDF = new SimpleDateFormat("dd/MM/yy");
            }
        }

        return oDF.format(oDateMysql);
    }

    /**
     * Any non-zero value maps to true; a null argument throws.
     */
    public static boolean convertIntegerToBoolean(Integer integer)
    {
        return !(integer.equals(0));
    }

    public static Integer convertBooleanToInteger(boolean bValeur)
    {
        if (bValeur)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Scales by densityDpi/160, relative to the 160 dpi baseline: at 480 dpi, 10 dp gives 30 px.
     */
    public static float convertDpToPixel(float dp, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Inverse of convertDpToPixel: at 480 dpi, 30 px gives 10 dp.
     */
    public static float convertPixelsToDp(float px, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px /(metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Whole seconds between the two dates, truncated toward zero: 2500 ms gives 2. The result is
     * negative if oFin is before oDebut.
     */
    public static int getDureeBenchmark(Date oDebut, Date oFin)
    {
        long l1 = oDebut.getTime();
        long l2 = oFin.getTime();
        int iDuree = (int)((l2 - l1) / 1000);
        return iDuree;
    }

    /**
     * Logged at info level with no origine prefix.
     */
    public static void logBenchmark(int iDuree, String sCompteur)
    {
        log("i", "Benchmark -> "+sCompteur+" -> "+iDuree+" secondes");
    }
}
