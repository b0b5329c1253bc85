package ObdaRio;

import java.util.ArrayList;

/**
 * Dossier permettant de classer l'ensemble des messages, anomalies et fichiers
 *
 */
public class Dossier
{
	public Integer iId;
	public Integer iIdParent;
	public Integer iTypeId;
	
	public Integer iNiveau;
	public String sNom;
	public ArrayList<Dossier> aoSousDossiers;
	public ArrayList<Fichier> aoFichiers;
	public Integer iTotalFichiers;
	
	public boolean bDossierPerso = false;
	public boolean bRecus = false;
	public boolean bEnvoyes = false;
	public boolean bBrouillons = false;
	public boolean bCorbeille = false;

	/**
	 * Constructeur du dossier personnel
	 * @param iId - id du dossier
	 * @param iIdParent - id du dossier parent (null si dossier de niveau 1)
	 * @param sNom - nom du dossier
	 * @param iTotalFichiers - nombre de fichiers total contenu dans le dossier et ses sous dossiers
	 */
	public Dossier(Integer iId, Integer iIdParent, String sNom, Integer iTotalFichiers)
	{
		// Level starts at 0 and files stay null until loaded. Only aoSousDossiers starts as an
		// empty list.
		this.iId = iId;
		this.iIdParent = iIdParent;
		this.iNiveau = 0;
		this.iTypeId = null;
		this.sNom = sNom;
		this.aoSousDossiers = new ArrayList<Dossier>();
		this.aoFichiers = null;
		this.iTotalFichiers = iTotalFichiers;
		this.bDossierPerso = true;
	}
	
	/**
	 * Constructeur du dossier de type
	 * @param iId
	 * @param iIdParent
	 * @param sNom
	 * @param iTypeId
	 * @param iTotalFichiers
	 */
	public Dossier(Integer iId, Integer iIdParent, String sNom, Integer iTypeId, Integer iTotalFichiers)
	{
		// Runs the personal-folder constructor first, then sets bDossierPerso back to false, so a
		// folder with a type is never marked personal.
		this(iId, iIdParent, sNom, iTotalFichiers);
		this.iTypeId = iTypeId;
		this.bDossierPerso = false;
	}
	
	public boolean bLecture;
	public boolean bCreerDossier;
	public boolean bModifierDossier;
	public boolean bSupprimerDossier;
	public boolean bCreerFichier;
	public boolean bModifierFichier;
	public boolean bDeplacerFichier;
	public boolean bSupprimerFichier;
	public boolean bTelechargerFichier;
	
	/**
	 * Définit les droits associés au dossier (lecture, création, modification, suppression de dossier, fichier et téléchargement de fichier
	 * @param bLecture
	 * @param bCreerDossier
	 * @param bModifierDossier
	 * @param bSupprimerDossier
	 * @param bCreerFichier
	 * @param bModifierFichier
	 * @param bDeplacerFichier
	 * @param bSupprimerFichier
	 * @param bTelechargerFichier
	 */
	public void definirDroits(boolean bLecture, boolean bCreerDossier, boolean bModifierDossier, boolean bSupprimerDossier, boolean bCreerFichier, boolean bModifierFichier, boolean bDeplacerFichier, boolean bSupprimerFichier, boolean bTelechargerFichier)
	{
		this.bLecture = bLecture;
		this.bCreerDossier = bCreerDossier;
		this.bModifierDossier = bModifierDossier;
		this.bSupprimerDossier = bSupprimerDossier;
		this.bCreerFichier = bCreerFichier;
		this.bModifierFichier = bModifierFichier;
		this.bDeplacerFichier = bDeplacerFichier;
		this.bSupprimerFichier = bSupprimerFichier;
		this.bTelechargerFichier = bTelechargerFichier;
	}
	
	/**
	 * Structure une liste de dossiers dans l'ordre de l'arborescence
	 * @param aoDossiers - liste complète non structurée de dossiers
	 * @return Liste structurée des dossiers
	 */
	public static ArrayList<Dossier> classerListe(ArrayList<Dossier> aoDossiers)
	{
		// Rebuilds every child list by a full scan for each folder, so the cost grows with the
		// square of the list size. This replaces any existing aoSousDossiers. A folder with a null
		// id keeps its old list, because no child can point to it.
		for(Dossier d : aoDossiers)
		{
			if(d.iId != null)
			{
				ArrayList<Dossier> liste = new ArrayList<Dossier>();
				for(Dossier sous : aoDossiers)
				{
					// Children are matched with equals, not ==, because the ids are Integer
					// objects and == would compare references.
					if(sous.iIdParent != null && sous.iIdParent.equals(d.iId))
						liste.add(sous);
				}
				
				d.aoSousDossiers = liste;
			}
		}
		
		ArrayList<Dossier> aoLvl1 = new ArrayList<Dossier>();
		// Only folders with a null parent become roots. A folder whose parent id is not in the
		// list is left out of the result, along with its whole subtree.
		for(Dossier d : aoDossiers)
		{
			if(d.iIdParent == null)
				aoLvl1.add(d);
		}
		
		return Fonctions.classerDossiers(aoLvl1, 0, new ArrayList<Dossier>());
	}
}
