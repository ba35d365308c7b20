package dorrevel.com;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * File helpers for the hide, copy and delete jobs. Every method reports failure by its result
 * and never throws.
 */
public class FileTools {
	
	/**
	 * The root of the storage that holds the path, without a trailing slash, or "" when the path
	 * lies on no storage known here.
	 */
	public static String getFileStorage(String strPath) {
		// The plain path is tried first. Only when that fails are both sides made canonical, so a
		// path reached through a symlink still maps to a storage root, and the canonical root is
		// returned for it.
		String strRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (isInside(strPath, strRoot))
			return strRoot;
		try {
			String strCanRoot = new File(strRoot).getCanonicalPath();
			if (isInside(new File(strPath).getCanonicalPath(), strCanRoot))
				return strCanRoot;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private static boolean isInside(String strPath, String strDir) {
		// The added slash keeps a sibling such as "/sdcard2" from counting as inside "/sdcard".
		return strPath.equals(strDir) || strPath.startsWith(strDir.endsWith("/") ? strDir : strDir + "/");
	}
	
	// A file can really be created and removed in the folder.
	public static boolean testWritable(String strDir) {
		// The leading dot keeps the probe file hidden, and the timestamp makes a clash unlikely.
		// If createNewFile still finds a file there, the folder simply reads as not writable.
		File f = new File(strDir, "." + System.currentTimeMillis() + ".tmp");
		try {
			if (!f.createNewFile())
				return false;
			return f.delete();
		} catch (IOException e) {
			return false;
		}
	}
	
	// Renames, or copies and deletes the source when a rename is not possible.
	public static boolean moveFile(File fSrc, File fDst) {
		if (fSrc.renameTo(fDst))
			return true;
		// A rename fails across storages, so the content is copied there and then the source is
		// deleted.
		if (!copyFile(fSrc, fDst))
			return false;
		if (fSrc.delete())
			return true;
		// The source could not be removed, so the copy is dropped to leave a single file. The
		// result is false either way.
		fDst.delete();
		return false;
	}
	
	// The first byte of the file, 0 to 255, or -1 when it is empty or can't be read.
	public static int getFirstByte(String strPath) {
		InputStream is = null;
		try {
			is = new FileInputStream(strPath);
			return is.read();
		} catch (IOException e) {
			return -1;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {}
		}
	}
	
	// Overwrites the first byte of the file in place with the low 8 bits of nByte.
	public static boolean putFileFirstBytes(String strPath, int nByte) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(strPath, "rw");
			raf.seek(0);
			// write(int) keeps only the low 8 bits, so 0x1FF writes 0xFF. The file is not
			// truncated, and an empty file grows to one byte.
			raf.write(nByte);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (raf != null)
					raf.close();
			} catch (IOException e) {}
		}
	}
	
	// Copies the content of a file; a file is never copied onto itself.
	public static boolean copyFile(File fSrc, File fDst) {
		InputStream is = null;
		OutputStream os = null;
		try {
			// Comparing canonical paths catches the same file under two names. Opening the output
			// would otherwise truncate the source before it is read.
			if (!fSrc.isFile() || fSrc.getCanonicalPath().equals(fDst.getCanonicalPath()))
				return false;
			is = new FileInputStream(fSrc);
			os = new FileOutputStream(fDst);
			byte[] buf = new byte[8192];
			int nRead;
			while ((nRead = is.read(buf)) > 0) {
				os.write(buf, 0, nRead);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (IOException e) {
				// A failed close can mean buffered bytes never reached the file, so the copy
				// counts as failed. This return replaces the true from the try.
				return false;
			}
		}
	}
	
	// Copies a folder with all it holds; a folder is never copied into itself.
	public static boolean copyFolder(String strOldPath, String strNewPath) {
		File fOld = new File(strOldPath);
		File fNew = new File(strNewPath);
		try {
			// A target inside the source would list itself and recurse without end.
			if (!fOld.isDirectory() || isInside(fNew.getCanonicalPath(), fOld.getCanonicalPath()))
				return false;
		} catch (IOException e) {
			return false;
		}
		fNew.mkdirs();
		File[] files = fOld.listFiles();
		// mkdirs also returns false for a folder that already exists, so the folder is checked
		// instead of that result. listFiles gives null when the folder can't be read.
		if (!fNew.isDirectory() || files == null)
			return false;
		// A failed entry does not stop the rest; the result only tells whether every entry copied.
		boolean bResult = true;
		for (int i = 0; i < files.length; i++) {
			File fDst = new File(fNew, files[i].getName());
			if (files[i].isDirectory()) {
				if (!copyFolder(files[i].getAbsolutePath(), fDst.getAbsolutePath()))
					bResult = false;
			} else if (!copyFile(files[i], fDst)) {
				bResult = false;
			}
		}
		return bResult;
	}
	
	// Deletes a file, or a folder with all it holds.
	public static boolean deleteRecursive(File f) {
		boolean bResult = true;
		// A folder must be empty before delete can remove it.
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (!deleteRecursive(files[i]))
						bResult = false;
				}
			}
		}
		// f.delete() runs even after a child failed. It then fails as well, because the folder is
		// not empty.
		return f.delete() && bResult;
	}
}
