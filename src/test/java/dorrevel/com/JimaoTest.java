package dorrevel.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class JimaoTest extends AppTestBase {
	static final String ME = "13800000001", PAL = "13900000002", TEXT = "今晚八点见";

	static void phone(String line1) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number(line1);
		shadowOf(tm).setSubscriberId("460001234567890");
	}

	static JimaoThreadActivity jimao(SecondPanelActivity home) throws Exception {
		click(home, R.id.btnFileMgr);
		JimaoThreadActivity t = next(home);
		settle(1000);
		return t;
	}

	static String row(android.app.Activity a, int i, int id) {
		return ((TextView) ((ListView) a.findViewById(R.id.dataView)).getChildAt(i).findViewById(id)).getText().toString();
	}

	/** An SMS-DELIVER PDU from +86 and the number, with a UCS-2 body. */
	static byte[] pdu(String from, String body) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[] { 0, 4, (byte) (from.length() + 2), (byte) 0x91 });
		String d = "86" + from + "F";
		for (int i = 0; i + 1 < d.length(); i += 2) o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
		byte[] ud = body.getBytes("UTF-16BE");
		o.write(new byte[] { 0, 8, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) ud.length });
		o.write(ud);
		return o.toByteArray();
	}

	@Test
	public void incomingSecretSmsPopsUpAndReadsDecoded() throws Exception {
		SecondPanelActivity home = home();
		phone(ME);
		home.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu(PAL, "^" + DesUtils.encryptStringXor(TEXT, ME) + "^") }));
		settle(100);
		JimaoShowActivity show = next(home);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		assertTrue(show.isFinishing());
		JimaoThreadActivity list = jimao(home);
		assertEquals(PAL + "(1)", row(list, 0, R.id.jimaoFrom));
		assertEquals(TEXT, row(list, 0, R.id.jimaoBody));
	}
}
