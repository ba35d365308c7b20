/*
 * Shows one picture file under a custom title bar, with a share button and zoom controls. onCreate
 * reads the file path and two decoding extras from the launching Intent, loads the bitmap once
 * through FileData.readBitmap and keeps it in m_bmpOrg. Neither zoom listener rescales the image
 * already on screen; each builds a new scaled copy of the original from the shared factors
 * m_nScaleWidth and m_nScaleHeight, so repeated steps do not stack resampling. If loading returns
 * null, a toast is shown and the zoom controls get no listeners.
 */
package dorrevel.com;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

public class ViewPicActivity extends Activity {
	/**
	 * Unscaled source bitmap that every zoom step resamples from; the displayed bitmap is always a
	 * derived copy.
	 */
	private Bitmap m_bmpOrg = null;
	private float m_nScale=1.0f;
	private int m_nDisplayWidth=0,m_nDisplayHeight=0;
	/**
	 * Current scale relative to the original, starting at 1.0; zoom in refuses any step that would
	 * push either factor above 1.
	 */
	private float m_nScaleWidth=1.0f,m_nScaleHeight=1.0f;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pic_view);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        TextView txtTitle = (TextView)findViewById(R.id.title);  
        txtTitle.setText(getString(R.string.app_name));
        ImageButton btnShare=(ImageButton)findViewById(R.id.btnShare);
        // Opens the messaging composer with the share text prefilled and an empty recipient, using
        // the SMS directory MIME type with ACTION_VIEW.
        btnShare.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
			 Intent sendIntent1=new Intent(Intent.ACTION_VIEW);
			 sendIntent1.putExtra("sms_body", getString(R.string.strShare));
			 sendIntent1.putExtra("address", "");
			 sendIntent1.setType("vnd.android-dir/mms-sms");
			 startActivity(sendIntent1); 
			}
        });
        //取屏幕大小
        DisplayMetrics dm = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(dm);   
        m_nDisplayWidth = dm.widthPixels;
        m_nDisplayHeight = dm.heightPixels;
        Bundle b = getIntent().getExtras();
        String filePath = b.getString("PicFile");
        
        // Both extras are passed unchanged to FileData.readBitmap together with the path.
        boolean bencrypted=b.getBoolean("hasFirstByte");
        int firstByte=b.getInt("firstByte");
        ImageView img=(ImageView)findViewById(R.id.ivPic);
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        bfOptions.inSampleSize = 2;
        m_bmpOrg = FileData.readBitmap(filePath, bencrypted, firstByte);
        if(m_bmpOrg==null)
        	Toast.makeText(this, getResources().getString(R.string.strInvalidPic), Toast.LENGTH_SHORT).show();
        else {
        	img.setImageBitmap(m_bmpOrg);
        	
        	ZoomControls zoom=(ZoomControls)findViewById(R.id.zoomcontrol);
        	zoom.setIsZoomInEnabled(true);
        	zoom.setIsZoomOutEnabled(true);
        	//放大，最大到原始尺寸
        	zoom.setOnZoomInClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						int bmpWidth = m_bmpOrg.getWidth();
						int bmpHeight = m_bmpOrg.getHeight();
				        double nDelta=1.25d;
				        // Example: after two zoom-outs the factor is 0.64, one zoom-in gives 0.8;
				        // from 1.0 a zoom-in would give 1.25, so it returns and nothing changes.
				        float nWidth=(float)(m_nScaleWidth*nDelta);
				        float nHeight=(float)(m_nScaleHeight*nDelta);
				        if(nWidth>1 || nHeight>1){
				        	return;
				        }
			        	// The factors are stored before the bitmap is built, so an exception
			        	// swallowed below leaves the new factor with the old image shown.
			        	m_nScaleWidth = nWidth;
			        	m_nScaleHeight = nHeight;
			        	synchronized(m_bmpOrg){
			        		Matrix matrix = new Matrix();
					        matrix.postScale(m_nScaleWidth, m_nScaleHeight);
					        // Scales the whole original through the matrix with filtering on,
					        // producing a bitmap whose size is the original size times the
					        // factors.
					        Bitmap resizeBmp = Bitmap.createBitmap(m_bmpOrg, 0, 0, bmpWidth, bmpHeight, matrix, true);
					        img.setImageBitmap(null);
					        img.setImageBitmap(resizeBmp);
			        	}
					}catch (Exception e){}
				}
        	});
        	//缩小
        	zoom.setOnZoomOutClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						int bmpWidth = m_bmpOrg.getWidth();
						int bmpHeight = m_bmpOrg.getHeight();
				        double nDelta=0.8d;
				        float nWidth=(float)(m_nScaleWidth*nDelta);
				        float nHeight=(float)(m_nScaleHeight*nDelta);
				        // The limit is checked against the current size, not the new one. Example:
				        // a 200x150 bitmap at 0.64 is 128x96, not below 96, so it shrinks to
				        // 0.512; at that factor the height is 76.8 and further zoom-outs are
				        // refused.
				        if(bmpWidth*m_nScaleWidth<96 || bmpHeight*m_nScaleHeight<96){
				        	return;
				        }
			        	m_nScaleWidth = nWidth;
			        	m_nScaleHeight = nHeight;
			        	synchronized(m_bmpOrg){
			        		Matrix matrix = new Matrix();
					        matrix.postScale(m_nScaleWidth, m_nScaleHeight);
					        Bitmap resizeBmp = Bitmap.createBitmap(m_bmpOrg, 0, 0, bmpWidth, bmpHeight, matrix, true);
					        img.setImageBitmap(null);
					        img.setImageBitmap(resizeBmp);
			        	}
					}catch (Exception e){}
				}
			});
        }
	}

}
