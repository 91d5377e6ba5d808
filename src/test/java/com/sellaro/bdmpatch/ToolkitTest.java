/*
 * Robolectric tests of the drawer's Toolkit and Donations groups, driven through the Phone rule by
 * menu(group, child) taps after the Korean game is installed and the app launched. They check four
 * things: that boss alerts add and remove each region's weekly alarms, that UpdateReceiver turns a
 * boss action into a notification, that customizations copy out and back, and that the Abyss log
 * dialog filters lines. The donation taps are read back from the static launchedFlows list of the
 * BillingClient stub, which outlives each test and so is cleared first.
 */
package com.sellaro.bdmpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.menu.DrawerMenuItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The Toolkit and Donations menus. */
@RunWith(RobolectricTestRunner.class)
public class ToolkitTest {
	/**
	 * JUnit builds a new test-class instance for each test method, so every test gets its own
	 * Phone rule.
	 */
	@Rule
	public final Phone phone = new Phone();

	/**
	 * Runs before every test; the Taiwan test installs and launches again on top of this Korean
	 * setup.
	 */
	@Before
	public void game() throws Exception {
		phone.installGame(Phone.KOREAN, "1.0", true);
		phone.launchRegistered();
	}

	/**
	 * Reads the title of group 1, child 0, the same item that menu(1, 0) taps, so its label can be
	 * checked after a toggle.
	 */
	private String bossItem() {
		ExpandableListView menu = phone.find(R.id.navigation_menu);
		return ((DrawerMenuItem) menu.getExpandableListAdapter().getChild(1, 0)).getTitle();
	}

	@Test
	public void bossAlertsToggleTheRegionsWeeklyAlarms() {
		ShadowAlarmManager alarms = shadowOf(phone.context.getSystemService(AlarmManager.class));
		// Launching may already have scheduled alarms, so the counts below are compared with this
		// baseline rather than with zero.
		int before = alarms.getScheduledAlarms().size();
		phone.menu(1, 0);
		assertTrue(phone.prefs.getBoolean("worldboss_notify_korean", false));
		// Turning alerts on for the Korean region adds exactly 14 alarms to the baseline.
		assertEquals(before + 14, alarms.getScheduledAlarms().size());
		phone.openDrawer();
		assertEquals(phone.context.getString(R.string.menu_boss_spawns_disable), bossItem());

		phone.menu(1, 0);
		assertFalse(phone.prefs.getBoolean("worldboss_notify_korean", true));
		// The second tap removes all 14 again.
		assertEquals(before, alarms.getScheduledAlarms().size());
	}

	@Test
	public void taiwanBossAlertsAreAllAtEightPmTaipeiTime() throws Exception {
		phone.installGame(Phone.TAIWAN, "1.0", true);
		phone.launchRegistered();
		// Group 0, entry 1 is tapped before the toggle; the assertion below shows the toggle then
		// writes the Taiwan key.
		phone.menu(0, 1);
		phone.menu(1, 0);
		assertTrue(phone.prefs.getBoolean("worldboss_notify_taiwan", false));
		List<ShadowAlarmManager.ScheduledAlarm> weekly = new ArrayList<>();
		// 1000*60*60*24*7 is 604,800,000 ms, one week, so only alarms that repeat weekly are
		// counted.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(phone.context.getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (alarm.interval == 1000 * 60 * 60 * 24 * 7)
				weekly.add(alarm);
		assertEquals(7, weekly.size());
		// Trigger times are read as Taipei wall-clock time; for example, 12:00 UTC reads as hour
		// 20 in Taipei, which is UTC+8.
		Calendar taipei = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
		for (ShadowAlarmManager.ScheduledAlarm alarm : weekly) {
			taipei.setTimeInMillis(alarm.triggerAtTime);
			assertEquals(20, taipei.get(Calendar.HOUR_OF_DAY));
		}
	}

	@Test
	public void bossAlarmShowsTheBossNotificationAndUnknownNamesTheFirst() {
		NotificationManager manager = phone.context.getSystemService(NotificationManager.class);
		// The boss name is the part of the action after "bdmpatch.worldboss.", and the title and
		// text are built from it.
		new UpdateReceiver().onReceive(phone.context, new Intent("bdmpatch.worldboss.Karanda"));
		Notification karanda = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Karanda spawns now", karanda.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Karanda, Queen of the Harpies has appeared!", karanda.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.mipmap.btn_donations, karanda.getSmallIcon().getResId());

		// Clears Karanda's notification so that get(0) below is the one posted for the second
		// action.
		manager.cancelAll();
		// A name with no boss entry still gets a title built from it, with the btn_calpheon icon.
		new UpdateReceiver().onReceive(phone.context, new Intent("bdmpatch.worldboss.Unknown"));
		Notification unknown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Unknown spawns now", unknown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.mipmap.btn_calpheon, unknown.getSmallIcon().getResId());
	}

	@Test
	public void customizationsExportAndImport() throws Exception {
		File game = new File("/data/data/" + Phone.KOREAN + "/files/res/customization/face.customize");
		Phone.write(game, "face");
		File backup = new File(phone.activity.getFilesDir(), "backup/face.customize");
		// The export finishes after menu() returns, so the test runs until the backup file
		// appears.
		phone.menu(1, 1);
		phone.runUntil(backup::exists);
		assertEquals("face", Phone.read(backup));

		// The game copy is deleted so that its reappearance proves the import wrote it.
		game.delete();
		phone.menu(1, 2);
		phone.runUntil(game::exists);
		assertEquals("face", Phone.read(game));
	}

	@Test
	public void abyssLogsShowTheAbyssLines() throws Exception {
		// Of the two lines written to the file named by LOGCAT_FILE, only the Abyss-tagged one is
		// expected in the dialog.
		Phone.write(new File(System.getenv("LOGCAT_FILE")), "I/Abyss( 1): patch loaded\nI/Other( 2): not this\n");
		phone.menu(1, 3);
		assertEquals("I/Abyss( 1): patch loaded\n", ((TextView) phone.find(R.id.log_message)).getText().toString());
		phone.click(R.id.button_dismiss);
	}

	@Test
	public void donationsStartTheBillingFlowUnpaid() {
		// Cleared so that indexes 0 and 1 below match the two taps in order.
		BillingClient.launchedFlows.clear();
		phone.menu(2, 0);
		phone.menu(2, 1);
		BillingFlowParams fiver = BillingClient.launchedFlows.get(1);
		assertEquals("donate_dollar", BillingClient.launchedFlows.get(0).getSku());
		assertEquals("donate_fiver", fiver.getSku());
		assertEquals("inapp", fiver.getSkuType());
	}
}
