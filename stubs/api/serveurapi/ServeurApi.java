/*
 * Stand-in for the mail API server, which can't be had here: a small working replacement that
 * serves POST /api.php with the form fields WebServices sends (os, app_id, app_version, m, f,
 * data, groupe) and the bytes of attachments and Drive documents under /fichiers/. It holds its
 * data in memory, loaded from a seed file (stubs/donnees-api.json by default), and computes each
 * reply from the request and that data. Settings: port (0 = any free one), seed file, page size,
 * newest and lowest accepted app versions (0 = no update notice).
 */
package serveurapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServeurApi
{
	// bits of ObdaRio/Erreurs.java
	static final int ERR_BADTOKEN = 1, ERR_BADLOGIN = 1 << 1, ERR_BADMODULE = 1 << 2, ERR_BADFUNCTION = 1 << 3, ERR_BADPARAMS = 1 << 4, ERR_BADGROUP = 1 << 10;

	private final String sFichierDonnees;
	private HttpServer oServeur;
	private JSONObject oDonnees;
	/** sessions by token: login, selected group, device, push tokens */
	private final Map<String, JSONObject> oSessions = new HashMap<String, JSONObject>();
	/** push tokens recorded by Push_SetFCMTokenAndroid and by the calls that carry them */
	private final Set<String> oJetonsPush = new HashSet<String>();
	private int iTaillePage = 20;
	private int iVersionRecente = 0;
	private int iVersionMinimale = 0;

	public ServeurApi(String sFichierDonnees) throws IOException
	{
		this.sFichierDonnees = sFichierDonnees;
		reinitialiser();
	}

	/** Starts on 127.0.0.1 at the given port (0 = any free one); returns the base URL. */
	public String demarrer(int iPort) throws IOException
	{
		oServeur = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		oServeur.createContext("/api.php", this::traiterApi);
		oServeur.createContext("/fichiers/", this::traiterFichier);
		oServeur.setExecutor(Executors.newCachedThreadPool());
		oServeur.start();
		return getAdresse();
	}

	public String getAdresse()
	{
		return "http://127.0.0.1:" + oServeur.getAddress().getPort() + "/";
	}

	public void arreter()
	{
		oServeur.stop(0);
	}

	/** Reloads the seed data and forgets every session and push token. */
	public synchronized void reinitialiser() throws IOException
	{
		try
		{
			oDonnees = new JSONObject(new String(Files.readAllBytes(Paths.get(sFichierDonnees)), StandardCharsets.UTF_8));
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		oSessions.clear();
		oJetonsPush.clear();
	}

	public synchronized void setTaillePage(int iTaillePage) { this.iTaillePage = iTaillePage; }

	public synchronized void setVersions(int iVersionRecente, int iVersionMinimale)
	{
		this.iVersionRecente = iVersionRecente;
		this.iVersionMinimale = iVersionMinimale;
	}

	public synchronized Set<String> getJetonsPush() { return new HashSet<String>(oJetonsPush); }

	// ------------------------------------------------------------------------------------------
	// HTTP
	// ------------------------------------------------------------------------------------------

	private void traiterApi(HttpExchange oEchange) throws IOException
	{
		Map<String, String> oChamps = new HashMap<String, String>();
		String sCorps = new String(lire(oEchange.getRequestBody()), StandardCharsets.UTF_8);
		for (String sPaire : sCorps.split("&"))
		{
			int i = sPaire.indexOf('=');
			if (i > 0)
				oChamps.put(URLDecoder.decode(sPaire.substring(0, i), "UTF-8"), URLDecoder.decode(sPaire.substring(i + 1), "UTF-8"));
		}
		String sReponse;
		synchronized (this)
		{
			sReponse = repondre(oChamps);
		}
		envoyer(oEchange, 200, sReponse.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	/** GET /fichiers/pj/{id} and /fichiers/doc/{id}: the stored bytes of that file */
	private void traiterFichier(HttpExchange oEchange) throws IOException
	{
		String[] asParties = oEchange.getRequestURI().getPath().split("/");
		JSONObject oFichier = null;
		synchronized (this)
		{
			if (asParties.length == 4)
				oFichier = chercherFichier(asParties[2], asParties[3]);
		}
		if (oFichier == null)
			envoyer(oEchange, 404, new byte[0], "text/plain");
		else
			envoyer(oEchange, 200, oFichier.optString("contenu").getBytes(StandardCharsets.UTF_8), "application/octet-stream");
	}

	/** The attachment ("pj") or Drive document ("doc") of that id, in whichever group holds it */
	private JSONObject chercherFichier(String sNature, String sId)
	{
		for (JSONObject oGroupe : liste(oDonnees, "groupes"))
		{
			try
			{
				if (sNature.equals("pj"))
					return new Messagerie(oGroupe, iTaillePage, getAdresse()).pj(Integer.parseInt(sId));
				if (sNature.equals("doc"))
					return new Drive(oGroupe, getAdresse()).doc(Integer.parseInt(sId));
			}
			catch (JSONException | NumberFormatException e)
			{
				// not in this group
			}
		}
		return null;
	}

	private static byte[] lire(InputStream oFlux) throws IOException
	{
		ByteArrayOutputStream oSortie = new ByteArrayOutputStream();
		byte[] aBuffer = new byte[4096];
		int iLu;
		while ((iLu = oFlux.read(aBuffer)) != -1)
			oSortie.write(aBuffer, 0, iLu);
		return oSortie.toByteArray();
	}

	private static void envoyer(HttpExchange oEchange, int iCode, byte[] aCorps, String sType) throws IOException
	{
		oEchange.getResponseHeaders().set("Content-Type", sType);
		oEchange.sendResponseHeaders(iCode, aCorps.length == 0 ? -1 : aCorps.length);
		try (OutputStream oSortie = oEchange.getResponseBody())
		{
			oSortie.write(aCorps);
		}
	}

	// ------------------------------------------------------------------------------------------
	// API
	// ------------------------------------------------------------------------------------------

	private String repondre(Map<String, String> oChamps)
	{
		JSONObject oReponse = new JSONObject();
		try
		{
			int iVersion = Integer.parseInt(oChamps.getOrDefault("app_version", "0"));
			if (iVersionRecente > 0 && iVersion < iVersionRecente)
			{
				oReponse.put("nMAJ", 1);
				oReponse.put("nForceMAJ", (iVersion < iVersionMinimale) ? 1 : 0);
				// a forced update answers nothing else
				if (iVersion < iVersionMinimale)
					return oReponse.put("nErr", 0).toString();
			}
			String sModule = oChamps.getOrDefault("m", "");
			String sFonction = oChamps.getOrDefault("f", "");
			JSONObject oData = new JSONObject(oChamps.getOrDefault("data", "{}"));
			int iErr;
			if (sModule.equals("apisyst"))
				iErr = systeme(sFonction, oData, oReponse);
			else if (sModule.equals("mail") || sModule.equals("drive"))
				iErr = avecSession(sModule, sFonction, oData, oChamps.get("groupe"), oReponse);
			else
				iErr = ERR_BADMODULE;
			return oReponse.put("nErr", iErr).toString();
		}
		catch (JSONException | RuntimeException e)
		{
			return "{\"nErr\":" + ERR_BADPARAMS + "}";
		}
	}

	private int systeme(String sFonction, JSONObject oData, JSONObject oReponse) throws JSONException
	{
		switch (sFonction)
		{
			case "Connect":
			{
				for (JSONObject oUtilisateur : liste(oDonnees, "utilisateurs"))
				{
					if (oUtilisateur.getString("login").equals(oData.getString("ident_1")) && oUtilisateur.getString("pass").equals(oData.getString("ident_2")))
					{
						String sToken = UUID.randomUUID().toString().replace("-", "");
						JSONObject oSession = new JSONObject().put("login", oUtilisateur.getString("login"))
							.put("uid", oData.getJSONObject("oDeviceInfo").optString("uid"));
						if (oData.has("fcm_token"))
						{
							oSession.put("fcm_token", oData.getString("fcm_token"));
							oJetonsPush.add(oData.getString("fcm_token"));
						}
						oSessions.put(sToken, oSession);
						oReponse.put("sToken", sToken);
						return 0;
					}
				}
				return ERR_BADLOGIN;
			}
			case "Push_SetFCMTokenAndroid":
				enregistrerJetonPush(oData, null);
				return 0;
			case "Deconnect":
			case "GetGroups":
			case "SelectGroup":
				break;
			default:
				return ERR_BADFUNCTION;
		}
		JSONObject oSession = oSessions.get(oData.optString("sToken"));
		if (oSession == null)
			return ERR_BADTOKEN;
		if (sFonction.equals("Deconnect"))
		{
			oSessions.remove(oData.getString("sToken"));
			oJetonsPush.remove(oData.optString("fcm_token"));
			return 0;
		}
		if (sFonction.equals("SelectGroup"))
		{
			List<Integer> aiGroupes = groupesDe(oSession);
			if (!aiGroupes.contains(oData.getInt("nGroupId")))
				return ERR_BADGROUP;
			oSession.put("groupe", oData.getInt("nGroupId"));
			return 0;
		}
		List<Integer> aiGroupes = groupesDe(oSession);
		JSONArray aGroupes = new JSONArray();
		for (JSONObject oGroupe : liste(oDonnees, "groupes"))
			if (aiGroupes.contains(oGroupe.getInt("id")))
				aGroupes.put(new JSONObject().put("groupe_id", oGroupe.getInt("id")).put("groupe_libelle", oGroupe.getString("libelle")));
		oReponse.put("aGroups", aGroupes);
		return 0;
	}

	private void enregistrerJetonPush(JSONObject oData, JSONObject oSession) throws JSONException
	{
		oJetonsPush.remove(oData.optString("fcm_token_old"));
		String sJeton = oData.optString("fcm_token", null);
		if (sJeton != null)
		{
			oJetonsPush.add(sJeton);
			if (oSession != null)
				oSession.put("fcm_token", sJeton);
		}
	}

	private List<Integer> groupesDe(JSONObject oSession) throws JSONException
	{
		List<Integer> aiGroupes = new ArrayList<Integer>();
		for (JSONObject oUtilisateur : liste(oDonnees, "utilisateurs"))
			if (oUtilisateur.getString("login").equals(oSession.getString("login")))
				for (int i = 0; i < oUtilisateur.getJSONArray("groupes").length(); i++)
					aiGroupes.add(oUtilisateur.getJSONArray("groupes").getInt(i));
		return aiGroupes;
	}

	private int avecSession(String sModule, String sFonction, JSONObject oData, String sGroupe, JSONObject oReponse) throws JSONException
	{
		JSONObject oSession = oSessions.get(oData.optString("sToken"));
		if (oSession == null)
			return ERR_BADTOKEN;
		// without a group given or selected, the user's first group
		List<Integer> aiGroupes = groupesDe(oSession);
		int iGroupe = (sGroupe != null) ? Integer.parseInt(sGroupe) : oSession.optInt("groupe", aiGroupes.get(0));
		if (!aiGroupes.contains(iGroupe))
			return ERR_BADGROUP;
		JSONObject oGroupe = null;
		for (JSONObject o : liste(oDonnees, "groupes"))
			if (o.getInt("id") == iGroupe)
				oGroupe = o;
		if (oData.has("fcm_token") || oData.has("fcm_token_old"))
			enregistrerJetonPush(oData, oSession);
		return sModule.equals("mail") ? new Messagerie(oGroupe, iTaillePage, getAdresse()).executer(sFonction, oData, oReponse)
			: new Drive(oGroupe, getAdresse()).executer(sFonction, oData, oReponse);
	}

	/** The objects of an array of the given object, an empty list when it has none. */
	static List<JSONObject> liste(JSONObject oObjet, String sCle)
	{
		List<JSONObject> aoListe = new ArrayList<JSONObject>();
		JSONArray aTableau = oObjet.optJSONArray(sCle);
		for (int i = 0; aTableau != null && i < aTableau.length(); i++)
			aoListe.add(aTableau.optJSONObject(i));
		return aoListe;
	}
}
