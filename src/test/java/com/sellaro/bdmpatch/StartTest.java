/*
 * Checks the disclaimer a new user sees. Accept does nothing until both the policy and terms
 * switches are on; then the panel replaces the disclaimer and registered is stored. Reject
 * finishes the activity and stores nothing.
 */
package com.sellaro.bdmpatch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public final Phone phone = new Phone();

	@Test
	public void disclaimerAcceptNeedsBothSwitchesThenShowsThePanel() {
		phone.launch(new Intent(phone.context, FullscreenActivity.class));
		System.out.println(phone.texts());
		((Switch) phone.find(R.id.policy_switch)).setChecked(true);
		// With only the policy switch on, Accept leaves the disclaimer up and shows no panel.
		phone.click(R.id.button_accept);
		assertNotNull(phone.find(R.id.terms_switch));
		assertNull(phone.find(R.id.drawer_layout));

		((Switch) phone.find(R.id.terms_switch)).setChecked(true);
		phone.click(R.id.button_accept);
		// The looper runs briefly so the disclaimer window can give way to the panel.
		phone.run(() -> false, 100);
		assertNull(phone.find(R.id.policy_switch));
		assertNotNull(phone.find(R.id.drawer_layout));
		assertTrue(phone.prefs.getBoolean("registered", false));
		System.out.println(phone.texts());
	}

	@Test
	public void rejectFinishes() {
		phone.launch(new Intent(phone.context, FullscreenActivity.class));
		phone.click(R.id.button_reject);
		assertTrue(phone.activity.isFinishing());
		assertFalse(phone.prefs.getBoolean("registered", false));
	}
}
