package ObdaRio;

/**
 * Each error is one bit, so the server can combine several in one integer. For example, 1<<1 |
 * 1<<4 = 18 means both bad login and bad parameters.
 */
public class Erreurs
{
	/**Jeton de session incorrect ou périmé**/
	private static final Integer ERR_BADTOKEN = 1<<0;
	/**Login/pass incorrect**/
	private static final Integer ERR_BADLOGIN = 1<<1;
	/**Problème de définition du module**/
	private static final Integer ERR_BADMODULE = 1<<2;
	/**Problème de sélection de la fonction**/
	private static final Integer ERR_BADFUNCTION = 1<<3;
	/**Mauvais params passés à la requête**/
	private static final Integer ERR_BADPARAMS = 1<<4;
	/**Problème avec connexion à la base de données**/
	private static final Integer ERR_CONNECDB = 1<<5;
	/**Problème avec la requête à bdd**/
	private static final Integer ERR_REQUEST = 1<<6;
	/**Résultat nul de la requête**/
	private static final Integer ERR_NORESULT = 1<<7;
	/**Autre problème non défini**/
	private static final Integer ERR_OTHER = 1<<8;
	/**Erreur personnalisée**/
	private static final Integer ERR_PERSO = 1<<9;
	/**Erreur de groupe**/
	private static final Integer ERR_BADGROUP = 1<<10;
	
	/**
	 * Without a message, an ERR_PERSO error produces an ExceptionPerso with a null message.
	 */
	public static void analyserErreurs(Integer iErreurs) throws Exception, ExceptionPerso
	{
		try
		{
			analyserErreurs(iErreurs, null);
		}
		catch (ExceptionPerso ePerso)
		{
			throw ePerso;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	public static void analyserErreurs(Integer iErreurs, String sMsg) throws Exception, ExceptionPerso
	{
		// Only the first matching flag in this order is thrown, so order sets priority. For 18,
		// the bad-login message wins over bad parameters. The two session-related flags carry
		// CODE_DECONNEXION so the caller can force a new login. A null iErreurs throws
		// NullPointerException on unboxing. Zero returns normally. Bits above 1<<10 alone give the
		// generic "Erreur".
		if ((iErreurs & ERR_BADTOKEN) == ERR_BADTOKEN)
			throw new ExceptionPerso("Session invalide, veuillez vous identifier de nouveau.", ExceptionPerso.CODE_DECONNEXION);
		else if ((iErreurs & ERR_BADLOGIN) == ERR_BADLOGIN)
			throw new ExceptionPerso("Mauvais login ou mot de passe.");
		else if ((iErreurs & ERR_BADMODULE) == ERR_BADMODULE)
			throw new Exception("Erreur de module");
		else if ((iErreurs & ERR_BADFUNCTION) == ERR_BADFUNCTION)
			throw new Exception("Erreur de fonction");
		else if ((iErreurs & ERR_BADPARAMS) == ERR_BADPARAMS)
			throw new Exception("Erreur de paramètres");
		else if ((iErreurs & ERR_CONNECDB) == ERR_CONNECDB)
			throw new Exception("Erreur de connexion DB");
		else if ((iErreurs & ERR_REQUEST) == ERR_REQUEST)
			throw new Exception("Erreur de requête DB");
		else if ((iErreurs & ERR_NORESULT) == ERR_NORESULT)
			throw new Exception("Aucun résultat");
		else if ((iErreurs & ERR_OTHER) == ERR_OTHER)
			throw new Exception("Autre erreur");
		else if ((iErreurs & ERR_PERSO) == ERR_PERSO)
			throw new ExceptionPerso(sMsg);
		else if ((iErreurs & ERR_BADGROUP) == ERR_BADGROUP)
			throw new ExceptionPerso("Groupe incorrect, veuillez vous identifier de nouveau.", ExceptionPerso.CODE_DECONNEXION);
		else if (iErreurs != 0)
			throw new Exception("Erreur");
	}

}
