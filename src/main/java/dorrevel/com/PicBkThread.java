/*
 * Background worker that loads each submitted FileData's bitmap, by getBitmap or getBitmapEx per
 * the constructor flag, then asks the activity to refresh; exceptions are caught and printed here.
 */
package dorrevel.com;

public class PicBkThread extends WorkerThread<FileData> {

	private boolean m_bIsPic = true;

	private DorrevelActivity m_activity = null;
	public static final int BMP_GOT = 1000;

	PicBkThread(DorrevelActivity activity, boolean isPic) {
		m_activity = activity;
		m_bIsPic = isPic;
	}

	protected void processItem(FileData work) {
		try {
			if (m_bIsPic)
				work.getBitmap();
			else 
				work.getBitmapEx();
			
			m_activity.onUpdateView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
