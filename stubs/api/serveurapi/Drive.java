/*
 * Part of the stand-in for the mail API server (see ServeurApi): the "drive" module, working on
 * one group's Drive folders, their rights and their documents as the seed file holds them.
 */
package serveurapi;

import static serveurapi.ServeurApi.liste;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Drive
{
	private final JSONObject oGroupe;
	private final String sAdresse;

	Drive(JSONObject oGroupe, String sAdresse)
	{
		this.oGroupe = oGroupe;
		this.sAdresse = sAdresse;
	}

	int executer(String sFonction, JSONObject oData, JSONObject oReponse) throws JSONException
	{
		switch (sFonction)
		{
			case "folder_GetFullArbo":
			{
				JSONArray aDossiers = new JSONArray();
				for (JSONObject oDossier : liste(oGroupe, "drive"))
				{
					JSONObject oDroits = oDossier.getJSONObject("droits");
					int iCreer = oDroits.optInt("creerFichier");
					aDossiers.put(new JSONObject().put("nId", oDossier.getInt("id")).put("nParentId", oDossier.getInt("parent"))
						.put("sLibelle", oDossier.getString("libelle")).put("nTotal", total(oDossier.getInt("id")))
						.put("oDroits", new JSONObject().put("bLecture", oDroits.optInt("lecture")).put("bCreerDossier", iCreer)
							.put("bModifierDossier", iCreer).put("bSupprimerDossier", iCreer).put("bCreerFichier", iCreer)
							.put("bModifierFichier", iCreer).put("bDeplacerFichier", iCreer).put("bSupprimerFichier", iCreer)
							.put("bDownloadFichier", oDroits.optInt("telecharger"))));
				}
				oReponse.put("aoFolders", aDossiers);
				return 0;
			}
			case "folder_GetContentFromId":
			{
				JSONArray aDocs = new JSONArray();
				for (JSONObject oDossier : liste(oGroupe, "drive"))
					if (oDossier.getInt("id") == oData.getInt("nFolderId"))
						for (JSONObject oDoc : liste(oDossier, "docs"))
							aDocs.put(new JSONObject().put("doc_id", oDoc.getInt("id")).put("doc_libelle", oDoc.getString("nom"))
								.put("doc_size", oDoc.getString("contenu").getBytes(StandardCharsets.UTF_8).length)
								.put("sFullPath", sAdresse + "fichiers/doc/" + oDoc.getInt("id")).put("doc_type", oDoc.getString("type")));
				oReponse.put("aoDocs", aDocs);
				return 0;
			}
			default:
				return ServeurApi.ERR_BADFUNCTION;
		}
	}

	/** Number of documents in a folder and its subfolders */
	private int total(int iId) throws JSONException
	{
		int iTotal = 0;
		for (JSONObject oDossier : liste(oGroupe, "drive"))
		{
			if (oDossier.getInt("id") == iId)
				iTotal += liste(oDossier, "docs").size();
			if (oDossier.getInt("parent") == iId)
				iTotal += total(oDossier.getInt("id"));
		}
		return iTotal;
	}

	JSONObject doc(int iId) throws JSONException
	{
		for (JSONObject oDossier : liste(oGroupe, "drive"))
			for (JSONObject oDoc : liste(oDossier, "docs"))
				if (oDoc.getInt("id") == iId)
					return oDoc;
		throw new JSONException("document inconnu : " + iId);
	}
}
