/*
 * Manages a language patch for two regional builds of an Android game on a rooted device. It
 * detects which build is installed, points basePath and resPath at that build's private data
 * folder, and copies, backs up, restores or removes patch archives there by piping shell commands
 * through su. The current region, set by setRegion or detectInstalledGames, is shared state: the
 * paths, the patch file list, the installed version, the URLs and the alarm set all follow it, so
 * one of those methods must run before any task or lookup. The AsyncTask subclasses do the file
 * work off the UI thread through the manager they are given, and report to an optional listener.
 * Alarms go to UpdateReceiver: one repeating update check, plus a set of weekly alarms for each
 * region.
 */
package com.sellaro.bdmpatch;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

import com.android.billingclient.api.BillingClient;

public class PatchManager {

	/**
	 * Selects which installed build every region-dependent getter and task works on; a null region
	 * is treated as KOREAN by the getters.
	 */
	public enum Region {KOREAN, TAIWAN}

	/**
	 * Static, so setPatchUrl changes the URL for every PatchManager instance in the process, not
	 * only this one.
	 */
	private static String koreanPatchUrl = "http://patches.example/bdm/patch/korean/Patch_ENG_latest.zip";
	private static String taiwanPatchUrl = "http://patches.example/bdm/patch/taiwan/Patch_ENG_latest.zip";

	/**
	 * Both paths are null until setRegion runs; resPath always ends with a slash, because file
	 * names are appended to it directly.
	 */
	String basePath;
	String resPath;
	/**
	 * Archive names copied, backed up, restored and deleted by the tasks; getPatchFiles picks one
	 * array by region.
	 */
	private String[] koreanPatchFiles = {"pad00189.paz", "pad00279.paz", "pad00313.paz"};
	private String[] taiwanPatchFiles = {"pad00001.paz"};

	/**
	 * Null means the package was not found by detectInstalledGames, which is how isKoreanInstalled
	 * and isTaiwanInstalled decide.
	 */
	private String koreanVersion;
	private String taiwanVersion;

	private Region region;
	private Context context;
	private BillingClient billingClient;

	PatchManager(Context context) {
		this.context = context;
	}

	void setBillingClient(BillingClient billingClient) {
		this.billingClient = billingClient;
	}

	BillingClient getBillingClient() {
		return billingClient;
	}

	void scheduleUpdateCheck() {
		// Request code 1001 and an Intent with no action identify this alarm; FLAG_UPDATE_CURRENT
		// reuses a matching PendingIntent, so the cancel below hits the alarm set earlier.
		PendingIntent pendingUpdateCheck = PendingIntent.getBroadcast(context.getApplicationContext(), 1001, new Intent(context, UpdateReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		try {
			// Cancelling first means repeated calls leave a single repeating alarm instead of
			// stacking them.
			alarms.cancel(pendingUpdateCheck);
		} catch (Exception ignored) {}

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, 10);
		try {
			// First fires about 10 seconds from now, then every two hours; RTC_WAKEUP wakes the
			// device for it.
			alarms.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR * 2, pendingUpdateCheck);
		} catch (Exception ignored) {}
	}

	void setRegionByName(String name) {
		// Any name other than exactly "taiwan", including a different case, selects KOREAN; a null
		// name throws.
		if (name.equals("taiwan")) setRegion(Region.TAIWAN);
		else setRegion(Region.KOREAN);
	}

	void setRegion(Region r) {
		region = r;

		if (r == Region.KOREAN) {
			basePath = "/data/data/com.pearlabyss.blackdesertm/files/";
			resPath = basePath + "res/paz/";
		}
		if (r == Region.TAIWAN) {
			basePath = "/data/data/com.pearlabyss.blackdesertm.tw2/files/";
			resPath = basePath + "res/language_tw/paz/";
		}
	}

	/**
	 * Taiwan is probed before Korean, so when both builds are installed the region ends as KOREAN;
	 * both version fields are still filled for the isXInstalled checks.
	 */
	boolean detectInstalledGames() {
		try {
			taiwanVersion = context.getPackageManager().getPackageInfo("com.pearlabyss.blackdesertm.tw2", 0).versionName;
			setRegion(Region.TAIWAN);
		} catch (PackageManager.NameNotFoundException ignored) {}
		try {
			koreanVersion = context.getPackageManager().getPackageInfo("com.pearlabyss.blackdesertm", 0).versionName;
			setRegion(Region.KOREAN);
		} catch (PackageManager.NameNotFoundException ignored) {}
		// True when at least one build was found; when neither is found the region and paths keep
		// their old values.
		return koreanVersion != null || taiwanVersion != null;
	}

	boolean isKoreanInstalled() {
		return koreanVersion != null;
	}

	boolean isTaiwanInstalled() {
		return taiwanVersion != null;
	}

	Region getRegion() {
		return region;
	}

	/**
	 * The suffix is probably used to keep settings apart per region; anything that is not TAIWAN,
	 * null included, yields "_korean".
	 */
	String getRegionSuffix() {
		if (region == Region.TAIWAN) return "_taiwan";
		else return "_korean";
	}

	/**
	 * Same mapping as getRegionSuffix, but for a given region instead of the current one.
	 */
	String getSuffixFor(Region r) {
		if (r == Region.TAIWAN) return "_taiwan";
		else return "_korean";
	}

	String getWorldBossNotifyChannel() {
		if (region == Region.TAIWAN) return "worldboss_notify_taiwan";
		else return "worldboss_notify_korean";
	}

	/**
	 * The versionName read in detectInstalledGames; PatchBackupTask appends it to the backup file
	 * names.
	 */
	String getInstalledVersion() {
		if (region == Region.TAIWAN) return taiwanVersion;
		else return koreanVersion;
	}

	String getVersionXmlUrl() {
		if (region == Region.TAIWAN) return "http://eaz-m-dn.blackdesertm.com/language_tw/client_version.xml";
		else return "http://krz-m-dn.blackdesertm.com/client_version.xml";
	}

	String getMaintenanceUrl() {
		if (region == Region.TAIWAN) return "https://game.tw.blackdesertm.com/api/Maintenance?osType=2&marketType=2&ServiceType=TW&LanguageType=TW";
		else return "https://game.blackdesertm.com/api/Maintenance?osType=2&marketType=2&ServiceType=KR&LanguageType=KR";
	}

	/**
	 * Takes an explicit region, so it ignores the current one.
	 */
	String getPatchUrl(Region r) {
		if (r == Region.TAIWAN) return taiwanPatchUrl;
		else return koreanPatchUrl;
	}

	void setPatchUrl(Region r, String url) {
		if (r == Region.TAIWAN) taiwanPatchUrl = url;
		else koreanPatchUrl = url;
	}

	String[] getPatchFiles() {
		if (region == Region.TAIWAN) return taiwanPatchFiles;
		else return koreanPatchFiles;
	}

	/**
	 * Works through root, because resPath lies inside another app's private folder.
	 */
	boolean isPatchMissing() {
		boolean result;

		try {
			// If resPath exists the shell prints "true" and exits 0. If not, the test fails, the
			// && skips the echo, and the bare exit returns 1, so runRootCommand gives null and
			// equals throws. Missing su also gives null.
			result = runRootCommand("[ -e " + resPath + " ] && echo true").equals("true");
		} catch (NullPointerException e) {
			result = false;
		}

		return !result;
	}

	/**
	 * Request codes from 2015 up belong to the Taiwan set and use Taipei time; lower codes use
	 * Seoul time.
	 */
	private void scheduleWorldBossAlarm (int dayOfWeek, int time, String boss, int requestCode) {
		Calendar calendar = Calendar.getInstance();
		if (requestCode >= 2015) calendar.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		else calendar.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		// Setting the weekday and hour moves to that slot within the current week, which may be
		// earlier or later than now.
		calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		calendar.set(Calendar.HOUR_OF_DAY, time);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		// Example: it is Monday 21:00 and the slot is Monday 20:00, which is one hour in the past,
		// so it is moved to next Monday 20:00; a slot later today stays as is.
		if (calendar.before(Calendar.getInstance()))
			calendar.add(Calendar.DATE, 7);
		// The action carries the boss name, and the request code makes each slot a separate
		// PendingIntent; cancelWorldBossAlarm must rebuild both exactly.
		PendingIntent pendingWorldBossCheck = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, new Intent(context, UpdateReceiver.class).setAction("bdmpatch.worldboss." + boss), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager bossalarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		try {
			// Repeats every seven days from the first time computed above.
			bossalarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingWorldBossCheck);
		} catch (Exception ignored) {}
	}

	/**
	 * The Taiwan set uses odd codes 2015 to 2027 and the Korean set uses 2001 to 2014, so they
	 * never share a PendingIntent. cancelAllWorldBossAlarms must list the same names and codes.
	 */
	void scheduleAllWorldBossAlarms() {
		if (region == Region.TAIWAN) {
			scheduleWorldBossAlarm(Calendar.MONDAY, 20, "Kzarka", 2015);
			scheduleWorldBossAlarm(Calendar.TUESDAY, 20, "Kzarka", 2017);
			scheduleWorldBossAlarm(Calendar.WEDNESDAY, 20, "Kzarka", 2019);
			scheduleWorldBossAlarm(Calendar.THURSDAY, 20, "Kzarka", 2021);
			scheduleWorldBossAlarm(Calendar.FRIDAY, 20, "Kzarka", 2023);
			scheduleWorldBossAlarm(Calendar.SATURDAY, 20, "Kzarka", 2025);
			scheduleWorldBossAlarm(Calendar.SUNDAY, 20, "Kzarka", 2027);
		}
		else {
			scheduleWorldBossAlarm(Calendar.MONDAY, 12, "Kzarka", 2001);
			scheduleWorldBossAlarm(Calendar.MONDAY, 20, "Karanda", 2002);
			scheduleWorldBossAlarm(Calendar.TUESDAY, 12, "Karanda", 2003);
			scheduleWorldBossAlarm(Calendar.TUESDAY, 20, "Nouver", 2004);
			scheduleWorldBossAlarm(Calendar.WEDNESDAY, 12, "Nouver", 2005);
			scheduleWorldBossAlarm(Calendar.WEDNESDAY, 20, "Kzarka", 2006);
			scheduleWorldBossAlarm(Calendar.THURSDAY, 12, "Kzarka", 2007);
			scheduleWorldBossAlarm(Calendar.THURSDAY, 20, "Karanda", 2008);
			scheduleWorldBossAlarm(Calendar.FRIDAY, 12, "Karanda", 2009);
			scheduleWorldBossAlarm(Calendar.FRIDAY, 20, "Nouver", 2010);
			scheduleWorldBossAlarm(Calendar.SATURDAY, 12, "Nouver", 2011);
			scheduleWorldBossAlarm(Calendar.SATURDAY, 20, "Kzarka", 2012);
			scheduleWorldBossAlarm(Calendar.SUNDAY, 12, "Karanda", 2013);
			scheduleWorldBossAlarm(Calendar.SUNDAY, 20, "Nouver", 2014);
		}
	}

	private void cancelWorldBossAlarm(String boss, int requestCode) {
		// Matches the scheduled PendingIntent only when the request code, component and action are
		// all the same, so the boss name must match the one used when scheduling.
		PendingIntent pendingWorldBossCheck = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, new Intent(context, UpdateReceiver.class).setAction("bdmpatch.worldboss." + boss), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager bossalarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		try {
			// Cancels the PendingIntent itself as well as the alarm, so a broadcast still in
			// flight with it is dropped too.
			pendingWorldBossCheck.cancel();
			bossalarm.cancel(pendingWorldBossCheck);
		} catch (Exception ignored) {}
	}

	/**
	 * Cancels only the set for the current region; switching region first leaves the other set
	 * running.
	 */
	void cancelAllWorldBossAlarms() {
		if (region == Region.TAIWAN) {
			cancelWorldBossAlarm("Kzarka", 2015);
			cancelWorldBossAlarm("Kzarka", 2017);
			cancelWorldBossAlarm("Kzarka", 2019);
			cancelWorldBossAlarm("Kzarka", 2021);
			cancelWorldBossAlarm("Kzarka", 2023);
			cancelWorldBossAlarm("Kzarka", 2025);
			cancelWorldBossAlarm("Kzarka", 2027);
		}
		else {
			cancelWorldBossAlarm("Kzarka", 2001);
			cancelWorldBossAlarm("Karanda", 2002);
			cancelWorldBossAlarm("Karanda", 2003);
			cancelWorldBossAlarm("Nouver", 2004);
			cancelWorldBossAlarm("Nouver", 2005);
			cancelWorldBossAlarm("Kzarka", 2006);
			cancelWorldBossAlarm("Kzarka", 2007);
			cancelWorldBossAlarm("Karanda", 2008);
			cancelWorldBossAlarm("Karanda", 2009);
			cancelWorldBossAlarm("Nouver", 2010);
			cancelWorldBossAlarm("Nouver", 2011);
			cancelWorldBossAlarm("Kzarka", 2012);
			cancelWorldBossAlarm("Karanda", 2013);
			cancelWorldBossAlarm("Nouver", 2014);
		}
	}

	/**
	 * Launches the Loader activity of the chosen package by explicit component; a missing package
	 * only prints a stack trace.
	 */
	void launchGame() {
		try {
			ComponentName cn;
			if (region == Region.TAIWAN) {
				cn = new ComponentName("com.pearlabyss.blackdesertm.tw2", "com.pearlabyss.blackdesertm.Loader");
			} else {
				cn = new ComponentName("com.pearlabyss.blackdesertm", "com.pearlabyss.blackdesertm.Loader");
			}

			Intent i = new Intent().setComponent(cn);
			// Needed because context may not be an Activity, and starting an activity from a
			// non-Activity context requires a new task.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs as root; the output and success of the command are ignored.
	 */
	void forceStopGame() {
		if (region == Region.TAIWAN) {
			runRootCommand("am force-stop com.pearlabyss.blackdesertm.tw2");
		} else {
			runRootCommand("am force-stop com.pearlabyss.blackdesertm");
		}
	}

	/**
	 * Dumps the current logcat buffer, filtered to one tag, into a file in the app's external
	 * files folder.
	 */
	File dumpLogcat() {
		File logFile = new File(context.getExternalFilesDir(null), "logcat_abyss.txt");
		String logcatFilter = "Abyss:V";

		String eol = System.getProperty("line.separator");

		BufferedReader reader = null;
		FileWriter writer = null;

		try {
			writer = new FileWriter(logFile);

			// -d dumps and returns instead of following; -s with "Abyss:V" silences every other
			// tag and shows that tag at all levels.
			String[] dumpCmds = {"logcat -ds " + logcatFilter + "\n", "exit\n"};
			Process dumpProc = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(dumpProc.getOutputStream());
			for (String cmd : dumpCmds) {
				os.writeBytes(cmd);
				os.flush();
			}

			reader = new BufferedReader(new InputStreamReader(dumpProc.getInputStream()));

			String line;

			// Reads su's stdout until the shell exits after "exit", so the loop ends when the dump
			// is done.
			while ((line = reader.readLine()) != null) {
				writer.write(line);
				writer.write(eol);
			}
			reader.close();
			writer.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if (reader != null) reader.close();
				if (writer != null) writer.close();
			} catch (IOException ignored) {}
		}

		// The file is returned even when the dump failed, so it may be empty or missing.
		return logFile;
	}

	/**
	 * The snackbar is shown here before it is returned; callers only need the return value to
	 * dismiss it or change it.
	 */
	Snackbar makeSnackbar(View view, String text, int length) {
		Snackbar snackbar = Snackbar.make(view, text, length);
		View snackbarView = snackbar.getView();
		TextView textView = snackbarView.findViewById(R.id.snackbar_text);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		// setTextAlignment exists from API 17; TEXT_ALIGNMENT_GRAVITY makes the text honour the
		// gravity set above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
		}
		textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);
		textView.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
		snackbar.show();
		return snackbar;
	}

	/**
	 * Runs ls -l without root and returns "owner:group", taken from the third and fourth columns,
	 * or null when no line has four fields or the command fails.
	 */
	private String getFileOwner(String path) {
		String owner = null;
		try {
			Process process = Runtime.getRuntime().exec("ls -l " + path);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] split = line.split("\\s+");
				// Example: "-rw------- 1 u0_a5 u0_a5 123 ..." splits into fields where index 2 and
				// 3 are the owner and group, giving "u0_a5:u0_a5"; a later line would overwrite
				// it.
				if (split.length >= 4) owner = split[2] + ":" + split[3];
			}
			process.waitFor();
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return owner;
	}

	/**
	 * Wraps s in single quotes and turns each embedded quote into '\'' (close, escaped quote,
	 * reopen), so "it's" becomes 'it'\''s'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Returns only the first line of stdout, and only when su exits with 0; a non-zero exit, an
	 * interrupt or an I/O error gives null.
	 */
	public String runRootCommand(String command) {
		BufferedReader reader;
		try {
			// The trailing "exit" ends the su shell, so waitFor returns; without it the call would
			// block.
			String[] rootCmds = {command + "\n", "exit\n"};
			Process rootProc = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(rootProc.getOutputStream());
			for (String cmd : rootCmds) {
				os.writeBytes(cmd);
				os.flush();
			}
			// Output is read after the process ends, so a command with very long output could fill
			// the pipe before this point.
			if (rootProc.waitFor() == 0) {
				InputStream in = rootProc.getInputStream();
				reader = new BufferedReader(new InputStreamReader(in), 2048);
				String s = reader.readLine();
				reader.close();
				return s;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes the contents of directory recursively; subdirectories are always removed, and the
	 * top directory is removed only when removeDir is true.
	 */
	void clearDirectory(File directory, boolean removeDir) {
		if (!directory.exists()) return;
		// Any directory named "backup", at the top or deeper, is left untouched, which keeps the
		// customization backups made by CustomizationBackupTask.
		if (directory.getName().equals("backup")) return;
		for (File file : directory.listFiles()) {
			if (file.isDirectory()) {
				clearDirectory(file, true);
			}
			// For a skipped "backup" subfolder this delete only succeeds if it is already empty,
			// since File.delete does not remove non-empty directories.
			file.delete();
		}
		if (removeDir) {
			directory.delete();
		}
	}

	/**
	 * Copies the patch archives from a folder given in path[0] into the game's resPath.
	 */
	static class PatchInstallTask extends AsyncTask<String, Integer, String> {
		private WeakReference<Activity> activityRef;
		private PatchInstallListener listener;
		private PatchManager manager;

		PatchInstallTask(Activity activity, PatchManager pm) {
			activityRef = new WeakReference<>(activity);
			manager = pm;
		}

		@Override
		protected String doInBackground(String... path) {
			return installPatch(path);
		}

		/**
		 * Only path[0] is used; it must name a folder that holds every file in getPatchFiles.
		 */
		protected String installPatch(String... path) {
			// Opens the base folder to group search so the files below can be reached.
			manager.runRootCommand("chmod 771 " + manager.basePath);
			// The owner of an untouched game file is read first, so the copied files can be given
			// back to the game's user.
			String fileOwner = manager.getFileOwner(manager.resPath + "pad00000.meta");
			if (fileOwner != null) fileOwner = "chown " + fileOwner + " ";

			for (String str : manager.getPatchFiles()) {
				// Only the source is quoted; the destination is built from resPath, which
				// setRegion sets.
				manager.runRootCommand("cp -rf " + shellQuote(path[0] + "/" + str) + " " + manager.resPath + str);
				manager.runRootCommand("chmod 600 " + manager.resPath + str);
				if (fileOwner != null) {
					// With no owner found, the files stay owned by root with mode 600.
					manager.runRootCommand(fileOwner + manager.resPath + str);
				}
			}
			// A null result tells the listener nothing about success; each root command's outcome
			// is ignored.
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (listener != null) listener.onStart();
		}

		@Override
		protected void onPostExecute(String string) {
			onResult(string);
		}

		/**
		 * Both the super call and the listener callback run on the UI thread.
		 */
		protected void onResult(String string) {
			super.onPostExecute(string);
			if (listener != null) listener.onFinish(string);
		}

		void setListener(PatchInstallListener listener) {
			this.listener = listener;
		}

		public interface PatchInstallListener {
			public void onStart();
			public void onFinish(String result);
		}
	}

	/**
	 * Removes every suffixed copy of the patch files, such as the backups made by PatchBackupTask,
	 * and keeps the live files.
	 */
	static class PatchDeleteTask extends AsyncTask<String, Integer, String> {
		private PatchDeleteListener listener;
		private PatchManager manager;

		PatchDeleteTask(PatchManager pm) {
			manager = pm;
		}

		@Override
		protected String doInBackground(String... path) {
			return deletePatch(path);
		}

		protected String deletePatch(String... path) {
			manager.runRootCommand("chmod 771 " + manager.basePath);
			for (String str : manager.getPatchFiles()) {
				// The unquoted glob is expanded by the root shell; for "pad00001.paz" it matches
				// "pad00001.paz.<anything>", not the file itself.
				manager.runRootCommand("rm " + manager.resPath + str + ".*");
			}
			// Echoes the first argument back so the listener gets the value it was started with.
			return path[0];
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (listener != null) listener.onStart();
		}

		@Override
		protected void onPostExecute(String string) {
			onResult(string);
		}

		protected void onResult(String string) {
			super.onPostExecute(string);
			if (listener != null) listener.onFinish(string);
		}

		void setListener(PatchDeleteListener listener) {
			this.listener = listener;
		}

		public interface PatchDeleteListener {
			public void onStart();
			public void onFinish(String result);
		}
	}

	/**
	 * Copies the files saved under a given suffix back over the live patch files and restores
	 * their ownership.
	 */
	static class PatchRestoreTask extends AsyncTask<String, Integer, String> {
		private PatchRestoreListener listener;
		private PatchManager manager;
		private String versionSuffix;
		PatchRestoreTask(PatchManager pm, String suffix) {
			manager = pm;
			versionSuffix = suffix;
		}

		@Override
		protected String doInBackground(String... path) {
			return restorePatch(path);
		}

		protected String restorePatch(String... path) {
			manager.runRootCommand("chmod 771 " + manager.basePath);
			String fileOwner = manager.getFileOwner(manager.resPath + "pad00000.meta");
			if (fileOwner != null) fileOwner = "chown " + fileOwner + " ";

			for (String str : manager.getPatchFiles()) {
				// versionSuffix must match what PatchBackupTask appended, which is the installed
				// version string at backup time.
				manager.runRootCommand("cp -rf " + manager.resPath + str + "." + versionSuffix + " " + manager.resPath + str);
				manager.runRootCommand("chmod 600 " + manager.resPath + str);
				if (fileOwner != null) {
					manager.runRootCommand(fileOwner + manager.resPath + str);
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (listener != null) listener.onStart();
		}

		@Override
		protected void onPostExecute(String string) {
			onResult(string);
		}

		protected void onResult(String string) {
			super.onPostExecute(string);
			if (listener != null) listener.onFinish(string);
		}

		void setListener(PatchRestoreListener listener) {
			this.listener = listener;
		}

		public interface PatchRestoreListener {
			public void onStart();
			public void onFinish(String result);
		}
	}

	/**
	 * Saves each live patch file next to itself, named with the installed game version as a
	 * suffix.
	 */
	static class PatchBackupTask extends AsyncTask<String, Integer, String> {
		private WeakReference<Activity> activityRef;
		private PatchBackupListener listener;
		private PatchManager manager;
		PatchBackupTask(Activity activity, PatchManager pm) {
			activityRef = new WeakReference<>(activity);
			manager = pm;
		}

		@Override
		protected String doInBackground(String... path) {
			return backupPatch(path);
		}

		protected String backupPatch(String... path) {
			manager.runRootCommand("chmod 771 " + manager.basePath);

			for (String str : manager.getPatchFiles()) {
				// Example: with version "1.2.3", "pad00001.paz" is copied to "pad00001.paz.1.2.3";
				// running it again at the same version overwrites that copy.
				manager.runRootCommand("cp -rf " + manager.resPath + str + " " + manager.resPath + str + "." + manager.getInstalledVersion());
			}
			return path[0];
		}

		@Override
		protected void onPostExecute(String string) {
			onResult(string);
		}

		protected void onResult(String string) {
			super.onPostExecute(string);
			if (listener != null) listener.onFinish(string);
		}

		void setListener(PatchBackupListener listener) {
			this.listener = listener;
		}

		public interface PatchBackupListener {
			public void onFinish(String result);
		}
	}

	/**
	 * Copies the game's .customize files into this app's private files/backup folder, where
	 * clearDirectory leaves them.
	 */
	static class CustomizationBackupTask extends AsyncTask<String, Integer, String> {
		private WeakReference<Activity> activityRef;
		private PatchManager manager;
		CustomizationBackupTask(Activity activity, PatchManager pm) {
			activityRef = new WeakReference<>(activity);
			manager = pm;
		}

		@Override
		protected String doInBackground(String... path) {
			return backupCustomizations(path);
		}

		protected String backupCustomizations(String... path) {
			manager.runRootCommand("chmod 771 " + manager.basePath);

			// The folder must exist before cp, or the copy into "backup/" fails.
			File storageDir = new File(activityRef.get().getFilesDir().getAbsolutePath(), "backup");
			storageDir.mkdirs();

			// The glob is expanded by the root shell; the copies keep root as owner inside this
			// app's folder.
			manager.runRootCommand("cp -rf " + manager.basePath + "res/customization/*.customize " + activityRef.get().getFilesDir().getAbsolutePath() + "/backup/");
			return null;
		}
	}

	static class CustomizationRestoreTask extends AsyncTask<String, Integer, String> {
		private WeakReference<Activity> activityRef;
		private PatchManager manager;
		CustomizationRestoreTask(Activity activity, PatchManager pm) {
			activityRef = new WeakReference<>(activity);
			manager = pm;
		}

		@Override
		protected String doInBackground(String... path) {
			return restoreCustomizations(path);
		}

		/**
		 * Copies the saved .customize files back into the game's customization folder; their
		 * ownership is not reset as it is in the patch tasks.
		 */
		protected String restoreCustomizations(String... path) {
			manager.runRootCommand("chmod 771 " + manager.basePath);
			manager.runRootCommand("cp -rf " + activityRef.get().getFilesDir().getAbsolutePath() + "/backup/*.customize " + manager.basePath + "res/customization/");
			return null;
		}
	}
}
