/*
 * Checked exception with an optional code: the one-argument constructor leaves iCode null, while
 * Erreurs passes CODE_DECONNEXION for session or group failures.
 */
package ObdaRio;

public class ExceptionPerso extends Exception
{
	private static final long serialVersionUID = 1L;
	public Integer iCode = null;
	public static final int CODE_DECONNEXION = 2;
	
	public ExceptionPerso(String sMsg, Integer iCode)
	{
		super(sMsg);
		this.iCode = iCode;
	}
	
	public ExceptionPerso(String sMsg)
	{
		super(sMsg);
	}
}
