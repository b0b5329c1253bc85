/*
 * Holds the app's process-wide state as static fields: cached accounts, groups, folder trees,
 * drive folders, contacts and mails, current selections, and flags that screens set and test.
 * Lookup helpers scan those lists linearly and return the first match or null, so each list must
 * be assigned before its lookup runs. The token and selected group are read lazily from the
 * parametres table and cached, and a single SQLManager is built on first use.
 * reinitialisationVariables clears the stored token and group along with most cached state.
 */
package ObdaRio;

import android.content.Context;

import java.util.ArrayList;

public class Variables{
  
  // constantes
  public static final int APP_ID = 20;
  // variables
  public static boolean bModifContact = false;
  public static boolean bModifDossier = false;
  public static boolean bDeplacerDossier = false;
  public static boolean bChangementDossier = false;
  public static boolean bRefreshMails = false;
  public static boolean bAjoutContacts = false;
  public static boolean bDeplacerMails = false;
  public static boolean bEnregistrerPJ = false;
  public static boolean bAjoutPJ = false;
  public static boolean bMAJDispo = false;
  private static SQLManager oSQLManager = null;
  private static String sToken = null;
  private static Integer iGroupeSelected = null;
  public static boolean bCloseAllActivities = false;
  public static boolean bMAJNbMailsNonLus = false;
  public static ArrayList<Compte> aoComptes = null;
  public static ArrayList<Groupe> aoGroupes = null;
  public static ArrayList<Arbo> aoArbos = null;
  public static ArrayList<Dossier> aoDossiersDrive = null;
  public static ArrayList<Contact> aoContacts = null;
  public static ArrayList<Mail> aoMails = null;
  public static Mail oMail = null;
  public static Integer iIdDernierMail = null;
  public static Integer iNbMailsNonLus = null;
  public static Integer iTotalMails = null;
  public static Dossier oDossierSelected = null;
  public static Dossier oDossierSelectedTemp = null;
  public static Dossier oDossierPourDeplacement = null;
  public static Dossier oDossierDrivePourPJ = null;
  public static ArrayList<Contact> aoContactsSelectionnes = null;
  public static ArrayList<Fichier> aoFichiersSelectionnes = null;
  // ------------------------------------------------------------------------------------------------------------------
  // GETTER / SETTER
  // ------------------------------------------------------------------------------------------------------------------
  public static ArrayList<Arbo> getArbos(Compte oCompte){
    if(oCompte == null){
      return aoArbos;
    }
    if(oCompte.iId == 0){
      return Variables.aoArbos;
    }
    // On commence par récupérer l'arbo correspondant au compte privé
    Integer iCompteId = 0; // 0 = privé
    // puis, s'il y a un compte partagé, on reprend l'arbo qui correspond à ce compte
    if(oCompte.bPartage) iCompteId = oCompte.iId;
    // on met l'arbo qui correspond au compte sélectionné dans un tableau
    ArrayList<Arbo> aoArbosRetour = new ArrayList<Arbo>();
    for(int i = 0; i < Variables.aoArbos.size(); i++){
      Arbo oArbo = Variables.aoArbos.get(i);
      if(iCompteId.equals(oArbo.iCompteId)){
        aoArbosRetour.add(oArbo);
        break;
      }
    }
    return aoArbosRetour;
  }
  public static boolean isDossierPresentDansArbo(Dossier oDossier, Compte oCompte){
    // un dossier sans id (dossier système) est toujours considéré comme présent
    if(oDossier.iId == null) return true;
    // For a null or id-0 account this searches every tree, otherwise only the single tree getArbos
    // picked.
    ArrayList<Arbo> aoArbo = getArbos(oCompte);
    for(int k = 0; k < aoArbo.size(); k++){
      Arbo oArbo = aoArbo.get(k);
      ArrayList<Dossier> aoDossiers = oArbo.aoDossiers;
      for(int j = 0; j < aoDossiers.size(); j++){
        Dossier oDossierTemp = aoDossiers.get(j);
        if(oDossier.iId.equals(oDossierTemp.iId)) return true;
      }
    }
    return false;
  }
  /**
   * Builds four new folders on each call, each with a null id and one of bRecus, bEnvoyes,
   * bBrouillons or bCorbeille set, so separate calls never return the same objects.
   */
  public static ArrayList<Dossier> getDossiersSystemes(){
    ArrayList<Dossier> aoDossiers = new ArrayList<Dossier>();
    Dossier oDossier = new Dossier(null, null, "Reçus", 1, 0);
    oDossier.bRecus = true;
    aoDossiers.add(oDossier);
    oDossier = new Dossier(null, null, "Envoyés", 2, 0);
    oDossier.bEnvoyes = true;
    aoDossiers.add(oDossier);
    oDossier = new Dossier(null, null, "Brouillons", 3, 0);
    oDossier.bBrouillons = true;
    aoDossiers.add(oDossier);
    oDossier = new Dossier(null, null, "Corbeille", 4, 0);
    oDossier.bCorbeille = true;
    aoDossiers.add(oDossier);
    return aoDossiers;
  }
  public static Dossier getDossierById(Integer iId){
    for(Arbo oArborescence : Variables.aoArbos){
      for(Dossier oDossier : oArborescence.aoDossiers){
        // Null-safe comparison: a null argument matches the first folder in the trees that has no
        // id.
        if(oDossier.iId == null ? iId == null : oDossier.iId.equals(iId))
          return oDossier;
      }
    }
    return null;
  }
  public static Dossier getDossierByTypeId(Integer iTypeId){
    // Returns a fresh folder from getDossiersSystemes, not one held in aoArbos; a null type id
    // matches nothing.
    if(iTypeId == null) return null;
    for(Dossier oDossier : getDossiersSystemes()){
      if(oDossier.iTypeId.equals(iTypeId))
        return oDossier;
    }
    return null;
  }
  public static Dossier getDossierDriveById(Integer iId){
    for(Dossier oDossier : Variables.aoDossiersDrive){
      if(oDossier.iId.equals(iId))
        return oDossier;
    }
    return null;
  }
  public static Mail getMailById(int iId){
    for(Mail oMail : Variables.aoMails){
      // The int argument is boxed to Integer for equals, so ids compare by value.
      if(oMail.iId.equals(iId))
        return oMail;
    }
    return null;
  }
  public static Mail getMailByIndex(int index){
    // Valid indices run from 0 to size-1; with three mails, index 3 or -1 returns null.
    if((index >= 0) && (index < aoMails.size())){
      return aoMails.get(index);
    }
    return null;
  }
  /**
   * Records the id of the list's last mail, or null for an empty list.
   */
  public static void majIdDernierMail(){
    if(Variables.aoMails.size() == 0)
      Variables.iIdDernierMail = null;
    else
      Variables.iIdDernierMail = Variables.aoMails.get(Variables.aoMails.size() - 1).iId;
  }
  public static Contact getContactById(int iId){
    for(Contact oContact : Variables.aoContacts){
      if(oContact.iId.equals(iId))
        return oContact;
    }
    return null;
  }
  public static Compte getCompteById(int iId){
    for(Compte oCompte : Variables.aoComptes){
      if(oCompte.iId.equals(iId))
        return oCompte;
    }
    return null;
  }
  /**
   * Cached after the first read; a null value is read from the database again on every call.
   */
  public static String getToken(Context oContext){
    if(sToken == null){
      sToken = (String)getSQLManager(oContext).getParametre(SQLManager.PARAM_TOKEN, SQLManager.TYPE_STRING);
    }
    return sToken;
  }
  /**
   * Changes only the cache; the database row is written separately through
   * SQLManager.enregistrerParametre, as reinitialisationVariables does.
   */
  public static void setToken(String sToken){
    Variables.sToken = sToken;
  }
  public static Integer getGroupeSelected(Context oContext){
    // A NULL row yields null here, so the cache stays empty and the next call reads the database
    // again.
    if(iGroupeSelected == null){
      iGroupeSelected = (Integer)getSQLManager(oContext).getParametre(SQLManager.PARAM_GROUPE_SELECTED, SQLManager.TYPE_INTEGER);
    }
    return iGroupeSelected;
  }
  public static void setGroupeSelected(Integer iGroupeSelected){
    Variables.iGroupeSelected = iGroupeSelected;
  }
  public static SQLManager getSQLManager(Context oContext){
    // The first caller's Context builds the single instance; later Contexts are ignored.
    if(oSQLManager == null){
      oSQLManager = new SQLManager(oContext);
    }
    return oSQLManager;
  }
  /**
   * Writes NULL to the token and group rows before clearing their caches, so the lazy getters find
   * null on their next read. oMail, iIdDernierMail, iNbMailsNonLus, iTotalMails,
   * oDossierSelectedTemp, both selection lists, bMAJDispo and bCloseAllActivities keep their
   * values.
   */
  public static void reinitialisationVariables(Context oContext){
    // Utile pour réinitialiser l'application puisque les variables ne sont pas recrées quand elles sont déjà créées
    getSQLManager(oContext);
    oSQLManager.enregistrerParametre(SQLManager.PARAM_TOKEN, null);
    setToken(null);
    oSQLManager.enregistrerParametre(SQLManager.PARAM_GROUPE_SELECTED, null);
    iGroupeSelected = null;
    aoArbos = null;
    oDossierSelected = null;
    oDossierPourDeplacement = null;
    oDossierDrivePourPJ = null;
    aoComptes = null;
    aoContacts = null;
    aoDossiersDrive = null;
    aoGroupes = null;
    aoMails = null;
    bModifContact = false;
    bModifDossier = false;
    bDeplacerDossier = false;
    bChangementDossier = false;
    bRefreshMails = false;
    bAjoutContacts = false;
    bDeplacerMails = false;
    bEnregistrerPJ = false;
    bAjoutPJ = false;
    bMAJNbMailsNonLus = false;
  }
}
