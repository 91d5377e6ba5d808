/*
 * Checks the status line, logo and backup switch the panel shows for each state: no game, game
 * without data, no patch served, ready, newer patch, and maintenance or new versions. Served
 * version files carry Last-Modified 0, while the patch is dated a day back. Tests wait on the
 * status text because it is filled in after launch.
 */
package com.sellaro.bdmpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The status that the panel shows, and its backup switch. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
	/**
	 * A day in milliseconds; InstallTest dates its patch with it too.
	 */
	static final long DAY = 86400000L;
	@Rule
	public final Phone phone = new Phone();

	/**
	 * Writes the two served files: the version document with newVersion, and the maintenance flag.
	 */
	private void serveVersions(String newVersion, boolean maintenance) throws Exception {
		phone.serve("krz-m-dn.blackdesertm.com", "client_version.xml",
				("<root><Pack NewVersion=\"" + newVersion + "\"/></root>").getBytes(), 0);
		phone.serve("game.blackdesertm.com", "api/Maintenance",
				("{\"isMaintenance\":" + maintenance + ",\"isGameMaintenance\":false}").getBytes(), 0);
	}

	private int logo() {
		// Tells the shown logo by the drawable resource it was created from.
		return shadowOf(((ImageView) phone.find(R.id.app_logo)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void missingGameIsARedWarning() {
		phone.launchRegistered();
		TextView status = phone.find(R.id.status_message);
		String warning = phone.context.getString(R.string.game_required);
		assertTrue(status.getText().toString().endsWith(warning));
		// The warning text carries a foreground colour span, checked on its first span.
		ForegroundColorSpan[] spans = ((Spanned) status.getText()).getSpans(0, status.length(), ForegroundColorSpan.class);
		assertEquals(0xFFFF3232, spans[0].getForegroundColor());
		// Without the game, install stays disabled.
		assertFalse(phone.find(R.id.install_image).isEnabled());
	}

	@Test
	public void missingGameDataAsksToStartTheGame() throws Exception {
		// The game is installed without data, so the status asks for the game to be started first.
		phone.installGame(Phone.KOREAN, "1.0", false);
		phone.launchRegistered();
		assertTrue(phone.status().endsWith(phone.context.getString(R.string.patch_required)));
	}

	@Test
	public void noPatchOnTheServerIsABrokenLink() throws Exception {
		phone.installGame(Phone.KOREAN, "1.0", true);
		phone.launchRegistered();
		// The game and its data are present but no patch zip is served, so the status reports a
		// broken link.
		phone.runUntil(() -> phone.status().equals(phone.context.getString(R.string.broken_link)));
	}

	@Test
	public void readyShowsTheDateAndAnOlderStoredDateShowsTheUpdate() throws Exception {
		phone.installGame(Phone.KOREAN, "1.0", true);
		serveVersions("7", false);
		phone.servePatch("korean", Phone.zip("pad00189.paz", "x"), System.currentTimeMillis() - DAY);
		// Stored values match the served version 7 and the installed 1.0, so the status is ready
		// and the backup switch stays off.
		phone.prefs.edit().putString("patchVersion_korean", "7").putString("versionName_korean", "1.0").apply();
		phone.launchRegistered();
		phone.runUntil(() -> phone.status().startsWith("Last update"));
		assertTrue(phone.status().endsWith(phone.context.getString(R.string.install_ready)));
		assertEquals(R.drawable.blackdesertlogo, logo());
		phone.run(() -> false, 300);
		assertFalse(((Switch) phone.find(R.id.backup_switch)).isChecked());

		// The stored patch date is two days back, older than the served patch at one day back.
		// Tapping the logo checks again, shows "A new patch is out" and swaps the logo.
		phone.prefs.edit().putLong("lastModified_korean", System.currentTimeMillis() - 2 * DAY).apply();
		phone.find(R.id.app_logo).performClick();
		phone.runUntil(() -> phone.status().startsWith("A new patch is out"));
		assertEquals(R.drawable.englishupdate, logo());
	}

	@Test
	public void maintenanceAndNewVersionsTurnOnTheBackup() throws Exception {
		// The installed 2.0 differs from the stored 1.0 and maintenance is on, so the status shows
		// maintenance and the backup switch turns on.
		phone.installGame(Phone.KOREAN, "2.0", true);
		serveVersions("8", true);
		phone.servePatch("korean", Phone.zip("pad00189.paz", "x"), System.currentTimeMillis() - DAY);
		phone.prefs.edit().putString("patchVersion_korean", "8").putString("versionName_korean", "1.0").apply();
		phone.launchRegistered();
		phone.runUntil(() -> phone.status().endsWith(phone.context.getString(R.string.game_maintenance)));
		assertTrue(((Switch) phone.find(R.id.backup_switch)).isChecked());

		// Now only the patch version differs, 7 stored against 8 served. With the switch turned
		// off by hand, tapping the logo checks again and turns it back on.
		phone.prefs.edit().putString("patchVersion_korean", "7").putString("versionName_korean", "2.0").apply();
		((Switch) phone.find(R.id.backup_switch)).setChecked(false);
		phone.find(R.id.app_logo).performClick();
		phone.runUntil(() -> ((Switch) phone.find(R.id.backup_switch)).isChecked());
	}
}
