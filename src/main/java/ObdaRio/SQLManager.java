/*
 * Settings are written as text and read back as Integer, String or Boolean according to a type
 * code, so a value keeps its meaning only when it is read with the type it was written with. Mails
 * arrive as Mail objects carrying their JSON and leave through WebServices.convertJSONToMail, and
 * ajouterMails makes the table match the list it is given. The constructor makes sure the file
 * exists and recopies it from the app assets when its stored database_version differs from
 * SQLManagerOpenHelper.DATABASE_VERSION. The other methods rely on open() refreshing oDatabase
 * before close() is called.
 */
package ObdaRio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Wraps the prebuilt SQLite file: a key/value table "parametres" and a "mails" table of JSON text
 * keyed by id. Each accessor opens the database and closes it again before returning; they are
 * synchronized, since the screens' worker threads share the one connection.
 */
public class SQLManager {
  
  // constantes
  public static final int TYPE_INTEGER = 0;
  public static final int TYPE_STRING = 1;
  public static final int TYPE_BOOLEAN = 2;
  /**
   * Keys of rows in the parametres table; enregistrerParametre only updates, so each key must
   * already exist as a row in the shipped file.
   */
  public static final String PARAM_TOKEN = "token";
  public static final String PARAM_PUSH_TOKEN = "push_token";
  public static final String PARAM_PUSH_TOKEN_OLD = "fcm_push_old";
  private static final String TABLE_PARAMETRES = "parametres";
  public static final String PARAM_GROUPE_SELECTED = "groupe";
  public static final String PARAM_MAJ_PUSH_TOKEN = "maj_push_token";
  public static final String PARAM_NB_REQUETES_MAJ = "nb_requetes_maj";
  private static final String TABLE_MAILS = "mails";
  // variables
  private SQLiteDatabase oDatabase;
  private SQLManagerOpenHelper oBaseHelper;
  // ------------------------------------------------------------------------------------------------------------------
  // CONSTRUCTEUR
  // ------------------------------------------------------------------------------------------------------------------
  public SQLManager(Context oContext){
    oBaseHelper = new SQLManagerOpenHelper(oContext, null);
    try{
      // createDataBase copies only when no readable file exists, so an existing file is refreshed
      // solely by the version check below.
      oBaseHelper.createDataBase();
      // on vérifie si la base de données a été mise à jour
      Integer iVersion = (Integer)getParametre("database_version", TYPE_INTEGER);
      Fonctions.log("i", "Version actuelle de la base de donnée : " + iVersion);
      if(!iVersion.equals(SQLManagerOpenHelper.DATABASE_VERSION)){
        oBaseHelper.copyDataBase();
        Fonctions.log("i", "Version de la nouvelle base de donnée : " + getParametre("database_version", TYPE_INTEGER));
      }
    }
    catch(IOException e){
      // Only IOException is caught here; createDataBase turns copy failures into an Error, which
      // passes through.
      Fonctions.log("e", e.getMessage());
    }
  }
  // ------------------------------------------------------------------------------------------------------------------
  // PUBLIC
  // ------------------------------------------------------------------------------------------------------------------
  public SQLiteDatabase open(){
    // SQLiteOpenHelper hands back the same cached connection until it is closed, and the field is
    // what close() and the accessors use.
    oDatabase = oBaseHelper.getWritableDatabase();
    return oDatabase;
  }
  public void close(){
    oDatabase.close();
  }
  // ------------------------------------------------------------------------------------------------------------------
  // GETTER
  // ------------------------------------------------------------------------------------------------------------------
  public SQLiteDatabase getBaseDonnees(){
    // Returns the connection last opened; each accessor closes it before returning, so callers
    // need their own open() first.
    return oDatabase;
  }
  // ------------------------------------------------------------------------------------------------------------------
  // SETTER
  // ------------------------------------------------------------------------------------------------------------------
  public synchronized void enregistrerParametre(String sCle, Object oValeur){
    open();
    ContentValues data = new ContentValues();
    if(oValeur == null){
      data.put("valeur", (String)null);
    }
    else{
      // Matched by simple class name, so only String, Integer and Boolean put a value; any other
      // type leaves data empty.
      String sType = oValeur.getClass().getSimpleName();
      if(sType.equals("String")){
        data.put("valeur", (String)oValeur);
      }
      else if(sType.equals("Integer")){
          data.put("valeur", String.valueOf(oValeur));
      }
      else if(sType.equals("Boolean")){
        // Booleans go through Fonctions.convertBooleanToInteger so TYPE_BOOLEAN reads can decode
        // them with convertIntegerToBoolean.
        data.put("valeur", String.valueOf(Fonctions.convertBooleanToInteger((Boolean)oValeur)));
      }
    }
    oDatabase.update(TABLE_PARAMETRES, data, "cle = ?", new String[]{String.valueOf(sCle)});
    close();
  }
  public void enregistrerParametreBoolean(String sCle, boolean bValeur){
    enregistrerParametre(sCle, Boolean.valueOf(bValeur));
  }
  // ------------------------------------------------------------------------------------------------------------------
  // GETTER
  // ------------------------------------------------------------------------------------------------------------------
  public synchronized Object getParametre(String sCle, int iType){
    Object oValeur = null;
    open();
    Cursor oCursor = oDatabase.query(TABLE_PARAMETRES, new String[]{"valeur"}, "cle = ?", new String[]{String.valueOf(sCle)}, null, null, null);
    if(oCursor.moveToFirst() && !oCursor.isNull(0)){
      switch(iType){
        case TYPE_INTEGER:
          oValeur = oCursor.getInt(0);
          break;
        case TYPE_STRING:
          oValeur = oCursor.getString(0);
          break;
        case TYPE_BOOLEAN:
          oValeur = Fonctions.convertIntegerToBoolean(oCursor.getInt(0));
          break;
      }
    }
    oCursor.close();
    close();
    return oValeur;
  }
  /**
   * The key must hold a non-null value for the cast result to unbox.
   */
  public boolean getParametreBoolean(String sCle){
    return (Boolean)getParametre(sCle, TYPE_BOOLEAN);
  }
  // ------------------------------------------------------------------------------------------------------------------
  // MAILS
  // ------------------------------------------------------------------------------------------------------------------
  public synchronized void ajouterMails(ArrayList<Mail> aoMails){
    open();
    // on commence par récupérer les mails actuellement en base
    ArrayList<Integer> aoMailsSQLite = new ArrayList<Integer>();
    Cursor cursor = oDatabase.rawQuery("SELECT id FROM " + TABLE_MAILS, null);
    if(cursor.moveToFirst()){
      do{
        aoMailsSQLite.add(cursor.getInt(0));
      } while(cursor.moveToNext());
    }
    cursor.close();
    // on ajoute/met à jour tous les mails qui sont en paramètre
    for(Mail oMail : aoMails){
      ContentValues data = new ContentValues();
      if(!aoMailsSQLite.contains(oMail.iId)){
        data.put("id", oMail.iId);
        data.put("json", oMail.sMailFormatJSON);
        oDatabase.insert(TABLE_MAILS, null, data);
      }
      else{
        data.put("json", oMail.sMailFormatJSON);
        oDatabase.update(TABLE_MAILS, data, "id = " + oMail.iId, null);
      }
      // iId is an object, not an int, so this is remove(Object) and drops the id by value. What
      // remains after the loop is exactly the ids missing from the list.
      aoMailsSQLite.remove(oMail.iId);
    }
    // on supprime tous les autres
    for(Integer iId : aoMailsSQLite){
      oDatabase.delete(TABLE_MAILS, "id = " + iId, null);
    }
    close();
  }
  /**
   * Returns null when no row has the id, or when the JSON cannot be parsed or converted, since
   * those exceptions are swallowed.
   */
  public synchronized Mail getMailById(Integer iId){
    Mail oMail = null;
    open();
    Cursor cursor = oDatabase.query(TABLE_MAILS, new String[]{"json"}, "id = " + iId, null, null, null, null);
    if(cursor.moveToFirst()){
      String sJSON = cursor.getString(0);
      try{
        oMail = WebServices.convertJSONToMail(new JSONObject(sJSON), true);
      } catch(Exception e){}
    }
    cursor.close();
    close();
    return oMail;
  }
  /**
   * Rewrites only wem_msg_is_unread in the stored JSON: 1 when oMail.bLu is false, 0 when true.
   * The Mail object is not changed, and a missing row or bad JSON leaves the table as it was.
   */
  public synchronized void setMailLu(Mail oMail){
    open();
    Cursor cursor = oDatabase.query(TABLE_MAILS, new String[]{"json"}, "id = " + oMail.iId, null, null, null, null);
    if(cursor.moveToFirst()){
      Integer iStatusNouveau = 0;
      if(!oMail.bLu) iStatusNouveau = 1;
      String sJSON = cursor.getString(0);
      try{
        JSONObject oJSON = new JSONObject(sJSON);
        oJSON.remove("wem_msg_is_unread");
        oJSON.put("wem_msg_is_unread", iStatusNouveau);
        ContentValues data = new ContentValues();
        data.put("json", oJSON.toString());
        oDatabase.update(TABLE_MAILS, data, "id = " + oMail.iId, null);
      }catch(Exception e){}
    }
    cursor.close();
    close();
  }
}
