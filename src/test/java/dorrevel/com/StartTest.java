package dorrevel.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void newInstallShowsIntroThenHome() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ViewFlipper vf = (ViewFlipper) splash.findViewById(R.id.viewFipper01);
		assertFalse(splash.isFinishing());
		// Five taps reach the last intro page.
		for (int i = 0; i < 5; i++) vf.performClick();
		assertEquals(R.id.linearlayout6, vf.getCurrentView().getId());
		long t = SystemClock.uptimeMillis();
		// A touch near the bottom-right corner of the last page, at 95% across and 98% down, goes
		// on to the home.
		vf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vf.getWidth() * 0.95f, vf.getHeight() * 0.98f, 0));
		SecondPanelActivity home = next(splash);
		assertEquals(6, ((GridView) home.findViewById(R.id.cmdView)).getAdapter().getCount());
		// The intro shows once: the next start goes straight on.
		assertNotNull(shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity());
	}

	@Test
	public void createUserChecksItsFields() throws Exception {
		createUser("ab", "secret1");
		createUser("tester", "12345");
		// A two-letter name and a five-character password are both refused, so no user is stored.
		assertTrue(PrivateDB.GetDB(null).isUserTblEmpty());
		createUser("tester", "secret1", "5551");
		assertEquals("secret1", SettingInfo.getDecryptedPwd(PrivateDB.GetDB(null).getUserPassword("tester")));
		// a dial-login number is one user's, whoever logged in last
		login("tester", "secret1");
		createUser("other", "secret2", "5551");
		// 5551 already belongs to tester, who logged in last, so other is refused.
		assertFalse(PrivateDB.GetDB(null).isUserExist("other"));
	}

	@Test
	public void loginRefusesWrongPasswordAndOpensHome() throws Exception {
		createUser("tester", "secret1");
		LoginActivity bad = login("tester", "wrong99");
		assertNull(shadowOf(bad).getNextStartedActivity());
		assertNotNull(((android.widget.EditText) bad.findViewById(R.id.editPassword)).getError());
		LoginActivity good = login("tester", "secret1");
		assertTrue(next(good) instanceof SecondPanelActivity);
		assertEquals("tester", SettingInfo.getInstance().UserName);
	}
}
