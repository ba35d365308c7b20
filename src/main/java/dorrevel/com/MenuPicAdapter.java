package dorrevel.com;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

// 菜单图标适配器
public class MenuPicAdapter extends BaseAdapter {
	private LayoutInflater m_inflater;
	private String[] m_titles;
	private int[] m_images;
	/**
	 * One count per entry; -1 shows the bare title, any other value is shown as "title(count)".
	 */
	private int[] m_counts;

	public MenuPicAdapter(String[] titles, int[] images, Context context) {
		m_inflater = LayoutInflater.from(context);
		m_titles = titles;
		m_images = images;
		// Counts and images are indexed by the same position as titles, so images must be at least
		// as long as titles.
		m_counts = new int[titles.length];
		for (int i = 0; i < m_counts.length; i++)
			m_counts[i] = -1;
	}

	// 设置数据条数
	public void setDataCount(int index, int count) {
		// index must be below the number of titles. The new count shows the next time getView
		// draws that position.
		m_counts[index] = count;
	}

	@Override
	public int getCount() {
		return m_titles.length;
	}

	@Override
	public Object getItem(int position) {
		return m_titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridViewHolder viewHolder;
		// Rows are recycled. A view is inflated only when none is passed in, and its holder is
		// kept in the tag so the lookups run once per view.
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.menu_pic_item, null);
			viewHolder = new GridViewHolder();
			viewHolder.image = (ImageView) convertView.findViewById(R.id.ItemImage);
			viewHolder.title = (TextView) convertView.findViewById(R.id.ItemText);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GridViewHolder) convertView.getTag();
		}

		viewHolder.image.setImageResource(m_images[position]);
		// Both branches set the text, so a recycled row never keeps the count of its previous
		// position.
		if (m_counts[position] == -1)
			viewHolder.title.setText(m_titles[position]);
		else
			viewHolder.title.setText(m_titles[position] + "(" + m_counts[position] + ")");
		return convertView;
	}
}
