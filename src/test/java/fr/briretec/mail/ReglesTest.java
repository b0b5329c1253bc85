/*
 * Unit tests of rules the screens depend on. They cover error flags turned into exceptions, folder
 * lists ordered into trees and searched through the trees in Variables, mail JSON converted to
 * Mail and stored locally, and the extra row of MailsAdapter. They also cover file extensions,
 * MIME types, size labels, contact parsing and index sections. Some tests set static fields of
 * Variables, aoArbos and iIdDernierMail, which the code under test reads.
 */
package fr.briretec.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ObdaRio.Arbo;
import ObdaRio.Compte;
import ObdaRio.Contact;
import ObdaRio.Dossier;
import ObdaRio.Erreurs;
import ObdaRio.ExceptionPerso;
import ObdaRio.Fichier;
import ObdaRio.Fonctions;
import ObdaRio.Mail;
import ObdaRio.SQLManager;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the screens rest on, related cases grouped; on the bench, as WebServices reads the
 * replacement's address when it is first loaded.
 */
public class ReglesTest extends Banc
{
	/**
	 * Expects analyserErreurs to throw. An ExceptionPerso must carry the expected message and
	 * code; any other exception needs bPerso false and the message. fail throws AssertionError, an
	 * Error that neither catch takes, so a call that throws nothing fails the test.
	 */
	private static void erreur(int iErreurs, String sMsg, String sAttendu, Integer iCode, boolean bPerso)
	{
		try
		{
			Erreurs.analyserErreurs(iErreurs, sMsg);
			fail("aucune erreur pour " + iErreurs);
		}
		catch (ExceptionPerso e)
		{
			assertTrue(bPerso);
			assertEquals(sAttendu, e.getMessage());
			assertEquals(iCode, e.iCode);
		}
		catch (Exception e)
		{
			assertFalse(bPerso);
			assertEquals(sAttendu, e.getMessage());
		}
	}

	@Test
	public void erreursParPrioriteEtDeconnexion() throws Exception
	{
		// An empty flag set throws nothing.
		Erreurs.analyserErreurs(0);
		// Flags are bits and the higher-priority one wins. With 1 and 2 set, the session error
		// with the disconnect code outranks bad login. With 2 and 16, bad login outranks the
		// parameter error, which on its own is a plain Exception.
		erreur(1 | 2, null, "Session invalide, veuillez vous identifier de nouveau.", ExceptionPerso.CODE_DECONNEXION, true);
		erreur(2 | 16, null, "Mauvais login ou mot de passe.", null, true);
		erreur(16, null, "Erreur de paramètres", null, false);
		// Bit 9 (512) passes the server's own message through, and bit 10 (1024) asks for a new
		// sign-in. Bit 11 (2048) gives a plain Exception reading "Erreur".
		erreur(1 << 9, "Message du serveur", "Message du serveur", null, true);
		erreur(1 << 10, null, "Groupe incorrect, veuillez vous identifier de nouveau.", ExceptionPerso.CODE_DECONNEXION, true);
		erreur(1 << 11, null, "Erreur", null, false);
	}

	/**
	 * Lists each folder as its name then its level, for example "A0 C1".
	 */
	private static String noms(ArrayList<Dossier> aoDossiers)
	{
		StringBuilder oTexte = new StringBuilder();
		for (Dossier oDossier : aoDossiers)
			oTexte.append(oDossier.sNom).append(oDossier.iNiveau).append(' ');
		return oTexte.toString().trim();
	}

	@Test
	public void dossiersEnArbreEtRecherches()
	{
		ArrayList<Dossier> aoDossiers = new ArrayList<Dossier>(Arrays.asList(new Dossier(3, 1, "C", null), new Dossier(1, null, "A", null),
			new Dossier(2, null, "B", null), new Dossier(4, 3, "D", null), new Dossier(5, 99, "Orphelin", null)));
		// classerListe puts each child right after its parent at one level deeper. A (root) comes
		// first, then C (parent 1) at 1, D (parent 3) at 2, then root B. Orphelin's parent, 99, is
		// not in the list, so it is dropped.
		assertEquals("A0 C1 D2 B0", noms(Dossier.classerListe(aoDossiers)));

		Arbo oPrive = new Arbo(0, "moi@x", Dossier.classerListe(aoDossiers));
		Arbo oPartage = new Arbo(7, "partage@x", new ArrayList<Dossier>(Arrays.asList(new Dossier(8, null, "P", null))));
		// aoDossiers.get(1) is A; filtering it out also removes its descendants C and D, which
		// leaves only B.
		assertEquals("B0", noms(Fonctions.filtrerDossiers(oPrive.aoDossiers, aoDossiers.get(1))));
		Variables.aoArbos = new ArrayList<Arbo>(Arrays.asList(oPrive, oPartage));
		// A null account gets every tree. The shared account with id 7 gets only tree 7. The
		// non-shared account gets the private tree, id 0, even though its own id is 9.
		assertEquals(2, Variables.getArbos(null).size());
		assertEquals(Arrays.asList(oPartage), Variables.getArbos(new Compte(7, "partage@x", true, false)));
		assertEquals(Arrays.asList(oPrive), Variables.getArbos(new Compte(9, "autre@x", false, false)));
		assertEquals("P", Variables.getDossierById(8).sNom);
		// The dropped orphan, id 5, is in no tree, so the lookup gives null.
		assertNull(Variables.getDossierById(5));
		assertEquals("Corbeille", Variables.getDossierByTypeId(4).sNom);
	}

	static String json(int iId, int iType, int iNonLu, String sObjet) throws Exception
	{
		// There are three recipients: moi@x named "Moi" and b@x with a null name, both type 1, and
		// c@x named "Cé" as type 2.
		JSONObject oMail = new JSONObject().put("wem_msg_id", iId).put("wem_msg_type", iType).put("wem_msg_objet", sObjet)
			.put("wem_msg_address_reply", "de@x").put("wem_msg_date", 1765000000L).put("wem_msg_is_unread", iNonLu).put("nb_pj", 0)
			.put("wem_msg_plain_text", JSONObject.NULL).put("wem_msg_html", JSONObject.NULL)
			.put("oCompte", new JSONObject().put("wem_compte_id", 1).put("wem_compte_email", "moi@x").put("wem_compte_partage", 0))
			.put("aoDestinataires", new org.json.JSONArray("[{wem_contacterie_id:1,wem_type_id:1,wemcu_nom:'Moi',wem_contacterie_email:'moi@x'},"
				+ "{wem_contacterie_id:2,wem_type_id:1,wemcu_nom:null,wem_contacterie_email:'b@x'},{wem_contacterie_id:3,wem_type_id:2,wemcu_nom:'Cé',wem_contacterie_email:'c@x'}]"))
			.put("aoPj", new org.json.JSONArray());
		// Only a received mail, type 1, carries a sender contact.
		if (iType == 1)
			oMail.put("oContactFrom", new JSONObject().put("wem_contacterie_id", 4).put("wemcu_nom", JSONObject.NULL).put("wem_contacterie_email", "de@x"));
		return oMail.toString();
	}

	static Mail mail(int iId, int iType, int iNonLu, String sObjet) throws Exception
	{
		Mail oMail = WebServices.convertJSONToMail(new JSONObject(json(iId, iType, iNonLu, sObjet)), true);
		oMail.sMailFormatJSON = json(iId, iType, iNonLu, sObjet);
		return oMail;
	}

	@Test
	public void conversionExpediteurEtDestinataires() throws Exception
	{
		Mail oRecu = mail(5, 1, 1, "Objet");
		// Null plain text and HTML become empty strings, and wem_msg_is_unread 1 gives bLu false.
		assertEquals("", oRecu.sHtml);
		assertEquals("", oRecu.sApercu);
		assertFalse(oRecu.bLu);
		assertNull(oRecu.oContactFrom.sPersonnal);
		assertEquals("de@x", oRecu.getExpediteur(2));
		// Mode 1 gives "name <address>", or the bare address when the name is null, and mode 0
		// gives the name alone. Mode 2 with true gives bare addresses without moi@x, the account's
		// own. A type with no entries, such as 9, gives "".
		assertEquals("Moi <moi@x>, b@x", oRecu.getDestinataires(1, WebServices.DEST_TO, ","));
		assertEquals("Moi, b@x", oRecu.getDestinataires(0, WebServices.DEST_TO, ","));
		assertEquals("b@x", oRecu.getDestinataires(2, WebServices.DEST_TO, ";", true));
		assertEquals("Cé <c@x>", oRecu.getDestinataires(1, WebServices.DEST_CC, ","));
		assertEquals("", oRecu.getDestinataires(1, 9, ","));
		oRecu.oContactFrom.sPersonnal = "Dé";
		// Once a name is set, getExpediteur(2) shows it, while mode 1 keeps the bare address.
		assertEquals("Dé <de@x>", oRecu.getExpediteur(2));
		assertEquals("de@x", oRecu.getExpediteur(1));

		Mail oEnvoye = mail(6, 2, 0, "");
		assertNull(oEnvoye.oContactFrom);
		assertTrue(oEnvoye.bLu);
		// A sent mail has no sender contact, so its account's address stands as sender, and it
		// counts as read.
		assertEquals("moi@x", oEnvoye.getExpediteur(2));
		// JSON holding only an id gives null rather than an exception.
		assertNull(WebServices.convertJSONToMail(new JSONObject("{wem_msg_id:1}"), true));
	}

	@Test
	public void mailsLocauxAjoutesMisAJourSupprimesEtLus() throws Exception
	{
		SQLManager oSQL = new SQLManager(RuntimeEnvironment.getApplication());
		oSQL.ajouterMails(new ArrayList<Mail>(Arrays.asList(mail(5, 1, 0, "Un"), mail(6, 1, 0, "Deux"))));
		assertEquals("Deux", oSQL.getMailById(6).sObjet);
		// The second ajouterMails replaces the stored set: mail 5 gets its new subject, and mail
		// 6, missing from this call, is gone.
		oSQL.ajouterMails(new ArrayList<Mail>(Arrays.asList(mail(5, 1, 0, "Un bis"))));
		assertEquals("Un bis", oSQL.getMailById(5).sObjet);
		assertNull(oSQL.getMailById(6));
		assertNull(oSQL.getMailById(null));

		Mail oMail = oSQL.getMailById(5);
		// Stored mail 5 is read, since its unread flag was 0. setMailLu writes bLu back, so a
		// fresh read gives false.
		assertTrue(oMail.bLu);
		oMail.bLu = false;
		oSQL.setMailLu(oMail);
		assertFalse(oSQL.getMailById(5).bLu);
	}

	@Test
	public void ligneMessagesSuivants() throws Exception
	{
		ArrayList<Mail> aoMails = new ArrayList<Mail>(Arrays.asList(mail(5, 1, 0, "Un"), mail(3, 1, 0, "Deux")));
		MailsAdapter oAdapter = new MailsAdapter(RuntimeEnvironment.getApplication(), aoMails);
		// When iIdDernierMail equals the last mail's id, 3, no extra row appears. With 1, a row is
		// added after the mails, whose item is null and which is disabled. An empty list still
		// gives 0 rows.
		Variables.iIdDernierMail = 3;
		assertEquals(2, oAdapter.getCount());
		Variables.iIdDernierMail = 1;
		assertEquals(3, oAdapter.getCount());
		assertNull(oAdapter.getItem(2));
		assertFalse(oAdapter.isEnabled(2));
		assertTrue(oAdapter.isEnabled(1));
		assertEquals(0, new MailsAdapter(RuntimeEnvironment.getApplication(), new ArrayList<Mail>()).getCount());
	}

	@Test
	public void fichiersTypesEtTailles()
	{
		// The extension is lower-cased and taken after the last dot; a name with no dot, or ending
		// in a dot, gives "".
		assertEquals("jpg", Fichier.getExtension("photo.JPG"));
		assertEquals("gz", Fichier.getExtension("a.tar.gz"));
		assertEquals("", Fichier.getExtension("notes"));
		assertEquals("", Fichier.getExtension("a."));
		// Each case is a type label, a name and the expected MIME type. pdf and txt share the
		// Document label but differ, so for documents the extension decides. An empty MIME type
		// means the file cannot be opened.
		String[][] aCas = {{"Image", "a.png", "image/*"}, {"Musique", "a.mp3", "audio/*"}, {"Vidéo", "a.mp4", "video/*"},
			{"Application", "a.apk", "application/vnd.android.package-archive"}, {"Document", "a.pdf", "application/pdf"}, {"Document", "a.txt", ""}};
		for (String[] aUnCas : aCas)
		{
			Fichier oFichier = new Fichier(1, 10, aUnCas[1], null, null, aUnCas[0], Fichier.ORIGINE_PJ);
			assertEquals(aUnCas[2], oFichier.getMimeType());
			assertEquals(!aUnCas[2].isEmpty(), oFichier.isOuvrable());
		}
		// Up to 1024 bytes the label is in octets, singular for 1. 1025 rounds up to "2 Ko", and
		// 1048576 is still "1024 Ko". 1572864, which is 1.5 × 1048576, shows two decimals in Mo,
		// and the regex dot also matches a comma as decimal mark.
		assertEquals("1 octet", Fonctions.sizeToString(1));
		assertEquals("1024 octets", Fonctions.sizeToString(1024));
		assertEquals("2 Ko", Fonctions.sizeToString(1025));
		assertEquals("1024 Ko", Fonctions.sizeToString(1048576));
		assertTrue(Fonctions.sizeToString(1572864).matches("1.50 Mo"));
	}

	@Test
	public void contactsSaisisSectionsEtNoms()
	{
		// Parts are trimmed and blank ones skipped, so " a@x; ;b@x " gives a@x and b@x. Joining
		// them puts "; " after each one.
		ArrayList<Contact> aoSaisis = Fonctions.getTableauContacts(" a@x; ;b@x ", ";");
		assertEquals(2, aoSaisis.size());
		assertEquals("b@x", aoSaisis.get(1).sEmail);
		assertEquals("a@x; b@x; ", Fonctions.getStringContacts(aoSaisis, ";"));
		assertEquals(0, Fonctions.getTableauContacts("  ", ";").size());
		// A contact with an empty name displays its address.
		assertEquals("a@x", new Contact(1, "", "a@x").toString());
		assertEquals("Anne", new Contact(1, "Anne", "a@x").toString());

		ArrayList<Contact> aoContacts = new ArrayList<Contact>();
		for (String sNom : new String[] {"Émile", "", "Alice", "bob", "1abc"})
			aoContacts.add(new Contact(1, sNom, "x@x"));
		ContactsAdapter oAdapter = new ContactsAdapter(RuntimeEnvironment.getApplication(), aoContacts, ContactsActivity.TYPE_LISTER);
		// Names that do not start with a plain letter, here Émile, the empty one and 1abc, fall
		// under "#". Alice at position 2 starts A and bob at 3 starts B, with lower case filed
		// under its capital.
		assertEquals("[#, A, B]", Arrays.toString(oAdapter.getSections()));
		assertEquals(0, oAdapter.getPositionForSection(0));
		assertEquals(2, oAdapter.getPositionForSection(1));
		assertEquals(3, oAdapter.getPositionForSection(2));
		assertEquals(0, oAdapter.getSectionForPosition(1));
		assertEquals(2, oAdapter.getSectionForPosition(3));
		assertEquals(0, oAdapter.getSectionForPosition(4));
	}
}
