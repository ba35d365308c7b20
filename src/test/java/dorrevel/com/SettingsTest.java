package dorrevel.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import dorrevel.stubs.StandInServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings, licence, password recovery, help, update check and run log, against the stand-in server. */
public class SettingsTest extends AppTestBase {

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		StandInServer.stop();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(300);
	}

	private static void item(Activity a, int position) {
		((GridView) a.findViewById(R.id.cmdView)).performItemClick(null, position, position);
		settle(0);
	}

	private static HelpActivity help() throws Exception {
		SecondPanelActivity home = home();
		settle(1000); // the home's update check answers first
		click(home, R.id.btnExit);
		return next(home);
	}

	/** The trial began the given number of days ago, as the registration file records it. */
	private static void trialBegan(int daysAgo) {
		SettingItem si = new SettingItem();
		si.FirstUseTime = DesUtils.encStrEx(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)));
		si.FirstUseTimeExist = true;
		SettingInfo.saveRegInfo2Xml(si);
	}

	@Test
	public void settingsAreThereAfterLeavingAndComingBack() throws Exception {
		HelpActivity help = help();
		item(help, 0);
		ConfigActivity cfg = next(help);
		((CheckBox) cfg.findViewById(R.id.chkDialLogin)).setChecked(true); // with no number, Yes can't save
		click(cfg, R.id.btnExit);
		ok();
		click(cfg, R.id.btnExit);
		assertFalse(cfg.isFinishing()); // asked again, the edits not dropped
		((CheckBox) cfg.findViewById(R.id.chkDialLogin)).setChecked(false);
		((CheckBox) cfg.findViewById(R.id.chkDefineUnlockPwd)).setChecked(true);
		type(cfg, R.id.edtUnlockPwd, "7777");
		type(cfg, R.id.edtHideSize, "5");
		click(cfg, R.id.btnExit);
		ok();
		assertTrue(cfg.isFinishing());
		item(help, 0);
		cfg = next(help);
		assertTrue(((CheckBox) cfg.findViewById(R.id.chkDefineUnlockPwd)).isChecked());
		assertEquals("7777", ((EditText) cfg.findViewById(R.id.edtUnlockPwd)).getText().toString());
		assertEquals("5", ((EditText) cfg.findViewById(R.id.edtHideSize)).getText().toString());
		// what the login loads for the user
		SettingItem si = new SettingItem();
		PrivateDB.GetDB(cfg).getUserSetting("tester", si);
		assertTrue(si.UseSelfDefinedUnlockPwd);
		assertEquals("7777", si.SelfDefinedUnlockPwd);
		assertEquals(5000000, si.MinFileHideSize);
	}

	/** Dials a number as the phone app would; returns the number that the call goes on with. */
	private static String dial(Activity a, String number) {
		String[] placed = { "unanswered" };
		a.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
				null, new BroadcastReceiver() {
					public void onReceive(Context c, Intent i) { placed[0] = getResultData(); }
				}, null, Activity.RESULT_OK, number, null);
		settle(0);
		return placed[0];
	}

	@Test
	public void dialledNumbersOpenTheHiddenAppAndLogUsersIn() throws Exception {
		HelpActivity help = help();
		item(help, 0);
		ConfigActivity cfg = next(help);
		((CheckBox) cfg.findViewById(R.id.chkHideIcon)).setChecked(true);
		type(cfg, R.id.edtHidePassword, "#*1234");
		((CheckBox) cfg.findViewById(R.id.chkDialLogin)).setChecked(true);
		type(cfg, R.id.edtDialLoginNum, "5551");
		click(cfg, R.id.btnExit);
		ok();
		createUser("other", "secret2", "5552");
		PackageManager pm = help.getPackageManager();
		ComponentName splash = new ComponentName(help, SplashActivity.class);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(splash));
		while (shadowOf(help).getNextStartedActivity() != null) { }

		assertEquals("5553", dial(help, "5553"));
		assertNull(shadowOf(help).getNextStartedActivity());

		assertNull(dial(help, "#*1234"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(splash));
		SplashActivity opened = next(help);
		assertTrue(next(opened) instanceof LoginActivity);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(splash));

		assertNull(dial(help, "5552"));
		assertTrue(next(next(next(help))) instanceof SecondPanelActivity);
		assertEquals("other", SettingInfo.getInstance().UserName);
	}

	@Test
	public void expiredTrialStaysClosedWhenTheLicenceServerRefuses() throws Exception {
		createUser("tester", "secret1");
		trialBegan(31);
		LicenseActivity lic = next(login("tester", "secret1"));
		click(lic, R.id.btnContinueTry);
		settle(1000);
		assertEquals(lic.getString(R.string.strRegErrorEx), toast());
		assertNull(shadowOf(lic).getNextStartedActivity());
		assertFalse(lic.isFinishing());
		assertTrue(lic.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(next(login("tester", "secret1")) instanceof LicenseActivity);
	}

	@Test
	public void reminderDaysContinueToTheLoginOnceADay() throws Exception {
		createUser("tester", "secret1");
		trialBegan(25);
		LicenseActivity lic = next(login("tester", "secret1"));
		click(lic, R.id.btnContinueTry);
		LoginActivity login = next(lic);
		type(login, R.id.editUserName, "tester");
		type(login, R.id.editPassword, "secret1");
		click(login, R.id.btnLogin);
		assertTrue(next(login) instanceof SecondPanelActivity);
		assertTrue(next(login("tester", "secret1")) instanceof SecondPanelActivity);
	}

	@Test
	public void recoveryDataSavedIsFoundByALaterRecover() throws Exception {
		createUser("tester", "secret1");
		createUser("other", "secret2");
		LoginActivity login = login("tester", "forgot1");
		click(login, R.id.btnGetbackPwd);
		GetbackPwdActivity g = next(login);
		type(g, R.id.edtEmail, "tester@example.com");
		type(g, R.id.edtUserName, "tester");
		type(g, R.id.edtPwdTip, "first pet");
		click(g, R.id.btnGetbackSetting);
		settle(1000);
		assertEquals(g.getString(R.string.strPwdSaved), toast());
		click(g, R.id.btnGetbackSetting);
		settle(1000);
		assertEquals(g.getString(R.string.strPwdSavedAlready), toast());
		type(g, R.id.edtEmail1, "tester@example.com");
		type(g, R.id.edtUserName1, "tester");
		click(g, R.id.btnGetBack);
		settle(1000);
		assertEquals(g.getString(R.string.strPwdGetbacked), toast());
		type(g, R.id.edtUserName1, "other");
		click(g, R.id.btnGetBack);
		settle(1000);
		assertEquals(g.getString(R.string.strPwdNotSaved), toast());
	}

	@Test
	public void helpOpensManualVersionAndUpdate() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HelpActivity help = help();
		item(help, 2);
		HelpManActivity man = next(help);
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) man.findViewById(R.id.webHelp)).getLastLoadedUrl());
		item(help, 3);
		LicenseActivity lic = next(help);
		click(lic, R.id.btnContinueTry);
		assertTrue(lic.isFinishing());
		assertNull(shadowOf(lic).getNextStartedActivity());
		item(help, 4);
		assertTrue(dialogMessage().startsWith(help.getString(R.string.strVersion) + "1.0 1"));
		item(help, 5);
		settle(1000);
		assertTrue(dialogMessage().contains(StandInServer.VERSION));
		// the stand-in's package is not signed like the app: refused and removed
		ok();
		waitForJob();
		assertEquals(help.getString(R.string.strDownFailed), toast());
		File apk = new File(Environment.getExternalStorageDirectory(), "update.apk");
		assertFalse(apk.exists());
		assertNull(shadowOf(help).getNextStartedActivity());
		// one signed like the app goes to the installer
		PackageManager pm = help.getPackageManager();
		PackageInfo same = pm.getPackageArchiveInfo(help.getPackageCodePath(), 0);
		same.signatures = shadowOf(pm).getInternalMutablePackageInfo(help.getPackageName()).signatures = new Signature[] { new Signature("0a0b") };
		shadowOf(pm).setPackageArchiveInfo(apk.getPath(), same);
		item(help, 5);
		settle(1000);
		ok();
		settle(4000);
		assertEquals("application/vnd.android.package-archive", shadowOf(help).getNextStartedActivity().getType());
	}

	@Test
	public void homeSendsItsRunLogAndOffersTheUpdate() throws Exception {
		StandInServer.runLogs.clear();
		SecondPanelActivity home = home();
		settle(1000);
		assertTrue(StandInServer.runLogs.contains("0 U " + Build.VERSION.SDK + " 1.0"));
		assertTrue(dialogMessage().contains(StandInServer.VERSION));
		ok();
		waitForJob(); // the stand-in's package is refused
		assertEquals(home.getString(R.string.strDownFailed), toast());
		click(home, R.id.btnShare);
		Intent sms = shadowOf(home).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(home.getString(R.string.strShare), sms.getStringExtra("sms_body"));
		// a home left before the check answers offers nothing
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(SecondPanelActivity.class).create().get().finish();
		settle(1000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
