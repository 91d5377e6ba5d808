/*
 * Tests of UpdateReceiver's patch check, which compares each region's served patch time with the
 * lastModified time in the preferences. The first test gives only Taiwan a newer patch, fires the
 * scheduled alarm, and follows the single notification's intent back into the app. The second test
 * checks that a notification still appears under a locale with other digits.
 */
package com.sellaro.bdmpatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/** The alarm's update check notifies for a newer patch and opens the app on its region. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public final Phone phone = new Phone();

	@Test
	public void newerPatchNotifiesAndOpensItsRegion() throws Exception {
		long now = System.currentTimeMillis();
		phone.installGame(Phone.KOREAN, "1.0", true);
		phone.installGame(Phone.TAIWAN, "1.0", true);
		phone.servePatch("korean", Phone.zip("pad00189.paz", "x"), now - 2 * StatusTest.DAY);
		phone.servePatch("taiwan", Phone.zip("pad00001.paz", "x"), now - 2 * StatusTest.DAY);
		// Korean is stored at now - 1 day, later than its patch served at now - 2 days, so it is
		// not newer; Taiwan is stored at now - 3 days, earlier than its patch, so only Taiwan
		// should notify.
		phone.prefs.edit().putLong("lastModified_korean", now - StatusTest.DAY)
				.putLong("lastModified_taiwan", now - 3 * StatusTest.DAY).apply();
		phone.launchRegistered();
		phone.runUntil(() -> phone.status().startsWith("Last update"));
		AlarmManager alarms = phone.context.getSystemService(AlarmManager.class);
		// Sends the next scheduled alarm's PendingIntent, the path that starts the update check.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();

		ShadowNotificationManager notifications = shadowOf(phone.context.getSystemService(NotificationManager.class));
		phone.runUntil(() -> notifications.size() > 0);
		// Keeps running with a condition that is never met, bounded by 500, so that a late second
		// notification would be caught by the count.
		phone.run(() -> false, 500);
		assertEquals(1, notifications.size());
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("Taiwan patch updated", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("bdmpatch.update.taiwan", open.getAction());

		// Opening the notification's intent must show Taiwan's client image and its "new patch"
		// status.
		phone.launch(open);
		phone.runUntil(() -> phone.status().startsWith("A new patch is out"));
		ImageView client = phone.find(R.id.client_image);
		assertEquals(R.mipmap.client_taiwan, shadowOf(client.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Under the "ar" qualifier, the patch is dated a day ahead of now, so it is newer than any
	 * stored time; the test passes once any notification is posted.
	 */
	@Test
	@Config(qualifiers = "ar")
	public void notifiesInALocaleWithOtherDigits() throws Exception {
		phone.installGame(Phone.KOREAN, "1.0", false);
		phone.servePatch("korean", Phone.zip("pad00189.paz", "x"), System.currentTimeMillis() + StatusTest.DAY);
		phone.launchRegistered();
		// An Intent with no action reaches the update check, unlike the bdmpatch.worldboss
		// actions.
		new UpdateReceiver().onReceive(phone.context, new Intent());
		ShadowNotificationManager notifications = shadowOf(phone.context.getSystemService(NotificationManager.class));
		phone.runUntil(() -> notifications.size() > 0);
	}
}
