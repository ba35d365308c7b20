package dorrevel.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;


import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SmsTest extends AppTestBase {

	/**
	 * The phone's own SMS store, where the app hides from and restores to.
	 */
	private static final Uri SMS = Uri.parse("content://sms");

	@Before
	public void phone() throws Exception {
		// Three messages from two senders make two threads; 5551001 has two of them.
		sms("5551001", "hello one", "2024-05-06 09:10");
		sms("5551001", "second one", "2024-05-06 15:30");
		sms("5552002", "hi two", "2024-05-07 08:00");
	}

	private static void sms(String address, String body, String date) throws Exception {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		// Type 1 marks a received (inbox) message.
		v.put("type", 1);
		v.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date).getTime());
		RuntimeEnvironment.getApplication().getContentResolver().insert(SMS, v);
	}

	private static int phoneSms() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SMS, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The SMS count that the home shows in the given mode. */
	private static String smsCount(SecondPanelActivity home, int mode) {
		click(home, mode);
		settle(300);
		// The grid's second cell shows the SMS count among other text; stripping the non-digits
		// leaves the count.
		return ((TextView) ((GridView) home.findViewById(R.id.cmdView)).getChildAt(1).findViewById(R.id.ItemText)).getText().toString().replaceAll("\\D", "");
	}

	private static ListView check(Activity a, int... rows) {
		ListView list = (ListView) a.findViewById(R.id.dataView);
		// The list has children only after layout, so it settles before getChildAt.
		settle(0);
		for (int r : rows) ((CheckBox) list.getChildAt(r).findViewById(R.id.smsChecked)).performClick();
		return list;
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(0);
	}

	/** Presses the screen's encrypt button and confirms the reminder; returns the list after the work. */
	private static ListView encrypt(Activity a) throws Exception {
		click(a, R.id.btnEnc);
		confirm();
		waitForJob();
		return (ListView) a.findViewById(R.id.dataView);
	}

	@Test
	public void hideThreadsMovesThemIntoTheStore() throws Exception {
		SecondPanelActivity home = home();
		assertEquals("3", smsCount(home, R.id.btnEncCmd));
		SmsActivity sms = openKind(home, R.id.btnEncCmd, 1);
		// Two threads. Ticking row 0 takes 5551001's two messages, leaving one on the phone.
		assertEquals(2, check(sms, 0).getAdapter().getCount());
		assertEquals(1, encrypt(sms).getAdapter().getCount());
		assertEquals(1, phoneSms());
		assertEquals("1", smsCount(home, R.id.btnEncCmd));
		assertEquals("2", smsCount(home, R.id.btnDecCmd));
		DeSmsActivity de = openKind(home, R.id.btnDecCmd, 1);
		ListView list = (ListView) de.findViewById(R.id.dataView);
		assertEquals(1, list.getAdapter().getCount());
		// A stored thread shows as the sender followed by its message count.
		assertEquals("5551001(2)", ((TextView) list.getChildAt(0).findViewById(R.id.smsFrom)).getText().toString());
	}

	@Test
	public void threadHidesOneMessageAndForwardsIt() throws Exception {
		SecondPanelActivity home = home();
		SmsActivity sms = openKind(home, R.id.btnEncCmd, 1);
		ListView threads = check(sms);
		threads.performItemClick(threads.getChildAt(0), 0, 0);
		SmsThreadActivity thread = next(sms);
		ListView list = check(thread, 0);
		// Newest first, on the 24-hour clock.
		assertEquals("2024-05-06 15:30:00", ((TextView) list.getChildAt(0).findViewById(R.id.smsDate)).getText().toString());
		assertEquals(1, encrypt(thread).getAdapter().getCount());
		// Hiding one message of three leaves two on the phone.
		assertEquals(2, phoneSms());
		DeSmsActivity de = openKind(home, R.id.btnDecCmd, 1);
		threads = check(de);
		threads.performItemClick(threads.getChildAt(0), 0, 0);
		thread = next(de);
		assertEquals(1, check(thread, 0).getAdapter().getCount());
		thread.onContextItemSelected(new RoboMenuItem(R.id.forward_item));
		Intent it = shadowOf(thread).getNextStartedActivity();
		assertEquals("second one", it.getStringExtra("sms_body"));
	}

	@Test
	public void storedThreadsAreNotRestoredButCanBeDeleted() throws Exception {
		SecondPanelActivity home = home();
		SmsActivity sms = openKind(home, R.id.btnEncCmd, 1);
		check(sms, 0, 1);
		encrypt(sms);
		DeSmsActivity de = openKind(home, R.id.btnDecCmd, 1);
		check(de, 0);
		click(de, R.id.btnEnc);
		// Restoring is refused with a message, and nothing goes back to the phone.
		assertEquals(de.getString(R.string.strDesmsOnKitkat), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, phoneSms());
		de.onContextItemSelected(new RoboMenuItem(R.id.delsms_item));
		confirm();
		// Deleting one of the two stored threads leaves 5552002's, with one message.
		assertEquals(1, ((ListView) de.findViewById(R.id.dataView)).getAdapter().getCount());
		assertEquals("1", smsCount(home, R.id.btnDecCmd));
	}

	@Test
	public void actionWithNothingChosenAsksForAChoice() throws Exception {
		SmsActivity sms = openKind(home(), R.id.btnEncCmd, 1);
		click(sms, R.id.btnEnc);
		assertEquals(sms.getString(R.string.strChooseItem), ShadowToast.getTextOfLatestToast());
		// With nothing chosen, nothing leaves the phone.
		assertEquals(3, phoneSms());
	}
}
