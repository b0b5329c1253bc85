/*
 * Part of the stand-in for the mail API server (see ServeurApi): the "mail" module, working on
 * one group's accounts, folders, mails and contacts as the seed file holds them. A mail sits in
 * Reçus, Envoyés or Brouillons by its type, or in a personal folder ("dossier"); "corbeille"
 * puts it in Corbeille without losing where it came from.
 */
package serveurapi;

import static serveurapi.ServeurApi.liste;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Messagerie
{
	private final JSONObject oGroupe;
	private final int iTaillePage;
	private final String sAdresse;

	Messagerie(JSONObject oGroupe, int iTaillePage, String sAdresse)
	{
		this.oGroupe = oGroupe;
		this.iTaillePage = iTaillePage;
		this.sAdresse = sAdresse;
	}

	int executer(String sFonction, JSONObject oData, JSONObject oReponse) throws JSONException
	{
		switch (sFonction)
		{
			case "folder_GetFullArbo":
			{
				JSONArray aArbos = new JSONArray();
				aArbos.put(arbo(0, compteDefaut().getString("email")));
				for (JSONObject oCompte : liste(oGroupe, "comptes"))
					if (oCompte.getInt("partage") == 1)
						aArbos.put(arbo(oCompte.getInt("id"), oCompte.getString("email")));
				oReponse.put("aoArbos", aArbos);
				return 0;
			}
			case "folder_ModifName":
				dossier(oData.getInt("nFolderId")).put("libelle", oData.getString("sFolderName"));
				return 0;
			case "folder_Move":
				dossier(oData.getInt("nFolderId")).put("parent", oData.optInt("nFolderParentId", 0));
				return 0;
			case "mail_GetFromFolderId":
			case "mail_GetFromTypeId":
				lister(oData, oReponse);
				return 0;
			case "mail_GetFromId":
				oReponse.put("oMail", versJSON(mail(oData.getInt("nMailId"))));
				return 0;
			case "mail_setAsRead":
			case "mail_setAsUnread":
				for (JSONObject oMail : mails(oData.getJSONArray("anMailIds")))
					oMail.put("lu", sFonction.equals("mail_setAsRead") ? 1 : 0);
				return 0;
			case "mail_MoveToFolder":
			{
				int iDossier = dossier(oData.getInt("nFolderId")).getInt("id");
				for (JSONObject oMail : mails(oData.getJSONArray("aMailIds")))
					oMail.put("dossier", iDossier);
				return 0;
			}
			case "mail_setAsDeleted":
			case "mail_Restaurer":
				for (JSONObject oMail : mails(oData.getJSONArray("anMailIds")))
					oMail.put("corbeille", sFonction.equals("mail_setAsDeleted") ? 1 : 0);
				return 0;
			case "mail_setAsDeletedForever":
			{
				List<JSONObject> aoSupprimes = mails(oData.getJSONArray("anMailIds"));
				JSONArray aRestants = new JSONArray();
				for (JSONObject oMail : liste(oGroupe, "mails"))
					if (!aoSupprimes.contains(oMail))
						aRestants.put(oMail);
				oGroupe.put("mails", aRestants);
				return 0;
			}
			case "mail_getNewMsgInfo":
				if (oData.has("nMsgOriginal"))
				{
					JSONObject oOriginal = mail(oData.getInt("nMsgOriginal"));
					oReponse.put("sMsgOriginal", "<p>----- Message original -----<br>Objet : " + oOriginal.getString("objet") + "</p>" + oOriginal.getString("html"));
				}
				oReponse.put("aoAccounts", comptes("wem_compte_default"));
				return 0;
			case "mail_Send":
				envoyer(oData.getJSONObject("oMail"));
				return 0;
			case "pj_SaveToDrive":
			{
				JSONObject oDossier = null;
				for (JSONObject o : liste(oGroupe, "drive"))
					if (o.getInt("id") == oData.getInt("nDriveDirId"))
						oDossier = o;
				JSONArray aIds = oData.getJSONArray("aPjids");
				for (int i = 0; i < aIds.length(); i++)
					oDossier.append("docs", copie(pj(aIds.getInt(i))));
				return 0;
			}
			case "contact_getAll":
			{
				JSONArray aContacts = new JSONArray();
				for (JSONObject oContact : liste(oGroupe, "contacts"))
					aContacts.put(oContact);
				oReponse.put("aoContacts", aContacts);
				return 0;
			}
			case "contact_Save":
			{
				JSONObject oSaisie = oData.getJSONObject("oContact");
				JSONObject oContact = null;
				if (oSaisie.has("nContactId"))
					oContact = contact(oSaisie.getInt("nContactId"));
				else
				{
					oContact = new JSONObject().put("id", nouvelId());
					oGroupe.append("contacts", oContact);
				}
				for (String sChamp : new String[] {"Personnal", "Nom", "Prenom", "Entreprise", "Email", "Tel1", "Tel2"})
					oContact.put(sChamp.toLowerCase(), oSaisie.optString("s" + sChamp, ""));
				oReponse.put("nContactId", oContact.getInt("id"));
				return 0;
			}
			case "contact_Delete":
			{
				JSONArray aIds = oData.getJSONArray("anContactIds");
				JSONArray aRestants = new JSONArray();
				for (JSONObject oContact : liste(oGroupe, "contacts"))
				{
					boolean bSupprime = false;
					for (int i = 0; i < aIds.length(); i++)
						bSupprime |= aIds.getInt(i) == oContact.getInt("id");
					if (!bSupprime)
						aRestants.put(oContact);
				}
				oGroupe.put("contacts", aRestants);
				return 0;
			}
			case "compte_GetAll":
				oReponse.put("aoAccounts", comptes("wem_compte_default"));
				return 0;
			case "compte_GetFromId":
			{
				JSONArray aComptes = comptes("wem_compte_defaut");
				for (int i = 0; i < aComptes.length(); i++)
					if (aComptes.getJSONObject(i).getInt("wem_compte_id") == oData.getInt("nAccountId"))
						oReponse.put("oAccount", aComptes.getJSONObject(i));
				return oReponse.has("oAccount") ? 0 : ServeurApi.ERR_BADPARAMS;
			}
			default:
				return ServeurApi.ERR_BADFUNCTION;
		}
	}

	/** One account's folder tree: nCompteId 0 is the private one (folders of account 0). */
	private JSONObject arbo(int iCompte, String sEmail) throws JSONException
	{
		JSONArray aDossiers = new JSONArray();
		for (JSONObject oDossier : liste(oGroupe, "dossiers"))
			if (oDossier.getInt("compte") == iCompte)
				aDossiers.put(new JSONObject().put("nId", oDossier.getInt("id")).put("nParentId", oDossier.getInt("parent")).put("sLibelle", oDossier.getString("libelle")));
		return new JSONObject().put("nCompteId", iCompte).put("sCompteEmail", sEmail).put("aoDossiers", aDossiers);
	}

	/** A page of a folder's mails, newest first, below nLastMailId unless it is 0. */
	private void lister(JSONObject oData, JSONObject oReponse) throws JSONException
	{
		List<JSONObject> aoDossier = new ArrayList<JSONObject>();
		for (JSONObject oMail : liste(oGroupe, "mails"))
		{
			boolean bCorbeille = oMail.optInt("corbeille") == 1;
			boolean bDedans;
			if (oData.has("nFolderId"))
				bDedans = !bCorbeille && oMail.getInt("dossier") == oData.getInt("nFolderId");
			else if (oData.getInt("nTypeId") == 4)
				bDedans = bCorbeille;
			else
				bDedans = !bCorbeille && oMail.getInt("dossier") == 0 && oMail.getInt("type") == oData.getInt("nTypeId");
			if (bDedans)
				aoDossier.add(oMail);
		}
		aoDossier.sort((a, b) -> Integer.compare(b.optInt("id"), a.optInt("id")));
		int iDernier = oData.optInt("nLastMailId", 0);
		JSONArray aPage = new JSONArray();
		int iNonLus = 0;
		for (JSONObject oMail : aoDossier)
		{
			if (oMail.getInt("lu") == 0)
				iNonLus++;
			if ((iDernier == 0 || oMail.getInt("id") < iDernier) && aPage.length() < iTaillePage)
				aPage.put(versJSON(oMail));
		}
		oReponse.put("aoMails", aPage).put("nUnreadMails", iNonLus).put("nTotalMails", aoDossier.size())
			.put("nMinId", aoDossier.isEmpty() ? JSONObject.NULL : aoDossier.get(aoDossier.size() - 1).get("id"));
	}

	/** A mail with the keys WebServices.convertJSONToMail reads */
	private JSONObject versJSON(JSONObject oMail) throws JSONException
	{
		JSONObject oCompte = compte(oMail.getInt("compte"));
		JSONObject oJSON = new JSONObject().put("wem_msg_id", oMail.getInt("id")).put("wem_msg_type", oMail.getInt("type"))
			.put("wem_msg_objet", oMail.getString("objet")).put("wem_msg_date", oMail.getLong("date"))
			.put("wem_msg_is_unread", oMail.getInt("lu") == 1 ? 0 : 1).put("wem_msg_plain_text", oMail.get("texte"))
			.put("wem_msg_html", oMail.get("html"))
			.put("wem_msg_address_reply", oMail.has("de") ? oMail.getJSONObject("de").getString("email") : oCompte.getString("email"))
			.put("oCompte", new JSONObject().put("wem_compte_id", oCompte.getInt("id")).put("wem_compte_email", oCompte.getString("email")).put("wem_compte_partage", oCompte.getInt("partage")));
		if (oMail.has("de"))
			oJSON.put("oContactFrom", adresse(oMail.getJSONObject("de")));
		JSONArray aDestinataires = new JSONArray();
		for (String sCle : new String[] {"dest", "cc", "cci"})
			for (JSONObject oDest : liste(oMail, sCle))
				aDestinataires.put(adresse(oDest).put("wem_type_id", oDest.getInt("type")));
		oJSON.put("aoDestinataires", aDestinataires);
		JSONArray aPJ = new JSONArray();
		for (JSONObject oPj : liste(oMail, "pj"))
			aPJ.put(new JSONObject().put("wem_pj_id", oPj.getInt("id")).put("wem_pj_filename", oPj.getString("nom"))
				.put("wem_pj_size", oPj.getString("contenu").getBytes(java.nio.charset.StandardCharsets.UTF_8).length)
				.put("wem_pj_fullpath", sAdresse + "fichiers/pj/" + oPj.getInt("id")).put("wem_pj_path", "pj/" + oPj.getInt("id"))
				.put("wem_pj_type", oPj.getString("type")));
		return oJSON.put("aoPj", aPJ).put("nb_pj", aPJ.length());
	}

	/** An address as a contact of the address book: its id is the contact's with that email, else 0. */
	private JSONObject adresse(JSONObject oAdresse) throws JSONException
	{
		int iId = 0;
		for (JSONObject oContact : liste(oGroupe, "contacts"))
			if (oContact.getString("email").equals(oAdresse.getString("email")))
				iId = oContact.getInt("id");
		return new JSONObject().put("wem_contacterie_id", iId).put("wemcu_nom", oAdresse.opt("nom") == null ? JSONObject.NULL : oAdresse.get("nom"))
			.put("wem_contacterie_email", oAdresse.getString("email"));
	}

	/** Stores a sent mail in Envoyés, with copies of the attachments it names (mail or Drive). */
	private void envoyer(JSONObject oSaisie) throws JSONException
	{
		String sHtml = oSaisie.optString("texte", "");
		if (oSaisie.optBoolean("include_msg_original") && oSaisie.has("msg_original_id"))
			sHtml += "<blockquote>" + mail(oSaisie.getInt("msg_original_id")).getString("html") + "</blockquote>";
		JSONObject oMail = new JSONObject().put("id", nouvelId()).put("type", 2).put("compte", compte(oSaisie.getInt("compte")).getInt("id"))
			.put("dossier", 0).put("lu", 1).put("date", System.currentTimeMillis() / 1000).put("objet", oSaisie.optString("objet", ""))
			.put("texte", oSaisie.optString("texte", "").replaceAll("<[^>]*>", "")).put("html", sHtml);
		JSONArray aDest = oSaisie.getJSONArray("destinataires");
		for (int i = 0; i < aDest.length(); i++)
		{
			int iType = aDest.getJSONObject(i).getInt("type");
			oMail.append(iType == 1 ? "dest" : iType == 2 ? "cc" : "cci", new JSONObject().put("email", aDest.getJSONObject(i).getString("email")).put("type", iType));
		}
		oMail.put("pj", new JSONArray());
		JSONArray aPJ = oSaisie.getJSONArray("aoPj");
		for (int i = 0; i < aPJ.length(); i++)
		{
			JSONObject oSource = (aPJ.getJSONObject(i).getInt("origine") == 1) ? new Drive(oGroupe, sAdresse).doc(aPJ.getJSONObject(i).getInt("id")) : pj(aPJ.getJSONObject(i).getInt("id"));
			oMail.append("pj", copie(oSource).put("origine", aPJ.getJSONObject(i).getInt("origine")));
		}
		oGroupe.append("mails", oMail);
	}

	private JSONArray comptes(String sCleDefaut) throws JSONException
	{
		JSONArray aComptes = new JSONArray();
		for (JSONObject oCompte : liste(oGroupe, "comptes"))
			aComptes.put(new JSONObject().put("wem_compte_id", oCompte.getInt("id")).put("wem_compte_email", oCompte.getString("email"))
				.put("wem_compte_partage", oCompte.getInt("partage")).put(sCleDefaut, oCompte.getInt("defaut")));
		return aComptes;
	}

	private JSONObject compteDefaut() throws JSONException
	{
		for (JSONObject oCompte : liste(oGroupe, "comptes"))
			if (oCompte.getInt("defaut") == 1)
				return oCompte;
		return liste(oGroupe, "comptes").get(0);
	}

	private JSONObject compte(int iId) throws JSONException { return trouver("comptes", iId); }
	private JSONObject dossier(int iId) throws JSONException { return trouver("dossiers", iId); }
	private JSONObject mail(int iId) throws JSONException { return trouver("mails", iId); }
	private JSONObject contact(int iId) throws JSONException { return trouver("contacts", iId); }

	/** A copy of an attachment or a document, under a new id */
	private JSONObject copie(JSONObject oFichier) throws JSONException
	{
		return new JSONObject().put("id", nouvelId()).put("nom", oFichier.getString("nom")).put("type", oFichier.getString("type")).put("contenu", oFichier.getString("contenu"));
	}

	JSONObject pj(int iId) throws JSONException
	{
		for (JSONObject oMail : liste(oGroupe, "mails"))
			for (JSONObject oPj : liste(oMail, "pj"))
				if (oPj.getInt("id") == iId)
					return oPj;
		throw new JSONException("pièce jointe inconnue : " + iId);
	}

	private List<JSONObject> mails(JSONArray aIds) throws JSONException
	{
		List<JSONObject> aoMails = new ArrayList<JSONObject>();
		for (int i = 0; i < aIds.length(); i++)
			aoMails.add(mail(aIds.getInt(i)));
		return aoMails;
	}

	/** The element of that id in an array of the group; unknown ids are bad parameters. */
	private JSONObject trouver(String sCle, int iId) throws JSONException
	{
		for (JSONObject o : liste(oGroupe, sCle))
			if (o.getInt("id") == iId)
				return o;
		throw new JSONException(sCle + " : id inconnu " + iId);
	}

	/** A new id, above the seed's ids */
	private int nouvelId() throws JSONException
	{
		int iId = oGroupe.optInt("prochainId", 1000) + 1;
		oGroupe.put("prochainId", iId);
		return iId;
	}
}
