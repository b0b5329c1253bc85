package ObdaRio;

import java.util.ArrayList;

public class Arbo
{
	public Integer iCompteId;
	public String sCompteEmail;
	
	public ArrayList<Dossier> aoDossiers;
	
	/**
	 * Constructeur de l'arborescence
	 * @param iCompteId - id du compte associé à l'arbo
	 * @param sCompteEmail - email du compte associé à l'arbo
	 * @param aoDossiers - liste des dossiers de niveau 1
	 */
	public Arbo(Integer iCompteId, String sCompteEmail, ArrayList<Dossier> aoDossiers)
	{
		this.iCompteId = iCompteId;
		this.sCompteEmail = sCompteEmail;
		this.aoDossiers = aoDossiers;
	}

}
