/*
 * Tests folder and account web services against the test server after signing in as alice. They
 * list the folder trees, rename and move folders, and list accounts with their shared and default
 * flags.
 */
package fr.briretec.mail;

import static org.junit.Assert.assertEquals;

import ObdaRio.Arbo;
import ObdaRio.Compte;
import ObdaRio.Dossier;
import ObdaRio.Variables;
import ObdaRio.WebServices;

import android.app.Activity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Folder and account calls no screen makes yet */
public class WebServicesTest extends Banc
{
	/**
	 * Lists only the first tree's folders, each as its name plus its level.
	 */
	private static String arbo(ArrayList<Arbo> aoArbos)
	{
		StringBuilder oTexte = new StringBuilder();
		for (Dossier oDossier : aoArbos.get(0).aoDossiers)
			oTexte.append(oDossier.sNom).append(oDossier.iNiveau).append(' ');
		return oTexte.toString().trim();
	}

	@Test
	public void dossierRenommeEtDeplace() throws Exception
	{
		Activity oActivite = Robolectric.buildActivity(Activity.class).setup().get();
		String sJeton = connecter("alice");
		ArrayList<Arbo> aoArbos = WebServices.getListeDossiers(oActivite, sJeton);
		// At first Archives sits at level 1 under Clients, and Projets is a root.
		assertEquals("Clients0 Archives1 Projets0", arbo(aoArbos));
		Dossier oProjets = aoArbos.get(0).aoDossiers.get(2);
		oProjets.sNom = "Chantiers";
		WebServices.modifierDossier(oActivite, sJeton, oProjets);
		Dossier oArchives = aoArbos.get(0).aoDossiers.get(1);
		oArchives.iIdParent = null;
		WebServices.deplacerDossier(oActivite, sJeton, oArchives);
		oProjets.iIdParent = 10;
		// Archives moves to the root, and the renamed Projets goes under folder 10. The new
		// listing, Clients, then its child Chantiers, then Archives, shows that folder 10 is
		// Clients.
		WebServices.deplacerDossier(oActivite, sJeton, oProjets);
		assertEquals("Clients0 Chantiers1 Archives0", arbo(WebServices.getListeDossiers(oActivite, sJeton)));
	}

	@Test
	public void comptesAvecLeursDrapeaux() throws Exception
	{
		Activity oActivite = Robolectric.buildActivity(Activity.class).setup().get();
		String sJeton = connecter("alice");
		ArrayList<Compte> aoComptes = WebServices.getListeComptes(oActivite, sJeton);
		assertEquals(2, aoComptes.size());
		// The shared support account comes first and alice's default account second; a Compte
		// prints as its address.
		assertEquals("support@briretec.example true false", aoComptes.get(0) + " " + aoComptes.get(0).bPartage + " " + aoComptes.get(0).bDefaut);
		assertEquals("alice@briretec.example false true", aoComptes.get(1) + " " + aoComptes.get(1).bPartage + " " + aoComptes.get(1).bDefaut);
		// Looking up id 1 returns alice's account with the same flags as in the list.
		Compte oCompte = WebServices.getCompteById(oActivite, sJeton, 1);
		assertEquals("alice@briretec.example false true", oCompte + " " + oCompte.bPartage + " " + oCompte.bDefaut);
	}
}
