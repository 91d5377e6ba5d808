package com.sellaro.bdmpatch;

import android.content.Intent;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Robolectric is the phone. The Korean game is installed with its files, the
 * stand-in servers serve a sample patch, and the launcher starts FullscreenActivity as the phone
 * does. It prints what the windows on screen show: a new user's disclaimer, then, once the user has
 * turned both switches on and tapped Accept, the panel with its status.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Rule
	public final Phone phone = new Phone();

	@Test
	public void start() throws Exception {
		phone.installGame(Phone.KOREAN, "1.0.0", true, "pad00189.paz", "pad00279.paz", "pad00313.paz");
		phone.servePatch("korean", Phone.zip("pad00189.paz", "sample", "pad00279.paz", "sample",
				"pad00313.paz", "sample"), System.currentTimeMillis() - 86400000L);
		phone.serve("krz-m-dn.blackdesertm.com", "client_version.xml",
				"<root><Pack NewVersion=\"1\"/></root>".getBytes(), System.currentTimeMillis());
		phone.serve("game.blackdesertm.com", "api/Maintenance",
				"{\"isMaintenance\":false,\"isGameMaintenance\":false}".getBytes(), System.currentTimeMillis());
		phone.launch(new Intent(phone.context, FullscreenActivity.class).setAction(Intent.ACTION_MAIN));
		System.out.println("On screen:" + phone.texts());

		((Switch) phone.find(R.id.policy_switch)).setChecked(true);
		((Switch) phone.find(R.id.terms_switch)).setChecked(true);
		phone.click(R.id.button_accept);
		phone.run(() -> phone.status().startsWith("Last update"), 10000);
		System.out.println("After Accept:" + phone.texts());
	}
}
