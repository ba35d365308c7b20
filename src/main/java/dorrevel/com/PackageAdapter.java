/*
 * Binds PkgLockData entries to rows showing icon, label and package name with lock and hide toggle
 * buttons. It keeps the caller's own ArrayList, so changes the tasks in PackageActivity make
 * appear after notifyDataSetChanged. Button clicks go to PackageActivity.PostLockHide, with 1 for
 * lock and 2 for hide.
 */
package dorrevel.com;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class PackageAdapter extends BaseAdapter
{
	private Context m_context;
	private ArrayList<PkgLockData> m_list;
	private LayoutInflater m_inflater;
	private PackageActivity m_activity;
	
	PackageAdapter(PackageActivity activity, ArrayList<PkgLockData> list)
	{
		m_activity = activity;
		// The base context serves inflation, the package manager lookup and the default text
		// color.
		m_context = m_activity.getBaseContext();
        m_inflater = LayoutInflater.from(m_context); 
        m_list = list;
	}
	
	@Override
	public int getCount()
	{
		return m_list.size();
	}
	@Override
	public PkgLockData getItem(int arg0)
	{
		return m_list.get(arg0);
	}
	@Override
	public long getItemId(int position)
	{
		// The row position doubles as the id.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{	
		PkgLockHolder holder;
		// Reuses a recycled row when one is given; otherwise inflates package_item and tags it
		// with a PkgLockHolder.
		if (convertView == null)
		{
			holder=new PkgLockHolder();
        	convertView = m_inflater.inflate(R.layout.package_item, null);
			holder.m_appIcon = (ImageView)convertView.findViewById(R.id.appIcon);
			holder.m_appName = (TextView)convertView.findViewById(R.id.appName);
			holder.m_pkgName = (TextView)convertView.findViewById(R.id.packageName);
			holder.m_lockBtn = (ToggleButton)convertView.findViewById(R.id.appLock);
			holder.m_hideBtn = (ToggleButton)convertView.findViewById(R.id.appHide);
			convertView.setTag(holder);
		}
		else
		{ 
			holder =(PkgLockHolder)convertView.getTag();
	    }
		this.updateView(convertView, position);
		return convertView;    
	}
	
	/**
	 * Binds the entry at position: icon and label turn gray when the app is locked, or when a
	 * non-system app is hidden, and get the normal text color otherwise.
	 */
	public void updateView(View v, int position)
	{
		final PkgLockData pld = m_list.get(position);
		final ImageView m_appIcon = (ImageView)v.findViewById(R.id.appIcon);
		final TextView m_appName = (TextView)v.findViewById(R.id.appName);
		final TextView m_pkgName = (TextView)v.findViewById(R.id.packageName);
		final ToggleButton m_lockBtn = (ToggleButton)v.findViewById(R.id.appLock);
		final ToggleButton m_hideBtn = (ToggleButton)v.findViewById(R.id.appHide);
		PackageManager pm = m_context.getPackageManager();
		m_appIcon.setImageDrawable(pld.getPI().applicationInfo.loadIcon(pm));
		// The icon ends this step unfiltered, so a recycled row can't keep the gray tint of its
		// previous entry; the state checks below apply it again where needed.
		m_appIcon.setColorFilter(Color.GRAY,PorterDuff.Mode.MULTIPLY);
		m_appIcon.clearColorFilter();
		// Listeners are replaced on every bind so the captured pld always matches the row's
		// current entry.
		m_lockBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_activity.PostLockHide(1, pld);
			}
		});
		
		m_hideBtn.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				m_activity.PostLockHide(2, pld);	
			}
		});
		
		m_appName.setText(pld.getPI().applicationInfo.loadLabel(pm));
		m_pkgName.setText(pld.getPI().applicationInfo.packageName);
		
		if (pld.isLocked())
		{
			m_appIcon.setColorFilter(Color.GRAY,PorterDuff.Mode.MULTIPLY);
			m_appName.setTextColor(Color.GRAY);
			m_lockBtn.setChecked(true);
		}
		 
		else
		{
			if (!pld.isHide())
			{
				m_appIcon.clearColorFilter();
				m_appName.setTextColor(m_context.getResources().getColor(R.color.TextColor));				
			}
			m_lockBtn.setChecked(false);
		}
		// System rows get an INVISIBLE hide button, which keeps its layout space, so only personal
		// apps offer hiding.
		if (pld.isSysApp())
			m_hideBtn.setVisibility(View.INVISIBLE);
		else
		{
			m_hideBtn.setVisibility(View.VISIBLE);
			if (pld.isHide())
			{
				m_appIcon.setColorFilter(Color.GRAY,PorterDuff.Mode.MULTIPLY);
				m_appName.setTextColor(Color.GRAY);
				m_hideBtn.setChecked(true);				
			}
			else
			{
				// Only an app neither hidden nor locked gets normal colors back; a locked one
				// keeps the gray set above.
				if (!pld.isLocked())
				{
					m_appIcon.clearColorFilter();
					m_appName.setTextColor(m_context.getResources().getColor(R.color.TextColor));		
				}
				m_hideBtn.setChecked(false);
			}
		}
	}
}
