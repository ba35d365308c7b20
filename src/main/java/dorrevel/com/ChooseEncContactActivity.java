/*
 * Shows a list of stored contacts; tapping one returns that contact's display name and phone
 * numbers to the activity that started this one, then closes. A title-bar button opens the
 * messaging app instead, with the share text prefilled.
 */
package dorrevel.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import dorrevel.com.contact.objects.Contact;

/**
 * 
 * ChooseEncContactActivity will choose contacts from existing contacts which is
 * said can decrypt email.
 * 
 */
public class ChooseEncContactActivity extends Activity implements
		OnItemClickListener {
	private ChooseEncContactAdapter m_adapter;
	private ListView m_listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom-title feature must be requested before setContentView, because Android
		// rejects feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.choose_enc_contact);

		// Window Title ------------------------------
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.window_title);
		TextView txtTitle = (TextView) findViewById(R.id.title);

		txtTitle.setText(getString(R.string.app_name));
		TextView txtSubTitle = (TextView) findViewById(R.id.subTitle);

		String s1 = " - " + getString(R.string.strChooseEncContact);
		txtSubTitle.setText(s1);

		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
		// Opens an SMS compose view with an empty recipient and the share text as its body; the
		// result of this screen is not touched.
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				/* this can do sending sms */
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.putExtra("sms_body",
						getString(R.string.strShare));
				sendIntent.putExtra("address", "");
				sendIntent.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent);
			}
		});

		m_listView = (ListView) findViewById(R.id.dataView);
		m_adapter = new ChooseEncContactAdapter(this);
		m_listView.setAdapter(m_adapter);
		m_listView.setOnItemClickListener(this);
	}

	// Returns the chosen contact's name and phone numbers to the caller.
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		// retrieveInfo is called before the phones are read. The numbers are copied into a String
		// array in list order. The result travels in the launching intent itself, under the extras
		// "phoneName" and "phoneNumbers".
		Contact c = m_adapter.getItem(position);
		c.retrieveInfo();

		Intent it = getIntent();

		String[] s = new String[c.getPhones().size()];

		for (int i = 0; i < s.length; i++) {
			s[i] = c.getPhones().get(i).getNumber();
		}

		it.putExtra("phoneName", c.getDisplayName());
		it.putExtra("phoneNumbers", s);

		setResult(RESULT_OK, it);
		this.finish();
	}
}
