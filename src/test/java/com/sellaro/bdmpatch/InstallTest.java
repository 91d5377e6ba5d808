/*
 * Drives patch install and restore for the Korean game from start to finish. Each test has the
 * game installed with three patch files, version 7 served, a patch zip dated a day back and a
 * registered user. It taps install and waits on the status line, then checks the res folder and
 * the stored preferences. The cases are: the owner copied from the meta file, backups named by
 * version, the version entry inside the zip, zip entries that point outside the folder, restore,
 * and sending the files by mail from a long press.
 */
package com.sellaro.bdmpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;

/** Install the patch, and restore the game's own files. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
	/**
	 * RES ends in a slash, so file names can be appended to it directly, as in the chown and owner
	 * calls.
	 */
	private static final String RES = Phone.resDir(Phone.KOREAN);
	/**
	 * The date is cut to whole seconds because Last-Modified carries seconds only; for example
	 * 1234567 ms becomes 1234000 before the day is subtracted. Only then can it equal the stored
	 * lastModified exactly.
	 */
	private static final long PATCH_DATE = System.currentTimeMillis() / 1000 * 1000 - StatusTest.DAY;
	@Rule
	public final Phone phone = new Phone();

	@Before
	public void game() throws Exception {
		// Each patch file holds "game <name>", so reads can tell game content from patched
		// content.
		phone.installGame(Phone.KOREAN, "1.0", true, "pad00189.paz", "pad00279.paz", "pad00313.paz");
		phone.serve("krz-m-dn.blackdesertm.com", "client_version.xml", "<root><Pack NewVersion=\"7\"/></root>".getBytes(), 0);
		// The stored patch version equals the served NewVersion, and the stored versionName equals
		// the installed version. With this pairing, StatusTest sees the backup switch stay off.
		phone.prefs.edit().putString("patchVersion_korean", "7").putString("versionName_korean", "1.0").apply();
	}

	private void launchAndInstall(String... zipEntries) throws Exception {
		phone.servePatch("korean", Phone.zip(zipEntries), PATCH_DATE);
		phone.launchRegistered();
		// Install is tapped only after the status reaches the ready state, "Last update".
		phone.runUntil(() -> phone.status().startsWith("Last update"));
		phone.click(R.id.install_image);
	}

	private String owner(String path) throws Exception {
		PosixFileAttributes attributes = Files.readAttributes(new File(path).toPath(), PosixFileAttributes.class);
		// Formats the owner as "user:group" for direct comparison.
		return attributes.owner().getName() + ":" + attributes.group().getName();
	}

	private void waitForDone() {
		phone.runUntil(() -> phone.status().equals(phone.context.getString(R.string.patch_complete)));
	}

	@Test
	public void installsWithTheOwnerOfTheMetaFileAndStoresDateAndVersion() throws Exception {
		// The meta file gets an owner that differs from the test process's own. The later owner
		// check can then show that the installed files took the meta file's owner.
		new ProcessBuilder("chown", "nobody:nogroup", RES + "pad00000.meta").start().waitFor();
		launchAndInstall("pad00189.paz", "eng 189", "pad00279.paz", "eng 279", "pad00313.paz", "eng 313");
		waitForDone();
		assertEquals("eng 189", Phone.read(new File(RES, "pad00189.paz")));
		assertEquals("eng 313", Phone.read(new File(RES, "pad00313.paz")));
		assertEquals("nobody:nogroup", owner(RES + "pad00279.paz"));
		assertEquals(PATCH_DATE, phone.prefs.getLong("lastModified_korean", 0));
		assertEquals("7", phone.prefs.getString("patchVersion_korean", ""));
		// With the switch off, no backup named after version 1.0 is written.
		assertFalse(new File(RES, "pad00189.paz.1.0").exists());
		// Two parents up from RES is the game's files folder. After the install, others must not
		// be able to write to it.
		assertFalse(Files.getPosixFilePermissions(new File(RES).getParentFile().getParentFile().toPath())
				.contains(PosixFilePermission.OTHERS_WRITE));

		TextView snackbar = phone.find(android.support.design.R.id.snackbar_text);
		assertEquals(phone.context.getString(R.string.complete_snackbar), snackbar.getText().toString());
		// The snackbar action starts the game's Loader and finishes the activity.
		phone.click(android.support.design.R.id.snackbar_action);
		Intent started = shadowOf(phone.context).getNextStartedActivity();
		assertEquals("com.pearlabyss.blackdesertm.Loader", started.getComponent().getClassName());
		assertTrue(phone.activity.isFinishing());
	}

	@Test
	public void backupDeletesOldBackupsAndKeepsTheGameFilesFirst() throws Exception {
		// This is an old backup from version 0.9, while the game is 1.0. The install must delete
		// it and first save the game's own files under the name ending in .1.0.
		Phone.write(new File(RES, "pad00189.paz.0.9"), "old backup");
		phone.prefs.edit().putString("versionName_korean", "0.9").apply();
		launchAndInstall("pad00189.paz", "eng 189", "pad00279.paz", "eng 279", "pad00313.paz", "eng 313");
		waitForDone();
		assertFalse(new File(RES, "pad00189.paz.0.9").exists());
		assertEquals("game pad00189.paz", Phone.read(new File(RES, "pad00189.paz.1.0")));
		assertEquals("eng 189", Phone.read(new File(RES, "pad00189.paz")));
		assertEquals("1.0", phone.prefs.getString("versionName_korean", ""));
		// Once the backup is made, the switch goes off and the stored versionName becomes 1.0.
		assertFalse(((Switch) phone.find(R.id.backup_switch)).isChecked());
		phone.click(R.id.restore_layout);
		phone.runUntil(() -> phone.status().equals(phone.context.getString(R.string.restore_complete)));
		assertEquals("game pad00189.paz", Phone.read(new File(RES, "pad00189.paz")));
	}

	@Test
	public void outdatedPatchAsksFirst() throws Exception {
		// The zip's "patch" entry says 6 while the stored and served version is 7. So a warning
		// naming both versions appears before anything is written.
		launchAndInstall("patch", "6\n", "pad00189.paz", "eng 189");
		phone.runUntil(() -> phone.find(R.id.warning_message) != null);
		assertEquals(phone.context.getString(R.string.no_match_patch, "7", "6"),
				((TextView) phone.find(R.id.warning_message)).getText().toString());
		// Reject closes the warning and enables install again. The status goes back to "A new
		// patch is out" and the game file stays untouched.
		phone.click(R.id.button_reject);
		assertNull(phone.find(R.id.warning_message));
		assertTrue(phone.find(R.id.install_image).isEnabled());
		phone.runUntil(() -> phone.status().startsWith("A new patch is out"));
		assertEquals("game pad00189.paz", Phone.read(new File(RES, "pad00189.paz")));

		// A second attempt shows the warning again, and this time Accept goes on with the install.
		phone.click(R.id.install_image);
		phone.runUntil(() -> phone.find(R.id.warning_message) != null);
		phone.click(R.id.button_accept);
		waitForDone();
		assertEquals("eng 189", Phone.read(new File(RES, "pad00189.paz")));
	}

	@Test
	public void matchingPatchInstallsWithoutAsking() throws Exception {
		launchAndInstall("patch", "7\n", "pad00189.paz", "eng 189");
		waitForDone();
		assertEquals("eng 189", Phone.read(new File(RES, "pad00189.paz")));
	}

	@Test
	public void entryOutsideTheFolderIsRefused() throws Exception {
		// The second entry resolves two folders above res, so the install is refused. Even the
		// valid entry listed before it stays as the game's file.
		launchAndInstall("pad00189.paz", "eng 189", "../../evil.paz", "evil");
		phone.runUntil(() -> phone.status().startsWith("Error: Zip entry outside"));
		// Runs 500 ms longer to check that no later message replaces the error.
		phone.run(() -> false, 500);
		assertTrue(phone.status().startsWith("Error: Zip entry outside"));
		assertEquals("game pad00189.paz", Phone.read(new File(RES, "pad00189.paz")));
		// evil.paz must not appear in the app's data folder, the parent of its files folder.
		assertFalse(new File(phone.context.getFilesDir().getParentFile(), "evil.paz").exists());
	}

	@Test
	public void restoreCopiesTheBackupBack() throws Exception {
		// Backups for the installed version 1.0 exist for all three files, so restore has
		// something to copy back.
		Phone.write(new File(RES, "pad00189.paz.1.0"), "kept 189");
		Phone.write(new File(RES, "pad00279.paz.1.0"), "kept 279");
		Phone.write(new File(RES, "pad00313.paz.1.0"), "kept 313");
		phone.servePatch("korean", Phone.zip("pad00189.paz", "x"), PATCH_DATE);
		phone.launchRegistered();
		phone.runUntil(() -> phone.status().startsWith("Last update"));
		phone.click(R.id.restore_layout);
		phone.runUntil(() -> phone.status().equals(phone.context.getString(R.string.restore_complete)));
		assertEquals("kept 279", Phone.read(new File(RES, "pad00279.paz")));
		assertNotNull(phone.find(android.support.design.R.id.snackbar_text));
	}

	private void longPressInstall() throws Exception {
		phone.servePatch("korean", Phone.zip("pad00189.paz", "x"), PATCH_DATE);
		phone.launchRegistered();
		phone.runUntil(() -> phone.status().startsWith("Last update"));
		// A long press on install starts sending the game files by mail, not installing.
		phone.find(R.id.install_image).performLongClick();
	}

	@Test
	public void sendOffersTheEmailAppsWithTheFilesAttached() throws Exception {
		// Registers one activity for mailto sends, so the app finds a mail app to offer.
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
		mailto.addDataScheme("mailto");
		shadowOf(phone.context.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(phone.context.getPackageManager()).addIntentFilterForActivity(mail, mailto);
		longPressInstall();
		// The started intent is a chooser that wraps the send intent aimed at that mail activity.
		Intent chooser = shadowOf(phone.activity).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(mail, send.getComponent());
		List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// All three game files are attached as content URIs from the app's FileProvider.
		assertEquals(3, files.size());
		assertEquals("com.sellaro.bdmpatch.provider", files.get(0).getAuthority());
		// The attachments are copies of the game's files, placed on external storage, and the
		// panel closes.
		assertEquals("game pad00189.paz", Phone.read(new File(Environment.getExternalStorageDirectory(), "pad00189.paz")));
		assertNull(phone.find(R.id.drawer_layout));
	}

	@Test
	public void sendWithoutAnEmailAppReenablesInstall() throws Exception {
		longPressInstall();
		// With no mail activity, nothing starts and install is enabled again.
		assertNull(shadowOf(phone.activity).getNextStartedActivityForResult());
		assertTrue(phone.find(R.id.install_image).isEnabled());
	}
}
