package dorrevel.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dorrevel.com.contact.objects.Contact;
import dorrevel.com.contact.objects.Phone;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Secret SMS: send, the conversations and their import from the phone, one conversation, the incoming popup. */
public class JimaoTest extends AppTestBase {
	/**
	 * ME is the own line number. A received secret message is encrypted with the receiver's
	 * number; a sent one with the destination's.
	 */
	static final String ME = "13800000001", PAL = "13900000002", TEXT = "今晚八点见";
	static final Uri SMS = Uri.parse("content://sms");

	/** The SIM: its line number (none if null) and subscriber id. */
	static void phone(String line1) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// null leaves the SIM without a line number, which makes the app ask for it.
		shadowOf(tm).setLine1Number(line1);
		shadowOf(tm).setSubscriberId("460001234567890");
	}

	/** A message from the number, received into the phone's SMS store. */
	static void smsIn(String from, String body) {
		ContentValues v = new ContentValues();
		v.put("address", from);
		v.put("body", body);
		v.put("type", 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(SMS, v);
	}

	/** The home's Jimao button: the conversations, after their import and the menu that opens by itself. */
	static ActivityController<JimaoThreadActivity> jimao(SecondPanelActivity home) throws Exception {
		click(home, R.id.btnFileMgr);
		Intent it = null;
		// Keeps the last intent handed out, which is the earliest start, since the newest comes
		// first.
		for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) it = i;
		ActivityController<JimaoThreadActivity> c = Robolectric.buildActivity(JimaoThreadActivity.class, it).setup();
		// Leaves time for the import and for the menu that opens by itself.
		settle(1000);
		return c;
	}

	/** The conversations' menu, first item: send. */
	static SendSmsActivity send(JimaoThreadActivity t) throws Exception {
		click(t, R.id.btnFileMgr);
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks)).getChildAt(0).performClick();
		return next(t);
	}

	static String row(Activity a, int i, int id) {
		return ((TextView) ((ListView) a.findViewById(R.id.dataView)).getChildAt(i).findViewById(id)).getText().toString();
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
	}

	/** An SMS-DELIVER PDU from +86 and the number, with a UCS-2 body. */
	static byte[] pdu(String from, String body) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// SMS-DELIVER layout (3GPP TS 23.040): SMSC length 0, first octet 4, then the originating
		// address length in digits ("86" plus the number) and type 0x91, international.
		o.write(new byte[] { 0, 4, (byte) (from.length() + 2), (byte) 0x91 });
		String d = "86" + from + "F";
		// The digits go in swapped semi-octets, with "F" padding an odd count. "8613900000002F"
		// has 14 chars and gives 7 bytes, the first being 0x68.
		for (int i = 0; i + 1 < d.length(); i += 2) o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
		byte[] ud = body.getBytes("UTF-16BE");
		// PID 0, DCS 8 for UCS-2, seven timestamp octets, then the body length in bytes. That
		// length fits one byte only up to 255.
		o.write(new byte[] { 0, 8, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) ud.length });
		o.write(ud);
		return o.toByteArray();
	}

	@Test
	public void sendsCodedPartsToANumberAndToASecretContact() throws Exception {
		SecondPanelActivity home = home();
		phone(ME);
		Contact pal = new Contact();
		pal.setId("9");
		pal.setDisplayName("Pal");
		pal.addPhone(new Phone("13900000003", "2"));
		// The secret contact's number differs from PAL, so the destination check below shows that
		// the contact was used.
		PrivateDB.GetDB(home).saveContact("tester", pal);
		ActivityController<JimaoThreadActivity> list = jimao(home);
		SendSmsActivity send = send(list.get());
		click(send, R.id.btnSent);
		assertEquals(send.getString(R.string.strInvalidNumber), ShadowToast.getTextOfLatestToast());
		type(send, R.id.edtSMSTo, PAL);
		click(send, R.id.btnSent);
		assertEquals(send.getString(R.string.strSmsEmpty), ShadowToast.getTextOfLatestToast());
		// 100 characters go out in two parts, of 68 and 32.
		String text = "密信测试".repeat(25);
		type(send, R.id.edtContent, text);
		click(send, R.id.btnSent);
		assertTrue(send.isFinishing());
		SmsManager sm = SmsManager.getDefault();
		// Each part is encrypted on its own with the destination number and framed by "^". The
		// last part sent is the 32-character tail.
		assertEquals("^" + DesUtils.encryptStringXor(text.substring(68), PAL) + "^", shadowOf(sm).getLastSentTextMessageParams().getText());

		send = send(list.get());
		click(send, R.id.btnSecret);
		ChooseEncContactActivity choose = next(send);
		((ListView) choose.findViewById(R.id.dataView)).performItemClick(null, 0, 0);
		// The chooser's result is passed back to the send screen by hand.
		shadowOf(send).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		type(send, R.id.edtContent, text);
		click(send, R.id.btnSent);
		assertEquals("13900000003", shadowOf(sm).getLastSentTextMessageParams().getDestinationAddress());

		// Pausing and resuming reloads the conversations.
		list.pause().resume();
		settle(50);
		// The row order is not fixed, so the rows are compared as a set. Each count is 2 because
		// each text went out in two parts.
		assertEquals(new HashSet<String>(Arrays.asList(PAL + "(2)", "Pal(2)")),
				new HashSet<String>(Arrays.asList(row(list.get(), 0, R.id.jimaoFrom), row(list.get(), 1, R.id.jimaoFrom))));
		// Both conversations carry the same text, so either row shows the same preview: the first
		// 10 characters and "...".
		assertEquals(text.substring(0, 10) + "...", row(list.get(), 1, R.id.jimaoBody));
	}

	@Test
	public void asksOwnNumberThenImportsSecretSmsFromThePhone() throws Exception {
		SecondPanelActivity home = home();
		phone(null);
		// The sender has a "+86" prefix, yet the conversation below is grouped under the bare
		// number.
		smsIn("+86" + PAL, "^" + DesUtils.encryptStringXor(TEXT, ME) + "^");
		smsIn(PAL, "plain text");
		JimaoThreadActivity list = jimao(home).get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.inputName)).setText(ME);
		ok();
		assertEquals(ME, PrivateDB.GetDB(null).getNativePhoneNumber());
		assertEquals(0, ((ListView) list.findViewById(R.id.dataView)).getCount());
		// The next start imports the secret message and leaves the plain one.
		click(list, R.id.btnEncCmd);
		list = jimao((SecondPanelActivity) next(list)).get();
		assertEquals(PAL + "(1)", row(list, 0, R.id.jimaoFrom));
		assertEquals(TEXT, row(list, 0, R.id.jimaoBody));
		// Only the plain message remains in the phone's store; the secret one was taken out.
		assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().query(SMS, null, null, null, null).getCount());
	}

	@Test
	public void conversationReadsDecodedAndDeletes() throws Exception {
		SecondPanelActivity home = home();
		phone(ME);
		smsIn(PAL, "^" + DesUtils.encryptStringXor(TEXT, ME) + "^");
		JimaoThreadActivity list = jimao(home).get();
		((ListView) list.findViewById(R.id.dataView)).performItemClick(null, 0, 0);
		JimaoActivity conv = next(list);
		settle(50);
		assertEquals(TEXT, row(conv, 0, R.id.jimaoBody));
		RoboMenuItem del = new RoboMenuItem(R.id.delsms_item);
		// Called directly with the delete item. With no row checked, the user is asked to choose
		// one.
		conv.onContextItemSelected(del);
		assertEquals(conv.getString(R.string.strChooseItem), ShadowToast.getTextOfLatestToast());
		((CheckBox) ((ListView) conv.findViewById(R.id.dataView)).getChildAt(0).findViewById(R.id.jimaoChecked)).performClick();
		conv.onContextItemSelected(del);
		ok();
		assertEquals(0, ((ListView) conv.findViewById(R.id.dataView)).getCount());
	}

	@Test
	public void incomingSecretSmsPopsUpAndReadsDecoded() throws Exception {
		SecondPanelActivity home = home();
		phone(ME);
		// The broadcast carries its PDUs the way the radio delivers them. A secret message opens
		// the popup.
		home.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu(PAL, "^" + DesUtils.encryptStringXor(TEXT, ME) + "^") }));
		settle(100);
		JimaoShowActivity show = next(home);
		ok();
		assertTrue(show.isFinishing());
		JimaoThreadActivity list = jimao(home).get();
		assertEquals(PAL + "(1)", row(list, 0, R.id.jimaoFrom));
		assertEquals(TEXT, row(list, 0, R.id.jimaoBody));
	}
}
