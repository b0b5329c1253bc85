/*
 * Holds one account's id, email and two flags from the accounts module; toString returns only the
 * email, so that is what lists display.
 */
package ObdaRio;

/**
 * Compte issu du module des comptes
 *
 */
public class Compte
{
	public Integer iId;
	public String sEmail;
	public boolean bPartage;
	public boolean bDefaut;
	
	public Compte(Integer iId, String sEmail, boolean bPartage, boolean bDefaut)
	{
		this.iId = iId;
		this.sEmail = sEmail;
		this.bPartage = bPartage;
		this.bDefaut = bDefaut;
	}
	
	@Override
	public String toString()
	{
		return sEmail;
	}
}
