/*
 * Holds the metadata one file list entry shows (path, display name, formatted size and date,
 * access text, selection, encryption and hide flags), plus a 48x48 thumbnail that is decoded
 * lazily and then cached. The static getFileData factories fill an instance from a File. The other
 * static helpers find media files by recursive extension scan, map extensions to drawable icons,
 * and decode or scale bitmaps. getFileExt returns the lowercase dotted form that filterFiles and
 * getFileIcon compare against. getBitmap reads hidden items through readBitmap and records each
 * decode attempt in bitmapGot.
 */
package dorrevel.com;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("NewApi")
public class FileData {
	/**
	 * Ids, type and hideTag start at -1 and strings start empty, so a fresh instance has
	 * getFileSizeEx returning 0 and getBitmap decoding an empty path.
	 */
	private long mediaStoreId = -1;
	private int fileType = -1;
	private String bucketName = "";
	private String filePath = "";	//file path
	private String alias = "";		//file alias
	private String fileDate = "";	//file modification date
	private String fileSize = "";	//file size, with thousand delimiter
	private String fileAccess = "";	//file access
	private String hidePath = "";	//hide path of current file
	private int hideTag = -1;
	
	private boolean hide = false;
	private boolean isDir = false;
	private boolean checked = false;
	private boolean encrypted = false;
	private Bitmap bitmap = null;
	/**
	 * Becomes true once a thumbnail was supplied or a decode was tried, even if the result was
	 * null, so getBitmap and noBitmap do not repeat a failed decode.
	 */
	private boolean bitmapGot = false;
	
	public FileData()
	{
		
	}
	
	public long getMediaStoreId() {
		return mediaStoreId;
	}

	public void setMediaStoreId(long id) {
		this.mediaStoreId = id;
	}
	
	public void setFileType (int type) {
		this.fileType = type;
	}
	
	public int getFileType () {
		return this.fileType;
	}
	
	public void setFilePath (String s) {
		this.filePath = s;
	}
	
	public String getFilePath () {
		return this.filePath;
	}
	
	public void setAlias (String s) {
		this.alias = s;
	}
	
	public String getAlias() {
		return this.alias;
	}
	
	public int getFileSizeEx()
	{
		// The size string carries the locale's thousand separators from "%,d", so all but the
		// digits are stripped before parsing; e.g. "1,234,567" or "1.234.567" becomes "01234567"
		// and parses to 1234567. The leading "0" makes an empty size parse as 0. Sizes above
		// Integer.MAX_VALUE (about 2 GB) give Integer.MAX_VALUE.
		String s = "0" + fileSize.replaceAll("\\P{Nd}", "");
		return (int) Math.min(Long.parseLong(s), Integer.MAX_VALUE);
	}
	
	public String getFileSize() {
		return this.fileSize;
	}
	
	void setFileSize(String s) {
		fileSize = s;
	}
	
	public String getFileDate() {
		return this.fileDate;
	}
	
	public void setFileDate(String s) {
		fileDate = s;
	}
	
	public String getFileAccess() {
		return this.fileAccess;
	}
	
	public void setFileAccess(String s) {
		fileAccess = s;
	}
	
	public boolean isDirectory () {
		return this.isDir;
	}
	
	public void setIsDir(boolean b) {
		isDir = b;
	}
	
	public boolean isSelected() {
		return this.checked;
	}
	
	public void setSelected(boolean b) {
		checked = b;
	}
	
	public boolean isEncrypted() {
		return this.encrypted;
	}
	
	public void setEncrypted(boolean b) {
		encrypted = b;		
	}
	
	/**
	 * Marks the thumbnail as obtained even when b is null, which stops getBitmap from decoding the
	 * file later.
	 */
	public void setBitmap(Bitmap b)
	{
		bitmap = b;
		bitmapGot = true;
	}
	
	public void setHide(boolean h) {
		this.hide = h;
	}
	
	public boolean isHide() {
		return this.hide;
	}
	
	public void setHidePath(String s) {
		this.hidePath = s;
	}
	
	public String getHidePath() {
		return this.hidePath;
	}
	
	public int getHideTag() {
		return this.hideTag;
	}
	
	public void setHideTag(int tag) {
		this.hideTag = tag;
	}
	
	public void setBucketName(String n) {
			this.bucketName = n;
	}
	
	public String getBucketName () {
		return this.bucketName;
	}
	
	@SuppressLint("NewApi")
	public Bitmap getBitmapEx() {
		// Builds a video frame thumbnail and stretches it to 48x48 with zoomBitmap. Unlike
		// getBitmap it leaves bitmapGot unset, so each call retries while the thumbnail is still
		// null.
		if (!bitmapGot && bitmap == null)
		{
			try
    		{
				Bitmap bitm = ThumbnailUtils.createVideoThumbnail(filePath,1);
				if (bitm != null)
				{
	    			bitmap = zoomBitmap(bitm, 48, 48);	    				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		
		return bitmap;
	}
	
	/**
	 * True only while no thumbnail was set and no getBitmap attempt has been made.
	 */
	boolean noBitmap()
	{
		return bitmap == null && !bitmapGot;
	}
	
	/**
	 * Reads the bounds from an earlier inJustDecodeBounds pass and returns 1 when the image
	 * already fits. Otherwise it returns the rounded ratio of one side: the height for wide
	 * images, the width for the rest.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {  
        // 源文件的高度和宽度  
        final int height = options.outHeight;  
        final int width = options.outWidth;  
        int inSampleSize = 1;  
  
        if (height > reqHeight || width > reqWidth) {  
  
            // Example: 4000x3000 with 48x48 requested is wider than tall, so the result is
            // round(3000/48) = round(62.5) = 63.
            if (width > height) {  
                inSampleSize = Math.round((float) height / (float) reqHeight);  
            } else {  
                inSampleSize = Math.round((float) width / (float) reqWidth);  
            }  
        }  
        return inSampleSize;  
    }  
	
	public Bitmap getBitmap() {
		// Both checks must pass, so one decode attempt per instance is made unless setBitmap
		// already ran.
		if (!bitmapGot && bitmap == null)
		{
			try {				
				BitmapFactory.Options options = new BitmapFactory.Options();  
            	options.inJustDecodeBounds = true;  
            	BitmapFactory.decodeFile(filePath, options); // 此时返回bm为空  

                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                // Integer division by 128 on the longer side sizes the decoded image near 128
                // pixels; e.g. 1024x768 gives 1024/128 = 8 and decodes to 128x96.
                options.inSampleSize = options.outWidth > options.outHeight ? options.outWidth / 128 : options.outHeight / 128;
                
                int nDesiredWidth = 48;
                int nDesiredHeight = 48;
                {
                	Bitmap bmpOrg = null;
                	// Hidden entries decode from hidePath through readBitmap's own options, so the
                	// sampling set above applies only to filePath.
                	if (isHide())
                		bmpOrg = FileData.readBitmap(hidePath, true, 76);
                	else
                		bmpOrg = BitmapFactory.decodeFile(filePath, options);
                	float nScaleWidth  = (float) nDesiredWidth / bmpOrg.getWidth();
                	float nScaleHeight = (float) nDesiredHeight / bmpOrg.getHeight();		
                	
                	Matrix m = new Matrix();
                	// A side already 48 or smaller keeps factor 1; a larger side is scaled to
                	// exactly 48, so aspect ratio is not kept. Example: 128x96 scales by 0.375 and
                	// 0.5 to 48x48.
                	if (bmpOrg.getWidth() <= nDesiredWidth)
                		nScaleWidth = 1;
                	if (bmpOrg.getHeight() <= nDesiredHeight)
                		nScaleHeight = 1;
                	m.postScale(nScaleWidth, nScaleHeight);
                	
                	bitmap = Bitmap.createBitmap(bmpOrg, 0, 0, bmpOrg.getWidth(), bmpOrg.getHeight(), m, true);
                }    		
 			} catch (Exception e) {
                       e.printStackTrace();
			}	   
			
			// Set after the try, so a decode that threw still counts as attempted and bitmap stays
			// null.
			bitmapGot = true;
		}

		return bitmap;
	}
	
    /**
     * Two-pass decode: the first pass only fills outWidth and outHeight, then
     * calculateInSampleSize picks the subsample for the real decode. Any exception is printed and
     * null is returned.
     */
    public static Bitmap getBitmap(String strPath, int nDesiredWidth, int nDesiredHeight) {  
        Bitmap tmpBmp = null;  
        try {  
        	BitmapFactory.Options options = new BitmapFactory.Options();  
        	options.inJustDecodeBounds = true;  
        	tmpBmp = BitmapFactory.decodeFile(strPath, options); // 此时返回bm为空  
  
        	options.inJustDecodeBounds = false;  
            // 计算缩放比  
            options.inSampleSize = calculateInSampleSize(options, nDesiredWidth, nDesiredHeight);

            
            tmpBmp = BitmapFactory.decodeFile(strPath, options);  
        } catch (Exception e) {  
            e.printStackTrace(); 
        }   
        
        return tmpBmp;
    }
	    
    /**
     * Returns null when the file does not exist. With hasFirstByte the bytes pass through
     * PicInputStream, otherwise through a plain buffered stream. The stream is closed in the
     * finally block whether or not decoding succeeds.
     */
    public static Bitmap readBitmap(String path, boolean hasFirstByte, int firstByte) {
    	Bitmap bitmap = null;
        File file = new File(path);
        BitmapFactory.Options opt = new BitmapFactory.Options();

        if( file.exists() )  
        {  
        	InputStream inputStream = null;
            try {
            	if (hasFirstByte)
            		inputStream = new PicInputStream(new FileInputStream(file));
            	else
            		inputStream = new BufferedInputStream(new FileInputStream(file));
                // RGB_565 uses 2 bytes per pixel, and inSampleSize 2 halves each side; e.g.
                // 800x600 decodes to 400x300.
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                opt.inSampleSize=2;
                opt.inPurgeable = true;
                opt.inInputShareable = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e){
            	e.printStackTrace();
            } catch (IllegalArgumentException e) {
            	e.printStackTrace();
            }	   
            
            try {
            	bitmap = BitmapFactory.decodeStream(inputStream, null, opt);
            } finally {
            	if (inputStream != null)
            		try { inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }	        
        	
        return bitmap;
    }	
    
    /**
     * Counts direct entries, subdirectories included, without recursing. It gives 0 when the path
     * is not a directory or cannot be listed, since listFiles then returns null.
     */
    public static int getDirFileCount(String dirPath)
    {
        int nCount = 0;
        File parent = new File(dirPath);
        File[] files = parent.listFiles();
        if (null != files)
        	nCount = files.length;
        
        return nCount;
    }

    /**
     * Strips strExt from the end regardless of case, e.g. "Song.MP3" with ".mp3" gives "Song". A
     * path no longer than the extension is returned unchanged, so ".mp3" itself is never trimmed
     * to an empty string.
     */
    public static String trimFileExt(String strPath, String strExt)
    {
    	String strRet = strPath;
    	
    	if (strPath.length() > strExt.length())
    	{
    		String strTmpPath = strPath.toLowerCase();
    		String strTmpExt = strExt.toLowerCase();
    		String strFileExt = strTmpPath.substring(strTmpPath.length() - strTmpExt.length());
    		
    		if (strFileExt.compareToIgnoreCase(strExt) == 0)
    			strRet = strPath.substring(0, strPath.length() - strExt.length());
    	}
    	
    	return strRet;
    }
    
    /**
     * Scans back to the last dot but stops before index 0, so ".bashrc" yields "" while "a.tar.gz"
     * yields ".gz". The result keeps the dot and is lowercased to match the lists and icon map.
     */
    public static String getFileExt(java.io.File f)
    {
        String strExt = "";
        String strName = f.getName();
        for (int j = strName.length() - 1; j > 0; j--)
        {
            if (strName.charAt(j) == '.')
            {
                strExt = strName.substring(j);
                break;
            }
        }

        return strExt.toLowerCase();
    }
    
    /**
     * Depth-first walk that appends absolute paths of matching files to arFiles. Unlistable
     * directories are skipped silently.
     */
    public static void filterFiles(String dirPath, ArrayList<String> arExts, ArrayList<String> arFiles, AsyncTask task)
    {
    	File parentDir = new File(dirPath);
    	File[] files = parentDir.listFiles();
    	
    	if (files == null)
    		return;
    	
        for (int i = 0; i < files.length; i++)
        {
        	// Checked before each entry at every depth, so cancelling stops the walk soon and
        	// leaves the paths found so far in arFiles.
        	if (task != null && task.isCancelled())
        		return;
        	
            if (files[i].isDirectory())
                filterFiles(files[i].getAbsolutePath(), arExts, arFiles, task);              
            else
            {
                String strExt = getFileExt(files[i]);
                // Exact match against lowercase dotted extensions, which is the form getFileExt
                // returns.
                if (arExts.contains(strExt))
                	arFiles.add(files[i].getAbsolutePath());
            }
        }  
    }
    
    public static void scanMusics(ArrayList<String> arMusics, AsyncTask task)
    {
    	ArrayList<String> arExts = new ArrayList<String>();
        arExts.add(".mp3");
        arExts.add(".wav");
        arExts.add(".aac");
        arExts.add(".ogg");
        arExts.add(".wma");
        arExts.add(".flac");
        
        // The scan starts at /mnt when it exists and falls back to the external storage root
        // otherwise; scanPictures and scanMovies use the same choice.
        String strDir = "/mnt";
        File f = new File(strDir);
        if (!f.exists())
        	strDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        
        filterFiles(strDir, arExts, arMusics, task);                    

    }
    
    public static void scanPictures(ArrayList<String> arPictures, AsyncTask task)
    {
        ArrayList<String> arExts = new ArrayList<String>();        
        arExts.add(".png");
        arExts.add(".gif");
        arExts.add(".jpg");
        arExts.add(".jpeg");
        arExts.add(".jpe");
        arExts.add(".jfif");
        arExts.add(".tif");
        arExts.add(".tiff");
        arExts.add(".bmp");
        
        String strDir = "/mnt";
        File f = new File(strDir);
        if (!f.exists())
        	strDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        
        filterFiles(strDir, arExts, arPictures, task);                

    }    
    
    public static void scanMovies(ArrayList<String> arMovies, AsyncTask task)
    {
    	ArrayList<String> arExts = new ArrayList<String>();        
        arExts.add(".mp4");
        arExts.add(".3gp");
        arExts.add(".avi");
        arExts.add(".mkv");
        arExts.add(".wmv");
        arExts.add(".mov");
        arExts.add(".mpg");
        arExts.add(".rmvb");
        
        String strDir = "/mnt";
        File f = new File(strDir);
        if (!f.exists())
        	strDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        
        filterFiles(strDir, arExts, arMovies, task);        
    }

    /**
     * Built once on the first getFileIcon call and reused by every later call; keys are lowercase
     * dotted extensions.
     */
    public static HashMap<String, Object> m_iconData = null;
    public static Integer getFileIcon(String strExt)
    {
        if (m_iconData == null)
        {
            m_iconData = new HashMap<String, Object>();
            m_iconData.put(".zj", R.drawable.crypt_icon);
            m_iconData.put(".rm", R.drawable.audio_icon);
            m_iconData.put(".wav", R.drawable.audio_icon);
            m_iconData.put(".mp3", R.drawable.audio_icon);
            m_iconData.put(".ogg", R.drawable.audio_icon);
            m_iconData.put(".aac", R.drawable.audio_icon);
            m_iconData.put(".flac", R.drawable.audio_icon);
            m_iconData.put(".amr", R.drawable.audio_icon);
            m_iconData.put(".wma", R.drawable.audio_icon);
            
            m_iconData.put(".rmvb", R.drawable.video_icon);
            m_iconData.put(".avi", R.drawable.video_icon);
            m_iconData.put(".mkv", R.drawable.video_icon);
            m_iconData.put(".wmv", R.drawable.video_icon);
            m_iconData.put(".mpg", R.drawable.video_icon);
            m_iconData.put(".mp4", R.drawable.video_icon);
            m_iconData.put(".3gp", R.drawable.video_icon);
            
            m_iconData.put(".txt", R.drawable.text_icon);
            m_iconData.put(".ini", R.drawable.text_icon);
            m_iconData.put(".sh", R.drawable.text_icon);
            m_iconData.put(".conf", R.drawable.text_icon);
            m_iconData.put(".cfg", R.drawable.text_icon);
            m_iconData.put(".xml", R.drawable.text_icon);
            
            m_iconData.put(".jpg", R.drawable.image_icon);
            m_iconData.put(".bmp", R.drawable.image_icon);
            m_iconData.put(".png", R.drawable.image_icon);
            m_iconData.put(".gif", R.drawable.image_icon);
            m_iconData.put(".jpeg", R.drawable.image_icon);            
            
            m_iconData.put(".apk", R.drawable.apk_icon);
            m_iconData.put(".tar", R.drawable.targz_icon);
            m_iconData.put(".gz", R.drawable.targz_icon);
            m_iconData.put(".7z", R.drawable.zip_icon);
            m_iconData.put(".zip", R.drawable.zip_icon);
            m_iconData.put(".z", R.drawable.zip_icon);
            m_iconData.put(".rar", R.drawable.rar_icon);
            m_iconData.put(".ttf", R.drawable.font_icon);

        }

        // Extensions missing from the map, such as ".tif" or ".mov" that the scans accept, fall
        // back to the generic file icon.
        Integer v = (Integer)m_iconData.get(strExt);
        if (v == null)
            v = R.drawable.file_icon;
        
        return v;
    }  
    
    /**
     * Stretches each axis on its own to the exact target size, e.g. 320x240 to 48x48 scales by
     * 0.15 and 0.2.
     */
    public static Bitmap zoomBitmap(Bitmap target, int TARGET_WIDTH, int TARGET_HEIGHT)
    {
		int width = target.getWidth();  
		int height = target.getHeight();
		Matrix matrix = new Matrix();  
	    float scaleWidth = (float) TARGET_WIDTH / width;  //计算scale值  
	    float scaleHeight = (float) TARGET_HEIGHT / height;  
	    matrix.postScale(scaleWidth, scaleHeight);  
	    // 设置缩放比例  
	    Bitmap result = Bitmap.createBitmap(target, 0, 0, width, height, matrix, true);  
	    // 建立新的bitmap，其内容是对原bitmap的缩放后的图  
	    return result;  
	}      
 
    /**
     * Exceptions are printed and the partly filled instance is still returned. Because alias and
     * isDir are set last, a failure in formatting leaves them at their defaults.
     */
    public static FileData getFileData(File f)
    {
        FileData fd = new FileData();
        fd.setFilePath(f.getAbsolutePath());
        fd.setSelected(false);
        fd.setEncrypted(false);    
        try
        {
            // "%,d" uses the default locale's grouping separator, e.g. 1234567 becomes
            // "1,234,567"; getFileSizeEx strips it again.
            String strSize = String.format("%,d", f.length());
            fd.setFileSize(strSize);
            Date d = new Date(Long.valueOf(f.lastModified()));
            // The pattern "hh" formats the hour on a 12-hour clock with no AM/PM field.
            SimpleDateFormat strToDate = new SimpleDateFormat ("yy-MM-dd hh:mm:ss");
            fd.setFileDate(strToDate.format(d));
            fd.setAlias(f.getName());
            fd.setIsDir(f.isDirectory());
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
		
		return fd;
    }

    public static FileData getFileData(String strFile)
    {
    	File f = new File(strFile);
        return getFileData(f);
    }
    
    /**
     * Size, date and directory flag come from the hidden copy, while path and alias come from the
     * original location. The hide flag and hidePath are not set here, so getBitmap decodes
     * filePath until setHide and setHidePath are called.
     */
    public static FileData getFileData(String strHidePath, String strPath)
    {
        FileData fd = new FileData();
        File f = new File(strHidePath);
        File f_org = new File(strPath);
        fd.setFilePath(f_org.getAbsolutePath());
        fd.setSelected(false);
        fd.setEncrypted(false);   
        
        String strSize = String.format("%,d", f.length());
        fd.setFileSize(strSize);
        Date d = new Date(Long.valueOf(f.lastModified()));
        SimpleDateFormat strToDate = new SimpleDateFormat ("yy-MM-dd hh:mm:ss");
        fd.setFileDate(strToDate.format(d));
        fd.setAlias(f_org.getName());
        fd.setIsDir(f.isDirectory());
		
		return fd;
    }
    
}
