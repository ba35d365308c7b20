/*
 * Backs the folder list: it asks the media store for each distinct image bucket name, records each
 * bucket's image count and largest image, and shows them as checkable rows. Each bucket record is
 * also handed to an ImgTypeBkThread started in the constructor. Tick state lives in the
 * ImageTypeInfo objects, which ImageTypeActivity reads through getItem and getFirstSelected.
 * getFirstSelected and getNextSelected share m_currSel to walk the ticked rows in order.
 */
package dorrevel.com;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

// 文件夹适配器
public class ImageTypeAdapter extends BaseAdapter {
	// 成员变量
	private LayoutInflater m_inflater;
	private ArrayList<ImageTypeInfo> m_arImgTypes=new ArrayList<ImageTypeInfo>();
	private ImageTypeActivity m_activity;
	private ImgTypeBkThread m_thread;
	/**
	 * Position for the getFirstSelected/getNextSelected walk; -1 means no walk is in progress.
	 */
	private int m_currSel=-1;
	// 外部接口函数
	ImageTypeAdapter(ImageTypeActivity ctx){
		m_activity = ctx;
		m_inflater = LayoutInflater.from(ctx.getBaseContext());
		// The thread must be running before getBuckets, because getBuckets submits every bucket to
		// it.
		m_thread = new ImgTypeBkThread(ctx); 
		m_thread.start();
		m_arImgTypes = getBuckets(ctx);
	}
	public void ReGetBuckets(){
		m_arImgTypes.clear();
		m_arImgTypes = getBuckets(m_activity.getBaseContext());
	}
	public void delItem(int i){
		if(m_arImgTypes!=null)
			m_arImgTypes.remove(i);
	}
	// 获取所有的图片所在的文件夹名称
	public ArrayList<ImageTypeInfo> getBuckets(Context ctx)
	{
		ArrayList<ImageTypeInfo> arBuckets = new ArrayList<ImageTypeInfo>();
	    // The distinct prefix in the projection yields one row per bucket name; each name then
	    // costs one more query in getInfoFromBucket.
	    String[] bucket_projection = { 
	    		"distinct "+MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
	    Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	    ContentResolver cr = ctx.getContentResolver();
	    Cursor cur = cr.query(images, bucket_projection, "", null, "");
	    while(cur.moveToNext()){
			int nColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			String strBucket = cur.getString(nColumn);
			ImageTypeInfo iti = new ImageTypeInfo();
			iti.setType(strBucket);
			getInfoFromBucket(strBucket, iti);
			arBuckets.add(iti);
			m_thread.submit(iti);
	    }
	    cur.close();
	    return arBuckets;
	}
	public void getInfoFromBucket(String bucket, ImageTypeInfo iti)
	{
		String selection="";
		String[] selectionArgs=null;
		// An empty name leaves the query unfiltered, so that entry counts every image.
		if(bucket.length()>0){
			selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME+"=?";
			selectionArgs = new String[] { bucket };
		}
		Cursor c = m_activity.getContentResolver().query(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
			new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.SIZE,MediaStore.Images.Media.TITLE, MediaStore.MediaColumns.DATA, }, 
				selection, selectionArgs, MediaStore.Images.Media.SIZE+" DESC");
		// Rows are sorted by size descending, so the first row's path is the bucket's largest
		// image; with no rows the count stays 0 and no path is set.
		iti.setImageCount(0);
		if (c.moveToNext()) {
			int nColumn = c.getColumnIndex(MediaStore.MediaColumns.DATA);
			String strData = c.getString(nColumn);
			iti.setFirstImagePath(strData);
			iti.setImageCount(c.getCount());			
		}
		c.close();
	}
	@Override
	public int getCount() {
		return m_arImgTypes.size();
	}
	@Override
	public ImageTypeInfo getItem(int position) {
		return m_arImgTypes.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileViewHolder viewHolder;
		// 如果没有View则构造，否则直接使用
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.img_type_item, null);
			viewHolder = new FileViewHolder();
			viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.fileChecked);
			viewHolder.fileName = (TextView) convertView.findViewById(R.id.bucketName);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.fileIcon);
			convertView.setTag(viewHolder);//为View设置标签
		}else {
			viewHolder = (FileViewHolder) convertView.getTag();//取出ViewHolder对象
		}
		// 设置checkbox改变事件
		final ImageTypeInfo iti = m_arImgTypes.get(position);
		// The listener is replaced before setChecked, so on a recycled row setChecked updates this
		// row's item and not the one the view showed before.
		viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				iti.setSelected(isChecked);
			}
		});
		// 设置选中情况
		viewHolder.checkbox.setChecked(iti.isSelected());
		// 设置图片
		Bitmap bmp = iti.getTypeBitmap();
		// Until the background thread supplies a bitmap, the generic folder icon is shown; a
		// BMP_GOT refresh redraws the row later.
		if(bmp==null){
			viewHolder.image.setImageResource(R.drawable.img_bucket);
		}
		else{
			viewHolder.image.setImageBitmap(bmp);
		}
		// 设置名称
		viewHolder.fileName.setText(iti.getType()+" ("+iti.getImageCount()+")");
		// 返回View对象
		return convertView;
	}
	// 取得第一个选中的项目
	public int getFirstSelected(){
		int i, ret=-1;
		for(i=0; i<m_arImgTypes.size(); i++){
			ImageTypeInfo iti = m_arImgTypes.get(i);
			if(iti.isSelected()){
				// Remembers the hit so getNextSelected continues after it.
				m_currSel = i;
				ret = i;
				break;
			}				
		}
		return ret;
	}
	public int getNextSelected(){
		// Walks forward from m_currSel: with rows 1 and 4 ticked, getFirstSelected gives 1, this
		// gives 4, then -1. After -1, later calls keep returning -1 until getFirstSelected runs
		// again.
		if(m_currSel<0 || m_currSel>=m_arImgTypes.size())
			return -1;
		int i, nNextSel=-1;
		for(i=m_currSel+1; i<m_arImgTypes.size(); i++){
			ImageTypeInfo iti = m_arImgTypes.get(i);
			if(iti.isSelected()){
				nNextSel = i;
				break;
			}				
		}
		// 如果找不到，则m_currSel置为-1
		if(m_currSel==nNextSel)
			m_currSel = -1;
		else
			m_currSel = nNextSel;
		return m_currSel;
	}
	public void stopBkThread(){
		if(m_thread!=null){
			// exit is only called while the thread is still alive.
			if(m_thread.isAlive()){
				m_thread.exit();
			}
		}
	}
}
