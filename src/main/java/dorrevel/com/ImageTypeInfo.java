/*
 * Holds one image category for a list: its name, folder path, selection flag, image count and a
 * small thumbnail taken from the category's first image. The thumbnail is built only when
 * getBitmap() runs, which decodes that file to at most 48 pixels per side; before that,
 * getTypeBitmap returns whatever setBitmap stored, or null.
 */
package dorrevel.com;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class ImageTypeInfo
{

	private Bitmap bitmap;
	private String strImageType;
	private String strImageTypePath;
	private boolean bSelected;
	private String strFirstImagePath;
	private int nImageCount;

	public ImageTypeInfo()
	{
		nImageCount = 0;
	}

	public Bitmap getTypeBitmap()
	{
		return bitmap;
	}

	public String getType()
	{
		return strImageType;
	}

	public void setBitmap(Bitmap b)
	{
		bitmap = b;
	}

	public void setType(String strType)
	{
		strImageType = strType;
	}

	public void setImageTypePath(String strPath)
	{
		strImageTypePath = strPath;
	}

	public String getImageTypePath()
	{
		return strImageTypePath;
	}

	public void setSelected(boolean bS)
	{
		bSelected = bS;
	}

	public boolean isSelected()
	{
		return bSelected;
	}

	public void setFirstImagePath(String strPath)
	{
		strFirstImagePath = strPath;
	}

	public void setImageCount(int count)
	{
		nImageCount = count;
	}

	public int getImageCount()
	{
		return nImageCount;
	}

	/**
	 * With no first image path set, the current bitmap is kept; otherwise it is replaced, with
	 * null if decoding fails.
	 */
	public void getBitmap()
	{
		if (strFirstImagePath == null)
			return;
		bitmap = getBitmap(strFirstImagePath);
	}

	public static Bitmap getBitmap(String strFilePath)
	{
		Bitmap bmp = null;
		try
		{
			BitmapFactory.Options option = new BitmapFactory.Options();
			// This decode reads only the size into outWidth and outHeight, so the sample size can
			// be picked before any pixels load.
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(strFilePath, option);
			option.inJustDecodeBounds = false;
			option.inPurgeable = true;
			// Brings the longer side near 128 pixels, e.g. 1024x768 gives 8 and decodes at 128x96;
			// below 128 the result is 0, which BitmapFactory treats as 1.
			option.inSampleSize = option.outWidth > option.outHeight ? option.outWidth / 128
					: option.outHeight / 128;
			Bitmap bmpOrg = BitmapFactory.decodeFile(strFilePath, option);
			Matrix matrix = new Matrix();
			float scale_x = 1;
			float scale_y = 1;
			// Each axis is scaled on its own, so 128x96 becomes 48x48 and the aspect ratio is not
			// kept.
			if (bmpOrg.getWidth() > 48)
				scale_x = 48.0f / (float) bmpOrg.getWidth();
			if (bmpOrg.getHeight() > 48)
				scale_y = 48.0f / (float) bmpOrg.getHeight();
			matrix.postScale(scale_x, scale_y);
			bmp = Bitmap.createBitmap(bmpOrg, 0, 0, bmpOrg.getWidth(),
					bmpOrg.getHeight(), matrix, true);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return bmp;
	}
}
