package ObdaRio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import fr.briretec.mail.MailsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebServices {

    private static final String DEBUG_TAG = "WebServices";
    public static final String DOMAINE_PROD = "https://api.messagerie.example/";
    // A run or a test may point the app at another server with the system property "mail.api.domaine"
    private static final String DOMAINE_SELECTED = System.getProperty("mail.api.domaine", DOMAINE_PROD);
    private static final String PATH = "api.php";

    private static final String MODULE_SYST = "apisyst";
    private static final String MODULE_MAIL = "mail";
    private static final String MODULE_DRIVE = "drive";

    public static final int DEST_TO = 1;
    public static final int DEST_CC = 2;
    public static final int DEST_CCI = 3;

    private static final int NB_REQUETES_MAJ = 50;

    private static final int TIMEOUT_CONNEXION = 4000;
    private static final int TIMEOUT_DATA = 8000;

    public static void checkIsOnline(Context oContext) throws ExceptionPerso {
        ConnectivityManager oConnMgr = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (oConnMgr.getActiveNetworkInfo() == null || !oConnMgr.getActiveNetworkInfo().isConnectedOrConnecting()) {
            throw new ExceptionPerso("Aucune connexion à internet.");
        }
    }

    private static JSONObject executerRequete(String sModule, String sFonction, JSONObject oData, Context oContext) throws ExceptionPerso {
        try {
            return executerRequete(sModule, sFonction, oData, oContext, true);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
    }

    private static JSONObject executerRequete(String sModule, String sFonction, JSONObject oData, Context oContext, boolean bTimeout) throws ExceptionPerso {
        JSONObject oReturn = null;
        SQLManager oSQLManager = Variables.getSQLManager(oContext);

        // Préparation du JSONBuffer de retour de la requête
        StringBuffer oBuffer = new StringBuffer("");
        BufferedReader oReader = null;

        // Test de la connexion, exécution de la requête HTTP. Si erreur de connexion, throw d'une ExceptionPerso pour avertir l'utilisateur.
        // Récupération du retour par l'API en JSON et traitement des éventuelles erreurs à gérer
        try {
            checkIsOnline(oContext);

            // Hors module système et hors enregistrement du token push, si le token push n'a pas encore été transmis, on ajoute les paramètres liés au Push.
            boolean bMajTokenPush;
            // The system module and the token-registration call itself never carry push fields, so
            // bMajTokenPush is forced to true there. The token is then neither appended nor marked
            // as sent after these calls.
            if ((sModule == MODULE_SYST) || sFonction.equals("Push_SetFCMTokenAndroid")) {
                bMajTokenPush = true;
            }
            else {
                // While "maj_push_token" is false, every non-system call carries the current and
                // previous FCM tokens until one call fully succeeds.
                bMajTokenPush = oSQLManager.getParametreBoolean("maj_push_token");
                if (!bMajTokenPush) {
                    String sCurrentTokenFCM = (String) oSQLManager.getParametre("push_token", SQLManager.TYPE_STRING);
                    String sOldTokenFCM = (String) oSQLManager.getParametre("fcm_push_old", SQLManager.TYPE_STRING);
                    oData.put("fcm_token", sCurrentTokenFCM);
                    if (sOldTokenFCM != null) {
                        // The previous token is sent only when one is stored. The current token is
                        // always put, even if it is null.
                        oData.put("fcm_token_old", sOldTokenFCM);
                    }
                }
            }

            // Préparation des délais max de connexion et de récupération des données
            int nMaxTimeOutConnexion = 0;
            int nMaxTimeOutData = 0;
            // With bTimeout false, both limits stay 0, which HttpClient treats as no timeout.
            // mail_Send uses this so a large send is not cut off after 8 s.
            if (bTimeout) {
                nMaxTimeOutConnexion = TIMEOUT_CONNEXION;
                nMaxTimeOutData = TIMEOUT_DATA;
            }
            HttpParams httpParameters = new BasicHttpParams();
            // The connection limit is 4000 ms and the read limit is 8000 ms between packets, not a
            // cap on the whole exchange.
            HttpConnectionParams.setConnectionTimeout(httpParameters, nMaxTimeOutConnexion);
            HttpConnectionParams.setSoTimeout(httpParameters, nMaxTimeOutData);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            // Préparation de la requête HTTP
            HttpPost oHttpPost = new HttpPost(DOMAINE_SELECTED + PATH);
            String sJSONEnvoye = oData.toString();
            List<BasicNameValuePair> aoNameValuePairs = new ArrayList<BasicNameValuePair>();
            aoNameValuePairs.add(new BasicNameValuePair("os", "android"));
            // The application identifier is sent as the constant APP_ID on every request.
            aoNameValuePairs.add(new BasicNameValuePair("app_id", String.valueOf(Variables.APP_ID)));
            aoNameValuePairs.add(new BasicNameValuePair("app_version", String.valueOf(Fonctions.getAppVersion(oContext))));
            aoNameValuePairs.add(new BasicNameValuePair("m", sModule));
            aoNameValuePairs.add(new BasicNameValuePair("f", sFonction));
            aoNameValuePairs.add(new BasicNameValuePair("data", sJSONEnvoye));
            // The selected group is attached to every non-system call, so selectGroupe must have
            // run first for group-scoped modules. It is omitted when no group is selected.
            if (!sModule.equals(MODULE_SYST)) {
                Integer iGroupe = Variables.getGroupeSelected(oContext);
                if (iGroupe != null) {
                    aoNameValuePairs.add(new BasicNameValuePair("groupe", String.valueOf(iGroupe)));
                }
            }
            // The form body is encoded as UTF-8 so that accented subjects and names survive the
            // trip.
            oHttpPost.setEntity(new UrlEncodedFormEntity(aoNameValuePairs, "UTF-8"));

            Date dDebutTimer = new Date();

            // Le contenu JSON n'est pas journalisé : il contient identifiants et tokens
            Fonctions.log("i", sModule + "->" + sFonction + "()", DEBUG_TAG);
            Fonctions.log("i", "JSON envoyé : " + sJSONEnvoye.length() + " caractère(s)", DEBUG_TAG);
            HttpResponse httpResponse = httpClient.execute(oHttpPost);

            oReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            String sLine = oReader.readLine();
            while (sLine != null) {
                oBuffer.append(sLine);
                // A newline is re-added after each line, since readLine strips it. This only
                // matters for the logged length; the JSON parser ignores it.
                oBuffer.append("\n");
                sLine = oReader.readLine();
            }

            Date dTimerFin = new Date();
            long nTempsExecutionMS = dTimerFin.getTime() - dDebutTimer.getTime();
            // The seconds value truncates, so a 1999 ms call logs as 1 second.
            long nTempsExecutionSec = TimeUnit.MILLISECONDS.toSeconds(nTempsExecutionMS);

            Fonctions.log("i", "JSON reçu : " + oBuffer.length() + " caractère(s)", DEBUG_TAG);
            Fonctions.log("i", "Temps d'exécution : " + nTempsExecutionSec + " seconde(s)", DEBUG_TAG);

            oReturn = new JSONObject(oBuffer.toString());

            // Test si dispo d'une MAJ (affichée par un écran ; un service, tel celui du token push, n'en a pas)
            if (oContext instanceof Activity) checkMAJ(oReturn, (Activity) oContext);

            // Verif d'erreur
            checkErreur(oReturn);

            // Si mise à jour du token sur cet appareil dans la table des paramètres
            if (!bMajTokenPush) {
                // This is set only after checkMAJ and checkErreur have passed, so a call rejected
                // by the API leaves the flag false and the next call resends the tokens.
                oSQLManager.enregistrerParametre("maj_push_token", true);
            }
        }
        catch (ExceptionPerso eException) {
            // Erreur de code CODE_DECONNEXION : retour sur l'écran principal avec le message d'erreur et réinitialisation des variables
            if (eException.iCode != null && eException.iCode.equals(ExceptionPerso.CODE_DECONNEXION)) {
                Variables.bCloseAllActivities = true;
                Intent oIntent = new Intent(oContext, MailsActivity.class);
                // CLEAR_TOP pops every activity above MailsActivity. bCloseAllActivities is set
                // first so screens still open can close themselves as well.
                oIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle oBundleMessage = new Bundle();
                oBundleMessage.putString("sMessage", eException.getMessage());
                oIntent.putExtras(oBundleMessage);
                oContext.startActivity(oIntent);
                Variables.reinitialisationVariables(oContext);
                // The message has already been shown through the intent, so callers receive an
                // ExceptionPerso with a null message and should not display it a second time.
                throw new ExceptionPerso(null);
            }
            else {
                throw eException;
            }
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la connexion au serveur.");
        }
        finally {
            if (oReader != null) {
                try {oReader.close();}
                catch (IOException eException) {Fonctions.log("e", eException.toString(), DEBUG_TAG);}
            }
        }
        // When no exception is thrown, this is never null.
        return oReturn;
    }

    /**
     * Analyse du résultat JSON afin de savoir s'il y a une MAJ de disponible. S'il l'est, analyse du champ de MAJ forcée. Si MAJ forcée, une exception est lancée et l'utilisateur est obligé de
     * mettre à jour. Sinon, un message d'information est renvoyé.
     */
    private static void checkMAJ(JSONObject oReturn, Activity oActivity) throws ExceptionPerso {
        try {
            if (oReturn.has("nMAJ")) {
                final int nMAJ = oReturn.getInt("nMAJ");
                // nForceMAJ is read whenever nMAJ is present. If it is missing, getInt throws, the
                // generic catch below swallows it, and the update notice is silently skipped.
                final int nForceMAJ = oReturn.getInt("nForceMAJ");
                if (nMAJ != 0) {
                    // Callers may be on a worker thread, so UI work goes through runOnUiThread.
                    oActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Fonctions.setMAJDispo(oActivity);
                        }
                    });
                    // Si MAJ forcée
                    if (nForceMAJ != 0) {
                        // A forced update is raised as ExceptionPerso and rethrown, so it aborts
                        // the request like an API error.
                        throw new ExceptionPerso("Une nouvelle version de l'application est disponible. Vous devez obligatoirement faire la mise à jour.");
                    }
                    // Sinon, si info de l'existence d'une MAJ de disponible pas encore affichée, affichage
                    else {
                        SQLManager oSQLManager = Variables.getSQLManager(oActivity);
                        int nRequetesMaj = (Integer) oSQLManager.getParametre("nb_requetes_maj", SQLManager.TYPE_INTEGER);
                        // The toast shows only when the counter is 0, which is once every
                        // NB_REQUETES_MAJ responses.
                        if (nRequetesMaj == 0) {
                            oActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Fonctions.afficherToast("Une mise à jour de l'application est disponible en téléchargement.", oActivity);
                                }
                            });
                        }
                        // The counter cycles 0..49 and then resets. For example, a value of 49 is
                        // written back as 0, so the 51st response shows the toast again.
                        oSQLManager.enregistrerParametre("nb_requetes_maj", ((nRequetesMaj < (NB_REQUETES_MAJ - 1)) ? nRequetesMaj + 1 : 0));
                    }
                }
            }
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            // Rien à faire pour cette exception
        }
    }

    /**
     * Test du paramètre nErr. Selon la valeur, analyse de l'erreur grâce à la classe Erreurs.
     */
    private static void checkErreur(JSONObject oReturn) throws Exception, ExceptionPerso {
        try {
            // nErr is mandatory. A response without it throws JSONException, which executerRequete
            // reports as a connection failure.
            int nErr = oReturn.getInt("nErr");
            if (oReturn.has("sErr")) {
                String sErr = oReturn.getString("sErr");
                // When sErr is present, it is passed along so the error analysis can use the
                // server's own text.
                Erreurs.analyserErreurs(nErr, sErr);
            }
            else {
                Erreurs.analyserErreurs(nErr);
            }
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            throw eException;
        }
    }

    /**
     * Méthode: Connect
     * Connexion de l'utilisateur et récupération du token de SessionKey.
     */
    public static String connect(Activity oActivity, String sIdent1, String sIdent2, String sIdDevice, String sFCMToken) throws ExceptionPerso {
        JSONObject oData = null;
        JSONObject oReturn;
        String sSessionKeyToken = null;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("ident_1", sIdent1);
            oData.put("ident_2", sIdent2);

            // Récupération des références du device
            JSONObject oDeviceInfo = new JSONObject();
            DisplayMetrics oDisplayMetrics = new DisplayMetrics();
            WindowManager oWindowManager = oActivity.getWindowManager();
            oWindowManager.getDefaultDisplay().getMetrics(oDisplayMetrics);
            // The resolution is sent as width x height in physical pixels, for example
            // "1080x2340".
            int nResultionHeight = oDisplayMetrics.heightPixels;
            int nResultionWidth = oDisplayMetrics.widthPixels;
            oDeviceInfo.put("constructeur", Build.MANUFACTURER);
            oDeviceInfo.put("modele", Build.MODEL);
            oDeviceInfo.put("os", "Android");
            oDeviceInfo.put("os_version", Build.VERSION.SDK_INT);
            oDeviceInfo.put("resolution", nResultionWidth + "x" + nResultionHeight);
            oDeviceInfo.put("uid", sIdDevice);
            oData.put("oDeviceInfo", oDeviceInfo);

            // Si on récupère un token FCM, on l'injecte à la requête JSON
            if (sFCMToken != null) {
                oData.put("fcm_token", sFCMToken);
            }

            oReturn = executerRequete(MODULE_SYST, "Connect", oData, oActivity);

            if (oReturn.has("sToken")) {
                sSessionKeyToken = oReturn.getString("sToken");
            }
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la connexion.");
        }
        return sSessionKeyToken;
    }

    /**
     * Méthode: Deconnect
     * Déconnexion de l'utilisateur et suppression du token de l'appareil sur l'API.
     */
    public static void deconnect(Context oContext, String sToken) throws ExceptionPerso {
        JSONObject oData;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);

            // Ajout du token FCM enregistré à la requête JSON
            SQLManager oSQLManager = Variables.getSQLManager(oContext);
            // The stored token is sent so the API can detach this device. It may be null if no
            // token was ever stored.
            String sFCMToken = (String) oSQLManager.getParametre("push_token", SQLManager.TYPE_STRING);
            oData.put("fcm_token", sFCMToken);

            executerRequete(MODULE_SYST, "Deconnect", oData, oContext);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la déconnexion.");
        }
    }

    /**
     * Méthode: SetPushToken
     * Envoi du token Push sur l'API pour qu'elle soit stockée associée à l'utilisateur et à cet appareil
     */
    public static void setPushToken(Context oContext, String sNewPushToken, String sOldPushToken) throws ExceptionPerso {
        JSONObject oData;
        try {
            // Préparation des données
            oData = new JSONObject();

            // On récupère le token FCM
            oData.put("fcm_token", sNewPushToken);

            // An empty previous token is treated as absent.
            if (sOldPushToken != null && !sOldPushToken.equals("")) {
                oData.put("fcm_token_old", sOldPushToken);
            }

            executerRequete(MODULE_SYST, "Push_SetFCMTokenAndroid", oData, oContext);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de l'enregistrement du token FCM.");
        }
    }

    /**
     * Méthode: GetGroups
     * Récupération de la liste des groupes de l'utilisateur à partir de son token valide.
     */
    public static ArrayList<Groupe> getListeGroupes(Context oContext, String sToken) throws ExceptionPerso {
        JSONObject oData;
        JSONObject oReturn;
        ArrayList<Groupe> aoGroupes;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);

            // Exécution de la requête
            oReturn = executerRequete(MODULE_SYST, "GetGroups", oData, oContext);

            // Initiation de l'ArrayList de retour
            aoGroupes = new ArrayList<Groupe>();
            // Récupération des groupes
            if (oReturn.has("aGroups")) {
                JSONArray aGroupes = oReturn.getJSONArray("aGroups");
                for (int i = 0; i < aGroupes.length(); i++) {
                    JSONObject oGroupe = aGroupes.getJSONObject(i);
                    // Each group needs both groupe_id and groupe_libelle. One missing field aborts
                    // the whole list.
                    Integer iId = oGroupe.getInt("groupe_id");
                    String sLibelle = oGroupe.getString("groupe_libelle");
                    Groupe oGroupeClass = new Groupe(iId, sLibelle);
                    aoGroupes.add(oGroupeClass);
                }
            }
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la récupération des groupes.");
        }
        return aoGroupes;
    }

    /**
     * Méthode: SelectGroupe
     * Sélection du groupe à l'utilisateur à partir de son token valide. Après appel de cette fonction, on considère que le groupe passé en paramètre est le groupe à utiliser pour toutes les
     * prochaines requêtes.
     */
    public static void selectGroupe(Context oContext, String sToken, Groupe oGroupe) throws ExceptionPerso {
        JSONObject oData;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);
            oData.put("nGroupId", oGroupe.iId);

            // Exécution de la requête
            executerRequete(MODULE_SYST, "SelectGroup", oData, oContext);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la sélection du groupe.");
        }
    }

    /**
     * Méthode: GetFullArbo
     * Récupération de la liste des dossiers de l'arborescence possible de l'utilisateur à partir de son token valide, classés par compte.
     */
    public static ArrayList<Arbo> getListeDossiers(Context oContext, String sToken) throws ExceptionPerso {
        JSONObject oData;
        JSONObject oReturn;
        ArrayList<Arbo> aoArbos;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);

            // Exécution de la requête
            oReturn = executerRequete(MODULE_MAIL, "folder_GetFullArbo", oData, oContext);

            // Initiation de l'ArrayList de retour
            aoArbos = new ArrayList<Arbo>();
            // Récupération des dossiers
            if (oReturn.has("aoArbos")) {
                JSONArray aoArbosJSON = oReturn.getJSONArray("aoArbos");

                for (int i = 0; i < aoArbosJSON.length(); i++) {
                    JSONObject oArbo = aoArbosJSON.getJSONObject(i);
                    Integer nCompteId = oArbo.getInt("nCompteId");
                    String sCompteEmail = oArbo.getString("sCompteEmail");
                    ArrayList<Dossier> aoDossiers;

                    JSONArray oDossiersJSON = oArbo.getJSONArray("aoDossiers");

                    ArrayList<Dossier> aoListeToClasse = new ArrayList<Dossier>();
                    for (int x = 0; x < oDossiersJSON.length(); x++) {
                        JSONObject oDossier = oDossiersJSON.getJSONObject(x);
                        Integer iId = oDossier.getInt("nId");
                        Integer iIdParent = oDossier.getInt("nParentId");
                        String sNom = oDossier.getString("sLibelle");
                        // A parent id of 0 marks a root folder and is stored as null, which the
                        // hierarchy sort expects.
                        if (iIdParent == 0) {
                            iIdParent = null;
                        }
                        Dossier oDossierClass = new Dossier(iId, iIdParent, sNom, null);
                        aoListeToClasse.add(oDossierClass);
                    }

                    // The folders are classified only after the whole flat list for the account
                    // has been built, because a child may arrive before its parent.
                    aoDossiers = Dossier.classerListe(aoListeToClasse);

                    Arbo oArboClass = new Arbo(nCompteId, sCompteEmail, aoDossiers);
                    aoArbos.add(oArboClass);
                }
            }
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la récupération des dossiers.");
        }
        return aoArbos;
    }

    /**
     * Méthode: ModifName
     * Modification du nom d'un dossier sur le compte de l'utilisateur à partir de son token valide.
     */
    public static void modifierDossier(Context oContext, String sToken, Dossier oDossier) throws ExceptionPerso {
        JSONObject oData;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);
            oData.put("nFolderId", oDossier.iId);
            oData.put("sFolderName", oDossier.sNom);

            // Exécution de la requête
            executerRequete(MODULE_MAIL, "folder_ModifName", oData, oContext);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la modification du dossier.");
        }
    }

    /**
     * Méthode: Move
     * Déplacement d'un dossier sous un autre sur le compte de l'utilisateur à partir de son token valide.
     */
    public static void deplacerDossier(Context oContext, String sToken, Dossier oDossier) throws ExceptionPerso {
        JSONObject oData;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);
            oData.put("nFolderId", oDossier.iId);
            // A null parent is sent as is. JSONObject.put with null removes the key, so the field
            // is absent from the request.
            oData.put("nFolderParentId", oDossier.iIdParent);

            // Exécution de la requête
            executerRequete(MODULE_MAIL, "folder_Move", oData, oContext);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec du déplacement du dossier.");
        }
    }

    /**
     * Méthode: GetFromFolderId
     * Récupération de la liste des mails d'un dossier donné de l'utilisateur à partir de son token valide.
     */
    public static ArrayList<Mail> getListeMails(Context oContext, String sToken, Dossier oDossier, Integer nLastMailId) throws ExceptionPerso {
        JSONObject oData;
        JSONObject oReturn;
        ArrayList<Mail> aoMails;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);

            String sFonction;
            // Si on travaille avec un dossier utilisateurs
            if (oDossier.iId != null) {
                sFonction = "mail_GetFromFolderId";
                oData.put("nFolderId", oDossier.iId);
            }
            // Sinon, le sous dossier système (tri par type)
            else {
                sFonction = "mail_GetFromTypeId";
                oData.put("nTypeId", oDossier.iTypeId);
            }

            // Putting null removes any "aAccountIds" key, so no account filter is sent.
            oData.put("aAccountIds", null);
            // nLastMailId is the paging cursor. The value 0 asks for the first page.
            oData.put("nLastMailId", nLastMailId);

            // Exécution de la requête
            oReturn = executerRequete(MODULE_MAIL, sFonction, oData, oContext);

            // Initiation de l'ArrayList de retour
            aoMails = new ArrayList<Mail>();
            // Récupération des mails s'il y en a dans le résultat JSON
            if (oReturn.has("aoMails")) {
                JSONArray aoMailsJSON = oReturn.getJSONArray("aoMails");
                for (int i = 0; i < aoMailsJSON.length(); i++) {
                    JSONObject oMail = aoMailsJSON.getJSONObject(i);
                    // The first page is flagged when nLastMailId equals 0. A null nLastMailId
                    // throws here when unboxed, but only if the response contains mails.
                    Mail oMailClass = convertJSONToMail(oMail, (nLastMailId == 0));
                    // The raw JSON is kept on each mail alongside the parsed fields.
                    oMailClass.sMailFormatJSON = oMail.toString();
                    aoMails.add(oMailClass);
                }
            }

            // Mise à jour des variables propres à la liste des mails
            Variables.iNbMailsNonLus = ((oReturn.has("nUnreadMails")) ? oReturn.getInt("nUnreadMails") : 0);
            Variables.iTotalMails = oReturn.getInt("nTotalMails");
            // A null nMinId means there is no further page. Otherwise it becomes the cursor for
            // the next call.
            if (oReturn.isNull("nMinId")) {
                Variables.iIdDernierMail = null;
            }
            else {
                Variables.iIdDernierMail = oReturn.getInt("nMinId");
            }
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la récupération des messages.");
        }
        return aoMails;
    }

    /**
     * Méthode: GetFromId
     * Récupération d'un mail par son id dans la liste accessible à l'utilisateur.
     */
    public static Mail getMailById(Context oContext, String sToken, Integer nMailId) throws ExceptionPerso {
        JSONObject oData;
        JSONObject oReturn;
        Mail oMail;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);
            oData.put("nMailId", nMailId);

            // Exécution de la requête
            oReturn = executerRequete(MODULE_MAIL, "mail_GetFromId", oData, oContext);

            // Récupération du mail
            JSONObject oMailJSON = oReturn.getJSONObject("oMail");
            // A single mail is always flagged as first page.
            oMail = convertJSONToMail(oMailJSON, true);
            // If conversion fails, oMail is null, and this line throws, which the method reports
            // as a retrieval failure.
            oMail.sMailFormatJSON = oMailJSON.toString();
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la récupération du message.");
        }
        return oMail;
    }

    /**
     * Récupération d'un objet Mail à partir d'un JSON des informations et du résultat de la requête globale sur la liste des mails.
     */
    public static Mail convertJSONToMail(JSONObject oMail, boolean bIsFirstPage) {
        Mail oMailReturn;
        try {
            Integer nId = oMail.getInt("wem_msg_id");
            Integer nType = oMail.getInt("wem_msg_type");
            String sObjet = oMail.getString("wem_msg_objet");
            String sAddressReply = oMail.getString("wem_msg_address_reply");
            long lDate = oMail.getLong("wem_msg_date");
            boolean bIsUnread = (oMail.getInt("wem_msg_is_unread") == 0);
            Integer nNbPJ = oMail.getInt("nb_pj");

            String sPlainText;
            // A null body is stored as an empty string, so callers never get null text.
            if (oMail.isNull("wem_msg_plain_text")) {
                sPlainText = "";
            }
            else {
                sPlainText = oMail.getString("wem_msg_plain_text");
            }

            String sHtml;
            if (oMail.isNull("wem_msg_html")) {
                sHtml = "";
            }
            else {
                sHtml = oMail.getString("wem_msg_html");
            }

            JSONObject oCompte = oMail.getJSONObject("oCompte");
            Integer nCompteId = oCompte.getInt("wem_compte_id");
            String sCompteEmail = oCompte.getString("wem_compte_email");
            boolean bPartage = Fonctions.convertIntegerToBoolean(oCompte.getInt("wem_compte_partage"));
            // The account built from a mail is always marked as not default, because the mail
            // payload carries no default flag.
            Compte oCompteClass = new Compte(nCompteId, sCompteEmail, bPartage, false);

            Contact oContactFrom = null;
            // A sender is parsed only for type 1. For other types, oContactFrom stays null.
            if (nType == 1) {
                JSONObject oFrom = oMail.getJSONObject("oContactFrom");
                Integer nContactId = oFrom.getInt("wem_contacterie_id");
                String sContactNom;
                // A missing display name stays null rather than becoming the text "null".
                if (oFrom.isNull("wemcu_nom")) {
                    sContactNom = null;
                }
                else {
                    sContactNom = oFrom.getString("wemcu_nom");
                }
                String sContactEmail = oFrom.getString("wem_contacterie_email");
                oContactFrom = new Contact(nContactId, sContactNom, sContactEmail);
            }

            JSONArray oDestinataire = oMail.getJSONArray("aoDestinataires");
            ArrayList<Contact> aoTo = new ArrayList<Contact>();
            ArrayList<Contact> aoCc = new ArrayList<Contact>();
            ArrayList<Contact> aoCci = new ArrayList<Contact>();
            // The three lists are filled in place. If parsing stops partway, the contacts read so
            // far are kept.
            getDestinataireMail(oDestinataire, aoTo, aoCc, aoCci);

            ArrayList<Fichier> aoPJ = new ArrayList<Fichier>();
            JSONArray aPJJSON = oMail.getJSONArray("aoPj");
            for (int x = 0; x < aPJJSON.length(); x++) {
                JSONObject oPj = aPJJSON.getJSONObject(x);
                Integer iId = oPj.getInt("wem_pj_id");
                Integer nTaille = oPj.getInt("wem_pj_size");
                String sNom = oPj.getString("wem_pj_filename");
                String sPathFilename = oPj.getString("wem_pj_fullpath");
                String sPath = oPj.getString("wem_pj_path");
                String sType = oPj.getString("wem_pj_type");
                Fichier oFichier = new Fichier(iId, nTaille, sNom, sPathFilename, sPath, sType, Fichier.ORIGINE_PJ);
                aoPJ.add(oFichier);
            }
            oMailReturn = new Mail(nId, nType, aoTo, aoCc, aoCci, sObjet, sPlainText, sHtml, sAddressReply, lDate, bIsUnread, nNbPJ, oCompteClass, oContactFrom, aoPJ, bIsFirstPage);
        }
        catch (Exception eException) {
            oMailReturn = null;
        }

        return oMailReturn;
    }

    /**
     * Récupération de la liste détaillée des adresses TO, CC et CCi à partir d'une liste non classée de destinataires portée par l'objet Mail.
     */
    public static void getDestinataireMail(JSONArray oDestinataires, ArrayList<Contact> aoTo, ArrayList<Contact> aoCc, ArrayList<Contact> aoCci) {
        try {
            for (int i = 0; i < oDestinataires.length(); i++) {
                JSONObject oDestinataire = oDestinataires.getJSONObject(i);
                Integer iId = oDestinataire.getInt("wem_contacterie_id");
                Integer nType = oDestinataire.getInt("wem_type_id");
                String sNom;
                if (oDestinataire.isNull("wemcu_nom")) {
                    sNom = null;
                }
                else {
                    sNom = oDestinataire.getString("wemcu_nom");
                }
                String sEmail = oDestinataire.getString("wem_contacterie_email");
                switch (nType) {
                    case DEST_TO: {
                        aoTo.add(new Contact(iId, sNom, sEmail));
                        break;
                    }
                    case DEST_CC: {
                        aoCc.add(new Contact(iId, sNom, sEmail));
                        break;
                    }
                    case DEST_CCI: {
                        aoCci.add(new Contact(iId, sNom, sEmail));
                        break;
                    }
                }
            }
        }
        catch (Exception eException) {
            // Rien à faire
        }
    }

    /**
     * Méthode: setAsRead / setAsUnread
     * Modification de l'état de lecture d'une liste de mails ou d'un mail seul à partir de son id.
     */
    public static void setMailsLus(Context oContext, String sToken, ArrayList<Mail> aoMails, boolean bValeur) throws ExceptionPerso {
        JSONObject oData;
        String sFonction;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);

            JSONArray aoListeIds = new JSONArray();
            for (Mail oMail : aoMails) {
                aoListeIds.put(oMail.iId);
            }
            // The server key is "anMailIds" here, but "aMailIds" in deplacerMails.
            oData.put("anMailIds", aoListeIds);

            if (bValeur) {
                sFonction = "mail_setAsRead";
            }
            else {
                sFonction = "mail_setAsUnread";
            }

            // Exécution de la requête
            executerRequete(MODULE_MAIL, sFonction, oData, oContext);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la modification de l'état de lecture.");
        }
    }

    /**
     * Méthode: MoveToFolder
     * Déplacement d'une liste de mails ou d'un mail seul jusqu'à un dossier référencé par son id.
     */
    public static void deplacerMails(Context oContext, String sToken, ArrayList<Mail> aoMails, Integer nFolderId) throws ExceptionPerso {
        JSONObject oData;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);
            oData.put("nFolderId", nFolderId);

            JSONArray aoListeIds = new JSONArray();
            for (Mail oMail : aoMails) {
                aoListeIds.put(oMail.iId);
            }
            oData.put("aMailIds", aoListeIds);

            // Exécution de la requête
            executerRequete(MODULE_MAIL, "mail_MoveToFolder", oData, oContext);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec du déplacement des messages.");
        }
    }

    /**
     * Méthode: getNewMsgInfo
     * Récupération du contenu d'un mail de la liste des mails à partir de son id et des comptes de l'utilisateur afin de pré-remplir la fenêtre du nouveau Mail.
     */
    public static Map<String, Object> getNewMsgInfo(Context oContext, String sToken, Integer nMsgOriginal) throws ExceptionPerso {
        JSONObject oData;
        JSONObject oReturn;
        Map<String, Object> oDataReturn;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);
            oData.put("nMsgOriginal", nMsgOriginal);

            // Exécution de la requête
            oReturn = executerRequete(MODULE_MAIL, "mail_getNewMsgInfo", oData, oContext);

            oDataReturn = new HashMap<String, Object>();

            // Récupération du mail original si possible
            if (oReturn.has("sMsgOriginal")) {
                oDataReturn.put("sMsgOriginal", oReturn.getString("sMsgOriginal"));
            }

            // Récupération des comptes
            ArrayList<Compte> aoComptes = jsonToComptes(oReturn);
            oDataReturn.put("aoComptes", aoComptes);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la récupération des informations du message original.");
        }
        return oDataReturn;
    }

    /**
     * Méthode: mail_Send
     * Envoi d'un mail à partir du compte d'un utilisateur. Briques nécessaires pour pouvoir générer notre JSON qui comprendra le compte à partir duquel on envoie, les destinataires et enfin
     * les pièces jointes.
     */
    public static void envoyerMail(Context oContext, String sToken, Mail oMailClass) throws ExceptionPerso {
        JSONObject oData;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);

            // Préparation du JSON de création du mail
            JSONObject oMailJSON = new JSONObject();
            oMailJSON.put("objet", oMailClass.sObjet);
            // The HTML body is sent as "texte". The plain-text body is not sent.
            oMailJSON.put("texte", oMailClass.sHtml);
            oMailJSON.put("compte", oMailClass.oCompte.iId);
            oMailJSON.put("msg_original_id", oMailClass.iMsgOriginal);
            oMailJSON.put("include_msg_original", oMailClass.bIncludeMsgOriginal);

            // Recipients are sent as one array in the order TO, CC, CCI. Only the email and type
            // are sent, never the contact id or name.
            JSONArray aDestinataire = new JSONArray();
            for (Contact oContact : oMailClass.aoTo) {
                JSONObject oDestinataireJSON = new JSONObject();
                oDestinataireJSON.put("email", oContact.sEmail);
                oDestinataireJSON.put("type", DEST_TO);
                aDestinataire.put(oDestinataireJSON);
            }
            for (Contact oContact : oMailClass.aoCc) {
                JSONObject oDestinataireJSON = new JSONObject();
                oDestinataireJSON.put("email", oContact.sEmail);
                oDestinataireJSON.put("type", DEST_CC);
                aDestinataire.put(oDestinataireJSON);
            }
            for (Contact oContact : oMailClass.aoCci) {
                JSONObject oDestinataireJSON = new JSONObject();
                oDestinataireJSON.put("email", oContact.sEmail);
                oDestinataireJSON.put("type", DEST_CCI);
                aDestinataire.put(oDestinataireJSON);
            }
            oMailJSON.put("destinataires", aDestinataire);

            JSONArray aoPJ = new JSONArray();
            for (Fichier oFichier : oMailClass.aoPJ) {
                JSONObject oPJJSON = new JSONObject();
                oPJJSON.put("id", oFichier.iId);
                // iOrigine tells the API whether the file comes from a mail attachment or from the
                // Drive.
                oPJJSON.put("origine", oFichier.iOrigine);
                aoPJ.put(oPJJSON);
            }
            oMailJSON.put("aoPj", aoPJ);

            oData.put("oMail", oMailJSON);

            // Exécution de la requête
            executerRequete(MODULE_MAIL, "mail_Send", oData, oContext, false);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de l'envoi du message.");
        }
    }

    /**
     * Méthode: setAsDeleted / setAsDeletedForever
     * Suppression d'une liste de mails à partir de leurs ids. Si bDefinitif est à TRUE, les messages sont DEFINITIVEMENT SUPPRIMES. Sinon, ils sont déplacés dans le dossier de la Poubelle.
     */
    public static void supprimerMails(Context oContext, String sToken, ArrayList<Mail> aoMails, boolean bDefinitif) throws ExceptionPerso {
        JSONObject oData;
        String sFonction;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);

            JSONArray aoListeIds = new JSONArray();
            for (Mail oMail : aoMails) {
                aoListeIds.put(oMail.iId);
            }
            oData.put("anMailIds", aoListeIds);

            // bDefinitif true removes messages permanently. False only moves them to the trash.
            if (!bDefinitif) {
                sFonction = "mail_setAsDeleted";
            }
            else {
                sFonction = "mail_setAsDeletedForever";
            }

            // Exécution de la requête
            executerRequete(MODULE_MAIL, sFonction, oData, oContext);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la suppression des messages.");
        }
    }

    /**
     * Méthode: mail_Restaurer
     * Restauration d'un mail de la liste des mails à partir de son id afin de le remettre dans l'emplacement qu'il avait auparavant (déplacement d'un dossier Poubelle à son dossier d'origine).
     */
    public static void restaurerMails(Context oContext, String sToken, ArrayList<Mail> aoMails) throws ExceptionPerso {
        JSONObject oData;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);

            JSONArray aoListeIds = new JSONArray();
            for (Mail oMail : aoMails) {
                aoListeIds.put(oMail.iId);
            }
            oData.put("anMailIds", aoListeIds);

            // Exécution de la requête
            executerRequete(MODULE_MAIL, "mail_Restaurer", oData, oContext);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la restauration des messages.");
        }
    }

    /**
     * Méthode: SaveToDrive
     * Enregistrement des PJ d'un ou de plusieurs mails vers Le Drive dans le dossier de l'utilisateur dont l'id est précisé en paramètre.
     */
    public static void enregistrerPJ(Context oContext, String sToken, ArrayList<Fichier> aoFichiers, Integer nDriveDirId) throws ExceptionPerso {
        JSONObject oData;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);
            oData.put("nDriveDirId", nDriveDirId);

            JSONArray aoListeIds = new JSONArray();
            for (Fichier oFichier : aoFichiers) {
                aoListeIds.put(oFichier.iId);
            }
            oData.put("aPjids", aoListeIds);

            // Exécution de la requête
            executerRequete(MODULE_MAIL, "pj_SaveToDrive", oData, oContext);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de l'enregistrement des pièces jointes.");
        }
    }

    /**
     * Méthode: getAll
     * Récupération de la liste des contacts de l'utilisateur.
     */
    public static ArrayList<Contact> getListeContacts(Context oContext, String sToken) throws ExceptionPerso {
        JSONObject oData;
        JSONObject oReturn;
        ArrayList<Contact> aoContacts;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);

            // Exécution de la requête
            oReturn = executerRequete(MODULE_MAIL, "contact_getAll", oData, oContext);

            // Initiation de l'ArrayList de retour
            aoContacts = new ArrayList<Contact>();
            if (oReturn.has("aoContacts")) {
                JSONArray aoContactsJSON = oReturn.getJSONArray("aoContacts");
                for (int i = 0; i < aoContactsJSON.length(); i++) {
                    JSONObject oContact = aoContactsJSON.getJSONObject(i);
                    Integer iId = oContact.getInt("id");
                    String sPersonnal = oContact.getString("personnal");
                    String sNom = oContact.getString("nom");
                    String sPrenom = oContact.getString("prenom");
                    String sEntreprise = oContact.getString("entreprise");
                    String sEmail = oContact.getString("email");
                    String sTel1 = oContact.getString("tel1");
                    String sTel2 = oContact.getString("tel2");
                    Contact oContactClass = new Contact(iId, sPersonnal, sNom, sPrenom, sEntreprise, sEmail, sTel1, sTel2);
                    aoContacts.add(oContactClass);
                }
            }
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la récupération des contacts.");
        }
        return aoContacts;
    }

    /**
     * Méthode: Save
     * Enregistrement d'un nouveau contact pour l'utilisateur.
     */
    public static Integer enregistrerContact(Context oContext, String sToken, Contact oContact) throws ExceptionPerso {
        JSONObject oData;
        JSONObject oReturn;
        Integer nId;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);

            JSONObject oContactJSON = new JSONObject();
            // Without nContactId, the server creates a new contact. With it, the existing contact
            // is updated.
            if (oContact.iId != null) {
                oContactJSON.put("nContactId", oContact.iId);
            }
            oContactJSON.put("sEmail", oContact.sEmail);
            oContactJSON.put("sPersonnal", oContact.sPersonnal);
            oContactJSON.put("sNom", oContact.sNom);
            oContactJSON.put("sPrenom", oContact.sPrenom);
            oContactJSON.put("sEntreprise", oContact.sEntreprise);
            oContactJSON.put("sTel1", oContact.sTel1);
            oContactJSON.put("sTel2", oContact.sTel2);

            oData.put("oContact", oContactJSON);

            // Exécution de la requête
            oReturn = executerRequete(MODULE_MAIL, "contact_Save", oData, oContext);

            // The id returned by the server is required. Its absence is reported as a save
            // failure.
            nId = oReturn.getInt("nContactId");
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de l'enregistrement du contact.");
        }
        return nId;
    }

    /**
     * Méthode: DeleteContact
     * Suppression d'un contact de la liste des contacts à partir dont l'id est précisé.
     */
    public static void supprimerContacts(Context oContext, String sToken, ArrayList<Contact> aoContacts) throws ExceptionPerso {
        JSONObject oData;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);

            JSONArray oListeIds = new JSONArray();
            for (Contact oContact : aoContacts) {
                oListeIds.put(oContact.iId);
            }
            oData.put("anContactIds", oListeIds);

            // Exécution de la requête
            executerRequete(MODULE_MAIL, "contact_Delete", oData, oContext);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la suppression des contacts.");
        }
    }

    /**
     * Méthode: GetAll
     * Récupération de la liste des comptes de l'utilisateur.
     */
    public static ArrayList<Compte> getListeComptes(Context oContext, String sToken) throws ExceptionPerso {
        JSONObject oData;
        JSONObject oReturn;
        ArrayList<Compte> aoComptes;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);

            // Exécution de la requête
            oReturn = executerRequete(MODULE_MAIL, "compte_GetAll", oData, oContext);

            aoComptes = jsonToComptes(oReturn);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la récupération des comptes.");
        }
        return aoComptes;
    }

    /**
     * Transformation du JSON en une liste de comptes.
     */
    private static ArrayList<Compte> jsonToComptes(JSONObject oReturn) throws Exception {
        ArrayList<Compte> aoCompte;
        try {
            aoCompte = new ArrayList<Compte>();
            if (oReturn.has("aoAccounts")) {
                JSONArray aoComptesJSON = oReturn.getJSONArray("aoAccounts");
                for (int i = 0; i < aoComptesJSON.length(); i++) {
                    JSONObject oCompte = aoComptesJSON.getJSONObject(i);
                    Compte oCompteClass = jsonToCompte(oCompte);
                    aoCompte.add(oCompteClass);
                }
            }
        }
        catch (Exception eException) {
            throw eException;
        }
        return aoCompte;
    }

    /**
     * Transformation du JSON en un compte.
     */
    private static Compte jsonToCompte(JSONObject oCompte) throws Exception {
        Compte oCompteReturn;
        try {
            Integer iId = oCompte.getInt("wem_compte_id");
            String sEmail = oCompte.getString("wem_compte_email");
            boolean bPartage = Fonctions.convertIntegerToBoolean(oCompte.getInt("wem_compte_partage"));
            boolean bDefault = Fonctions.convertIntegerToBoolean(oCompte.getInt("wem_compte_default"));
            oCompteReturn = new Compte(iId, sEmail, bPartage, bDefault);
        }
        catch (Exception eException) {
            throw eException;
        }

        return oCompteReturn;
    }

    /**
     * Méthode: GetFromId
     * Récupération des informations d'un compte de la liste des comptes de l'utilisateur à partir de l'id précisé.
     */
    public static Compte getCompteById(Context oContext, String sToken, Integer nCompteId) throws ExceptionPerso {
        JSONObject oData;
        JSONObject oReturn;
        Compte oCompte;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);
            oData.put("nAccountId", nCompteId);

            // Exécution de la requête
            oReturn = executerRequete(MODULE_MAIL, "compte_GetFromId", oData, oContext);

            // Récupération du compte
            JSONObject oAccount = oReturn.getJSONObject("oAccount");

            Integer iId = oAccount.getInt("wem_compte_id");
            if (iId == null) {
                throw new Exception("Impossible de récupérer le compte.");
            }
            String sEmail = oAccount.getString("wem_compte_email");
            boolean bPartage = Fonctions.convertIntegerToBoolean(oAccount.getInt("wem_compte_partage"));
            boolean bDefault = Fonctions.convertIntegerToBoolean(oAccount.getInt("wem_compte_defaut"));
            oCompte = new Compte(iId, sEmail, bPartage, bDefault);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la récupération du compte.");
        }
        return oCompte;
    }

    /**
     * Méthode: folder_GetFullArbo
     * Récupération de la liste des dossiers du Drive de l'utilisateur à partir de son token valide, avec leurs droits, classés par dossier et sous-dossier.
     */
    public static ArrayList<Dossier> getListeDossiersDrive(Context oContext, String sToken) throws ExceptionPerso {
        JSONObject oData;
        JSONObject oReturn;
        ArrayList<Dossier> aoDossiersReturn;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);

            // Exécution de la requête
            oReturn = executerRequete(MODULE_DRIVE, "folder_GetFullArbo", oData, oContext);

            // Initiation de l'ArrayList de retour
            aoDossiersReturn = new ArrayList<Dossier>();

            // Récupération des dossiers s'il y en a dans le résultat JSON
            if (oReturn.has("aoFolders")) {
                JSONArray aoFoldersJSON = oReturn.getJSONArray("aoFolders");
                for (int i = 0; i < aoFoldersJSON.length(); i++) {
                    JSONObject oDossier = aoFoldersJSON.getJSONObject(i);
                    Integer nId = oDossier.getInt("nId");
                    Integer nParentId = oDossier.getInt("nParentId");
                    // A parent id of 0 marks a Drive root and is stored as null before the tree
                    // sort.
                    if (nParentId == 0) {
                        nParentId = null;
                    }
                    String sLibelle = oDossier.getString("sLibelle");
                    Integer nTotal = oDossier.getInt("nTotal");
                    Dossier oDossierClass = new Dossier(nId, nParentId, sLibelle, nTotal);

                    JSONObject oDroits = oDossier.getJSONObject("oDroits");
                    // Each right arrives as an integer and counts as true when it is non-zero. All
                    // nine fields are required.
                    oDossierClass.definirDroits(oDroits.getInt("bLecture") != 0, oDroits.getInt("bCreerDossier") != 0, oDroits.getInt("bModifierDossier") != 0, oDroits.getInt("bSupprimerDossier") != 0, oDroits.getInt("bCreerFichier") != 0, oDroits.getInt("bModifierFichier") != 0, oDroits.getInt("bDeplacerFichier") != 0, oDroits.getInt("bSupprimerFichier") != 0, oDroits.getInt("bDownloadFichier") != 0);

                    aoDossiersReturn.add(oDossierClass);
                }
            }

            // The sort runs after all folders are collected, so children listed before their
            // parents are still placed correctly.
            aoDossiersReturn = Dossier.classerListe(aoDossiersReturn);
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la récupération des dossiers.");
        }

        return aoDossiersReturn;
    }

    /**
     * Méthode: folder_GetContentFromId
     * Récupération de la liste des fichiers d'un dossier présent dans une arborescence Drive à partir de son id. On récupère dans cette méthode la liste des documents présents dans un dossier à
     * l'instant T.
     */
    public static ArrayList<Fichier> getListeFichiersDrive(Context oContext, String sToken, Dossier oDossier) throws ExceptionPerso {
        JSONObject oData;
        JSONObject oReturn;
        ArrayList<Fichier> aoFichiersReturn;
        try {
            // Préparation des données
            oData = new JSONObject();
            oData.put("sToken", sToken);

            // oDossier.iId must be set. A null value removes the key, and the request then carries
            // no folder id.
            oData.put("nFolderId", oDossier.iId);

            // Exécution de la requête
            oReturn = executerRequete(MODULE_DRIVE, "folder_GetContentFromId", oData, oContext);

            // Initiation de l'ArrayList de retour
            aoFichiersReturn = new ArrayList<Fichier>();

            // Récupération des fichiers s'il y en a dans le résultat JSON
            if (oReturn.has("aoDocs")) {
                JSONArray aoFilesJSON = oReturn.getJSONArray("aoDocs");
                for (int i = 0; i < aoFilesJSON.length(); i++) {
                    JSONObject oFichier = aoFilesJSON.getJSONObject(i);
                    Integer iId = oFichier.getInt("doc_id");
                    Integer iTaille = oFichier.getInt("doc_size");
                    String sNom = oFichier.getString("doc_libelle");
                    String sPath = oFichier.getString("sFullPath");
                    String sType = oFichier.getString("doc_type");
                    // Drive files have no separate directory path, and their origin is
                    // ORIGINE_DRIVE, so envoyerMail can tell them apart from mail attachments.
                    Fichier oFichierClass = new Fichier(iId, iTaille, sNom, sPath, null, sType, Fichier.ORIGINE_DRIVE);
                    aoFichiersReturn.add(oFichierClass);
                }
            }
        }
        catch (ExceptionPerso eException) {
            throw eException;
        }
        catch (Exception eException) {
            Fonctions.log("e", eException.toString(), DEBUG_TAG);
            throw new ExceptionPerso("Echec de la récupération des fichiers.");
        }
        return aoFichiersReturn;
    }
}
