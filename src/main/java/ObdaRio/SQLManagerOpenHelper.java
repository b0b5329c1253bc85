/*
 * Installs a prebuilt SQLite file from the app assets as the app's database. createDataBase probes
 * the path with a read-only open. When that fails, it lets SQLiteOpenHelper create an empty file,
 * closes it, and overwrites it byte for byte with copyDataBase. onCreate and onUpgrade do nothing,
 * so the schema always comes from the asset. The static path holds a hard-coded default until the
 * constructor sets it from the Context.
 */
package ObdaRio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

public class SQLManagerOpenHelper extends SQLiteOpenHelper{

  // constantes
  private static final String DEBUG_TAG = "SQLManagerOpenHelper";
  private static String DATABASE_NAME = "database.sqlite";
  /**
   * Replaced in the constructor by the Context's database directory, which checkDataBase and
   * copyDataBase then use.
   */
  private static String DATABASE_PATH = "/data/data/fr.briretec.mail/databases/";
  // variables
  protected static Integer DATABASE_VERSION = 3;
  private SQLiteDatabase oDataBase;
  private final Context oContext;
  // ------------------------------------------------------------------------------------------------------------------
  // CONSTRUCTEUR
  // ------------------------------------------------------------------------------------------------------------------
  public SQLManagerOpenHelper(Context oContext, SQLiteDatabase.CursorFactory oFactory){
    super(oContext, DATABASE_NAME, oFactory, DATABASE_VERSION);
    this.oContext = oContext;
    DATABASE_PATH = oContext.getDatabasePath(DATABASE_NAME).getParent() + "/";
  }
  @Override
  public void onCreate(SQLiteDatabase oDB){}
  @Override
  public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2){}
  // ------------------------------------------------------------------------------------------------------------------
  // METHODES LIEES A LA BDD
  // ------------------------------------------------------------------------------------------------------------------
  public void createDataBase() throws IOException{
    boolean dbExist = checkDataBase();
    if(!dbExist){
      // Crate an empty database
      this.getReadableDatabase();
      // Closed so the copy below is read afresh, not the empty schema the helper has cached
      this.close();
      Fonctions.log("i", "BDD vide créée", DEBUG_TAG);
      try{
        // Copie de notre base
        copyDataBase();
        Fonctions.log("i", "BDD vide remplacée par BDD pleine", DEBUG_TAG);
      }
      catch(IOException e){
        // Rethrown as an Error, so a caller catching IOException does not stop it.
        throw new Error("Error copying database : "+e.getMessage());
      }
    }
  }
  /**
   * Any SQLiteException, not only a missing file, counts as absent and leads to a fresh copy.
   */
  private boolean checkDataBase(){
    SQLiteDatabase checkDB = null;
    try{
      String myPath = DATABASE_PATH + DATABASE_NAME;
      checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
      Fonctions.log("i", "Une BDD existe déjà", DEBUG_TAG);
    }
    catch(SQLiteException e){
      Fonctions.log("i", "La BDD n'existe pas encore", DEBUG_TAG);
    }
    if(checkDB != null){
      checkDB.close();
    }
    return checkDB != null ? true : false;
  }
  public void copyDataBase() throws IOException{
    //Open your local db as the input stream
    InputStream myInput = oContext.getAssets().open(DATABASE_NAME);
    // Path to the just created empty db
    String outFileName = DATABASE_PATH + DATABASE_NAME;
    //Open the empty db as the output stream
    OutputStream myOutput = new FileOutputStream(outFileName);
    //transfer bytes from the inputfile to the outputfile
    byte[] buffer = new byte[1024];
    int length;
    // read returns -1 at the end, ending the loop; a 2500-byte asset is written as 1024, 1024 and
    // 452 bytes.
    while ((length = myInput.read(buffer)) > 0){
      myOutput.write(buffer, 0, length);
    }
    //Close the streams
    myOutput.flush();
    myOutput.close();
    myInput.close();
  }
  public void openDataBase() throws SQLException{
    String myPath = DATABASE_PATH + DATABASE_NAME;
    oDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
  }
  @Override
  public synchronized void close(){
    if(oDataBase != null){
      oDataBase.close();
    }
    super.close();
  }
}
