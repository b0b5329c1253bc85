/*
 * Models one mail, either outgoing, built by the first constructor, or stored, built by the
 * second, which also sets id, type, date, preview, sender and read state. The display helpers turn
 * stored data into text: getDateFormatee passes the date to Fonctions.getDateFromTimestamp,
 * getExpediteur picks the sender line, and getDestinataires joins one recipient list with a
 * separator. getPJById looks up an attachment in aoPJ.
 */
package ObdaRio;

import java.util.ArrayList;

/**
 * Objet mail lié à un compte spécifique.
 */
public class Mail
{  
    public Integer iId;
    public Compte oCompte;
    public ArrayList<Contact> aoTo;
    public ArrayList<Contact> aoCc;
    public ArrayList<Contact> aoCci;
    public Contact oContactFrom; // null -> mail destiné à l'envoi
    public ArrayList<Fichier> aoPJ;
    public String sMailFormatJSON;
    public String sObjet;
    public String sApercu; // null -> mail destiné à l'envoi
    public String sHtml;
    public String sReplyTo;
    /**
     * Seconds since the epoch, since getDateFromTimestamp multiplies it by 1000.
     */
    public long iDate;
    public boolean bLu; // false -> mail destiné à l'envoi
    public boolean bIncludeMsgOriginal;
    public Integer iNbPiecesJointes;
    public Integer iMsgOriginal;
    /**
     * The value 2 makes getExpediteur return the account's own address.
     */
    public Integer iType;
    public boolean bVersionComplete;

    // Constructeur utilisé pour créer un message à envoyer
    public Mail(Compte oCompteA, ArrayList<Contact> aoContactsToA, ArrayList<Contact> aoContactsCcA, ArrayList<Contact> aoContactsCciA,  String sObjetA, String sHtmlA, ArrayList<Fichier> aoFichiersPJA, Integer iMsgOriginalA, boolean bIncludeMsgOriginalA)
    {
        this.oCompte = oCompteA;
        this.aoTo = aoContactsToA;
        this.aoCc = aoContactsCcA;
        this.aoCci = aoContactsCciA;
        this.sObjet = sObjetA;
        this.sHtml = sHtmlA;
        this.aoPJ = aoFichiersPJA;
        this.iMsgOriginal = iMsgOriginalA;
        this.bIncludeMsgOriginal = bIncludeMsgOriginalA;
    }

    // Constructeur utilisé pour créer un mail déjà existant
    public Mail(Integer iIdA, Integer iTypeA, ArrayList<Contact> aoContactsToA, ArrayList<Contact> aoContactsCcA, ArrayList<Contact> aoContactsCciA, String sObjetA, String sApercuA, String sHtmlA, String sReplyToA, long iDateA, boolean bLuA, Integer iNbPiecesJointesA, Compte oCompteA, Contact oContactFromA, ArrayList<Fichier> aoPJA, boolean bVersionCompleteA)
    {
        this.iId = iIdA;
        this.iType = iTypeA;
        this.aoTo = aoContactsToA;
        this.aoCc = aoContactsCcA;
        this.aoCci = aoContactsCciA;
        this.sObjet = sObjetA;
        this.sApercu = sApercuA;
        this.sHtml = sHtmlA;
        this.sReplyTo = sReplyToA;
        this.iDate = iDateA;
        this.bLu = bLuA;
        this.iNbPiecesJointes = iNbPiecesJointesA;
        this.oCompte = oCompteA;
        this.oContactFrom = oContactFromA;
        this.aoPJ = aoPJA;
        this.bVersionComplete = bVersionCompleteA;
    }

    /**
     * iFormat 1 gives the relative form, which is the time for today and the day otherwise. Any
     * other value is passed on as 0 for full date and time. iFormat must not be null.
     */
    public String getDateFormatee(Integer iFormat)
    {
        String sRetour = "";

        if (iFormat != 1)
        {
            sRetour = Fonctions.getDateFromTimestamp(iDate, 0);
        }
        else
        {
            sRetour = Fonctions.getDateFromTimestamp(iDate, iFormat);
        }

        return sRetour;
    }

    /**
     * Type 2 returns the account address whatever iFormat is. Otherwise format 1 gives the
     * sender's email, 2 gives "name <email>" or just the email when no name is set, and any other
     * value gives the Contact's toString. oContactFrom must be set for types other than 2.
     */
    public String getExpediteur(Integer iFormat)
    {
        String sRetour = "";

        if (iType == 2)
        {
            sRetour = oCompte.sEmail;
        }
        else
        {
            switch (iFormat)
            {
                case 1:
                {
                    sRetour = oContactFrom.sEmail;
                    break;
                }
                case 2:
                {
                    if (oContactFrom.sPersonnal == null || oContactFrom.sPersonnal.equals(""))
                    {
                        sRetour = oContactFrom.sEmail;
                    }
                    else
                    {
                        // Détermination de la méthode d'affichage
                        sRetour = oContactFrom.sPersonnal+" <"+oContactFrom.sEmail+">";
                    }

                    break;
                }
                default:
                {
                    sRetour = oContactFrom.toString();
                }
            }
        }

        return sRetour;
    }

    /**
     * Keeps the account's own address in the result.
     */
    public String getDestinataires(int iFormat, Integer iTypeDestinataire, String sSeparateur)
    {
        return getDestinataires(iFormat, iTypeDestinataire, sSeparateur, false);
    }


    // 0 -> affichage + séparateur
    // 1 -> afficher entièrement + séparateur
    // 2 -> afficher les adresses mail + séparateur
    public String getDestinataires(int iFormat, Integer iTypeDestinataire, String sSeparateur, boolean bExclureMonAdresse)
    {
        // iTypeDestinataire selects the list: WebServices.DEST_TO, DEST_CC or DEST_CCI. Any other
        // value yields an empty string.
        String sRetour = "";
        ArrayList<Contact> aoListeDestinataires;

        if (iTypeDestinataire == WebServices.DEST_TO)
        {
            aoListeDestinataires = this.aoTo;
        }
        else
        {
            if (iTypeDestinataire == WebServices.DEST_CC)
            {
                aoListeDestinataires = this.aoCc;
            }
            else
            {
                if (iTypeDestinataire == WebServices.DEST_CCI)
                {
                    aoListeDestinataires = this.aoCci;
                }
                else
                {
                    // Mauvaise valeur envoyé en paramètre
                    aoListeDestinataires = new ArrayList<Contact>();
                }
            }
        }

        // i counts every entry, excluded ones too, so the separator test uses the position in the
        // full list rather than among the kept entries.
        int i = 0;

        // Format 0 shows names, 1 shows "name <email>", and 2 shows emails only. Each falls back
        // to the email when the name is null or empty, and any other format yields an empty
        // string.
        switch (iFormat)
        {
            case 0:
            {
                for (Contact oContact : aoListeDestinataires)
                {
                    // With bExclureMonAdresse, an entry whose email equals the account's is
                    // skipped entirely.
                    if (!bExclureMonAdresse || (bExclureMonAdresse && !oContact.sEmail.equals(this.oCompte.sEmail)))
                    {
                        if (oContact.sPersonnal == null || oContact.sPersonnal.equals(""))
                        {
                            sRetour += oContact.sEmail;
                        }
                        else
                        {
                            sRetour += oContact.sPersonnal;
                        }

                        if (i < aoListeDestinataires.size() - 1)
                        {
                            sRetour += sSeparateur+" ";
                        }
                    }

                    i++;
                }

                break;
            }
            case 1:
            {
                for (Contact oContact : aoListeDestinataires)
                {
                    if (!bExclureMonAdresse || (bExclureMonAdresse && !oContact.sEmail.equals(this.oCompte.sEmail)))
                    {
                        if (oContact.sPersonnal == null || oContact.sPersonnal.equals(""))
                        {
                            sRetour += oContact.sEmail;
                        }
                        else
                        {
                            sRetour += oContact.sPersonnal+" <"+oContact.sEmail+">";
                        }

                        if (i < aoListeDestinataires.size() - 1)
                        {
                            sRetour += sSeparateur+" ";
                        }
                    }

                    i++;
                }

                break;
            }
            case 2:
            {
                for (Contact oContact : aoListeDestinataires)
                {
                    if (!bExclureMonAdresse || (bExclureMonAdresse && !oContact.sEmail.equals(this.oCompte.sEmail)))
                    {
                        sRetour += oContact.sEmail;

                        if (i < aoListeDestinataires.size() - 1)
                        {
                            sRetour += sSeparateur+" ";
                        }
                    }

                    i++;
                }

                break;
            }
        }

        // The own address excluded as the last entry leaves the separator added before it.
        if (sRetour.endsWith(sSeparateur+" "))
        {
            // Cuts the separator and its space: recipients a and b, with the own address last and
            // ";", build "a; b; " and end as "a; b".
            sRetour = sRetour.substring(0, sRetour.length() - sSeparateur.length() - 1);
        }

        return sRetour;
    }

    /**
     * Returns the first attachment whose iId matches, or null if none does; aoPJ must not be null.
     */
    public Fichier getPJById(Integer iIdFichier)
    {
        Fichier oFichierRetour = null;

        for (Fichier oFichierCourant : this.aoPJ)
        {
            if (oFichierCourant.iId == iIdFichier)
            {
                oFichierRetour = oFichierCourant;
                break;
            }
        }

        return oFichierRetour;
    }
}
