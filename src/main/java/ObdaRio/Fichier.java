package ObdaRio;

/**
 * Fichier issu du module de fichiers
 *
 */
public class Fichier
{
	public Integer iId;
	public String sFilename;
	public Integer iSize;
	public String sFullpath;
	public String sPath;
	public String sType;
	public Integer iOrigine;	//0 = Fichier joint. 1 = Drive
	
	public static Integer ORIGINE_PJ = 0;
	public static Integer ORIGINE_DRIVE = 1;
	
	/**
	 * Constructeur du fichier pour affichage dans la liste des P-J
	 * @param iId - id du fichier
	 * @param sFilename - Nom du fichier
	 * @param iOrigine - Origine du fichier (PJ msg, DRIVE)
	 */
	public Fichier(Integer iId, String sFilename, Integer iOrigine)
	{
		this.iId = iId;
		this.sFilename = sFilename;
		this.iOrigine = iOrigine;
	}
	
	/**
	 * Constructeur du fichier pour affichage dans le module de fichier
	 * @param iId - id du fichier
	 * @param iSize - Taille du fichier
	 * @param sFilename - Nom du fichier
	 * @param sFullpath - Chemin d'accès complet
	 * @param sPath - Chemin d'accès simplifié
	 * @param sType - Type du fichier (exe, image, vidéo, inconnu, etc.)
	 * @param iOrigine - Origine du fichier (PJ msg, DRIVE)
	 */
	public Fichier(Integer iId, Integer iSize, String sFilename, String sFullpath, String sPath, String sType, Integer iOrigine)
	{
		this(iId, sFilename, iOrigine);
		this.iSize = iSize;
		this.sFullpath = sFullpath;
		this.sPath = sPath;
		this.sType = sType;
	}
	
	public static String getExtension(String sFilename)
	{
		// Splits on a literal dot and takes the last part in lower case. "photo.JPG" gives "jpg"
		// and "a.tar.gz" gives "gz". A name with no dot, or ending in a dot such as "a.", gives ""
		// because split drops trailing empty parts. ".bashrc" gives "bashrc". A null name throws.
		String[] aoNom = sFilename.split("\\.");
		String sExt = "";
		if(aoNom.length > 1)
			sExt = (aoNom[aoNom.length-1]).toLowerCase();
		
		return sExt;
	}
	
	public String getMimeType()
	{
		if(isImage())
			return "image/*";
		else if(isMusic())
			return "audio/*";
		else if(isVideo())
			return "video/*";
		else if(isAPK())
			return "application/vnd.android.package-archive";
		else if(isPDF())
			return "application/pdf";
		else
			return "";
	}
	
	/**
	 * Needs sType, which only the seven-argument constructor sets. With the three-argument
	 * constructor, sType is null and this throws NullPointerException. The same applies to
	 * isMusic, isVideo, getMimeType and isOuvrable.
	 */
	public boolean isImage()
	{
		if(sType.equals("Image"))
			return true;
		else
			return false;
	}
	
	public boolean isMusic()
	{
		if(sType.equals("Musique"))
			return true;
		else
			return false;
	}
	
	public boolean isVideo()
	{
		if(sType.equals("Vidéo"))
			return true;
		else
			return false;
	}
	
	public boolean isAPK()
	{
		if(getExtension(sFilename).equals("apk"))
			return true;
		else
			return false;
	}
	
	public boolean isPDF()
	{
		if(getExtension(sFilename).equals("pdf"))
			return true;
		else
			return false;
	}
	
	/**
	 * Lists the same kinds that getMimeType maps to a non-empty type, so both must change
	 * together.
	 */
	public boolean isOuvrable()
	{
		return isImage() || isVideo() || isMusic() || isAPK() || isPDF();
	}
}
