package dorrevel.com.locker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import dorrevel.com.AppTestBase;
import dorrevel.com.DesUtils;
import dorrevel.com.PackageActivity;
import dorrevel.com.PrivateDB;
import dorrevel.com.R;
import dorrevel.com.SecondPanelActivity;

public class AppLockTest extends AppTestBase {
	static final String NOTES = "com.example.notes";
	Application app;

	@Before
	public void phone() throws Exception {
		Field f = LockUtils.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		app = RuntimeEnvironment.getApplication();
		install(NOTES, 0);
		install("com.example.clock", ApplicationInfo.FLAG_SYSTEM);
	}

	void install(String pkg, int flags) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	/** Logged in, the home's app-lock button: the app list. */
	PackageActivity appList() throws Exception {
		SecondPanelActivity home = home();
		click(home, R.id.btnAppLock);
		return next(home);
	}

	View row(PackageActivity pa, int pos) {
		ListView lv = (ListView) pa.findViewById(R.id.dataView);
		return lv.getAdapter().getView(pos, null, lv);
	}

	ServiceController<AppVaultService> startService() {
		Intent it = shadowOf(app).getNextStartedService();
		return Robolectric.buildService(AppVaultService.class, it).create().startCommand(0, 1);
	}

	@Test
	public void listsAppsAndStoresLock() throws Exception {
		PackageActivity pa = appList();
		// The unlock-password reminder greets the list.
		assertEquals(pa.getString(R.string.strSetUnlockPwdMsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ListView lv = (ListView) pa.findViewById(R.id.dataView);
		assertEquals(4, lv.getAdapter().getCount());
		assertEquals(pa.getString(R.string.strPersonalApp), ((TextView) row(pa, 0)).getText().toString());
		assertEquals(NOTES, ((TextView) row(pa, 1).findViewById(R.id.packageName)).getText().toString());
		assertEquals("com.example.clock", ((TextView) row(pa, 3).findViewById(R.id.packageName)).getText().toString());
		row(pa, 1).findViewById(R.id.appLock).performClick();
		settle(300);
		assertEquals(Arrays.asList(NOTES), Arrays.asList(PrivateDB.GetDB(null).getAppList("tester", 1)));
	}

	@Test
	public void hideNeedsRoot() throws Exception {
		PackageActivity pa = appList();
		row(pa, 1).findViewById(R.id.appHide).performClick();
		settle(300);
		assertEquals(pa.getString(R.string.strPleaseRoot), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The apps in front, top first, as the phone's task list shows them. */
	void front(String... pkgs) {
		ActivityManager.RunningTaskInfo[] ts = new ActivityManager.RunningTaskInfo[pkgs.length];
		for (int i = 0; i < pkgs.length; i++) {
			ts[i] = new ActivityManager.RunningTaskInfo();
			ts[i].topActivity = ts[i].baseActivity = new ComponentName(pkgs[i], pkgs[i] + ".Main");
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(ts));
	}

	/** The activity that the monitor thread starts within the given time, or null. */
	Intent started(long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			Intent it = shadowOf(app).getNextStartedActivity();
			if (it != null) return it;
		}
		return null;
	}

	@Test
	public void lockedAppInFrontAsksPassword() throws Exception {
		PackageActivity pa = appList();
		row(pa, 1).findViewById(R.id.appLock).performClick();
		settle(300);
		while (shadowOf(app).getNextStartedActivity() != null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServiceController<AppVaultService> sc = startService();
		try {
			front(NOTES);
			Intent it = started(3000);
			assertEquals(LockScrActivity.class.getName(), it.getComponent().getClassName());
			LockScrActivity lock = Robolectric.buildActivity(LockScrActivity.class, it).setup().get();
			front(app.getPackageName(), NOTES);
			EditText pwd = (EditText) lock.findViewById(R.id.editUnlockPwd);
			click(lock, R.id.btnUnlock);
			assertEquals(lock.getString(R.string.strUnlockPwdEmpty), pwd.getError().toString());
			type(lock, R.id.editUnlockPwd, "wrong99");
			click(lock, R.id.btnUnlock);
			assertEquals(lock.getString(R.string.strUnlockPwdError), pwd.getError().toString());
			assertFalse(lock.isFinishing());
			type(lock, R.id.editUnlockPwd, "secret1");
			click(lock, R.id.btnUnlock);
			assertTrue(lock.isFinishing());
			front(NOTES);
			assertNull(started(1500));
			// Once another app has been in front, the locked app asks again.
			front("com.example.clock");
			assertNull(started(1000));
			front(NOTES);
			assertNotNull(it = started(3000));
			// The own unlock password, as ConfigActivity saves it, takes the login password's place.
			PrivateDB.GetDB(null).saveOneUserSetting("tester", "UseSelfUnlockPwd", "1");
			PrivateDB.GetDB(null).saveOneUserSetting("tester", "SelfUnlockPwd", DesUtils.encStrEx("unlock9"));
			lock = Robolectric.buildActivity(LockScrActivity.class, it).setup().get();
			type(lock, R.id.editUnlockPwd, "secret1");
			click(lock, R.id.btnUnlock);
			assertFalse(lock.isFinishing());
			type(lock, R.id.editUnlockPwd, "unlock9");
			click(lock, R.id.btnUnlock);
			assertTrue(lock.isFinishing());
		} finally {
			sc.destroy();
		}
	}

	@Test
	public void ongoingNotificationUnlessHidden() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceController<AppVaultService> sc = startService();
		Notification n = shadowOf(nm).getNotification(R.string.service_running);
		assertEquals(app.getString(R.string.service_running), n.tickerText.toString());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Told to hide, the service removes the icon and starts again without it.
		LockConfig.saveConfig(app, true);
		sc.destroy();
		assertNull(shadowOf(nm).getNotification(R.string.service_running));
		sc = startService();
		assertNull(shadowOf(nm).getNotification(R.string.service_running));
		sc.destroy();
		// stopped as soon as it starts, before its work thread has its looper (a race: tried a few times)
		for (int i = 0; i < 5; i++) {
			LockUtils.getInstance(app).start();
			LockUtils.getInstance(app).stop();
		}
	}

	@Test
	public void trialReminderTellsDaysLeft() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceController<AppVaultService> sc = startService();
		sc.get().TrialExpireNotification(12);
		sc.destroy();
		Notification n = shadowOf(nm).getNotification(R.string.trial_expire_tip);
		assertEquals(String.format(app.getString(R.string.trial_expire_tip), 12), n.tickerText.toString());
		assertEquals(12, n.number);
	}
}
