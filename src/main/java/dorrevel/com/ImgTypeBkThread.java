/*
 * Background worker that decodes each ImageTypeInfo's thumbnail and then asks DorrevelActivity to
 * refresh; exceptions are swallowed.
 */
package dorrevel.com;

public class ImgTypeBkThread extends WorkerThread<ImageTypeInfo>
{
	private DorrevelActivity m_activity;
	public static final int BMP_GOT = 1000;

	ImgTypeBkThread(DorrevelActivity activity)
	{
		m_activity = activity;
	}

	@Override
	protected void processItem(ImageTypeInfo work)
	{
		try
		{
			work.getBitmap();
			m_activity.onUpdateView();
		} catch (Exception e)
		{
		}
	}

}
