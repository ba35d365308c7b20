package dorrevel.com;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class TrialTest extends AppTestBase {

	private static SettingItem used(long firstDaysAgo, long lastDaysAgo) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		SettingItem si = new SettingItem();
		// Long arithmetic; at 31 days, days × 86400000 is past the int range.
		si.FirstUseTime = DesUtils.encStrEx(sdf.format(new Date(now - firstDaysAgo * 86400000L)));
		si.LastUseTime = DesUtils.encStrEx(sdf.format(new Date(now - lastDaysAgo * 86400000L)));
		si.FirstUseTimeExist = si.LastUseTimeExist = true;
		return si;
	}

	@Test
	public void thirtyDayTrial() {
		SettingItem fresh = new SettingItem();
		assertFalse(SettingInfo.isExipred(30, fresh));
		// With no recorded use, the whole 30 days are left.
		assertEquals(30, fresh.AvailDays);

		SettingItem within = used(10, 0);
		assertFalse(SettingInfo.isExipred(30, within));
		// 10 days used of 30 leaves 20.
		assertEquals(20, within.AvailDays);

		// Day 25 of 30 falls in the reminder days.
		SettingItem reminded = used(25, 1);
		assertFalse(SettingInfo.isExipred(30, reminded));
		assertTrue(reminded.ReachRemindDay);

		assertTrue(SettingInfo.isExipred(30, used(31, 0)));
		// A clock set back gives no days back, and the login's expiry mark stays.
		assertTrue(SettingInfo.isExipred(30, used(5, -40)));
		// Here the last use comes before the first use, and that counts as expired.
		assertTrue(SettingInfo.isExipred(30, used(5, 6)));
	}
}
