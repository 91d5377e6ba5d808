/*
 * Exercises the floating panel's controls with the Korean game installed with its data. Covered
 * are the region swap by long press and by menu, and its memory in swapDefault; the store page for
 * the region whose game is missing; the transparency seek bar; turning floating off; reloading the
 * game; the bubble, star and client image; and the Close menu.
 */
package com.sellaro.bdmpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Region, transparency, floating window, reload and the panel's controls. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
	@Rule
	public final Phone phone = new Phone();

	@Before
	public void game() throws Exception {
		phone.installGame(Phone.KOREAN, "1.0", true);
	}

	private int client() {
		// Tells the shown region by the mipmap resource the client image was created from.
		return shadowOf(((ImageView) phone.find(R.id.client_image)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void regionSwapsByLongPressAndMenuAndIsRemembered() throws Exception {
		// Installing the Taiwan game as well is what lets the long press swap regions.
		phone.installGame(Phone.TAIWAN, "1.0", true);
		phone.launchRegistered();
		assertEquals(R.mipmap.client_korea, client());
		phone.find(R.id.app_logo).performLongClick();
		assertEquals(R.mipmap.client_taiwan, client());
		// The swap is stored as swapDefault, so the next launch opens on Taiwan.
		assertTrue(phone.prefs.getBoolean("swapDefault", false));
		phone.launchRegistered();
		assertEquals(R.mipmap.client_taiwan, client());

		// Menu group 0, child 0, picks Korean and clears swapDefault.
		phone.menu(0, 0);
		assertEquals(R.mipmap.client_korea, client());
		assertFalse(phone.prefs.getBoolean("swapDefault", true));
	}

	@Test
	public void missingGameOpensItsStorePage() {
		phone.launchRegistered();
		// Child 1 picks Taiwan. It isn't installed in this test, so its store page opens and the
		// region stays Korean.
		phone.menu(0, 1);
		assertEquals("market://details?id=com.pearlabyss.blackdesertm.tw2", shadowOf(phone.context).getNextStartedActivity().getDataString());
		assertEquals(R.mipmap.client_korea, client());
	}

	@Test
	public void transparencyFollowsTheSeekBarAndIsStored() {
		phone.launchRegistered();
		phone.menu(3, 0);
		SeekBar seekBar = phone.find(R.id.alpha_seekbar);
		// At 40 the title reads 40% and the panel's root gets alpha 0.4. The value is stored only
		// on onStopTrackingTouch, which setProgress doesn't fire, so the test calls it by hand.
		seekBar.setProgress(40);
		assertEquals("Transparency: 40%", ((TextView) phone.find(R.id.alpha_title)).getText().toString());
		assertEquals(0.4f, ((View) phone.find(R.id.drawer_layout).getParent()).getAlpha(), 0.001f);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		phone.click(R.id.button_dismiss);
		assertNull(phone.find(R.id.alpha_seekbar));

		phone.launchRegistered();
		// The relaunched panel keeps the stored 0.4.
		assertEquals(0.4f, ((View) phone.find(R.id.drawer_layout).getParent()).getAlpha(), 0.001f);
	}

	@Test
	public void disabledFloatingReopensInTheAppsOwnWindow() {
		phone.launchRegistered();
		// The first window is the floating bubble, shown as an application overlay.
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				((WindowManager.LayoutParams) phone.windows().get(0).getLayoutParams()).type);
		// Menu group 3, child 1, stores enableFloating as false, finishes the activity and starts
		// FullscreenActivity again. In that new launch, the panel sits in an ordinary application
		// window.
		phone.menu(3, 1);
		assertFalse(phone.prefs.getBoolean("enableFloating", true));
		assertTrue(phone.activity.isFinishing());
		Intent reopen = shadowOf(phone.context).getNextStartedActivity();
		assertEquals(FullscreenActivity.class.getName(), reopen.getComponent().getClassName());

		phone.launch(reopen);
		View panel = phone.find(R.id.drawer_layout).getRootView();
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, ((WindowManager.LayoutParams) panel.getLayoutParams()).type);
	}

	@Test
	public void reloadRestartsTheGame() {
		phone.launchRegistered();
		// Menu group 4, child 1, reloads the game by starting its Loader.
		phone.menu(4, 1);
		assertEquals("com.pearlabyss.blackdesertm.Loader", shadowOf(phone.context).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bubbleStarAndClientImageControlThePanel() {
		phone.launchRegistered();
		// Windows at index 0 hold the bubble, which the rest of the test taps.
		View bubble = phone.windows().get(0);
		// Tapping the client image shows it at full opacity, and it fades to 0 as the looper runs.
		phone.click(R.id.client_image);
		assertEquals(1f, phone.find(R.id.client_image).getAlpha(), 0f);
		phone.runUntil(() -> phone.find(R.id.client_image).getAlpha() == 0f);

		// The star opens the drawer, and a long press on it hides the panel. The bubble's click
		// brings the panel back.
		phone.click(R.id.ender_image);
		DrawerLayout drawer = phone.find(R.id.drawer_layout);
		phone.runUntil(() -> drawer.isDrawerOpen(Gravity.START));
		phone.find(R.id.ender_image).performLongClick();
		assertNull(phone.find(R.id.drawer_layout));
		bubble.performClick();
		assertNotNull(phone.find(R.id.drawer_layout));

		// A long press on the bubble replaces its window and finishes the activity.
		bubble.performLongClick();
		assertTrue(phone.windows().get(0) != bubble);
		assertTrue(phone.activity.isFinishing());
	}

	@Test
	public void closeMenuClosesEveryWindow() {
		phone.launchRegistered();
		// Menu group 4, child 0, opens a web view. Close, group 5 with child -1, must shut it
		// along with the panel.
		phone.menu(4, 0);
		phone.menu(5, -1);
		assertNull(phone.webView());
		assertNull(phone.find(R.id.drawer_layout));
		assertTrue(phone.activity.isFinishing());
	}
}
