package dorrevel.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.*;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dorrevel.stubs.ContactsStandIn;

public class ContactsTest extends AppTestBase {
	private ContentResolver cr;

	@Before
	public void phoneWithTwoContacts() {
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		put("Alice", "Smith", "13800000001");
		put("Bob", "Jones", "13800000002");
	}

	/** Puts a contact into the phone as its contacts app would: a raw contact, then its data rows. */
	private void put(String given, String family, String mobile) {
		// The insert returns the new row's URI; its id links the data rows to this raw contact.
		long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
		row(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, given, StructuredName.FAMILY_NAME, family);
		// Types are given as strings of the ContactsContract constants: 2 is mobile, 3 is work, 1
		// is home.
		row(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, mobile, Phone.TYPE, "2");
		// A second, landline-style number: "13800000001" gives "010" + "0000001" = "0100000001".
		row(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "010" + mobile.substring(4), Phone.TYPE, "3");
		row(raw, Email.CONTENT_ITEM_TYPE, Email.DATA, given + "@mail.example", Email.TYPE, "1");
		row(raw, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE, "1", StructuredPostal.POBOX, "7",
				StructuredPostal.STREET, given + " Road 1", StructuredPostal.CITY, "Beijing", StructuredPostal.REGION, "BJ",
				StructuredPostal.POSTCODE, "100080", StructuredPostal.COUNTRY, "China");
		row(raw, Im.CONTENT_ITEM_TYPE, Im.DATA, given + "_im", Im.TYPE, "3");
		row(raw, Note.CONTENT_ITEM_TYPE, Note.NOTE, "note on " + given);
		row(raw, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, given + " Co", Organization.TITLE, "Boss");
	}

	private void row(long raw, String mime, String... kv) {
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, mime);
		// kv alternates key and value; an odd count makes kv[i + 1] throw.
		for (int i = 0; i < kv.length; i += 2) v.put(kv[i], kv[i + 1]);
		cr.insert(Data.CONTENT_URI, v);
	}

	/** Every data row on the phone, ids left out, empty and missing alike. */
	private List<String> phoneRows() {
		List<String> rows = new ArrayList<String>();
		Cursor c = cr.query(Data.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			String s = c.getString(c.getColumnIndex(Data.DISPLAY_NAME)) + "|" + c.getString(c.getColumnIndex(Data.MIMETYPE));
			for (int i = 1; i <= 10; i++) {
				String d = c.getString(c.getColumnIndex("data" + i));
				s += "|" + (d == null ? "" : d);
			}
			rows.add(s);
		}
		c.close();
		Collections.sort(rows);
		return rows;
	}

	private int phoneContacts() {
		Cursor c = cr.query(Contacts.CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The contacts entry of the home's grid, with its count. */
	private static String contactsEntry(SecondPanelActivity home) {
		settle(300);
		GridView g = (GridView) home.findViewById(R.id.cmdView);
		// Asks the adapter for the view, so the label can be read even if the grid has not laid
		// out its children. Entry 0 is the contacts entry.
		return ((TextView) g.getAdapter().getView(0, null, g).findViewById(R.id.ItemText)).getText().toString();
	}

	/** Selects every row through the list's menu and presses the screen's encrypt or decrypt button. */
	private static void selectAllAndRun(Activity a) {
		click(a, R.id.btnMenu);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getItemId() == R.id.sel_all_item) shadowOf(menu).clickOnItem(i);
		click(a, R.id.btnEnc);
	}

	private SecondPanelActivity hideAll() throws Exception {
		SecondPanelActivity home = home();
		assertEquals("联系人(2)", contactsEntry(home));
		NewContactActivity a = openKind(home, R.id.btnEncCmd, 0);
		selectAllAndRun(a);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForJob();
		assertEquals(0, ((ListView) a.findViewById(R.id.dataView)).getAdapter().getCount());
		return home;
	}

	@Test
	public void hideTakesContactsOffThePhone() throws Exception {
		SecondPanelActivity home = hideAll();
		assertEquals(0, phoneContacts());
		// The hidden contacts are kept under the user's name.
		assertEquals(2, PrivateDB.GetDB(null).countContactByUser("tester"));
		// The grid's count follows the bar mode: the phone's contacts in encrypt mode, the hidden
		// ones in decrypt mode.
		click(home, R.id.btnEncCmd);
		assertEquals("联系人(0)", contactsEntry(home));
		click(home, R.id.btnDecCmd);
		assertEquals("联系人(2)", contactsEntry(home));
	}

	@Test
	public void restoreBringsContactsBackWhole() throws Exception {
		List<String> before = phoneRows();
		SecondPanelActivity home = hideAll();
		DeNewContactActivity a = openKind(home, R.id.btnDecCmd, 0);
		assertEquals(2, ((ListView) a.findViewById(R.id.dataView)).getAdapter().getCount());
		// Restoring asks no confirmation, unlike hiding.
		selectAllAndRun(a);
		waitForJob();
		// Every data row comes back with the same values, only the ids differ.
		assertEquals(before, phoneRows());
		assertEquals(0, PrivateDB.GetDB(null).countContactByUser("tester"));
		assertEquals(0, ((ListView) a.findViewById(R.id.dataView)).getAdapter().getCount());
	}

	@Test
	public void hideWithNothingChosenPrompts() throws Exception {
		NewContactActivity a = openKind(home(), R.id.btnEncCmd, 0);
		click(a, R.id.btnEnc);
		assertEquals(a.getString(R.string.strChooseItem), ShadowToast.getTextOfLatestToast());
		// Nothing was taken off the phone.
		assertEquals(2, phoneContacts());
	}

	@Test
	public void contactRuleStaysAfterLoggingInAgain() throws Exception {
		NewContactActivity list = openKind(home(), R.id.btnEncCmd, 0);
		click(list, R.id.btnRule);
		EncContactSettingActivity a = next(list);
		click(a, R.id.btnSmsTimeSpan);
		click(a, R.id.btnSmsStartTime);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker tp = (TimePicker) shadowOf(d).getView();
		// The hour and minute are joined as plain ints below, so "22:30" holds only while the
		// minute has two digits.
		tp.setHour(22);
		tp.setMinute(30);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		click(a, R.id.btnPhoneAllDayLong);
		type(a, R.id.edtPhoneToSms, "在开会");
		click(a, R.id.btnExit);
		// No own number yet: the screen asks for it before it saves.
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.inputName)).setText("13812345678");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(100);
		assertTrue(a.isFinishing());

		// The app starts again: its statics are gone, its database stays.
		freshInstall();
		login("tester", "secret1");
		EncContactRule r = SettingInfo.getInstance().ContactRule;
		assertEquals(EncContactRule.EC_RULE_TIMESPAN, r.m_nSmsMode);
		assertEquals("22:30", r.m_nSmsStartHour + ":" + r.m_nSmsStartMinute);
		assertEquals(EncContactRule.EC_RULE_ALLDAYLONG, r.m_nPhoneMode);
		assertEquals("在开会", r.m_strPhoneToSms);
	}
}
