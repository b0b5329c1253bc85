/*
 * Holds a group's id and name with a selection flag that starts false; toString returns the name
 * for display.
 */
package ObdaRio;

public class Groupe
{
    public Integer iId;
    public String sNom;
    public boolean bSelected;

    public Groupe(Integer iId, String sNom)
    {
        this.iId = iId;
        this.sNom = sNom;
        this.bSelected = false;
    }

    public String toString()
    {
        return this.sNom;
    }
}
