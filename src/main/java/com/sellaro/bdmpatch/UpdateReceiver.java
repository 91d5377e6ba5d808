/*
 * Handles two kinds of broadcast. An action starting with bdmpatch.worldboss. posts a notification
 * for the boss named by the rest of the action, with its title and icon taken from resource arrays
 * at that boss's index. Any other intent builds a PatchManager and, for each installed region it
 * detects, runs a LastModifiedTask. That task's listener posts an update notification opening
 * FullscreenActivity when the server's last-modified time is newer than the stored one.
 */
package com.sellaro.bdmpatch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The receiver that shows world boss notifications and notifies the user upon a patch update
 */
public class UpdateReceiver extends BroadcastReceiver {

	/**
	 * Read by the listener in checkForUpdate when the task finishes, so it holds the context from
	 * the latest onReceive.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		String action = intent.getAction();
		if (action != null && action.startsWith("bdmpatch.worldboss.")) {
			// For bdmpatch.worldboss.X this yields X; replace drops every occurrence of the prefix
			// text, not only the leading one.
			String boss = action.replace("bdmpatch.worldboss.", "");

			long when = System.currentTimeMillis();
			NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent notifyIntent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, notifyIntent, PendingIntent.FLAG_ONE_SHOT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context);

			String[] bossArray = this.context.getResources().getStringArray(R.array.boss_name);
			int i = 0;
			// The search ignores case, and the same index i is then used for boss_title and
			// boss_icon, so those arrays must follow boss_name's order and length.
			for (; i < bossArray.length; i++) {
				if (boss.equalsIgnoreCase(bossArray[i]))
					break;
			}
			// Fall back to the first boss if the name is unknown
			if (i >= bossArray.length)
				i = 0;

			String[] bossTitles = this.context.getResources().getStringArray(R.array.boss_title);
			String message = this.context.getString(R.string.boss_notify_message, bossTitles[i]);

			TypedArray bossIconArray = this.context.getResources().obtainTypedArray(R.array.boss_icon);
			int icon = bossIconArray.getResourceId(i, 0);

			Notification notification = mBuilder
				.setTicker(boss)
				.setWhen(when)
				.setSmallIcon(icon)
				.setContentTitle(this.context.getString(R.string.boss_notify_title, boss))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setDefaults(0)
				.setContentText(message)
				.build();

			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// The id is the current time cut to int, so each boss notification normally gets a new
			// id and stacks with earlier ones.
			if (notificationManager != null)
				notificationManager.notify((int)when, notification);

			bossIconArray.recycle();

			return;
		}

		// Otherwise, it's a regular update check
		PatchManager patchManager = new PatchManager(this.context);

		// Each installed region gets its own task; with no game detected, nothing is checked.
		if (!patchManager.detectInstalledGames()) {
			return;
		} else {
			if (patchManager.isTaiwanInstalled())
				checkForUpdate(patchManager, PatchManager.Region.TAIWAN);

			if (patchManager.isKoreanInstalled())
				checkForUpdate(patchManager, PatchManager.Region.KOREAN);
		}
	}

	private void checkForUpdate(final PatchManager patchManager, final PatchManager.Region region) {
		LastModifiedTask modifiedTask = new LastModifiedTask(region);
		modifiedTask.setListener(new LastModifiedTask.ModifiedListener() {
			@Override
			public void onModified(Long lastModified) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				String name = (region == PatchManager.Region.TAIWAN) ? "Taiwan" : "Korean";

				// With no value stored under this key, the default is the current time, so only a
				// server date later than now notifies. For example, a stored 1000 with a server
				// 1500 notifies, while a server 900 does not. Nothing here writes the preference.
				if (lastModified != null && sp.getLong("lastModified" + patchManager.getSuffixFor(region), System.currentTimeMillis()) < lastModified) {
					// Convert the raw last modified date to an easily readable form
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.US);
					String notifyDate = sdf.format(new Date(lastModified));

					// Create our notification
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					long when = System.currentTimeMillis();
					// For example, 03/15 becomes 0315 and then 315, so checks that find the same
					// month and day reuse one notification id and replace that notification.
					int notifyID = Integer.parseInt(notifyDate.replaceAll("[\\D]", ""));

					Intent notifyIntent = new Intent(context, FullscreenActivity.class);
					notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notifyIntent.setAction("bdmpatch.update." + name.toLowerCase());
					PendingIntent intent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_ONE_SHOT);
					String title = context.getString(R.string.notification_title, name);

					Notification notification = new NotificationCompat.Builder(context)
							.setTicker(context.getString(R.string.notification_ticker, name))
							.setWhen(when)
							.setSmallIcon(R.mipmap.ic_launcher)
							.setContentTitle(title)
							.setContentIntent(intent)
							.setAutoCancel(true)
							.setContentText(context.getString(R.string.notification_text))
							.setDefaults(0)
							.build();

					notification.flags |= Notification.FLAG_AUTO_CANCEL;

					if (notificationManager != null)
						notificationManager.notify(notifyID, notification);
				}
			}
		});

		// The HEAD request runs off the main thread, and the listener above runs on the main
		// thread when it completes.
		modifiedTask.execute(patchManager);
	}
}
