/*
 * Holds a contact, built either short (id, personal name, email) or in full with name parts,
 * company and phones; only the short fields drive its display text.
 */
package ObdaRio;

/**
 * Contact issu du module des contacts
 *
 */
public class Contact
{
	public Integer iId;
	public String sPersonnal;
	public String sEmail;
	
	public String sNom;
	public String sPrenom;
	public String sEntreprise;
	
	public String sTel1;
	public String sTel2;
	
	public Contact(Integer iId, String sPersonnal, String sEmail)
	{
		this.iId = iId;
		this.sPersonnal = sPersonnal;
		this.sEmail = sEmail;
	}
	
	public Contact(Integer iId, String sPersonnal, String sNom, String sPrenom, String sEntreprise, String sEmail, String sTel1, String sTel2)
	{
		this.iId = iId;
		this.sPersonnal = sPersonnal;
		this.sNom = sNom;
		this.sPrenom = sPrenom;
		this.sEntreprise = sEntreprise;
		this.sEmail = sEmail;
		this.sTel1 = sTel1;
		this.sTel2 = sTel2;
	}
	
	@Override
	public String toString()
	{
		// A null or empty personal name falls back to sEmail; if that is also null, toString
		// returns null.
		if(sPersonnal != null && !sPersonnal.equals(""))
			return sPersonnal;
		else
			return sEmail;
	}

}
