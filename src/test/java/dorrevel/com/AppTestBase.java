package dorrevel.com;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import dorrevel.stubs.ContactsStandIn;
import dorrevel.stubs.MediaStandIn;
import dorrevel.stubs.SmsStandIn;

/** Starts each test on a fresh install and drives the app's screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Runs before every test and is also called mid-test to simulate a restart. The field names
	 * must match the app's statics: a renamed field makes getDeclaredField throw.
	 */
	@Before
	public void freshInstall() throws Exception {
		// The app keeps its database, settings and contact API in statics: a new install has none.
		for (Object[] f : new Object[][] { { PrivateDB.class, "ENC_DB" }, { SettingInfo.class, "INSTANCE" },
				{ dorrevel.com.contact.contactapi.ContactAPI.class, "api" } }) {
			Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			// The target is null because the fields are static.
			field.set(null, null);
		}
		// The phone's contacts, SMS and media store.
		ContactsStandIn.install();
		// One provider serves all three authorities, which are separated by semicolons.
		Robolectric.setupContentProvider(SmsStandIn.class, "sms;mms;mms-sms");
		Robolectric.setupContentProvider(MediaStandIn.class, "media");
	}

	/** Runs the main looper and lets background tasks finish, for about the given time. */
	protected static void settle(long ms) {
		// Uses wall-clock time because background tasks run on real threads. Idling between sleeps
		// delivers what they post to the main thread. With ms 0 the loop still runs once.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		} while (System.currentTimeMillis() < end);
		// Delivers anything posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that was started last, as Android would; earlier starts are dropped. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) throws Exception {
		// Robolectric hands out the newest start first.
		Intent it = shadowOf(from).getNextStartedActivity();
		// Drains the older starts so a later call cannot pick up a stale one. There must have been
		// at least one start, or it is null and the next line throws.
		while (shadowOf(from).getNextStartedActivity() != null) { }
		// The activity is built with the started intent so that it receives the extras.
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(it.getComponent().getClassName()), it).setup().get();
	}

	protected static void type(Activity a, int id, String text) {
		EditText e = (EditText) a.findViewById(id);
		// Focus is set on both the view and the activity's shadow, so code that reads
		// getCurrentFocus sees this field.
		e.requestFocus();
		shadowOf(a).setCurrentFocus(e);
		e.setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		// Runs what the click posted before returning.
		ShadowLooper.idleMainLooper();
	}

	/** Creates a user through the new-user screen, as the login's new-user button does. */
	protected static void createUser(String name, String pwd) throws Exception {
		createUser(name, pwd, "");
	}

	/** The same, with a dial-login number. */
	protected static void createUser(String name, String pwd, String dialNum) throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent it = new Intent().putExtra("StartFrom", 0);
		NewUserActivity a = Robolectric.buildActivity(NewUserActivity.class, it).setup().get();
		type(a, R.id.editUserName, name);
		type(a, R.id.editPassword, pwd);
		type(a, R.id.editAckPassword, pwd);
		type(a, R.id.edtDialNum, dialNum);
		click(a, R.id.btnOK);
	}

	/** Opens the login through the launcher and logs in; returns the login screen. */
	protected static LoginActivity login(String name, String pwd) throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Skips the intro pages, as in the start test.
		PrivateDB.GetDB(splash).saveOneUserSetting("AllUser", "ShowIntroductionOnce", "0");
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		LoginActivity login = next(splash);
		type(login, R.id.editUserName, name);
		type(login, R.id.editPassword, pwd);
		click(login, R.id.btnLogin);
		return login;
	}

	/** Opens an entry of the home's grid in the mode of the given bar button (btnEncCmd or btnDecCmd). */
	protected static <T extends Activity> T openKind(SecondPanelActivity home, int mode, int position) throws Exception {
		// The bar button first switches what the grid's entries open.
		click(home, mode);
		settle(300);
		((GridView) home.findViewById(R.id.cmdView)).performItemClick(null, position, position);
		return next(home);
	}

	/** Waits, for at most 15 s, until the progress dialog of the job last started has closed. */
	protected static void waitForJob() {
		// Runs the looper once so that a dialog the job has just posted is shown.
		settle(0);
		Dialog progress = null;
		// The last progress dialog shown wins. If none was shown, progress stays null and the loop
		// throws.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog) progress = d;
		// 300 rounds of 50 ms give the limit of about 15 s.
		for (int i = 0; i < 300 && progress.isShowing(); i++)
			settle(50);
		assertFalse(progress.isShowing());
	}

	/** A new user, logged in: returns the home that the login opened. */
	protected static SecondPanelActivity home() throws Exception {
		createUser("tester", "secret1");
		return next(login("tester", "secret1"));
	}
}
