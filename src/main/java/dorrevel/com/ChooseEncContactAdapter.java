/*
 * Supplies the contact picker list with the contacts loaded from PrivateDB for the current user
 * name, and shows only each contact's display name. Rows are inflated from choose_enc_contact_item
 * and keep a GridViewHolder in the view tag for reuse.
 */
package dorrevel.com;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import dorrevel.com.contact.objects.Contact;

import java.util.ArrayList;

/**
 * Adapter displays the name of each stored Contact.
 * 
 */
public class ChooseEncContactAdapter extends BaseAdapter {

	private Context m_ctx;
	private ArrayList<Contact> m_list;
	private LayoutInflater m_inflater;

	ChooseEncContactAdapter(Context ctx) {
		m_ctx = ctx;
		m_inflater = LayoutInflater.from(m_ctx);
		// The list is loaded once here, so contacts changed in the database later appear only
		// after a new adapter is built.
		m_list = PrivateDB.GetDB(ctx)
				.newContactList(SettingInfo.getInstance().UserName, "")
				.getContacts();
	}

	@Override
	public int getCount() {
		return m_list.size();
	}

	@Override
	public Contact getItem(int arg0) {
		return m_list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridViewHolder viewHolder;
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.choose_enc_contact_item,
					null);
			viewHolder = new GridViewHolder();
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.contactName);
			viewHolder.image = (ImageView) convertView
					.findViewById(R.id.contactImage);
			// The checkbox, image and encryption views are looked up and cached, but getView sets
			// only the title, so those views keep their layout defaults.
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.contactChecked);

			viewHolder.imageEnc = (ImageView) convertView
					.findViewById(R.id.contactEncrypted);
			convertView.setTag(viewHolder);
		}

		else {
			viewHolder = (GridViewHolder) convertView.getTag();
		}

		Contact c = m_list.get(position);

		viewHolder.title.setText(c.getDisplayName());

		return convertView;
	}
}
