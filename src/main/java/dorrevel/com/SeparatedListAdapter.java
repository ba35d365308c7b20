package dorrevel.com;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * List adapter made of titled sections: each section is a header row (list_header) followed by
 * the rows of the adapter added for it.
 */
public class SeparatedListAdapter extends BaseAdapter {
	public final static int TYPE_SECTION_HEADER = 0;

	/**
	 * The LinkedHashMap keeps sections in the order they were added, matching the order of
	 * m_headers, and getView finds a header by that index. Section names must be unique to keep
	 * the two in step.
	 */
	private final Map<String, Adapter> m_sections = new LinkedHashMap<String, Adapter>();
	private final ArrayAdapter<String> m_headers;

	public SeparatedListAdapter(Context context) {
		m_headers = new ArrayAdapter<String>(context, R.layout.list_header, R.id.list_header_title);
	}

	public void addSection(String section, Adapter adapter) {
		m_headers.add(section);
		m_sections.put(section, adapter);
	}

	@Override
	public Object getItem(int position) {
		for (Object section : m_sections.keySet()) {
			Adapter adapter = m_sections.get(section);
			// size includes the header row. With sections of 2 and 3 rows, position 3 is the
			// second header and position 5 is row 1 of the second section.
			int size = adapter.getCount() + 1;

			// the header row, then the section's own rows
			if (position == 0)
				return section;
			if (position < size)
				return adapter.getItem(position - 1);

			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		// every section adds its header row
		int total = 0;
		for (Adapter adapter : m_sections.values())
			total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// the header type plus the types of every section
		int total = 1;
		for (Adapter adapter : m_sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Object section : m_sections.keySet()) {
			Adapter adapter = m_sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0)
				return TYPE_SECTION_HEADER;
			if (position < size)
				return type + adapter.getItemViewType(position - 1);

			position -= size;
			type += adapter.getViewTypeCount();
		}
		// -1 for a position past the last section.
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Header rows can't be clicked.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (Object section : m_sections.keySet()) {
			Adapter adapter = m_sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0)
				return m_headers.getView(sectionnum, convertView, parent);
			if (position < size)
				return adapter.getView(position - 1, convertView, parent);

			position -= size;
			sectionnum++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
